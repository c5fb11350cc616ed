/*
 * Reads big-endian values one after another from a byte array, from position 0 up to a limit len
 * that never exceeds the array length. Each typed read first checks that enough bytes remain
 * before len and throws IOException("Packet too short.") if not, then advances rpos. Most reads
 * also append the decoded value to readStack, a log of values in read order. Composite reads such
 * as readFloat, readDouble, readString and readByteArray reuse a primitive read and then replace
 * or remove the entry it pushed, so each composite value leaves one entry. reset rewinds rpos and
 * starts a fresh log.
 */
package com.brimetra.io;

import java.io.IOException;
import java.util.ArrayList;

public final class BytesReader implements IBytesReader {

    /**
     * Backing array, stored as given; array() returns this same instance.
     */
    private byte[] arr;
    /**
     * Exclusive limit for reads: bytes at or after it count as absent even when the array is
     * longer.
     */
    private int len;//read pos max size
    private int rpos;
    /**
     * Boxed values decoded so far, in read order. reset replaces the list rather than clearing it,
     * so a list fetched earlier through getReadStack keeps its old entries.
     */
    private ArrayList<Object> readStack;

    /**
     * A null array becomes an empty one, so any read of one byte or more then fails with
     * IOException.
     */
    public BytesReader(byte[] arr) {
        if (arr == null) {
            arr = new byte[0];
        }
        this.arr = arr;
        this.len = arr.length;
        this.rpos = 0;
        this.readStack = new ArrayList<Object>();
    }

    /**
     * len is clamped down to the array length; a smaller len hides the trailing bytes from every
     * read.
     */
    public BytesReader(byte[] arr, int len) {
        this.arr = arr;
        if (len > arr.length) {
            len = arr.length;
        }
        this.len = len;
        this.rpos = 0;
        this.readStack = new ArrayList<Object>();
    }

    public ArrayList<Object> getReadStack() {
        return readStack;
    }

    /**
     * return current array ,can not change it
     *
     * @return
     */
    public byte[] array() {
        return this.arr;
    }

    /**
     * Only clamps from above, and rpos is left as it is, so a len below the current position makes
     * remain() negative.
     */
    public void setLen(int len) {
        if (len > arr.length) {
            len = arr.length;
        }
        this.len = len;
    }

    /**
     * reset position for read
     */
    @Override
    public void reset() {
        this.rpos = 0;
        this.readStack = new ArrayList<Object>();
    }

    /**
     * remain
     *
     * @return
     */
    @Override
    public int remain() {
        return this.len - this.rpos;
    }

    /**
     * set read position
     *
     * @param pos
     */
    @Override
    public void setPosition(int pos) {
        // Out-of-range positions are clamped into 0..len instead of rejected; for example,
        // setPosition(-3) gives 0 and setPosition(len + 5) gives len.
        if (pos < 0) {
            pos = 0;
        }
        if (pos > this.len) {
            pos = this.len;
        }
        this.rpos = pos;
    }

    /**
     * get read position
     *
     * @return
     */
    @Override
    public int getPosition() {
        return this.rpos;
    }

    @Override
    public boolean readBoolean() throws IOException {
        if (this.rpos + 1 > this.len) {
            throw new IOException("Packet too short.");
        }
        // Only the exact byte 0x01 counts as true; 0x02 or 0xFF read as false.
        boolean result = this.arr[this.rpos++] == 0x1;
        this.readStack.add(result);
        return result;
    }

    @Override
    public void readBytes(byte[] b) throws IOException {
        this.readBytes(b, 0, b.length);
    }

    @Override
    public void readBytes(byte[] b, int off, int len) throws IOException {
        // Bounds are checked before copying, so a failed read leaves rpos unchanged; raw bytes
        // read here are not logged to readStack.
        if (this.rpos + len > this.len) {
            throw new IOException("Packet too short.");
        }
        if (off + len > b.length) {
            throw new IOException("dest array too short");
        }
        System.arraycopy(this.arr, this.rpos, b, off, len);
        this.rpos += len;
    }

    @Override
    public byte readByte() throws IOException {
        if (this.rpos + 1 > this.len) {
            throw new IOException("Packet too short.");
        }
        byte result = this.arr[this.rpos++];
        this.readStack.add(result);
        return result;
    }

    @Override
    public short readINT16() throws IOException {
        if (this.rpos + 2 > this.len) {
            throw new IOException("Packet too short.");
        }
        // The first byte is the high byte and keeps its sign; for example, bytes FF 01 give -256 |
        // 1 = -255.
        short result = (short) ((this.arr[this.rpos++] << 8) | (this.arr[this.rpos++] & 0xff));
        this.readStack.add(result);
        return result;
    }

    @Override
    public int readINT32() throws IOException {
        if (this.rpos + 4 > this.len) {
            throw new IOException("Packet too short.");
        }
        // Big-endian: bytes 00 00 01 02 give 258, and a first byte of 0x80 or more makes the
        // result negative.
        int result = (this.arr[this.rpos++] << 24) | (this.arr[this.rpos++] & 0xff) << 16 | (this.arr[this.rpos++] & 0xff) << 8 | (this.arr[this.rpos++] & 0xff);
        this.readStack.add(result);
        return result;
    }

