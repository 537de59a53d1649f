/*
 * Checks that the OpenAPI and Components mixins make Jackson write an OpenAPI document in its own
 * JSON form. Paths and callbacks are flattened into their path keys, with extensions merged next
 * to those keys, and top-level extensions come last. The expected string fixes the key order and
 * includes the model's default openapi version.
 */
package io.swagger.v3.core.jackson.mixin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.swagger.v3.oas.models.Components;
import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.Operation;
import io.swagger.v3.oas.models.PathItem;
import io.swagger.v3.oas.models.Paths;
import io.swagger.v3.oas.models.callbacks.Callback;

import java.util.Map;

import org.junit.jupiter.api.Test;

import wiremock.com.fasterxml.jackson.annotation.JsonInclude;
import wiremock.com.fasterxml.jackson.databind.ObjectMapper;

class OpenAPIMixinTest {

    @Test
    void writesPathsCallbacksAndExtensionsAsOpenApiJson() throws Exception {
        // NON_NULL keeps unset model fields out of the output, so the exact-string comparison can
        // hold.
        ObjectMapper mapper = new ObjectMapper()
                .setSerializationInclusion(JsonInclude.Include.NON_NULL)
                .addMixIn(OpenAPI.class, OpenAPIMixin.class)
                .addMixIn(Components.class, ComponentsMixin.class);
        OpenAPI openApi = new OpenAPI()
                .paths(new Paths().addPathItem("/a", new PathItem()).addPathItem("/b", new PathItem()).extensions(Map.of("x-paths", 1)))
                .components(new Components().addCallbacks("onEvent",
                        new Callback().addPathItem("{$request.body#/url}", new PathItem().post(new Operation())).extensions(Map.of("x-callback", 2))));
        openApi.addExtension("x-team", "orders");

        // Path items without operations appear as {}, and the empty Operation under post appears
        // as {} too.
        assertEquals("{\"openapi\":\"3.0.1\",\"paths\":{\"/a\":{},\"/b\":{},\"x-paths\":1},"
                + "\"components\":{\"callbacks\":{\"onEvent\":{\"{$request.body#/url}\":{\"post\":{}},\"x-callback\":2}}},\"x-team\":\"orders\"}", mapper.writeValueAsString(openApi));
    }
}
