package de.melvivo.wifiarmap.core.ar

import kotlin.math.abs

/**
 * Determines the floor level from detected planes, with an assumed
 * fallback.
 *
 * • The ground is the lowest plane of at least [MIN_AREA_M2] that lies
 *   at least [MIN_BELOW_CAMERA_M] and at most [MAX_BELOW_CAMERA_M] below
 *   the camera.
 * • No plane or a large deviation from the assumed level → fall back to
 *   [assumed]: the measurement Y minus [DEFAULT_HOLD_HEIGHT_M].
 * • Small detection jitter is smoothed exponentially.
 */
object FloorLevel {
    /** Minimum plane area to count as floor/ceiling, not furniture. */
    const val MIN_AREA_M2 = 1.0f

    /** Plane must be this far below the camera to count as the ground. */
    const val MIN_BELOW_CAMERA_M = 0.6f

    /** ... and this far at most. */
    const val MAX_BELOW_CAMERA_M = 2.4f

    /** Above this jump, [smooth] treats the new level as a floor change. */
    const val FLOOR_CHANGE_THRESHOLD_M = 0.5f

    /**
     * If the detected ground is farther than this from the assumed
     * plane, the detection is treated as an outlier and [resolve] keeps
     * the assumed plane.
     */
    const val MAX_DETECTED_DEVIATION_M = 0.8f

    /**
     * Fallback when the ground is undetectable: height of the
     * measurement point above the assumed floor.
     */
    const val DEFAULT_HOLD_HEIGHT_M = 1.35f

    /**
     * Selects the ground from the currently detected planes.
     *
     * @param cameraY camera height in world coordinates
     * @return `y` of the detected ground, or null without a suitable plane
     */
    fun pick(
        planes: List<PlaneSurface>,
        cameraY: Float,
    ): Float? =
        planes
            .asSequence()
            .filter { it.areaSquareMeters >= MIN_AREA_M2 }
            .filter {
                // Positive when the plane lies under the camera; a ceiling gives a negative value
                // and is dropped. Example: cameraY 1.5 and floor at 0.0 gives 1.5, which is in
                // range.
                val below = cameraY - it.centerY
                // Both bounds are inclusive.
                below in MIN_BELOW_CAMERA_M..MAX_BELOW_CAMERA_M
            }.minByOrNull { it.centerY }
            ?.centerY

    /** Fallback: assumed floor [holdHeightMeters] below the hold height of the measurement points. */
    fun assumed(
        medianMeasurementY: Float,
        holdHeightMeters: Float = DEFAULT_HOLD_HEIGHT_M,
    ): Float = medianMeasurementY - holdHeightMeters

    /**
     * The detected level if it lies within [MAX_DETECTED_DEVIATION_M] of
     * the assumed plane, otherwise [assumed].
     */
    fun resolve(
        detected: Float?,
        assumed: Float,
    ): Float = detected?.takeIf { abs(it - assumed) <= MAX_DETECTED_DEVIATION_M } ?: assumed

    /**
     * Exponentially smooths the ground level against jitter. A jump of
     * more than [FLOOR_CHANGE_THRESHOLD_M] counts as a floor change and
     * snaps immediately.
     */
    fun smooth(
        previous: Float?,
        candidate: Float,
        factor: Float = 0.3f,
    ): Float {
        // Without a previous level, such as on the first frame, the candidate is taken as is.
        previous ?: return candidate
        // Strictly greater, so a jump of exactly 0.5 m is still smoothed.
        return if (abs(candidate - previous) > FLOOR_CHANGE_THRESHOLD_M) {
            candidate
        } else {
            // Moves a fraction of the gap each call. Example: previous 0.0, candidate 0.2, factor
            // 0.3 gives 0.06.
            previous + (candidate - previous) * factor
        }
    }
}
