/*
 * Converts the job's open-window configuration array into JobOpenwinConfig rows for the job code
 * in params. process reads and parses the file, change maps each DTO to an entity, and the result
 * is saved in one batch with the table name recorded in the context. Plain DTO fields are copied
 * as they are. The nested dependency fields, action params, backfilled schema and trigger schema
 * are each stored as separate JSON strings, next to a JSON copy of the whole DTO.
 */
package com.drarenor.aiready.publish.service.processor;

import com.alibaba.fastjson.JSON;
import com.drarenor.aiready.publish.dto.JobOpenwinConfigDto;
import com.drarenor.aiready.publish.dto.ProcessResult;
import com.drarenor.aiready.publish.dto.PublishContext;
import com.drarenor.aiready.publish.entity.JobOpenwinConfig;
import com.drarenor.aiready.publish.service.impl.JobOpenwinConfigService;
import com.drarenor.aiready.publish.utils.PublishUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class JobOpenwinConfigProcessor extends AbstractFileProcessor {
    @Autowired
    JobOpenwinConfigService jobOpenwinConfigService;
    @Override
    public String key() {
        return "job_openWindowConfig.json";
    }

    @Override
    public ProcessResult process(File file,PublishContext context,Map<String,Object> params)  {
        String jobCode =(String) params.get("jobCode");
        List<JobOpenwinConfig> jobOpenwinConfigs = new ArrayList<>();
        String content = PublishUtils.content(file);
        List<JobOpenwinConfigDto> dtos = JSON.parseArray(content, JobOpenwinConfigDto.class);
        // A null parse result becomes an empty list, so change returns nothing and the save is
        // skipped, while the table is still recorded.
        if (null == dtos) {
            dtos = new ArrayList<>();
        }
        List<JobOpenwinConfig> configs = change(dtos,jobCode,context);
        jobOpenwinConfigs.addAll(configs);
        if(jobOpenwinConfigs.size()>0) {
            jobOpenwinConfigService.saveBatch(jobOpenwinConfigs);
        }
        context.getTables().add(PublishUtils.tableName(JobOpenwinConfig.class));
        return null;
    }

    /**
     * Returns a new list in the same order as dtos. Each entity gets the product stamp through
     * setUp, which is why the context is passed in, and every entity gets the same job code.
     */
    List<JobOpenwinConfig> change(List<JobOpenwinConfigDto> dtos,String jobCode,PublishContext context){
        List<JobOpenwinConfig> jobOpenwinConfigs = new ArrayList<>();
        for(JobOpenwinConfigDto dto : dtos ){
            JobOpenwinConfig config = new JobOpenwinConfig();
            super.setUp(config,context);
            config.setJobCode(jobCode);
            config.setOpenwinId(dto.getId());
            config.setCondition(dto.getCondition());
            config.setApiId(dto.getApiId());
            config.setDslCode(dto.getDslCode());
            config.setOpenwinType(dto.getOpenWinType());
            config.setPath(dto.getPath());
            config.setSchema(dto.getSchema());
            config.setDependencyFields(PublishUtils.toJsonString(dto.getDependencyFields()));
            config.setActionParams(PublishUtils.toJsonString(dto.getActionParams()));
            config.setBackfilledSchema(PublishUtils.toJsonString(dto.getBackFilledSchema()));
            config.setTriggerSchema(PublishUtils.toJsonString(dto.getTriggerSchema()));
            config.setContent(PublishUtils.toJsonString(dto));
            jobOpenwinConfigs.add(config);
        }
        return jobOpenwinConfigs;
    }
}
