/*
 * Static helpers for the kernel: operating-system detection from the os.name property, discovery
 * of drive mount points, file and zip loading, X.509 certificate construction, signature checks
 * against an embedded certificate, and certificate-path building. OS is read once at class load
 * and drives the four is* checks, which listRemovable tests in Windows, Mac, Unix/Solaris order,
 * so the first match wins. findDisks builds on listRemovable and applies the optional
 * DISKS_WHITELIST. issueTemporaryCertificate chains makeSelfSignedX509v1Certificate and
 * makeX509v3CACertificate into a three-level chain. Callers may set the public DISKS_WHITELIST and
 * DEFAULT_MACOS_VOLUMES_DIRECTORY fields before listing drives.
 */
package uz.yt.eimzo.kernel.utils;

import com.google.common.io.Files;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.PKIXCertPathValidatorResult;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.asn1.x509.PolicyQualifierId;
import org.bouncycastle.asn1.x509.PolicyQualifierInfo;
import org.bouncycastle.asn1.x509.UserNotice;
import org.bouncycastle.cert.CertIOException;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v1CertificateBuilder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v1CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.util.encoders.Hex;

import uz.yt.cams.us.common.context.Context;
import uz.yt.cams.us.common.pki.CertificatePathBuilderValidator;
import uz.yt.cams.us.common.pki.exception.CertificatePathBuildException;
import uz.yt.cams.us.common.pki.exception.CertificatePathValidationException;
import uz.yt.cams.us.common.pki.provider.TrustedCertificateProvider;
import uz.yt.pkix.DefaultAlgParams;
import uz.yt.pkix.asn1.yt.YTObjectIdentifiers;

public class CommonUtils {
	
	/**
	 * Hex-encoded DER certificate whose public key verifyContent uses to check signatures; it is
	 * decoded again on each verifyContent call.
	 */
	public static final String VERIFY_CERTIFICATE = "308202A030820248A003020102020456A0BE25300F060B2A865C030F01010202020205003081BF310B300906035504061302555A3114301206035504080C0B4F277A62656B6973746F6E311D301B06035504070C144162617920342C20546F73686B656E742073682E31253023060355040A0C1C59616E6769205465786E6F6C6F676979616C6172204D61726B617A693141303F060355040B0C38456C656B74726F6E20526171616D6C6920496D7A6F206B616C69746C61726E6920726F27797861746761206F6C697368206D61726B617A693111300F06035504030C085954434150495753301E170D3136303132313131313834395A170D3439303132313131313834395A3081BF310B300906035504061302555A3114301206035504080C0B4F277A62656B6973746F6E311D301B06035504070C144162617920342C20546F73686B656E742073682E31253023060355040A0C1C59616E6769205465786E6F6C6F676979616C6172204D61726B617A693141303F060355040B0C38456C656B74726F6E20526171616D6C6920496D7A6F206B616C69746C61726E6920726F27797861746761206F6C697368206D61726B617A693111300F06035504030C0859544341504957533060301906092A865C030F01010201300C060A2A865C030F01010201010343000440BD8CA7EF42E6272B40CD5D49BC19E15DAD176F4ED254EA1DC228B6BE1A37C729499786478E1D06C0CBC33351F7D233A5EF1A4B0B2A33130D27D1793AD20114BEA3243022300B0603551D0F04040302078030130603551D25040C300A06082B06010505070303300F060B2A865C030F0101020202020500034100BB066B758927779277960EBEC582DFE4B05AADBFB3E2BBC2832C162B3D2A28A43F9D69F7563036F4EA118F7A74A6228CB98C91214443E532323F25747C7F546A";
	
    /**
     * Lower-cased once at class load, so the checks below are plain substring tests; for example
     * "Windows 10" becomes "windows 10", which contains "win".
     */
    private static String OS = System.getProperty("os.name").toLowerCase();

    /**
     * Optional set of Windows drive paths, each ending with the separator, for example "D:\". When
     * it is non-null, findDisks keeps only listed roots on Windows; null means no filtering.
     */
    public static Set<String> DISKS_WHITELIST = null;

    // Mount-point directory for macOS; defaults to "/Volumes".
    public static String DEFAULT_MACOS_VOLUMES_DIRECTORY = "/Volumes";

    public static boolean isWindows() {

        return (OS.contains("win"));

    }

    public static boolean isMac() {

        return (OS.contains("mac"));

    }

