/*
 * Wraps one ARCore session for a GLSurfaceView. startSession makes sure ARCore is installed,
 * builds a session with every feature off except optional horizontal plane finding, and publishes
 * it under the lock; host resume and pause calls then resume or pause it. On the GL thread,
 * onDrawFrame binds the camera texture and display geometry when needed, updates the frame and
 * draws the camera background. While tracking, it also refreshes a throttled floor-height estimate
 * and draws the overlay, then hands a FrameInfo to the listener. Errors during start become
 * StartResult.Failed, and later errors go to errorListener.
 */
package de.melvivo.wifiarmap.ar

import android.app.Activity
import android.content.Context
import android.hardware.display.DisplayManager
import android.opengl.GLES20
import android.opengl.GLSurfaceView
import android.os.SystemClock
import android.view.Display
import android.view.Surface
import com.google.ar.core.ArCoreApk
import com.google.ar.core.Camera
import com.google.ar.core.Config
import com.google.ar.core.Plane
import com.google.ar.core.Session
import com.google.ar.core.TrackingState
import com.google.ar.core.exceptions.CameraNotAvailableException
import com.google.ar.core.exceptions.SessionPausedException
import com.google.ar.core.exceptions.UnavailableApkTooOldException
import com.google.ar.core.exceptions.UnavailableArcoreNotInstalledException
import com.google.ar.core.exceptions.UnavailableDeviceNotCompatibleException
import com.google.ar.core.exceptions.UnavailableSdkTooOldException
import com.google.ar.core.exceptions.UnavailableUserDeclinedInstallationException
import de.melvivo.wifiarmap.R
import de.melvivo.wifiarmap.core.ar.FloorLevel
import de.melvivo.wifiarmap.core.ar.PlaneSurface
import de.melvivo.wifiarmap.core.model.Pose3
import de.melvivo.wifiarmap.core.model.TrackingStatus
import de.melvivo.wifiarmap.debug.DebugLog
import java.util.Locale
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Owns the ARCore [Session] and renders the camera background plus the overlay.
 *
 * Lifecycle:
 *  - All reactions to [onHostResume]/[onHostPause] are idempotent and driven by
 *    the `hostResumed`/`sessionResumed` flags under one lock.
 *  - [closeSession] may be called at any time; it takes the same lock as
 *    `onDrawFrame`, so a frame never runs on a closed session.
 *  - GL objects are only created inside `onSurfaceCreated`, on the GL thread.
 */
class ArSessionController(context: Context) : GLSurfaceView.Renderer {

    /**
     * One value per processed frame. failureReason is the name of ARCore's tracking failure enum
     * constant, so it reads "NONE" while tracking is healthy.
     */
    data class FrameInfo(
        val tracking: TrackingStatus,
        val failureReason: String,
        /** Phone pose in the ARCore world, meters; null when not [TrackingStatus.TRACKING]. */
        val pose: Pose3?,
        /** `SystemClock.elapsedRealtime()` at which this pose was produced. */
        val elapsedMs: Long,
    )

    /**
     * Outcome of startSession. Failed is only returned by fail, which closes any published session
     * first.
     */
    sealed interface StartResult {
        data object Started : StartResult

        /** ARCore requested installation/update (triggered by requestInstall). */
        data object InstallRequested : StartResult

        /**
         * ArError carries a string resource id and, for the generic case, a format argument.
         */
        data class Failed(val error: ArError) : StartResult
    }

    /** Called on the GL thread after every processed camera frame. Keep it cheap. */
    @Volatile
    var frameListener: ((FrameInfo) -> Unit)? = null

    /** Called with a session error that occurs after the session was started. */
    @Volatile
    var errorListener: ((ArError) -> Unit)? = null

    /** Current overlay appearance; read on the GL thread. */
    @Volatile
    var overlaySettings: OverlaySettings = OverlaySettings()

    /** Whether a floor plane has been detected. */
    private val _floorDetected = MutableStateFlow(false)
    /**
     * Turns true on the first floor candidate, and back to false when plane detection is disabled
     * or the session is closed.
     */
    val floorDetected: StateFlow<Boolean> = _floorDetected.asStateFlow()

    /**
     * Used only by displayRotation.
     */
    private val appContext = context.applicationContext

    /** Guards the session and its state flags. */
    private val lock = Any()

