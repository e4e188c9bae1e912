/*
 * Turns raw numbers and ARCore reason codes into display strings. Timestamps, lengths and poses
 * follow the device locale and time zone. Clock-style durations use a fixed locale. Frequencies
 * map to band labels or language-neutral keys. Unknown inputs fall back to the raw value, "-" or
 * null instead of failing.
 */
package de.melvivo.wifiarmap.ui

import androidx.annotation.StringRes
import de.melvivo.wifiarmap.R
import de.melvivo.wifiarmap.core.model.Pose3
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale

/** Locale-aware formatting helpers shared by screens and overlays. */
object Format {
    /**
     * The formatter is built on each call, so a change of locale or time zone applies from the
     * next call.
     */
    fun dateTime(ms: Long): String {
        val fmt = DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM)
            .withLocale(Locale.getDefault()).withZone(ZoneId.systemDefault())
        return fmt.format(Instant.ofEpochMilli(ms))
    }

    fun date(ms: Long): String {
        val fmt = DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM)
            .withLocale(Locale.getDefault()).withZone(ZoneId.systemDefault())
        return fmt.format(Instant.ofEpochMilli(ms))
    }

    fun duration(ms: Long): String {
        // Negative input clamps to zero and sub-second parts are dropped. For example, 3725999 ms
        // gives 3725 s, so h=1, m=2, s=5 and "1:02:05", while 65000 ms gives "1:05".
        val total = (ms / 1000).coerceAtLeast(0)
        val h = total / 3600
        val m = (total % 3600) / 60
        val s = total % 60
        // Locale.ROOT keeps plain ASCII digits whatever the device locale is.
        return if (h > 0) "%d:%02d:%02d".format(Locale.ROOT, h, m, s)
        else "%d:%02d".format(Locale.ROOT, m, s)
    }

    fun meters(value: Double): String = String.format(Locale.getDefault(), "%.1f m", value)

    /**
     * A null pose is shown as "-".
     */
    fun pose(p: Pose3?): String = p?.let {
        String.format(Locale.getDefault(), "x=%.2f  y=%.2f  z=%.2f m", it.x, it.y, it.z)
    } ?: "-"

    fun seconds(ms: Long): String = String.format(Locale.getDefault(), "%.1f s", ms / 1000.0)

    /** WiFi band label from centre frequency in MHz. */
    fun band(frequencyMhz: Int): String = when (frequencyMhz) {
        in 2400..2500 -> String.format(Locale.getDefault(), "%.1f GHz", 2.4)
        in 4900..5900 -> "5 GHz"
        in 5925..7125 -> "6 GHz"
        else -> "$frequencyMhz MHz"
    }

    /** Language-neutral key for the band of a frequency in MHz. */
    fun bandKey(frequencyMhz: Int): String = when (frequencyMhz) {
        in 2400..2500 -> "24ghz"
        in 4900..5900 -> "5ghz"
        in 5925..7125 -> "6ghz"
        else -> "${frequencyMhz}mhz"
    }

    /** Shorten a BSSID to its last eight characters for compact displays. */
    fun shortBssid(bssid: String): String =
        if (bssid.length >= 8) "…" + bssid.takeLast(8) else bssid

    /** Localized user-facing explanation for an ARCore tracking-failure reason. */
    @StringRes
    fun trackingReasonRes(reason: String): Int? = when (reason) {
        "INSUFFICIENT_LIGHT" -> R.string.tracking_reason_light
        "CAMERA_UNAVAILABLE" -> R.string.tracking_reason_camera
        "BAD_STATE" -> R.string.tracking_reason_bad_state
        "INSUFFICIENT_FEATURES" -> R.string.tracking_reason_features
        "EXCESSIVE_MOTION" -> R.string.tracking_reason_motion
        else -> null
    }
}
