/*
 * Copies the open-window definitions of one product version from the source database into the
 * business database and rebuilds the backfill rows of each window. publish reads every
 * scl_openwindow row for the version. For each row it either updates the business_openwindow row
 * matched by class name and version or inserts a new one, and keeps the window_id it ends up with.
 * That id drives every later step: the window's old backfill rows are deleted, new ones are parsed
 * from the back_fill_fields JSON and batch inserted, and the id joins a final pass that clears
 * path on backfill rows sharing a path with an ROid row. Windows found in the business database
 * but absent from the source are only logged, not removed.
 */
package com.drarenor.aiready.assistant.service;

import com.alibaba.fastjson.JSON;
import com.drarenor.aiready.assistant.dto.SclOpenwindowDTO;
import com.drarenor.aiready.assistant.po.BusinessOpenWindow;
import com.drarenor.aiready.assistant.po.BusinessOpenWindowBackfill;

import java.sql.PreparedStatement;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;
import org.springframework.stereotype.Service;

/**
 * 开窗发布服务
 */
@Slf4j
@Service
public class OpenWindowPublishService {

    /**
     * Reads the source open-window data; only getSclOpenWindow uses it.
     */
    private final JdbcTemplate sclJdbcTemplate;
    /**
     * Reads and writes business_openwindow and business_openwindow_backfill; every method except
     * getSclOpenWindow goes through it.
     */
    private final JdbcTemplate runJdbcTemplate;

    /**
     * Both templates are injected by qualifier, so the two databases are chosen by bean name, not
     * by type.
     */
    public OpenWindowPublishService(@Autowired @Qualifier("sclPostgreSqlJdbcTemplate") JdbcTemplate sclJdbcTemplate,
                                    @Autowired @Qualifier("pgSqlJdbcTemplate") JdbcTemplate runJdbcTemplate) {
        this.sclJdbcTemplate = sclJdbcTemplate;
        this.runJdbcTemplate = runJdbcTemplate;
    }

    /**
     * One element of the back_fill_fields JSON array, filled by fastjson through the Lombok
     * accessors. Only left is read in this class, where it becomes backfill_schema after any
     * dotted prefix is dropped; right is parsed but not used.
     */
    @Data
    static class Fill {
        // 回填栏位
        private String left;
        // 开窗栏位
        private String right;
    }

