/*
 * End-to-end test of the cluster services API against a stub Kubernetes API server. It seeds three
 * services in namespace apps and wires KubernetesServicesController and MockApisController into a
 * Javalin app. It then turns mocking on and off over HTTP and checks the resulting Kubernetes
 * objects and WireMock proxy stubs. Each test gets a temporary root directory and its own
 * ServiceControl. Teardown stops the web app, the stub cluster and every started mock API.
 */
package org.wiremock.studio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.tomakehurst.wiremock.stubbing.StubMapping;

import io.javalin.Javalin;
import io.kubernetes.client.custom.IntOrString;
import io.kubernetes.client.openapi.apis.CoreV1Api;
import io.kubernetes.client.openapi.models.V1ObjectMeta;
import io.kubernetes.client.openapi.models.V1Service;
import io.kubernetes.client.openapi.models.V1ServicePort;
import io.kubernetes.client.openapi.models.V1ServiceSpec;
import io.kubernetes.client.util.ClientBuilder;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.wiremock.studio.api.MockApisController;
import org.wiremock.studio.kubernetes.KubernetesApiServerStub;
import org.wiremock.studio.kubernetes.KubernetesJavaApi;
import org.wiremock.studio.kubernetes.KubernetesServicesController;

class KubernetesServicesControllerTest {

    private KubernetesApiServerStub cluster;
    @TempDir
    Path rootDir;
    private KubernetesJavaApi k8sApi;
    private ServiceControl serviceControl;
    private Javalin webapp;

    @BeforeEach
    void start() throws Exception {
        // Port 0 lets the stub pick a free port, which is read back through getPort to build the
        // client's base path.
        cluster = new KubernetesApiServerStub(0);
        cluster.start();
        k8sApi = new KubernetesJavaApi(new CoreV1Api(new ClientBuilder().setBasePath("http://localhost:" + cluster.getPort()).build()));
        k8sApi.createService("apps", service("orders", 80, 8080));
        k8sApi.createService("apps", service("billing", 443, 8443));
        // A service named kubernetes is created too, but the listing below must leave it out.
        k8sApi.createService("apps", service("kubernetes", 443, 6443));

        serviceControl = new ServiceControl(rootDir, 0);
        KubernetesServicesController controller = new KubernetesServicesController(k8sApi, serviceControl, "apps");
        MockApisController mockApisController = new MockApisController(serviceControl, controller);
        // Uses the production JSON mapper, so the response bodies match the exact strings asserted
        // below.
        webapp = Javalin.create(config -> config.jsonMapper(ManagementServer.JSON_MAPPER)).start(0);
        webapp.get("/api/v1/cluster-services", controller::getAllServices);
        webapp.put("/api/v1/cluster-services/{id}", controller::updateService);
        webapp.post("/api/v1/mock-apis", mockApisController::createNewMockApi);
    }

    @AfterEach
    void stop() {
        webapp.stop();
        cluster.stop();
        // Mock APIs run their own servers and are stopped explicitly; JUnit deletes the temporary
        // directory afterwards.
        serviceControl.getRunningServices().forEach(RunningService::stop);
    }

    @Test
    void listsMocksAndRestoresClusterServicesAndAddsOneForANewMockApi() throws Exception {
        // Before any mocking, only orders and billing are listed, in creation order. Their ids
        // have the form namespace--name, and no mock API is attached.
        String listed = send("GET", "/api/v1/cluster-services", null);
        assertEquals("{\"clusterServices\":["
                + "{\"id\":\"apps--orders\",\"name\":\"orders\",\"namespace\":\"apps\",\"mockApiId\":null,\"mocked\":false,\"type\":\"kubernetes\"},"
                + "{\"id\":\"apps--billing\",\"name\":\"billing\",\"namespace\":\"apps\",\"mockApiId\":null,\"mocked\":false,\"type\":\"kubernetes\"}]}", listed);

        // Mocking starts one mock API per service. orders is mocked first, so it is index 0 in
        // ServiceControl's insertion-ordered list.
        assertTrue(mock("orders", true).contains("\"mocked\":true"));
        mock("billing", true);
        RunningService orders = serviceControl.getRunningServices().get(0);
        RunningService billing = serviceControl.getRunningServices().get(1);
        // The service for orders, which listens on port 80, now targets the mock's HTTP port;
        // billing, on 443, targets the mock's HTTPS port.
        assertEquals(orders.getPort(), targetPort("orders"));
        assertEquals(billing.getHttpsPort(), targetPort("billing"));
        // The original service survives as a private copy, labelled with the original name.
        assertEquals("orders", k8sApi.readService("wiremock-org-private-orders", "apps").orElseThrow()
                .getMetadata().getLabels().get(KubernetesServicesController.PRIVATE_SERVICE_LABEL));
        // Each mock's first stub proxies to the private copy, keeping the original port and using
        // https for 443.
        StubMapping proxy = orders.getAdmin().listAllStubMappings().getMappings().get(0);
        assertEquals("http://wiremock-org-private-orders:80", proxy.getResponse().getProxyBaseUrl());
        assertEquals("https://wiremock-org-private-billing:443",
                billing.getAdmin().listAllStubMappings().getMappings().get(0).getResponse().getProxyBaseUrl());

        // Unmocking restores the original target port 8080 and removes the mock label.
        assertTrue(mock("orders", false).contains("\"mocked\":false"));
        assertEquals(8080, targetPort("orders"));
        assertFalse(k8sApi.readService("orders", "apps").orElseThrow().getMetadata().getLabels()
                .containsKey(KubernetesServicesController.MOCK_SERVICE_LABEL));

        // A mock API created directly also gets a cluster service of its own name that targets its
        // HTTP port, and the listing then shows type wiremock.
        send("POST", "/api/v1/mock-apis", "{\"mockApi\":{\"name\":\"payments\"}}");
        assertEquals(serviceControl.getRunningServices().get(2).getPort(), targetPort("payments"));
        assertTrue(send("GET", "/api/v1/cluster-services", null).contains("\"type\":\"wiremock\""));
    }

    /**
     * PUTs a clusterService body for apps--{name} with the given mocked flag and returns the
     * response body.
     */
    private String mock(String name, boolean mocked) throws Exception {
        return send("PUT", "/api/v1/cluster-services/apps--" + name,
                "{\"clusterService\":{\"name\":\"" + name + "\",\"namespace\":\"apps\",\"mocked\":" + mocked + "}}");
    }

    /**
     * Reads the live service's first port and returns its integer targetPort; throws if the
     * service does not exist.
     */
    private int targetPort(String name) {
        return k8sApi.readService(name, "apps").orElseThrow().getSpec().getPorts().get(0).getTargetPort().getIntValue();
    }

    private String send(String method, String path, String body) throws Exception {
        // Reuses ManagementServerTest's HTTP helper against this test's Javalin port.
        return ManagementServerTest.send(webapp.port(), method, path, body).body();
    }

    /**
     * Minimal service with one port and an integer target; for example, orders listens on 80 and
     * targets 8080.
     */
    private static V1Service service(String name, int port, int targetPort) {
        return new V1Service()
                .metadata(new V1ObjectMeta().name(name))
                .spec(new V1ServiceSpec().addPortsItem(new V1ServicePort().port(port).targetPort(new IntOrString(targetPort))));
    }
}
