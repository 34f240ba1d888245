/*
 * A plain bean for one chat message: identity, role, text, epoch-second timestamp, token usage
 * and, for a run that ended without an answer, a terminal flag and its status.
 */
package com.zenvatra.forest.gpt.chat;

import com.zenvatra.forest.gpt.conversations.Usage;

/**
 * One message of a chat as the REST API shows it. Timestamps are epoch seconds.
 */
public class GptChatMessage {
    private String id;
    private String conversationId;
    private String agentId;
    private String role;
    private String message;
    private long timestamp;
    /**
     * GptAssistantChat gives every message of a run the usage of the whole run.
     */
    private Usage usage;
    private String name;
    /**
     * When MemoryService rebuilds a chat memory, it leaves out messages with this flag set and
     * messages whose text is null or empty.
     */
    private boolean terminalState;
    /**
     * Set alongside terminalState and names how the run ended.
     */
    private TerminalStatus terminalStatusCode;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getConversationId() {
        return conversationId;
    }

    public void setConversationId(String conversationId) {
        this.conversationId = conversationId;
    }

    public String getAgentId() {
        return agentId;
    }

    public void setAgentId(String agentId) {
        this.agentId = agentId;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public Usage getUsage() {
        return usage;
    }

    public void setUsage(Usage usage) {
        this.usage = usage;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isTerminalState() {
        return terminalState;
    }

    public void setTerminalState(boolean terminalState) {
        this.terminalState = terminalState;
    }

    public TerminalStatus getTerminalStatusCode() {
        return terminalStatusCode;
    }

    public void setTerminalStatusCode(TerminalStatus terminalStatusCode) {
        this.terminalStatusCode = terminalStatusCode;
    }
}
