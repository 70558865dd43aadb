/*
 * MyBatis-Plus mapper for VectorStoreSql rows, adding an Integer-returning existence check by
 * entity code.
 */
package com.drarenor.aiready.graph.rag.db.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.drarenor.aiready.graph.rag.db.bo.VectorStoreSql;

import org.apache.ibatis.annotations.Param;

public interface VectorStoreSqlMapper extends BaseMapper<VectorStoreSql> {
    Integer existEntity(@Param("entityCode") String entityCode);
}
