// Stand-in for the host server's persisted settings: named maps kept as JSON files in the data folder.
package com.zenvatra.forest.persistence;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Map;

/** Each key is the file {@code <folder>/<prefix>-<key>.json} holding a JSON object of id to value. */
public abstract class JsonMapPersistence {
    private static final ObjectMapper MAPPER = JsonMapper.builder()
            .findAndAddModules()
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
            .build();

    private final Path folder;
    private final String prefix;

    protected JsonMapPersistence(Path folder, String prefix) {
        this.folder = folder;
        this.prefix = prefix;
    }

    /** A fresh mutable map read from the file; empty when there is none. */
    public synchronized <T> Map<String, T> getMap(String key, Class<T> type) {
        Path file = file(key);
        if (!Files.exists(file)) {
            return new LinkedHashMap<>();
        }
        try {
            return MAPPER.readValue(file.toFile(), mapType(type));
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read " + file, e);
        }
    }

    public synchronized <T> void updateMapEntry(String key, Class<T> type, String id, T value) {
        Map<String, T> map = getMap(key, type);
        map.put(id, value);
        write(key, map);
    }

    public synchronized <T> void deleteMapEntry(String key, Class<T> type, String id) {
        Map<String, T> map = getMap(key, type);
        if (map.remove(id) != null) {
            write(key, map);
        }
    }

    private void write(String key, Map<String, ?> map) {
        Path file = file(key);
        try {
            Files.createDirectories(folder);
            Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
            MAPPER.writeValue(tmp.toFile(), map);
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot write " + file, e);
        }
    }

    private Path file(String key) {
        if (key == null || !key.matches("[A-Za-z0-9._-]+")) {
            throw new IllegalArgumentException("Bad persisted map key: " + key);
        }
        return folder.resolve(prefix + "-" + key + ".json");
    }

    private static JavaType mapType(Class<?> type) {
        return MAPPER.getTypeFactory().constructMapType(LinkedHashMap.class, String.class, type);
    }
}
