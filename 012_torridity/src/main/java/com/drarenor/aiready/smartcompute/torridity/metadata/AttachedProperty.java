/*
 * Immutable pairing of a property name with a default value, created only through register because
 * the constructor is private.
 */
package com.drarenor.aiready.smartcompute.torridity.metadata;

public class AttachedProperty<T> {

    private final String name;
    private final T defaultValue;

    private AttachedProperty(String name, T defaultValue) {
        this.name = name;
        this.defaultValue = defaultValue;
    }

    /**
     * Class<T> ties T to the given class, so a default of another type fails to compile.
     */
    public static <T> AttachedProperty<T> register(String name, Class<T> type, T defaultValue) {
        // type 參數未被使用
        return new AttachedProperty<>(name, defaultValue);
    }

    public String getName() {
        return name;
    }

    public T getDefaultValue() {
        return defaultValue;
    }
}
