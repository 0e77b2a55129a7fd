package fm.icelink;

/**
 * One DTLS record: a 13-byte header (content type first, length in bytes 11 and 12) and its
 * fragment.
 */
public class DTLSMessage
{
    private byte[] _raw;

    private DTLSMessage(byte[] raw)
    {
        _raw = raw;
    }

    public int getContentType()
    {
        return _raw[0] & 0xFF;
    }

    /** The whole record, header included. */
    public byte[] getRaw()
    {
        return _raw;
    }

    /**
     * Splits a datagram into its records; a truncated record at the end is left out.
     */
    public static DTLSMessage[] parseMultiple(byte[] data)
    {
        java.util.ArrayList<DTLSMessage> messages = new java.util.ArrayList<DTLSMessage>();
        int offset = 0;
        while (offset + 13 <= data.length)
        {
            int end = offset + 13 + (((data[offset + 11] & 0xFF) << 8) | (data[offset + 12] & 0xFF));
            if (end > data.length)
            {
                break;
            }
            messages.add(new DTLSMessage(java.util.Arrays.copyOfRange(data, offset, end)));
            offset = end;
        }
        return messages.toArray(new DTLSMessage[]{});
    }
}
