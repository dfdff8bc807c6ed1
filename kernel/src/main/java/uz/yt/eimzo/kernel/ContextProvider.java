/*
 * Keeps a separate string map per thread, so values set while handling one request are seen only
 * by code on that same thread. Each thread's map starts empty, and an unset key reads as null.
 */
package uz.yt.eimzo.kernel;

import java.util.HashMap;
import java.util.Map;

/**
 * Значения текущего запроса (например, "origin"), отдельные для каждого потока
 */
public class ContextProvider {

    private final ThreadLocal<Map<String, String>> context = new ThreadLocal<Map<String, String>>() {
        @Override
        protected Map<String, String> initialValue() {
            return new HashMap<>();
        }
    };

    public void setContextValue(String key, String value) {
        context.get().put(key, value);
    }

    public String getContextValue(String key) {
        return context.get().get(key);
    }
}
