// Stand-in for ARCore, used because no package registry serves the ARCore SDK. It stands in for
// the phone's camera and motion tracking, which the app reads through this API.
package com.google.ar.core.exceptions;

/** This device does not support ARCore. */
public class UnavailableDeviceNotCompatibleException extends Exception {
    public UnavailableDeviceNotCompatibleException() {}

    public UnavailableDeviceNotCompatibleException(String message) {
        super(message);
    }
}
