/*
 * Wraps one shared Jackson ObjectMapper and an indenting copy of it behind static parse and write
 * helpers. Each helper turns Jackson's checked JsonProcessingException into an
 * IllegalArgumentException that keeps the cause, so callers need no try blocks. All parse
 * overloads use the same lenient mapper, whether the target is a class, a generic type or a plain
 * map.
 */
package com.zenvatra.forest.gpt.ttyg;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.util.Map;

/**
 * JSON helpers shared by the module. Parse errors become IllegalArgumentException, which the REST
 * layer answers with 400 and tool calls turn into an error output for the model.
 */
public final class JSONUtil {
    /**
     * With unknown properties not failing, JSON fields that the target class lacks are dropped
     * instead of causing a parse error.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    /**
     * The mapper is copied after it is configured, so the indenting mapper keeps the same
     * leniency, and MAPPER itself still writes compact output.
     */
    private static final ObjectMapper PRETTY_MAPPER = MAPPER.copy().enable(SerializationFeature.INDENT_OUTPUT);

    private JSONUtil() {
    }

    public static Map<String, Object> parseJSON(String json) {
        // The anonymous TypeReference keeps the generic type Map<String, Object> at runtime; a
        // top-level JSON array or scalar does not fit it and fails.
        return parseJSON(json, new TypeReference<>() {
        });
    }

    public static <T> T parseJSON(String json, Class<T> type) {
        try {
            return MAPPER.readValue(json, type);
        } catch (JsonProcessingException e) {
            // getOriginalMessage leaves out Jackson's location suffix, and the full detail stays
            // reachable through the cause.
            throw new IllegalArgumentException("Invalid JSON: " + e.getOriginalMessage(), e);
        }
    }

    public static <T> T parseJSON(String json, TypeReference<T> type) {
        try {
            return MAPPER.readValue(json, type);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("Invalid JSON: " + e.getOriginalMessage(), e);
        }
    }

    public static String toJSON(Object value) {
        try {
            return MAPPER.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("Unable to write JSON: " + e.getOriginalMessage(), e);
        }
    }

    public static String prettyPrintJSON(Object value) {
        try {
            return PRETTY_MAPPER.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("Unable to write JSON: " + e.getOriginalMessage(), e);
        }
    }
}
