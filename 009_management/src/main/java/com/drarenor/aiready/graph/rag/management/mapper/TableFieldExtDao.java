/*
 * Stores per-field extension content in t_table_field_ext, keyed by the pair of table name and
 * field name. Callers can insert a row, change the content and need_remove flag of an existing
 * pair, fetch one pair, or fetch every row of a table; reads map columns onto TableFieldExt by
 * matching names.
 */
package com.drarenor.aiready.graph.rag.management.mapper;

import com.drarenor.aiready.graph.rag.management.entity.TableFieldExt;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

/**
 * 表字段扩展内容 Dao
 */
@Component
public class TableFieldExtDao 
{
    
    @Autowired
    @Qualifier("graphpgSqlJdbcTemplate")
    private JdbcTemplate jdbcTemplate;

    public int insert(TableFieldExt tableFieldExt)
    {
        String sql = "insert into t_table_field_ext(table_name,field_name,content,need_remove) values(?,?,?,?)";
        return jdbcTemplate.update(sql,tableFieldExt.getTableName(),tableFieldExt.getFieldName(),tableFieldExt.getContent(),
            tableFieldExt.isNeedRemove());
    }

    public int update(TableFieldExt tableFieldExt)
    {
        // Returns the affected-row count; 0 means no row had this table and field name, and no row
        // is created in that case.
        String sql = "update t_table_field_ext set content = ?, need_remove = ? where table_name = ? and field_name = ?";
        return jdbcTemplate.update(sql,tableFieldExt.getContent(),tableFieldExt.isNeedRemove(),tableFieldExt.getTableName(),tableFieldExt.getFieldName());
    }

    public TableFieldExt getTableFieldExt(String tableName, String fieldName)
    {
        String sql = "select * from t_table_field_ext where table_name = ? and field_name = ?";
        List<TableFieldExt> tableFieldExts = jdbcTemplate.query(sql, new BeanPropertyRowMapper<>(TableFieldExt.class),tableName,fieldName);
        // Null when the pair has no row; if several rows share the pair, only the first one
        // returned is kept.
        return tableFieldExts.isEmpty()?null:tableFieldExts.get(0);
    }

    public List<TableFieldExt> getTableFieldExts(String tableName)
    {
        String sql = "select * from t_table_field_ext where table_name = ?";
        return jdbcTemplate.query(sql, new BeanPropertyRowMapper<>(TableFieldExt.class),tableName);
    }
}
