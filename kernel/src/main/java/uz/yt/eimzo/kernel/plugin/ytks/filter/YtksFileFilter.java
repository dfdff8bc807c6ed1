/*
 * Accepts regular files whose name ends in lowercase .yks; directories and .YKS names are
 * rejected.
 */
package uz.yt.eimzo.kernel.plugin.ytks.filter;

import java.io.File;
import java.io.FileFilter;

public class YtksFileFilter implements FileFilter {

    @Override
    public boolean accept(File file) {
        return file.isFile() && file.getName().endsWith(".yks");
    }
}
