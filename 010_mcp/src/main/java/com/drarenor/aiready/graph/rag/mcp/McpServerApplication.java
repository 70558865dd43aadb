/*
 * Starts the Spring Boot context, whose scanning of this package and its subpackages registers the
 * configuration, services and tool.
 */
package com.drarenor.aiready.graph.rag.mcp;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class McpServerApplication {
    public static void main(String[] args) {
        SpringApplication.run(McpServerApplication.class, args);
    }
}
