/*
 * Base for the file processors below: setUp stamps each new row with the product and source
 * identity held in the publish context, and the JSON helpers route parsing and serialization
 * through JsonUtils.
 */
package com.drarenor.aiready.publish.service.processor;

import com.drarenor.aiready.component.util.JsonUtils;
import com.drarenor.aiready.publish.domain.BaseEntity;
import com.drarenor.aiready.publish.dto.PublishContext;
import com.drarenor.aiready.publish.service.FileProcessor;

import java.util.List;

public abstract class AbstractFileProcessor implements FileProcessor {

    /**
     * Call on each entity before it is saved. The stored productVersion comes from the context's
     * temporary version field, not a final version.
     */
    public void setUp(BaseEntity entity,PublishContext context){
        entity.setProductName(context.getMetaInfo().getProductName());
        entity.setProductVersion(context.getMetaInfo().getProductVersionTmp());
        entity.setSourceId(context.getMetaInfo().getSourceId());
    }

    protected String toJsonString(Object obj){
        return JsonUtils.toJsonString(obj);
    }
    protected <T> List<T> parseArray(String json, Class<T> clazz){
        return JsonUtils.parseList(json,clazz);
    }
    protected <T> T parseObject(String json, Class<T> clazz){
        return JsonUtils.parseObject(json,clazz);
    }
}
