/*
 * Abstract Jackson mixin whose annotations write the extensions map as top-level JSON fields, send
 * unrecognised fields back through addExtension when reading, and serialize each callback value
 * with CallbackSerializer.
 */
package io.swagger.v3.core.jackson.mixin;

import io.swagger.v3.core.jackson.CallbackSerializer;
import io.swagger.v3.oas.models.callbacks.Callback;

import java.util.Map;

import wiremock.com.fasterxml.jackson.annotation.JsonAnyGetter;
import wiremock.com.fasterxml.jackson.annotation.JsonAnySetter;
import wiremock.com.fasterxml.jackson.databind.annotation.JsonSerialize;

public abstract class ComponentsMixin
{

    @JsonAnyGetter
    public abstract Map<String, Object> getExtensions();

    @JsonAnySetter
    public abstract void addExtension(String name, Object value);

    /**
     * contentUsing applies the serializer to each map value, not to the map, so the callback names
     * are still written as ordinary JSON keys.
     */
    @JsonSerialize(contentUsing = CallbackSerializer.class)
    public abstract Map<String, Callback> getCallbacks();

}
