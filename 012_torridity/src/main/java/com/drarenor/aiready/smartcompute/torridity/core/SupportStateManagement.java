/*
 * Lets an object report its modified properties and drop the old values kept to find them.
 */
package com.drarenor.aiready.smartcompute.torridity.core;

import com.drarenor.aiready.smartcompute.torridity.entitystate.ModifiedProperty;

import java.util.List;

public interface SupportStateManagement {
	List<ModifiedProperty> getModifiedProperties();

	void clearOldValues();
}
