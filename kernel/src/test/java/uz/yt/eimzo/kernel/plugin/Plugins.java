/*
 * Builds one instance of each of the 17 kernel plugins, wires every one to a shared crypto
 * provider, session manager and context, and registers it with a plugin manager. Tests then call
 * plugin methods by name through call, which offers the same JSON to each plugin and returns the
 * first answer. Each Plugins instance has its own sessions, so a key id made in one instance is
 * looked up only in that instance's session manager. newDisk gives a fresh folder that is removed
 * when the JVM exits.
 */
package uz.yt.eimzo.kernel.plugin;

import java.io.File;
import java.security.Provider;
import java.util.UUID;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import uz.yt.eimzo.kernel.ContextProvider;
import uz.yt.eimzo.kernel.plugin.certkey.CertKeyPlugin;
import uz.yt.eimzo.kernel.plugin.cipher.CipherPlugin;
import uz.yt.eimzo.kernel.plugin.crl.CrlPlugin;
import uz.yt.eimzo.kernel.plugin.fileio.FileIOPlugin;
import uz.yt.eimzo.kernel.plugin.ftjc.FTJCPlugin;
import uz.yt.eimzo.kernel.plugin.idcard.IDCardPlugin;
import uz.yt.eimzo.kernel.plugin.pfx.PfxPlugin;
import uz.yt.eimzo.kernel.plugin.pkcs10.Pkcs10Plugin;
import uz.yt.eimzo.kernel.plugin.pkcs7.Pkcs7Plugin;
import uz.yt.eimzo.kernel.plugin.pki.PkiPlugin;
import uz.yt.eimzo.kernel.plugin.randseed.RandSeedPlugin;
import uz.yt.eimzo.kernel.plugin.truststore.TrustStorePlugin;
import uz.yt.eimzo.kernel.plugin.truststore.jks.TrustStoreJksPlugin;
import uz.yt.eimzo.kernel.plugin.tsaclient.TsaClientPlugin;
import uz.yt.eimzo.kernel.plugin.tunnel.TunnelPlugin;
import uz.yt.eimzo.kernel.plugin.x509.X509Plugin;
import uz.yt.eimzo.kernel.plugin.ytks.YtksPlugin;
import uz.yt.eimzo.kernel.spi.plugin.Plugin;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonResponse;
import uz.yt.eimzo.kernel.spi.plugin.manager.PluginManager;
import uz.yt.eimzo.kernel.spi.plugin.manager.SessionManager;
import uz.yt.pkix.jcajce.provider.YTProvider;

/**
 * Test helper: the 17 plugins joined as the program joins them, called with JSON as the endpoint calls them.
 */
public class Plugins {

    /**
     * Installed once when the class loads and shared by all instances; tests also pass it to their
     * own JCA and Bouncy Castle calls.
     */
    public static final Provider PROVIDER = YTProvider.install();

    public final SessionManager sessions = new SessionManager();
    public final ContextProvider context = new ContextProvider();
    public final PluginManager manager = new PluginManager();

    public Plugins() {
        Plugin[] plugins = {new CertKeyPlugin(), new CipherPlugin(), new CrlPlugin(), new FileIOPlugin(), new FTJCPlugin(),
            new IDCardPlugin(), new PfxPlugin(), new Pkcs10Plugin(), new Pkcs7Plugin(), new PkiPlugin(), new RandSeedPlugin(),
            new TrustStorePlugin(), new TrustStoreJksPlugin(), new TsaClientPlugin(), new TunnelPlugin(), new X509Plugin(),
            new YtksPlugin()};
        // Every plugin gets the same provider, session manager and context before registration, so
        // a session id made by one plugin is looked up in the same manager by the others.
        for (Plugin plugin : plugins) {
            plugin.setProvider(PROVIDER);
            plugin.setSessionManager(sessions);
            plugin.setContextProvider(context);
            manager.register(plugin);
        }
    }

    /** Calls plugin.name(args) as a web page does; every argument is sent, optional ones as "". */
    public JsonObject call(String plugin, String name, String... args) throws Exception {
        JsonObject call = new JsonObject();
        call.addProperty("plugin", plugin);
        call.addProperty("name", name);
        // Arguments go as a JSON array of strings; for example call("x509", "verify_certificate",
        // a, b) sends {"plugin":"x509","name":"verify_certificate","arguments":[a,b]}.
        call.add("arguments", new Gson().toJsonTree(args));
        // Plugins are tried in the order the manager returns them; the first non-null response
        // wins, and null means that no plugin answered the call.
        for (Plugin p : manager.getPlugins()) {
            JsonResponse response = p.process(call.toString());
            if (response != null) {
                return new Gson().toJsonTree(response).getAsJsonObject();
            }
        }
        return null;
    }

    /** A new folder that the program lists as a disk (a folder under /media on Linux), with its trailing separator. */
    public static String newDisk() {
        // Eight characters of a random UUID keep the disks of different test classes apart.
        File disk = new File("/media", "eimzo-test-" + UUID.randomUUID().toString().substring(0, 8));
        disk.mkdirs();
        // The folder outlives the tests and is deleted recursively only at JVM shutdown.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> delete(disk)));
        return disk.getAbsolutePath() + File.separator;
    }

    private static void delete(File file) {
        // listFiles returns null for a plain file, which ends the recursion; children are deleted
        // first because File.delete fails on a non-empty folder.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
