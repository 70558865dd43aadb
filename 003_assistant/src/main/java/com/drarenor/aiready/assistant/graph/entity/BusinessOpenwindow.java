/*
 * Empty class with no fields or methods.
 */
package com.drarenor.aiready.assistant.graph.entity;

public class BusinessOpenwindow {
}
