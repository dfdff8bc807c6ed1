/*
 * A menu entry that pairs a name with the ActionListener to run when it is chosen. The listener
 * may be null, and subclasses can supply one by overriding getActionListener.
 */
package uz.yt.eimzo.websocket.server.menu;

import java.awt.event.ActionListener;

public class ActionItem extends Item {

    private final ActionListener actionListener;

    public ActionItem(String name, ActionListener actionListener) {
        super(name);
        this.actionListener = actionListener;
    }

    public ActionItem(String name, ActionListener actionListener, boolean visible) {
        super(name, visible);
        this.actionListener = actionListener;
    }

    public ActionListener getActionListener() {
        return actionListener;
    }
}
