/*
 * Holds one candidate's address, its fixed priority and per-session values. It also holds
 * callbacks that the candidate's owner installs through the setters and later reads through the
 * getters. Apart from the priority computed at construction and toString, every member only stores
 * or returns a field. Every callback starts null, so a getter's result must not be invoked before
 * its setter has run. Example, for instance, fires the valid-pair and nominated-pair callbacks
 * straight from the getters.
 */
package fm.icelink;

import fm.Action3;
import fm.Action4;
import fm.DoubleFunction;
import fm.EmptyAction;
import fm.SingleAction;
import fm.SingleFunction;

/**
 * A local or remote ICE candidate: its address, its priority (RFC 8445 5.1.2, local preference
 * 65535, component 1), what the component pushes to it and the callbacks the component sets.
 */
public abstract class ICECandidate
{
    private String _ipAddress;
    private int _port;
    /**
     * Fixed at construction; no setter changes it.
     */
    private long _priority;
    private ICEAgentRole _role;
    private String _cname;
    private String _username;
    private String _password;
    /**
     * Stored as given; nothing here generates or compares it.
     */
    private long _tieBreaker;
    private boolean _disableKeepAliveThread;
    /**
     * Only stored and returned here; nothing in this class reads it.
     */
    private boolean _closing;
    /**
     * Takes a String and an Integer and returns a local candidate; it is set from outside and
     * never called here.
     */
    private DoubleFunction<String, Integer, ICECandidate> _findMatchingLocalCandidate;
    /**
     * Takes a pair and returns a pair; it is only stored here.
     */
    private SingleFunction<ICECandidatePair, ICECandidatePair> _findMatchingCandidatePair;
    /**
     * Example invokes this with the pair it nominates, before the nominated-pair action.
     */
    private SingleAction<ICECandidatePair> _onValidPairFound;
    private EmptyAction _onNominatedPairFound;
    private SingleAction<ICECandidatePair> _onRelayFailure;
    private SingleAction<ICESendRequestArgs> _onSendRequest;
    private SingleAction<ICESendResponseArgs> _onSendResponse;
    /**
     * Takes a STUN message, a candidate, a transport address and a Boolean.
     */
    private Action4<STUNMessage, ICECandidate, TransportAddress, Boolean> _onSTUNRequest;
    private Action3<STUNMessage, ICECandidate, TransportAddress> _onSTUNResponse;
    /**
     * Takes raw bytes together with a candidate and a transport address.
     */
    private Action3<byte[], ICECandidate, TransportAddress> _onData;
    private SingleAction<ICECandidate> _onLearnedCandidate;

    /**
     * Package-private, so only fm.icelink classes can create candidates; each subclass passes its
     * type preference.
     */
    ICECandidate(String ipAddress, int port, int typePreference)
    {
        _ipAddress = ipAddress;
        _port = port;
        // Computed in the RFC 8445 form: type preference shifted 24 bits, plus 65535 shifted 8,
        // plus 256 - 1 for component 1. A type preference of 126 gives 2113929216 + 16776960 + 255
        // = 2130706431. The long cast keeps a type preference of 128 or more from overflowing int.
        _priority = ((long)typePreference << 24) + (65535L << 8) + 255L;
    }

    public String getIPAddress()
    {
        return _ipAddress;
    }

    public int getPort()
    {
        return _port;
    }

    /**
     * Package-private, so only fm.icelink code can change the port after construction.
     */
    void setPort(int value)
    {
        _port = value;
    }

    public long getPriority()
    {
        return _priority;
    }

    public ICEAgentRole getRole()
    {
        return _role;
    }

    public void setRole(ICEAgentRole value)
    {
        _role = value;
    }

    public String getCname()
    {
        return _cname;
    }

    public void setCname(String value)
    {
        _cname = value;
    }

    public String getUsername()
    {
        return _username;
    }

    public void setUsername(String value)
    {
        _username = value;
    }

    public String getPassword()
    {
        return _password;
    }

    public void setPassword(String value)
    {
        _password = value;
    }

    public long getTieBreaker()
    {
        return _tieBreaker;
    }

    public void setTieBreaker(long value)
    {
        _tieBreaker = value;
    }

    public boolean getDisableKeepAliveThread()
    {
        return _disableKeepAliveThread;
    }

    public void setDisableKeepAliveThread(boolean value)
    {
        _disableKeepAliveThread = value;
    }

    public boolean getClosing()
    {
        return _closing;
    }

    public void setClosing(boolean value)
    {
        _closing = value;
    }

    public DoubleFunction<String, Integer, ICECandidate> getFindMatchingLocalCandidate()
    {
        return _findMatchingLocalCandidate;
    }

    public void setFindMatchingLocalCandidate(DoubleFunction<String, Integer, ICECandidate> value)
    {
        _findMatchingLocalCandidate = value;
    }

    public SingleFunction<ICECandidatePair, ICECandidatePair> getFindMatchingCandidatePair()
    {
        return _findMatchingCandidatePair;
    }

    public void setFindMatchingCandidatePair(SingleFunction<ICECandidatePair, ICECandidatePair> value)
    {
        _findMatchingCandidatePair = value;
    }

    public SingleAction<ICECandidatePair> getOnValidPairFound()
    {
        return _onValidPairFound;
    }

    public void setOnValidPairFound(SingleAction<ICECandidatePair> value)
    {
        _onValidPairFound = value;
    }

    public EmptyAction getOnNominatedPairFound()
    {
        return _onNominatedPairFound;
    }

    public void setOnNominatedPairFound(EmptyAction value)
    {
        _onNominatedPairFound = value;
    }

    public SingleAction<ICECandidatePair> getOnRelayFailure()
    {
        return _onRelayFailure;
    }

    public void setOnRelayFailure(SingleAction<ICECandidatePair> value)
    {
        _onRelayFailure = value;
    }

    public SingleAction<ICESendRequestArgs> getOnSendRequest()
    {
        return _onSendRequest;
    }

    public void setOnSendRequest(SingleAction<ICESendRequestArgs> value)
    {
        _onSendRequest = value;
    }

    public void setOnSendResponse(SingleAction<ICESendResponseArgs> value)
    {
        _onSendResponse = value;
    }

    public Action4<STUNMessage, ICECandidate, TransportAddress, Boolean> getOnSTUNRequest()
    {
        return _onSTUNRequest;
    }

    public void setOnSTUNRequest(Action4<STUNMessage, ICECandidate, TransportAddress, Boolean> value)
    {
        _onSTUNRequest = value;
    }

    public Action3<STUNMessage, ICECandidate, TransportAddress> getOnSTUNResponse()
    {
        return _onSTUNResponse;
    }

    public void setOnSTUNResponse(Action3<STUNMessage, ICECandidate, TransportAddress> value)
    {
        _onSTUNResponse = value;
    }

    public Action3<byte[], ICECandidate, TransportAddress> getOnData()
    {
        return _onData;
    }

    public void setOnData(Action3<byte[], ICECandidate, TransportAddress> value)
    {
        _onData = value;
    }

    public SingleAction<ICECandidate> getOnLearnedCandidate()
    {
        return _onLearnedCandidate;
    }

    public void setOnLearnedCandidate(SingleAction<ICECandidate> value)
    {
        _onLearnedCandidate = value;
    }

    public String toString()
    {
        return _ipAddress + ":" + _port;
    }
}
