/*
 * Holds a key file, its PKCS12 bytes and its password. The file is fixed at construction, the
 * bytes can only be set, and the password can be both set and read.
 */
package uz.yt.eimzo.kernel.plugin.pki.dto;

import java.io.File;

public class PFXInfo {

    private File pfxFile;
    private byte[] PKCS12;
    private String password;

    public PFXInfo(File pfxFile) {
        this.pfxFile = pfxFile;
    }

    public File getPfxFile() {
        return pfxFile;
    }

    public void setPKCS12(byte[] PKCS12) {
        this.PKCS12 = PKCS12;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
