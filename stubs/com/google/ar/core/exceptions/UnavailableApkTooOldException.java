// Stand-in for ARCore, used because no package registry serves the ARCore SDK. It stands in for
// the phone's camera and motion tracking, which the app reads through this API.
package com.google.ar.core.exceptions;

/** The installed ARCore is too old for this app. */
public class UnavailableApkTooOldException extends Exception {
    public UnavailableApkTooOldException() {}

    public UnavailableApkTooOldException(String message) {
        super(message);
    }
}
