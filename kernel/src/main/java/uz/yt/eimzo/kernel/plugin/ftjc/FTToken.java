package uz.yt.eimzo.kernel.plugin.ftjc;

/**
 * USB-токен FT Javacard (плагин - заглушка, токенов нет)
 */
public class FTToken {
}
