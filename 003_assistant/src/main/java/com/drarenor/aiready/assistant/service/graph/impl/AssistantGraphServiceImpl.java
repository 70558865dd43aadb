/*
 * Each request compiles the agent's graph afresh and runs it on a boundedElastic thread, so
 * graphStreamProcess returns before any output. Every streamed chunk becomes one server-sent event
 * tagged with its node and current text type. The per-thread StreamContext holds the sink and the
 * subscription until finish() removes it on completion, error or stopStreamProcessing. The
 * per-agent, per-chat context map is shared by every run of that chat.
 */
package com.drarenor.aiready.assistant.service.graph.impl;

import com.alibaba.cloud.ai.graph.CompileConfig;
import com.alibaba.cloud.ai.graph.CompiledGraph;
import com.alibaba.cloud.ai.graph.RunnableConfig;
import com.alibaba.cloud.ai.graph.streaming.StreamingOutput;
import com.drarenor.aiready.assistant.component.WindowChatMemory;
import com.drarenor.aiready.assistant.graph.config.GenerateOrdersFactory;
import com.drarenor.aiready.assistant.graph.entity.GraphRequest;
import com.drarenor.aiready.assistant.service.graph.Context.StreamContext;
import com.drarenor.aiready.assistant.service.graph.GraphService;
import com.drarenor.aiready.assistant.util.ConstantUtils;
import com.drarenor.aiready.assistant.util.TextType;
import com.drarenor.aiready.assistant.vo.GraphNodeResponse;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.slf4j.Slf4j;

import org.springframework.ai.chat.client.ChatClient;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.codec.ServerSentEvent;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Sinks;
import reactor.core.scheduler.Schedulers;

/**
 * Runs the agent's graph for one request and streams each node's chunks into the caller's sink,
 * ending with a "complete" or "error" event. The context map the nodes share lives as long as
 * the chat, so a later turn finds the form an earlier turn made.
 */
@Slf4j
@Service("assistantGraphService")
public class AssistantGraphServiceImpl implements GraphService {

    private final ChatClient chatClient;
    private final WindowChatMemory windowChatMemory;
    /**
     * Keyed by agentId + "_" + chatId. For example, agent a1 with no chat id uses a1_ followed by
     * ConstantUtils.DEFAULT.
     */
    private final Map<String, Map<String, Object>> agentContextMaps = new ConcurrentHashMap<>();
    /**
     * Keyed by threadId. finish() removes and cleans the entry, which is how a stop request
     * reaches a running graph.
     */
    private final Map<String, StreamContext> streamContextMap = new ConcurrentHashMap<>();

    public AssistantGraphServiceImpl(@Qualifier("assistantOpenAiChatClient") ChatClient chatClient,
                                     WindowChatMemory windowChatMemory) {
        this.chatClient = chatClient;
        this.windowChatMemory = windowChatMemory;
    }

    @Override
    public void graphStreamProcess(Sinks.Many<ServerSentEvent<GraphNodeResponse>> sink, GraphRequest request) {
        String threadId = request.getThreadId();
        // A missing chat id falls back to ConstantUtils.DEFAULT, so all such requests for one
        // agent share the same context map.
        String chatId = request.getChatId() == null ? ConstantUtils.DEFAULT : request.getChatId();
        StreamContext context = new StreamContext();
        context.setSink(sink);
        streamContextMap.put(threadId, context);
        Map<String, Object> agentContextMap = agentContextMaps.computeIfAbsent(request.getAgentId() + "_" + chatId,
                key -> new ConcurrentHashMap<>());

        Map<String, Object> input = new HashMap<>();
        input.put(ConstantUtils.INPUT_KEY, request.getQuery());
        input.put(ConstantUtils.INPUT_CHAT_ID, chatId);
        input.put(ConstantUtils.JOB_FUNCTION_CODE, ConstantUtils.DEFAULT);
        input.put(ConstantUtils.RESULT, ConstantUtils.DEFAULT);

        // defer delays building and compiling the graph until subscription, on the boundedElastic
        // thread. An exception from compiling becomes an error signal and goes to the error
        // callback rather than out of this method.
        context.setDisposable(Flux.defer(() -> {
                    try {
                        // The recursion limit of 100 bounds how many steps one run may take.
                        CompiledGraph graph = GenerateOrdersFactory.generateOrdersGraph(chatClient, windowChatMemory, agentContextMap)
                                .compile(CompileConfig.builder().recursionLimit(100).build());
                        return graph.stream(input, RunnableConfig.builder().threadId(threadId).build());
                    } catch (Exception e) {
                        return Flux.error(e);
                    }
                })
                .subscribeOn(Schedulers.boundedElastic())
                .subscribe(output -> {
                    // Only streaming outputs with a chunk become events; any other graph output is
                    // not sent.
                    if (output instanceof StreamingOutput<?> streaming && streaming.chunk() != null) {
                        String chunk = streaming.chunk();
                        // A chunk that is a start sign sets the type before it is sent, so the
                        // sign itself and the chunks after it carry that type. The end sign is
                        // sent still tagged and only then clears the type. The started == null
                        // test keeps a start sign from also counting as an end.
                        TextType started = TextType.fromStartSign(chunk);
                        if (started != null) {
                            context.setTextType(started);
                        }
                        sink.tryEmitNext(ServerSentEvent.builder(new GraphNodeResponse(streaming.node(), chunk, context.getTextType())).build());
                        if (started == null && context.getTextType() != null && context.getTextType().getEndSign().equals(chunk)) {
                            context.setTextType(null);
                        }
                    }
                }, error -> {
                    log.error("graph run failed, threadId: {}", threadId, error);
                    // String.valueOf turns a null exception message into the text "null" instead
                    // of failing.
                    sink.tryEmitNext(ServerSentEvent.builder(new GraphNodeResponse(null, String.valueOf(error.getMessage()), null))
                            .event(ConstantUtils.STREAM_EVENT_ERROR).build());
                    // The error or complete event is emitted before finish(), which cleans up the
                    // context.
                    finish(threadId);
                }, () -> {
                    sink.tryEmitNext(ServerSentEvent.builder(new GraphNodeResponse(null, ConstantUtils.DEFAULT, null))
                            .event(ConstantUtils.STREAM_EVENT_COMPLETE).build());
                    finish(threadId);
                }));
    }

    @Override
    public void stopStreamProcessing(String actionTaskId) {
        // The task id is used as the threadId under which graphStreamProcess stored the context.
        finish(actionTaskId);
    }

    private void finish(String threadId) {
        // remove comes first, so a second finish for the same id, such as a stop after completion,
        // finds nothing and does nothing.
        StreamContext context = streamContextMap.remove(threadId);
        if (context != null) {
            context.cleanup();
        }
    }
}
