package uz.yt.eimzo.kernel.spi.plugin;

import java.security.Provider;

import uz.yt.eimzo.kernel.ContextProvider;
import uz.yt.eimzo.kernel.gui.controller.Notifier;
import uz.yt.eimzo.kernel.spi.plugin.exception.FunctionException;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonResponse;
import uz.yt.eimzo.kernel.spi.plugin.manager.SessionManager;

/**
 * Плагин: набор функций, вызываемых веб-страницей в виде JSON
 */
public interface Plugin {

    /**
     * Name that identifies this plugin among those registered in PluginManager.
     */
    String getName();

    String getDescription();

    void setProvider(Provider provider);

    void setNotifier(Notifier notifier);

    /**
     * The same SessionManager instance keeps one map for every plugin given it, so an identifier
     * stored by one plugin can be read or removed by another.
     */
    void setSessionManager(SessionManager sessionManager);

    void setContextProvider(ContextProvider contextProvider);

    /**
     * @return ответ функции или null, если вызов не относится к этому плагину
     */
    JsonResponse process(String json) throws FunctionException;

    /**
     * @return описание функций плагина в JSON или null, если плагин скрыт
     */
    String getApiDoc();
}
