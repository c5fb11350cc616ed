/*
 * Collects the bytes of one HTTP request in the inherited arr and pos and parses them as they
 * arrive. Every write method appends what it got and then calls parser. parser first scans bytes
 * into sb until the blank line that ends the header, taking the URI from a GET or POST line along
 * with the Content-Length. It then copies body bytes into content until contentLen of them are in.
 * Callers can test isContentOver before reading the URI, parameters or content, and clear readies
 * the object for the next request.
 */
package com.brimetra.io.protcl.http;

import com.brimetra.io.BytesReader;
import com.brimetra.io.BytesWriter;
import com.brimetra.io.IBytesReader;
import com.brimetra.io.IBytesWriter;
import com.brimetra.io.protcl.ICmdBuff;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.HashMap;

public class RequestBuff extends BytesWriter implements ICmdBuff{

    /**
     * Grows arr by 256 bytes when it is full, reads as much as fits and returns what read
     * returned, which is -1 at end of stream; parser runs even when nothing came.
     */
    public int writeInputStream(InputStream in)throws IOException{

        if(pos>=arr.length)resize(arr.length+256);
        int l = in.read(arr,pos,arr.length-pos);
        if(l>0)pos+=l;
        parser();
        
        return l;
    }
    
    /**
     * Loops until end of stream, until timeout milliseconds have passed or until at least len new
     * bytes are in, and returns all bytes added, which can exceed len: reads of 60 and 50 with len
     * 100 give 110. The timeout is checked only between reads.
     */
    public int writeInputStream(InputStream in, int len, int timeout)throws IOException{
        int last = pos;
        long now = System.currentTimeMillis();
        while(true){
            if(writeInputStream(in)<0)break;
            if(System.currentTimeMillis()-now>=timeout)throw new IOException("read timeout");
            if(pos-last>=len)break;
        }
        
        parser();
        
        return pos-last;
    }
    
    @Override
    public int writeByteBuffer(ByteBuffer buff) throws IOException {
        buff.flip();
        if(pos+buff.limit()>=arr.length)resize(pos+buff.limit());
        buff.get(arr,pos,buff.limit());
        pos+=buff.limit();
        int l = buff.limit();
        buff.compact();
        
        parser();
        
        return l;
    }

    @Override
    public int writeBytesWriter(IBytesWriter writer) throws IOException {
        byte[] tmp = writer.getBytes();
        int l = tmp.length;
        if(pos+l >=arr.length)resize(arr.length+l);
        System.arraycopy(tmp, 0, arr, pos, l);
        if(l>0)pos+=l;
        parser();
        return l;
    }

    @Override
    public int writeBytesReader(IBytesReader reader) throws IOException {
        int l = reader.remain();
        if(pos+l >=arr.length)resize(arr.length+l);
        reader.readBytes(arr,pos, l);
        if(l>0)pos+=l;
        reader.reset();
        
        parser();
        
        return l;
    }

    @Override
    public int writeSocket(Socket sock) throws IOException {
        // a socket made without a channel is read through its stream
        if(sock.getChannel()==null)return writeInputStream(sock.getInputStream());
        return writeSocketChannel(sock.getChannel());
    }

    @Override
    public int writeSocketChannel(SocketChannel channel) throws IOException {
        
        if(pos>=arr.length)resize(arr.length+256);
        int l = channel.read(ByteBuffer.wrap(arr,pos,arr.length-pos));
        if(l>0)pos+=l;
        parser();
        return l;
    }
    

    private boolean headerOver = false;
    private boolean contentOver = false;
    
    public boolean isContentOver() {
        return contentOver;
    }
    public URI getURI()throws URISyntaxException{
        return new URI(uri);
    }
    private String uri;

    private int ppos = 0;
    private int contentLen = 0;
    private StringBuilder sb;
    private byte[] content;

    public byte[] getContent() {
        return content;
    }
    
    
    
