/*
 * Returns the current time in the JVM's default zone as year-month-day and 24-hour
 * hour:minute:second, using one shared immutable formatter.
 */
package com.drarenor.aiready.assistant.util;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * Date and time for prompts.
 */
public class DateTimeTools {

    private static final DateTimeFormatter FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    public static String getNow() {
        return LocalDateTime.now().format(FORMATTER);
    }
}
