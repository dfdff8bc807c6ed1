/*
 * Stand-in for the maker's ID-card library uz.yt.idcard.applet (not available): the E-IMZO applet.
 * The real card and its protocol can't be had, so this is the applet of the virtual card itself
 * (uz.yt.stub.smartcardio.VirtualReader), kept in memory with the card: its files, the user PIN and its tries,
 * the state and the key pair generated on the card on the curve OZDST-1092-2009-2-C. The private key never leaves it.
 * EImzoAppletFactory hands it out for the virtual card's channel. After personalization signing and key exchange
 * need the PIN, verified in the same connection.
 */
package uz.yt.idcard.applet;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.EnumMap;
import java.util.Map;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.StreamCipher;
import org.bouncycastle.crypto.engines.GOST28147Engine;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.macs.GOST28147Mac;
import org.bouncycastle.crypto.modes.GOFBBlockCipher;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.signers.ECGOST3410Signer;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.BigIntegers;

import uz.yt.cipher.CipherUtil;
import uz.yt.idcard.applet.dto.FileType;
import uz.yt.idcard.applet.dto.SecretKeyType;
import uz.yt.idcard.applet.dto.State;
import uz.yt.idcard.applet.exception.DataParseException;
import uz.yt.idcard.applet.exception.ISO7816Exception;
import uz.yt.idcard.applet.exception.InvalidUserPINException;
import uz.yt.pkix.asn1.yt.ECOzDSTNamedCurves;

public class EImzoApplet {

    private static final int PIN_TRIES = 10;
    private static final ECDomainParameters CURVE = ECOzDSTNamedCurves.getByName("OZDST-1092-2009-2-C");

    private final SecureRandom random = new SecureRandom();
    private final byte[] cplc;
    private final byte[] issuerKey = new byte[32];
    private final Map<FileType, byte[]> files = new EnumMap<>(FileType.class);
    private State state = State.NOT_PERSONALIZED;
    private String pin;
    private int triesRemaining;
    private boolean pinVerified;
    private AsymmetricCipherKeyPair keyPair;
    private byte[] challenge;

    public EImzoApplet(byte[] cplc) {
        this.cplc = cplc;
        random.nextBytes(issuerKey);
    }

    public static class PINInfo {
        private final int triesRemaining;

        PINInfo(int triesRemaining) {
            this.triesRemaining = triesRemaining;
        }

        public int getTriesRemaining() {
            return triesRemaining;
        }
    }

    public static class AppletStateInfo {
        private final State state;
        private final PINInfo userPIN;

        AppletStateInfo(State state, PINInfo userPIN) {
            this.state = state;
            this.userPIN = userPIN;
        }

        public State getState() {
            return state;
        }

        public PINInfo getUserPIN() {
            return userPIN;
        }
    }

    public AppletStateInfo getAppletStateInfo() {
        return new AppletStateInfo(state, getUserPINInfo());
    }

    public PINInfo getUserPINInfo() {
        return new PINInfo(triesRemaining);
    }

    public void readFile(FileType fileType, OutputStream out) throws ISO7816Exception, DataParseException, IOException {
        byte[] data = files.get(fileType);
        if (data == null) {
            throw new ISO7816Exception(0x6A82); // file not found
        }
        out.write(data);
    }

    public void writeFile(FileType fileType, byte[] data) {
        files.put(fileType, data.clone());
    }

    public void personalize(String pin) {
        this.pin = pin;
        triesRemaining = PIN_TRIES;
        state = State.PERSONALIZED;
    }

    public void validatePIN(String pin) throws ISO7816Exception {
        if (state != State.PERSONALIZED) {
            throw new ISO7816Exception(0x6985); // conditions of use not satisfied
        }
        pinVerified = triesRemaining > 0 && this.pin.equals(pin);
        if (!pinVerified) {
            triesRemaining = Math.max(0, triesRemaining - 1);
            throw new InvalidUserPINException(triesRemaining);
        }
        triesRemaining = PIN_TRIES;
    }

