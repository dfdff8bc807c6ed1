/*
 * Runs a local HTTPS update server that announces version 1.2.0 and points UpdateChecker at it
 * through the eimzo.update.url property. It makes the JVM-wide default HTTPS socket factory trust
 * the server's certificate. check returns the server's version only when it is newer than the one
 * given: 1.1.9 gives 1.2.0, while 1.2.0 and 2.0 give null.
 */
package uz.yt.eimzo.websocket.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.Test;

import uz.yt.stub.update.UpdateServer;

class UpdateCheckerTest {

    @Test
    void findsTheNewerVersionTheServerGives() throws Exception {
        UpdateServer server = new UpdateServer(0, "1.2.0");
        try {
            System.setProperty("eimzo.update.url", server.getUrl());
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(server.getTrustStore());
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(null, tmf.getTrustManagers(), null);
            HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());

            assertEquals("1.2.0", UpdateChecker.check("1.1.9", null));
            assertNull(UpdateChecker.check("1.2.0", null));
            assertNull(UpdateChecker.check("2.0", null));
        } finally {
            server.stop();
        }
    }
}
