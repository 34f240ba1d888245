package com.zenvatra.forest.gpt.ttyg;

import com.azure.core.exception.AzureException;
import com.azure.core.exception.HttpResponseException;
import com.azure.core.util.BinaryData;
import com.zenvatra.forest.gpt.ttyg.exceptions.GenericClientException;
import com.zenvatra.forest.gpt.ttyg.exceptions.GenericServerException;
import com.zenvatra.forest.gpt.ttyg.exceptions.NonExistentResourceRequested;
import com.zenvatra.forest.gpt.ttyg.exceptions.TTYGException;

import java.util.Map;

/**
 * Translates errors of the Assistants API client into the module's exceptions.
 */
public final class AzureUtil {

    private AzureUtil() {
    }

    /**
     * Maps by the HTTP status of the service's answer: 404 is a missing resource, other 4xx a client
     * error and everything else, including errors without a response, a server error.
     */
    public static TTYGException mapAzureException(AzureException exception) {
        if (exception instanceof HttpResponseException httpException && httpException.getResponse() != null) {
            String message = getAzureErrorMessage(httpException);
            if (message == null) {
                message = httpException.getMessage();
            }
            int status = httpException.getResponse().getStatusCode();
            if (status == 404) {
                return new NonExistentResourceRequested(message, exception);
            } else if (status >= 400 && status < 500) {
                return new GenericClientException(message, exception);
            }
            return new GenericServerException(message, exception);
        }
        return new GenericServerException(exception.getMessage(), exception);
    }

    /**
     * Reads error.message from the service's error body, which the client keeps either as the
     * exception's value or inside its message. Returns null when there is none.
     */
    public static String getAzureErrorMessage(HttpResponseException exception) {
        Object value = exception.getValue();
        String body = null;
        if (value instanceof Map<?, ?> map) {
            return errorMessage(map);
        } else if (value instanceof BinaryData binaryData) {
            body = binaryData.toString();
        } else if (value instanceof String string) {
            body = string;
        }
        if (body == null && exception.getMessage() != null) {
            body = exception.getMessage();
        }
        if (body != null && body.indexOf('{') >= 0 && body.lastIndexOf('}') > body.indexOf('{')) {
            try {
                return errorMessage(JSONUtil.parseJSON(body.substring(body.indexOf('{'), body.lastIndexOf('}') + 1)));
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
        return null;
    }

    private static String errorMessage(Map<?, ?> body) {
        if (body.get("error") instanceof Map<?, ?> error && error.get("message") instanceof String message) {
            return message;
        }
        return null;
    }
}
