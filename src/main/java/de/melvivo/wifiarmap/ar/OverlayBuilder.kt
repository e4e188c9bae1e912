package de.melvivo.wifiarmap.ar

import android.graphics.Bitmap

import de.melvivo.wifiarmap.core.ar.RibbonGeometry
import de.melvivo.wifiarmap.core.heatmap.FloorClusterer
import de.melvivo.wifiarmap.core.heatmap.HeatmapOptions
import de.melvivo.wifiarmap.core.heatmap.Heatmaps
import de.melvivo.wifiarmap.core.model.MeasurementSample

/**
 * Builds renderer-ready [OverlayData] from recorded samples. No samples → null; a sample set
 * without heat grid still yields a path overlay.
 */
object OverlayBuilder {

    private const val PATH_WIDTH_M = 0.08f
    private const val RING_RADIUS_M = 0.3f
    private const val RING_WIDTH_M = 0.05f
    private const val HEAT_ALPHA_INT = 215 // ~0.84

    /** Overlay for a single sample set, or null when there is nothing to draw. */
    fun build(samples: List<MeasurementSample>, options: HeatmapOptions = HeatmapOptions()): OverlayData? {
        if (samples.isEmpty()) return null
        val grid = Heatmaps.build(Heatmaps.points(samples, options), options)
        // Without a grid there is no bitmap, and all four heat bounds fall back to 0.
        val heatBitmap = grid?.let { g ->
            Bitmap.createBitmap(g.toArgb(HEAT_ALPHA_INT), g.cols, g.rows, Bitmap.Config.ARGB_8888)
        }
        // The ring is centred on the first recorded sample.
        val anchor = samples.first()
        // Upper median for even counts: y values 1, 2, 3, 4 give index 2, so 3.
        val medianY = samples.map { it.y }.sorted()[samples.size / 2].toFloat()
        return OverlayData(
            heatBitmap = heatBitmap,
            heatMinX = grid?.originX?.toFloat() ?: 0f,
            heatMinZ = grid?.originZ?.toFloat() ?: 0f,
            heatMaxX = (grid?.let { it.originX + it.cols * it.cellSizeMeters } ?: 0.0).toFloat(),
            heatMaxZ = (grid?.let { it.originZ + it.rows * it.cellSizeMeters } ?: 0.0).toFloat(),
            pathTriangles = RibbonGeometry.path(samples, PATH_WIDTH_M),
            ringTriangles = RibbonGeometry.ring(anchor.x, anchor.z, RING_RADIUS_M, RING_WIDTH_M),
            medianY = medianY,
        )
    }

    /**
     * One overlay per detected floor cluster, each heat-clipped to its own samples.
     * Empty list when nothing can be placed.
     */
    fun buildFloors(samples: List<MeasurementSample>, options: HeatmapOptions = HeatmapOptions()): List<OverlayData> {
        if (samples.isEmpty()) return emptyList()
        val clustering = FloorClusterer.cluster(samples)
        // Floors whose sample subset is empty are dropped, and each overlay takes the cluster's
        // median height instead of the one computed from its own samples.
        return clustering.floors.mapNotNull { floor ->
            build(clustering.samplesOf(floor.index, samples), options)?.copy(medianY = floor.medianY)
        }
    }
}
