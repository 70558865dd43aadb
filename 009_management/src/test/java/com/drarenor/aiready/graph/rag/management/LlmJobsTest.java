/*
 * Runs the endpoints that call the model, each answering from the two E10 rows. Stub replies come
 * from GraphRagTestSupport and are overridden per test. It covers multi-turn chat, SQL repair
 * after a failure, the streamed search, the condition job, the e10 query variants, and saving an
 * example that the next SQL generation reuses.
 */
package com.drarenor.aiready.graph.rag.management;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.ai.document.Document;
import org.springframework.http.MediaType;

/** The jobs that ask the LLM (the stand-in, with the rules each test sets), answered from the rows of E10. */
class LlmJobsTest extends GraphRagTestSupport {

    /**
     * Markdown table rows as the answers render them, one space around each cell.
     */
    static final String ROW_ACME = "| SO001 | ACME | 100 |";
    static final String ROW_GLOBEX = "| SO002 | Globex | 250 |";

    /**
     * Posts the query as plain text with a chat id and module SO, and requires status 200.
     */
    String post(String path, String chatid, String body) {
        return client.post().uri(path).contentType(MediaType.TEXT_PLAIN).header("chatid", chatid).header("modulecode", "SO")
                .bodyValue(body).exchange().expectStatus().isOk().expectBody(String.class).returnResult().getResponseBody();
    }

    /**
     * The query goes through a template variable, so the Chinese text is encoded.
     */
    String get(String path, String query) {
        return client.get().uri(b -> b.path(path).queryParam("query", "{q}").build(query)).exchange()
                .expectStatus().isOk().expectBody(String.class).returnResult().getResponseBody();
    }

    @Test
    void chatAnswersWithAMarkdownTableAndKeepsTheTurn() {
        assertThat(post("/api/v1/chat", "chat-1", "全部销售订单")).contains(ROW_ACME, ROW_GLOBEX);
        // The turn is stored in chat_history under its chat id, with ALL_SQL from the default SQL
        // rule as the generated SQL.
        assertThat(graphDb.queryForObject("select generated_sql from chat_history where chatid = 'chat-1'", String.class))
                .isEqualTo(ALL_SQL);
    }

    @Test
    void chatMergesAFollowUpWithTheLastTurn_orAnswersFromIt() {
        // The first turn gives the follow-up an earlier turn to merge with.
        post("/api/v1/chat", "chat-2", "全部销售订单");
        // The merged question contains 金额大于150, which the second pattern matches, so the SQL
        // filters amount > 150: Globex (250) stays and ACME (100) drops.
        rules("【多轮对话】", "{\"followUp\": false, \"followUpQuestion\": \"金额大于150的销售订单\", \"result\": \"\"}",
                "金额大于150", "select doc_no, customer, amount from sales_order where amount > 150");
        assertThat(post("/api/v1/chat", "chat-2", "大于150的呢")).contains(ROW_GLOBEX).doesNotContain(ROW_ACME);
        rules("【多轮对话】", "{\"followUp\": true, \"followUpQuestion\": \"\", \"result\": \"共2张订单\"}");
        // The reply must equal the result text exactly.
        assertThat(post("/api/v1/chat", "chat-2", "一共几张？")).isEqualTo("共2张订单");
    }

    @Test
    void chatRetriesAFailedSqlOnceWithTheError() {
        // The fix rule only matches a 【修正SQL】 prompt that contains no_such_table, so the retry
        // must carry the failed SQL or its error. [\\s\\S]* spans line breaks, which . does not.
        rules("【修正SQL】[\\s\\S]*no_such_table", ALL_SQL, "【生成SQL】", "select * from no_such_table");
        assertThat(post("/api/v1/chat", "chat-3", "全部销售订单")).contains(ROW_ACME, ROW_GLOBEX);
    }

    @Test
    void chatRetriesAFailedSavedExampleSqlWithTheTableMeta() {
        // The saved example for this exact question holds SQL on a missing table.
        examples.add(List.of(new Document("全部销售订单", Map.of("mainTable", "sales_order", "tables", "sales_order",
                "example", "select * from no_such_table", "content", ""))));
        // This fix rule also needs create table sales_order in the prompt, so the retry must
        // include the table's definition.
        rules("【修正SQL】[\\s\\S]*create table sales_order[\\s\\S]*no_such_table", ALL_SQL);
        assertThat(post("/api/v1/chat", "chat-4", "全部销售订单")).contains(ROW_ACME, ROW_GLOBEX);
    }

    @Test
    void chatWithATableThatHasNoSubOrForeignKeyTables() {
        // Clears both columns in every table_meta row; the chat must still reach the rows.
        graphDb.update("update table_meta set sub_tables = null, fk_tables = null");
        assertThat(post("/api/v1/chat", "chat-5", "全部销售订单")).contains(ROW_ACME, ROW_GLOBEX);
    }

    @Test
    void aChatWithoutModuleCodeLeavesTheNextChatsModule() {
        client.post().uri("/api/v1/chat").contentType(MediaType.TEXT_PLAIN).header("chatid", "chat-6")
                .bodyValue("全部销售订单").exchange().expectStatus().is5xxServerError();
        assertThat(post("/api/v1/chat", "chat-7", "全部销售订单")).contains(ROW_ACME, ROW_GLOBEX);
    }

