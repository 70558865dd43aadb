/*
 * Objects that hold a parent reference and can report the parent's id.
 */
package com.drarenor.aiready.smartcompute.torridity.core;

public interface ObjectWithParent {
	Object getParent();

	void setParent(Object parent);

	Object getParentId();
}
