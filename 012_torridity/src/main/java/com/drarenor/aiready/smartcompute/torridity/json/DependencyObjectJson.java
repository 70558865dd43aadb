/*
 * Converts dependency objects to and from JSON in two shapes. The standard shape is a JSON object
 * keyed by property name and written by the shared ObjectMapper. The compact shape is {"_type":
 * name, "_values": [...]}, with values placed by property position. Options pass to the
 * serializers through a per-thread slot that write and writeStandard set and then restore. Global
 * defaults for compact mode and the date/time formatter are shared by all threads. Reading walks
 * the Jackson token stream by hand, builds each nested object or collection between beginInit and
 * endInit, and sends unmatched keys through the options' unknown-field policy.
 */
package com.drarenor.aiready.smartcompute.torridity.json;

import com.drarenor.aiready.smartcompute.torridity.dependency.DependencyObject;
import com.drarenor.aiready.smartcompute.torridity.dependency.DependencyObjectCollection;
import com.drarenor.aiready.smartcompute.torridity.metadata.CollectionProperty;
import com.drarenor.aiready.smartcompute.torridity.metadata.ComplexProperty;
import com.drarenor.aiready.smartcompute.torridity.metadata.DependencyObjectType;
import com.drarenor.aiready.smartcompute.torridity.metadata.DependencyProperty;
import com.drarenor.aiready.smartcompute.torridity.metadata.SimpleProperty;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * DO JSON utility facade, holding ThreadLocal options and ObjectMapper.
 */
public final class DependencyObjectJson {
    /**
     * One mapper is shared by every call and thread, and the DependencyObjectJsonModule is
     * registered on it, so serializers for these types apply to every MAPPER write and read in
     * this class.
     */
    private static final ObjectMapper MAPPER = createMapper();
    /**
     * Taken from MAPPER, so generators and parsers made here use the same factory settings as the
     * mapper.
     */
    private static final JsonFactory FACTORY = MAPPER.getFactory();

    /**
     * Per-thread options for the current write, set for the length of a call and put back
     * afterwards, so concurrent writes on other threads each keep their own options.
     */
    private static final ThreadLocal<DependencyObjectJsonOptions> CURRENT_OPTIONS = new ThreadLocal<>();
    // Global default compact mode (array-based serialization). Default false.
    private static volatile boolean DEFAULT_COMPACT_MODE = false;
    // Set while write runs in standard mode, so only that thread ignores the global default.
    private static final ThreadLocal<Boolean> STANDARD_WRITE = ThreadLocal.withInitial(() -> false);
    // Global default date/time formatter (applied when options not provided)
    private static volatile java.time.format.DateTimeFormatter DEFAULT_DATE_TIME_FORMATTER = null;

    private DependencyObjectJson() {}

    public static ObjectMapper mapper() { return MAPPER; }

    public static JsonFactory factory() { return FACTORY; }

    /**
     * setOptions and clearOptions act only on the calling thread; clearOptions removes the entry
     * so a pooled thread does not carry options into its next task.
     */
    public static void setOptions(DependencyObjectJsonOptions options) { CURRENT_OPTIONS.set(options); }
    public static void clearOptions() { CURRENT_OPTIONS.remove(); }
    public static DependencyObjectJsonOptions currentOptions() { return CURRENT_OPTIONS.get(); }

    /** Set global default compact mode. */
    public static void setDefaultCompactMode(boolean v) { DEFAULT_COMPACT_MODE = v; }

    /** Get global default compact mode. */
    public static boolean isDefaultCompactMode() { return DEFAULT_COMPACT_MODE && !STANDARD_WRITE.get(); }

    /** Set global default date/time formatter (e.g., ISO_LOCAL_DATE_TIME). */
    public static void setDefaultDateTimeFormatter(java.time.format.DateTimeFormatter v) { DEFAULT_DATE_TIME_FORMATTER = v; }

    /** Get global default date/time formatter. */
    public static java.time.format.DateTimeFormatter getDefaultDateTimeFormatter() { return DEFAULT_DATE_TIME_FORMATTER; }

    /**
     * Builds the shared mapper once, when the class loads, because the static MAPPER field calls
     * it.
     */
    private static ObjectMapper createMapper() {
        ObjectMapper om = new ObjectMapper();
        om.registerModule(new DependencyObjectJsonModule());
        try {
            // register JavaTimeModule if available
            Class<?> moduleClass = Class.forName("com.fasterxml.jackson.datatype.jsr310.JavaTimeModule");
            // The Java time module is loaded by name, so the class still loads when that jar is
            // absent; catching Throwable also covers a ClassNotFoundException or a linkage error,
            // and either one leaves the mapper without that module.
            Object module = moduleClass.getDeclaredConstructor().newInstance();
            // The check guards the cast in case the class found under that name does not extend
            // Jackson's Module.
            if (module instanceof com.fasterxml.jackson.databind.Module) {
                om.registerModule((com.fasterxml.jackson.databind.Module) module);
            }
        } catch (Throwable ignored) {
            // module not present, skip
        }
        return om;
    }

