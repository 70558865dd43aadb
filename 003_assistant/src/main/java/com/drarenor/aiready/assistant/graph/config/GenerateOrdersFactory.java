/*
 * Builds and returns a state graph that turns one user message into a routed chain of assistant
 * steps. Control always starts at intent recognition, then passes through vector matching and
 * entity extraction before branching by the "intent_type" state value into add, edit, search,
 * submit or open-window-select paths. At every step a non-empty "result" value diverts the run to
 * the clarifier node, which ends the graph. All nodes share the same agentContextMap, and only the
 * intent node also receives windowMemory.
 */
package com.drarenor.aiready.assistant.graph.config;

import com.alibaba.cloud.ai.graph.KeyStrategy;
import com.alibaba.cloud.ai.graph.KeyStrategyFactory;
import com.alibaba.cloud.ai.graph.StateGraph;
import com.alibaba.cloud.ai.graph.action.AsyncEdgeAction;
import com.alibaba.cloud.ai.graph.action.AsyncNodeAction;
import com.alibaba.cloud.ai.graph.action.EdgeAction;
import com.alibaba.cloud.ai.graph.state.strategy.ReplaceStrategy;
import com.drarenor.aiready.assistant.component.WindowChatMemory;
import com.drarenor.aiready.assistant.graph.node.AssistantClarifierNode;
import com.drarenor.aiready.assistant.graph.node.AssistantIntentNode;
import com.drarenor.aiready.assistant.graph.node.BuildRequestNode;
import com.drarenor.aiready.assistant.graph.node.CreateText2KvNode;
import com.drarenor.aiready.assistant.graph.node.DataEditNode;
import com.drarenor.aiready.assistant.graph.node.DataInitNode;
import com.drarenor.aiready.assistant.graph.node.DataSubmitNode;
import com.drarenor.aiready.assistant.graph.node.EditText2KvNode;
import com.drarenor.aiready.assistant.graph.node.IntentVectorNode;
import com.drarenor.aiready.assistant.graph.node.OpenWinSelectNode;
import com.drarenor.aiready.assistant.graph.node.SearchNode;
import com.drarenor.aiready.assistant.graph.node.UIEntityNode;

import java.util.HashMap;
import java.util.Map;

import org.springframework.ai.chat.client.ChatClient;
import org.springframework.util.StringUtils;

import static com.alibaba.cloud.ai.graph.StateGraph.END;
import static com.alibaba.cloud.ai.graph.StateGraph.START;

/**
 * Holds only a static factory method and keeps no instance state, so each call yields an
 * independent graph.
 */
public class GenerateOrdersFactory {

