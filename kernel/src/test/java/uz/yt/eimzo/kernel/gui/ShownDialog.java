package uz.yt.eimzo.kernel.gui;

import java.awt.Window;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.swing.SwingUtilities;

/**
 * Test helper: runs a call that opens a modal dialog in the background, finds the dialog, acts on it on the EDT.
 */
public class ShownDialog {

    /**
     * Each call gets its own thread, so a call blocked on a modal dialog never holds up another.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    public static <T> Future<T> open(Callable<T> call) {
        return EXECUTOR.submit(call);
    }

    public static <D extends Window> D await(Class<D> type) throws InterruptedException {
        // Up to 200 polls 50 ms apart, about 10 seconds.
        for (int i = 0; i < 200; i++) {
            for (Window w : Window.getWindows()) {
                if (type.isInstance(w) && w.isShowing()) {
                    return type.cast(w);
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError(type.getSimpleName() + " did not open");
    }

    public static void onEdt(Runnable action) throws Exception {
        // Returns only after the action has run; must not be called from the EDT itself.
        SwingUtilities.invokeAndWait(action);
    }
}
