/*
 * Integration tests that run DTLS, SRTP keying and SCTP between two ICEComponent instances over
 * loopback UDP. create builds both components, wiring their callbacks into the shared fields,
 * latch, semaphore and per-component queues. connect then adds each remote, sets DTLS roles, modes
 * and fingerprints, and nominates and locks each host pair, then waits for both DTLS-finished
 * callbacks. Every test calls create before connect, and close tears both components down after
 * each test.
 */
package fm.icelink;

import static org.junit.jupiter.api.Assertions.*;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Two components on 127.0.0.1: component 0 is the DTLS client (Active), component 1 the server
 * (Passive).
 */
class ICEComponentDtlsTest
{
    /**
     * The server always offers both modes; the client offers them unless a test narrows its list.
     */
    private static final EncryptionMode[] BothModes = new EncryptionMode[] { EncryptionMode.Default, EncryptionMode.Aes128Weak };

    private ICEComponent[] _components = new ICEComponent[2];
    private Certificate[] _certificates = new Certificate[] { new Certificate(), new Certificate() };
    private EncryptionMode[] _modes = new EncryptionMode[2];
    /**
     * Slot i holds the peer certificate that component i reported.
     */
    private byte[][] _remoteCertificates = new byte[2][];
    /**
     * Counted down once per component by the DTLS-finished callback.
     */
    private CountDownLatch _dtlsFinished = new CountDownLatch(2);
    /**
     * Released on every SCTP-finished callback, including a later one on failure: tests acquire
     * two permits, then one more.
     */
    private java.util.concurrent.Semaphore _sctpFinished = new java.util.concurrent.Semaphore(0);
    /**
     * Queue i collects what component i delivers: RTPPacket objects, or SCTP messages rendered as
     * stream:protocolId:payload.
     */
    private java.util.List<BlockingQueue<Object>> _received = java.util.List.of(new LinkedBlockingQueue<Object>(), new LinkedBlockingQueue<Object>());

    ICEComponentDtlsTest() throws Exception
    {
    }

    @AfterEach
    void close() throws Exception
    {
        for (ICEComponent component : _components)
        {
            // A slot stays null when create did not run or stopped partway.
            if (component != null)
            {
                component.close("test", true, null);
            }
        }
    }

    private int getPort(int index)
    {
        // The port the first host candidate bound after open chose an ephemeral port.
        return _components[index].getHostCandidates()[0].getPort();
    }

    private void create(StreamProtocol protocol) throws Exception
    {
        for (int i = 0; i < 2; i++)
        {
            BlockingQueue<Object> received = _received.get(i);
            // A copy of i, because the callbacks below need an effectively final index.
            int index = i;
            ICEComponent component = _components[i] = new ICEComponent(i + 1);
            component.setProtocol(protocol);
            component.setUseDtls(true);
            component.setSctpPort(5000);
            component.setSctpChannelCount(2);
            component.setDeadStreamTimeout(60000);
            component.setMediaFormats(new ICEMediaFormat[] { new ICEMediaFormat(96) });
            component.setOnDTLSRemoteCertificate(certificate -> _remoteCertificates[index] = certificate);
            component.setOnDTLSEncryptionMode(mode -> _modes[index] = mode);
            component.setOnDTLSFinished(() -> _dtlsFinished.countDown());
            component.setOnSCTPFinished(() -> _sctpFinished.release());
            component.setOnRTPPacket((packet, local, remoteAddress) -> received.add(packet));
            component.setOnSCTPMessage((message, stream) -> received.add(stream + ":" + message.getPayloadProtocolId() + ":" + new String(message.getPayload())));
            // Port 0 lets the system pick a free port, which getPort reads back later.
            ICEUdpHostCandidate host = new ICEUdpHostCandidate("127.0.0.1", 0);
            host.open();
            component.addCandidate(host, ICEAgentRole.Controlling);
        }
    }

