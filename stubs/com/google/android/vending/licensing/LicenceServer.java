/*
 * Stand-in for the Google Play licence server that the expansion downloader asks before it
 * downloads. That server can't be had here, and this stand-in always refuses.
 */
package com.google.android.vending.licensing;

public final class LicenceServer {

    private LicenceServer() {
    }

    /**
     * Whether this version of the package is licensed to this device. The real server signs its
     * answer, checked with the app's public key, and the salt obfuscates the answer kept on the
     * device; this stand-in refuses every request.
     */
    public static boolean allowsAccess(String packageName, int versionCode, String publicKey, byte[] salt) {
        return false;
    }
}
