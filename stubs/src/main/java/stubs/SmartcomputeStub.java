/*
 * Stand-in for the smartcompute form service that the assistant (003) calls through
 * SmartcomputeService. Not the real service: it keeps forms in memory and answers
 * {code, codeMsg, data} as the assistant reads it.
 *
 * A form is a map of field values. A value given as a list of candidates is not set: the answer
 * offers it as an open-window choice (openWinSelect) until it is back-filled; an empty value is
 * reported under errors. Submitting a form with errors fails; the list searches the forms of a job.
 */
package stubs;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

final class SmartcomputeStub {

    private static final ObjectMapper JSON = new ObjectMapper();

    private final Map<String, Map<String, Object>> forms = new ConcurrentHashMap<>();
    private final AtomicLong ids = new AtomicLong();

    static void register(HttpServer server) {
        SmartcomputeStub stub = new SmartcomputeStub();
        stub.handle(server, "/form/cui/create", stub::create);
        stub.handle(server, "/form/job/read/data", body -> stub.withForm(body, form -> stub.read(form)));
        stub.handle(server, "/form/cui/edit", body -> stub.withForm(body, form -> stub.edit(form, body)));
        stub.handle(server, "/form/job/submit", body -> stub.withForm(body, form -> stub.submit(form)));
        stub.handle(server, "/form/openWindow/backFilled", body -> stub.withForm(body, form -> stub.backFill(form, body)));
        stub.handle(server, "/form/job/list", stub::list);
    }

    private void handle(HttpServer server, String path, Function<Map<String, Object>, Map<String, Object>> action) {
        server.createContext(path, exchange -> {
            Map<String, Object> answer;
            try {
                answer = action.apply(JSON.readValue(exchange.getRequestBody(), Map.class));
            } catch (IOException | RuntimeException e) {
                answer = answer(400, "bad request: " + e.getMessage(), null);
            }
            byte[] bytes = JSON.writeValueAsBytes(answer);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
    }

    private static Map<String, Object> answer(int code, String codeMsg, Object data) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("code", code);
        answer.put("codeMsg", codeMsg);
        answer.put("data", data);
        return answer;
    }

    private Map<String, Object> withForm(Map<String, Object> body, Function<Map<String, Object>, Map<String, Object>> action) {
        Map<String, Object> form = forms.get(String.valueOf(body.get("formId")));
        if (form == null) {
            return answer(404, "form not found: " + body.get("formId"), null);
        }
        synchronized (form) {
            return action.apply(form);
        }
    }

    private Map<String, Object> create(Map<String, Object> body) {
        Map<String, Object> form = new LinkedHashMap<>();
        String formId = "F" + ids.incrementAndGet();
        form.put("formId", formId);
        form.put("jobCode", body.get("jobCode"));
        form.put("typekey", body.get("typekey"));
        form.put("status", "draft");
        form.put("formData", new LinkedHashMap<String, Object>());
        form.put("choices", new LinkedHashMap<String, Object>());
        Map<?, ?> initial = body.get("initialData") instanceof Map<?, ?> m ? m : Map.of();
        initial.forEach((field, value) -> set(form, String.valueOf(field), value));
        forms.put(formId, form);
        Map<String, Object> data = read(form).get("data") instanceof Map<?, ?> m ? new LinkedHashMap<>((Map<String, Object>) m) : null;
        data.put("openWinSelect", openWinSelect(form));
        return answer(200, "success", data);
    }

    private Map<String, Object> read(Map<String, Object> form) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("formId", form.get("formId"));
        data.put("formData", form.get("formData"));
        data.put("errors", errors(form));
        return answer(200, "success", data);
    }

