package de.melvivo.wifiarmap.core.heatmap

import de.melvivo.wifiarmap.core.model.MeasurementSample

/** The clustering result: the floors found (ordered by height) and, for every sample, the index
 *  of the floor its height belongs to. */
class FloorAssignment(
    val floors: List<Floor>,
    /** `floorOfSample[i]` = index of the [Floor] measurement `i` is assigned to (0 = lowest). */
    val floorOfSample: IntArray,
) {
    /** The samples assigned to [floor], in original order. */
    fun samplesOf(floor: Int, samples: List<MeasurementSample>): List<MeasurementSample> =
        samples.filterIndexed { i, _ -> floorOfSample[i] == floor }
}
