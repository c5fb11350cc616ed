/*
 * An empty class that serves as IObjPool's lookup key type.
 */
package com.brimetra.io.pool;

public class ObjIndex {

}
