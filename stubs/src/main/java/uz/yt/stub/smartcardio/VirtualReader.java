/*
 * Stand-in for a smart-card reader with an E-IMZO ID card in it (the device can't be had here).
 * A javax.smartcardio provider: its TerminalFactory type "Virtual" lists one reader holding one card, kept in memory
 * for the life of the JVM: its CPLC (made up at start) and the E-IMZO applet (uz.yt.idcard.applet.EImzoApplet,
 * which keeps the files, PIN, state and key pair). The card answers the commands the program sends itself
 * (SELECT and GET DATA 9F7F, the CPLC); EImzoAppletFactory reaches the applet through the card's channel.
 * Chosen by -Djavax.smartcardio.TerminalFactory.DefaultType=Virtual, registered by
 * -Djava.security.properties=stubs/virtual-reader.security (or Security.addProvider(new VirtualReader())).
 */
package uz.yt.stub.smartcardio;

import java.nio.ByteBuffer;
import java.security.Provider;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.List;

import javax.smartcardio.ATR;
import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;
import javax.smartcardio.TerminalFactorySpi;

import org.bouncycastle.util.Arrays;

import uz.yt.idcard.applet.EImzoApplet;

public class VirtualReader extends Provider {

    private static final long serialVersionUID = 1L;

    public VirtualReader() {
        super("VirtualReader", 1.0, "Virtual smart-card reader with one E-IMZO ID card");
        put("TerminalFactory.Virtual", Factory.class.getName());
    }

    /** The applet of the virtual card in this channel, or null for any other channel. */
    public static EImzoApplet applet(CardChannel channel) {
        return channel instanceof Channel ? TheCard.APPLET : null;
    }

    private static class TheCard {
        static final ATR ATR = new ATR(new byte[]{0x3B, (byte) 0x80, (byte) 0x80, 0x01, 0x01});
        static final byte[] CPLC = new byte[42];
        static final EImzoApplet APPLET;

        static {
            new SecureRandom().nextBytes(CPLC);
            APPLET = new EImzoApplet(CPLC);
        }
    }

    public static class Factory extends TerminalFactorySpi {

        public Factory(Object parameter) {
        }

        @Override
        protected CardTerminals engineTerminals() {
            return new Terminals();
        }
    }

    static class Terminals extends CardTerminals {

        @Override
        public List<CardTerminal> list(State state) {
            if (state == State.CARD_ABSENT || state == State.CARD_REMOVAL) {
                return Collections.emptyList();
            }
            return Collections.<CardTerminal>singletonList(new Terminal());
        }

        @Override
        public boolean waitForChange(long timeout) {
            return false;
        }
    }

    static class Terminal extends CardTerminal {

        @Override
        public String getName() {
            return "Virtual Reader 0";
        }

        @Override
        public Card connect(String protocol) {
            return new Connection();
        }

        @Override
        public boolean isCardPresent() {
            return true;
        }

        @Override
        public boolean waitForCardPresent(long timeout) {
            return true;
        }

        @Override
        public boolean waitForCardAbsent(long timeout) {
            return false;
        }
    }

    static class Connection extends Card {

        @Override
        public ATR getATR() {
            return TheCard.ATR;
        }

        @Override
        public String getProtocol() {
            return "T=1";
        }

        @Override
        public CardChannel getBasicChannel() {
            return new Channel(this);
        }

        @Override
        public CardChannel openLogicalChannel() throws CardException {
            throw new CardException("no logical channels");
        }

        @Override
        public void beginExclusive() {
        }

        @Override
        public void endExclusive() {
        }

        @Override
        public byte[] transmitControlCommand(int controlCode, byte[] command) throws CardException {
            throw new CardException("no control commands");
        }

        @Override
        public void disconnect(boolean reset) {
        }
    }

    static class Channel extends CardChannel {

        private final Card card;

        Channel(Card card) {
            this.card = card;
        }

        @Override
        public Card getCard() {
            return card;
        }

        @Override
        public int getChannelNumber() {
            return 0;
        }

        @Override
        public ResponseAPDU transmit(CommandAPDU command) {
            if (command.getINS() == 0xA4 && command.getP1() == 0x04) { // SELECT by name
                return new ResponseAPDU(new byte[]{(byte) 0x90, 0x00});
            }
            if (command.getINS() == 0xCA && command.getP1() == 0x9F && command.getP2() == 0x7F) { // GET DATA: CPLC
                return new ResponseAPDU(Arrays.concatenate(new byte[]{(byte) 0x9F, 0x7F, (byte) TheCard.CPLC.length},
                        TheCard.CPLC, new byte[]{(byte) 0x90, 0x00}));
            }
            return new ResponseAPDU(new byte[]{0x6D, 0x00}); // instruction not supported
        }

        @Override
        public int transmit(ByteBuffer command, ByteBuffer response) {
            byte[] apdu = new byte[command.remaining()];
            command.get(apdu);
            byte[] answer = transmit(new CommandAPDU(apdu)).getBytes();
            response.put(answer);
            return answer.length;
        }

        @Override
        public void close() {
            throw new IllegalStateException("the basic channel can't be closed");
        }
    }
}