    /**
     * Matches "nix", "nux" or "aix", so names such as "linux" and "aix" count as Unix.
     */
    public static boolean isUnix() {

        return (OS.contains("nix") || OS.contains("nux") || OS
            .contains("aix"));

    }

    public static boolean isSolaris() {

        return (OS.contains("sunos"));

    }
	
	/**
	 * Parses the DER bytes into a Bouncy Castle holder, then converts it to a JCA X509Certificate
	 * through the given provider; malformed bytes raise an exception from the holder constructor.
	 */
	public static X509Certificate convert(byte[] cert, Provider provider) throws IOException, CertificateException{
		X509CertificateHolder certh = new X509CertificateHolder(cert);
		return new JcaX509CertificateConverter().setProvider(provider).getCertificate(certh);
	}
	
	/**
	 * Reads the whole file into memory in 1024-byte chunks; an empty file yields an empty array.
	 */
	public static byte[] loadFromFile(String fileName) throws IOException{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		FileInputStream fis = new FileInputStream(fileName);
		byte[] buffer = new byte[1024];
		int read = 0;
		
		// read returns -1 only at end of stream, so a short read is copied by its actual count
		// rather than the full buffer length.
		while ((read = fis.read(buffer)) != -1){
			bos.write(buffer, 0, read);
		}
		
		fis.close();
		return bos.toByteArray();
	}
	
	/**
	   * OS depended disk or scsi path listing
	   */
	  public static Set<String> findDisks() {
	        Set<String> drives = new HashSet<>();
	        // Candidates come from listRemovable; an empty array gives an empty set.
	        File[] roots = listRemovable();
	        for (File root : roots) {
	            String path = root.getAbsolutePath();
	            // Every path is made to end with the separator, so "/Volumes/USB" becomes
	            // "/Volumes/USB/" and whitelist lookups compare like with like; Windows roots such
	            // as "C:\" already end with it.
	            if (!path.endsWith(File.separatorChar + "")) {
	                path += File.separatorChar;
	            }

	            // Whitelist filtering applies only on Windows with a non-null DISKS_WHITELIST; on
	            // other systems every root reaches the set even when the whitelist is set.
	            if (isWindows() && DISKS_WHITELIST != null) {
	                if (!DISKS_WHITELIST.contains(path)) continue;
	                drives.add(path);
	            }

	            drives.add(path);
	        }
	        return drives;
	    }

