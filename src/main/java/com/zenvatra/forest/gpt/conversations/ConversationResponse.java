/*
 * Carries a chat back to the client: its id, name, timestamp, ordered messages, the token usage of
 * the last answer and, while a run waits on tool calls, the run id to send back when continuing.
 * The conversation migration reads the id, name, timestamp and messages from it to build the
 * stored conversation.
 */
package com.zenvatra.forest.gpt.conversations;

import com.zenvatra.forest.gpt.chat.GptChatMessage;
import java.util.ArrayList;
import java.util.List;

/**
 * A chat with its messages, the token usage of the last answer and, while a run waits to be continued, its id.
 */
public class ConversationResponse {
    private String id;
    private String name;
    private long timestamp;
    /**
     * Starts as an empty list, so code that iterates the messages, as the migration does, finds
     * none rather than null unless a setter puts null in.
     */
    private List<GptChatMessage> messages = new ArrayList<>();
    private Usage usage;
    private String continueRunId;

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

    public List<GptChatMessage> getMessages() {
        return messages;
    }

    public void setMessages(List<GptChatMessage> messages) {
        this.messages = messages;
    }

    public Usage getUsage() {
        return usage;
    }

    public void setUsage(Usage usage) {
        this.usage = usage;
    }

    public String getContinueRunId() {
        return continueRunId;
    }

    public void setContinueRunId(String continueRunId) {
        this.continueRunId = continueRunId;
    }
}
