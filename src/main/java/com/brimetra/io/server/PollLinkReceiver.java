/*
 * Keeps links in a list guarded by one lock, and on each receive call polls every link in turn.
 * checkTimeout prunes closed and idle links under the same lock.
 */
package com.brimetra.io.server;

import java.io.IOException;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Iterator;

public class PollLinkReceiver implements ILinkReceiver {
	private ArrayList<Link> arr;
	private final byte[] lock=new byte[0];
	public PollLinkReceiver() {
		arr=new ArrayList<Link>();
	}
	/**
	 * A link already held is refused with false.
	 */
	public boolean add(Link link) {
		synchronized(lock){
			if(arr.contains(link))return false;
			arr.add(link);
			return true;
		}
	}
	public void remove(Link link) {
		synchronized(lock){
			arr.remove(link);
		}
	}
	public void removeAll(){
		synchronized(lock){
			arr.clear();
		}
	}
	public void receive() {
		synchronized(lock){
			if(arr.isEmpty())return ;
			try {
				// A change to the list during the pass ends the pass early without an error.
				for (Iterator<Link> i = arr.iterator(); i.hasNext();) {
					Link link=i.next();
					link.receive();
				}
			} catch (ConcurrentModificationException ex) {
			}
		}
	}
	public void close() {
		removeAll();
	}

	/**
	 * A link idle for more than timeout milliseconds is closed with "not alive" and told to its
	 * treater; it and any link already closed leave the receiver.
	 */
	public void checkTimeout(long now, int timeout) {
		synchronized(lock){
			for (Iterator<Link> i = arr.iterator(); i.hasNext();) {
				Link link=i.next();
				// Links already closed leave without a treater call.
				if(link.isClosed()){
					i.remove();
				}else if(now-link.getLastReceive()>timeout){
					IOException ex=new IOException("not alive");
					link.close(ex);
					i.remove();
					// The treater is told only after the link is closed and removed, while the
					// lock is still held.
					if(link.treater!=null)link.treater.onRemove(link, ex);
				}
			}
		}
	}
	

}
