/*
 * Lists the Kubernetes Services in the pod's namespace and switches a chosen service between its
 * real backend and a WireMock mock API. To mock a service, the code copies it to a labelled
 * private service, then finds or creates a mock API that proxies every request to that copy. It
 * then replaces the original with a service that selects the wiremock-studio pods and targets the
 * mock API's ports. To unmock, it replaces the original with a copy of the private service. Labels
 * carry all the state between these steps: the mock label marks a mocked service, and the private
 * label keeps the copies out of the listing.
 */
package org.wiremock.studio.kubernetes;

import com.github.tomakehurst.wiremock.client.WireMock;
import com.github.tomakehurst.wiremock.stubbing.StubMapping;

import io.javalin.http.Context;
import io.kubernetes.client.custom.IntOrString;
import io.kubernetes.client.openapi.models.V1ManagedFieldsEntry;
import io.kubernetes.client.openapi.models.V1ObjectMeta;
import io.kubernetes.client.openapi.models.V1Service;
import io.kubernetes.client.openapi.models.V1ServiceBuilder;
import io.kubernetes.client.openapi.models.V1ServiceList;
import io.kubernetes.client.openapi.models.V1ServicePort;
import io.kubernetes.client.openapi.models.V1ServicePortBuilder;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.wiremock.studio.RunningService;
import org.wiremock.studio.ServiceControl;
import org.wiremock.studio.api.NewMockApiRequest;
import org.wiremock.studio.system.Id;

import wiremock.com.google.common.annotations.VisibleForTesting;

public class KubernetesServicesController {

    private static final Logger logger = LoggerFactory.getLogger(KubernetesServicesController.class);

    /**
     * Put on private copies, with the original service's name as its value; the listing's label
     * selector excludes any service carrying it, so copies never appear.
     */
    public static final String PRIVATE_SERVICE_LABEL = "wiremock.org/private-service-for";
    /**
     * A service is treated as mocked when it has this label at all; its value is the private
     * copy's name for a replaced service, or the service's own name for one made by
     * createNewService.
     */
    public static final String MOCK_SERVICE_LABEL = "wiremock.org/mock-service";
    /**
     * Prepended to the original name, e.g. "orders" becomes "wiremock-org-private-orders".
     */
    public static final String WIREMOCK_PRIVATE_SERVICE_PREFIX = "wiremock-org-private-";

    private final KubernetesApi k8sApi;
    private final ServiceControl serviceControl;
    /**
     * Namespace that is listed and that createNewService creates in; mock API names for services
     * in it carry no namespace prefix.
     */
    private final String podNamespace;

    public KubernetesServicesController(KubernetesApi k8sApi, ServiceControl serviceControl, String podNamespace) {
        this.k8sApi = k8sApi;
        this.serviceControl = serviceControl;
        this.podNamespace = podNamespace;
    }

    /**
     * Javalin handler that converts every listed service with metadata into a ClusterService and
     * writes them as JSON inside ClusterService.Many.
     */
    public void getAllServices(Context ctx) {
        List<ClusterService> k8sServices = getServiceList()
            .getItems()
            .stream()
            .map(V1Service::getMetadata)
            .filter(Predicate.not(Objects::isNull))
            .map(this::toClusterService)
            .collect(Collectors.toList());
        ClusterService.Many clusterServices = new ClusterService.Many(k8sServices);
        ctx.json(clusterServices);
    }

    private V1ServiceList getServiceList() {
        // The field selector drops kube-system and the built-in "kubernetes" service, and "!" plus
        // the label selects only services without the private label.
        return k8sApi.listNamespacedService(
            podNamespace,
            "metadata.namespace!=kube-system,metadata.name!=kubernetes",
            "!" + PRIVATE_SERVICE_LABEL,
            100
        );
    }

    @NotNull
    private ClusterService toClusterService(V1ObjectMeta service) {
        // The linked mock API is found by matching its name to mockApiName; the id is null when no
        // running service has that name.
        Id mockApiId = serviceControl.getRunningServices().stream()
            .filter(runningService ->
                runningService.getName().equals(mockApiName(service))
            )
            .findFirst()
            .map(RunningService::getId)
            .orElse(null);

        ClusterServiceType serviceType = wireMockOnly(service) ? ClusterServiceType.wiremock : ClusterServiceType.kubernetes;
        return new ClusterService(
            service.getNamespace() + "--" + service.getName(),
            service.getName(),
            service.getNamespace(),
            mockApiId,
            currentlyMocked(service),
            serviceType);
    }

