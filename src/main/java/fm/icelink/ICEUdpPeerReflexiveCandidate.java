/*
 * A peer-reflexive UDP candidate with type preference 110, sending through its base host
 * candidate's broker.
 */
package fm.icelink;

public class ICEUdpPeerReflexiveCandidate extends ICEUdpCandidate
{
    public ICEUdpPeerReflexiveCandidate(String ipAddress, int port, ICEUdpHostCandidate baseCandidate)
    {
        super(ipAddress, port, 110, baseCandidate);
    }
}
