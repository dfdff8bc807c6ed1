package uz.yt.eimzo.kernel.spi.plugin.dto;

import java.util.HashMap;

/**
 * Данные сессии (ключа, файла, пары ключей), доступные по идентификатору
 */
public class SessionData extends HashMap<String, Object> {
}
