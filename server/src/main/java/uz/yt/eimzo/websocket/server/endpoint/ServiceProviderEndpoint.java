/*
 * Serves a WebSocket endpoint that takes JSON function calls and answers with JSON text. onOpen
 * saves the handshake request in the session, and onMessage passes its headers and the message to
 * handle. handle answers version, apidoc and apikey itself and otherwise hands the message to each
 * plugin in turn. Calls that reach the plugins need an Origin whose host passed verifyDomain, or
 * one the user allowed in ask-permission mode. Verified domain keys sit in a static map shared by
 * all sessions and are kept in user preferences, which the static block re-verifies at class load.
 */
package uz.yt.eimzo.websocket.server.endpoint;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.net.URI;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.websocket.CloseReason;
import javax.websocket.EndpointConfig;
import javax.websocket.OnClose;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.server.HandshakeRequest;
import javax.websocket.server.ServerEndpoint;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.util.encoders.Hex;

import uz.yt.eimzo.kernel.gui.controller.PermissionFrameController;
import uz.yt.eimzo.kernel.spi.plugin.Plugin;
import uz.yt.eimzo.kernel.spi.plugin.exception.FunctionException;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonFailResponse;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonFunctionCall;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonRuntimeException;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonSuccessfulResponse;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonVersionResponse;
import uz.yt.eimzo.websocket.server.Application;
import uz.yt.pkix.DefaultAlgParams;

@ServerEndpoint(value = "/cryptapi", configurator = Config.class)
public class ServiceProviderEndpoint {

    private final static Logger LOG = Logger.getLogger(ServiceProviderEndpoint.class.getName());

    private final static ResourceBundle bundle = ResourceBundle.getBundle("version");
    /**
     * Drops a -SNAPSHOT suffix, so the version call reports the release number.
     */
    public final static String VERSION = bundle.getString("version").replace("-SNAPSHOT", "");

    /**
     * Maps each verified domain to the API key that passed verifyDomain. It is filled at class
     * load from stored preferences and by apikey calls, and verifiedOrigin looks hosts up in it.
     */
    public final static Map<String, String> VERIFIED_ORIGINS = new HashMap<>();

    /**
     * Caches each answer, refusals included, per full origin string, so the permission dialog
     * appears once per origin while the process runs.
     */
    private static final Map<String, Boolean> USER_ALLOWED_ORIGINS = new HashMap<>();

    /**
     * Keeps domain-to-key pairs for the current user across restarts.
     */
    private static final Preferences prefs = Preferences.userNodeForPackage(ServiceProviderEndpoint.class);

    static {
        // Re-checks each stored pair. Empty keys and keys that fail are deleted, and valid ones
        // enter VERIFIED_ORIGINS as a side effect of verifyDomain.
        try {
            for (String domain : prefs.keys()) {
                String apikey = prefs.get(domain, "");
                if (apikey == null || apikey.isEmpty()) {
                    prefs.remove(domain);
                    continue;
                }
                if (!verifyDomain(domain, apikey)) {
                    prefs.remove(domain);
                }
            }
            prefs.sync();
        } catch (Throwable e){
        }
        LOG.log(Level.INFO, "verified origins count: {0}", VERIFIED_ORIGINS.size());
    }

    @OnMessage
    public String onMessage(String message, Session session) {
        // onOpen stored this request, and its headers supply the origin that handle checks.
        HandshakeRequest request = (HandshakeRequest) session.getUserProperties().get("REQUEST");
        LOG.log(Level.INFO, "message from {0}", session.getId());
        return handle(message, request.getHeaders());
    }

    @OnOpen
    public void onOpen(Session userSession, EndpointConfig endpointConfig) {
        // Copies the handshake request from the endpoint configuration into this session, where
        // onMessage reads it under the same key.
        userSession.getUserProperties().put("REQUEST", endpointConfig.getUserProperties().get("REQUEST"));
        LOG.log(
            Level.INFO,
            "open Id: {0}, ProtocolVersion: {1}, QueryString: {2}",
            new Object[]{userSession.getId(), userSession.getProtocolVersion(), userSession.getQueryString()}
        );
    }

    @OnClose
    public void onClose(Session userSession, CloseReason reason) {
        LOG.log(
            Level.INFO,
            "onClose Id: {0}, ProtocolVersion: {1}, QueryString: {2}, CloseCode: {3}, ReasonPhrase: {4}",
            new Object[]{userSession.getId(), userSession.getProtocolVersion(), userSession.getQueryString(), reason.getCloseCode(), reason.getReasonPhrase()}
        );
    }

