/*
 * Starts the MCP server on a random port and talks to it through a synchronous MCP client over
 * SSE, with a fresh client for each test. setUp recreates mcp_test_orders with two rows in the e10
 * datasource before connecting, and tearDown closes the client. The tests check that
 * queryDataFromDb is the only tool and that it returns rows as JSON text. Bad SQL must come back
 * as a tool error carrying the database message, and writes must be refused without changing rows.
 */
package com.drarenor.aiready.graph.rag.mcp;

import static org.assertj.core.api.Assertions.assertThat;

import com.baomidou.dynamic.datasource.DynamicRoutingDataSource;

import io.modelcontextprotocol.client.McpClient;
import io.modelcontextprotocol.client.McpSyncClient;
import io.modelcontextprotocol.client.transport.HttpClientSseClientTransport;
import io.modelcontextprotocol.spec.McpSchema;

import java.util.Map;
import javax.sql.DataSource;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.jdbc.core.JdbcTemplate;

/** An MCP client against the started server: the tool reads the e10 datasource. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = "server.shutdown=immediate")
class McpServerApplicationTest {

    @LocalServerPort
    int port;

    @Autowired
    DataSource dataSource;

    McpSyncClient client;

    @BeforeEach
    void setUp() {
        // The cast expects the context DataSource to be a DynamicRoutingDataSource; "e10" selects
        // the datasource the tool reads.
        JdbcTemplate e10 = new JdbcTemplate(((DynamicRoutingDataSource) dataSource).getDataSource("e10"));
        // Dropping first lets setUp run again on a database that kept the table from an earlier
        // run.
        e10.execute("drop table if exists mcp_test_orders");
        e10.execute("create table mcp_test_orders(id int primary key, customer varchar(40))");
        e10.update("insert into mcp_test_orders values (?, ?), (?, ?)", 1, "ACME", 2, "Globex");
        // initialize completes the handshake, which must happen before listTools or callTool.
        client = McpClient.sync(HttpClientSseClientTransport.builder("http://127.0.0.1:" + port).build()).build();
        client.initialize();
    }

    @AfterEach
    void tearDown() {
        client.closeGracefully();
    }

    @Test
    void queryDataFromDbReturnsTheRowsOfAnE10Table() {
        // containsExactly means no other tool may be registered.
        assertThat(client.listTools().tools()).extracting(McpSchema.Tool::name).containsExactly("queryDataFromDb");

        McpSchema.CallToolResult result = call("select id, customer from mcp_test_orders order by id");

        assertThat(result.isError()).isFalse();
        // The tool returns a JSON array of row maps, with column names as keys in select order and
        // ids as numbers.
        assertThat(text(result)).isEqualTo("[{\"id\":1,\"customer\":\"ACME\"},{\"id\":2,\"customer\":\"Globex\"}]");
    }

    @Test
    void badSqlComesBackAsAToolError() {
        McpSchema.CallToolResult result = call("select * from mcp_test_no_such_table");

        assertThat(result.isError()).isTrue();
        // The error text is the database message, naming the missing table.
        assertThat(text(result)).contains("mcp_test_no_such_table").contains("does not exist");
    }

    @Test
    void writingSqlIsRefusedAndLeavesTheRowsUntouched() {
        for (String sql : new String[] {"update mcp_test_orders set customer = 'X' where id = 1",
                "delete from mcp_test_orders where id = 2", "drop table mcp_test_orders"}) {
            McpSchema.CallToolResult result = call(sql);

            assertThat(result.isError()).as(sql).isTrue();
            // Each of the three statements, including drop, must fail with the read-only
            // transaction message.
            assertThat(text(result)).as(sql).contains("read-only transaction");
        }
        // A read after the refused writes still succeeds.
        assertThat(call("select id, customer from mcp_test_orders order by id").isError()).isFalse();
        JdbcTemplate e10 = new JdbcTemplate(((DynamicRoutingDataSource) dataSource).getDataSource("e10"));
        // Both rows keep their customers, so the table survived the drop attempt and neither write
        // took effect.
        assertThat(e10.queryForList("select customer from mcp_test_orders order by id", String.class))
                .containsExactly("ACME", "Globex");
    }

    private McpSchema.CallToolResult call(String sql) {
        return client.callTool(new McpSchema.CallToolRequest("queryDataFromDb", Map.of("sql", sql)));
    }

    private static String text(McpSchema.CallToolResult result) {
        // Expects the first content item to be text; any other content type fails the cast.
        return ((McpSchema.TextContent) result.content().get(0)).text();
    }
}
