/*
 * Runs the management HTTP server: start builds a Javalin app with Jetty CORS and mock-API proxy
 * filters, classpath static files and a single-page UI, then registers reload, upload, status and
 * REST routes backed by the shared ServiceControl. Kubernetes service routes and the app mode
 * depend on whether the process runs inside a cluster, which is decided once per start. The webapp
 * field is set only by start, so stop and getPort must follow it.
 */
package org.wiremock.studio;

import com.github.tomakehurst.wiremock.common.Exceptions;
import com.github.tomakehurst.wiremock.common.InvalidInputException;

import io.javalin.Javalin;
import io.javalin.http.HttpCode;
import io.javalin.http.UploadedFile;
import io.javalin.http.staticfiles.Location;
import io.javalin.plugin.json.JavalinJackson;
import io.kubernetes.client.openapi.ApiClient;
import io.kubernetes.client.openapi.Configuration;
import io.kubernetes.client.openapi.apis.CoreV1Api;
import io.kubernetes.client.util.ClientBuilder;
import io.kubernetes.client.util.Namespaces;

import java.io.IOException;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.wiremock.studio.api.MockApiTemplatesController;
import org.wiremock.studio.api.MockApisController;
import org.wiremock.studio.api.proxy.MockApiProxyFilterAdapter;
import org.wiremock.studio.kubernetes.KubernetesJavaApi;
import org.wiremock.studio.kubernetes.KubernetesServicesController;
import org.wiremock.studio.system.AppModeController;
import org.wiremock.studio.system.InvalidRequestBodyException;
import org.wiremock.studio.system.NotFoundException;

import wiremock.com.fasterxml.jackson.databind.DeserializationFeature;
import wiremock.com.fasterxml.jackson.databind.MapperFeature;
import wiremock.com.fasterxml.jackson.databind.SerializationFeature;
import wiremock.com.fasterxml.jackson.databind.json.JsonMapper;
import wiremock.com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import wiremock.com.google.common.collect.ImmutableList;
import wiremock.com.google.common.collect.ImmutableMap;
import wiremock.com.google.common.io.ByteStreams;
import wiremock.javax.servlet.DispatcherType;
import wiremock.org.eclipse.jetty.servlet.FilterHolder;
import wiremock.org.eclipse.jetty.servlets.CrossOriginFilter;

public class ManagementServer {

    /**
     * Dates are written as ISO strings rather than timestamps, and unknown properties are ignored;
     * null for a primitive and numeric enum values are rejected, and with scalar coercion off a
     * JSON string "5" will not bind to an int field.
     */
    public static final JsonMapper JACKSON_JSON_MAPPER = JsonMapper.builder()
            .addModule(new JavaTimeModule())
            .configure(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, false)
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .configure(DeserializationFeature.FAIL_ON_NULL_FOR_PRIMITIVES, true)
            .configure(DeserializationFeature.FAIL_ON_NUMBERS_FOR_ENUMS, true)
            .configure(MapperFeature.ALLOW_COERCION_OF_SCALARS, false)
            .build();
    public static final JavalinJackson JSON_MAPPER = new JavalinJackson(JACKSON_JSON_MAPPER);
    /**
     * Fixed {"teams": []} body served by the teams endpoint.
     */
    private static final Map<String, Object> NO_TEAMS = ImmutableMap.of(
            "teams", ImmutableList.of()
    );

    private final ServiceControl serviceControl;
    private final int port;
    private Javalin webapp;

    public ManagementServer(ServiceControl serviceControl, int port) {
        this.serviceControl = serviceControl;
        this.port = port;
    }

