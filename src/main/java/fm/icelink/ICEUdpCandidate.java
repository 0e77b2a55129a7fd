package fm.icelink;

/**
 * A UDP candidate. Local server-reflexive, peer-reflexive and relayed candidates send through the
 * message broker of their base host candidate; remote ones have no base.
 */
public abstract class ICEUdpCandidate extends ICECandidate
{
    private ICEUdpHostCandidate _baseCandidate;

    ICEUdpCandidate(String ipAddress, int port, int typePreference, ICEUdpHostCandidate baseCandidate)
    {
        super(ipAddress, port, typePreference);
        _baseCandidate = baseCandidate;
    }

    public ICEMessageBroker getMessageBroker()
    {
        return _baseCandidate.getMessageBroker();
    }
}
