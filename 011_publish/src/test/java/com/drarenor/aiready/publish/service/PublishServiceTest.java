/*
 * Integration test that runs the full publish on the example package inside a Spring Boot context
 * and inspects the kno_ tables through a spied JdbcTemplate. Every test starts and ends by
 * deleting all demo_test rows from the twelve tables. The rows() snapshot, a "version:id" list per
 * table, is the measure of whether live rows were kept or replaced. Variants of the package are
 * copies of example in a JUnit temp folder, edited there, so the shared sample never changes.
 */
package com.drarenor.aiready.publish.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.startsWith;
import static org.mockito.Mockito.doThrow;

import com.drarenor.aiready.publish.AppTest;
import com.drarenor.aiready.publish.dto.PublishReq;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.dao.DataAccessResourceFailureException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.bean.override.mockito.MockitoSpyBean;
import org.springframework.util.FileSystemUtils;

/**
 * Publishes the sample package of 011_publish/example under version "test" (source demo_test).
 */
@SpringBootTest(classes = AppTest.class)
class PublishServiceTest {
    /**
     * Every table a publish of this source writes. clean() and rows() both walk this list, so a
     * table left out here would keep rows between tests and escape every snapshot comparison.
     */
    static final List<String> TABLES = List.of("kno_table_meta", "kno_data_entity_metadata", "kno_entity_related_data",
            "kno_entity_related_variable", "kno_job_info", "kno_api_metadata", "kno_apiparam_convert_config", "kno_job_rule",
            "kno_job_ui_dataentity_metadata", "kno_job_openwin_config", "kno_job_pagedsl", "kno_pagedsl");
    /**
     * Source id the example package publishes under. Every cleanup and query filters on it, so
     * rows of other sources are never touched.
     */
    static final String SOURCE = "demo_test";

    @Autowired
    PublishService publishService;
    /**
     * A spy rather than a mock: calls reach the real database, yet one test can still make a
     * single statement throw.
     */
    @MockitoSpyBean
    JdbcTemplate jdbcTemplate;
    @TempDir
    Path temp;

    /**
     * Runs both before and after each test, so a failing test leaves no rows for the next one.
     */
    @BeforeEach
    @AfterEach
    void clean() {
        TABLES.forEach(t -> jdbcTemplate.update("delete from " + t + " where source_id = ?", SOURCE));
    }

    void publish(File dir) {
        PublishReq req = new PublishReq();
        // Replaces the package's own version, so every row lands at product version test.
        req.setProductVersion("test");
        publishService.publish(dir, req);
    }

    /** Copy of the sample package to change. */
    Path sample() throws Exception {
        Path dir = temp.resolve("pkg");
        // Path.of("example") resolves against the working directory, so these tests must run from
        // the module folder that holds example.
        FileSystemUtils.copyRecursively(Path.of("example"), dir);
        return dir;
    }

    /** table -> "version:ids" of the source's rows. */
    Map<String, String> rows() {
        Map<String, String> rows = new TreeMap<>();
        for (String t : TABLES) {
            // Joining version and id with || means a row replaced at the same version still
            // changes the text, because its id changes. For example, two rows give "[test:1,
            // test:2]".
            rows.put(t, String.valueOf(jdbcTemplate.queryForList("select product_version || ':' || id from " + t
                    + " where source_id = ? order by id", String.class, SOURCE)));
        }
        return rows;
    }

    @Test
    void publishFillsEveryTableAtTheLiveVersionAndRepublishReplacesIt() {
        publish(new File("example"));
        Map<String, String> first = rows();
        for (String t : TABLES) {
            assertEquals(List.of("test"), jdbcTemplate.queryForList("select distinct product_version from " + t
                    + " where source_id = ?", String.class, SOURCE), t);
        }
        // One rule comes from validator.json and one from formula.json. The blank-validator test
        // keeps only Formula, and the missing-formula test keeps only Validator.
        assertEquals(2, jdbcTemplate.queryForObject("select count(*) from kno_job_rule where source_id = ?", Integer.class, SOURCE));
        assertTrue(jdbcTemplate.queryForObject("select api_content from kno_api_metadata where source_id = ?", String.class, SOURCE)
                .contains("\"method\":\"POST\""));

        publish(new File("example"));
        Map<String, String> second = rows();
        for (String t : TABLES) {
            // Same number of rows per table. Splitting on commas counts list entries, e.g.
            // "[test:1, test:2]" gives 2; an empty table gives 1 on both sides.
            assertEquals(first.get(t).split(",").length, second.get(t).split(",").length, t);
            // Different ids prove the second publish replaced the rows instead of keeping the
            // first set.
            assertTrue(!first.get(t).equals(second.get(t)), t + " replaced");
        }
    }

    @Test
    void packageFailingMidwayKeepsTheLiveRowsAndLeavesNoTemporaryRows() throws Exception {
        publish(new File("example"));
        Map<String, String> live = rows();
        Path broken = sample();
        // Gives create_page a plain string in place of its expected content; the test expects this
        // to make the publish throw.
        Files.writeString(broken.resolve("order/create_order/page_config.json"), "{\"create_page\": \"x\"}");

        assertThrows(RuntimeException.class, () -> publish(broken.toFile()));
        // rows() covers every version of the source, so equality shows the live rows survived and
        // no test.tmp rows were left behind.
        assertEquals(live, rows());
    }

