/*
 * Shares one Spring Boot context, on a random port, across every test class that extends it. A
 * StubServer starts once on a free port when the class loads, and its URL is registered as both
 * the OpenAI base URL and the smartcompute URL before the context is built, so model and form
 * calls go to it. Before each test the SCL schema and data scripts are run again against the SCL
 * data source, so each test starts from the same SCL rows.
 */
package com.drarenor.aiready.assistant;

import java.io.IOException;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.reactive.server.WebTestClient;

import stubs.StubServer;

/**
 * One program context for all test classes, against the machine's PostgreSQL and the stand-in
 * server (LLM and smartcompute) started in-process; SCL test rows are loaded before each test.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
public abstract class AssistantTestBase {

    protected static final StubServer STUB = start();

    @Autowired
    protected WebTestClient client;

    @Autowired
    @Qualifier("pgSqlJdbcTemplate")
    protected JdbcTemplate runJdbc;

    @Autowired
    @Qualifier("sclPostgreSqlJdbcTemplate")
    protected JdbcTemplate sclJdbc;

    private static StubServer start() {
        try {
            // Port 0 lets the operating system choose a free port.
            return StubServer.start(0, Map.of());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @DynamicPropertySource
    static void stubProperties(DynamicPropertyRegistry registry) {
        registry.add("spring.ai.openai.base-url", STUB::url);
        registry.add("aiready.httpclient.smartcompute-url", STUB::url);
    }

    @BeforeEach
    void loadScl() {
        // The schema script runs before the data script; reversing them would insert into tables
        // that are not yet rebuilt.
        new ResourceDatabasePopulator(new ClassPathResource("scl-schema.sql"), new ClassPathResource("scl-test-data.sql"))
                .execute(sclJdbc.getDataSource());
    }
}
