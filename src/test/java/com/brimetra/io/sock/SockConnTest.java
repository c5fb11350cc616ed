/*
 * Runs a SockConn through a SockConnReceiver against a plain socket peer. The treater answers each
 * message with "re:" and its text; once the peer stays silent, the receiver asks the treater to
 * check the connection and then removes it with "not alive". Latches let the test wait for these
 * callbacks, and a one-element array carries the removal cause out of the anonymous class.
 */
package com.brimetra.io.sock;

import com.brimetra.io.Loopback;

import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

class SockConnTest {

    @Test
    void answersThenDropsTheSilentConnection() throws Exception {
        CountDownLatch added = new CountDownLatch(1);
        CountDownLatch checked = new CountDownLatch(1);
        CountDownLatch removed = new CountDownLatch(1);
        Exception[] removeCause = new Exception[1];
        SockConnTreater treater = new SockConnTreater() {
            @Override
            public void connectionDataReceive(SockConn conn) {
                try {
                    // remain gives the count of unread bytes, so the whole message is copied out
                    // in one read.
                    byte[] data = new byte[conn.getReader().remain()];
                    conn.getReader().readBytes(data);
                    conn.reset();
                    conn.send(("re:" + new String(data, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8));
                } catch (IOException ex) {
                    fail(ex);
                }
            }

            @Override
            public void connectionCheckAlive(SockConn conn) {
                checked.countDown();
            }

            @Override
            public void connectionAdd(SockConn conn) {
                added.countDown();
            }

            @Override
            public void connectionRemove(SockConn conn, Exception ex) {
                removeCause[0] = ex;
                removed.countDown();
            }
        };
        int port = Loopback.freePort();
        PortsListener listener = new PortsListener(true, 10);
        listener.add(port);
        SockConnReceiver receiver = new SockConnReceiver(400, true);
        try (Socket peer = new Socket("127.0.0.1", port)) {
            peer.setSoTimeout(5000);
            // "ping" fills the buffer: it is handed on all the same
            SockConn conn = new SockConn(listener.acceptChannel(), 4);
            assertTrue(receiver.add(conn));
            conn.setTreater(treater);
            // The add callback has already fired, even though the treater was set after add.
            assertEquals(0, added.getCount());

            peer.getOutputStream().write("ping".getBytes(StandardCharsets.UTF_8));
            receiver.receive(2000);
            InputStream in = peer.getInputStream();
            // "re:ping" is 7 bytes, so readNBytes returns exactly the answer.
            assertEquals("re:ping", new String(in.readNBytes(7), StandardCharsets.UTF_8));

            assertTrue(checked.await(5, TimeUnit.SECONDS));
            assertTrue(removed.await(5, TimeUnit.SECONDS));
            assertEquals("not alive", removeCause[0].getMessage());
            // End of stream shows that the server side closed the socket when it removed the
            // connection.
            assertEquals(-1, in.read());
        } finally {
            receiver.close();
            listener.close();
        }
        // close let the port go
        PortsListener again = new PortsListener(true, 10);
        again.add(port);
        again.close();
    }
}
