/*
 * Maps the job JSON file directly onto a single JobInfo entity and stamps it with product identity
 * and the business code from params. It merges the two description fields and attaches the text of
 * a sibling function.json when one is found. It then saves the entity and records the table name.
 */
package com.drarenor.aiready.publish.service.processor;

import com.alibaba.fastjson.JSON;
import com.drarenor.aiready.component.util.AccessUtil;
import com.drarenor.aiready.publish.dto.ProcessResult;
import com.drarenor.aiready.publish.dto.PublishContext;
import com.drarenor.aiready.publish.entity.JobInfo;
import com.drarenor.aiready.publish.service.impl.JobInfoService;
import com.drarenor.aiready.publish.utils.PublishUtils;

import java.io.File;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class JobInfoProcessor extends AbstractFileProcessor {
    @Autowired
    JobInfoService jobInfoService;
    @Override
    public String key() {
        return "job_job.json";
    }

    @Override
    public ProcessResult process(File file, PublishContext context,Map<String,Object> params) {
        String content = PublishUtils.content(file);
        JobInfo metadata = JSON.parseObject(content,JobInfo.class);
        super.setUp(metadata,context);
        metadata.setBusinessObjectCode((String)params.get("businessCode"));
        // The description becomes description, a line separator, then descriptionAi; the separator
        // is added even when either part is empty.
        metadata.setDescription(AccessUtil.nonToEmpty(metadata.getDescription())
                + System.lineSeparator() + AccessUtil.nonToEmpty(metadata.getDescriptionAi()));

        // function.json is looked up in the job file's own directory. When it is not found, the
        // function content keeps whatever the JSON parse gave it.
        File functionFile = PublishUtils.getFile(file.getParentFile(),"function.json");
        if(null != functionFile){
            metadata.setJobFunctionContent(PublishUtils.content(functionFile));
        }
        jobInfoService.save(metadata);
        context.getTables().add(PublishUtils.tableName(JobInfo.class));
        return null;
    }
}
