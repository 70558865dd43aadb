/*
 * Built through Lombok's builder; booleans left unset there are false and strings are null.
 */
package com.drarenor.aiready.assistant.graph.entity;

import lombok.Builder;
import lombok.Data;

/**
 * One request to run an agent's graph.
 */
@Data
@Builder
public class GraphRequest {
    private String agentId;
    private String threadId;
    private String chatId;
    private String query;
    private boolean humanFeedback;
    private boolean rejectedPlan;
    private boolean nl2sqlOnly;
    private boolean plainReport;
}
