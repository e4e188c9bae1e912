package de.melvivo.wifiarmap

import android.app.Activity
import android.app.Application
import android.os.Build
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.ar.core.ArCoreApk
import de.melvivo.wifiarmap.ar.ArError
import de.melvivo.wifiarmap.ar.ArSessionController
import de.melvivo.wifiarmap.ar.OverlayBuilder
import de.melvivo.wifiarmap.ar.OverlaySettings
import de.melvivo.wifiarmap.core.model.MeasurementSample
import de.melvivo.wifiarmap.data.LoadedMeasurement
import de.melvivo.wifiarmap.data.MeasurementRepository
import de.melvivo.wifiarmap.data.MeasurementSummary
import de.melvivo.wifiarmap.debug.DebugLog
import de.melvivo.wifiarmap.locale.LocaleHelper
import de.melvivo.wifiarmap.record.RecordingController
import de.melvivo.wifiarmap.wifi.WifiMonitor
import de.melvivo.wifiarmap.wifi.WifiPoller
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Owns the app state and the subsystems (WiFi poller, ARCore session
 * controller, recording controller). The current screen is exposed as a
 * state-flow of [Screen] values.
 */
class MainViewModel(app: Application) : AndroidViewModel(app) {

    val wifi = WifiPoller(app)
    val wifiCallback = WifiMonitor(app)
    val ar = ArSessionController(app)
    /**
     * The initializer reads wifi.reading, so wifi must stay declared above this line; property
     * initializers run in source order.
     */
    val recording = RecordingController(wifi.reading)

    private val repo = MeasurementRepository(app)

    private val _screen = MutableStateFlow<Screen>(Screen.Home)
    val screen: StateFlow<Screen> = _screen.asStateFlow()

    private val _saved = MutableStateFlow<List<MeasurementSummary>>(emptyList())
    val saved: StateFlow<List<MeasurementSummary>> = _saved.asStateFlow()

    private val _detail = MutableStateFlow<LoadedMeasurement?>(null)
    val detail: StateFlow<LoadedMeasurement?> = _detail.asStateFlow()

    private val _message = MutableStateFlow<String?>(null)
    val message: StateFlow<String?> = _message.asStateFlow()

    private val _overlaySettings = MutableStateFlow(OverlaySettings())
    val overlaySettings: StateFlow<OverlaySettings> = _overlaySettings.asStateFlow()

    /** Whether the live overlay is switched on. */
    private val _liveOverlay = MutableStateFlow(false)
    val liveOverlay: StateFlow<Boolean> = _liveOverlay.asStateFlow()

    private val _arViewActive = MutableStateFlow(false)
    val arViewActive: StateFlow<Boolean> = _arViewActive.asStateFlow()

    private var liveOverlayJob: Job? = null
    private var arViewStartJob: Job? = null

    init {
        DebugLog.d(
            "APP start: ${Build.MANUFACTURER} ${Build.MODEL}, Android ${Build.VERSION.RELEASE} " +
                "(API ${Build.VERSION.SDK_INT})",
        )
        wifi.start()
        wifiCallback.start()
        // Each AR frame pose is handed to the recording controller.
        ar.frameListener = { pose -> recording.onFrame(pose) }
        ar.errorListener = { error ->
            _message.value = text(error)
        }
        refreshSaved()
    }

    // ---- navigation ----

    fun goHome() {
        _screen.value = Screen.Home
        refreshSaved()
    }

    fun openRecord() { _screen.value = Screen.Record }
    fun openDebug() { _screen.value = Screen.Debug }

    fun openDetail(id: String) {
        // Clears the previous measurement so the detail screen cannot show stale data while the
        // new one loads.
        _detail.value = null
        _screen.value = Screen.Detail(id)
        viewModelScope.launch {
            try {
                _detail.value = withContext(Dispatchers.IO) { repo.load(id) }
            } catch (e: Exception) {
                DebugLog.e("measurement $id could not be loaded", e)
                _message.value =
                    text(R.string.msg_load_failed, e.message ?: "")
                goHome()
            }
        }
    }

