/*
 * Builds and reads STUN messages. The constructor fixes the type and draws a random 12-byte
 * transaction id. setAttribute and setXorAddressAttribute fill an insertion-ordered map of raw
 * attribute values, and encode writes the 20-byte header followed by each attribute padded to four
 * bytes. parse validates a datagram's header, then rebuilds a message from it, overwriting the
 * random id with the one read. Setting a type a second time replaces its value but keeps its
 * original place in the encoded order.
 */
package fm.icelink;

import java.nio.ByteBuffer;

/**
 * A STUN message (RFC 8489): type, transaction id and attributes, encoded and parsed for the
 * messages this library sends and receives (Binding, TURN Send and Refresh).
 */
public class STUNMessage
{
    public static final int BindingRequest = 0x0001;
    public static final int BindingIndication = 0x0011;
    public static final int RefreshRequest = 0x0004;
    public static final int SendIndication = 0x0016;

    public static final int Lifetime = 0x000D;
    public static final int XorPeerAddress = 0x0012;
    public static final int Data = 0x0013;
    public static final int UseCandidate = 0x0025;

    /**
     * Fixed value at bytes 4 to 7 of every header: parse rejects data without it, and its top 16
     * bits mask XOR ports.
     */
    private static final int MagicCookie = 0x2112A442;

    private int _type;
    private byte[] _transactionId;
    /**
     * Insertion order is kept, so encode writes attributes in the order they were first set.
     */
    private java.util.LinkedHashMap<Integer, byte[]> _attributes = new java.util.LinkedHashMap<Integer, byte[]>();

    public STUNMessage(int type)
    {
        _type = type;
        _transactionId = new byte[12];
        new java.security.SecureRandom().nextBytes(_transactionId);
    }

    public byte[] getTransactionId()
    {
        return _transactionId;
    }

    public boolean isRequest()
    {
        // Mask 0x0110 selects the two class bits; both clear means a request, so a Binding
        // indication (0x0011) is not one.
        return (_type & 0x0110) == 0;
    }

    public boolean isResponse()
    {
        // The high class bit is set for both success (0x01xx) and error (0x011x) responses; for
        // example, 0x0104 answers a Refresh.
        return (_type & 0x0100) != 0;
    }

    public byte[] getAttribute(int type)
    {
        return _attributes.get(type);
    }

    public void setAttribute(int type, byte[] value)
    {
        _attributes.put(type, value);
    }

    /**
     * Sets an XOR-mapped address attribute: family, port and address XORed with the magic cookie
     * (and the transaction id for IPv6).
     */
    public void setXorAddressAttribute(int type, String ipAddress, int port) throws Exception
    {
        byte[] address = java.net.InetAddress.getByName(ipAddress).getAddress();
        // The mask is the cookie followed by the transaction id: an IPv4 address uses only the
        // first 4 bytes, and an IPv6 address uses all 16.
        ByteBuffer mask = ByteBuffer.allocate(16).putInt(MagicCookie).put(_transactionId);
        // Reserved zero byte, then family 1 for a 4-byte address and 2 otherwise, then the port
        // XOR 0x2112; port 5000 (0x1388) becomes 0x329A.
        ByteBuffer value = ByteBuffer.allocate(4 + address.length).put((byte)0).put((byte)(address.length == 4 ? 1 : 2)).putShort((short)(port ^ (MagicCookie >>> 16)));
        for (int i = 0; i < address.length; i++)
        {
            value.put((byte)(address[i] ^ mask.get(i)));
        }
        setAttribute(type, value.array());
    }

    public byte[] encode()
    {
        int length = 0;
        for (byte[] value : _attributes.values())
        {
            // Each attribute takes a 4-byte header plus its value rounded up to four, so a 3-byte
            // Data value adds 8; the total excludes the 20-byte header.
            length += 4 + (value.length + 3) / 4 * 4;
        }
        ByteBuffer buffer = ByteBuffer.allocate(20 + length).putShort((short)_type).putShort((short)length).putInt(MagicCookie).put(_transactionId);
        for (java.util.Map.Entry<Integer, byte[]> attribute : _attributes.entrySet())
        {
            // The length field carries the unpadded value length, while padding comes from the
            // position jump below.
            buffer.putShort((short)(int)attribute.getKey()).putShort((short)attribute.getValue().length).put(attribute.getValue());
            // Rounds up to the next multiple of four; skipped bytes stay zero because allocate
            // zero-fills.
            buffer.position((buffer.position() + 3) / 4 * 4);
        }
        return buffer.array();
    }

    /**
     * Returns null when the data is not a STUN message.
     */
    public static STUNMessage parse(byte[] data)
    {
        ByteBuffer buffer = ByteBuffer.wrap(data);
        // Rejects data that is shorter than the header, that has either top bit of the first byte
        // set, that lacks the cookie, or whose length field differs from the bytes after the
        // header.
        if (data.length < 20 || (data[0] & 0xC0) != 0 || buffer.getInt(4) != MagicCookie || (buffer.getShort(2) & 0xFFFF) != data.length - 20)
        {
            return null;
        }
        // getShort reads bytes 0 and 1 and advances; the jump to 8 then skips the length and the
        // cookie.
        STUNMessage message = new STUNMessage(buffer.getShort() & 0x3FFF);
        buffer.position(8);
        buffer.get(message._transactionId);
        // Trailing bytes fewer than an attribute header are ignored.
        while (buffer.remaining() >= 4)
        {
            int type = buffer.getShort() & 0xFFFF;
            byte[] value = new byte[buffer.getShort() & 0xFFFF];
            // A declared length that runs past the data rejects the whole message.
            if (value.length > buffer.remaining())
            {
                return null;
            }
            buffer.get(value);
            // Clamped so that an unpadded final attribute cannot push the position past the end,
            // which would throw.
            buffer.position(Math.min(data.length, (buffer.position() + 3) / 4 * 4));
            // A repeated attribute type overwrites the earlier value.
            message.setAttribute(type, value);
        }
        return message;
    }
}
