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

/**
 * Each element of the job_validator.json array becomes one JobRule row. The whole element is
 * re-serialized into ruleContent.
 */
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
        List<JobRule> tableMetas = new ArrayList<>();
        String content = PublishUtils.content(file);
        // Elements stay as maps, so every field ends up in ruleContent.
        List<Map> tableDtos = JSON.parseArray(content, Map.class);
        // A blank file or the JSON null literal parses to null and holds no rules.
        if (null == tableDtos) {
            tableDtos = new ArrayList<>();
        }
        for (Map tableDto : tableDtos) {
            JobRule metadata = new JobRule();
            super.setUp(metadata, context);
            metadata.setJobCode((String) params.get("jobCode"));
            metadata.setRuleContent(JSON.toJSONString(tableDto));
            // type, _$_id and displayName must be JSON strings or absent. Any other JSON type
            // fails the cast.
            metadata.setType((String) tableDto.get("type"));
            metadata.setCode((String) tableDto.get("_$_id"));
            metadata.setName((String) tableDto.get("displayName"));
            // Rules without a type are stored as "Validator".
            if(null ==  metadata.getType()){
                metadata.setType("Validator");
            }
            tableMetas.add(metadata);
        }
        if (tableMetas.size() > 0) {
            jobRuleService.saveBatch(tableMetas);
        }
        context.getTables().add(PublishUtils.tableName(JobRule.class));
        return null;
    }
}
