/*
 * Reads business-object rows from scl_table for the configured product version. Like
 * TableFieldService, it takes its JdbcTemplate from BaseDbService in a post-construct step, so
 * queries only work after that step has run.
 */
package com.drarenor.aiready.graph.rag.baseDb.service;

import com.drarenor.aiready.graph.rag.baseDb.entity.TableEntity;

import jakarta.annotation.PostConstruct;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * scl_table表，业务对象
 */
@Service
public class TableService {

    @Value("${e10.product_version_id}")
    private int product_version_id;

    @Autowired
    BaseDbService baseDbService;

    @Qualifier("graphPgSqlJdbcTemplate")
    private JdbcTemplate jdbcTemplate;

    @PostConstruct
    public void initJdbcTemplate() {
        System.out.println("initJdbcTemplate(baseDb)");
        jdbcTemplate = baseDbService.getJdbcTemplate();
    }

    /**
     * 获取业务对象信息
     */
    public List<TableEntity> findAllTable() {
        String sql = "select * from scl_table where product_version_id = " + product_version_id;
        // BeanPropertyRowMapper matches columns to TableEntity properties by name, turning
        // underscored column names into camel-case properties. A column with no matching property
        // is skipped.
        return jdbcTemplate.query(sql,new BeanPropertyRowMapper<TableEntity>(TableEntity.class));
    }

    /**
     * 获取子表信息
     */
    public List<TableEntity> findAllSubTable() {
        // parent_id != 0 keeps only rows that hang under a parent table, that is, sub-tables. Rows
        // whose parent_id is NULL are dropped as well, because the comparison is not true for
        // them.
        String sql = "select * from scl_table where product_version_id = " + product_version_id + " and parent_id != 0";
        return jdbcTemplate.query(sql,new BeanPropertyRowMapper<TableEntity>(TableEntity.class));
    }
}
