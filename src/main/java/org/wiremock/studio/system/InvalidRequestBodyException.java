/*
 * Unchecked error for an unusable request body, such as an unreadable or empty zip upload.
 */
package org.wiremock.studio.system;

public class InvalidRequestBodyException extends RuntimeException {

    public InvalidRequestBodyException(String message) {
        super(message);
    }
}
