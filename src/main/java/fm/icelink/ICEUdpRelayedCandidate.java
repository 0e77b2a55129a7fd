package fm.icelink;

import fm.CallbackState;
import fm.SingleAction;

/**
 * A relayed candidate: its relayed address on a TURN server, that server's address, and the base
 * host candidate it sends through. Allocation is done by the caller that creates it.
 */
public class ICEUdpRelayedCandidate extends ICEUdpCandidate
{
    private static final int DeallocateTimeout = 1000;

    private TransportAddress _serverAddress;

    public ICEUdpRelayedCandidate(String ipAddress, int port, TransportAddress serverAddress, ICEUdpHostCandidate baseCandidate)
    {
        super(ipAddress, port, 0, baseCandidate);
        _serverAddress = serverAddress;
    }

    public TransportAddress getServerAddress()
    {
        return _serverAddress;
    }

    /**
     * Sends a TURN Refresh request with a LIFETIME of 0 (RFC 8656 7) and executes callbackState
     * once, when the server answers or after a short timeout.
     */
    public void deallocate(final CallbackState callbackState) throws Exception
    {
        STUNMessage request = new STUNMessage(STUNMessage.RefreshRequest);
        request.setAttribute(STUNMessage.Lifetime, new byte[4]);
        getOnSendRequest().invoke(new ICESendRequestArgs(request, getServerAddress()));
        getMessageBroker().sendRequest(request, getServerAddress(), new SingleAction<STUNMessage>() { public void invoke(STUNMessage response)
        {
            callbackState.execute();
        }}, DeallocateTimeout);
    }
}