    /**
     * Per source row the order is fixed: upsert the window, record its id, delete its old backfill
     * rows, then insert the new ones. The ROid pass runs only after all rows are done, because it
     * needs every window's fresh backfill rows. An exception from updateBusinessOpenWindow or any
     * query propagates out and stops the loop partway.
     */
    public void publish(Long productVersionId) {

        // Source rows come from the scl database; an empty list makes the loop and the ROid pass
        // do nothing, and only the final logs run.
        List<SclOpenwindowDTO> sclOpenwindowList = getSclOpenWindow(productVersionId);
        // 业务库现有开窗
        List<BusinessOpenWindow> businessOpenWindows = queryBusinessOpenWindow(productVersionId);
        // Starts as every window_id the business database holds for this version; ids published
        // below are removed, so whatever is left at the end has no source row. For example,
        // existing ids 5, 6 and 7 with source rows mapping to 5 and 7 leave [6].
        List<Long> businessWindowIdList = new LinkedList<>();
        if (businessOpenWindows != null) {
            businessWindowIdList.addAll(businessOpenWindows.stream().map(BusinessOpenWindow::getWindowId).toList());
        }
        log.info("获取scl库中{}条数据", sclOpenwindowList.size());
        // Ids of source rows whose JSON held at least one element without left; those elements are
        // skipped, but the rest of the row is still published.
        Set<Long> idFailSet = new HashSet<>();
        // Every window_id inserted or updated in this run; it limits the ROid pass to the windows
        // of this version.
        Set<Long> allWindowIdSet = new HashSet<>();
        sclOpenwindowList.forEach(openWindow -> {
            BusinessOpenWindow businessOpenWindow = new BusinessOpenWindow();
            // Copies properties whose names and types match; the differently named fields are set
            // by hand below, and those explicit sets take effect because they run after the copy.
            BeanUtils.copyProperties(openWindow, businessOpenWindow);
            // 字段名不一致需要手动复制
            businessOpenWindow.setWindowApiId(openWindow.getApiId());
            businessOpenWindow.setWindowCode(openWindow.getCode());
            businessOpenWindow.setWindowContent(openWindow.getContent());
            businessOpenWindow.setWindowDescription(openWindow.getDescription());
            businessOpenWindow.setSchemaDisplayName(openWindow.getDisplayName());
            businessOpenWindow.setClassFullName(openWindow.getClassFullName());
            businessOpenWindow.setSclProductVersionId(openWindow.getProductVersionId());
            businessOpenWindow.setSortId(openWindow.getSortId());
            // The match key is class_full_name plus the source version id, so a window whose class
            // name changed is inserted as a new row rather than updated.
            BusinessOpenWindow queryBusinessOpenWindow = queryBusinessOpenWindow(openWindow.getClassFullName(), openWindow.getProductVersionId());
            if (queryBusinessOpenWindow != null) {
                // The update is keyed by window_id, so the id of the found row must be set before
                // the call.
                businessOpenWindow.setWindowId(queryBusinessOpenWindow.getWindowId());
                updateBusinessOpenWindow(businessOpenWindow);
                log.info("更新window_id: {}", queryBusinessOpenWindow.getWindowId());
            }else {
                // insertBusinessOpenWindow writes the generated window_id back into
                // businessOpenWindow, which is why the id is read from it only after this call.
                insertBusinessOpenWindow(businessOpenWindow);
                log.info("新增window_id: {}", businessOpenWindow.getWindowId());
            }
            // The argument is a Long, so List.remove(Object) runs and removes by value, not by
            // index; only the first equal id is removed.
            businessWindowIdList.remove(businessOpenWindow.getWindowId());
            allWindowIdSet.add(businessOpenWindow.getWindowId());
            // 删除关联的BusinessOpenWindowBackfill
            deleteBusinessOpenwindowBackfillByWindowId(businessOpenWindow.getWindowId());
            // The old backfill rows were deleted just above, before the JSON is checked, so a null
            // or non-array back_fill_fields leaves the window with no backfill rows at all, not
            // even the main-table row.
            String backFillFields = openWindow.getBackFillFields();
            // return only ends this lambda call; forEach goes on with the next source row.
            if (backFillFields == null || !JSON.isValidArray(backFillFields)) {
                return;
            }
            // Example: [{"left":"business_product.data.ProductCode","right":"Code"}] gives one
            // Fill holding that left and right.
            List<Fill> fills = JSON.parseArray(backFillFields, Fill.class);
            // A HashSet, so the order of the batch does not follow the order of the JSON array.
            Set<BusinessOpenWindowBackfill> businessOpenWindowBackfills = new HashSet<>();

            // 主表自动补充右侧数据
            BusinessOpenWindowBackfill backfill = new BusinessOpenWindowBackfill();
            // The first row per window stands for the main table: its backfill_schema is the
            // window's own schema column rather than a left field, and it is added even when the
            // array is empty.
            backfill.setEntityCode(openWindow.getEntityCode());
            backfill.setProductName(openWindow.getProductName());
            backfill.setJobCode(openWindow.getJobCode());
            backfill.setProductVersion(openWindow.getProductVersion());

            // path is copied only when non-null; otherwise the backfill keeps whatever value it
            // was created with.
            String windowPath = businessOpenWindow.getPath();
            if (windowPath != null) {
                backfill.setPath(windowPath);
            }
            backfill.setBackfillSchema(openWindow.getSchema());
            backfill.setWindowId(businessOpenWindow.getWindowId());

            businessOpenWindowBackfills.add(backfill);

            for (Fill fill : fills) {
                // An element without left cannot give a backfill_schema, so the source row id is
                // recorded in idFailSet and only this element is skipped.
                if (fill.getLeft() == null) {
                    idFailSet.add(openWindow.getId());
                    continue;
                }
                BusinessOpenWindowBackfill businessOpenWindowBackfill = new BusinessOpenWindowBackfill();
                BeanUtils.copyProperties(backFillFields, businessOpenWindowBackfill);
                businessOpenWindowBackfill.setEntityCode(openWindow.getEntityCode());
                businessOpenWindowBackfill.setProductName(openWindow.getProductName());
                businessOpenWindowBackfill.setJobCode(openWindow.getJobCode());
                businessOpenWindowBackfill.setProductVersion(openWindow.getProductVersion());
                businessOpenWindowBackfill.setWindowId(businessOpenWindow.getWindowId());
                String path = businessOpenWindow.getPath();
                if (path != null) {
                    businessOpenWindowBackfill.setPath(path);
                }

                // A left with no dot is stored as is; with dots only the text after the last one
                // is kept, so "data.ROid" becomes "ROid" and is then picked up by the ROid pass
                // below.
                String left = fill.getLeft();
                // 含 . 的字段仅取最后一个 . 后的部分, 例如 business_product.data.ProductCode => ProductCode
                if (left.contains(".")) {
                    businessOpenWindowBackfill.setBackfillSchema(StringUtils.substringAfterLast(left, "."));
                }else {
                    businessOpenWindowBackfill.setBackfillSchema(fill.getLeft());
                }
                businessOpenWindowBackfills.add(businessOpenWindowBackfill);
            }
            // The main-table row is always added above, so the set holds at least one row when
            // this is reached.
            if (!businessOpenWindowBackfills.isEmpty()) {
                batchInsert(businessOpenWindowBackfills);
            }
        });

        // 特殊处理, 先为提交时单据号提供左栏位的, 再进行筛选
        List<BusinessOpenWindowBackfill> rOid = findBySchemaAndWindowIds("ROid", allWindowIdSet);
        // rOid holds every backfill row named ROid among this run's windows;
        // findBySchemaAndWindowIds returns an empty list when no window was touched, so the pass
        // is skipped.
        if (CollectionUtils.isNotEmpty(rOid)) {
            rOid.forEach(roIdBackfill -> {
                // Rows without a path are skipped; findByPathAndWindowId would return nothing for
                // a null path anyway.
                if (roIdBackfill.getPath() != null) {
                    // These rows carry their id, which updatePathBusinessOpenWindowBackfillById
                    // needs; the ROid rows from the earlier query do not.
                    List<BusinessOpenWindowBackfill> businessOpenWindowBackfills = findByPathAndWindowId(roIdBackfill.getPath(), roIdBackfill.getWindowId());
                    businessOpenWindowBackfills.forEach(businessOpenWindowBackfill -> {
                        // Afterwards only ROid rows keep a given path within one window; every
                        // other row with the same path gets path NULL. Example: window 9 with ROid
                        // at path "p" and ProductCode at "p" ends with ProductCode's path NULL and
                        // ROid's still "p".
                        if (!businessOpenWindowBackfill.getBackfillSchema().equals("ROid")) {
                            businessOpenWindowBackfill.setPath(null);
                            updatePathBusinessOpenWindowBackfillById(businessOpenWindowBackfill);
                        }
                    });
                }
            });
        }

        // Stale windows are only reported; nothing here deletes them or their backfill rows.
        if (!businessWindowIdList.isEmpty()) {
            log.error("需要删除的window_id： {}", businessWindowIdList);
        }

        // Logged on every run, even when the set is empty.
        log.error("抽取数据有问题： {}", idFailSet);
    }

