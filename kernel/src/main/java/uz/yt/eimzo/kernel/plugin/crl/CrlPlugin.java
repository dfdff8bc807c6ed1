/*
 * Registers a plugin named crl with five annotated functions that take CRL, certificate,
 * identifier and date arguments. Every one of them returns a failure response with code -101 and
 * the message Deprecated plugin. No argument is read and no state is kept, so calls can come in
 * any order and with any values, including null.
 */
package uz.yt.eimzo.kernel.plugin.crl;

import java.util.logging.Logger;

import uz.yt.eimzo.kernel.spi.plugin.AbstractPlugin;
import uz.yt.eimzo.kernel.spi.plugin.annotation.Arg;
import uz.yt.eimzo.kernel.spi.plugin.annotation.Func;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonFailResponse;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonResponse;

/**
 * Plugin for working with CRLs.
 *
 */
public class CrlPlugin extends AbstractPlugin
{
    private final static Logger LOG = Logger.getLogger(CrlPlugin.class.getName());
    
    public CrlPlugin()
    {
        super("crl", "Плагин для работы с CRL (ЗАГЛУШКА)");
    }

    /**
     * crl_64 is not decoded, so an empty or malformed value gets the same -101 failure as a
     * well-formed one.
     */
    @Func(name = "open_crl", desc = "Открывает CRL")
    public JsonResponse openCrl(@Arg(name = "crl_64", desc = "CRL в кодировке BASE64") String crl_64)
    {
        return new JsonFailResponse(-101, "Deprecated plugin");
    }
    
    /**
     * Any file_id, whichever plugin produced it, yields the -101 failure, and no file is opened.
     */
    @Func(name = "open_crl_file", desc = "Открывает CRL из файла")
    public JsonResponse openCrlFile(@Arg(name = "file_id", desc = "Идентификатор файла (полученный из фукнции других плагинов)") String fileId)
    {
        return new JsonFailResponse(-101, "Deprecated plugin");
    }
       
    /**
     * The cid is not looked up, so known and unknown identifiers both get -101.
     */
    @Func(name = "get_crl_info", desc = "Получить информацию о CRL")
    public JsonResponse getCrlInfo(@Arg(name = "cid", desc = "Идентификатор CRL (полученный из фукнции других плагинов)") String cid)
    {
        return new JsonFailResponse(-101, "Deprecated plugin");
    }
    
    
    /**
     * Neither the issuer certificate nor the trust store identifier is examined, so the result is
     * -101 whatever is passed.
     */
    @Func(name = "verify_crl", desc = "Верификация CRL")
    public JsonResponse verifyCrl(@Arg(name = "cid", desc = "Идентификатор CRL (полученный из фукнции других плагинов)") String cid,
                    @Arg(name = "crl_issuer_certificate_64", desc = "Сертификат издателя CRL в кодировке BASE64") String crl_issuer_certificate_64,
                    @Arg(name = "tsid", desc = "Идентификатор хранилища доверенных сертификатов (полученный из фукнции других плагинов), для верификации сертификата издателя CRL") String tsid)
    {
        return new JsonFailResponse(-101, "Deprecated plugin");
    }
    
    
    /**
     * check_date is not parsed, so a value that breaks the yyyy.MM.dd HH:mm:ss pattern fails the
     * same way as a valid one, with -101.
     */
    @Func(name = "check_certificate", desc = "Проверка статуса сертификата по CRL")
    public JsonResponse checkCertificate(@Arg(name = "cid", desc = "Идентификатор CRL (полученный из фукнции других плагинов)") String cid,
                    @Arg(name = "subject_certificate_64", desc = "Проверяемый сертификат в кодировке BASE64") String certificate_64,
                    @Arg(name = "check_date", desc = "Дата проверки в формате 'yyyy.MM.dd HH:mm:ss'") String checkDate)
    {
        return new JsonFailResponse(-101, "Deprecated plugin");
    }
    
}
