package com.drarenor.aiready.smartcompute.torridity.metadata;

/**
 * With a single abstract method, a lambda can supply defaults.
 */
@FunctionalInterface
public interface DefaultValueProvider {

    Object provide();
}
