/*
 * Callbacks that a SockConn makes on data, keep-alive checks, add and removal.
 */
package com.brimetra.io.sock;

public interface SockConnTreater {
    
    void connectionDataReceive(SockConn conn);
    
    void connectionCheckAlive(SockConn conn);

    void connectionAdd(SockConn conn);
    
    void connectionRemove(SockConn conn, Exception ex);
}
