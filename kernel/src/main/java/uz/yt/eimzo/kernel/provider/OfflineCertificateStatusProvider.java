package uz.yt.eimzo.kernel.provider;

import java.util.List;

import uz.yt.eimzo.kernel.dto.StatusRequestInfo;

/**
 * Проверяет статус сертификатов без обращения к сети и заполняет запросы
 */
public interface OfflineCertificateStatusProvider {

    /**
     * Fills the given request with its status instead of returning one.
     */
    void check(StatusRequestInfo statusRequestInfo);

    void check(List<StatusRequestInfo> statusRequestInfos);
}
