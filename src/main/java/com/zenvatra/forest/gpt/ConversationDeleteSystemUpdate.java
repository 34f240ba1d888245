/*
 * Describes the removal of one user's conversation as a system update of type
 * LLM_DELETE_CONVERSATION. It serializes the conversation id and the username, but fingerprints on
 * the id alone.
 */
package com.zenvatra.forest.gpt;

import com.zenvatra.raft.update.SystemUpdate;
import com.zenvatra.raft.update.SystemUpdateProcessor;

import java.nio.charset.StandardCharsets;

public class ConversationDeleteSystemUpdate implements SystemUpdate {

    private String id;
    private String username;

    public ConversationDeleteSystemUpdate(String conversationId, String username) {
        this.id = conversationId;
        this.username = username;
    }

    @Override
    public byte[] getBytes() {
        // The id uses the platform default charset, while the username is encoded as UTF-8.
        byte[] idBytes = id.getBytes();
        byte[] usernameBytes = username.getBytes(StandardCharsets.UTF_8);

        byte[][] components = {idBytes, usernameBytes};

        return serializeComponents(components);
    }

    @Override
    public String getFingerprint() {
        return id;
    }

    @Override
    public SystemUpdateProcessor.Type getType() {
        return SystemUpdateProcessor.Type.LLM_DELETE_CONVERSATION;
    }
}
