/*
 * Checks for empty strings and for `${name}` context-variable markers, and extracts the name.
 */
package com.dalretec.utils;

import javax.annotation.Nullable;

public class StringUtil {

    private StringUtil() {
    }

    public static boolean isNullOrEmpty(String string) {
        // Only null or "" count; whitespace such as " " is not empty.
        return ((string == null) || (string.equals("")));
    }

    public static boolean isContextVariable(@Nullable final String string) {
        return !isNullOrEmpty(string) && (string.startsWith("${")) && (string.endsWith("}"));
    }

    /**
     * Precondition: isContextVariable returned true; it strips the first two and last character,
     * so "${host}" yields "host".
     */
    public static String getContextVariableName(final String string) {
        return string.substring(2, (string.length() - 1));
    }

}