    /** Write an entity to JSON using current options (standard object or compact array-based). */
    public static void write(DependencyObject obj, OutputStream out, DependencyObjectJsonOptions options) throws IOException {
        // The caller's options are saved, so a write nested inside another write on the same
        // thread gets the outer options back when it returns.
        DependencyObjectJsonOptions prev = CURRENT_OPTIONS.get();
        setOptions(options);
        try {
            // Only an options object that asks for compact mode picks the array shape here; with
            // null options the standard branch runs whatever the global compact default is.
            if (options != null && options.isCompactArrayMode()) {
                writeCompact(obj, out, options);
            } else {
                // Turn off the global compact default for this thread only, so the serializer does
                // not inherit it and other threads still see it
                boolean prevMode = STANDARD_WRITE.get();
                // While this flag is true, isDefaultCompactMode returns false on this thread only;
                // other threads still see the global value.
                STANDARD_WRITE.set(true);
                try {
                    MAPPER.writeValue(out, obj);
                } finally {
                    // Restored in finally, so the thread's flag comes back even when writeValue
                    // throws.
                    if (prevMode) STANDARD_WRITE.set(true); else STANDARD_WRITE.remove();
                }
            }
        } finally {
            // With no previous options the entry is removed rather than set to null, so
            // currentOptions returns null afterwards just as before the call.
            if (prev != null) setOptions(prev); else clearOptions();
        }
    }

    // Compact array-based writer：逐属性写出，CollectionProperty 缓冲输出
    private static void writeCompact(DependencyObject obj, OutputStream out, DependencyObjectJsonOptions options) throws IOException {
        // Writes one object as {"_type": name, "_values": [...]} straight to the generator; nested
        // objects and other non-simple values go through MAPPER into the same generator.
        com.fasterxml.jackson.core.JsonGenerator gen = FACTORY.createGenerator(out);
        gen.writeStartObject();
        // _type comes first so readCompact can resolve the type before it reaches _values.
        gen.writeStringField("_type", obj.getDependencyObjectType().getName());
        gen.writeFieldName("_values");
            gen.writeStartArray();
        // Stream写出字段
        DependencyObjectType type = obj.getDependencyObjectType();
        int count = type.getPropertyCount();
            // When options is non-null, its formatter is used even if it is null; the global
            // default formatter applies only when options itself is null.
            java.time.format.DateTimeFormatter fmt = options != null ? options.getDateTimeFormatter() : DEFAULT_DATE_TIME_FORMATTER;
            // 检查哪些字段有值，找到最后一个有值的字段位置
            int lastNonNullIndex = -1;
            // Scans back from the last property for the highest index holding a non-null value.
            // With five properties holding [a, null, b, null, null], lastNonNullIndex is 2 and
            // only three slots are written; with all values null it stays -1 and _values is empty.
            for (int i = count - 1; i >= 0; i--) {
                Object value = obj.get(i);
                if (value != null) {
                    lastNonNullIndex = i;
                    break;
                }
            }
            
            // 只写出到最后一个非null字段为止，省略尾部null
            for (int i = 0; i <= lastNonNullIndex; i++) {
                // Positions in _values count only serializable properties, which matches the
                // readers, since both skip non-serializable ones in the same order.
                DependencyProperty prop = type.getPropertyAt(i);
                // A non-serializable property takes no slot at all, not even a null, so the later
                // values move left by one.
                if (!prop.isSerializable()) continue;
                Object v = obj.get(i);
                // Both checks must hold to use the buffered writer; a collection held by some
                // other kind of property goes through writeValueFast and so through MAPPER.
                if (v instanceof DependencyObjectCollection && prop instanceof CollectionProperty) {
                    // 集合：先缓冲元素，再写 raw
                    DependencyObjectCollection col = (DependencyObjectCollection) v;
                    writeCollectionBuffered(gen, col);
                } else {
                    writeValueFast(gen, v, fmt);
                }
            }
        gen.writeEndArray();
        gen.writeEndObject();
        // The generator is flushed but not closed, so out stays open and the caller still owns it.
        gen.flush();
    }

