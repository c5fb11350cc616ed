/*
 * Exercises SockLink over a loopback pair. Before each test the server end is registered with a
 * SockLinkReceiver and both ends get recording treaters; the client end is read directly through
 * its own receive. Tests cover ordered commands and a reply, a corrupted frame, batched sending,
 * the idle timeout, console output sent as commands, and reading commands from a CmdBuff without
 * the check.
 */
package com.brimetra.io.sock;

import com.brimetra.io.BytesReader;
import com.brimetra.io.Loopback;
import com.brimetra.io.protcl.nobound.CmdBuff;
import com.brimetra.io.server.Command;
import com.brimetra.io.util.ConsleOut;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.io.IOException;

import static org.junit.jupiter.api.Assertions.*;

class SockLinkTest {

    private PortsListener listener;
    private SockLinkReceiver receiver;
    private SockLink server;
    private SockLink client;
    private final Loopback.Treater serverSide = new Loopback.Treater();
    private final Loopback.Treater clientSide = new Loopback.Treater();

    @BeforeEach
    void connect() throws IOException {
        int port = Loopback.freePort();
        listener = new PortsListener(true, 10);
        listener.add(port);
        SockLink[] ends = Loopback.connect(listener, port);
        server = ends[0];
        client = ends[1];
        receiver = new SockLinkReceiver(true);
        receiver.add(server);
        server.setTreater(serverSide);
        client.setTreater(clientSide);
    }

    @AfterEach
    void close() {
        receiver.close();
        listener.close();
        client.closeSocket();
        server.closeSocket();
    }

    private BytesReader serverCmd() throws IOException {
        // Server-side commands come through the receiver, while the client side is read with
        // client::receive instead.
        return Loopback.nextCmd(serverSide, () -> receiver.receive(50));
    }

    @Test
    void commandsArriveInOrderAndAreAnswered() throws IOException {
        Command first = new Command(7);
        first.writeString("hello");
        first.writeINT32(42);
        Command second = new Command(8);
        second.writeString("world", "utf-16");
        client.sendCmd(first);
        client.sendCmd(second);

        BytesReader cmd = serverCmd();
        // The command code is read first, then the fields in the order they were written.
        assertEquals(7, cmd.readUINT16());
        assertEquals("hello", cmd.readString());
        assertEquals(42, cmd.readINT32());
        cmd = serverCmd();
        assertEquals(8, cmd.readUINT16());
        // A string written with a charset must be read back with the same charset.
        assertEquals("world", cmd.readString("utf-16"));

        Command answer = new Command(9);
        answer.writeString("ok");
        server.sendCmd(answer);
        cmd = Loopback.nextCmd(clientSide, client::receive);
        assertEquals(9, cmd.readUINT16());
        assertEquals("ok", cmd.readString());
    }

    @Test
    void changedFrameIsRefused() throws IOException {
        Command cmd = new Command(7);
        cmd.writeString("hello");
        // The clone keeps the command's own bytes intact; flipping the lowest bit of the last byte
        // must make the server side reject the frame with IOException.
        byte[] frame = cmd.getBytes(0).clone();
        frame[frame.length - 1] ^= 1;
        client.sendBytes(frame);
        assertThrows(IOException.class, this::serverCmd);
    }

    @Test
    void batchArrivesInOrder() throws IOException {
        // The three commands are sent with sendCmdWithHeap between heapCmd and releaseCmd, and
        // they still arrive in order.
        client.heapCmd();
        for (int i = 0; i < 3; i++) {
            Command cmd = new Command(100 + i);
            cmd.writeString("part " + i);
            client.sendCmdWithHeap(cmd);
        }
        client.releaseCmd();
        for (int i = 0; i < 3; i++) {
            BytesReader cmd = serverCmd();
            assertEquals(100 + i, cmd.readUINT16());
            assertEquals("part " + i, cmd.readString());
        }
    }

    @Test
    void idleLinkIsDropped() {
        // The clock is taken 10000 ms ahead with a 5000 ms limit, so the fresh link counts as at
        // least 10000 ms idle and is closed.
        receiver.checkTimeout(System.currentTimeMillis() + 10000, 5000);
        assertTrue(server.isClosed());
        assertEquals("not alive", serverSide.removed.getMessage());
    }

    @Test
    void consoleOutputArrivesAsCommands() throws IOException {
        // Output is sent over the client link as commands with code 5.
        ConsleOut out = new ConsleOut(client, 5);
        out.write("a");
        out.writeln("b");
        out.flush();
        out.write("c");
        out.close();
        // Text up to a flush forms one command ("a", then "b" with its newline). close sends what
        // is left, then a command holding the escape character.
        for (String text : new String[] {"ab\n", "c", "\u001b"}) {
            BytesReader cmd = serverCmd();
            assertEquals(5, cmd.readUINT16());
            assertEquals(text, cmd.readString());
        }
        assertTrue(out.isClose());
    }

    @Test
    void unframedCommandsAreReadWithoutCheck() throws IOException {
        CmdBuff buff = new CmdBuff();
        Command cmd = new Command(3);
        cmd.writeINT64(-5L);
        byte[] frame = cmd.getBytes();
        buff.writeBytes(frame, 0, 6);
        // Six bytes are not yet a whole command, so nothing is returned.
        assertNull(buff.getCmdNoVerif());
        buff.writeBytes(frame, 6, frame.length - 6);
        BytesReader reader = buff.getCmdNoVerif();
        assertEquals(3, reader.readUINT16());
        assertEquals(-5L, reader.readINT64());
        // Position 0 after the read shows that the consumed command left the buffer.
        assertEquals(0, buff.getPosition());
    }
}
