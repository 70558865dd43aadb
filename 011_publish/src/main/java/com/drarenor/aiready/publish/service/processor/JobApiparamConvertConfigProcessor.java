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
        String businessCode =(String) params.get("businessCode");
        String jobCode =(String) params.get("jobCode");
        String content = PublishUtils.content(file);
        List<Map> tableDtos = JSON.parseArray(content, Map.class);
        if (null == tableDtos) {
            tableDtos = new ArrayList<>();
        }
        List<ApiparamConvertConfig> tableMetas = new ArrayList<>();
        for(Map dto : tableDtos ){
            ApiparamConvertConfig meta = new ApiparamConvertConfig();
            super.setUp(meta,context);
            meta.setApiId((String)dto.get("actionId"));
            meta.setJobCode(jobCode);
            meta.setName((String)dto.get("title"));
            meta.setActionparamContent(toJsonString(dto));
            tableMetas.add(meta);
        }
        // An empty array skips the save; the table name is still added to the context.
        if(tableMetas.size()>0) {
            apiparamConvertConfigService.saveBatch(tableMetas);
        }
        context.getTables().add( PublishUtils.tableName(ApiparamConvertConfig.class));
       return null;
    }
}
