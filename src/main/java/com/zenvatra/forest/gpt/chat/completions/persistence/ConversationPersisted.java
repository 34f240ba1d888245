/*
 * A bean for one stored chat: id, name, timestamp, owner username and the list of responses, which
 * MemoryService reads in order to rebuild a chat memory.
 */
package com.zenvatra.forest.gpt.chat.completions.persistence;

import java.util.ArrayList;
import java.util.List;

/**
 * A chat as the completions backend stores it.
 */
public class ConversationPersisted {
    private String id;
    private String name;
    private long timestamp;
    private String username;
    /**
     * Starts as an empty list, so a chat with no responses can be iterated without a null check;
     * the setter may replace it.
     */
    private List<ConversationResponsePersisted> conversationResponses = new ArrayList<>();

    public ConversationPersisted() {
    }

    /**
     * Used by the replication processor, which sets the responses separately afterwards.
     */
    public ConversationPersisted(String id, String name, long timestamp, String username) {
        this.id = id;
        this.name = name;
        this.timestamp = timestamp;
        this.username = username;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public List<ConversationResponsePersisted> getConversationResponses() {
        return conversationResponses;
    }

    public void setConversationResponses(List<ConversationResponsePersisted> conversationResponses) {
        this.conversationResponses = conversationResponses;
    }
}
