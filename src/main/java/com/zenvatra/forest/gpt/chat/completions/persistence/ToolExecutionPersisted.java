/*
 * Holds one stored tool call as four strings: the call's id, the tool name, the arguments as sent
 * and the result text. It has no logic; instances are filled through setters and kept in the lists
 * of the toolExecutions map of ConversationResponsePersisted.
 */
package com.zenvatra.forest.gpt.chat.completions.persistence;

/**
 * One tool call made while answering.
 */
public class ToolExecutionPersisted {
    private String requestID;
    private String requestName;
    private String requestArguments;
    private String result;

    public String getRequestID() {
        return requestID;
    }

    public void setRequestID(String requestID) {
        this.requestID = requestID;
    }

    public String getRequestName() {
        return requestName;
    }

    public void setRequestName(String requestName) {
        this.requestName = requestName;
    }

    public String getRequestArguments() {
        return requestArguments;
    }

    public void setRequestArguments(String requestArguments) {
        this.requestArguments = requestArguments;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }
}
