/*
 * Reads open-window backfill rows through MyBatis-Plus. It inherits the generic CRUD of BaseMapper
 * and adds one annotated query that reaches a job's backfill rows by way of the window they point
 * to.
 */
package com.drarenor.aiready.assistant.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.drarenor.aiready.assistant.graph.entity.BusinessOpenwindowBackfillPO;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Select;

@Mapper
public interface BusinessOpenWindowBackfillMapper extends BaseMapper<BusinessOpenwindowBackfillPO> {


    /**
     * Only backfill rows whose joined window matches the given product, version and job come back,
     * because the filter is on win columns. They arrive in the window's sort_id order, lowest
     * first.
     */
    @Select("select  backfill.* " +
            " from business_openwindow_backfill backfill  " +
            " left join business_openwindow win on win.window_id = backfill.window_id " +
            " where 1=1  " +
            "  and win.product_name =  #{product} " +
            " and win.product_version = #{version} " +
            "  and win.job_code = #{jobCode} order by win.sort_id asc")
   List<BusinessOpenwindowBackfillPO> getOpenwinsByJobCode(String product, String version, String jobCode);
}
