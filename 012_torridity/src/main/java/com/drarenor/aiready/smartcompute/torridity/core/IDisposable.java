/*
 * Interface with a single no-argument dispose method.
 */
package com.drarenor.aiready.smartcompute.torridity.core;

public interface IDisposable {
	void dispose();
}
