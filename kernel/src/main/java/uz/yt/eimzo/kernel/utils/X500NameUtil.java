/*
 * Two steps used together: split breaks a distinguished name into trimmed pieces, and get searches
 * those pieces for one key.
 */
package uz.yt.eimzo.kernel.utils;

import java.util.ArrayList;
import java.util.List;

public class X500NameUtil {

    /**
     * Делит имя X.500 ("CN=Иванов, OID.1.2.860.3.16.1.2=123,O=\"A, B\"") на части "ключ=значение",
     * снимая экранирование и кавычки.
     */
    public static String[] split(String dn) {
        List<String> parts = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < dn.length(); i++) {
            char c = dn.charAt(i);
            // A backslash copies the next character as is, so a\,b stays one piece a,b; a trailing
            // lone backslash is kept.
            if (c == '\\' && i + 1 < dn.length()) {
                sb.append(dn.charAt(++i));
            } else if (c == '"') {
                // Quotes only toggle the mode and are dropped; commas inside them do not split.
                quoted = !quoted;
            } else if (c == ',' && !quoted) {
                parts.add(sb.toString().trim());
                sb.setLength(0);
            } else {
                sb.append(c);
            }
        }
        // The last piece is always added, so an empty name yields one empty string.
        parts.add(sb.toString().trim());
        return parts.toArray(new String[0]);
    }

    /**
     * @return значение ключа (без учета регистра и префикса "OID.") или "", если его нет
     */
    public static String get(String[] keyval, String key) {
        for (String kv : keyval) {
            // The first '=' splits key from value, so values may contain '='; pieces without one
            // are skipped.
            int i = kv.indexOf('=');
            if (i < 0) {
                continue;
            }
            String k = kv.substring(0, i).trim();
            if (k.toUpperCase().startsWith("OID.")) {
                k = k.substring(4);
            }
            if (k.equalsIgnoreCase(key)) {
                // The first matching piece wins; later duplicates are ignored.
                return kv.substring(i + 1).trim();
            }
        }
        return "";
    }
}
