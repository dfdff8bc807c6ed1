package uz.yt.eimzo.kernel.spi.plugin.exception;

/**
 * Ошибка вызова функции плагина
 */
public class FunctionException extends Exception {
}
