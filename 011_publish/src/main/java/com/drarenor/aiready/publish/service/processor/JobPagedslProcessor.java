/*
 * Publishes a job's page configuration. Whichever file triggers the processor, it reads
 * page_config.json from that file's directory and stores the whole text as one job-level row. It
 * then parses the text as a map from page code to DSL codes and stores one page-DSL row per code,
 * each holding the text of the matching <dslCode>.json. Every row gets the fields super.setUp
 * fills from the context plus the jobCode taken from params, and both table names are added to the
 * context's table list.
 */
package com.drarenor.aiready.publish.service.processor;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.drarenor.aiready.publish.dto.PageConfigCodeDto;
import com.drarenor.aiready.publish.dto.PageConfigCodesDto;
import com.drarenor.aiready.publish.dto.ProcessResult;
import com.drarenor.aiready.publish.dto.PublishContext;
import com.drarenor.aiready.publish.entity.JobPagedsl;
import com.drarenor.aiready.publish.entity.Pagedsl;
import com.drarenor.aiready.publish.service.impl.JobPagedslService;
import com.drarenor.aiready.publish.service.impl.PagedslService;
import com.drarenor.aiready.publish.utils.PublishUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class JobPagedslProcessor extends AbstractFileProcessor {

    @Autowired
    PagedslService pagedslService;

    @Autowired
    JobPagedslService jobPagedslService;

    @Override
    public String key() {
        return "job_page_config.json";
    }

    @Override
    public ProcessResult process(File configfile, PublishContext context, Map<String, Object> params) {
        // The triggering file only locates the job directory; its own content is never read here.
        File jobDir = configfile.getParentFile();
        String jobCode = (String) params.get("jobCode");
        File configFile = PublishUtils.getFile(jobDir, "page_config.json");
        if (null == configFile) {
            log.warn("dsl解析失败,缺少page_config.json,path:{}", jobDir.getAbsolutePath());
            // Without page_config.json nothing is saved and neither table name is recorded.
            return null;
        }
        String content = PublishUtils.content(configFile);
        JobPagedsl jobPagedsl = new JobPagedsl();
        super.setUp(jobPagedsl, context);
        jobPagedsl.setJobCode(jobCode);
        jobPagedsl.setPageConfig(content);
        context.getTables().add(PublishUtils.tableName(JobPagedsl.class));
        // The job row is saved before the text is parsed, so a parse failure below leaves it
        // stored without any page rows.
        jobPagedslService.save(jobPagedsl);
        Map<String, PageConfigCodesDto> pages = JSON.parseObject(content, new TypeReference<Map<String, PageConfigCodesDto>>() {
        });
        List<Pagedsl> pagedsls = new ArrayList<>();
        pages.forEach((k, v) -> {
            if (null != v.getDsl_codes()) {
                for (PageConfigCodeDto dto : v.getDsl_codes()) {
                    Pagedsl pagedsl = new Pagedsl();
                    super.setUp(pagedsl, context);
                    pagedsl.setDslCode(dto.getDslCode());
                    pagedsl.setIsDefault(dto.getIsDefault());
                    pagedsl.setPageCode(k);
                    pagedsl.setJobCode(jobCode);
                    try {
                        // For page "home" listing codes "a" and "b", the files a.json and b.json
                        // in the job directory are read. A read failure is only printed, and the
                        // row is still added with its DSL content unset.
                        String dslContent = PublishUtils.content(PublishUtils.getFile(jobDir, dto.getDslCode() + ".json"));
                        pagedsl.setDslContent(dslContent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    pagedsls.add(pagedsl);
                }
            }
        });
        if (pagedsls.size() > 0) {
            pagedslService.saveBatch(pagedsls);
        }
        // Recorded even when no page rows were saved.
        context.getTables().add(PublishUtils.tableName(Pagedsl.class));
        return null;
    }
}