    // 快速写值：简单类型直接写原生 JSON，复杂对象才路由到 MAPPER.writeValue
    private static void writeValueFast(com.fasterxml.jackson.core.JsonGenerator gen, Object v, java.time.format.DateTimeFormatter fmt) 
            throws IOException {
        // A null between non-null values is written as JSON null so that later values keep their
        // positions.
        if (v == null) { 
            gen.writeNull(); 
            return; 
        }
        
        // 时间类型优先处理
        if (fmt != null) {
            // Date/time types are checked before the other types, so with a formatter set they are
            // written as formatted strings; without one they fall through to MAPPER and the
            // registered modules.
            if (v instanceof java.time.LocalDate) { 
                gen.writeString(fmt.format((java.time.LocalDate) v)); 
                return; 
            }
            if (v instanceof java.time.LocalDateTime) { 
                gen.writeString(fmt.format((java.time.LocalDateTime) v)); 
                return; 
            }
            if (v instanceof java.time.OffsetDateTime) { 
                gen.writeString(fmt.format((java.time.OffsetDateTime) v)); 
                return; 
            }
            // An Instant has no fields a formatter can print by itself, so it is first put at the
            // UTC offset; the readers undo this by parsing a LocalDateTime and reading it at UTC.
            if (v instanceof java.time.Instant) { 
                gen.writeString(fmt.format(((java.time.Instant) v).atOffset(java.time.ZoneOffset.UTC))); 
                return; 
            }
        }
        
        // Common scalars are written as native JSON tokens without calling the mapper; values of
        // any other type, nested objects included, are serialized by MAPPER.
        if (v instanceof String) {
            gen.writeString((String) v);
        } else if (v instanceof Integer) {
            // 直接写数字，不用writeString(Integer.toString())
            gen.writeNumber(((Integer) v).intValue());
        } else if (v instanceof Long) {
            // 直接写数字，不用writeString(Long.toString())
            gen.writeNumber(((Long) v).longValue());
        } else if (v instanceof Double) {
            // 直接写数字，不用writeString(Double.toString())
            gen.writeNumber(((Double) v).doubleValue());
        } else if (v instanceof Float) {
            // 直接写数字，不用writeString(Float.toString())
            gen.writeNumber(((Float) v).floatValue());
        } else if (v instanceof java.math.BigDecimal) {
            // 直接写数字，不用writeString(BigDecimal.toString())
            gen.writeNumber((java.math.BigDecimal) v);
        } else if (v instanceof Boolean) {
            // Boolean 直接写
            gen.writeBoolean(((Boolean) v).booleanValue());
        } else {
            // 复杂对象仍然路由到 MAPPER
            MAPPER.writeValue(gen, v);
        }
    }

    // 缓冲写 Collection，先生成 raw 字符串再写入 gen
    private static void writeCollectionBuffered(com.fasterxml.jackson.core.JsonGenerator gen, DependencyObjectCollection col) 
            throws IOException {
        // Builds the whole array as text and writes it as one raw value, so the generator's own
        // state sees a single value for this slot.
        int size = col.size();
        // 找到最后一个非null元素的索引
        int lastNonNullIndex = -1;
        // Trailing nulls are dropped here as well. A collection [x, null, y, null] is written as
        // [x,null,y], and the null in the middle keeps its place in the output.
        for (int i = size - 1; i >= 0; i--) {
            Object item = col.get(i);
            if (item != null) {
                lastNonNullIndex = i;
                break;
            }
        }
        
        // 如果全部都是null，输出空数组
        if (lastNonNullIndex < 0) {
            // A collection that is empty or holds only nulls becomes [], so the slot is never left
            // without a value.
            gen.writeRawValue("[]");
            return;
        }
        
        // 预分配每项约 8 字符，避免频繁扩容
        StringBuilder sb = new StringBuilder(size * 8);
        // The capacity assumes about eight characters per item; the builder still grows when items
        // are longer.
        sb.append('[');
        for (int i = 0; i <= lastNonNullIndex; i++) {
            if (i > 0) sb.append(',');
            Object item = col.get(i);
            // The readers skip null and other non-object array elements, so such nulls are not
            // brought back as items.
            if (item == null) {
                sb.append("null");
            } else {
                // Each item is serialized by a separate mapper call, which returns complete JSON
                // text for that item alone, and the per-thread options stay set because the call
                // runs on the same thread.
                sb.append(MAPPER.writeValueAsString(item));
            }
        }
        sb.append(']');
        // The text is written as given without escaping, which relies on every piece being valid
        // JSON from the mapper.
        gen.writeRawValue(sb.toString());
    }