    /**
     * 新增订单 画布
     *
     * @param chatClient ChatClient
     *
     * @return StateGraph
     * @throws Exception
     */
    public static StateGraph generateOrdersGraph(ChatClient chatClient, WindowChatMemory windowMemory, Map<String, Object> agentContextMap) throws Exception {
        // The factory returns a fresh map on every call, and each key listed here uses
        // ReplaceStrategy. A node that writes one of these keys therefore overwrites the earlier
        // value instead of merging with it.
        KeyStrategyFactory keyStrategyFactory = () -> {
            HashMap<String, KeyStrategy> keyStrategyHashMap = new HashMap<>();
            // These keys carry request-wide values such as the chat id, the user's raw input and
            // the routing value "intent_type" that the edge actions below read.
            keyStrategyHashMap.put("chatid", new ReplaceStrategy());
            keyStrategyHashMap.put("JOB_FUNCTION_CODE", new ReplaceStrategy());
            keyStrategyHashMap.put("openwin_confirm_output", new ReplaceStrategy());
            keyStrategyHashMap.put("FUNCTION_REQUEST_OUTPUT", new ReplaceStrategy());
            keyStrategyHashMap.put("title", new ReplaceStrategy());
            keyStrategyHashMap.put("user_input", new ReplaceStrategy());
            keyStrategyHashMap.put("intent_type", new ReplaceStrategy());
            keyStrategyHashMap.put("stream_output", new ReplaceStrategy());

            // Each output key below matches the output key name handed to the corresponding node
            // builder, so a node's result lands under its own key.
            keyStrategyHashMap.put("intent_output", new ReplaceStrategy()); //意图识别输出
            keyStrategyHashMap.put("clarifier_output", new ReplaceStrategy()); //消歧输出
            keyStrategyHashMap.put("vector_output", new ReplaceStrategy()); //向量输出
            keyStrategyHashMap.put("uientity_output", new ReplaceStrategy()); //实体抽取输出
            keyStrategyHashMap.put("create_text2kv_output", new ReplaceStrategy()); //新增前理解语义输出
            keyStrategyHashMap.put("edit_text2kv_output", new ReplaceStrategy()); //编辑前理解语义输出
            keyStrategyHashMap.put("buildrequest_output", new ReplaceStrategy()); //构建请求内容输出
            keyStrategyHashMap.put("datainit_output", new ReplaceStrategy()); //新增初始化输出
            keyStrategyHashMap.put("dataedit_output", new ReplaceStrategy()); //编辑输出
            keyStrategyHashMap.put("openwin_output",new ReplaceStrategy()); //唤起页面
            keyStrategyHashMap.put("openwin_select_output",new ReplaceStrategy()); //唤起选择
            keyStrategyHashMap.put("validate_output",new ReplaceStrategy()); //表单校验
            keyStrategyHashMap.put("search_output",new ReplaceStrategy()); //查询输出
            keyStrategyHashMap.put("datasubmit_output",new ReplaceStrategy()); //提交输出
            return keyStrategyHashMap;
        };
        // The name given here labels the flow, while keyStrategyFactory fixes how state updates
        // are applied.
        StateGraph mainGraph = new StateGraph("GenerateOrdersFlow", keyStrategyFactory);
        //节点信息


        //意图识别节点
        mainGraph.addNode("intent_finish", AsyncNodeAction.node_async(state -> {
            // The node is built inside the lambda, so each graph execution gets a new instance.
            // This is the one node given windowMemory, along with the input key "user_input" and
            // output key "intent_output".
            AssistantIntentNode node = AssistantIntentNode.builder("IntentNode", "user_input", "intent_output", windowMemory, agentContextMap);
            return node.apply(state);
        }));

        mainGraph.addNode("clarifier_finish", AsyncNodeAction.node_async(state -> {
            // Unlike the other nodes, the clarifier is given only an output key and no input key;
            // it is the shared target of every diversion.
            AssistantClarifierNode node = AssistantClarifierNode.builder("ClarifierNode", "clarifier_output", agentContextMap);
            return node.apply(state);
        }));

        // 向量节点
        mainGraph.addNode("vector_finish", AsyncNodeAction.node_async(state -> {
            // Runs only when the intent step left "result" empty, and writes under
            // "vector_output".
            IntentVectorNode node = IntentVectorNode.builder("IntentVectorNode", "user_input", "vector_output", agentContextMap);
            return node.apply(state);
        }));

        mainGraph.addNode("uientity_finish", AsyncNodeAction.node_async(state -> {
            // Reached from the vector step for every intent except open-window-select.
            UIEntityNode node = UIEntityNode.builder("UIEntityNode", "user_input", "uientity_output", agentContextMap);
            return node.apply(state);
        }));

        mainGraph.addNode("create_text2kv_finish", AsyncNodeAction.node_async(state -> {
            // Add path: reached when "intent_type" is INTENT_TYPE_ADD, and followed by data
            // initialisation.
            CreateText2KvNode node = CreateText2KvNode.builder("CreateText2KvNode", "user_input", "create_text2kv_output", agentContextMap);
            return node.apply(state);
        }));

        mainGraph.addNode("edit_text2kv_finish", AsyncNodeAction.node_async(state -> {
            // Edit path: reached when "intent_type" is INTENT_TYPE_EDIT, and followed by the data
            // edit node.
            EditText2KvNode node = EditText2KvNode.builder("EditText2KvNode", "user_input", "edit_text2kv_output", agentContextMap);
            return node.apply(state);
        }));

        //构建请求节点
        mainGraph.addNode("buildrequest_finish", AsyncNodeAction.node_async(state -> {
            // Reached for INTENT_TYPE_SEARCH, and its route re-checks "intent_type" to pick search
            // or submit.
            BuildRequestNode node = BuildRequestNode.builder("BuildRequestNode", "user_input", "buildrequest_output", agentContextMap);
            return node.apply(state);
        }));
        mainGraph.addNode("search_finish", AsyncNodeAction.node_async(state -> {
            // Search ends the run unless it sets "result".
            SearchNode node = SearchNode.builder("SearchNode", "user_input", "search_output", agentContextMap);
            return node.apply(state);
        }));

        mainGraph.addNode("datainit_finish", AsyncNodeAction.node_async(state -> {
            // Last real step of the add path.
            DataInitNode node = DataInitNode.builder("DataInitNode", "user_input", "datainit_output", agentContextMap);
            return node.apply(state);
        }));

        mainGraph.addNode("dataedit_finish", AsyncNodeAction.node_async(state -> {
            // Last real step of the edit path.
            DataEditNode node = DataEditNode.builder("DataEditNode", "user_input", "dataedit_output", agentContextMap);
            return node.apply(state);
        }));

        mainGraph.addNode("datasubmit_finish", AsyncNodeAction.node_async(state -> {
            // Reached directly for INTENT_TYPE_COMMIT, or from the build-request step when
            // "intent_type" is no longer SEARCH.
            DataSubmitNode node = DataSubmitNode.builder("DataSubmitNode", "user_input", "datasubmit_output", agentContextMap);
            return node.apply(state);
        }));

        mainGraph.addNode("openwin_select_finish", AsyncNodeAction.node_async(state -> {
            // Reached only when the vector step sees INTENT_TYPE_OPENWINSELECT.
            OpenWinSelectNode node = OpenWinSelectNode.builder("OpenWinSelectNode", "user_input", "openwin_select_output", agentContextMap);
            return node.apply(state);
        }));

        //边信息
        EdgeAction IntentRoute = state -> {
            // A missing "result" becomes "", and hasLength is false for "", so only a non-empty
            // value diverts. For example, result "x" goes to clarifier_finish, while an absent
            // result goes to vector_finish.
            String result = state.value("result", String.class).orElse("");
            if (StringUtils.hasLength(result)) {
                return "clarifier_finish";
            } else {
                return "vector_finish";
            }
        };

        EdgeAction IntentVectorRoute = state -> {
            String result = state.value("result", String.class).orElse("");
            // The "result" check runs first, so a diversion to the clarifier wins over any intent
            // type.
            String intentType = state.value("intent_type", String.class).orElse("");
            if (StringUtils.hasLength(result)) {
                return "clarifier_finish";
            }
            // The constant is compared first, so an absent intent_type ("") safely falls through
            // to entity extraction.
            if ("INTENT_TYPE_OPENWINSELECT".equals(intentType)) {
                return "openwin_select_finish";
            } else {
                return "uientity_finish";
            }
        };

        EdgeAction UiEntityRoute = state -> {
            String result = state.value("result", String.class).orElse("");
            String intentType = state.value("intent_type", String.class).orElse("");
            if (StringUtils.hasLength(result)) {
                return "clarifier_finish";
            }
            // Checks run in order and the first match wins; for example, "INTENT_TYPE_SEARCH"
            // returns buildrequest_finish. Any other value, including "" or
            // INTENT_TYPE_OPENWINSELECT, returns END and finishes the run without acting.
            if ("INTENT_TYPE_EDIT".equals(intentType))
                return "edit_text2kv_finish";
            if ("INTENT_TYPE_ADD".equals(intentType))
                return "create_text2kv_finish";
            if ("INTENT_TYPE_SEARCH".equals(intentType))
                return "buildrequest_finish";
            if ("INTENT_TYPE_COMMIT".equals(intentType))
                return "datasubmit_finish";
            return END;
        };

        EdgeAction CreateText2kvRoute = state -> {
            // Non-empty "result" diverts to the clarifier; otherwise control moves on to
            // datainit_finish.
            String result = state.value("result", String.class).orElse("");
            if (StringUtils.hasLength(result)) {
                return "clarifier_finish";
            }
            return "datainit_finish";
        };

        EdgeAction EditText2kvRoute = state -> {
            // Same rule as the create route, but an empty "result" leads to dataedit_finish.
            String result = state.value("result", String.class).orElse("");
            if (StringUtils.hasLength(result)) {
                return "clarifier_finish";
            }
            return "dataedit_finish";
        };

        EdgeAction BuildRequestRoute = state -> {
            String result = state.value("result", String.class).orElse("");
            // intent_type is read again here because nodes may have replaced it.
            // "INTENT_TYPE_SEARCH" gives search_finish, and any other value, including "", gives
            // datasubmit_finish.
            String intentType = state.value("intent_type", String.class).orElse("");
            if (StringUtils.hasLength(result)) {
                return "clarifier_finish";
            }
            if("INTENT_TYPE_SEARCH".equals(intentType))
                return "search_finish";
            return "datasubmit_finish";
        };
        EdgeAction SearchRoute = state -> {
            // Search is terminal: only a non-empty "result" leads anywhere but END.
            String result = state.value("result", String.class).orElse("");
            if (StringUtils.hasLength(result)) {
                return "clarifier_finish";
            }
            return END;
        };

        EdgeAction DataInitRoute = state -> {
            // The add path ends here unless the init node set "result".
            String result = state.value("result", String.class).orElse("");
            if (StringUtils.hasLength(result)) {
               return "clarifier_finish";
            } else {
                return END;
            }
        };

        EdgeAction DataEditRoute = state -> {
            // The edit path ends here unless the edit node set "result".
            String result = state.value("result", String.class).orElse("");
            if (StringUtils.hasLength(result)) {
                return "clarifier_finish";
            } else {
                return END;
            }
        };

        EdgeAction DataSubmitRoute = state -> {
            // Submit is terminal under the same "result" rule, for both of the paths that reach
            // it.
            String result = state.value("result", String.class).orElse("");
            if (StringUtils.hasLength(result)) {
                return "clarifier_finish";
            } else {
                return END;
            }
        };

        EdgeAction OpenWinSelectRoute = state -> {
            // Open-window-select ends the run unless it set "result".
            String result = state.value("result", String.class).orElse("");
            if (StringUtils.hasLength(result)) {
                return "clarifier_finish";
            } else {
                return END;
            }
        };





        //判断节点所走的路线

        mainGraph.addEdge(START, "intent_finish");
        // Each key in the mapping is a string the route may return, and each value is the node it
        // leads to. Both strings that IntentRoute can return are listed, so every outcome has a
        // target.
        mainGraph.addConditionalEdges("intent_finish", AsyncEdgeAction.edge_async(IntentRoute),
                Map.of(
                        "clarifier_finish", "clarifier_finish",
                        "vector_finish", "vector_finish"));
        // Covers all three outcomes of IntentVectorRoute, including the open-window-select branch.
        mainGraph.addConditionalEdges("vector_finish", AsyncEdgeAction.edge_async(IntentVectorRoute),
                Map.of(
                        "clarifier_finish", "clarifier_finish",
                        "uientity_finish", "uientity_finish",
                        "openwin_select_finish","openwin_select_finish"
                ));
        // Lists all six values UiEntityRoute can return, including END for unrecognised intent
        // types.
        mainGraph.addConditionalEdges("uientity_finish", AsyncEdgeAction.edge_async(UiEntityRoute),
                Map.of(
                        "clarifier_finish", "clarifier_finish",
                        "create_text2kv_finish", "create_text2kv_finish",
                        "edit_text2kv_finish", "edit_text2kv_finish",
                        "buildrequest_finish", "buildrequest_finish",
                        "datasubmit_finish","datasubmit_finish",
                        END, END
                ));
        // Both create-route outcomes are mapped; there is no direct END from this step.
        mainGraph.addConditionalEdges("create_text2kv_finish", AsyncEdgeAction.edge_async(CreateText2kvRoute),
                Map.of(
                        "clarifier_finish", "clarifier_finish",
                        "datainit_finish", "datainit_finish"
                ));
        // Both edit-route outcomes are mapped; as with create, there is no direct END from here.
        mainGraph.addConditionalEdges("edit_text2kv_finish", AsyncEdgeAction.edge_async(EditText2kvRoute),
                Map.of(
                        "clarifier_finish", "clarifier_finish",
                        "dataedit_finish", "dataedit_finish"
                ));
        // Maps every target BuildRequestRoute might name, plus END.
        mainGraph.addConditionalEdges("buildrequest_finish", AsyncEdgeAction.edge_async(BuildRequestRoute),
                Map.of(
                        "clarifier_finish", "clarifier_finish",
                        "search_finish", "search_finish",
                        "datasubmit_finish", "datasubmit_finish",
                        END, END
                ));
        // Only the clarifier or END can follow search.
        mainGraph.addConditionalEdges("search_finish", AsyncEdgeAction.edge_async(SearchRoute),
                Map.of("clarifier_finish", "clarifier_finish",END, END));
        // The add path either ends or diverts to the clarifier.
        mainGraph.addConditionalEdges("datainit_finish", AsyncEdgeAction.edge_async(DataInitRoute),
                Map.of(
                        "clarifier_finish", "clarifier_finish",
                        END,END
                ));

        // The edit path either ends or diverts to the clarifier.
        mainGraph.addConditionalEdges("dataedit_finish", AsyncEdgeAction.edge_async(DataEditRoute),
                Map.of(
                        "clarifier_finish", "clarifier_finish",
                        END,END
                ));


        // Submit, reachable from two places, has the same two exits.
        mainGraph.addConditionalEdges("datasubmit_finish", AsyncEdgeAction.edge_async(DataSubmitRoute),
                Map.of(
                        "clarifier_finish", "clarifier_finish",
                        END,END
                ));

        // Open-window-select has the same two exits, the clarifier or END.
        mainGraph.addConditionalEdges("openwin_select_finish",AsyncEdgeAction.edge_async(OpenWinSelectRoute),
                Map.of(
                        "clarifier_finish", "clarifier_finish",
                        END, END
                ));
        // This plain edge makes the clarifier always terminal, so a diversion never loops back
        // into the flow.
        mainGraph.addEdge("clarifier_finish", END);


        // The graph is returned as built, without compiling, and each call creates new nodes,
        // edges and a new key strategy map.
        return mainGraph;
    }
}
