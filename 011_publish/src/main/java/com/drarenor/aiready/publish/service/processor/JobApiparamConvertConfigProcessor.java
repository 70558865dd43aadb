/*
 * Reads the job's parameter conversion DSL file, a JSON array, and saves one ApiparamConvertConfig
 * row per entry. Each row is linked to the job code from params and to an API through the entry's
 * actionId. It takes the entry's title as its name and keeps the whole entry as JSON. Rows go out
 * in one batch, and the table name is recorded in the context.
 */
package com.drarenor.aiready.publish.service.processor;

import com.alibaba.fastjson.JSON;
import com.drarenor.aiready.publish.dto.ProcessResult;
import com.drarenor.aiready.publish.dto.PublishContext;
import com.drarenor.aiready.publish.entity.ApiparamConvertConfig;
import com.drarenor.aiready.publish.service.impl.ApiparamConvertConfigService;
import com.drarenor.aiready.publish.utils.PublishUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class JobApiparamConvertConfigProcessor extends AbstractFileProcessor {
    @Autowired
    ApiparamConvertConfigService apiparamConvertConfigService;
    @Override
    public String key() {
        return "job_param_convert_dsl.json";
    }

    @Override
    public ProcessResult process(File file,PublishContext context,Map<String,Object> params)  {
        // The job code is read once and shared by every row; a missing key leaves it null on all
        // of them.
        String jobCode =(String) params.get("jobCode");
        String content = PublishUtils.content(file);
        List<Map> entries = JSON.parseArray(content, Map.class);
        if (null == entries) {
            entries = new ArrayList<>();
        }
        List<ApiparamConvertConfig> rows = new ArrayList<>();
        for(Map dto : entries ){
            ApiparamConvertConfig meta = new ApiparamConvertConfig();
            super.setUp(meta,context);
            meta.setApiId((String)dto.get("actionId"));
            meta.setJobCode(jobCode);
            meta.setName((String)dto.get("title"));
            meta.setActionparamContent(toJsonString(dto));
            rows.add(meta);
        }
        if(rows.size()>0) {
            apiparamConvertConfigService.saveBatch(rows);
        }
        context.getTables().add( PublishUtils.tableName(ApiparamConvertConfig.class));
       return null;
    }
}