    /**
     * True only when the mock label's value equals the service's own name, as createNewService
     * sets it; a replaced service holds the private name there, so it reports as the kubernetes
     * type.
     */
    private boolean wireMockOnly(V1ObjectMeta service) {
        return Objects.equals(service.getName(), getLabels(service).get(MOCK_SERVICE_LABEL));
    }

    /**
     * Handler that reads the desired state from the body and acts only on a change: mocking an
     * unmocked service or unmocking a mocked one. Services with neither an HTTP nor an HTTPS port
     * are left as they are, and a missing service throws from orElseThrow.
     */
    public void updateService(Context ctx) {
        ClusterService desiredServiceState = getClusterService(ctx);
        String serviceName = desiredServiceState.getName();
        String serviceNamespace = desiredServiceState.getNamespace();
        V1Service service = readService(serviceName, serviceNamespace).orElseThrow();
        // Empty metadata stands in for absent metadata, so the label checks see the service as not
        // mocked.
        V1ObjectMeta serviceMetadata = service.getMetadata() != null ? service.getMetadata() : new V1ObjectMeta();

        Optional<V1ServicePort> httpPort = findHttpPort(service);
        Optional<V1ServicePort> httpsPort = findHttpsPort(service);

        if (httpPort.isPresent() || httpsPort.isPresent()) {
            if (desiredServiceState.isMocked() && !currentlyMocked(serviceMetadata)) {
                String privateServiceName = privateServiceName(service);
                // An existing private copy is reused, and one is created only when none is found.
                readService(privateServiceName, serviceNamespace)
                    .orElseGet(() -> createPrivateWireMockServiceEquivalentOf(service));
                RunningService mockApi = findOrCreateMockApi(
                    mockApiName(serviceMetadata),
                    serviceName,
                    getPrivateServiceUrl(httpPort, httpsPort, privateServiceName)
                );
                V1Service mockedService = replaceServiceWithMockedService(
                    service,
                    mockApi,
                    privateServiceName,
                    httpPort,
                    httpsPort
                );
                logger.info("Replaced service {}", mockedService);
            } else if (!desiredServiceState.isMocked() && currentlyMocked(serviceMetadata)) {
                String privateServiceName = privateServiceName(service);
                V1Service privateService = readService(privateServiceName, serviceNamespace).orElseThrow();
                // The resourceVersion read above is reused, so the replace only succeeds if the
                // service has not changed in between.
                restore(privateService, serviceName, serviceNamespace, serviceMetadata.getResourceVersion());
            }
        }

        // Re-read so the response shows the state after any replace.
        V1Service updatedService = readService(serviceName, serviceNamespace).orElseThrow();
        ctx.json(new ClusterService.One(toClusterService(updatedService.getMetadata())));
    }

    @NotNull
    private String getPrivateServiceUrl(
        Optional<V1ServicePort> httpPort,
        Optional<V1ServicePort> httpsPort,
        String privateServiceName
    ) {
        String protocol = httpPort.map(p -> "http").or(() -> httpsPort.map(p -> "https")).orElseThrow();
        Integer port = httpPort
            .map(V1ServicePort::getPort)
            .or(() -> httpsPort.map(V1ServicePort::getPort))
            .orElseThrow();

        return protocol + "://" + privateServiceName + ":" + port;
    }

    /**
     * The private copy was made while the original was unmocked, so it has no mock label; dropping
     * the private label makes the restored service listable again under its old name.
     */
    private void restore(V1Service privateService, String name, String namespace, String currentVersion) {
        V1Service restoredService = copyOf(privateService, name)
            .editMetadata()
            .removeFromLabels(PRIVATE_SERVICE_LABEL)
            .endMetadata()
            .build();
        replaceService(name, namespace, currentVersion, restoredService);
    }

    // Copies a service under a new name, clearing the fields the cluster assigns itself
    private V1ServiceBuilder copyOf(V1Service service, String newName) {
        // Node ports are cleared per port because a node port can belong to only one service in a
        // cluster, and the copy would otherwise ask for the original's.
        return new V1ServiceBuilder(service)
            .editOrNewMetadata()
            .withName(newName)
            .withUid(null)
            .withResourceVersion(null)
            .withCreationTimestamp(null)
            .withAnnotations(null)
            .withManagedFields((List<V1ManagedFieldsEntry>) null)
            .endMetadata()
            .editOrNewSpec()
            .withClusterIP(null)
            .withClusterIPs((List<String>) null)
            .withIpFamilies((List<String>) null)
            .withPorts(
                service.getSpec().getPorts().stream()
                    .map(port -> new V1ServicePortBuilder(port).withNodePort(null).build())
                    .collect(Collectors.toUnmodifiableList())
            )
            .endSpec();
    }

