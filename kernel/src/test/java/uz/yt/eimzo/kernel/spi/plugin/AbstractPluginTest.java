/*
 * Exercises plugin dispatch, error reporting, argument checks, API documentation, session
 * bookkeeping and cached key passwords for plugins held by a PluginManager. The call helper builds
 * a JSON request and offers it to every registered plugin in turn. It returns the first non-null
 * response as a JsonObject, or null when every plugin declines. The tests pick plugins by position
 * in getPlugins(), following the order of registration in the constructor.
 */
package uz.yt.eimzo.kernel.spi.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.jupiter.api.Test;

import uz.yt.eimzo.kernel.gui.PasswordDialog;
import uz.yt.eimzo.kernel.gui.ShownDialog;
import uz.yt.eimzo.kernel.plugin.certkey.CertKeyPlugin;
import uz.yt.eimzo.kernel.plugin.randseed.RandSeedPlugin;
import uz.yt.eimzo.kernel.plugin.truststore.TrustStorePlugin;
import uz.yt.eimzo.kernel.spi.plugin.annotation.Func;
import uz.yt.eimzo.kernel.spi.plugin.dto.SessionData;
import uz.yt.eimzo.kernel.spi.plugin.exception.FunctionException;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonResponse;
import uz.yt.eimzo.kernel.spi.plugin.manager.PluginManager;
import uz.yt.eimzo.kernel.spi.plugin.manager.SessionManager;

class AbstractPluginTest {

    private final PluginManager plugins = new PluginManager();

    AbstractPluginTest() {
        plugins.register(new CertKeyPlugin());
        plugins.register(new TrustStorePlugin());
        plugins.register(new RandSeedPlugin());
    }

    /** Dispatches as the endpoint does: the first plugin that answers wins. */
    private JsonObject call(String plugin, String name, String... args) throws Exception {
        JsonObject call = new JsonObject();
        // When plugin is null the field is left out entirely, which lets the test check that a
        // request without a plugin name is still dispatched.
        if (plugin != null) {
            call.addProperty("plugin", plugin);
        }
        call.addProperty("name", name);
        // The varargs become a JSON array, so calling with no arguments sends an empty array.
        call.add("arguments", new Gson().toJsonTree(args));
        for (Plugin p : plugins.getPlugins()) {
            // The raw JSON text is passed to the plugin, the same form the endpoint would receive.
            JsonResponse response = p.process(call.toString());
            if (response != null) {
                return new Gson().toJsonTree(response).getAsJsonObject();
            }
        }
        return null;
    }

    @Test
    void dispatchesByPluginFunctionAndArgumentCount() throws Exception {
        // With four arguments, load_key reaches CertKeyPlugin, and the test expects status -100.
        assertEquals(-100, call("certkey", "load_key", "/media/d/", "", "KEY", "1f").get("status").getAsInt());
        // A plugin name that no registered plugin has gives null from every plugin.
        assertNull(call("pfx", "load_key", "/media/d/", "", "KEY", "1f"));
        // The same function with three arguments is not matched, so the argument count is part of
        // dispatch.
        assertNull(call("certkey", "load_key", "/media/d/", "KEY", "1f"));
        // With no plugin field, the truststore function is still found by name alone.
        assertEquals(-101, call(null, "list_truststore", "ts").get("status").getAsInt());
        assertEquals(-2, call("randseed", "get", "nowhere").get("status").getAsInt());
        // An unknown function name is not answered by any plugin.
        assertNull(call("certkey", "no_such_function"));
    }

    /** A plugin whose functions fail. */
    static class FailingPlugin extends AbstractPlugin {
        FailingPlugin() {
            super("failing", "");
        }

        /**
         * Throws a checked FunctionException, which the test expects to propagate out of process()
         * rather than be turned into a response.
         */
        @Func(name = "declared", desc = "")
        public JsonResponse declared() throws FunctionException {
            throw new FunctionException();
        }

        /**
         * Throws an unchecked exception, which the test expects process() to turn into a response
         * carrying className and reason.
         */
        @Func(name = "broken", desc = "")
        public JsonResponse broken() {
            throw new IllegalStateException("ключ не найден");
        }
    }

    @Test
    void exceptionOfAFunctionReachesTheCaller() throws Exception {
        final Plugin failing = new FailingPlugin();
        assertThrows(FunctionException.class, () -> failing.process("{\"plugin\": \"failing\", \"name\": \"declared\"}"));
        JsonObject broken = new Gson().toJsonTree(failing.process("{\"plugin\": \"failing\", \"name\": \"broken\"}")).getAsJsonObject();
        assertEquals("IllegalStateException", broken.get("className").getAsString());
        // startsWith allows the reason to carry extra text after the message. The JSON is passed
        // as the failure message.
        assertTrue(broken.get("reason").getAsString().startsWith("ключ не найден"), broken.toString());
    }

