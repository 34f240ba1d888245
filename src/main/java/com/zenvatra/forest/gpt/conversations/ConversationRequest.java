/*
 * One bean serves the create, ask and rename chat requests, so a given request may leave some of
 * these fields unset; it has only getters and setters.
 */
package com.zenvatra.forest.gpt.conversations;

/**
 * The body of the chat requests: create, ask and rename.
 */
public class ConversationRequest {
    private String conversationId;
    private String agentId;
    private String question;
    /**
     * Boxed Integer, so a body without an offset gives null rather than 0, which callers must tell
     * apart from a real offset of zero.
     */
    private Integer tzOffset;
    private String name;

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

    public String getQuestion() {
        return question;
    }

    public void setQuestion(String question) {
        this.question = question;
    }

    public Integer getTzOffset() {
        return tzOffset;
    }

    public void setTzOffset(Integer tzOffset) {
        this.tzOffset = tzOffset;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
