/*
 * MyBatis-Plus mapper for Module rows, adding a list query by domain code and a single-row query
 * by module code.
 */
package com.drarenor.aiready.graph.rag.db.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.drarenor.aiready.graph.rag.db.bo.Module;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface ModuleMapper extends BaseMapper<Module> {
    List<Module> getModulesByDomainCode(@Param("domainCode") String domainCode);

    Module getModuleByCode(@Param("moduleCode") String moduleCode);
}
