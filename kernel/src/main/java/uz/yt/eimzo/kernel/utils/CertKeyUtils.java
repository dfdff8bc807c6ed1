/*
 * Checks that a public and a private key belong together. It signs a test message carrying the
 * current time with the private key and verifies that signature with the public key, both through
 * the BC provider. The signature algorithm is the default that DefaultAlgParams gives for the
 * public key's algorithm. The method returns the verify result, and provider or algorithm errors
 * propagate to the caller.
 */
package uz.yt.eimzo.kernel.utils;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Date;

import uz.yt.pkix.DefaultAlgParams;

public class CertKeyUtils {

	public static boolean verifyPublicPrivateKey(PublicKey publicKey,
			PrivateKey privateKey) throws Exception {
		byte[] message = ("THIS IS A TEST MESSAGE AT: " + new Date().toString())
				.getBytes();
		String signAlg = DefaultAlgParams.getDefaultSignatureAlg(publicKey
				.getAlgorithm());
		Signature sig = Signature.getInstance(signAlg, "BC");
		sig.initSign(privateKey);
		sig.update(message);
		byte[] sign = sig.sign();
		Signature ver = Signature.getInstance(signAlg, "BC");
		ver.initVerify(publicKey);
		ver.update(message);
		return ver.verify(sign);
	}
}