    public String handle(String message, Map<String, List<String>> headers) {
        Gson gson = new GsonBuilder().disableHtmlEscaping().setPrettyPrinting().create();

        JsonFunctionCall call = gson.fromJson(message, JsonFunctionCall.class);

        // The version, apidoc and apikey calls are answered before any origin check; every other
        // call needs a verified or user-allowed origin.
        if (call.getName().equals("version")) {
            // Splits at the first dot, so 4.64 gives major 4 and minor 64, and 1.2.3 gives 1 and
            // 2.3.
            int doti = VERSION.indexOf(".");
            JsonVersionResponse ver = new JsonVersionResponse(VERSION.substring(0, doti), VERSION.substring(doti + 1));
            return gson.toJson(ver);
        } else if (call.getName().equals("apidoc")) {
            Iterator<Plugin> it = Application.PLUGIN_MANAGER.getPlugins().iterator();
            List<String> apiDocs = new LinkedList<>();
            while (it.hasNext()) {
                Plugin plugin = it.next();
                String apiDoc = plugin.getApiDoc();
                if (apiDoc != null) {
                    apiDocs.add(apiDoc);
                }
            }
            // Each plugin document is inserted as raw JSON between brackets and commas; with no
            // documents the result is [].
            StringBuilder sb = new StringBuilder();
            sb.append("[");
            for (Iterator<String> its = apiDocs.iterator(); its.hasNext();) {
                String doc = its.next();
                sb.append(doc);
                if (its.hasNext()) {
                    sb.append(",");
                }
            }
            sb.append("]");
            return sb.toString();
        } else if (call.getName().equals("apikey")) {
            // Arguments are read two at a time, so a non-empty even count is needed.
            if (call.getArguments() == null || call.getArguments().length < 2 || (call.getArguments().length % 2) != 0) {
                JsonFailResponse fail = new JsonFailResponse(0, "Функция не найдена");
                return gson.toJson(fail);
            }

            // arguments are domain/apikey pairs
            for (int i = 0, k = 0; i < call.getArguments().length/2; i++, k = 2*i) { 
                // k is recomputed as 2*i after i grows, so four arguments are read as the pairs
                // 0,1 and 2,3.
                String domain = call.getArguments()[k];
                String apikey = call.getArguments()[k+1];

                // A domain already verified with this same key skips the signature check.
                if (
                    !VERIFIED_ORIGINS.containsKey(domain) ||
                    VERIFIED_ORIGINS.get(domain) == null ||
                    !VERIFIED_ORIGINS.get(domain).equals(apikey)
                ) {
                    // The first bad pair ends the call with code -2, and pairs before it stay
                    // verified and stored.
                    if (!verifyDomain(domain, apikey)) {
                        JsonFailResponse fail = new JsonFailResponse(-2, "API-key для домена " + domain + " недействителен.");
                        return gson.toJson(fail);
                    }
                    try {
                        // Storing the pair lets the static block re-verify it on the next start.
                        // If storing fails, the pair still stays verified in memory.
                        prefs.put(domain, apikey);
                        prefs.flush();
                    } catch (Throwable e) {
                    }
                }
            }
            
            JsonSuccessfulResponse response = new JsonSuccessfulResponse();
            return gson.toJson(response);
        }

        // Only the first origin value is checked and passed on to plugins.
        List<String> origins = headers.get("origin");
        if (origins == null || origins.isEmpty()) {
            JsonFailResponse fail = new JsonFailResponse(-2, "Не удалось идентифицировать домен.");
            return gson.toJson(fail);
        }
        if (!verifiedOrigin(origins.get(0)) && !userAllowed(origins.get(0))) {
            JsonFailResponse fail = new JsonFailResponse(-2, "API-key для домена недействителен.");
            return gson.toJson(fail);
        }
        // Plugins can read the caller's origin from this shared context while they process the
        // message.
        Application.CONTEXT_PROVIDER.setContextValue("origin", origins.get(0));

        // Plugins are tried in list order and the first non-null result answers. A
        // FunctionException becomes a runtime error response for that plugin.
        for (Plugin plugin : Application.PLUGIN_MANAGER.getPlugins()) {
            Object o;
            try {
                o = plugin.process(message);
            } catch (FunctionException ex) {
                o = new JsonRuntimeException(ex.getClass().getSimpleName(), ex.getMessage());
            }
            if (o != null) {
                return gson.toJson(o);
            }
        }
        JsonFailResponse fail = new JsonFailResponse(0, "Функция не найдена");
        return gson.toJson(fail);
    }
    
