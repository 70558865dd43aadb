/*
 * Turns query rows, given as maps keyed by lowercase column names, into flat DTOs and renders them
 * as Markdown tables or as a nested list of maps. Each row holds one property of one UI entity,
 * with that entity's columns repeated on every row. convertToList builds the DTOs.
 * convertToMarkdown and convertToJSONArray both start from the first row typed "root", walk its
 * entity's properties in three passes (simple or reference, then complex, then collection), and
 * recurse through each collection's related entity. Markdown goes into two builders the caller
 * supplies: one entity table with dotted path names and one dictionary table. JSON nests child
 * fields under "fields" instead.
 */
package com.drarenor.aiready.assistant.service.deploy.dto;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Lombok generates the getters and setters used throughout. Rows are matched on uiEntityCode,
 * uiPropertyType and uiPropertyRelationEntityName, so those columns decide the shape of both
 * outputs.
 */
@Data
public class PgUIEntityQueryDTO {

    private String jobCode;
    /**
     * Rows are grouped into entities by comparing this code case-insensitively. It is also the
     * target of a collection's relation name. A null here throws in every filter that reads the
     * row.
     */
    private String uiEntityCode;
    /**
     * Only the value "root", in any case, is read. It picks the entity both renderers start from.
     */
    private String uiEntityType;
    private String uiEntityDisplayName;
    private String uiEntityDescription;
    private String businessObjectCode;
    private String uiPropertyName;
    private String uiPropertyDisplayName;
    private String uiPropertyDescription;
    /**
     * Mapped case-insensitively by convertDataTypeToESP. It must be non-null on simple and
     * reference rows, because it is lowercased there.
     */
    private String uiPropertyDataType;
    private Integer uiPropertyLength;
    private Integer uiPropertyDigit;
    /**
     * Selects the pass that renders the row: "simple", "reference", "complex" or "collection", in
     * any case. Rows with any other value are never output. A null throws in the first filter that
     * reaches the row.
     */
    private String uiPropertyType;
    /**
     * convertToDTO always sets this to true or false, so the Markdown ternary that unboxes it gets
     * a value for rows built by convertToList.
     */
    private Boolean uiPropertyRequired;
    /**
     * Read only on collection rows. It holds the entity code whose properties become the
     * collection's nested fields.
     */
    private String uiPropertyRelationEntityName;
    /**
     * Free text. Markdown prints it as is. JSON splits it into code and displayName pairs through
     * convertDictToList.
     */
    private String dict;
    private String productName;
    private String productVersion;

    /**
     * Builds one DTO per map and keeps the input order. An empty list gives an empty result.
     */
    public static List<PgUIEntityQueryDTO> convertToList(List<Map<String, Object>> jobList) {
        List<PgUIEntityQueryDTO> list = new ArrayList<>();
        for (Map<String, Object> m : jobList) {
            list.add(convertToDTO(m));
        }
        return list;
    }

    /**
     * MapUtils.getString returns null for a missing key or a null value and uses toString for
     * values that are not strings. Because of this, each column maps to null rather than failing.
     */
    private static PgUIEntityQueryDTO convertToDTO(Map<String, Object> dataMap) {
        PgUIEntityQueryDTO vo = new PgUIEntityQueryDTO();

        vo.setJobCode(MapUtils.getString(dataMap, "jobcode"));
        vo.setUiEntityCode(MapUtils.getString(dataMap, "uientitycode"));
        vo.setUiEntityType(MapUtils.getString(dataMap, "uientitytype"));
        vo.setUiEntityDisplayName(MapUtils.getString(dataMap, "uientitydisplayname"));
        vo.setUiEntityDescription(MapUtils.getString(dataMap, "uientitydescription"));
        vo.setBusinessObjectCode(MapUtils.getString(dataMap, "businessobjectcode"));
        vo.setUiPropertyName(MapUtils.getString(dataMap, "uipropertyname"));
        vo.setUiPropertyDisplayName(MapUtils.getString(dataMap, "uipropertydisplayname"));
        vo.setUiPropertyDescription(MapUtils.getString(dataMap, "uipropertydescription"));
        vo.setUiPropertyDataType(MapUtils.getString(dataMap, "uipropertydatatype"));
        vo.setUiPropertyType(MapUtils.getString(dataMap, "uipropertytype"));
        vo.setUiPropertyRelationEntityName(MapUtils.getString(dataMap, "uipropertyrelationentityname"));
        vo.setDict(MapUtils.getString(dataMap, "dict"));
        vo.setProductName(MapUtils.getString(dataMap, "productname"));
        vo.setProductVersion(MapUtils.getString(dataMap, "productversion"));
        // Length and digit stay null when the key or the column value is absent; convertLength and
        // convertDigit then leave the cell blank.
        vo.setUiPropertyLength(MapUtils.getInteger(dataMap, "uipropertylength"));
        vo.setUiPropertyDigit(MapUtils.getInteger(dataMap, "uipropertydigit"));

        // For example, "TRUE" and "1" give true, while "0", "no", "2" and null all give false.
        String requiredStr = MapUtils.getString(dataMap, "uipropertyrequired");

        // 必填标记可能是 1/0 或 true/false，其余情况视为非必填
        if ("1".equals(requiredStr) || "true".equalsIgnoreCase(requiredStr)) {
            vo.setUiPropertyRequired(true);
        } else if ("0".equals(requiredStr) || "false".equalsIgnoreCase(requiredStr)) {
            vo.setUiPropertyRequired(false);
        } else {
            vo.setUiPropertyRequired(false);
        }

        return vo;
    }

