/*
 * A server-reflexive UDP candidate with type preference 100, sending through its base host
 * candidate's broker.
 */
package fm.icelink;

public class ICEUdpServerReflexiveCandidate extends ICEUdpCandidate
{
    public ICEUdpServerReflexiveCandidate(String ipAddress, int port, ICEUdpHostCandidate baseCandidate)
    {
        super(ipAddress, port, 100, baseCandidate);
    }
}
