/*
 * Holds the Redis key prefix that TokenFilter prepends to its cached login entries.
 */
package com.drarenor.aiready.access.config;

public interface AccessConstants {

    String cachePrefix = "aiready:";

}
