/*
 * Saves each entry of the job formula JSON array as a JobRule row for the job code given in
 * params. The entry's _type becomes the rule type, its _$_id the code and its displayName the
 * name. The whole entry is kept as JSON rule content. Rows are batch-saved, and the table name is
 * recorded in the context.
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
public class JobFormulaProcessor extends AbstractFileProcessor {
    @Autowired
    JobRuleService jobRuleService;
    @Override
    public String key() {
        return "job_formula.json";
    }

    @Override
    public ProcessResult process(File file, PublishContext context,Map<String,Object> params) {
        List<JobRule> rows = new ArrayList<>();
        String content = PublishUtils.content(file);
        List<Map> entries = JSON.parseArray(content, Map.class);
        if (null == entries) {
            entries = new ArrayList<>();
        }
        for(Map entry : entries ){
            JobRule metadata = new JobRule();
            super.setUp(metadata,context);
            metadata.setJobCode((String)params.get("jobCode"));
            metadata.setRuleContent(toJsonString(entry));
            metadata.setType((String)entry.get("_type"));
            metadata.setCode((String)entry.get("_$_id"));
            metadata.setName((String)entry.get("displayName"));
            // Entries with no _type are stored as type Formula, so plain formulas need no type
            // marker; an explicit _type is kept as given.
            if(null == metadata.getType()){
                metadata.setType("Formula");
            }
            rows.add(metadata);
        }
        if(rows.size()>0) {
            jobRuleService.saveBatch(rows);
        }
        context.getTables().add(PublishUtils.tableName(JobRule.class));
        return null;
    }
}
