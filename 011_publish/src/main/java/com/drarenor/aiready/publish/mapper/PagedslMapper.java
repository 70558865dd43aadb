/*
 * MyBatis-Plus mapper giving generic CRUD access to Pagedsl rows.
 */
package com.drarenor.aiready.publish.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.drarenor.aiready.publish.entity.Pagedsl;

public interface PagedslMapper extends BaseMapper<Pagedsl> {

}
