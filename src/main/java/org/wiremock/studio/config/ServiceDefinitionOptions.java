/*
 * WireMock configuration for one mock API: free HTTP and HTTPS ports chosen at start, files under
 * the service's id folder below the root directory, and response templating applied only to stubs
 * that ask for it.
 */
package org.wiremock.studio.config;

import com.github.tomakehurst.wiremock.core.WireMockConfiguration;
import com.github.tomakehurst.wiremock.extension.responsetemplating.ResponseTemplateTransformer;

import java.nio.file.Path;

import org.wiremock.studio.jwt.JwtSigningKeySettings;
import org.wiremock.studio.system.Id;

public class ServiceDefinitionOptions extends WireMockConfiguration {

    public ServiceDefinitionOptions(
            ServiceDefinition serviceDefinition,
            Path rootDir,
            Id id,
            JwtSigningKeySettings jwtSigningKeySettings,
            int managementPort
    ) {
        dynamicPort();
        dynamicHttpsPort();
        // For root mock-apis and id abc this is mock-apis/abc, the same folder in which
        // ServiceControl writes service.json.
        usingFilesUnderDirectory(rootDir.resolve(id.toString()).toString());
        extensions(new ResponseTemplateTransformer(false));
    }
}
