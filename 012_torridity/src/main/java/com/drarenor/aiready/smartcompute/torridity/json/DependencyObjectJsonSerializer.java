/*
 * Writes a DependencyObject as JSON in one of two layouts. In the compact layout, `_type` and a
 * positional `_values` array hold one slot per serializable property, in type order. In the object
 * layout, `_type` is followed by named fields, filtered by the write-nulls and modified-only
 * options. Both layouts format date-time values with the configured or default formatter and end
 * with an optional `_error_info` block built from the object's business-rule errors. Nested
 * objects pass back through the provider, and so through this serializer.
 */
package com.drarenor.aiready.smartcompute.torridity.json;

import com.drarenor.aiready.smartcompute.torridity.core.BusinessRuleExceptionCollection;
import com.drarenor.aiready.smartcompute.torridity.dependency.DependencyObject;
import com.drarenor.aiready.smartcompute.torridity.dependency.DependencyObjectCollection;
import com.drarenor.aiready.smartcompute.torridity.entitystate.ModifiedProperty;
import com.drarenor.aiready.smartcompute.torridity.metadata.CollectionProperty;
import com.drarenor.aiready.smartcompute.torridity.metadata.ComplexProperty;
import com.drarenor.aiready.smartcompute.torridity.metadata.DependencyObjectType;
import com.drarenor.aiready.smartcompute.torridity.metadata.DependencyProperty;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * DependencyObject 序列化器：
 * 預設輸出為物件布局；若預設或當前選項啟用 compact 模式，則輸出 {"_type":..., "_values":[...]}。
 * Deserializer 兩種布局皆可讀取。
 */
