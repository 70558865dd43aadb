/*
 * Turns the @Tool-annotated methods of the injected E10Tool bean into tool callbacks, exposed
 * through one ToolCallbackProvider bean.
 */
package com.drarenor.aiready.graph.rag.mcp.config;

import com.drarenor.aiready.graph.rag.mcp.tool.E10Tool;

import org.springframework.ai.tool.ToolCallbackProvider;
import org.springframework.ai.tool.method.MethodToolCallbackProvider;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class McpServerConfiguration {

    @Bean
    public ToolCallbackProvider toolCallbackProvider(E10Tool e10Tool) {
        // Only E10Tool is listed, so a new tool class must also be passed to toolObjects to be
        // exposed.
        return MethodToolCallbackProvider.builder().toolObjects(e10Tool).build();
    }
}
