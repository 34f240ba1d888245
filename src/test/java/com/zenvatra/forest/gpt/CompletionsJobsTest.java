/*
 * Starts one server with the openai-completions backend for the whole class, and every test
 * reaches it through TtygServer helpers. The tests share that server and its stored state, so each
 * one creates its own agent and chat. Questions written as a tool name followed by JSON arguments
 * are expected to come back with that tool's output. The quota test sets a system property and
 * then restores it. The restart test stops and starts the shared server.
 */
package com.zenvatra.forest.gpt;

import com.fasterxml.jackson.databind.JsonNode;
import com.zenvatra.forest.core.AccountsService;
import com.zenvatra.forest.core.semantic.SemanticDataManagement;
import com.zenvatra.forest.gpt.chat.completions.persistence.AgentConfigPersisted;
import com.zenvatra.forest.persistence.ConversationsPersistedConfig;
import com.zenvatra.forest.persistence.PersistedConfig;
import com.zenvatra.graphdb.gpt.quota.GraphDBTokenQuotaManager;

import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.eclipse.rdf4j.model.util.Values;
import org.eclipse.rdf4j.model.vocabulary.RDF;
import org.eclipse.rdf4j.model.vocabulary.RDFS;
import org.eclipse.rdf4j.repository.RepositoryConnection;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Every /rest/ttyg job on the chat-completions backend, over HTTP against the LLM stand-in.
 */
class CompletionsJobsTest {
    /**
     * Written as a tool name and then its JSON arguments; the answer is expected to contain the
     * result column n, and explain is expected to show this query word for word.
     */
    static final String COUNT_QUERY = "sparql_query {\"query\": \"SELECT (COUNT(*) AS ?n) WHERE { ?s ?p ?o }\"}";
    static TtygServer server;

    @BeforeAll
    static void start() throws Exception {
        // A single server serves all tests, so the state they create adds up over the run.
        server = new TtygServer("openai-completions").start();
    }

    @AfterAll
    static void stop() {
        // Runs after the restart test as well, which leaves the server running again.
        server.close();
    }

    @Test
    void defaultAgentValues() {
        JsonNode defaults = server.json("GET", "/agents/default", null);
        assertEquals("test-model", defaults.get("model").asText());
        // The default agent's first extraction method is expected to be the SPARQL tool.
        assertEquals("sparql_query", defaults.get("assistantExtractionMethods").get(0).get("type").asText());
    }

    @Test
    void agentLifecycle() {
        String id = server.createAgent("Lifecycle");
        // The same request made as the user luke is expected to get 403.
        assertEquals(403, server.call("luke", "POST", "/agents", "application/json",
                "{\"name\":\"x\",\"model\":\"m\",\"repositoryId\":\"starwars\"}", null).statusCode());

        JsonNode edited = server.json("PUT", "/agents", Map.of("id", id, "name", "Renamed", "model", "other-model",
                "repositoryId", "starwars", "temperature", 0.5));
        assertEquals("Renamed", edited.get("name").asText());
        // Reading the agent back shows that the edit was stored and not only echoed in the PUT
        // reply.
        assertEquals("other-model", server.json("GET", "/agents/" + id, null).get("model").asText());
        assertTrue(server.json("GET", "/agents", null).findValuesAsText("name").contains("Renamed"));

        assertEquals(200, server.send("DELETE", "/agents/" + id, null).statusCode());
        HttpResponse<String> gone = server.send("GET", "/agents/" + id, null);
        // A deleted agent is expected to answer 400, not 404, with its id in the body.
        assertEquals(400, gone.statusCode());
        assertTrue(gone.body().contains(id), gone.body());
    }

    @Test
    void explainAgentInstructions() {
        JsonNode instructions = server.json("POST", "/agents/explain", Map.of("name", "E", "model", "m",
                "repositoryId", "starwars", "instructions", Map.of("systemInstruction", "BASE-TEXT", "userInstruction", "USER-TEXT"),
                "assistantExtractionMethods", List.of(Map.of("type", "sparql_query"))));
        String text = instructions.get("instructions").asText();
        // The system instruction comes first, then a blank line, then the user instruction.
        assertTrue(text.startsWith("BASE-TEXT\n\nUSER-TEXT"), text);
        // The class name comes from the schema that the SPARQL tool adds to the instructions.
        assertTrue(text.contains("Character"), text);
    }

