/*
 * Drives the chat endpoint over several turns of one chat per test and checks the streamed text,
 * the forms held by the StubServer and the memory rows in the run database. Before each test the
 * LLM rules are reset from assistant-rules.json, and once per JVM the run test data is loaded and
 * the tst_order job is ingested through pgtovector and pgtopg so the graph can find it. chat()
 * flattens one turn's events into a string for the assertions, rules() puts extra rules ahead of
 * the file's own, and formId(), form() and row() read a created form back from the StubServer.
 */
package com.drarenor.aiready.assistant;

import static org.assertj.core.api.Assertions.assertThat;

import com.drarenor.aiready.assistant.vo.GraphNodeResponse;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.core.io.ClassPathResource;
import org.springframework.http.codec.ServerSentEvent;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;
import org.springframework.web.client.RestTemplate;

/**
 * POST /api/v1/assistant/stream/e10: each purpose of the chat graph over several turns of one chat,
 * with the stand-in LLM's rules from assistant-rules.json.
 */
class ChatGraphTest extends AssistantTestBase {

    /**
     * Static so the job is loaded once for all tests of this class in the JVM; it is never reset.
     */
    private static boolean loaded;
    /**
     * JUnit makes a new instance per test, so each test has its own chat id and its turns start
     * from 1.
     */
    private final String chatId = UUID.randomUUID().toString();

    @BeforeEach
    void loadJob() throws Exception {
        // Reset with no extra rules so rules added by an earlier test do not carry over.
        rules("");
        if (!loaded) {
            new ResourceDatabasePopulator(new ClassPathResource("run-test-data.sql")).execute(runJdbc.getDataSource());
            Map<String, String> job = Map.of("product", "TST", "version", "1.0", "jobCode", "tst_order");
            client.post().uri("/api/assistant/pgtovector").bodyValue(job).exchange().expectStatus().isOk();
            client.post().uri("/api/assistant/pgtopg").bodyValue(job).exchange().expectStatus().isOk();
            loaded = true;
        }
    }

    @Test
    void addCreatesTheFormAndAsksToConfirmIt() {
        String text = chat("新增订单，客户A001");
        assertThat(text).contains("表单创建完成", "请确认表单内容").endsWith("[complete]");
        assertThat(form(formId(text))).containsEntry("customer", "A001").containsEntry("status", "N");
        // The first turn of a new chat is stored as turn 1.
        assertThat(runJdbc.queryForObject("SELECT content FROM ai_chat_memory WHERE chatid = ? AND turn = 1", String.class, chatId))
                .contains("待确认的内容", "A001");
    }

    @Test
    void editChangesTheFormOfAnEarlierTurn() {
        String formId = formId(chat("新增订单，客户A001"));
        // The form id in the edit turn's output is the one made in the first turn, which shows the
        // earlier form was found through the chat's memory.
        assertThat(chat("把客户改成A003")).contains("表单更新完成", "\"formId\": \"" + formId + "\"").endsWith("[complete]");
        assertThat(form(formId)).containsEntry("customer", "A003");
    }

    @Test
    void searchListsTheFormDataByTheModelsConditions() {
        String formId = formId(chat("新增订单，客户A001"));
        // Two rules go ahead of the file's rules: the first answers the search-condition prompt
        // with a search on this form's id, and the second matches only a prompt whose result list
        // holds A001 inside one object and replies found one, so the assertion proves the search
        // result reached the model. Backslashes are escaped once for Java, once for JSON and once
        // for the regex.
        rules("{\"match\": \"任务：查询条件\", \"reply\": \"{\\\"searchInfo\\\": [{\\\"field\\\": \\\"formId\\\", \\\"operator\\\": \\\"=\\\", "
                + "\\\"value\\\": \\\"" + formId + "\\\"}], \\\"pageInfo\\\": {\\\"pageNo\\\": 1}}\"},"
                + "{\"match\": \"查询结果：\\\\[\\\\{[^\\\\]]*A001[^\\\\]]*\\\\}\\\\]\", \"reply\": \"found one\"},");
        assertThat(chat("查询客户的订单")).contains("查询完成", "found one").endsWith("[complete]");
    }

    @Test
    void commitSubmitsTheForm() {
        String formId = formId(chat("新增订单，客户A001"));
        // With a complete form the commit turn goes straight through, without the clarifier node.
        assertThat(chat("提交订单")).contains("表单提交完成").doesNotContain("ClarifierNode").endsWith("[complete]");
        assertThat(row(formId)).containsEntry("formStatus", "submitted");
    }

    @Test
    void openWindowChoiceIsBackFilled() {
        String first = chat("新增订单，客户A001或A002");
        assertThat(first).contains("客户有多个候选");
        // With two candidate customers the field stays unset until the user picks one in the next
        // turn.
        assertThat(form(formId(first))).doesNotContainKey("customer");
        assertThat(chat("选择A002")).contains("开窗回填完成", "请确认表单内容").endsWith("[complete]");
        assertThat(form(formId(first))).containsEntry("customer", "A002");
    }

