/*
 * Datagrams from the network go in through receive, into a queue that Bouncy Castle polls.
 * Outgoing records leave through the sender given to open. open runs the subclass's handshake,
 * which blocks; on success, a background thread reads decrypted application data until close and
 * hands each chunk to the SCTP receive callback. During the handshake the subclass sets the
 * selected SRTP profile, which exportKeyingMaterial then reads. SRTP profiles are offered only if
 * set before open, a callback set later misses data read before it, and send needs the transport
 * that a successful open leaves.
 */
package fm.icelink;

import fm.DoubleAction;
import fm.IntegerHolder;
import fm.Log;
import fm.ManagedThread;
import fm.SingleAction;
import java.io.IOException;
import org.bouncycastle.tls.AlertDescription;
import org.bouncycastle.tls.DatagramTransport;
import org.bouncycastle.tls.DTLSTransport;
import org.bouncycastle.tls.ExporterLabel;
import org.bouncycastle.tls.HashAlgorithm;
import org.bouncycastle.tls.SignatureAlgorithm;
import org.bouncycastle.tls.SignatureAndHashAlgorithm;
import org.bouncycastle.tls.TlsContext;
import org.bouncycastle.tls.TlsCredentialedSigner;
import org.bouncycastle.tls.TlsFatalAlert;
import org.bouncycastle.tls.TlsUtils;
import org.bouncycastle.tls.crypto.TlsCertificate;
import org.bouncycastle.tls.crypto.TlsCryptoParameters;
import org.bouncycastle.tls.crypto.impl.jcajce.JcaDefaultTlsCredentialedSigner;
import org.bouncycastle.tls.crypto.impl.jcajce.JcaTlsCrypto;
import org.bouncycastle.tls.crypto.impl.jcajce.JcaTlsCryptoProvider;

/**
 * What DTLSServer and DTLSClient share: a datagram transport fed by receive(bytes) that sends
 * through the action given to open, the local certificate, the check of the peer's certificate
 * against the remote fingerprint, use_srtp (RFC 5764) and, after the handshake, application data.
 */
abstract class DTLSEndpoint
{
    /**
     * One crypto object per endpoint, with its own SecureRandom, serves the handshake, the
     * certificate wrapper and the signer.
     */
    protected JcaTlsCrypto _crypto = new JcaTlsCryptoProvider().create(new java.security.SecureRandom());
    protected CipherSuite[] _cipherSuites;
    /**
     * Null means use_srtp is neither offered nor accepted.
     */
    protected int[] _supportedSrtpProtectionProfiles;
    /**
     * Zero means no profile was agreed; the subclasses set it during the handshake.
     */
    protected int _selectedSrtpProtectionProfile;
    private Certificate _localCertificate;
    private String _remoteFingerprintAlgorithm;
    private String _remoteFingerprint;
    private SingleAction<byte[]> _onRemoteCertificate;
    /**
     * Stays null unless a profile was agreed and the handshake completed.
     */
    private byte[] _keyingMaterial;
    private DoubleAction<byte[], IntegerHolder> _sctpReceiveCallback;
    private SingleAction<byte[]> _sender;
    /**
     * Unbounded hand-off from the thread calling receive to the thread running the handshake or
     * the receive loop.
     */
    private java.util.concurrent.LinkedBlockingQueue<byte[]> _received = new java.util.concurrent.LinkedBlockingQueue<byte[]>();
    /**
     * Volatile because open writes these fields on one thread, while the receive thread and close
     * read them on others.
     */
    private volatile DTLSTransport _transport;
    private volatile boolean _closed;

    protected DatagramTransport _datagramTransport = new DatagramTransport()
    {
        public int getReceiveLimit()
        {
            // Records are limited to 1500 bytes in both directions.
            return 1500;
        }

        public int getSendLimit()
        {
            return 1500;
        }

        // Copies at most length bytes of the next queued datagram. Returns -1 when none arrives
        // within waitMillis, which Bouncy Castle takes as a timeout.
        public int receive(byte[] buffer, int offset, int length, int waitMillis) throws IOException
        {
            // Once closed, this IOException ends a running handshake or receive loop.
            if (_closed)
            {
                throw new IOException("DTLS is closed.");
            }
            try
            {
                byte[] data = _received.poll(waitMillis, java.util.concurrent.TimeUnit.MILLISECONDS);
                if (data == null)
                {
                    return -1;
                }
                int count = Math.min(length, data.length);
                System.arraycopy(data, 0, buffer, offset, count);
                return count;
            }
            catch (InterruptedException exception)
            {
                // The interruption is reported as an IOException because that is the only checked
                // exception this method may throw.
                throw new IOException(exception);
            }
        }

        public void send(byte[] buffer, int offset, int length)
        {
            // The action gets its own array holding just the record bytes.
            _sender.invoke(java.util.Arrays.copyOfRange(buffer, offset, offset + length));
        }

        // Nothing is released here; shutdown goes through the _closed flag.
        public void close()
        {
        }
    };

    DTLSEndpoint(Certificate localCertificate, CipherSuite[] cipherSuites, String remoteFingerprintAlgorithm, String remoteFingerprint, SingleAction<byte[]> onRemoteCertificate)
    {
        _localCertificate = localCertificate;
        _cipherSuites = cipherSuites;
        _remoteFingerprintAlgorithm = remoteFingerprintAlgorithm;
        _remoteFingerprint = remoteFingerprint;
        _onRemoteCertificate = onRemoteCertificate;
    }

    public void setSupportedSrtpProtectionProfiles(int[] value)
    {
        _supportedSrtpProtectionProfiles = value;
    }

    public int getSelectedSrtpProtectionProfile()
    {
        return _selectedSrtpProtectionProfile;
    }

