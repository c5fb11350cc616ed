/*
 * Drives a PollLinkReceiver over two loopback socket links. One link receives commands, the other
 * stays silent and is dropped by the timeout check, and a link that has been removed is no longer
 * polled.
 */
package com.brimetra.io.server;

import com.brimetra.io.Loopback;
import com.brimetra.io.sock.PortsListener;
import com.brimetra.io.sock.SockLink;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class PollLinkReceiverTest {

    @Test
    void pollsEachLinkAndDropsTheIdleOne() throws Exception {
        int port = Loopback.freePort();
        PortsListener listener = new PortsListener(true, 10);
        listener.add(port);
        SockLink[] idle = Loopback.connect(listener, port);
        SockLink[] busy = Loopback.connect(listener, port);
        Loopback.Treater idleSide = new Loopback.Treater();
        Loopback.Treater busySide = new Loopback.Treater();
        idle[0].setTreater(idleSide);
        busy[0].setTreater(busySide);
        PollLinkReceiver receiver = new PollLinkReceiver();
        assertTrue(receiver.add(idle[0]));
        assertTrue(receiver.add(busy[0]));
        // Adding a link that is already held is refused with false.
        assertFalse(receiver.add(busy[0]));
        try {
            // The pause makes the idle link's last receive time lag behind the busy link's.
            Thread.sleep(20);
            busy[1].sendCmd(new Command(1));
            assertEquals(1, Loopback.nextCmd(busySide, receiver::receive).readUINT16());

            long now = busy[0].getLastReceive();
            // The timeout is one less than the idle link's age. With receives at 1000 and 1020 it
            // is 19, so only the idle link, 20 old, exceeds it, while the busy link's age is 0.
            receiver.checkTimeout(now, (int) (now - idle[0].getLastReceive()) - 1);
            assertEquals("not alive", idleSide.removed.getMessage());
            assertTrue(idle[0].isClosed());
            assertNull(busySide.removed);

            busy[1].sendCmd(new Command(2));
            assertEquals(2, Loopback.nextCmd(busySide, receiver::receive).readUINT16());
            receiver.remove(busy[0]);
            busy[1].sendCmd(new Command(3));
            // The pause gives command 3 time to arrive, so a null after receive shows that the
            // removed link is not read.
            Thread.sleep(50);
            receiver.receive();
            assertNull(busySide.cmds.getCmd());
        } finally {
            listener.close();
            for (SockLink link : new SockLink[] {idle[0], idle[1], busy[0], busy[1]}) {
                link.closeSocket();
            }
        }
    }
}
