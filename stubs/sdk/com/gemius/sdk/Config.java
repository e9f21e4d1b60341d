/*
 * Stand-in for the audience-measurement SDK (com.gemius.sdk), which can't be had here.
 */
package com.gemius.sdk;

public class Config {
    private static boolean loggingEnabled;

    public static void setLoggingEnabled(boolean enabled) {
        loggingEnabled = enabled;
    }
}
