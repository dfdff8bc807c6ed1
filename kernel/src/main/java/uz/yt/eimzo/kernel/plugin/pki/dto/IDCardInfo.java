/*
 * Mutable pair of ATR and CPLC strings for a card. The constructor sets both, and setters can
 * replace either one later.
 */
package uz.yt.eimzo.kernel.plugin.pki.dto;

public class IDCardInfo {

    private String ATR;
    private String CPLC;

    public IDCardInfo(String ATR, String CPLC) {
        this.ATR = ATR;
        this.CPLC = CPLC;
    }

    public String getATR() {
        return ATR;
    }

    public void setATR(String ATR) {
        this.ATR = ATR;
    }

    public String getCPLC() {
        return CPLC;
    }

    public void setCPLC(String CPLC) {
        this.CPLC = CPLC;
    }
}
