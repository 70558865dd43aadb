/*
 * MyBatis-Plus mapper giving generic CRUD access to TableMeta rows.
 */
package com.drarenor.aiready.publish.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.drarenor.aiready.publish.entity.TableMeta;

public interface TableMetaMapper extends BaseMapper<TableMeta> {

}
