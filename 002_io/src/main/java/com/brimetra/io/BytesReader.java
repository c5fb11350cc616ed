package com.brimetra.io;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Reads big-endian values from a byte array up to len, recording each typed value read in
 * readStack; raw readBytes calls are not recorded. Every read checks the bound before moving rpos,
 * so a short packet throws IOException and leaves rpos where it was.
 */
public final class BytesReader implements IBytesReader {

    private byte[] arr;
    private int rpos;
    private int len;
    private ArrayList<Object> readStack;

    /**
     * A null array becomes an empty one, so every read then throws.
     */
    public BytesReader(byte[] arr) {
        if (arr == null) {
            arr = new byte[0];
        }
        this.arr = arr;
        this.len = arr.length;
        this.rpos = 0;
        readStack = new ArrayList<Object>();
    }

    /**
     * Reading stops at len even when the array is longer; len is clamped to the array size.
     */
    public BytesReader(byte[] arr, int len) {
        this.arr = arr;
        if (len > arr.length) {
            len = arr.length;
        }
        this.len = len;
        this.rpos = 0;
        readStack = new ArrayList<Object>();
    }

    /**
     * Returns the live list, not a copy; reset replaces it, so a list fetched earlier keeps the
     * old entries.
     */
    public ArrayList<Object> getReadStack() {
        return readStack;
    }

    public byte[] array() {
        return arr;
    }

    public void setLen(int len) {
        if (len > arr.length) {
            len = arr.length;
        }
        this.len = len;
    }

    @Override
    public void reset() {
        rpos = 0;
        readStack = new ArrayList<Object>();
    }

    @Override
    public int remain() {
        return len - rpos;
    }

    /**
     * The position is clamped into 0..len.
     */
    @Override
    public void setPosition(int pos) {
        if (pos < 0) {
            pos = 0;
        }
        if (pos > len) {
            pos = len;
        }
        rpos = pos;
    }

    @Override
    public int getPosition() {
        return rpos;
    }

    @Override
    public boolean readBoolean() throws IOException {
        if (rpos + 1 > len) {
            throw new IOException("Packet too short.");
        }
        // Only the byte value 1 reads as true; any other byte reads as false.
        boolean result = (arr[rpos++] == (byte) 1);
        readStack.add(result);
        return result;
    }

    @Override
    public void readBytes(byte[] b) throws IOException {
        readBytes(b, 0, b.length);
    }

    @Override
    public void readBytes(byte[] b, int off, int len) throws IOException {
        // The parameter len shadows the field, so the limit here is this.len.
        if (rpos + len > this.len) {
            throw new IOException("Packet too short.");
        }
        if (off + len > b.length) {
            throw new IOException("dest array too short");
        }
        System.arraycopy(arr, rpos, b, off, len);
        rpos += len;
    }

    @Override
    public byte readByte() throws IOException {
        if (rpos + 1 > len) {
            throw new IOException("Packet too short.");
        }
        byte result = arr[rpos++];
        readStack.add(result);
        return result;
    }

    @Override
    public short readINT16() throws IOException {
        if (rpos + 2 > len) {
            throw new IOException("Packet too short.");
        }
        // The first byte is left unmasked because it carries the sign.
        short result = (short) ((arr[rpos++] << 8) | (arr[rpos++] & 255));
        readStack.add(result);
        return result;
    }

    @Override
    public int readINT32() throws IOException {
        if (rpos + 4 > len) {
            throw new IOException("Packet too short.");
        }
        int result = (arr[rpos++] << 24) | ((arr[rpos++] & 255) << 16) | ((arr[rpos++] & 255) << 8) | (arr[rpos++] & 255);
        readStack.add(result);
        return result;
    }

    @Override
    public long readINT64() throws IOException {
        if (rpos + 8 > len) {
            throw new IOException("Packet too short.");
        }
        // high is sign-extended by the cast, but the shift by 32 drops those bits. low is masked
        // so its sign extension cannot overwrite high: bytes 00 00 00 00 FF FF FF FF give
        // 4294967295, not -1.
        long high = (long) ((arr[rpos++] << 24) | ((arr[rpos++] & 255) << 16) | ((arr[rpos++] & 255) << 8) | (arr[rpos++] & 255));
        long low = (long) (((arr[rpos++] & 255) << 24) | ((arr[rpos++] & 255) << 16) | ((arr[rpos++] & 255) << 8) | (arr[rpos++] & 255));
        long result = (high << 32) | (low & 0xffffffffl);
        readStack.add(result);
        return result;
    }

    @Override
    public int readUByte() throws IOException {
        if (rpos + 1 > len) {
            throw new IOException("Packet too short.");
        }
        int result = arr[rpos++] & 255;
        readStack.add(result);
        return result;
    }

    @Override
    public int readUINT16() throws IOException {
        if (rpos + 2 > len) {
            throw new IOException("Packet too short.");
        }
        int result = ((arr[rpos++] & 255) << 8) | (arr[rpos++] & 255);
        readStack.add(result);
        return result;
    }

    @Override
    public long readUINT32() throws IOException {
        if (rpos + 4 > len) {
            throw new IOException("Packet too short.");
        }
        // Masking the first byte as a long keeps bit 31 positive: FF 00 00 00 gives 4278190080.
        long result = ((arr[rpos++] & 0xffl) << 24) | ((arr[rpos++] & 255) << 16) | ((arr[rpos++] & 255) << 8) | (arr[rpos++] & 255);
        readStack.add(result);
        return result;
    }

    @Override
    public double readDouble() throws IOException {
        if (rpos + 8 > len) {
            throw new IOException("Packet too short.");
        }
        double result = Double.longBitsToDouble(readINT64());
        readStack.add(result);
        return result;
    }

    @Override
    public float readFloat() throws IOException {
        if (rpos + 4 > len) {
            throw new IOException("Packet too short.");
        }
        float result = Float.intBitsToFloat(readINT32());
        readStack.add(result);
        return result;
    }

    @Override
    public String readString() throws IOException {
        return readString("utf-8");
    }

    @Override
    public String readString(String charsetName) throws IOException {
        // Lengths above Integer.MAX_VALUE turn negative in the cast, hence the slen < 0 test. If
        // the check fails, rpos stays past the four-byte prefix.
        int slen = (int) readUINT32();
        if (slen < 0 || slen > len - rpos) {
            throw new IOException("Packet too short.");
        }
        // drop the length entry pushed by readUINT32
        readStack.remove(readStack.size() - 1);
        String res;
        // A null charset decodes with the platform default.
        if (charsetName == null) {
            res = new String(arr, rpos, slen);
        } else {
            res = new String(arr, rpos, slen, charsetName);
        }
        rpos += slen;
        readStack.add(res);
        return res;
    }

    @Override
    public byte[] readByteArray() throws IOException {
        // The length is a four-byte unsigned prefix, checked against the remaining bytes before
        // the array is allocated.
        long tlen = readUINT32();
        if (tlen > len - rpos) {
            throw new IOException("Packet too short.");
        }
        byte[] result = new byte[(int) tlen];
        readBytes(result);
        readStack.add(result);
        return result;
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            readStack.clear();
        } finally {
            super.finalize();
        }
    }
}
