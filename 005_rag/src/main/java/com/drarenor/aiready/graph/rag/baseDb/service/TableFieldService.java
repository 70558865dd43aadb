/*
 * Reads field metadata rows from scl_table_field for the configured product version and maps them
 * with TableFieldRowMapper. The JdbcTemplate is not injected directly. Instead, initJdbcTemplate
 * copies it from BaseDbService after Spring has injected that service, so both queries depend on
 * that post-construct step having run.
 */
package com.drarenor.aiready.graph.rag.baseDb.service;

import com.drarenor.aiready.graph.rag.baseDb.entity.TableFieldEntity;
import com.drarenor.aiready.graph.rag.baseDb.rowMapper.TableFieldRowMapper;

import jakarta.annotation.PostConstruct;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

@Service
public class TableFieldService {
    /**
     * This value is bound once from configuration. Being an int, it is spliced into both queries
     * as plain digits.
     */
    @Value("${e10.product_version_id}")
    private int product_version_id;

    @Autowired
    BaseDbService baseDbService;

    @Qualifier("graphPgSqlJdbcTemplate")
    private JdbcTemplate jdbcTemplate;

    @PostConstruct
    public void initJdbcTemplate() {
        System.out.println("initJdbcTemplate(TableFieldService)");
        jdbcTemplate = baseDbService.getJdbcTemplate();
    }

    /**
     * 获取业务对象字段信息
     */
    public List<TableFieldEntity> findAllTableField() {
        String sql = "select * from scl_table_field where product_version_id = " + product_version_id;
        return jdbcTemplate.query(sql,new TableFieldRowMapper());
    }

    /**
     * 获取外键字段信息
     */
    public List<TableFieldEntity> findAllFkField() {
        // Keeps only fields that point at another field, that is, the foreign-key links.
        String sql = "select * from scl_table_field where product_version_id = " + product_version_id + " and  relation_field_id is not null";
        return jdbcTemplate.query(sql,new TableFieldRowMapper());
    }
}
