package com.drarenor.aiready.graph.rag.agent.service;

import com.alibaba.cloud.ai.graph.CompileConfig;
import com.alibaba.cloud.ai.graph.RunnableConfig;
import com.alibaba.cloud.ai.graph.StateGraph;

import java.util.Map;
import java.util.UUID;

import lombok.SneakyThrows;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * 通过查询方案图（graphqueryCaseGraph）回答E10问题，模块取E10ServiceV2当前的模块
 */
@Service
public class E10Service {

    @Autowired
    @Qualifier("graphqueryCaseGraph")
    StateGraph stateGraph;

    @Autowired
    E10ServiceV2 e10ServiceV2;

    @SneakyThrows
    public String queryFormGraphRag(String query) {
        Map<String, Object> params = Map.of("input", query, "chatid", UUID.randomUUID().toString(), "moduleCode", e10ServiceV2.getCurrentModuleCode());
        return stateGraph.compile(CompileConfig.builder().recursionLimit(100).build())
                .invoke(params, RunnableConfig.builder().build()).get().value("result", String.class).orElse("");
    }
}