    @Test
    void unclearRequestGetsTheClarifiersQuestion() {
        assertThat(chat("你好")).contains("<ClarifierNode>", "请说明您要操作的作业").doesNotContain("<UIEntityNode>").endsWith("[complete]");
        assertThat(runJdbc.queryForObject("SELECT content FROM ai_chat_memory WHERE chatid = ?", String.class, chatId))
                .contains("待澄清内容");
    }

    @Test
    void chatIsAnsweredWithTheStreamHeaders() {
        // Kept apart from chat() because it needs the response headers and the raw body, where the
        // end of the turn shows as event:complete.
        client.mutate().responseTimeout(Duration.ofSeconds(60)).build()
                .post().uri("/api/v1/assistant/stream/e10").header("chatid", chatId).bodyValue("你好").exchange()
                .expectStatus().isOk()
                .expectHeader().valueEquals("Cache-Control", "no-cache")
                .expectHeader().valueEquals("Access-Control-Allow-Headers", "Cache-Control")
                .expectBody(String.class).value(body -> assertThat(body).contains("event:complete"));
    }

    @Test
    void editWithoutAnEarlierFormReportsTheFailedUpdate() {
        // A fresh chat has no earlier form, so the update fails and its error text is relayed into
        // the stream while the turn still completes.
        assertThat(chat("把客户改成A003")).contains("更新表单数据失败：form not found").endsWith("[complete]");
    }

    @Test
    void failedSubmitIsExplainedByTheValidation() {
        String formId = formId(chat("新增订单，客户空"));
        assertThat(chat("提交订单")).contains("表单还不完整").endsWith("[complete]");
        // A failed submit leaves the form in draft status.
        assertThat(row(formId)).containsEntry("formStatus", "draft");
    }

    /** One turn; the text of all events, each node's first chunk marked <node>, then [event name]. */
    private String chat(String query) {
        // The response timeout is raised for the client and block also waits at most 60 seconds
        // for the whole stream to finish.
        List<ServerSentEvent<GraphNodeResponse>> events = client.mutate().responseTimeout(Duration.ofSeconds(60)).build()
                .post().uri("/api/v1/assistant/stream/e10").header("chatid", chatId).bodyValue(query).exchange()
                .expectStatus().isOk().returnResult(new ParameterizedTypeReference<ServerSentEvent<GraphNodeResponse>>() { })
                .getResponseBody().collectList().block(Duration.ofSeconds(60));
        StringBuilder text = new StringBuilder();
        String node = null;
        for (ServerSentEvent<GraphNodeResponse> event : events) {
            // Named events such as complete carry no node data; only the name is appended, so a
            // finished turn ends in [complete].
            if (event.event() != null) {
                text.append('[').append(event.event()).append(']');
            } else {
                // A tag is written only when the node name changes; for example chunks from A, A,
                // B give <A>text text<B>text.
                if (!event.data().getNodeName().equals(node)) {
                    node = event.data().getNodeName();
                    text.append('<').append(node).append('>');
                }
                text.append(event.data().getText());
            }
        }
        return text.toString();
    }

    private static void rules(String before) {
        try {
            String file = new String(new ClassPathResource("assistant-rules.json").getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            // The extra rules are inserted right after the first opening bracket of the rule
            // array, so each must end in a comma to keep the JSON valid; quoteReplacement stops a
            // $ or backslash in them from being read as a group reference, and an empty string
            // leaves the file unchanged.
            STUB.llmRules(file.replaceFirst("\\[", "[" + Matcher.quoteReplacement(before)));
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String formId(String text) {
        // Takes the first form id, F followed by digits, and fails the test when the text has
        // none.
        Matcher matcher = Pattern.compile("\"formId\": \"(F\\d+)\"").matcher(text);
        assertThat(matcher.find()).as("a form in " + text).isTrue();
        return matcher.group(1);
    }

    private static Map<String, Object> form(String formId) {
        // Reads the form straight from the StubServer rather than through the assistant, returning
        // data.formData of its answer.
        Map<?, ?> answer = new RestTemplate().postForObject(STUB.url() + "/form/job/read/data", Map.of("formId", formId), Map.class);
        return (Map<String, Object>) ((Map<?, ?>) answer.get("data")).get("formData");
    }

    private static Map<String, Object> row(String formId) {
        // Lists tst_order rows filtered by this form id and returns the first; the cast chain
        // follows the StubServer's data.data.rows nesting.
        Map<?, ?> answer = new RestTemplate().postForObject(STUB.url() + "/form/job/list", Map.of("jobCode", "tst_order",
                "searchInfo", List.of(Map.of("field", "formId", "value", formId))), Map.class);
        return ((List<Map<String, Object>>) ((Map<?, ?>) ((Map<?, ?>) answer.get("data")).get("data")).get("rows")).get(0);
    }
}