    @Override
    public long readINT64() throws IOException {
        if (this.rpos + 8 > this.len) {
            throw new IOException("Packet too short.");
        }
        // The eight bytes are combined as two big-endian 32-bit halves: high supplies the upper
        // word and low the lower word.
        long high = (this.arr[this.rpos++] << 24) | ((this.arr[this.rpos++] & 0xff) << 16) | ((this.arr[this.rpos++] & 0xff) << 8) | (this.arr[this.rpos++] & 0xff);
        long low = ((this.arr[this.rpos++] & 0xff) << 24) | ((this.arr[this.rpos++] & 0xff) << 16) | ((this.arr[this.rpos++] & 0xff) << 8) | (this.arr[this.rpos++] & 0xff);
        // Masking low with 0xffffffffL stops its sign bit from spreading into the upper word; for
        // example, halves 1 and 0x80000000 join to 0x180000000.
        long result = (high << 32) | (low & 0xffffffffL);
        this.readStack.add(result);
        return result;
    }

    @Override
    public int readUByte() throws IOException {
        if (this.rpos + 1 > this.len) {
            throw new IOException("Packet too short.");
        }
        // Masking gives 0..255, so byte 0xFF reads as 255, not -1.
        int result = this.arr[this.rpos++] & 0xff;
        this.readStack.add(result);
        return result;
    }

    @Override
    public int readUINT16() throws IOException {
        if (this.rpos + 2 > this.len) {
            throw new IOException("Packet too short.");
        }
        // Both bytes are masked, so FF FF gives 65535 rather than -1.
        int result = ((this.arr[this.rpos++] & 0xff) << 8) | (this.arr[this.rpos++] & 0xff);
        this.readStack.add(result);
        return result;
    }

    @Override
    public long readUINT32() throws IOException {
        if (this.rpos + 4 > this.len) {
            throw new IOException("Packet too short.");
        }
        // The first byte is masked as a long, so bit 31 stays positive; FF FF FF FF gives
        // 4294967295 instead of -1.
        long result = ((this.arr[this.rpos++] & 0xffL) << 24) | ((this.arr[this.rpos++] & 0xff) << 16) | ((this.arr[this.rpos++] & 0xff) << 8) | (this.arr[this.rpos++] & 0xff);
        this.readStack.add(result);
        return result;
    }

    @Override
    public double readDouble() throws IOException {
        if (this.rpos + 8 > this.len) {
            throw new IOException("Packet too short.");
        }
        // readINT64 logs the raw bits, then the set below swaps that entry for the double, so the
        // log holds one entry for this value.
        double result = Double.longBitsToDouble(this.readINT64());
        this.readStack.set(this.readStack.size() - 1, result);
        return result;
    }

    @Override
    public float readFloat() throws IOException {
        if (this.rpos + 4 > this.len) {
            throw new IOException("Packet too short.");
        }
        // As with readDouble, the int logged by readINT32 is overwritten with the float.
        float result = Float.intBitsToFloat(this.readINT32());
        this.readStack.set(this.readStack.size() - 1, result);
        return result;
    }

    @Override
    public String readString() throws IOException {
        return this.readString("utf-8");
    }

    @Override
    public String readString(String charsetName) throws IOException {
        // The four-byte unsigned length prefix is read first and advances rpos even when the check
        // below then throws.
        long tlen = this.readUINT32();
        if (tlen > this.remain()) {
            throw new IOException("Packet too short.");
        }
        // tlen is at most remain(), an int, so the cast keeps its value.
        int slen = (int) tlen;
        // Drops the length logged by readUINT32, so only the decoded string is left in readStack.
        this.readStack.remove(this.readStack.size() - 1);
        // A null charset decodes with the platform default charset.
        String res = charsetName == null ? new String(this.arr, this.rpos, slen) : new String(this.arr, this.rpos, slen, charsetName);
        this.rpos += slen;
        this.readStack.add(res);
        return res;
    }

    public String readString16() throws IOException {
        return this.readString16("utf-8");
    }

    public String readString16(String charsetName) throws IOException {
        // Same layout as readString, but with a two-byte unsigned length prefix, so strings are
        // limited to 65535 bytes.
        int slen = this.readUINT16();
        if (this.rpos + slen > this.len) {
            throw new IOException("Packet too short.need[" + slen + "]");
        }
        this.readStack.remove(this.readStack.size() - 1);
        String res = charsetName == null ? new String(this.arr, this.rpos, slen) : new String(this.arr, this.rpos, slen, charsetName);
        this.rpos += slen;
        this.readStack.add(res);
        return res;
    }

    @Override
    public byte[] readByteArray() throws IOException {
        // A failed bound check throws after readUINT32 has already advanced rpos by four and
        // logged the length.
        long tlen = this.readUINT32();
        if (tlen > this.remain()) {
            throw new IOException("Packet too short.");
        }
        byte[] result = new byte[(int) (tlen)];
        this.readBytes(result);
        // readBytes logs nothing, so the last entry is still the length, and it is replaced by the
        // array itself.
        this.readStack.set(this.readStack.size() - 1, result);
        return result;
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            this.readStack.clear();
        } finally {
            super.finalize();
        }
    }
}
