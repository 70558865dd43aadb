package com.drarenor.aiready.assistant.service.graph;

import com.drarenor.aiready.assistant.graph.entity.GraphRequest;
import com.drarenor.aiready.assistant.vo.GraphNodeResponse;

import org.springframework.http.codec.ServerSentEvent;

import reactor.core.publisher.Sinks;

/**
 * Implementations push node results into the caller's sink. A running task is cancelled by its
 * action task id.
 */
public interface GraphService {

    /**
     * 流式处理请求，提供http sse 推送
     * @param sink  flux 输出数据
     * @param request  请求参数
     */
    void graphStreamProcess(Sinks.Many<ServerSentEvent<GraphNodeResponse>> sink, GraphRequest request);

    /**
     * 正在执行的任务，取消执行
     */
    void stopStreamProcessing(String actionTaskId);
}
