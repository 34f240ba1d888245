/*
 * The reply that echoes the conversation and answer ids and lists the queries that the answer ran.
 */
package com.zenvatra.graphdb.gpt.explain;

import java.util.List;

/**
 * The queries an answer ran.
 */
public class ExplainResponseMessage {
    private String conversationId;
    private String answerId;
    /**
     * Holds one ExplainMessage per query, each with the tool name, the raw and native query, the
     * query type and the error output.
     */
    private List<ExplainMessage> queryMethods;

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

    public List<ExplainMessage> getQueryMethods() {
        return queryMethods;
    }

    public void setQueryMethods(List<ExplainMessage> queryMethods) {
        this.queryMethods = queryMethods;
    }
}
