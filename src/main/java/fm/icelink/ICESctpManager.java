/*
 * Runs a minimal SCTP association over DTLS for one component. open picks the local tag and TSN
 * and must come first. The client then calls initiate, and the two sides exchange INIT, INIT-ACK
 * with a random cookie, COOKIE-ECHO and COOKIE-ACK. After that, sendData sends numbered DATA
 * chunks, and incoming DATA is delivered in TSN order and acknowledged with a SACK. _sctpIsServer
 * picks which handshake chunks this side accepts, and an ABORT in either direction ends the
 * association.
 */
package fm.icelink;

import fm.DoubleAction;
import fm.EmptyAction;
import fm.Log;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A plain SCTP association (RFC 9260) carried by the component's DTLS: the four-way setup with a
 * state cookie, DATA chunks acknowledged by SACK, and ABORT. Each packet holds one chunk; there is
 * no retransmission or congestion control.
 */
public class ICESctpManager
{
    /**
     * Chunk type codes; StateCookie is the INIT-ACK parameter type that carries the cookie.
     */
    private static final int Data = 0;
    private static final int Init = 1;
    private static final int InitAck = 2;
    private static final int Sack = 3;
    private static final int Abort = 6;
    private static final int CookieEcho = 10;
    private static final int CookieAck = 11;
    private static final int StateCookie = 7;

    boolean _sctpIsServer;
    private ICEComponent _component;
    private int _outboundStreams;
    private int _inboundStreams;
    private long _receiveWindow;
    private EmptyAction _onSuccess;
    private EmptyAction _onFailure;
    private DoubleAction<SCTPMessage, Integer> _onSCTPMessage;
    private java.security.SecureRandom _random = new java.security.SecureRandom();
    private int _localTag;
    private int _peerTag;
    private int _nextTsn;
    /**
     * The highest in-order TSN received from the peer. It starts one below the peer's initial TSN,
     * so the first DATA counts as next.
     */
    private int _peerCumulativeTsn;
    /**
     * One sequence number per outbound stream, sized by open; a stream index at or above
     * outboundStreams is out of range.
     */
    private int[] _streamSequenceNumbers;
    private byte[] _stateCookie;
    private volatile boolean _established;

    public ICESctpManager(ICEComponent component, int outboundStreams, int inboundStreams, long receiveWindow, EmptyAction onSuccess, EmptyAction onFailure)
    {
        _component = component;
        _outboundStreams = outboundStreams;
        _inboundStreams = inboundStreams;
        _receiveWindow = receiveWindow;
        _onSuccess = onSuccess;
        _onFailure = onFailure;
    }

    public void setOnSCTPMessage(DoubleAction<SCTPMessage, Integer> value)
    {
        _onSCTPMessage = value;
    }

    /**
     * Picks this side's verification tag and initial TSN.
     */
    public void open()
    {
        // nextInt(MAX_VALUE - 1) + 1 yields 1 to MAX_VALUE - 1, so the tag is never 0, which is
        // the tag an INIT packet carries.
        _localTag = _random.nextInt(Integer.MAX_VALUE - 1) + 1;
        _nextTsn = _random.nextInt();
        _streamSequenceNumbers = new int[_outboundStreams];
    }

    public void initiate() throws Exception
    {
        sendChunk(0, Init, 0, getInitParameters().array());
    }

    public synchronized void sendData(SendSCTPArgs args) throws Exception
    {
        if (!_established)
        {
            throw new Exception("The SCTP association is not established.");
        }
        byte[] payload = args.getMessage().getPayload();
        // Flags 0x03 set the B and E bits, which mark one unfragmented message. The 12-byte header
        // is the TSN, the stream, the stream sequence number (wrapping at 16 bits) and the payload
        // protocol ID. The method is synchronized so that the TSN and sequence increments stay
        // unique across threads.
        ByteBuffer value = ByteBuffer.allocate(12 + payload.length).putInt(_nextTsn++).putShort((short)args.getStream())
            .putShort((short)_streamSequenceNumbers[args.getStream()]++).putInt(args.getMessage().getPayloadProtocolId()).put(payload);
        sendChunk(_peerTag, Data, 0x03, value.array());
    }

    public void close() throws Exception
    {
        if (_established)
        {
            // Cleared first, so a second close sends no further ABORT.
            _established = false;
            sendChunk(_peerTag, Abort, 0, new byte[0]);
        }
    }

