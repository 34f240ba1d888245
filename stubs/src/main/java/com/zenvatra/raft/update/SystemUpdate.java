// Stand-in for the host server's cluster system update and its byte encoding.
package com.zenvatra.raft.update;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public interface SystemUpdate {
    byte[] getBytes();

    String getFingerprint();

    SystemUpdateProcessor.Type getType();

    /** Int count, then per component int length (-1 for null) and its bytes. */
    default byte[] serializeComponents(byte[][] components) {
        int size = 4;
        for (byte[] c : components) {
            size += 4 + (c == null ? 0 : c.length);
        }
        ByteBuffer buffer = ByteBuffer.allocate(size).putInt(components.length);
        for (byte[] c : components) {
            buffer.putInt(c == null ? -1 : c.length);
            if (c != null) {
                buffer.put(c);
            }
        }
        return buffer.array();
    }

    /** JSON bytes of the object. */
    default byte[] serializeObject(Object o) {
        try {
            return SystemUpdateJson.MAPPER.writeValueAsBytes(o);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("Cannot serialize " + o, e);
        }
    }

    static byte[][] deserializeComponents(byte[] bytes) {
        try {
            ByteBuffer buffer = ByteBuffer.wrap(bytes);
            int count = buffer.getInt();
            if (count < 0 || count > bytes.length) {
                throw new IllegalArgumentException("Bad component count " + count);
            }
            byte[][] components = new byte[count][];
            for (int i = 0; i < count; i++) {
                int length = buffer.getInt();
                if (length >= 0) {
                    components[i] = new byte[length];
                    buffer.get(components[i]);
                }
            }
            return components;
        } catch (BufferUnderflowException | NegativeArraySizeException e) {
            throw new IllegalArgumentException("Truncated system update", e);
        }
    }

    static <T> T deserializeObject(byte[] bytes, TypeReference<T> type) {
        try {
            return SystemUpdateJson.MAPPER.readValue(bytes, type);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot deserialize system update object", e);
        }
    }
}

final class SystemUpdateJson {
    static final ObjectMapper MAPPER = JsonMapper.builder()
            .findAndAddModules()
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
            .build();

    private SystemUpdateJson() {
    }
}
