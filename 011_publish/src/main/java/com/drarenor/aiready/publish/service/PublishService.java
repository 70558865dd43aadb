/*
 * Publishes an unpacked product directory into the database. It reads product.json for the product
 * name and version and loads the optional dict.json codes into a shared PublishContext. It then
 * walks the business directories twice: first it hands their own files, then each job directory's
 * files, to the FileProcessor whose key matches. The context carries the metadata, the dictionary
 * and the tables touched, and the final steps act on those tables. If any step throws, rows under
 * the temporary version are deleted and the error is rethrown; otherwise applyVersionChanges
 * promotes the data to the real version, each step in its own transaction through the self proxy.
 */
package com.drarenor.aiready.publish.service;

import com.alibaba.fastjson.JSON;
import com.drarenor.aiready.publish.domain.PublishMetaInfo;
import com.drarenor.aiready.publish.dto.DictDto;
import com.drarenor.aiready.publish.dto.ProcessResult;
import com.drarenor.aiready.publish.dto.PublishContext;
import com.drarenor.aiready.publish.dto.PublishReq;
import com.drarenor.aiready.publish.utils.PublishUtils;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;

@Slf4j
@Service
public class PublishService {


    @Autowired
    private List<FileProcessor> fileProcessors;

    @Autowired
    JdbcTemplate jdbcTemplate;

    /** This bean's proxy, so that the @Transactional methods called from publish run in a transaction. */
    @Autowired
    @Lazy
    PublishService self;

    public void publish(File dir, PublishReq param) {
        // 读取top层级的product.json 获取版本号等信息
        List<File> files = PublishUtils.listFiles(dir);
        File metajson = PublishUtils.getFile(files, "product.json");
        Assert.notNull(metajson, "product.json");
        PublishMetaInfo metaInfo = JSON.parseObject(PublishUtils.content(metajson), PublishMetaInfo.class);
        if (null != param && null != param.getProductVersion()) {  // 优先使用请求中指定的版本号
            metaInfo.setVersionName(param.getProductVersion());
        }
        // Example: productName "crm" with version "1.2" gives sourceId "crm_1.2" and temporary
        // version "1.2.tmp".
        String sourceId = metaInfo.getProductName() + "_" + metaInfo.getVersionName();
        metaInfo.setSourceId(sourceId);
        Assert.notNull(metaInfo.getSourceId(), "product.json的sourceId字段");
        // 临时版本号：回滚时按 product_version = 版本号+'.tmp' 删除数据
        metaInfo.setProductVersionTmp(metaInfo.getVersionName() + ".tmp");
        log.info("metaInfo: {}", metaInfo);

        PublishContext context = new PublishContext();
        context.setMetaInfo(metaInfo);
        File dict = PublishUtils.getFile(files, "dict.json");
        // dict.json is optional; each entry goes into the context's dictionary map keyed by its
        // code, and every processor receives that context.
        if (null != dict && dict.exists()) {
            String content = PublishUtils.content(dict);
            List<DictDto> dtos = JSON.parseArray(content, DictDto.class);
            if (null != dtos && dtos.size() > 0) {
                for (DictDto dto : dtos) {
                    context.getDictMap().put(dto.getCode(), dto);
                }
            }

        }
        // 先处理各业务目录下的文件，再处理各作业目录
        Collections.sort(files, new FileFolderComparator());
        // Two passes over the sorted directories: business-level files of every business are
        // processed before any job directory of any business is handled.
        try {
            for (File file : files) {
                if (file.isDirectory()) {
                    processBusiness(file, context, false);
                }
            }
            for (File file : files) {
                if (file.isDirectory()) {
                    processBusiness(file, context, true);
                }
            }
        } catch (Exception e) {
            // Rollback runs through the proxy so its deletes run in their own transaction before
            // the wrapped exception propagates; applyVersionChanges below is reached only when
            // both passes finish without throwing.
            self.rollback(context);
            throw new RuntimeException(e);
        }
        self.applyVersionChanges(context);
    }


