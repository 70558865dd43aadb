/*
 * Builds two five-node StateGraph workflows with the same shape, one backed by the node classes
 * and one by their stream counterparts, both using the state schema from getStateGraph. Control
 * starts at queryIntentNode; a non-empty result ends the run, otherwise queryCaseNode runs and any
 * errorCode diverts to clarifierNode, else SQL is generated and then executed. After execution an
 * errorCode again diverts to clarifierNode, which always ends the run. Each graph's PlantUML
 * diagram is logged when its bean is created.
 */
package com.drarenor.aiready.graph.rag.agent.config;

import com.alibaba.cloud.ai.graph.GraphRepresentation;
import com.alibaba.cloud.ai.graph.KeyStrategy;
import com.alibaba.cloud.ai.graph.KeyStrategyFactory;
import com.alibaba.cloud.ai.graph.StateGraph;
import com.alibaba.cloud.ai.graph.action.AsyncEdgeAction;
import com.alibaba.cloud.ai.graph.action.AsyncNodeAction;
import com.alibaba.cloud.ai.graph.action.EdgeAction;
import com.alibaba.cloud.ai.graph.action.NodeAction;
import com.alibaba.cloud.ai.graph.exception.GraphStateException;
import com.drarenor.aiready.graph.rag.agent.node.ClarifierNode;
import com.drarenor.aiready.graph.rag.agent.node.GenerateSqlNode;
import com.drarenor.aiready.graph.rag.agent.node.QueryCaseNode;
import com.drarenor.aiready.graph.rag.agent.node.QueryIntentNode;
import com.drarenor.aiready.graph.rag.agent.node.SqlExecutorNode;
import com.drarenor.aiready.graph.rag.agent.properties.AgentProperties;
import com.drarenor.aiready.graph.rag.agent.util.SpringContextUtil;
import com.drarenor.aiready.graph.rag.agent.workflow.node.StreamClarifierNode;
import com.drarenor.aiready.graph.rag.agent.workflow.node.StreamGenerateSqlNode;
import com.drarenor.aiready.graph.rag.agent.workflow.node.StreamQueryCaseNode;
import com.drarenor.aiready.graph.rag.agent.workflow.node.StreamQueryIntentNode;
import com.drarenor.aiready.graph.rag.agent.workflow.node.StreamSqlExecutorNode;

import java.util.HashMap;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.util.StringUtils;

@Slf4j
@Configuration
@EnableConfigurationProperties(AgentProperties.class)
public class AgentConfig {

    /**
     * Writes the PlantUML diagrams of both graphs at startup.
     */
    private static final Logger logger = LoggerFactory.getLogger(AgentConfig.class);

