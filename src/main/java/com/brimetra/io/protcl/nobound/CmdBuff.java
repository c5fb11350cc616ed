/*
 * Accumulates bytes from streams, channels, buffers and other byte holders into the inherited
 * array, then cuts complete length-prefixed frames off its front. Plain frames are a 4-byte
 * big-endian length plus payload and are read by getCmdNoVerif. Verified frames carry an extra
 * leading byte, checked against a running frame counter, and are read by getCmd. There a leading 0
 * marks a compressed block, whose decompressed content is put back at the front and parsed again.
 * Each extracted payload is copied into one reused array, so a returned reader is only valid until
 * the next extraction.
 */
package com.brimetra.io.protcl.nobound;

import com.brimetra.io.BytesReader;
import com.brimetra.io.BytesWriter;
import com.brimetra.io.IBytesReader;
import com.brimetra.io.IBytesWriter;
import com.brimetra.io.file.ZipOp;
import com.brimetra.io.protcl.ICmdBuff;
import com.brimetra.io.util.Convert;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

public class CmdBuff extends BytesWriter implements ICmdBuff{	
	private byte[] out=new byte[256];
	private BytesReader reader=new BytesReader(out);
	
	
	public CmdBuff() {
	}
	/**
	 * Reads at most the free room, first growing by 256 when full, so one call may return fewer
	 * bytes than are available.
	 */
	public int writeInputStream(InputStream in)throws IOException{
		if(pos>=(arr.length)){
			resize(arr.length+256);
		}
		int l=in.read(arr, pos, arr.length-pos);
		if(l>0)pos+=l;
		if(l<0)throw new IOException("end of the inputstream");
		return l;
	}
	/**
	 * Repeats single reads until at least len new bytes have arrived or timeout milliseconds have
	 * passed since the start.
	 */
	public int writeInputStream(InputStream in,int len,int timeout)throws IOException{
		int last=pos;
		long now=System.currentTimeMillis();
		while(writeInputStream(in)>=0){
			if((System.currentTimeMillis()-now)>=timeout){
				throw new IOException("read timeout");
			}
			if((pos-last)>=len)break;
		}
		return len;
	}
	public int writeByteBuffer(ByteBuffer buff){
		buff.flip();
		if(pos+buff.limit()>=arr.length){
			resize(pos+buff.limit());
		}
		buff.get(arr, pos, buff.limit());
		pos+=buff.limit();
		
		return buff.limit();
	}
	public int writeBytesWriter(IBytesWriter writer)throws IOException{
		byte[] tmp=writer.getBytes();
		int l=tmp.length;
		if(pos+l>=arr.length){
			resize(arr.length+l);
		}
		System.arraycopy(tmp, 0, arr, pos, l);
		if(l>0)pos+=l;
		return l;
	}
	public int writeBytesReader(IBytesReader reader)throws IOException{
		int l=reader.remain();
		if(pos+l>=arr.length){
			resize(arr.length+l);
		}
		reader.readBytes(arr, pos, l);
		if(l>0)pos+=l;
		reader.reset();
		return l;
	}
	public int writeSocket(Socket sock)throws IOException{
		return writeSocketChannel(sock.getChannel());
	}
	public int writeSocketChannel(SocketChannel channel)throws IOException{
		if(pos>=(arr.length)){
			resize(arr.length+256);
		}
		int l=channel.read(ByteBuffer.wrap(arr, pos, arr.length-pos));
		
		if(l>0)pos+=l;
		return l;
	}
	public BytesReader getCmdNoVerif() {
		if(pos<4)return null;

		// Big-endian length: bytes 00 00 01 02 give 258, so the frame is complete once pos reaches
		// 262.
		long len=((arr[0]&0xFFL)<<24)|((arr[1]&0xFF)<<16)|((arr[2]&0xFF)<<8)|(arr[3]&0xFF);
		if(pos<len+4)return null;
		if(len>out.length){
			out=new byte[(int) len];
			reader=new BytesReader(out);
		}
		System.arraycopy(arr, 4, out, 0, (int) len);
		reader.setLen((int)len);
		reader.setPosition(0);
		remove(0, (int) len+4);
		return reader;
	}
	public BytesReader getCmd() throws IOException {
		if(pos<5)return null;

		// The same length read, shifted by one byte, so a 258-byte payload needs pos of 263.
		long len=((arr[1]&0xFFL)<<24)|((arr[2]&0xFF)<<16)|((arr[3]&0xFF)<<8)|(arr[4]&0xFF);
		if(pos<len+5)return null;//数据不完整
		if(arr[0]==0){//压缩传输的数据块
			try {
				byte[] dc=ZipOp.decompressBytes(arr, 5,(int) len);
				if(pos+dc.length>arr.length){
					resize(pos+dc.length);
				}
				// Example: a compressed block with len 100 and pos 130 leaves 25 trailing bytes.
				// They move to dc.length, the decompressed bytes fill the front, and pos becomes
				// dc.length+25 before the recursive call parses them.
				System.arraycopy(arr, (int)len+5, arr, dc.length, pos-(((int)len+5)));
				System.arraycopy(dc, 0, arr, 0, dc.length);
				pos=dc.length+pos-((int)len)-5;
				return getCmd();
			} catch (Exception ex) {
				ex.printStackTrace();
				throw new IOException("decompress error");
			}
		}
		if(len>out.length){
			out=new byte[(int) len];
			reader=new BytesReader(out);
		}
		System.arraycopy(arr, 5, out, 0, (int) len);
		// index counts the verified frames taken out, so it has to advance in step with the
		// sender's per-frame counter.
		Convert.checkVerification(index++, arr, out, (int)len);
		
		reader.setLen((int)len);
		reader.setPosition(0);
		remove(0, (int) len+5);
		return reader;
	}

	public long getCmdLenNoVerif() {
		if(pos<4)return -1;
		return ((arr[0]&0xFFL)<<24)|((arr[1]&0xFF)<<16)|((arr[2]&0xFF)<<8)|(arr[3]&0xFF);
	}

	public long getCmdLen() {
		if(pos<5)return -1;
		return ((arr[1]&0xFFL)<<24)|((arr[2]&0xFF)<<16)|((arr[3]&0xFF)<<8)|(arr[4]&0xFF);
	}

	public BytesReader getReader() {
		return reader;
	}
	public void clear() {
		reset();
	}

	@Override
	public void remove(int start, int size) {
		if(size<=0)return;
		if(start+size>pos)return;
		if(start==0 && size==pos){
			reset();
			return;
		}
		int cpLen=pos-(start+size);
		System.arraycopy(arr, start+size, arr, start, cpLen);
		pos=start+cpLen;
	}
	private int index=0;
	

}
