/*
 * Keeps a name-to-value cookie map across HTTP requests made through HttpOp. The map is sent with
 * each request and updated from Set-Cookie lines in each response. It can be saved to a file as
 * URL-encoded name=value pairs separated by semicolons and loaded back into the map.
 */
package com.brimetra.io.util;

import com.brimetra.io.file.FileOp;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class HttpClient 
{

    private HashMap<String,String>  cookies;
    /**
     * Passed unchanged to HttpOp on every request.
     */
    private int timeout;
    public HttpClient(int timeout)
    {
        cookies = new HashMap<String,String>();
        this.timeout=timeout;
    }

    public boolean hasCookie()
    {
        return !cookies.isEmpty();
    }

    public void loadCookie( String path) throws UnsupportedEncodingException
    {
        String source=FileOp.getStringFromFile(path);
        String[]tmps=source.split(";");
        for(int i=0;i<tmps.length;i++)
        {
            if(tmps[i].isEmpty())continue;
            // Names and values are percent-encoded on save, so '=' splits each saved pair into
            // name and value.
            String[] arr=tmps[i].split("=");
            cookies.put(URLDecoder.decode(arr[0],"utf-8"), URLDecoder.decode(arr[1],"utf-8"));
        }
        
    }
    public void saveCookie(String path) throws IOException
    {   
        StringBuilder sb=new StringBuilder();
         Iterator<Map.Entry<String,String>>  iter = cookies.entrySet().iterator();
         while (iter.hasNext()) 
         { 
                Map.Entry<String,String>  entry = iter.next(); 
                sb.append(URLEncoder.encode(entry.getKey(),"utf-8")).append("=").append(URLEncoder.encode(entry.getValue(),"utf-8")).append(";");
                
         }
        FileOp.saveStringToFile(path, sb.toString());
    }    

    public String request(String url) throws IOException
    {
        return request(url,null,null);
    }
    public String request(String url,String post) throws IOException
    {
        return request(url,post,null);
    }
    public String request(String url,String post,HashMap<String,String> header) throws IOException
    {   
        // A post body, when given, is sent as UTF-8 bytes, and the returned text is then scanned
        // line by line on CRLF.
        String response=HttpOp.getResponseFronUrl(url, "utf-8", cookies, header,post==null?null:post.getBytes("utf-8"),timeout);
        String[]tmp=response.split("\r\n");
        for(int i=0;i<tmp.length;i++)
        {
            if(tmp[i].indexOf("Set-Cookie: ")==0)
            {
                    // 12 is the length of "Set-Cookie: "; cutting at the first ';' or space keeps
                    // only name=value and drops attributes such as Path.
                    String cs=tmp[i].substring(12).split("(;| )")[0];
                     String[] entry = cs.split("=");
                     // Lines without '=' are ignored, and a value that contains '=' keeps only the
                     // part before it; a repeated name overwrites the earlier value.
                     if(entry.length>=2)
                     {
                            cookies.put(URLDecoder.decode(entry[0],"utf-8"), URLDecoder.decode(entry[1],"utf-8"));
                     }
            }
        }
        return response; 
    }       
}
