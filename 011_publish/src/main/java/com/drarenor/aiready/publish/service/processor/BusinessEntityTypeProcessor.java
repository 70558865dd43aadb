/*
 * Stores the whole dataEntityType file as a single DataEntityMetadata row. It then parses the same
 * text a second time into a DTO and puts each of its dynamic entity type elements into the
 * context's entity map under the element's id. The row is saved and its table recorded before the
 * parse, so both happen even when the DTO carries no elements.
 */
package com.drarenor.aiready.publish.service.processor;

import com.alibaba.fastjson.JSON;
import com.drarenor.aiready.publish.dto.JobUiDataentityMetadataDto;
import com.drarenor.aiready.publish.dto.ProcessResult;
import com.drarenor.aiready.publish.dto.PublishContext;
import com.drarenor.aiready.publish.entity.DataEntityMetadata;
import com.drarenor.aiready.publish.service.impl.DataEntityMetadataService;
import com.drarenor.aiready.publish.utils.PublishUtils;

import java.io.File;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class BusinessEntityTypeProcessor extends AbstractFileProcessor {
    @Autowired
    DataEntityMetadataService dataEntityMetadataService;
    @Override
    public String key() {
        return "business_dataEntityType.json";
    }

    @Override
    public ProcessResult process(File file, PublishContext context,Map<String,Object> params) {
        String content = PublishUtils.content(file);
        DataEntityMetadata metadata = new DataEntityMetadata();
        super.setUp(metadata,context);
        metadata.setBusinessObjectCode((String) params.get("businessCode"));
        // Content is the raw file text, not a re-serialized copy as in the array-based processors.
        metadata.setContent(content);
        dataEntityMetadataService.save(metadata);
        context.getTables().add( PublishUtils.tableName(DataEntityMetadata.class));

        //解析字段
        JobUiDataentityMetadataDto masterDto =JSON.parseObject(content,JobUiDataentityMetadataDto.class);
        // A DTO without dynamic elements leaves the entity map untouched.
        if(null != masterDto.getDynamicEntityTypeElements()){
            masterDto.getDynamicEntityTypeElements().forEach(entityTypeElementDto -> {
                context.getEntityMap().put(entityTypeElementDto.getId(),entityTypeElementDto);
            });
        }

        return null;
    }
}
