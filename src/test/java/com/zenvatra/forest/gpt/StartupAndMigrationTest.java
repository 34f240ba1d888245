/*
 * Checks that startup rejects missing or malformed LLM settings with a message naming the problem,
 * that chats and agents written under openai-assistants are still readable after restarting under
 * openai-completions, and that questions and chats are counted. Settings reach the code under test
 * only as JVM system properties. The settings map records every property name a test sets, so
 * clearSettings can remove them after each test and the next test starts without them.
 */
package com.zenvatra.forest.gpt;

import com.fasterxml.jackson.databind.JsonNode;
import com.zenvatra.forest.core.AccountsService;
import com.zenvatra.trree.statistics.SystemStatisticsCollector;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The startup checks of the LLM settings, the one-time migration from the Assistants API and the
 * usage statistics.
 */
class StartupAndMigrationTest {
    /**
     * Holds every system property set by a test, in insertion order; only the names matter,
     * because clearSettings clears by key.
     */
    private final Map<String, String> settings = new LinkedHashMap<>();

    @AfterEach
    void clearSettings() {
        // Removes each recorded property from the JVM, so that a key or api set here cannot reach
        // the next test's startup. The map itself is not emptied here, so names pile up until a
        // test clears it.
        settings.keySet().forEach(System::clearProperty);
    }

    /**
     * Runs the startup checks with the given settings and returns the error they stop at.
     */
    private String startupError(String... nameValues) {
        // nameValues alternates name and value, so an odd count throws on the last name. Calls add
        // to earlier ones: startupError("a", "1") followed by startupError("b", "2") leaves both a
        // and b set.
        for (int i = 0; i < nameValues.length; i += 2) {
            settings.put(nameValues[i], nameValues[i + 1]);
            System.setProperty(nameValues[i], nameValues[i + 1]);
        }
        // assertThrows fails the test if init returns normally; otherwise the exception's message
        // is what callers inspect.
        RuntimeException error = assertThrows(RuntimeException.class, () -> new GptChatService().init());
        return error.getMessage();
    }

    @Test
    void serverRefusesToStartWithBadUrl() throws IOException {
        // A null api leaves graphdb.llm.api unset; the schemeless url replaces the LlmStandIn url
        // that the constructor put in.
        TtygServer server = new TtygServer(null).with("graphdb.llm.url", "localhost:8089/v1");
        try {
            Throwable error = assertThrows(RuntimeException.class, server::start);
            // Spring wraps the startup failure, so this walks the cause chain to the first error
            // whose message mentions URL, stopping at the root if none does.
            while (error.getCause() != null && !error.getMessage().contains("URL")) {
                error = error.getCause();
            }
            assertEquals("'localhost:8089/v1' is not a valid URL.", error.getMessage());
        } finally {
            // start failed, so there is no context to close and close() cannot be used; only the
            // LLM server is stopped.
            server.llm.stop();
        }
    }

    @Test
    void eachMissingSettingIsNamed() {
        // Each call adds one setting, so each assertion sees the next missing one: with only the
        // api set, the key is named; once the key is added, the model is named.
        assertTrue(startupError("graphdb.llm.api", "openai-completions").contains("graphdb.llm.key"));
        assertTrue(startupError("graphdb.llm.key", "k").contains("graphdb.llm.model"));
        // Clears both the properties and the recorded names, so the vertex checks run without the
        // openai api and key left over.
        clearSettings();
        settings.clear();
        // Vertex settings are checked in the order projectId, then location, then credentials. A
        // credentials file that does not exist makes credential loading fail.
        assertTrue(startupError("graphdb.llm.api", "vertex").contains("projectId"));
        assertTrue(startupError("graphdb.llm.vertex.projectId", "p").contains("location"));
        assertTrue(startupError("graphdb.llm.vertex.location", "l",
                "graphdb.llm.vertex.credentials", "/nonexistent/key.json").startsWith("Failed to retrieve credentials"));
    }

