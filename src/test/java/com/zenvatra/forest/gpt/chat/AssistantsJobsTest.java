/*
 * Exercises the Assistants backend through one server, started once for the class and closed after
 * all tests. chat is that server's backend instance, taken from GptChatInstanceHolder, which lets
 * tests create assistants and threads directly through its AssistantsClient and build a
 * ChatRunner. Agents and chats left by one test stay visible to the others, so list checks test
 * membership rather than exact contents. Agents go through create, edit, explain, tool call and
 * delete; chats go through a plain answer, a tool call continued by run id, rename, export,
 * explain and delete, as well as cancellation and tool-output shortening.
 */
package com.zenvatra.forest.gpt.chat;

import com.azure.ai.openai.assistants.AssistantsClient;
import com.azure.ai.openai.assistants.models.AssistantCreationOptions;
import com.azure.ai.openai.assistants.models.AssistantThreadCreationOptions;
import com.azure.ai.openai.assistants.models.MessageRole;
import com.azure.ai.openai.assistants.models.ThreadMessageOptions;
import com.azure.ai.openai.assistants.models.ToolOutput;
import com.fasterxml.jackson.databind.JsonNode;
import com.zenvatra.forest.gpt.TtygServer;
import com.zenvatra.forest.gpt.chat.completions.GptChatInstanceHolder;
import com.zenvatra.forest.gpt.conversations.ConversationGptClient;
import com.zenvatra.forest.gpt.ttyg.exceptions.GenericServerException;
import com.zenvatra.graphdb.configs.SystemConfig;

import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Every /rest/ttyg job on the Assistants API backend, over HTTP against the LLM stand-in, and the
 * rules of ChatRunner and the Assistants clients.
 */
class AssistantsJobsTest {
    /**
     * A question of this form makes the LLM answer with a sparql_query tool call that carries the
     * given JSON arguments.
     */
    static final String ASK_QUERY = "sparql_query {\"query\": \"ASK { ?s ?p ?o }\"}";
    static TtygServer server;
    static GptAssistantChat chat;

