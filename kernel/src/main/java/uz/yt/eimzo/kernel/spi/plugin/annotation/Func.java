package uz.yt.eimzo.kernel.spi.plugin.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Функция плагина, доступная веб-странице
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Func {

    /**
     * Имя функции; пустое - имя метода
     */
    String name() default "";

    /**
     * Версия функции; пустая подходит любому вызову без версии
     */
    String version() default "";

    /**
     * Has no default, so every method marked with Func must state a description.
     */
    String desc();
}
