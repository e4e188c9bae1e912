package de.melvivo.wifiarmap.data

import de.melvivo.wifiarmap.core.model.MeasurementSample
import de.melvivo.wifiarmap.core.model.MeasurementStats
import java.io.File

/** A measurement loaded from disk, ready for the heatmap view. */
data class LoadedMeasurement(
    val id: String,
    val file: File,
    val samples: List<MeasurementSample>,
    val stats: MeasurementStats,
)
