/*
 * Each request passes through handle, which picks list, read, create or replace from the path and
 * the method, and services are stored under a namespace/name key.
 */
package org.wiremock.studio.kubernetes;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import io.kubernetes.client.openapi.JSON;
import io.kubernetes.client.openapi.models.V1Service;
import io.kubernetes.client.openapi.models.V1ServiceList;
import io.kubernetes.client.openapi.models.V1ServiceSpec;
import io.kubernetes.client.openapi.models.V1Status;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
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
        new KubernetesApiServerStub(Integer.parseInt(args[0])).start();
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
        String method = exchange.getRequestMethod();
        if (!path.matches()) {
            fail(exchange, 404, "NotFound");
            return;
        }
        String namespace = path.group(1);
        V1Service current = services.get(namespace + "/" + path.group(2));
        if (path.group(2) == null && method.equals("GET")) {
            respond(exchange, 200, list(namespace, query(exchange)));
        } else if (path.group(2) == null && method.equals("POST")) {
            create(exchange, namespace, body(exchange));
        } else if (current == null) {
            fail(exchange, 404, "NotFound");
        } else if (method.equals("GET")) {
            respond(exchange, 200, current);
        } else {
            // Any method other than GET on an existing named service, DELETE and PATCH included,
            // is treated as a full replace here, whereas the real API server deletes or patches.
            replace(exchange, current, body(exchange));
        }
    }

    private V1ServiceList list(String namespace, Map<String, String> query) {
        // The limit parameter only cuts the list short here, with no continue token for paging,
        // unlike the real API server.
        List<V1Service> items = services.values().stream()
                .filter(service -> namespace.equals(service.getMetadata().getNamespace()))
                .filter(service -> matches(query.get("fieldSelector"), Map.of(
                        "metadata.name", service.getMetadata().getName(),
                        "metadata.namespace", namespace)))
                .filter(service -> matches(query.get("labelSelector"),
                        Objects.requireNonNullElse(service.getMetadata().getLabels(), Map.of())))
                .limit(Long.parseLong(query.getOrDefault("limit", String.valueOf(Long.MAX_VALUE))))
                .collect(Collectors.toList());
        return new V1ServiceList().apiVersion("v1").kind("ServiceList").items(items);
    }

    private void create(HttpExchange exchange, String namespace, V1Service service) throws IOException {
        if (services.containsKey(namespace + "/" + service.getMetadata().getName())) {
            fail(exchange, 409, "AlreadyExists");
        } else {
            store(exchange, 201, namespace, service, UUID.randomUUID().toString(), "10.96.0." + (services.size() + 1));
        }
    }

    private void replace(HttpExchange exchange, V1Service current, V1Service service) throws IOException {
        String version = service.getMetadata().getResourceVersion();
        if (version != null && !version.equals(current.getMetadata().getResourceVersion())) {
            fail(exchange, 409, "Conflict");
        } else {
            store(exchange, 200, current.getMetadata().getNamespace(), service,
                    current.getMetadata().getUid(), current.getSpec().getClusterIP());
        }
    }

    private void store(HttpExchange exchange, int code, String namespace, V1Service service, String uid, String clusterIP)
            throws IOException {
        // The path's namespace silently overwrites any namespace in the body, where the real API
        // server rejects a mismatch.
        service.apiVersion("v1").kind("Service").getMetadata()
                .namespace(namespace)
                .uid(uid)
                .resourceVersion(String.valueOf(++lastVersion));
        if (service.getSpec() == null) {
            service.spec(new V1ServiceSpec());
        }
        if (service.getSpec().getClusterIP() == null) {
            service.getSpec().clusterIP(clusterIP);
        }
        services.put(namespace + "/" + service.getMetadata().getName(), service);
        respond(exchange, code, service);
    }

    private static boolean matches(String selector, Map<String, String> values) {
        if (selector == null || selector.isBlank()) {
            return true;
        }
        // Only equality and existence terms are parsed; set-based selectors such as in and notin,
        // which Kubernetes supports, are not.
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

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String parameter : rawQuery != null ? rawQuery.split("&") : new String[0]) {
            String[] nameAndValue = parameter.split("=", 2);
            query.put(nameAndValue[0], URLDecoder.decode(nameAndValue[nameAndValue.length - 1], StandardCharsets.UTF_8));
        }
        return query;
    }

    private V1Service body(HttpExchange exchange) throws IOException {
        return json.deserialize(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), V1Service.class);
    }

    private void fail(HttpExchange exchange, int code, String reason) throws IOException {
        respond(exchange, code, new V1Status().apiVersion("v1").kind("Status").status("Failure").code(code).reason(reason).message(reason));
    }

    private void respond(HttpExchange exchange, int code, Object body) throws IOException {
        byte[] bytes = json.serialize(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
