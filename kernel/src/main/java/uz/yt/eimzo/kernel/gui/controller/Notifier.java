package uz.yt.eimzo.kernel.gui.controller;

/**
 * Показывает пользователю уведомление (например, сообщением значка в трее)
 */
public interface Notifier {

    /**
     * type selects the kind of notice.
     */
    void send(String title, String message, NotifyType type);
}
