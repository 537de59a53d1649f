/*
 * End-to-end tests of ManagementServer over real HTTP. They cover the UI page and app mode, the
 * mock API lifecycle, validation errors, zip upload and reload, and the /mock-apis proxy. Each
 * test loads a fresh ServiceControl from a temporary root directory and starts the server on port
 * 0, so a free port is used; teardown stops the server. Helpers send raw requests, build zips and
 * multipart bodies in memory, and pull mockApi objects out of JSON responses.
 */
package org.wiremock.studio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.tomakehurst.wiremock.common.Json;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ManagementServerTest {

    /**
     * One client is shared by all tests. The static send helper below is also used by
     * KubernetesServicesControllerTest.
     */
    private static final HttpClient CLIENT = HttpClient.newHttpClient();
    @TempDir
    Path rootDir;
    private ManagementServer server;

    @BeforeEach
    void start() {
        ServiceControl serviceControl = new ServiceControl(rootDir, 0);
        // Loads from the empty temporary directory, so each test starts with no mock APIs.
        serviceControl.reloadServices();
        server = new ManagementServer(serviceControl, 0);
        server.start();
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    @Test
    void servesThePageAndTheAppMode() throws Exception {
        assertTrue(call("GET", "/", null).body().contains("/api/v1/mock-apis"));
        // Without a Kubernetes controller the server reports standalone mode.
        assertEquals("{\"mode\":\"standalone\"}", call("GET", "/private/app-mode", null).body());
    }

    @Test
    void createsListsShowsAndRemovesMockApis() throws Exception {
        // The hello-world template preloads a stub, which the request to /hello below relies on.
        HttpResponse<String> created = call("POST", "/api/v1/mock-apis", "{\"mockApi\":{\"name\":\"orders\",\"template\":\"hello-world\"}}");
        assertEquals(201, created.statusCode());
        assertTrue(call("GET", "/api/v1/mock-api-templates", null).body().contains("\"health-check\""));
        Map<String, Object> mockApi = mockApi(created);
        String id = (String) mockApi.get("id");
        int port = (Integer) mockApi.get("port");
        // Calls the mock API directly on its own port, bypassing the proxy.
        assertEquals("Hello, world!", send(port, "GET", "/hello", null).body());
        assertTrue(send(port, "GET", "/__admin/settings", null).body().contains("extended"));
        assertEquals(mockApi, mockApi(call("GET", "/api/v1/mock-apis/" + id, null)));
        assertTrue(call("GET", "/api/v1/mock-apis", null).body().contains(id));
        // The status page lines follow RunningServiceInfoPrinter's format: name, id, then the HTTP
        // port.
        assertTrue(call("GET", "/status", null).body().contains("orders (id " + id + "): HTTP port " + port));

        // Removal answers 204. Afterwards the port refuses connections and the service folder no
        // longer exists.
        assertEquals(204, call("DELETE", "/api/v1/mock-apis/" + id, null).statusCode());
        assertThrows(ConnectException.class, () -> send(port, "GET", "/hello", null));
        assertFalse(Files.exists(rootDir.resolve(id)));
        assertTrue(call("GET", "/status", null).body().startsWith("No mock APIs"));
    }

    @Test
    void refusesBadMockApiRequests() throws Exception {
        // A whitespace-only name is rejected with 422, and the error body names the /mockApi/name
        // pointer.
        HttpResponse<String> blankName = call("POST", "/api/v1/mock-apis", "{\"mockApi\":{\"name\":\" \"}}");
        assertEquals(422, blankName.statusCode());
        assertTrue(blankName.body().contains("/mockApi/name"));
        // An unknown template id also gives 422, while unknown ids on GET and DELETE give 404.
        assertEquals(422, call("POST", "/api/v1/mock-apis", "{\"mockApi\":{\"name\":\"a\",\"template\":\"none\"}}").statusCode());
        assertEquals(404, call("GET", "/api/v1/mock-apis/unknown", null).statusCode());
        assertEquals(404, call("DELETE", "/api/v1/mock-apis/unknown", null).statusCode());
    }

    @Test
    void uploadsAZipAndReloadsIt() throws Exception {
        // Two top-level folders become two mock APIs. orders gets one stub and a body file under
        // __files; billing gets a multi-mapping file.
        byte[] zip = zip(Map.of(
                "orders/mappings/one.json", "{\"request\":{\"url\":\"/o\"},\"response\":{\"bodyFileName\":\"o.txt\"}}",
                "orders/__files/o.txt", "from a file",
                "billing/mappings/many.json", "{\"mappings\":[{\"request\":{\"url\":\"/b\"},\"response\":{\"body\":\"B\"}}]}"
        ));
        assertEquals("Upload OK", upload(zip).body());
        Map<String, Object> uploaded = mockApiNamed("orders");
        // The reload reads the services back from disk, and the id must stay the same because the
        // folder name is the id.
        assertEquals("Reload OK", call("POST", "/reload", null).body());

        Map<String, Object> orders = mockApiNamed("orders");
        Map<String, Object> billing = mockApiNamed("billing");
        assertEquals(uploaded.get("id"), orders.get("id"));
        assertEquals("from a file", send((Integer) orders.get("port"), "GET", "/o", null).body());
        assertEquals("B", send((Integer) billing.get("port"), "GET", "/b", null).body());

        // Bytes that are not a zip are refused with 422 and a non-empty message.
        HttpResponse<String> notAZip = upload("not a zip".getBytes());
        assertEquals(422, notAZip.statusCode());
        assertFalse(notAZip.body().isEmpty());
    }

    @Test
    void proxiesToAMockApi() throws Exception {
        String id = (String) mockApi(call("POST", "/api/v1/mock-apis", "{\"mockApi\":{\"name\":\"orders\"}}")).get("id");
        // Stub that matches path /p with q=1 and answers 202 with body P and header X-Mock.
        String stub = "{\"request\":{\"urlPath\":\"/p\",\"queryParameters\":{\"q\":{\"equalTo\":\"1\"}}},\"response\":{\"status\":202,\"body\":\"P\",\"headers\":{\"X-Mock\":\"yes\"}}}";
        // The stub is created through /mock-apis/{id}/__admin, which shows the proxy forwarding a
        // POST with its body.
        assertEquals(201, call("POST", "/mock-apis/" + id + "/__admin/mappings", stub).statusCode());

        // The query string must be forwarded for the stub to match; the status, header and body
        // then come back through the filter.
        HttpResponse<String> proxied = call("GET", "/mock-apis/" + id + "/p?q=1", null);
        assertEquals(202, proxied.statusCode());
        assertEquals("yes", proxied.headers().firstValue("X-Mock").orElseThrow());
        assertEquals("P", proxied.body());
        // An unknown id in the proxy path gets a 404 from the filter itself.
        assertEquals(404, call("GET", "/mock-apis/unknown/p", null).statusCode());
    }

    private HttpResponse<String> call(String method, String path, String body) throws Exception {
        return send(server.getPort(), method, path, body);
    }

    /**
     * Static so that other test classes can reach any server. A null body sends no body at all.
     */
    static HttpResponse<String> send(int port, String method, String path, String body) throws Exception {
        HttpRequest.BodyPublisher publisher = body != null ? HttpRequest.BodyPublishers.ofString(body) : HttpRequest.BodyPublishers.noBody();
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://localhost:" + port + path)).method(method, publisher).build();
        return CLIENT.send(request, HttpResponse.BodyHandlers.ofString());
    }

    private HttpResponse<String> upload(byte[] zip) throws Exception {
        // Builds a multipart body with boundary b by hand. ISO-8859-1 maps each byte to one char
        // and back, so the zip bytes pass through the String unchanged.
        String body = "--b\r\nContent-Disposition: form-data; name=\"file\"; filename=\"s.zip\"\r\n\r\n"
                + new String(zip, StandardCharsets.ISO_8859_1) + "\r\n--b--\r\n";
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://localhost:" + server.getPort() + "/upload"))
                .header("Content-Type", "multipart/form-data; boundary=b")
                .POST(HttpRequest.BodyPublishers.ofString(body, StandardCharsets.ISO_8859_1))
                .build();
        return CLIENT.send(request, HttpResponse.BodyHandlers.ofString());
    }

    private static byte[] zip(Map<String, String> files) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the stream writes the zip's central directory, so the bytes are taken only after
        // the try block ends.
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, String> file : files.entrySet()) {
                zip.putNextEntry(new ZipEntry(file.getKey()));
                // getBytes uses the platform charset; the contents here are ASCII, so every
                // charset gives the same bytes.
                zip.write(file.getValue().getBytes());
            }
        }
        return bytes.toByteArray();
    }

    private static Map<String, Object> mockApi(HttpResponse<String> response) {
        // Unwraps the mockApi object from a response about a single mock API.
        return (Map<String, Object>) Json.read(response.body(), Map.class).get("mockApi");
    }

    private Map<String, Object> mockApiNamed(String name) throws Exception {
        List<Map<String, Object>> mockApis = (List<Map<String, Object>>) Json.read(call("GET", "/api/v1/mock-apis", null).body(), Map.class).get("mockApis");
        // Lists all mock APIs and returns the first with this name; throws NoSuchElementException
        // if there is none.
        return mockApis.stream().filter(mockApi -> name.equals(mockApi.get("name"))).findFirst().orElseThrow();
    }
}
