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
        List<JobRule> tableMetas = new ArrayList<>();
        String content = PublishUtils.content(file);
        List<Map> tableDtos = JSON.parseArray(content, Map.class);
        if (null == tableDtos) {
            tableDtos = new ArrayList<>();
        }
        for(Map tableDto : tableDtos ){
            JobRule metadata = new JobRule();
            super.setUp(metadata,context);
            metadata.setJobCode((String)params.get("jobCode"));
            metadata.setRuleContent(toJsonString(tableDto));
            // These casts throw ClassCastException if the JSON holds a non-string value under
            // these keys.
            metadata.setType((String)tableDto.get("_type"));
            metadata.setCode((String)tableDto.get("_$_id"));
            metadata.setName((String)tableDto.get("displayName"));
            // Entries without "_type" are stored with type "Formula".
            if(null == metadata.getType()){
                metadata.setType("Formula");
            }
            tableMetas.add(metadata);
        }
        if(tableMetas.size()>0) {
            jobRuleService.saveBatch(tableMetas);
        }
        context.getTables().add(PublishUtils.tableName(JobRule.class));
        return null;
    }
}