    @Test
    void callAgentTools() {
        String id = server.createAgent("Tools");
        // The tool endpoint takes its arguments as a text/plain body that holds JSON.
        HttpResponse<String> count = server.call(null, "POST", "/agents/" + id + "/sparql_query", "text/plain",
                "{\"query\": \"SELECT (COUNT(*) AS ?n) WHERE { ?s a ?c }\"}", null);
        assertEquals(200, count.statusCode());
        // The SPARQL JSON results writer output contains binding values in this form.
        assertTrue(count.body().contains("\"value\" : \""), count.body());
        String now = server.call(null, "POST", "/agents/" + id + "/now", "text/plain", "{}", null).body();
        // With no tzOffset, NowTool gives the UTC time, so the text starts with the current UTC
        // year.
        assertTrue(now.startsWith(String.valueOf(java.time.Year.now(java.time.ZoneOffset.UTC).getValue())), now);
        // web_search is no ToolType, so the call is expected to get 404.
        assertEquals(404, server.call(null, "POST", "/agents/" + id + "/web_search", "text/plain", "{}", null).statusCode());
    }

    @Test
    void createChatListedForItsOwnerOnly() {
        String agent = server.createAgent("Chats");
        JsonNode chat = server.json("POST", "/chats", Map.of("agentId", agent));
        // A new chat is named New chat until its first question, as askQuestions then shows.
        assertEquals("New chat", chat.get("name").asText());
        String id = chat.get("conversationId").asText();
        assertTrue(server.json("GET", "/chats", null).findValuesAsText("id").contains(id));
        // luke's chat list is expected to leave out the chat that admin created.
        assertFalse(server.call("luke", "GET", "/chats", null, null, null).body().contains(id));
    }

    @Test
    void askQuestions() {
        String agent = server.createAgent("Ask");
        String chat = server.createChat(agent);
        JsonNode answer = server.ask(chat, agent, "How many films are there");
        assertEquals("How many films are there", answer.get("messages").get(0).get("message").asText());
        assertEquals("How many films are there", answer.get("name").asText());
        // A positive token count shows that usage is recorded, and this is what the quota counts
        // against.
        assertTrue(answer.get("usage").get("totalTokens").asInt() > 0);

        JsonNode counted = server.ask(chat, agent, COUNT_QUERY);
        assertTrue(counted.get("messages").get(0).get("message").asText().contains("\"n\""));
        // The chat keeps the name taken from its first question after later questions.
        assertEquals("How many films are there", counted.get("name").asText());
        // A question made only of whitespace is expected to be refused with 400.
        assertEquals(400, server.send("POST", "/chats/question",
                Map.of("conversationId", chat, "agentId", agent, "question", " ")).statusCode());
    }

    @Test
    void getRenameAndDeleteChat() {
        String agent = server.createAgent("Manage");
        String chat = server.createChat(agent);
        server.ask(chat, agent, "first question");
        JsonNode messages = server.json("GET", "/chats/" + chat, null).get("messages");
        // One question leaves exactly one user message and one assistant message.
        assertEquals(List.of("user", "assistant"), messages.findValuesAsText("role"));
        assertEquals("first question", messages.get(0).get("message").asText());

        assertEquals("Renamed chat", server.json("PUT", "/chats/" + chat, Map.of("name", "Renamed chat")).get("name").asText());
        // A rename body without a name is expected to get 400.
        assertEquals(400, server.send("PUT", "/chats/" + chat, Map.of()).statusCode());

        server.json("DELETE", "/chats/" + chat, null);
        assertFalse(server.json("GET", "/chats", null).findValuesAsText("id").contains(chat));
        // Deleting the chat must also remove it from the persisted conversations map and from
        // admin's thread list, not only from the listing.
        assertFalse(server.bean(ConversationsPersistedConfig.class).getMap("conversations", Object.class).containsKey(chat));
        assertFalse(server.bean(AccountsService.class).getAccount("admin").getGptThreads().contains(chat));
    }

    @Test
    void explainAnswer() {
        String agent = server.createAgent("Explain");
        String chat = server.createChat(agent);
        String answerId = server.ask(chat, agent, COUNT_QUERY).get("messages").get(0).get("id").asText();
        JsonNode query = server.json("POST", "/chats/explain", Map.of("conversationId", chat, "answerId", answerId))
                .get("queryMethods").get(0);
        assertEquals("SELECT (COUNT(*) AS ?n) WHERE { ?s ?p ?o }", query.get("rawQuery").asText());
        // The raw and native queries match because Tool.getNativeQuery defaults to getRawQuery.
        assertEquals("SELECT (COUNT(*) AS ?n) WHERE { ?s ?p ?o }", query.get("query").asText());
        // The query type is the nativeQueryType of ToolType.SPARQL_QUERY.
        assertEquals("SPARQL", query.get("queryType").asText());
        assertTrue(query.get("errorOutput").isNull());

        String failedId = server.ask(chat, agent, "sparql_query {\"query\": \"SELECT nonsense\"}")
                .get("messages").get(0).get("id").asText();
        JsonNode failed = server.json("POST", "/chats/explain", Map.of("conversationId", chat, "answerId", failedId))
                .get("queryMethods").get(0);
        // A malformed query still produces an answer, and its explain entry carries error output
        // that starts with Error.
        assertTrue(failed.get("errorOutput").asText().startsWith("Error"), failed.toString());
    }

