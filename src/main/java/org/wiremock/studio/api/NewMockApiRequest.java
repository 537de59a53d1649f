/*
 * Immutable carrier for a new mock API's name and optional template id, passed from the HTTP
 * handler to ServiceControl.createService.
 */
package org.wiremock.studio.api;

public class NewMockApiRequest {

    private final String name;
    private final String template;

    public NewMockApiRequest(String name, String template) {
        this.name = name;
        this.template = template;
    }

    public String getName() {
        return name;
    }

    public String getTemplate() {
        return template;
    }
}
