// Stand-in for ARCore, used because no package registry serves the ARCore SDK. It stands in for
// the phone's camera and motion tracking, which the app reads through this API.
package com.google.ar.core;

/** A flat surface the device sees; tests make planes and put them into {@link Device#planes}. */
public final class Plane {
    public enum Type {
        HORIZONTAL_UPWARD_FACING,
        HORIZONTAL_DOWNWARD_FACING,
        VERTICAL,
    }

    private final Type type;
    private final TrackingState trackingState;
    private final Pose centerPose;
    private final float extentX;
    private final float extentZ;
    private final Plane subsumedBy;

    public Plane(
            Type type,
            TrackingState trackingState,
            Pose centerPose,
            float extentX,
            float extentZ,
            Plane subsumedBy) {
        this.type = type;
        this.trackingState = trackingState;
        this.centerPose = centerPose;
        this.extentX = extentX;
        this.extentZ = extentZ;
        this.subsumedBy = subsumedBy;
    }

    /** A tracked, upward-facing plane that no other plane has absorbed. */
    public Plane(Pose centerPose, float extentX, float extentZ) {
        this(Type.HORIZONTAL_UPWARD_FACING, TrackingState.TRACKING, centerPose, extentX, extentZ, null);
    }

    public Type getType() {
        return type;
    }

    public TrackingState getTrackingState() {
        return trackingState;
    }

    public Pose getCenterPose() {
        return centerPose;
    }

    /** Size along the plane's X axis, meters. */
    public float getExtentX() {
        return extentX;
    }

    /** Size along the plane's Z axis, meters. */
    public float getExtentZ() {
        return extentZ;
    }

    /** The plane this one was merged into, or null. */
    public Plane getSubsumedBy() {
        return subsumedBy;
    }
}
