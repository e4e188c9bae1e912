package de.melvivo.wifiarmap.data

import de.melvivo.wifiarmap.core.model.MeasurementStats

/** Lightweight list entry for a stored measurement; [error] is set when it failed. */
data class MeasurementSummary(
    val id: String,
    val startedAtMs: Long,
    val stats: MeasurementStats?,
    val error: String?,
)
