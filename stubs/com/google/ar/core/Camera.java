// Stand-in for ARCore, used because no package registry serves the ARCore SDK. It stands in for
// the phone's camera and motion tracking, which the app reads through this API.
package com.google.ar.core;

/** The phone's camera as of one {@link Frame}. */
public final class Camera {
    /** Vertical field of view of the fixed perspective. */
    private static final float FOV_Y_DEGREES = 60f;

    private final Pose pose;
    private final TrackingState trackingState;
    private final TrackingFailureReason trackingFailureReason;
    private final float aspect;

    Camera(Pose pose, TrackingState trackingState, TrackingFailureReason trackingFailureReason, float aspect) {
        this.pose = pose;
        this.trackingState = trackingState;
        this.trackingFailureReason = trackingFailureReason;
        this.aspect = aspect;
    }

    public Pose getPose() {
        return pose;
    }

    public TrackingState getTrackingState() {
        return trackingState;
    }

    public TrackingFailureReason getTrackingFailureReason() {
        return trackingFailureReason;
    }

    /**
     * World-to-camera matrix (column-major), the inverse of the pose. Poses here carry no
     * rotation, so it is a translation by minus the position.
     */
    public void getViewMatrix(float[] out, int offset) {
        for (int i = 0; i < 16; i++) {
            out[offset + i] = (i % 5 == 0) ? 1f : 0f;
        }
        out[offset + 12] = -pose.tx();
        out[offset + 13] = -pose.ty();
        out[offset + 14] = -pose.tz();
    }

    /** A fixed perspective projection (column-major) with the view's aspect ratio. */
    public void getProjectionMatrix(float[] out, int offset, float near, float far) {
        float f = (float) (1.0 / Math.tan(Math.toRadians(FOV_Y_DEGREES / 2.0)));
        for (int i = 0; i < 16; i++) {
            out[offset + i] = 0f;
        }
        out[offset] = f / aspect;
        out[offset + 5] = f;
        out[offset + 10] = (far + near) / (near - far);
        out[offset + 11] = -1f;
        out[offset + 14] = 2f * far * near / (near - far);
    }
}
