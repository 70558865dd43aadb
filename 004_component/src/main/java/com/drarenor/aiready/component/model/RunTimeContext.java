/*
 * Empty class that declares no fields, methods or constructors of its own.
 */
package com.drarenor.aiready.component.model;

public class RunTimeContext {
}
