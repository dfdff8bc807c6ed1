/*
 * The base description of a menu entry: a final name plus visible and enabled flags, which default
 * to true when a constructor leaves them out. There are no setters, so both flags are fixed once
 * the object is built.
 */
package uz.yt.eimzo.websocket.server.menu;

public class Item {

    private final String name;

    private boolean visible;

    private boolean enabled;

    public Item(String name) {
        this.name = name;
        visible = true;
        enabled = true;
    }

    public Item(String name, boolean visible) {
        this.name = name;
        this.visible = visible;
        this.enabled = true;
    }

    public Item(String name, boolean visible, boolean enabled) {
        this.name = name;
        this.visible = visible;
        this.enabled = enabled;
    }

    public String getName() {
        return name;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
