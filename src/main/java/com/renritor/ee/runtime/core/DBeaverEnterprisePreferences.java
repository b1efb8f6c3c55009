package com.renritor.ee.runtime.core;

/**
 * Preferences of the enterprise runtime.
 */
public class DBeaverEnterprisePreferences {

    /**
     * The enterprise runtime keeps credentials in secure storage.
     */
    public static boolean useSecurePreferences() {
        // Always true. No setting turns secure storage off.
        return true;
    }
}
