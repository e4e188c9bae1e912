/*
 * Checks WifiMonitor's SSID cleaning and masking rules, that it publishes readings from its
 * ConnectivityManager network callback and clears them only when its own network is lost, and that
 * WifiPoller drops its reading once RSSI reads -127. The monitor test calls the registered
 * callback directly, while the poller test waits for the poller to catch up.
 */
package de.melvivo.wifiarmap.wifi

import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import de.melvivo.wifiarmap.AppTestSupport.app
import de.melvivo.wifiarmap.AppTestSupport.connectWifi
import de.melvivo.wifiarmap.core.model.WifiReading
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowWifiInfo

@RunWith(RobolectricTestRunner::class)
class WifiRulesTest {
    @Test
    fun cleanSsidAndMasking() {
        // Exactly one enclosing pair of quotes is stripped, and only when both are present: a lone
        // quote or an unclosed quote stays, and null gives an empty string.
        assertEquals(listOf("Home", "\"Home\"", "\"", "", "\"Home"),
            listOf("\"Home\"", "\"\"Home\"\"", "\"", null, "\"Home").map { WifiMonitor.cleanSsid(it) })
        fun r(bssid: String, ssid: String = "Home") = WifiReading(-50, bssid, ssid, 5180, 433, 0)
        assertFalse(WifiMonitor.isMasked(r("aa:bb:cc:dd:ee:01")))
        assertTrue(WifiMonitor.isMasked(r("02:00:00:00:00:00")))
        assertTrue(WifiMonitor.isMasked(r("")))
        assertTrue(WifiMonitor.isMasked(r("aa:bb:cc:dd:ee:01", "<unknown ssid>")))
    }

    @Test
    fun monitorPublishesCallbackReadingsAndClearsOnlyForItsNetwork() {
        val monitor = WifiMonitor(app)
        monitor.start()
        // A second start must not register another callback, which single() below relies on.
        monitor.start()
        val cb = shadowOf(app.getSystemService(ConnectivityManager::class.java)).networkCallbacks.single()
        val net = ShadowNetwork.newInstance(1)
        fun caps(rssi: Int?) = ShadowNetworkCapabilities.newInstance().also { c ->
            if (rssi != null) {
                val info = ShadowWifiInfo.newInstance()
                shadowOf(info).apply { setRssi(rssi); setBSSID("aa:bb:cc:dd:ee:01"); setSSID("Home"); setFrequency(5180) }
                shadowOf(c).setTransportInfo(info)
            }
        }
        cb.onCapabilitiesChanged(net, caps(-60))
        cb.onCapabilitiesChanged(net, caps(-61))
        // Capabilities without WifiInfo keep the last reading and are not counted, so updateCount
        // ends at 2.
        cb.onCapabilitiesChanged(net, caps(null))
        val r = monitor.reading.value!!
        assertEquals(listOf(-61, 5180), listOf(r.rssiDbm, r.frequencyMhz))
        assertEquals("aa:bb:cc:dd:ee:01" to "Home", r.bssid to r.ssid)
        assertEquals(2L, monitor.updateCount.value)
        // Losing a different network leaves the reading alone.
        cb.onLost(ShadowNetwork.newInstance(2))
        assertEquals(r, monitor.reading.value)
        cb.onLost(net)
        assertNull(monitor.reading.value)
    }

    @Test
    fun pollerTreatsRssiMinus127AsNotConnected() {
        val poller = WifiPoller(app)
        connectWifi(-50)
        poller.start()
        try {
            awaitReading(poller) { it?.rssiDbm == -50 }
            connectWifi(-127)
            awaitReading(poller) { it == null }
        } finally {
            poller.stop()
        }
    }

    private fun awaitReading(poller: WifiPoller, ok: (WifiReading?) -> Boolean) {
        // Polls every 20 ms for up to 5 s and fails with the last value seen.
        val until = System.currentTimeMillis() + 5_000
        while (!ok(poller.reading.value)) {
            check(System.currentTimeMillis() < until) { "reading stays ${poller.reading.value}" }
            Thread.sleep(20)
        }
    }
}
