package de.melvivo.wifiarmap.ui

import androidx.compose.ui.graphics.ImageBitmap
import de.melvivo.wifiarmap.core.heatmap.HeatGrid
import de.melvivo.wifiarmap.core.heatmap.HeatPoint
import de.melvivo.wifiarmap.core.model.MeasurementSample

/**
 * One prepared heatmap frame: the heat grid (if any), the discrete points,
 * the walked path, the rendered heat bitmap, the start sample and the world bounds.
 */
class HeatmapScene(
    val path: List<MeasurementSample>,
    val points: List<HeatPoint>,
    val grid: HeatGrid?,
    val heatImage: ImageBitmap?,
    val start: MeasurementSample?,
    val bounds: WorldBounds,
)
