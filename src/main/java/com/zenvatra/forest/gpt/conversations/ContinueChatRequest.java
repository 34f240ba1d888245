/*
 * Request body that names the conversation, the waiting run and the agent needed to resume that
 * run, plus the client's time-zone offset, read and written only through getters and setters.
 */
package com.zenvatra.forest.gpt.conversations;

/**
 * The body of a request that continues a run waiting for its tool calls.
 */
public class ContinueChatRequest {
    private String conversationId;
    private String runId;
    private String agentId;
    /**
     * Boxed, so a body without the offset leaves null here rather than 0.
     */
    private Integer tzOffset;

    public String getConversationId() {
        return conversationId;
    }

    public void setConversationId(String conversationId) {
        this.conversationId = conversationId;
    }

    public String getRunId() {
        return runId;
    }

    public void setRunId(String runId) {
        this.runId = runId;
    }

    public String getAgentId() {
        return agentId;
    }

    public void setAgentId(String agentId) {
        this.agentId = agentId;
    }

    public Integer getTzOffset() {
        return tzOffset;
    }

    public void setTzOffset(Integer tzOffset) {
        this.tzOffset = tzOffset;
    }
}
