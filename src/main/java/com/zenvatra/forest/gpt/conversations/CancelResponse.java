package com.zenvatra.forest.gpt.conversations;

import com.azure.ai.openai.assistants.models.RunStatus;

/**
 * The answer to a cancel request: the run status it ended in, if any, and a message for the user.
 */
public class CancelResponse {
    private String status;
    private String message;

    public CancelResponse() {
    }

    public CancelResponse(String message) {
        this.message = message;
    }

    public CancelResponse(RunStatus status) {
        this(status, null);
    }

    public CancelResponse(RunStatus status, String message) {
        this.status = status.toString();
        this.message = message;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
