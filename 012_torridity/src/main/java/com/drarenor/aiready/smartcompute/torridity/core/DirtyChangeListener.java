/*
 * Callback from DataEntityBase.setDirty when the dirty flag really flips.
 */
package com.drarenor.aiready.smartcompute.torridity.core;

@FunctionalInterface
public interface DirtyChangeListener {
	void onDirtyChanged(boolean oldValue, boolean newValue);
}
