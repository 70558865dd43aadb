/*
 * Notified by DataEntityList after a change, with its kind and index.
 */
package com.drarenor.aiready.smartcompute.torridity.core;

@FunctionalInterface
public interface ListChangedListener {
	void onListChanged(ListChangeType changeType, int index);
}
