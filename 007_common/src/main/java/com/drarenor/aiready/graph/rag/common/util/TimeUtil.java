/*
 * Formats the current wall-clock time in the Asia/Shanghai zone, so the string does not depend on
 * the server's default time zone.
 */
package com.drarenor.aiready.graph.rag.common.util;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

/**
 * 时间工具类
 */
public class TimeUtil {

    /**
     * 当前时间（Asia/Shanghai），格式 yyyy-MM-dd HH:mm:ss
     */
    public static String getCurrentTimeString() {
        // A new formatter is built on each call.
        return LocalDateTime.now(ZoneId.of("Asia/Shanghai")).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }
}