    /**
     * Returns only the entity table. The dictionary table is left in dictMarkDown for the caller
     * to read. Both builders are appended to, so any text already in them stays in front. An empty
     * list throws when the root is looked up.
     */
    public static String convertToMarkdown(StringBuilder entityMarkdown, StringBuilder dictMarkDown, List<PgUIEntityQueryDTO> list) {

        // 最外层实体信息
        PgUIEntityQueryDTO rootEntity = list.stream().filter(x -> "root".equalsIgnoreCase(x.getUiEntityType())).toList().get(0);
        // The root row is the first row whose uiEntityType is "root", ignoring case. With no such
        // row, get(0) throws IndexOutOfBoundsException. Entity-level fields are read from that row
        // only.
        entityMarkdown.append(String.format("### %s\n", rootEntity.getUiEntityDisplayName()));
        entityMarkdown.append(String.format("* 实体code：%s\n", rootEntity.getUiEntityCode()));
        entityMarkdown.append(String.format("* 实体名称：%s\n", rootEntity.getUiEntityDisplayName()));
        entityMarkdown.append(String.format("* 功能描述：%s\n", rootEntity.getUiEntityDescription()));
        // The property table comes straight after this heading line, with a blank line between
        // them.
        entityMarkdown.append("* 规格列表\n\n");

        // 最外层实体属性信息，表头
        entityMarkdown.append("|字段name|字段显示名称|类型|长度|精度|是否必填|字典|描述|\n");
        entityMarkdown.append("|:---|:---|:---|:---:|:---:|:---|:---|:---|\n");

        // 字典单独列出
        dictMarkDown.append("|字段name|字段显示名称|字典内容|\n");
        dictMarkDown.append("|:---|:---|:---|\n");

        // An empty parentPath keeps the root entity's property names unprefixed.
        convertPropertyToMarkdown(entityMarkdown, dictMarkDown, "", rootEntity, list);
        return entityMarkdown.toString();
    }

