/*
 * Abstract Jackson mixin that writes extensions as top-level fields, feeds unrecognised fields
 * back into addExtension on read, and hands the whole paths object to PathsSerializer instead of
 * default bean serialization.
 */
package io.swagger.v3.core.jackson.mixin;

import io.swagger.v3.core.jackson.PathsSerializer;
import io.swagger.v3.oas.models.Paths;

import java.util.Map;

import wiremock.com.fasterxml.jackson.annotation.JsonAnyGetter;
import wiremock.com.fasterxml.jackson.annotation.JsonAnySetter;
import wiremock.com.fasterxml.jackson.databind.annotation.JsonSerialize;

public abstract class OpenAPIMixin
{
    @JsonAnyGetter
    public abstract Map<String, Object> getExtensions();

    @JsonAnySetter
    public abstract void addExtension(String name, Object value);

    @JsonSerialize(using = PathsSerializer.class)
    public abstract Paths getPaths();

}
