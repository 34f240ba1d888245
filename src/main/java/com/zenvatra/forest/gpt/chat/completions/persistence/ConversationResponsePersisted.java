/*
 * Holds one stored question-and-answer turn: the response id, the agent that answered, the ordered
 * chat messages and the tool calls grouped under a message id. It is a plain bean without logic;
 * the conversation migration fills it field by field and then appends messages to the list it
 * sets.
 */
package com.zenvatra.forest.gpt.chat.completions.persistence;

import com.zenvatra.forest.gpt.chat.GptChatMessage;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One question with its answer, and the tool calls made for the answer keyed by its message id.
 */
public class ConversationResponsePersisted {
    private String responseID;
    private String agentID;
    /**
     * Null until a list is set; the migration sets a fresh list before it adds any message.
     */
    private List<GptChatMessage> messages;
    /**
     * Starts as an empty map, so lookups work before any tool call is recorded; the setter
     * replaces it whole, null included.
     */
    private Map<String, List<ToolExecutionPersisted>> toolExecutions = new HashMap<>();

    public String getResponseID() {
        return responseID;
    }

    public void setResponseID(String responseID) {
        this.responseID = responseID;
    }

    public String getAgentID() {
        return agentID;
    }

    public void setAgentID(String agentID) {
        this.agentID = agentID;
    }

    public List<GptChatMessage> getMessages() {
        return messages;
    }

    public void setMessages(List<GptChatMessage> messages) {
        this.messages = messages;
    }

    public Map<String, List<ToolExecutionPersisted>> getToolExecutions() {
        return toolExecutions;
    }

    public void setToolExecutions(Map<String, List<ToolExecutionPersisted>> toolExecutions) {
        this.toolExecutions = toolExecutions;
    }
}
