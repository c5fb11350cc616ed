/*
 * Opens the shared files for a listening key and turns connection requests into MappedLink
 * objects. The constructor takes an exclusive lock on the key's _l file and fails if tryLock
 * returns null. It then maps the _r file as the send side and the _s file as the receive side,
 * setting each to maxConnection*bufferSize only when it creates the file. accept reads the slot
 * indexes posted in slot 0 of the receive file while holding that slot's flag, queues one link per
 * index and hands them out one per call.
 */
package com.brimetra.io.mappedbuffer;

import com.brimetra.io.server.IListener;
import com.brimetra.io.server.Link;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.Stack;

public class MappedListener implements IListener{

    private MappedByteBuffer sendBuff;
    private MappedByteBuffer receiveBuff;

    private int maxConnection;
    private int bufferSize;
    private String key;
    public MappedListener(String key,int maxConnection,int bufferSize) throws IOException{
        String osName = System.getProperty("os.name");
        String dir = "/usr/local/brimetra/mappedfiles/";
        // On Windows the directory lies under HOMEDRIVE plus HOMEPATH, and elsewhere the fixed
        // path above is used; backslashes become slashes in both cases.
        if(osName.toLowerCase().indexOf("windows")>=0 ){
            dir = System.getenv("HOMEDRIVE")+System.getenv("HOMEPATH")+"/AppData/brimetra/mappedfiles/";
        }
        dir = dir.replace('\\', '/');
        File fdir = new File(dir);
        if(!fdir.exists())fdir.mkdirs();
        
        this.key = key;
        String filePath = dir+key;
        RandomAccessFile lockFile = new RandomAccessFile(filePath+"_l", "rw");
        FileChannel lockfc = lockFile.getChannel();
        FileLock flock = lockfc.tryLock();
        if(flock == null){
            lockFile.close();
            throw new IOException(filePath+" already be listen");
        }
        
        
        this.maxConnection = maxConnection;
        this.bufferSize = bufferSize;
        queue = new Stack<MappedLink>();
        boolean exist = new File(filePath+"_r").exists();
        RandomAccessFile file = new RandomAccessFile(filePath+"_r", "rw");
        // An existing file keeps its size, and the mapping below covers the file's current size
        // rather than maxConnection*bufferSize.
        if(!exist)file.setLength(maxConnection*bufferSize);
        FileChannel fc = file.getChannel();
        int size = (int)fc.size();
        
        sendBuff = fc.map(FileChannel.MapMode.READ_WRITE, 0,size).load();
        // a mapping stays valid after its file is closed
        file.close();
        
        exist = new File(filePath+"_s").exists();
        file = new RandomAccessFile(filePath+"_s", "rw");
        if(!exist)file.setLength(maxConnection*bufferSize);
        fc = file.getChannel();
        size = (int)fc.size();        
        
        receiveBuff = fc.map(FileChannel.MapMode.READ_WRITE, 0,size).load();
        file.close();
    }
    private void sendStart(int index){
        sendBuff.position(index*bufferSize);
        while(sendBuff.get()==1){
            sendBuff.position(index*bufferSize);
            try{Thread.sleep(125);}catch(Exception ex){}
        }
        sendBuff.position(index*bufferSize);
        sendBuff.put((byte)1);
    }
    private void sendOver(int index){
        sendBuff.position(index*bufferSize);
        sendBuff.put((byte)0);
    }
    /**
     * Polls the slot's flag byte every 125 ms until it is not 1, then claims the slot by writing
     * 1; receiveOver writes 0 to release it.
     */
    private void receiveStart(int index){
        receiveBuff.position(index*bufferSize);
        while(receiveBuff.get()==1){
            receiveBuff.position(index*bufferSize);
            try{Thread.sleep(125);}catch(Exception ex){}
        }
        receiveBuff.position(index*bufferSize);
        receiveBuff.put((byte)1);
    }
    private void receiveOver(int index){
        receiveBuff.position(index*bufferSize);
        receiveBuff.put((byte)0);
    }
    private Stack<MappedLink> queue = new Stack<MappedLink>();
    private final byte[] queueLock = new byte[0];

    public String getKey() {
        return key;
    }
    
    @Override
    public Link accept() throws IOException {
        synchronized(queueLock){
            // Links left from an earlier batch are handed out before slot 0 is read again.
            if(!queue.empty()){
                return queue.pop();
            }
            receiveStart(0);
            int start = 1;
            receiveBuff.position(start);
            int len = receiveBuff.getInt();
            if(len>0){
                // The indexes are read one after another from offset 5. Example: a count of 2
                // followed by 3 and 5 queues links for slots 3 and 5, and the stack pops 5 now and
                // 3 on the next call.
                for(int i=0;i<len;i++){
                    queue.add(new MappedLink(sendBuff, receiveBuff,receiveBuff.getInt(), bufferSize));
                }
                // Resetting the count keeps the same requests from being read again.
                receiveBuff.putInt(start, 0);
            }
            receiveOver(0);
            // Returns null when no request was waiting.
            return queue.empty()?null:queue.pop();
        }
    }

    
}
