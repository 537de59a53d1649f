/*
 * String-backed identifier for mock APIs with value equality, so it can serve as a map key;
 * Jackson reads and writes it as a bare string. random() gives a UUID string, which ServiceControl
 * also uses as the service's folder name.
 */
package org.wiremock.studio.system;

import java.util.Objects;
import java.util.UUID;

import wiremock.com.fasterxml.jackson.annotation.JsonCreator;
import wiremock.com.fasterxml.jackson.annotation.JsonValue;

public class Id {

    private final String value;

    @JsonCreator
    public Id(String value) {
        this.value = value;
    }

    public static Id random() {
        return new Id(UUID.randomUUID().toString());
    }

    @JsonValue
    @Override
    public String toString() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Id && value.equals(((Id) o).value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(value);
    }
}