    /**
     * Clears path on one backfill row found by its id, so the entity must come from a query that
     * selected id, as findByPathAndWindowId does. Returns the number of rows changed, which
     * publish ignores.
     */
    private int updatePathBusinessOpenWindowBackfillById(BusinessOpenWindowBackfill businessOpenWindowBackfill) {
        if (businessOpenWindowBackfill == null) {
            throw new IllegalArgumentException("ID不能为空");
        }

        String sql = "UPDATE business_openwindow_backfill\n" +
                "SET path = NULL\n" +
                "WHERE id = ?\n";

        return runJdbcTemplate.update(sql, businessOpenWindowBackfill.getId());
    }

    /**
     * Looks up a single window by class name and source version id. queryForObject maps the only
     * row; no row raises EmptyResultDataAccessException, turned into null so publish inserts
     * instead, while more than one row raises a different exception that is not caught. sort_id is
     * not selected, and publish reads only window_id from the result.
     */
    private BusinessOpenWindow queryBusinessOpenWindow(String className, Long productVersionId) {
        String sql = "select\n" +
                "    window_id,\n" +
                "    entity_code,\n" +
                "    job_code,\n" +
                "    window_api_id,\n" +
                "    path,\n" +
                "    schema,\n" +
                "    window_code,\n" +
                "    class_full_name,\n" +
                "    window_description,\n" +
                "    window_content,\n" +
                "    product_name,\n" +
                "    product_version,\n" +
                "    translate,\n" +
                "    schema_display_name,\n" +
                "    scl_product_version_id\n" +
                "FROM\n" +
                "    business_openwindow\n" +
                "where class_full_name = ? and scl_product_version_id = ?\n";

        try{
            return runJdbcTemplate.queryForObject(sql, (rs, rowNum) -> {
                BusinessOpenWindow entity = new BusinessOpenWindow();
                // getLong and getInt give 0 for SQL NULL, so numeric columns never come back as
                // null here.
                entity.setWindowId(rs.getLong("window_id"));
                entity.setEntityCode(rs.getString("entity_code"));
                entity.setJobCode(rs.getString("job_code"));
                entity.setWindowApiId(rs.getLong("window_api_id"));
                entity.setPath(rs.getString("path"));
                entity.setSchema(rs.getString("schema"));
                entity.setWindowCode(rs.getString("window_code"));
                entity.setClassFullName(rs.getString("class_full_name"));
                entity.setWindowDescription(rs.getString("window_description"));
                entity.setWindowContent(rs.getString("window_content"));
                entity.setProductName(rs.getString("product_name"));
                entity.setProductVersion(rs.getString("product_version"));
                entity.setTranslate(rs.getString("translate"));
                entity.setSchemaDisplayName(rs.getString("schema_display_name"));
                entity.setSclProductVersionId(rs.getLong("scl_product_version_id"));
                return entity;
            }, className, productVersionId);
        } catch (EmptyResultDataAccessException e) {
            return null;
        }
    }

