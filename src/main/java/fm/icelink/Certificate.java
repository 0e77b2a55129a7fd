/*
 * Generates a new EC key pair per instance and a self-signed X.509 certificate for it, and keeps
 * the DER bytes with the private key. DTLSEndpoint signs with the key and sends the DER. The
 * static fingerprint method hashes both the local DER and the DER a peer presents.
 */
package fm.icelink;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * A self-signed ECDSA P-256 certificate and its private key, for DTLS.
 */
public class Certificate
{
    private PrivateKey _privateKey;
    private byte[] _bytes;

    public Certificate() throws Exception
    {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        KeyPair keyPair = generator.generateKeyPair();
        X500Name name = new X500Name("CN=icelink");
        // The current time in milliseconds is also used as the serial number. Validity runs from
        // one day (86400000 ms) before now to 30 days after, so a peer whose clock is somewhat
        // behind still sees it as valid.
        long now = System.currentTimeMillis();
        // Subject and issuer are the same name, and the certificate is signed with its own key,
        // which is what makes it self-signed.
        _bytes = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now), new java.util.Date(now - 86400000L), new java.util.Date(now + 30 * 86400000L), name, keyPair.getPublic())
            .build(new JcaContentSignerBuilder("SHA256withECDSA").build(keyPair.getPrivate())).getEncoded();
        _privateKey = keyPair.getPrivate();
    }

    public PrivateKey getPrivateKey()
    {
        return _privateKey;
    }

    /** The DER encoding. */
    public byte[] getBytes()
    {
        return _bytes;
    }

    public String getFingerprint(String algorithm) throws Exception
    {
        return getFingerprint(algorithm, _bytes);
    }

    /**
     * The fingerprint of DER certificate bytes in SDP form (RFC 8122): upper-case hex pairs
     * joined by colons, for an algorithm name such as "sha-256".
     */
    public static String getFingerprint(String algorithm, byte[] certificateBytes) throws Exception
    {
        StringBuilder fingerprint = new StringBuilder();
        // The algorithm name goes straight to MessageDigest, whose lookup ignores case. An unknown
        // name throws, and verifyRemoteCertificate turns that into a bad_certificate alert.
        for (byte b : MessageDigest.getInstance(algorithm).digest(certificateBytes))
        {
            // A colon is added only once the builder is not empty, so digest bytes 0x0A, 0xFF give
            // "0A:FF". A 32-byte SHA-256 digest gives 95 characters.
            fingerprint.append(fingerprint.length() == 0 ? "" : ":").append(String.format("%02X", b & 0xFF));
        }
        return fingerprint.toString();
    }
}
