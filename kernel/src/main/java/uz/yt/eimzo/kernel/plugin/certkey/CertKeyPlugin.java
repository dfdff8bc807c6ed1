/*
 * Registers a plugin named certkey whose annotated functions answer disk, certificate and key
 * requests with JSON responses. Only list_disks draws on anything outside the class, taking its
 * data from CommonUtils.findDisks. Both certificate listings return an empty list whatever disk is
 * given. load_key and unload_key always return a failure with code -100. No state is kept between
 * calls, so the functions can be called in any order.
 */
package uz.yt.eimzo.kernel.plugin.certkey;

import java.security.Provider;
import java.util.LinkedList;

import uz.yt.eimzo.kernel.plugin.certkey.json.JsonListCertificatesResponse;
import uz.yt.eimzo.kernel.plugin.certkey.json.JsonListDisksResponse;
import uz.yt.eimzo.kernel.spi.plugin.AbstractPlugin;
import uz.yt.eimzo.kernel.spi.plugin.annotation.Arg;
import uz.yt.eimzo.kernel.spi.plugin.annotation.Func;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonFailResponse;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonResponse;
import uz.yt.eimzo.kernel.utils.CommonUtils;

public class CertKeyPlugin extends AbstractPlugin
{
    private static final String DSKEY_DIR_NAME = "DSKEYS";

    public CertKeyPlugin()
    {
        super("certkey", "Плагин для работы с электронными ключами и сертификатами (ЗАГЛУШКА)");
    }

    /**
     * The override passes the provider straight to AbstractPlugin and adds no behaviour of its
     * own.
     */
    @Override
    public void setProvider(Provider provider)
    {
        super.setProvider(provider);
    }

    /**
     * The disk set from CommonUtils.findDisks goes into a successful response unchanged, so its
     * contents and order depend entirely on that helper.
     */
    @Func(name = "list_disks", desc = "Получить список дисков")
    public JsonResponse listDisks()
    {
        return new JsonListDisksResponse(CommonUtils.findDisks());
    }

    /**
     * The disk argument is never read, so every call succeeds with an empty certificate list, even
     * for an unknown or null disk.
     */
    @Func(name = "list_certificates", desc = "Получить список сертификатов пользователя")
    public JsonResponse listCertificates(@Arg(name = "disk", desc = "Диск") String disk)
    {
        return new JsonListCertificatesResponse(new LinkedList<>());
    }

    /**
     * Returns the same empty successful list as list_certificates; it does not gather certificates
     * across disks.
     */
    @Func(name = "list_all_certificates", desc = "Получить список всех сертификатов пользователя")
    public JsonResponse listAllCertificates()
    {
        return new JsonListCertificatesResponse(new LinkedList<>());
    }
    
    /**
     * None of the four arguments is read, so every call yields failure code -100 and no key
     * identifier is ever issued.
     */
    @Func(name = "load_key", desc = "Загрузить ключ и получить идентификатор ключа. Ключ будет доступен определенное время")
    public JsonResponse loadKey(@Arg(name = "disk", desc = "Диск") String disk, 
                    @Arg(name = "path", desc = "Путь (должна быть пустой или 'DSKEYS')", optional = true) String path,
                    @Arg(name = "name", desc = "Имя файла без расширения") String name,
                    @Arg(name = "serialNumber", desc = "Серийный номер сертификата (HEX)") String serialNumber)
    {        
        return new JsonFailResponse(-100, "В данной версии E-IMZO функция отключена");
    }
    
    /**
     * keyId is not checked, so any value, including null, gets failure -100.
     */
    @Func(name = "unload_key", desc = "Удалить загруженные ключи по идентификатору")
    public JsonResponse unload_key(@Arg(name = "keyId", desc = "Идентификатор ключа") String keyId)
    {
        return new JsonFailResponse(-100, "В данной версии E-IMZO функция отключена");
    }
    
}
