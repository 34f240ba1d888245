package com.zenvatra.forest.gpt.ttyg.exceptions;

/**
 * Base of the module's own errors. Each subclass names the HTTP status the REST layer answers with.
 */
public abstract class TTYGException extends RuntimeException {

    protected TTYGException(String message) {
        super(message);
    }

    protected TTYGException(String message, Throwable cause) {
        super(message, cause);
    }

    public abstract int httpStatusCode();
}
