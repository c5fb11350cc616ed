package com.brimetra.io.sock;

import com.brimetra.io.IBytesWriter;
import com.brimetra.io.server.Link;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

/**
 * Non-blocking link. Bytes the socket does not take at once are kept in sendBuff and written later
 * by handleBuff.
 */
public class SockLink extends Link {

    private SocketChannel channel;

    private ByteBuffer sendBuff;

    private final byte[] lck = new byte[0];

    public SockLink(SocketChannel channel) throws IOException {
        this.channel = channel;
        this.channel.configureBlocking(false);
        this.channel.socket().setSendBufferSize(8192);
        // 256 KiB of pending output, taken through getBuffer and returned by freeBuffer on close.
        sendBuff = getBuffer(256*1024);
        // sendBuff is kept in read mode. A limit of 0 means nothing is pending.
        sendBuff.limit(0);
    }

    public boolean hasRemaining() {
        synchronized (lck) {
            if (sendBuff == null) {
                return false;
            }
            return sendBuff.hasRemaining();
        }
    }

    public SocketChannel getChannel() {
        return channel;
    }

    @Override
    public void send(IBytesWriter writer) {
        sendBytes(writer.getBytes());
    }

    public void handleBuff() {
        try {
            synchronized (lck) {
                // After close, sendBuff is null and sending does nothing.
                if (isClose||sendBuff==null) {
                    return;
                }
                channel.write(sendBuff);
                // compact then flip leaves the unwritten bytes at the start in read mode. For
                // example, with 1000 pending and 600 written, 400 remain at 0 to 399 and the limit
                // is 400.
                sendBuff.compact();
                sendBuff.flip();
            }
        } catch (Exception ex) {
            close(ex);
        }
    }

    @Override
    public void sendBuffer(ByteBuffer bf) {
        try {
            synchronized (lck) {
                if (isClose||sendBuff==null) {
                    return;
                }
                // Earlier pending bytes must leave before bf, or output would be reordered.
                if (sendBuff.hasRemaining()) {
                    channel.write(sendBuff);
                    if (sendBuff.hasRemaining()) {
                        // While bytes are still pending, bf is queued behind them rather than
                        // written directly.
                        sendBuff.compact();
                        sendBuff.put(bf);
                        sendBuff.flip();
                        return;
                    }
                    // Everything pending was written, so the buffer is reset to empty read mode.
                    sendBuff.clear();
                    sendBuff.limit(0);
                }
                channel.write(bf);
                if (bf.remaining() > 0) {
                    // The buffer is opened to full capacity so the unwritten rest of bf can be
                    // stored.
                    sendBuff.limit(sendBuff.capacity());
                    sendBuff.put(bf);
                    sendBuff.flip();
                }
            }
        }catch (BufferOverflowException ex){
            // More than 256 KiB pending closes the link.
            close(new IOException("buffer over flow"));
        } catch (Exception ex) {
            close(ex);
        }
    }

    @Override
    public void sendBytes(byte[] bytes,int offset ,int len) {
        sendBuffer(ByteBuffer.wrap(bytes, offset, len));
    }

    @Override
    public void sendBytes(byte[] bytes) {
        sendBuffer(ByteBuffer.wrap(bytes));
    }

    @Override
    public void sendString(String str,String charset) {
        try {
            sendBytes(str.getBytes(charset));
        } catch (Exception ex) {
            close(ex);
        }
    }

    @Override
    public void sendString(String str) {
        try {
            sendBytes(str.getBytes("utf-8"));
        } catch (Exception ex) {
            close(ex);
        }
    }

    @Override
    public void receive() {
        int len = 0;
        try {
            len = channel.read(buff);
        } catch (IOException ex) {
            // An earlier recorded close cause takes precedence over this read error.
            close((closeEx == null) ? ex : closeEx);
        }
        if (len < 0) {
            close();
        }
        if (isClose) {
            return;
        }
        // The treater is notified whenever the receive buffer holds bytes, even if this read added
        // none.
        if (buff.position() > 0) {
            totleReceive+=len;
            lastReceive=System.currentTimeMillis();
            if (treater != null) {
                treater.onDataReceive(this);
            }
        }
    }

    @Override
    public void close(Exception ex) {
        // The pending buffer is freed under lck, so a concurrent send sees null and returns.
        super.close(ex);
        synchronized (lck) {
            if (sendBuff == null) {
                return;
            }
            freeBuffer(sendBuff);
            sendBuff = null;
        }
    }

    public void closeSocket() {
        try {
            channel.close();
        } catch (Exception ex) {
            
        }
    }

    public String getRemoteIp() {
        return ((InetSocketAddress) channel.socket().getRemoteSocketAddress()).getAddress().getHostAddress();
    }

    public InetAddress getRemoteAddress() {
        return ((InetSocketAddress) channel.socket().getRemoteSocketAddress()).getAddress();
    }

    public int getRemotePort() {
        return channel.socket().getPort();
    }

    public String getLocalIp() {
        return ((InetSocketAddress) channel.socket().getLocalSocketAddress()).getAddress().getHostAddress();
    }

    public InetAddress getLocalAddress() {
        return ((InetSocketAddress) channel.socket().getLocalSocketAddress()).getAddress();
    }

    public int getLocalPort() {
        return channel.socket().getLocalPort();
    }

    /**
     * A null cause is replaced by the one recorded at close. The treater is told once and then
     * cleared.
     */
    void removeFromTreater(Exception ex) {
        if (ex == null) {
            ex = closeEx;
        }
        try {
            channel.close();
        } catch (IOException e) {
        }
        if (treater != null) {
            treater.onRemove(this, ex);
            treater = null;
        }
    }

}
