/*
 * Stores a job's UI data-entity definition and renders it as a Markdown field table. The UI file's
 * elements are combined with those of dataEntityType.json two directories up. A UI element that
 * names a base type merges its properties into that base element instead of being listed itself.
 * The root element then seeds a recursive walk that writes one row per property and descends into
 * collection and complex properties, resolving entity ids first in the combined list and then in
 * the context's entity map. Dictionary items come from the context's dictionary map.
 */
package com.drarenor.aiready.publish.service.processor;

import cn.hutool.core.collection.CollectionUtil;

import com.alibaba.fastjson.JSON;
import com.drarenor.aiready.component.util.AccessUtil;
import com.drarenor.aiready.publish.dto.DictDto;
import com.drarenor.aiready.publish.dto.DictItemDto;
import com.drarenor.aiready.publish.dto.DynamicEntityPropertyDto;
import com.drarenor.aiready.publish.dto.EntityTypeElementDto;
import com.drarenor.aiready.publish.dto.EspDataTypeEnum;
import com.drarenor.aiready.publish.dto.JobUiDataentityMetadataDto;
import com.drarenor.aiready.publish.dto.ProcessResult;
import com.drarenor.aiready.publish.dto.PublishContext;
import com.drarenor.aiready.publish.entity.JobUiDataentityMetadata;
import com.drarenor.aiready.publish.service.impl.JobUiDataentityMetadataService;
import com.drarenor.aiready.publish.utils.PublishUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

@Component
public class JobUiDataentityMetadataProcessor extends AbstractFileProcessor {

    @Autowired
    JobUiDataentityMetadataService jobUiDataentityMetadataService;

    Map<String, String> typeMap = Map.of(

    );

    @Override
    public String key() {
        return "job_ui_dataentitytype.json";
    }

    @Override
    public ProcessResult process(File file, PublishContext context, Map<String, Object> params) {
        String content = PublishUtils.content(file);
        // The raw file text is kept as the entity content; the parsed DTO only supplies the id,
        // the name and the elements.
        JobUiDataentityMetadataDto dto = JSON.parseObject(content, JobUiDataentityMetadataDto.class);
        JobUiDataentityMetadata metadata = new JobUiDataentityMetadata();
        super.setUp(metadata, context);
        metadata.setUiEntityCode(dto.getId());
        metadata.setUiEntityDisplayName(dto.getName());
        metadata.setBusinessObjectCode((String) params.get("businessCode"));
        metadata.setJobCode((String) params.get("jobCode"));
        metadata.setUiEntityContent(content);
        List<EntityTypeElementDto> dynamicEntityTypeElements = new ArrayList<>();
        // The master file sits in the grandparent of the UI file's directory; when it is absent
        // only the UI elements are used.
        File master = PublishUtils.getFile(file.getParentFile().getParentFile(), "dataEntityType.json");
        if (null != master) {
            String masterContent = PublishUtils.content(master);
            JobUiDataentityMetadataDto masterDto = JSON.parseObject(masterContent, JobUiDataentityMetadataDto.class);
            if (CollectionUtil.isNotEmpty(masterDto.getDynamicEntityTypeElements())) {
                dynamicEntityTypeElements.addAll(masterDto.getDynamicEntityTypeElements());
            }
        }
        if (CollectionUtil.isNotEmpty(dto.getDynamicEntityTypeElements())) {
            List<EntityTypeElementDto> uiElements = new ArrayList<>();
            for (EntityTypeElementDto element : dto.getDynamicEntityTypeElements()) {
                // elements extending a base type contribute their properties to that base element
                if (StringUtils.hasText(element.getBaseType()) && null != element.getDynamicEntityProperties()) {
                    // The base is looked up among the master elements first. A base found only in
                    // the context's entity map is changed in place, so that shared entry also
                    // gains these properties.
                    EntityTypeElementDto parent = findElement(element.getBaseType(), dynamicEntityTypeElements, context);
                    if (null != parent) {
                        // If no base is found, the element's properties are dropped: the element
                        // goes to neither the base nor the list.
                        parent.getDynamicEntityProperties().addAll(element.getDynamicEntityProperties());
                    }
                } else {
                    uiElements.add(element);
                }
            }
            // UI elements are appended after the master ones, so every lookup and the root search
            // below prefer a master element with the same id or kind.
            dynamicEntityTypeElements.addAll(uiElements);
        }
        if (CollectionUtil.isNotEmpty(dynamicEntityTypeElements)) {
            EntityTypeElementDto root = null;
            for (EntityTypeElementDto element : dynamicEntityTypeElements) {
                // The first element whose kind is "root", ignoring case, wins.
                if ("root".equalsIgnoreCase(element.getDynamicEntityTypeType())) {
                    root = element;
                    break;
                }
            }
            // With no root element, Assert throws IllegalArgumentException and the metadata row is
            // not saved.
            Assert.notNull(root, "root element is null");
            StringBuilder sb = new StringBuilder();
            sb.append(String.format("### %s\n", root.getName()));
            sb.append(String.format("* 实体code：%s\n", root.getId()));
            sb.append(String.format("* 实体名称：%s\n", root.getName()));
            sb.append(String.format("* 功能描述：%s\n", root.getDescription()));
            sb.append("* 规格列表\n\n");
            sb.append("|字段name|字段显示名称|类型|长度|精度|是否必填|字典|描述|\n");
            // Eight columns; only length and precision are centred.
            sb.append("|:---|:---|:---|:---:|:---:|:---|:---|:---|\n");
            // Set.of is immutable, so it is copied into a HashSet that the walk can add to and
            // remove from.
            appendEntityMarkdown("", sb, root, dynamicEntityTypeElements, context, params, new HashSet<>(Set.of(root)));
            String contentMd = sb.toString();
            metadata.setUiEntityContentMd(contentMd);
        }
        jobUiDataentityMetadataService.save(metadata);
        context.getTables().add(PublishUtils.tableName(JobUiDataentityMetadata.class));
        return null;
    }