    /**
     * Plays the ICE agent: component i sends to remotePorts[i]; component 0 expects the
     * server's certificate to have serverFingerprint.
     */
    private void connect(int[] remotePorts, EncryptionMode[] clientModes, String serverFingerprint) throws Exception
    {
        for (int i = 0; i < 2; i++)
        {
            ICEComponent component = _components[i];
            ICEUdpHostCandidate remote = new ICEUdpHostCandidate("127.0.0.1", remotePorts[i]);
            component.addRemoteCandidate(remote);
            // Component 0 is the DTLS client with the test's modes; component 1 is the server and
            // always offers both modes.
            component.initializeDtls(i == 0 ? EncryptionRole.Active : EncryptionRole.Passive, ICEAgentRole.Controlling, i == 0 ? clientModes : BothModes,
                _certificates[i], CipherSuite.values(), ProtocolVersion.Dtls10, ProtocolVersion.Dtls12, ProtocolVersion.Dtls12);
            component.setDtlsRemoteFingerprintAlgorithm("sha-256");
            // Component 1 always expects component 0's real certificate, so only the client can be
            // handed a wrong fingerprint.
            component.setDtlsRemoteFingerprint(i == 0 ? serverFingerprint : _certificates[0].getFingerprint("sha-256"));
        }
        for (ICEComponent component : _components)
        {
            // Each side nominates its own host against its single remote and locks that pair.
            ICEComponentCandidateTest.nominate(component.getHostCandidates()[0], component.getRemoteCandidates()[0]);
            component.lockActiveCandidatePair();
        }
        // The wait also succeeds when a handshake fails, as the wrong-fingerprint test relies on:
        // the finished callback fires either way.
        assertTrue(_dtlsFinished.await(10, TimeUnit.SECONDS));
    }

    @Test
    void theHandshakeKeysSrtpInBothDirections() throws Exception
    {
        create(StreamProtocol.Rtp);
        connect(new int[] { getPort(1), getPort(0) }, BothModes, _certificates[1].getFingerprint("sha-256"));
        for (int i = 0; i < 2; i++)
        {
            assertEquals(ICEDtlsHandshakeState.Finished, _components[i].getDtlsState());
            // With both modes offered on both sides, Default is chosen.
            assertEquals(EncryptionMode.Default, _modes[i]);
            assertArrayEquals(_certificates[1 - i].getBytes(), _remoteCertificates[i]);
            // What one side protects with its local key and salt, the other decrypts.
            Encryptor encryptor = _components[i].getEncryptor();
            SrtpTestProtector protector = new SrtpTestProtector(encryptor.getLocalKey(), encryptor.getLocalSalt());
            // sendRaw sends the bytes as given, so the packet is protected here with the side's
            // local key and salt.
            _components[i].sendRaw(protector.protectRtp(SrtpTestProtector.rtp(96, 1, "from " + i), 0, 10, true));
            assertEquals("from " + i, new String(((RTPPacket)_received.get(1 - i).poll(3, TimeUnit.SECONDS)).getPayload()));
        }
    }

    @Test
    void theModeIsNegotiatedFromTheOfferedModes() throws Exception
    {
        create(StreamProtocol.Rtp);
        // The client offers only Aes128Weak, so both sides end up in that mode.
        connect(new int[] { getPort(1), getPort(0) }, new EncryptionMode[] { EncryptionMode.Aes128Weak }, _certificates[1].getFingerprint("sha-256"));
        assertArrayEquals(new EncryptionMode[] { EncryptionMode.Aes128Weak, EncryptionMode.Aes128Weak }, _modes);
    }

    @Test
    void aWrongFingerprintFailsTheHandshake() throws Exception
    {
        create(StreamProtocol.Rtp);
        // The client is told to expect its own certificate's fingerprint, which the server's
        // certificate cannot match.
        connect(new int[] { getPort(1), getPort(0) }, BothModes, _certificates[0].getFingerprint("sha-256"));
        assertEquals(ICEDtlsHandshakeState.Failed, _components[0].getDtlsState());
        assertEquals(ICEDtlsHandshakeState.Failed, _components[1].getDtlsState());
        // The client still recorded the server's certificate before rejecting it.
        assertArrayEquals(_certificates[1].getBytes(), _remoteCertificates[0]);
    }

