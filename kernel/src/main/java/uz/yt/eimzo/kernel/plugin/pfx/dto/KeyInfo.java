/*
 * Describes one key file found on a disk by its disk, path, name and alias. All four are fixed at
 * construction and have no accessors.
 */
package uz.yt.eimzo.kernel.plugin.pfx.dto;

public class KeyInfo {
    private String disk;
    private String path;
    private String name;
    private String alias;

    public KeyInfo(String disk, String path, String name, String alias) {
        this.disk = disk;
        this.path = path;
        this.name = name;
        this.alias = alias;
    }
}
