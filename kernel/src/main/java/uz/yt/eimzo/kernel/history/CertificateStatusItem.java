package uz.yt.eimzo.kernel.history;

import java.util.Date;

/**
 * Событие в истории статуса сертификата: дата и объект (например, запись CRL)
 */
public class CertificateStatusItem<T> {

    private final Date date;
    private final T object;

    /**
     * A null date would make sorting in the history fail.
     */
    public CertificateStatusItem(Date date, T object) {
        this.date = date;
        this.object = object;
    }

    public Date getDate() {
        return date;
    }

    public T getObject() {
        return object;
    }
}
