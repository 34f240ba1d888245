/*
 * Checks that ChatModelFactory.createChatModel picks the chat model class from the setting
 * graphdb.llm.api (Vertex AI Gemini, Bedrock, or OpenAI-compatible when the setting is unset) and
 * passes on the model name, temperature and top-p. Each test goes through build, which sets the
 * test's settings as JVM system properties and remembers them. clearSettings then removes exactly
 * those keys. Values the models keep in private fields are read with ReflectionTestUtils.
 */
package com.zenvatra.graphdb.gpt;

import com.google.cloud.vertexai.VertexAI;
import com.google.cloud.vertexai.api.GenerationConfig;
import com.google.cloud.vertexai.generativeai.GenerativeModel;

import dev.langchain4j.model.bedrock.BedrockChatModel;
import dev.langchain4j.model.chat.ChatModel;
import dev.langchain4j.model.openai.OpenAiChatModel;
import dev.langchain4j.model.vertexai.gemini.VertexAiGeminiChatModel;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

import software.amazon.awssdk.regions.Region;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

/**
 * The model each LLM API gets, built from the settings. The services are not reached.
 */
class ChatModelFactoryTest {
    /**
     * Empty until build runs, so clearSettings removes nothing for a test that never reached
     * build.
     */
    private Map<String, String> settings = Map.of();

    private ChatModel build(Map<String, String> settings) {
        this.settings = settings;
        // System properties are global to the JVM, and they must be set before the factory call
        // that reads them.
        settings.forEach(System::setProperty);
        // The argument order matches the asserts: model name, then temperature 0.25, then top-p
        // 0.5.
        return ChatModelFactory.createChatModel("the-model", 0.25, 0.5);
    }

    @AfterEach
    void clearSettings() {
        // Without this, a key such as graphdb.llm.api=bedrock would stay set and change which
        // model a later test gets.
        settings.keySet().forEach(System::clearProperty);
    }

    @Test
    void vertexModelFromSettings() throws Exception {
        Path credentials = Files.createTempFile("vertex", ".json");
        // Writes a minimal authorized_user credential that GoogleCredentials can parse offline;
        // the setting graphdb.llm.vertex.credentials points at this temporary file.
        Files.writeString(credentials, "{\"type\": \"authorized_user\", \"client_id\": \"c\", "
                + "\"client_secret\": \"s\", \"refresh_token\": \"r\"}");
        ChatModel model = build(Map.of("graphdb.llm.api", "vertex", "graphdb.llm.vertex.projectId", "the-project",
                "graphdb.llm.vertex.location", "europe-west1", "graphdb.llm.vertex.credentials", credentials.toString()));
        assertInstanceOf(VertexAiGeminiChatModel.class, model);
        VertexAI vertexAI = (VertexAI) ReflectionTestUtils.getField(model, "vertexAI");
        assertEquals("the-project", vertexAI.getProjectId());
        assertEquals("europe-west1", vertexAI.getLocation());
        assertEquals("the-model", ((GenerativeModel) ReflectionTestUtils.getField(model, "generativeModel")).getModelName());
        GenerationConfig config = (GenerationConfig) ReflectionTestUtils.getField(model, "generationConfig");
        // GenerationConfig holds floats, and 0.25 and 0.5 are exact in binary, so these float
        // comparisons are exact.
        assertEquals(0.25f, config.getTemperature());
        assertEquals(0.5f, config.getTopP());
    }

    @Test
    void bedrockModelFromSettings() {
        ChatModel model = build(Map.of("graphdb.llm.api", "bedrock", "graphdb.llm.bedrock.region", "eu-central-1",
                "graphdb.llm.bedrock.accessKey", "a", "graphdb.llm.bedrock.secretKey", "s"));
        assertInstanceOf(BedrockChatModel.class, model);
        assertEquals(Region.EU_CENTRAL_1, ReflectionTestUtils.getField(model, "region"));
        assertEquals("the-model", model.defaultRequestParameters().modelName());
        assertEquals(0.25, model.defaultRequestParameters().temperature());
        assertEquals(0.5, model.defaultRequestParameters().topP());
    }

    @Test
    void openAiCompatibleModelByDefault() {
        // No graphdb.llm.api is set, so the default OpenAI-compatible path is taken.
        ChatModel model = build(Map.of("graphdb.llm.url", "http://localhost:1/v1", "graphdb.llm.key", "k"));
        assertInstanceOf(OpenAiChatModel.class, model);
        assertEquals("the-model", model.defaultRequestParameters().modelName());
    }
}
