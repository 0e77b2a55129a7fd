/*
 * Runs the active side of the DTLS handshake through Bouncy Castle's DTLSClientProtocol, over the
 * endpoint's queued datagram transport. An anonymous DefaultTlsClient plugs in the endpoint's
 * settings: the versions and cipher suites it offers, the use_srtp offer, the check of the
 * server's certificate and the client credentials. The profile the server answers with is stored
 * in the shared endpoint field. exportKeyingMaterial reads that field when the handshake
 * completes.
 */
package fm.icelink;

import fm.SingleAction;
import java.io.IOException;
import java.util.Hashtable;
import org.bouncycastle.tls.CertificateRequest;
import org.bouncycastle.tls.DefaultTlsClient;
import org.bouncycastle.tls.DTLSClientProtocol;
import org.bouncycastle.tls.DTLSTransport;
import org.bouncycastle.tls.TlsAuthentication;
import org.bouncycastle.tls.TlsCredentials;
import org.bouncycastle.tls.TlsExtensionsUtils;
import org.bouncycastle.tls.TlsSRTPUtils;
import org.bouncycastle.tls.TlsServerCertificate;
import org.bouncycastle.tls.TlsUtils;
import org.bouncycastle.tls.UseSRTPData;

/**
 * The DTLS client side; it offers its version and those below it, and its SRTP protection
 * profiles.
 */
public class DTLSClient extends DTLSEndpoint
{
    /**
     * The highest version offered; every version below it, down to DTLS 1.0, is offered too.
     */
    private ProtocolVersion _version;

    public DTLSClient(Certificate localCertificate, CipherSuite[] cipherSuites, ProtocolVersion version, String remoteFingerprintAlgorithm, String remoteFingerprint, StreamProtocol protocol, SingleAction<byte[]> onRemoteCertificate)
    {
        super(localCertificate, cipherSuites, remoteFingerprintAlgorithm, remoteFingerprint, onRemoteCertificate);
        _version = version;
    }

    protected DTLSTransport handshake() throws IOException
    {
        // connect blocks until the handshake ends or throws; DTLSEndpoint.open is what calls
        // handshake.
        return new DTLSClientProtocol().connect(new DefaultTlsClient(_crypto)
        {
            protected org.bouncycastle.tls.ProtocolVersion[] getSupportedVersions()
            {
                // With DTLS 1.2 this offers 1.2 and then 1.0, newest first.
                return _version.getVersion().downTo(org.bouncycastle.tls.ProtocolVersion.DTLSv10);
            }

            protected int[] getSupportedCipherSuites()
            {
                return getCipherSuiteCodes();
            }

            public Hashtable getClientExtensions() throws IOException
            {
                // ensureExtensionsInitialised returns a table even when the default client has no
                // extensions to add.
                Hashtable clientExtensions = TlsExtensionsUtils.ensureExtensionsInitialised(super.getClientExtensions());
                // Without profiles no use_srtp is offered, so none gets selected and no keying
                // material is exported.
                if (_supportedSrtpProtectionProfiles != null)
                {
                    // The empty byte array is the MKI, so none is used.
                    TlsSRTPUtils.addUseSRTPExtension(clientExtensions, new UseSRTPData(_supportedSrtpProtectionProfiles, TlsUtils.EMPTY_BYTES));
                }
                return clientExtensions;
            }

            public void processServerExtensions(Hashtable serverExtensions) throws IOException
            {
                super.processServerExtensions(serverExtensions);
                UseSRTPData selected = TlsSRTPUtils.getUseSRTPExtension(serverExtensions);
                if (selected != null)
                {
                    // DTLSServer answers with a single profile, so index 0 is the one chosen.
                    _selectedSrtpProtectionProfile = selected.getProtectionProfiles()[0];
                }
            }

            public TlsAuthentication getAuthentication()
            {
                return new TlsAuthentication()
                {
                    public void notifyServerCertificate(TlsServerCertificate serverCertificate) throws IOException
                    {
                        // A missing or mismatched certificate throws a fatal alert here, which
                        // aborts connect.
                        verifyRemoteCertificate(serverCertificate.getCertificate());
                    }

                    public TlsCredentials getClientCredentials(CertificateRequest certificateRequest) throws IOException
                    {
                        // The client answers any certificate request with its own certificate.
                        // DTLSServer always asks for one, and verifyRemoteCertificate rejects an
                        // empty chain.
                        return getSigner(context);
                    }
                };
            }

            public void notifyHandshakeComplete() throws IOException
            {
                super.notifyHandshakeComplete();
                // super runs first, then the export, which happens only when a profile was
                // selected.
                exportKeyingMaterial(context);
            }
        }, _datagramTransport);
    }
}
