/*
 * Checks ArSessionController under Robolectric by calling its renderer methods directly and
 * collecting every FrameInfo it reports. Each test resets Device, registers the collector and
 * resumes the host. start() then grants the camera permission, opens a session and sizes the
 * surface before any frame is drawn. The tests cover a denied permission, host pause, lost
 * tracking and which planes count as the floor.
 */
package de.melvivo.wifiarmap.ar

import android.Manifest
import android.app.Activity
import com.google.ar.core.Device
import com.google.ar.core.Plane
import com.google.ar.core.Pose
import com.google.ar.core.TrackingFailureReason
import com.google.ar.core.TrackingState
import de.melvivo.wifiarmap.AppTestSupport.advance
import de.melvivo.wifiarmap.AppTestSupport.app
import de.melvivo.wifiarmap.R
import de.melvivo.wifiarmap.core.model.Pose3
import de.melvivo.wifiarmap.core.model.TrackingStatus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ArSessionControllerTest {
    private val ar = ArSessionController(app)
    /**
     * Every reported FrameInfo is appended here in order, so a test can compare the whole sequence
     * at once.
     */
    private val frames = mutableListOf<ArSessionController.FrameInfo>()
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    @Before
    fun setUp() {
        // Device's pose, tracking state, failure reason and planes are assigned statically, so
        // they are reset before and after each test to keep one test's values out of the next.
        Device.reset()
        ar.frameListener = { frames += it }
        // Frames drawn while the host is paused are not reported, so setUp resumes it first.
        ar.onHostResume()
    }

    @After
    fun tearDown() = Device.reset()

    /**
     * Grants the camera permission, expects Started, then makes the two surface calls a GL thread
     * would make, with a 1080 by 1920 surface.
     */
    private fun start() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        assertEquals(ArSessionController.StartResult.Started, ar.startSession(activity))
        ar.onSurfaceCreated(null, null)
        ar.onSurfaceChanged(null, 1080, 1920)
    }

    @Test
    fun startWithoutCameraPermissionFailsAndLeavesNoSession() {
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
        val result = ar.startSession(activity)
        // Without the permission startSession returns Failed with the camera-denied message and no
        // session stays active.
        assertEquals(ArSessionController.StartResult.Failed(ArError(R.string.ar_err_camera_denied)), result)
        assertFalse(ar.isSessionActive)
    }

    @Test
    fun hostPauseStopsFramesAndLostTrackingReportsNoPose() {
        start()
        Device.pose = Pose.makeTranslation(1f, 1.4f, 2f)
        ar.onDrawFrame(null)
        // The frame drawn while paused produces no FrameInfo, so only two entries are expected in
        // the end.
        ar.onHostPause()
        ar.onDrawFrame(null)
        ar.onHostResume()
        // With tracking PAUSED the frame is still reported with its failure reason, but without a
        // pose.
        Device.trackingState = TrackingState.PAUSED
        Device.trackingFailureReason = TrackingFailureReason.INSUFFICIENT_LIGHT
        ar.onDrawFrame(null)
        // A tracking frame carries the failure reason NONE and the device pose converted to Pose3.
        assertEquals(
            listOf(
                Triple(TrackingStatus.TRACKING, "NONE", Pose3(1f, 1.4f, 2f)),
                Triple(TrackingStatus.PAUSED, "INSUFFICIENT_LIGHT", null),
            ),
            frames.map { Triple(it.tracking, it.failureReason, it.pose) },
        )
    }

    @Test
    fun floorIsATrackedUpwardPlaneFarEnoughBelowUntilDetectionIsOff() {
        start()
        ar.setPlaneDetection(true)
        Device.pose = Pose.makeTranslation(0f, 1.5f, 0f)
        val floor = Pose.makeTranslation(0f, 0f, 0f)
        // Builds a 2 by 2 plane at the floor pose, by default upward, horizontal, tracked and with
        // no by plane.
        fun plane(type: Plane.Type = Plane.Type.HORIZONTAL_UPWARD_FACING, state: TrackingState = TrackingState.TRACKING, by: Plane? = null) =
            Plane(type, state, floor, 2f, 2f, by)
        fun scan(vararg planes: Plane): Boolean {
            Device.planes = planes.toList()
            // Each scan moves the clock 600 ms on, draws one frame and reads floorDetected.
            advance(600)
            ar.onDrawFrame(null)
            return ar.floorDetected.value
        }
        // None of these is a floor: a paused plane, a vertical one, one with a by plane, and one
        // only 0.5 m below the camera at 1.5 m.
        assertFalse(scan(
            plane(state = TrackingState.PAUSED), plane(Plane.Type.VERTICAL), plane(by = plane()),
            Plane(Pose.makeTranslation(0f, 1f, 0f), 2f, 2f),
        ))
        assertTrue(scan(plane()))
        // Turning detection off clears floorDetected at once, without another frame.
        ar.setPlaneDetection(false)
        assertFalse(ar.floorDetected.value)
    }
}
