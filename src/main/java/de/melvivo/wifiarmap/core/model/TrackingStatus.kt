/*
 * Tracking states stored in each MeasurementSample's trackingState field.
 */
package de.melvivo.wifiarmap.core.model

enum class TrackingStatus {
    TRACKING,
    PAUSED,
    STOPPED,
}