    /**
     * Graph whose nodes delegate to classes in the agent.node package; these lie outside the
     * pointcut of WorkflowNodeAspect, so that aspect does not log or time them.
     */
    @Bean("graphqueryCaseGraph")
    public StateGraph queryCaseGraph() throws GraphStateException {

        // A fresh StateGraph with the shared key strategies; each bean builds its own instance.
        StateGraph subGraph = getStateGraph();

        // node_async adapts the synchronous NodeAction to the graph's async interface; the bean is
        // looked up inside the lambda, so the lookup happens on every node execution rather than
        // when the graph is built.
        subGraph.addNode("queryIntentNode", AsyncNodeAction.node_async(state -> {
            NodeAction node = SpringContextUtil.getBean(QueryIntentNode.class);
            return node.apply(state);
        }));

        subGraph.addNode("queryCaseNode", AsyncNodeAction.node_async(state -> {
            NodeAction node = SpringContextUtil.getBean(QueryCaseNode.class);
            return node.apply(state);
        }));

        subGraph.addNode("generateSqlNode", AsyncNodeAction.node_async(state -> {
            NodeAction node = SpringContextUtil.getBean(GenerateSqlNode.class);
            return node.apply(state);
        }));

        subGraph.addNode("sqlExecutorNode", AsyncNodeAction.node_async(state -> {
            NodeAction node = SpringContextUtil.getBean(SqlExecutorNode.class);
            return node.apply(state);
        }));

        subGraph.addNode("clarifierNode", AsyncNodeAction.node_async(state -> {
            NodeAction node = SpringContextUtil.getBean(ClarifierNode.class);
            return node.apply(state);
        }));

        // 添加路由
        EdgeAction IntentRoute = state -> {
            // A missing result becomes an empty string, so absent and empty are treated alike: an
            // empty result gives queryCaseNode, and any non-empty result ends the run.
            String result = state.value("result", String.class).orElse("");
            if (StringUtils.hasLength(result)) {
                return "__END__";
            } else {
                return "queryCaseNode";
            }
        };

        EdgeAction caseQueryRoute = state -> {
            // The same absent-or-empty test on errorCode: no code gives generateSqlNode, and any
            // non-empty code gives clarifierNode.
            String errorCode = state.value("errorCode", String.class).orElse("");
            if (StringUtils.hasLength(errorCode)) {
                return "clarifierNode";
            } else {
                return "generateSqlNode";
            }
        };

        EdgeAction sqlExecutorRoute = state -> {
            // The same test after execution: errorCode set means clarifierNode, otherwise the run
            // ends. No route follows generateSqlNode, so an errorCode written there is first
            // checked here.
            String errorCode = state.value("errorCode", String.class).orElse("");
            if (StringUtils.hasLength(errorCode)) {
                return "clarifierNode";
            } else {
                return "__END__";
            }
        };

        // 添加边
        subGraph.addEdge("__START__", "queryIntentNode");
        // Keys are the strings IntentRoute can return and values are the nodes they lead to; keep
        // both in step with the route.
        subGraph.addConditionalEdges("queryIntentNode", AsyncEdgeAction.edge_async(IntentRoute),
                Map.of("__END__", "__END__", "queryCaseNode", "queryCaseNode"));
        subGraph.addConditionalEdges("queryCaseNode", AsyncEdgeAction.edge_async(caseQueryRoute),
                Map.of("generateSqlNode", "generateSqlNode", "clarifierNode", "clarifierNode"));
        // Unconditional: generated SQL always goes straight to execution, with no errorCode check
        // in between.
        subGraph.addEdge("generateSqlNode", "sqlExecutorNode");
        subGraph.addConditionalEdges("sqlExecutorNode", AsyncEdgeAction.edge_async(sqlExecutorRoute),
                Map.of("__END__", "__END__", "clarifierNode", "clarifierNode"));
        // clarifierNode is terminal on every path that reaches it.
        subGraph.addEdge("clarifierNode", "__END__");

        // The diagram is rendered once per bean at startup, only for logging; it does not affect
        // execution.
        GraphRepresentation graphRepresentation = subGraph.getGraph(GraphRepresentation.Type.PLANTUML,
                "queryCase workflow graph");
        logger.info("\n\n");
        logger.info(graphRepresentation.content());
        logger.info("\n\n");

        return subGraph;
    }