    /**
     * Each pass scans the whole list again. Within one entity, all simple and reference rows come
     * first, then complex rows, then collections, and a collection's nested rows follow right
     * after its own array row.
     */
    private static void convertPropertyToMarkdown(StringBuilder entityMarkdown, StringBuilder dictMarkDown, String parentPath, PgUIEntityQueryDTO currentEntity, List<PgUIEntityQueryDTO> list) {

        // 简单或参照类型
        list.stream()
                .filter(x -> x.getUiEntityCode().equalsIgnoreCase(currentEntity.getUiEntityCode())
                        && (x.getUiPropertyType().equalsIgnoreCase("simple") || x.getUiPropertyType().equalsIgnoreCase("reference")))
                .forEach(property -> {

                    // 在文档生成过程中排除掉一些字段
                    if (isExclude(property)) {
                        return;
                    }

                    // Lengths and precisions below are shown or blanked according to this mapped
                    // type.
                    EspDataTypeEnum dataTypeEnum = convertDataTypeToESP(property.getUiPropertyDataType());
                    String name = property.getUiPropertyName();
                    // With a single argument this tests only parentPath. For example, parentPath
                    // "items" and name "qty" give "items.qty", and one level deeper gives
                    // "items.lines.qty".
                    if (StringUtils.isNoneBlank(parentPath)) {
                        name = parentPath + "." + name;
                    }
                    entityMarkdown.append(String.format("|%s|%s|%s|%s|%s|%s|%s|%s|\n",
                            name,
                            property.getUiPropertyDisplayName(),
                            dataTypeEnum.getValue(),
                            convertLength(property, dataTypeEnum),
                            convertDigit(property, dataTypeEnum),
                            property.getUiPropertyRequired() ? "是" : "",
                            property.getDict() == null ? "" : property.getDict(),
                            property.getUiPropertyDescription()));

                    // A dict made only of whitespace still prints in the entity table but adds no
                    // dictionary row.
                    if (StringUtils.isNotBlank(property.getDict())) {
                        dictMarkDown.append(String.format("|%s|%s|%s|\n", name, property.getUiPropertyDisplayName(), property.getDict()));
                    }
                });

        // 复杂类型
        list.stream()
                .filter(x -> x.getUiEntityCode().equalsIgnoreCase(currentEntity.getUiEntityCode())
                        && x.getUiPropertyType().equalsIgnoreCase("complex"))
                .forEach(property -> {

                    String name = property.getUiPropertyName();
                    if (StringUtils.isNoneBlank(parentPath)) {
                        name = parentPath + "." + name;
                    }
                    // Complex rows print type "object" with blank length, precision, required and
                    // dict cells. Their dict appears on the RTK row instead.
                    entityMarkdown.append(String.format("|%s|%s|%s|%s|%s|%s|%s|%s|\n",
                            name,
                            property.getUiPropertyDisplayName(),
                            "object",
                            "",
                            "",
                            "",
                            "",
                            property.getUiPropertyDescription()));

                    // 对于复杂类型需要特殊处理，因为他的二级属性都是写死的
                    convertComplexPropertyToMarkdown(entityMarkdown, dictMarkDown, name, property);
                });

        // 多对多类型
        list.stream()
                .filter(x -> x.getUiEntityCode().equalsIgnoreCase(currentEntity.getUiEntityCode())
                        && x.getUiPropertyType().equalsIgnoreCase("collection"))
                .forEach(property -> {

                    String name = property.getUiPropertyName();
                    if (StringUtils.isNoneBlank(parentPath)) {
                        name = parentPath + "." + name;
                    }
                    // Collection rows print type "array". Their nested fields come from the
                    // related entity, not from this row.
                    entityMarkdown.append(String.format("|%s|%s|%s|%s|%s|%s|%s|%s|\n",
                            name,
                            property.getUiPropertyDisplayName(),
                            "array",
                            "",
                            "",
                            "",
                            "",
                            property.getUiPropertyDescription()));

                    // 多对多属性本身没有二级属性，UIPropertyRelationEntityName对应的那条记录在UIEntity表中，才是真正的二级属性
                    PgUIEntityQueryDTO collectionEntity =
                            list.stream().filter(x -> x.getUiEntityCode().equalsIgnoreCase(property.getUiPropertyRelationEntityName())).toList().get(0);

                    // Recurses into the related entity with this collection's dotted name as the
                    // new prefix. The related entity is the first row whose entity code equals
                    // uiPropertyRelationEntityName, and get(0) throws if there is none.
                    convertPropertyToMarkdown(entityMarkdown, dictMarkDown, name, collectionEntity, list);
                });
    }

    // 对于复杂类型需要特殊处理，因为他的二级属性都是写死的
    private static void convertComplexPropertyToMarkdown(StringBuilder entityMarkdown, StringBuilder dictMarkDown, String complexFullName, PgUIEntityQueryDTO complexProperty) {

        // # {复杂属性displayname}.来源类型
        // ## name：{complex属性name}.RTK
        // ## 类型：string
        // ## 必填:是
        // ## 字典：{complex属性dict}
        // ## {复杂属性displayname}.来源类型

        // # {复杂属性displayname}.来源id
        // ## name：{complex属性name}.ROid
        // ## 类型：string
        // ## 必填:否
        // ## {complex属性displayname}.来源id(数据类型相当于java中的uuid类型)

        entityMarkdown.append(String.format("|%s|%s|%s|%s|%s|%s|%s|%s|\n",
                complexFullName + ".RTK",
                complexProperty.getUiPropertyDisplayName() + ".来源类型",
                "string",
                "100",
                "",
                "是",
                complexProperty.getDict() == null ? "" : complexProperty.getDict(),
                complexProperty.getUiPropertyDisplayName() + ".来源类型"));

        // The ROid row is never required, has no dict and never goes to the dictionary table. Only
        // RTK carries the complex property's dict.
        entityMarkdown.append(String.format("|%s|%s|%s|%s|%s|%s|%s|%s|\n",
                complexFullName + ".ROid",
                complexProperty.getUiPropertyDisplayName() + ".来源id",
                "string",
                "40",
                "",
                "",
                "",
                complexProperty.getUiPropertyDisplayName() + ".来源id" + "(数据类型相当于java中的uuid类型)"));

        // The dictionary row is keyed by the RTK path, because that is the sub-field the dict
        // belongs to.
        if (StringUtils.isNotBlank(complexProperty.getDict())) {
            dictMarkDown.append(String.format("|%s|%s|%s|\n", complexFullName + ".RTK", complexProperty.getUiPropertyDisplayName() + ".来源类型", complexProperty.getDict()));
        }
    }

