/*
 * Checks the Format helpers that turn durations, frequencies, BSSIDs, tracking failure names and
 * decimal values into display text, with decimals following the default locale.
 */
package de.melvivo.wifiarmap.ui

import de.melvivo.wifiarmap.R
import java.util.Locale
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test

class FormatTest {
    /**
     * Tests change the default locale, so it is saved here and restored afterwards.
     */
    private val savedLocale = Locale.getDefault()

    @After
    fun restore() = Locale.setDefault(savedLocale)

    @Test
    fun durationDropsPartialSecondsAndClampsNegative() {
        // Milliseconds are cut, not rounded: 3_725_999 is 1 h 2 min 5 s; under an hour no hour
        // field appears.
        assertEquals("1:02:05", Format.duration(3_725_999))
        assertEquals("59:59", Format.duration(3_599_999))
        // Negative durations show as zero.
        assertEquals("0:00", Format.duration(-5_000))
    }

    @Test
    fun bandEdges() {
        // The US locale gives 2.4 a decimal point.
        Locale.setDefault(Locale.US)
        // Each band includes both edges; frequencies outside 2400 to 2500, 4900 to 5900 and 5925
        // to 7125 MHz print in MHz.
        val labels = mapOf(
            2399 to "2399 MHz", 2400 to "2.4 GHz", 2500 to "2.4 GHz", 2501 to "2501 MHz",
            4899 to "4899 MHz", 4900 to "5 GHz", 5900 to "5 GHz", 5901 to "5901 MHz",
            5924 to "5924 MHz", 5925 to "6 GHz", 7125 to "6 GHz", 7126 to "7126 MHz",
        )
        assertEquals(labels, labels.mapValues { Format.band(it.key) })
        // bandKey is the label lowercased without spaces and points, so 2.4 GHz becomes 24ghz.
        val keys = labels.mapValues { it.value.lowercase().replace(" ", "").replace(".", "") }
        assertEquals(keys, labels.mapValues { Format.bandKey(it.key) })
    }

    @Test
    fun shortBssidAndTrackingReasons() {
        // shortBssid keeps the last three colon groups after an ellipsis; an empty string stays
        // empty.
        assertEquals("…dd:ee:ff", Format.shortBssid("aa:bb:cc:dd:ee:ff"))
        assertEquals("", Format.shortBssid(""))
        val reasons = mapOf(
            "INSUFFICIENT_LIGHT" to R.string.tracking_reason_light,
            "CAMERA_UNAVAILABLE" to R.string.tracking_reason_camera,
            "BAD_STATE" to R.string.tracking_reason_bad_state,
            "INSUFFICIENT_FEATURES" to R.string.tracking_reason_features,
            "EXCESSIVE_MOTION" to R.string.tracking_reason_motion,
            "NONE" to null,
        )
        // NONE maps to no message.
        assertEquals(reasons, reasons.mapValues { Format.trackingReasonRes(it.key) })
    }

    @Test
    fun decimalsFollowDefaultLocale() {
        Locale.setDefault(Locale.GERMANY)
        // Under the German locale meters, seconds and band all use a decimal comma.
        assertEquals(listOf("2,5 m", "1,5 s", "2,4 GHz"), listOf(Format.meters(2.5), Format.seconds(1_500), Format.band(2412)))
    }
}
