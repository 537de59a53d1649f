/*
 * Definition of a mock API that is persisted as service.json. It holds only the name, with a
 * JsonCreator constructor so Jackson can read it back.
 */
package org.wiremock.studio.config;

import wiremock.com.fasterxml.jackson.annotation.JsonCreator;
import wiremock.com.fasterxml.jackson.annotation.JsonProperty;

public class ServiceDefinition {

    private final String name;

    @JsonCreator
    public ServiceDefinition(@JsonProperty("name") String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
