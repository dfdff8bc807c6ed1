/*
 * Produces a short caller-location suffix for error text from a fresh stack trace.
 */
package uz.yt.eimzo.kernel.utils;

public class DebugUtils {

    /**
     * @return место вызова (класс.метод:строка), добавляется к тексту ошибки
     */
    public static String atMessage() {
        // Index 0 is atMessage itself, index 1 its caller.
        StackTraceElement caller = new Throwable().getStackTrace()[1];
        // Drops the package, so a.b.Foo becomes Foo.
        String className = caller.getClassName().substring(caller.getClassName().lastIndexOf('.') + 1);
        return " (" + className + "." + caller.getMethodName() + ":" + caller.getLineNumber() + ")";
    }
}
