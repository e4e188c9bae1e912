// Stand-in for ARCore, used because no package registry serves the ARCore SDK. It stands in for
// the phone's camera and motion tracking, which the app reads through this API.
package com.google.ar.core;

import java.util.Collections;
import java.util.List;

/**
 * The simulated phone: where it is, whether it tracks, and which planes it sees. Tests and the
 * app's start example set these fields; every {@link Session#update()} reads them afresh.
 */
public final class Device {
    /** Camera position in the ARCore world, meters. */
    public static volatile Pose pose;

    public static volatile TrackingState trackingState;

    public static volatile TrackingFailureReason trackingFailureReason;

    /** Planes the device currently sees; found only while plane finding is configured. */
    public static volatile List<Plane> planes;

    static {
        reset();
    }

    private Device() {}

    /** Back to the default: tracking at the origin, failure NONE, no planes. */
    public static void reset() {
        pose = Pose.makeTranslation(0f, 0f, 0f);
        trackingState = TrackingState.TRACKING;
        trackingFailureReason = TrackingFailureReason.NONE;
        planes = Collections.emptyList();
    }
}