    public void processIncomingSCTPPacket(byte[] bytes, int size) throws Exception
    {
        byte[] packet = java.util.Arrays.copyOf(bytes, size);
        // The checksum is read little-endian from offset 8, which matches how sendChunk writes it.
        if (size < 12 || getChecksum(packet) != ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).getInt(8))
        {
            Log.warn("Dropping an SCTP packet with a bad checksum.");
            return;
        }
        ByteBuffer buffer = ByteBuffer.wrap(packet);
        int offset = 12;
        while (offset + 4 <= size)
        {
            int type = packet[offset] & 0xFF;
            int length = buffer.getShort(offset + 2) & 0xFFFF;
            // Stops at a malformed length. It also drops any chunk other than INIT whose packet
            // tag is not this side's; INIT is exempt because it arrives with tag 0.
            if (length < 4 || offset + length > size || (type != Init && buffer.getInt(4) != _localTag))
            {
                return;
            }
            processChunk(type, ByteBuffer.wrap(packet, offset + 4, length - 4).slice());
            // Chunks are padded to four bytes, so a 17-byte chunk advances the offset by 20.
            offset += (length + 3) / 4 * 4;
        }
    }

    private void processChunk(int type, ByteBuffer value) throws Exception
    {
        if (type == Init && _sctpIsServer)
        {
            _peerTag = value.getInt(0);
            // In the fixed INIT layout, the tag is at 0, the window at 4, the stream counts at 8
            // and 10, and the initial TSN at 12.
            _peerCumulativeTsn = value.getInt(12) - 1;
            _stateCookie = new byte[16];
            _random.nextBytes(_stateCookie);
            // The 20 bytes are the 16 fixed bytes plus the 4-byte parameter header that precedes
            // the cookie.
            ByteBuffer initAck = ByteBuffer.allocate(20 + _stateCookie.length).put(getInitParameters().array())
                .putShort((short)StateCookie).putShort((short)(4 + _stateCookie.length)).put(_stateCookie);
            sendChunk(_peerTag, InitAck, 0, initAck.array());
        }
        else if (type == InitAck && !_sctpIsServer)
        {
            _peerTag = value.getInt(0);
            _peerCumulativeTsn = value.getInt(12) - 1;
            // The cookie parameter's length at offset 18 includes its 4-byte header, so the cookie
            // starts at offset 20.
            byte[] cookie = new byte[Math.max(0, (value.getShort(18) & 0xFFFF) - 4)];
            value.position(20);
            value.get(cookie);
            sendChunk(_peerTag, CookieEcho, 0, cookie);
        }
        else if (type == CookieEcho && _sctpIsServer)
        {
            byte[] cookie = new byte[value.remaining()];
            value.get(cookie);
            // Only the exact cookie this side sent is accepted; any other echo, or an echo that
            // arrives before an INIT, aborts.
            if (_stateCookie != null && java.util.Arrays.equals(cookie, _stateCookie))
            {
                sendChunk(_peerTag, CookieAck, 0, new byte[0]);
                established();
            }
            else
            {
                sendChunk(_peerTag, Abort, 0, new byte[0]);
                _onFailure.invoke();
            }
        }
        else if (type == CookieAck && !_sctpIsServer)
        {
            established();
        }
        else if (type == Data && value.remaining() >= 12)
        {
            int tsn = value.getInt(0);
            boolean next = tsn == _peerCumulativeTsn + 1;
            if (next)
            {
                _peerCumulativeTsn = tsn;
            }
            // Every DATA is acknowledged, in order or not, and an out-of-order TSN gets a SACK
            // with the old cumulative TSN and is dropped. Example: with a cumulative TSN of 99,
            // TSN 100 is delivered and acknowledged as 100; TSN 102 then gets SACK 100 and no
            // delivery. The last four bytes stay zero, meaning no gap blocks or duplicates.
            sendChunk(_peerTag, Sack, 0, ByteBuffer.allocate(12).putInt(_peerCumulativeTsn).putInt((int)_receiveWindow).array());
            if (next)
            {
                byte[] payload = new byte[value.remaining() - 12];
                value.position(12);
                value.get(payload);
                // Delivered with the stream ID from offset 4 and the protocol ID from offset 8.
                _onSCTPMessage.invoke(new SCTPMessage(payload, value.getInt(8)), value.getShort(4) & 0xFFFF);
            }
        }
        else if (type == Abort)
        {
            _established = false;
            _onFailure.invoke();
        }
    }

    private void established()
    {
        _established = true;
        _onSuccess.invoke();
    }

    /**
     * The fixed part of INIT and INIT-ACK: initiate tag, receive window, stream counts and
     * initial TSN.
     */
    private ByteBuffer getInitParameters()
    {
        return ByteBuffer.allocate(16).putInt(_localTag).putInt((int)_receiveWindow).putShort((short)_outboundStreams)
            .putShort((short)_inboundStreams).putInt(_nextTsn);
    }

    private void sendChunk(int verificationTag, int type, int flags, byte[] value) throws Exception
    {
        int port = _component.getSctpPort();
        // The source and destination ports are both the component's SCTP port. The chunk length
        // excludes padding, while the buffer includes it.
        ByteBuffer buffer = ByteBuffer.allocate(16 + (value.length + 3) / 4 * 4).putShort((short)port).putShort((short)port)
            .putInt(verificationTag).putInt(0).put((byte)type).put((byte)flags).putShort((short)(4 + value.length)).put(value);
        byte[] packet = buffer.array();
        // Written after the packet is complete, since the checksum covers it; the field is still
        // zero while the checksum is computed.
        buffer.order(ByteOrder.LITTLE_ENDIAN).putInt(8, getChecksum(packet));
        _component.encryptAndSendWithDTLS(packet);
    }

    /**
     * CRC32c over the packet with its checksum field taken as zero (RFC 9260 Appendix A).
     */
    private static int getChecksum(byte[] packet)
    {
        java.util.zip.CRC32C crc = new java.util.zip.CRC32C();
        crc.update(packet, 0, 8);
        // Four zero bytes stand in for the checksum field, so the same routine can verify received
        // packets.
        crc.update(new byte[4]);
        crc.update(packet, 12, packet.length - 12);
        return (int)crc.getValue();
    }
}
