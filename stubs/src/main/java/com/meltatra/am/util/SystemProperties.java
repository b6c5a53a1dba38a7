/* Stand-in for the identity server SDK's SystemProperties, written from this project's calls: the settings are Java system properties. */
package com.meltatra.am.util;

public class SystemProperties {
    public static String get(String key) {
        return System.getProperty(key);
    }
}
