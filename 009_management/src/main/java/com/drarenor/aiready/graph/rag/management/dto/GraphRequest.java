/*
 * Carries one streamed graph request built with the Lombok builder. GraphServiceImpl uses threadId
 * as the task key and puts query, chatId and moduleCode into the graph inputs.
 */
package com.drarenor.aiready.graph.rag.management.dto;

import lombok.Builder;
import lombok.Data;

/**
 * 流式图处理请求
 */
@Data
@Builder
public class GraphRequest {
    private String agentId;
    private String threadId;
    private String chatId;
    private String moduleCode;
    private String roleCode;
    private String query;
    private boolean humanFeedback;
    private boolean rejectedPlan;
    private boolean nl2sqlOnly;
    private boolean plainReport;
}
