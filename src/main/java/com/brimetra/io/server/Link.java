/*
 * Abstract connection that owns a pooled direct receive buffer, per-link attachments and a
 * treater, and sends Command frames numbered by a per-link counter. Between heapCmd and the
 * matching releaseCmd, sendCmdWithHeap deflates frames into one stream instead of sending them.
 * When the count returns to zero, the block goes out behind a header whose first byte is 0, which
 * CmdBuff.getCmd recognises and decompresses. Closing returns the buffer to a static pool keyed by
 * capacity.
 */
package com.brimetra.io.server;

import com.brimetra.io.IBytesWriter;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Stack;
import java.util.zip.DeflaterOutputStream;

public abstract class Link {
	
	protected volatile long lastReceive;
	protected volatile long totleReceive;
	protected ByteBuffer buff;
	
	protected volatile ILinkTreater treater;
	
	private HashMap<String ,Object> attachments;
	
	protected volatile Exception closeEx;
	
	private long createTime;
	
	protected volatile boolean isClose;
	public Link() {
		buff=getBuffer(8192);
		totleReceive=0;
		createTime=System.currentTimeMillis();
		lastReceive=createTime;
		attachments=new HashMap<String, Object>();
		index=0;
		isClose=false;
	}
	public ByteBuffer getBuffer(){
		return buff;
	}
	public void reset() {
		buff.clear();
	}
	public abstract void send(IBytesWriter writer);
	public abstract void sendBuffer(ByteBuffer buff);
	public abstract void sendBytes(byte[] data);
	public abstract void sendBytes(byte[] data,int offset,int len);
	public abstract void sendString(String str,String charsetName);
	public abstract void sendString(String str);
	private int heap=0;
	private ByteArrayOutputStream out;
	private  DeflaterOutputStream zout;
	private int heapSize=0;
	private byte[] cmpHead=new byte[5];

	/**
	 * Calls nest, and the deflater is created lazily and kept across blocks.
	 */
	public synchronized void heapCmd(){
		heap++;
		if(out==null){
			out=new ByteArrayOutputStream();
			zout=new DeflaterOutputStream(out);
		}
	}
	/**
	 * 减少heap计数，计数归零时将已缓存的命令压缩后发送
	 */
	public  synchronized void releaseCmd(){
		heap--;
		if(heap>0)return;
		// Nothing was written while heaped, so no empty block is sent.
		if(heapSize==0)return;
		try {
			zout.finish();
			byte[] bytes=out.toByteArray();
			cmpHead[0]=0;
			cmpHead[1]=(byte)((bytes.length>>24)&0xFF);
			cmpHead[2]=(byte)((bytes.length>>16)&0xFF);
			cmpHead[3]=(byte)((bytes.length>>8)&0xFF);
			cmpHead[4]=(byte)(bytes.length&0xFF);
			sendBytes(cmpHead);
			sendBytes(bytes);
			out.reset();
			// finish() ends the old deflater, so the next block needs a fresh one, while the byte
			// stream is reused after reset.
			zout=new DeflaterOutputStream(out);
			heapSize=0;
		} catch (Exception ex) {
			close(ex);
		}
	}
	/**
	 * 发送一条命令，如果此时heap>0则会进行压缩
	 * @param cmd 
	 */
	public synchronized void sendCmdWithHeap(Command cmd){
		// The Command's cached frame array is shared, so locking it keeps another sender from
		// rewriting its check byte before these bytes are written.
		synchronized(cmd){
			// Each frame takes the next index even inside a compressed block, matching the
			// receiver, which counts frames after decompression.
			byte[] bytes=cmd.getBytes(index++);
			if(heap>0){
				try {
					zout.write(bytes);
					heapSize+=bytes.length;
				} catch (Exception ex) {
					close(ex);
				}
			}else{
				//发送未压缩的
				sendBytes(bytes);
			}
		}
	}
	/**
	 * 立即发送一条命令
	 * @param cmd 
	 */
	public synchronized void sendCmd(Command cmd){
		synchronized(cmd){
			byte[] bytes=cmd.getBytes(index++);
			sendBytes(bytes);
		}
	}
	public abstract void receive();
	public boolean isClosed(){
		return isClose;
	}
	public long getTotleReceive(){
		return totleReceive;
	}
	public long getLastReceive(){
		return lastReceive;
	}
	public  void close(String msg) {
		close(new Exception(msg));
	}
	public void close(Exception ex) {
		isClose=true;
		closeEx=ex;
		// Setting buff to null makes a second close leave the pool alone, so the same buffer is
		// never pushed twice.
		if(buff==null)return;
		freeBuffer(buff);
		buff=null;
		
	}
	public void close(){
		close((Exception)null);
	}
	public void setTreater(ILinkTreater treater) {
		// Moving to a new treater tells the old one onRemove with no cause, then tells the new one
		// onAdd.
		if(this.treater==treater)return;
		if(this.treater!=null)this.treater.onRemove(this, null);
		this.treater = treater;
		if(this.treater!=null)this.treater.onAdd(this);
	}
	public synchronized void setAttachment(String key,Object obj){
		attachments.put(key, obj);
	}
	public synchronized Object getAttachment(String key){
		return attachments.get(key);
	}
	public synchronized void removeAttachment(String key){
		attachments.remove(key);
	}
	public synchronized void removeAllAttachment(){
		attachments.clear();
	}
	private int index;
	private static final byte[] bufferPoolLck=new byte[0];
	private static HashMap<Integer,Stack<ByteBuffer>> bufferPool=new HashMap<Integer, Stack<ByteBuffer>>();
	public static ByteBuffer getBuffer(int capacity) {
		synchronized(bufferPoolLck){
			ByteBuffer buffer;
			// Reuses a pooled buffer of exactly this capacity when one is free; otherwise
			// allocates a new direct buffer.
			if(bufferPool.get(capacity)==null ||bufferPool.get(capacity).isEmpty()){
				buffer=ByteBuffer.allocateDirect(capacity);
			}else{
				buffer=bufferPool.get(capacity).pop();
				buffer.clear();
			}
			return buffer;
		}
	}
	/**
	 * 回收缓冲区，放回池中以便复用
	 * @param buffer
	 */
	public static void freeBuffer(ByteBuffer buffer) {
		synchronized(bufferPoolLck){
			if(buffer==null)return ;
			if(!bufferPool.containsKey(buffer.capacity()))bufferPool.put(buffer.capacity(), new Stack<ByteBuffer>());
			bufferPool.get(buffer.capacity()).push(buffer);
		}
	}
}
