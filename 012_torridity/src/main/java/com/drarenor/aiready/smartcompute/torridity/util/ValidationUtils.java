/*
 * Static argument guards that throw IllegalArgumentException with the caller's message: notNull
 * rejects null, and notBlank rejects null or text empty after trim().
 */
package com.drarenor.aiready.smartcompute.torridity.util;

public class ValidationUtils {

    public static void notNull(Object value, String message) {
        if (value == null) {
            throw new IllegalArgumentException(message);
        }
    }

    public static void notBlank(String value, String message) {
        if (value == null || value.trim().isEmpty()) {
            throw new IllegalArgumentException(message);
        }
    }
}
