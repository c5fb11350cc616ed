/*
 * Builds a command whose payload starts with a 16-bit key and wraps it either in a 5-byte verified
 * header or in a 4-byte plain length header. Each wrapped array is reused while the payload length
 * is unchanged.
 */
package com.brimetra.io.server;

import com.brimetra.io.BytesWriter;
import com.brimetra.io.util.Convert;

public class Command extends BytesWriter{
	// one cache for each frame form, made again once more has been written
	private byte[] cache;
	private byte[] plainCache;
	public Command(int key) {
		try{
			cache=null;
			writeUINT16(key);
		}catch(Exception ex){

		}
	}
	public byte[] getBytes(int index) {
		if(cache==null||cache.length!=pos+5){
			try {
				cache=new byte[pos+5];
				cache[1]=(byte) ((pos>>24)&0xFF);
				cache[2]=(byte) ((pos>>16)&0xFF);
				cache[3]=(byte) ((pos>>8)&0xFF);
				cache[4]=(byte) (pos&0xFF);
				System.arraycopy(arr, 0, cache, 5, pos);
			} catch (Exception ex) {
				cache=new byte[0];
			}
		}
		// The check byte depends on the frame index, so it is recomputed on every call even when
		// the cached frame is reused; Link locks the command for this reason.
		cache[0]=(byte)Convert.createVerification(arr, index, pos);
		return cache;
	}
	public byte[] getBytes() {
		if(plainCache==null||plainCache.length!=pos+4){
			try {
				plainCache=new byte[pos+4];
				plainCache[0]=(byte) ((pos>>24)&0xFF);
				plainCache[1]=(byte) ((pos>>16)&0xFF);
				plainCache[2]=(byte) ((pos>>8)&0xFF);
				plainCache[3]=(byte) (pos&0xFF);
				System.arraycopy(arr, 0, plainCache, 4, pos);
			} catch (Exception ex) {
				plainCache=new byte[0];
			}
		}
		return plainCache;
	}
}
