package fm.icelink;

import fm.Global;
import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts and authenticates SRTP and SRTCP (RFC 3711) that the peer protected with its key and
 * salt (this side's remote key and salt): AES-CM key derivation, the AES-CM or NULL cipher,
 * HMAC-SHA1 tags of 80 or 32 bits (always 80 for SRTCP) and a rollover counter per SSRC. Mode
 * Null takes plain RTP and RTCP.
 */
public class Encryptor
{
    private EncryptionMode _mode;
    private byte[] _localKey;
    private byte[] _localSalt;
    private byte[][] _sessionKeys = new byte[6][];
    private java.util.HashMap<Long, long[]> _rolloverCounters = new java.util.HashMap<Long, long[]>();

    public Encryptor(StreamProtocol protocol, EncryptionMode mode, byte[] localKey, byte[] localSalt, byte[] remoteKey, byte[] remoteSalt) throws Exception
    {
        _mode = mode;
        _localKey = localKey;
        _localSalt = localSalt;
        if (!Global.equals(mode, EncryptionMode.Null))
        {
            // Labels 0-2: SRTP cipher key, auth key, salt; 3-5: the same for SRTCP.
            int[] lengths = new int[] { 16, 20, 14, 16, 20, 14 };
            for (int label = 0; label < 6; label++)
            {
                byte[] iv = java.util.Arrays.copyOf(remoteSalt, 16);
                iv[7] ^= (byte)label;
                _sessionKeys[label] = transform(remoteKey, iv, new byte[lengths[label]], 0, lengths[label]);
            }
        }
    }

    public byte[] getLocalKey()
    {
        return _localKey;
    }

    public byte[] getLocalSalt()
    {
        return _localSalt;
    }

    /**
     * Returns null for an RTCP packet, else the packet once its tag checks out; throws when it
     * does not.
     */
    public RTPPacket decryptRTP(byte[] data) throws Exception
    {
        int payloadType = data[1] & 0x7F;
        if (payloadType >= 72 && payloadType <= 85)
        {
            return null;
        }
        if (Global.equals(_mode, EncryptionMode.Null))
        {
            return RTPPacket.parse(data, data.length);
        }
        int length = data.length - (Global.equals(_mode, EncryptionMode.Aes128Weak) || Global.equals(_mode, EncryptionMode.NullWeak) ? 4 : 10);
        RTPPacket packet = RTPPacket.parse(data, length);
        int sequenceNumber = packet.getSequenceNumber();
        long[] counter = _rolloverCounters.get(packet.getSsrc());
        long rolloverCounter = 0;
        if (counter != null)
        {
            // RFC 3711 3.3.1: guess the rollover counter from the highest sequence number seen.
            rolloverCounter = counter[0];
            if (counter[1] < 32768 && sequenceNumber - counter[1] > 32768)
            {
                rolloverCounter--;
            }
            else if (counter[1] >= 32768 && counter[1] - 32768 > sequenceNumber)
            {
                rolloverCounter++;
            }
        }
        if (!authenticates(_sessionKeys[1], data, length, java.nio.ByteBuffer.allocate(4).putInt((int)rolloverCounter).array()))
        {
            throw new Exception("SRTP packet does not authenticate.");
        }
        if (counter == null || rolloverCounter > counter[0] || (rolloverCounter == counter[0] && sequenceNumber > counter[1]))
        {
            _rolloverCounters.put(packet.getSsrc(), new long[] { rolloverCounter, sequenceNumber });
        }
        decrypt(2, packet.getSsrc(), (rolloverCounter << 16) | sequenceNumber, packet.getPayload(), 0, packet.getPayload().length);
        return packet;
    }

    /**
     * Returns the packets of a compound RTCP packet, null when it does not authenticate, and an
     * empty array when none parses.
     */
    public RTCPPacket[] decryptRTCP(byte[] data) throws Exception
    {
        if (Global.equals(_mode, EncryptionMode.Null))
        {
            return RTCPPacket.parseMultiple(data, data.length);
        }
        int length = data.length - 14;
        if (length < 8 || !authenticates(_sessionKeys[4], data, length + 4, new byte[0]))
        {
            return null;
        }
        byte[] packet = java.util.Arrays.copyOf(data, length);
        int index = java.nio.ByteBuffer.wrap(data).getInt(length);
        if (index < 0)
        {
            decrypt(5, java.nio.ByteBuffer.wrap(data).getInt(4) & 0xFFFFFFFFL, index & 0x7FFFFFFF, packet, 8, length - 8);
        }
        return RTCPPacket.parseMultiple(packet, length);
    }

    public void clear()
    {
        _sessionKeys = new byte[6][];
        _rolloverCounters.clear();
    }

    private boolean authenticates(byte[] authKey, byte[] data, int length, byte[] rolloverCounter) throws Exception
    {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(authKey, "HmacSHA1"));
        mac.update(data, 0, length);
        byte[] tag = java.util.Arrays.copyOf(mac.doFinal(rolloverCounter), data.length - length);
        return java.security.MessageDigest.isEqual(tag, java.util.Arrays.copyOfRange(data, length, data.length));
    }

    /**
     * AES-CM (RFC 3711 4.1.1) with the IV (salt * 2^16) XOR (SSRC * 2^64) XOR (index * 2^16); the
     * NULL cipher modes leave the data as it is.
     */
    private void decrypt(int saltLabel, long ssrc, long index, byte[] data, int offset, int length) throws Exception
    {
        if (Global.equals(_mode, EncryptionMode.Default) || Global.equals(_mode, EncryptionMode.Aes128Weak))
        {
            byte[] iv = java.util.Arrays.copyOf(_sessionKeys[saltLabel], 16);
            for (int i = 0; i < 4; i++)
            {
                iv[4 + i] ^= (byte)(ssrc >>> (24 - 8 * i));
            }
            for (int i = 0; i < 6; i++)
            {
                iv[8 + i] ^= (byte)(index >>> (40 - 8 * i));
            }
            transform(_sessionKeys[saltLabel - 2], iv, data, offset, length);
        }
    }

    private static byte[] transform(byte[] key, byte[] iv, byte[] data, int offset, int length) throws Exception
    {
        Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        cipher.doFinal(data, offset, length, data, offset);
        return data;
    }
}
