/*
 * Wraps a non-blocking SocketChannel as a Link. Reads go into the inherited buff, and outgoing
 * bytes that the socket does not take at once wait in sendBuff. Every send method ends in
 * sendBuffer, which writes straight to the channel when nothing is queued and stashes whatever the
 * socket does not accept. handleBuff later drains that backlog. Between calls sendBuff stays in
 * read mode, with position to limit holding the unsent bytes. Later access to it is serialized on
 * lck, so close can hand the buffer back to Link while other threads are sending.
 */
package com.brimetra.io.sock;

import com.brimetra.io.IBytesWriter;
import com.brimetra.io.server.Link;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

public class SockLink extends Link
{         
    private SocketChannel channel;
    private ByteBuffer sendBuff;
    /**
     * Zero-length array used only as the monitor that guards sendBuff.
     */
    private final byte[] lck;
    /**
     * Endpoint data is copied once at construction, so these getters keep answering after the
     * channel closes.
     */
    private InetAddress remoteAddress;
    private int remotePort;
    private InetAddress localAddress;
    private int localPort;
    
    public SockLink(SocketChannel pchannel) throws IOException
    {
        super();
        this.lck = new byte[0];
        channel=pchannel;
        channel.configureBlocking(false);
        channel.socket().setSendBufferSize(8*1024);
        sendBuff = Link.getBuffer(256 * 1024);
        // Limit 0 with position 0 marks the buffer as empty in read mode, so hasRemaining stays
        // false until something is queued.
        sendBuff.limit(0);
        
        // Expects an already connected channel, since both socket addresses are cast to
        // InetSocketAddress.
        remoteAddress = ((InetSocketAddress)channel.socket().getRemoteSocketAddress()).getAddress(); 
	remotePort = channel.socket().getPort(); 
        localAddress =((InetSocketAddress) channel.socket().getLocalSocketAddress()).getAddress();
	localPort = channel.socket().getLocalPort();
    }

    public boolean hasRemaining()
    {
        synchronized (lck)
        {
            // sendBuff is null once the link is closed, and that counts as nothing pending.
            if(sendBuff==null)
            {
                return false;
            }
            return sendBuff.hasRemaining();
        }
    }

    public SocketChannel getChannel()
    {
        return channel;
    }

    @Override
    public void send(IBytesWriter writer)
    {
        sendBytes(writer.getBytes());
    }
    
    public void handleBuff()
    {
        try
        {
            synchronized (lck)
            {
                if (isClose||sendBuff==null)
                {
                    return;
                }
                channel.write(sendBuff);
                // compact moves the unsent tail to the front and flip restores read mode; for
                // example, 100 queued with 30 written leaves position 0 and limit 70.
                sendBuff.compact();
                sendBuff.flip();
            }
        }
        catch (Exception ex)
        {
            close(ex);
        }
    }


    @Override
    public void sendBuffer(ByteBuffer bf)
    {
        try
        {
            synchronized (lck)
            {
                if (isClose||sendBuff==null)
                {
                    return;
                }
                // Any backlog must go out first, because writing bf ahead of it would reorder the
                // byte stream.
                if (sendBuff.hasRemaining())
                {
                    channel.write(sendBuff);
                    if (sendBuff.hasRemaining())//全部拷贝至发送缓冲
                    {
                        // For example, 100 queued and 40 written: the 60 left move to the front,
                        // bf is appended behind them without a write attempt, and flip exposes 60
                        // + bf.remaining() bytes.
                        sendBuff.compact();
                        sendBuff.put(bf);
                        sendBuff.flip();
                        return;
                    }
                    else
                    {
                        // The backlog was written in full, so the buffer is reset to its empty
                        // read-mode state before bf is tried directly.
                        sendBuff.clear();
                        sendBuff.limit(0);
                    }
                }
                channel.write(bf);
                if (bf.remaining() > 0)
                {
                    // sendBuff is empty here with position 0, so opening the limit to capacity
                    // lets the unwritten rest of bf be copied in from the start.
                    sendBuff.limit(sendBuff.capacity());
                    sendBuff.put(bf);
                    sendBuff.flip();
                }
            }
        }
        catch(BufferOverflowException ex)
        {
            // Thrown by put when queued plus new bytes exceed the capacity; the link is then
            // closed rather than left with partial data.
            close(new IOException("buffer over flow"));
        }
        catch (Exception ex)
        {
            close(ex);
        }

    }

    @Override
    public void sendBytes(byte[] bytes,int offset,int len)
    {
        sendBuffer(ByteBuffer.wrap(bytes,offset,len));
    }

    @Override
    public void sendBytes(byte[] bytes)
    {
        sendBuffer(ByteBuffer.wrap(bytes));
    }
    @Override
    public void sendString(String str,String chs)
    {
        // An unknown charset name closes the link instead of throwing to the caller.
        try
        {
           sendBytes(str.getBytes(chs));
        }
        catch (Exception ex)
        {
            close(ex);
        }
    }
    @Override
    public void sendString(String str)
    {    
        try
        {
           sendBytes(str.getBytes("utf-8"));
        }
        catch (Exception ex)
        {
            close(ex);
        }
    }
    
    @Override
    public void receive()
    {
        int len = 0;
        try
        {
            // If read throws, len stays 0 and the checks below run against the closed state.
            len = channel.read(buff);
        }
        catch (IOException ex)
        {
            close(closeEx!=null?closeEx:ex);
        }
        // A negative count means the peer ended the stream.
        if (len < 0)
        {
            close();
        }
        if(isClose)
        {
            return;
        }
        // Tests position rather than len, so bytes already waiting in buff also trigger
        // onDataReceive; in that case len may be 0 and adds nothing to totleReceive.
        if (buff.position() > 0)
        {
            totleReceive+=len;
            lastReceive = System.currentTimeMillis();
            if(treater!=null)treater.onDataReceive(this);
        }
    }

    @Override
    public void close(Exception ex)
    {
        super.close(ex);
        synchronized (lck)
        {
            // The null check makes a repeated close return without freeing the buffer twice.
            if(sendBuff==null)
            {
                return;
            }
            Link.freeBuffer(sendBuff);
            sendBuff=null;
        }
        
    }


    public void closeSocket()
    {
        try 
        {
            channel.close(); 
        } catch (Exception ignored) {}
    }

    
    public String getRemoteIp()
    {
        return remoteAddress.getHostAddress();
    }
    public InetAddress getRemoteAddress()
    {
        return remoteAddress;
    }
    public int getRemotePort()
    {
        return remotePort;
    }
    
    public String getLocalIp()
    {
        return localAddress.getHostAddress();
    }
    public InetAddress getLocalAddress()
    {
        return localAddress;
    }
    public int getLocalPort()
    {
        return localPort;
    }


    void removeFromTreater(Exception ex)
    {
        // Falls back to the recorded close exception; treater is cleared after onRemove, so a
        // second call does not notify again.
        if(ex==null) ex=closeEx; 
        try { channel.close(); } catch (IOException ignored) {}
        if (treater!=null)
        {
            treater.onRemove(this,ex);
            treater = null;
        }
    }
}