    /**
     * Null before a successful startSession and after closeSession; read and written only under
     * lock.
     */
    private var session: Session? = null
    /**
     * Records the host state even without a session, so startSession can resume a new session at
     * once.
     */
    private var hostResumed = false
    /**
     * True only after session.resume() returned without throwing; onDrawFrame skips frames while
     * it is false.
     */
    private var sessionResumed = false
    /**
     * False means the next frame must hand the background texture id to the session; reset for
     * each new session and each new EGL context.
     */
    private var textureBound = false
    /**
     * Set by onSurfaceChanged and consumed once by onDrawFrame, which then pushes rotation and
     * size to the session.
     */
    private var viewportChanged = false
    private var viewportWidth = 0
    private var viewportHeight = 0
    /**
     * Only touched inside onDrawFrame on the GL thread.
     */
    private var lastErrorLogMs = 0L
    private val background = BackgroundRenderer()
    private val overlay = ArOverlayRenderer()
    /**
     * False after overlay GL setup fails or a draw throws; only the next onSurfaceCreated can make
     * it true again.
     */
    private var overlayUsable = false

    /** Whether horizontal plane finding is requested. */
    @Volatile
    private var planeDetectionWanted = false
    /**
     * Starts at 0, so the first scan runs as soon as elapsed time since boot exceeds the interval.
     */
    private var lastPlaneCheckMs = 0L

    /** Estimated floor height (world Y, m); null until a horizontal plane is seen. */
    @Volatile
    private var detectedFloorY: Float? = null

    /** Whether to scan the session for the floor plane. */
    fun setPlaneDetection(enabled: Boolean) {
        // Stored before taking the lock, so a later startSession picks the value up for its config
        // even when no session exists yet.
        planeDetectionWanted = enabled
        // Disabling drops the estimate immediately, whether or not a session exists.
        if (!enabled) {
            detectedFloorY = null
            _floorDetected.value = false
        }
        synchronized(lock) {
            // Without a session only the flag is kept; startSession applies it.
            val s = session ?: return
            try {
                // Reads the live config and changes only plane finding, so the other settings made
                // in startSession stay as they are.
                val config = s.getConfig()
                config.planeFindingMode = if (enabled) {
                    Config.PlaneFindingMode.HORIZONTAL
                } else {
                    Config.PlaneFindingMode.DISABLED
                }
                s.configure(config)
                DebugLog.d("AR plane detection ${if (enabled) "on" else "off"}")
            } catch (e: Exception) {
                DebugLog.e("AR plane detection could not be switched", e)
            }
        }
    }

    /**
     * Forwards per-floor data straight to the renderer, outside the lock.
     */
    fun setOverlayData(floors: List<OverlayData>) = overlay.setData(floors)

    val isSessionActive: Boolean get() = synchronized(lock) { session != null }

    fun startSession(activity: Activity): StartResult {
        // A repeated call with a live session does nothing and reports Started.
        if (isSessionActive) return StartResult.Started
        return try {
            // With userRequestedInstall true, ARCore may open its install flow and return
            // INSTALL_REQUESTED; only an INSTALLED result goes on to create a session.
            val installStatus = ArCoreApk.getInstance()
                .requestInstall(activity, /* userRequestedInstall = */ true)
            if (installStatus == ArCoreApk.InstallStatus.INSTALL_REQUESTED) {
                DebugLog.d("AR ARCore install/update requested")
                return StartResult.InstallRequested
            }

            // Creation and configuration run outside the lock; only publishing the session happens
            // under it.
            val newSession = Session(activity)
            val config = Config(newSession).apply {
                // Horizontal planes are used for the floor estimate.
                planeFindingMode = if (planeDetectionWanted) {
                    Config.PlaneFindingMode.HORIZONTAL
                } else {
                    Config.PlaneFindingMode.DISABLED
                }
                // All other ARCore features are switched off.
                lightEstimationMode = Config.LightEstimationMode.DISABLED
                depthMode = Config.DepthMode.DISABLED
                instantPlacementMode = Config.InstantPlacementMode.DISABLED
                cloudAnchorMode = Config.CloudAnchorMode.DISABLED
                geospatialMode = Config.GeospatialMode.DISABLED
                focusMode = Config.FocusMode.FIXED
                // In BLOCKING mode update() waits for a new camera image, so onDrawFrame runs at
                // most at the camera frame rate.
                updateMode = Config.UpdateMode.BLOCKING
            }
            newSession.configure(config)

            synchronized(lock) {
                session = newSession
                // A new session has no camera texture yet, so the next frame must bind it.
                textureBound = false
                sessionResumed = false
                // Resumes immediately if the host is already resumed; otherwise onHostResume does
                // it later. A CameraNotAvailableException here is caught below, and fail closes
                // the session just published.
                if (hostResumed) resumeLocked(newSession)
            }
            DebugLog.d("AR session created (hostResumed=$hostResumed)")
            StartResult.Started
        } catch (e: UnavailableUserDeclinedInstallationException) {
            fail(ArError(R.string.ar_err_declined), "ARCore installation declined", e)
        } catch (e: UnavailableDeviceNotCompatibleException) {
            fail(ArError(R.string.ar_err_incompatible), "device not compatible", e)
        } catch (e: UnavailableApkTooOldException) {
            fail(ArError(R.string.ar_err_apk_too_old), "ARCore APK too old", e)
        } catch (e: UnavailableSdkTooOldException) {
            fail(ArError(R.string.ar_err_sdk_too_old), "ARCore SDK too old", e)
        } catch (e: UnavailableArcoreNotInstalledException) {
            fail(ArError(R.string.ar_err_not_installed), "ARCore not installed", e)
        } catch (e: CameraNotAvailableException) {
            fail(ArError(R.string.ar_err_camera_busy), "camera busy", e)
        } catch (e: SecurityException) {
            // Camera permission missing.
            fail(ArError(R.string.ar_err_camera_denied), "camera permission denied", e)
        } catch (e: Exception) {
            // Catch-all: the exception's simple class name becomes the message's format argument.
            fail(ArError(R.string.ar_err_generic, e.javaClass.simpleName), "start failed", e)
        }
    }

