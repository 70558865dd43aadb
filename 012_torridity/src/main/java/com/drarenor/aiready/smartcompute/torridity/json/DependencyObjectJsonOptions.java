/*
 * Holds the settings that the serializer and deserializer read through DependencyObjectJson, plus
 * a list that collects unknown field names. Instances are filled through the nested Builder.
 */
package com.drarenor.aiready.smartcompute.torridity.json;

import com.drarenor.aiready.smartcompute.torridity.metadata.TypeRegistry;

import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

/**
 * 選項容器與 Builder。
 */
public class DependencyObjectJsonOptions {
    /**
     * IGNORE skips an unknown field, ERROR makes the deserializer throw IOException, and COLLECT
     * records the field's name in `unknownFields`.
     */
    public enum UnknownFieldPolicy { IGNORE, ERROR, COLLECT }

    private boolean writeNulls;
    private boolean writeModifiedOnly;
    private UnknownFieldPolicy unknownFieldPolicy = UnknownFieldPolicy.IGNORE;
    /**
     * When null, both directions fall back to DependencyObjectJson's default formatter.
     */
    private DateTimeFormatter dateTimeFormatter;
    private boolean compactArrayMode; // 僅序列化時使用（反序列化不需此旗標）
    /**
     * When null, the deserializer looks for a registry in the context attributes instead.
     */
    private TypeRegistry typeRegistry;
    /**
     * Mutable and never cleared here, so the names from every read that used this options object
     * accumulate in it.
     */
    private final List<String> unknownFields = new ArrayList<>();

    public void setTypeRegistry(TypeRegistry registry) { this.typeRegistry = registry; }
    public TypeRegistry getTypeRegistry() { return typeRegistry; }
    public boolean isWriteNulls() { return writeNulls; }
    public boolean isWriteModifiedOnly() { return writeModifiedOnly; }
    public UnknownFieldPolicy getUnknownFieldPolicy() { return unknownFieldPolicy; }
    public DateTimeFormatter getDateTimeFormatter() { return dateTimeFormatter; }
    public boolean isCompactArrayMode() { return compactArrayMode; }
    public List<String> getUnknownFields() { return unknownFields; }

    /**
     * `build` returns the very instance that has been filled, not a copy, so setters called after
     * `build` still change it.
     */
    public static class Builder {
        private final DependencyObjectJsonOptions o = new DependencyObjectJsonOptions();
        public Builder writeNulls(boolean v) { o.writeNulls = v; return this; }
        public Builder writeModifiedOnly(boolean v) { o.writeModifiedOnly = v; return this; }
        public Builder unknownFieldPolicy(UnknownFieldPolicy p) { o.unknownFieldPolicy = p; return this; }
        public Builder dateTimeFormatter(DateTimeFormatter f) { o.dateTimeFormatter = f; return this; }
        public Builder compactArrayMode(boolean v) { o.compactArrayMode = v; return this; }
        public Builder typeRegistry(TypeRegistry registry) { o.setTypeRegistry(registry); return this; }
        public DependencyObjectJsonOptions build() { return o; }
    }
}
