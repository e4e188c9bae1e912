/*
 * Computes summary statistics for a recorded track from its pose-tagged RSSI samples, as raw
 * figures without any model. The companion factory walks consecutive sample pairs once to sum
 * horizontal path length and count BSSID switches. It then derives time span, RSSI extremes and
 * mean, per-BSSID counts, start-to-end distance and height span from the whole list. Jump
 * detection is left to PathContinuity.jumpIndices, and only its count is kept.
 */
package de.melvivo.wifiarmap.core.model

import de.melvivo.wifiarmap.core.map.PathContinuity
import kotlin.math.hypot

/** Rohdaten-Auswertung einer Messstrecke (kein Modell, nur Statistik). */
data class MeasurementStats(
    val count: Int,
    val durationMs: Long,
    val pathLengthMeters: Double,
    val rssiMinDbm: Int?,
    val rssiMaxDbm: Int?,
    val rssiAvgDbm: Double?,
    val bssidCounts: List<Pair<String, Int>>,
    val bssidChanges: Int,
    /** Distanz zwischen Start- und Endpunkt (Luftlinie in der x/z-Ebene). */
    val startEndDistanceMeters: Double = 0.0,
    /** Hoehenspanne (max y − min y) ueber die Strecke. */
    val heightRangeMeters: Double = 0.0,
    /** Anzahl der Spruenge in der Strecke laut [PathContinuity.jumpIndices]. */
    val jumpCount: Int = 0,
) {
    companion object {
        /** Berechnet die Statistik einer Strecke aus ihren Messpunkten. */
        fun of(samples: List<MeasurementSample>): MeasurementStats {
            // An empty list yields zeros and null RSSI fields, because minOf and maxOf would throw
            // on it.
            if (samples.isEmpty()) {
                return MeasurementStats(
                    0, 0L, 0.0, null, null, null, emptyList(), 0, 0.0, 0.0, 0,
                )
            }
            var pathLength = 0.0
            var changes = 0
            // A single sample skips the loop, so path length and changes stay at zero.
            for (i in 1 until samples.size) {
                val a = samples[i - 1]
                val b = samples[i]
                // Height y is left out, so length is measured in the x/z plane; a step from (0,0)
                // to (3,4) adds 5 m.
                pathLength += hypot((b.x - a.x).toDouble(), (b.z - a.z).toDouble())
                if (a.bssid != b.bssid) changes++
            }
            val first = samples.first()
            val last = samples.last()
            return MeasurementStats(
                count = samples.size,
                durationMs = last.timestampMs - first.timestampMs,
                pathLengthMeters = pathLength,
                rssiMinDbm = samples.minOf { it.rssiDbm },
                rssiMaxDbm = samples.maxOf { it.rssiDbm },
                rssiAvgDbm = samples.sumOf { it.rssiDbm.toDouble() } / samples.size,
                bssidCounts = samples
                    .groupingBy { it.bssid }
                    .eachCount()
                    .entries
                    .sortedByDescending { it.value }
                    .map { it.key to it.value },
                bssidChanges = changes,
                startEndDistanceMeters =
                    hypot((last.x - first.x).toDouble(), (last.z - first.z).toDouble()),
                heightRangeMeters = (samples.maxOf { it.y } - samples.minOf { it.y }).toDouble(),
                jumpCount = PathContinuity.jumpIndices(samples).size,
            )
        }
    }
}