    /**
     * Returns every window stored for the version; publish uses it to find windows absent from the
     * source. With no matching rows the result is an empty list.
     */
    private List<BusinessOpenWindow> queryBusinessOpenWindow(Long productVersionId) {
        String sql = "select\n" +
                "    window_id,\n" +
                "    entity_code,\n" +
                "    job_code,\n" +
                "    window_api_id,\n" +
                "    path,\n" +
                "    schema,\n" +
                "    window_code,\n" +
                "    class_full_name,\n" +
                "    window_description,\n" +
                "    window_content,\n" +
                "    product_name,\n" +
                "    product_version,\n" +
                "    translate,\n" +
                "    schema_display_name,\n" +
                "    sort_id,\n" +
                "    scl_product_version_id\n" +
                "FROM\n" +
                "    business_openwindow\n" +
                "where scl_product_version_id = ?\n";

        try{
            return runJdbcTemplate.query(sql, (rs, rowNum) -> {
                BusinessOpenWindow entity = new BusinessOpenWindow();
                entity.setWindowId(rs.getLong("window_id"));
                entity.setEntityCode(rs.getString("entity_code"));
                entity.setJobCode(rs.getString("job_code"));
                entity.setWindowApiId(rs.getLong("window_api_id"));
                entity.setPath(rs.getString("path"));
                entity.setSchema(rs.getString("schema"));
                entity.setWindowCode(rs.getString("window_code"));
                entity.setClassFullName(rs.getString("class_full_name"));
                entity.setWindowDescription(rs.getString("window_description"));
                entity.setWindowContent(rs.getString("window_content"));
                entity.setProductName(rs.getString("product_name"));
                entity.setProductVersion(rs.getString("product_version"));
                entity.setTranslate(rs.getString("translate"));
                entity.setSchemaDisplayName(rs.getString("schema_display_name"));
                entity.setSortId(rs.getInt("sort_id"));
                entity.setSclProductVersionId(rs.getLong("scl_product_version_id"));
                return entity;
            }, productVersionId);
        } catch (EmptyResultDataAccessException e) {
            return null;
        }
    }

