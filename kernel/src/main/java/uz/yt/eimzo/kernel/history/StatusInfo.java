package uz.yt.eimzo.kernel.history;

import java.util.Date;

/**
 * Статус на дату: событие в силе (или null), с какой даты и до какой
 */
public class StatusInfo<T> {

    private final Date forDate;
    private Date from;
    private Date to;
    private T object;

    public StatusInfo(Date forDate) {
        this.forDate = forDate;
    }

    public Date getForDate() {
        return forDate;
    }

    public Date getFrom() {
        return from;
    }

    public Date getTo() {
        return to;
    }

    /**
     * Set separately, and only when a later event exists.
     */
    public void setTo(Date to) {
        this.to = to;
    }

    public T getObject() {
        return object;
    }

    /**
     * Package-private, so only the history fills from and object, always together from one item.
     */
    void set(CertificateStatusItem<T> item) {
        this.from = item.getDate();
        this.object = item.getObject();
    }
}
