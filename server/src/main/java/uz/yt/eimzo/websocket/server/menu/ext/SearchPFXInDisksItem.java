/*
 * A submenu that offers each filesystem root on Windows as a check box. The shared checked set
 * holds the chosen root paths. At construction it is trimmed against a comma-joined list stored in
 * user preferences, and every toggle updates the set and writes it back. getItems builds fresh
 * entries on each call instead of returning the items passed in, and on other systems it returns
 * none.
 */
package uz.yt.eimzo.websocket.server.menu.ext;

import java.awt.CheckboxMenuItem;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.prefs.Preferences;

import uz.yt.eimzo.kernel.utils.CommonUtils;
import uz.yt.eimzo.websocket.server.menu.CheckBoxItem;
import uz.yt.eimzo.websocket.server.menu.Item;
import uz.yt.eimzo.websocket.server.menu.SubMenu;

public class SearchPFXInDisksItem extends SubMenu {

    /**
     * The caller's own set, changed in place by load and by the listeners, so it must be mutable
     * and the caller sees every change.
     */
    private final Set<String> checked;

    /**
     * A per-package node, so it is the same node SearchPFXInFolder uses, but the two classes store
     * under different keys.
     */
    private final static Preferences prefs = Preferences.userNodeForPackage(SearchPFXInDisksItem.class);

    public SearchPFXInDisksItem(Set<String> checked, String name, Item[] items) {
        super(name, items);
        this.checked = checked;
        // load must run after checked is assigned, because it prunes that set.
        this.load();
    }

    @Override
    public CheckBoxItem[] getItems() {
        List<CheckBoxItem> items = new LinkedList<>();
        if (CommonUtils.isWindows()) {
            for (File disk : File.listRoots()) {
                // The root's path is both the label and the key in checked, so "C:\" starts
                // checked only if the set already holds "C:\".
                items.add(new CheckBoxItem(
                    disk.getPath(),
                    checked.contains(disk.getPath()),
                    new ItemListener() {
                        public void itemStateChanged(ItemEvent e) {
                            if (e.getStateChange() == ItemEvent.SELECTED) {
                                // The label is read back from the event source, which relies on
                                // the entry being rendered as a CheckboxMenuItem labelled with the
                                // disk path.
                                checked.add(((CheckboxMenuItem) (e.getSource())).getLabel());
                            } else {
                                checked.remove(((CheckboxMenuItem) (e.getSource())).getLabel());
                            }
                            // Every toggle is persisted at once, so nothing is lost if the program
                            // exits.
                            save();
                        }
                    }
                ));
            }
        }

        return items.toArray(new CheckBoxItem[]{});
    }

    private void load() {
        try {
            String[] disks = checked.toArray(new String[] {});
            // The default is the current set joined, so with nothing stored the pruning keeps
            // every entry.
            String s = prefs.get("pfx.search.disks", String.join(",", disks));
            // For example, checked {"C:\", "D:\"} with stored "C:\" leaves {"C:\"}. Stored disks
            // that are not already checked are never added. A stored empty string splits to [""],
            // which clears the set.
            disks = s.split(",");
            Set<String> userChecked = new TreeSet<>();
            for(String d : disks) {
                userChecked.add(d);
            }
            // Removal goes through the iterator so the set can be changed while it is walked.
            Iterator<String> it = checked.iterator();
            while (it.hasNext()) {
                String cdisk = it.next();
                if (!userChecked.contains(cdisk)) {
                    it.remove();
                }
            }
        } catch (Throwable t) {
            // A failure is only printed, and checked may be left partly pruned.
            t.printStackTrace();
        }
    }

    private void save() {
        try {
            String[] disks = checked.toArray(new String[] {});
            prefs.put("pfx.search.disks", String.join(",", disks));
            // flush pushes the change to the backing store right away instead of waiting for it to
            // be written later.
            prefs.flush();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public Set<String> getChecked() {
        // Returns the live set, not a copy.
        return checked;
    }
}
