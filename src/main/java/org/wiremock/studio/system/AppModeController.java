/*
 * Reports whether the studio runs inside a Kubernetes cluster or standalone, as JSON with one
 * field, mode.
 */
package org.wiremock.studio.system;

import io.javalin.http.Context;

import java.util.Map;

public class AppModeController {

    private final boolean inCluster;

    public AppModeController(boolean inCluster) {
        this.inCluster = inCluster;
    }

    public void getAppMode(Context ctx) {
        ctx.json(Map.of("mode", inCluster ? "kubernetes" : "standalone"));
    }
}
