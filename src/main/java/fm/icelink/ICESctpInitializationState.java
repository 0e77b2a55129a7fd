/*
 * The four stages an SCTP setup can be in, from inactive to finished or failed.
 */
package fm.icelink;

public enum ICESctpInitializationState
{
    Inactive, Running, Finished, Failed
}
