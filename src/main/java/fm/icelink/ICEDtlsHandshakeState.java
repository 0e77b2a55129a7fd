/*
 * The four stages a DTLS handshake can be in, from inactive to finished or failed.
 */
package fm.icelink;

public enum ICEDtlsHandshakeState
{
    Inactive, Running, Finished, Failed
}