    /** Safe to call at any time. */
    fun closeSession() {
        val toClose: Session
        synchronized(lock) {
            // Returning inside synchronized leaves closeSession entirely when there is no session.
            toClose = session ?: return
            // Each step is wrapped separately, so a throwing pause still lets close and the state
            // reset run.
            runCatching { if (sessionResumed) toClose.pause() }
            runCatching { toClose.close() }
            session = null
            sessionResumed = false
            // A later session must find the floor again from scratch.
            detectedFloorY = null
            _floorDetected.value = false
        }
        DebugLog.d("AR session closed")
    }

    fun onHostResume() {
        synchronized(lock) {
            hostResumed = true
            val s = session ?: return
            // Idempotent: an already resumed session is left alone.
            if (sessionResumed) return
            try {
                resumeLocked(s)
            } catch (e: CameraNotAvailableException) {
                // sessionResumed stays false, so the next onHostResume tries again.
                reportError(ArError(R.string.ar_err_camera_busy), "camera busy on resume", e)
            }
        }
    }

    fun onHostPause() {
        synchronized(lock) {
            hostResumed = false
            val s = session ?: return
            if (!sessionResumed) return
            // The flag is cleared only after pause() returns.
            s.pause()
            sessionResumed = false
        }
    }

    // ----- GLSurfaceView.Renderer (GL thread) -----

