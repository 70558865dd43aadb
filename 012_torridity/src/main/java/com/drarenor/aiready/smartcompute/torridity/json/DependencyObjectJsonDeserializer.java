/*
 * Reads one JSON object into a DependencyObject. The `_type` field is looked up in a TypeRegistry,
 * taken from the current options or else from a context attribute, and the instance it creates is
 * put through `beginInit` before any value is set and `endInit` after the closing brace. Values
 * are then read from a positional `_values` array, from named fields, or from both. Nested complex
 * and collection values come back through this same deserializer via `ctxt.readValue`. Fields that
 * appear before `_type` are skipped, so the type must come first.
 */
package com.drarenor.aiready.smartcompute.torridity.json;

import com.drarenor.aiready.smartcompute.torridity.dependency.DependencyObject;
import com.drarenor.aiready.smartcompute.torridity.dependency.DependencyObjectCollection;
import com.drarenor.aiready.smartcompute.torridity.metadata.CollectionProperty;
import com.drarenor.aiready.smartcompute.torridity.metadata.ComplexProperty;
import com.drarenor.aiready.smartcompute.torridity.metadata.DependencyObjectType;
import com.drarenor.aiready.smartcompute.torridity.metadata.DependencyProperty;
import com.drarenor.aiready.smartcompute.torridity.metadata.TypeRegistry;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

/**
 * DependencyObject 反序列化器：支援值陣列布局（_values），亦支援物件布局。
 */
public class DependencyObjectJsonDeserializer extends JsonDeserializer<DependencyObject> {
    @Override
    public DependencyObject deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
        // At the start of a stream the parser has no current token yet, so it is advanced to the
        // first one before the check below.
        if (p.currentToken() == null) {
            p.nextToken();
        }
        // A JSON null, array or scalar yields null rather than an entity. An array is skipped whole,
        // so its tokens are not read as the caller's fields.
        if (p.currentToken() != JsonToken.START_OBJECT) {
            p.skipChildren();
            return null; // 不嘗試修復非物件起點
        }
        // `entity` stays null until `_type` is read, and `initStarted` records that `beginInit`
        // ran so that `endInit` is called only then.
        String typeName = null;
        DependencyObjectType type = null;
        DependencyObject entity = null;
        boolean initStarted = false;

        // Options come from DependencyObjectJson's current setting and may be null; each use below
        // then falls back to the registry attribute, the default formatter, and silent skipping of
        // unknown fields.
        DependencyObjectJsonOptions options = DependencyObjectJson.currentOptions();