    /**
     * Lowercases before matching, so "Int32" and "INT32" both give espNumeric. Unlisted types fall
     * to espNone, like the listed ones. A null type throws.
     */
    private static EspDataTypeEnum convertDataTypeToESP(String dataType) {

        switch (dataType.toLowerCase()) {
            case "guid":
            case "string":
            case "text":
                return EspDataTypeEnum.espString;
            case "int64":
            case "int32":
            case "decimal":
                return EspDataTypeEnum.espNumeric;
            case "date":
                return EspDataTypeEnum.espDate;
            case "boolean":
                return EspDataTypeEnum.espBoolean;
            case "datetime":
                return EspDataTypeEnum.espDatetime;
            case "time":
                return EspDataTypeEnum.espTime;
            case "auto":
            case "object":
            case "image":
            case "array":
            case "bigobject":
                return EspDataTypeEnum.espNone;
            default:
                return EspDataTypeEnum.espNone;
        }
    }

    /**
     * For example, a string of length 50 gives "50", while a date with length 8 gives "", because
     * only string and numeric types show a length.
     */
    private static String convertLength(PgUIEntityQueryDTO property, EspDataTypeEnum dataTypeEnum) {
        switch (dataTypeEnum) {
            case espString:
            case espNumeric:
                // A missing or zero length is shown as an empty cell rather than "0".
                return property.getUiPropertyLength() == null || property.getUiPropertyLength() == 0 ? "" : property.getUiPropertyLength().toString();
            default:
                return "";
        }
    }

    /**
     * Only numeric types show a precision, and a missing or zero precision is left blank.
     */
    private static String convertDigit(PgUIEntityQueryDTO property, EspDataTypeEnum dataTypeEnum) {
        // For example, a decimal with digit 2 gives "2", but a string with digit 2 gives "".
        if (dataTypeEnum == EspDataTypeEnum.espNumeric) {
            return property.getUiPropertyDigit() == null || property.getUiPropertyDigit() == 0 ? "" : property.getUiPropertyDigit().toString();
        } else {
            return "";
        }
    }

