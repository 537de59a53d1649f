/*
 * Unchecked error for a lookup of an unknown id; the proxy filter turns it into a 404 response.
 */
package org.wiremock.studio.system;

public class NotFoundException extends RuntimeException {

    public NotFoundException(String message) {
        super(message);
    }
}
