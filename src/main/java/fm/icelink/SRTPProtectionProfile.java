/*
 * Exposes the four SRTP protection profile ids as static getters that return the Bouncy Castle TLS
 * constants, so callers get the library's numeric profile values without naming Bouncy Castle
 * types themselves.
 */
package fm.icelink;

/**
 * The SRTP protection profile ids of RFC 5764 4.1.2.
 */
public class SRTPProtectionProfile
{
    public static int getSRTP_AES128_CM_HMAC_SHA1_80()
    {
        return org.bouncycastle.tls.SRTPProtectionProfile.SRTP_AES128_CM_HMAC_SHA1_80;
    }

    public static int getSRTP_AES128_CM_HMAC_SHA1_32()
    {
        return org.bouncycastle.tls.SRTPProtectionProfile.SRTP_AES128_CM_HMAC_SHA1_32;
    }

    public static int getSRTP_NULL_HMAC_SHA1_80()
    {
        return org.bouncycastle.tls.SRTPProtectionProfile.SRTP_NULL_HMAC_SHA1_80;
    }

    public static int getSRTP_NULL_HMAC_SHA1_32()
    {
        return org.bouncycastle.tls.SRTPProtectionProfile.SRTP_NULL_HMAC_SHA1_32;
    }
}
