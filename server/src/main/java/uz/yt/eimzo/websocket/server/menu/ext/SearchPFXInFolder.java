/*
 * A menu action that lets the user pick, in a directory-only file chooser, the folder to search
 * for PFX files. The choice is kept in user preferences under "pfx.search.folder" and copied into
 * the static CommonUtils.DEFAULT_MACOS_VOLUMES_DIRECTORY, so code that reads that field sees it.
 * The constructor loads the stored value, and each approved choice saves it.
 */
package uz.yt.eimzo.websocket.server.menu.ext;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.prefs.Preferences;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

import uz.yt.eimzo.kernel.Application;
import uz.yt.eimzo.kernel.utils.CommonUtils;
import uz.yt.eimzo.websocket.server.menu.ActionItem;

public class SearchPFXInFolder extends ActionItem {

    private final static Preferences prefs = Preferences.userNodeForPackage(SearchPFXInFolder.class);

    private final Component parent;

    /**
     * load replaces this starting value, since field initializers run before the constructor body.
     */
    private File searchFolder = new File(CommonUtils.DEFAULT_MACOS_VOLUMES_DIRECTORY);

    public SearchPFXInFolder(String name, Component parent) {
        // The listener is null here because getActionListener is overridden to build a new one
        // that calls chooseFolder.
        super(name, null);
        // load runs before parent is set, which is fine because load does not use parent.
        this.load();
        this.parent = parent;
    }

    @Override
    public ActionListener getActionListener() {
        return new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                chooseFolder(e);
            }
        };
    }

    public void chooseFolder(ActionEvent e) {
        Application.activateApp();
        JFileChooser fileChooser = new JFileChooser();
        fileChooser.setFileFilter(new FileFilter() {
            @Override
            public boolean accept(File f) {
                return f.isDirectory();
            }

            @Override
            public String getDescription() {
                return "Папка содержащая PFX-файлы";
            }
        });
        fileChooser.setDialogTitle("Выберите папку для поиска PFX-файлов");
        fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        fileChooser.setMultiSelectionEnabled(false);
        fileChooser.setAcceptAllFileFilterUsed(false);
        if (searchFolder != null) {
            fileChooser.setCurrentDirectory(searchFolder);
        }
        // Cancelling or closing the dialog leaves the folder and the stored preference unchanged.
        if (fileChooser.showOpenDialog(parent) == JFileChooser.APPROVE_OPTION) {
            searchFolder = fileChooser.getSelectedFile();
            this.save();
        }
    }

    private void load() {
        try {
            // With nothing stored, the default is the current static value, so the folder keeps
            // that value. It is written back in absolute form, so a relative default becomes
            // absolute.
            this.searchFolder = new File(prefs.get("pfx.search.folder", CommonUtils.DEFAULT_MACOS_VOLUMES_DIRECTORY));
            CommonUtils.DEFAULT_MACOS_VOLUMES_DIRECTORY = searchFolder.getAbsolutePath();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    private void save() {
        try {
            prefs.put("pfx.search.folder", this.searchFolder.getAbsolutePath());
            prefs.flush();
            // The static field is updated only after put and flush succeed. If either throws,
            // searchFolder already holds the new choice while the static field keeps the old one.
            CommonUtils.DEFAULT_MACOS_VOLUMES_DIRECTORY = searchFolder.getAbsolutePath();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
}
