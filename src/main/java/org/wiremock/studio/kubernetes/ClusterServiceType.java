/*
 * Where a cluster service comes from: a native Kubernetes service, or one created for a mock API.
 * The lower-case names are what appear in JSON.
 */
package org.wiremock.studio.kubernetes;

public enum ClusterServiceType {
    kubernetes,
    wiremock
}
