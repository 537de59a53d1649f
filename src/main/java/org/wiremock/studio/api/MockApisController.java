/*
 * HTTP handlers that list, read, create and remove mock APIs by delegating to ServiceControl. Each
 * service is rendered as a JSON object with its id, name and HTTP and HTTPS ports, under a mockApi
 * or mockApis key. When a Kubernetes controller is supplied, each new mock API is also registered
 * as a cluster service; when it is null, creation skips that step.
 */
package org.wiremock.studio.api;

import com.github.tomakehurst.wiremock.common.Errors;
import com.github.tomakehurst.wiremock.common.InvalidInputException;

import io.javalin.http.Context;
import io.javalin.http.HttpCode;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.wiremock.studio.RunningService;
import org.wiremock.studio.ServiceControl;
import org.wiremock.studio.kubernetes.KubernetesServicesController;
import org.wiremock.studio.system.Id;

public class MockApisController {

    private final ServiceControl serviceControl;
    private final KubernetesServicesController kubernetesServicesController;

    public MockApisController(ServiceControl serviceControl, KubernetesServicesController kubernetesServicesController) {
        this.serviceControl = serviceControl;
        this.kubernetesServicesController = kubernetesServicesController;
    }

    public void getAllMockApis(Context ctx) {
        List<Map<String, Object>> mockApis = serviceControl.getRunningServices().stream()
                .map(MockApisController::toJson)
                .collect(Collectors.toList());
        ctx.json(Map.of("mockApis", mockApis));
    }

    public void getSingleMockApi(Context ctx) {
        // An unknown id makes getService throw NotFoundException, which the tests expect to come
        // back as 404.
        RunningService mockApi = serviceControl.getService(new Id(ctx.pathParam("id")));
        ctx.json(Map.of("mockApi", toJson(mockApi)));
    }

    public void createNewMockApi(Context ctx) {
        // The body must be an object with a mockApi field; if the field is missing, body is null
        // and the name check below rejects the request.
        Map<String, Object> body = (Map<String, Object>) ctx.bodyAsClass(Map.class).get("mockApi");
        Object name = body != null ? body.get("name") : null;
        // A name that is absent, not a string, or only whitespace is a validation error at
        // /mockApi/name; the tests expect 422 for a single space.
        if (!(name instanceof String) || ((String) name).isBlank()) {
            throw new InvalidInputException(Errors.validation("/mockApi/name", "A mock API needs a name"));
        }

        // template may be absent, which gives null and a service with no preloaded stubs; a
        // non-string template fails the cast.
        RunningService mockApi = serviceControl.createService(
                new NewMockApiRequest((String) name, (String) body.get("template"))
        );
        if (kubernetesServicesController != null) {
            // Runs after the service has started, so its assigned HTTP port is known and can be
            // passed on.
            kubernetesServicesController.createNewService(mockApi.getName(), mockApi.getPort());
        }
        ctx.status(HttpCode.CREATED).json(Map.of("mockApi", toJson(mockApi)));
    }

    public void removeMockApi(Context ctx) {
        serviceControl.removeService(new Id(ctx.pathParam("id")));
        ctx.status(HttpCode.NO_CONTENT);
    }

    /**
     * The Id is written in its JsonValue form, a bare string; Map.of fixes the four fields.
     */
    private static Map<String, Object> toJson(RunningService mockApi) {
        return Map.of(
                "id", mockApi.getId(),
                "name", mockApi.getName(),
                "port", mockApi.getPort(),
                "httpsPort", mockApi.getHttpsPort()
        );
    }
}
