package uz.yt.cams.us.common.pki.provider;

import java.util.List;

import uz.yt.cams.us.common.context.Context;
import uz.yt.cams.us.common.pki.dto.CertificateIdInfo;

/**
 * Sertifikat bekor qilinganligini tekshirish provayderi: har bir so'rovga holatini,
 * yangilangan va keyingi yangilanish vaqtini, bekor qilinganlik ma'lumotini yoki xatoni yozadi.
 * Kutubxonadan foydalanuvchi dastur beradi.
 */
public interface CertificateStatusProvder {

    /**
     * Fills in each given entry in place; nothing is returned.
     */
    void check(Context ctx, List<CertificateIdInfo> ids);
}
