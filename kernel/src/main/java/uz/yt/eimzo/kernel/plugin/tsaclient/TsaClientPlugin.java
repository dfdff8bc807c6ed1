/*
 * Exposes time-stamp operations as plugin functions that take Base64 data or hex signatures and
 * return JSON responses. Two functions build a time-stamp request and send it to the time-stamp
 * service at a given URL, returning the token in Base64. Two others only build the request and
 * return its encoding. The last one parses a token, collects its fields and certificates, and
 * checks its signature. Each function reads the inherited provider, and each catches Throwable, so
 * every failure comes back as a JsonRuntimeException with the exception's simple class name and
 * message instead of being thrown.
 */
package uz.yt.eimzo.kernel.plugin.tsaclient;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformationVerifier;
import org.bouncycastle.cms.jcajce.JcaSignerInfoVerifierBuilder;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;

import uz.yt.cams.us.common.context.Context;
import uz.yt.cams.us.common.pki.client.TsaClient;
import uz.yt.cams.us.common.pki.converter.ModelViewConverter;
import uz.yt.cams.us.common.pki.dto.TimeStampBasicInfo;
import uz.yt.eimzo.kernel.plugin.tsaclient.json.JsonTimeStampRequestResponse;
import uz.yt.eimzo.kernel.plugin.tsaclient.json.JsonTimeStampTokenInfoResponse;
import uz.yt.eimzo.kernel.plugin.tsaclient.json.JsonTimeStampTokenResponse;
import uz.yt.eimzo.kernel.spi.plugin.AbstractPlugin;
import uz.yt.eimzo.kernel.spi.plugin.annotation.Arg;
import uz.yt.eimzo.kernel.spi.plugin.annotation.Func;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonResponse;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonRuntimeException;
import uz.yt.pkix.jcajce.cms.YTCMSSignatureAlgorithmNameGenerator;

public class TsaClientPlugin extends AbstractPlugin {
    private static final Logger LOG = Logger.getLogger(TsaClientPlugin.class.getName());

    public TsaClientPlugin() {
        super("tsaclient", "Плагин для работы с токенами штампов времени");
    }

    /**
     * Only delegates to the superclass and adds no behaviour; the functions below read the
     * inherited provider field.
     */
    @Override
    public void setProvider(Provider provider) {
        super.setProvider(provider);
    }

    @Func(
            name = "get_timestamp_token_for_data",
            desc = "Получить токен штампа времени на данные от службы штампов времени по веб-ссылке"
    )
    public JsonResponse getTimeStampTokenData(
            @Arg(
                    name = "data_64",
                    desc = "Данные в кодировке BASE64 (будут предваритьльно декодированы)"
            ) String data_64,
            @Arg(
                    name = "tsaUrl",
                    desc = "Веб-ссылка службы штампов времени"
            ) String tsaUrl
    ) {
        try {
            // The Base64 input is decoded before the request is built, so the request covers the
            // raw bytes and not their text form; invalid Base64 fails here and ends in the
            // Throwable branch.
            TimeStampRequest tsr = TsaClient.generateTimeStampRequestWithOzDST1106(provider, Base64.decode(data_64));
            // new URL rejects a malformed address before any network call; that case is handled by
            // the MalformedURLException branch.
            TsaClient tsaClient = new TsaClient(provider, new URL(tsaUrl));
            // A fresh Context is made per call, and the token's encoded form is returned as
            // Base64.
            return new JsonTimeStampTokenResponse(
                    Base64.toBase64String(
                            tsaClient
                                    .getTimeStampToken(new Context(), tsr)
                                    .getEncoded()));
        } catch (MalformedURLException ex) {
            // The message is passed as a log parameter rather than as a Throwable, so this branch
            // logs no stack trace, unlike the catch-all below.
            LOG.log(Level.SEVERE, name, ex.getMessage());
            return new JsonRuntimeException(ex.getClass().getSimpleName(), ex.getMessage());
        } catch (Throwable t) {
            LOG.log(Level.SEVERE, name, t);
            return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
        }
    }