    /**
     * 处理业务流程逻辑
     *
     * @param businessDir   业务目录
     * @param context       发布上下文
     * @param processJob    是否处理作业目录的标志
     */
    public void processBusiness(File businessDir, PublishContext context, boolean processJob) {
        // 获取业务code，并初始化参数实体
        String businessCode = businessDir.getName();
        List<File> files = PublishUtils.listFiles(businessDir);
        // A fresh map per business holds businessCode; processJob puts jobCode into this same map,
        // so it keeps the previous job's code until the next job overwrites it.
        Map<String, Object> params = new HashMap<>();
        params.put("businessCode", businessCode);
        Collections.sort(files, new FileFolderComparator());
        for (File file : files) {
            // In the job pass every entry of the business directory, file or folder, is treated as
            // a job; in the business pass every entry, folders included, is offered as
            // "business_<name>", and one with no matching processor is only logged.
            if (processJob) {
                processJob(file, context, params);
                continue;
            }
            processFile("business_" + file.getName(), file, context, params);
        }
    }

    public void processJob(File jobDir, PublishContext context, Map<String, Object> params) {
        String jobCode = jobDir.getName();
        List<File> files = PublishUtils.listFiles(jobDir);
        params.put("jobCode", jobCode);
        Collections.sort(files, new FileFolderComparator());
        for (File file : files) {
            try {
                processFile("job_" + file.getName(), file, context, params);
            } catch (Exception e) {
                // The failing file's path is logged here because publish only sees the wrapped
                // exception.
                log.error("处理文件出错,file=" + file.getAbsolutePath());
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * 处理文件
     * @param key       //文件类型标识，由前缀和文件名组成
     * @param file      //文件对象
     * @param context   //发布上下文
     * @param params    //参数集合
     * @return          处理结果，没有匹配的处理器时为null
     */
    public ProcessResult processFile(String key, File file, PublishContext context, Map<String, Object> params) {
        // The first processor in the injected list whose key equals the prefixed name ignoring
        // case wins; e.g. "job_Rule.json" matches a processor key "JOB_RULE.JSON".
        for (FileProcessor fileProcessor : fileProcessors) {
            if (key.equalsIgnoreCase(fileProcessor.key())) {
                return fileProcessor.process(file, context, params);
            }
        }
        log.info("miss FileProcessor,key:{},File:{}", key, file.getAbsolutePath());
        return null;
    }

    @Transactional
    public void applyVersionChanges(PublishContext context) {
        for (String tableName : context.getTables()) {
            // Rows already at the final version are deleted before the update; reversed, the old
            // and new rows would share one version and this delete would remove both. The update
            // then sets every row of this source_id to the final version.
            jdbcTemplate.update("delete from " + tableName + " where source_id = ? and product_version = ?",
                    context.getMetaInfo().getSourceId(), context.getMetaInfo().getVersionName());
            jdbcTemplate.update("update " + tableName + " set product_version = ? where source_id = ?",
                    context.getMetaInfo().getVersionName(), context.getMetaInfo().getSourceId());
        }

    }

    @Transactional
    public void rollback(PublishContext context) {
        log.info("开始回滚数据");
        for (String tableName : context.getTables()) {
            // Only rows carrying the temporary version are removed, so rows of the same source_id
            // at any other version stay.
            jdbcTemplate.update("delete from " + tableName + " where source_id = ? and product_version = ?",
                    context.getMetaInfo().getSourceId(), context.getMetaInfo().getProductVersionTmp());
        }

    }

    /**
     * Sorts plain files before directories and compares names ignoring case; e.g. [b/,
     * Product.json, a/, dict.json] becomes dict.json, Product.json, a/, b/.
     */
    static class FileFolderComparator implements Comparator<File> {
        @Override
        public int compare(File f1, File f2) {
            boolean isDir1 = f1.isDirectory();
            boolean isDir2 = f2.isDirectory();
            // 如果两个都是文件夹或都是文件，按文件名排序
            if (isDir1 && !isDir2) {
                return 1;  // 文件在前，文件夹在后
            } else if (!isDir1 && isDir2) {
                return -1; // 文件在前，文件夹在后
            } else {
                // 同类型文件按文件名排序
                return f1.getName().compareToIgnoreCase(f2.getName());
            }
        }
    }
}
