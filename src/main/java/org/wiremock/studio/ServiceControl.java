/*
 * Owns the set of running mock APIs and their folders under the root directory. Each service has a
 * folder named by its id, holding a service.json definition. reloadServices rebuilds the in-memory
 * map from those folders. createService and loadServicesFromZip write new folders and start
 * services from template or uploaded files. Every public method is synchronized on the instance,
 * so the map only changes under that lock. Removal calls stop and then cleanup before the entry is
 * dropped from the map.
 */
package org.wiremock.studio;

import com.github.tomakehurst.wiremock.common.Errors;
import com.github.tomakehurst.wiremock.common.Exceptions;
import com.github.tomakehurst.wiremock.common.InvalidInputException;
import com.github.tomakehurst.wiremock.common.Json;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.wiremock.studio.api.MockApiTemplatesController;
import org.wiremock.studio.api.NewMockApiRequest;
import org.wiremock.studio.config.ServiceDefinition;
import org.wiremock.studio.system.Id;
import org.wiremock.studio.system.InvalidRequestBodyException;
import org.wiremock.studio.system.NotFoundException;

public class ServiceControl {

    /**
     * Marker file: on reload, only subfolders that contain it are treated as services. It holds
     * the JSON form of the ServiceDefinition.
     */
    private static final String SERVICE_FILE = "service.json";

    private final Path rootDir;
    private final int managementPort;
    /**
     * Keyed by service id. LinkedHashMap keeps the start order, so listings show services in the
     * order they were started.
     */
    private final Map<Id, RunningService> runningServices = new LinkedHashMap<>();

    public ServiceControl(Path rootDir, int managementPort) {
        this.rootDir = rootDir;
        this.managementPort = managementPort;
    }

    public synchronized List<RunningService> getRunningServices() {
        // Returns a copy, so callers can iterate without holding the lock while other threads add
        // or remove services.
        return new ArrayList<>(runningServices.values());
    }

    /**
     * Throws NotFoundException instead of returning null; controllers and the proxy filter turn
     * that into a 404.
     */
    public synchronized RunningService getService(Id id) {
        RunningService service = runningServices.get(id);
        if (service == null) {
            throw new NotFoundException("No mock API with id " + id);
        }
        return service;
    }

    public synchronized RunningService createService(NewMockApiRequest request) {
        // Without a template, files stays null and the service starts with no preloaded stubs. An
        // unknown template id throws here, before any folder is created.
        Map<String, byte[]> files = request.getTemplate() != null ? templateFiles(request.getTemplate()) : null;
        return startNewService(request.getName(), files);
    }

    public synchronized void removeService(Id id) {
        // Looks the service up first, so an unknown id fails with NotFoundException before
        // anything is stopped.
        RunningService service = getService(id);
        service.stop();
        service.cleanup();
        runningServices.remove(id);
    }

    /**
     * Replaces every running service with the zip's contents. The zip is parsed before anything is
     * removed, so an empty or unreadable upload leaves the current services running.
     */
    public synchronized void loadServicesFromZip(byte[] zipContents) {
        Map<String, Map<String, byte[]>> filesByService = readZip(zipContents);
        if (filesByService.isEmpty()) {
            throw new InvalidRequestBodyException("The upload must be a zip file with one folder per mock API");
        }
        // Iterates over a copy of the keys because removeService modifies the map during the loop.
        new ArrayList<>(runningServices.keySet()).forEach(this::removeService);
        // Each top-level zip folder name becomes a service name, and each service gets a fresh
        // random id.
        filesByService.forEach(this::startNewService);
    }

    /**
     * Stops every service and starts them again from disk. Ids survive the reload because each
     * folder name is read back as the Id.
     */
    public synchronized void reloadServices() {
        runningServices.values().forEach(RunningService::stop);
        runningServices.clear();
        // listFiles returns null when rootDir is missing or unreadable; the loop below treats that
        // case as no services.
        File[] serviceDirs = rootDir.toFile().listFiles(dir -> new File(dir, SERVICE_FILE).isFile());
        for (File serviceDir : serviceDirs != null ? serviceDirs : new File[0]) {
            String json = Exceptions.uncheck(() -> Files.readString(serviceDir.toPath().resolve(SERVICE_FILE)), String.class);
            start(new RunningService(new Id(serviceDir.getName()), Json.read(json, ServiceDefinition.class), rootDir, managementPort));
        }
    }

    /**
     * Writes the folder and its service.json before starting, so a later reloadServices finds the
     * service. If the write fails, the exception is rethrown unchecked and nothing is started or
     * registered.
     */
    private RunningService startNewService(String name, Map<String, byte[]> files) {
        Id id = Id.random();
        ServiceDefinition serviceDefinition = new ServiceDefinition(name);
        Path serviceDir = rootDir.resolve(id.toString());
        Exceptions.uncheck(() -> {
            Files.createDirectories(serviceDir);
            Files.writeString(serviceDir.resolve(SERVICE_FILE), Json.write(serviceDefinition));
        });
        return start(new RunningService(id, serviceDefinition, rootDir, files, managementPort));
    }

    /**
     * The service is registered only after start returns, so a service whose start throws never
     * enters the map.
     */
    private RunningService start(RunningService service) {
        service.start();
        runningServices.put(service.getId(), service);
        return service;
    }

    /**
     * Finds a bundled template by id and turns its mappings into one in-memory file,
     * mappings/template.json, in the {"mappings": [...]} multi-stub shape. An unknown id raises a
     * validation error pointing at /mockApi/template.
     */
    private static Map<String, byte[]> templateFiles(String templateId) {
        Map<String, Object> template = MockApiTemplatesController.loadTemplates().stream()
                .filter(candidate -> templateId.equals(candidate.get("id")))
                .findFirst()
                .orElseThrow(() -> new InvalidInputException(
                        Errors.validation("/mockApi/template", "No mock API template with id " + templateId)));
        return Map.of("mappings/template.json", Json.toByteArray(Map.of("mappings", template.get("mappings"))));
    }

    /**
     * Groups zip entries by their first path segment; for example, orders/mappings/one.json is
     * stored under folder orders as mappings/one.json. Top-level entries with no slash are
     * skipped. A directory entry such as orders/ still creates its folder's map, so an empty
     * folder yields a service with no files.
     */
    private static Map<String, Map<String, byte[]>> readZip(byte[] zipContents) {
        Map<String, Map<String, byte[]>> filesByService = new LinkedHashMap<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(zipContents))) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                String[] folderAndPath = entry.getName().split("/", 2);
                if (folderAndPath.length == 2) {
                    Map<String, byte[]> files = filesByService.computeIfAbsent(folderAndPath[0], folder -> new LinkedHashMap<>());
                    if (!entry.isDirectory()) {
                        files.put(folderAndPath[1], zip.readAllBytes());
                    }
                }
            }
        } catch (IOException e) {
            // Read failures become InvalidRequestBodyException, so the upload is refused as a bad
            // request body rather than as a server error.
            throw new InvalidRequestBodyException("The upload is not a readable zip file: " + e.getMessage());
        }
        return filesByService;
    }
}
