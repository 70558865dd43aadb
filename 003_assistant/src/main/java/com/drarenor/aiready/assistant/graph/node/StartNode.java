/*
 * Start node of the graph that puts its configured title into the shared state under the key
 * "title". Nodes are built through create, which reuses the StreamService stored statically when
 * Spring constructs the bean.
 */
package com.drarenor.aiready.assistant.graph.node;

import com.alibaba.cloud.ai.graph.OverAllState;
import com.alibaba.cloud.ai.graph.action.NodeAction;
import com.drarenor.aiready.assistant.component.StreamService;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

// 开始节点
@Service
public class StartNode implements NodeAction {

    private String inputKey;
    private String outputKey;
    private String nodeName;
    private String title;
    private String chatId;
    /**
     * Static so that create can reach it, but it is set only after Spring runs the constructor;
     * calling create before that passes null.
     */
    private static StreamService streamService;

    public StartNode(@Autowired StreamService streamService) {
        this.streamService = streamService;
    }

    @Override
    public Map<String, Object> apply(OverAllState state) {
        // Map.of rejects null values, so title must have been set through create.
        return Map.of("title", title);
    }

    public static StartNode create(String nodeName,String title,String inputKey,String outputKey) {
        StartNode startNode = new StartNode(streamService);
        startNode.inputKey = inputKey;
        startNode.outputKey = outputKey;
        startNode.nodeName = nodeName;
        startNode.title = title;
        return startNode;
    }
}
