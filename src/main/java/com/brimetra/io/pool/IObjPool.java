/*
 * Declares a pool that indexes added IObj objects, returns them by ObjIndex singly or as arrays,
 * and takes them back.
 */
package com.brimetra.io.pool;

public interface IObjPool {
    public ObjIndex addNew(IObj obj);
    
    public IObj getObj(ObjIndex obj);
    public IObj getObj(ObjIndex obj,boolean threadObj);
    
    public IObj[] getObjs(ObjIndex obj);
    public IObj[] getObjs(ObjIndex obj,boolean threadObj);
    
    public void update();
    
    public void releaseObj(IObj obj);
}
