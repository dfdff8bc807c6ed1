/*
 * Registers a plugin named "truststore-jks" with one function, open_truststore, that takes no
 * arguments and always answers with a failure.
 */
package uz.yt.eimzo.kernel.plugin.truststore.jks;

import java.util.logging.Logger;

import uz.yt.eimzo.kernel.spi.plugin.AbstractPlugin;
import uz.yt.eimzo.kernel.spi.plugin.annotation.Func;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonFailResponse;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonResponse;

public class TrustStoreJksPlugin extends AbstractPlugin {
    private static final Logger LOG = Logger.getLogger(TrustStoreJksPlugin.class.getName());

    public TrustStoreJksPlugin() {
        super("truststore-jks", "Плагин для работы с хранилищами доверенных сертификатов формата JKS (ЗАГЛУШКА)");
    }

    @Func(
            name = "open_truststore",
            desc = "Открывает хранилище доверенных сертификатов 'truststore.jks' в домашней директории пользователя"
    )
    public JsonResponse openTruststore() {
        // Nothing is opened or read: the same -101 failure response is built on every call.
        return new JsonFailResponse(-101, "Deprecated plugin");
    }
}
