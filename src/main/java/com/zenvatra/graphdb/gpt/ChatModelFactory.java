/*
 * Picks one provider by testing graphdb.llm.api and then LLMConfig.isAzure in a fixed order, and
 * passes the model name, temperature and topP into that provider's builder. The value vertex or
 * bedrock wins even when Azure settings are present. Any other value, including null, goes on to
 * the Azure check and then to the OpenAI builder.
 */
package com.zenvatra.graphdb.gpt;

import com.zenvatra.graphdb.Config;
import com.zenvatra.graphdb.configs.LLMConfig;

import dev.langchain4j.http.client.jdk.JdkHttpClient;
import dev.langchain4j.model.azure.AzureOpenAiChatModel;
import dev.langchain4j.model.bedrock.BedrockChatModel;
import dev.langchain4j.model.chat.ChatModel;
import dev.langchain4j.model.chat.request.ChatRequestParameters;
import dev.langchain4j.model.openai.OpenAiChatModel;
import dev.langchain4j.model.vertexai.gemini.VertexAiGeminiChatModel;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.http.HttpClient;

import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.bedrockruntime.BedrockRuntimeClient;

/**
 * Builds the langchain4j chat model of the LLM API that graphdb.llm.api selects: Vertex, Bedrock,
 * Azure OpenAI when the settings point at Azure, else an OpenAI-compatible service at
 * graphdb.llm.url (over HTTP/1.1 for openai-completions-http1.1).
 */
public final class ChatModelFactory {

    private ChatModelFactory() {
    }

    public static ChatModel createChatModel(String model, Double temperature, Double topP) {
        // The property is read on every call, so a change to it affects the next model that is
        // built.
        String api = Config.getProperty("graphdb.llm.api");
        if ("vertex".equals(api)) {
            try {
                // Temperature and topP become floats only when they are present; a null value
                // stays null and is not unboxed.
                return VertexAiGeminiChatModel.builder()
                        .project(LLMConfig.getVertexProjectId())
                        .location(LLMConfig.getVertexLocation())
                        .credentials(LLMConfig.getVertexCredentials())
                        .modelName(model)
                        .temperature(temperature == null ? null : temperature.floatValue())
                        .topP(topP == null ? null : topP.floatValue())
                        .build();
            } catch (IOException e) {
                // The IOException from the Vertex builder chain is rethrown unchecked, so the
                // method signature declares no checked exception.
                throw new UncheckedIOException(e);
            }
        } else if ("bedrock".equals(api)) {
            // The region is read once and given to both the runtime client and the chat model, so
            // the two cannot differ.
            Region region = LLMConfig.getAwsRegion();
            return BedrockChatModel.builder()
                    .client(BedrockRuntimeClient.builder()
                            .region(region)
                            .credentialsProvider(LLMConfig.getAwsCredentialProvider())
                            .build())
                    .region(region)
                    .modelId(model)
                    .defaultRequestParameters(ChatRequestParameters.builder().temperature(temperature).topP(topP).build())
                    .build();
        } else if (LLMConfig.isAzure()) {
            // For Azure the model argument is used as the deployment name.
            return AzureOpenAiChatModel.builder()
                    .endpoint(LLMConfig.getLLMUrl())
                    .apiKey(LLMConfig.getApiKeyOrNull())
                    .deploymentName(model)
                    .temperature(temperature)
                    .topP(topP)
                    .build();
        }
        // This builder is reached for every api value other than vertex or bedrock when the Azure
        // check is false, including an unset value.
        OpenAiChatModel.OpenAiChatModelBuilder builder = OpenAiChatModel.builder()
                .baseUrl(LLMConfig.getLLMUrl())
                .apiKey(LLMConfig.getApiKeyOrNull())
                .modelName(model)
                .temperature(temperature)
                .topP(topP);
        // Only this exact value swaps in a JDK client pinned to HTTP/1.1; every other value keeps
        // the default client.
        if ("openai-completions-http1.1".equals(api)) {
            builder.httpClientBuilder(JdkHttpClient.builder()
                    .httpClientBuilder(HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1)));
        }
        return builder.build();
    }
}
