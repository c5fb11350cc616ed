/*
 * Declares a cursor-based writer of typed values into a byte buffer, whose accumulated output is
 * taken with getBytes; BytesWriter implements it with big-endian, length-prefixed encoding.
 */
package com.brimetra.io;

public interface IBytesWriter 
{

	void setPosition(int pos);	
	int getPosition();
    void writeBytes(byte[] bytes);
	void writeBytes(byte[] bytes, int off, int len);
	public void reset();
			
	public void writeBoolean(boolean v);
	public void writeByte(int b);
	public void writeINT16(short val);
	public void writeINT32(int val);
	public void writeINT64(long val);
	public void writeUByte(int b);
	public void writeUINT16(int val);
	public void writeUINT32(long val);
	public void writeDouble(double value);
	public void writeFloat(float value);
	public void writeString(String str);
	public void writeString(String str, String charset);
	public void writeByteArray(byte[] bytes);
	
	/**
	 * Result covers only what lies before the current position.
	 */
	public byte[] getBytes();
}
