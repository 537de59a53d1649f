/*
 * Loads a service's in-memory files into a WireMock server. JSON files under mappings/ are parsed
 * as one stub or a {"mappings": [...]} list and added as stubs. Files under __files/ are written
 * through the server's files root at the same path, and other paths are ignored. The stubs are
 * then saved through the server.
 */
package org.wiremock.studio.config;

import com.github.tomakehurst.wiremock.WireMockServer;
import com.github.tomakehurst.wiremock.common.Json;
import com.github.tomakehurst.wiremock.stubbing.StubMappingCollection;

import java.nio.charset.StandardCharsets;
import java.util.Map;

public class MultiStubMappingsLoader {

    private final WireMockServer wireMockServer;

    public MultiStubMappingsLoader(WireMockServer wireMockServer) {
        this.wireMockServer = wireMockServer;
    }

    public void load(Map<String, byte[]> files) {
        files.forEach((path, contents) -> {
            if (path.startsWith("mappings/") && path.endsWith(".json")) {
                String json = new String(contents, StandardCharsets.UTF_8);
                Json.read(json, StubMappingCollection.class)
                        .getMappingOrMappings()
                        .forEach(wireMockServer::addStubMapping);
            } else if (path.startsWith("__files/")) {
                wireMockServer.getOptions().filesRoot().writeBinaryFile(path, contents);
            }
        });
        wireMockServer.saveMappings();
    }
}