	    /*
	    Lists mount points of removable drives, separately for each OS.
	     */
	    public static File[] listRemovable() {
	        // On Windows every filesystem root, meaning each drive letter, is returned rather than
	        // only removable ones; narrowing is left to the whitelist in findDisks.
	        if (isWindows())
	            return File.listRoots();

	        else if (isMac()) {
	            // list drives mounted under the volumes directory
	            File media = new File(DEFAULT_MACOS_VOLUMES_DIRECTORY);

	            // If the volumes directory is missing or is not a directory, control falls through
	            // to the empty array at the end.
	            if (media.exists() && media.isDirectory()) {
	                // Only subdirectories count as mount points, and plain files in the directory
	                // are skipped.
	                return media.listFiles(new FileFilter() {
	                    @Override
	                    public boolean accept(File file) {
	                        return file.isDirectory();
	                    }
	                });
	            }
	        } else if (isUnix() || isSolaris()) {
	            // list mounts under /media and under /media/<user name>
	            File media = new File("/media");
	            // /media is scanned first, and the per-user directory is scanned one level deeper
	            // below.
	            if (media.exists() && media.isDirectory()) {
	                List<File> allMounts = new ArrayList<>();
	                File[] mounts = media.listFiles(new FileFilter() {
	                    @Override
	                    public boolean accept(File file) {
	                        return file.isDirectory();
	                    }
	                });

	                // Direct subdirectories of /media are added here, and these include the
	                // per-user directory itself when it exists.
	                allMounts.addAll(Arrays.asList(mounts));

	                // user.name selects the per-user mount directory; for example user "u1" gives
	                // /media/u1.
	                String userName = System.getProperty("user.name");
	                File userMedia = new File(media, userName);
	                if (userMedia.exists() && userMedia.isDirectory()) {
	                    File[] userMounts = userMedia.listFiles(new FileFilter() {
	                        @Override
	                        public boolean accept(File file) {
	                            return file.isDirectory();
	                        }
	                    });
	                    allMounts.addAll(Arrays.asList(userMounts));
	                }

	                // The result lists /media entries first, followed by the per-user entries.
	                return allMounts.toArray(new File[] {});
	            }
	        } else {
	            // fallback to /mnt directory
	            File media = new File("/mnt");
	            // Any OS not matched above looks for mounts under /mnt.
	            if (media.exists() && media.isDirectory()) {
	                return media.listFiles(new FileFilter() {
	                    @Override
	                    public boolean accept(File file) {
	                        return file.isDirectory();
	                    }
	                });
	            }
	        }

	        // Reached when the mount directory for the detected OS is missing or is not a
	        // directory.
	        return new File[] {};
	    }

	
	  /**
	   * Creates self-signed X.509v1 certificate
	   * 
	   * @throws OperatorCreationException
	   * @throws CertificateException
	   */
	  public static X509Certificate makeSelfSignedX509v1Certificate(
	      BigInteger serialNumber, KeyPair keyPair, String subjectX500name,
	      Date validFrom, Date validTo, Provider provider)
	      throws OperatorCreationException, CertificateException {
		  // The same name is used as subject and issuer, and the key pair's own private key signs
		  // it, so the certificate is self-signed; v1 certificates carry no extensions.
		  X509v1CertificateBuilder certBldr = new JcaX509v1CertificateBuilder(
	        new X500Name(subjectX500name), serialNumber, validFrom, validTo,
	        new X500Name(subjectX500name), keyPair.getPublic());

	    // The signature algorithm is derived from the private key's algorithm through
	    // DefaultAlgParams, so the key type decides the algorithm.
	    ContentSigner signer = new JcaContentSignerBuilder(
	    		DefaultAlgParams.getDefaultSignatureAlg(keyPair.getPrivate().getAlgorithm())).setProvider(provider).
	        build(keyPair.getPrivate());
	    // Builds the signed structure and converts it to a JCA certificate through the given
	    // provider.
	    return new JcaX509CertificateConverter().setProvider(provider)
	        .getCertificate(certBldr.build(signer));
	  }

	  /**
	   * Creates x.509v3 certificate signed by the given signer, marked as CA when isCa is set
	   * 
	   * @throws NoSuchAlgorithmException
	   * @throws CertIOException
	   * @throws OperatorCreationException
	   * @throws CertificateException
	   */
	  public static X509Certificate makeX509v3CACertificate(
	      BigInteger serialNumber, PublicKey subjectPublicKey,
	      String subjectX500name, PrivateKey signerPrivateKey,
	      X509Certificate signerCertificate, Date validFrom, Date validTo,
	      int keyUsage, PolicyInformation[] policyInformation, boolean isCa,
	      Provider provider) throws NoSuchAlgorithmException,
	      CertIOException, OperatorCreationException, CertificateException {
	    // The issuer name is taken from the subject of signerCertificate, so the new certificate
	    // chains to that signer.
	    X509v3CertificateBuilder certBldr = new JcaX509v3CertificateBuilder(
	        signerCertificate, serialNumber, validFrom, validTo,
	        new X500Name(subjectX500name), subjectPublicKey);

	    JcaX509ExtensionUtils extUtils = new JcaX509ExtensionUtils();

	    // The authority key identifier comes from the signer's public key and the subject key
	    // identifier from the subject key, both non-critical, which lets path builders match each
	    // issuer to its subject.
	    certBldr
	        .addExtension(
	            Extension.authorityKeyIdentifier,
	            false,
	            extUtils.createAuthorityKeyIdentifier(signerCertificate
	                .getPublicKey()));
	    certBldr.addExtension(Extension.subjectKeyIdentifier, false,
	        extUtils.createSubjectKeyIdentifier(subjectPublicKey));

	    // BasicConstraints(0) marks a CA with path length 0, so it may issue only end-entity
	    // certificates; a non-CA certificate gets no basic constraints extension at all.
	    if (isCa) {
	      certBldr.addExtension(Extension.basicConstraints, true,
	          new BasicConstraints(0));
	    }

	    // A null or empty policy array skips the extension; otherwise the policies are added as
	    // critical.
	    if (policyInformation != null && policyInformation.length > 0)
	      certBldr.addExtension(Extension.certificatePolicies, true,
	          new CertificatePolicies(policyInformation));

	    // keyUsage is a bit mask of KeyUsage flags and is always added as critical.
	    certBldr.addExtension(Extension.keyUsage, true, new KeyUsage(keyUsage));

	    // Signed with the signer's private key, whose algorithm picks the signature algorithm.
	    ContentSigner signer = new JcaContentSignerBuilder(
	    		DefaultAlgParams.getDefaultSignatureAlg(signerPrivateKey.getAlgorithm()))
	        .setProvider(provider).build(signerPrivateKey);
	    return new JcaX509CertificateConverter().setProvider(provider)
	        .getCertificate(certBldr.build(signer));
	  }

