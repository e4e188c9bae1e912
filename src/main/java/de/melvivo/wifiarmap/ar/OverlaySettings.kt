package de.melvivo.wifiarmap.ar

/**
 * AR overlay display and alignment settings: an estimated yaw ([yawDegrees]) plus a horizontal
 * offset ([shiftX]/[shiftZ]) and a height correction ([floorAdjustMeters]).
 */
data class OverlaySettings(
    val enabled: Boolean = false,
    val showHeat: Boolean = true,
    val showPath: Boolean = true,
    val heatAlpha: Float = 0.65f,
    val yawDegrees: Float = 0f,
    val shiftX: Float = 0f,
    val shiftZ: Float = 0f,
    // AR-height correction in metres.
    val floorAdjustMeters: Float = 0f,
)
