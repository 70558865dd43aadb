/*
 * Turns a job's job_apiMetadata.json, a JSON array of API entries, into one ApiMetadata row per
 * entry. Each row carries the columns that setUp fills from the publish context, the entry's
 * apiId, type and displayName, the whole entry serialized back to JSON, and the job code passed in
 * params. Rows are stored in one saveBatch call through ApiMetadataService. The table's name is
 * then added to context.getTables(), and the method returns null.
 */
package com.drarenor.aiready.publish.service.processor;

import com.drarenor.aiready.publish.dto.ApiMetadataDto;
import com.drarenor.aiready.publish.dto.ProcessResult;
import com.drarenor.aiready.publish.dto.PublishContext;
import com.drarenor.aiready.publish.entity.ApiMetadata;
import com.drarenor.aiready.publish.service.impl.ApiMetadataService;
import com.drarenor.aiready.publish.utils.PublishUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class JobApiMetadataProcessor extends AbstractFileProcessor {
    @Autowired
    ApiMetadataService apiMetadataService;
    @Override
    public String key() {
        return "job_apiMetadata.json";
    }


    @Override
    public ProcessResult process(File file,PublishContext context,Map<String,Object> params) {
        // params must hold jobCode as a String, otherwise this cast throws ClassCastException
        // before the file is read.
        String jobCode =(String) params.get("jobCode");
        String content = PublishUtils.content(file);
        List<ApiMetadataDto> entries = parseArray(content, ApiMetadataDto.class);
        List<ApiMetadata> rows = new ArrayList<>();
        for(ApiMetadataDto dto : entries ){
            ApiMetadata meta = new ApiMetadata();
            super.setUp(meta,context);
            meta.setApiId(dto.getApiId());
            meta.setType(dto.getType());
            // The entry's displayName goes into the row's name column; apiId and type are copied
            // under their own names.
            meta.setName(dto.getDisplayName());
            meta.setApiContent(toJsonString(dto));
            meta.setJobCode(jobCode);
            rows.add(meta);
        }
        // An empty array skips the save; the table name is recorded either way.
        if(rows.size()>0) {
            apiMetadataService.saveBatch(rows);
        }
        context.getTables().add(PublishUtils.tableName(ApiMetadata.class));
        return null;
    }
}
