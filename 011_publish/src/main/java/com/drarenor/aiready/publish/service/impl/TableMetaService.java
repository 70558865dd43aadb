/*
 * Spring service exposing MyBatis-Plus generic CRUD and batch operations for TableMeta through its
 * mapper.
 */
package com.drarenor.aiready.publish.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.drarenor.aiready.publish.entity.TableMeta;
import com.drarenor.aiready.publish.mapper.TableMetaMapper;

import org.springframework.stereotype.Service;

@Service
public class TableMetaService extends ServiceImpl<TableMetaMapper, TableMeta> {

}