    /**
     * Writes one table row per property. A collection or complex property is followed by the rows
     * of its item entity, prefixed with its key. For example, "lines" is followed by "lines.qty".
     * path holds the entities being written above; an item entity in it (the element itself or an
     * ancestor) gets no rows of its own, so a tree structure ends.
     */
    public void appendEntityMarkdown(String prefix, StringBuilder sb, EntityTypeElementDto element, List<EntityTypeElementDto> dynamicEntityTypeElements, PublishContext context, Map<String, Object> params, Set<EntityTypeElementDto> path) {
        if (CollectionUtil.isNotEmpty(element.getDynamicEntityProperties())) {
            for (DynamicEntityPropertyDto property : element.getDynamicEntityProperties()) {
                String key = propKey(prefix, property.getId());
                sb.append(String.format("|%s|%s|%s|%s|%s|%s|%s|%s|\n",
                    key,
                    nullToEmpty(property.getName()),
                    convertDataTypeToESP(property),
                    nullToEmpty(property.getSize()),
                    nullToEmpty(property.getScale()),
                    (Boolean.TRUE.equals(property.getRequired()) ? "true" : "false"),
                    dictStr(property, context),
                   nullToEmpty(property.getDescription())));
                // Only collection or complex properties with an item entity type lead to nested
                // rows; their key becomes the prefix for the nested rows.
                if (null != property.getItemDataEntityType() && ("COLLECTION_PROPERTY".equalsIgnoreCase(property.getType()) || "COMPLEX_PROPERTY".equalsIgnoreCase(property.getType()))) {
                    EntityTypeElementDto sub = findElement(property.getItemDataEntityType(), dynamicEntityTypeElements, context);
                    // add returns false when sub is already on the current path, which cuts a
                    // cycle such as an entity containing itself.
                    if (null != sub && path.add(sub)) {
                        appendEntityMarkdown(key, sb, sub, dynamicEntityTypeElements, context, params, path);
                        // Removing sub after the call lets the same entity be written again under
                        // a different sibling branch; only repeats along one path are cut.
                        path.remove(sub);
                    }
                }
            }
        }
    }

    private String nullToEmpty(Object str) {
        return AccessUtil.nonToEmpty(str);
    }

    /**
     * Resolves an entity id, returning null when neither source knows it.
     */
    private EntityTypeElementDto findElement(String id, List<EntityTypeElementDto> elements, PublishContext context) {
        if (CollectionUtil.isNotEmpty(elements)) {
            for (EntityTypeElementDto element : elements) {
                // The list is matched ignoring case, but the context map fallback needs the exact
                // key, so "Order" finds a listed "order" but not a map entry keyed "order".
                if (id.equalsIgnoreCase(element.getId())) {
                    return element;
                }
            }
        }
        return context.getEntityMap().get(id);
    }

    /**
     * Builds dotted row keys: prefix "lines" and key "qty" give "lines.qty". An empty, null or
     * blank prefix returns the key unchanged, as for the root's own properties.
     */
    public static String propKey(String prefix, String key) {
        if (StringUtils.hasText(prefix)) {
            return prefix + "." + key;
        }
        return key;
    }

    /**
     * Renders the dictionary column; it is empty when the property has no dictionary code, the
     * code is not in the context's dictionary map, or the dictionary has no items.
     */
    private static String dictStr(DynamicEntityPropertyDto property, PublishContext context) {
        StringBuilder stringBuilder = new StringBuilder();
        if (null != property.getDictCode()) {
            DictDto dictDto = context.getDictMap().get(property.getDictCode());
            if (null != dictDto && null != dictDto.getItems()) {
                for (DictItemDto item : dictDto.getItems()) {
                    // Items (A, Active) and (I, Inactive) produce "A:Active;I:Inactive;".
                    stringBuilder.append(String.format("%s:%s;", item.getCode(), item.getName()));
                }
            }
        }
        return stringBuilder.toString();
    }


    /**
     * Maps a property to the type column, checking the stored data type first, ignoring case, and
     * the property kind only when that type is null or unlisted.
     */
    private static EspDataTypeEnum convertDataTypeToESP(DynamicEntityPropertyDto property) {
        String dataType = property.getPropertyType();
        if (null != dataType) {
            switch (dataType.toLowerCase()) {
                case "longtext":
                case "text":
                case "varchar":
                    return EspDataTypeEnum.espString;
                case "bit":
                case "smallint":
                case "int":
                case "bigint":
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
                    // These types stop here, so a collection property whose data type is "array"
                    // still shows espNone rather than espArray.
                    return EspDataTypeEnum.espNone;
            }
        }
        // Reached for a null or unlisted data type: collections become espArray, complex
        // properties espObject, and anything else espNone.
        if ("COLLECTION_PROPERTY".equalsIgnoreCase(property.getType())) {
            return EspDataTypeEnum.espArray;
        }
        if ("COMPLEX_PROPERTY".equalsIgnoreCase(property.getType())) {
            return EspDataTypeEnum.espObject;
        }
        return EspDataTypeEnum.espNone;
    }

}
