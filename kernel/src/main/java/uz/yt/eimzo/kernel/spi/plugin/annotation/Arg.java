/*
 * Kept at runtime on parameters so reflection can read each argument's name; desc defaults to
 * empty, optional to false.
 */
package uz.yt.eimzo.kernel.spi.plugin.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Аргумент функции плагина
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface Arg {

    String name();

    String desc() default "";

    boolean optional() default false;
}
