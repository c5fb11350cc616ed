/*
 * Buffers text for one output key and sends it over a link as commands. close is reference
 * counted, so each addRef needs a matching close before the final flush and a closing command
 * holding character 27 are sent.
 */
package com.brimetra.io.util;

import com.brimetra.io.server.Command;
import com.brimetra.io.server.Link;

public class ConsleOut {
	private String buff;
	private Link link;
	private boolean closed;
	private int ref;
	private int outKey;
	public ConsleOut(Link link, int key) {
		this.outKey = key;
		this.buff = "";
		this.link = link;
		this.closed = false;
		this.ref = 0;
	}
	
	public void write(String text) {
		this.buff += text;
	}
	
	public void writeln(String text) {
		this.buff += text + "\n";
	}
	
	public void flush() {
		if(this.link != null) {
			Command cmd = new Command(this.outKey); 
			cmd.writeString(this.buff);
			this.link.sendCmd(cmd);
		}
		this.buff = "";
	}
	
	public void close() {
		// ref starts at zero, so a close with no addRef goes straight to shutdown.
		ref --;
		if(ref > 0) {
			return;	
		}
		if(!this.buff.equals("")) {
			this.flush();
		}
		if(this.link != null) {
			Command cmd = new Command(this.outKey); 
			cmd.writeString(String.valueOf((char)27));
			this.link.sendCmd(cmd);
		}
		this.closed = true;
	}
	
	public void addRef() {
		ref ++;
	}
	
	public boolean isClose() {
		return closed;
	}
}
