/*
 * Runs two ICE components in one process over loopback UDP, taking them from setup to close. Both
 * get the same settings and one host candidate each. Each then gets the other's address and the
 * other's certificate fingerprint. The first check-list pair is nominated by hand, and the main
 * thread waits on latches that the components' callbacks count down. In sctp mode each side then
 * sends one message, and the run waits for both to arrive. Every wait has a timeout, and the run
 * goes on when it expires.
 */
package fm.icelink;

import fm.CallbackState;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Two components on 127.0.0.1 connected by DTLS. It plays the ICE agent's part: it creates the
 * candidates, nominates the one pair and reports it to each component.
 * Run with "rtp" (the DTLS-SRTP key exchange) or "sctp" (a message each way over SCTP).
 */
public class Example
{
    public static void main(String[] args) throws Exception
    {
        // Any argument count other than one leaves mode empty, which falls through to the usage
        // message.
        String mode = args.length == 1 ? args[0] : "";
        if (!mode.equals("rtp") && !mode.equals("sctp"))
        {
            System.out.println("usage: Example rtp|sctp");
            return;
        }
        StreamProtocol protocol = mode.equals("rtp") ? StreamProtocol.Rtp : StreamProtocol.Sctp;
        // In rtp mode the latch waits for the DTLS-finished callback of both components (2). In
        // sctp mode it also waits for both SCTP-finished callbacks (2 + 2 = 4).
        CountDownLatch ready = new CountDownLatch(protocol == StreamProtocol.Rtp ? 2 : 4);
        // One count per received message, and one message is sent from each side.
        CountDownLatch received = new CountDownLatch(2);
        ICEComponent[] components = new ICEComponent[2];
        for (int i = 0; i < 2; i++)
        {
            // The callbacks below capture name, so each printout says which side it came from.
            String name = i == 0 ? "A" : "B";
            ICEComponent component = components[i] = new ICEComponent(i + 1);
            component.setProtocol(protocol);
            component.setUseDtls(true);
            component.setSdpMediaType(protocol == StreamProtocol.Rtp ? "audio" : "application");
            component.setKeepAliveInterval(2500);
            component.setDeadStreamTimeout(30000);
            component.setSctpPort(5000);
            component.setSctpChannelCount(2);
            component.setOnDeadComponent(() -> System.out.println(name + ": dead stream"));
            component.setOnDTLSRemoteCertificate(certificate -> { });
            component.setOnDTLSEncryptionMode(encryptionMode -> System.out.println(name + ": encryption mode " + encryptionMode));
            component.setOnDTLSFinished(() -> ready.countDown());
            component.setOnSCTPFinished(() -> ready.countDown());
            component.setOnSCTPMessage((message, stream) ->
            {
                System.out.println(name + ": received \"" + new String(message.getPayload()) + "\" on stream " + stream);
                received.countDown();
            });
            // Port 0 is passed here. The peer is given the port read back from the opened
            // candidate in the next loop.
            ICEUdpHostCandidate host = new ICEUdpHostCandidate("127.0.0.1", 0);
            host.open();
            // The first component is the controlling agent and the second the controlled one;
            // initializeDtls below passes the same roles again.
            component.addCandidate(host, i == 0 ? ICEAgentRole.Controlling : ICEAgentRole.Controlled);
        }
        // Both certificates are made before either side is initialized, because each side needs
        // the other's fingerprint.
        Certificate[] certificates = new Certificate[] { new Certificate(), new Certificate() };
        for (int i = 0; i < 2; i++)
        {
            ICEComponent component = components[i];
            // 1 - i picks the other component, so 0 gets 1's candidate and 1 gets 0's. A new
            // candidate is built from that address and port; the peer's own object is not added.
            ICEUdpHostCandidate remote = components[1 - i].getHostCandidates()[0];
            component.addRemoteCandidate(new ICEUdpHostCandidate(remote.getIPAddress(), remote.getPort()));
            // The first component takes the Active encryption role and the second the Passive one,
            // so the two sides never take the same role.
            component.initializeDtls(i == 0 ? EncryptionRole.Active : EncryptionRole.Passive, i == 0 ? ICEAgentRole.Controlling : ICEAgentRole.Controlled,
                new EncryptionMode[] { EncryptionMode.Default, EncryptionMode.Aes128Weak }, certificates[i],
                CipherSuite.values(), ProtocolVersion.Dtls10, ProtocolVersion.Dtls12, ProtocolVersion.Dtls12);
            component.setDtlsRemoteFingerprintAlgorithm("sha-256");
            // Each side expects exactly the other's certificate.
            // DTLSEndpoint.verifyRemoteCertificate fails the handshake when the peer presents
            // anything else.
            component.setDtlsRemoteFingerprint(certificates[1 - i].getFingerprint("sha-256"));
        }
        // With one local and one remote candidate, the first pair of the check list is taken as
        // the pair. It is marked nominated, and the candidate's valid-pair and nominated-pair
        // callbacks are invoked directly, in that order, before the pair is locked.
        for (ICEComponent component : components)
        {
            ICEUdpHostCandidate host = component.getHostCandidates()[0];
            ICECandidatePair pair = component.getCheckList().getCandidatePairs()[0];
            pair.setNominated(true);
            host.getOnValidPairFound().invoke(pair);
            host.getOnNominatedPairFound().invoke();
            component.lockActiveCandidatePair();
        }
        // The latch result is ignored, so after 20 seconds the run goes on whatever happened. The
        // printed states show how far each side got.
        ready.await(20, TimeUnit.SECONDS);
        System.out.println("DTLS states: A " + components[0].getDtlsState() + ", B " + components[1].getDtlsState());
        if (protocol == StreamProtocol.Sctp)
        {
            System.out.println("SCTP states: A " + components[0].getSctpState() + ", B " + components[1].getSctpState());
            // The two sends use streams 0 and 1, which fall within the two channels set per
            // component above.
            components[0].sendSCTP(new SendSCTPArgs(new SCTPMessage("hello from A".getBytes(), 51), 0));
            components[1].sendSCTP(new SendSCTPArgs(new SCTPMessage("hello from B".getBytes(), 51), 1));
            received.await(10, TimeUnit.SECONDS);
        }
        // One count per component; each close callback counts down after printing.
        CountDownLatch closed = new CountDownLatch(2);
        for (int i = 0; i < 2; i++)
        {
            // Each close carries its label, A or B, together with its callback. The final wait is
            // again bounded at 10 seconds.
            components[i].close("done", false, new CallbackState(name ->
            {
                System.out.println(name + ": closed");
                closed.countDown();
            }, i == 0 ? "A" : "B"));
        }
        closed.await(10, TimeUnit.SECONDS);
    }
}
