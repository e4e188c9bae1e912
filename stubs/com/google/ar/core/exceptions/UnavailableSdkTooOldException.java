// Stand-in for ARCore, used because no package registry serves the ARCore SDK. It stands in for
// the phone's camera and motion tracking, which the app reads through this API.
package com.google.ar.core.exceptions;

/** This app's ARCore SDK is too old for the installed ARCore. */
public class UnavailableSdkTooOldException extends Exception {
    public UnavailableSdkTooOldException() {}

    public UnavailableSdkTooOldException(String message) {
        super(message);
    }
}
