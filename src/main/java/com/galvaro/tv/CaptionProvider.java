/*
 * Checks a stored caption provider value and maps a profile to its display label.
 */
package com.galvaro.tv;

/** Pure validation for the caption provider preference. */
final class CaptionProvider {
    private CaptionProvider() {}

    static String parse(Object stored, boolean allowAi) {
        // A missing value means the default provider; a non-string or unknown value gives null,
        // and "ai" passes only when allowAi is true.
        if (stored == null) return "google";
        if (!(stored instanceof String)) return null;
        String value = (String) stored;
        if ("google".equals(value) || "apple".equals(value)) return value;
        return allowAi && "ai".equals(value) ? value : null;
    }

    static String display(String profile) {
        return "ai".equals(profile) ? "AI Powered" : "apple".equals(profile) ? "Apple" : "Google";
    }
}