    /**
     * The replacement keeps the labels, adds the mock label, selects pods labelled
     * name=wiremock-studio, and carries only the chosen HTTP and HTTPS ports, so any other port is
     * dropped. Each kept port keeps its number but targets the mock API: port 80 targeting 8080
     * becomes port 80 targeting mockApi.getPort().
     */
    private V1Service replaceServiceWithMockedService(
        V1Service service,
        RunningService mockApi,
        String privateServiceName,
        Optional<V1ServicePort> httpPort,
        Optional<V1ServicePort> httpsPort
    ) {
        V1ObjectMeta existingMetadata = service.getMetadata() != null ? service.getMetadata() : new V1ObjectMeta();
        String name = existingMetadata.getName();
        String namespace = existingMetadata.getNamespace();

        // A missing HTTP or HTTPS port maps to null and is filtered out, leaving a one-port list.
        List<V1ServicePort> ports = Stream
            .of(
                httpPort.map(p -> updateTargetPort(p, mockApi.getPort())).orElse(null),
                httpsPort.map(p -> updateTargetPort(p, mockApi.getHttpsPort())).orElse(null)
            )
            .filter(Objects::nonNull)
            .collect(Collectors.toList());

        V1ServiceBuilder mockedService = new V1ServiceBuilder()
            .editOrNewMetadata()
            .withName(name)
            .withNamespace(namespace)
            .withLabels(existingMetadata.getLabels())
            .addToLabels(MOCK_SERVICE_LABEL, privateServiceName)
            .endMetadata()
            .editOrNewSpec()
            .withSelector(Map.of("name", "wiremock-studio"))
            .withPorts(ports)
            .endSpec();

        V1Service newService = mockedService.build();
        return replaceService(name, namespace, existingMetadata.getResourceVersion(), newService);
    }

    private V1Service replaceService(
        String name,
        String namespace,
        String currentResourceVersion,
        V1Service newService
    ) {
        // Kubernetes uses the resourceVersion as an optimistic-concurrency check, so a stale
        // version makes the replace fail instead of overwriting newer changes.
        newService.getMetadata().setResourceVersion(currentResourceVersion);
        return k8sApi.replaceService(name, namespace, newService);
    }

    @NotNull
    private RunningService findOrCreateMockApi(String mockApiName, String serviceName, String privateServiceUrl) {
        return findMockApiFor(mockApiName)
            .orElseGet(() -> createMockApi(mockApiName, serviceName, privateServiceUrl));
    }

    private V1ServicePort updateTargetPort(V1ServicePort servicePort, int port) {
        // The node port is cleared so the cluster can allocate a fresh one for the rewritten port.
        return new V1ServicePortBuilder(servicePort)
            .withTargetPort(new IntOrString(port))
            .withNodePort(null)
            .build();
    }

    /**
     * The mock API is looked up by name after creation, so the returned service is whatever
     * running service now has that name. The proxy stub is then added to it through its admin
     * client.
     */
    private RunningService createMockApi(String mockApiName, String serviceName, String privateServiceUrl) {
        serviceControl.createService(new NewMockApiRequest(mockApiName, null));
        RunningService mockApi = findMockApiFor(mockApiName).orElseThrow();
        mockApi.getAdmin().addStubMapping(buildProxyAllMapping(serviceName, privateServiceUrl));
        return mockApi;
    }

    @VisibleForTesting
    public static StubMapping buildProxyAllMapping(String serviceName, String privateServiceUrl) {
        return WireMock.any(WireMock.anyUrl())
            .willReturn(WireMock.aResponse()
                .proxiedFrom(privateServiceUrl)
                .withAdditionalRequestHeader("Host", "{{{ request.headers.host }}}")
                .withAdditionalRequestHeader(
                    "X-Forwarded-Proto",
                    "{{#if request.headers.x-forwarded-proto}}" +
                    "{{request.headers.x-forwarded-proto}}" +
                    "{{else}}" +
                    "{{request.scheme}}" +
                    "{{/if}}"
                )
                .withTransformers("response-template")
            )
            .withName("Proxy all requests for " + serviceName)
            .atPriority(9)
            .persistent()
            .build();
    }

    @NotNull
    private Optional<RunningService> findMockApiFor(String mockApiName) {
        return serviceControl.getRunningServices().stream()
            .filter(runningService -> runningService.getName().equals(mockApiName))
            .findFirst();
    }

    private Optional<V1ServicePort> findHttpPort(V1Service service) {
        // Port 443 and any port with appProtocol "https" are excluded first. Port 80 is then
        // preferred, then appProtocol "http", then the first remaining port; e.g. ports 443 and
        // 8080 give 8080.
        List<V1ServicePort> ports = safeGetPorts(service)
            .stream()
            .filter(port -> port.getPort() != 443 && !Objects.equals(port.getAppProtocol(), "https"))
            .collect(Collectors.toList());
        return findPort(ports, "http", 80).or(() -> ports.stream().findFirst());
    }

