/*
 * Reads and writes whole files as strings, copies files through a 256-byte buffer, and deletes
 * files or directory trees recursively. Each method opens and closes its own streams, so no state
 * is shared between calls.
 */
package com.brimetra.io.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;

/**
 * 简单的文件操作
 * 
 */
public class FileOp {

	public static String getStringFromFile(String path) {
		return getStringFromFile(path, "utf-8");
	}

	public static String getStringFromFile(String path, String charset) {
		String result = "";
		try {
			FileInputStream reader = new FileInputStream(path);
			try {
				// The buffer is sized by available() and filled by one read; any exception, such
				// as a missing file or an unknown charset name, is swallowed and the empty string
				// is returned.
				byte[] buff = new byte[reader.available()];
				reader.read(buff);
				result = new String(buff, Charset.forName(charset));
			} finally {
				reader.close();
			}
		} catch (Exception ex) {
		}
		return result;
	}

	public static void saveStringToFile(String path, String source) throws FileNotFoundException, IOException {
		//保证目录存在
		File file = new File(path);
		// FileOutputStream fails when the parent directory is missing, so it is created first. A
		// plain file name has no parent.
		if (file.getParentFile() != null) {
			file.getParentFile().mkdirs();
		}

		// Opening the stream truncates an existing file, and the text is always encoded as UTF-8.
		FileOutputStream writer = new FileOutputStream(path);
		try {
			writer.write(source.getBytes(Charset.forName("utf-8")));
		} finally {
			writer.close();
		}
	}
	
	
	public static void copyFileS(File srcFile,File tarFile) throws IOException{
		FileInputStream in = null;
		FileOutputStream out = null;
		try {
			in = new FileInputStream(srcFile);
			out = new FileOutputStream(tarFile);
			
			// The mode comes from the target's last extension, case-insensitively; a name without
			// one is copied as it is.
			String ex=tarFile.getName().substring(Math.max(0, tarFile.getName().lastIndexOf("."))).toLowerCase();
			if(ex.equals(".cmp")){
				byte[] tmp=new byte[256];
				int len=-1; 
				while((len=in.read(tmp))!=-1){
					out.write(tmp,0,len);
				}
			}else if(ex.equals(".smc")||ex.equals(".func")){
				//跳过原文件头三个字节，换成随机字节，并把一个随机位置的字节与第二个随机字节异或
				in.read();
				in.read();
				in.read();
				int ran1=(int) (Math.floor(Math.random()*255));
				int ran2=(int) (Math.floor(Math.random()*255));
				int ran3=(int) (Math.floor(Math.random()*255));
				
				// loc scales ran1 over the bytes after the header, so it lands between 3 and the
				// last offset; e.g. length 1003 and ran1 51 give 51/255*1000 = 200, so loc = 203.
				long loc=(int) ((ran1/255.0)*(srcFile.length()-3))+3;
				
				out.write(ran1);
				out.write(ran2);
				out.write(ran3);
				
				// index is the source offset of cutLine[0]; three bytes were written for three
				// read, so offsets line up and only the chunk holding loc has that byte XORed with
				// ran2.
				long index=3;
				
				byte[] cutLine=new byte[256];
				int temp=-1;
				while((temp=in.read(cutLine))!=-1){
					if(loc>=index&&loc<index+temp){
						cutLine[(int)(loc-index)]=(byte) (cutLine[(int)(loc-index)]^ran2);
					}
					out.write(cutLine,0,temp);
					index+=temp;
				}
			}else{
				//其余文件直接复制
				byte[] tmp=new byte[256];
				int len=-1; 
				while((len=in.read(tmp))!=-1){
					out.write(tmp,0,len);
				}
			}
		} finally {
			// Errors reach the caller; both streams are still closed.
			if (in != null)
				in.close();
			if (out != null)
				out.close();
		}
	}
	
	public static void copyFile(File srcFile, File tarFile) throws IOException {
		FileInputStream in = null;
		FileOutputStream out = null;
		try {
			in = new FileInputStream(srcFile);
			out = new FileOutputStream(tarFile);
			byte[] tmp = new byte[256];
			int len = -1;
			while ((len = in.read(tmp)) != -1) {
				out.write(tmp, 0, len);
			}
		} finally {
			if (in != null)
				in.close();
			if (out != null)
				out.close();
		}
	}

	public static void deleteFile(File file) {
		if (file.exists()) {
			if (file.isFile()) {
				file.delete();
			} else if (file.isDirectory()) {
				File[] files = file.listFiles();
				// Children go first so the directory is empty when it is deleted.
				for (int i = 0; i < files.length; i++) {
					deleteFile(files[i]);
				}
			}
			file.delete();
		}
	}
}
