/*
 * Holds one media format's RTP payload type, set once at construction.
 */
package fm.icelink;

public class ICEMediaFormat
{
    private int _rtpPayloadType;

    public ICEMediaFormat(int rtpPayloadType)
    {
        _rtpPayloadType = rtpPayloadType;
    }

    public int getRtpPayloadType()
    {
        return _rtpPayloadType;
    }
}
