/*
 * Wraps one WireMock server built from a service definition, with its own JWT signing-key settings
 * and optional preloaded stub files. The constructor wires the options and server without starting
 * anything; start prepares the file directories, starts the server, loads the files and then
 * initialises the JWT keys. stop halts the server and cleanup deletes its files root.
 */
package org.wiremock.studio;

import com.github.tomakehurst.wiremock.WireMockServer;
import com.github.tomakehurst.wiremock.common.Exceptions;
import com.github.tomakehurst.wiremock.common.FileSource;
import com.github.tomakehurst.wiremock.core.Admin;
import com.github.tomakehurst.wiremock.core.Options;

import java.io.File;
import java.nio.file.Path;
import java.util.Map;

import org.wiremock.studio.config.MultiStubMappingsLoader;
import org.wiremock.studio.config.ServiceDefinition;
import org.wiremock.studio.config.ServiceDefinitionOptions;
import org.wiremock.studio.jwt.JwtSigningKeySettings;
import org.wiremock.studio.system.Id;

import wiremock.org.apache.commons.io.FileUtils;

public class RunningService {

    private final Id id;
    private final String name;
    private final WireMockServer wireMockServer;
    private final Options options;
    private final JwtSigningKeySettings jwtSigningKeySettings;
    private final Map<String, byte[]> files;

    /**
     * Passes null files, so start skips the stub-loading step.
     */
    public RunningService(Id id, ServiceDefinition serviceDefinition, Path rootDir, int managementPort) {
        this(id, serviceDefinition, rootDir, null, managementPort);
    }

    public RunningService(Id id, ServiceDefinition serviceDefinition, Path rootDir, Map<String, byte[]> files, int managementPort) {
        // The same settings object goes into the options and is kept, so start initialises keys on
        // the server configured with it.
        final JwtSigningKeySettings jwtSigningKeySettings = new JwtSigningKeySettings();

        final ServiceDefinitionOptions options = new ServiceDefinitionOptions(
                serviceDefinition, rootDir, id, jwtSigningKeySettings, managementPort
        );

        this.id = id;
        this.name = serviceDefinition.getName();
        this.options = options;
        this.jwtSigningKeySettings = jwtSigningKeySettings;
        this.files = files;
        this.wireMockServer = new WireMockServer(options);
    }

    public void start() {
        // The root, __files and mappings directories are created so they exist before the server
        // starts.
        FileSource rootFileSource = options.filesRoot();
        rootFileSource.createIfNecessary();
        rootFileSource.child("__files").createIfNecessary();
        rootFileSource.child("mappings").createIfNecessary();

        wireMockServer.start();
        // Stub files are loaded onto the already running server.
        if (files != null) {
            new MultiStubMappingsLoader(wireMockServer).load(files);
        }

        // JWT keys are initialised last, after any stubs have been loaded.
        jwtSigningKeySettings.initialise(wireMockServer);
    }

    public void stop() {
        wireMockServer.stop();
    }

    /**
     * Recursively deletes the whole files root, rethrowing any IOException unchecked; it is meant
     * to follow stop.
     */
    public void cleanup() {
        Exceptions.uncheck(() -> FileUtils.deleteDirectory(new File(options.filesRoot().getPath())));
    }

    public Id getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * Both ports come from the live server, so they are meaningful only after start.
     */
    public int getPort() {
        return wireMockServer.port();
    }

    public int getHttpsPort() {
        return wireMockServer.httpsPort();
    }

    public Admin getAdmin() {
        return wireMockServer;
    }
}
