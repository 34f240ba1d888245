/*
 * Snapshots a persisted conversation as a system update of type LLM_UPDATE_CONVERSATION. The
 * constructor copies the id, name, timestamp, username and response list from
 * ConversationPersisted. getBytes later turns these into five components for the inherited
 * serializeComponents, and the conversation id serves as the fingerprint.
 */
package com.zenvatra.forest.gpt;

import com.zenvatra.forest.gpt.chat.completions.persistence.ConversationPersisted;
import com.zenvatra.forest.gpt.chat.completions.persistence.ConversationResponsePersisted;
import com.zenvatra.raft.update.SystemUpdate;
import com.zenvatra.raft.update.SystemUpdateProcessor;

import java.nio.charset.StandardCharsets;
import java.util.List;

public class ConversationSystemUpdate implements SystemUpdate {

    private String id;
    private String name;
    private long timestamp;
    private String username;
    private final List<ConversationResponsePersisted> conversationResponses;


    public ConversationSystemUpdate(ConversationPersisted conversationPersisted) {
        this.id = conversationPersisted.getId();
        this.name = conversationPersisted.getName();
        this.timestamp = conversationPersisted.getTimestamp();
        this.username = conversationPersisted.getUsername();
        // The response list is kept as returned rather than copied here, so getBytes serializes
        // whatever this list holds at that call.
        this.conversationResponses = conversationPersisted.getConversationResponses();
    }

    @Override
    public byte[] getBytes() {
        byte[] idBytes = id.getBytes(StandardCharsets.UTF_8);
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        // The timestamp is written as decimal text; for example, 42 becomes the two bytes "42".
        byte[] timeStampBytes = String.valueOf(timestamp).getBytes(StandardCharsets.UTF_8);
        byte[] usernameBytes = username.getBytes(StandardCharsets.UTF_8);
        // Responses are a list of objects, so they go through serializeObject rather than a string
        // encoding.
        byte[] responsesBytes = serializeObject(conversationResponses);

        byte[][] components = {idBytes, nameBytes, timeStampBytes, usernameBytes, responsesBytes};

        return serializeComponents(components);
    }

    @Override
    public String getFingerprint() {
        return id;
    }

    @Override
    public SystemUpdateProcessor.Type getType() {
        return SystemUpdateProcessor.Type.LLM_UPDATE_CONVERSATION;
    }
}
