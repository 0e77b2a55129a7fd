/*
 * Tests the receive path of one ICEComponent. A loopback peer socket sends datagrams to an opened
 * host candidate, and the component's RTP and RTCP callbacks put what it delivers on a single
 * queue. Packets are protected by SrtpTestProtector with the same key and salt the Encryptor is
 * built with, so they are delivered only after setEncryptor and only when their tag verifies.
 */
package fm.icelink;

import static org.junit.jupiter.api.Assertions.*;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ICEComponentReceiveTest
{
    /**
     * Sixteen key bytes and fourteen salt bytes, the AES-128 SRTP sizes.
     */
    private static final byte[] Key = "0123456789abcdef".getBytes();
    private static final byte[] Salt = "0123456789abcd".getBytes();

    private ICEComponent _component = new ICEComponent(1);
    private ICEUdpHostCandidate _host = new ICEUdpHostCandidate("127.0.0.1", 0);
    private DatagramSocket _peer = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0));
    private BlockingQueue<Object> _delivered = new LinkedBlockingQueue<Object>();
    private SrtpTestProtector _protector = new SrtpTestProtector(Key, Salt);

    ICEComponentReceiveTest() throws Exception
    {
        _host.open();
        _component.addCandidate(_host, ICEAgentRole.Controlling);
        _component.setMediaFormats(new ICEMediaFormat[] { new ICEMediaFormat(96) });
        _component.setOnRTPPacket((packet, local, remoteAddress) -> _delivered.add(packet));
        _component.setOnRTCPPackets((packets, local, remoteAddress) -> _delivered.add(packets));
    }

    @AfterEach
    void close()
    {
        _peer.close();
        _host.close();
    }

    private void send(byte[] bytes) throws Exception
    {
        _peer.send(new DatagramPacket(bytes, bytes.length, new InetSocketAddress("127.0.0.1", _host.getPort())));
    }

    private Object deliver(byte[] bytes) throws Exception
    {
        send(bytes);
        return _delivered.poll(3, TimeUnit.SECONDS);
    }

    private void setEncryptor(EncryptionMode mode) throws Exception
    {
        // The zero-filled first key and salt go unused, since incoming packets are checked only
        // against Key and Salt.
        _component.setEncryptor(new Encryptor(StreamProtocol.Rtp, mode, new byte[16], new byte[14], Key, Salt));
    }

    @Test
    void srtpIsDecryptedFilteredAndCounted() throws Exception
    {
        // Sequence number 65535 with rollover counter 0, the last packet before the sequence
        // wraps.
        byte[] first = _protector.protectRtp(SrtpTestProtector.rtp(96, 65535, "first"), 0, 10, true);
        // Sent before any encryptor exists; the pause lets it arrive, and be dropped, before the
        // encryptor is set.
        send(first);
        Thread.sleep(200);
        setEncryptor(EncryptionMode.Default);
        // The packet sent before the encryptor was set, an unknown payload type and a bad tag are
        // all dropped: the next packet delivered is the good one after them.
        send(_protector.protectRtp(SrtpTestProtector.rtp(97, 2, "unknown type"), 0, 10, true));
        byte[] forged = _protector.protectRtp(SrtpTestProtector.rtp(96, 3, "forged"), 0, 10, true);
        forged[forged.length - 1] ^= 1;
        send(forged);
        // 0xFFFFFFF0 is 2^32 minus 16, so adding the packet's length wraps and leaves length minus
        // 16: the counter runs modulo 2^32 and counts the whole received packet.
        _component.setBytesReceivedRTP(0xFFFFFFF0L);
        // The same bytes sent again now decrypt, after the three dropped packets.
        RTPPacket packet = (RTPPacket)deliver(first);
        assertEquals("first", new String(packet.getPayload()));
        assertEquals(65535, packet.getSequenceNumber());
        assertEquals(96, packet.getPayloadType());
        assertEquals(first.length - 16, _component.getBytesReceivedRTP());
        // Dropped packets are not counted.
        assertEquals(1, _component.getPacketsReceivedRTP());

        // After sequence number 65535 the rollover counter moves to 1.
        packet = (RTPPacket)deliver(_protector.protectRtp(SrtpTestProtector.rtp(96, 0, "rolled over"), 1, 10, true));
        assertEquals("rolled over", new String(packet.getPayload()));
    }

    @Test
    void srtcpCompoundPacketsAreSplit() throws Exception
    {
        setEncryptor(EncryptionMode.Default);
        // Two RTCP packets, types 200 and 202; each has a length field of 1 word, so it is 8 bytes
        // with its SSRC.
        byte[] compound = ByteBuffer.allocate(16).put(new byte[] { (byte)0x80, (byte)200, 0, 1 }).putInt(0x11223344)
            .put(new byte[] { (byte)0x81, (byte)202, 0, 1 }).putInt(0x11223344).array();
        byte[] srtcp = _protector.protectRtcp(compound, 1);
        RTCPPacket[] packets = (RTCPPacket[])deliver(srtcp);
        assertEquals(2, packets.length);
        assertEquals(200, packets[0].getPacketType());
        assertEquals(202, packets[1].getPacketType());
        // The RTCP byte counter counts the whole SRTCP packet, and the compound packet counts as
        // one.
        assertEquals(srtcp.length, _component.getBytesReceivedRTCP());
        assertEquals(1, _component.getPacketsReceivedRTCP());
    }

    @Test
    void weakAndNullModesAuthenticate() throws Exception
    {
        // Aes128Weak uses a 4-byte tag, so the protector is asked for a shorter tag.
        setEncryptor(EncryptionMode.Aes128Weak);
        assertEquals("weak", new String(((RTPPacket)deliver(_protector.protectRtp(SrtpTestProtector.rtp(96, 1, "weak"), 0, 4, true))).getPayload()));
        // NullStrong leaves the payload clear but still checks a 10-byte tag.
        setEncryptor(EncryptionMode.NullStrong);
        byte[] unencrypted = _protector.protectRtp(SrtpTestProtector.rtp(96, 1, "clear"), 0, 10, false);
        // Byte 13 lies past the 12-byte RTP header, so the flipped bit breaks the tag and the
        // packet is dropped; once restored, the packet is delivered.
        unencrypted[13] ^= 1;
        send(unencrypted);
        unencrypted[13] ^= 1;
        assertEquals("clear", new String(((RTPPacket)deliver(unencrypted)).getPayload()));
    }
}
