// Stand-in for ARCore, used because no package registry serves the ARCore SDK. It stands in for
// the phone's camera and motion tracking, which the app reads through this API.
package com.google.ar.core.exceptions;

/** The camera is in use or cannot be opened. */
public class CameraNotAvailableException extends Exception {
    public CameraNotAvailableException() {}

    public CameraNotAvailableException(String message) {
        super(message);
    }
}
