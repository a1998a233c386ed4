package com.qualatec.appframework.tools;

/**
 * Stand-in for the maker's own library (not served by any registry): string checks.
 */
public class Check {

    public static boolean isNotEmpty(String str) {
        return str != null && str.length() > 0;
    }
}
