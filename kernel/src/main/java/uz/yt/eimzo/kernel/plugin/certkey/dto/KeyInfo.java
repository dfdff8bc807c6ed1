package uz.yt.eimzo.kernel.plugin.certkey.dto;

/**
 * Ключ в списке плагина certkey (функции плагина отключены, список всегда пуст)
 */
public class KeyInfo {
}