    private static void writeValue(com.fasterxml.jackson.core.JsonGenerator gen, Object v, DependencyObjectJsonOptions options) throws IOException {
        if (v == null) { gen.writeNull(); return; }
        java.time.format.DateTimeFormatter fmt = (options != null) ? options.getDateTimeFormatter() : null;
        if (fmt == null) fmt = DEFAULT_DATE_TIME_FORMATTER;

        // Write date/time values directly when a formatter is configured
        if (fmt != null) {
            if (v instanceof java.time.LocalDate) { gen.writeString(fmt.format((java.time.LocalDate) v)); return; }
            if (v instanceof java.time.LocalDateTime) { gen.writeString(fmt.format((java.time.LocalDateTime) v)); return; }
            if (v instanceof java.time.OffsetDateTime) { gen.writeString(fmt.format((java.time.OffsetDateTime) v)); return; }
            if (v instanceof java.time.Instant) { gen.writeString(fmt.format(((java.time.Instant) v).atOffset(java.time.ZoneOffset.UTC))); return; }
        }

        // Write primitive types directly
        if (v instanceof String) {
            gen.writeString((String) v);
        } else if (v instanceof Integer) {
            // 直接写数字，不用writeString(Integer.toString())
            gen.writeNumber(((Integer) v).intValue());
        } else if (v instanceof Long) {
            // 直接写数字，不用writeString(Long.toString())
            gen.writeNumber(((Long) v).longValue());
        } else if (v instanceof Double) {
            // 直接写数字，不用writeString(Double.toString())
            gen.writeNumber(((Double) v).doubleValue());
        } else if (v instanceof Float) {
            // 直接写数字，不用writeString(Float.toString())
            gen.writeNumber(((Float) v).floatValue());
        } else if (v instanceof java.math.BigDecimal) {
            // 直接写数字，不用writeString(BigDecimal.toString())
            gen.writeNumber((java.math.BigDecimal) v);
        } else if (v instanceof Boolean) {
            // Boolean 直接写
            gen.writeBoolean(((Boolean) v).booleanValue());
        } else {
            MAPPER.writeValue(gen, v);
        }
    }

    /** Read an entity from JSON into a new instance of the given type. */
    public static DependencyObject read(InputStream in, DependencyObjectType type, DependencyObjectJsonOptions options) throws IOException {
        // Reads the standard object shape into a new instance of the given type; the type comes
        // from the caller, not from any _type field in the input.
        JsonParser p = FACTORY.createParser(in);
        // The instance is created before the input is looked at, so empty input or input that does
        // not start with an object still returns a fresh instance holding its defaults.
        DependencyObject entity = (DependencyObject) type.createInstance();
        entity.beginInit();
        try {
            // A new parser has no current token until nextToken is called once.
            if (p.currentToken() == null) p.nextToken();
            if (p.currentToken() != JsonToken.START_OBJECT) {
                return entity; // empty
            }
            readObjectInto(p, type, entity, options);
        } finally {
            // endInit runs even when parsing throws, so the instance is never left in its init
            // state; the parser is closed in the same finally.
            entity.endInit();
            p.close();
        }
        return entity;
    }

    /** Write entity to JSON using standard object mapping (uses Serializer). */
    public static void writeStandard(DependencyObject obj, OutputStream out, DependencyObjectJsonOptions options) throws IOException {
        // Unlike write, this does not set the per-thread standard flag, so isDefaultCompactMode
        // keeps reporting the global default while MAPPER serializes.
        DependencyObjectJsonOptions prev = CURRENT_OPTIONS.get();
        setOptions(options);
        try {
            MAPPER.writeValue(out, obj);
        } finally {
            if (prev != null) setOptions(prev); else clearOptions();
        }
    }

