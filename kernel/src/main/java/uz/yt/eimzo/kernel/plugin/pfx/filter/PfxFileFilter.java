/*
 * Accepts regular files whose name ends in lower-case .pfx. Directories and names ending in .PFX
 * are rejected, because endsWith is case-sensitive.
 */
package uz.yt.eimzo.kernel.plugin.pfx.filter;

import java.io.File;
import java.io.FileFilter;

public class PfxFileFilter implements FileFilter {

    @Override
    public boolean accept(File file) {
        return file.isFile() && file.getName().endsWith(".pfx");
    }
}
