/*
 * Stand-in for the maker's ID-card library uz.yt.idcard.applet (not available): the key agreement the applet does.
 * ECDH_X_SHA256: SHA-256 over the 32-byte big-endian X coordinate of d*Q (the same key as uz.yt.cipher's ECDH_SHA256_X).
 */
package uz.yt.idcard.applet.dto;

public enum SecretKeyType {
    ECDH_X_SHA256
}
