/*
 * Pairs a STUN response with the address it goes to; both fields are set once.
 */
package fm.icelink;

public class ICESendResponseArgs
{
    private STUNMessage _response;
    private TransportAddress _address;

    public ICESendResponseArgs(STUNMessage response, TransportAddress address)
    {
        _response = response;
        _address = address;
    }
}
