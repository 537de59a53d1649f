/*
 * Servlet filter that forwards requests under /mock-apis/{id}/ to the matching running mock API on
 * localhost and copies the response back. Paths outside that prefix go straight down the filter
 * chain. The id segment selects the service through ServiceControl. The rest of the path and the
 * query string are appended to the service's HTTP port. The method, body and headers other than
 * the skipped ones are carried across, and the status, headers and body come back the same way.
 */
package org.wiremock.studio.api.proxy;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Collections;
import java.util.Set;

import org.wiremock.studio.RunningService;
import org.wiremock.studio.ServiceControl;
import org.wiremock.studio.system.Id;
import org.wiremock.studio.system.NotFoundException;

import wiremock.javax.servlet.Filter;
import wiremock.javax.servlet.FilterChain;
import wiremock.javax.servlet.FilterConfig;
import wiremock.javax.servlet.ServletException;
import wiremock.javax.servlet.ServletRequest;
import wiremock.javax.servlet.ServletResponse;
import wiremock.javax.servlet.http.HttpServletRequest;
import wiremock.javax.servlet.http.HttpServletResponse;

public class MockApiProxyFilterAdapter implements Filter {

    private static final String PROXY_PATH_PREFIX = "/mock-apis/";
    /**
     * Java's HttpClient refuses to set connection, content-length, expect, host and upgrade itself
     * and throws IllegalArgumentException. Because the body is copied whole, these framing headers
     * are dropped in both directions. Names are compared in lower case.
     */
    private static final Set<String> UNFORWARDED_HEADERS = Set.of(
            "connection", "content-length", "expect", "host", "upgrade", "transfer-encoding"
    );

    private final ServiceControl serviceControl;
    /**
     * Pinned to HTTP/1.1 so forwarded requests are plain HTTP/1.1, with no HTTP/2 upgrade attempt.
     */
    private final HttpClient httpClient = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

    public MockApiProxyFilterAdapter(ServiceControl serviceControl) {
        this.serviceControl = serviceControl;
    }

    @Override
    public void init(FilterConfig filterConfig) {
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        HttpServletRequest httpRequest = (HttpServletRequest) request;
        HttpServletResponse httpResponse = (HttpServletResponse) response;
        String path = httpRequest.getRequestURI();
        if (!path.startsWith(PROXY_PATH_PREFIX)) {
            chain.doFilter(request, response);
            return;
        }

        // /mock-apis/abc/p/q splits into ["abc", "p/q"]. /mock-apis/abc has no second element, so
        // the forwarded path becomes "/".
        String[] idAndRest = path.substring(PROXY_PATH_PREFIX.length()).split("/", 2);
        RunningService mockApi;
        try {
            mockApi = serviceControl.getService(new Id(idAndRest[0]));
        } catch (NotFoundException e) {
            httpResponse.setStatus(HttpServletResponse.SC_NOT_FOUND);
            httpResponse.getWriter().write(e.getMessage());
            return;
        }

        try {
            // The mock API's whole response body is buffered in memory before anything is written
            // back.
            HttpResponse<byte[]> mockApiResponse = httpClient.send(
                    toMockApiRequest(httpRequest, mockApi, idAndRest.length > 1 ? idAndRest[1] : ""),
                    HttpResponse.BodyHandlers.ofByteArray()
            );
            // The status is set before the body is written, since writing the body can commit the
            // response.
            httpResponse.setStatus(mockApiResponse.statusCode());
            // Each value of a repeated header is added separately, so multi-valued headers keep
            // every value.
            mockApiResponse.headers().map().forEach((name, values) -> {
                if (!UNFORWARDED_HEADERS.contains(name.toLowerCase())) {
                    values.forEach(value -> httpResponse.addHeader(name, value));
                }
            });
            httpResponse.getOutputStream().write(mockApiResponse.body());
        } catch (InterruptedException e) {
            // Interruption is wrapped in ServletException. An IOException, for example from a mock
            // API that no longer listens, propagates as declared.
            throw new ServletException(e);
        }
    }

    private HttpRequest toMockApiRequest(HttpServletRequest request, RunningService mockApi, String rest)
            throws IOException {
        String query = request.getQueryString() != null ? "?" + request.getQueryString() : "";
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create("http://localhost:" + mockApi.getPort() + "/" + rest + query))
                .method(request.getMethod(), HttpRequest.BodyPublishers.ofByteArray(request.getInputStream().readAllBytes()));
        for (String name : Collections.list(request.getHeaderNames())) {
            if (!UNFORWARDED_HEADERS.contains(name.toLowerCase())) {
                Collections.list(request.getHeaders(name)).forEach(value -> builder.header(name, value));
            }
        }
        return builder.build();
    }

    @Override
    public void destroy() {
    }
}
