/*
 * Loads the business related-data JSON array and stores one EntityRelatedData row per array
 * element. Each row gets the shared product stamp from setUp, the business code from the caller's
 * params and the element's name as its code. The whole element is serialized back to JSON as the
 * row's content. Rows are written in one batch, and the table name is recorded in the context.
 */
package com.drarenor.aiready.publish.service.processor;

import com.alibaba.fastjson.JSON;
import com.drarenor.aiready.publish.dto.ProcessResult;
import com.drarenor.aiready.publish.dto.PublishContext;
import com.drarenor.aiready.publish.entity.EntityRelatedData;
import com.drarenor.aiready.publish.service.impl.EntityRelatedDataService;
import com.drarenor.aiready.publish.utils.PublishUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class BusinessEntityRelatedDataProcessor extends AbstractFileProcessor {
    @Autowired
    EntityRelatedDataService entityRelatedDataService;

    @Override
    public String key() {
        return "business_related-data.json";
    }

    @Override
    public ProcessResult process(File file, PublishContext context,Map<String,Object> params) {
        String content = PublishUtils.content(file);
        List<Map> entries = JSON.parseArray(content, Map.class);
        // A file that parses to null is treated as an empty array, so no rows are saved, but the
        // table is still recorded below.
        if (null == entries) {
            entries = new ArrayList<>();
        }
        List<EntityRelatedData> rows = new ArrayList<>();
        for(Map dto : entries ){
            EntityRelatedData meta = new EntityRelatedData();
            super.setUp(meta,context);
            meta.setBusinessObjectCode((String) params.get("businessCode"));
            meta.setCode((String)dto.get("name"));
            meta.setContent(toJsonString(dto));
            rows.add(meta);
        }
        if(rows.size()>0) {
            entityRelatedDataService.saveBatch(rows);
        }
        context.getTables().add(PublishUtils.tableName(EntityRelatedData.class));
        return null;
    }
}
