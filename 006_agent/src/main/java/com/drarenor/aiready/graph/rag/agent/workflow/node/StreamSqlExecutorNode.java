/*
 * Runs the query SQL through the shared SqlExecutorNode and turns the outcome into a stream of
 * chat messages. apply calls doApply once, synchronously, before any streaming starts. It then
 * picks the error text or the result text and wraps it in markdown start and end signs, between a
 * start message and a finish message. The returned map holds that stream under
 * SQL_EXECUTOR_NODE_OUTPUT. The lambda passed to FluxUtil hands back the doApply map unchanged,
 * whatever text was displayed.
 */
package com.drarenor.aiready.graph.rag.agent.workflow.node;

import com.alibaba.cloud.ai.graph.GraphResponse;
import com.alibaba.cloud.ai.graph.OverAllState;
import com.alibaba.cloud.ai.graph.action.NodeAction;
import com.alibaba.cloud.ai.graph.streaming.StreamingOutput;
import com.drarenor.aiready.graph.rag.agent.annotation.Node;
import com.drarenor.aiready.graph.rag.agent.enums.TextType;
import com.drarenor.aiready.graph.rag.agent.node.SqlExecutorNode;
import com.drarenor.aiready.graph.rag.agent.util.ChatResponseUtil;
import com.drarenor.aiready.graph.rag.agent.util.FluxUtil;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Flux;

/**
 * 执行查询SQL（流式）：执行同SqlExecutorNode，结果表格或错误信息以markdown输出
 */
@Node(desc = "执行SQL", name = "StreamSqlExecutorNode")
@Service
public class StreamSqlExecutorNode implements NodeAction {

    @Autowired
    private SqlExecutorNode sqlExecutorNode;

    @Override
    public Map<String, Object> apply(OverAllState state) throws Exception {
        Map<String, Object> result = sqlExecutorNode.doApply(state);
        // errorMsg wins when both keys are present. doApply must return one of the two keys,
        // because a map with neither would throw here.
        String text = result.containsKey("errorMsg") ? result.get("errorMsg").toString() : result.get("result").toString();
        // The five chunks go out in a fixed order: a status line, the markdown start sign, the
        // table or error text, the end sign, and a done line.
        Flux<GraphResponse<StreamingOutput>> generator = FluxUtil.createStreamingGeneratorWithMessages(
                this.getClass(),
                state,
                (displayText) -> result,
                Flux.just(
                        ChatResponseUtil.createResponse("正在执行SQL..."),
                        ChatResponseUtil.createPureResponse(TextType.MARK_DOWN_TEXT.getStartSign()),
                        ChatResponseUtil.createPureResponse(text),
                        ChatResponseUtil.createPureResponse(TextType.MARK_DOWN_TEXT.getEndSign()),
                        ChatResponseUtil.createResponse("SQL执行完成！")
                )
        );
        return Map.of("SQL_EXECUTOR_NODE_OUTPUT", generator);
    }
}
