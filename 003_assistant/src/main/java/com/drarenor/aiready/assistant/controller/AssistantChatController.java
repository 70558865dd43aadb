/*
 * Streams the assistant graph's output to a client as server-sent events. Each POST builds a
 * GraphRequest keyed by the current trace id and starts graphStreamProcess, which pushes events
 * into a per-request sink. The controller returns that sink as an MDC-wrapped Flux. The same trace
 * id serves as the graph thread id and as the key for stopStreamProcessing when the client cancels
 * or the stream fails.
 */
package com.drarenor.aiready.assistant.controller;

import com.drarenor.aiready.assistant.annotation.Assistant_SSE_API;
import com.drarenor.aiready.assistant.graph.entity.GraphRequest;
import com.drarenor.aiready.assistant.service.graph.GraphService;
import com.drarenor.aiready.assistant.util.ReactorMdcUtil;
import com.drarenor.aiready.assistant.vo.GraphNodeResponse;

import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.MediaType;
import org.springframework.http.codec.ServerSentEvent;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Sinks;

/**
 * AI Ready Assistant Controller
 * 
 */
@Slf4j
@RestController
@CrossOrigin(origins = "*")
@RequestMapping("/api/v1/assistant/")
@RequiredArgsConstructor
public class AssistantChatController {

    @Qualifier("assistantGraphService")
    private final GraphService graphService;

    /**
     * Main streaming search endpoint
     */
    @Assistant_SSE_API
    @PostMapping(value = "/stream/e10", produces = MediaType.TEXT_EVENT_STREAM_VALUE)
    public Flux<ServerSentEvent<GraphNodeResponse>> streamSearch(
            @RequestParam(value = "agentId", required = false) String agentId,
            @RequestHeader Map<String, String> headers,
            @RequestBody String query) {

        String chatId = headers.get("chatid");
        // A unicast sink allows only one subscriber, and its buffer holds events the graph emits
        // before the client subscribes, since processing starts before the Flux is returned.
        Sinks.Many<ServerSentEvent<GraphNodeResponse>> sink = Sinks.many().unicast().onBackpressureBuffer();
        // This single id is reused as the request's threadId, in every log line and in
        // stopStreamProcessing, so the stop call targets this request's processing.
        String traceId = ReactorMdcUtil.getCurrentTraceId();

        // A null or blank agentId falls back to "generate", and all four flags start false for
        // this endpoint.
        GraphRequest request = GraphRequest.builder()
                .agentId(StringUtils.isBlank(agentId) ? "generate" : agentId)
                .threadId(traceId)
                .chatId(chatId)
                .query(query)
                .humanFeedback(false)
                .rejectedPlan(false)
                .nl2sqlOnly(false)
                .plainReport(false)
                .build();

        graphService.graphStreamProcess(sink, request);

        return ReactorMdcUtil.wrapMdc(sink.asFlux())
                .filter(sse -> {
                    // Ordinary events pass only with non-empty text, so a "message" event with
                    // text "" is dropped. "complete" and "error" events always pass, even with
                    // null data, and an event with a null name goes through the text check.
                    if (!"complete".equals(sse.event())
                            && !"error".equals(sse.event())) {
                        return sse.data() != null && sse.data().getText() != null && !sse.data().getText().isEmpty();
                    }
                    return true;
                }).doOnSubscribe(subscription -> {
                    log.info("Client subscribed to stream, threadId: {}", traceId);
                }).doOnCancel(() -> {
                    log.info("Client disconnected from stream, threadId: {}", traceId);
                    // Stops the graph work for this trace id once the client leaves, since nothing
                    // would read further events.
                    graphService.stopStreamProcessing(traceId);
                }).doOnError(e -> {
                    log.error("Error occurred during streaming, threadId: {}: ", traceId, e);
                    // Errors take the same stop path as cancellation; completion does not call it.
                    graphService.stopStreamProcessing(traceId);
                }).doOnComplete(() -> {
                    log.info("Stream completed successfully, threadId: {}", traceId);
                });
    }
}
