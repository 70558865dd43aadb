/*
 * Keeps string values in an in-process Caffeine cache that all callers of this Spring component
 * share.
 */
package com.drarenor.aiready.component.service.impl;

import com.drarenor.aiready.component.service.ComponentCacheService;
import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.util.concurrent.TimeUnit;

import org.springframework.stereotype.Component;

@Component
public class AiReadyLocalCache implements ComponentCacheService {

    /**
     * Entries expire 60 minutes after their last write, and Caffeine evicts entries once the cache
     * grows past roughly 10,000.
     */
    Cache<String, String> manualCache = Caffeine.newBuilder()
        .expireAfterWrite(60, TimeUnit.MINUTES)
        .maximumSize(10_000)
        .build();

    @Override
    public void set(String key, String value, Long timeout) {
        manualCache.put(key, value);
    }

    @Override
    public String get(String key) {
        // Returns null when the key was never set, has expired or was evicted.
        return manualCache.getIfPresent(key);
    }
}
