package de.melvivo.wifiarmap.core.model

/** Ein einzelner, pose-getaggter RSSI-Messpunkt. */
data class MeasurementSample(
    val timestampMs: Long,
    val x: Float,
    val y: Float,
    val z: Float,
    val rssiDbm: Int,
    val bssid: String,
    val ssid: String,
    val frequencyMhz: Int,
    val linkSpeedMbps: Int,
    val trackingState: TrackingStatus,
    /** Alter der zuletzt gelesenen RSSI-Messung (ms); null, wenn keine
     * vorlag. */
    val rssiAgeMs: Int? = null,
)
