/*
 * Drives the query-case graph down its side routes through the blocking /api/v1/chat-graph
 * endpoint and the streamed /api/v1/graph/stream/search, changing one stub reply per case. An
 * intent reply with a result answers at once, and a fenced or empty intent still runs to the rows.
 * A missing plan or failing SQL ends in clarification.
 */
package com.drarenor.aiready.graph.rag.management;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;

/** The routes of the query-case graph: an answer from the intent, no query plan, and SQL that fails. */
class GraphRoutesTest extends GraphRagTestSupport {

    String chatGraph(String body) {
        // HTTP header names are case-insensitive, so chatid here and chatId in streamGraph name
        // the same header.
        return client.post().uri("/api/v1/chat-graph").contentType(MediaType.TEXT_PLAIN).header("chatid", "routes")
                .header("modulecode", "SO").bodyValue(body).exchange().expectBody(String.class).returnResult().getResponseBody();
    }

    String streamGraph(String body) {
        return events(client.post().uri("/api/v1/graph/stream/search").contentType(MediaType.TEXT_PLAIN).header("chatId", "routes")
                .header("moduleCode", "SO").bodyValue(body));
    }

    @Test
    void anAnswerFoundByTheIntentEndsTheRun() {
        // followUp true with a result ends the run with that text, and the stream never reaches
        // StreamQueryCaseNode.
        rules("【意图分析】", "{\"followUp\": true, \"followUpQuestion\": \"\", \"result\": \"共2张订单\"}");
        assertThat(chatGraph("一共几张？")).isEqualTo("共2张订单");
        assertThat(streamGraph("一共几张？")).contains("共2张订单").doesNotContain("[StreamQueryCaseNode]");
    }

    @Test
    void anIntentInCodeFencesWithoutFollowUpQuestion_orNoIntentAtAll_runsToTheRows() {
        // The reply is wrapped in a markdown json fence and lacks followUpQuestion, yet both
        // endpoints must still return the rows.
        rules("【意图分析】", "```json\n{\"followUp\": false, \"result\": \"\"}\n```");
        assertThat(chatGraph("全部销售订单")).contains(LlmJobsTest.ROW_GLOBEX);
        assertThat(streamGraph("全部销售订单")).contains("[StreamSqlExecutorNode]", LlmJobsTest.ROW_GLOBEX).endsWith("[complete]");
        // An empty intent reply is the second case and must also reach the rows and complete.
        rules("【意图分析】", "");
        assertThat(chatGraph("全部销售订单")).contains(LlmJobsTest.ROW_GLOBEX);
        assertThat(streamGraph("全部销售订单")).contains(LlmJobsTest.ROW_GLOBEX).endsWith("[complete]");
    }

    @Test
    void noQueryPlanFoundIsClarified() {
        // When the ranking reply names no plan, the blocking answer becomes a clarification that
        // offers the default clarify reply.
        rules("【方案排序】", "无");
        assertThat(chatGraph("上个月的发票")).startsWith("您是否想问的是：").contains("查询全部销售订单？");
        // For the stream, the plan names an entity that does not exist, and clarification must
        // come before any SQL generation.
        rules("【查询方案】", "{\"entity\": \"查无实体\", \"condition\": \"\"}");
        assertThat(streamGraph("上个月的发票")).contains("[StreamClarifierNode]", "查询全部销售订单？")
                .doesNotContain("[StreamGenerateSqlNode]");
    }

    @Test
    void failingSqlIsClarified() {
        // This rule sits before the broad SQL default, so the generated SQL names a missing table.
        // The stream shows 错误的sql before StreamClarifierNode.
        rules("【生成SQL】", "select * from no_such_table");
        assertThat(chatGraph("全部销售订单")).startsWith("您是否想问的是：");
        assertThat(streamGraph("全部销售订单")).contains("错误的sql", "[StreamClarifierNode]", "查询全部销售订单？");
    }
}
