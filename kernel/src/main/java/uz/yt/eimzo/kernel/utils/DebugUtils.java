package uz.yt.eimzo.kernel.utils;

public class DebugUtils {

    /**
     * @return место вызова (класс.метод:строка), добавляется к тексту ошибки
     */
    public static String atMessage() {
        StackTraceElement e = new Throwable().getStackTrace()[1];
        String className = e.getClassName().substring(e.getClassName().lastIndexOf('.') + 1);
        return " (" + className + "." + e.getMethodName() + ":" + e.getLineNumber() + ")";
    }
}
