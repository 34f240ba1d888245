// Stand-in for the host server's system settings: default model, installation id, message limit.
package com.zenvatra.graphdb.configs;

import com.zenvatra.graphdb.Config;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class SystemConfig {
    private static final Map<Path, String> INSTALLATION_IDS = new ConcurrentHashMap<>();

    private SystemConfig() {
    }

    /** The default model (graphdb.llm.model) or null; the same for every API. */
    public static String getDefaultLlmModel(String api) {
        return Config.getProperty("graphdb.llm.model");
    }

    /** A random UUID made once per data folder and kept in its file installation-id. */
    public static String getInstallationId() {
        return INSTALLATION_IDS.computeIfAbsent(Config.getDataDir(), dir -> {
            Path file = dir.resolve("installation-id");
            try {
                if (Files.exists(file)) {
                    String id = Files.readString(file, StandardCharsets.UTF_8).trim();
                    if (!id.isEmpty()) {
                        return id;
                    }
                }
                String id = UUID.randomUUID().toString();
                Files.writeString(file, id, StandardCharsets.UTF_8);
                return id;
            } catch (IOException e) {
                throw new UncheckedIOException("Cannot read or write " + file, e);
            }
        });
    }

    public static boolean matchesInstallationId(String id) {
        return id != null && id.equals(getInstallationId());
    }

    public static int getMessageLimit() {
        String value = Config.getProperty("graphdb.ttyg.messageLimit", "100");
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            throw new IllegalStateException("graphdb.ttyg.messageLimit is not a number: " + value, e);
        }
    }
}
