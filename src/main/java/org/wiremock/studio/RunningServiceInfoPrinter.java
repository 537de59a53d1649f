/*
 * Renders the running mock APIs as plain text. Each line gives one service's name, id, HTTP port
 * and HTTPS port, and a fixed message is returned when the list is empty.
 */
package org.wiremock.studio;

import java.util.List;

public class RunningServiceInfoPrinter {

    public static String printRunningServices(List<RunningService> runningServices) {
        if (runningServices.isEmpty()) {
            return "No mock APIs running\n";
        }

        StringBuilder text = new StringBuilder();
        for (RunningService service : runningServices) {
            // %n ends each line with the platform line separator, while the empty-case message
            // uses \n.
            text.append(String.format("%s (id %s): HTTP port %d, HTTPS port %d%n",
                    service.getName(), service.getId(), service.getPort(), service.getHttpsPort()));
        }
        return text.toString();
    }
}
