/*
 * Looks up the stored foreign-key SQL text for a table in t_table_fk through the JDBC template
 * qualified as graphpgSqlJdbcTemplate, returning sql_str from the first row the query gives back.
 */
package com.drarenor.aiready.graph.rag.management.mapper;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

/**
 * 外键Dao
 */
@Component
public class FkDao 
{
    
    @Autowired
    @Qualifier("graphpgSqlJdbcTemplate")
    private JdbcTemplate jdbcTemplate;

    public String getFkSql(String tableName)
    {
        String sql = "select sql_str from t_table_fk ttf where table_name=?";
        List<String> fkSql = jdbcTemplate.query(sql, (rs, rowNum) -> rs.getString("sql_str"), tableName);
        if(fkSql.size()>0){
            return fkSql.get(0);
        }
        // A table with no row yields an empty string rather than null, so callers need no null
        // check.
        return "";
    } 

}