    /**
     * Same nodes, routes and edges as queryCaseGraph, but each node delegates to a class in the
     * workflow.node package, whose public methods WorkflowNodeAspect wraps with logging and timing
     * when the class carries Node.
     */
    @Bean("graphstreamQueryCaseGraph")
    public StateGraph streamQueryCaseGraph() throws GraphStateException {

        StateGraph subGraph = getStateGraph();

        subGraph.addNode("queryIntentNode", AsyncNodeAction.node_async(state -> {
            NodeAction node = SpringContextUtil.getBean(StreamQueryIntentNode.class);
            return node.apply(state);
        }));

        subGraph.addNode("queryCaseNode", AsyncNodeAction.node_async(state -> {
            NodeAction node = SpringContextUtil.getBean(StreamQueryCaseNode.class);
            return node.apply(state);
        }));

        subGraph.addNode("generateSqlNode", AsyncNodeAction.node_async(state -> {
            NodeAction node = SpringContextUtil.getBean(StreamGenerateSqlNode.class);
            return node.apply(state);
        }));

        subGraph.addNode("sqlExecutorNode", AsyncNodeAction.node_async(state -> {
            NodeAction node = SpringContextUtil.getBean(StreamSqlExecutorNode.class);
            return node.apply(state);
        }));

        subGraph.addNode("clarifierNode", AsyncNodeAction.node_async(state -> {
            NodeAction node = SpringContextUtil.getBean(StreamClarifierNode.class);
            return node.apply(state);
        }));

        // 添加路由
        EdgeAction IntentRoute = state -> {
            String result = state.value("result", String.class).orElse("");
            if (StringUtils.hasLength(result)) {
                return "__END__";
            } else {
                return "queryCaseNode";
            }
        };

        EdgeAction caseQueryRoute = state -> {
            String errorCode = state.value("errorCode", String.class).orElse("");
            if (StringUtils.hasLength(errorCode)) {
                return "clarifierNode";
            } else {
                return "generateSqlNode";
            }
        };

        EdgeAction sqlExecutorRoute = state -> {
            String errorCode = state.value("errorCode", String.class).orElse("");
            if (StringUtils.hasLength(errorCode)) {
                return "clarifierNode";
            } else {
                return "__END__";
            }
        };

        // 添加边
        subGraph.addEdge("__START__", "queryIntentNode");
        subGraph.addConditionalEdges("queryIntentNode", AsyncEdgeAction.edge_async(IntentRoute),
                Map.of("__END__", "__END__", "queryCaseNode", "queryCaseNode"));
        subGraph.addConditionalEdges("queryCaseNode", AsyncEdgeAction.edge_async(caseQueryRoute),
                Map.of("generateSqlNode", "generateSqlNode", "clarifierNode", "clarifierNode"));
        subGraph.addEdge("generateSqlNode", "sqlExecutorNode");
        subGraph.addConditionalEdges("sqlExecutorNode", AsyncEdgeAction.edge_async(sqlExecutorRoute),
                Map.of("__END__", "__END__", "clarifierNode", "clarifierNode"));
        subGraph.addEdge("clarifierNode", "__END__");

        GraphRepresentation graphRepresentation = subGraph.getGraph(GraphRepresentation.Type.PLANTUML,
                "queryCase workflow graph");
        logger.info("\n\n");
        logger.info(graphRepresentation.content());
        logger.info("\n\n");

        return subGraph;
    }

    /**
     * Every listed key uses REPLACE, so a node's update overwrites the previous value instead of
     * merging it; both graphs share this schema and the StateGraph name queryByCase.
     */
    private StateGraph getStateGraph() {
        // The factory is a lambda, so each time it is invoked it builds a new map.
        KeyStrategyFactory keyStrategyFactory = () -> {
            HashMap<String, KeyStrategy> keyStrategyHashMap = new HashMap<>();
            keyStrategyHashMap.put("input", KeyStrategy.REPLACE);
            keyStrategyHashMap.put("chatid", KeyStrategy.REPLACE);
            keyStrategyHashMap.put("moduleCode", KeyStrategy.REPLACE);
            keyStrategyHashMap.put("followUp", KeyStrategy.REPLACE);
            keyStrategyHashMap.put("followUpQuestion", KeyStrategy.REPLACE);
            keyStrategyHashMap.put("caseTables", KeyStrategy.REPLACE);

            keyStrategyHashMap.put("QUERY_CASE_NODE_OUTPUT", KeyStrategy.REPLACE);
            keyStrategyHashMap.put("queryCaseSql", KeyStrategy.REPLACE);

            keyStrategyHashMap.put("QUERY_INTENT_NODE_OUTPUT", KeyStrategy.REPLACE);
            keyStrategyHashMap.put("SQL_EXECUTOR_NODE_OUTPUT", KeyStrategy.REPLACE);
            keyStrategyHashMap.put("GENERATE_SQL_NODE_OUTPUT", KeyStrategy.REPLACE);
            keyStrategyHashMap.put("tables", KeyStrategy.REPLACE);
            keyStrategyHashMap.put("CLARIFIER_NODE_OUTPUT", KeyStrategy.REPLACE);
            // moduleCode is put a second time; the map keeps a single REPLACE entry for it.
            keyStrategyHashMap.put("moduleCode", KeyStrategy.REPLACE);
            keyStrategyHashMap.put("traceId", KeyStrategy.REPLACE);
            keyStrategyHashMap.put("sql", KeyStrategy.REPLACE);
            keyStrategyHashMap.put("result", KeyStrategy.REPLACE);

            // errorCode drives two of the three routes; any non-empty value diverts to
            // clarifierNode.
            keyStrategyHashMap.put("errorCode", KeyStrategy.REPLACE);
            keyStrategyHashMap.put("errorMsg", KeyStrategy.REPLACE);

            return keyStrategyHashMap;
        };

        return new StateGraph("queryByCase", keyStrategyFactory);
    }
}
