/*
 * Declares a buffer that gathers a command's bytes from writers, readers, byte buffers, sockets or
 * socket channels, with each write returning a count. It then exposes the gathered command, its
 * length, its bytes and a reader, and lets a range be removed or everything cleared.
 */
package com.brimetra.io.protcl;

import com.brimetra.io.BytesReader;
import com.brimetra.io.IBytesReader;
import com.brimetra.io.IBytesWriter;

import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

public interface ICmdBuff {
    
    public int writeBytesWriter(IBytesWriter writer) throws IOException;
    public int writeBytesReader(IBytesReader reader) throws IOException;
    public int writeByteBuffer(ByteBuffer buff) throws IOException;
    
    public int writeSocket(Socket sock) throws IOException;
    public int writeSocketChannel(SocketChannel channel) throws IOException;
    
    public BytesReader getCmd() throws IOException;
    
    public long getCmdLen();
    public void clear();
    
    public BytesReader getReader();
    public byte[] getBytes();
    
    public void remove(int start,int size);
}
