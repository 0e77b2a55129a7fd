/*
 * Pairs a STUN request with the address it goes to; both fields are set once.
 */
package fm.icelink;

public class ICESendRequestArgs
{
    private STUNMessage _request;
    private TransportAddress _address;

    public ICESendRequestArgs(STUNMessage request, TransportAddress address)
    {
        _request = request;
        _address = address;
    }
}
