/*
 * Stand-in for the OpenAI-compatible LLM service (chat completions and embeddings) that Spring AI's
 * OpenAI client calls. Not a language model: a chat reply comes from the first rule whose regex is
 * found in the request's messages, else it is the last user message; an embedding is made of the
 * text's hashed character n-grams, normalised, so that texts sharing words lie near each other.
 *
 * Rules: a JSON list of {"match": "<regex>", "reply": "<text>"}, from --rules FILE at start or
 * StubServer#llmRules at run time. Embedding size: the request's dimensions, else --dims (1024).
 */
package stubs;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

final class LlmStub {

    private static final ObjectMapper JSON = new ObjectMapper();

    /** Code points per streamed chunk. */
    private static final int CHUNK = 8;

    private record Rule(Pattern match, String reply) {
    }

    private volatile List<Rule> rules = List.of();

    private final int dims;

    LlmStub(HttpServer server, Map<String, String> options) throws IOException {
        Path file = StubServer.path(options, "rules");
        if (file != null) {
            rules(Files.readString(file));
        }
        dims = Integer.parseInt(options.getOrDefault("dims", "1024"));
        // No Authorization header is read, so any API key or none is accepted, whereas the OpenAI
        // service answers 401 without a valid key.
        server.createContext("/v1/chat/completions", exchange -> handle(exchange, this::chat));
        server.createContext("/v1/embeddings", exchange -> handle(exchange, this::embeddings));
    }

