/*
 * Turns a node's chat output into graph streaming responses: each chunk becomes one
 * StreamingOutput tagged with the node class's simple name, and after the last chunk a single done
 * response carries the map to merge into the state. The variants differ in the text the result
 * comes from: with pre and suffix fluxes only the model's chunks are collected and then trimmed,
 * while the messages variant collects all shown text untrimmed. The result is computed only after
 * the display flux completes, because its Mono is concatenated after it.
 */
package com.drarenor.aiready.graph.rag.agent.util;

import com.alibaba.cloud.ai.graph.GraphResponse;
import com.alibaba.cloud.ai.graph.OverAllState;
import com.alibaba.cloud.ai.graph.streaming.StreamingOutput;

import java.util.Map;
import java.util.function.Function;

import org.springframework.ai.chat.model.ChatResponse;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * 节点流式输出工具类：每个片段作为StreamingOutput输出，流结束后以GraphResponse.done(结果Map)把结果合并进图状态
 */
public class FluxUtil {

    /**
     * 输出 前置消息 + 大模型片段 + 后置消息；结果由大模型的完整文本得出
     */
    public static Flux<GraphResponse<StreamingOutput>> createStreamingGenerator(Class<?> nodeClass, OverAllState state,
            Flux<ChatResponse> sourceFlux, Flux<ChatResponse> preFlux, Flux<ChatResponse> sufFlux,
            Function<String, Map<String, Object>> resultMapper) {
        return createStreamingGeneratorAsync(nodeClass, state, sourceFlux, preFlux, sufFlux,
                result -> Mono.fromCallable(() -> resultMapper.apply(result)));
    }

    /**
     * 同上，结果异步得出
     */
    public static Flux<GraphResponse<StreamingOutput>> createStreamingGeneratorAsync(Class<?> nodeClass, OverAllState state,
            Flux<ChatResponse> sourceFlux, Flux<ChatResponse> preFlux, Flux<ChatResponse> sufFlux,
            Function<String, Mono<Map<String, Object>>> resultMapper) {
        // Filled only as source chunks pass, so its text is complete once the source flux ends.
        StringBuilder collected = new StringBuilder();
        Flux<ChatResponse> displayFlux = preFlux
                .concatWith(sourceFlux.doOnNext(response -> collected.append(ChatResponseUtil.getText(response))))
                .concatWith(sufFlux);
        // defer holds off the mapper until the display flux is done; for example pre start, chunks
        // " a" and "b ", suffix end give the mapper "ab".
        return toGraphResponses(nodeClass, state, displayFlux, Mono.defer(() -> resultMapper.apply(collected.toString().trim())));
    }

    /**
     * 输出已组装好的消息流；结果由输出的完整文本得出
     */
    public static Flux<GraphResponse<StreamingOutput>> createStreamingGeneratorWithMessages(Class<?> nodeClass, OverAllState state,
            Function<String, Map<String, Object>> resultMapper, Flux<ChatResponse> displayFlux) {
        StringBuilder collected = new StringBuilder();
        return toGraphResponses(nodeClass, state,
                displayFlux.doOnNext(response -> collected.append(ChatResponseUtil.getText(response))),
                Mono.fromCallable(() -> resultMapper.apply(collected.toString())));
    }

    private static Flux<GraphResponse<StreamingOutput>> toGraphResponses(Class<?> nodeClass, OverAllState state,
            Flux<ChatResponse> displayFlux, Mono<Map<String, Object>> result) {
        // The simple class name is used as both node id and node name of each chunk.
        String nodeName = nodeClass.getSimpleName();
        return displayFlux
                .map(response -> GraphResponse.<StreamingOutput>of(
                        new StreamingOutput(ChatResponseUtil.getText(response), nodeName, nodeName, state)))
                .concatWith(result.map(GraphResponse::<StreamingOutput>done));
    }
}
