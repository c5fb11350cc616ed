/*
 * Test helpers for socket links over the loopback interface. freePort picks a port, connect opens
 * a client channel and takes the matching server link from a listener, and nextCmd keeps calling a
 * caller-supplied pump until the Treater holds a whole command. The Treater copies every received
 * buffer into its CmdBuff.
 */
package com.brimetra.io;

import com.brimetra.io.protcl.nobound.CmdBuff;
import com.brimetra.io.server.ILinkTreater;
import com.brimetra.io.server.Link;
import com.brimetra.io.sock.PortsListener;
import com.brimetra.io.sock.SockLink;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.channels.SocketChannel;

import static org.junit.jupiter.api.Assertions.fail;

/**
 * Loopback connections and a treater that collects the commands of a link, for the tests.
 */
public final class Loopback {

    public interface Pump {
        void run() throws IOException;
    }

    public static int freePort() throws IOException {
        // Binding to port 0 lets the system choose a free port. The socket closes on return, so
        // the port is only likely, not certain, to be free when a listener opens it.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    /**
     * The server and client ends of one connection that listener accepts on port.
     */
    public static SockLink[] connect(PortsListener listener, int port) throws IOException {
        // The client connects before accept is called, so the listener has a connection waiting.
        SockLink client = new SockLink(SocketChannel.open(new InetSocketAddress("127.0.0.1", port)));
        SockLink server = (SockLink) listener.accept();
        return new SockLink[] {server, client};
    }

    /**
     * Runs pump until the treater's buffer holds a whole command.
     */
    public static BytesReader nextCmd(Treater treater, Pump pump) throws IOException {
        // The 5000 ms deadline turns a command that never arrives into a test failure instead of
        // an endless loop. The buffer is checked before each pump, so a command already buffered
        // returns at once.
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            BytesReader reader = treater.cmds.getCmd();
            if (reader != null) {
                return reader;
            }
            if (System.currentTimeMillis() > end) {
                fail("no command arrived");
            }
            pump.run();
        }
    }

    public static class Treater implements ILinkTreater {
        public final CmdBuff cmds = new CmdBuff();
        public volatile Exception removed;

        @Override
        public void onDataReceive(Link link) {
            // The link's buffer is appended to cmds and then reset, so each received chunk is
            // added once.
            cmds.writeByteBuffer(link.getBuffer());
            link.reset();
        }

        @Override
        public void onAdd(Link link) {
        }

        @Override
        public void onRemove(Link link, Exception ex) {
            // removed is volatile, so a test thread reading it sees a value set on another thread.
            removed = ex;
        }
    }
}
