/*
 * Holder of links that adds and removes them, polls them for input and checks them against a
 * timeout.
 */
package com.brimetra.io.server;

import java.io.IOException;

public interface ILinkReceiver {
	public boolean add(Link link) throws IOException;
	public void remove(Link link)throws IOException;
	public void removeAll()throws IOException;
	public void receive()throws IOException;
	public void close()throws IOException;
        public void checkTimeout(long now,int timeout);
}
