/*
 * Holder for one key: where it lies (disk, path, file name, alias) and its certificate's serial,
 * subject, issuer, validity dates and key algorithm. All of these are set once by the constructor
 * and have no accessors.
 */
package uz.yt.eimzo.kernel.plugin.ytks.dto;

import java.util.Date;

public class KeyInfo {
    private String disk;
    private String path;
    private String name;
    private String alias;
    private String serialNumber;
    private String subjectName;
    private Date validFrom;
    private Date validTo;
    private String issuerName;
    private String publicKeyAlgName;

    /**
     * The Date arguments are stored by reference, so changing them afterwards changes this object.
     */
    public KeyInfo(String disk, String path, String name, String alias, String serialNumber, String subjectName,
                   Date validFrom, Date validTo, String issuerName, String publicKeyAlgName) {
        this.disk = disk;
        this.path = path;
        this.name = name;
        this.alias = alias;
        this.serialNumber = serialNumber;
        this.subjectName = subjectName;
        this.validFrom = validFrom;
        this.validTo = validTo;
        this.issuerName = issuerName;
        this.publicKeyAlgName = publicKeyAlgName;
    }
}
