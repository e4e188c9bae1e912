// Stand-in for ARCore, used because no package registry serves the ARCore SDK. It stands in for
// the phone's camera and motion tracking, which the app reads through this API.
package com.google.ar.core;

import android.app.Activity;
import android.content.Context;
import com.google.ar.core.exceptions.UnavailableDeviceNotCompatibleException;
import com.google.ar.core.exceptions.UnavailableUserDeclinedInstallationException;

/** Install and availability checks for ARCore; the stand-in is always installed. */
public final class ArCoreApk {
    /** Result of {@link #requestInstall}. */
    public enum InstallStatus {
        INSTALLED,
        INSTALL_REQUESTED,
    }

    /** Result of {@link #checkAvailability}. */
    public enum Availability {
        SUPPORTED_INSTALLED,
    }

    private static final ArCoreApk INSTANCE = new ArCoreApk();

    private ArCoreApk() {}

    public static ArCoreApk getInstance() {
        return INSTANCE;
    }

    public InstallStatus requestInstall(Activity activity, boolean userRequestedInstall)
            throws UnavailableDeviceNotCompatibleException, UnavailableUserDeclinedInstallationException {
        return InstallStatus.INSTALLED;
    }

    public Availability checkAvailability(Context context) {
        return Availability.SUPPORTED_INSTALLED;
    }
}
