package com.drarenor.aiready.component.config;

/**
 * 快取key常數設定，避免key重複
 *
 */
public interface AccessConstants {
    //快取前綴字
	String cachePrefix = "aiready:";	
}