    /**
     * Returns the raw value after key=, up to the next & or the end, or null if the key is absent.
     * A match at offset 0 is accepted as it is, which covers bodies such as x=1&y=2.
     */
    private String getParameterFromString(String source,String key){
        int start = source.indexOf(key+"=");
        // the key must start a pair, so "a" does not match "ba="
        while(start>0 && source.charAt(start-1)!='?' && source.charAt(start-1)!='&'){
            start = source.indexOf(key+"=", start+1);
        }
        if(start>=0){
            start+=key.length()+1;
            int end = source.indexOf("&", start);
            if(end>0){
                return source.substring(start,end);
            }
            return source.substring(start);
        }
        return null;
    }
    /**
     * Only "post" and "get" fill the map, so any other type gives an empty one. Keys stay encoded,
     * values are URL-decoded as UTF-8, and a trailing key with no value is dropped.
     */
    public HashMap<String,String> getParameters(String type) throws UnsupportedEncodingException{
        type = type.toLowerCase();
        HashMap<String,String> result = new HashMap<String,String>();
        if(type.equals("post")){
            String post = new String(content,"utf-8");
            String arr[] = post.split("(\\?|=|&)");
            for(int i=0;i+1<arr.length;i+=2){
                result.put(arr[i],URLDecoder.decode(arr[i+1],"utf-8"));
            }
        }
        if(type.equals("get")){
            // For uri "/p?x=1&y=2" the split gives /p, x, 1, y, 2, so pairs start at 1 to skip the
            // path.
            String arr[] = uri.split("(\\?|=|&)");
            for(int i=1;i+1<arr.length;i+=2){
                result.put(arr[i],URLDecoder.decode(arr[i+1],"utf-8"));
            }
        }
        return result;
    }
    public String getParameter(String key) throws UnsupportedEncodingException{
        // The query string takes precedence, and the body is searched only when the URI lacks the
        // key.
        String result = getParameterFromString(uri,key);
        if(result == null){
            String post = new String(content,"utf-8");
            result = getParameterFromString(post, key);
        }
        if(result!=null)return URLDecoder.decode(result,"utf-8");
        return null;
    }
    private void parser()throws IOException{
        if(sb == null)sb = new StringBuilder();
        if(!headerOver){
            // The blank line is tested after each byte, so ppos stops on the first body byte.
            while(ppos<pos){
                sb.append((char)arr[ppos++]);
                if(sb.indexOf("\r\n\r\n")>=0){     
                    int versionStart = sb.indexOf("HTTP");
                    if(sb.indexOf("GET")==0){
                        // For "GET /a?x=1 HTTP/1.1" this takes the text from offset 4 up to the
                        // space before HTTP, giving "/a?x=1"; other methods leave uri null.
                        uri = sb.substring(4,versionStart-1);
                    }
                    if(sb.indexOf("POST")==0){
                        uri = sb.substring(5,versionStart-1);
                    }
                    // header names are matched in any case
                    String head = sb.toString().toLowerCase();
                    if(head.indexOf("content-length:")>=0){
                        // The value runs from just after the name to the next CRLF and is trimmed,
                        // so "Content-Length: 42" gives 42.
                        String tmp = sb.substring(head.indexOf("content-length:")+15);
                        try{
                            contentLen = Integer.parseInt(tmp.substring(0,tmp.indexOf("\r\n")).trim());
                        }catch(NumberFormatException ex){
                            throw new IOException("http request content length is invalid");
                        }
                        if(contentLen<0)throw new IOException("http request content length is invalid");
                        if(contentLen>1024*1024)throw new IOException("http request content is to large");
                        if(contentLen==0)contentOver=true;
                    }else{
                        contentLen=0;
                        contentOver=true;
                    }
                    // The array is empty when there is no body, so the parameter methods can still
                    // decode it.
                    content = new byte[contentLen];
                    headerOver = true;
                    break;
                }
            }
        }
        if(headerOver && !contentOver && contentLen>0){
            // Copies no more than the body still needs: with contentLen 42, index 30 and 20 new
            // bytes, 12 are copied and contentOver becomes true, while bytes past the body stay in
            // arr unparsed.
            int len = pos-ppos;
            if(len>contentLen-index)len = contentLen-index;
            System.arraycopy(arr,ppos,content,index,len);
            ppos+=len;
            index+=len;
            System.out.println("content 数据接收到:"+index+"/"+contentLen);
            if(index == content.length){
                contentOver = true;
            }
        }      
    }
    private int index = 0;
    
    
    @Override
    public BytesReader getCmd() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public long getCmdLen() {
        if(pos<4)return-1;
        // Reads the first four bytes as a big-endian unsigned value: the long mask on the first
        // byte keeps 80 00 00 00 from going negative, giving 2147483648, and 00 00 01 02 gives
        // 258.
        return (arr[0]&0XFFl)<<24 | (arr[1]&0XFF)<<16 | (arr[2]&0XFF)<<8 | arr[3]&0XFF;
    }

    @Override
    public void clear() {
        reset();
        // the next request is parsed from the start
        headerOver = false;
        contentOver = false;
        uri = null;
        ppos = 0;
        contentLen = 0;
        sb = null;
        content = null;
        index = 0;
    }

    @Override
    public BytesReader getReader() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void remove(int start, int size) {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
}
