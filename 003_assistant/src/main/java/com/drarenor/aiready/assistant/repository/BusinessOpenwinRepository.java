/*
 * Reads open-window backfill rows for one product, version and job code through the JdbcTemplate
 * named pgSqlJdbcTemplate. BeanPropertyRowMapper maps each row onto BusinessOpenwindowBackfillPO
 * by matching column names to bean properties.
 */
package com.drarenor.aiready.assistant.repository;

import com.drarenor.aiready.assistant.graph.entity.BusinessOpenwindowBackfillPO;

import jakarta.annotation.Resource;

import java.util.ArrayList;
import java.util.List;

import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class BusinessOpenwinRepository {

    @Resource(name = "pgSqlJdbcTemplate")
    private JdbcTemplate jdbcTemplate;


    public List<BusinessOpenwindowBackfillPO> getOpenwinsByJobCode(String product,String version,String jobCode){
        // The join is a left join, but the where clause filters on win columns, so backfill rows
        // with no matching window are left out. Rows come back in ascending window sort_id.
        String sql = " select  backfill.* "+
                " from business_openwindow_backfill backfill "+
                "    left join business_openwindow win on win.window_id = backfill.window_id "+
                "   where 1=1 "+
                "   and win.product_name = ? "+
                "   and win.product_version = ? "+
                "   and win.job_code = ? order by win.sort_id asc ";

        try {
            return jdbcTemplate.query(sql,new BeanPropertyRowMapper<>(BusinessOpenwindowBackfillPO.class),product,version,jobCode);
        }catch (EmptyResultDataAccessException e){
            return new ArrayList<>();
        }
    }


}
