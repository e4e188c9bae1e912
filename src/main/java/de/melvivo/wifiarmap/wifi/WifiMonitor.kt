/*
 * Tracks the connected Wi-Fi link by registering a connectivity callback filtered to the Wi-Fi
 * transport, turning each capabilities change into a WifiReading published on a StateFlow. start
 * registers at most one callback at a time, and stop unregisters it and clears the shared
 * callback, network and reading. handle and lost run from callback invocations and check that
 * state before publishing or clearing. The companion helpers strip SSID quotes and detect masked
 * identifiers, and WifiPoller uses them as well.
 */
package de.melvivo.wifiarmap.wifi

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiInfo
import android.os.Build
import android.os.SystemClock

import androidx.annotation.RequiresApi

import de.melvivo.wifiarmap.core.model.WifiReading
import de.melvivo.wifiarmap.debug.DebugLog

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Reports the connected Wi-Fi network's [WifiReading] as an observable [StateFlow],
 * fed by a registered [ConnectivityManager.NetworkCallback].
 *
 * Starting with Android 12 the [ConnectivityManager.NetworkCallback.FLAG_INCLUDE_LOCATION_INFO]
 * flag is used so BSSID / SSID are not masked. Callback, current network and
 * reading are cleared on stop so a later restart is clean.
 */
class WifiMonitor(context: Context) {

    /**
     * The service is fetched from the application context, so the monitor keeps no reference to
     * the caller's context.
     */
    private val connectivityManager =
        context.applicationContext.getSystemService(ConnectivityManager::class.java)

    private var callback: ConnectivityManager.NetworkCallback? = null
    /**
     * Remembers which network produced the latest reading, so that lost() reacts only to that
     * network.
     */
    private var currentNetwork: Network? = null

    /**
     * Null means no Wi-Fi reading is known, either before the first callback, after the tracked
     * network is lost, or after stop.
     */
    private val _reading = MutableStateFlow<WifiReading?>(null)
    val reading: StateFlow<WifiReading?> = _reading.asStateFlow()

    /** Increments on every callback - handy to verify live updates. */
    private val _updateCount = MutableStateFlow(0L)
    val updateCount: StateFlow<Long> = _updateCount.asStateFlow()

    @Synchronized
    fun start() {
        // Guard against double registration: a second start while running is a no-op.
        if (callback != null) return
        val request = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .build()
        // The flag-taking NetworkCallback constructor exists only from API 31, so older devices
        // get the plain subclass.
        val cb: ConnectivityManager.NetworkCallback =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                CallbackWithLocation()
            } else {
                CallbackLegacy()
            }
        try {
            connectivityManager.registerNetworkCallback(request, cb)
            // callback is assigned only after registration succeeds, so a SecurityException leaves
            // it null and a later start can try again.
            callback = cb
            DebugLog.d(
                "WIFI monitor started (API ${Build.VERSION.SDK_INT}, " +
                    "locationFlag=${Build.VERSION.SDK_INT >= Build.VERSION_CODES.S})"
            )
        } catch (se: SecurityException) {
            DebugLog.e("WIFI registerNetworkCallback denied", se)
        }
    }

    @Synchronized
    fun stop() {
        val cb = callback ?: return
        // Unregister failures are swallowed so the local state below is still cleared.
        runCatching { connectivityManager.unregisterNetworkCallback(cb) }
        callback = null
        currentNetwork = null
        // updateCount is deliberately left as is, so it keeps counting across restarts.
        _reading.value = null
        DebugLog.d("WIFI monitor stopped")
    }

    /** Unregister and re-register. */
    fun restart() {
        stop()
        start()
    }

    /** Builds a reading from the network's WifiInfo and publishes it, unless stopped meanwhile. */
    @Synchronized
    private fun handle(network: Network, caps: NetworkCapabilities) {
        // A callback already in flight when stop ran would otherwise republish a reading after it
        // was cleared.
        if (callback == null) return
        // Capabilities without WifiInfo transport info are ignored, leaving the previous reading
        // in place.
        val info = caps.transportInfo as? WifiInfo ?: return
        // The monotonic clock is used so that reading ages are unaffected by wall-clock changes.
        val now = SystemClock.elapsedRealtime()
        val new = WifiReading(
            rssiDbm = info.rssi,
            bssid = info.bssid.orEmpty(),
            ssid = cleanSsid(info.ssid),
            frequencyMhz = info.frequency,
            linkSpeedMbps = info.linkSpeed,
            receivedAtMs = now
        )
        // The previous reading is captured before it is overwritten, so a BSSID change (including
        // the first reading) can be logged once.
        val old = _reading.value
        currentNetwork = network
        _reading.value = new
        _updateCount.value += 1
        DebugLog.d(
            "WIFI cb rssi=${new.rssiDbm} link=${new.linkSpeedMbps} " +
                "f=${new.frequencyMhz} (callback #${_updateCount.value})"
        )
        if (old == null || old.bssid != new.bssid) {
            DebugLog.d(
                "WIFI bssid ${old?.bssid ?: "-"} -> ${new.bssid} " +
                    "ssid=\"${new.ssid}\" rssi=${new.rssiDbm} f=${new.frequencyMhz} " +
                    "link=${new.linkSpeedMbps}" +
                    if (isMasked(new)) "  [MASKED: check location permission/services]" else ""
            )
        }
    }

    private fun lost(network: Network) {
        // Losing any other Wi-Fi network leaves the current reading untouched.
        if (network == currentNetwork) {
            currentNetwork = null
            _reading.value = null
            DebugLog.d("WIFI connection lost")
        }
    }

    // Callback without the location flag, used before Android 12.
    private inner class CallbackLegacy : ConnectivityManager.NetworkCallback() {
        /**
         * Both callback classes forward to the same handlers, and they differ only in the
         * constructor flag.
         */
        override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) =
            handle(network, networkCapabilities)
        override fun onLost(network: Network) = lost(network)
    }

    // Callback for API 31+ with NetworkCallback.FLAG_INCLUDE_LOCATION_INFO.
    @RequiresApi(Build.VERSION_CODES.S)
    private inner class CallbackWithLocation : ConnectivityManager.NetworkCallback(
        ConnectivityManager.NetworkCallback.FLAG_INCLUDE_LOCATION_INFO
    ) {
        override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) =
            handle(network, networkCapabilities)
        override fun onLost(network: Network) = lost(network)
    }

    companion object {
        const val MASKED_BSSID = "02:00:00:00:00:00"
        const val UNKNOWN_SSID = "<unknown ssid>"

        /**
         * A reading counts as masked if the BSSID is the placeholder or empty, or the SSID is the
         * unknown marker; here it only affects log text.
         */
        fun isMasked(r: WifiReading): Boolean =
            r.bssid == MASKED_BSSID || r.bssid.isEmpty() || r.ssid == UNKNOWN_SSID

        /**
         * Null becomes an empty string. The length check keeps a lone quote character as is, while
         * a quoted name such as "Home" becomes Home.
         */
        fun cleanSsid(raw: String?): String {
            val s = raw ?: ""
            // Android often delivers quoted SSIDs: "\"MyWiFi\""
            return if (s.length >= 2 && s.startsWith('"') && s.endsWith('"')) {
                s.substring(1, s.length - 1)
            } else {
                s
            }
        }
    }
}
