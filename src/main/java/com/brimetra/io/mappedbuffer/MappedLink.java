/*
 * Carries one connection's data through two memory-mapped files, using only the slot that starts
 * at index*bufferSize in each. In a slot, the first byte is a busy flag that these methods set
 * before touching the slot and clear afterwards, the next four bytes count the bytes waiting, and
 * the data follows. sendBuffer appends to the send slot and raises the count, and receive drains
 * what fits into the inherited buff, moves the rest forward and notifies treater. The listener
 * gives the same mapped buffer objects to every link it accepts, and these methods move their
 * position.
 */
package com.brimetra.io.mappedbuffer;

import com.brimetra.io.IBytesWriter;
import com.brimetra.io.server.Link;

import java.io.IOException;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.charset.StandardCharsets;

public class MappedLink extends Link{

    private MappedByteBuffer sendBuff;
    private MappedByteBuffer receiveBuff;

    private int bufferSize;
    private int index;

    public MappedLink(MappedByteBuffer sendBuff, MappedByteBuffer receiveBuff, int index, int bufferSize) {
        this.sendBuff = sendBuff;
        this.receiveBuff = receiveBuff;
        this.index = index;
        this.bufferSize = bufferSize;
    } 
    /**
     * Polls the slot's flag byte every 125 ms until it is not 1, then sets it to 1; the position
     * is reset before each get because get advances it.
     */
    private void sendStart(int index){
        sendBuff.position(index*bufferSize);
        while(sendBuff.get()==1){
            sendBuff.position(index*bufferSize);
            try{Thread.sleep(125);}catch(Exception ex){}
        }
        sendBuff.position(index*bufferSize);
        sendBuff.put((byte)1);
    }
    /**
     * Writing 0 lets a sendStart that is waiting on this slot go on.
     */
    private void sendOver(int index){
        sendBuff.position(index*bufferSize);
        sendBuff.put((byte)0);
    }
    /**
     * Uses the same polling as sendStart, on the receive file's slot.
     */
    private void receiveStart(int index){
        receiveBuff.position(index*bufferSize);
        while(receiveBuff.get()==1){
            receiveBuff.position(index*bufferSize);
            try{Thread.sleep(125);}catch(Exception ex){}
        }
        receiveBuff.position(index*bufferSize);
        receiveBuff.put((byte)1);
    }
    private void receiveOver(int index){
        receiveBuff.position(index*bufferSize);
        receiveBuff.put((byte)0);
    }
    @Override
    public void send(IBytesWriter writer) {
        sendBytes(writer.getBytes());
    }

    /**
     * Puts the bytes after those already waiting in this link's slot and raises the count. Bytes
     * that do not fit in the slot close the link.
     */
    @Override
    public void sendBuffer(ByteBuffer bf) {
        if (isClose) {
            return;
        }
        sendStart(index);
        // Example: bufferSize 1024 and index 2 give a slot of bytes 2048 to 3071, with the count
        // at 2049 and the data from 2053.
        int start = index*bufferSize+1;
        int last = sendBuff.limit();
        try {
            int count = sendBuff.getInt(start);
            int len = bf.remaining();
            // Cutting the limit to the slot's end makes a put that would run into the next slot
            // throw BufferOverflowException; with a count of 100 in the example above, 919 more
            // bytes still fit.
            sendBuff.limit((index+1)*bufferSize);
            sendBuff.position(start+4+count);
            sendBuff.put(bf);
            sendBuff.putInt(start, count+len);
        } catch (BufferOverflowException ex) {
            close(new IOException("buffer over flow"));
        } finally {
            // The limit of the whole buffer is restored and the flag cleared even after an
            // overflow.
            sendBuff.limit(last);
            sendOver(index);
        }
    }

    @Override
    public void sendBytes(byte[] bytes) {
        sendBuffer(ByteBuffer.wrap(bytes));
    }

    @Override
    public void sendBytes(byte[] bytes, int offset, int len) {
        sendBuffer(ByteBuffer.wrap(bytes, offset, len));
    }

    /**
     * An unknown charset name closes the link with the exception instead of throwing it.
     */
    @Override
    public void sendString(String str, String charset) {
        try {
            sendBytes(str.getBytes(charset));
        } catch (Exception ex) {
            close(ex);
        }
    }

    @Override
    public void sendString(String str) {
        sendBytes(str.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public void receive() {
       receiveStart(index);
            int start = index*bufferSize+1;
            receiveBuff.position(start);
            int pos = receiveBuff.getInt();
            // Example: a count of 300 with 200 bytes free in buff copies 200 bytes, moves the last
            // 100 to the start of the slot's data and stores 100 as the new count.
            if(pos>0){
                int len = pos;
                if(len>buff.remaining())len = buff.remaining();
                int last = receiveBuff.limit();
                // After getInt the position is start+4, so this limit lets exactly len bytes pass
                // into buff.
                receiveBuff.limit(start+len+4);
                buff.put(receiveBuff);
                receiveBuff.limit(last);
                // the unread rest moves to the front of the slot's data
                byte[] rest = new byte[pos-len];
                receiveBuff.get(rest);
                receiveBuff.position(start+4);
                receiveBuff.put(rest);
                receiveBuff.putInt(start, pos-len);
                if(buff.position()>0){
                    totleReceive+=len;
                    lastReceive = System.currentTimeMillis();
                    if(treater != null)treater.onDataReceive(this);
                }
            }else if(pos<0){
                close();
            }
            receiveOver(index); 
    }

    @Override
    public boolean isClosed() {
        return isClose;
    }

    @Override
    public void close(Exception ex) {
        super.close(ex);
    }
    
    
}
