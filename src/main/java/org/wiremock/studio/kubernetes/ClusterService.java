/*
 * Value type for a cluster service as the management API reports it. It holds an id, name and
 * namespace, the mock API serving it if any, whether it is mocked, and whether it is a native
 * Kubernetes service or one created for a mock API. The nested Many and One wrap a list or a
 * single instance, so Jackson writes them under clusterServices or clusterService, as the tests
 * expect.
 */
package org.wiremock.studio.kubernetes;

import java.util.List;

import org.wiremock.studio.system.Id;

public class ClusterService {

    private final String id;
    private final String name;
    private final String namespace;
    private final Id mockApiId;
    private final Boolean mocked;
    private final ClusterServiceType type;

    public ClusterService(String id, String name, String namespace, Id mockApiId, Boolean mocked, ClusterServiceType type) {
        this.id = id;
        this.name = name;
        this.namespace = namespace;
        this.mockApiId = mockApiId;
        this.mocked = mocked;
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getNamespace() {
        return namespace;
    }

    public Id getMockApiId() {
        return mockApiId;
    }

    /**
     * Unboxes the Boolean field, so a ClusterService built with a null mocked value throws
     * NullPointerException here.
     */
    public boolean isMocked() {
        return mocked;
    }

    public ClusterServiceType getType() {
        return type;
    }

    public static class Many {

        private final List<ClusterService> clusterServices;

        public Many(List<ClusterService> clusterServices) {
            this.clusterServices = clusterServices;
        }

        public List<ClusterService> getClusterServices() {
            return clusterServices;
        }
    }

    public static class One {

        private final ClusterService clusterService;

        public One(ClusterService clusterService) {
            this.clusterService = clusterService;
        }

        public ClusterService getClusterService() {
            return clusterService;
        }
    }
}
