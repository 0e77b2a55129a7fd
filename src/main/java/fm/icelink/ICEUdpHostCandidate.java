package fm.icelink;

/**
 * A host candidate. A remote one is an address only; a local one is opened, and then owns a bound
 * UDP socket through its message broker.
 */
public class ICEUdpHostCandidate extends ICEUdpCandidate
{
    private ICEMessageBroker _messageBroker;

    public ICEUdpHostCandidate(String ipAddress, int port)
    {
        super(ipAddress, port, 126, null);
    }

    /**
     * Binds the socket (port 0 takes a free port) and starts receiving.
     */
    public void open() throws Exception
    {
        _messageBroker = new ICEMessageBroker(this);
        setPort(_messageBroker.getLocalPort());
    }

    public ICEMessageBroker getMessageBroker()
    {
        return _messageBroker;
    }

    public void close()
    {
        if (_messageBroker != null)
        {
            _messageBroker.close();
        }
    }
}