    fun openHeatmap(id: String) { _screen.value = Screen.Heatmap(id) }

    /** Switches to the detail screen without reloading the measurement. */
    fun showDetail(id: String) { _screen.value = Screen.Detail(id) }

    fun openArView(id: String) { _screen.value = Screen.ArView(id) }

    fun openSettings() { _screen.value = Screen.Settings }

    /** Resolves a string resource through the context wrapped by [LocaleHelper]. */
    private fun text(id: Int, vararg args: Any): String =
        LocaleHelper.wrap(getApplication()).getString(id, *args)

    private fun text(error: ArError): String =
        if (error.arg != null) text(error.res, error.arg) else text(error.res)

    fun dismissMessage() { _message.value = null }

    /**
     * Post a toast-like message. Resolve the string with [text] before
     * calling this.
     */
    fun postMessage(text: String) { _message.value = text }

    // ---- recording ----

    /** Start both the scan loop and the ARCore session for one measurement. */
    fun startMeasurement(activity: Activity) {
        // A second start while recording is ignored.
        if (recording.isRecording.value) return
        wifi.restart()
        wifiCallback.restart()
        recording.begin()
        // Planes only needed for the live overlay.
        if (_liveOverlay.value) ar.setPlaneDetection(true)
        when (val result = ar.startSession(activity)) {
            // Only after a successful start does the refresh loop launch, and only if the live
            // overlay is on.
            ArSessionController.StartResult.Started -> applyLiveOverlay()
            ArSessionController.StartResult.InstallRequested -> {
                // Ends the recording opened by begin() so a failed session start does not leave it
                // running.
                recording.finish()
                _message.value = text(R.string.msg_arcore_install_start)
            }
            is ArSessionController.StartResult.Failed -> {
                recording.finish()
                _message.value = text(result.error)
            }
        }
    }

    /** Clears what the last recording left on the Record screen. */
    fun resetSession() = recording.reset()

    /** Stop everything and persist the measurement. */
    fun stopMeasurement() {
        if (!recording.isRecording.value) return
        val samples = recording.finish()
        applyLiveOverlay()      // immediately turns plane detection off again
        ar.closeSession()
        if (samples.isEmpty()) {
            _message.value = text(R.string.msg_no_points)
            goHome()
            return
        }
        try {
            // samples is known to be non-empty here, so first() cannot throw; the id derives from
            // the first sample's timestamp.
            val id = repo.newId(samples.first().timestampMs)
            repo.save(id, samples)
            // openDetail loads asynchronously, so a load failure is handled there and not by this
            // catch.
            openDetail(id)
        } catch (e: Exception) {
            DebugLog.e("saving failed", e)
            _message.value = text(R.string.msg_save_failed, e.message ?: "")
            goHome()
        }
        refreshSaved()
    }

    /**
     * App moved to background: close an active measurement immediately and
     * persist it, or end an open AR view.
     */
    fun onHostStop() {
        when {
            recording.isRecording.value -> {
                DebugLog.w("app in background, ending and saving the measurement")
                val before = _message.value
                stopMeasurement()
                // Only when stopMeasurement set no message of its own (no points, save failed) was
                // the measurement saved.
                if (_message.value === before) {
                    _message.value = text(R.string.msg_background_measurement_saved)
                }
            }
            _arViewActive.value -> {
                DebugLog.w("app in background, ending the AR view")
                stopArView()
                _message.value = text(R.string.msg_background_ar_ended)
            }
        }
    }

    // ---- AR overlay ----

    fun updateOverlay(transform: OverlaySettings.() -> OverlaySettings) {
        val updated = _overlaySettings.value.transform()
        _overlaySettings.value = updated
        // The AR controller gets the same value as the flow so both stay in sync.
        ar.overlaySettings = updated
    }

    /** Toggle the live AR view; active only while a measurement runs. */
    fun setLiveOverlay(on: Boolean) {
        _liveOverlay.value = on
        applyLiveOverlay()
    }

