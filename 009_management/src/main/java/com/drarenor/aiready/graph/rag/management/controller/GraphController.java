/*
 * Serves two server-sent-event search endpoints and one condition lookup. Both stream endpoints
 * build a GraphRequest and use the current trace id as its threadId. They hand GraphService a
 * unicast sink to push events into, and return that sink's flux after dropping events with empty
 * text. If the client disconnects or the stream errors, GraphService.stopStreamProcessing is
 * called with the same trace id, so that id is what ties a request to its background processing.
 * The condition endpoint runs a blocking ConditionService call on a bounded elastic scheduler.
 */
package com.drarenor.aiready.graph.rag.management.controller;

import com.drarenor.aiready.graph.rag.agent.util.ReactorMdcUtil;
import com.drarenor.aiready.graph.rag.management.annotation.SSE_API;
import com.drarenor.aiready.graph.rag.management.dto.GraphRequest;
import com.drarenor.aiready.graph.rag.management.service.graph.ConditionService;
import com.drarenor.aiready.graph.rag.management.service.graph.GraphService;
import com.drarenor.aiready.graph.rag.management.vo.GraphNodeResponse;

import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.http.MediaType;
import org.springframework.http.codec.ServerSentEvent;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.core.publisher.Sinks;
import reactor.core.scheduler.Schedulers;

@Slf4j
@RestController
@CrossOrigin(origins = "*")
@RequestMapping("/api/v1/graph")
@RequiredArgsConstructor
public class GraphController {

    /**
     * Shared by both stream endpoints: it produces events into the sink and is later told to stop
     * by thread id.
     */
    private final GraphService graphService;
    private final ConditionService conditionService;

    /**
     * 流式处理接口
     *
     * @param query 查询文本
     * @return SSE事件流
     */
    @SSE_API
    @PostMapping(value = "/stream/search", produces = MediaType.TEXT_EVENT_STREAM_VALUE)
    public Flux<ServerSentEvent<GraphNodeResponse>> streamSearch(@RequestParam(value = "agentId", required = false) String agentId,
                                                                 @RequestHeader Map<String, String> headers, @RequestBody String query, ServerWebExchange exchange) {

        // 从请求头中获取信息
        String roleCode = headers.get("roleCode");
        // A header that is absent yields null, which is stored in the request as is.
        String chatId = headers.get("chatId");
        String moduleCode = headers.get("moduleCode");

        // 使用 sink 将可能多线程的数据统一观察
        Sinks.Many<ServerSentEvent<GraphNodeResponse>> sink = Sinks.many().unicast().onBackpressureBuffer();

        // Read on the request path before any async work starts. It becomes both the request's
        // threadId and the key passed to stopStreamProcessing later.
        String traceId = ReactorMdcUtil.getCurrentTraceId();

        // A null, empty or whitespace-only agentId, such as "  ", falls back to "query_tools". The
        // four boolean flags are always false on this endpoint.
        GraphRequest request = GraphRequest.builder()
                .agentId(StringUtils.isBlank(agentId) ? "query_tools" : agentId)
                .threadId(traceId)
                .chatId(chatId)
                .moduleCode(moduleCode)
                .roleCode(roleCode)
                .query(query)
                .humanFeedback(false)
                .rejectedPlan(false)
                .nl2sqlOnly(false)
                .plainReport(false)
                .build();

        // 触发异步处理，处理结果通过 sink 发送
        graphService.graphStreamProcess(sink, request);

        // The filter keeps every complete and error event. Any other event passes only if its data
        // and text are non-null and the text is non-empty, so a data event with text "" is
        // dropped. The checks run in that order so that getText is never called on null data.
        return ReactorMdcUtil.wrapMdc(sink.asFlux())
                .filter(sse -> {
                    if ("complete".equals(sse.event()) || "error".equals(sse.event())) {
                        return true; // 允许完成和错误事件通过
                    }
                    return sse.data() != null && sse.data().getText() != null && !sse.data().getText().isEmpty();
                })
                .doOnSubscribe(subscription -> log.info("Client subscribed to stream, threadId: {}", traceId))
                .doOnCancel(() -> {
                    log.info("Client disconnected from stream, threadId: {}", traceId);
                    graphService.stopStreamProcessing(traceId); // 当客户端关闭连接时，手动触发停止处理
                })
                .doOnError(e -> {
                    log.error("Error occurred during streaming, threadId: {}: ", traceId, e);
                    // Same stop call as on cancel, keyed by traceId. Completion needs no stop
                    // call, because the flux completes only once the sink itself has been
                    // completed.
                    graphService.stopStreamProcessing(traceId);
                })
                .doOnComplete(() -> {
                    log.info("Stream completed successfully, threadId: {}", traceId);
                });
    }


