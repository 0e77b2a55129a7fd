/*
 * Unit tests of how ICEComponent stores local and remote candidates, which ones it suppresses,
 * which pairs reach its check list, and how nomination chooses the active pair. No sockets are
 * used. nominate plays the ICE agent by calling the callbacks the component installed on a local
 * candidate. The other test classes reuse nominate to bring a pair to nominated state.
 */
package fm.icelink;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ICEComponentCandidateTest
{
    private static ICEUdpHostCandidate host(String ipAddress, int port)
    {
        return new ICEUdpHostCandidate(ipAddress, port);
    }

    @Test
    void localCandidatesArePairedWithinOneFamilyButNotWhenSuppressedOrPeerReflexive()
    {
        ICEComponent component = new ICEComponent(1);
        // With relays suppressed, addCandidate still accepts the relayed candidate but keeps it
        // apart: it appears neither in getCandidates nor in any pair.
        component.setSuppressRelayCandidates(true);
        component.addRemoteCandidate(host("127.0.0.2", 5000));
        // The IPv6 remote never pairs with the IPv4 locals, which is why only one pair results.
        component.addRemoteCandidate(host("::2", 5000));
        ICEUdpHostCandidate local = host("127.0.0.1", 4000);
        ICEUdpRelayedCandidate relayed = new ICEUdpRelayedCandidate("127.0.0.3", 4001, new TransportAddress("127.0.0.4", 3478), local);
        ICEUdpPeerReflexiveCandidate peerReflexive = new ICEUdpPeerReflexiveCandidate("127.0.0.5", 4002, local);
        assertTrue(component.addCandidate(local, ICEAgentRole.Controlling));
        assertTrue(component.addCandidate(relayed, ICEAgentRole.Controlling));
        assertTrue(component.addCandidate(peerReflexive, ICEAgentRole.Controlling));
        // An anonymous ICECandidate of no known subtype is refused.
        assertFalse(component.addCandidate(new ICECandidate("127.0.0.6", 4003, 0) { }, ICEAgentRole.Controlling));

        // The local peer-reflexive candidate is stored but not paired, so the only pair starts at
        // the host.
        assertArrayEquals(new ICECandidate[] { local, peerReflexive }, component.getCandidates());
        assertArrayEquals(new ICECandidate[] { relayed }, component.getSuppressedRelayedCandidates());
        ICECandidatePair[] pairs = component.getCheckList().getCandidatePairs();
        assertEquals(1, pairs.length);
        assertEquals("127.0.0.1:4000 -> 127.0.0.2:5000", pairs[0].toString());
        assertEquals(ICECandidatePairState.Waiting, pairs[0].getState());
        // addCandidate installs a lookup on the local candidate that resolves an address and port
        // back to the stored candidate.
        assertSame(local, local.getFindMatchingLocalCandidate().invoke("127.0.0.1", 4000));

        component.removeCandidate(local);
        assertArrayEquals(new ICECandidate[] { peerReflexive }, component.getCandidates());
    }

    @Test
    void remoteCandidatesArePairedWithUnsuppressedLocalsOnly()
    {
        ICEComponent component = new ICEComponent(1);
        // With public candidates suppressed, the server-reflexive local below is kept out of
        // pairing, so every pair starts at the host.
        component.setSuppressPublicCandidates(true);
        ICEUdpHostCandidate local = host("127.0.0.1", 4000);
        component.addCandidate(local, ICEAgentRole.Controlling);
        component.addCandidate(new ICEUdpServerReflexiveCandidate("127.0.0.7", 4001, local), ICEAgentRole.Controlling);
        ICEUdpPeerReflexiveCandidate remotePeerReflexive = new ICEUdpPeerReflexiveCandidate("127.0.0.9", 5001, null);
        ICEUdpServerReflexiveCandidate remoteServerReflexive = new ICEUdpServerReflexiveCandidate("127.0.0.8", 5002, null);
        ICEUdpHostCandidate remote = host("127.0.0.2", 5000);
        assertTrue(component.addRemoteCandidate(remotePeerReflexive));
        assertTrue(component.addRemoteCandidate(remoteServerReflexive));
        assertTrue(component.addRemoteCandidate(remote));

        // The remote list comes back ordered host, server-reflexive, peer-reflexive whatever the
        // order of adding; the remote peer-reflexive candidate gets no pair.
        assertArrayEquals(new ICECandidate[] { remote, remoteServerReflexive, remotePeerReflexive }, component.getRemoteCandidates());
        ICECandidatePair[] pairs = component.getCheckList().getCandidatePairs();
        assertEquals(2, pairs.length);
        assertEquals("127.0.0.1:4000 -> 127.0.0.8:5002", pairs[0].toString());
        assertEquals("127.0.0.1:4000 -> 127.0.0.2:5000", pairs[1].toString());

        component.removeRemoteCandidate(remote);
        assertArrayEquals(new ICECandidate[] { remoteServerReflexive, remotePeerReflexive }, component.getRemoteCandidates());
    }

    @Test
    void propertiesArePushedToUnsuppressedCandidates() throws Exception
    {
        ICEComponent component = new ICEComponent(1);
        component.setCname("cname");
        // A candidate added while private candidates are suppressed receives the cname at add time
        // and none of the later pushes.
        component.setSuppressPrivateCandidates(true);
        ICEUdpHostCandidate suppressed = host("127.0.0.3", 4000);
        component.addCandidate(suppressed, ICEAgentRole.Controlling);
        component.setSuppressPrivateCandidates(false);
        ICEUdpHostCandidate local = host("127.0.0.1", 4000);
        component.addCandidate(local, ICEAgentRole.Controlling);
        assertEquals("cname", local.getCname());

        // These setters run after the candidates were added, so the component must forward each
        // value to the unsuppressed local candidates it already holds.
        component.setRole(ICEAgentRole.Controlled);
        component.setUsername("user");
        component.setPassword("secret");
        component.setTieBreaker(42);
        component.setDisableKeepAliveThread(true);
        // close marks the unsuppressed local candidates as closing as well.
        component.close("test", true, null);
        assertEquals(ICEAgentRole.Controlled, local.getRole());
        assertEquals("user", local.getUsername());
        assertEquals("secret", local.getPassword());
        assertEquals(42, local.getTieBreaker());
        assertTrue(local.getDisableKeepAliveThread());
        assertTrue(local.getClosing());
        assertEquals("cname", suppressed.getCname());
        assertNull(suppressed.getUsername());
        assertFalse(suppressed.getClosing());
    }

    @Test
    void theHighestPriorityNominatedPairIsActiveUntilLocked()
    {
        ICEComponent component = new ICEComponent(1);
        ICEUdpHostCandidate local = host("127.0.0.1", 4000);
        ICEUdpRelayedCandidate relayed = new ICEUdpRelayedCandidate("127.0.0.3", 4001, new TransportAddress("127.0.0.4", 3478), local);
        ICEUdpServerReflexiveCandidate serverReflexive = new ICEUdpServerReflexiveCandidate("127.0.0.5", 4002, local);
        ICEUdpHostCandidate remote = host("127.0.0.2", 5000);
        component.addRemoteCandidate(remote);
        component.addCandidate(local, ICEAgentRole.Controlling);
        component.addCandidate(relayed, ICEAgentRole.Controlling);
        component.addCandidate(serverReflexive, ICEAgentRole.Controlling);
        // No pair is valid or active before any nomination.
        assertFalse(component.getHasValid());
        assertNull(component.getActiveCandidatePair());

        ICECandidatePair relayedPair = nominate(relayed, remote);
        assertTrue(component.getHasValid());
        assertTrue(component.getHasNominated());
        assertSame(relayedPair, component.getActiveCandidatePair());
        // A nominated pair of higher priority takes over from the relayed one while the pair is
        // not locked.
        ICECandidatePair serverReflexivePair = nominate(serverReflexive, remote);
        assertSame(serverReflexivePair, component.getActiveCandidatePair());
        // RFC 8445 6.1.2.3 with G the local (controlling) priority: server-reflexive 100, host 126.
        assertEquals((serverReflexive.getPriority() << 32) + 2 * remote.getPriority(), serverReflexivePair.getPriority());

        // After locking, nominating the host pair leaves the active pair unchanged, yet all three
        // nominations are still counted.
        component.lockActiveCandidatePair();
        nominate(local, remote);
        assertSame(serverReflexivePair, component.getActiveCandidatePair());
        assertEquals(3, component.getNominatedCandidatePairs().length);
    }

    /**
     * Plays the ICE agent: finds the stored pair for a fresh one, nominates it and reports it.
     */
    static ICECandidatePair nominate(ICECandidate local, ICECandidate remote)
    {
        // Resolves the fresh pair to the object already on the check list, so the flags and
        // callbacks act on that stored pair.
        ICECandidatePair pair = local.getFindMatchingCandidatePair().invoke(new ICECandidatePair(local, remote));
        // Marked before both callbacks fire, so the component already sees the pair as nominated
        // when it handles them.
        pair.setNominated(true);
        local.getOnValidPairFound().invoke(pair);
        local.getOnNominatedPairFound().invoke();
        return pair;
    }

    @Test
    void aLearnedCandidateIsStoredUnpaired()
    {
        ICEComponent component = new ICEComponent(1);
        ICEUdpHostCandidate local = host("127.0.0.1", 4000);
        component.addCandidate(local, ICEAgentRole.Controlling);
        component.addRemoteCandidate(host("127.0.0.2", 5000));
        ICEUdpPeerReflexiveCandidate learned = new ICEUdpPeerReflexiveCandidate("127.0.0.9", 4005, local);
        // A candidate reported as learned is stored as peer-reflexive and given a data handler,
        // but adds no pair.
        local.getOnLearnedCandidate().invoke(learned);
        assertArrayEquals(new ICECandidate[] { learned }, component.getPeerReflexiveCandidates());
        assertEquals(1, component.getCheckList().getCandidatePairs().length);
        assertNotNull(learned.getOnData());
    }

    @Test
    void aRelayFailureIsReportedOnlyForTheActivePair()
    {
        ICEComponent component = new ICEComponent(1);
        int[] failures = new int[1];
        // A one-element array lets the lambda count although locals it captures must be
        // effectively final.
        component.setOnRelayFailure(() -> failures[0]++);
        ICEUdpHostCandidate local = host("127.0.0.1", 4000);
        ICEUdpRelayedCandidate relayed = new ICEUdpRelayedCandidate("127.0.0.3", 4001, new TransportAddress("127.0.0.4", 3478), local);
        ICEUdpHostCandidate remote = host("127.0.0.2", 5000);
        component.addRemoteCandidate(remote);
        component.addCandidate(local, ICEAgentRole.Controlling);
        component.addCandidate(relayed, ICEAgentRole.Controlling);
        nominate(relayed, remote);
        component.lockActiveCandidatePair();
        nominate(local, remote);

        // A failure on a pair other than the active one is ignored.
        relayed.getOnRelayFailure().invoke(new ICECandidatePair(local, remote));
        assertEquals(0, failures[0]);
        // A new pair object over the same two candidates counts as the active pair.
        relayed.getOnRelayFailure().invoke(new ICECandidatePair(relayed, remote));
        assertEquals(1, failures[0]);
    }
}
