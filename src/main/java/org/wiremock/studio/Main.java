/*
 * Starts the studio: parses the command-line flags, loads the saved mock APIs from the root
 * directory, then starts the management server.
 */
package org.wiremock.studio;

import java.nio.file.Path;

public class Main {

    public static void main(String[] args) {
        int port = 9000;
        String rootDir = "mock-apis";
        // Flags are read in flag/value pairs; an unknown flag is skipped, and so is a trailing
        // flag with no value.
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("--port")) {
                port = Integer.parseInt(args[i + 1]);
            } else if (args[i].equals("--root-dir")) {
                rootDir = args[i + 1];
            }
        }

        ServiceControl serviceControl = new ServiceControl(Path.of(rootDir), port);
        serviceControl.reloadServices();
        new ManagementServer(serviceControl, port).start();
    }
}
