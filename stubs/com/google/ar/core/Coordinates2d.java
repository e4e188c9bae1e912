// Stand-in for ARCore, used because no package registry serves the ARCore SDK. It stands in for
// the phone's camera and motion tracking, which the app reads through this API.
package com.google.ar.core;

/** Coordinate spaces for {@link Frame#transformCoordinates2d}. */
public enum Coordinates2d {
    /** (0,0) at the top left of the view, (1,1) at the bottom right. */
    VIEW_NORMALIZED,
    /** Normalized coordinates in the camera texture. */
    TEXTURE_NORMALIZED,
}
