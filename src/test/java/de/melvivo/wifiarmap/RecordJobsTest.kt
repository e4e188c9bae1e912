/*
 * Records measurements through the Record screen. The test sets ARCore's Device pose, tracking
 * state and planes, connects the shadow WifiManager, and draws frames by calling the renderer.
 * startRecording keeps a fixed order: surface, Wi-Fi connection, Start, wait for the reading, then
 * one frame at the origin. That way the first sample carries the connected RSSI. The tests check
 * the CSV saved on Stop, on back and on going to the background. They also check that nothing is
 * saved without points, and they cover the live overlay, the debug panel and Reset.
 */
package de.melvivo.wifiarmap

import android.Manifest
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.Lifecycle
import com.google.ar.core.Device
import com.google.ar.core.Plane
import com.google.ar.core.Pose
import com.google.ar.core.TrackingFailureReason
import com.google.ar.core.TrackingState
import de.melvivo.wifiarmap.AppTestSupport.app
import de.melvivo.wifiarmap.AppTestSupport.awaitWifi
import de.melvivo.wifiarmap.AppTestSupport.connectWifi
import de.melvivo.wifiarmap.AppTestSupport.frameAt
import de.melvivo.wifiarmap.AppTestSupport.surfaceReady
import de.melvivo.wifiarmap.AppTestSupport.viewModel
import de.melvivo.wifiarmap.core.csv.CsvFormat
import de.melvivo.wifiarmap.debug.DebugLog
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RecordJobsTest {
    private val rule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = AppTestSupport.launching(rule) { AppTestSupport.grantAll() }

    /**
     * Looked up from the current activity on each use.
     */
    private val vm get() = viewModel(rule.activity)
    /**
     * orEmpty makes a missing measurements folder count as no saved files.
     */
    private val savedFiles get() = File(app.filesDir, "measurements").listFiles().orEmpty()

    /** Home → Record → Start; the phone is connected with [rssi] dBm and has drawn one frame at the origin. */
    private fun startRecording(rssi: Int = -55) {
        // Only clicked when on Home, so the helper also works after a test has opened the Record
        // screen itself.
        if (vm.screen.value == Screen.Home) rule.onNodeWithText("New measurement").performClick()
        surfaceReady(vm)
        connectWifi(rssi)
        rule.onNodeWithText("Start").performClick()
        // Waiting for the reading before the frame makes the sample taken at the origin carry this
        // RSSI.
        awaitWifi(vm, rssi)
        frameAt(vm, 0f, 1.4f, 0f)
    }

    @Test
    fun recordingSamplesPoseAndWifiAndSavesCsvOnStop() {
        startRecording()
        rule.onNodeWithText("-55 dBm", substring = true).assertExists()
        rule.onNodeWithText("SSID: Home · 5180 MHz · 433 Mbit/s").assertExists()
        rule.onNodeWithText("TRACKING").assertExists()
        connectWifi(-61, bssid = "aa:bb:cc:dd:ee:02")
        awaitWifi(vm, -61)
        // 600 ms after the first frame, so a second sample is taken at the new pose with the new
        // reading.
        frameAt(vm, 0.4f, 1.4f, 0.2f)
        rule.onNodeWithText("2 points", substring = true).assertExists()

        rule.onNodeWithText("Stop").performClick()
        rule.waitForIdle()
        val file = savedFiles.single()
        // Expects "wifimap_", then 8 digits, an underscore, 6 digits and ".csv".
        assertTrue(file.name, file.name.matches(Regex("wifimap_\\d{8}_\\d{6}\\.csv")))
        val samples = CsvFormat.parse(file.readText())
        assertEquals(listOf(-55, -61), samples.map { it.rssiDbm })
        // x and z come from the pose of each frame.
        assertEquals(listOf(0f to 0f, 0.4f to 0.2f), samples.map { it.x to it.z })
        assertEquals("aa:bb:cc:dd:ee:02", samples[1].bssid)
        rule.onNodeWithText("Share CSV").assertExists()
    }

    @Test
    fun lostTrackingAndFailedStartsLeaveNothingRecorded() {
        // Tracking stays PAUSED for the whole test, so no frame yields a sample.
        Device.trackingState = TrackingState.PAUSED
        Device.trackingFailureReason = TrackingFailureReason.INSUFFICIENT_LIGHT
        startRecording()
        rule.onNodeWithText("PAUSED").assertExists()
        rule.onNodeWithText("Too dark. Turn on more light.").assertExists()
        rule.onNodeWithText("0 points", substring = true).assertExists()

        rule.onNodeWithText("Stop").performClick()
        // With no points, Stop goes back to Home with a message and writes no file.
        rule.onNodeWithText("No points were recorded, so nothing was saved.").assertExists()
        rule.onNodeWithText("Saved measurements").assertExists()
        assertEquals(0, savedFiles.size)

        // Without the camera the session cannot start, and no recording is left running.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
        rule.onNodeWithText("New measurement").performClick()
        rule.onNodeWithText("Start").performClick()
        rule.onNodeWithText("AR needs the camera permission.").assertExists()
        // A failed session start must not leave the recording or the session running.
        assertFalse(vm.recording.isRecording.value)
        assertFalse(vm.ar.isSessionActive)
    }

    @Test
    fun liveOverlayUsesTheFloorWhileRecordingAndIsClearedWhenOff() {
        rule.onNodeWithText("New measurement").performClick()
        // The screen's only toggle switches the live overlay on before recording starts.
        rule.onNode(isToggleable()).performClick()
        startRecording()
        rule.onNodeWithText("Live AR view on (floor estimated)").assertExists()
        // A plane at height 0. The next frame reports the floor as detected, and the overlay is
        // drawn at Y = 0.00.
        Device.planes = listOf(Plane(Pose.makeTranslation(0f, 0f, 0f), 2f, 2f))
        frameAt(vm, 0.3f, 1.4f, 0f)
        rule.onNodeWithText("Live AR view on (floor detected)").assertExists()
        // The refresh loop hands the recorded samples to the renderer at most every 1.5 s.
        val until = System.currentTimeMillis() + 5_000
        while (!DebugLog.snapshot().contains("AR overlay floor 0 at Y=0.00 m")) {
            assertTrue("no live overlay drawn", System.currentTimeMillis() < until)
            Thread.sleep(100)
            // Each pass moves Robolectric's clock 50 ms and draws a frame. The wall-clock sleep
            // gives the refresh loop time to run.
            frameAt(vm, 0.3f, 1.4f, 0f, ms = 50)
        }

        rule.onNode(isToggleable()).performClick()
        rule.onNodeWithText("Live AR view: shows the heatmap in the camera image while recording").assertExists()
        // Switching the overlay off also clears the detected floor and the overlay settings.
        assertFalse(vm.ar.floorDetected.value)
        assertFalse(vm.overlaySettings.value.enabled)
    }

    @Test
    fun debugToggleShowsPoseFpsSkipReasonAndWifiUpdates() {
        startRecording()
        rule.onNodeWithText("Debug").performClick()
        // Only 100 ms after the previous frame, so the sampling gate reports NOT_DUE and no sample
        // is taken.
        frameAt(vm, 0.4f, 1.4f, 0.2f, ms = 100)
        rule.onNodeWithText("Pose: x=0.40  y=1.40  z=0.20 m").assertExists()
        rule.onNodeWithText("gate: NOT_DUE", substring = true).assertExists()
        rule.onNodeWithText("Wi-Fi updates: ", substring = true).assertExists()
        rule.onNodeWithText("Hide debug").performClick()
        rule.onNodeWithText("Pose: ", substring = true).assertDoesNotExist()
    }

    @Test
    fun resetClearsWhatTheLastRecordingLeft() {
        startRecording()
        // A 5 m step in one 600 ms frame counts as a jump, and both samples stay, giving 2 points.
        frameAt(vm, 5f, 1.4f, 0f)
        rule.onNodeWithText("1 position jump detected", substring = true).assertExists()
        // Reset is not offered while a recording runs.
        rule.onNodeWithText("Reset").assertDoesNotExist()
        rule.onNodeWithText("Stop").performClick()
        rule.onNodeWithText("Back").performClick()
        rule.onNodeWithText("New measurement").performClick()
        // Coming back to the Record screen still shows what the last recording left, until Reset
        // clears it.
        rule.onNodeWithText("2 points", substring = true).assertExists()

        rule.onNodeWithText("Reset").performClick()
        rule.onNodeWithText("0 points", substring = true).assertExists()
        rule.onNodeWithText("No points yet").assertExists()
        rule.onNodeWithText("position jump", substring = true).assertDoesNotExist()
    }

    @Test
    fun backWhileRecordingStopsAndSavesTheMeasurement() {
        startRecording()
        // Back while recording stops, saves and opens the saved measurement's detail.
        rule.activity.onBackPressedDispatcher.onBackPressed()
        rule.waitForIdle()
        rule.onNodeWithText("Share CSV").assertExists()
        assertFalse(vm.recording.isRecording.value)
        assertEquals(1, savedFiles.size)
    }

    @Test
    fun leavingTheAppSavesTheRecordingAndEndsTheArView() {
        startRecording()
        // CREATED stops the activity, as going to the background does. RESUMED brings it back so
        // the message can be checked.
        rule.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        rule.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        assertEquals(1, savedFiles.size)
        val saved = "The app went into the background, so the measurement was stopped and saved."
        rule.onNodeWithText(saved).assertExists()
        rule.onNodeWithText("OK").performClick()
        rule.onNodeWithText(saved).assertDoesNotExist()

        // After the automatic save the detail screen is open, so its AR view can be started.
        rule.onNodeWithText("Show in AR").performScrollTo().performClick()
        rule.onNodeWithText("Start AR").performClick()
        rule.waitUntil(5_000) { vm.arViewActive.value }
        rule.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        rule.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        rule.onNodeWithText("The app went into the background, so the AR view was ended.").assertExists()
        assertFalse(vm.arViewActive.value)
        assertFalse(vm.ar.isSessionActive)
    }
}
