/*
 * MyBatis-Plus mapper for Domain rows, adding one listing query to BaseMapper's CRUD.
 */
package com.drarenor.aiready.graph.rag.db.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.drarenor.aiready.graph.rag.db.bo.Domain;

import java.util.List;

public interface DomainMapper extends BaseMapper<Domain> {
    List<Domain> findAll();
}
