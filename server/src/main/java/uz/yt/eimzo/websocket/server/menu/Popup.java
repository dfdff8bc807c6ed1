/*
 * An unnamed menu that holds the given items, built as a SubMenu.
 */
package uz.yt.eimzo.websocket.server.menu;

public class Popup extends SubMenu {

    public Popup(Item[] items) {
        super("", items);
    }
}
