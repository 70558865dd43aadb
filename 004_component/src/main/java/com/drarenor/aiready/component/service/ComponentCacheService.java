/*
 * Contract for storing and reading string values under string keys.
 */
package com.drarenor.aiready.component.service;

public interface ComponentCacheService {
    void set(String key, String value, Long timeout);
    String get(String key);
}
