/*
 * Maps this library's two DTLS versions, 1.0 and 1.2, to Bouncy Castle's protocol version
 * constants, which getVersion returns to code in this package.
 */
package fm.icelink;

public enum ProtocolVersion
{
    Dtls10(org.bouncycastle.tls.ProtocolVersion.DTLSv10),
    Dtls12(org.bouncycastle.tls.ProtocolVersion.DTLSv12);

    private org.bouncycastle.tls.ProtocolVersion _version;

    ProtocolVersion(org.bouncycastle.tls.ProtocolVersion version)
    {
        _version = version;
    }

    org.bouncycastle.tls.ProtocolVersion getVersion()
    {
        return _version;
    }
}