    @Test
    void tableFailingDuringPromotionKeepsTheLiveRowsOfEveryTable() {
        publish(new File("example"));
        Map<String, String> live = rows();
        // Only update statements whose SQL starts with "update kno_job_rule " throw; every other
        // statement still reaches the database through the spy.
        doThrow(new DataAccessResourceFailureException("kno_job_rule")).when(jdbcTemplate)
                .update(startsWith("update kno_job_rule "), any(Object[].class));

        assertThrows(DataAccessResourceFailureException.class, () -> publish(new File("example")));
        // This failure may leave temporary rows, so they are deleted by hand; the comparison then
        // checks only that the live rows of every table are unchanged.
        TABLES.forEach(t -> jdbcTemplate.update("delete from " + t + " where source_id = ? and product_version = ?", SOURCE, "test.tmp"));
        assertEquals(live, rows());
    }

    @Test
    void blankValidatorFilePublishesNoRule() throws Exception {
        Path dir = sample();
        // An empty validator.json must yield no rule, leaving only the Formula rule from
        // formula.json.
        Files.writeString(dir.resolve("order/create_order/validator.json"), "");
        publish(dir.toFile());

        assertEquals(List.of("Formula"), jdbcTemplate.queryForList("select type from kno_job_rule where source_id = ?", String.class, SOURCE));
    }

    @Test
    void entityHoldingItsAncestorIsWrittenOnceInTheMarkdown() throws Exception {
        Path dir = sample();
        Path entity = dir.resolve("order/dataEntityType.json");
        // Inserts, after the property ending in scale 2, a COMPLEX_PROPERTY named order whose
        // itemDataEntityType is order. This makes the lines element hold the entity it belongs to.
        Files.writeString(entity, Files.readString(entity).replace("\"scale\": 2}", "\"scale\": 2},\n"
                + "    {\"id\": \"order\", \"name\": \"Order\", \"type\": \"COMPLEX_PROPERTY\", \"itemDataEntityType\": \"order\"}"));
        publish(dir.toFile());

        String md = jdbcTemplate.queryForObject("select ui_entity_content_md from kno_job_ui_dataentity_metadata where source_id = ?",
                String.class, SOURCE);
        // The property gets its own markdown row as lines.order, but the order's fields are not
        // listed again beneath it; no lines.order.orderNo row may follow.
        assertTrue(md.contains("|lines.order|Order|object|") && !md.contains("|lines.order.orderNo|"), md);
    }

    @Test
    void fileNamesIgnoreCaseOptionalFilesMayBeMissingAndTheJobCodeComesFromTheFolder() throws Exception {
        Path dir = sample();
        Path order = dir.resolve("order");
        // Renaming the job folder checks that the job code comes from the folder name, new_order
        // here.
        Files.move(order.resolve("create_order"), order.resolve("new_order"));
        Path job = order.resolve("new_order");
        // Upper- and mixed-case names for the entity, page config and validator files check that
        // file lookup ignores case.
        Files.move(order.resolve("dataEntityType.json"), order.resolve("DATAENTITYTYPE.JSON"));
        Files.move(job.resolve("page_config.json"), job.resolve("Page_Config.json"));
        Files.move(job.resolve("validator.json"), job.resolve("Validator.JSON"));
        // These four files are optional; removing them must not stop the publish.
        for (String optional : List.of("dict.json", "order/new_order/function.json", "order/new_order/dsl_main.json",
                "order/new_order/formula.json")) {
            Files.delete(dir.resolve(optional));
        }
        publish(dir.toFile());

        for (String t : List.of("kno_api_metadata", "kno_apiparam_convert_config", "kno_job_rule", "kno_job_ui_dataentity_metadata",
                "kno_job_openwin_config", "kno_job_pagedsl", "kno_pagedsl")) {
            // Each job table must hold only rows with job code new_order at version test. || joins
            // the two into one text, e.g. new_order:test.
            assertEquals(List.of("new_order:test"), jdbcTemplate.queryForList("select distinct job_code || ':' || product_version from "
                    + t + " where source_id = ?", String.class, SOURCE), t);
        }
        assertEquals("Validator", jdbcTemplate.queryForObject("select type from kno_job_rule where source_id = ?", String.class, SOURCE));
        assertEquals(1, jdbcTemplate.queryForObject("select count(*) from kno_data_entity_metadata where source_id = ?", Integer.class, SOURCE));
        String md = jdbcTemplate.queryForObject("select ui_entity_content_md from kno_job_ui_dataentity_metadata where source_id = ?",
                String.class, SOURCE);
        // The entity read from DATAENTITYTYPE.JSON still feeds the markdown, from top-level status
        // to nested lines.qty with its size 18 and scale 2.
        assertTrue(md.contains("|status|Status|string|1||false|||") && md.contains("|lines.qty|Qty|numeric|18|2|"), md);
        // Without dsl_main.json, kno_pagedsl still gets a row, with a null dsl_content.
        assertNull(jdbcTemplate.queryForObject("select dsl_content from kno_pagedsl where source_id = ?", String.class, SOURCE));
        // Without function.json, the job info row is still written, with a null
        // job_function_content.
        assertNull(jdbcTemplate.queryForObject("select job_function_content from kno_job_info where source_id = ?", String.class, SOURCE));
    }
}
