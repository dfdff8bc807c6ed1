/*
 * Plugin named randseed whose single function, get, returns a seed string for a named source. For
 * the netconf source it takes the bytes from NetConf.encodeNetworkConfigInfo and encrypts them
 * with a fresh 128-bit AES key. It then encrypts that AES key under an RSA public key kept as
 * base64 text. The ciphertext, a SHA-256 hash of the plain bytes and the encrypted key are packed
 * into one TLV structure and returned as base64. Any other source gives a fail response with code
 * -2, and any error on the netconf path becomes a runtime-exception response.
 */
package uz.yt.eimzo.kernel.plugin.randseed;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

import org.bouncycastle.util.encoders.Base64;

import uz.yt.eimzo.kernel.plugin.randseed.dto.JsonSeedResponse;
import uz.yt.eimzo.kernel.spi.plugin.AbstractPlugin;
import uz.yt.eimzo.kernel.spi.plugin.annotation.Arg;
import uz.yt.eimzo.kernel.spi.plugin.annotation.Func;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonFailResponse;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonResponse;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonRuntimeException;
import uz.yt.eimzo.kernel.utils.tlv.TagLengthValue;

public class RandSeedPlugin extends AbstractPlugin {

    public RandSeedPlugin() {
        super(
            "randseed",
            ""
        );
    }

    /**
     * Base64 text of an X.509-encoded RSA public key. It is a package-private instance field, and
     * getPublicKey parses it again on every netconf request.
     */
    String key = "" +
            "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAkEvIE+RqyRHlNc1uISAwT1KwuL" +
            "M86PdFC+3BJWTYm/veboZnBKDEOsQtHwr6jsy/Z9JSdqOwOL2YdMzoyyCt2UzF898TZoZP" +
            "pMY92EHKfVQnZSRcI66o8xcTIKy3dTboXE6x92pvR4GxoZywcLrpcV7w9ZBpOrUNOkr0vp" +
            "FR1My1dmPsZ4oPxP77LYqbLd5xfptbSGB7dJetyU7pfCo03g65bXrDknG2P1bdEV7zkSt1" +
            "qm6ax+z/IQuC2vwMhPmFYPB4WM5323MlLCBrb/zqlXXxu4oEXA5UF5KMlssW+NJ4Z9hfLa" +
            "euNSDk85Xzapem4y3rPQBlyOC8nFV6OOoOxQIDAQAB";



    @Func(name = "get", desc = "Получить seed")
    public JsonResponse get(@Arg(name = "source", desc = "Источник") String source) {
        // A switch on a String throws NullPointerException when source is null. That exception
        // escapes this method, unlike errors raised inside the netconf case.
        switch (source) {
            case "netconf":
                try {
                    // netconf is the only case. Any other value falls out of the switch to the
                    // fail response below.
                    return new JsonSeedResponse(getNetConfSeed());
                } catch (Throwable t) {
                    // Catches Throwable, so errors from key parsing, data collection or encryption
                    // are not thrown on. They become a response carrying the exception's simple
                    // class name and message.
                    return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
                }
        }
        // Reached for every source except netconf. It returns code -2 with a message that the seed
        // source is undefined.
        return new JsonFailResponse(-2, "Передан неопределенный источник seed");
    }

    private byte[] encrypt(byte[] data, PublicKey publicKey)
            throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException,
            IllegalBlockSizeException, BadPaddingException {
        // The bare RSA name leaves mode and padding to the provider default. doFinal throws
        // IllegalBlockSizeException if the data is larger than one RSA block can hold for this
        // key.
        final Cipher cipher = Cipher.getInstance("RSA");
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        return cipher.doFinal(data);
    }


    private PublicKey getPublicKey(String base64PublicKey)
            throws NoSuchAlgorithmException, InvalidKeySpecException {
        // The text is base64-decoded into raw bytes and then parsed as an X.509 key spec. A
        // malformed structure raises InvalidKeySpecException.
        X509EncodedKeySpec keySpec = new X509EncodedKeySpec(
                Base64.decode(base64PublicKey.getBytes()));
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        return keyFactory.generatePublic(keySpec);
    }


    private String getNetConfSeed()
            throws Exception {
        final PublicKey publicKey = getPublicKey(key);
        final KeyGenerator generator = KeyGenerator.getInstance("AES");
        // A 128-bit key means the RSA step below has to encrypt only 16 bytes.
        generator.init(128);
        final SecretKey secKey = generator.generateKey();
        byte[] data = NetConf.encodeNetworkConfigInfo();
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        // The hash covers the plain bytes before encryption, so a receiver can check them after
        // decrypting.
        final byte[] dataHash = digest.digest(data);
        // The bare AES name lets the provider choose mode and padding. The output holds only
        // ciphertext, so the receiver must decrypt with the same settings.
        final Cipher aesCipher = Cipher.getInstance("AES");
        aesCipher.init(Cipher.ENCRYPT_MODE, secKey);
        byte[] encdata = aesCipher.doFinal(data);
        // Only the raw AES key bytes go through RSA. The bulk data is encrypted with AES, so its
        // length is not limited by the RSA block size.
        byte[] enckey = encrypt(secKey.getEncoded(), publicKey);
        // Builds one container tagged 0xF0 holding three items in a fixed order: 0x10 is the AES
        // ciphertext, 0x11 is the 32-byte SHA-256 hash, and 0x12 is the RSA-encrypted key. A
        // reader finds each part by these tags.
        byte[] packed = TagLengthValue.encodeVector((byte) 0xF0,
                TagLengthValue.encode((byte) 0x10, encdata),
                TagLengthValue.encode((byte) 0x11, dataHash),
                TagLengthValue.encode((byte) 0x12, enckey));
        // This base64 text of the packed container is what get wraps into JsonSeedResponse.
        return Base64.toBase64String(packed);
    }
}
