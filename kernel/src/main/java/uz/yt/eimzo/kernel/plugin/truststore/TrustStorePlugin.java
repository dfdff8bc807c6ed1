/*
 * Registers a plugin named "truststore" whose single function, list_truststore, ignores its tsid
 * argument and always answers with a failure.
 */
package uz.yt.eimzo.kernel.plugin.truststore;

import java.util.logging.Logger;

import uz.yt.eimzo.kernel.spi.plugin.AbstractPlugin;
import uz.yt.eimzo.kernel.spi.plugin.annotation.Arg;
import uz.yt.eimzo.kernel.spi.plugin.annotation.Func;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonFailResponse;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonResponse;

public class TrustStorePlugin extends AbstractPlugin {
    private static final Logger LOG = Logger.getLogger(TrustStorePlugin.class.getName());

    public TrustStorePlugin() {
        super("truststore", "Плагин для работы с хранилищами доверенных сертификатов (ЗАГЛУШКА)");
    }

    @Func(
            name = "list_truststore",
            desc = "Получить список доверенных сертификатов (ЗАГЛУШКА)"
    )
    public JsonResponse listTruststore(
            @Arg(name = "tsid") String tsid
    ) {
        // Every call gets the same failure code, -101, and message, and the plugin's state is
        // never read.
        return new JsonFailResponse(-101, "Deprecated plugin");
    }
}
