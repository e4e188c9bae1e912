// Stand-in for ARCore, used because no package registry serves the ARCore SDK. It stands in for
// the phone's camera and motion tracking, which the app reads through this API.
package com.google.ar.core;

import java.nio.FloatBuffer;

/** One camera frame, as returned by {@link Session#update()}. */
public final class Frame {
    private final Camera camera;
    private final boolean displayGeometryChanged;

    Frame(Camera camera, boolean displayGeometryChanged) {
        this.camera = camera;
        this.displayGeometryChanged = displayGeometryChanged;
    }

    public Camera getCamera() {
        return camera;
    }

    /** True on the first frame and on the first frame after the display geometry changed. */
    public boolean hasDisplayGeometryChanged() {
        return displayGeometryChanged;
    }

    /**
     * Maps 2D coordinates between spaces. The stand-in's camera image fills the view exactly, so
     * the coordinates are copied through unchanged. Neither buffer's position moves.
     */
    public void transformCoordinates2d(
            Coordinates2d inputType, FloatBuffer input, Coordinates2d outputType, FloatBuffer output) {
        output.duplicate().put(input.duplicate());
    }
}