    void rules(String rulesJson) {
        try {
            List<Rule> parsed = new ArrayList<>();
            for (JsonNode rule : JSON.readTree(rulesJson)) {
                parsed.add(new Rule(Pattern.compile(rule.path("match").asText()), rule.path("reply").asText()));
            }
            rules = List.copyOf(parsed);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private interface Handler {
        void handle(JsonNode request, HttpExchange exchange) throws IOException;
    }

    private static void handle(HttpExchange exchange, Handler handler) throws IOException {
        try {
            JsonNode request;
            try {
                request = JSON.readTree(exchange.getRequestBody());
            } catch (IOException e) {
                ObjectNode error = JSON.createObjectNode();
                error.putObject("error").put("message", "bad request body: " + e.getMessage());
                send(exchange, 400, error);
                return;
            }
            handler.handle(request, exchange);
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int status, JsonNode body) throws IOException {
        byte[] bytes = JSON.writeValueAsBytes(body);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    private void chat(JsonNode request, HttpExchange exchange) throws IOException {
        StringBuilder all = new StringBuilder();
        String lastUser = "";
        for (JsonNode message : request.path("messages")) {
            String text = text(message.path("content"));
            all.append(text).append('\n');
            if ("user".equals(message.path("role").asText())) {
                lastUser = text;
            }
        }
        String reply = lastUser;
        for (Rule rule : rules) {
            if (rule.match().matcher(all).find()) {
                reply = rule.reply();
                break;
            }
        }
        String id = "chatcmpl-" + UUID.randomUUID();
        String model = request.path("model").asText("stub");
        if (!request.path("stream").asBoolean()) {
            ObjectNode completion = head(id, "chat.completion", model);
            // Exactly one choice is returned whatever the request's n, which the OpenAI service
            // uses to return that many choices.
            ObjectNode choice = completion.putArray("choices").addObject();
            choice.put("index", 0);
            choice.putObject("message").put("role", "assistant").put("content", reply);
            choice.put("finish_reason", "stop");
            // Usage counts Unicode code points of the joined messages and the reply, not tokenizer
            // tokens as the OpenAI service does.
            int prompt = all.codePointCount(0, all.length());
            int completionTokens = reply.codePointCount(0, reply.length());
            completion.putObject("usage").put("prompt_tokens", prompt).put("completion_tokens", completionTokens)
                    .put("total_tokens", prompt + completionTokens);
            send(exchange, 200, completion);
            return;
        }
        // stream_options.include_usage is ignored here: no usage chunk is sent before [DONE],
        // unlike the OpenAI service, which adds one when asked.
        exchange.getResponseHeaders().set("Content-Type", "text/event-stream");
        exchange.sendResponseHeaders(200, 0);
        OutputStream out = exchange.getResponseBody();
        int[] codePoints = reply.codePoints().toArray();
        for (int start = 0; start < codePoints.length; start += CHUNK) {
            ObjectNode delta = JSON.createObjectNode();
            if (start == 0) {
                delta.put("role", "assistant");
            }
            delta.put("content", new String(codePoints, start, Math.min(CHUNK, codePoints.length - start)));
            event(out, chunk(id, model, delta, null));
        }
        event(out, chunk(id, model, JSON.createObjectNode(), "stop"));
        out.write("data: [DONE]\n\n".getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    /** A message's content: a string, or a list of parts whose texts are joined. */
    private static String text(JsonNode content) {
        if (!content.isArray()) {
            return content.asText("");
        }
        StringBuilder text = new StringBuilder();
        for (JsonNode part : content) {
            text.append(part.path("text").asText(""));
        }
        return text.toString();
    }

    private static ObjectNode head(String id, String object, String model) {
        ObjectNode node = JSON.createObjectNode();
        node.put("id", id).put("object", object).put("created", System.currentTimeMillis() / 1000).put("model", model);
        return node;
    }

    private static ObjectNode chunk(String id, String model, ObjectNode delta, String finishReason) {
        ObjectNode chunk = head(id, "chat.completion.chunk", model);
        ObjectNode choice = chunk.putArray("choices").addObject();
        choice.put("index", 0);
        choice.set("delta", delta);
        choice.put("finish_reason", finishReason);
        return chunk;
    }

    private static void event(OutputStream out, JsonNode data) throws IOException {
        out.write(("data: " + JSON.writeValueAsString(data) + "\n\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    private void embeddings(JsonNode request, HttpExchange exchange) throws IOException {
        JsonNode input = request.path("input");
        List<String> texts = new ArrayList<>();
        if (input.isArray()) {
            input.forEach(item -> texts.add(item.isTextual() ? item.asText() : item.toString()));
        } else {
            texts.add(input.asText());
        }
        // encoding_format is never read, so vectors always come back as float arrays, while the
        // OpenAI service returns a base64 string when the request asks for base64.
        int size = request.path("dimensions").asInt(dims);
        ObjectNode response = JSON.createObjectNode().put("object", "list");
        ArrayNode data = response.putArray("data");
        int tokens = 0;
        for (int i = 0; i < texts.size(); i++) {
            ObjectNode item = data.addObject().put("object", "embedding").put("index", i);
            ArrayNode vector = item.putArray("embedding");
            for (float value : embed(texts.get(i), size)) {
                vector.add(value);
            }
            // As in chat, the usage figure is a code point count rather than a real token count.
            tokens += texts.get(i).codePointCount(0, texts.get(i).length());
        }
        response.put("model", request.path("model").asText("stub"));
        response.putObject("usage").put("prompt_tokens", tokens).put("total_tokens", tokens);
        send(exchange, 200, response);
    }

    /**
     * Counts the text's character 1-, 2- and 3-grams (lower case) into hashed slots, plus one slot
     * that every text shares, and scales the vector to length 1.
     */
    private static float[] embed(String text, int size) {
        float[] vector = new float[size];
        vector[0] = 1;
        int[] codePoints = text.toLowerCase().codePoints().toArray();
        for (int n = 1; n <= 3; n++) {
            for (int start = 0; start + n <= codePoints.length; start++) {
                int hash = new String(codePoints, start, n).hashCode() * 0x9E3779B1;
                vector[Math.floorMod(hash ^ (hash >>> 16), size)] += 1;
            }
        }
        double norm = 0;
        for (float value : vector) {
            norm += value * value;
        }
        for (int i = 0; i < size; i++) {
            vector[i] /= (float) Math.sqrt(norm);
        }
        return vector;
    }
}
