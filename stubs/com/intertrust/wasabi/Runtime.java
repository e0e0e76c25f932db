// Stand-in for Intertrust Wasabi's Runtime (a device-level DRM): not the real library. It keeps its
// state under the directory it is initialized with: a "personalized" marker and the license table
// that licensestore.LicenseStore reads (filled by processServiceToken). It reports a rooted device
// only after setDeviceRooted(true).
package com.intertrust.wasabi;

import com.intertrust.wasabi.licensestore.License;
import com.intertrust.wasabi.licensestore.LicenseStore;

import java.io.File;
import java.io.IOException;

public class Runtime {

    public static final int ERROR_ROOTED_DEVICE = -100626;
    public static final int ERROR_NOT_INITIALIZED = -100001;
    public static final int ERROR_INVALID_PARAMETER = -100002;
    public static final int ERROR_NO_LICENSE = -100005;

    private static File dir;
    private static boolean deviceRooted;

    /** Stand-in control: the plain stand-in has no device check of its own. */
    public static void setDeviceRooted(boolean rooted) {
        deviceRooted = rooted;
    }

    public static synchronized void initialize(String path) throws ErrorCodeException {
        if (deviceRooted) throw new ErrorCodeException(ERROR_ROOTED_DEVICE, "device is rooted");
        File directory = new File(path);
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new ErrorCodeException(ERROR_INVALID_PARAMETER, "cannot use " + path);
        }
        dir = directory;
    }

    public static synchronized File getDirectory() throws ErrorCodeException {
        if (dir == null) throw new ErrorCodeException(ERROR_NOT_INITIALIZED, "runtime not initialized");
        return dir;
    }

    public static boolean isPersonalized() throws ErrorCodeException {
        return new File(getDirectory(), "personalized").isFile();
    }

    public static void personalize() throws ErrorCodeException {
        try {
            new File(getDirectory(), "personalized").createNewFile();
        } catch (IOException e) {
            throw new ErrorCodeException(ERROR_NOT_INITIALIZED, "personalization failed: " + e.getMessage());
        }
    }

    /**
     * A stand-in service token lists, separated by white space, the content ids it licenses; the
     * license it stores does not expire.
     */
    public static void processServiceToken(String token) throws ErrorCodeException {
        new LicenseStore().addLicense(token.trim().split("\\s+"), Long.MAX_VALUE);
    }

    /** Throws unless a license for the content id is stored and not expired. */
    public static void checkLicense(String contentId) throws ErrorCodeException {
        LicenseStore store = new LicenseStore();
        for (License license : store.findLicensesByContentIds(new String[] {contentId})) {
            if (license.getNotAfter() > System.currentTimeMillis()) return;
        }
        throw new ErrorCodeException(ERROR_NO_LICENSE, "no valid license for " + contentId);
    }
}