    /**
     * 从scl_openwindow表获取开窗数据并转换为DTO对象
     *
     * @return 包含开窗信息的DTO对象列表
     */
    public List<SclOpenwindowDTO> getSclOpenWindow(Long productVersionId) {
        // entity_code and job_code come from correlated subqueries and are null when no linked
        // property, entity or job exists. The left joins keep windows whose version or product is
        // missing, with product_version and project_name then null. project_name is mapped into
        // productName by rowMapper.
        String sql = "SELECT\n" +
                "    o.id,\n" +
                "    o.job_id,\n" +
                "    o.entity_property_id,\n" +
                "    o.api_id,\n" +
                "    (select en.\"name\" from scl_entity_property p INNER JOIN scl_entity en on en.id = p.entity_id where p.id = o.entity_property_id ) entity_code,\n" +
                "    (select j.code from scl_job j where j.id = o.job_id) job_code,\n" +
                "    o.code,\n" +
                "    o.display_name,\n" +
                "    o.path,\n" +
                "    o.schema,\n" +
                "    o.content,\n" +
                "    o.description,\n" +
                "    o.create_time,\n" +
                "    o.create_by,\n" +
                "    o.create_name,\n" +
                "    o.modified_time,\n" +
                "    o.modified_by,\n" +
                "    o.modified_name,\n" +
                "    o.description_ai,\n" +
                "    o.class_full_name,\n" +
                "    o.translate,\n" +
                "    o.product_version_id,\n" +
                "    o.back_fill_fields,\n" +
                "    o.sort_id,\n" +
                "    v.version product_version,\n" +
                "    p.name project_name\n" +
                "FROM\n" +
                "    scl_openwindow o\n" +
                "    left join scl_product_version v on o.product_version_id = v.id\n" +
                "    left join scl_product p on v.product_id = p.id\n" +
                "    where o.product_version_id = ?\n" +
                ";\n";
        // Each row is turned into a DTO by the rowMapper field below.
        return sclJdbcTemplate.query(sql, rowMapper, productVersionId);
    }

    /**
     * 插入 BusinessOpenWindow 实体到数据库
     *
     * @param entity BusinessOpenWindow 实体
     */
    public void insertBusinessOpenWindow(BusinessOpenWindow entity) {
        // window_id is not listed, so the database generates it; the statement asks for generated
        // keys so the id can be read back.
        String sql = "INSERT INTO business_openwindow (\n" +
                "    entity_code,\n" +
                "    job_code,\n" +
                "    window_api_id,\n" +
                "    path,\n" +
                "    schema,\n" +
                "    window_code,\n" +
                "    class_full_name,\n" +
                "    window_description,\n" +
                "    window_content,\n" +
                "    product_name,\n" +
                "    product_version,\n" +
                "    translate,\n" +
                "    schema_display_name,\n" +
                "    sort_id,\n" +
                "    scl_product_version_id\n" +
                ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)\n";

        // 使用 KeyHolder 存储生成的 window_id
        KeyHolder keyHolder = new GeneratedKeyHolder();