    /**
     * Javalin is started on the port first and routes are added to the running instance
     * afterwards.
     */
    public void start() {
        webapp = Javalin.create(config -> {
            config.jsonMapper(JSON_MAPPER);
            config.showJavalinBanner = false;
            config.enableCorsForAllOrigins();

            FilterHolder corsFilterHolder = new FilterHolder(CrossOriginFilter.class);
            // With chainPreflight false the filter answers OPTIONS preflight requests itself, so
            // they never reach the proxy filter or the routes.
            corsFilterHolder.setInitParameters(ImmutableMap.of(
                    "chainPreflight", "false",
                    "allowedOrigins", "*",
                    "allowedHeaders", "*",
                    "allowedMethods", "OPTIONS,GET,POST,PUT,PATCH,DELETE"
            ));

            FilterHolder mockApiProxyFilterHolder = new FilterHolder(
                    new MockApiProxyFilterAdapter(serviceControl)
            );

            // Filters with the same URL pattern run in the order they are added, so CORS handling
            // happens before the mock API proxy filter sees a request.
            config.configureServletContextHandler(servletContextHandler -> {
                servletContextHandler.addFilter(
                        corsFilterHolder,
                        "/*",
                        EnumSet.of(DispatcherType.REQUEST, DispatcherType.FORWARD)
                );
                servletContextHandler.addFilter(
                        mockApiProxyFilterHolder,
                        "/*",
                        EnumSet.of(DispatcherType.REQUEST, DispatcherType.FORWARD)
                );
            });

            // Images are served from the classpath and may be cached for 3600 seconds, one hour.
            config.addStaticFiles(staticFiles -> {
                staticFiles.hostedPath = "/images";
                staticFiles.directory = "/images";
                staticFiles.location = Location.CLASSPATH;
                staticFiles.headers = Map.of("Cache-Control", "max-age=3600");
            });

            // Paths that match no route or file are answered with the UI index page, so
            // client-side routes survive a browser reload.
            config.addSinglePageRoot("/", "/ui/index.html");

            config.addStaticFiles(staticFiles -> {
                staticFiles.hostedPath = "/";
                staticFiles.directory = "/ui";
                staticFiles.location = Location.CLASSPATH;
                staticFiles.headers = Map.of("Cache-Control", "max-age=3600");
            });
        }).start(port);

        webapp.post("/reload", ctx -> {
            serviceControl.reloadServices();
            ctx.result("Reload OK");
        });

        // Expects a multipart field named "file"; a missing field gives 400, an archive rejected
        // by ServiceControl gives 422 with its message as plain text, and other exceptions reach
        // Javalin's handlers.
        webapp.post("/upload", ctx -> {
            UploadedFile file = ctx.uploadedFile("file");
            if (file != null) {
                // The whole upload is read into memory before it is handed on.
                final byte[] zipContents = ByteStreams.toByteArray(file.getContent());
                try {
                    serviceControl.loadServicesFromZip(zipContents);
                    ctx.result("Upload OK");
                } catch (InvalidRequestBodyException iie) {
                    ctx.header("Content-Type", "text/plain;charset=utf-8");
                    ctx.status(HttpCode.UNPROCESSABLE_ENTITY);
                    ctx.result(iie.getMessage());
                }
            } else {
                ctx.status(HttpCode.BAD_REQUEST);
                ctx.result("No zip file included in upload");
            }
        });

        webapp.get("/status", ctx -> {
            List<RunningService> runningServices = serviceControl.getRunningServices();
            ctx.result(RunningServiceInfoPrinter.printRunningServices(runningServices));
        });

        // Null when not running in Kubernetes; MockApisController receives it as it is.
        var clusterServicesController = buildKubernetesServicesController();

        var mockApisController = new MockApisController(serviceControl, clusterServicesController);

        webapp.get("/api/v1/mock-apis", mockApisController::getAllMockApis);
        webapp.post("/api/v1/mock-apis", mockApisController::createNewMockApi);
        webapp.get("/api/v1/mock-apis/{id}", mockApisController::getSingleMockApi);
        webapp.delete("/api/v1/mock-apis/{id}", mockApisController::removeMockApi);

        var templatesController = new MockApiTemplatesController();

        webapp.get("/api/v1/mock-api-templates", templatesController::getAllTemplates);

        webapp.get("/api/v1/teams", ctx -> ctx.json(NO_TEAMS));

        // The same flag gates the cluster-service routes and tells AppModeController which mode to
        // report.
        var inCluster = clusterServicesController != null;

        if (inCluster) {
            webapp.get("/api/v1/cluster-services", clusterServicesController::getAllServices);
            webapp.put("/api/v1/cluster-services/{id}", clusterServicesController::updateService);
        }

        var appModeController = new AppModeController(inCluster);

        webapp.get("/private/app-mode", appModeController::getAppMode);

        // Validation failures become 422 with the error list as JSON, while NotFoundException
        // becomes 404 with its message as the body.
        webapp.exception(InvalidInputException.class, (e, ctx) -> {
            ctx.status(HttpCode.UNPROCESSABLE_ENTITY).json(e.getErrors());
        });

        webapp.exception(NotFoundException.class, (e, ctx) -> {
            ctx.status(HttpCode.NOT_FOUND).result(e.getMessage());
        });
    }

    @Nullable
    private KubernetesServicesController buildKubernetesServicesController() {
        // Kubernetes sets KUBERNETES_SERVICE_HOST in every pod, so its presence is the test for
        // running inside a cluster.
        var inCluster = System.getenv("KUBERNETES_SERVICE_HOST") != null;

        if (inCluster) {
            var k8sApi = new KubernetesJavaApi(buildCoreV1Api());
            return new KubernetesServicesController(k8sApi, serviceControl, getPodNamespace());
        }

        return null;
    }

    private String getPodNamespace() {
        try {
            return Namespaces.getPodNamespace();
        } catch (IOException e) {
            // throwUnchecked rethrows the IOException without wrapping it; the return only
            // satisfies the method's return type.
            return Exceptions.throwUnchecked(e, null);
        }
    }

    private CoreV1Api buildCoreV1Api() {
        var client = buildApiClient();
        // The no-argument CoreV1Api uses the global default client, so that default must be set
        // before the API object is created.
        Configuration.setDefaultApiClient(client);
        return new CoreV1Api();
    }

    private ApiClient buildApiClient() {
        try {
            // Uses the library's standard discovery of cluster connection settings.
            return ClientBuilder.standard(false).build();
        } catch (IOException e) {
            return Exceptions.throwUnchecked(e, null);
        }
    }

    /**
     * Requires a prior start, since webapp is null until then.
     */
    public void stop() {
        webapp.stop();
    }

    /**
     * Reports the port Javalin actually bound, which differs from the requested one when port 0
     * asked for any free port.
     */
    public int getPort() {
        return webapp.port();
    }
}
