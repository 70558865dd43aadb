/*
 * Kinds of change DataEntityList reports; RESET comes from clear with index -1.
 */
package com.drarenor.aiready.smartcompute.torridity.core;

public enum ListChangeType {
	ITEM_ADDED,
	ITEM_DELETED,
	ITEM_CHANGED,
	RESET,
}
