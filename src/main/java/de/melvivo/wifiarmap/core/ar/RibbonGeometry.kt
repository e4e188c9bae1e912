package de.melvivo.wifiarmap.core.ar

import de.melvivo.wifiarmap.core.map.PathContinuity
import de.melvivo.wifiarmap.core.model.MeasurementSample
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin

/**
 * Signal path and rings as bands of triangles on the floor plane.
 */
object RibbonGeometry {
    /** Points closer than this (horizontal) collapse into one. */
    const val MIN_POINT_DISTANCE_M = 0.05f

    /**
     * Ribbon strip as an XZ triangle list [widthMeters] wide.
     *
     * Each consecutive pair of points becomes one quad (two triangles).
     * Empty or one-point paths yield an empty array.
     */
    fun path(
        samples: List<MeasurementSample>,
        widthMeters: Float,
    ): FloatArray {
        val out = ArrayList<Float>()
        // Quads are built inside each segment only, so no band joins the end of one segment to the
        // start of the next.
        PathContinuity.segments(samples).forEach { segment ->
            val s = thin(segment)
            // Starts at 1 because each quad needs the point before it. A thinned segment with
            // fewer than two points adds nothing.
            for (i in 1 until s.size) {
                addQuad(out, s[i - 1], s[i], widthMeters)
            }
        }
        return out.toFloatArray()
    }

    /**
     * AR ring as an XZ triangle list around (centerX, centerZ) on the
     * floor plane with band width [widthMeters]. [steps] must be ≥ 3.
     */
    fun ring(
        centerX: Float,
        centerZ: Float,
        radiusMeters: Float,
        widthMeters: Float,
        steps: Int = 32,
    ): FloatArray {
        // Throws IllegalArgumentException for fewer than three steps.
        require(steps >= 3)

        val out = ArrayList<Float>()

        val inner = radiusMeters - widthMeters / 2f
        val outer = radiusMeters + widthMeters / 2f

        // Each step adds two triangles. The default 32 steps give 64 triangles, 192 vertices and
        // 576 floats.
        for (i in 0 until steps) {
            val a0 = 2 * PI * i / steps
            // For the last step a1 is 2π, which closes the ring at the start angle.
            val a1 = 2 * PI * (i + 1) / steps

            val i0 = ringAt(centerX, centerZ, a0, inner)
            val o0 = ringAt(centerX, centerZ, a0, outer)
            val i1 = ringAt(centerX, centerZ, a1, inner)
            val o1 = ringAt(centerX, centerZ, a1, outer)

            addTriangle(out, i0, o0, i1)
            addTriangle(out, o0, o1, i1)
        }

        return out.toFloatArray()
    }

    private fun ringAt(
        cx: Float,
        cz: Float,
        angle: Double,
        r: Float,
    ): FloatArray =
        floatArrayOf(
            cx + (r * cos(angle)).toFloat(),
            cz + (r * sin(angle)).toFloat(),
        )

    /** Coordinates of the kept samples in time order; endpoints survive. */
    private fun thin(segment: List<MeasurementSample>): List<FloatArray> {
        val kept = ArrayList<FloatArray>()
        segment.forEach { s ->
            val last = kept.lastOrNull()
            // A point is kept only if it lies at least MIN_POINT_DISTANCE_M from the last kept
            // point. The distance is measured against that kept point, not the previous sample.
            if (last == null || hypot((s.x - last[0]).toDouble(), (s.z - last[1]).toDouble()).toFloat() >= MIN_POINT_DISTANCE_M) {
                kept.add(floatArrayOf(s.x, s.z))
            }
        }
        // Always keep the segment's last point.
        segment.lastOrNull()?.let { last ->
            if (kept.size >= 1 && (kept.last()[0] != last.x || kept.last()[1] != last.z)) {
                // The end point is added even when it is closer than 5 cm, so the last quad can be
                // shorter than MIN_POINT_DISTANCE_M.
                kept.add(floatArrayOf(last.x, last.z))
            }
        }
        return kept
    }

    private fun addQuad(
        out: MutableList<Float>,
        a: FloatArray,
        b: FloatArray,
        width: Float,
    ) {
        val dx = b[0] - a[0]
        val dz = b[1] - a[1]
        val len = hypot(dx.toDouble(), dz.toDouble()).toFloat()
        // Skips degenerate pairs, which would otherwise divide by a near-zero length below.
        if (len < 1e-6f) return

        // Normal of the segment in the XZ floor plane.
        val nx = -dz / len * width / 2f
        // The offset is perpendicular to the segment with length width/2. Example: a=(0,0),
        // b=(1,0), width 0.2 gives (0, 0.1).
        val nz = dx / len * width / 2f

        val a1 = floatArrayOf(a[0] + nx, a[1] + nz)
        val a2 = floatArrayOf(a[0] - nx, a[1] - nz)
        val b1 = floatArrayOf(b[0] + nx, b[1] + nz)
        val b2 = floatArrayOf(b[0] - nx, b[1] - nz)

        addTriangle(out, a1, a2, b1)
        addTriangle(out, a2, b2, b1)
    }

    private fun addTriangle(
        out: MutableList<Float>,
        p: FloatArray,
        q: FloatArray,
        r: FloatArray,
    ) {
        // Triangle from three XZ points at y=0 (floor plane).
        listOf(p, q, r).forEach {
            // Each vertex is stored as x, 0, z, so a triangle takes 9 floats and a quad 18.
            out.add(it[0])
            out.add(0f)
            out.add(it[1])
        }
    }
}
