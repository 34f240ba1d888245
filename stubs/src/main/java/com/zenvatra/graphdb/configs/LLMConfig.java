// Stand-in for the host server's LLM settings (graphdb.llm.* system properties).
package com.zenvatra.graphdb.configs;

import com.google.auth.oauth2.GoogleCredentials;
import com.zenvatra.graphdb.Config;
import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.auth.credentials.DefaultCredentialsProvider;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.core.exception.SdkClientException;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.regions.providers.DefaultAwsRegionProviderChain;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;

public final class LLMConfig {
    private LLMConfig() {
    }

    public static String getLLMUrl() {
        return Config.getProperty("graphdb.llm.url");
    }

    public static String getApiKeyOrNull() {
        return Config.getProperty("graphdb.llm.key");
    }

    public static String getLLMApiKeyOrThrow() {
        String key = getApiKeyOrNull();
        if (key == null) {
            throw new IllegalStateException("LLM configuration is missing required property: graphdb.llm.key");
        }
        return key;
    }

    /** True for the Azure OpenAI API: graphdb.llm.api=azure-openai, or a URL on *.openai.azure.com. */
    public static boolean isAzure() {
        if ("azure-openai".equalsIgnoreCase(Config.getProperty("graphdb.llm.api"))) {
            return true;
        }
        String url = getLLMUrl();
        if (url == null) {
            return false;
        }
        try {
            String host = URI.create(url.trim()).getHost();
            return host != null && host.toLowerCase().endsWith(".openai.azure.com");
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    public static String getVertexProjectId() {
        return Config.getProperty("graphdb.llm.vertex.projectId");
    }

    public static String getVertexLocation() {
        return Config.getProperty("graphdb.llm.vertex.location");
    }

    public static GoogleCredentials getVertexCredentials() throws IOException {
        String file = Config.getProperty("graphdb.llm.vertex.credentials");
        if (file == null) {
            return GoogleCredentials.getApplicationDefault();
        }
        try (InputStream in = Files.newInputStream(Path.of(file))) {
            return GoogleCredentials.fromStream(in);
        }
    }

    public static AwsCredentialsProvider getAwsCredentialProvider() {
        String accessKey = Config.getProperty("graphdb.llm.bedrock.accessKey");
        String secretKey = Config.getProperty("graphdb.llm.bedrock.secretKey");
        if (accessKey != null && secretKey != null) {
            return StaticCredentialsProvider.create(AwsBasicCredentials.create(accessKey, secretKey));
        }
        return DefaultCredentialsProvider.builder().build();
    }

    public static Region getAwsRegion() throws SdkClientException {
        String region = Config.getProperty("graphdb.llm.bedrock.region");
        return region != null ? Region.of(region) : new DefaultAwsRegionProviderChain().getRegion();
    }
}