    /**
     * (Re)configure the live overlay for the current toggle + recording state.
     * Plane detection is only paid for while actually measuring AND live view
     * is on. Idempotent: safe to call after every state change; at most one
     * refresh coroutine runs at a time.
     */
    private fun applyLiveOverlay() {
        // Cancelling first keeps at most one refresh loop alive across repeated calls.
        liveOverlayJob?.cancel()
        liveOverlayJob = null
        val active = _liveOverlay.value && recording.isRecording.value
        ar.setPlaneDetection(active)
        updateOverlay { copy(enabled = active) }
        if (!active) {
            // Dropping the data keeps a stale overlay from reappearing when the overlay turns back
            // on.
            ar.setOverlayData(emptyList())
            return
        }
        liveOverlayJob = viewModelScope.launch(Dispatchers.Default) {
            // Starting at -1 forces a build on the first tick even when the sample list is still
            // empty.
            var lastCount = -1
            while (isActive) {
                val samples = recording.samples.value
                // Rebuild only when the sample count changed.
                if (samples.size != lastCount) {
                    lastCount = samples.size
                    ar.setOverlayData(OverlayBuilder.buildFloors(samples))
                }
                // Each tick rereads the latest samples, so the live overlay can trail new samples
                // by up to 1.5 s.
                delay(LIVE_OVERLAY_INTERVAL_MS)
            }
        }
    }

    /** Starts the AR view showing the overlay of the loaded measurement. */
    fun startArView(activity: Activity) {
        // The AR view cannot start during a recording because the recording holds the AR session.
        if (_arViewActive.value || recording.isRecording.value) return
        // A start still building its floors counts as running, so a second tap does nothing.
        if (arViewStartJob?.isActive == true) return
        // Returns silently while the detail is still loading or after its load failed.
        val measurement = _detail.value ?: return
        arViewStartJob = viewModelScope.launch {
            // Building floors runs on Default to keep it off the main thread.
            val data = withContext(Dispatchers.Default) {
                OverlayBuilder.buildFloors(measurement.samples)
            }
            ar.setOverlayData(data)
            // A fresh OverlaySettings replaces the current one, so every field except enabled
            // returns to its default.
            updateOverlay { OverlaySettings(enabled = true) }  // the AR view always shows the overlay
            ar.setPlaneDetection(true)
            when (val result = ar.startSession(activity)) {
                ArSessionController.StartResult.Started -> _arViewActive.value = true
                ArSessionController.StartResult.InstallRequested -> {
                    // stopArView also resets the overlay data and plane detection set above.
                    stopArView()
                    _message.value = text(R.string.msg_arcore_install_ar)
                }
                is ArSessionController.StartResult.Failed -> {
                    stopArView()
                    _message.value = text(result.error)
                }
            }
        }
    }

    fun stopArView() {
        if (recording.isRecording.value) return  // recording owns the session
        ar.closeSession()
        ar.setOverlayData(emptyList())
        ar.setPlaneDetection(false)
        updateOverlay { copy(enabled = false) }
        _arViewActive.value = false
    }

    // ---- misc ----

    fun shareFile(id: String): File = repo.fileOf(id)

    fun arAvailability(): String = try {
        // Returns the availability enum name; any exception becomes a text label holding the
        // exception class name instead of propagating.
        ArCoreApk.getInstance().checkAvailability(getApplication()).name
    } catch (e: Exception) {
        "Fehler: ${e.javaClass.simpleName}"
    }

    private fun refreshSaved() {
        viewModelScope.launch {
            _saved.value = withContext(Dispatchers.IO) { repo.list() }
        }
    }

    override fun onCleared() {
        // Listeners are detached before the session closes so no frame or error reaches this
        // cleared view model.
        ar.frameListener = null
        ar.errorListener = null
        ar.closeSession()
        wifi.stop()
        wifiCallback.stop()
    }

    private companion object {
        const val LIVE_OVERLAY_INTERVAL_MS = 1_500L
    }
}
