/*
 * Turns the business variable JSON array into EntityRelatedVariable rows, one per element. Each
 * row is keyed by the element's name, takes its displayName as the readable name and keeps the
 * full element as JSON content. The business code comes from the params map. Rows are saved in a
 * single batch, and the table name is added to the context.
 */
package com.drarenor.aiready.publish.service.processor;

import com.alibaba.fastjson.JSON;
import com.drarenor.aiready.publish.dto.ProcessResult;
import com.drarenor.aiready.publish.dto.PublishContext;
import com.drarenor.aiready.publish.entity.EntityRelatedVariable;
import com.drarenor.aiready.publish.service.impl.EntityRelatedVariableService;
import com.drarenor.aiready.publish.utils.PublishUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class BusinessEntityVariableProcessor extends AbstractFileProcessor {
    @Autowired
    EntityRelatedVariableService entityRelatedVariableService;

    @Override
    public String key() {
        return "business_variable.json";
    }

    @Override
    public ProcessResult process(File file, PublishContext context,Map<String,Object> params) {
        String content = PublishUtils.content(file);
        List<Map> entries = JSON.parseArray(content, Map.class);
        // When parsing yields null, an empty list replaces it; the batch save is then skipped, but
        // the table is still recorded.
        if (null == entries) {
            entries = new ArrayList<>();
        }
        List<EntityRelatedVariable> rows = new ArrayList<>();
        for(Map dto : entries ){
            EntityRelatedVariable metadata = new EntityRelatedVariable();
            super.setUp(metadata,context);
            // Every row of one file gets the same business code; a missing businessCode key leaves
            // it null on all of them.
            metadata.setBusinessObjectCode((String) params.get("businessCode"));
            metadata.setContent(toJsonString(dto));
            metadata.setCode((String)dto.get("name"));
            metadata.setName((String)dto.get("displayName"));
            rows.add(metadata);
        }
        if(rows.size()>0) {
            entityRelatedVariableService.saveBatch(rows);
        }
        context.getTables().add(PublishUtils.tableName(EntityRelatedVariable.class));
        return null;
    }
}
