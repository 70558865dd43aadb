package com.drarenor.aiready.assistant.util;

import com.alibaba.cloud.ai.graph.GraphResponse;
import com.alibaba.cloud.ai.graph.OverAllState;
import com.alibaba.cloud.ai.graph.streaming.StreamingOutput;
import com.drarenor.aiready.assistant.annotation.AssistantNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.springframework.ai.chat.model.ChatResponse;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * Turns a node's stream into graph output: prefix, source and suffix are streamed as chunks of
 * the node, then the mapper gets the whole text of source and its map is merged into the state.
 * A stream the mapper puts in its map, as a node puts its output, is streamed too, not stored.
 */
public class FluxUtil {

    public static Flux<GraphResponse<StreamingOutput>> createStreamingGenerator(Class<?> nodeClass, OverAllState state,
            Flux<ChatResponse> source, Flux<ChatResponse> prefix, Flux<ChatResponse> suffix,
            Function<String, Map<String, Object>> resultMapper) {
        AssistantNode node = nodeClass.getAnnotation(AssistantNode.class);
        String nodeName = node != null ? node.name() : nodeClass.getSimpleName();
        return Flux.defer(() -> {
            StringBuilder collected = new StringBuilder();
            Flux<ChatResponse> body = source.doOnNext(response -> collected.append(ChatResponseUtil.getText(response)));
            return Flux.concat(prefix, body, suffix).map(response -> chunk(response, nodeName, state))
                    .concatWith(Flux.defer(() -> {
                        Map<String, Object> result = new HashMap<>(resultMapper.apply(collected.toString()));
                        List<Flux<?>> streams = new ArrayList<>();
                        result.values().removeIf(value -> value instanceof Flux<?> flux && streams.add(flux));
                        return Flux.concat(streams).cast(ChatResponse.class).map(response -> chunk(response, nodeName, state))
                                .concatWith(Mono.just(GraphResponse.<StreamingOutput>done(result)));
                    }));
        });
    }

    private static GraphResponse<StreamingOutput> chunk(ChatResponse response, String nodeName, OverAllState state) {
        return GraphResponse.of(new StreamingOutput<ChatResponse>(ChatResponseUtil.getText(response), nodeName,
                ConstantUtils.AGENT_NAME, state));
    }
}