        // Each value is fully consumed by `readValue`, `skipChildren` or the loops below, so the
        // END_OBJECT that stops this loop belongs to this object and not to a nested one.
        while (p.nextToken() != JsonToken.END_OBJECT) {
            if (p.currentToken() != JsonToken.FIELD_NAME) continue;
            String fieldName = p.getCurrentName();
            // Steps onto the value token, so every branch below starts positioned on the field's
            // value.
            p.nextToken();

            if ("_type".equals(fieldName)) {
                typeName = p.getValueAsString();
                // The registry is taken from the options first and from the context attribute
                // keyed by the TypeRegistry class name second; without either, the type cannot be
                // resolved and reading fails.
                TypeRegistry registry = options != null ? options.getTypeRegistry() : null;
                if (registry == null) {
                    registry = (TypeRegistry) ctxt.getAttribute(TypeRegistry.class.getName());
                }
                if (registry == null) {
                    throw new IOException("No TypeRegistry provided for type: " + typeName);
                }
                type = registry.get(typeName);
                if (type == null) {
                    throw new IOException("Unknown type: " + typeName);
                }
                // `beginInit` must run before any `setValue` below; it is matched by `endInit`
                // after the loop.
                entity = (DependencyObject) type.createInstance();
                entity.beginInit();
                initStarted = true;
                continue;
            }

            // A `_values` field seen before `_type` fails this test and is skipped further down.
            if ("_values".equals(fieldName) && entity != null && type != null) {
                if (p.currentToken() != JsonToken.START_ARRAY) { p.skipChildren(); continue; }
                // Array slots map by position to serializable properties in type order, and
                // non-serializable properties take no slot. For properties A (serializable), B
                // (not) and C (serializable), the array [x, y] sets A=x and C=y.
                int count = type.getPropertyCount();
                for (int i = 0; i < count; i++) {
                    DependencyProperty prop = type.getPropertyAt(i);
                    if (!prop.isSerializable()) continue;
                    // With a short array the remaining properties are left unset, and the parser
                    // stops on END_ARRAY, which the cleanup loop below then sees as already
                    // outside the array.
                    if (p.nextToken() == JsonToken.END_ARRAY) break; // 安全退出
                    Object v = null;
                    if (prop instanceof ComplexProperty) {
                        // A complex slot must hold an object. A null or scalar is skipped, and the
                        // property is still set to null.
                        if (p.currentToken() == JsonToken.START_OBJECT) {
                            v = ctxt.readValue(p, DependencyObject.class);
                        } else {
                            p.skipChildren();
                        }
                    } else if (prop instanceof CollectionProperty cp) {
                        // A non-array collection slot, a JSON null included, still gets an empty
                        // collection of the item type.
                        if (p.currentToken() != JsonToken.START_ARRAY) { p.skipChildren(); v = new DependencyObjectCollection(cp.getItemType()); }
                        else {
                            DependencyObjectCollection col = new DependencyObjectCollection(cp.getItemType());
                            // Non-object items such as nulls or scalars are dropped, so the
                            // collection can be shorter than the JSON array.
                            while (p.nextToken() != JsonToken.END_ARRAY) {
                                if (p.currentToken() == JsonToken.START_OBJECT) {
                                    DependencyObject item = ctxt.readValue(p, DependencyObject.class);
                                    col.add(item);
                                } else p.skipChildren();
                            }
                            v = col;
                        }
                    } else {
                        Class<?> pt = prop.getPropertyType();
                        if (p.currentToken() == JsonToken.VALUE_NULL) {
                            v = null;
                        } else if (pt != null) {
                            // Date and time types are parsed with the formatter only when one is
                            // available and the token is a string; otherwise Jackson reads the
                            // value as the declared type.
                            DateTimeFormatter fmt = options != null ? options.getDateTimeFormatter() : null;
                            if (fmt == null) fmt = DependencyObjectJson.getDefaultDateTimeFormatter();
                            if (fmt != null && (pt == LocalDate.class || pt == LocalDateTime.class || pt == OffsetDateTime.class || pt == Instant.class)
                                && p.currentToken() == JsonToken.VALUE_STRING) {
                                String text = p.getValueAsString();
                                if (pt == LocalDate.class) v = LocalDate.parse(text, fmt);
                                else if (pt == LocalDateTime.class) v = LocalDateTime.parse(text, fmt);
                                else if (pt == OffsetDateTime.class) v = OffsetDateTime.parse(text, fmt);
                                else { // Instant
                                    // An Instant is read as a local date-time and taken at UTC,
                                    // which mirrors the serializer formatting an Instant at the
                                    // UTC offset.
                                    LocalDateTime ldt = LocalDateTime.parse(text, fmt);
                                    v = ldt.toInstant(ZoneOffset.UTC);
                                }
                            } else {
                                v = ctxt.readValue(p, pt);
                            }
                        } else v = ctxt.readValue(p, Object.class);
                    }
                    // Set even when the value is null or was skipped, so every slot read
                    // overwrites its property.
                    entity.setValue(prop, v);
                }
                // 已處理 _values 陣列剩餘段落若有不足（已透過 end_array 退出），繼續讀取直到 END_ARRAY
                while (p.getParsingContext().inArray()) { p.nextToken(); p.skipChildren(); }
                // The loop above skips any extra elements whole, nested objects and arrays included,
                // so the parser sits on the closing bracket of _values before the next field.
                continue;
            }

            // 物件布局 fallback / 混合：若 entity 已建立且遇到語意欄位
            if (entity == null) { p.skipChildren(); continue; }
            // Looked up among all properties without checking `isSerializable`, so a named field
            // can set a property that the compact layout would skip.
            DependencyProperty prop = type.getAllProperties().tryGet(fieldName).orElse(null);
            if (prop == null) {
                // 未知欄位，依策略處理
                if (options != null) {
                    switch (options.getUnknownFieldPolicy()) {
                        case ERROR -> throw new IOException("Unknown field: " + fieldName);
                        // Names are appended to the options' own list, which keeps growing,
                        // duplicates included, across every read that uses the same options
                        // object.
                        case COLLECT -> options.getUnknownFields().add(fieldName);
                    }
                }
                p.skipChildren();
                continue;
            }
            if (prop instanceof ComplexProperty) {
                // Unlike the `_values` branch, the value is handed to `readValue` without first
                // checking that it is an object.
                DependencyObject child = ctxt.readValue(p, DependencyObject.class);
                entity.setValue(prop, child);
            } else if (prop instanceof CollectionProperty cp) {
                // A non-array value leaves the collection property unset, whereas the positional
                // layout would set an empty collection.
                if (p.currentToken() != JsonToken.START_ARRAY) { p.skipChildren(); continue; }
                DependencyObjectCollection col = new DependencyObjectCollection(cp.getItemType());
                // Every element, object or not, goes through `readValue`, and its result is added.
                while (p.nextToken() != JsonToken.END_ARRAY) {
                    DependencyObject item = ctxt.readValue(p, DependencyObject.class);
                    col.add(item);
                }
                entity.setValue(prop, col);
            } else {
                Class<?> pt = prop.getPropertyType();
                Object v;
                // Uses the same date-time rules as the positional branch.
                if (pt != null) {
                    DateTimeFormatter fmt = options != null ? options.getDateTimeFormatter() : null;
                    if (fmt == null) fmt = DependencyObjectJson.getDefaultDateTimeFormatter();
                    if (fmt != null && (pt == LocalDate.class || pt == LocalDateTime.class || pt == OffsetDateTime.class || pt == Instant.class)
                        && p.currentToken() == JsonToken.VALUE_STRING) {
                        String text = p.getValueAsString();
                        if (pt == LocalDate.class) v = LocalDate.parse(text, fmt);
                        else if (pt == LocalDateTime.class) v = LocalDateTime.parse(text, fmt);
                        else if (pt == OffsetDateTime.class) v = OffsetDateTime.parse(text, fmt);
                        else {
                            LocalDateTime ldt = LocalDateTime.parse(text, fmt);
                            v = ldt.toInstant(ZoneOffset.UTC);
                        }
                    } else {
                        v = ctxt.readValue(p, pt);
                    }
                } else v = ctxt.readValue(p, Object.class);
                entity.setValue(prop, v);
            }
        }
        // Without a `_type` field nothing was created, and null is returned.
        if (entity != null && initStarted) entity.endInit();
        return entity;
    }
}
