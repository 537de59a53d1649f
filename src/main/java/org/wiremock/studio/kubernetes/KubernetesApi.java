/*
 * Narrow view of the Kubernetes core API for services in one namespace. It can list them with
 * selectors, read one with absence returned as an empty Optional, replace one, and create one.
 */
package org.wiremock.studio.kubernetes;

import io.kubernetes.client.openapi.models.V1Service;
import io.kubernetes.client.openapi.models.V1ServiceList;

import java.util.Optional;

public interface KubernetesApi {

    V1ServiceList listNamespacedService(String namespace, String fieldSelector, String labelSelector, Integer limit);

    Optional<V1Service> readService(String name, String namespace);

    V1Service replaceService(String name, String namespace, V1Service service);

    V1Service createService(String namespace, V1Service service);
}
