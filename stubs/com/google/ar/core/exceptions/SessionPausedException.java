// Stand-in for ARCore, used because no package registry serves the ARCore SDK. It stands in for
// the phone's camera and motion tracking, which the app reads through this API.
package com.google.ar.core.exceptions;

/** Thrown by Session.update() while the session is not resumed. */
public class SessionPausedException extends IllegalStateException {
    public SessionPausedException() {}

    public SessionPausedException(String message) {
        super(message);
    }
}
