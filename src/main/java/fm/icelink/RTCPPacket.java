package fm.icelink;

/**
 * One packet of a compound RTCP packet (RFC 3550 6.1).
 */
public class RTCPPacket
{
    private int _packetType;

    public int getPacketType()
    {
        return _packetType;
    }

    /**
     * Splits the first length bytes into packets, stopping at the first that is not valid.
     */
    public static RTCPPacket[] parseMultiple(byte[] data, int length)
    {
        java.util.ArrayList<RTCPPacket> packets = new java.util.ArrayList<RTCPPacket>();
        int offset = 0;
        while (offset + 4 <= length && (data[offset] & 0xC0) == 0x80)
        {
            int end = offset + 4 + 4 * (((data[offset + 2] & 0xFF) << 8) | (data[offset + 3] & 0xFF));
            if (end > length)
            {
                break;
            }
            RTCPPacket packet = new RTCPPacket();
            packet._packetType = data[offset + 1] & 0xFF;
            packets.add(packet);
            offset = end;
        }
        return packets.toArray(new RTCPPacket[]{});
    }
}