    private Optional<V1ServicePort> findHttpsPort(V1Service service) {
        // Unlike the HTTP lookup there is no fallback, so only port 443 or appProtocol "https"
        // counts.
        List<V1ServicePort> ports = safeGetPorts(service);
        return findPort(ports, "https", 443);
    }

    @NotNull
    private Optional<V1ServicePort> findPort(List<V1ServicePort> ports, String protocol, int standardPort) {
        // A match on the standard port number beats a match on appProtocol.
        return findFirst(ports, port -> port.getPort().equals(standardPort))
            .or(() -> findFirst(ports, port -> Objects.equals(port.getAppProtocol(), protocol)));
    }

    private List<V1ServicePort> safeGetPorts(V1Service service) {
        return service.getSpec() != null && service.getSpec().getPorts() != null
            ? service.getSpec().getPorts()
            : Collections.emptyList();
    }

    @NotNull
    private Optional<V1ServicePort> findFirst(List<V1ServicePort> ports, Predicate<V1ServicePort> condition) {
        return ports.stream().filter(condition).findFirst();
    }

    private String mockApiName(V1ObjectMeta metadata) {
        String name = metadata.getName();
        String namespace = metadata.getNamespace();
        // Services in the pod's namespace keep their plain name; others become "namespace-name",
        // e.g. "shop-orders".
        return Objects.equals(namespace, podNamespace) ? name : namespace + "-" + name;
    }

    private V1Service createPrivateWireMockServiceEquivalentOf(V1Service existingService) {
        V1Service privateWireMockService = copyOf(existingService, privateServiceName(existingService))
            .editMetadata()
            .addToLabels(PRIVATE_SERVICE_LABEL, existingService.getMetadata().getName())
            .endMetadata()
            .build();

        // Created in the original's namespace, which the private-service URL relies on by using
        // the bare service name as host.
        return k8sApi.createService(existingService.getMetadata().getNamespace(), privateWireMockService);
    }

    @NotNull
    private String privateServiceName(V1Service service) {
        return WIREMOCK_PRIVATE_SERVICE_PREFIX + service.getMetadata().getName();
    }

    private Optional<V1Service> readService(String name, String namespace) {
        return k8sApi.readService(name, namespace);
    }

    private boolean currentlyMocked(V1ObjectMeta metadata) {
        Map<String, String> labels = getLabels(metadata);
        // Only the label's presence counts, not its value.
        return labels.containsKey(MOCK_SERVICE_LABEL);
    }

    private Map<String, String> getLabels(V1ObjectMeta metadata) {
        return metadata != null && metadata.getLabels() != null ? metadata.getLabels() : Collections.emptyMap();
    }

    private ClusterService getClusterService(Context ctx) {
        // Expects a body of the form {"clusterService": {name, namespace, mocked, type}}; the id
        // comes from the path, and mockApiId is always null here.
        Map<String, Object> mapToDeserialise = (Map<String, Object>) ctx.bodyAsClass(Map.class).get("clusterService");

        String id = ctx.pathParam("id");

        return new ClusterService(
            id,
            (String) mapToDeserialise.get("name"),
            (String) mapToDeserialise.get("namespace"),
            null,
            (Boolean) mapToDeserialise.get("mocked"),
            getType(mapToDeserialise)
        );
    }

    private ClusterServiceType getType(Map<String, Object> mapToDeserialise) {
        String type = (String) mapToDeserialise.get("type");
        // An absent type gives null; valueOf throws on a name that is not a ClusterServiceType
        // constant.
        return type != null ? ClusterServiceType.valueOf(type) : null;
    }

    /**
     * Creates a service in the pod's namespace that exposes port 80 over TCP and forwards to the
     * given target port on the wiremock-studio pods. Its mock label holds its own name, so
     * toClusterService reports it as the wiremock type.
     */
    public void createNewService(String name, int port) {
        V1ServiceBuilder mockedService = new V1ServiceBuilder()
            .editOrNewMetadata()
            .withName(name)
            .withNamespace(podNamespace)
            .withLabels(Map.of(MOCK_SERVICE_LABEL, name))
            .endMetadata()
            .editOrNewSpec()
            .withSelector(Map.of("name", "wiremock-studio"))
            .withPorts(new V1ServicePort()
                .appProtocol("http")
                .protocol("TCP")
                .port(80)
                .targetPort(new IntOrString(port))
            ).endSpec();

        V1Service newService = mockedService.build();
        k8sApi.createService(newService.getMetadata().getNamespace(), newService);
    }
}