    /**
     * Consumes one JSON object whose START_OBJECT is already the current token, and returns with
     * END_OBJECT as the current token; nested objects call this again on the same parser.
     */
    private static void readObjectInto(JsonParser p, DependencyObjectType type, DependencyObject entity, DependencyObjectJsonOptions options) throws IOException {
        // Every field handler must leave the parser on the last token of its value, so the next
        // call to nextToken lands on a field name or on the closing brace.
        while (p.nextToken() != JsonToken.END_OBJECT) {
            if (p.currentToken() != JsonToken.FIELD_NAME) continue;
            String fieldName = p.getCurrentName();
            // Moves onto the value, so every branch below starts with the parser on the value's
            // first token.
            p.nextToken();
            // Lookup is by exact JSON key against all properties of the type, so keys differing in
            // case count as unknown.
            DependencyProperty prop = type.getAllProperties().tryGet(fieldName).orElse(null);
            if (prop == null) {
                // With null options, unknown fields are skipped without notice. COLLECT adds names
                // to the caller's options object, so names gather across nested objects and across
                // calls that share it. The _type the writer puts first is not unknown.
                if (options != null && !"_type".equals(fieldName)) {
                    switch (options.getUnknownFieldPolicy()) {
                        case ERROR: throw new IOException("Unknown field: " + fieldName);
                        case COLLECT: options.getUnknownFields().add(fieldName); break;
                        default: break;
                    }
                }
                // skipChildren jumps past a whole object or array and does nothing on a scalar, so
                // an unknown key of any shape is passed over.
                p.skipChildren();
                continue;
            }
            // A complex property gets a new instance of its declared type, filled by a recursive
            // read and closed by endInit before it is set on the parent.
            if (prop instanceof ComplexProperty) {
                // nested object
                ComplexProperty cpx = (ComplexProperty) prop;
                if (p.currentToken() == JsonToken.START_OBJECT) {
                    DependencyObject child = (DependencyObject) cpx.getComplexType().createInstance();
                    child.beginInit();
                    try {
                        readObjectInto(p, cpx.getComplexType(), child, options);
                    } finally {
                        child.endInit();
                    }
                    entity.setValue(prop, child);
                } else {
                    // A null or any non-object value for a complex property is skipped, and the
                    // property keeps whatever value it already had.
                    p.skipChildren();
                }
                continue;
            }
            if (prop instanceof CollectionProperty) {
                CollectionProperty cp = (CollectionProperty) prop;
                // A collection given as null or as a non-array is skipped, so the property keeps
                // its current value rather than getting an empty collection.
                if (p.currentToken() != JsonToken.START_ARRAY) { p.skipChildren(); continue; }
                // A new collection is always built and set, so what is read replaces the existing
                // collection rather than adding to it.
                DependencyObjectCollection col = new DependencyObjectCollection(cp.getItemType());
                // Only object elements become items; nulls and scalars are dropped, so [{...},
                // null, 5] yields a one-item collection.
                while (p.nextToken() != JsonToken.END_ARRAY) {
                    // items in Collection must be nested DO
                    if (p.currentToken() == JsonToken.START_OBJECT) {
                        DependencyObject item = (DependencyObject) cp.getItemType().createInstance();
                        item.beginInit();
                        try {
                            readObjectInto(p, cp.getItemType(), item, options);
                        } finally {
                            item.endInit();
                        }
                        col.add(item);
                    } else if (p.currentToken() == JsonToken.VALUE_NULL) {
                        // ignore null in collection
                    } else {
                        // unexpected primitive — skip
                        p.skipChildren();
                    }
                }
                // The collection is set after all items are added, and an empty JSON array sets an
                // empty collection.
                entity.setValue(prop, col);
                continue;
            }

            // scalar / simple value
            // Optimized: if property type is known, use typed readValue to avoid Object.class + conversion
            Object v;
            // A simple property with a declared Java type is read as that type; with none, the
            // mapper's untyped form is used, which gives maps, lists, strings, numbers or
            // booleans.
            if (prop instanceof SimpleProperty) {
                SimpleProperty sp = (SimpleProperty) prop;
                if (sp.getPropertyType() != null) {
                    Class<?> pt = sp.getPropertyType();
                    // If a DateTimeFormatter is configured and the property is a known date/time type,
                    // parse textual token using the formatter to support non-ISO formats (e.g. yyyyMMdd)
                    java.time.format.DateTimeFormatter fmt = (options != null) ? options.getDateTimeFormatter() : null;
                    // Unlike writeCompact, reading falls back to the global default when the
                    // options carry no formatter.
                    if (fmt == null) {
                        fmt = DEFAULT_DATE_TIME_FORMATTER;
                    }
                    // The formatter path runs only for these four exact classes and only for
                    // string tokens; a number or null token goes to the mapper instead.
                    if (fmt != null && (pt == java.time.LocalDate.class || pt == java.time.LocalDateTime.class || pt == java.time.OffsetDateTime.class || pt == java.time.Instant.class)) {
                        if (p.currentToken() == JsonToken.VALUE_STRING) {
                            String text = p.getValueAsString();
                            if (pt == java.time.LocalDate.class) {
                                v = java.time.LocalDate.parse(text, fmt);
                            } else if (pt == java.time.LocalDateTime.class) {
                                v = java.time.LocalDateTime.parse(text, fmt);
                            } else if (pt == java.time.OffsetDateTime.class) {
                                v = java.time.OffsetDateTime.parse(text, fmt);
                            } else { // Instant
                                // An Instant is parsed as a LocalDateTime and taken at UTC, so the
                                // formatter must supply the time fields as well as the date.
                                java.time.LocalDateTime ldt = java.time.LocalDateTime.parse(text, fmt);
                                v = ldt.toInstant(java.time.ZoneOffset.UTC);
                            }
                        } else {
                            // Fallback to mapper for non-string tokens
                            v = MAPPER.readValue(p, pt);
                        }
                    } else {
                        // Any JSON null is passed to the mapper as well, and what it returns, null
                        // included, is set on the property.
                        v = MAPPER.readValue(p, pt);  // Direct typed read
                    }
                } else {
                    v = MAPPER.readValue(p, Object.class);  // Fallback to untyped read
                }
            } else {
                v = MAPPER.readValue(p, Object.class);  // Fallback for non-SimpleProperty
            }
            // Every simple value that is read is set, null included, so an explicit null in the
            // JSON clears the property.
            entity.setValue(prop, v);
        }
    }

