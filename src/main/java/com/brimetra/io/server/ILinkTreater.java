/*
 * Callbacks for a link being attached, receiving data, and being removed with a cause.
 */
package com.brimetra.io.server;

public interface ILinkTreater {
	public void onDataReceive(Link link);
	public void onAdd(Link link);
	public void onRemove(Link link,Exception ex);
}
