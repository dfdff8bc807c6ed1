/*
 * A named menu entry holding nested items, which Application turns into an AWT submenu.
 */
package uz.yt.eimzo.websocket.server.menu;

public class SubMenu extends Item {

    private final Item[] items;

    public SubMenu(String name, Item[] items) {
        super(name);
        this.items = items;
    }

    public Item[] getItems() {
        return items;
    }
}
