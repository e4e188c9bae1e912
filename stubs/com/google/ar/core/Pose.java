// Stand-in for ARCore, used because no package registry serves the ARCore SDK. It stands in for
// the phone's camera and motion tracking, which the app reads through this API.
package com.google.ar.core;

/** A position in the ARCore world, meters; the stand-in's poses have no rotation. */
public final class Pose {
    private final float tx;
    private final float ty;
    private final float tz;

    private Pose(float tx, float ty, float tz) {
        this.tx = tx;
        this.ty = ty;
        this.tz = tz;
    }

    public static Pose makeTranslation(float tx, float ty, float tz) {
        return new Pose(tx, ty, tz);
    }

    public float tx() {
        return tx;
    }

    public float ty() {
        return ty;
    }

    public float tz() {
        return tz;
    }
}
