/*
 * Answers one question by running the injected graph once and returning the text under result in
 * its final state. Each call compiles the graph afresh with a recursion limit of 100, builds the
 * inputs with a new random chat id, so calls share no chat memory, and the module code read from
 * E10ServiceV2, then blocks the caller until the run on the executor finishes.
 */
package com.drarenor.aiready.graph.rag.agent.service;

import com.alibaba.cloud.ai.graph.CompileConfig;
import com.alibaba.cloud.ai.graph.RunnableConfig;
import com.alibaba.cloud.ai.graph.StateGraph;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import lombok.SneakyThrows;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * 通过查询方案图（graphqueryCaseGraph）回答E10问题，模块取E10ServiceV2当前的模块；
 * 图在 graphdbOperationExecutor 线程池上运行（同 /api/v1/chat-graph）
 */
@Service
public class E10Service {

    @Autowired
    @Qualifier("graphqueryCaseGraph")
    StateGraph stateGraph;

    @Autowired
    @Qualifier("graphdbOperationExecutor")
    Executor executor;

    @Autowired
    E10ServiceV2 e10ServiceV2;

    @SneakyThrows
    public String queryFromGraphRag(String query) {
        // Map.of rejects null values, so a null module code makes this line throw before the graph
        // runs.
        Map<String, Object> params = Map.of("input", query, "chatid", UUID.randomUUID().toString(), "moduleCode", e10ServiceV2.getCurrentModuleCode());
        var compiledGraph = stateGraph.compile(CompileConfig.builder().recursionLimit(100).build());
        // join waits for the executor thread; get on the returned Optional throws if no final
        // state comes back, while a state without result gives an empty string.
        return CompletableFuture.supplyAsync(() -> compiledGraph.invoke(params, RunnableConfig.builder().build()), executor)
                .join().get().value("result", String.class).orElse("");
    }
}
