/*
 * Runs the passive side of the DTLS handshake through Bouncy Castle's DTLSServerProtocol, over the
 * endpoint's queued datagram transport. An anonymous DefaultTlsServer accepts versions from the
 * maximum down to the minimum and signs with the local ECDSA certificate. It requires the client's
 * certificate and checks it against the remote fingerprint through the shared endpoint check. It
 * chooses the SRTP profile from the client's use_srtp offer, echoes it back, and exports keying
 * material once the handshake completes.
 */
package fm.icelink;

import fm.SingleAction;
import java.io.IOException;
import java.util.Hashtable;
import org.bouncycastle.tls.CertificateRequest;
import org.bouncycastle.tls.ClientCertificateType;
import org.bouncycastle.tls.DefaultTlsServer;
import org.bouncycastle.tls.DTLSServerProtocol;
import org.bouncycastle.tls.DTLSTransport;
import org.bouncycastle.tls.TlsCredentialedSigner;
import org.bouncycastle.tls.TlsSRTPUtils;
import org.bouncycastle.tls.TlsUtils;
import org.bouncycastle.tls.UseSRTPData;

/**
 * The DTLS server side; it asks the client for its certificate and picks the first of its own
 * SRTP protection profiles that the client offers.
 */
public class DTLSServer extends DTLSEndpoint
{
    private ProtocolVersion _minVersion;
    private ProtocolVersion _maxVersion;

    public DTLSServer(Certificate localCertificate, CipherSuite[] cipherSuites, ProtocolVersion minVersion, ProtocolVersion maxVersion, String remoteFingerprintAlgorithm, String remoteFingerprint, StreamProtocol protocol, SingleAction<byte[]> onRemoteCertificate)
    {
        super(localCertificate, cipherSuites, remoteFingerprintAlgorithm, remoteFingerprint, onRemoteCertificate);
        _minVersion = minVersion;
        _maxVersion = maxVersion;
    }

    protected DTLSTransport handshake() throws IOException
    {
        return new DTLSServerProtocol().accept(new DefaultTlsServer(_crypto)
        {
            protected org.bouncycastle.tls.ProtocolVersion[] getSupportedVersions()
            {
                // With min Dtls10 and max Dtls12 this accepts 1.2 and 1.0, newest first.
                return _maxVersion.getVersion().downTo(_minVersion.getVersion());
            }

            protected int[] getSupportedCipherSuites()
            {
                return getCipherSuiteCodes();
            }

            // ECDSA credentials are the only ones provided, so only ECDHE_ECDSA suites can be
            // agreed.
            protected TlsCredentialedSigner getECDSASignerCredentials() throws IOException
            {
                return getSigner(context);
            }

            public CertificateRequest getCertificateRequest()
            {
                // Asks for an ecdsa_sign certificate, listing the default signature algorithms
                // under 1.2 and none under 1.0. No certificate authorities are named.
                return new CertificateRequest(new short[] { ClientCertificateType.ecdsa_sign }, TlsUtils.isTLSv12(context) ? TlsUtils.getDefaultSupportedSignatureAlgorithms(context) : null, null);
            }

            public void notifyClientCertificate(org.bouncycastle.tls.Certificate clientCertificate) throws IOException
            {
                // An empty or mismatched chain fails the handshake with a fatal alert.
                verifyRemoteCertificate(clientCertificate);
            }

            public void processClientExtensions(Hashtable clientExtensions) throws IOException
            {
                super.processClientExtensions(clientExtensions);
                UseSRTPData offered = TlsSRTPUtils.getUseSRTPExtension(clientExtensions);
                if (offered != null && _supportedSrtpProtectionProfiles != null)
                {
                    // The server's own order decides. For own profiles [X, Y] and offered [Y, X],
                    // the outer loop reaches X first, and the zero check keeps that first match.
                    for (int profile : _supportedSrtpProtectionProfiles)
                    {
                        for (int offeredProfile : offered.getProtectionProfiles())
                        {
                            if (profile == offeredProfile && _selectedSrtpProtectionProfile == 0)
                            {
                                _selectedSrtpProtectionProfile = profile;
                            }
                        }
                    }
                }
            }

            public Hashtable getServerExtensions() throws IOException
            {
                Hashtable serverExtensions = super.getServerExtensions();
                // Without a match no use_srtp is sent back, and no keying material is exported.
                if (_selectedSrtpProtectionProfile != 0)
                {
                    // Exactly one profile is returned, which DTLSClient reads as index 0.
                    TlsSRTPUtils.addUseSRTPExtension(serverExtensions, new UseSRTPData(new int[] { _selectedSrtpProtectionProfile }, TlsUtils.EMPTY_BYTES));
                }
                return serverExtensions;
            }

            public void notifyHandshakeComplete() throws IOException
            {
                super.notifyHandshakeComplete();
                // super runs first, then the export.
                exportKeyingMaterial(context);
            }
        }, _datagramTransport);
    }
}
