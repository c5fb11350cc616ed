/*
 * Serializes primitive values, strings and byte arrays into a growable byte buffer, most
 * significant byte first. Each write checks that the value fits at pos, grows arr through resize
 * if not, then stores the bytes and advances pos. Strings and byte arrays are written as a
 * four-byte writeUINT32 length prefix followed by writeBytes. getBytes copies out the first pos
 * bytes, while reset and setPosition only move the cursor, so one instance can be reused or
 * patched in place.
 */
package com.brimetra.io;

import java.io.UnsupportedEncodingException;

public class BytesWriter implements IBytesWriter {

    /**
     * Backing buffer, 256 bytes at first; bytes at or beyond pos are not part of the output.
     */
    protected byte[] arr;
    /**
     * Next write index, and also the output length that getBytes copies.
     */
    protected int pos;

    public BytesWriter() {
        this.arr = new byte[256];
        this.pos = 0;
    }

    @Override
    public void reset() {
        pos = 0;
    }

    @Override
    public byte[] getBytes() {
        // Returns a copy rather than arr itself, so later writes or a reset leave the returned
        // array unchanged.
        byte[] dst = new byte[pos];
        System.arraycopy(arr, 0, dst, 0, pos);
        return dst;
    }

    protected void resize(int len) {
        byte[] new_arr = new byte[len];
        System.arraycopy(arr, 0, new_arr, 0, arr.length);
        arr = new_arr;
    }

    @Override
    public void writeBytes(byte[] bytes) {
        writeBytes(bytes, 0, bytes.length);
    }

    @Override
    public void writeBytes(byte[] bytes, int off, int len) {
        if (pos + bytes.length > arr.length) {
            // Growing by bytes.length is enough for len whenever off and len lie inside bytes.
            resize(arr.length + bytes.length);
        }
        System.arraycopy(bytes, off, arr, pos, len);
        pos += len;
    }

    @Override
    public void writeBoolean(boolean v) {
        if (pos + 1 > arr.length) {
            resize(arr.length + 32);
        }
        arr[pos++] = (v ? (byte) 1 : (byte) 0);
    }

    @Override
    public void writeByte(int b) {
        if (pos + 1 > arr.length) {
            resize(pos + 32);
        }
        arr[pos++] = (byte) b;
    }

    @Override
    public void writeINT16(short val) {
        if (pos + 2 > arr.length) {
            resize(arr.length + 32);
        }
        // Most significant byte first: 0x1234 writes 0x12 then 0x34.
        arr[pos++] = (byte) ((val >> 8) & 0xff);
        arr[pos++] = (byte) (val & 0xff);
    }

    @Override
    public void writeINT32(int val) {
        if (pos + 4 > arr.length) {
            resize(arr.length + 32);
        }
        // Big-endian order: 0x01020304 writes 01, 02, 03, 04.
        arr[pos++] = (byte) ((val >> 24) & 0xff);
        arr[pos++] = (byte) ((val >> 16) & 0xff);
        arr[pos++] = (byte) ((val >> 8) & 0xff);
        arr[pos++] = (byte) (val & 0xff);
    }

    @Override
    public void writeINT64(long val) {
        if (pos + 8 > arr.length) {
            resize(arr.length + 32);
        }
        arr[pos++] = (byte) ((val >> 56) & 0xffl);
        arr[pos++] = (byte) ((val >> 48) & 0xffl);
        arr[pos++] = (byte) ((val >> 40) & 0xffl);
        arr[pos++] = (byte) ((val >> 32) & 0xffl);
        arr[pos++] = (byte) ((val >> 24) & 0xffl);
        arr[pos++] = (byte) ((val >> 16) & 0xffl);
        arr[pos++] = (byte) ((val >> 8) & 0xffl);
        arr[pos++] = (byte) (val & 0xffl);
    }

    @Override
    public void writeUByte(int b) {
        writeByte(b & 0xff);
    }

    @Override
    public void writeUINT16(int val) {
        if (pos + 2 > arr.length) {
            resize(arr.length + 32);
        }
        arr[pos++] = (byte) ((val >> 8) & 0xff);
        arr[pos++] = (byte) (val & 0xff);
    }

    @Override
    public void writeUINT32(long val) {
        if (pos + 4 > arr.length) {
            resize(arr.length + 32);
        }
        arr[pos++] = (byte) ((val >> 24) & 0xffl);
        arr[pos++] = (byte) ((val >> 16) & 0xffl);
        arr[pos++] = (byte) ((val >> 8) & 0xffl);
        arr[pos++] = (byte) (val & 0xffl);
    }

    @Override
    public void writeDouble(double value) {
        writeINT64(Double.doubleToLongBits(value));
    }

    @Override
    public void writeFloat(float value) {
        // The int bits are sign-extended to a long, but writeUINT32 emits only the low 32 bits, so
        // the four bytes match Float.floatToIntBits exactly.
        writeUINT32(Float.floatToIntBits(value));
    }

    @Override
    public void writeString(String str, String charset) {
        byte[] tmp;
        try {
            tmp = str.getBytes(charset);
        } catch (UnsupportedEncodingException ex) {
            try {
                tmp = str.getBytes("utf-8");
            } catch (UnsupportedEncodingException ex2) {
                // If utf-8 is refused too, only a zero length prefix is written.
                tmp = new byte[0];
            }
        }
        // Grows once for the four-byte prefix plus the data, so the writeUINT32 and writeBytes
        // calls below need no further resize.
        if (pos + tmp.length + 4 > arr.length) {
            resize(arr.length + tmp.length + 32);
        }
        writeUINT32(tmp.length);
        writeBytes(tmp);
    }

    @Override
    public void writeString(String str) {
        writeString(str, "utf-8");
    }

    @Override
    public void writeByteArray(byte[] bytes) {
        writeUINT32(bytes.length);
        writeBytes(bytes);
    }

    @Override
    public void setPosition(int pos) {
        // Writing after moving back overwrites existing bytes, and getBytes then returns only up
        // to the new pos.
        this.pos = pos;
    }

    @Override
    public int getPosition() {
        return pos;
    }
}