public class DependencyObjectJsonSerializer extends JsonSerializer<DependencyObject> {
    @Override
    public void serialize(DependencyObject value, JsonGenerator gen, SerializerProvider serializers) throws IOException {
        DependencyObjectJsonOptions options = DependencyObjectJson.currentOptions();
        // Compact is chosen if either the current options or the global default ask for it, so
        // options with compact off cannot override a compact default.
        if ((options != null && options.isCompactArrayMode()) || DependencyObjectJson.isDefaultCompactMode()) {
            // compact 布局
            gen.writeStartObject();
            gen.writeStringField("_type", value.getDependencyObjectType().getName());
            gen.writeFieldName("_values");
            gen.writeStartArray();
            DependencyObjectType type = value.getDependencyObjectType();
            int count = type.getPropertyCount();
            // Each serializable property fills exactly one slot and nulls keep their place, which
            // the deserializer's positional read relies on. Three serializable properties with
            // values 1, null and "a" give [1, null, "a"].
            for (int i = 0; i < count; i++) {
                DependencyProperty prop = type.getPropertyAt(i);
                if (!prop.isSerializable()) continue;
                Object v = value.get(i);
                if (v == null) {
                    gen.writeNull(); // 保持位置
                    continue;
                }
                // 時間類型依格式器輸出
                DateTimeFormatter fmt = options != null ? options.getDateTimeFormatter() : null;
                if (fmt == null) fmt = DependencyObjectJson.getDefaultDateTimeFormatter();
                // An Instant is converted at the UTC offset before formatting; other values,
                // nested objects and collections included, go to the provider below.
                if (fmt != null) {
                    if (v instanceof LocalDate ld) { gen.writeString(fmt.format(ld)); continue; }
                    if (v instanceof LocalDateTime ldt) { gen.writeString(fmt.format(ldt)); continue; }
                    if (v instanceof OffsetDateTime odt) { gen.writeString(fmt.format(odt)); continue; }
                    if (v instanceof Instant ins) { gen.writeString(fmt.format(ins.atOffset(ZoneOffset.UTC))); continue; }
                }
                // 預設 writeObject via Jackson provider
                serializers.defaultSerializeValue(v, gen);
            }
            gen.writeEndArray();
            // 附加錯誤資訊
            value.tryGetExceptions().ifPresent(errorsMap -> {
                if (!errorsMap.isEmpty()) {
                    try {
                        gen.writeFieldName("_error_info");
                        gen.writeStartObject();
                        for (Map.Entry<String, BusinessRuleExceptionCollection> propEntry : errorsMap.entrySet()) {
                            String propName = propEntry.getKey();
                            BusinessRuleExceptionCollection collection = propEntry.getValue();
                            if (collection.isEmpty()) continue;
                            gen.writeFieldName(propName);
                            gen.writeStartArray();
                            Map<String, Map<String, String>> details = collection.getDetails();
                            for (Map.Entry<String, Map<String, String>> msgEntry : details.entrySet()) {
                                Map<String, String> info = msgEntry.getValue();
                                gen.writeStartObject();
                                gen.writeStringField("message", info.get("message"));
                                String errorType = info.get("type");
                                // A missing type is written as "ERROR".
                                gen.writeStringField("errorType", errorType != null ? errorType : "ERROR");
                                gen.writeStringField("code", msgEntry.getKey());
                                gen.writeEndObject();
                            }
                            gen.writeEndArray();
                        }
                        gen.writeEndObject();
                    } catch (IOException ignored) { /* 忽略 */ }
                }
            });
            gen.writeEndObject();
            return;
        }
        // 物件布局
        gen.writeStartObject();
        DependencyObjectType type = value.getDependencyObjectType();
        // With no type, only an empty object is written.
        if (type != null) {
            gen.writeStringField("_type", type.getName());
            int count = type.getPropertyCount();
            Set<String> modified = null;
            // Only properties whose names appear among the modified properties are written,
            // matched by name.
            if (options != null && options.isWriteModifiedOnly()) {
                modified = new HashSet<>();
                for (ModifiedProperty mp : value.getModifiedProperties()) modified.add(mp.name());
            }
            for (int i = 0; i < count; i++) {
                DependencyProperty prop = type.getPropertyAt(i);
                if (!prop.isSerializable()) continue;
                Object v = value.get(i);
                // Nulls are dropped unless `writeNulls` is on; the modified-only filter then
                // applies to whatever remains.
                if (v == null && (options == null || !options.isWriteNulls())) continue;
                String name = prop.getName();
                if (modified != null && !modified.contains(name)) continue;
                if (prop instanceof ComplexProperty) {
                    gen.writeFieldName(name);
                    // A nested object goes back through this serializer, and a null value with
                    // `writeNulls` on becomes JSON null.
                    serializers.defaultSerializeValue(v, gen);
                } else if (prop instanceof CollectionProperty) {
                    gen.writeFieldName(name);
                    gen.writeStartArray();
                    // A value that is not a DependencyObjectCollection, null included, yields an
                    // empty array.
                    if (v instanceof DependencyObjectCollection col) {
                        for (DependencyObject item : col) {
                            serializers.defaultSerializeValue(item, gen);
                        }
                    }
                    gen.writeEndArray();
                } else {
                    // 先處理時間格式策略
                    DateTimeFormatter fmt = options != null ? options.getDateTimeFormatter() : null;
                    if (fmt == null) fmt = DependencyObjectJson.getDefaultDateTimeFormatter();
                    if (fmt != null) {
                        if (v instanceof LocalDate ld) { gen.writeStringField(name, fmt.format(ld)); continue; }
                        if (v instanceof LocalDateTime ldt) { gen.writeStringField(name, fmt.format(ldt)); continue; }
                        if (v instanceof OffsetDateTime odt) { gen.writeStringField(name, fmt.format(odt)); continue; }
                        if (v instanceof Instant ins) { gen.writeStringField(name, fmt.format(ins.atOffset(ZoneOffset.UTC))); continue; }
                    }
                    // 依照實際值類型寫出
                    if (v instanceof String s) { gen.writeStringField(name, s); continue; }
                    if (v instanceof Integer i32) { gen.writeNumberField(name, i32); continue; }
                    if (v instanceof Long i64) { gen.writeNumberField(name, i64); continue; }
                    if (v instanceof Double f64) { gen.writeNumberField(name, f64); continue; }
                    if (v instanceof Float f32) { gen.writeNumberField(name, f32); continue; }
                    if (v instanceof BigDecimal bd) { gen.writeFieldName(name); gen.writeNumber(bd); continue; }
                    if (v instanceof Boolean b) { gen.writeBooleanField(name, b); continue; }
                    // 其他型別交由預設序列化，但需確保名稱正確寫入
                    gen.writeFieldName(name);
                    serializers.defaultSerializeValue(v, gen);
                }
            }
            // 附加錯誤資訊：僅在存在錯誤時輸出 _error_info
            value.tryGetExceptions().ifPresent(errorsMap -> {
                if (!errorsMap.isEmpty()) {
                    try {
                        gen.writeFieldName("_error_info");
                        gen.writeStartObject();
                        for (Map.Entry<String, BusinessRuleExceptionCollection> propEntry : errorsMap.entrySet()) {
                            String propName = propEntry.getKey();
                            BusinessRuleExceptionCollection collection = propEntry.getValue();
                            if (collection.isEmpty()) continue;
                            gen.writeFieldName(propName);
                            gen.writeStartArray();
                            Map<String, Map<String, String>> details = collection.getDetails();
                            for (Map.Entry<String, Map<String, String>> msgEntry : details.entrySet()) {
                                Map<String, String> info = msgEntry.getValue();
                                gen.writeStartObject();
                                // 固定順序：message, errorType, code
                                gen.writeStringField("message", info.get("message"));
                                String errorType = info.get("type");
                                gen.writeStringField("errorType", errorType != null ? errorType : "ERROR");
                                gen.writeStringField("code", msgEntry.getKey());
                                gen.writeEndObject();
                            }
                            gen.writeEndArray();
                        }
                        gen.writeEndObject();
                    } catch (IOException ignored) { /* 忽略輸出錯誤資訊失敗，避免中斷主流程 */ }
                }
            });
        }
        gen.writeEndObject();
    }
}
