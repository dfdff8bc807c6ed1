/*
 * A placeholder entry with an empty name that is never visible.
 */
package uz.yt.eimzo.websocket.server.menu;

public class NullItem extends Item {

    public NullItem() {
        super("", false);
    }
}
