/*
 * Fetches resources over HTTP/1.1 by writing requests by hand on a plain socket.
 * getTextFileFromUrl and its overloads send a GET and read the header byte by byte. They then
 * gather the body until its Content-Length, a chunked terminator or the end of the stream, and
 * strip the chunk framing. getResponseFronUrl instead returns the raw response as text. Both open
 * the socket through connect and close it in a finally block.
 */
package com.brimetra.io.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class HttpOp {
	public static String getTextFileFromUrl(String url) throws MalformedURLException, IOException {
		// Defaults are utf-8, no body and a 10000 ms timeout.
		return getTextFileFromUrl(url, "utf-8", null, 10000);
	}
	public static String getTextFileFromUrl(String url, String charset) throws MalformedURLException, IOException {
		return getTextFileFromUrl(url, charset, null, 10000);
	}
	public static String getTextFileFromUrl(String url, String charset, int timeout) throws MalformedURLException, IOException {
		return getTextFileFromUrl(url, charset, null, timeout);
	}
	public static String getTextFileFromUrl(String url, String charset, byte[] content) throws MalformedURLException, IOException{
		// With a body, the timeout is 1000 ms.
		return getTextFileFromUrl(url, charset, content, 1000);
	}
	/**
	 * Connects to the URL's host, on port 80 when the URL has none; timeout bounds the connect and
	 * each read.
	 */
	private static Socket connect(URL parsedUrl, int timeout) throws IOException {
		Socket socket = new Socket();
		int port = parsedUrl.getPort();
		port = port == -1 ? 80 : port;
		socket.connect( new InetSocketAddress(parsedUrl.getHost(), port), timeout);
		socket.setSoTimeout(timeout);
		return socket;
	}
	public static String getTextFileFromUrl(String url, String charset, byte[] content, int timeout) throws MalformedURLException, IOException{
		URL parsedUrl = new URL( url ); 
		Socket socket = connect(parsedUrl, timeout);
		
		try {
			String host = parsedUrl.getHost();
			int port = socket.getPort();
			OutputStream out = socket.getOutputStream();
			StringBuilder sb = new StringBuilder(); 

			// A URL with no path asks for the root.
			sb.append("GET ").append(parsedUrl.getFile().isEmpty() ? "/" : parsedUrl.getFile()).append(" HTTP/1.1\r\n");
			sb.append("Host:").append(host).append(":").append(port).append("\r\n");
			sb.append("User-Agent:BrimetraGS\r\n");
			sb.append("Accept:text/html\r\n");
			sb.append("Accept-Language:zh-cn\r\n");
			if( content != null ) {
				sb.append("Content-Length:").append(content.length).append("\r\n");
			}
			sb.append("\r\n");
		
			out.write( sb.toString().getBytes(charset) );
			if( content != null ) {
				out.write(content);
			}
			out.flush();
			// Besides the per-read socket timeout, the whole response must arrive within timeout
			// ms of sending; this is checked before each read.
			long endTime = System.currentTimeMillis() + timeout;

			InputStream in = socket.getInputStream();
			int b;
			int length = -1;
		
			//读取响应头
			sb = new StringBuilder();
			// Reading one byte at a time stops exactly at the blank line, so no body bytes end up
			// in sb and file later starts at the first body byte.
			do {
				if( System.currentTimeMillis() > endTime ) {
					throw new IOException("http request timeout");
				}
				b = in.read();
				// If the stream ends before the blank line, the result is an empty string.
				if( b == -1 ) {
					return "";
				}
				sb.append( (char) b);
			}while( sb.indexOf("\r\n\r\n") < 0 );
		
			// Header names are matched in any case.
			String head = sb.toString().toLowerCase();
			if(head.indexOf("content-length:") >= 0) {
				// 15 is the length of "Content-Length:".
				String tmp = sb.substring(head.indexOf("content-length:") + 15);
				length = Integer.parseInt( tmp.substring(0,tmp.indexOf("\r\n")).trim() );
			}
			boolean chunked = head.indexOf("chunked") > 0;
		
			// A Content-Length of 0 means there is no body; -1 means the header had none.
			if(length == 0) {
				return "";
			}

			int len = 0;
			int index = 0;
			byte[] buff = new byte[255];
			byte[] file = new byte[255];
			// The loop ends at the end of the stream, when a chunked body ends in 0 CRLF CRLF, or
			// once index reaches a positive Content-Length.
			do {
				if( System.currentTimeMillis() > endTime ) {
					throw new IOException("http request timeout");
				}
				len = in.read(buff);
				if(len < 0) {
					break;
				}

				// Growth example: file holds 255 bytes, index is 250 and len is 100, so 350 are
				// needed and the new size is max(605, 510) = 605.
				if(file.length < index + len) {
					byte[] new_arr = new byte[Math.max(index + len + 255, file.length * 2)];
					System.arraycopy(file, 0, new_arr, 0, file.length);
					file = new_arr;
				}
			
				System.arraycopy(buff, 0, file, index, len);
				index += len;
			}
			while((!(chunked && index > 5 && (file[index - 5] == '0' && file[index - 4] == 13 && file[index - 3] == 10 && file[index - 2] == 13 && file[index - 1] == 10))) && (length <= 0 || index < length));
		
			socket.close();
		
			String result = new String(file, 0, index, charset);
			// Chunk framing is removed only when there was no Content-Length.
			if(length < 0 && chunked) {
				// Each chunk is a hex size line, that many bytes of data and CRLF; size 0 ends the body.
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				int pos = 0;
				int size;
				while(pos < index) {
					int lineEnd = pos;
					while(file[lineEnd] != 13) {
						lineEnd++;
					}
					// Chunk extensions after ';' are dropped before the hex is parsed. Example:
					// for 5 CRLF hello CRLF 0 CRLF CRLF, pos 0 gives size 5, bytes 3 to 7 are
					// written, and pos moves to 1+2+5+2 = 10. There size 0 stops the loop, leaving
					// hello.
					size = Integer.parseInt(new String(file, pos, lineEnd - pos, "ascii").split(";")[0].trim(), 16);
					if(size == 0) {
						break;
					}
					body.write(file, lineEnd + 2, size);
					pos = lineEnd + 2 + size + 2;
				}
				result = body.toString(charset);
			}
			return result;
		} finally {
			socket.close();
		}
	}
	/**
	 * Sends POST with content when content is not null, else GET, over a plain socket, using port
	 * 80 when the URL has none. Each header entry goes as a header line and the cookies, URL-encoded,
	 * in one Cookie line. Returns the whole response decoded with charset: status line, header lines
	 * and body. timeout bounds the connect and each read.
	 */
	public static String getResponseFronUrl(String url, String charset, HashMap<String, String> cookies, HashMap<String, String> header, byte[] content, int timeout) throws MalformedURLException, IOException {
		URL parsedUrl = new URL( url );
		Socket socket = connect(parsedUrl, timeout);
		try {
			StringBuilder sb = new StringBuilder();
			sb.append(content == null ? "GET " : "POST ").append(parsedUrl.getFile().isEmpty() ? "/" : parsedUrl.getFile()).append(" HTTP/1.1\r\n");
			// The Host line carries the connected port even when it is the default 80.
			sb.append("Host:").append(parsedUrl.getHost()).append(":").append(socket.getPort()).append("\r\n");
			if( header != null ) {
				for(Map.Entry<String, String> en : header.entrySet()) {
					sb.append(en.getKey()).append(":").append(en.getValue()).append("\r\n");
				}
			}
			if( cookies != null && !cookies.isEmpty() ) {
				// Only the first cookie gets the Cookie: prefix; for example, a=1 and b=2 give
				// Cookie:a=1; b=2, in HashMap iteration order.
				String separator = "Cookie:";
				for(Map.Entry<String, String> en : cookies.entrySet()) {
					sb.append(separator).append(URLEncoder.encode(en.getKey(), "utf-8")).append("=").append(URLEncoder.encode(en.getValue(), "utf-8"));
					separator = "; ";
				}
				sb.append("\r\n");
			}
			if( content != null ) {
				sb.append("Content-Length:").append(content.length).append("\r\n");
			}
			// Asking the server to close lets readAllBytes below finish at the end of the stream,
			// instead of waiting on a kept-alive connection until the read timeout.
			sb.append("Connection:close\r\n");
			sb.append("\r\n");

			OutputStream out = socket.getOutputStream();
			out.write( sb.toString().getBytes(charset) );
			if( content != null ) {
				out.write(content);
			}
			out.flush();
			return new String(socket.getInputStream().readAllBytes(), charset);
		} finally {
			socket.close();
		}
	}
}