        runJdbcTemplate.update(
                connection -> {
                    // RETURN_GENERATED_KEYS makes the driver return the inserted row's keys, which
                    // JdbcTemplate collects into keyHolder.
                    PreparedStatement ps = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
                    ps.setString(1, entity.getEntityCode());
                    ps.setString(2, entity.getJobCode());
                    ps.setObject(3, entity.getWindowApiId()); // 用 setObject 以便兼容 null
                    ps.setString(4, entity.getPath());
                    ps.setString(5, entity.getSchema());
                    ps.setString(6, entity.getWindowCode());
                    ps.setString(7, entity.getClassFullName());
                    ps.setString(8, entity.getWindowDescription());
                    ps.setString(9, entity.getWindowContent());
                    ps.setString(10, entity.getProductName());
                    ps.setString(11, entity.getProductVersion());
                    ps.setString(12, entity.getTranslate());
                    ps.setString(13, entity.getSchemaDisplayName());
                    ps.setInt(14, entity.getSortId());
                    ps.setLong(15, entity.getSclProductVersionId());
                    return ps;
                },
                keyHolder
        );

        // 获取生成的主键
        Map<String, Object> keyMap = keyHolder.getKeyList().get(0);
        // Only the first key row is read, since one row is inserted; the key is looked up by the
        // column name window_id and converted through Number, so any integer column type works.
        Long windowId = ((Number) keyMap.get("window_id")).longValue();