    /**
     * 流式处理接口 GET 版本
     *
     * @param query 查询文本
     * @return SSE事件流
     */
    @SSE_API
    @GetMapping(value = "/stream/search/get", produces = MediaType.TEXT_EVENT_STREAM_VALUE)
    public Flux<ServerSentEvent<GraphNodeResponse>> streamSearchGet(@RequestParam(value = "agentId", required = false) String agentId,
                                                                    @RequestHeader Map<String, String> headers, @RequestParam("query") String query,
                                                                    @RequestParam("chatId") String chatId, @RequestParam("moduleCode") String moduleCode, ServerWebExchange exchange) {

        // 从请求头中获取信息
        String roleCode = headers.get("roleCode");

        // 使用 sink 将可能多线程的数据统一观察
        Sinks.Many<ServerSentEvent<GraphNodeResponse>> sink = Sinks.many().unicast().onBackpressureBuffer();

        // Same pipeline as the POST variant. Here query, chatId and moduleCode come from required
        // query parameters instead of the body and headers, so a missing one fails the request
        // before any processing starts; only roleCode still comes from a header.
        String traceId = ReactorMdcUtil.getCurrentTraceId();

        // Defaults and flags are identical to the POST endpoint: a blank agentId becomes
        // "query_tools" and all four flags are false.
        GraphRequest request = GraphRequest.builder()
                .agentId(StringUtils.isBlank(agentId) ? "query_tools" : agentId)
                .threadId(traceId)
                .chatId(chatId)
                .moduleCode(moduleCode)
                .roleCode(roleCode)
                .query(query)
                .humanFeedback(false)
                .rejectedPlan(false)
                .nl2sqlOnly(false)
                .plainReport(false)
                .build();

        // 触发异步处理，处理结果通过 sink 发送
        graphService.graphStreamProcess(sink, request);

        // Filtering and cleanup match the POST endpoint: complete and error events always pass,
        // other events need non-empty text, and cancel or error triggers
        // stopStreamProcessing(traceId).
        return ReactorMdcUtil.wrapMdc(sink.asFlux())
                .filter(sse -> {
                    if ("complete".equals(sse.event()) || "error".equals(sse.event())) {
                        return true; // 允许完成和错误事件通过
                    }
                    return sse.data() != null && sse.data().getText() != null && !sse.data().getText().isEmpty();
                })
                .doOnSubscribe(subscription -> log.info("Client subscribed to stream, threadId: {}", traceId))
                .doOnCancel(() -> {
                    log.info("Client disconnected from stream, threadId: {}", traceId);
                    graphService.stopStreamProcessing(traceId); // 当客户端关闭连接时，手动触发停止处理
                })
                .doOnError(e -> {
                    log.error("Error occurred during streaming, threadId: {}: ", traceId, e);
                    graphService.stopStreamProcessing(traceId);
                })
                .doOnComplete(() -> {
                    log.info("Stream completed successfully, threadId: {}", traceId);
                });
    }

    /**
     * The body is read as a flat string map, so jobCode and query are null when their keys are
     * absent, and those nulls go straight to getCondition.
     */
    @PostMapping("/condition/query")
    public Mono<String> conditionGet(@RequestBody Map<String, String> sqlCondition, @RequestHeader Map<String, String> headers) {

        // agentChannel is only logged and does not affect the lookup.
        String agentChannel = headers.get("agentChannel");

        String jobCode = sqlCondition.get("jobCode");
        String query = sqlCondition.get("query");

        log.info("agentChannel:{}, /api/condition/get ? jobId: {}, query: {}", agentChannel, jobCode, query);

        // fromCallable defers getCondition until subscription, and boundedElastic runs it on a
        // thread meant for blocking work rather than the request's event-loop thread.
        return Mono.fromCallable(() -> conditionService.getCondition(query, jobCode))
                .subscribeOn(Schedulers.boundedElastic());
    }
}
