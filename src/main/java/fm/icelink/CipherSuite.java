package fm.icelink;

/**
 * The cipher suites offered for DTLS, each with its code.
 */
public enum CipherSuite
{
    EcdheEcdsaWithAes128GcmSha256(org.bouncycastle.tls.CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256),
    EcdheEcdsaWithAes128CbcSha(org.bouncycastle.tls.CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA);

    private int _code;

    CipherSuite(int code)
    {
        _code = code;
    }

    public int getCode()
    {
        return _code;
    }
}
