package com.brimetra.io.mappedbuffer;

import com.brimetra.io.IBytesWriter;
import com.brimetra.io.server.Link;

import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;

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
    private void sendStart(int index){
        sendBuff.position(index*bufferSize);
        while(sendBuff.get()==1){
            sendBuff.position(index*bufferSize);
            try{Thread.sleep(125);}catch(Exception ex){}
        }
        sendBuff.position(index*bufferSize);
        sendBuff.put((byte)1);
    }
    private void sendOver(int index){
        sendBuff.position(index*bufferSize);
        sendBuff.put((byte)0);
    }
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
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void sendBuffer(ByteBuffer buff) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void sendBytes(byte[] bytes) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void sendBytes(byte[] bytes, int offset, int len) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void sendString(String str, String charset) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void sendString(String str) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void receive() {
       receiveStart(index);
            int start = index*bufferSize+1;
            receiveBuff.position(start);
            int pos = receiveBuff.getInt();
            if(pos>0){
                int len = pos;
                if(len>buff.remaining())len = buff.remaining();
                int last = receiveBuff.limit();
                receiveBuff.limit(start+pos+4);
                buff.put(receiveBuff);
                receiveBuff.limit(last);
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
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void close(Exception ex) {
        super.close(ex);
    }
    
    
}
