/*
 * An entry named by a single hyphen, the label AWT gives separator items.
 */
package uz.yt.eimzo.websocket.server.menu;

public class Separator extends Item {

    public Separator() {
        super("-");
    }
}
