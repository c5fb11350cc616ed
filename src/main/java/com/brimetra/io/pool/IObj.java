/*
 * Declares no members, so any class can implement it.
 */
package com.brimetra.io.pool;

public interface IObj {
   
   
}