    @Func(
            name = "get_timestamp_token_for_signature",
            desc = "Получить токен штампа времени на подпись от службы штампов времени по веб-ссылке"
    )
    public JsonResponse getTimeStampTokenSignature(
            @Arg(
                    name = "signature_hex",
                    desc = "Подписть в формате HEX"
            ) String signature_hex,
            @Arg(
                    name = "tsaUrl",
                    desc = "Веб-ссылка службы штампов времени"
            ) String tsaUrl
    ) {
        try {
            // Same flow as the data variant, except that the input is a hex string; hex that
            // cannot be decoded fails here and is caught by the Throwable branch.
            TimeStampRequest tsr = TsaClient.generateTimeStampRequestWithOzDST1106(provider, Hex.decode(signature_hex));
            TsaClient tsaClient = new TsaClient(provider, new URL(tsaUrl));
            return new JsonTimeStampTokenResponse(
                    Base64.toBase64String(
                            tsaClient
                                    .getTimeStampToken(new Context(), tsr)
                                    .getEncoded()));
        } catch (MalformedURLException ex) {
            LOG.log(Level.SEVERE, name, ex.getMessage());
            return new JsonRuntimeException(ex.getClass().getSimpleName(), ex.getMessage());
        } catch (Throwable t) {
            LOG.log(Level.SEVERE, name, t);
            return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
        }
    }

    @Func(
            name = "get_timestamp_token_request_for_data",
            desc = "Получить запрос на получения токена штампа времени для данных"
    )
    public JsonResponse getTimeStampTokenRequestData(
            @Arg(
                    name = "data_64",
                    desc = "Данные в кодировке BASE64 (будут предваритьльно декодированы)"
            ) String data_64
    ) {
        try {
            // No network call: the request is only built locally, so the caller can send it to a
            // time-stamp service by other means.
            TimeStampRequest tsr = TsaClient.generateTimeStampRequestWithOzDST1106(provider, Base64.decode(data_64));
            // The request's encoding is returned in Base64, the same form the token functions
            // return.
            return new JsonTimeStampRequestResponse(Base64.toBase64String(tsr.getEncoded()));
        } catch (IOException | NoSuchAlgorithmException ex) {
            LOG.log(Level.SEVERE, name, ex.getMessage());
            return new JsonRuntimeException(ex.getClass().getSimpleName(), ex.getMessage());
        } catch (Throwable t) {
            LOG.log(Level.SEVERE, name, t);
            return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
        }
    }

    @Func(
            name = "get_timestamp_token_request_for_signature",
            desc = "Получить запрос на получения токена штампа времени для подписи"
    )
    public JsonResponse getTimeStampTokenRequestSignature(
            @Arg(
                    name = "signature_hex",
                    desc = "Подписть в формате HEX"
            ) String signature_hex
    ) {
        try {
            TimeStampRequest tsr = TsaClient.generateTimeStampRequestWithOzDST1106(provider, Hex.decode(signature_hex));
            return new JsonTimeStampRequestResponse(Base64.toBase64String(tsr.getEncoded()));
        } catch (IOException | NoSuchAlgorithmException ex) {
            LOG.log(Level.SEVERE, name, ex.getMessage());
            return new JsonRuntimeException(ex.getClass().getSimpleName(), ex.getMessage());
        } catch (Throwable t) {
            LOG.log(Level.SEVERE, name, t);
            return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
        }
    }

