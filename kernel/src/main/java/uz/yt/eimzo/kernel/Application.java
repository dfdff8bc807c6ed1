package uz.yt.eimzo.kernel;

import java.awt.Desktop;
import java.io.IOException;
import java.security.UnrecoverableKeyException;
import java.util.concurrent.Callable;

import uz.yt.eimzo.kernel.spi.plugin.json.JsonFailResponse;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonResponse;

/**
 * Общие действия ядра: вывод программы на передний план перед окнами и понятные сообщения об ошибках ключа
 */
public class Application {

    /**
     * Shared by all threads so only one window is shown at a time.
     */
    private static final Object LOCK = new Object();

    /**
     * Выводит программу на передний план (где платформа это умеет: Desktop.requestForeground с Java 9)
     */
    public static void activateApp() {
        try {
            // Looked up by reflection because requestForeground exists only from Java 9. Any
            // failure, including an unsupported or headless desktop, is ignored.
            Desktop.class.getMethod("requestForeground", boolean.class).invoke(Desktop.getDesktop(), true);
        } catch (Throwable ignore) {
        }
    }

    /**
     * Выводит программу на передний план и показывает окно: по одному окну за раз
     *
     * @return результат окна
     */
    public static <T> T activateApp(Callable<T> callable) {
        // The lock is held while the callable runs, so a second caller waits until the first
        // window returns. Checked exceptions are wrapped; unchecked ones pass through unchanged.
        synchronized (LOCK) {
            activateApp();
            try {
                return callable.call();
            } catch (RuntimeException ex) {
                throw ex;
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        }
    }

    /**
     * @return ответ с понятным сообщением для неверного пароля ключа, иначе null
     */
    public static JsonResponse clarifyErrorMessage(Throwable t, String atMessage) {
        // The IOException message is matched exactly. atMessage is appended as given, so the
        // caller supplies any separator.
        if (t instanceof UnrecoverableKeyException
                || (t instanceof IOException && "keystore password was incorrect".equals(t.getMessage()))) {
            return new JsonFailResponse(-3, "Пароль ключа неверный или файл ключа поврежден" + atMessage);
        }
        return null;
    }
}
