/*
 * The request body naming a conversation and one answer in it; both ids are plain strings and are
 * not checked here.
 */
package com.zenvatra.graphdb.gpt.explain;

/**
 * Asks which queries an answer ran.
 */
public class ExplainRequestMessage {
    private String conversationId;
    /**
     * The id of the answer message, such as the first message id of an answer.
     */
    private String answerId;

    public String getConversationId() {
        return conversationId;
    }

    public void setConversationId(String conversationId) {
        this.conversationId = conversationId;
    }

    public String getAnswerId() {
        return answerId;
    }

    public void setAnswerId(String answerId) {
        this.answerId = answerId;
    }
}
