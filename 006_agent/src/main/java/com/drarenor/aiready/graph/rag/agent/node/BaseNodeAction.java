/*
 * Template for graph nodes: apply puts a trace id into the logging context, runs the node's
 * doApply, and always logs the elapsed time under the concrete class name.
 */
package com.drarenor.aiready.graph.rag.agent.node;

import com.alibaba.cloud.ai.graph.OverAllState;
import com.alibaba.cloud.ai.graph.action.NodeAction;
import com.drarenor.aiready.graph.rag.agent.util.ReactorMdcUtil;
import com.drarenor.aiready.graph.rag.agent.util.StateUtils;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public interface BaseNodeAction extends NodeAction {
    Logger logger = LoggerFactory.getLogger(BaseNodeAction.class);

    Map<String, Object> doApply(OverAllState state) throws Exception;

    @Override
    default  Map<String, Object>  apply(OverAllState state) throws Exception {
        long start = System.nanoTime();
        try {
            // A traceId carried in the state takes priority; otherwise whatever getCurrentTraceId
            // returns is set again as the context.
            if(StateUtils.hasValue(state, "traceId")){
                String currentTraceId = StateUtils.getStringValue(state, "traceId");
                ReactorMdcUtil.setTraceIdContext(currentTraceId);
            }else {
                String currentTraceId = ReactorMdcUtil.getCurrentTraceId();
                ReactorMdcUtil.setTraceIdContext(currentTraceId);
            }

            return doApply(state);
        } finally {
            long end = System.nanoTime();
            // Integer division truncates, so 1,999,999 ns logs as 1 ms; the finally block logs
            // even when doApply throws.
            long durationMs = (end - start) / 1_000_000;
            logger.info("[Node Timing] {}.apply executed in {} ms", getClass().getSimpleName(), durationMs);
        }
    }
}
