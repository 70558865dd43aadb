/*
 * Reads table records of the configured product version, mapping columns onto TableEntity by name
 * through BeanPropertyRowMapper, which matches snake_case columns to camelCase properties. The
 * JdbcTemplate comes from BaseDbService in the post-construct step, so it must run before either
 * query.
 */
package com.drarenor.aiready.graph.rag.management.baseDb.service;

import com.drarenor.aiready.graph.rag.management.baseDb.entity.TableEntity;

import jakarta.annotation.PostConstruct;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public class TableService {

    /**
     * Version filter from the e10.product_version_id property, concatenated into both queries.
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
        log.info("initJdbcTemplate(baseDb)");
        // findAllTable and findAllSubTable read this field, so they depend on this step having
        // run.
        this.jdbcTemplate = baseDbService.getJdbcTemplate();

    }

    public List<TableEntity> findAllTable(){
        // 定义SQL语句
        String sql = "select * from scl_table where product_version_id = " + product_version_id ;
        // 执行查询并自动映射
        return jdbcTemplate.query(sql, new BeanPropertyRowMapper<>(TableEntity.class));
    }

    /**
     * Keeps only rows whose parent_id differs from 0, i.e. tables that have a parent; rows with a
     * NULL parent_id also drop out, because SQL's != against NULL is not true.
     */
    public List<TableEntity> findAllSubTable(){
        // 定义SQL语句
        String sql = "select * from scl_table where product_version_id = " + product_version_id + " and parent_id != 0";
        // 执行查询并自动映射
        return jdbcTemplate.query(sql, new BeanPropertyRowMapper<>(TableEntity.class));
    }

}
