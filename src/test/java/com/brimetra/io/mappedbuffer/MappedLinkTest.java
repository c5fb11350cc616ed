/*
 * Checks a memory-mapped link end to end. A MappedListener is created under a unique key, and the
 * test acts as the peer by mapping the listener's "_s" file to write into and its "_r" file to
 * read from. A message is laid out as a four-byte length followed by its bytes, in the region that
 * starts two slots in; the test has the link receive it, then reads back what the link sends.
 */
package com.brimetra.io.mappedbuffer;

import com.brimetra.io.server.ILinkTreater;
import com.brimetra.io.server.Link;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.*;

class MappedLinkTest {

    private static final int SLOT = 16384;
    /**
     * The nanosecond suffix gives each test instance its own file names, so runs never share
     * mapped files.
     */
    private final String key = "test" + System.nanoTime();
    private final String path = "/usr/local/brimetra/mappedfiles/" + key;

    @AfterEach
    void deleteFiles() {
        // Deletes each of the three suffixed files; File.delete returns false rather than throwing
        // for one that is absent.
        for (String end : new String[] {"_l", "_r", "_s"}) {
            new File(path + end).delete();
        }
    }

    private MappedByteBuffer map(String end) throws IOException {
        try (RandomAccessFile file = new RandomAccessFile(path + end, "rw")) {
            // Maps the whole file at its current length; closing the file on return leaves the
            // mapping usable.
            return file.getChannel().map(FileChannel.MapMode.READ_WRITE, 0, file.length());
        }
    }

    @Test
    void peerBytesArriveAndSentBytesReachThePeer() throws IOException {
        MappedListener listener = new MappedListener(key, 4, SLOT);
        MappedByteBuffer toLink = map("_s");
        MappedByteBuffer fromLink = map("_r");
        toLink.putInt(1, 1);
        toLink.putInt(5, 2);
        MappedLink link = (MappedLink) listener.accept();
        assertNotNull(link);
        assertNull(listener.accept());

        ByteArrayOutputStream received = new ByteArrayOutputStream();
        link.setTreater(new ILinkTreater() {
            @Override
            public void onDataReceive(Link l) {
                ByteBuffer buff = l.getBuffer();
                buff.flip();
                byte[] data = new byte[buff.remaining()];
                buff.get(data);
                received.write(data, 0, data.length);
                l.reset();
            }

            @Override
            public void onAdd(Link l) {
            }

            @Override
            public void onRemove(Link l, Exception ex) {
            }
        });

        byte[] message = new byte[10000];
        Arrays.fill(message, (byte) 'x');
        message[9999] = 'y';
        toLink.putInt(2 * SLOT + 1, message.length);
        toLink.put(2 * SLOT + 5, message);
        link.receive();
        // One receive hands on at most 8192 bytes, so the 10000-byte message needs a second call
        // for the other 1808.
        assertEquals(8192, received.size());
        link.receive();
        assertArrayEquals(message, received.toByteArray());
        // Once the message is consumed, the length and the byte before it are zeroed.
        assertEquals(0, toLink.getInt(2 * SLOT + 1));
        assertEquals(0, toLink.get(2 * SLOT));

        link.sendString("po");
        // "po" plus bytes 1 and 2 of "xngx" ("ng") arrive together as one four-byte message,
        // "pong".
        link.sendBytes("xngx".getBytes(StandardCharsets.UTF_8), 1, 2);
        assertEquals(4, fromLink.getInt(2 * SLOT + 1));
        byte[] sent = new byte[4];
        fromLink.get(2 * SLOT + 5, sent);
        assertEquals("pong", new String(sent, StandardCharsets.UTF_8));
        assertEquals(0, fromLink.get(2 * SLOT));

        // A send as large as a whole slot closes the link and leaves the earlier length of 4
        // unchanged.
        link.sendBytes(new byte[SLOT]);
        assertTrue(link.isClosed());
        assertEquals(4, fromLink.getInt(2 * SLOT + 1));
    }
}