	  /**
	   * Builds a temporary chain for subjectPublicKey: a fresh self-signed root, a CA signed by
	   * that root, and an end-entity certificate for the subject signed by the CA. All three are
	   * valid from now for 7 days and share one random source for their serials.
	   */
	  public static X509Certificate[] issueTemporaryCertificate(
	      PublicKey subjectPublicKey, String subjectX500Name, Provider provider)
	      throws InvalidAlgorithmParameterException, NoSuchAlgorithmException,
	      OperatorCreationException, CertificateException, CertIOException {
	    Random rand = new SecureRandom();
	    // The new root and CA keys use the same algorithm and default parameters as the subject
	    // key, so DefaultAlgParams must support that algorithm.
	    KeyPairGenerator kpg = KeyPairGenerator.getInstance(
	        subjectPublicKey.getAlgorithm(), provider);
	    kpg.initialize(DefaultAlgParams.getDefaultKeyParamSpec(subjectPublicKey
	        .getAlgorithm()));
	    KeyPair rootKeyPair = kpg.generateKeyPair();

	    Date now = new Date();

	    Calendar cal = Calendar.getInstance();
	    cal.setTime(now);
	    // Validity ends 7 days after now; for example, a chain issued on day 1 at noon expires on
	    // day 8 at noon.
	    cal.add(Calendar.DATE, 7);

	    Date then = cal.getTime();

	    // Serial numbers are random non-negative 64-bit values, below 2^64, drawn from
	    // SecureRandom.
	    X509Certificate rootCertificate = makeSelfSignedX509v1Certificate(
	        new BigInteger(64, rand), rootKeyPair,
	        "CN=Temporary Root,L=Tashkent,C=UZ", now, then, provider);

	    // make CA certificate signed by the root
	    int keyUsage = KeyUsage.digitalSignature
	        | KeyUsage.nonRepudiation | KeyUsage.keyAgreement
	        | KeyUsage.cRLSign | KeyUsage.keyCertSign;
	    // The CA key pair is separate from the root pair, and the root's private key signs the CA
	    // certificate.
	    KeyPair caKeyPair = kpg.generateKeyPair();
	    X509Certificate caCertificate = makeX509v3CACertificate(new BigInteger(
	        64, rand), caKeyPair.getPublic(), "CN=Temporary CA,L=Tashkent,C=UZ",
	        rootKeyPair.getPrivate(), rootCertificate, now, then, keyUsage, null,
	        true, provider);

	    // make end entity certificate
	    keyUsage = KeyUsage.keyAgreement;

	    // The end-entity certificate allows key agreement only and carries one critical policy
	    // under branch 2 of the YT_OTHER arc, with a user-notice text saying it is a non-qualified
	    // self-signed certificate.
	    PolicyInformation[] policyInformations = { new PolicyInformation(
	        YTObjectIdentifiers.YT_OTHER.branch("2"), new DERSequence(
	            new PolicyQualifierInfo(PolicyQualifierId.id_qt_unotice,
	                new UserNotice(null,
	                    "Неквалифицированный самоподписанный сертификат."))))

	    };

	    // With isCa false the leaf gets no basic constraints; the CA's private key signs it, and
	    // it chains to caCertificate.
	    X509Certificate subjectCertificate = makeX509v3CACertificate(
	        new BigInteger(64, rand), subjectPublicKey, subjectX500Name,
	        caKeyPair.getPrivate(), caCertificate, now, then, keyUsage,
	        policyInformations, false, provider);

	    // Ordered leaf first, then the CA, then the root.
	    return new X509Certificate[] { subjectCertificate, caCertificate,
	        rootCertificate };
	  }