    private Map<String, Object> edit(Map<String, Object> form, Map<String, Object> body) {
        List<Object> patch = new ArrayList<>();
        if (body.get("operations") instanceof List<?> operations) {
            for (Object o : operations) {
                if (o instanceof Map<?, ?> operation && operation.get("path") != null) {
                    String field = String.valueOf(operation.get("path")).replaceFirst("^/", "");
                    if ("remove".equals(operation.get("op"))) {
                        formData(form).remove(field);
                    } else {
                        set(form, field, operation.get("value"));
                    }
                    patch.add(operation);
                }
            }
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("patch", patch);
        data.put("openWinSelect", openWinSelect(form));
        data.put("errors", errors(form));
        return answer(200, "success", data);
    }

    private Map<String, Object> backFill(Map<String, Object> form, Map<String, Object> body) {
        String field = String.valueOf(body.get("openWinConfigId"));
        List<Object> patch = new ArrayList<>();
        if (body.get("data") instanceof List<?> rows && !rows.isEmpty()) {
            Object row = rows.get(0);
            Map<String, Object> values = new LinkedHashMap<>();
            if (row instanceof Map<?, ?> map) {
                map.forEach((key, value) -> values.put(String.valueOf(key), value));
            } else {
                values.put(field, row instanceof List<?> list && !list.isEmpty() ? list.get(0) : row);
            }
            values.forEach((key, value) -> {
                set(form, key, value);
                patch.add(Map.of("op", "replace", "path", "/" + key, "value", value));
            });
        }
        return answer(200, "success", Map.of("patch", patch));
    }

    private Map<String, Object> submit(Map<String, Object> form) {
        Map<String, Object> errors = errors(form);
        if (!errors.isEmpty() || !choices(form).isEmpty()) {
            return answer(500, "提交失败，表单未完成：" + (errors.isEmpty() ? "待选择 " + choices(form).keySet() : errors), null);
        }
        form.put("status", "submitted");
        return answer(200, "success", Map.of("formId", form.get("formId"), "status", "submitted"));
    }

    private Map<String, Object> list(Map<String, Object> body) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> form : forms.values()) {
            if (!String.valueOf(form.get("jobCode")).equals(String.valueOf(body.get("jobCode")))) {
                continue;
            }
            Map<String, Object> row = new LinkedHashMap<>(formData(form));
            row.put("formId", form.get("formId"));
            row.put("formStatus", form.get("status"));
            if (matches(row, body.get("searchInfo"))) {
                rows.add(row);
            }
        }
        rows.sort((a, b) -> String.valueOf(a.get("formId")).compareTo(String.valueOf(b.get("formId"))));
        Map<?, ?> pageInfo = body.get("pageInfo") instanceof Map<?, ?> m ? m : Map.of();
        int size = number(pageInfo.get("pageSize"), 20);
        int from = Math.min(rows.size(), (number(pageInfo.get("pageNo"), 1) - 1) * size);
        Map<String, Object> page = new LinkedHashMap<>();
        page.put("rows", rows.subList(from, Math.min(rows.size(), from + size)));
        page.put("total", rows.size());
        return answer(200, "success", Map.of("data", page));
    }

    /** Each condition {field, operator ("=" or "like"), value} must hold. */
    private static boolean matches(Map<String, Object> row, Object searchInfo) {
        if (!(searchInfo instanceof List<?> conditions)) {
            return true;
        }
        for (Object o : conditions) {
            if (o instanceof Map<?, ?> condition && condition.get("field") != null) {
                String actual = String.valueOf(row.get(String.valueOf(condition.get("field"))));
                String wanted = String.valueOf(condition.get("value"));
                boolean like = "like".equalsIgnoreCase(String.valueOf(condition.get("operator")));
                if (like ? !actual.contains(wanted) : !actual.equals(wanted)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static int number(Object value, int otherwise) {
        return value instanceof Number n && n.intValue() > 0 ? n.intValue() : otherwise;
    }

    private static void set(Map<String, Object> form, String field, Object value) {
        if (value instanceof List<?> candidates && candidates.size() > 1) {
            choices(form).put(field, candidates);
            formData(form).remove(field);
        } else {
            choices(form).remove(field);
            formData(form).put(field, value instanceof List<?> one && one.size() == 1 ? one.get(0) : value);
        }
    }

    private static List<Map<String, Object>> openWinSelect(Map<String, Object> form) {
        List<Map<String, Object>> select = new ArrayList<>();
        choices(form).forEach((field, candidates) -> {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("id", field);
            item.put("title", field);
            item.put("fields", List.of(field));
            item.put("rows", ((List<?>) candidates).stream().map(List::of).toList());
            item.put("picklists", Map.of());
            item.put("schemas", List.of(form.get("typekey") + "." + field));
            select.add(item);
        });
        return select;
    }

    private static Map<String, Object> errors(Map<String, Object> form) {
        Map<String, Object> errors = new LinkedHashMap<>();
        formData(form).forEach((field, value) -> {
            if (value == null || String.valueOf(value).isBlank()) {
                errors.put(field, field + " 不能为空");
            }
        });
        return errors;
    }

    private static Map<String, Object> formData(Map<String, Object> form) {
        return (Map<String, Object>) form.get("formData");
    }

    private static Map<String, Object> choices(Map<String, Object> form) {
        return (Map<String, Object>) form.get("choices");
    }

}
