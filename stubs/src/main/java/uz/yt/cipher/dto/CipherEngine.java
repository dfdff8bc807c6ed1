/*
 * Stand-in for the maker's uz.yt.cipher library (not available): the GOST 28147-89 S-boxes,
 * each named after BouncyCastle's S-box of the same parameters.
 */
package uz.yt.cipher.dto;

public enum CipherEngine {
    GOST28147_E_A("E-A"),
    GOST28147_E_B("E-B"),
    GOST28147_E_C("E-C"),
    GOST28147_E_D("E-D"),
    GOST28147_D_A("D-A");

    private final String sBoxName;

    CipherEngine(String sBoxName) {
        this.sBoxName = sBoxName;
    }

    public String getSBoxName() {
        return sBoxName;
    }
}
