/*
 * Stand-in for the three hosts that the access component (004_component, package spi) calls:
 * IAM (token analysis and account mapping), MDC (a service's base info: its providing product)
 * and ESP (the service bus at /CROSS/RESTful). Not the real services: written from what
 * IamService, MdcService and EspService send and read.
 *
 * Options:
 *   iam-users FILE     JSON {token: {"id": .., "tenantId": .., ..., "mappings": {appCode: verifyUserId}}};
 *                      IAM knows these tokens and rejects others (as does MDC).
 *   esp-services FILE  JSON {serviceName: {"prod": productName, "uid": providerUid}};
 *                      MDC gives their base info, ESP answers them; unknown ones fail.
 */
package stubs;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

final class AccessHostsStub {

    private static final ObjectMapper JSON = new ObjectMapper();

    private final Map<String, Map<String, Object>> users;
    private final Map<String, Map<String, Object>> services;

    private AccessHostsStub(Map<String, Map<String, Object>> users, Map<String, Map<String, Object>> services) {
        this.users = users;
        this.services = services;
    }

    static void register(HttpServer server, Map<String, String> options) throws IOException {
        AccessHostsStub stub = new AccessHostsStub(read(StubServer.path(options, "iam-users")),
                read(StubServer.path(options, "esp-services")));
        server.createContext("/api/iam/v2/identity/token/analyze", stub::analyze);
        server.createContext("/api/iam/v2/mapping/query", stub::mappingQuery);
        server.createContext("/restful/standard/mdc/ServiceBaseInfo/get", stub::serviceBaseInfo);
        server.createContext("/CROSS/RESTful", stub::esp);
    }

    private static Map<String, Map<String, Object>> read(Path file) throws IOException {
        return file == null ? Map.of() : JSON.readValue(file.toFile(), new TypeReference<>() {});
    }

    /** IAM: the user of the token, without its app mappings. */
    private void analyze(HttpExchange exchange) throws IOException {
        Map<String, Object> user = iamUser(exchange);
        if (user == null) {
            return;
        }
        Map<String, Object> reply = new LinkedHashMap<>(user);
        reply.remove("mappings");
        send(exchange, 200, reply);
    }

    /** IAM: the user's account under an app (identityId), as a list of zero or one entries. */
    private void mappingQuery(HttpExchange exchange) throws IOException {
        if (iamUser(exchange) == null) {
            return;
        }
        Map<String, Object> request = body(exchange);
        Object identityId = request.get("identityId");
        for (Map<String, Object> user : users.values()) {
            if (String.valueOf(user.get("id")).equals(String.valueOf(request.get("userId")))
                    && user.get("mappings") instanceof Map<?, ?> mappings && mappings.get(identityId) != null) {
                send(exchange, 200, List.of(Map.of("userId", user.get("id"), "identityId", identityId,
                        "verifyUserId", mappings.get(identityId))));
                return;
            }
        }
        send(exchange, 200, List.of());
    }

    /** Checks the app token and the user token IAM is called with; answers 401 and gives null if either fails. */
    private Map<String, Object> iamUser(HttpExchange exchange) throws IOException {
        String app = exchange.getRequestHeaders().getFirst("digi-middleware-auth-app");
        Map<String, Object> user = users.get(exchange.getRequestHeaders().getFirst("digi-middleware-auth-user"));
        if (app == null || app.isBlank() || user == null) {
            send(exchange, 401, Map.of("code", 401, "message", "unknown token or app token"));
            return null;
        }
        return user;
    }

    /** MDC: the product (uid, name) that provides a service, for a known user token. */
    private void serviceBaseInfo(HttpExchange exchange) throws IOException {
        if (!users.containsKey(exchange.getRequestHeaders().getFirst("token"))) {
            send(exchange, 401, Map.of("code", 401, "message", "unknown token"));
            return;
        }
        Object apiName = body(exchange).get("apiName");
        Map<String, Object> service = services.get(String.valueOf(apiName));
        if (service == null) {
            send(exchange, 200, Map.of("execution", Map.of("code", "-1", "description", "no service " + apiName),
                    "data", Map.of()));
            return;
        }
        send(exchange, 200, Map.of("execution", Map.of("code", "0", "description", ""),
                "data", Map.of("apiName", apiName, "prod", Map.of("uid", service.get("uid"), "name", service.get("prod")))));
    }

    /**
     * ESP: checks digi-key against digi-host + digi-service, then answers a known service (its
     * name and provider uid as MDC gives them) with the caller's tenant, account and parameter.
     */
    private void esp(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("digi-host");
        String service = exchange.getRequestHeaders().getFirst("digi-service");
        if (host == null || service == null || !md5(host + service).equals(exchange.getRequestHeaders().getFirst("digi-key"))) {
            send(exchange, 200, Map.of("errorMessage", "digi-key does not match digi-host and digi-service"));
            return;
        }
        Map<String, Object> hostInfo = JSON.readValue(host, new TypeReference<>() {});
        Map<String, Object> serviceInfo = JSON.readValue(service, new TypeReference<>() {});
        Object request = body(exchange).get("std_data");
        Object parameter = request instanceof Map<?, ?> std ? std.get("parameter") : null;
        Map<String, Object> known = services.get(String.valueOf(serviceInfo.get("name")));
        Map<String, Object> data = new LinkedHashMap<>();
        Map<String, Object> execution;
        if (known == null || !String.valueOf(known.get("uid")).equals(String.valueOf(serviceInfo.get("uid")))) {
            execution = Map.of("code", "-1", "description",
                    "no service " + serviceInfo.get("name") + " provided by " + serviceInfo.get("uid"));
        } else {
            execution = Map.of("code", "0", "description", "");
            data.put("service", serviceInfo.get("name"));
            data.put("prod", serviceInfo.get("prod"));
            data.put("tenant_id", serviceInfo.get("tenant_id"));
            data.put("acct", hostInfo.get("acct"));
            data.put("parameter", parameter);
        }
        send(exchange, 200, Map.of("std_data", Map.of("execution", execution, "parameter", data)));
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return new BigInteger(1, digest).toString(16);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, Object> body(HttpExchange exchange) throws IOException {
        byte[] bytes = exchange.getRequestBody().readAllBytes();
        return bytes.length == 0 ? Map.of() : JSON.readValue(bytes, new TypeReference<>() {});
    }

    private static void send(HttpExchange exchange, int status, Object reply) throws IOException {
        byte[] bytes = JSON.writeValueAsBytes(reply);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
