package uz.yt.eimzo.kernel.spi.plugin.manager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import uz.yt.eimzo.kernel.spi.plugin.Plugin;

/**
 * Зарегистрированные плагины в порядке регистрации: вызов без имени плагина получает первый подходящий
 */
public class PluginManager {

    /**
     * Copy-on-write lets register run while other threads iterate getPlugins without
     * ConcurrentModificationException.
     */
    private final List<Plugin> plugins = new CopyOnWriteArrayList<>();

    public void register(Plugin plugin) {
        plugins.add(plugin);
    }

    /**
     * Returns the live list, not a copy, so callers see later registrations.
     */
    public List<Plugin> getPlugins() {
        return plugins;
    }
}
