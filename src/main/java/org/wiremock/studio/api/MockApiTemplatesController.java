/*
 * Serves the bundled mock API templates from the mock-api-templates.json classpath resource. The
 * endpoint returns only each template's id and name. loadTemplates also supplies whole templates,
 * mappings included, to ServiceControl.
 */
package org.wiremock.studio.api;

import com.github.tomakehurst.wiremock.common.Exceptions;
import com.github.tomakehurst.wiremock.common.Json;

import io.javalin.http.Context;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import wiremock.com.fasterxml.jackson.core.type.TypeReference;
import wiremock.com.google.common.io.Resources;

public class MockApiTemplatesController {

    public void getAllTemplates(Context ctx) {
        // Map.of rejects null values, so a template that lacks an id or name makes this listing
        // throw.
        List<Map<String, Object>> templates = loadTemplates().stream()
                .map(template -> Map.of("id", template.get("id"), "name", template.get("name")))
                .collect(Collectors.toList());
        ctx.json(Map.of("mockApiTemplates", templates));
    }

    public static List<Map<String, Object>> loadTemplates() {
        // The resource is read and parsed again on every call; nothing is cached.
        String json = Exceptions.uncheck(
                () -> Resources.toString(Resources.getResource("mock-api-templates.json"), StandardCharsets.UTF_8),
                String.class
        );
        return Json.read(json, new TypeReference<>() {});
    }
}
