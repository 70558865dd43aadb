package com.drarenor.aiready.smartcompute.torridity.metadata;

import java.io.Serializable;

/**
 * With a single abstract method, a lambda can supply defaults. Providers are held by properties,
 * so they are serializable with their type.
 */
@FunctionalInterface
public interface DefaultValueProvider extends Serializable {

    Object provide();
}
