package de.melvivo.wifiarmap.wifi

import android.content.Context
import android.net.wifi.WifiManager
import android.os.SystemClock

import de.melvivo.wifiarmap.core.model.WifiReading
import de.melvivo.wifiarmap.debug.DebugLog

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Polls [WifiManager.getConnectionInfo] on a 250 ms cadence and exposes the
 * latest values as a [StateFlow]. Unlike the [WifiMonitor] callback, this
 * re-reads the connection info on every tick.
 */
class WifiPoller(context: Context) {

    private val wifiManager =
        context.applicationContext.getSystemService(WifiManager::class.java)

    /**
     * SupervisorJob keeps the scope usable after a job is cancelled, so restart() can launch
     * again.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private var job: Job? = null

    private val _reading = MutableStateFlow<WifiReading?>(null)
    val reading: StateFlow<WifiReading?> = _reading.asStateFlow()

    /** Increments on every distinct change - handy to verify live updates in the log. */
    private val _updateCount = MutableStateFlow(0L)
    val updateCount: StateFlow<Long> = _updateCount.asStateFlow()

    @Synchronized
    fun start() {
        // A second start while a job exists does nothing, so two loops never poll at once.
        if (job != null) return
        job = scope.launch {
            while (isActive) {
                // Polls before the first delay, so a reading can appear right after start. Under the
                // lock and only while active, so a poll never publishes after stop() cleared it.
                synchronized(this@WifiPoller) { if (isActive) poll() }
                delay(POLL_INTERVAL_MS)
            }
        }
        DebugLog.d("WIFI poller started (getConnectionInfo every $POLL_INTERVAL_MS ms)")
    }

    @Synchronized
    fun stop() {
        job?.cancel()
        job = null
        _reading.value = null
        DebugLog.d("WIFI poller stopped")
    }

    /** Stops and restarts polling. */
    fun restart() {
        stop()
        start()
    }

    private fun poll() {
        @Suppress("DEPRECATION")
        val info = try {
            wifiManager.connectionInfo
        } catch (se: SecurityException) {
            null
        }
        // An RSSI of -127 is treated as not connected. The reading is cleared, and logged only on
        // the transition from connected.
        if (info == null || info.rssi == INVALID_RSSI) {
            if (_reading.value != null) {
                _reading.value = null
                DebugLog.d("WIFI poll: not connected")
            }
            return
        }
        val new = WifiReading(
            rssiDbm = info.rssi,
            bssid = info.bssid.orEmpty(),
            ssid = WifiMonitor.cleanSsid(info.ssid),
            frequencyMhz = info.frequency,
            linkSpeedMbps = info.linkSpeed,
            receivedAtMs = SystemClock.elapsedRealtime()
        )
        val old = _reading.value
        // Only bump the counter / log when something actually changed.
        if (old == null || !sameValues(old, new)) {
            _reading.value = new
            _updateCount.value += 1
            DebugLog.d(
                "WIFI poll rssi=${new.rssiDbm} link=${new.linkSpeedMbps} " +
                    "f=${new.frequencyMhz} (change #${_updateCount.value})"
            )
            if (old == null || old.bssid != new.bssid) {
                DebugLog.d(
                    "WIFI poll bssid ${old?.bssid ?: "-"} -> ${new.bssid} " +
                        "ssid=\"${new.ssid}\"" +
                        if (WifiMonitor.isMasked(new)) "  [MASKED: check location permission/services]" else ""
                )
            }
        }
    }

    /**
     * Compares every field except receivedAtMs.
     */
    private fun sameValues(a: WifiReading, b: WifiReading) =
        a.rssiDbm == b.rssiDbm
            && a.bssid == b.bssid
            && a.ssid == b.ssid
            && a.frequencyMhz == b.frequencyMhz
            && a.linkSpeedMbps == b.linkSpeedMbps

    private companion object {
        const val INVALID_RSSI = -127
        const val POLL_INTERVAL_MS = 250L
    }
}
