/*
 * Checked exception that a list-changing listener throws to stop a list change.
 */
package com.drarenor.aiready.smartcompute.torridity.core;

public class ChangeCancelledException extends Exception {
	public ChangeCancelledException(String message) {
		super(message);
	}
}
