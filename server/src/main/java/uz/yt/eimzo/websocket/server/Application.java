/*
 * Runs the desktop signing service. It installs the crypto provider, restores two user settings
 * from Preferences and registers the kernel plugins with shared collaborators. It then starts a
 * Jetty WebSocket server on the loopback address, builds a tray or window menu unless headless,
 * and starts a background update check. The static flags ASK_PERMISSION_MODE and
 * AbstractPlugin.FORCE_ID_CARD_INSTEAD_PFX are read at startup and saved to Preferences whenever
 * their menu check boxes change. main returns once setup is done; the Exit menu item stops the
 * server and ends the JVM.
 */
package uz.yt.eimzo.websocket.server;

import java.awt.CheckboxMenuItem;
import java.awt.GraphicsEnvironment;
import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.security.Provider;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.servlet.ServletContext;
import javax.websocket.DeploymentException;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.websocket.jsr356.server.ServerContainer;
import org.eclipse.jetty.websocket.jsr356.server.deploy.WebSocketServerContainerInitializer;

import uz.yt.eimzo.kernel.ContextProvider;
import uz.yt.eimzo.kernel.gui.controller.Notifier;
import uz.yt.eimzo.kernel.gui.controller.NotifyType;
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
import uz.yt.eimzo.kernel.spi.plugin.AbstractPlugin;
import uz.yt.eimzo.kernel.spi.plugin.Plugin;
import uz.yt.eimzo.kernel.spi.plugin.manager.PluginManager;
import uz.yt.eimzo.kernel.spi.plugin.manager.SessionManager;
import uz.yt.eimzo.kernel.utils.CommonUtils;
import uz.yt.eimzo.websocket.server.endpoint.ServiceProviderEndpoint;
import uz.yt.eimzo.websocket.server.gui.ToolFrame;
import uz.yt.eimzo.websocket.server.menu.ActionItem;
import uz.yt.eimzo.websocket.server.menu.CheckBoxItem;
import uz.yt.eimzo.websocket.server.menu.Item;
import uz.yt.eimzo.websocket.server.menu.NullItem;
import uz.yt.eimzo.websocket.server.menu.Popup;
import uz.yt.eimzo.websocket.server.menu.Separator;
import uz.yt.eimzo.websocket.server.menu.SubMenu;
import uz.yt.eimzo.websocket.server.menu.ext.SearchPFXInDisksItem;
import uz.yt.eimzo.websocket.server.menu.ext.SearchPFXInFolder;
import uz.yt.pkix.jcajce.provider.YTProvider;

public class Application {

    private static final Logger LOG = Logger.getLogger(Application.class.getName());

    public static final String HOST = "127.0.0.1";
    public static final int PORT = 64646;

    /**
     * One registry and one context provider, shared by every plugin registered in main.
     */
    public static final PluginManager PLUGIN_MANAGER = new PluginManager();
    public static final ContextProvider CONTEXT_PROVIDER = new ContextProvider();
    public static Provider PROVIDER;
    /**
     * Volatile because main and the menu listener on the AWT event thread both write it while
     * other threads may read it.
     */
    public static volatile boolean ASK_PERMISSION_MODE = false;

    /**
     * Per-user node for this class's package; holds the ask.permission and force.idcard booleans,
     * both defaulting to false.
     */
    private static final Preferences prefs = Preferences.userNodeForPackage(Application.class);

    private static Server server;
    private static TrayIcon trayIcon;
    /**
     * Package-private so tests can inspect the menu; toolFrame stays null when a system tray
     * exists, and both stay null when headless.
     */
    static ToolFrame toolFrame;
    static PopupMenu popupMenu;

    /**
     * Shows plugin notices as tray balloons, or logs them at INFO when there is no tray icon
     * (headless or no system tray). NotifyType is mapped onto TrayIcon.MessageType by name, and
     * valueOf throws IllegalArgumentException for a name with no match.
     */
    private static final Notifier NOTIFIER = new Notifier() {
        @Override
        public void send(String title, String message, NotifyType type) {
            if (trayIcon != null) {
                trayIcon.displayMessage(title, message, TrayIcon.MessageType.valueOf(type.name()));
            } else {
                LOG.log(Level.INFO, "{0}: {1}", new Object[]{title, message});
            }
        }
    };

