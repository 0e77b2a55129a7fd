package fm.icelink;

import java.net.StandardProtocolFamily;

class LocalNetwork
{
    /**
     * The address family of an IP literal, read from its text with no name lookup: IPv6 literals
     * hold a colon, IPv4 literals do not.
     */
    public static StandardProtocolFamily getAddressType(String ipAddress)
    {
        return ipAddress.indexOf(':') >= 0 ? StandardProtocolFamily.INET6 : StandardProtocolFamily.INET;
    }
}
