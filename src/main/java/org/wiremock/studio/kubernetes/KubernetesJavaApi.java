/*
 * Implements the service operations on the Kubernetes client's CoreV1Api. It passes null for every
 * optional argument it does not expose and turns ApiException into an unchecked failure. Reading
 * differs: a 404 becomes an empty Optional, so callers can check whether a service exists.
 */
package org.wiremock.studio.kubernetes;

import com.github.tomakehurst.wiremock.common.Exceptions;

import io.kubernetes.client.openapi.ApiException;
import io.kubernetes.client.openapi.apis.CoreV1Api;
import io.kubernetes.client.openapi.models.V1Service;
import io.kubernetes.client.openapi.models.V1ServiceList;

import java.util.Optional;

public class KubernetesJavaApi implements KubernetesApi {

    private final CoreV1Api coreV1Api;

    public KubernetesJavaApi(CoreV1Api coreV1Api) {
        this.coreV1Api = coreV1Api;
    }

    @Override
    public V1ServiceList listNamespacedService(String namespace, String fieldSelector, String labelSelector, Integer limit) {
        // The field selector, label selector and limit go into their positional slots; every other
        // optional argument is null.
        return Exceptions.uncheck(() -> coreV1Api.listNamespacedService(
                namespace, null, null, null, fieldSelector, labelSelector, limit, null, null, null, null
        ), V1ServiceList.class);
    }

    @Override
    public Optional<V1Service> readService(String name, String namespace) {
        try {
            return Optional.of(coreV1Api.readNamespacedService(name, namespace, null));
        } catch (ApiException e) {
            // Only 404 means the service is absent. Any other API error, such as a 403,
            // propagates.
            if (e.getCode() == 404) {
                return Optional.empty();
            }
            // Rethrows the checked ApiException without declaring it; the return statement is
            // there only so the method type-checks, because the call never returns normally.
            return Exceptions.throwUnchecked(e, null);
        }
    }

    @Override
    public V1Service replaceService(String name, String namespace, V1Service service) {
        // A replace sends the whole object, so callers normally pass a service they have just
        // read, carrying its current resourceVersion.
        return Exceptions.uncheck(() -> coreV1Api.replaceNamespacedService(
                name, namespace, service, null, null, null, null
        ), V1Service.class);
    }

    @Override
    public V1Service createService(String namespace, V1Service service) {
        return Exceptions.uncheck(() -> coreV1Api.createNamespacedService(
                namespace, service, null, null, null, null
        ), V1Service.class);
    }
}
