/*
 * Thin wrapper that passes history records to HistoryMapper. insert and updateDataSize are
 * package-private, so only services in this package, such as E10ServiceV2, write or resize rows.
 */
package com.drarenor.aiready.graph.rag.agent.service;

import com.drarenor.aiready.graph.rag.db.bo.History;
import com.drarenor.aiready.graph.rag.db.mapper.HistoryMapper;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class HistoryService {

    @Autowired
    private HistoryMapper historyMapper;

    public List<History> findAll() {
        return historyMapper.findAll();
    }

    int insert(History history) {
        return historyMapper.insert(history);
    }

    void updateDataSize(Long id, Integer dataSize) {
        historyMapper.updateDataSize(id, dataSize);
    }

    public void increaseUsed(Long id) {
        historyMapper.increaseUsed(id);
    }

}