    public static void main(String[] args) throws Exception {
        // the provider first: ServiceProviderEndpoint checks the saved API keys when it loads
        PROVIDER = YTProvider.install();
        IDCardPlugin.initFixWin8Issue();
        // Both saved flags are loaded before any plugin is registered or the server accepts calls,
        // so the first request already sees them.
        ASK_PERMISSION_MODE = prefs.getBoolean("ask.permission", false);
        AbstractPlugin.FORCE_ID_CARD_INSTEAD_PFX = prefs.getBoolean("force.idcard", false);
        // On Windows, every file-system root, such as C:\, goes into a sorted, duplicate-free
        // whitelist that the disk-search menu item later receives.
        if (CommonUtils.isWindows()) {
            CommonUtils.DISKS_WHITELIST = new TreeSet<>();
            for (File root : File.listRoots()) {
                CommonUtils.DISKS_WHITELIST.add(root.getPath());
            }
        }

        SessionManager sessionManager = new SessionManager();
        Plugin[] plugins = {new CertKeyPlugin(), new CipherPlugin(), new CrlPlugin(), new FileIOPlugin(), new FTJCPlugin(),
            new IDCardPlugin(), new PfxPlugin(), new Pkcs10Plugin(), new Pkcs7Plugin(), new PkiPlugin(), new RandSeedPlugin(),
            new TrustStorePlugin(), new TrustStoreJksPlugin(), new TsaClientPlugin(), new TunnelPlugin(), new X509Plugin(),
            new YtksPlugin()};
        // Each plugin gets the same provider, notifier, session manager and context provider
        // before registration. A RuntimeException from any of these steps is logged with the
        // plugin's name and skips only that plugin.
        for (Plugin plugin : plugins) {
            try {
                plugin.setProvider(PROVIDER);
                plugin.setNotifier(NOTIFIER);
                plugin.setSessionManager(sessionManager);
                plugin.setContextProvider(CONTEXT_PROVIDER);
                PLUGIN_MANAGER.register(plugin);
            } catch (RuntimeException e) {
                LOG.log(Level.SEVERE, "plugin " + plugin.getName(), e);
            }
        }

        // The server starts before the menu, so a failure to bind the port ends main with an
        // exception before any tray icon appears.
        startServer();
        if (!GraphicsEnvironment.isHeadless()) {
            showMenu();
        }
        LOG.log(Level.INFO, "E-IMZO {0}: ws://{1}:{2}/service/cryptapi", new Object[]{ServiceProviderEndpoint.VERSION, HOST, String.valueOf(PORT)});

        // A non-null result is a newer version and is shown as a warning through NOTIFIER; the
        // thread is a daemon, so it never keeps the JVM running on its own.
        Thread updateCheck = new Thread(new Runnable() {
            @Override
            public void run() {
                String newVersion = UpdateChecker.check(ServiceProviderEndpoint.VERSION, null);
                if (newVersion != null) {
                    NOTIFIER.send("E-IMZO", "Доступна новая версия " + newVersion, NotifyType.WARNING);
                }
            }
        });
        updateCheck.setDaemon(true);
        updateCheck.start();
    }

    private static void startServer() throws Exception {
        server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost(HOST);
        connector.setPort(PORT);
        server.addConnector(connector);
        ServletContextHandler context = new ServletContextHandler();
        context.setContextPath("/service");
        server.setHandler(context);
        // Adds ServiceProviderEndpoint when the WebSocket container is set up for this context,
        // which happens during server.start below.
        WebSocketServerContainerInitializer.configure(context, new WebSocketServerContainerInitializer.Configurator() {
            @Override
            public void accept(ServletContext servletContext, ServerContainer container) throws DeploymentException {
                container.addEndpoint(ServiceProviderEndpoint.class);
            }
        });
        server.start();
    }

