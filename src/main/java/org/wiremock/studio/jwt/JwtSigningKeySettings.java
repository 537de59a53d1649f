/*
 * Ensures a WireMock server's global settings carry a random HS256 signing secret under the
 * extended key jwtHs256Secret. An existing value is left untouched.
 */
package org.wiremock.studio.jwt;

import com.github.tomakehurst.wiremock.WireMockServer;
import com.github.tomakehurst.wiremock.extension.Parameters;
import com.github.tomakehurst.wiremock.global.GlobalSettings;

import java.security.SecureRandom;
import java.util.Base64;

public class JwtSigningKeySettings {

    private static final String JWT_SIGNING_KEY = "jwtHs256Secret";

    public void initialise(WireMockServer wireMockServer) {
        GlobalSettings settings = wireMockServer.getGlobalSettings().getSettings();
        // Extended settings may be null on a fresh server, so an empty Parameters stands in for
        // the key check.
        Parameters extended = settings.getExtended() != null ? settings.getExtended() : new Parameters();
        if (!extended.containsKey(JWT_SIGNING_KEY)) {
            // 32 random bytes, which Base64 encodes to a 44-character string.
            byte[] secret = new byte[32];
            new SecureRandom().nextBytes(secret);
            // Copies the current extended parameters so that other extended settings are kept when
            // the key is added.
            Parameters withKey = Parameters.from(extended);
            withKey.put(JWT_SIGNING_KEY, Base64.getEncoder().encodeToString(secret));
            wireMockServer.updateGlobalSettings(settings.copy().extended(withKey).build());
        }
    }
}
