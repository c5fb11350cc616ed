/*
 * Round-trip tests for BytesWriter and BytesReader. One test writes one value of each supported
 * type, reads them back in the same order and checks the values, the remaining count and the
 * reader's record of decoded values. The other checks that a read past the end throws with "Packet
 * too short." and leaves the position unchanged.
 */
package com.brimetra.io;

import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.*;

class BytesTest {

    @Test
    void everyTypeReadsBack() throws IOException {
        BytesWriter writer = new BytesWriter();
        writer.writeBoolean(true);
        writer.writeByte(-3);
        writer.writeINT16((short) -2);
        writer.writeINT32(-70000);
        writer.writeINT64(-5000000000L);
        writer.writeUByte(200);
        writer.writeUINT16(65000);
        writer.writeUINT32(4000000000L);
        writer.writeDouble(-1.5);
        writer.writeFloat(-1.0f);
        writer.writeString("héllo");
        writer.writeString("日本", "GBK");
        writer.writeByteArray(new byte[300]);
        // The bytes go out by hand behind a UINT16 length, so the readString16 call below must
        // read a UINT16-length-prefixed string for the test to pass.
        byte[] sixteen = "short".getBytes(StandardCharsets.UTF_8);
        writer.writeUINT16(sixteen.length);
        writer.writeBytes(sixteen);

        BytesReader reader = new BytesReader(writer.getBytes());
        assertTrue(reader.readBoolean());
        assertEquals(-3, reader.readByte());
        assertEquals(-2, reader.readINT16());
        assertEquals(-70000, reader.readINT32());
        assertEquals(-5000000000L, reader.readINT64());
        assertEquals(200, reader.readUByte());
        assertEquals(65000, reader.readUINT16());
        assertEquals(4000000000L, reader.readUINT32());
        assertEquals(-1.5, reader.readDouble());
        assertEquals(-1.0f, reader.readFloat());
        assertEquals("héllo", reader.readString());
        assertEquals("日本", reader.readString("GBK"));
        assertArrayEquals(new byte[300], reader.readByteArray());
        assertEquals("short", reader.readString16());
        assertEquals(0, reader.remain());
        // one recorded value a read, the decoded one
        assertEquals(14, reader.getReadStack().size());
        // Counting reads from readBoolean at 0, index 8 is readDouble, 9 is readFloat and 12 is
        // readByteArray. The byte array is recorded as the array itself, hence the cast and the
        // length of 300.
        assertEquals(-1.5, reader.getReadStack().get(8));
        assertEquals(-1.0f, reader.getReadStack().get(9));
        assertEquals(300, ((byte[]) reader.getReadStack().get(12)).length);
    }

    @Test
    void readingPastTheEndThrowsAndKeepsThePosition() {
        BytesWriter writer = new BytesWriter();
        writer.writeUINT16(7);
        writer.writeUINT32(10);
        writer.writeBytes(new byte[3]);
        BytesReader reader = new BytesReader(writer.getBytes());
        // Position 2 skips the UINT16 and leaves the 4-byte UINT32 plus 3 bytes, 7 bytes in all,
        // one short of the 8 an INT64 needs.
        reader.setPosition(2);
        IOException ex = assertThrows(IOException.class, reader::readINT64);
        assertEquals("Packet too short.", ex.getMessage());
        assertEquals(2, reader.getPosition());
        assertThrows(IOException.class, reader::readByteArray);
        // The position is set again, so readString is tried from the same point without relying on
        // where the failed readByteArray left it.
        reader.setPosition(2);
        assertThrows(IOException.class, reader::readString);
    }
}