    private static void showMenu() throws Exception {
        popupMenu = new PopupMenu();
        // With a system tray, the menu hangs off a tray icon; otherwise a ToolFrame shows it at
        // the click position on its icon label, and the frame is the parent for the folder search
        // item.
        if (SystemTray.isSupported()) {
            addItems(popupMenu, menu(null).getItems());
            trayIcon = new TrayIcon(Toolkit.getDefaultToolkit().getImage(ToolFrame.class.getResource("icon.png")), "E-IMZO", popupMenu);
            trayIcon.setImageAutoSize(true);
            SystemTray.getSystemTray().add(trayIcon);
        } else {
            toolFrame = new ToolFrame();
            addItems(popupMenu, menu(toolFrame).getItems());
            toolFrame.add(popupMenu);
            toolFrame.lbIcon.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    popupMenu.show(toolFrame.lbIcon, e.getX(), e.getY());
                }
            });
            toolFrame.setVisible(true);
        }
    }

    /**
     * Only Windows and macOS get a PFX search item; other systems get a NullItem in its place.
     */
    private static Popup menu(ToolFrame parent) {
        Item searchPfx = new NullItem();
        if (CommonUtils.isWindows()) {
            searchPfx = new SearchPFXInDisksItem(CommonUtils.DISKS_WHITELIST, "Искать PFX-файлы на дисках", null);
        } else if (CommonUtils.isMac()) {
            searchPfx = new SearchPFXInFolder("Папка для поиска PFX-файлов...", parent);
        }
        return new Popup(new Item[]{
            new Item("E-IMZO " + ServiceProviderEndpoint.VERSION, true, false),
            new Separator(),
            new CheckBoxItem("Спрашивать разрешение для неизвестных сайтов", ASK_PERMISSION_MODE, new ItemListener() {
                @Override
                public void itemStateChanged(ItemEvent e) {
                    ASK_PERMISSION_MODE = e.getStateChange() == ItemEvent.SELECTED;
                    prefs.putBoolean("ask.permission", ASK_PERMISSION_MODE);
                }
            }),
            new CheckBoxItem("ID-карта вместо PFX", AbstractPlugin.FORCE_ID_CARD_INSTEAD_PFX, new ItemListener() {
                @Override
                public void itemStateChanged(ItemEvent e) {
                    AbstractPlugin.FORCE_ID_CARD_INSTEAD_PFX = e.getStateChange() == ItemEvent.SELECTED;
                    prefs.putBoolean("force.idcard", AbstractPlugin.FORCE_ID_CARD_INSTEAD_PFX);
                }
            }),
            searchPfx,
            new Separator(),
            new ActionItem("Выход", new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    try {
                        server.stop();
                    } catch (Exception ex) {
                        LOG.log(Level.SEVERE, ex.getMessage(), ex);
                    }
                    System.exit(0);
                }
            })
        });
    }

    /**
     * Converts the menu model into AWT items in order, recursing into sub menus. Hidden items are
     * skipped and separators become AWT separators. Check boxes keep their initial state and
     * listener, and only ActionItem entries get an action listener.
     */
    private static void addItems(Menu menu, Item[] items) {
        for (Item item : items) {
            if (!item.isVisible()) {
                continue;
            }
            if (item instanceof Separator) {
                menu.addSeparator();
                continue;
            }
            MenuItem menuItem;
            if (item instanceof SubMenu) {
                Menu subMenu = new Menu(item.getName());
                addItems(subMenu, ((SubMenu) item).getItems());
                menuItem = subMenu;
            } else if (item instanceof CheckBoxItem) {
                CheckboxMenuItem checkBox = new CheckboxMenuItem(item.getName(), ((CheckBoxItem) item).isDefaultChecked());
                checkBox.addItemListener(((CheckBoxItem) item).getItemListener());
                menuItem = checkBox;
            } else {
                menuItem = new MenuItem(item.getName());
                if (item instanceof ActionItem) {
                    menuItem.addActionListener(((ActionItem) item).getActionListener());
                }
            }
            menuItem.setEnabled(item.isEnabled());
            menu.add(menuItem);
        }
    }
}
