/*
 * Successful response for the first step of a PFX enrollment. It carries a guid, PKCS#10 and
 * PKCS#7 strings, a password and a disk, plus three temporary certificate strings. Every field has
 * a getter and a setter, so the object can be built through either constructor and then completed
 * field by field.
 */
package uz.yt.eimzo.kernel.plugin.pki.json;

import uz.yt.eimzo.kernel.spi.plugin.json.JsonSuccessfulResponse;

public class JsonEnrollPfxStep1Response extends JsonSuccessfulResponse {

    private String guid;
    private String pkcs10_64;
    private String pkcs7_64;
    private String password;
    private String disk;
    /**
     * The three temp certificate fields are outside the five-argument constructor. They stay null
     * unless their setters are called.
     */
    private String tempUserCertificate;
    private String tempCACertificate;
    private String tempRootCertificate;

    /**
     * Leaves all eight fields null for a caller that fills them one at a time through setters.
     */
    public JsonEnrollPfxStep1Response() {
    }

    /**
     * Sets the five core fields at once. The temporary user, CA and root certificate strings must
     * still be set separately if they are needed.
     */
    public JsonEnrollPfxStep1Response(
            String guid,
            String pkcs10_64,
            String pkcs7_64,
            String password,
            String disk) {

        this.guid = guid;
        this.pkcs10_64 = pkcs10_64;
        this.pkcs7_64 = pkcs7_64;
        this.password = password;
        this.disk = disk;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public String getPkcs10_64() {
        return pkcs10_64;
    }

    public void setPkcs10_64(String pkcs10_64) {
        this.pkcs10_64 = pkcs10_64;
    }

    public String getPkcs7_64() {
        return pkcs7_64;
    }

    public void setPkcs7_64(String pkcs7_64) {
        this.pkcs7_64 = pkcs7_64;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getDisk() {
        return disk;
    }

    public void setDisk(String disk) {
        this.disk = disk;
    }

    public String getTempUserCertificate() {
        return tempUserCertificate;
    }

    public void setTempUserCertificate(String tempUserCertificate) {
        this.tempUserCertificate = tempUserCertificate;
    }

    public String getTempCACertificate() {
        return tempCACertificate;
    }

    public void setTempCACertificate(String tempCACertificate) {
        this.tempCACertificate = tempCACertificate;
    }

    public String getTempRootCertificate() {
        return tempRootCertificate;
    }

    public void setTempRootCertificate(String tempRootCertificate) {
        this.tempRootCertificate = tempRootCertificate;
    }
}
