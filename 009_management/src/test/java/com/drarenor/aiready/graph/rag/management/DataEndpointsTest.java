/*
 * Exercises the management endpoints that answer straight from the graph database and the E10
 * database, without calling the model. Rows are reset before each test by GraphRagTestSupport.
 * Several endpoints are checked under both /api/v1 and /api/v1/graph/gr: the graph/gr ones wrap
 * results in Msg (code 0 with data, or -1 with msg), and the plain ones return the bare value. The
 * E10 query endpoint must report SQL errors and data-changing statements as code -1 and leave the
 * rows as they were.
 */
package com.drarenor.aiready.graph.rag.management;

import static org.assertj.core.api.Assertions.assertThat;

import com.drarenor.aiready.graph.rag.agent.service.E10ServiceV2;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** The endpoints that read and write the program's tables and E10 without the LLM. */
class DataEndpointsTest extends GraphRagTestSupport {

    @Autowired
    E10ServiceV2 e10ServiceV2;

    @Test
    void rolesDomainsAndModulesOfADomain() {
        // The expected values come from the rows that graph-test-data.sql loads before each test.
        client.get().uri("/api/v1/getRoles").exchange().expectBody()
                .jsonPath("$[0].roleCode").isEqualTo("SALES").jsonPath("$[0].business_scope").isEqualTo("订单");
        // Both prefixes must serve the same domain and module lists, so each prefix is checked
        // against identical JSON paths.
        for (String prefix : new String[] {"/api/v1", "/api/v1/graph/gr"}) {
            client.get().uri(prefix + "/getDomains").exchange().expectBody()
                    .jsonPath("$[0].domainName").isEqualTo("供应链");
            client.get().uri(prefix + "/getModulesByDomainCode?domainCode=SCM").exchange().expectBody()
                    .jsonPath("$[0].moduleCode").isEqualTo("SO").jsonPath("$[0].entitys").isEqualTo("sales_order");
        }
    }

    @Test
    void moduleByCodeCarriesItsEntities_unknownCodeGivesNoModule() {
        client.get().uri("/api/v1/getModuleByCode?moduleCode=SO").exchange().expectBody()
                .jsonPath("$.moduleEntitys[0].entityCode").isEqualTo("sales_order");
        client.get().uri("/api/v1/graph/gr/getModuleByCode?moduleCode=SO").exchange().expectBody()
                .jsonPath("$.code").isEqualTo(0).jsonPath("$.data.moduleEntitys[0].entityName").isEqualTo("销售订单");
        // An unknown module code is not an error: graph/gr answers code 0 with no data field, and
        // the plain path answers with an empty body.
        client.get().uri("/api/v1/graph/gr/getModuleByCode?moduleCode=NONE").exchange().expectBody()
                .jsonPath("$.code").isEqualTo(0).jsonPath("$.data").doesNotExist();
        client.get().uri("/api/v1/getModuleByCode?moduleCode=NONE").exchange().expectBody().isEmpty();
    }

    @Test
    void changeModuleCodeSwitchesTheModuleOfLaterQueries() {
        // Current module is state held in E10ServiceV2.
        client.get().uri("/api/v1/graph/gr/changeModuleCode?moduleCode=XX").exchange().expectStatus().isOk();
        assertThat(e10ServiceV2.getCurrentModuleCode()).isEqualTo("XX");
        // SO is set again because all test classes share one context, and later tests expect
        // module SO.
        client.get().uri("/api/v1/graph/gr/changeModuleCode?moduleCode=SO").exchange().expectStatus().isOk();
    }

    @Test
    void modelsAndTest() {
        // The data array must hold exactly two models.
        client.get().uri("/api/v1/dashscope/getModels").exchange().expectBody().jsonPath("$.data.length()").isEqualTo(2);
        client.get().uri("/api/v1/graph/gr/test").exchange().expectBody(String.class).isEqualTo("hello from backend");
    }

    @Test
    void dataFromE10_andItsSqlErrorAsMsgError() {
        // The SQL goes in through a URI template variable, so spaces and the asterisk are encoded.
        // Because of order by doc_no, data[1] is SO002, with Globex and 250 from rows().
        client.post().uri(b -> b.path("/api/v1/graph/gr/getDataFromE10Db").queryParam("sql", "{sql}")
                        .build("select * from sales_order order by doc_no")).exchange().expectBody()
                .jsonPath("$.code").isEqualTo(0).jsonPath("$.data[1].customer").isEqualTo("Globex")
                .jsonPath("$.data[1].amount").isEqualTo(250);
        // For a missing table the endpoint answers -1, with the database message naming the table.
        client.post().uri(b -> b.path("/api/v1/graph/gr/getDataFromE10Db").queryParam("sql", "{sql}")
                        .build("select * from no_such_table")).exchange().expectBody()
                .jsonPath("$.code").isEqualTo(-1).jsonPath("$.msg").value(msg -> assertThat(msg.toString()).contains("no_such_table"));
    }

    @Test
    void dataFromE10RunsNoStatementThatChangesData() {
        // One statement is an update with returning, which would yield a result set if run, so the
        // check also covers writes that return rows.
        for (String sql : new String[] {"update sales_order set amount = 1 returning doc_no", "delete from sales_order"}) {
            client.post().uri(b -> b.path("/api/v1/graph/gr/getDataFromE10Db").queryParam("sql", "{sql}").build(sql))
                    .exchange().expectBody().jsonPath("$.code").isEqualTo(-1);
        }
        // The amounts still read 100 and 250 as inserted by rows(), so neither statement changed
        // data.
        assertThat(e10Db.queryForList("select amount from sales_order order by doc_no", Integer.class)).containsExactly(100, 250);
    }

    @Test
    void historySqlAndItsUseCount() {
        // queryForObject throws unless exactly one row comes back, so the reset must leave one
        // history row.
        Long id = graphDb.queryForObject("select id from history", Long.class);
        client.get().uri("/api/v1/graph/gr/increaseUsed?id=" + id).exchange().expectStatus().isOk();
        // used reads 2 after one increase, so the seeded row starts at 1.
        client.get().uri("/api/v1/graph/gr/findHistorySql").exchange().expectBody()
                .jsonPath("$[0].sqlStr").isEqualTo("select * from sales_order").jsonPath("$[0].used").isEqualTo(2);
    }
}
