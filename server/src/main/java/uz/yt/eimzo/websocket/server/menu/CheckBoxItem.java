/*
 * A check-box menu entry that carries a name, the state it starts in, and an ItemListener for
 * state changes. Its visibility comes from the Item constructor that is used.
 */
package uz.yt.eimzo.websocket.server.menu;

import java.awt.event.ItemListener;

public class CheckBoxItem extends Item {

    /**
     * Only the starting state; this object keeps no current state, so later toggles are seen only
     * through the listener.
     */
    private final boolean defaultChecked;

    private final ItemListener itemListener;

    public CheckBoxItem(String name, boolean defaultChecked, ItemListener itemListener) {
        super(name);
        this.defaultChecked = defaultChecked;
        this.itemListener = itemListener;
    }

    public CheckBoxItem(String name, boolean defaultChecked, ItemListener itemListener, boolean visible) {
        super(name, visible);
        this.defaultChecked = defaultChecked;
        this.itemListener = itemListener;
    }

    public boolean isDefaultChecked() {
        return defaultChecked;
    }

    public ItemListener getItemListener() {
        return itemListener;
    }
}