    @Test
    void exportChat() {
        String agent = server.createAgent("Export");
        String chat = server.createChat(agent);
        server.ask(chat, agent, "What is a/b: a question?");
        HttpResponse<String> text = server.call(null, "GET", "/chats/export/" + chat, null, null, null);
        assertTrue(text.body().startsWith("Chat ID: " + chat), text.body());
        // Each of the characters slash, colon and question mark becomes an underscore, so "What is
        // a/b: a question?" turns into "What is a_b_ a question_", followed by an underscore, the
        // chat id and .txt.
        assertEquals("attachment; filename=\"What is a_b_ a question__" + chat + ".txt\"",
                text.headers().firstValue("Content-Disposition").orElseThrow());
        // Passing application/json as the last argument is expected to give the JSON export with a
        // .json filename.
        HttpResponse<String> json = server.call(null, "GET", "/chats/export/" + chat, null, null, "application/json");
        assertEquals(chat, TtygServer.readJson(json.body()).get("id").asText());
        assertTrue(json.headers().firstValue("Content-Disposition").orElseThrow().endsWith(".json\""));
    }

    @Test
    void cancelRunningChat() throws Exception {
        String agent = server.createAgent("Cancel");
        String chat = server.createChat(agent);
        // Cancelling when nothing is running returns a message, not an error status.
        assertEquals("There is no actively running chat to cancel.",
                server.json("POST", "/chats/" + chat + "/cancel", null).get("message").asText());
        CompletableFuture<JsonNode> answer = CompletableFuture.supplyAsync(() -> server.ask(chat, agent,
                "sparql_query {\"query\": \"SELECT (COUNT(*) AS ?n) WHERE { ?a ?b ?c . ?d ?e ?f . ?g ?h ?i . ?j ?k ?l }\"}"));
        assertEquals("Request cancelled by the user.", server.cancelWhenRunning(chat));
        JsonNode message = answer.get().get("messages").get(0);
        assertEquals("Request cancelled by the user.", message.get("message").asText());
        // The cancelled answer is stored with the cancel message and the terminal status
        // CANCELLED.
        assertEquals("CANCELLED", message.get("terminalStatusCode").asText());
    }

    @Test
    void repositoryChangeUpdatesAgentFingerprint() {
        String agent = server.createAgent("Fingerprint");
        String chat = server.createChat(agent);
        // The stored metadata is snapshotted before the repository changes, so the comparison
        // below isolates the effect of one added statement.
        String before = storedMetadata(agent);
        try (RepositoryConnection connection = server.bean(SemanticDataManagement.class).getCurrentLocationOrThrow()
                .getRepository("starwars").getRepository().getConnection()) {
            // A single added statement raises the statement count that RDFUtil puts into the
            // fingerprint, so the fingerprint has to change.
            connection.add(Values.iri("http://example.com/Droid"), RDF.TYPE, RDFS.CLASS);
        }
        // Asking a question is what is expected to bring the stored fingerprint up to date.
        server.ask(chat, agent, "anything new");
        assertNotEquals(before, storedMetadata(agent));
    }

    private static String storedMetadata(String agent) {
        return server.bean(PersistedConfig.class).getMap("agents", AgentConfigPersisted.class).get(agent).getMetadata().toString();
    }

    @Test
    void questionPastTheQuotaIsRefused() {
        String agent = server.createAgent("Quota");
        String chat = server.createChat(agent);
        // The quota is set equal to the tokens already used, so usedTokens >= quota holds and the
        // next question gets 429.
        System.setProperty("graphdb.llm.tokenQuota", String.valueOf(GraphDBTokenQuotaManager.getInstance().getUsedTokens()));
        try {
            HttpResponse<String> refused = server.send("POST", "/chats/question",
                    Map.of("conversationId", chat, "agentId", agent, "question", "one more"));
            assertEquals(429, refused.statusCode());
            assertTrue(refused.body().contains("quota"), refused.body());
        } finally {
            // The property is cleared in finally, so later tests on the shared server are not
            // refused.
            System.clearProperty("graphdb.llm.tokenQuota");
        }
    }

    @Test
    void agentsAndChatsSurviveRestart() {
        String agent = server.createAgent("Durable");
        String chat = server.createChat(agent);
        server.ask(chat, agent, "remember me");
        server.stopServer();
        // After the restart, the agent and the chat can only come from persisted state.
        server.start();
        assertEquals("Durable", server.json("GET", "/agents/" + agent, null).get("name").asText());
        assertEquals("remember me", server.json("GET", "/chats/" + chat, null).get("messages").get(0).get("message").asText());
        // The chat name stays the same after a restart and one more question.
        assertEquals("remember me", server.ask(chat, agent, "and again").get("name").asText());
    }
}
