/*
 * Compiles the query-case state graph once at startup and runs it in two ways. nl2sql invokes the
 * graph to the end and returns the RESULT state value. graphStreamProcess subscribes to the graph
 * stream on the bounded-elastic scheduler and turns each streamed chunk into one server-sent
 * event. On error or completion, finish removes the task from runningStreams, sends one final
 * named event and completes the sink. runningStreams is shared by graphStreamProcess, finish and
 * stopStreamProcessing and keyed by threadId, so a stop request can dispose the subscription of a
 * running task.
 */
package com.drarenor.aiready.graph.rag.management.service.graph;

import com.alibaba.cloud.ai.graph.CompileConfig;
import com.alibaba.cloud.ai.graph.CompiledGraph;
import com.alibaba.cloud.ai.graph.RunnableConfig;
import com.alibaba.cloud.ai.graph.StateGraph;
import com.alibaba.cloud.ai.graph.exception.GraphStateException;
import com.alibaba.cloud.ai.graph.streaming.StreamingOutput;
import com.drarenor.aiready.graph.rag.agent.contant.Constant;
import com.drarenor.aiready.graph.rag.agent.service.E10ServiceV2;
import com.drarenor.aiready.graph.rag.management.dto.GraphRequest;
import com.drarenor.aiready.graph.rag.management.vo.GraphNodeResponse;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.codec.ServerSentEvent;
import org.springframework.stereotype.Service;

import reactor.core.Disposable;
import reactor.core.publisher.Sinks;
import reactor.core.scheduler.Schedulers;

/**
 * 运行流式查询方案图（graphstreamQueryCaseGraph）：节点输出的片段推入调用方的sink，结束时发送complete（出错时error）事件
 */
@Slf4j
@Service
public class GraphServiceImpl implements GraphService {

    /**
     * Built once and reused by every blocking and streamed run.
     */
    private final CompiledGraph compiledGraph;
    /**
     * Read only for the current module code in nl2sql.
     */
    private final E10ServiceV2 e10ServiceV2;
    /** 按任务ID（threadId）保存正在运行的流 */
    private final Map<String, Disposable> runningStreams = new ConcurrentHashMap<>();

    public GraphServiceImpl(@Qualifier("graphstreamQueryCaseGraph") StateGraph stateGraph, E10ServiceV2 e10ServiceV2) throws GraphStateException {
        // Compiling in the constructor means an invalid graph throws GraphStateException and fails
        // bean creation. The config sets the recursion limit of every run to 100.
        this.compiledGraph = stateGraph.compile(CompileConfig.builder().recursionLimit(100).build());
        this.e10ServiceV2 = e10ServiceV2;
    }

    @Override
    public String nl2sql(String query, String qid) {
        // The query id serves as chatId, traceId and thread id. The module code comes from
        // E10ServiceV2's current module, which changeModuleCode can switch, not from the caller.
        Map<String, Object> inputs = inputs(query, qid, e10ServiceV2.getCurrentModuleCode(), qid);
        // An empty final state and a state without RESULT both yield an empty string.
        return compiledGraph.invoke(inputs, RunnableConfig.builder().threadId(qid).build())
                .flatMap(state -> state.value(Constant.RESULT, String.class)).orElse("");
    }

    /**
     * Returns as soon as the subscription exists. The caller owns the sink and reads events from
     * it, and this method completes the sink through finish.
     */
    @Override
    public void graphStreamProcess(Sinks.Many<ServerSentEvent<GraphNodeResponse>> sink, GraphRequest graphRequest) {
        String taskId = graphRequest.getThreadId();
        // threadId is used three times: as the runnable thread id, as the traceId input, and as
        // the key in runningStreams.
        Map<String, Object> inputs = inputs(graphRequest.getQuery(), graphRequest.getChatId(), graphRequest.getModuleCode(), taskId);
        // subscribeOn moves the graph run off the calling thread, so the request thread is not
        // held while nodes execute.
        Disposable disposable = compiledGraph.stream(inputs, RunnableConfig.builder().threadId(taskId).build())
                .subscribeOn(Schedulers.boundedElastic())
                .subscribe(output -> {
                    // Only StreamingOutput items become events; any other node output is skipped.
                    if (output instanceof StreamingOutput streamingOutput) {
                        sink.tryEmitNext(ServerSentEvent.builder(new GraphNodeResponse(output.node(), streamingOutput.chunk())).build());
                    }
                }, error -> {
                    log.error("graph stream error, threadId: {}", taskId, error);
                    // The exception message becomes the text of the final error event, so the
                    // client learns why the run stopped.
                    finish(sink, taskId, Constant.STREAM_EVENT_ERROR, error.getMessage());
                }, () -> finish(sink, taskId, Constant.STREAM_EVENT_COMPLETE, ""));
        // A later request with the same threadId replaces this entry, and only the newest run can
        // then be stopped by id.
        runningStreams.put(taskId, disposable);
    }

    @Override
    public void stopStreamProcessing(String taskId) {
        // remove instead of get makes a second stop for the same task a no-op. Disposing cancels
        // the subscription, so neither terminal callback runs and this method sends no final event
        // and does not complete the sink.
        Disposable disposable = runningStreams.remove(taskId);
        if (disposable != null) {
            disposable.dispose();
        }
    }

    /**
     * Shared end of both terminal callbacks: the task leaves the map first, then one event is
     * sent, then the sink completes.
     */
    private void finish(Sinks.Many<ServerSentEvent<GraphNodeResponse>> sink, String taskId, String event, String text) {
        runningStreams.remove(taskId);
        // nodeName is null on this event, so clients add no node heading; the event name, complete
        // or error, marks the end.
        sink.tryEmitNext(ServerSentEvent.builder(new GraphNodeResponse(null, text)).event(event).build());
        sink.tryEmitComplete();
    }

    /**
     * 请求映射为节点读取的状态键；空值不放入
     */
    private Map<String, Object> inputs(String query, String chatId, String moduleCode, String traceId) {
        Map<String, Object> inputs = new HashMap<>();
        inputs.put(Constant.INPUT_KEY, query);
        inputs.put(Constant.INPUT_CHAT_ID, chatId);
        inputs.put(Constant.INPUT_MODULE_CODE, moduleCode);
        inputs.put("traceId", traceId);
        // Example: a request without chatId yields three entries, for the query, the module code
        // and the traceId, and no chatId key at all.
        inputs.values().removeIf(value -> value == null);
        return inputs;
    }
}
