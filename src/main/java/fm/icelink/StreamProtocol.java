/*
 * Chooses whether a component carries RTP media or SCTP data.
 */
package fm.icelink;

public enum StreamProtocol
{
    Rtp, Sctp
}