    /** Own format (the real one is unknown and the program only passes it on): the CPLC encrypted with GOST 28147
     * (GOFB, IV = the nonce's first 8 bytes) under the card issuer's key, then the GOST 28147 MAC of nonce and
     * ciphertext under the same key. */
    public byte[] getEncryptedSignedCPLC(byte[] nonce) {
        byte[] out = new byte[cplc.length + 4];
        StreamCipher cipher = new GOFBBlockCipher(new GOST28147Engine());
        cipher.init(true, new ParametersWithIV(new KeyParameter(issuerKey), Arrays.copyOf(nonce, 8)));
        cipher.processBytes(cplc, 0, cplc.length, out, 0);
        GOST28147Mac mac = new GOST28147Mac();
        mac.init(new KeyParameter(issuerKey));
        mac.update(nonce, 0, nonce.length);
        mac.update(out, 0, cplc.length);
        mac.doFinal(out, cplc.length);
        return out;
    }

    public byte[] eraseChallenge() {
        challenge = new byte[16];
        random.nextBytes(challenge);
        return challenge.clone();
    }

    /** Wipes the card when the response is the last challenge reversed. */
    public void erase(byte[] response) throws ISO7816Exception {
        boolean answered = challenge != null && Arrays.areEqual(Arrays.reverse(challenge), response);
        challenge = null;
        if (!answered) {
            throw new ISO7816Exception(0x6982); // security status not satisfied
        }
        files.clear();
        state = State.NOT_PERSONALIZED;
        pin = null;
        triesRemaining = 0;
        pinVerified = false;
        keyPair = null;
    }

    /** Returns the new public key as X||Y, each 32 bytes big-endian. */
    public byte[] generateKeyPair() {
        ECKeyPairGenerator generator = new ECKeyPairGenerator();
        generator.init(new ECKeyGenerationParameters(CURVE, random));
        keyPair = generator.generateKeyPair();
        ECPoint q = ((ECPublicKeyParameters) keyPair.getPublic()).getQ().normalize();
        return Arrays.concatenate(BigIntegers.asUnsignedByteArray(32, q.getAffineXCoord().toBigInteger()),
                BigIntegers.asUnsignedByteArray(32, q.getAffineYCoord().toBigInteger()));
    }

    /** The hash comes byte-reversed (a big-endian number); the signature is s||r, as the provider's OzDSt
     * signature writes it. */
    public byte[] signHash(byte[] hash) throws ISO7816Exception {
        checkKeyUse();
        ECGOST3410Signer signer = new ECGOST3410Signer();
        signer.init(true, new ParametersWithRandom(keyPair.getPrivate(), random));
        // BouncyCastle's signer reverses the digest itself, so it gets it in the hash function's order
        BigInteger[] rs = signer.generateSignature(Arrays.reverse(hash));
        return Arrays.concatenate(BigIntegers.asUnsignedByteArray(32, rs[1]), BigIntegers.asUnsignedByteArray(32, rs[0]));
    }

    /** peerXY: the peer's public point X||Y, each 32 bytes big-endian. */
    public byte[] keyExchange(byte[] peerXY, SecretKeyType type) throws ISO7816Exception {
        checkKeyUse();
        ECPoint q = CURVE.getCurve().createPoint(new BigInteger(1, Arrays.copyOfRange(peerXY, 0, 32)),
                new BigInteger(1, Arrays.copyOfRange(peerXY, 32, 64)));
        return CipherUtil.makeSharedSecretKey(keyPair.getPrivate(), new ECPublicKeyParameters(q, CURVE));
    }

    private void checkKeyUse() throws ISO7816Exception {
        if (state == State.PERSONALIZED && !pinVerified) {
            throw new ISO7816Exception(0x6982); // security status not satisfied
        }
        if (keyPair == null) {
            throw new ISO7816Exception(0x6A88); // referenced data not found
        }
    }

    void deselect() {
        pinVerified = false;
    }
}
