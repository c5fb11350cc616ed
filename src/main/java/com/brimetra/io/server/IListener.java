/*
 * Yields the next accepted incoming Link, or fails with an IOException.
 */
package com.brimetra.io.server;

import java.io.IOException;

public interface IListener {
	public Link accept()throws IOException;
}