    /**
     * Matches by case-sensitive prefix, so "CreateByName" and "UDF1" are dropped but "createBy" is
     * kept. A null property name throws. Only simple and reference rows are checked; complex and
     * collection rows are always rendered.
     */
    private static boolean isExclude(PgUIEntityQueryDTO property) {

        List<String> list = List.of(
                "UDF",
                "EFNET",
                "CreateBy",
                "CreateDate",
                "ModifiedBy",
                "ModifiedDate",
                "LastModifiedBy",
                "LastModifiedDate",
                "ApproveBy",
                "ApproveDate",
                "ApproveStatus",
                "PrintCount",
                "ProcessInstanceId");

        for (String s : list) {
            if (property.getUiPropertyName().startsWith(s)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Each entry has code, displayName and type, plus an optional dict or fields. Codes are bare
     * property names, so nesting shows only through "fields". Length, precision, required and
     * description are not output.
     */
    public static List<Map> convertToJSONArray(List<PgUIEntityQueryDTO> list) {
        List<Map> result = new ArrayList<>();
        // 最外层实体信息
        PgUIEntityQueryDTO rootEntity = list.stream().filter(x -> "root".equalsIgnoreCase(x.getUiEntityType())).toList().get(0);
        convertPropertyToJSON(result, rootEntity, list);
        return result;
    }

    private static void convertPropertyToJSON(List<Map> jsonArray, PgUIEntityQueryDTO currentEntity, List<PgUIEntityQueryDTO> list) {

        // 简单或参照类型
        list.stream()
                .filter(x -> x.getUiEntityCode().equalsIgnoreCase(currentEntity.getUiEntityCode())
                        && (x.getUiPropertyType().equalsIgnoreCase("simple") || x.getUiPropertyType().equalsIgnoreCase("reference")))
                .forEach(property -> {

                    if (isExclude(property)) {
                        return;
                    }

                    EspDataTypeEnum dataTypeEnum = convertDataTypeToESP(property.getUiPropertyDataType());
                    // A raw HashMap is used, so the key order in the serialized output is not
                    // fixed.
                    Map m = new HashMap();
                    m.put("code", property.getUiPropertyName());
                    m.put("displayName", property.getUiPropertyDisplayName());
                    m.put("type", dataTypeEnum.getValue());

                    if (StringUtils.isNotBlank(property.getDict())) {
                        // 字典在JSON中转换为一层固定字段
                        m.put("dict", convertDictToList(property.getDict()));
                    }

                    jsonArray.add(m);
                });

        // 复杂类型
        list.stream()
                .filter(x -> x.getUiEntityCode().equalsIgnoreCase(currentEntity.getUiEntityCode())
                        && x.getUiPropertyType().equalsIgnoreCase("complex"))
                .forEach(property -> {

                    // Complex entries always carry exactly two children, RTK and ROid, under
                    // "fields".
                    Map m = new HashMap();
                    m.put("code", property.getUiPropertyName());
                    m.put("displayName", property.getUiPropertyDisplayName());
                    m.put("type", "object");

                    List<Map> sourceList = new ArrayList<>();
                    Map rtkMap = new HashMap();
                    rtkMap.put("code", "RTK");
                    rtkMap.put("displayName", property.getUiPropertyDisplayName() + ".来源类型");
                    rtkMap.put("type", "string");
                    if (StringUtils.isNotBlank(property.getDict())) {
                        // 字典在JSON中转换为一层固定字段
                        rtkMap.put("dict", convertDictToList(property.getDict()));
                    }
                    sourceList.add(rtkMap);

                    Map roidMap = new HashMap();
                    roidMap.put("code", "ROid");
                    roidMap.put("displayName", property.getUiPropertyDisplayName() + ".来源id");
                    // ROid has no dict, the same as its Markdown row.
                    roidMap.put("type", "string");
                    sourceList.add(roidMap);

                    m.put("fields", sourceList);
                    jsonArray.add(m);
                });

        // 多对多类型
        list.stream()
                .filter(x -> x.getUiEntityCode().equalsIgnoreCase(currentEntity.getUiEntityCode())
                        && x.getUiPropertyType().equalsIgnoreCase("collection"))
                .forEach(property -> {

                    Map m = new HashMap();
                    m.put("code", property.getUiPropertyName());
                    m.put("displayName", property.getUiPropertyDisplayName());
                    m.put("type", "array");

                    List<Map> fieldList = new ArrayList<>();

                    // 多对多属性本身没有二级属性，UIPropertyRelationEntityName对应的那条记录在UIEntity表中，才是真正的二级属性
                    PgUIEntityQueryDTO collectionEntity =
                            list.stream().filter(x -> x.getUiEntityCode().equalsIgnoreCase(property.getUiPropertyRelationEntityName())).toList().get(0);

                    // The recursion fills fieldList, which becomes this array entry's "fields".
                    // The related entity's own complex and collection properties nest one more
                    // level.
                    convertPropertyToJSON(fieldList, collectionEntity, list);

                    m.put("fields", fieldList);
                    jsonArray.add(m);
                });
    }

    /**
     * Splits on any run of spaces or full-width semicolons, then on colons. For example,
     * "1:启用；2:停用" gives [{code 1, displayName 启用}, {code 2, displayName 停用}]. Because spaces also
     * split, "1:Not active" gives {1, Not} and {active, ""}. With "a:b:c" the "c" is dropped.
     */
    private static List<Map> convertDictToList(String dict) {

        List<Map> list = new ArrayList<>();

        String[] array = StringUtils.split(dict, " ；");

        for (String s : array) {
            // Skips tokens made only of other whitespace, such as tabs, which the split keeps.
            if (StringUtils.isNotBlank(s)) {
                String[] dArray = StringUtils.split(s.trim(), ":");
                // A token made only of colons splits into an empty array and is skipped.
                if (dArray.length > 0) {
                    Map m = new HashMap();
                    m.put("code", dArray[0]);
                    if (dArray.length > 1) {
                        m.put("displayName", dArray[1]);
                    } else {
                        m.put("displayName", "");
                    }
                    list.add(m);
                }
            }
        }

        return list;
    }
}