    @Test
    void theServerResendsItsFinishedFlightWhenTheChangeCipherSpecComesAgain() throws Exception
    {
        create(StreamProtocol.Rtp);
        // The server sends through a proxy that records what it sends.
        BlockingQueue<byte[]> fromServer = new LinkedBlockingQueue<byte[]>();
        try (DatagramSocket proxy = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0)))
        {
            // Records each datagram the server sends, then forwards it to component 0; the
            // exception that ends the loop comes when the proxy socket closes at the end of the
            // try block.
            Thread forwarder = new Thread(() ->
            {
                try
                {
                    while (true)
                    {
                        DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
                        proxy.receive(packet);
                        fromServer.add(java.util.Arrays.copyOf(packet.getData(), packet.getLength()));
                        proxy.send(new DatagramPacket(packet.getData(), packet.getLength(), new InetSocketAddress("127.0.0.1", getPort(0))));
                    }
                }
                catch (Exception exception)
                {
                }
            });
            // A daemon thread cannot keep the test JVM running if the socket never closes.
            forwarder.setDaemon(true);
            forwarder.start();
            // Component 1 sends to the proxy port, while component 0 sends straight to component
            // 1.
            connect(new int[] { getPort(1), proxy.getLocalPort() }, BothModes, _certificates[1].getFingerprint("sha-256"));
            // Handshake datagrams still in flight are drained before the probe is sent.
            Thread.sleep(200);
            fromServer.clear();

            byte[] changeCipherSpec = new byte[] { 20, (byte)0xFE, (byte)0xFD, 0, 0, 0, 0, 0, 0, 0, 9, 0, 1, 1 };
            // Sent from the proxy's address, which component 1 treats as its peer's.
            proxy.send(new DatagramPacket(changeCipherSpec, changeCipherSpec.length, new InetSocketAddress("127.0.0.1", getPort(1))));
            byte[] flight = fromServer.poll(3, TimeUnit.SECONDS);
            // The reply must be one datagram holding exactly two records with no bytes left over.
            DTLSMessage[] messages = DTLSMessage.parseMultiple(flight);
            assertEquals(2, messages.length);
            assertEquals(20, messages[0].getContentType());
            assertEquals(22, messages[1].getContentType());
            assertEquals(flight.length, messages[0].getRaw().length + messages[1].getRaw().length);
        }
    }

    @Test
    void sctpCarriesMessagesBothWaysUntilThePeerAborts() throws Exception
    {
        create(StreamProtocol.Sctp);
        connect(new int[] { getPort(1), getPort(0) }, BothModes, _certificates[1].getFingerprint("sha-256"));
        // Both sides finish SCTP setup after DTLS.
        assertTrue(_sctpFinished.tryAcquire(2, 10, TimeUnit.SECONDS));
        assertEquals(ICESctpInitializationState.Finished, _components[0].getSctpState());
        assertEquals(ICESctpInitializationState.Finished, _components[1].getSctpState());

        // Stream 1 and protocol id 51 arrive unchanged, as 1:51:ping.
        _components[0].sendSCTP(new SendSCTPArgs(new SCTPMessage("ping".getBytes(), 51), 1));
        assertEquals("1:51:ping", _received.get(1).poll(3, TimeUnit.SECONDS));
        _components[1].sendSCTP(new SendSCTPArgs(new SCTPMessage("pong".getBytes(), 53), 0));
        assertEquals("0:53:pong", _received.get(0).poll(3, TimeUnit.SECONDS));

        // Closing the peer's SCTP manager directly makes component 0 fail and fire its finished
        // callback again.
        _components[1].__sctpManager.close();
        assertTrue(_sctpFinished.tryAcquire(1, 3, TimeUnit.SECONDS));
        assertEquals(ICESctpInitializationState.Failed, _components[0].getSctpState());
    }

    @Test
    void aBadChecksumIsDroppedAndAStaleCookieFailsTheSetup() throws Exception
    {
        int[] failures = new int[1];
        java.util.List<byte[]> sent = new java.util.ArrayList<byte[]>();
        // The override captures each outgoing SCTP packet instead of encrypting and sending it;
        // both managers share this component, so all their packets land in one list.
        ICEComponent component = new ICEComponent(1)
        {
            void encryptAndSendWithDTLS(byte[] data)
            {
                sent.add(data);
            }
        };
        ICESctpManager client = new ICESctpManager(component, 2, 2, 131072, null, null);
        // The final argument counts setup failures on the server side.
        ICESctpManager server = new ICESctpManager(component, 2, 2, 131072, null, () -> failures[0]++);
        server._sctpIsServer = true;
        client.open();
        server.open();
        // initiate produces the INIT, which is the first captured packet.
        client.initiate();
        byte[] init = sent.remove(0);
        // Flipping a bit of the last byte breaks the SCTP checksum, so the server drops the packet
        // without replying.
        init[init.length - 1] ^= 1;
        server.processIncomingSCTPPacket(init, init.length);
        assertTrue(sent.isEmpty());
        init[init.length - 1] ^= 1;
        server.processIncomingSCTPPacket(init, init.length);
        byte[] initAck = sent.remove(0);
        // Byte 12 is the first chunk type after the 12-byte common header, and type 2 is INIT ACK.
        assertEquals(2, initAck[12]);

        // A second INIT gives a new state cookie, so the first one no longer sets up.
        server.processIncomingSCTPPacket(init, init.length);
        // The client answers the first INIT ACK, whose cookie the second INIT has since replaced.
        client.processIncomingSCTPPacket(initAck, initAck.length);
        // The client's latest packet is its COOKIE ECHO.
        byte[] cookieEcho = sent.get(sent.size() - 1);
        server.processIncomingSCTPPacket(cookieEcho, cookieEcho.length);
        // The server replies with chunk type 6, ABORT, and reports the failure once.
        assertEquals(6, sent.get(sent.size() - 1)[12]);
        assertEquals(1, failures[0]);
    }
}
