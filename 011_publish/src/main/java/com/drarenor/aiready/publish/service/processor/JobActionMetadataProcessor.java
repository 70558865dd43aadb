/*
 * Spring component extending AbstractFileProcessor whose key() answers job_actionMetadata.json.
 * Spring fills its ApiMetadataService field by autowiring, so the field is set only after
 * construction. Its process method takes the same file, context and params arguments as the other
 * processors.
 */
package com.drarenor.aiready.publish.service.processor;

import com.drarenor.aiready.publish.dto.ProcessResult;
import com.drarenor.aiready.publish.dto.PublishContext;
import com.drarenor.aiready.publish.service.impl.ApiMetadataService;

import java.io.File;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class JobActionMetadataProcessor extends AbstractFileProcessor {
    @Autowired
    ApiMetadataService apiMetadataService;
    /**
     * Registered for job_actionMetadata.json. process returns null without reading the file or
     * touching the context.
     */
    @Override
    public String key() {
        return "job_actionMetadata.json";
    }


    @Override
    public ProcessResult process(File file,PublishContext context,Map<String,Object> params) {
        return null;
    }
}
