package com.zenvatra.forest.gpt.ttyg.exceptions;

/**
 * A tool of an agent is configured wrongly, e.g. it needs a repository feature that is missing.
 */
public class ToolConfigException extends TTYGException {

    public ToolConfigException(String message) {
        super(message);
    }

    public ToolConfigException(String message, Throwable cause) {
        super(message, cause);
    }

    @Override
    public int httpStatusCode() {
        return 500;
    }
}
