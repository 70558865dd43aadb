/*
 * Base class for the management tests. A static block starts the stub server, and
 * @DynamicPropertySource points the OpenAI and Ollama base URLs at it before the Spring context
 * starts. Before each test, rows() reloads the graph data, recreates sales_order in E10 with two
 * rows, adds one query-plan document and calls rules() with no pairs, so only the default replies
 * apply. events() reduces a streamed response to readable text, and rules() lets a test put its
 * own regex replies ahead of the defaults.
 */
package com.drarenor.aiready.graph.rag.management;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.springframework.ai.document.Document;
import org.springframework.ai.vectorstore.pgvector.PgVectorStore;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.test.autoconfigure.web.reactive.AutoConfigureWebTestClient;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.core.io.ClassPathResource;
import org.springframework.http.codec.ServerSentEvent;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.reactive.server.WebTestClient;
import org.springframework.test.web.reactive.server.WebTestClient.RequestHeadersSpec;

import stubs.StubServer;

/**
 * The program's context against PostgreSQL (aiready_graph, aiready_e10) with the LLM stand-in in-process;
 * one context for all test classes. Each test starts from the same rows and sets the stand-in's rules.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@AutoConfigureWebTestClient(timeout = "PT60S")
abstract class GraphRagTestSupport {

    /**
     * Static, so the server runs before the property source reads its url and serves every test
     * class in the JVM.
     */
    static final StubServer STUB;

    static {
        try {
            STUB = StubServer.start(0, Map.of());
        } catch (IOException e) {
            // A checked IOException cannot leave a static initializer, so it is rethrown
            // unchecked, which fails class initialization.
            throw new UncheckedIOException(e);
        }
    }

    /** The query plan of sales_order in the example vector store; its text is near both forms of the plan. */
    static final String PLAN_ID = "00000000-0000-0000-0000-000000000001";
    static final String PLAN_TEXT = "实体：sales_order 查询条件：全部 {\"entity\": \"sales_order\", \"condition\": \"全部\"}";
    /**
     * The default SQL reply; tests compare generated SQL, chat_history rows and answers against
     * it.
     */
    static final String ALL_SQL = "select doc_no, customer, amount from sales_order order by doc_no";

    @DynamicPropertySource
    static void standIn(DynamicPropertyRegistry registry) {
        // Both model clients are sent to the stub, so no test calls an outside model service.
        registry.add("spring.ai.openai.base-url", STUB::url);
        registry.add("spring.ai.ollama.base-url", STUB::url);
    }

    @Autowired
    WebTestClient client;

    @Autowired
    @Qualifier("graphpgSqlJdbcTemplate")
    JdbcTemplate graphDb;

    @Autowired
    @Qualifier("graphE10SqlServerJdbcTemplate")
    JdbcTemplate e10Db;

    @Autowired
    @Qualifier("graphsqlExamplePgVectorStore")
    PgVectorStore examples;

    @BeforeEach
    void rows() {
        new ResourceDatabasePopulator(new ClassPathResource("graph-test-data.sql")).execute(graphDb.getDataSource());
        e10Db.execute("drop table if exists sales_order");
        // sales_order is dropped and created again rather than emptied, so every test sees exactly
        // SO001 ACME 100 and SO002 Globex 250, even after a test changed them.
        e10Db.execute("create table sales_order(doc_no varchar(32), customer varchar(64), amount numeric)");
        e10Db.update("insert into sales_order values ('SO001', 'ACME', 100), ('SO002', 'Globex', 250)");
        // The metadata marks the document as the query plan of sales_order with ALL_SQL as its
        // example. The default 【方案排序】 reply picks it by PLAN_ID.
        examples.add(List.of(new Document(PLAN_ID, PLAN_TEXT, Map.of("sourceFrom", "query_plan", "mainTable", "sales_order",
                "tables", "sales_order", "example", ALL_SQL, "content", ""))));
        // With no pairs, the stub is given the default rule list alone.
        rules();
    }

    /** The events of a streamed run as text: each node's chunks joined under [nodeName], then [event] of the last. */
    static String events(RequestHeadersSpec<?> request) {
        // The response is collected and blocked on, so this returns only after the stream ends,
        // within the 60-second client timeout.
        List<ServerSentEvent<Map<String, String>>> events = request.exchange().expectStatus().isOk()
                .returnResult(new ParameterizedTypeReference<ServerSentEvent<Map<String, String>>>() {})
                .getResponseBody().collectList().block();
        StringBuilder text = new StringBuilder();
        // node holds the last heading written, so consecutive chunks of one node share a single
        // heading.
        String node = null;
        for (ServerSentEvent<Map<String, String>> event : events) {
            String eventNode = event.data().get("nodeName");
            // Example: events (A,"x"), (A,"y"), (B,"z") and a final event with null nodeName and
            // event complete give "\n[A]\nxy\n[B]\nz\n[complete]".
            if (eventNode != null && !eventNode.equals(node)) {
                text.append("\n[").append(node = eventNode).append("]\n");
            }
            text.append(event.data().get("text"));
        }
        // The last event's name, complete or error, closes the text, which is why tests check
        // endsWith("[complete]").
        return text.append("\n[").append(events.get(events.size() - 1).event()).append("]").toString();
    }

    /**
     * Sets the stand-in's rules from pairs of regex and reply, tried before the default rules of a query that runs
     * through to the rows of sales_order.
     */
    static void rules(String... matchAndReply) {
        List<Map<String, String>> rules = new ArrayList<>();
        // Arguments must come in pairs; an odd count throws ArrayIndexOutOfBoundsException on the
        // unpaired last one.
        for (int i = 0; i < matchAndReply.length; i += 2) {
            rules.add(Map.of("match", matchAndReply[i], "reply", matchAndReply[i + 1]));
        }
        // Each marker matches one kind of prompt. The final "SQL" pattern matches any prompt
        // containing SQL, so generate and fix prompts get ALL_SQL unless an earlier rule matches.
        String[] defaults = {
                "【多轮对话】", "{\"followUp\": false, \"followUpQuestion\": \"全部销售订单\", \"result\": \"\"}",
                "【意图分析】", "{\"followUp\": false, \"followUpQuestion\": \"全部销售订单\", \"result\": \"\"}",
                "【选择实体】", "sales_order",
                "【查询方案】", "{\"entity\": \"sales_order\", \"condition\": \"全部\"}",
                "【方案排序】", PLAN_ID,
                "【文档排序】", "0",
                "【扩展问题】", "[\"销售订单列表\", \"所有的销售订单\"]",
                "【选择表】", "sales_order",
                "【澄清", "查询全部销售订单？",
                "SQL", ALL_SQL};
        for (int i = 0; i < defaults.length; i += 2) {
            rules.add(Map.of("match", defaults[i], "reply", defaults[i + 1]));
        }
        try {
            // The rules reach the stub as a JSON array of objects with match and reply keys.
            STUB.llmRules(new ObjectMapper().writeValueAsString(rules));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
