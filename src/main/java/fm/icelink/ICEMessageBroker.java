/*
 * Binds a UDP socket for one local host candidate and runs a background receive thread on it.
 * Outgoing traffic goes through sendData, which can wrap it for a TURN relay, or through
 * sendRequest, which records a callback by transaction ID in a shared map. The receive thread
 * parses each datagram. Responses complete a recorded transaction or go to the candidate's
 * response callback, requests go to its request callback, and anything that is not STUN goes to
 * its data callback. close ends the loop by closing the socket.
 */
package fm.icelink;

import fm.Log;
import fm.ManagedThread;
import fm.SingleAction;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;

/**
 * Owns a local host candidate's UDP socket. Its receive thread answers waiting STUN transactions
 * and hands every other datagram on to the host candidate's callbacks.
 */
public class ICEMessageBroker
{
    private ICEUdpHostCandidate _candidate;
    private DatagramSocket _socket;
    /**
     * Keyed by ByteBuffer wrappers because ByteBuffer equality compares content, so a response's
     * freshly wrapped ID finds the request's entry. The map is concurrent because the receive
     * thread and the timer threads both remove entries.
     */
    private java.util.concurrent.ConcurrentHashMap<ByteBuffer, SingleAction<STUNMessage>> _transactions = new java.util.concurrent.ConcurrentHashMap<ByteBuffer, SingleAction<STUNMessage>>();

    ICEMessageBroker(ICEUdpHostCandidate candidate) throws Exception
    {
        _candidate = candidate;
        // Binding here, before the thread starts, means the receive loop never sees an unbound
        // socket. A port of 0 binds any free port, which is read back through getLocalPort.
        _socket = new DatagramSocket(new InetSocketAddress(candidate.getIPAddress(), candidate.getPort()));
        ManagedThread thread = new ManagedThread(new SingleAction<ManagedThread>() { public void invoke(ManagedThread receiveThread)
        {
            receiveLoop(receiveThread);
        }});
        thread.setIsBackground(true);
        thread.start();
    }

    int getLocalPort()
    {
        return _socket.getLocalPort();
    }

    /**
     * Sends one datagram to the remote candidate or, with a relay server address, a TURN Send
     * indication carrying it to that server. Returns the bytes sent, or -1 once the socket is
     * closed.
     */
    public int sendData(byte[] data, ICECandidate remoteCandidate, TransportAddress relayServerAddress) throws Exception
    {
        TransportAddress address = new TransportAddress(remoteCandidate.getIPAddress(), remoteCandidate.getPort());
        if (relayServerAddress != null)
        {
            STUNMessage indication = new STUNMessage(STUNMessage.SendIndication);
            // The real destination moves into XOR-PEER-ADDRESS and the payload into a DATA
            // attribute; the packet then goes to the relay server.
            indication.setXorAddressAttribute(STUNMessage.XorPeerAddress, address.getIPAddress(), address.getPort());
            indication.setAttribute(STUNMessage.Data, data);
            data = indication.encode();
            address = relayServerAddress;
        }
        return send(data, address);
    }

    /**
     * Sends a STUN request; onResponse runs once, with the response or, after the timeout, with
     * null.
     */
    public void sendRequest(STUNMessage request, TransportAddress address, SingleAction<STUNMessage> onResponse, final int timeout) throws Exception
    {
        final ByteBuffer transactionId = ByteBuffer.wrap(request.getTransactionId());
        // Registered before sending, so a fast response cannot arrive ahead of its entry.
        _transactions.put(transactionId, onResponse);
        send(request.encode(), address);
        ManagedThread timer = new ManagedThread(new SingleAction<ManagedThread>() { public void invoke(ManagedThread timerThread)
        {
            try
            {
                ManagedThread.sleep(timeout);
            }
            catch (InterruptedException exception)
            {
            }
            // Because completeTransaction removes the entry, the callback fires once: whichever of
            // the response or this timer removes it first invokes it, and the other finds nothing.
            // An interrupt just ends the wait early.
            completeTransaction(transactionId, null);
        }});
        timer.setIsBackground(true);
        timer.start();
    }

    public void close()
    {
        _socket.close();
    }

    private int send(byte[] data, TransportAddress address) throws Exception
    {
        if (_socket.isClosed())
        {
            return -1;
        }
        _socket.send(new DatagramPacket(data, data.length, new InetSocketAddress(address.getIPAddress(), address.getPort())));
        return data.length;
    }

    private boolean completeTransaction(ByteBuffer transactionId, STUNMessage response)
    {
        // remove returns null for an unknown or already completed ID, and the return value tells
        // the receive loop whether the response was claimed.
        SingleAction<STUNMessage> onResponse = _transactions.remove(transactionId);
        if (onResponse != null)
        {
            onResponse.invoke(response);
        }
        return onResponse != null;
    }

    private void receiveLoop(ManagedThread thread)
    {
        thread.loopBegin();
        // One buffer is reused for every datagram; copyOf below detaches each message so that
        // callbacks may keep it.
        byte[] buffer = new byte[65536];
        while (!_socket.isClosed())
        {
            try
            {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                _socket.receive(packet);
                byte[] data = java.util.Arrays.copyOf(buffer, packet.getLength());
                TransportAddress remoteAddress = new TransportAddress(packet.getAddress().getHostAddress(), packet.getPort());
                // parse yields null for data that is not STUN, which is then passed on as
                // application data.
                STUNMessage message = STUNMessage.parse(data);
                if (message == null)
                {
                    _candidate.getOnData().invoke(data, _candidate, remoteAddress);
                }
                else if (message.isResponse())
                {
                    if (!completeTransaction(ByteBuffer.wrap(message.getTransactionId()), message))
                    {
                        _candidate.getOnSTUNResponse().invoke(message, _candidate, remoteAddress);
                    }
                }
                else if (message.isRequest())
                {
                    // The last argument is true when the request carries USE-CANDIDATE. Other STUN
                    // messages, such as indications, fall through unhandled.
                    _candidate.getOnSTUNRequest().invoke(message, _candidate, remoteAddress, message.getAttribute(STUNMessage.UseCandidate) != null);
                }
            }
            catch (Exception exception)
            {
                // Closing the socket makes receive throw. That case is expected and not logged,
                // and the loop condition then ends the thread.
                if (!_socket.isClosed())
                {
                    Log.warn("Could not process a received datagram.", exception);
                }
            }
        }
        thread.loopEnd();
    }
}
