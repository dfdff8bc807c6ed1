package uz.yt.eimzo.kernel.history;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * История статуса сертификата, упорядоченная по датам
 */
public class CertificateStatusHistory<T> {

    private final List<CertificateStatusItem<T>> items = new ArrayList<>();

    /**
     * Re-sorts on every insert. The sort is stable, so items with equal dates keep their insertion
     * order.
     */
    public void add(CertificateStatusItem<T> item) {
        items.add(item);
        items.sort(Comparator.comparing(CertificateStatusItem::getDate));
    }

    /**
     * @return последнее событие не позже даты (from), дата следующего (to, null если нет)
     */
    public StatusInfo<T> getStatusInfoForDate(Date forDate) {
        StatusInfo<T> statusInfo = new StatusInfo<>(forDate);
        // Example with items on days 10 and 20. Day 15 gives from 10 and to 20. Day 20 gives from
        // 20 and to null, since an equal date counts as in force. Day 5 gives no object and to 10.
        for (CertificateStatusItem<T> item : items) {
            if (item.getDate().after(forDate)) {
                statusInfo.setTo(item.getDate());
                break;
            }
            statusInfo.set(item);
        }
        return statusInfo;
    }
}