    @Func(
            name = "get_timestamp_token_info",
            desc = "Получить информацию о токене штампа времени"
    )
    public JsonResponse getTimeStampTokenInfo(
            @Arg(
                    name = "timestamp_token_64",
                    desc = "Токен штампа времени в кодировке BASE64"
            ) String timestamp_token_64
    ) {
        try {
            // The Base64 token is parsed as CMS signed data, and TimeStampToken then requires that
            // data to hold a time-stamp structure, failing otherwise.
            CMSSignedData signedData = new CMSSignedData(Base64.decode(timestamp_token_64));
            TimeStampToken token = new TimeStampToken(signedData);
            TimeStampBasicInfo info = getTimeStampTokenInfo(token);
            // The inherited dateFormat pattern decides how the view shows dates such as the
            // token's generation time.
            ModelViewConverter mvc = new ModelViewConverter(new SimpleDateFormat(dateFormat));
            // The result carries the converted view of the info, not the raw token.
            return new JsonTimeStampTokenInfoResponse(mvc.get(info));
        } catch (Throwable t) {
            LOG.log(Level.SEVERE, name, t);
            return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
        }
    }

    // Collects the token's certificates and fields, then checks the signature against the signer's certificate.
    private TimeStampBasicInfo getTimeStampTokenInfo(TimeStampToken token) {
        TimeStampBasicInfo info = new TimeStampBasicInfo();
        // A null selector matches every certificate in the token's store, so all embedded
        // certificates are collected.
        Collection<X509CertificateHolder> certs = token.getCertificates().getMatches(null);
        for (Iterator<X509CertificateHolder> cit = certs.iterator(); cit.hasNext(); ) {
            X509CertificateHolder holder = cit.next();
            try {
                // A certificate that fails conversion is logged and skipped, so the info may hold
                // fewer certificates than the token carries.
                X509Certificate cer = new JcaX509CertificateConverter().setProvider(provider).getCertificate(holder);
                info.addCertificates(cer);
            } catch (CertificateException e) {
                LOG.log(Level.SEVERE, "", e);
            }
        }

        info.setSignerId(token.getSID());
        info.setTsaPolicy(token.getTimeStampInfo().getPolicy());
        info.setTime(token.getTimeStampInfo().getGenTime());
        info.setHashAlgorithm(token.getTimeStampInfo().getHashAlgorithm());
        info.setSerialNumber(token.getTimeStampInfo().getSerialNumber());
        // The TSA name is optional in a token, so a missing one is stored as null instead of
        // calling toString on null.
        info.setTsa(token.getTimeStampInfo().getTsa() == null ? null : token.getTimeStampInfo().getTsa().toString());
        info.setMessageImprintAlgOID(token.getTimeStampInfo().getMessageImprintAlgOID());
        info.setMessageImprintDigest(token.getTimeStampInfo().getMessageImprintDigest());

        // Only certificates matching the signer identifier are tried for verification.
        Collection cs = token.getCertificates().getMatches(token.getSID());
        for (Iterator<X509CertificateHolder> iter = cs.iterator(); iter.hasNext(); ) {
            try {
                X509Certificate cer = new JcaX509CertificateConverter().setProvider(provider).getCertificate(iter.next());
                DigestCalculatorProvider digProv = new JcaDigestCalculatorProviderBuilder().setProvider(provider).build();
                // The verifier uses the provider's digests and the
                // YTCMSSignatureAlgorithmNameGenerator, so signature algorithms that generator
                // names can be checked.
                SignerInformationVerifier verifier = new JcaSignerInfoVerifierBuilder(digProv).setSignatureAlgorithmNameGenerator(new YTCMSSignatureAlgorithmNameGenerator()).build(cer);
                try {
                    // A failure inside the signature check is only logged; the verified flag is
                    // then left as it was and no exception is recorded.
                    info.setVerified(token.isSignatureValid(verifier));
                } catch (Throwable t) {
                    LOG.log(Level.SEVERE, "", t);
                }
                // Only the first matching certificate is tried; if none matches, the loop body
                // never runs and the verified flag is never set.
                break;
            } catch (CertificateException | OperatorCreationException e) {
                LOG.log(Level.SEVERE, "", e);
                // Certificate or verifier-building failures are stored on the info, so the caller
                // can see why no verification result exists.
                info.setException(e);
                break;
            }
        }
        return info;
    }
}