    /** The RFC 5764 exporter output: client key, server key, client salt, server salt. */
    public byte[] getKeyingMaterial()
    {
        return _keyingMaterial;
    }

    public void setSctpReceiveCallback(DoubleAction<byte[], IntegerHolder> value)
    {
        _sctpReceiveCallback = value;
    }

    /**
     * Runs the handshake, sending through sender; blocks until it ends and returns whether it
     * completed. Application data received afterwards goes to the SCTP receive callback.
     */
    public boolean open(SingleAction<byte[]> sender)
    {
        // The sender must be set before the handshake, because the first flight is sent from
        // inside handshake().
        _sender = sender;
        try
        {
            _transport = handshake();
        }
        catch (Exception exception)
        {
            // Any failure, including a rejected certificate, is logged and reported as false, and
            // no receive thread starts.
            Log.warn("DTLS handshake failed.", exception);
            return false;
        }
        // The receive thread starts only after the handshake has succeeded.
        ManagedThread thread = new ManagedThread(new SingleAction<ManagedThread>() { public void invoke(ManagedThread receiveThread)
        {
            receiveLoop(receiveThread);
        }});
        thread.setIsBackground(true);
        thread.start();
        return true;
    }

    public void receive(byte[] data)
    {
        // May be called before open; datagrams wait in the queue until the handshake polls them.
        _received.add(data);
    }

    public void send(byte[] data) throws Exception
    {
        // Sends data as an application record through the negotiated session.
        _transport.send(data, 0, data.length);
    }

    public void close() throws Exception
    {
        // The flag is set before the transport closes. The exception this causes in the receive
        // loop is then recognised as expected and not logged.
        _closed = true;
        if (_transport != null)
        {
            _transport.close();
        }
    }

    protected abstract DTLSTransport handshake() throws IOException;

    /**
     * Keeps the array order, which is the order the suites are offered in.
     */
    protected int[] getCipherSuiteCodes()
    {
        int[] codes = new int[_cipherSuites.length];
        for (int i = 0; i < codes.length; i++)
        {
            codes[i] = _cipherSuites[i].getCode();
        }
        return codes;
    }

    protected TlsCredentialedSigner getSigner(TlsContext context) throws IOException
    {
        // The local DER is wrapped as a chain of one certificate.
        org.bouncycastle.tls.Certificate certificate = new org.bouncycastle.tls.Certificate(new TlsCertificate[] { _crypto.createCertificate(_localCertificate.getBytes()) });
        // DTLS 1.2 needs an explicit ECDSA-with-SHA-256 pair; for 1.0, null is passed.
        SignatureAndHashAlgorithm algorithm = TlsUtils.isTLSv12(context) ? SignatureAndHashAlgorithm.getInstance(HashAlgorithm.sha256, SignatureAlgorithm.ecdsa) : null;
        return new JcaDefaultTlsCredentialedSigner(new TlsCryptoParameters(context), _crypto, _localCertificate.getPrivateKey(), certificate, algorithm);
    }

    /**
     * Hands the peer's certificate to the remote-certificate action, then fails the handshake
     * when its fingerprint is not the remote fingerprint given.
     */
    protected void verifyRemoteCertificate(org.bouncycastle.tls.Certificate certificate) throws IOException
    {
        if (certificate.isEmpty())
        {
            throw new TlsFatalAlert(AlertDescription.certificate_required);
        }
        // Only the first certificate of the chain is checked.
        byte[] certificateBytes = certificate.getCertificateAt(0).getEncoded();
        // The action sees the certificate before the fingerprint check, so it also sees
        // certificates that are then rejected.
        _onRemoteCertificate.invoke(certificateBytes);
        String fingerprint;
        try
        {
            fingerprint = Certificate.getFingerprint(_remoteFingerprintAlgorithm, certificateBytes);
        }
        catch (Exception exception)
        {
            throw new TlsFatalAlert(AlertDescription.bad_certificate, exception);
        }
        // Case is ignored, so a lower-case hex fingerprint matches the upper-case form
        // getFingerprint produces.
        if (!fingerprint.equalsIgnoreCase(_remoteFingerprint))
        {
            throw new TlsFatalAlert(AlertDescription.bad_certificate, "Remote certificate fingerprint does not match.");
        }
    }

    protected void exportKeyingMaterial(TlsContext context)
    {
        if (_selectedSrtpProtectionProfile != 0)
        {
            // 2 * (16 + 14) = 60 bytes: two 16-byte keys and two 14-byte salts, under the
            // DTLS-SRTP exporter label with no context.
            _keyingMaterial = context.exportKeyingMaterial(ExporterLabel.dtls_srtp, null, 2 * (16 + 14));
        }
    }

    private void receiveLoop(ManagedThread thread)
    {
        thread.loopBegin();
        // 64 KiB, so any record the transport returns fits.
        byte[] buffer = new byte[65536];
        try
        {
            while (!_closed)
            {
                // The 100 ms wait makes the loop re-check _closed at least that often.
                int length = _transport.receive(buffer, 0, buffer.length, 100);
                // -1 means the wait timed out. With no callback set, received data is dropped.
                if (length >= 0 && _sctpReceiveCallback != null)
                {
                    // The buffer is reused each round, so the callback gets a copy trimmed to
                    // length, with the length also passed in an IntegerHolder.
                    _sctpReceiveCallback.invoke(java.util.Arrays.copyOf(buffer, length), new IntegerHolder(length));
                }
            }
        }
        catch (Exception exception)
        {
            // After close, this exception is expected and is left unlogged.
            if (!_closed)
            {
                Log.debug("DTLS connection ended: " + exception.getMessage());
            }
        }
        thread.loopEnd();
    }
}
