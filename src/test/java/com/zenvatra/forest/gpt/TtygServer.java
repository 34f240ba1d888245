/*
 * Runs GraphDBServer as a Spring Boot application inside the test JVM, configured only through
 * system properties that point at a LlmStandIn and a data folder, and sends java.net.http requests
 * to /rest/ttyg. The constructor only records settings. start applies them and launches the
 * context, and must come before any request or bean lookup, because base and context stay null
 * until then. stopServer closes the context and clears the properties but keeps the LLM server and
 * the data folder, so a second instance can start over the same data. close additionally stops the
 * LLM server.
 */
package com.zenvatra.forest.gpt;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zenvatra.graphdb.server.GraphDBServer;
import com.zenvatra.llm.LlmStandIn;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Test helper: the LLM stand-in and the server in this JVM, started as the README starts them, and
 * plain HTTP calls to /rest/ttyg.
 */
public class TtygServer implements AutoCloseable {
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * One client is shared by every instance, and HTTP/1.1 is forced for all requests.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

    public final LlmStandIn llm;
    public final Path dataDir;
    /**
     * Copied into system properties by start and removed by stopServer. Calls to with change it
     * and take effect only if made before start.
     */
    private final Map<String, String> settings = new HashMap<>();
    private ConfigurableApplicationContext context;
    /**
     * Set by start to the /rest/ttyg root on the chosen port.
     */
    private String base;

    public TtygServer(String api) throws IOException {
        // Each instance made this way gets its own temporary data folder, so the server starts
        // with no agents or chats.
        this(api, LlmStandIn.start(0), Files.createTempDirectory("ttyg"));
    }

    public TtygServer(String api, LlmStandIn llm, Path dataDir) {
        this.llm = llm;
        this.dataDir = dataDir;
        // These are defaults; with can replace any of them. A null api leaves graphdb.llm.api
        // unset.
        settings.put("graphdb.data.dir", dataDir.toString());
        settings.put("graphdb.llm.url", llm.getUrl());
        settings.put("graphdb.llm.key", "test-key");
        settings.put("graphdb.llm.model", "test-model");
        // Loads a repository named starwars from the given file; createAgent and the tests refer
        // to it by that id.
        settings.put("graphdb.repositories", "starwars=stubs/data/starwars.ttl");
        if (api != null) {
            settings.put("graphdb.llm.api", api);
        }
    }

    /**
     * Returns this so calls can be chained before start.
     */
    public TtygServer with(String name, String value) {
        settings.put(name, value);
        return this;
    }

    public TtygServer start() {
        // Properties are JVM-wide and are set before SpringApplication.run, so the application
        // reads them at startup; two servers running at once would see the same values.
        settings.forEach(System::setProperty);
        // Port 0 makes the embedded web server take a free port, which Spring Boot then exposes as
        // local.server.port.
        context = SpringApplication.run(GraphDBServer.class, "--server.port=0");
        base = "http://localhost:" + context.getEnvironment().getProperty("local.server.port") + "/rest/ttyg";
        return this;
    }

    public <T> T bean(Class<T> type) {
        return context.getBean(type);
    }

    /**
     * The instance can be started again afterwards: start re-applies the kept settings and opens a
     * new context over the same data folder.
     */
    public void stopServer() {
        context.close();
        settings.keySet().forEach(System::clearProperty);
    }

    @Override
    public void close() {
        stopServer();
        llm.stop();
    }

    /**
     * A null body sends no body, and null contentType or accept omits that header. A non-null user
     * sends Basic auth with the password "x", so luke is sent as luke:x in Base64; a null user
     * sends no Authorization header.
     */
    public HttpResponse<String> call(String user, String method, String path, String contentType, String body,
                                     String accept) {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        if (contentType != null) {
            request.header("Content-Type", contentType);
        }
        if (accept != null) {
            request.header("Accept", accept);
        }
        if (user != null) {
            String token = Base64.getEncoder().encodeToString((user + ":x").getBytes(StandardCharsets.UTF_8));
            request.header("Authorization", "Basic " + token);
        }
        try {
            return HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
        } catch (IOException | InterruptedException e) {
            // Checked failures are wrapped so that tests need no throws clause.
            throw new IllegalStateException(e);
        }
    }

    public HttpResponse<String> send(String method, String path, Object json) {
        // Always sends without a user and with a JSON content type. A null json sends no body.
        return call(null, method, path, "application/json", json == null ? null : toJson(json), null);
    }

    /**
     * Sends as admin and returns the JSON answer, failing unless the status is 200.
     */
    public JsonNode json(String method, String path, Object json) {
        HttpResponse<String> response = send(method, path, json);
        // Any status other than 200, including other 2xx codes, fails the calling test and shows
        // the body.
        if (response.statusCode() != 200) {
            throw new AssertionError(method + " " + path + " -> " + response.statusCode() + ": " + response.body());
        }
        return readJson(response.body());
    }

    public static JsonNode readJson(String json) {
        try {
            return MAPPER.readTree(json);
        } catch (IOException e) {
            throw new AssertionError("Not JSON: " + json, e);
        }
    }

    private static String toJson(Object value) {
        try {
            // A String is sent unchanged, so callers can pass ready-made JSON; anything else is
            // serialized by Jackson, so Map.of("agentId", "a") becomes {"agentId":"a"}.
            return value instanceof String text ? text : MAPPER.writeValueAsString(value);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Creates an agent on the star wars repository with the SPARQL tool enabled.
     */
    public String createAgent(String name) {
        // Returns the id field of the created agent from the JSON answer.
        return json("POST", "/agents", Map.of("name", name, "model", "test-model", "repositoryId", "starwars",
                "instructions", Map.of("systemInstruction", "Answer from the data.", "userInstruction", "Be brief."),
                "assistantExtractionMethods", java.util.List.of(Map.of("type", "sparql_query", "enabled", true))))
                .get("id").asText();
    }

    public String createChat(String agentId) {
        return json("POST", "/chats", Map.of("agentId", agentId)).get("conversationId").asText();
    }

    /**
     * Asks to cancel the chat until its running answer is cancelled, and returns the cancel message
     * (null when nothing got cancelled within ten seconds).
     */
    public String cancelWhenRunning(String chatId) throws InterruptedException {
        // 100 tries, each after a 100 ms sleep, give about ten seconds plus request time. Sleeping
        // first gives a question sent on another thread time to start a run. Any answer without
        // the cancelled status, such as nothing to cancel yet, just loops again.
        for (int i = 0; i < 100; i++) {
            Thread.sleep(100);
            HttpResponse<String> response = send("POST", "/chats/" + chatId + "/cancel", null);
            if (response.statusCode() == 200 && response.body().contains("\"status\":\"cancelled\"")) {
                return readJson(response.body()).get("message").asText();
            }
        }
        return null;
    }

    public JsonNode ask(String chatId, String agentId, String question) {
        // Returns the whole JSON answer, with its messages and, for a tool call, the
        // continueRunId.
        return json("POST", "/chats/question", Map.of("conversationId", chatId, "agentId", agentId, "question", question));
    }
}
