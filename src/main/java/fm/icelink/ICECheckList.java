/*
 * Holds candidate pairs in insertion order behind the object's lock. Readers get an array
 * snapshot, so they can iterate while other threads add pairs.
 */
package fm.icelink;

import fm.Global;

/**
 * An ordered, thread-safe list of candidate pairs.
 */
public class ICECheckList
{
    private java.util.ArrayList<ICECandidatePair> _candidatePairs = new java.util.ArrayList<ICECandidatePair>();

    public synchronized void addCandidatePair(ICECandidatePair candidatePair)
    {
        _candidatePairs.add(candidatePair);
    }

    public synchronized ICECandidatePair[] getCandidatePairs()
    {
        return _candidatePairs.toArray(new ICECandidatePair[]{});
    }

    /**
     * The local candidate of a pair with this address, or null.
     */
    public ICECandidate findMatchingLocalCandidate(String ipAddress, int port)
    {
        // Iterates a snapshot, so no lock is held during the search; the first matching pair in
        // insertion order wins.
        for (ICECandidatePair candidatePair : getCandidatePairs())
        {
            ICECandidate localCandidate = candidatePair.getLocalCandidate();
            if (Global.equals(localCandidate.getIPAddress(), ipAddress) && localCandidate.getPort() == port)
            {
                return localCandidate;
            }
        }
        return null;
    }
}
