/*
 * MyBatis-Plus mapper for History rows: it re-declares insert, lists all rows, and offers two void
 * updates addressed by row id.
 */
package com.drarenor.aiready.graph.rag.db.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.drarenor.aiready.graph.rag.db.bo.History;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface HistoryMapper extends BaseMapper<History> {
    @Override
    int insert(History history);

    List<History> findAll();

    void increaseUsed(@Param("id") Long id);

    void updateDataSize(@Param("id") Long id, @Param("dataSize") Integer dataSize);
}
