/*
 * Calls the three ingestion endpoints and checks what they write to the run database:
 * vector_store_generate for save and pgtovector, kno_job_ui_dataentity_metadata for pgtopg. Each
 * test first deletes or edits the rows it checks, so its result does not depend on earlier tests
 * or on the job ChatGraphTest loads. The SCL edits made here last only for one test, because the
 * base class reloads the SCL rows before each test.
 */
package com.drarenor.aiready.assistant;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * GET /api/assistant/save, /api/assistant/pgtovector and /api/assistant/pgtopg.
 */
class IngestionJobsTest extends AssistantTestBase {

    private static final Map<String, String> JOB = Map.of("product", "TST", "version", "1.0", "jobCode", "tst_order");

    @Test
    void saveStoresTheT100DocumentsSplitBySeparator() {
        // Deleting first makes the size assertion count only the chunks of this call.
        runJdbc.update("DELETE FROM vector_store_generate WHERE metadata->>'source' = ?", "t100银企直连对账API说明");
        client.get().uri("/api/assistant/save").exchange().expectStatus().isOk().expectBody(String.class).isEqualTo("OK");
        // The boolean ORDER BY puts the chunk without that text first, since false sorts before
        // true, which fixes the order the next asserts rely on.
        List<String> chunks = runJdbc.queryForList("SELECT content FROM vector_store_generate WHERE metadata->>'source' = ?"
                + " ORDER BY content LIKE '%对账结果提交%'", String.class, "t100银企直连对账API说明");
        assertThat(chunks).hasSize(2);
        // The separator run stays at the end of the first chunk and does not reach the second.
        assertThat(chunks.get(0)).contains("对账单查询").endsWith("$$$$$$$$$$$$$$$$$$$$");
        assertThat(chunks.get(1)).contains("对账结果提交").doesNotContain("$$$");
    }

    @Test
    void pgtovectorStoresTheJobFoundBySimilarity() {
        runJdbc.update("DELETE FROM vector_store_generate WHERE metadata->>'source' = ?", "tst_order");
        client.post().uri("/api/assistant/pgtovector").bodyValue(JOB).exchange().expectStatus().isOk();
        String content = runJdbc.queryForObject("SELECT content FROM vector_store_generate WHERE metadata->>'source' = ?",
                String.class, "tst_order");
        assertThat(content).contains("作业编码：tst_order", "测试订单维护", "功能编号：add");
        // <=> is pgvector's cosine distance; the job's own document being nearest to its embedding
        // shows a real embedding was stored.
        String nearest = runJdbc.queryForObject("SELECT metadata->>'source' FROM vector_store_generate"
                + " ORDER BY embedding <=> (SELECT embedding FROM vector_store_generate WHERE metadata->>'source' = ?) LIMIT 1",
                String.class, "tst_order");
        assertThat(nearest).isEqualTo("tst_order");
    }

    @Test
    void pgtovectorAgainReplacesTheJobsDocument() {
        runJdbc.update("DELETE FROM vector_store_generate WHERE metadata->>'source' = ?", "tst_order");
        client.post().uri("/api/assistant/pgtovector").bodyValue(JOB).exchange().expectStatus().isOk();
        // A second call replaces the job's document instead of adding one, leaving a count of one.
        client.post().uri("/api/assistant/pgtovector").bodyValue(JOB).exchange().expectStatus().isOk();
        assertThat(runJdbc.queryForObject("SELECT count(*) FROM vector_store_generate WHERE metadata->>'source' = ?",
                Integer.class, "tst_order")).isOne();
    }

    @Test
    void pgtopgLeavesAMissingLengthOrPrecisionBlank() {
        // Nulling the length of row 9900 and the digit of row 9901 must yield empty cells in the
        // markdown, not the text null.
        sclJdbc.update("UPDATE scl_ui_entity_property SET length = NULL WHERE id = 9900");
        sclJdbc.update("UPDATE scl_ui_entity_property SET data_type = 'int32', digit = NULL WHERE id = 9901");
        client.post().uri("/api/assistant/pgtopg").bodyValue(JOB).exchange().expectStatus().isOk();
        assertThat(runJdbc.queryForObject("SELECT ui_entity_content_md FROM kno_job_ui_dataentity_metadata WHERE job_code = ?",
                String.class, "tst_order")).contains("|customer|客户|string|||是|", "|status|状态|numeric|1|||");
    }

    @Test
    void pgtopgUpsertsTheRootEntityMetadata() {
        runJdbc.update("DELETE FROM kno_job_ui_dataentity_metadata WHERE job_code = ?", "tst_order");
        client.post().uri("/api/assistant/pgtopg").bodyValue(JOB).exchange().expectStatus().isOk();
        Map<String, Object> row = runJdbc.queryForMap("SELECT * FROM kno_job_ui_dataentity_metadata WHERE job_code = ?", "tst_order");
        assertThat(row).containsEntry("ui_entity_code", "tst_head").containsEntry("business_object_code", "tst_bo");
        assertThat((String) row.get("ui_entity_content_md")).contains("|customer|客户|string|10|", "|lines.item|料号|", "N:未审核");
        assertThat((String) row.get("ui_entity_content")).contains("\"code\":\"lines\"", "\"code\":\"item\"");

        // After the display name changes, a second run must update the same row; containsExactly
        // also checks there is still only one.
        sclJdbc.update("UPDATE scl_ui_entity SET display_name = '测试订单二' WHERE id = 9900");
        client.post().uri("/api/assistant/pgtopg").bodyValue(JOB).exchange().expectStatus().isOk();
        assertThat(runJdbc.queryForList("SELECT ui_entity_display_name FROM kno_job_ui_dataentity_metadata WHERE job_code = ?",
                String.class, "tst_order")).containsExactly("测试订单二");
    }

    @Test
    void pgtopgFailsForAJobWithoutRootEntity() {
        // A job without a root entity gives a server error and writes no metadata row.
        client.post().uri("/api/assistant/pgtopg").bodyValue(Map.of("product", "TST", "version", "1.0", "jobCode", "tst_noroot"))
                .exchange().expectStatus().is5xxServerError();
        assertThat(runJdbc.queryForObject("SELECT count(*) FROM kno_job_ui_dataentity_metadata WHERE job_code = ?",
                Integer.class, "tst_noroot")).isZero();
    }
}
