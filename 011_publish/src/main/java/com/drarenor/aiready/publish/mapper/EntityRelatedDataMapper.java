/*
 * MyBatis-Plus mapper giving generic CRUD access to EntityRelatedData rows, no custom queries.
 */
package com.drarenor.aiready.publish.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.drarenor.aiready.publish.entity.EntityRelatedData;

public interface EntityRelatedDataMapper extends BaseMapper<EntityRelatedData> {

}