        // 设置生成的 ID 到 entity 中
        entity.setWindowId(windowId);
    }

    /**
     * 根据windowId更新BusinessOpenWindow实体可变属性
     *
     * @param entity 要更新的实体对象，必须包含windowId作为唯一标识
     */
    public void updateBusinessOpenWindow(BusinessOpenWindow entity) {
        // Overwrites every column except window_id with the entity's values, nulls included, so
        // fields empty in the source row are cleared here too.
        String sql = "UPDATE business_openwindow\n" +
                "SET\n" +
                "    entity_code = ?,\n" +
                "    job_code = ?,\n" +
                "    window_api_id = ?,\n" +
                "    path = ?,\n" +
                "    schema = ?,\n" +
                "    window_code = ?,\n" +
                "    class_full_name = ?,\n" +
                "    window_description = ?,\n" +
                "    window_content = ?,\n" +
                "    product_name = ?,\n" +
                "    product_version = ?,\n" +
                "    translate = ?,\n" +
                "    schema_display_name = ?,\n" +
                "    sort_id = ?,\n" +
                "    scl_product_version_id = ?\n" +
                "WHERE window_id = ?\n";

        // Arguments follow the SET order, with window_id last for the WHERE clause.
        int rowsUpdated = runJdbcTemplate.update(sql,
                entity.getEntityCode(),
                entity.getJobCode(),
                entity.getWindowApiId(),
                entity.getPath(),
                entity.getSchema(),
                entity.getWindowCode(),
                entity.getClassFullName(),
                entity.getWindowDescription(),
                entity.getWindowContent(),
                entity.getProductName(),
                entity.getProductVersion(),
                entity.getTranslate(),
                entity.getSchemaDisplayName(),
                entity.getSortId(),
                entity.getSclProductVersionId(),
                entity.getWindowId()
        );

        // Zero rows means no row has this window_id; the exception propagates out of publish and
        // stops the remaining windows.
        if (rowsUpdated == 0) {
            throw new IllegalArgumentException("更新失败，未找到 window_id=" + entity.getWindowId());
        }
    }

    /**
     * 批量插入 BusinessOpenWindowBackfill 实体到数据库，使用相同的 SQL 语句
     *
     * @param entities 要插入的实体列表
     */
    public void batchInsert(Collection<BusinessOpenWindowBackfill> entities) {
        // id is not listed, so the database assigns it, as it does for business_openwindow.
        String sql = "INSERT INTO business_openwindow_backfill (\n" +
                "    entity_code,\n" +
                "    job_code,\n" +
                "    path,\n" +
                "    backfill_schema,\n" +
                "    product_name,\n" +
                "    product_version,\n" +
                "    window_id\n" +
                ") VALUES (?, ?, ?, ?, ?, ?, ?)\n";

        // The batch size equals the collection size, so every entity goes in one batch; entities
        // are bound by the setter lambda in the collection's iteration order.
        runJdbcTemplate.batchUpdate(
                sql,
                entities,
                entities.size(),
                (PreparedStatement ps, BusinessOpenWindowBackfill entity) -> {
                    // 将实体属性设置到预编译语句参数中
                    ps.setString(1, entity.getEntityCode());
                    ps.setString(2, entity.getJobCode());
                    ps.setString(3, entity.getPath());
                    ps.setString(4, entity.getBackfillSchema());
                    ps.setString(5, entity.getProductName());
                    ps.setString(6, entity.getProductVersion());
                    // setLong takes a primitive, so a window id is required; publish always sets
                    // it from the upserted window.
                    ps.setLong(7, entity.getWindowId());
                }
        );
    }

    /**
     * 根据 backfill_schema 和 windowIds 查询 BusinessOpenWindowBackfill 实体列表
     *
     * @param backfillSchema  条件 - backfillSchema 精确匹配
     * @param windowIds       条件 - windowIds 范围查询（IN）
     * @return 查询结果列表
     */
    public List<BusinessOpenWindowBackfill> findBySchemaAndWindowIds(String backfillSchema, Collection<Long> windowIds) {
        // A blank schema is rejected because backfill_schema = ? is always part of the query.
        if (backfillSchema == null || backfillSchema.trim().isEmpty()) {
            throw new IllegalArgumentException("backfillSchema不能为空");
        }
        // Returning early also keeps the IN list from being empty, which SQL does not allow.
        if (windowIds == null || windowIds.isEmpty()) {
            // windowIds 为空时直接返回空列表
            return Collections.emptyList();
        }

        // 构建 SQL 语句
        StringBuilder sql = new StringBuilder("SELECT\n" +
                "    entity_code,\n" +
                "    job_code,\n" +
                "    path,\n" +
                "    backfill_schema,\n" +
                "    product_name,\n" +
                "    product_version,\n" +
                "    window_id\n" +
                "FROM business_openwindow_backfill\n" +
                "WHERE backfill_schema = ?\n");

        // 如果查询 windowIds，添加范围查询条件（IN）
        if (windowIds != null && !windowIds.isEmpty()) {
            sql.append(" AND window_id IN (");
            // One placeholder per id: three ids give "window_id IN (?,?,?)".
            sql.append(String.join(",", Collections.nCopies(windowIds.size(), "?"))); // 占位符拼接
            sql.append(")");
        }

        // 参数列表
        List<Object> params = new ArrayList<>();
        // Parameters are added in placeholder order: the schema first, then the ids in the
        // collection's iteration order.
        params.add(backfillSchema);
        params.addAll(windowIds);

        // 执行查询
        return runJdbcTemplate.query(sql.toString(), (rs, rowNum) -> {
            // id is not selected, so rows from this query cannot be passed to
            // updatePathBusinessOpenWindowBackfillById.
            BusinessOpenWindowBackfill entity = new BusinessOpenWindowBackfill();
            entity.setEntityCode(rs.getString("entity_code"));
            entity.setJobCode(rs.getString("job_code"));
            entity.setPath(rs.getString("path"));
            entity.setBackfillSchema(rs.getString("backfill_schema"));
            entity.setProductName(rs.getString("product_name"));
            entity.setProductVersion(rs.getString("product_version"));
            entity.setWindowId(rs.getLong("window_id"));
            return entity;
        }, params.toArray());
    }

    /**
     * 根据 path 和 windowId 查询 BusinessOpenWindowBackfill 实体列表
     *
     * @param path       条件 - path 精确匹配
     * @param windowId    条件 - windowId 精确匹配
     * @return 查询结果列表
     */
    public List<BusinessOpenWindowBackfill> findByPathAndWindowId(String path, Long windowId) {
        // path = ? never matches a null path, so the query is skipped and an empty list returned.
        if (path == null || windowId == null) {
            return Collections.emptyList();
        }
        // 构建 SQL 语句
        String sql = "SELECT\n" +
                "    id,\n" +
                "    entity_code,\n" +
                "    job_code,\n" +
                "    path,\n" +
                "    backfill_schema,\n" +
                "    product_name,\n" +
                "    product_version,\n" +
                "    window_id\n" +
                "FROM business_openwindow_backfill\n" +
                "WHERE path = ? AND window_id = ?\n";

        // 执行查询
        return runJdbcTemplate.query(sql, (rs, rowNum) -> {
            BusinessOpenWindowBackfill entity = new BusinessOpenWindowBackfill();
            // id is selected here because publish updates these rows by id.
            entity.setId(rs.getLong("id"));
            entity.setEntityCode(rs.getString("entity_code"));
            entity.setJobCode(rs.getString("job_code"));
            entity.setPath(rs.getString("path"));
            entity.setBackfillSchema(rs.getString("backfill_schema"));
            entity.setProductName(rs.getString("product_name"));
            entity.setProductVersion(rs.getString("product_version"));
            entity.setWindowId(rs.getLong("window_id"));
            return entity;
        }, path, windowId);
    }

    /**
     * 根据 windowId 删除 business_openwindow_backfill 表中的记录
     *
     * @param windowId 要删除的记录的 window_id
     * @return 删除的记录数
     */
    public int deleteBusinessOpenwindowBackfillByWindowId(Long windowId) {
        // Removes every backfill row of one window; publish calls it before inserting the rebuilt
        // set, so the rows are replaced, not merged. Returns the number deleted, which publish
        // ignores.
        String sql = "DELETE FROM business_openwindow_backfill WHERE window_id = ?";
        return runJdbcTemplate.update(sql, windowId);
    }

    // 使用RowMapper将ResultSet行映射到DTO对象
    RowMapper<SclOpenwindowDTO> rowMapper = (rs, rowNum) -> {
        // Maps one scl_openwindow row; columns are read by the names and aliases in
        // getSclOpenWindow's SELECT, so renaming an alias there means changing it here too.
        SclOpenwindowDTO dto = new SclOpenwindowDTO();
        // getLong and getInt return 0 for SQL NULL, so an id column with no value becomes 0 rather
        // than null.
        dto.setId(rs.getLong("id"));
        dto.setJobId(rs.getLong("job_id"));
        dto.setEntityPropertyId(rs.getLong("entity_property_id"));
        dto.setApiId(rs.getLong("api_id"));
        dto.setEntityCode(rs.getString("entity_code"));
        dto.setJobCode(rs.getString("job_code"));
        dto.setCode(rs.getString("code"));
        dto.setDisplayName(rs.getString("display_name"));
        dto.setPath(rs.getString("path"));
        dto.setSchema(rs.getString("schema"));
        dto.setContent(rs.getString("content"));
        dto.setDescription(rs.getString("description"));
        // 安全处理时间戳，避免空指针异常
        Timestamp createTimeStamp = rs.getTimestamp("create_time");
        // getTimestamp returns null for SQL NULL, so the check keeps toLocalDateTime from being
        // called on null.
        dto.setCreateTime(createTimeStamp != null ? createTimeStamp.toLocalDateTime() : null);
        dto.setCreateBy(rs.getString("create_by"));
        dto.setCreateName(rs.getString("create_name"));
        // 安全处理时间戳，避免空指针异常
        Timestamp modifiedTimeStamp = rs.getTimestamp("modified_time");
        dto.setModifiedTime(modifiedTimeStamp != null ? modifiedTimeStamp.toLocalDateTime() : null);
        dto.setModifiedBy(rs.getString("modified_by"));
        dto.setModifiedName(rs.getString("modified_name"));
        dto.setDescriptionAi(rs.getString("description_ai"));
        dto.setClassFullName(rs.getString("class_full_name"));
        dto.setTranslate(rs.getString("translate"));
        dto.setProductVersionId(rs.getLong("product_version_id"));
        dto.setSortId(rs.getInt("sort_id"));
        dto.setBackFillFields(rs.getString("back_fill_fields"));
        dto.setProductVersion(rs.getString("product_version"));
        // The SQL names the product name column project_name; it lands in productName, which
        // publish copies into both window and backfill rows.
        dto.setProductName(rs.getString("project_name"));
        return dto;
    };
}