    // ---- Compact (array-based) reading ----
    /** Read an entity from compact array-based JSON. */
    public static DependencyObject readCompact(InputStream in, DependencyObjectJsonOptions options) throws IOException {
        // Reads the compact shape written by writeCompact; the type is found by the _type name in
        // the options' registry, so options with a registry are required.
        JsonParser p = FACTORY.createParser(in);
        DependencyObjectType type = null;
        DependencyObject entity = null;
        
        // A new parser has no current token until nextToken is called once.
        if (p.currentToken() == null) p.nextToken();
        if (p.currentToken() != JsonToken.START_OBJECT) {
            p.close();
            // Unlike read, this returns null when the input does not start with an object, because
            // no type is known yet.
            return null;
        }
        
        while (p.nextToken() != JsonToken.END_OBJECT) {
            if (p.currentToken() != JsonToken.FIELD_NAME) continue;
            String field = p.getCurrentName();
            p.nextToken();
            
            // _type must come before _values: if _values comes first, entity is still null and the
            // values are skipped.
            if ("_type".equals(field)) {
                String typeName = p.getValueAsString();
                // resolve type via TypeRegistry
                if (options != null && options.getTypeRegistry() != null) {
                    // An unknown name or a missing registry throws IOException at once, so an
                    // entity is built only for a known type.
                    type = options.getTypeRegistry().get(typeName);
                    if (type == null) throw new IOException("Unknown type: " + typeName);
                    entity = (DependencyObject) type.createInstance();
                    entity.beginInit();
                } else {
                    throw new IOException("TypeRegistry required for compact mode");
                }
            } else if ("_values".equals(field)) {
                // With no resolved type the positions cannot be matched to properties, so the
                // whole array is skipped.
                if (entity == null || type == null) { p.skipChildren(); continue; }
                if (p.currentToken() != JsonToken.START_ARRAY) { p.skipChildren(); continue; }
                
                // Read array by position in property order, skipping non-serializable properties
                int count = type.getPropertyCount();
                // Walks properties in index order and pulls one array element for each
                // serializable one, the reverse of writeCompact.
                for (int i = 0; i < count; i++) {
                    DependencyProperty prop = type.getPropertyAt(i);
                    if (!prop.isSerializable()) continue;
                    
                    // A shorter array, such as one whose trailing nulls were trimmed, ends the
                    // loop early, and the remaining properties keep their defaults.
                    if (p.nextToken() == JsonToken.END_ARRAY) break;
                    
                    // Handle different property types
                    if (prop instanceof ComplexProperty) {
                        ComplexProperty cpx = (ComplexProperty) prop;
                        // Nested compact objects carry their own _values; their type comes from
                        // the property metadata.
                        if (p.currentToken() == JsonToken.START_OBJECT) {
                            DependencyObject child = (DependencyObject) cpx.getComplexType().createInstance();
                            child.beginInit();
                            try {
                                readCompactInto(p, cpx.getComplexType(), child, options);
                            } finally {
                                child.endInit();
                            }
                            entity.setValue(prop, child);
                        } else {
                            // A null in a complex slot leaves the property as it was.
                            p.skipChildren();
                        }
                    } else if (prop instanceof CollectionProperty) {
                        CollectionProperty cp = (CollectionProperty) prop;
                        // Unlike the standard reader, a non-array value for a collection slot,
                        // null included, sets an empty collection.
                        if (p.currentToken() != JsonToken.START_ARRAY) {
                            p.skipChildren();
                            entity.setValue(prop, new DependencyObjectCollection(cp.getItemType()));
                        } else {
                            DependencyObjectCollection col = new DependencyObjectCollection(cp.getItemType());
                            // Only object elements become items; nulls and scalars are skipped.
                            while (p.nextToken() != JsonToken.END_ARRAY) {
                                if (p.currentToken() == JsonToken.START_OBJECT) {
                                    DependencyObject item = (DependencyObject) cp.getItemType().createInstance();
                                    item.beginInit();
                                    try {
                                        readCompactInto(p, cp.getItemType(), item, options);
                                    } finally {
                                        item.endInit();
                                    }
                                    col.add(item);
                                } else {
                                    p.skipChildren();
                                }
                            }
                            entity.setValue(prop, col);
                        }
                    } else {
                        // Scalar property
                        Object v;
                        // A JSON null is set as null directly without calling the mapper, so the
                        // property is cleared.
                        if (p.currentToken() == JsonToken.VALUE_NULL) {
                            v = null;
                        } else {
                            if (prop instanceof SimpleProperty) {
                                SimpleProperty sp = (SimpleProperty) prop;
                                if (sp.getPropertyType() != null) {
                                    Class<?> pt = sp.getPropertyType();
                                    // Respect configured DateTimeFormatter for compact mode too
                                    java.time.format.DateTimeFormatter fmt = (options != null) ? options.getDateTimeFormatter() : null;
                                    if (fmt == null) {
                                        fmt = DEFAULT_DATE_TIME_FORMATTER;
                                    }
                                    if (fmt != null && (pt == java.time.LocalDate.class || pt == java.time.LocalDateTime.class || pt == java.time.OffsetDateTime.class || pt == java.time.Instant.class)) {
                                        if (p.currentToken() == JsonToken.VALUE_STRING) {
                                            String text = p.getValueAsString();
                                            if (pt == java.time.LocalDate.class) {
                                                v = java.time.LocalDate.parse(text, fmt);
                                            } else if (pt == java.time.LocalDateTime.class) {
                                                v = java.time.LocalDateTime.parse(text, fmt);
                                            } else if (pt == java.time.OffsetDateTime.class) {
                                                v = java.time.OffsetDateTime.parse(text, fmt);
                                            } else {
                                                // The Instant case matches writeValueFast, which
                                                // formats an Instant at UTC.
                                                java.time.LocalDateTime ldt = java.time.LocalDateTime.parse(text, fmt);
                                                v = ldt.toInstant(java.time.ZoneOffset.UTC);
                                            }
                                        } else {
                                            v = MAPPER.readValue(p, pt);
                                        }
                                    } else {
                                        v = MAPPER.readValue(p, pt);
                                    }
                                } else {
                                    v = MAPPER.readValue(p, Object.class);
                                }
                            } else {
                                v = MAPPER.readValue(p, Object.class);
                            }
                        }
                        entity.setValue(prop, v);
                    }
                }
                // Elements past the last property are skipped whole, up to the closing bracket.
                while (p.getParsingContext().inArray()) { p.nextToken(); p.skipChildren(); }
            } else {
                // any other field is treated as unknown
                if (options != null) {
                    // _type and _values are handled above, so at the top level every other key
                    // counts as unknown.
                    switch (options.getUnknownFieldPolicy()) {
                        case ERROR: throw new IOException("Unknown field: " + field);
                        case COLLECT: options.getUnknownFields().add(field); break;
                        default: break;
                    }
                }
                p.skipChildren();
            }
        }
        
        // endInit runs only when a type was resolved; a parse error before this point leaves the
        // entity in init and the parser open.
        if (entity != null) entity.endInit();
        p.close();
        // With no _type field in the object, this returns null.
        return entity;
    }