    private boolean verifiedOrigin(String origin) {
        try {
            if (origin.equals("file://")) origin = "null";
            URI uri = URI.create(origin);
            return VERIFIED_ORIGINS.containsKey(uri.getHost() == null ? "null" : uri.getHost());
        } catch (Throwable e) {
            return false;
        }
    }
    
    private boolean userAllowed(String origin) {
        // Outside ask-permission mode, unverified origins are refused without asking.
        if (!Application.ASK_PERMISSION_MODE) return false;
        Boolean allow = USER_ALLOWED_ORIGINS.get(origin);
        if (allow == null) {
            PermissionFrameController controller = new PermissionFrameController();
            controller.getPermission(origin);
            allow = controller.isAllowed();
        }
        // A null answer is not cached, so the user is asked again on the next message.
        if (allow != null) {
            USER_ALLOWED_ORIGINS.put(origin, allow);
            return allow;
        }
        return false;
    }

    /**
     * Checks that apikey, read as hex, is a signature made with the embedded certificate's key
     * over the digest of the domain name.
     */
    public static boolean verifyDomain(String domain, String apikey) {
        try {
            // certificate whose key verifies the API-key signatures
            X509CertificateHolder cert = new X509CertificateHolder(Hex.decode(
                "308202A030820248A003020102020456A0BE25300F060B2A865C030F01010202020205003081BF310B300906035504061302555A3114301206035504080C0B4F277A62656B6973746F6E311D301B06035504070C144162617920342C20546F73686B656E742073682E31253023060355040A0C1C59616E6769205465786E6F6C6F676979616C6172204D61726B617A693141303F060355040B0C38456C656B74726F6E20526171616D6C6920496D7A6F206B616C69746C61726E6920726F27797861746761206F6C697368206D61726B617A693111300F06035504030C085954434150495753301E170D3136303132313131313834395A170D3439303132313131313834395A3081BF310B300906035504061302555A3114301206035504080C0B4F277A62656B6973746F6E311D301B06035504070C144162617920342C20546F73686B656E742073682E31253023060355040A0C1C59616E6769205465786E6F6C6F676979616C6172204D61726B617A693141303F060355040B0C38456C656B74726F6E20526171616D6C6920496D7A6F206B616C69746C61726E6920726F27797861746761206F6C697368206D61726B617A693111300F06035504030C0859544341504957533060301906092A865C030F01010201300C060A2A865C030F01010201010343000440BD8CA7EF42E6272B40CD5D49BC19E15DAD176F4ED254EA1DC228B6BE1A37C729499786478E1D06C0CBC33351F7D233A5EF1A4B0B2A33130D27D1793AD20114BEA3243022300B0603551D0F04040302078030130603551D25040C300A06082B06010505070303300F060B2A865C030F0101020202020500034100BB066B758927779277960EBEC582DFE4B05AADBFB3E2BBC2832C162B3D2A28A43F9D69F7563036F4EA118F7A74A6228CB98C91214443E532323F25747C7F546A"));

            X509Certificate certificate = new JcaX509CertificateConverter().setProvider(Application.PROVIDER).getCertificate(cert);

            MessageDigest digest = MessageDigest.getInstance("OZDST-1106-2009-2-A", Application.PROVIDER);

            // getBytes uses the platform default charset, so that encoding decides the bytes of a
            // non-ASCII domain.
            byte[] message = domain.getBytes();
            digest.update(message, 0, message.length);

            byte[] dig = digest.digest();

            // The signature algorithm follows the key's algorithm, and the domain digest, not the
            // domain, is the data verified.
            Signature ver = Signature.getInstance(DefaultAlgParams.getDefaultSignatureAlg(certificate.getPublicKey().getAlgorithm()), Application.PROVIDER);

            ver.initVerify(certificate.getPublicKey());
            ver.update(dig);

            boolean vr = ver.verify(Hex.decode(apikey));
            if (vr) {
                // Only a key that passes is cached, and verifiedOrigin depends on that.
                VERIFIED_ORIGINS.put(domain, apikey);
            }
            return vr;
        } catch (Throwable t) {
            return false;
        }
    }
}
