/*
 * Reads and writes question-answer rows in t_validate_sql, mapping columns onto QA with
 * BeanPropertyRowMapper, which matches column names to QA property names. Rows can be listed in
 * full or only those flagged error = true, and can be updated either in all editable columns or in
 * column a alone.
 */
package com.drarenor.aiready.graph.rag.management.mapper;

import com.drarenor.aiready.graph.rag.management.entity.QA;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

/**
 * 问答对Dao
 */
@Component
public class QADao 
{
    
    @Autowired
    @Qualifier("graphpgSqlJdbcTemplate")
    private JdbcTemplate jdbcTemplate;

    public List<QA> findAll()
    {
        String sql = "select * from t_validate_sql";
        return jdbcTemplate.query(sql, new BeanPropertyRowMapper<>(QA.class));
    }


    public List<QA> findErrorQA()
    {
        String sql = "select * from t_validate_sql where error = true";
        return jdbcTemplate.query(sql, new BeanPropertyRowMapper<>(QA.class));
    }


    public void update(QA qa)
    {
        // Every listed column is overwritten, so a null field on qa becomes NULL in the row; the
        // row is picked by id.
        String sql = "update t_validate_sql set  a =?, q = ?, error = ?, data = ? where id = ?";
        jdbcTemplate.update(sql, qa.getA(), qa.getQ(),qa.getError(),qa.getData(),qa.getId());
    }

    public void updateSql(QA qa)
    {
        // Only column a changes; q, error and data keep their stored values.
        String sql = "update t_validate_sql set a = ? where id = ?";
        jdbcTemplate.update(sql, qa.getA(), qa.getId());
    }
}
