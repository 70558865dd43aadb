/*
 * Stores a job's validation rules: the file is parsed as a JSON array, each entry becomes one rule
 * row for the jobCode in params, and the rows are saved together in one batch.
 */
package com.drarenor.aiready.publish.service.processor;

import com.alibaba.fastjson.JSON;
import com.drarenor.aiready.publish.dto.ProcessResult;
import com.drarenor.aiready.publish.dto.PublishContext;
import com.drarenor.aiready.publish.entity.JobRule;
import com.drarenor.aiready.publish.service.impl.JobRuleService;
import com.drarenor.aiready.publish.utils.PublishUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class JobValidatorProcessor extends AbstractFileProcessor {

    @Autowired
    JobRuleService jobRuleService;

    @Override
    public String key() {
        return "job_validator.json";
    }

    @Override
    public ProcessResult process(File file, PublishContext context, Map<String, Object> params) {
        List<JobRule> rows = new ArrayList<>();
        String content = PublishUtils.content(file);
        List<Map> entries = JSON.parseArray(content, Map.class);
        // A blank file or the JSON null literal parses to null and holds no rules.
        if (null == entries) {
            entries = new ArrayList<>();
        }
        for (Map entry : entries) {
            JobRule metadata = new JobRule();
            super.setUp(metadata, context);
            metadata.setJobCode((String) params.get("jobCode"));
            // The whole entry is serialized back to JSON as the rule content, while type, "_$_id"
            // and displayName are copied into their own columns.
            metadata.setRuleContent(JSON.toJSONString(entry));
            metadata.setType((String) entry.get("type"));
            metadata.setCode((String) entry.get("_$_id"));
            metadata.setName((String) entry.get("displayName"));
            // Entries without a type are stored as "Validator".
            if(null ==  metadata.getType()){
                metadata.setType("Validator");
            }
            rows.add(metadata);
        }
        // saveBatch is skipped for an empty array.
        if (rows.size() > 0) {
            jobRuleService.saveBatch(rows);
        }
        // The table name is recorded even when no rows were saved.
        context.getTables().add(PublishUtils.tableName(JobRule.class));
        return null;
    }
}
