// Stand-in for ARCore, used because no package registry serves the ARCore SDK. It stands in for
// the phone's camera and motion tracking, which the app reads through this API.
package com.google.ar.core.exceptions;

/** The user declined to install ARCore. */
public class UnavailableUserDeclinedInstallationException extends Exception {
    public UnavailableUserDeclinedInstallationException() {}

    public UnavailableUserDeclinedInstallationException(String message) {
        super(message);
    }
}
