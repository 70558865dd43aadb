/*
 * Called before a DataEntityList change; throwing ChangeCancelledException stops it.
 */
package com.drarenor.aiready.smartcompute.torridity.core;

@FunctionalInterface
public interface ListChangingListener {
	void onListChanging(ListChangeType changeType, int index) throws ChangeCancelledException;
}
