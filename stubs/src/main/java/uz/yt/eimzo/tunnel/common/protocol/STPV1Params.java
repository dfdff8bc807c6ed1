/*
 * Stand-in for the maker's tunnel library uz.yt.eimzo.tunnel (not available): the parameters of protocol
 * version 1: key exchange, GOST 28147-89 S-box and stream mode, and data for the server
 * (TunnelPlugin sends the destination id as its one byte).
 */
package uz.yt.eimzo.tunnel.common.protocol;

import uz.yt.cipher.dto.CipherEngine;
import uz.yt.cipher.dto.KeyExchange;
import uz.yt.cipher.dto.Mode;

public class STPV1Params {

    private final KeyExchange keyExchange;
    private final CipherEngine cipherEngine;
    private final Mode mode;
    private final byte[] data;

    public STPV1Params(KeyExchange keyExchange, CipherEngine cipherEngine, Mode mode, byte[] data) {
        this.keyExchange = keyExchange;
        this.cipherEngine = cipherEngine;
        this.mode = mode;
        this.data = data;
    }

    public KeyExchange getKeyExchange() {
        return keyExchange;
    }

    public CipherEngine getCipherEngine() {
        return cipherEngine;
    }

    public Mode getMode() {
        return mode;
    }

    public byte[] getData() {
        return data;
    }
}