    /**
     * Fills a nested object from compact JSON whose START_OBJECT is the current token; it uses the
     * type passed in and ends with END_OBJECT as the current token.
     */
    private static void readCompactInto(JsonParser p, DependencyObjectType type, DependencyObject entity, DependencyObjectJsonOptions options) throws IOException {
        while (p.nextToken() != JsonToken.END_OBJECT) {
            if (p.currentToken() != JsonToken.FIELD_NAME) continue;
            String field = p.getCurrentName();
            p.nextToken();
            
            // A nested object's type comes from the property metadata, so its _type is skipped;
            // any other key but _values goes through the unknown-field policy.
            if ("_values".equals(field)) {
                // A _values value that is null or not an array is skipped, so every property keeps
                // its default.
                if (p.currentToken() != JsonToken.START_ARRAY) { p.skipChildren(); continue; }
                
                // Read array by position in property order, skipping non-serializable properties
                int count = type.getPropertyCount();
                // Same positional walk as readCompact: one array element for each serializable
                // property, in index order.
                for (int i = 0; i < count; i++) {
                    DependencyProperty prop = type.getPropertyAt(i);
                    if (!prop.isSerializable()) continue;
                    
                    // An array shorter than the serializable properties stops here; properties
                    // after it keep their defaults.
                    if (p.nextToken() == JsonToken.END_ARRAY) break;
                    
                    if (prop instanceof ComplexProperty) {
                        ComplexProperty cpx = (ComplexProperty) prop;
                        if (p.currentToken() == JsonToken.START_OBJECT) {
                            DependencyObject child = (DependencyObject) cpx.getComplexType().createInstance();
                            child.beginInit();
                            try {
                                readCompactInto(p, cpx.getComplexType(), child, options);
                            } finally {
                                child.endInit();
                            }
                            entity.setValue(prop, child);
                        } else {
                            p.skipChildren();
                        }
                    } else if (prop instanceof CollectionProperty) {
                        CollectionProperty cp = (CollectionProperty) prop;
                        if (p.currentToken() != JsonToken.START_ARRAY) {
                            p.skipChildren();
                            // A non-array collection slot sets an empty collection, as at the top
                            // level.
                            entity.setValue(prop, new DependencyObjectCollection(cp.getItemType()));
                        } else {
                            DependencyObjectCollection col = new DependencyObjectCollection(cp.getItemType());
                            while (p.nextToken() != JsonToken.END_ARRAY) {
                                if (p.currentToken() == JsonToken.START_OBJECT) {
                                    DependencyObject item = (DependencyObject) cp.getItemType().createInstance();
                                    item.beginInit();
                                    try {
                                        readCompactInto(p, cp.getItemType(), item, options);
                                    } finally {
                                        item.endInit();
                                    }
                                    col.add(item);
                                } else {
                                    p.skipChildren();
                                }
                            }
                            entity.setValue(prop, col);
                        }
                    } else {
                        Object v;
                        // A null in a scalar slot is set as null without calling the mapper.
                        if (p.currentToken() == JsonToken.VALUE_NULL) {
                            v = null;
                        } else {
                            if (prop instanceof SimpleProperty) {
                                SimpleProperty sp = (SimpleProperty) prop;
                                if (sp.getPropertyType() != null) {
                                    Class<?> pt = sp.getPropertyType();
                                    java.time.format.DateTimeFormatter fmt = (options != null) ? options.getDateTimeFormatter() : null;
                                    if (fmt == null) {
                                        fmt = DEFAULT_DATE_TIME_FORMATTER;
                                    }
                                    if (fmt != null && (pt == java.time.LocalDate.class || pt == java.time.LocalDateTime.class || pt == java.time.OffsetDateTime.class || pt == java.time.Instant.class)) {
                                        if (p.currentToken() == JsonToken.VALUE_STRING) {
                                            String text = p.getValueAsString();
                                            if (pt == java.time.LocalDate.class) {
                                                v = java.time.LocalDate.parse(text, fmt);
                                            } else if (pt == java.time.LocalDateTime.class) {
                                                v = java.time.LocalDateTime.parse(text, fmt);
                                            } else if (pt == java.time.OffsetDateTime.class) {
                                                v = java.time.OffsetDateTime.parse(text, fmt);
                                            } else {
                                                java.time.LocalDateTime ldt = java.time.LocalDateTime.parse(text, fmt);
                                                v = ldt.toInstant(java.time.ZoneOffset.UTC);
                                            }
                                        } else {
                                            v = MAPPER.readValue(p, pt);
                                        }
                                    } else {
                                        v = MAPPER.readValue(p, pt);
                                    }
                                } else {
                                    v = MAPPER.readValue(p, Object.class);
                                }
                            } else {
                                v = MAPPER.readValue(p, Object.class);
                            }
                        }
                        entity.setValue(prop, v);
                    }
                }
                // After the last property is read, the parser is still inside the array if
                // elements remain. Each turn moves to the next token and skips it whole; reading
                // the closing bracket leaves the array context and ends the loop. After an early
                // break the bracket was already read, so the loop does not run.
                while (p.getParsingContext().inArray()) { p.nextToken(); p.skipChildren(); }
            } else {
                // _type is exempt here because a nested object's type comes from its property;
                // with null options, unknown keys are skipped without any check.
                if (options != null && !"_type".equals(field)) {
                    switch (options.getUnknownFieldPolicy()) {
                        case ERROR: throw new IOException("Unknown field: " + field);
                        case COLLECT: options.getUnknownFields().add(field); break;
                        default: break;
                    }
                }
                // skipChildren leaves the parser on the last token of the skipped value, so the
                // next nextToken reaches the following field or the closing brace.
                p.skipChildren();
            }
        }
    }
}
