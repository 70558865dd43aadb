/*
 * MyBatis-Plus mapper for ModuleEntity rows: BaseMapper CRUD plus lookups by one entity code or a
 * list of codes, two full listings, and a term update.
 */
package com.drarenor.aiready.graph.rag.db.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.drarenor.aiready.graph.rag.db.bo.ModuleEntity;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface ModuleEntityMapper extends BaseMapper<ModuleEntity> {
    List<ModuleEntity> findEntitysByCode(@Param("entityCodeList") List<String> entityCodeList);

    List<ModuleEntity> findAllEntity();

    List<ModuleEntity> findAllEntityWithCase();

    void updateTerm(ModuleEntity entity);

    ModuleEntity getEntityByCode(@Param("entityCode") String entityCode);
}
