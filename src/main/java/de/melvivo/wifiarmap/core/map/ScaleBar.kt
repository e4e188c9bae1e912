package de.melvivo.wifiarmap.core.map

/**
 * Wählt eine "schöne" Maßstabsbalken-Länge (in Metern) für eine
 * Pixel-pro-Meter-Skala, sodass die gezeichnete Strecke (`meters *
 * pixelsPerMeter`) nie über [maxBarPx] hinausgeht — UI-Layer zeichnet nur
 * noch eine Linie dieser Länge mit [label].
 */
object ScaleBar {

    private val NICE_METERS = doubleArrayOf(
        0.25, 0.5, 1.0, 2.0, 5.0, 10.0, 20.0, 50.0, 100.0,
    )

    /**
     * Größte der [NICE_METERS], deren Pixeldarstellung bei [pixelsPerMeter]
     * noch in [maxBarPx] passt; fällt auf das kleinste Element zurück, wenn
     * selbst das zu lang wäre (extrem herangezoomte Karte) bzw. die Skala
     * ungültig ist.
     */
    fun niceLengthMeters(pixelsPerMeter: Float, maxBarPx: Float): Double {
        // The isFinite check also rejects NaN, which would otherwise fail every comparison.
        if (pixelsPerMeter <= 0f || !pixelsPerMeter.isFinite()) return NICE_METERS.first()
        // Example: at 30 px/m with maxBarPx 200, 5 m (150 px) is picked, since 10 m would be 300
        // px.
        return NICE_METERS.lastOrNull { it * pixelsPerMeter <= maxBarPx }
            ?: NICE_METERS.first()
    }

    /** Kurzes Label für [meters] ("5 m", "50 cm", …). */
    fun label(meters: Double): String =
        if (meters < 1.0) "${(meters * 100).toInt()} cm" else "${meters.toInt()} m"
}
