/*
 * MyBatis-Plus mapper for TableMeta rows: lookups by name or id, insert, two update forms, a bulk
 * clean, and a String-returning getDbMeta.
 */
package com.drarenor.aiready.graph.rag.db.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.drarenor.aiready.graph.rag.db.bo.TableMeta;

import org.apache.ibatis.annotations.Param;

public interface TableMetaMapper extends BaseMapper<TableMeta> {
    public TableMeta getTableMetaByName(@Param("name") String name);
    public String getDbMeta();

    @Override
    public int insert(TableMeta entity);

    public TableMeta getTableMetaById(@Param("id") long id);

    int updateMetaStrById(@Param("id") long id, @Param("metastr") String metastr, @Param("subTables") String subTables);

    /**
     * A single-argument overload that sits beside BaseMapper's inherited update methods.
     */
    int update(TableMeta entity);

    void clean();
}