    override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
        // Opaque black is what the surface shows on frames where nothing else is drawn.
        GLES20.glClearColor(0f, 0f, 0f, 1f)
        background.createOnGlThread()
        // A failing overlay setup only switches the overlay off; the camera background still
        // renders.
        overlayUsable = try { overlay.createOnGlThread(); true } catch (e: RuntimeException) {
            DebugLog.e("AR overlay disabled", e); false
        }
        synchronized(lock) {
            // A recreated EGL context owns a fresh texture; force re-attachment.
            textureBound = false
        }
    }

    override fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) {
        // The GL viewport changes at once; the session learns the new geometry on the next frame,
        // under the lock.
        GLES20.glViewport(0, 0, width, height)
        synchronized(lock) {
            viewportWidth = width
            viewportHeight = height
            viewportChanged = true
        }
    }

    override fun onDrawFrame(gl: GL10?) {
        // Cleared even without a session, so the surface never shows stale content.
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT or GLES20.GL_DEPTH_BUFFER_BIT)
        synchronized(lock) {
            val s = session ?: return
            if (!sessionResumed) return

            if (!textureBound) {
                // onSurfaceCreated has already created background.textureId by the time any frame
                // is drawn.
                s.setCameraTextureName(background.textureId)
                textureBound = true
            }
            if (viewportChanged) {
                // Rotation is read when a size change is applied, for example a 1080×2400 surface
                // turning into 2400×1080.
                s.setDisplayGeometry(displayRotation(), viewportWidth, viewportHeight)
                viewportChanged = false
            }

            val frame = try {
                s.update()
            } catch (e: SessionPausedException) {
                return
            } catch (e: CameraNotAvailableException) {
                // Reported to errorListener on every frame where it happens; the session stays
                // open.
                reportError(ArError(R.string.ar_err_camera_lost), "camera lost", e)
                return
            } catch (e: Exception) {
                // Any other update failure skips the frame, and its log is throttled.
                logFrameError(e)
                return
            }

            // Drawn first so the overlay lands on top of the camera image.
            background.draw(frame)

            val camera = frame.camera
            val tracking = when (camera.trackingState) {
                TrackingState.TRACKING -> TrackingStatus.TRACKING
                TrackingState.PAUSED -> TrackingStatus.PAUSED
                TrackingState.STOPPED -> TrackingStatus.STOPPED
            }
            val pose = if (tracking == TrackingStatus.TRACKING) {
                // Only the translation is kept; rotation is dropped.
                camera.pose.let { Pose3(it.tx(), it.ty(), it.tz()) }
            } else null

            if (pose != null) {
                // The floor estimate and the overlay run only while tracking, and the overlay gets
                // the latest detectedFloorY.
                updateFloorEstimate(s, pose.y)  // throttled internally
                drawOverlay(camera)
            }
            // Runs on the GL thread while the lock is held, so a slow listener delays
            // closeSession, onHostPause and setPlaneDetection.
            frameListener?.invoke(
                FrameInfo(
                    tracking = tracking,
                    failureReason = camera.trackingFailureReason.name,
                    pose = pose,
                    elapsedMs = SystemClock.elapsedRealtime(),
                ),
            )
        }
    }

    /**
     * Updates the floor estimate from the tracked upward-facing horizontal planes.
     * Throttled to [PLANE_CHECK_INTERVAL_MS]. Called within the session lock,
     * so close() cannot interleave.
     */
    private fun updateFloorEstimate(s: Session, cameraY: Float) {
        if (!planeDetectionWanted) return
        val now = SystemClock.elapsedRealtime()
        // With the 500 ms interval, after a scan at 1000 ms a frame at 1300 ms is skipped and one
        // at 1500 ms scans.
        if (now - lastPlaneCheckMs < PLANE_CHECK_INTERVAL_MS) return
        lastPlaneCheckMs = now
        val planes = s.getAllTrackables(Plane::class.java)
            .filter {
                // Keeps only tracked, upward-facing horizontal planes that have not been merged
                // into another plane.
                it.trackingState == TrackingState.TRACKING &&
                    it.subsumedBy == null &&
                    it.type == Plane.Type.HORIZONTAL_UPWARD_FACING
            }
            .map { PlaneSurface(it.centerPose.ty(), it.extentX * it.extentZ) }
        // A null pick leaves the estimate unchanged; smooth gets null as the previous value on the
        // first detection.
        FloorLevel.pick(planes, cameraY)?.let { candidate ->
            detectedFloorY = FloorLevel.smooth(detectedFloorY, candidate)
            // The flow flips and the log is written once per detection cycle, until a reset sets
            // the flow back to false.
            if (!_floorDetected.value) {
                _floorDetected.value = true
                DebugLog.d(
                    "AR floor detected at Y=%.2f m (phone at Y=%.2f m)".format(Locale.ROOT, candidate, cameraY),
                )
            }
        }
    }

    private fun drawOverlay(camera: Camera) {
        // Reads the volatile once, so the enabled check and the draw use the same settings object.
        val s = overlaySettings
        if (!overlayUsable || !s.enabled) return
        try {
            overlay.draw(camera, s, detectedFloorY)
        } catch (e: RuntimeException) {
            overlayUsable = false // never crash the AR frame loop for the overlay
            DebugLog.e("AR overlay disabled", e)
        }
    }

    /** Caller must hold [lock]. */
    @Throws(CameraNotAvailableException::class)
    private fun resumeLocked(s: Session) {
        // If resume() throws, sessionResumed stays false and the exception goes to the caller.
        s.resume()
        sessionResumed = true
        DebugLog.d("AR Session resumed")
    }

    /**
     * Falls back to ROTATION_0 when the display service or the default display is unavailable.
     */
    private fun displayRotation(): Int =
        appContext.getSystemService(DisplayManager::class.java)
            ?.getDisplay(Display.DEFAULT_DISPLAY)
            ?.rotation
            ?: Surface.ROTATION_0

    private fun fail(error: ArError, logMessage: String, e: Exception): StartResult.Failed {
        DebugLog.e("AR $logMessage", e)
        // Releases any session already published, so a failed start leaves no session behind.
        closeSession()
        return StartResult.Failed(error)
    }

    private fun reportError(error: ArError, logMessage: String, e: Exception) {
        DebugLog.e("AR $logMessage", e)
        // Invoked on the calling thread, which is either the GL thread or the caller of
        // onHostResume, with the lock held.
        errorListener?.invoke(error)
    }

    private fun logFrameError(e: Exception) {
        val now = SystemClock.elapsedRealtime()
        // Logs at most once per second: errors at 1000, 1400 and 2000 ms are logged at 1000 and
        // 2000 only.
        if (now - lastErrorLogMs >= 1_000) {
            lastErrorLogMs = now
            DebugLog.e("AR session.update() failed", e)
        }
    }

    private companion object {
        /** Minimum time between two plane scans. */
        const val PLANE_CHECK_INTERVAL_MS = 500L
    }
}
