/*
 * Stand-in server for the outside hosts this project calls and that cannot be had on this machine:
 * the OpenAI-compatible LLM, and the hosts that the access program and the assistant's form
 * service call. One JDK HTTP server, one port; each host's handler lives in its own file beside
 * this one. Not the real services: each answers from what its callers send and keeps its state in
 * memory.
 *
 * Usage: java -jar stubs/target/aiready-stubs-1.0.0-SNAPSHOT-exec.jar --port 18000 [--rules rules.json] [--dims 1024]
 */
package stubs;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpServer;

public final class StubServer {

    private final HttpServer server;

    private LlmStub llm;

    private StubServer(HttpServer server) {
        this.server = server;
    }

    /**
     * Starts the server on 127.0.0.1; port 0 takes a free one. Options are those of the command line
     * without their dashes (port, rules, dims, ...).
     */
    public static StubServer start(int port, Map<String, String> options) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.setExecutor(Executors.newCachedThreadPool());
        StubServer stub = new StubServer(http);
        stub.register(options);
        http.start();
        return stub;
    }

    /** Each stand-in registers its contexts here. */
    private void register(Map<String, String> options) throws IOException {
        llm = new LlmStub(server, options);
        AccessHostsStub.register(server, options);
        SmartcomputeStub.register(server);
    }

    /** Replaces the LLM stand-in's rules: a JSON list of {"match": "<regex>", "reply": "<text>"}. */
    public void llmRules(String rulesJson) {
        llm.rules(rulesJson);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String url() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        Map<String, String> options = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            options.put(args[i].replaceFirst("^--", ""), args[i + 1]);
        }
        StubServer stub = start(Integer.parseInt(options.getOrDefault("port", "18000")), options);
        System.out.println("stand-in server listening on " + stub.url());
    }

    static Path path(Map<String, String> options, String name) {
        String value = options.get(name);
        return value == null ? null : Path.of(value);
    }
}
