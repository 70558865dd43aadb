/*
 * Reads table-field records for the configured product version and returns them as
 * TableFieldEntity lists built by TableFieldRowMapper. The JdbcTemplate is taken from
 * BaseDbService once after injection, so both query methods rely on initJdbcTemplate having run
 * first.
 */
package com.drarenor.aiready.graph.rag.management.baseDb.service;

import com.drarenor.aiready.graph.rag.management.baseDb.entity.TableFieldEntity;
import com.drarenor.aiready.graph.rag.management.baseDb.rowMapper.TableFieldRowMapper;

import jakarta.annotation.PostConstruct;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public class TableFieldService {
    /**
     * Product version filter, read from the e10.product_version_id property and concatenated into
     * every query of this class.
     */
    @Value("${e10.product_version_id}")
    private int product_version_id;

    @Autowired
    BaseDbService baseDbService;

    @Qualifier("graphpgSqlJdbcTemplate")
    private JdbcTemplate jdbcTemplate;
    /**
     * 初始化jdbc模板
     */
    @PostConstruct
    public void initJdbcTemplate() {
        log.info("initJdbcTemplate(TableFieldService)");
        // Overwrites the field with BaseDbService's template; every query below goes through it.
        this.jdbcTemplate = baseDbService.getJdbcTemplate();

    }
    public List<TableFieldEntity> findAllTableField(){
        // 定义SQL语句
        String sql = "select * from scl_table_field where product_version_id = " + product_version_id ;
        // 执行查询并映射结果
        return jdbcTemplate.query(sql, new TableFieldRowMapper());
    }

    /**
     * Same version filter plus relation_field_id is not null, so only fields that point at another
     * field are returned; since NULL would map to 0, rows here carry their stored relation id.
     */
    public List<TableFieldEntity> findAllFkField(){
        // 定义SQL语句
        String sql = "select * from scl_table_field where product_version_id = " + product_version_id +" and  relation_field_id is not null";
        // 执行查询并映射结果
        return jdbcTemplate.query(sql, new TableFieldRowMapper());
    }
}
