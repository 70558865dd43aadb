/*
 * Hands out the JdbcTemplate bean qualified graphpgSqlJdbcTemplate, so other management code runs
 * SQL on that database through one shared bean.
 */
package com.drarenor.aiready.graph.rag.management.baseDb.service;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * 基础元数据库（scl_table, scl_table_field）的 JdbcTemplate
 */
@Service
public class BaseDbService {

    /**
     * The tests inject both graphpgSqlJdbcTemplate and graphE10SqlServerJdbcTemplate, so this
     * qualifier is what selects this template.
     */
    @Autowired
    @Qualifier("graphpgSqlJdbcTemplate")
    private JdbcTemplate jdbcTemplate;

    public JdbcTemplate getJdbcTemplate() {
        return jdbcTemplate;
    }
}
