package com.zenvatra.forest.gpt.ttyg.exceptions;

/**
 * The server or the LLM service failed to serve the request.
 */
public class GenericServerException extends TTYGException {

    public GenericServerException(String message) {
        super(message);
    }

    public GenericServerException(String message, Throwable cause) {
        super(message, cause);
    }

    @Override
    public int httpStatusCode() {
        return 500;
    }
}
