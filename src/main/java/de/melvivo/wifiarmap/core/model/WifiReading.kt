package de.melvivo.wifiarmap.core.model

/**
 * One observation of the currently connected network.
 *
 * [rssiDbm] is in dBm; values outside the valid range are rejected
 * downstream. [receivedAtMs] is the time the reading was received and is
 * the basis for computing its age when a sample is taken.
 */
data class WifiReading(
    val rssiDbm: Int,
    val bssid: String,
    val ssid: String,
    val frequencyMhz: Int,
    val linkSpeedMbps: Int,
    val receivedAtMs: Long,
)
