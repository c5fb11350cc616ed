/*
 * Declares a positioned reader of typed values: raw byte reads, cursor control through reset,
 * remain, setPosition and getPosition, and typed reads whose names and types mirror IBytesWriter's
 * write methods.
 */
package com.brimetra.io;

import java.io.IOException;

public interface IBytesReader {

    void readBytes(byte[] b) throws IOException;

    void readBytes(byte[] b, int off, int len) throws IOException;

    void reset();

    int remain();

    void setPosition(int pos);

    int getPosition();

    boolean readBoolean() throws IOException;

    byte readByte() throws IOException;

    short readINT16() throws IOException;

    int readINT32() throws IOException;

    long readINT64() throws IOException;

    /**
     * Unsigned reads return a wider type than the field they read, so values above the signed
     * range can stay positive.
     */
    int readUByte() throws IOException;

    int readUINT16() throws IOException;

    long readUINT32() throws IOException;

    double readDouble() throws IOException;

    float readFloat() throws IOException;

    String readString() throws IOException;

    String readString(String charsetName) throws IOException;

    byte[] readByteArray() throws IOException;
}
