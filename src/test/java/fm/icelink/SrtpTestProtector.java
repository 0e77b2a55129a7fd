/*
 * Builds test RTP packets and protects RTP and RTCP as RFC 3711 describes, using only
 * javax.crypto. The constructor derives six session keys once, and both protect methods take their
 * key, auth key and salt from that array. Each one builds a counter IV with iv, encrypts in place
 * with aesCounter and appends a truncated hmac tag.
 */
package fm.icelink;

import java.nio.ByteBuffer;
import java.util.Arrays;
import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Protects RTP and RTCP as the peer does (RFC 3711), with javax.crypto alone.
 */
class SrtpTestProtector
{
    /**
     * Indexed by derivation label: 0 to 2 hold the RTP encryption key, auth key and salt, and 3 to
     * 5 hold the same for RTCP.
     */
    private byte[][] _sessionKeys = new byte[6][];

    SrtpTestProtector(byte[] masterKey, byte[] masterSalt) throws Exception
    {
        int[] lengths = { 16, 20, 14, 16, 20, 14 };
        for (int label = 0; label < 6; label++)
        {
            // The salt is zero-padded to a 16-byte block and the label is XORed into byte 7, with
            // a zero index. Counter-mode encryption of zeros then yields the key bytes themselves.
            byte[] iv = Arrays.copyOf(masterSalt, 16);
            iv[7] ^= label;
            _sessionKeys[label] = aesCounter(masterKey, iv, new byte[lengths[label]], 0);
        }
    }

    static byte[] rtp(int payloadType, int sequenceNumber, String payload)
    {
        // Fixed 12-byte header: version 2, no padding, extension, CSRCs or marker, timestamp 1000
        // and SSRC 0x11223344.
        return ByteBuffer.allocate(12 + payload.length()).put((byte)0x80).put((byte)payloadType).putShort((short)sequenceNumber)
            .putInt(1000).putInt(0x11223344).put(payload.getBytes()).array();
    }

    /**
     * An SRTP packet with a tag of tagLength bytes; the payload is encrypted unless encrypt is
     * false. Trailing bytes are encrypted as zeros, then overwritten.
     */
    byte[] protectRtp(byte[] packet, int rolloverCounter, int tagLength, boolean encrypt) throws Exception
    {
        byte[] protectedPacket = Arrays.copyOf(packet, packet.length + tagLength);
        // 48-bit packet index: with ROC 1 and sequence 5 it is 0x10005.
        long index = ((long)rolloverCounter << 16) | (ByteBuffer.wrap(packet).getShort(2) & 0xFFFF);
        if (encrypt)
        {
            // Encryption starts after the 12-byte header, and the SSRC at offset 8 goes into the
            // IV.
            aesCounter(_sessionKeys[0], iv(_sessionKeys[2], ByteBuffer.wrap(packet).getInt(8), index), protectedPacket, 12);
        }
        // The tag covers the packet plus the unsent rollover counter. tagLength can be at most the
        // 20-byte SHA-1 output.
        byte[] authenticated = ByteBuffer.allocate(packet.length + 4).put(protectedPacket, 0, packet.length).putInt(rolloverCounter).array();
        System.arraycopy(hmac(_sessionKeys[1], authenticated), 0, protectedPacket, packet.length, tagLength);
        return protectedPacket;
    }

    /** An encrypted SRTCP packet: E flag and index, then an 80-bit tag. */
    byte[] protectRtcp(byte[] packet, int index) throws Exception
    {
        byte[] protectedPacket = Arrays.copyOf(packet, packet.length + 14);
        // Encryption starts at byte 8, after the first header word and the SSRC.
        aesCounter(_sessionKeys[3], iv(_sessionKeys[5], ByteBuffer.wrap(packet).getInt(4), index), protectedPacket, 8);
        // The E flag sits above the 31-bit index, and the tag covers the packet and this word.
        ByteBuffer.wrap(protectedPacket).putInt(packet.length, 0x80000000 | index);
        System.arraycopy(hmac(_sessionKeys[4], Arrays.copyOf(protectedPacket, packet.length + 4)), 0, protectedPacket, packet.length + 4, 10);
        return protectedPacket;
    }

    private static byte[] iv(byte[] salt, int ssrc, long index)
    {
        ByteBuffer iv = ByteBuffer.wrap(Arrays.copyOf(salt, 16));
        iv.putInt(4, iv.getInt(4) ^ ssrc);
        // Shifting the index left by 16 puts it in bytes 8 to 13 and leaves the last two bytes as
        // the block counter.
        iv.putLong(8, iv.getLong(8) ^ (index << 16));
        return iv.array();
    }

    private static byte[] aesCounter(byte[] key, byte[] iv, byte[] data, int offset) throws Exception
    {
        Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        // Encrypts in place. NoPadding allows any length.
        cipher.doFinal(data, offset, data.length - offset, data, offset);
        return data;
    }

    private static byte[] hmac(byte[] key, byte[] data) throws Exception
    {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key, "HmacSHA1"));
        return mac.doFinal(data);
    }
}