	  /**
	   * Reads every entry of an in-memory zip into a map from entry name to bytes; a repeated name
	   * keeps the last entry's content, and a directory entry maps to an empty array.
	   */
	  public static Map<String, byte[]> getZipContent(byte[] zip)
	      throws IOException {
	    Map<String, byte[]> map = new HashMap<>();
	    ByteArrayInputStream bis = new ByteArrayInputStream(zip);
	    ZipInputStream zis = new ZipInputStream(bis);
	    ZipEntry entry;
	    // read files from zip
	    while ((entry = zis.getNextEntry()) != null) {
	      String name = entry.getName();
	      ByteArrayOutputStream bos = new ByteArrayOutputStream();
	      byte[] buf = new byte[1024];
	      int read = 0;
	      // ZipInputStream.read returns -1 at the end of the current entry, so this loop copies
	      // exactly one entry before getNextEntry moves on.
	      while ((read = zis.read(buf, 0, buf.length)) >= 0) {
	        bos.write(buf, 0, read);
	      }
	      bos.close();
	      byte[] content = bos.toByteArray();
	      map.put(name, content);
	    }
	    return map;
	  }
	  
	  /**
	   * Writes content to f through Guava, replacing any existing contents of the file.
	   */
	  public static void saveFile(File f, byte[] content) throws IOException{
		  Files.write(content, f);
	  }
	  
	  /**
	   * Reads the whole file into memory with NIO.
	   */
	  public static byte[] loadFile(File file) throws IOException{
		  return java.nio.file.Files.readAllBytes(file.toPath());
	  }
	  
	  /**
	   * Checks a hex-encoded signature over content against the public key of the embedded
	   * VERIFY_CERTIFICATE. content is first hashed with the named digest from the given provider,
	   * and that digest is then fed to the Signature as its message. Any failure, including bad
	   * hex, an unknown algorithm or a null argument, returns false instead of throwing.
	   */
	  public static boolean verifyContent(byte[] content, String signature, Provider provider){
		  try{
			
			  X509CertificateHolder cert = new X509CertificateHolder(Hex.decode(VERIFY_CERTIFICATE));
			  X509Certificate certificate = new JcaX509CertificateConverter().setProvider(provider).getCertificate(cert);
			  
			  MessageDigest digest = MessageDigest.getInstance("OZDST-1106-2009-2-A", provider);
			  byte[] message = content;
			  digest.update(message, 0, message.length);
			  byte[] dig = digest.digest();
				
			  // The signature algorithm follows the key algorithm of the embedded certificate.
			  Signature ver = Signature.getInstance(DefaultAlgParams.getDefaultSignatureAlg(certificate.getPublicKey().getAlgorithm()), provider);
			  ver.initVerify(certificate.getPublicKey());
			  ver.update(dig);
			  return ver.verify(Hex.decode(signature));
		  }catch (Throwable t){
			  return false;
		  }
	  }

	/**
	 * Builds a certification path from target to a trust anchor using allCertificates as
	 * candidates, copies each path certificate into chain, validates the path, and returns the
	 * anchor's certificate. Build and validation failures propagate as the declared exceptions.
	 */
	public static X509Certificate verifyCertificateChainReturnTrust(Provider provider, X509Certificate target,
																	List<X509Certificate> allCertificates, Date time,
																	List<X509Certificate> chain, TrustedCertificateProvider trustedCertificateProvider)
			throws CertificatePathBuildException, CertificatePathValidationException, CertificateEncodingException,
			CertificateException, IOException {
		// target is appended to the caller's list, so this call changes allCertificates.
		allCertificates.add(target);
		CertificatePathBuilderValidator builderValidator = new CertificatePathBuilderValidator(provider, trustedCertificateProvider);
		PKIXCertPathBuilderResult builderResult = builderValidator.buildCertPath(new Context(), target, allCertificates, time);
		// Each path certificate is re-encoded through the given provider, so chain holds
		// certificates from that provider; chain is filled before validation and stays filled even
		// if validation then throws.
		for (Certificate certificate : builderResult.getCertPath().getCertificates()) {
			chain.add(new JcaX509CertificateConverter().setProvider(provider)
					.getCertificate(new X509CertificateHolder(certificate.getEncoded())));
		}
		// validateCertPath takes no arguments, so it works on state left by buildCertPath in the
		// same builderValidator and has to come after it.
		PKIXCertPathValidatorResult validatorResult = builderValidator.validateCertPath();
		return validatorResult.getTrustAnchor().getTrustedCert();
	}

}
