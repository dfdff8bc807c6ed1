/*
 * Kinds of notification a Notifier can show. WARNING is the only one.
 */
package uz.yt.eimzo.kernel.gui.controller;

public enum NotifyType {
    WARNING
}
