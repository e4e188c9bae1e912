// Stand-in for ARCore, used because no package registry serves the ARCore SDK. It stands in for
// the phone's camera and motion tracking, which the app reads through this API.
package com.google.ar.core;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import com.google.ar.core.exceptions.CameraNotAvailableException;
import com.google.ar.core.exceptions.SessionPausedException;
import com.google.ar.core.exceptions.UnavailableApkTooOldException;
import com.google.ar.core.exceptions.UnavailableArcoreNotInstalledException;
import com.google.ar.core.exceptions.UnavailableDeviceNotCompatibleException;
import com.google.ar.core.exceptions.UnavailableSdkTooOldException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * An AR session. While resumed, each {@link #update()} returns a frame with the {@link Device}'s
 * current pose and tracking state.
 */
public final class Session {
    private final Context context;
    private Config config;
    private boolean resumed;
    private boolean closed;
    private int cameraTextureName;
    private int displayRotation;
    private int displayWidth;
    private int displayHeight;
    // The first frame always reports a geometry change, so renderers set up their coordinates.
    private boolean displayGeometryChanged = true;

    public Session(Context context)
            throws UnavailableArcoreNotInstalledException,
                    UnavailableApkTooOldException,
                    UnavailableSdkTooOldException,
                    UnavailableDeviceNotCompatibleException {
        this.context = context;
        this.config = new Config(this);
    }

    /** A copy of the current config; changes take effect through {@link #configure}. */
    public Config getConfig() {
        return new Config(config);
    }

    public void configure(Config config) {
        this.config = new Config(config);
    }

    /** Starts the camera; throws SecurityException without the CAMERA permission, as a phone does. */
    public void resume() throws CameraNotAvailableException {
        if (closed) {
            throw new IllegalStateException("Session is closed");
        }
        if (context.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("Camera permission is not granted");
        }
        resumed = true;
    }

    public void pause() {
        resumed = false;
    }

    public void close() {
        resumed = false;
        closed = true;
    }

    public void setCameraTextureName(int textureName) {
        cameraTextureName = textureName;
    }

    public void setDisplayGeometry(int rotation, int widthPx, int heightPx) {
        if (rotation != displayRotation || widthPx != displayWidth || heightPx != displayHeight) {
            displayGeometryChanged = true;
        }
        displayRotation = rotation;
        displayWidth = widthPx;
        displayHeight = heightPx;
    }

    /** The next frame, carrying the device's state at this moment. */
    public Frame update() throws CameraNotAvailableException {
        if (closed) {
            throw new IllegalStateException("Session is closed");
        }
        if (!resumed) {
            throw new SessionPausedException();
        }
        float aspect = displayWidth > 0 && displayHeight > 0 ? (float) displayWidth / displayHeight : 1f;
        Camera camera = new Camera(Device.pose, Device.trackingState, Device.trackingFailureReason, aspect);
        Frame frame = new Frame(camera, displayGeometryChanged);
        displayGeometryChanged = false;
        return frame;
    }

    /** The device's current planes for Plane.class, as long as plane finding is configured. */
    public <T> Collection<T> getAllTrackables(Class<T> type) {
        List<T> found = new ArrayList<>();
        if (config.getPlaneFindingMode() == Config.PlaneFindingMode.DISABLED) {
            return found;
        }
        for (Plane plane : Device.planes) {
            if (type.isInstance(plane)) {
                found.add(type.cast(plane));
            }
        }
        return found;
    }
}
