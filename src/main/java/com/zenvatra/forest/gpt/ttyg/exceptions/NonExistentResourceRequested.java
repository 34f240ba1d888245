package com.zenvatra.forest.gpt.ttyg.exceptions;

/**
 * A requested agent, chat or tool does not exist or is not visible to the caller.
 */
public class NonExistentResourceRequested extends TTYGException {

    public NonExistentResourceRequested(String message) {
        super(message);
    }

    public NonExistentResourceRequested(String message, Throwable cause) {
        super(message, cause);
    }

    @Override
    public int httpStatusCode() {
        return 404;
    }
}
