package de.melvivo.wifiarmap.core.heatmap

import de.melvivo.wifiarmap.core.model.MeasurementSample
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Splits a 3D walk into horizontal floors by clustering the walker's **height**.
 *
 * Samples taken while the height changes quickly (moving between floors) are left out of the
 * floor detection, so they can't form a floor of their own between two real ones.
 *
 * Algorithm:
 *  1. Keep only **stationary** samples — those whose vertical speed is within
 *     [transitSpeedMps]. If none are stationary, all samples are used.
 *  2. Sort the stationary heights and split wherever consecutive heights differ by more than
 *     [gapMeters]; each resulting slice is one floor.
 *  3. Assign EVERY sample — non-stationary ones included — to the floor whose median height is
 *     closest to its own, so a heatmap covers the whole walk.
 *
 * Nothing is deleted, the samples only get grouped by floor.
 */
object FloorClusterer {

    /** A height change bigger than this (m) between neighbouring steady heights means a new floor. */
    const val DEFAULT_GAP_METERS = 2.0

    /** Above this vertical speed (m/s) a sample counts as "between floors" and is left out of
     *  floor detection. */
    const val DEFAULT_TRANSIT_SPEED_MPS = 0.08

    /** Number of neighbours on each side used to measure a sample's vertical speed. */
    private const val HALF_WINDOW = 2

    fun cluster(
        samples: List<MeasurementSample>,
        gapMeters: Double = DEFAULT_GAP_METERS,
        transitSpeedMps: Double = DEFAULT_TRANSIT_SPEED_MPS,
    ): FloorAssignment {
        // Empty input gives no floors; any other input yields at least one floor, because
        // steadyIndices never returns an empty list.
        if (samples.isEmpty()) return FloorAssignment(emptyList(), IntArray(0))

        val steady = steadyIndices(samples, transitSpeedMps)
        // Steady indices ordered by ascending height, so the gap test below only ever sees
        // non-negative steps.
        val steadySorted = steady.sortedBy { samples[it].y }

        // Split into floors at every large jump in the sorted steady heights.
        val groups = mutableListOf<MutableList<Int>>()
        for (idx in steadySorted) {
            val last = groups.lastOrNull()
            // The gap is measured between neighbouring heights, not across the group. A slow ramp
            // of 0, 1.5, 3.0 m with gap 2 stays one floor.
            if (last == null || samples[idx].y - samples[last.last()].y > gapMeters) {
                groups.add(mutableListOf(idx))
            } else {
                last.add(idx)
            }
        }

        // Each floor's representative height is the median of its steady heights (robust to outliers).
        val floorMedians = groups.map { g -> median(g.map { samples[it].y }) }

        // Assign EVERY sample (transit included) to the nearest floor median → full coverage.
        val assignment = IntArray(samples.size) { i ->
            floorMedians.indices.minBy { f -> abs(samples[i].y - floorMedians[f]) }
        }

        // Groups were built from ascending heights, so floor 0 is the lowest. A sample equally
        // close to two medians goes to the lower floor, since minBy keeps the first.
        val floors = floorMedians.indices.map { f ->
            val ys = samples.indices.filter { assignment[it] == f }.map { samples[it].y }
            // The min/max span includes transit samples. The median fallback only matters if a
            // floor ends up with no samples.
            Floor(f, floorMedians[f], ys.minOrNull() ?: floorMedians[f], ys.maxOrNull() ?: floorMedians[f], ys.size)
        }
        return FloorAssignment(floors, assignment)
    }

    /** Indices of stationary samples — vertical speed (m/s) within [threshold], measured against a
     *  few neighbours so a single noisy height can't fake a transition. If nothing is stationary,
     *  fall back to all indices. */
    private fun steadyIndices(samples: List<MeasurementSample>, threshold: Double): List<Int> {
        val steady = samples.indices.filter { i ->
            val a = max(0, i - HALF_WINDOW); val b = min(samples.lastIndex, i + HALF_WINDOW)
            // The window is clamped at both ends, so sample 0 compares indices 0 and 2. Example:
            // 0.3 m over 4 s is 0.075 m/s, which is steady at 0.08.
            val dt = (samples[b].timestampMs - samples[a].timestampMs) / 1000.0
            // Equal timestamps, including a lone sample where a == b, count as steady instead of
            // dividing by zero.
            if (dt <= 0.0) true else abs(samples[b].y - samples[a].y) / dt <= threshold
        }
        return steady.ifEmpty { samples.indices.toList() }
    }

    private fun median(values: List<Float>): Float {
        val s = values.sorted()
        val mid = s.size / 2
        // For an even count the two middle values are averaged: [1, 2, 4, 5] gives 3.
        return if (s.size % 2 == 1) s[mid] else (s[mid - 1] + s[mid]) / 2f
    }
}
