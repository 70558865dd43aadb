/*
 * Contract for graph-based processing: a blocking nl2sql call that returns a string for a query
 * and question id, a streaming call that pushes GraphNodeResponse server-sent events into a
 * caller-supplied reactive sink, and a call that stops a stream by its task id.
 */
package com.drarenor.aiready.graph.rag.management.service.graph;

import com.alibaba.cloud.ai.graph.exception.GraphStateException;
import com.drarenor.aiready.graph.rag.management.dto.GraphRequest;
import com.drarenor.aiready.graph.rag.management.vo.GraphNodeResponse;

import org.springframework.http.codec.ServerSentEvent;

import reactor.core.publisher.Sinks;

public interface GraphService {




    /**
     * nl2sql 图处理 服务
     */
    public String nl2sql(String query, String qid) throws GraphStateException;


    /**
     * 流式处理的graph
     * @param sink
     * @param graphRequest
     */
    void graphStreamProcess(Sinks.Many<ServerSentEvent<GraphNodeResponse>> sink, GraphRequest graphRequest);

    /**
     * 停止流式处理
     * @param taskId 任务ID
     */
    void stopStreamProcessing(String taskId);
}
