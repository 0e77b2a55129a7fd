/*
 * Tests how an ICEComponent sends and reacts to socket traffic, using loopback sockets as a plain
 * peer, a TURN server that answers and one that stays silent. Each test opens a host candidate on
 * an ephemeral port. Most tests nominate and lock a host pair through
 * ICEComponentCandidateTest.nominate before sending. The tests check direct and relayed sendRaw,
 * dead-stream reporting, delivery of STUN requests, and the close sequence with its single
 * completion callback.
 */
package fm.icelink;

import static org.junit.jupiter.api.Assertions.*;

import fm.CallbackState;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.Arrays;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ICEComponentTransportTest
{
    private DatagramSocket _peer;
    private DatagramSocket _server;
    private DatagramSocket _silentServer;

    private ICEComponent _component = new ICEComponent(1);

    ICEComponentTransportTest() throws Exception
    {
        _peer = socket();
        _server = socket();
        _silentServer = socket();
        // A long timeout keeps dead-stream reports out of the tests that do not check them.
        _component.setDeadStreamTimeout(60000);
    }

    @AfterEach
    void closeSockets()
    {
        _peer.close();
        _server.close();
        _silentServer.close();
    }

    private static DatagramSocket socket() throws Exception
    {
        DatagramSocket socket = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0));
        // A bounded wait makes receive throw rather than hang when nothing arrives.
        socket.setSoTimeout(3000);
        return socket;
    }

    private static byte[] receive(DatagramSocket socket) throws Exception
    {
        DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
        socket.receive(packet);
        return Arrays.copyOf(packet.getData(), packet.getLength());
    }

    private ICEUdpHostCandidate openHost() throws Exception
    {
        ICEUdpHostCandidate host = new ICEUdpHostCandidate("127.0.0.1", 0);
        host.open();
        return host;
    }

    private ICEUdpHostCandidate addRemotePeer()
    {
        ICEUdpHostCandidate remote = new ICEUdpHostCandidate("127.0.0.1", _peer.getLocalPort());
        _component.addRemoteCandidate(remote);
        return remote;
    }

    @Test
    void sendRawGoesOverTheActivePairDirectlyOrThroughTheRelay() throws Exception
    {
        ICEUdpHostCandidate remote = addRemotePeer();
        ICEUdpHostCandidate host = openHost();
        _component.addCandidate(host, ICEAgentRole.Controlling);
        // Without an active pair, sendRaw returns -1.
        assertEquals(-1, _component.sendRaw(new byte[] { 1 }));

        ICEComponentCandidateTest.nominate(host, remote);
        _component.lockActiveCandidatePair();
        // With the pair locked, sendRaw returns the number of bytes sent.
        assertEquals(3, _component.sendRaw(new byte[] { 1, 2, 3 }));
        assertArrayEquals(new byte[] { 1, 2, 3 }, receive(_peer));

        // A second component whose only local candidate is a relay over the same host, so its data
        // goes out as a TURN Send indication to _server.
        ICEComponent relayedComponent = new ICEComponent(2);
        relayedComponent.addRemoteCandidate(remote);
        ICEUdpRelayedCandidate relayed = new ICEUdpRelayedCandidate("127.0.0.3", 4001, new TransportAddress("127.0.0.1", _server.getLocalPort()), host);
        relayedComponent.addCandidate(relayed, ICEAgentRole.Controlling);
        ICEComponentCandidateTest.nominate(relayed, remote);
        relayedComponent.sendRaw(new byte[] { 7, 8, 9 });
        ByteBuffer indication = ByteBuffer.wrap(receive(_server));
        assertEquals(STUNMessage.SendIndication, indication.getShort(0));
        assertEquals(0x2112A442, indication.getInt(4));
        // XOR-PEER-ADDRESS: family IPv4, port XOR 0x2112, address XOR the magic cookie.
        assertEquals(STUNMessage.XorPeerAddress, indication.getShort(20));
        // Bytes 20 to 23 are the attribute header and 24 to 27 the reserved byte, family and XORed
        // port; the address follows at 28.
        assertEquals(_peer.getLocalPort(), (indication.getShort(26) ^ 0x2112) & 0xFFFF);
        assertEquals(0x7F000001, indication.getInt(28) ^ 0x2112A442);
        assertEquals(STUNMessage.Data, indication.getShort(32));
        assertEquals(3, indication.getShort(34));
        // The 3-byte value at 36 is padded to four, so the low byte of the int is padding and is
        // shifted away.
        assertEquals(0x070809, indication.getInt(36) >>> 8);

        host.close();
        // With the host socket closed, sendRaw throws instead of returning -1.
        Exception exception = assertThrows(Exception.class, () -> _component.sendRaw(new byte[] { 1 }));
        assertEquals("Socket closed.", exception.getMessage());
    }

    @Test
    void aDeadStreamIsReportedOnceAndReceivingKeepsItAlive() throws Exception
    {
        int[] deadReports = new int[1];
        _component.setOnDeadComponent(() -> deadReports[0]++);
        // Any 500 ms without receiving counts as a dead stream.
        _component.setDeadStreamTimeout(500);
        ICEUdpHostCandidate remote = addRemotePeer();
        ICEUdpHostCandidate host = openHost();
        _component.addCandidate(host, ICEAgentRole.Controlling);
        ICEComponentCandidateTest.nominate(host, remote);
        _component.lockActiveCandidatePair();

        Thread.sleep(300);
        // A datagram received at about 300 ms restarts the timer, so the send at about 600 ms
        // finds the stream alive.
        _peer.send(new DatagramPacket(new byte[] { 1 }, 1, new InetSocketAddress("127.0.0.1", host.getPort())));
        Thread.sleep(300);
        _component.sendRaw(new byte[] { 1 });
        assertEquals(0, deadReports[0]);

        // About 1000 ms after the last receive, both sends see a dead stream, yet only one report
        // is made.
        Thread.sleep(700);
        _component.sendRaw(new byte[] { 1 });
        _component.sendRaw(new byte[] { 1 });
        assertEquals(1, deadReports[0]);
    }

    @Test
    void aSTUNRequestFromTheSocketReachesOnSTUNRequest() throws Exception
    {
        java.util.concurrent.BlockingQueue<Object[]> requests = new java.util.concurrent.LinkedBlockingQueue<Object[]>();
        // The callback gets the request, the receiving local candidate, the sender's address, and
        // whether USE-CANDIDATE was present.
        _component.setOnSTUNRequest((request, local, remoteAddress, useCandidate) -> requests.add(new Object[] { request, local, remoteAddress, useCandidate }));
        ICEUdpHostCandidate host = openHost();
        _component.addCandidate(host, ICEAgentRole.Controlled);

        for (boolean useCandidate : new boolean[] { true, false })
        {
            STUNMessage request = new STUNMessage(STUNMessage.BindingRequest);
            if (useCandidate)
            {
                // An empty value is enough, because the flag depends only on the attribute's
                // presence.
                request.setAttribute(STUNMessage.UseCandidate, new byte[0]);
            }
            byte[] bytes = request.encode();
            _peer.send(new DatagramPacket(bytes, bytes.length, new InetSocketAddress("127.0.0.1", host.getPort())));
            Object[] received = requests.poll(3, java.util.concurrent.TimeUnit.SECONDS);
            assertArrayEquals(request.getTransactionId(), ((STUNMessage)received[0]).getTransactionId());
            assertSame(host, received[1]);
            assertEquals("127.0.0.1:" + _peer.getLocalPort(), received[2].toString());
            assertEquals(useCandidate, received[3]);
        }
    }

    @Test
    void closeStopsKeepAlivesDeallocatesRelaysAndClosesHostsThenCallsBackOnce() throws Exception
    {
        ICEUdpHostCandidate remote = addRemotePeer();
        ICEUdpHostCandidate host = openHost();
        _component.setKeepAliveInterval(50);
        _component.addCandidate(host, ICEAgentRole.Controlling);
        ICEUdpRelayedCandidate relayed = new ICEUdpRelayedCandidate("127.0.0.3", 4001, new TransportAddress("127.0.0.1", _server.getLocalPort()), host);
        _component.addCandidate(relayed, ICEAgentRole.Controlling);
        // The relay added after suppression is turned on is held apart, yet close still refreshes
        // it.
        _component.setSuppressRelayCandidates(true);
        _component.addCandidate(new ICEUdpRelayedCandidate("127.0.0.4", 4002, new TransportAddress("127.0.0.1", _silentServer.getLocalPort()), host), ICEAgentRole.Controlling);
        ICEComponentCandidateTest.nominate(host, remote);
        _component.lockActiveCandidatePair();
        // The first datagram the peer sees after locking is a Binding indication keep-alive.
        assertEquals(STUNMessage.BindingIndication, ByteBuffer.wrap(receive(_peer)).getShort(0));

        java.util.concurrent.atomic.AtomicInteger callbacks = new java.util.concurrent.atomic.AtomicInteger();
        // The callback must fire once, and only after every relay has finished deallocating.
        _component.close("test", false, new CallbackState(state -> callbacks.incrementAndGet(), null));
        // The TURN server answers the Refresh (LIFETIME 0); the silent one lets it time out.
        byte[] refresh = receive(_server);
        assertEquals(STUNMessage.RefreshRequest, ByteBuffer.wrap(refresh).getShort(0));
        // Byte 3 is the low byte of the 4-byte LIFETIME value, zero to end the allocation.
        assertEquals(0, STUNMessage.parse(refresh).getAttribute(STUNMessage.Lifetime)[3]);
        assertEquals(STUNMessage.RefreshRequest, ByteBuffer.wrap(receive(_silentServer)).getShort(0));
        // Copying the header keeps the transaction id; type 0x0104 marks a Refresh success
        // response, and length 0 means no attributes.
        byte[] response = Arrays.copyOf(refresh, 20);
        ByteBuffer.wrap(response).putShort(0, (short)0x0104).putShort(2, (short)0);
        // Sent to the host port, because the relay rides on the host socket.
        _server.send(new DatagramPacket(response, 20, new InetSocketAddress("127.0.0.1", host.getPort())));
        Thread.sleep(300);
        // The silent server's refresh has not yet timed out, so close has not completed.
        assertEquals(0, callbacks.get());
        Thread.sleep(1200);
        assertEquals(1, callbacks.get());
        // close also closed the host socket, so its broker refuses to send and returns -1.
        assertEquals(-1, host.getMessageBroker().sendData(new byte[1], remote, null));
    }
}
