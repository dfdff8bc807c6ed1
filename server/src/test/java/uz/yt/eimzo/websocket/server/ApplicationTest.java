/*
 * Tests the running application end to end. main is called once before all tests, and each test
 * sends JSON calls to the real server through the JDK WebSocket client and parses the JSON
 * replies. Tests share the static ASK_PERMISSION_MODE flag, so each test that changes it sets it
 * back to false. The menu test needs a display without system tray support.
 */
package uz.yt.eimzo.websocket.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.CheckboxMenuItem;
import java.awt.Window;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import uz.yt.eimzo.kernel.gui.PermissionDialog;

class ApplicationTest {

    /**
     * A pfx plugin call with no arguments; the tests use it to see whether an origin is allowed.
     */
    private static final String LIST_DISKS = "{\"plugin\":\"pfx\",\"name\":\"list_disks\",\"arguments\":[]}";

    @BeforeAll
    static void start() throws Exception {
        Application.main(new String[0]);
    }

    /** Sends one call over a real WebSocket connection, as a page of the given origin does. */
    private static CompletableFuture<String> send(String origin, String message) throws Exception {
        final CompletableFuture<String> reply = new CompletableFuture<>();
        WebSocket.Builder builder = HttpClient.newHttpClient().newWebSocketBuilder();
        // With a null origin no Origin header is sent, and the tests expect guarded calls made
        // this way to get status -2.
        if (origin != null) {
            builder.header("Origin", origin);
        }
        WebSocket ws = builder.buildAsync(URI.create("ws://127.0.0.1:64646/service/cryptapi"), new WebSocket.Listener() {
            private final StringBuilder text = new StringBuilder();

            // The JDK client delivers frames only on demand, so fragments are collected until last
            // is true, the future completes with the first whole message, and request(1) asks for
            // the next frame.
            @Override
            public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
                text.append(data);
                if (last) {
                    reply.complete(text.toString());
                }
                webSocket.request(1);
                return null;
            }
        }).get(10, TimeUnit.SECONDS);
        ws.sendText(message, true);
        return reply;
    }

    private static JsonObject call(String origin, String message) throws Exception {
        return JsonParser.parseString(send(origin, message).get(30, TimeUnit.SECONDS)).getAsJsonObject();
    }

    @Test
    void answersVersionAndApidoc() throws Exception {
        JsonObject version = call(null, "{\"name\":\"version\"}");
        assertEquals("1", version.get("major").getAsString());
        assertEquals("0.0", version.get("minor").getAsString());
        String apidoc = send(null, "{\"name\":\"apidoc\"}").get(30, TimeUnit.SECONDS);
        // apidoc is expected to list 16 methods; the first 200 characters of the reply serve as
        // the failure message.
        assertEquals(16, JsonParser.parseString(apidoc).getAsJsonArray().size(), apidoc.substring(0, 200));
        assertTrue(apidoc.contains("\"name\": \"create_pkcs7\""));
    }

    @Test
    void refusesUnknownOriginsAndInvalidApiKeys() throws Exception {
        Application.ASK_PERMISSION_MODE = false;
        // With ask mode off, an unknown origin and a request without an origin both get status -2;
        // registering an API key that does not verify also gets -2 and leaves that origin refused.
        assertEquals(-2, call("https://unknown.example", LIST_DISKS).get("status").getAsInt());
        assertEquals(-2, call(null, LIST_DISKS).get("status").getAsInt());
        JsonObject apikey = call(null, "{\"name\":\"apikey\",\"arguments\":[\"unknown.example\",\"00ff\"]}");
        assertEquals(-2, apikey.get("status").getAsInt());
        assertEquals(-2, call("https://unknown.example", LIST_DISKS).get("status").getAsInt());
    }

    @Test
    void permissionDialogAllowsAnOrigin() throws Exception {
        Application.ASK_PERMISSION_MODE = true;
        // send returns before the reply, which is read only after Allow is clicked on the Swing
        // event thread.
        CompletableFuture<String> reply = send("https://allowed.example", LIST_DISKS);
        final PermissionDialog dialog = awaitDialog();
        assertEquals("https://allowed.example", dialog.lDomain.getText());
        SwingUtilities.invokeAndWait(() -> dialog.btnAllow.doClick());
        JsonObject disks = JsonParser.parseString(reply.get(30, TimeUnit.SECONDS)).getAsJsonObject();
        assertTrue(disks.get("success").getAsBoolean());
        assertNotNull(disks.getAsJsonArray("disks"));
        // remembered: asked once
        assertTrue(call("https://allowed.example", LIST_DISKS).get("success").getAsBoolean());
        Application.ASK_PERMISSION_MODE = false;
    }

    private static PermissionDialog awaitDialog() throws InterruptedException {
        // Polls the open windows every 50 ms up to 200 times, about 10 seconds, for a showing
        // PermissionDialog.
        for (int i = 0; i < 200; i++) {
            for (Window w : Window.getWindows()) {
                if (w instanceof PermissionDialog && w.isShowing()) {
                    return (PermissionDialog) w;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("the permission dialog did not open");
    }

    @Test
    void menuIsBuiltIntoTheToolFrame() throws Exception {
        assertTrue(Application.toolFrame.isShowing());
        List<String> labels = new ArrayList<>();
        CheckboxMenuItem askPermission = null;
        for (int i = 0; i < Application.popupMenu.getItemCount(); i++) {
            labels.add(Application.popupMenu.getItem(i).getLabel());
            if (Application.popupMenu.getItem(i).getLabel().startsWith("Спрашивать")) {
                askPermission = (CheckboxMenuItem) Application.popupMenu.getItem(i);
            }
        }
        // AWT labels each separator -, so the list reads header, separator, two check boxes,
        // separator, exit, with no PFX search item.
        assertEquals("[E-IMZO 1.0.0, -, Спрашивать разрешение для неизвестных сайтов, ID-карта вместо PFX, -, Выход]", labels.toString());
        // Calling the listeners directly with a SELECTED event runs the same code as a click,
        // which also saves ask.permission to the user's Preferences.
        for (ItemListener l : askPermission.getItemListeners()) {
            l.itemStateChanged(new ItemEvent(askPermission, ItemEvent.ITEM_STATE_CHANGED, askPermission, ItemEvent.SELECTED));
        }
        assertTrue(Application.ASK_PERMISSION_MODE);
        Application.ASK_PERMISSION_MODE = false;
    }
}
