/*
 * Pairs an SCTP message with the stream number it goes on; both are set at construction and only
 * read afterwards.
 */
package fm.icelink;

public class SendSCTPArgs
{
    private SCTPMessage _message;
    private int _stream;

    public SendSCTPArgs(SCTPMessage message, int stream)
    {
        _message = message;
        _stream = stream;
    }

    public SCTPMessage getMessage()
    {
        return _message;
    }

    public int getStream()
    {
        return _stream;
    }
}
