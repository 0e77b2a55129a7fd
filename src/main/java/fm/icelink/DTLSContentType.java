/*
 * Exposes the Bouncy Castle record content-type codes for change_cipher_spec and handshake as
 * plain ints.
 */
package fm.icelink;

import org.bouncycastle.tls.ContentType;

public class DTLSContentType
{
    public static int getChangeCipherSpec()
    {
        return ContentType.change_cipher_spec;
    }

    public static int getHandshake()
    {
        return ContentType.handshake;
    }
}