    @Test
    void emptyRequiredArgumentFails() throws Exception {
        // A first argument made only of whitespace is treated as empty, and the response is
        // expected to report success false with status -1.
        JsonObject response = call("certkey", "load_key", " ", "", "KEY", "1f");
        assertFalse(response.get("success").getAsBoolean());
        assertEquals(-1, response.get("status").getAsInt());
    }

    @Test
    void apiDocListsFunctionsAndHidesPluginsWithoutDescription() {
        // Index 0 is CertKeyPlugin because it was registered first.
        Plugin certkey = plugins.getPlugins().get(0);
        JsonObject doc = JsonParser.parseString(certkey.getApiDoc()).getAsJsonObject();
        assertEquals("certkey", doc.get("name").getAsString());
        Set<String> names = new HashSet<>();
        for (JsonElement f : doc.getAsJsonArray("functions")) {
            names.add(f.getAsJsonObject().get("name").getAsString());
            if (f.getAsJsonObject().get("name").getAsString().equals("load_key")) {
                // The second argument of load_key is expected to be "path", with optional given as
                // the string "true" rather than a boolean.
                JsonObject path = f.getAsJsonObject().getAsJsonArray("arguments").get(1).getAsJsonObject();
                assertEquals("path", path.get("name").getAsString());
                assertEquals("true", path.get("optional").getAsString());
            }
        }
        assertTrue(names.contains("list_disks") && names.contains("load_key") && names.contains("unload_key"), names.toString());
        // Index 2 is RandSeedPlugin, whose API doc is expected to be null.
        assertNull(plugins.getPlugins().get(2).getApiDoc());
    }

    @Test
    void sessionIdsAreFreshAndIdcardIsFixed() {
        SessionManager sm = new SessionManager();
        // "idcard" resolves to a fixed type without any data having been stored under it.
        assertEquals(SessionManager.Type.IDCARD_EIMZO_KEY_STORE, sm.getSessionDataType("idcard"));
        SessionData keyPair = new SessionData();
        keyPair.put("$TYPE", SessionManager.Type.KEY_PAIR.name());
        // Storing the same object twice must give two different ids, neither of them blank nor
        // equal to "idcard".
        String a = sm.setSessionData(keyPair);
        String b = sm.setSessionData(keyPair);
        assertFalse(a.trim().isEmpty());
        assertNotEquals(a, b);
        assertNotEquals("idcard", a);
        assertSame(keyPair, sm.getSessionData(a));
        // The type of a stored session is read from its "$TYPE" entry.
        assertEquals(SessionManager.Type.KEY_PAIR, sm.getSessionDataType(b));
        sm.unsetSessionData(a);
        // Unsetting removes both the data and its type, and an id that was never issued also
        // yields null.
        assertNull(sm.getSessionData(a));
        assertNull(sm.getSessionDataType(a));
        assertNull(sm.getSessionDataType("unknown"));
    }

    @Test
    void passwordKeptInSessionExpires() throws Exception {
        // Cast so the test can call askKeyPassword.
        final AbstractPlugin plugin = (AbstractPlugin) plugins.getPlugins().get(0);
        final SessionData session = new SessionData();

        // askKeyPassword blocks until the window is answered, so it runs through ShownDialog.open,
        // and its result comes back through the Future.
        Future<String> asked = ShownDialog.open(() -> plugin.askKeyPassword("Пароль ключа", "<html>Введите пароль ключа", session));
        final PasswordDialog d = ShownDialog.await(PasswordDialog.class);
        assertEquals("Пароль ключа", d.getTitle());
        // The option to keep the password is expected to be shown when a session is passed in.
        assertTrue(d.cbSaveTemporary.isVisible());
        // The three UI actions are handed to onEdt together, so OK is clicked only after the text
        // and the checkbox are set.
        ShownDialog.onEdt(() -> {
            d.pfPassword.setText("secret");
            d.cbSaveTemporary.setSelected(true);
            d.btnOK.doClick();
        });
        assertEquals("secret", asked.get(10, TimeUnit.SECONDS));
        long expiresAt = (Long) session.get("$$PASSWORD_EXPIRES_AT");
        // The stored expiry must lie more than 359 minutes ahead of the time of this check.
        assertTrue(expiresAt > System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(359));

        // kept: no window
        assertEquals("secret", plugin.askKeyPassword("Пароль ключа", "?", session));

        // expired: the window asks again, and Cancel gives no password
        session.put("$$PASSWORD_EXPIRES_AT", System.currentTimeMillis() - 1);
        // Because the expiry was set one millisecond in the past, the cached password no longer
        // counts and the dialog opens again.
        asked = ShownDialog.open(() -> plugin.askKeyPassword("Пароль ключа", "?", session));
        final PasswordDialog d2 = ShownDialog.await(PasswordDialog.class);
        ShownDialog.onEdt(() -> d2.btnCancel.doClick());
        // Cancel is expected to make askKeyPassword return null.
        assertNull(asked.get(10, TimeUnit.SECONDS));
    }
}
