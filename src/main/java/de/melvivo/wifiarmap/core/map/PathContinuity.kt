package de.melvivo.wifiarmap.core.map

import de.melvivo.wifiarmap.core.model.MeasurementSample
import kotlin.math.sqrt

/**
 * Erkennt unplausible Sprünge in der Mess-Spur, deren Abstand die physische
 * Bewegung übersteigt — damit die Karte nicht durch den ganzen Raum springt.
 *
 * Zwei Samples bilden einen Sprung, wenn die räumliche Distanz größer ist als
 * [MAX_PLAUSIBLE_SPEED_MPS] (bzw. die übergebene Geschwindigkeit) mal der
 * verstrichenen Zeit.
 */
object PathContinuity {

    /** Plausible Gehgeschwindigkeit (m/s) — Standardgrenze für einen Sprung. */
    const val MAX_PLAUSIBLE_SPEED_MPS = 2.5

    /**
     * This floor also covers identical or reversed timestamps. At the default speed, such samples
     * count as a jump only beyond 0.625 m.
     */
    private const val MIN_DT_SECONDS = 0.25

    /**
     * true, wenn der Wechsel von [prev] nach [next] die maximal plausible
     * Bewegung [maxSpeedMps] überschreitet.
     */
    fun isJump(
        prev: MeasurementSample,
        next: MeasurementSample,
        maxSpeedMps: Double = MAX_PLAUSIBLE_SPEED_MPS,
    ): Boolean {
        // Mindest-Zeitfenster, damit gleiche oder sehr nahe Zeitstempel
        // nicht jede kleine Bewegung zum Sprung machen.
        val dtSeconds = ((next.timestampMs - prev.timestampMs) / 1000.0)
            .coerceAtLeast(MIN_DT_SECONDS)
        // y is included, so vertical movement counts toward the distance too.
        val distance = sqrt(
            (next.x - prev.x).let { it * it } +
                (next.y - prev.y).let { it * it } +
                (next.z - prev.z).let { it * it },
        )
        // Example: samples 1 s apart need more than 2.5 m between them to count as a jump.
        return distance > maxSpeedMps * dtSeconds
    }

    /** Indizes, an denen ein neues Segment beginnt (siehe [segments]). */
    fun jumpIndices(
        samples: List<MeasurementSample>,
        maxSpeedMps: Double = MAX_PLAUSIBLE_SPEED_MPS,
    ): List<Int> = (1 until samples.size).filter { isJump(samples[it - 1], samples[it], maxSpeedMps) }

    /**
     * Zerlegt die Spur in zusammenhängende Segmente, die nie durch einen
     * Sprung verbunden werden — die Karte zeichnet so keinen quergehenden
     * Strich über eine unplausible Lücke.
     */
    fun segments(
        samples: List<MeasurementSample>,
        maxSpeedMps: Double = MAX_PLAUSIBLE_SPEED_MPS,
    ): List<List<MeasurementSample>> {
        // A non-empty list always yields at least one segment. Cut indices are ≥ 1 and strictly
        // increasing, so no segment is empty.
        if (samples.isEmpty()) return emptyList()
        val cuts = jumpIndices(samples, maxSpeedMps)
        val result = mutableListOf<List<MeasurementSample>>()
        var start = 0
        for (cut in cuts) {
            // subList returns views backed by samples, so later changes to samples show through in
            // the segments.
            result += samples.subList(start, cut)
            start = cut
        }
        result += samples.subList(start, samples.size)
        return result
    }
}
