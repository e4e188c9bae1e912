/*
 * Turns measurement samples into 2-D RSSI points and interpolates them onto a regular grid by
 * inverse-distance weighting. points filters by BSSID and freshness, keeping samples with no age,
 * and keeps only x, z and rssiDbm. build pads the points' bounding box by the radius and snaps its
 * origin down to a cell multiple. Each point then adds weighted RSSI to every cell centre within
 * the radius, and cells that no point reaches become NaN.
 */
package de.melvivo.wifiarmap.core.heatmap

import de.melvivo.wifiarmap.core.model.MeasurementSample
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.pow

/** Erzeugt [HeatPoint]s aus Samples und baut daraus ein Grid. */
object Heatmaps {

    /**
     * Added to the squared distance so that a point lying exactly on a cell centre gets a large
     * finite weight instead of infinity.
     */
    private const val EPS = 1e-6

    /** Samples (gefiltert nach BSSID/Frische) → reine 2-D-Punktliste. */
    fun points(
        samples: List<MeasurementSample>,
        options: HeatmapOptions = HeatmapOptions(),
    ): List<HeatPoint> = samples.asSequence()
        .filter { options.bssid == null || it.bssid == options.bssid }
        .filter { !options.freshOnly || it.rssiAgeMs == null || it.rssiAgeMs <= options.maxFreshAgeMs }
        .map { HeatPoint(it.x, it.z, it.rssiDbm) }
        .toList()

    /** Baut das Heatmap-Grid; `null` bei fehlenden Punkten. */
    fun build(points: List<HeatPoint>, options: HeatmapOptions = HeatmapOptions()): HeatGrid? {
        if (points.isEmpty()) return null
        val cell = options.cellSizeMeters
        val radius = options.maxDistanceMeters
        // Throws IllegalArgumentException when either value is zero or negative; a zero cell size
        // would otherwise divide by zero when sizing the grid.
        require(cell > 0.0 && radius > 0.0)

        val minX = points.minOf { it.x } - radius
        val maxX = points.maxOf { it.x } + radius
        val minZ = points.minOf { it.z } - radius
        val maxZ = points.maxOf { it.z } + radius

        /* Gitter zellausgerichtet nach unten/links aufspannen, damit Zellmitten
           reproduzierbar bleiben. */
        val gridOriginX = floor(minX / cell) * cell
        // Example: minX = -1.3 and cell 0.5 give floor(-2.6) = -3, so the origin is -1.5; with
        // maxX = 2.2, (2.2 + 1.5) / 0.5 = 7.4 rounds up to 8 columns.
        val gridOriginZ = floor(minZ / cell) * cell
        val cols = ceil((maxX - gridOriginX) / cell).toInt().coerceAtLeast(1)
        val rows = ceil((maxZ - gridOriginZ) / cell).toInt().coerceAtLeast(1)

        val weightSum = DoubleArray(cols * rows)
        val valueSum = DoubleArray(cols * rows)

        // The square window of cells checked around each point; radius 2 with cell 0.5 gives 4
        // cells per side, and the distance test below trims it to a circle.
        val cellRadius = ceil(radius / cell).toInt()
        val radiusSq = radius * radius

        for (p in points) {
            val pCol = floor((p.x - gridOriginX) / cell).toInt()
            val pRow = floor((p.z - gridOriginZ) / cell).toInt()
            for (row in (pRow - cellRadius)..(pRow + cellRadius)) {
                // The window can reach past the padded grid, so out-of-range rows and columns are
                // skipped.
                if (row !in 0 until rows) continue
                val cellZ = gridOriginZ + (row + 0.5) * cell
                for (col in (pCol - cellRadius)..(pCol + cellRadius)) {
                    if (col !in 0 until cols) continue
                    val cellX = gridOriginX + (col + 0.5) * cell
                    val dx = cellX - p.x
                    val dz = cellZ - p.z
                    val distSq = dx * dx + dz * dz
                    if (distSq > radiusSq) continue
                    // Approximately 1/d^power; with power 2 and d = 0.5 the weight is about 4.
                    val weight = (distSq + EPS).pow(-options.power / 2.0)
                    // Row-major layout, matching how the grid stores cols and rows.
                    val index = row * cols + col
                    weightSum[index] += weight
                    valueSum[index] += weight * p.rssiDbm
                }
            }
        }

        // Each cell holds the weighted mean of the RSSI values that reached it.
        val values = FloatArray(cols * rows) { i ->
            if (weightSum[i] > 0.0) (valueSum[i] / weightSum[i]).toFloat()
            else Float.NaN
        }
        return HeatGrid(
            originX = gridOriginX,
            originZ = gridOriginZ,
            cellSizeMeters = cell,
            cols = cols,
            rows = rows,
            values = values,
        )
    }
}
