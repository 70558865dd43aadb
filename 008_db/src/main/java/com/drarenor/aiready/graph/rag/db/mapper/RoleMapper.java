/*
 * MyBatis-Plus mapper for Role rows, adding one listing query to BaseMapper's CRUD.
 */
package com.drarenor.aiready.graph.rag.db.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.drarenor.aiready.graph.rag.db.bo.Role;

import java.util.List;

public interface RoleMapper extends BaseMapper<Role> {
    List<Role> findAll();
}
