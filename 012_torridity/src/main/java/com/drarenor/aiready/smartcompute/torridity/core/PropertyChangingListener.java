/*
 * Notified by DataEntityBase before a property changes, except while initializing.
 */
package com.drarenor.aiready.smartcompute.torridity.core;

@FunctionalInterface
public interface PropertyChangingListener {
	void onPropertyChanging(String propertyName, Object oldValue, Object newValue);
}
