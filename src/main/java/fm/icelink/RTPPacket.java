package fm.icelink;

/**
 * An RTP packet (RFC 3550): the header fields this library reads and the payload.
 */
public class RTPPacket
{
    private int _payloadType;
    private int _sequenceNumber;
    private long _ssrc;
    private byte[] _payload;

    public int getPayloadType()
    {
        return _payloadType;
    }

    public int getSequenceNumber()
    {
        return _sequenceNumber;
    }

    public long getSsrc()
    {
        return _ssrc;
    }

    public byte[] getPayload()
    {
        return _payload;
    }

    /**
     * Parses the first length bytes; the payload follows the fixed header, the CSRCs and any
     * header extension.
     */
    public static RTPPacket parse(byte[] data, int length) throws Exception
    {
        int headerLength = 12 + 4 * (data[0] & 0x0F);
        if (length >= headerLength + 4 && (data[0] & 0x10) != 0)
        {
            headerLength += 4 + 4 * (((data[headerLength + 2] & 0xFF) << 8) | (data[headerLength + 3] & 0xFF));
        }
        if ((data[0] & 0xC0) != 0x80 || length < headerLength)
        {
            throw new Exception("Not a valid RTP packet.");
        }
        java.nio.ByteBuffer buffer = java.nio.ByteBuffer.wrap(data);
        RTPPacket packet = new RTPPacket();
        packet._payloadType = data[1] & 0x7F;
        packet._sequenceNumber = buffer.getShort(2) & 0xFFFF;
        packet._ssrc = buffer.getInt(8) & 0xFFFFFFFFL;
        packet._payload = java.util.Arrays.copyOfRange(data, headerLength, length);
        return packet;
    }
}
