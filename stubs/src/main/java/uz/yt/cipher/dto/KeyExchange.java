/*
 * Stand-in for the maker's uz.yt.cipher library (not available): the key exchange.
 * ECDH_SHA256_X: P = d * Q (own private scalar, peer's public point), key = SHA-256 over the 32-byte
 * big-endian X coordinate of P (the same key the ID card's ECDH_X_SHA256 gives).
 */
package uz.yt.cipher.dto;

public enum KeyExchange {
    ECDH_SHA256_X
}
