/*
 * Keeps all entries in one concurrent map, so plugins on different threads can store, look up and
 * drop them by id without extra locking. A lookup of an unknown id returns null rather than
 * throwing.
 */
package uz.yt.eimzo.kernel.spi.plugin.manager;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import uz.yt.eimzo.kernel.spi.plugin.dto.SessionData;

/**
 * Хранит данные сессий (загруженные ключи, файлы, пары ключей) по идентификаторам, общим для всех плагинов.
 * Идентификатор "idcard" всегда означает ключ ID-карты.
 */
public class SessionManager {

    public enum Type {
        PFX_KEY_STORE,
        YTKS_KEY_STORE,
        KEY_PAIR,
        IDCARD_EIMZO_KEY_STORE,
        FILE,
        TRUST_STORE
    }

    private final Map<String, SessionData> sessions = new ConcurrentHashMap<>();

    public SessionManager() {
        SessionData idcard = new SessionData();
        idcard.put("$TYPE", Type.IDCARD_EIMZO_KEY_STORE.name());
        sessions.put("idcard", idcard);
    }

    public String setSessionData(SessionData sessionData) {
        // UUID text is 36 characters with four dashes, so ids are 32 hex characters.
        String id = UUID.randomUUID().toString().replace("-", "");
        sessions.put(id, sessionData);
        return id;
    }

    public SessionData getSessionData(String id) {
        return sessions.get(id);
    }

    public Type getSessionDataType(String id) {
        SessionData sessionData = sessions.get(id);
        if (sessionData == null) {
            return null;
        }
        // Every stored entry needs a Type name under "$TYPE"; a missing or unrecognized value
        // makes valueOf throw.
        return Type.valueOf((String) sessionData.get("$TYPE"));
    }

    public void unsetSessionData(String id) {
        sessions.remove(id);
    }
}
