/*
 * MyBatis-Plus mapper giving generic CRUD access to EntityRelatedVariable rows, with no custom
 * queries.
 */
package com.drarenor.aiready.publish.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.drarenor.aiready.publish.entity.EntityRelatedVariable;

public interface EntityRelatedVariableMapper extends BaseMapper<EntityRelatedVariable> {

}
