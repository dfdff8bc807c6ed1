/*
 * Stand-in for the maker's uz.yt.crypt library (not available): its GOST 28147-89 engine is
 * BouncyCastle's, of which uz.yt.crypt is a copy under another package.
 */
package uz.yt.crypt.engine;

public class GOST28147Engine extends org.bouncycastle.crypto.engines.GOST28147Engine {
}
