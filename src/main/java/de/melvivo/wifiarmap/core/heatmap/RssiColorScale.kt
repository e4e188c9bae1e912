package de.melvivo.wifiarmap.core.heatmap

import kotlin.math.abs
import kotlin.math.floor

/**
 * Farbskala für RSSI: schwach → stark wird entlang des HSV-Farbtons von Rot
 * (Hue 0°) über Gelb/Grün nach Grün (Hue 120°) gemappt.
 */
object RssiColorScale {

    const val WEAK_DBM = -90.0
    const val STRONG_DBM = -30.0

    /** Normierte Stärke 0..1. */
    fun fraction(rssiDbm: Double): Double {
        val span = STRONG_DBM - WEAK_DBM
        return ((rssiDbm - WEAK_DBM) / span).coerceIn(0.0, 1.0)
    }

    /** ARGB-Farbe für RSSI mit optionaler Transparenz. */
    fun argb(rssiDbm: Double, alpha: Int = 0xFF): Int {
        // Example: -90 dBm maps to hue 0 (red), -60 to 60 (yellow), and -30 to 120 (green). Values
        // beyond either end are clamped.
        val hue = fraction(rssiDbm) * 120.0
        return hsvToArgb(hue, alpha)
    }

    /** Stützstellen für die Legende. */
    fun legendStops(count: Int = 7): List<Pair<Double, Int>> {
        require(count >= 2)
        return (0 until count).map { i ->
            val dbm = WEAK_DBM + (STRONG_DBM - WEAK_DBM) * i / (count - 1)
            dbm to argb(dbm)
        }
    }

    /** HSV (S=1, V=1) → ARGB. */
    private fun hsvToArgb(hueDegrees: Double, alpha: Int): Int {
        val h = hueDegrees / 60.0
        // % 6 folds hue 360° (sector 6) back into sector 0.
        val sector = floor(h).toInt() % 6
        val f = h - floor(h)
        val q = 1.0 - f
        val (r, g, b) = when (sector) {
            0 -> Triple(1.0, f, 0.0)
            1 -> Triple(q, 1.0, 0.0)
            2 -> Triple(0.0, 1.0, f)
            3 -> Triple(0.0, q, 1.0)
            4 -> Triple(f, 0.0, 1.0)
            else -> Triple(1.0, 0.0, q)
        }
        // Adding 0.5 before truncation rounds to the nearest channel value.
        fun channel(v: Double): Int = (abs(v) * 255.0 + 0.5).toInt().coerceIn(0, 255)
        return ((alpha.coerceIn(0, 255)) shl 24) or
            (channel(r) shl 16) or
            (channel(g) shl 8) or
            channel(b)
    }
}
