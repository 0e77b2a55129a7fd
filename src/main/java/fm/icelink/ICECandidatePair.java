/*
 * Pairs a local with a remote candidate, ranks the pair by the ICE pair-priority formula and, once
 * nominated, runs a background thread that keeps the path alive. setNominated starts that thread,
 * notifyDataSent marks the current interval as busy, and stopKeepAlive wakes the thread and ends
 * it. The thread and its callers share the volatile flags and the lock object. Equality and
 * hashing both go through toString, so they always agree.
 */
package fm.icelink;

import fm.CallbackState;
import fm.Global;
import fm.Log;
import fm.ManagedThread;
import fm.SingleAction;

/**
 * A local and a remote candidate. Two pairs are equal when their local and remote addresses are.
 * While nominated, the pair sends a STUN Binding indication after each keep-alive interval in
 * which no data was sent.
 */
public class ICECandidatePair
{
    private ICECandidate _localCandidate;
    private ICECandidate _remoteCandidate;
    private ICECandidatePairState _state;
    private int _keepAliveInterval;
    private long _priority;
    /**
     * Only a change from false to true in setNominated starts a thread, and the loop keeps running
     * while this stays true.
     */
    private volatile boolean _nominated;
    private volatile boolean _keepAliveStopped;
    /**
     * Set by notifyDataSent and cleared after each wait, so it covers one interval only.
     */
    private volatile boolean _dataSent;
    /**
     * Guards the stop flag with wait and notify, so stopKeepAlive can cut a wait short.
     */
    private Object _keepAliveLock = new Object();

    public ICECandidatePair(ICECandidate localCandidate, ICECandidate remoteCandidate)
    {
        _localCandidate = localCandidate;
        _remoteCandidate = remoteCandidate;
    }

    public ICECandidate getLocalCandidate()
    {
        return _localCandidate;
    }

    public ICECandidate getRemoteCandidate()
    {
        return _remoteCandidate;
    }

    public ICECandidatePairState getState()
    {
        return _state;
    }

    public void setState(ICECandidatePairState value)
    {
        _state = value;
    }

    public void setKeepAliveInterval(int value)
    {
        _keepAliveInterval = value;
    }

    public long getPriority()
    {
        return _priority;
    }

    /**
     * RFC 8445 6.1.2.3: 2^32*MIN(G,D) + 2*MAX(G,D) + (G>D?1:0), where G is the priority of the
     * controlling side's candidate.
     */
    public void assignPriority(ICEAgentRole role)
    {
        boolean controlling = Global.equals(role, ICEAgentRole.Controlling);
        long g = controlling ? _localCandidate.getPriority() : _remoteCandidate.getPriority();
        long d = controlling ? _remoteCandidate.getPriority() : _localCandidate.getPriority();
        // Example: with a controlling local priority G = 100 and a remote D = 50, the result is
        // (50 << 32) + 200 + 1 = 214748365001. The controlled side takes G from its remote
        // candidate, so it gets the same number.
        _priority = (Math.min(g, d) << 32) + 2 * Math.max(g, d) + (g > d ? 1 : 0);
    }

    public boolean getNominated()
    {
        return _nominated;
    }

    public void setNominated(boolean value)
    {
        // Computed before the assignment so that a repeated true does not start a second thread.
        // Setting false lets the running loop exit after its current wait.
        boolean start = value && !_nominated;
        _nominated = value;
        if (start)
        {
            ManagedThread thread = new ManagedThread(new SingleAction<ManagedThread>() { public void invoke(ManagedThread keepAliveThread)
            {
                keepAliveLoop(keepAliveThread);
            }});
            thread.setIsBackground(true);
            thread.start();
        }
    }

    public void notifyDataSent()
    {
        _dataSent = true;
    }

    public void stopKeepAlive(CallbackState callbackState)
    {
        synchronized (_keepAliveLock)
        {
            _keepAliveStopped = true;
            _keepAliveLock.notifyAll();
        }
        // Runs at once on the caller's thread; it does not wait for the loop to end.
        callbackState.execute();
    }

    private void keepAliveLoop(ManagedThread thread)
    {
        thread.loopBegin();
        while (_nominated && !_keepAliveStopped)
        {
            try
            {
                synchronized (_keepAliveLock)
                {
                    if (!_keepAliveStopped)
                    {
                        // Rechecking the flag under the lock means a stop issued before this point
                        // is not missed. The interval must be positive before nomination: wait(0)
                        // waits until notified, so with 0 no keep-alive is ever sent.
                        _keepAliveLock.wait(_keepAliveInterval);
                    }
                }
                // Sends only while still running and only if nothing was sent since the last wake.
                // A relayed local candidate wraps the indication in a TURN Send to its server.
                if (_nominated && !_keepAliveStopped && !_dataSent && !_localCandidate.getDisableKeepAliveThread())
                {
                    TransportAddress relayServerAddress = _localCandidate instanceof ICEUdpRelayedCandidate ? ((ICEUdpRelayedCandidate)_localCandidate).getServerAddress() : null;
                    ((ICEUdpCandidate)_localCandidate).getMessageBroker().sendData(new STUNMessage(STUNMessage.BindingIndication).encode(), _remoteCandidate, relayServerAddress);
                }
                // Cleared whether or not an indication went out, so the next interval starts idle.
                _dataSent = false;
            }
            catch (Exception exception)
            {
                Log.warn("Could not send a keep-alive.", exception);
            }
        }
        thread.loopEnd();
    }

    public boolean equals(Object other)
    {
        if (!(other instanceof ICECandidatePair))
        {
            return false;
        }
        ICECandidatePair pair = (ICECandidatePair)other;
        // Two pairs match when their local and remote candidates print the same; hashCode uses the
        // same string.
        return toString().equals(pair.toString());
    }

    public int hashCode()
    {
        return toString().hashCode();
    }

    public String toString()
    {
        return _localCandidate.toString() + " -> " + _remoteCandidate.toString();
    }
}
