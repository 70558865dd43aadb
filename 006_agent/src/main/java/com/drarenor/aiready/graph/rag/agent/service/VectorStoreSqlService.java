/*
 * Reports whether the vector store mapper counts any rows for an entity code, treating any
 * positive count as existing.
 */
package com.drarenor.aiready.graph.rag.agent.service;

import com.drarenor.aiready.graph.rag.db.mapper.VectorStoreSqlMapper;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class VectorStoreSqlService {

    @Autowired
    private VectorStoreSqlMapper vectorStoreSqlMapper;

    public boolean existEntity(String entityCode) {
        Integer count = vectorStoreSqlMapper.existEntity(entityCode);
        return count > 0;
    }
}