    @BeforeAll
    static void start() throws Exception {
        server = new TtygServer("openai-assistants").start();
        // The cast holds only because the server was started with openai-assistants.
        chat = (GptAssistantChat) server.bean(GptChatInstanceHolder.class).getGPTChatInstance();
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    @Test
    void agentJobs() {
        // The default agent reports the model from graphdb.llm.model.
        assertEquals("test-model", server.json("GET", "/agents/default", null).get("model").asText());
        String id = server.createAgent("Assistant agent");
        // Agent ids here are Assistants API ids, which carry the asst_ prefix.
        assertTrue(id.startsWith("asst_"), id);
        assertEquals("Edited", server.json("PUT", "/agents", Map.of("id", id, "name", "Edited", "model", "test-model",
                "repositoryId", "starwars", "assistantExtractionMethods", List.of(Map.of("type", "sparql_query")))).get("name").asText());
        assertEquals("Edited", server.json("GET", "/agents/" + id, null).get("name").asText());
        assertTrue(server.json("GET", "/agents", null).findValuesAsText("id").contains(id));
        // explain returns generated instructions for the given, unsaved agent settings, and the
        // check expects them to mention Character.
        assertTrue(server.json("POST", "/agents/explain", Map.of("id", id, "name", "Edited", "model", "test-model",
                "repositoryId", "starwars", "assistantExtractionMethods", List.of(Map.of("type", "sparql_query"))))
                .get("instructions").asText().contains("Character"));
        // The tool endpoint runs the query directly against the agent's repository; an ASK over a
        // non-empty repository returns true.
        assertEquals("true", server.call(null, "POST", "/agents/" + id + "/sparql_query", "text/plain",
                "{\"query\": \"ASK { ?s ?p ?o }\"}", null).body());
        assertEquals(200, server.send("DELETE", "/agents/" + id, null).statusCode());
        assertEquals(404, server.send("GET", "/agents/" + id, null).statusCode());
    }

    @Test
    void agentsOfOtherInstallationsAreHiddenAndNewerOnesNotUsable() {
        AssistantsClient client = chat.assistantsOpenAIClient;
        // The graphdb.ttyg metadata holds JSON with the format version, the installation id and
        // the repository. An assistant from another installation must be neither listed nor
        // readable.
        String foreign = client.createAssistant(new AssistantCreationOptions("m").setName("Foreign").setMetadata(Map.of(
                "graphdb.ttyg", "{\"version\":3,\"installationId\":\"another\",\"repositoryId\":\"starwars\"}"))).getId();
        // An assistant from this installation with version 4 is listed and marked NEWER_VERSION,
        // but opening it returns 400 mentioning newer; it can still be deleted.
        String newer = client.createAssistant(new AssistantCreationOptions("m").setName("Newer").setMetadata(Map.of(
                "graphdb.ttyg", "{\"version\":4,\"installationId\":\"" + SystemConfig.getInstallationId()
                        + "\",\"repositoryId\":\"starwars\"}"))).getId();
        JsonNode agents = server.json("GET", "/agents", null);
        assertFalse(agents.findValuesAsText("id").contains(foreign));
        assertEquals(404, server.send("GET", "/agents/" + foreign, null).statusCode());
        assertTrue(agents.findValuesAsText("id").contains(newer));
        assertTrue(agents.findValuesAsText("compatibility").contains("NEWER_VERSION"));
        HttpResponse<String> notUsable = server.send("GET", "/agents/" + newer, null);
        assertEquals(400, notUsable.statusCode());
        assertTrue(notUsable.body().contains("newer"), notUsable.body());
        assertEquals(200, server.send("DELETE", "/agents/" + newer, null).statusCode());
    }

    @Test
    void agentsAreListedAcrossPages() {
        List<String> ids = new ArrayList<>();
        // 101 agents are more than one Assistants API list request returns (at most 100), so
        // finding all of them needs the listing to follow pages.
        for (int i = 0; i < 101; i++) {
            ids.add(server.createAgent("Paged " + i));
        }
        assertTrue(server.json("GET", "/agents", null).findValuesAsText("id").containsAll(ids));
        // Cleanup sends deletes without checking their status.
        ids.forEach(id -> server.send("DELETE", "/agents/" + id, null));
    }

    @Test
    void chatJobs() throws InterruptedException {
        String agent = server.createAgent("Chatty");
        String id = server.createChat(agent);
        JsonNode plain = server.ask(id, agent, "Who is tallest");
        // The answer repeats the question, and a new chat takes its name from its first question.
        assertEquals("Who is tallest", plain.get("messages").get(0).get("message").asText());
        assertEquals("Who is tallest", plain.get("name").asText());
        assertTrue(plain.get("usage").get("totalTokens").asInt() > 0);
        // Messages are ordered by their second, so the next question starts in a later one.
        Thread.sleep(1100);

        JsonNode calling = server.ask(id, agent, ASK_QUERY);
        // The run stops at the tool call; continueRunId identifies the paused run for
        // /chats/continue.
        assertEquals("Calling tool sparql_query.", calling.get("messages").get(0).get("message").asText());
        String runId = calling.get("continueRunId").asText();
        // Continuing runs the SPARQL tool; its result "true" is the answer, and a null
        // continueRunId means the run is finished.
        JsonNode answer = server.json("POST", "/chats/continue", Map.of("conversationId", id, "agentId", agent, "runId", runId));
        assertEquals("true", answer.get("messages").get(0).get("message").asText());
        assertTrue(answer.get("continueRunId").isNull());

        JsonNode messages = server.json("GET", "/chats/" + id, null).get("messages");
        // Stored order: question, answer, tool question, tool-call message, tool result.
        assertEquals(List.of("Who is tallest", "Who is tallest", ASK_QUERY, "Calling tool sparql_query.", "true"),
                messages.findValuesAsText("message"));
        assertTrue(server.json("GET", "/chats", null).findValuesAsText("id").contains(id));
        // Another user gets 404, not 403, for a chat they do not own.
        assertEquals(404, server.call("luke", "GET", "/chats/" + id, null, null, null).statusCode());
        assertEquals("Tallest", server.json("PUT", "/chats/" + id, Map.of("name", "Tallest")).get("name").asText());
        // The export is plain text, with each message written as a Content: line.
        assertTrue(server.call(null, "GET", "/chats/export/" + id, null, null, null).body().contains("Content: true"));

        // Explaining the answer by its message id gives back the query the tool ran and its type.
        JsonNode explained = server.json("POST", "/chats/explain", Map.of("conversationId", id,
                "answerId", answer.get("messages").get(0).get("id").asText())).get("queryMethods").get(0);
        assertEquals("ASK { ?s ?p ?o }", explained.get("rawQuery").asText());
        assertEquals("SPARQL", explained.get("queryType").asText());

        // json fails unless the delete returns 200.
        server.json("DELETE", "/chats/" + id, null);
        assertFalse(server.json("GET", "/chats", null).findValuesAsText("id").contains(id));
    }

    @Test
    void threadWithoutNameOrRunIsShownAndExported() {
        AssistantsClient client = chat.assistantsOpenAIClient;
        // The thread is made directly with only installation and username metadata: it has no name
        // and no run, just one user message. Both reading and export must still work.
        String id = client.createThread(new AssistantThreadCreationOptions().setMetadata(Map.of(
                ConversationGptClient.METADATA_INSTALLATION_ID, SystemConfig.getInstallationId(),
                ConversationGptClient.METADATA_USERNAME, "admin"))).getId();
        client.createMessage(id, new ThreadMessageOptions(MessageRole.USER, "Unanswered"));
        assertEquals(List.of("user"), server.json("GET", "/chats/" + id, null).get("messages").findValuesAsText("role"));
        HttpResponse<String> export = server.call(null, "GET", "/chats/export/" + id, null, null, null);
        assertEquals(200, export.statusCode());
        assertTrue(export.body().contains("Content: Unanswered"), export.body());
    }

    @Test
    void cancelRunningRun() throws Exception {
        String agent = server.createAgent("Cancel");
        String id = server.createChat(agent);
        // Before any question there is no run, so cancel still returns 200 and reports nothing to
        // cancel.
        assertEquals(GptChat.NO_CONVERSATION_TO_CANCEL,
                server.json("POST", "/chats/" + id + "/cancel", null).get("message").asText());
        // A count over a four-way cross join keeps the run busy long enough to cancel it. The
        // question is sent on another thread because ask blocks until an answer comes back.
        CompletableFuture<JsonNode> answer = CompletableFuture.supplyAsync(() -> server.ask(id, agent,
                "sparql_query {\"query\": \"SELECT (COUNT(*) AS ?n) WHERE { ?a ?b ?c . ?d ?e ?f . ?g ?h ?i . ?j ?k ?l }\"}"));
        assertEquals(GptChat.CANCEL_CHAT_STATUS, server.cancelWhenRunning(id));
        // The blocked question itself returns with the cancel status as its message, and the last
        // stored message records CANCELLED.
        assertEquals(GptChat.CANCEL_CHAT_STATUS, answer.get().get("messages").get(0).get("message").asText());
        JsonNode stored = server.json("GET", "/chats/" + id, null).get("messages");
        assertEquals("CANCELLED", stored.get(stored.size() - 1).get("terminalStatusCode").asText());
    }

    @Test
    void longToolOutputsAreShortened() {
        String agent = server.createAgent("Runner");
        // The run-id callback does nothing; this runner is used only for its shortening methods.
        ChatRunner runner = new ChatRunner(chat, server.createChat(agent), "hello", chat.getAgentConfig(agent), runId -> {
        });
        // Each line is 1,000 characters with the newline, and each output is 100,000. Three
        // outputs total 300,000, above the 256,000 limit, and after shortening the total must land
        // between 250,000 and 256,000.
        String lines = "x".repeat(999) + "\n";
        List<ToolOutput> outputs = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            outputs.add(new ToolOutput().setOutput(lines.repeat(100)));
        }
        runner.shortenToolOutputsIfNeeded(outputs);
        assertTrue(runner.getToolOutputsSize(outputs) <= 256000);
        assertTrue(runner.getToolOutputsSize(outputs) > 250000);

        List<ToolOutput> small = new ArrayList<>();
        // 30 outputs of 9,000 characters on a single line total 270,000, also above the limit, and
        // here shortening throws instead.
        for (int i = 0; i < 30; i++) {
            small.add(new ToolOutput().setOutput("y".repeat(9000)));
        }
        assertThrows(GenericServerException.class, () -> runner.shortenToolOutputsIfNeeded(small));
    }
}