    @Test
    void chatGraphRunsTheQueryPlanToTheRows() {
        assertThat(post("/api/v1/chat-graph", "graph-1", "全部销售订单")).contains(ROW_ACME, ROW_GLOBEX);
    }

    @Test
    void streamSearchSendsNodeEventsAndCompletes() {
        String posted = events(client.post().uri("/api/v1/graph/stream/search").contentType(MediaType.TEXT_PLAIN)
                .header("chatId", "stream-1").header("moduleCode", "SO").bodyValue("全部销售订单"));
        // Every node heading, the generated SQL and a row must appear, and the run must end with
        // the complete event.
        assertThat(posted).contains("[StreamQueryIntentNode]", "[StreamQueryCaseNode]", "[StreamGenerateSqlNode]", ALL_SQL,
                "[StreamSqlExecutorNode]", ROW_GLOBEX).endsWith("[complete]");
        // The GET variant takes chat id, module and query as query parameters.
        String got = events(client.get().uri("/api/v1/graph/stream/search/get?chatId=stream-2&moduleCode=SO&query={q}", "全部销售订单"));
        assertThat(got).contains("[StreamSqlExecutorNode]", ROW_ACME).endsWith("[complete]");
    }

    @Test
    void streamSearchCarriesTheSseHeaders() {
        client.post().uri("/api/v1/graph/stream/search").contentType(MediaType.TEXT_PLAIN).header("chatId", "stream-3")
                .header("moduleCode", "SO").bodyValue("全部销售订单").exchange().expectStatus().isOk()
                .expectHeader().valueEquals("Cache-Control", "no-cache").returnResult(String.class).getResponseBody().blockLast();
    }

    @Test
    void conditionQueryAsksWithTheJobsParameters() {
        // The pattern needs customer 客户 in the prompt, so the reply comes back only if the prompt
        // lists that parameter of JOB1.
        rules("【任务条件】[\\s\\S]*customer 客户", "customer = 'ACME'");
        String condition = client.post().uri("/api/v1/graph/condition/query").contentType(MediaType.APPLICATION_JSON)
                .bodyValue(Map.of("jobCode", "JOB1", "query", "ACME的订单")).exchange().expectBody(String.class)
                .returnResult().getResponseBody();
        // The endpoint returns the model reply unchanged as the condition.
        assertThat(condition).isEqualTo("customer = 'ACME'");
    }

    @Test
    void e10QueryThroughTheGraph() {
        // Sets the current module to SO first, because tests share the context and another test
        // may have changed it.
        client.get().uri("/api/v1/graph/gr/changeModuleCode?moduleCode=SO").exchange().expectStatus().isOk();
        assertThat(get("/api/v1/graph/e10/q", "全部销售订单")).contains(ROW_ACME, ROW_GLOBEX);
    }

    @Test
    void e10QueryWithNoRag() {
        // The no-RAG answer pads table cells more widely, so only a prefix of the Globex row is
        // compared.
        assertThat(get("/api/v1/graph/e10/qn", "全部销售订单")).contains(ALL_SQL, "| SO002  | Globex   | 250");
    }

    @Test
    void e10QueryWithReRank() {
        assertThat(get("/api/v1/graph/e10/qr", "全部销售订单")).contains(ALL_SQL, ROW_GLOBEX);
    }

    @Test
    void e10QueryWithReRankTakesTheIndexFromTheReply() {
        // A second example in the store makes the reply's index choose between documents.
        examples.add(List.of(new Document("全部销售订单", Map.of("tables", "sales_order", "example", ALL_SQL, "content", ""))));
        // Neither reply is a bare in-range index: one wraps the number in text and one is
        // negative. Both must still give ALL_SQL and the rows.
        for (String index : new String[] {"文档0", "-2"}) {
            rules("【文档排序】", index);
            assertThat(get("/api/v1/graph/e10/qr", "全部销售订单")).contains(ALL_SQL, ROW_GLOBEX);
        }
    }

    @Test
    void generateSqlUsesASavedExampleOnceItExists() {
        String acme = "select doc_no, amount from sales_order where customer = 'ACME'";
        // Before saving, the SQL comes from the model (ALL_SQL through the default rule), and the
        // first way reads 大模型(LLM).
        client.get().uri(b -> b.path("/api/v1/graph/gr/generateSql").queryParam("moduleCode", "SO").queryParam("query", "{q}")
                .build("ACME的订单")).exchange().expectBody().jsonPath("$.data.sql").isEqualTo(ALL_SQL)
                .jsonPath("$.data.sqlGenerateWays[0]").isEqualTo("大模型(LLM)");
        client.post().uri(b -> b.path("/api/v1/graph/gr/saveExample").queryParam("query", "{q}").queryParam("sql", "{s}")
                .build("ACME的订单", acme)).exchange().expectStatus().isOk();
        // After saving, the same question gets the saved SQL, and the first way reads 向量知识库.
        client.get().uri(b -> b.path("/api/v1/graph/gr/generateSql").queryParam("moduleCode", "SO").queryParam("query", "{q}")
                .build("ACME的订单")).exchange().expectBody().jsonPath("$.data.sql").isEqualTo(acme)
                .jsonPath("$.data.sqlGenerateWays[0]").isEqualTo("向量知识库");
        // Saving adds exactly one history row for that SQL.
        assertThat(graphDb.queryForObject("select count(*) from history where sql_str = ?", Integer.class, acme)).isEqualTo(1);
    }
}
