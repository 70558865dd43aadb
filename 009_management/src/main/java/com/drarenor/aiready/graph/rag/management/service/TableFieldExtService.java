/*
 * Turns a table's extension rows from TableFieldExtDao into a map keyed by field name, so callers
 * can look up one field's extension content directly.
 */
package com.drarenor.aiready.graph.rag.management.service;

import com.drarenor.aiready.graph.rag.management.entity.TableFieldExt;
import com.drarenor.aiready.graph.rag.management.mapper.TableFieldExtDao;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 表字段扩展内容 服务
 */
@Service
public class TableFieldExtService 
{

    @Autowired
    private TableFieldExtDao tableFieldExtDao;

    public Map<String, TableFieldExt> getTableFieldExts(String tableName)
    {
        Map<String, TableFieldExt> tableFieldExtMap = new HashMap<>();

        List<TableFieldExt> tableFieldExts = tableFieldExtDao.getTableFieldExts(tableName);
        for (TableFieldExt tableFieldExt : tableFieldExts) 
        {
            // If two rows share a field name, the later one replaces the earlier; a table with no
            // rows gives an empty map, never null.
            tableFieldExtMap.put(tableFieldExt.getFieldName(), tableFieldExt);
        }

        return tableFieldExtMap;
    }

}
