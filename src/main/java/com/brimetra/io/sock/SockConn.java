/*
 * Wraps one non-blocking socket channel with a fixed-size receive buffer, traffic counters, named
 * attachments and an optional treater that is told of its life events. receive reads into the
 * buffer, updates the byte total and last-receive time, then calls connectionDataReceive.
 * getReader exposes the bytes held so far, and compact or reset makes room for further reads.
 * setTreater, close and checkAlive all pass through treaterLock, so treater swaps and notices do
 * not interleave. Closing tells the current treater and then detaches it.
 */
package com.brimetra.io.sock;

import com.brimetra.io.BytesReader;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.HashMap;

public class SockConn {

    private SocketChannel channel;

    /**
     * Capacity is fixed at receiveLimit, and reads append at the position, so the position is the
     * count of bytes held; once the buffer is full, a read returns 0.
     */
    private ByteBuffer buff;

    private BytesReader reader;

    private long createTime;

    /**
     * Volatile because the keep-alive thread in SockConnReceiver reads it while the selecting
     * thread writes it.
     */
    private volatile long lastReceive;

    private volatile long totleReceive;

    private HashMap<String, Object> attachments;

    private SockConnTreater treater;

    private final byte[] treaterLock = new byte[0];

    /**
     * Switches the channel to non-blocking, which selector registration needs.
     */
    public SockConn(SocketChannel channel, int receiveLimit) throws IOException {
        this.channel = channel;
        this.channel.configureBlocking(false);
        buff = ByteBuffer.allocate(receiveLimit);
        totleReceive = 0L;
        createTime = System.currentTimeMillis();
        lastReceive = createTime;
        attachments = new HashMap<>();
    }

    public SocketChannel getChannel() {
        return channel;
    }

    public String getRemoteIp() {
        return ((InetSocketAddress) channel.socket().getRemoteSocketAddress()).getAddress().getHostAddress();
    }

    public int getRemotePort() {
        return channel.socket().getPort();
    }

    public String getLocalIp() {
        return ((InetSocketAddress) channel.socket().getLocalSocketAddress()).getAddress().getHostAddress();
    }

    public int getLocalPort() {
        return channel.socket().getLocalPort();
    }

    public long getLastReceive() {
        return lastReceive;
    }

    public long getCreateTime() {
        return createTime;
    }

    public long getTotleReceive() {
        return totleReceive;
    }

    public void checkAlive() {
        synchronized (treaterLock) {
            if (treater != null) {
                treater.connectionCheckAlive(this);
            }
        }
    }

    public BytesReader getReader() {
        // One reader is reused over the buffer's backing array, and only its length is updated:
        // after reads of 10 and 6 bytes, the position is 16 and the reader sees 16 bytes.
        if(reader==null)
            reader=new BytesReader(buff.array(), buff.position());
        else
            reader.setLen(buff.position());
        return reader;
    }

    public ByteBuffer getBuffer() {
        return buff;
    }

    public void compact() {
        // ByteBuffer.compact copies the bytes between position and limit to the front: with
        // position 4 and limit 10, 6 bytes move and the position becomes 6, with the limit set to
        // capacity.
        buff.compact();
    }

    public void reset(){
        // Drops every byte held, leaving the limit as it is.
        buff.position(0);
    }

    public int receive() {
        int len = 0;
        try {
            // read returns -1 at end of stream, and 0 when no data is waiting or the buffer has no
            // room.
            len = channel.read(buff);
        } catch (IOException ex) {
            // On a read error, the connection is closed with the cause, and 0 is returned.
            close(ex);
        }
        if (len < 0) {
            close();
        }
        // Only bytes read are handed on, those that fill the buffer too.
        if (len > 0) {
            totleReceive += len;
            lastReceive = System.currentTimeMillis();
            synchronized (treaterLock) {
                if (treater != null) {
                    treater.connectionDataReceive(this);
                }
            }
        }
        return len;
    }

    public int send(byte[] arr) {
        try {
            // A non-blocking write may take only part of the array; the count written is returned,
            // and the rest is not retried here.
            return channel.write(ByteBuffer.wrap(arr));
        } catch (IOException ex) {
            close(ex);
            return 0;
        }
    }

    public int send(ByteBuffer src) {
        try {
            // The buffer's position advances by the bytes written, so a caller can send the
            // remainder later.
            return channel.write(src);
        } catch (IOException ex) {
            close(ex);
            return 0;
        }
    }

    /**
     * The treater is told of the cause and then cleared, so a second close does not notify it
     * again; errors from closing the channel are ignored.
     */
    public void close(Exception ex) {
        synchronized (treaterLock) {
            if (treater != null) {
                treater.connectionRemove(this, ex);
            }
            treater = null;
        }
        try {
            channel.close();
        } catch (IOException e) {
        }
    }

    public void close() {
        synchronized (treaterLock) {
            if (treater != null) {
                treater.connectionRemove(this, null);
            }
            treater = null;
        }
        try {
            channel.close();
        } catch (IOException ex) {
        }
    }

    /**
     * Passing the current treater does nothing. The old treater is told of removal before the new
     * one gets connectionAdd, and null just detaches.
     */
    public void setTreater(SockConnTreater treater) {
        synchronized (treaterLock) {
            if (this.treater == treater) {
                return;
            }
            if (this.treater != null) {
                this.treater.connectionRemove(this, null);
            }
            this.treater = treater;
            if (this.treater != null) {
                this.treater.connectionAdd(this);
            }
        }
    }

    /**
     * Attachment calls lock on this object, separately from treaterLock.
     */
    public synchronized void setAttachment(String key, Object obj) {
        attachments.put(key, obj);
    }

    public synchronized Object getAttachment(String key) {
        return attachments.get(key);
    }

    public synchronized void removeAttachment(String key) {
        attachments.remove(key);
    }

    public synchronized void removeAllAttachment() {
        attachments.clear();
    }

}
