/*
 * Asks a remote HTTPS service whether a newer version than the given one exists. check sends the
 * current version and Java and OS details as query parameters, reads a dot-separated version from
 * the reply and compares it with maxVersion. It returns the remote version only when that is
 * strictly newer, and null otherwise, including after logged errors.
 */
package uz.yt.eimzo.websocket.server;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HttpsURLConnection;

public class UpdateChecker {

    private static final Logger LOG = Logger.getLogger(UpdateChecker.class.getName());

    /**
     * A system property read at class load replaces the built-in address.
     */
    public static final String CHECK_URL = System.getProperty("eimzo.update.url", "https://updates.example/update/version");

    public static String check(String currentVersion, Proxy proxy) {
        if (currentVersion == null || currentVersion.trim().isEmpty()) {
            return null;
        }

        // split drops trailing empty parts, so an input of only dots gives no parts and returns
        // null.
        String[] cva = currentVersion.split("\\.");
        if (cva.length == 0) {
            return null;
        }

        try {
            String javaVersion = URLEncoder.encode(System.getProperty("java.version"), "UTF-8");
            String osName = URLEncoder.encode(System.getProperty("os.name"), "UTF-8");
            String osVersion = URLEncoder.encode(System.getProperty("os.version"), "UTF-8");
            String osArch = URLEncoder.encode(System.getProperty("os.arch"), "UTF-8");
            
            URL url = new URL(CHECK_URL + "?v=" + currentVersion + "&jv=" + javaVersion + "&on=" + osName + "&ov=" + osVersion + "&oa=" + osArch);
            HttpsURLConnection con = null;
            if (proxy != null) {
                con = (HttpsURLConnection) url.openConnection(proxy);
            } else {
                con = (HttpsURLConnection) url.openConnection();
            }

            // Both limits are 30 000 ms, so a stalled server ends the call instead of hanging it.
            con.setConnectTimeout((int) TimeUnit.SECONDS.toMillis(30));
            con.setReadTimeout((int) TimeUnit.SECONDS.toMillis(30));

            con.setRequestMethod("GET");
            if (con.getResponseCode() != HttpsURLConnection.HTTP_OK) {
                return null;
            }
            String[] uva = null;

            // Stops at the first non-blank line with one to four dot-separated parts; if none
            // matches, uva keeps the last non-blank line's parts, or stays null for an empty body.
            try (BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream()));) {
                String text = "";
                while((text = br.readLine())!= null) {
                    String ttext = text.trim();
                    if (!ttext.isEmpty()) {
                        uva = ttext.split("\\.");
                        if (uva.length > 0 && uva.length <= 4) {
                            break;
                        }
                    }
                }
            } finally {
                con.disconnect();
            }

            if (uva == null || uva.length == 0) {
                return null;
            }

            // The identity test works because maxVersion returns one of its own arrays: with
            // current 3.1, a reply of 3.2 or 3.1.1 returns uva, while 3.1 or 3.0 returns cva and
            // so null.
            String[] mv = maxVersion(uva, cva);

            if (mv != uva) {
                return null;
            }

            return String.join(".", mv);
        } catch (Throwable t) {
            LOG.log(Level.WARNING, t.getMessage());
        }
        return null;
    }

    /**
     * Compares numeric parts left to right and returns the array with the first larger part; with
     * an equal common prefix the longer array wins, and an exact tie returns v2.
     */
    public static String[] maxVersion(String[] v1, String[] v2) {
        for (int i = 0; i < Math.min(v1.length, v2.length); i++) {
            int uv = Integer.parseInt(v1[i]);
            int cv = Integer.parseInt(v2[i]);
            if (uv > cv) return v1;
            if (cv > uv) return v2;
        }
        if (v1.length > v2.length) return v1;
        return v2;
    }
}
