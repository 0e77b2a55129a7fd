/*
 * A payload and its SCTP payload protocol identifier, the unit that ICESctpManager sends in one
 * DATA chunk and delivers from one. The array is stored as given.
 */
package fm.icelink;

public class SCTPMessage
{
    private byte[] _payload;
    private int _payloadProtocolId;

    public SCTPMessage(byte[] payload, int payloadProtocolId)
    {
        _payload = payload;
        _payloadProtocolId = payloadProtocolId;
    }

    public byte[] getPayload()
    {
        return _payload;
    }

    public int getPayloadProtocolId()
    {
        return _payloadProtocolId;
    }
}