    @Test
    void bedrockNeedsCredentialsRegionAndModel() {
        // Recorded in settings so that clearSettings removes it. It stops the AWS credential
        // lookup from querying the EC2 metadata service.
        settings.put("aws.disableEc2Metadata", "true");
        System.setProperty("aws.disableEc2Metadata", "true");
        // With an unknown profile and no config or credentials files, the default AWS chain finds
        // no credentials.
        assertTrue(startupError("graphdb.llm.api", "bedrock", "aws.profile", "no-such-profile",
                "aws.configFile", "/nonexistent", "aws.sharedCredentialsFile", "/nonexistent")
                .startsWith("Failed to retrieve credentials"));
        // Explicit keys get past the credential step, so the region check is the next one to fail.
        assertTrue(startupError("graphdb.llm.bedrock.accessKey", "a", "graphdb.llm.bedrock.secretKey", "s")
                .startsWith("Failed to retrieve region"));
        assertTrue(startupError("graphdb.llm.bedrock.region", "eu-west-1").contains("graphdb.llm.model"));
    }

    @Test
    void unknownMigrationModeStopsStartup() {
        // The expected text shows the value "move" being upper-cased and looked up with
        // Enum.valueOf, whose message names the enum's full class name.
        assertEquals("No enum constant com.zenvatra.forest.gpt.migration.MigrationMode.MOVE",
                startupError("graphdb.llm.key", "k", "graphdb.ttyg.migration.mode", "move"));
    }

    @Test
    void assistantsDataIsMigratedOnce() throws IOException {
        // Creates an agent and a chat, asks one question on the Assistants backend, then stops
        // only the Spring context, keeping the LLM server and the data folder.
        TtygServer assistants = new TtygServer("openai-assistants").start();
        String agent = assistants.createAgent("Migrated");
        String chat = assistants.createChat(agent);
        assistants.ask(chat, agent, "kept question");
        assistants.stopServer();

        // Reuses the same LLM server and data folder, so startup under openai-completions finds
        // the assistants data to migrate.
        TtygServer completions = new TtygServer("openai-completions", assistants.llm, assistants.dataDir).start();
        try {
            assertEquals("Migrated", completions.json("GET", "/agents/" + agent, null).get("name").asText());
            assertTrue(completions.json("GET", "/chats", null).findValuesAsText("id").contains(chat));
            JsonNode messages = completions.json("GET", "/chats/" + chat, null).get("messages");
            // The stored chat holds both the question and the answer, which repeats it.
            assertEquals(List.of("kept question", "kept question"), messages.findValuesAsText("message"));

            // Editing after the migration and then restarting checks that migration does not run
            // again: a second run would overwrite the new name or add a second agent.
            completions.json("PUT", "/agents", Map.of("id", agent, "name", "Edited later", "model", "test-model",
                    "repositoryId", "starwars"));
            completions.stopServer();
            // start sets the properties again, because stopServer cleared them.
            completions.start();
            assertEquals("Edited later", completions.json("GET", "/agents/" + agent, null).get("name").asText());
            assertEquals(1, completions.json("GET", "/agents", null).size());
        } finally {
            // close also stops the LLM server shared with the first instance.
            completions.close();
        }
    }

    @Test
    void questionsAndPersistedChatsAreCounted() throws IOException {
        try (TtygServer server = new TtygServer("openai-completions").start()) {
            String agent = server.createAgent("Counted");
            String chat = server.createChat(agent);
            // A second chat, created as luke, puts a thread in another account, so the thread sum
            // below adds up across two accounts.
            server.call("luke", "POST", "/chats", "application/json", "{\"agentId\":\"" + agent + "\"}", null);
            // The collector is a JVM-wide singleton, so the call count is compared against a
            // baseline taken here rather than against zero.
            long calls = SystemStatisticsCollector.getInstance().getTtygCalls();
            server.ask(chat, agent, "counted");
            // An empty question is rejected with 400, yet calls + 2 below means the rejected
            // question is counted along with the answered one.
            assertEquals(400, server.send("POST", "/chats/question", Map.of("conversationId", chat, "agentId", agent,
                    "question", "")).statusCode());
            assertEquals(calls + 2, SystemStatisticsCollector.getInstance().getTtygCalls());
            // Each account's gptThreads holds the ids of its chats; an account with null counts as
            // zero.
            assertEquals(2, server.bean(AccountsService.class).getAll().stream()
                    .mapToInt(account -> account.getGptThreads() == null ? 0 : account.getGptThreads().size()).sum());
            assertEquals(2, SystemStatisticsCollector.getInstance().getTtygConversations());
        }
    }
}
