/*
 * Jackson module that plugs this package's DependencyObject serializer and deserializer into an
 * ObjectMapper.
 */
package com.drarenor.aiready.smartcompute.torridity.json;

import com.drarenor.aiready.smartcompute.torridity.dependency.DependencyObject;
import com.fasterxml.jackson.databind.module.SimpleModule;

/**
 * DependencyObject 的 Jackson 模組，註冊其序列化器與反序列化器。
 */
public class DependencyObjectJsonModule extends SimpleModule {
    public DependencyObjectJsonModule() {
        addSerializer(DependencyObject.class, new DependencyObjectJsonSerializer());
        addDeserializer(DependencyObject.class, new DependencyObjectJsonDeserializer());
    }
}
