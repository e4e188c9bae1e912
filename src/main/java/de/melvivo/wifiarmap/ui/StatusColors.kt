package de.melvivo.wifiarmap.ui

import androidx.compose.ui.graphics.Color

/** Colours for tracking states and map markers, shared by the chips and the drawn maps. */
object StatusColors {
    val jump = Color(0xFFFF7043)
    val mapStart = Color(0xFF66BB6A)
    val mapCurrent = Color(0xFF42A5F5)
    val tracking = Color(0xFF2E7D32)
    val paused = Color(0xFFB26A00)
    val stopped = Color(0xFFC62828)
}
