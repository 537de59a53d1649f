package org.wiremock.studio.kubernetes;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import io.kubernetes.client.openapi.JSON;
import io.kubernetes.client.openapi.models.V1ObjectMeta;
import io.kubernetes.client.openapi.models.V1Service;
import io.kubernetes.client.openapi.models.V1ServiceList;
import io.kubernetes.client.openapi.models.V1ServiceSpec;
import io.kubernetes.client.openapi.models.V1Status;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Stand-in for a Kubernetes API server, which these machines lack: the core/v1 services API alone
 * (list, read, create, replace), held in memory and served over plain HTTP.
 */
public class KubernetesApiServerStub {

    private static final Pattern SERVICES_PATH = Pattern.compile("/api/v1/namespaces/([^/]+)/services(?:/([^/]+))?");

    private final JSON json = new JSON();
    private final Map<String, V1Service> services = new LinkedHashMap<>();
    private final HttpServer server;
    private int lastVersion = 0;

    public KubernetesApiServerStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        KubernetesApiServerStub stub = new KubernetesApiServerStub(Integer.parseInt(args[0]));
        stub.start();
        System.out.println("Kubernetes API server stand-in on port " + stub.getPort());
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        Matcher path = SERVICES_PATH.matcher(exchange.getRequestURI().getPath());
        if (!path.matches()) {
            respond(exchange, failure(404, "NotFound", "the server could not find the requested resource"));
            return;
        }
        String namespace = path.group(1);
        String key = namespace + "/" + path.group(2);
        String method = exchange.getRequestMethod();
        if (path.group(2) == null && method.equals("GET")) {
            respond(exchange, 200, list(namespace, query(exchange)));
        } else if (path.group(2) == null && method.equals("POST")) {
            create(exchange, namespace, body(exchange));
        } else if (!services.containsKey(key)) {
            respond(exchange, failure(404, "NotFound", "services \"" + path.group(2) + "\" not found"));
        } else if (method.equals("GET")) {
            respond(exchange, 200, services.get(key));
        } else if (method.equals("PUT")) {
            replace(exchange, key, body(exchange));
        } else {
            respond(exchange, failure(405, "MethodNotAllowed", method + " is not supported"));
        }
    }

    private V1ServiceList list(String namespace, Map<String, String> query) {
        List<V1Service> items = services.values().stream()
                .filter(service -> namespace.equals(service.getMetadata().getNamespace()))
                .filter(service -> matches(query.get("fieldSelector"), fields(service.getMetadata())))
                .filter(service -> matches(query.get("labelSelector"), labels(service.getMetadata())))
                .limit(query.containsKey("limit") ? Long.parseLong(query.get("limit")) : Long.MAX_VALUE)
                .collect(Collectors.toList());
        return new V1ServiceList().apiVersion("v1").kind("ServiceList").items(items);
    }

    private void create(HttpExchange exchange, String namespace, V1Service service) throws IOException {
        service.getMetadata().setNamespace(namespace);
        String key = namespace + "/" + service.getMetadata().getName();
        if (services.containsKey(key)) {
            respond(exchange, failure(409, "AlreadyExists", "services \"" + service.getMetadata().getName() + "\" already exists"));
            return;
        }
        service.apiVersion("v1").kind("Service").getMetadata().uid(UUID.randomUUID().toString());
        if (service.getSpec() == null) {
            service.spec(new V1ServiceSpec());
        }
        service.getSpec().clusterIP("10.96." + (services.size() / 250) + "." + (services.size() % 250 + 1));
        store(key, service);
        respond(exchange, 201, service);
    }

    private void replace(HttpExchange exchange, String key, V1Service service) throws IOException {
        V1Service current = services.get(key);
        String version = service.getMetadata().getResourceVersion();
        if (version != null && !version.equals(current.getMetadata().getResourceVersion())) {
            respond(exchange, failure(409, "Conflict", "the object has been modified; please apply your changes to the latest version and try again"));
            return;
        }
        service.apiVersion("v1").kind("Service").getMetadata()
                .namespace(current.getMetadata().getNamespace())
                .uid(current.getMetadata().getUid());
        if (service.getSpec() == null) {
            service.spec(new V1ServiceSpec());
        }
        if (service.getSpec().getClusterIP() == null) {
            service.getSpec().clusterIP(current.getSpec().getClusterIP());
        }
        store(key, service);
        respond(exchange, 200, service);
    }

    private void store(String key, V1Service service) {
        service.getMetadata().resourceVersion(String.valueOf(++lastVersion));
        services.put(key, service);
    }

    private static boolean matches(String selector, Map<String, String> values) {
        if (selector == null || selector.isBlank()) {
            return true;
        }
        for (String term : selector.trim().split("\\s*,\\s*")) {
            String[] keyAndValue = term.split("!=|==?", 2);
            boolean matched;
            if (keyAndValue.length == 1) {
                matched = term.startsWith("!") ? !values.containsKey(term.substring(1)) : values.containsKey(term);
            } else {
                boolean equal = Objects.equals(values.get(keyAndValue[0]), keyAndValue[1]);
                matched = term.contains("!=") != equal;
            }
            if (!matched) {
                return false;
            }
        }
        return true;
    }

    private static Map<String, String> fields(V1ObjectMeta metadata) {
        Map<String, String> fields = new HashMap<>();
        fields.put("metadata.name", metadata.getName());
        fields.put("metadata.namespace", metadata.getNamespace());
        return fields;
    }

    private static Map<String, String> labels(V1ObjectMeta metadata) {
        return metadata.getLabels() != null ? metadata.getLabels() : Collections.emptyMap();
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        if (rawQuery != null) {
            for (String parameter : rawQuery.split("&")) {
                String[] nameAndValue = parameter.split("=", 2);
                query.put(nameAndValue[0], URLDecoder.decode(nameAndValue.length > 1 ? nameAndValue[1] : "", StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    private V1Service body(HttpExchange exchange) throws IOException {
        return json.deserialize(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), V1Service.class);
    }

    private static V1Status failure(int code, String reason, String message) {
        return new V1Status().apiVersion("v1").kind("Status").status("Failure").code(code).reason(reason).message(message);
    }

    private void respond(HttpExchange exchange, V1Status status) throws IOException {
        respond(exchange, status.getCode(), status);
    }

    private void respond(HttpExchange exchange, int code, Object body) throws IOException {
        byte[] bytes = json.serialize(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
