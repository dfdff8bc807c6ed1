/*
 * Stand-in for the maker's ID-card library uz.yt.idcard.applet (not available): finds the E-IMZO applet on the card
 * in a channel. The real card protocol is unknown, so only the virtual card (uz.yt.stub.smartcardio.VirtualReader)
 * is served, its applet handed back in memory; any other card is refused.
 */
package uz.yt.idcard.applet;

import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;

import uz.yt.stub.smartcardio.VirtualReader;

public class EImzoAppletFactory {

    public EImzoApplet get(CardChannel channel) throws CardException {
        EImzoApplet applet = VirtualReader.applet(channel);
        if (applet == null) {
            throw new CardException("Апплет E-IMZO не найден: поддерживается только виртуальная ID-карта");
        }
        return applet;
    }

    public void deselect(CardChannel channel) {
        EImzoApplet applet = VirtualReader.applet(channel);
        if (applet != null) {
            applet.deselect();
        }
    }
}
