/*
 * Runs caller-supplied SQL text against the data source named e10 and returns each result row as a
 * map from column name to value.
 */
package com.drarenor.aiready.graph.rag.mcp.service;

import com.baomidou.dynamic.datasource.annotation.DS;
import com.drarenor.aiready.graph.rag.mcp.mapper.DynamicBaseMapper;

import jakarta.annotation.Resource;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@DS("e10")
public class E10DbService {

    @Resource
    private DynamicBaseMapper dynamicBaseMapper;

    /**
     * 动态SQL查询
     * @param sql 动态SQL语句
     * @return 查询结果
     */
    @Transactional(readOnly = true)
    public List<Map<String, Object>> query(String sql) {
        // The whole string becomes the statement, because the mapper inserts it through ${sql}
        // rather than binding it as a parameter.
        return dynamicBaseMapper.executeDynamicQuery(sql);
    }

}
