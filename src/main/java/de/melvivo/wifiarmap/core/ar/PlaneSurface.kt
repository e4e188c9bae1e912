package de.melvivo.wifiarmap.core.ar

/**
 * A detected AR plane as seen by [FloorLevel.pick].
 *
 * - [centerY]: `y` of the plane center in world coordinates
 * - [areaSquareMeters]: measured extent, so small planes can be
 *   filtered out
 */
data class PlaneSurface(
    val centerY: Float,
    val areaSquareMeters: Float,
)
