/*
 * Stands in for the OpenAI-compatible LLM service: chat completions and the Assistants API.
 * No model can be had here, so every answer comes from one plain rule instead of a model:
 *
 *  - If the latest user message starts with the name of a tool offered in the request, the reply
 *    calls that tool with the rest of the message (trimmed, "{}" when empty) as its JSON
 *    arguments, and carries the text "Calling tool <name>.".
 *  - If the last message is a tool result, the reply is that result text.
 *  - Any other user message is answered with its own text.
 *
 * Token counts are word counts: prompt = words in all input messages (system/instructions
 * included), completion = words in the reply text, total = their sum.
 */
package com.zenvatra.llm;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * An in-memory stand-in for the OpenAI HTTP API under {@code http://localhost:PORT/v1}.
 * <p>
 * Served paths (relative to {@code /v1}, each also accepted under {@code /v1/openai}, which is
 * where the Azure Assistants SDK sends requests when given a custom endpoint):
 * {@code POST chat/completions}; {@code assistants} (create, list, get, update, delete);
 * {@code threads} (create, get, update, delete); {@code threads/{id}/messages} (create, list,
 * get, update); {@code threads/{id}/runs} (create, list, get, update, {@code cancel},
 * {@code submit_tool_outputs}); {@code threads/{id}/runs/{id}/steps} (list, get).
 * Any Authorization / api-key header and any query parameter such as api-version is accepted.
 * <p>
 * A run's usage sums its model turns: the first turn reads the instructions and all thread
 * messages, the turn after submitted tool outputs reads them again plus the outputs.
 */
public final class LlmStandIn {

    private static final ObjectMapper JSON = new ObjectMapper();
    private static final Set<String> ACTIVE_RUN_STATUSES = Set.of("queued", "in_progress", "requires_action");
    private static final List<String> ASSISTANT_FIELDS = List.of(
            "model", "name", "description", "instructions", "tools", "tool_resources",
            "temperature", "top_p", "response_format");

    private final HttpServer server;
    private final ExecutorService executor = Executors.newVirtualThreadPerTaskExecutor();

    // All state is guarded by "this"; lists keep creation order, which is the "asc" order.
    private final Map<String, ObjectNode> assistants = new LinkedHashMap<>();
    private final Map<String, ObjectNode> threads = new LinkedHashMap<>();
    private final Map<String, List<ObjectNode>> messages = new HashMap<>(); // by thread id
    private final Map<String, List<ObjectNode>> runs = new HashMap<>();     // by thread id
    private final Map<String, List<ObjectNode>> steps = new HashMap<>();    // by run id
    private final Map<String, int[]> runUsage = new HashMap<>();            // by run id: prompt, completion

    private LlmStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    /** Serves on the port in system property {@code llm.port} (default 8089) until killed. */
    public static void main(String[] args) throws InterruptedException {
        LlmStandIn standIn = start(Integer.getInteger("llm.port", 8089));
        System.out.println("LLM stand-in serving " + standIn.getUrl());
        new CountDownLatch(1).await();
    }

    /** Starts a stand-in on the given port; 0 picks a free port. */
    public static LlmStandIn start(int port) {
        try {
            return new LlmStandIn(port);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot start the LLM stand-in on port " + port, e);
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The base URL for the clients, e.g. {@code http://localhost:8089/v1}. */
    public String getUrl() {
        return "http://localhost:" + getPort() + "/v1";
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    // ---------------------------------------------------------------- HTTP plumbing

    private record Response(int status, String contentType, String body) {
    }

    private record Event(String name, JsonNode data) {
    }

    private static final class ApiError extends RuntimeException {
        final int status;
        final String type;
        final String code;

        ApiError(int status, String message, String type, String code) {
            super(message);
            this.status = status;
            this.type = type;
            this.code = code;
        }
    }

    private static ApiError badRequest(String message) {
        return new ApiError(400, message, "invalid_request_error", null);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            Response response;
            try {
                byte[] raw = exchange.getRequestBody().readAllBytes();
                JsonNode body = raw.length == 0 ? JSON.createObjectNode() : parse(raw);
                Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
                synchronized (this) {
                    response = route(exchange.getRequestMethod(), exchange.getRequestURI().getPath(), query, body);
                }
            } catch (ApiError e) {
                ObjectNode error = JSON.createObjectNode();
                error.putObject("error").put("message", e.getMessage()).put("type", e.type)
                        .putNull("param").put("code", e.code);
                response = json(e.status, error);
            } catch (RuntimeException e) {
                ObjectNode error = JSON.createObjectNode();
                error.putObject("error").put("message", String.valueOf(e)).put("type", "server_error")
                        .putNull("param").put("code", "server_error");
                response = json(500, error);
            }
            if (Boolean.getBoolean("llm.log")) {
                System.err.println("llm: " + exchange.getRequestMethod() + " " + exchange.getRequestURI()
                        + " -> " + response.status());
            }
            byte[] bytes = response.body().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", response.contentType());
            exchange.sendResponseHeaders(response.status(), bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    private static JsonNode parse(byte[] raw) {
        try {
            return JSON.readTree(raw);
        } catch (IOException e) {
            throw badRequest("We could not parse the JSON body of your request.");
        }
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                query.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    private static Response json(int status, JsonNode node) {
        return new Response(status, "application/json", write(node));
    }

    private static Response ok(JsonNode node) {
        return json(200, node);
    }

    /** Server-sent events as the Assistants API streams them, closed by the "done" event. */
    private static Response sse(List<Event> events) {
        // All events are built before the response is sent and go out in one body, with no
        // thread.message.delta or run step events. OpenAI sends events as they happen and includes
        // those kinds.
        StringBuilder out = new StringBuilder();
        for (Event event : events) {
            out.append("event: ").append(event.name()).append("\ndata: ").append(write(event.data())).append("\n\n");
        }
        out.append("event: done\ndata: [DONE]\n\n");
        return new Response(200, "text/event-stream", out.toString());
    }

    private static String write(JsonNode node) {
        try {
            return JSON.writeValueAsString(node);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Routes by method and path shape: in {@code assistants/{}}, {@code threads/{}/runs/{}/steps/{}}
     * and the like, every odd path segment is an id.
     */
    private Response route(String method, String path, Map<String, String> q, JsonNode body) {
        // An empty id stays a segment, so "runs/" is not taken for the list of runs.
        List<String> parts = new ArrayList<>(Arrays.asList(path.split("/", -1)));
        if (!parts.isEmpty() && parts.get(0).isEmpty()) {
            parts.remove(0);
        }
        if (!parts.isEmpty() && parts.get(0).equals("v1")) {
            parts.remove(0);
        }
        if (!parts.isEmpty() && parts.get(0).equals("openai")) {
            parts.remove(0);
        }
        if (method.equals("POST") && parts.equals(List.of("chat", "completions"))) {
            return ok(chatCompletion(body));
        }
        List<String> ids = new ArrayList<>();
        StringBuilder shape = new StringBuilder(method);
        for (int i = 0; i < parts.size(); i++) {
            shape.append(i == 0 ? " " : "/").append(i % 2 == 1 ? "{}" : parts.get(i));
            if (i % 2 == 1) {
                ids.add(parts.get(i));
            }
        }
        String a = ids.size() > 0 ? ids.get(0) : null;
        String b = ids.size() > 1 ? ids.get(1) : null;
        String c = ids.size() > 2 ? ids.get(2) : null;
        List<Event> events = new ArrayList<>();
        return switch (shape.toString()) {
            case "POST assistants" -> ok(createAssistant(body));
            case "GET assistants" -> ok(page(assistants.values(), q));
            case "GET assistants/{}" -> ok(assistant(a));
            case "POST assistants/{}" -> ok(updateAssistant(assistant(a), body));
            case "DELETE assistants/{}" -> ok(deleted(removeAssistant(a), "assistant.deleted"));
            case "POST threads" -> ok(createThread(body));
            case "GET threads/{}" -> ok(thread(a));
            case "POST threads/{}" -> ok(mergeMetadata(thread(a), body));
            case "DELETE threads/{}" -> ok(deleteThread(a));
            case "POST threads/{}/messages" -> ok(addMessage(thread(a), body));
            case "GET threads/{}/messages" -> ok(page(messagesOf(a), q));
            case "GET threads/{}/messages/{}" -> ok(message(a, b));
            case "POST threads/{}/messages/{}" -> ok(mergeMetadata(message(a, b), body));
            case "POST threads/{}/runs" -> answer(body, createRun(a, body, events), events);
            case "GET threads/{}/runs" -> ok(page(runsOf(a), q));
            case "GET threads/{}/runs/{}" -> ok(run(a, b));
            case "POST threads/{}/runs/{}" -> ok(mergeMetadata(run(a, b), body));
            case "POST threads/{}/runs/{}/cancel" -> ok(cancelRun(run(a, b)));
            case "POST threads/{}/runs/{}/submit_tool_outputs" -> answer(body, submitToolOutputs(run(a, b), body, events), events);
            case "GET threads/{}/runs/{}/steps" -> ok(page(steps.get(run(a, b).get("id").asText()), q));
            case "GET threads/{}/runs/{}/steps/{}" -> ok(step(run(a, b), c));
            default -> throw new ApiError(404, "Invalid URL (" + method + " " + path + ")", "invalid_request_error", "unknown_url");
        };
    }

    /** A streamed request gets the run's events, any other the run as it stands. */
    private static Response answer(JsonNode body, ObjectNode run, List<Event> events) {
        return body.path("stream").asBoolean(false) ? sse(events) : ok(run);
    }

    // ---------------------------------------------------------------- the rule

    /** What the stand-in model says: a text, and maybe a call of tool {@code tool} with {@code arguments}. */
    private record Reply(String text, String tool, String arguments) {
    }

    /**
     * A user message that starts with an offered tool's name (the longest such name) calls that
     * tool with the rest of the message as arguments; any other is answered with its own text.
     */
    private static Reply decide(String userText, Collection<String> toolNames) {
        String text = userText.stripLeading();
        String tool = null;
        for (String name : toolNames) {
            if (!name.isEmpty() && text.startsWith(name) && (tool == null || name.length() > tool.length())) {
                tool = name;
            }
        }
        if (tool == null) {
            return new Reply(userText, null, null);
        }
        String arguments = text.substring(tool.length()).trim();
        return new Reply("Calling tool " + tool + ".", tool, arguments.isEmpty() ? "{}" : arguments);
    }

    private static int words(String text) {
        return text == null || text.isBlank() ? 0 : text.trim().split("\\s+").length;
    }

    /** The text of request content: a plain string or an array of text parts. */
    private static String text(JsonNode content) {
        if (content.isTextual()) {
            return content.asText();
        }
        List<String> texts = new ArrayList<>();
        for (JsonNode part : content) {
            JsonNode text = part.path("text");
            if (text.isTextual() || text.path("value").isTextual()) {
                texts.add(text.isTextual() ? text.asText() : text.get("value").asText());
            }
        }
        return String.join("\n", texts);
    }

    private static ObjectNode toolCall(Reply reply) {
        ObjectNode call = JSON.createObjectNode().put("id", newId("call_")).put("type", "function");
        call.putObject("function").put("name", reply.tool()).put("arguments", reply.arguments());
        return call;
    }

    // ---------------------------------------------------------------- chat completions

    private ObjectNode chatCompletion(JsonNode request) {
        if (request.path("stream").asBoolean(false)) {
            throw badRequest("The LLM stand-in answers chat completions without streaming only.");
        }
        JsonNode messages = request.path("messages");
        if (!messages.isArray() || messages.isEmpty()) {
            throw badRequest("'messages' must be a non-empty array.");
        }
        List<String> toolNames = new ArrayList<>();
        for (JsonNode tool : request.path("tools")) {
            toolNames.add(tool.path("function").path("name").asText(""));
        }
        int promptWords = 0;
        String userText = "";
        for (JsonNode message : messages) {
            String text = text(message.path("content"));
            promptWords += words(text);
            if ("user".equals(message.path("role").asText())) {
                userText = text;
            }
        }
        JsonNode last = messages.get(messages.size() - 1);
        // Tool messages are not matched to an earlier tool call here, whereas OpenAI rejects a
        // tool message that answers no preceding tool call.
        Reply reply = "tool".equals(last.path("role").asText())
                ? new Reply(text(last.path("content")), null, null)
                : decide(userText, toolNames);

        ObjectNode message = JSON.createObjectNode().put("role", "assistant").put("content", reply.text());
        if (reply.tool() != null) {
            message.putArray("tool_calls").add(toolCall(reply));
        }
        ObjectNode response = JSON.createObjectNode()
                .put("id", newId("chatcmpl-"))
                .put("object", "chat.completion")
                .put("created", now())
                .put("model", request.path("model").asText("stand-in"));
        // Only one choice is made whatever 'n' asks for, and sampling settings such as temperature
        // are ignored. OpenAI returns n choices.
        response.putArray("choices").addObject()
                .put("index", 0)
                .<ObjectNode>set("message", message)
                .putNull("logprobs")
                .put("finish_reason", reply.tool() != null ? "tool_calls" : "stop");
        response.set("usage", usage(promptWords, words(reply.text())));
        return response;
    }

    private static ObjectNode usage(int prompt, int completion) {
        return JSON.createObjectNode().put("prompt_tokens", prompt).put("completion_tokens", completion)
                .put("total_tokens", prompt + completion);
    }

    // ---------------------------------------------------------------- assistants, threads, messages

    private ObjectNode createAssistant(JsonNode body) {
        // Any model name is accepted here, whereas OpenAI rejects a model it does not know.
        if (!body.hasNonNull("model")) {
            throw badRequest("Missing required parameter: 'model'.");
        }
        ObjectNode assistant = JSON.createObjectNode()
                .put("id", newId("asst_"))
                .put("object", "assistant")
                .put("created_at", now())
                .putNull("name")
                .putNull("description")
                .putNull("model")
                .putNull("instructions")
                .put("temperature", 1.0)
                .put("top_p", 1.0)
                .put("response_format", "auto");
        assistant.putArray("tools");
        assistant.putObject("tool_resources");
        assistant.putObject("metadata");
        updateAssistant(assistant, body);
        assistants.put(assistant.get("id").asText(), assistant);
        return assistant;
    }

    /** Sets the fields present in the body; metadata keys are merged. */
    private static ObjectNode updateAssistant(ObjectNode assistant, JsonNode body) {
        for (String field : ASSISTANT_FIELDS) {
            if (body.hasNonNull(field)) {
                assistant.set(field, body.get(field).deepCopy());
            }
        }
        return mergeMetadata(assistant, body);
    }

    private static ObjectNode mergeMetadata(ObjectNode target, JsonNode body) {
        JsonNode metadata = body.path("metadata");
        if (metadata.isObject()) {
            ((ObjectNode) target.get("metadata")).setAll((ObjectNode) metadata.deepCopy());
        }
        return target;
    }

    private static ObjectNode deleted(ObjectNode removed, String object) {
        return JSON.createObjectNode().put("id", removed.get("id").asText()).put("object", object).put("deleted", true);
    }

    private ObjectNode removeAssistant(String id) {
        assistant(id);
        return assistants.remove(id);
    }

    private ObjectNode createThread(JsonNode body) {
        String id = newId("thread_");
        ObjectNode thread = JSON.createObjectNode().put("id", id).put("object", "thread").put("created_at", now());
        thread.putObject("metadata");
        thread.putObject("tool_resources");
        mergeMetadata(thread, body);
        threads.put(id, thread);
        messages.put(id, new ArrayList<>());
        runs.put(id, new ArrayList<>());
        for (JsonNode message : body.path("messages")) {
            addMessage(thread, message);
        }
        return thread;
    }

    private ObjectNode deleteThread(String threadId) {
        ObjectNode thread = thread(threadId);
        for (ObjectNode run : runs.remove(threadId)) {
            steps.remove(run.get("id").asText());
            runUsage.remove(run.get("id").asText());
        }
        messages.remove(threadId);
        return deleted(threads.remove(threadId), "thread.deleted");
    }

    private ObjectNode addMessage(ObjectNode thread, JsonNode body) {
        // Messages are added even while a run on the thread is still active, whereas OpenAI
        // refuses that.
        String role = body.path("role").asText("");
        if (!role.equals("user") && !role.equals("assistant")) {
            throw badRequest("Invalid value for 'role': expected 'user' or 'assistant'.");
        }
        // Image parts of the content are dropped, and the text parts are joined into one text
        // part. OpenAI keeps each content part as given.
        ObjectNode message = newMessage(thread.get("id").asText(), role, text(body.path("content")), null, null);
        if (body.path("attachments").isArray()) {
            message.set("attachments", body.get("attachments").deepCopy());
        }
        return mergeMetadata(message, body);
    }

    private ObjectNode newMessage(String threadId, String role, String text, String assistantId, String runId) {
        ObjectNode message = JSON.createObjectNode()
                .put("id", newId("msg_"))
                .put("object", "thread.message")
                .put("created_at", now())
                .put("thread_id", threadId)
                .put("status", "completed")
                .putNull("incomplete_details")
                .put("completed_at", now())
                .putNull("incomplete_at")
                .put("role", role)
                .put("assistant_id", assistantId)
                .put("run_id", runId);
        ObjectNode content = message.putArray("content").addObject().put("type", "text");
        content.putObject("text").put("value", text).putArray("annotations");
        message.putArray("attachments");
        message.putObject("metadata");
        messages.get(threadId).add(message);
        return message;
    }

    private static String messageText(JsonNode message) {
        return text(message.path("content"));
    }

    // ---------------------------------------------------------------- runs and run steps

    private ObjectNode createRun(String threadId, JsonNode body, List<Event> events) {
        ObjectNode thread = thread(threadId);
        if (!body.hasNonNull("assistant_id")) {
            throw badRequest("Missing required parameter: 'assistant_id'.");
        }
        ObjectNode assistant = assistant(body.get("assistant_id").asText());
        for (JsonNode message : body.path("additional_messages")) {
            addMessage(thread, message);
        }
        // A new run starts even when the thread already has an active run, whereas OpenAI rejects
        // the request.
        String runId = newId("run_");
        ObjectNode run = JSON.createObjectNode()
                .put("id", runId)
                .put("object", "thread.run")
                .put("created_at", now())
                .put("thread_id", threadId)
                .put("assistant_id", assistant.get("id").asText())
                .put("status", "queued")
                .putNull("started_at")
                .putNull("expires_at")
                .putNull("cancelled_at")
                .putNull("failed_at")
                .putNull("completed_at")
                .putNull("required_action")
                .putNull("last_error")
                .putNull("incomplete_details")
                .putNull("usage")
                .putNull("max_prompt_tokens")
                .putNull("max_completion_tokens")
                .put("response_format", "auto")
                .put("tool_choice", "auto")
                .put("parallel_tool_calls", true);
        for (String field : List.of("model", "instructions", "tools", "temperature", "top_p")) {
            run.set(field, (body.hasNonNull(field) ? body.get(field) : assistant.get(field)).deepCopy());
        }
        if (body.hasNonNull("additional_instructions")) {
            String instructions = run.path("instructions").asText("");
            run.put("instructions", instructions + (instructions.isEmpty() ? "" : "\n") + body.get("additional_instructions").asText());
        }
        run.putObject("truncation_strategy").put("type", "auto").putNull("last_messages");
        run.putObject("metadata");
        mergeMetadata(run, body);
        runs.get(threadId).add(run);
        steps.put(runId, new ArrayList<>());
        runUsage.put(runId, new int[2]);
        events.add(new Event("thread.run.created", run.deepCopy()));
        events.add(new Event("thread.run.queued", run.deepCopy()));
        // The run takes its model turn inside this request. A run created without streaming
        // therefore comes back already completed, failed or requires_action. OpenAI answers with a
        // queued run that advances in the background while clients poll.
        think(run, null, events);
        return run;
    }

    /**
     * One turn of the stand-in model in a run. Without tool output it applies the rule to the
     * thread's last user message; with tool output it answers with that output.
     */
    private void think(ObjectNode run, String toolOutput, List<Event> events) {
        run.put("status", "in_progress");
        if (run.get("started_at").isNull()) {
            run.put("started_at", now());
        }
        events.add(new Event("thread.run.in_progress", run.deepCopy()));
        try {
            String runId = run.get("id").asText();
            String threadId = run.get("thread_id").asText();
            int promptWords = words(run.path("instructions").asText("")) + words(toolOutput);
            String userText = "";
            for (ObjectNode message : messagesOf(threadId)) {
                promptWords += words(messageText(message));
                if ("user".equals(message.get("role").asText())) {
                    userText = messageText(message);
                }
            }
            List<String> toolNames = new ArrayList<>();
            for (JsonNode tool : run.path("tools")) {
                if ("function".equals(tool.path("type").asText())) {
                    toolNames.add(tool.path("function").path("name").asText(""));
                }
            }
            Reply reply = toolOutput != null ? new Reply(toolOutput, null, null) : decide(userText, toolNames);
            int[] usage = runUsage.get(runId);
            usage[0] += promptWords;
            usage[1] += words(reply.text());

            ObjectNode message = newMessage(threadId, "assistant", reply.text(), run.get("assistant_id").asText(), runId);
            ObjectNode created = message.deepCopy().put("status", "in_progress").putNull("completed_at");
            created.putArray("content");
            events.add(new Event("thread.message.created", created));
            events.add(new Event("thread.message.completed", message.deepCopy()));
            ObjectNode creation = JSON.createObjectNode().put("type", "message_creation");
            creation.putObject("message_creation").put("message_id", message.get("id").asText());
            newStep(run, "message_creation", creation, "completed");

            if (reply.tool() != null) {
                ObjectNode call = toolCall(reply);
                ObjectNode stepCall = call.deepCopy();
                ((ObjectNode) stepCall.get("function")).putNull("output");
                ObjectNode details = JSON.createObjectNode().put("type", "tool_calls");
                details.putArray("tool_calls").add(stepCall);
                newStep(run, "tool_calls", details, "in_progress");
                run.put("status", "requires_action");
                run.putObject("required_action").put("type", "submit_tool_outputs")
                        .putObject("submit_tool_outputs").putArray("tool_calls").add(call);
                events.add(new Event("thread.run.requires_action", run.deepCopy()));
            } else {
                finish(run, "completed", events);
            }
        } catch (RuntimeException e) {
            run.putObject("last_error").put("code", "server_error").put("message", String.valueOf(e.getMessage()));
            finish(run, "failed", events);
        }
    }

    /** Ends a run as completed, cancelled or failed; steps still in progress end the same way. */
    private void finish(ObjectNode run, String status, List<Event> events) {
        String runId = run.get("id").asText();
        run.put("status", status).put(status + "_at", now()).putNull("required_action");
        int[] usage = runUsage.get(runId);
        run.set("usage", usage(usage[0], usage[1]));
        for (ObjectNode step : steps.get(runId)) {
            if ("in_progress".equals(step.get("status").asText())) {
                step.put("status", status).put(status + "_at", now());
            }
        }
        if (events != null) {
            events.add(new Event("thread.run." + status, run.deepCopy()));
        }
    }

    private void newStep(ObjectNode run, String type, ObjectNode details, String status) {
        ObjectNode step = JSON.createObjectNode()
                .put("id", newId("step_"))
                .put("object", "thread.run.step")
                .put("created_at", now())
                .put("run_id", run.get("id").asText())
                .put("assistant_id", run.get("assistant_id").asText())
                .put("thread_id", run.get("thread_id").asText())
                .put("type", type)
                .put("status", status)
                .putNull("cancelled_at")
                .putNull("completed_at")
                .putNull("expired_at")
                .putNull("failed_at")
                .putNull("last_error")
                .putNull("usage");
        if (status.equals("completed")) {
            step.put("completed_at", now());
        }
        step.set("step_details", details);
        step.putObject("metadata");
        steps.get(run.get("id").asText()).add(step);
    }

    private ObjectNode submitToolOutputs(ObjectNode run, JsonNode body, List<Event> events) {
        String status = run.get("status").asText();
        if (!status.equals("requires_action")) {
            throw badRequest("Runs in status \"" + status + "\" do not accept tool outputs.");
        }
        Map<String, String> outputs = new LinkedHashMap<>();
        for (JsonNode output : body.path("tool_outputs")) {
            outputs.put(output.path("tool_call_id").asText(), output.path("output").asText(""));
        }
        JsonNode calls = run.get("required_action").get("submit_tool_outputs").get("tool_calls");
        List<String> expected = new ArrayList<>();
        calls.forEach(call -> expected.add(call.get("id").asText()));
        if (!outputs.keySet().containsAll(expected)) {
            throw badRequest("Expected tool outputs for call_ids " + expected + ", got " + outputs.keySet() + ".");
        }
        List<String> texts = new ArrayList<>();
        for (ObjectNode step : steps.get(run.get("id").asText())) {
            if (step.get("type").asText().equals("tool_calls") && step.get("status").asText().equals("in_progress")) {
                for (JsonNode call : step.get("step_details").get("tool_calls")) {
                    String output = outputs.get(call.get("id").asText());
                    ((ObjectNode) call.get("function")).put("output", output);
                    texts.add(output);
                }
                step.put("status", "completed").put("completed_at", now());
            }
        }
        run.putNull("required_action").put("status", "queued");
        events.add(new Event("thread.run.queued", run.deepCopy()));
        // As at run creation, the returned run has already taken its next turn. From OpenAI it
        // would come back queued.
        think(run, String.join("\n", texts), events);
        return run;
    }

    private ObjectNode cancelRun(ObjectNode run) {
        String status = run.get("status").asText();
        if (!ACTIVE_RUN_STATUSES.contains(status)) {
            throw badRequest("Cannot cancel run with status '" + status + "'.");
        }
        // The run goes straight to cancelled. OpenAI first reports 'cancelling' and only later
        // 'cancelled'.
        finish(run, "cancelled", null);
        return run;
    }

    // ---------------------------------------------------------------- lookups and paging

    private ObjectNode assistant(String id) {
        return found(assistants.get(id), "assistant", id);
    }

    private ObjectNode thread(String id) {
        return found(threads.get(id), "thread", id);
    }

    private List<ObjectNode> messagesOf(String threadId) {
        thread(threadId);
        return messages.get(threadId);
    }

    private List<ObjectNode> runsOf(String threadId) {
        thread(threadId);
        return runs.get(threadId);
    }

    private ObjectNode message(String threadId, String id) {
        return found(byId(messagesOf(threadId), id), "message", id);
    }

    private ObjectNode run(String threadId, String id) {
        return found(byId(runsOf(threadId), id), "run", id);
    }

    private ObjectNode step(ObjectNode run, String id) {
        return found(byId(steps.get(run.get("id").asText()), id), "run step", id);
    }

    private static ObjectNode byId(List<ObjectNode> items, String id) {
        return items.stream().filter(item -> item.get("id").asText().equals(id)).findFirst().orElse(null);
    }

    private static ObjectNode found(ObjectNode item, String what, String id) {
        if (item == null) {
            throw new ApiError(404, "No " + what + " found with id '" + id + "'.", "invalid_request_error", null);
        }
        return item;
    }

    /**
     * A page of a list, newest first unless order=asc. "after" starts behind the given id;
     * "before" gives the page just ahead of it. has_more tells whether the list goes on past the
     * page in the direction of paging.
     */
    private static ObjectNode page(Collection<ObjectNode> all, Map<String, String> q) {
        List<ObjectNode> items = new ArrayList<>(all);
        if (!"asc".equalsIgnoreCase(q.get("order"))) {
            Collections.reverse(items);
        }
        int limit;
        try {
            limit = Math.max(1, Math.min(100, Integer.parseInt(q.getOrDefault("limit", "20"))));
        } catch (NumberFormatException e) {
            throw badRequest("Invalid 'limit': expected an integer.");
        }
        int from = q.containsKey("after") ? indexOf(items, q.get("after"), "after") + 1 : 0;
        int to = q.containsKey("before") ? indexOf(items, q.get("before"), "before") : items.size();
        List<ObjectNode> window = items.subList(from, Math.max(from, to));
        List<ObjectNode> data = q.containsKey("before") && !q.containsKey("after")
                ? window.subList(Math.max(0, window.size() - limit), window.size())
                : window.subList(0, Math.min(limit, window.size()));
        ObjectNode page = JSON.createObjectNode().put("object", "list");
        ArrayNode array = page.putArray("data");
        data.forEach(item -> array.add(item.deepCopy()));
        page.put("first_id", data.isEmpty() ? null : data.get(0).get("id").asText());
        page.put("last_id", data.isEmpty() ? null : data.get(data.size() - 1).get("id").asText());
        page.put("has_more", window.size() > data.size());
        return page;
    }

    private static int indexOf(List<ObjectNode> items, String id, String param) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).get("id").asText().equals(id)) {
                return i;
            }
        }
        throw badRequest("Invalid '" + param + "': no object with id '" + id + "' in this list.");
    }

    private static long now() {
        return Instant.now().getEpochSecond();
    }

    private static String newId(String prefix) {
        return prefix + UUID.randomUUID().toString().replace("-", "").substring(0, 24);
    }
}
