/*
 * Signals a request that the caller must change before it can succeed, and makes the REST layer
 * answer it with HTTP status 400.
 */
package com.zenvatra.forest.gpt.ttyg.exceptions;

/**
 * The request cannot be served as sent.
 */
public class GenericClientException extends TTYGException {

    public GenericClientException(String message) {
        super(message);
    }

    public GenericClientException(String message, Throwable cause) {
        super(message, cause);
    }

    @Override
    public int httpStatusCode() {
        return 400;
    }
}
