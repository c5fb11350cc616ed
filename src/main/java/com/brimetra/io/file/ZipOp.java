package com.brimetra.io.file;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * File compress util class.
 */
public class ZipOp {
	/**
	 * Compress a byte array.
	 * @param input The byte array to compress.
	 * @return The compressed byte array.
	 */
	public static byte[] compressBytes(byte[] input) {
		byte[] output = new byte[0];

		if (input == null || input.length == 0)
			return output;

		Deflater compresser = new Deflater();

		compresser.reset();
		compresser.setInput(input);
		compresser.finish();
		ByteArrayOutputStream o = new ByteArrayOutputStream(input.length);
		try {
			byte[] buf = new byte[1024];
			while (!compresser.finished()) {
				int got = compresser.deflate(buf);
				o.write(buf, 0, got);
			}
			output = o.toByteArray();
		} finally {
			compresser.end();
			try {
				o.close();
			} catch (IOException e) {
			}
		}
		return output;
	}

	/**
	 * Decompress a byte array.
	 * @param input The byte array to decompress.
	 * @param offset The offset of the byte array to decompress.
	 * @param len The len of the byte array to decompress.
	 * @return The decompressed byte array.
	 * @throws DataFormatException
	 * @throws IOException
	 */
	public static byte[] decompressBytes(byte[] input, int offset, int len)
			throws DataFormatException, IOException {
		byte[] output = new byte[0];

		if (input == null || input.length == 0 || len == 0)
			return output;

		Inflater decompresser = new Inflater();
		decompresser.reset();
		decompresser.setInput(input, offset, len);
		ByteArrayOutputStream o = new ByteArrayOutputStream(len);
		try {
			byte[] buf = new byte[1024];
			while (!decompresser.finished()) {
				int got = decompresser.inflate(buf);
				// truncated data, or data that needs a preset dictionary, would never finish
				if (got == 0 && (decompresser.needsInput() || decompresser.needsDictionary()))
					throw new DataFormatException("incomplete compressed data");
				o.write(buf, 0, got);
			}
			output = o.toByteArray();
		} finally {
			decompresser.end();
			o.close();
		}
		return output;
	}

	/**
	 * Decompress a byte array.
	 * @param input The byte array to decompress.
	 * @return The decompressed byte array.
	 * @throws Exception
	 */
	public static byte[] decompressBytes(byte[] input)
			throws Exception {
		return decompressBytes(input, 0, input.length);
	}
	
	/**
	 * List all files and folders of a file input
	 * @param fileList All the files will added to this list
	 * @param file The file to listing
	 */
	public static void listFiles(ArrayList<File> fileList, File file) {
		listFiles(fileList, file, 0);
	}
	
	/**
	 * List all files and folders of a file input
	 * @param fileList All the files will added to this list
	 * @param file The file to listing
	 * @param startChangeTime files before this changed will be ignored
	 */
	public static void listFiles(ArrayList<File> fileList, File file, long startChangeTime) {
		listFiles(fileList, file, startChangeTime, false);
	}
	
	public static void listFiles(ArrayList<File> fileList, File file, boolean withMe) {
		listFiles(fileList, file, 0, withMe);
	}
	
	/**
	 * List all files and folders of a file input
	 * @param fileList All the files will added to this list
	 * @param file The file to listing
	 * @param startChangeTime files before this changed will be ignored
	 * @param withMe Add the file self to the list
	 */
	public static void listFiles(ArrayList<File> fileList, File file, long startChangeTime, boolean withMe) {
		if (!file.exists())
			return;
	
		if ((withMe || file.isFile()) && !fileList.contains(file) && file.lastModified() >= startChangeTime)
			fileList.add(file);
	
		if (file.isDirectory()) {
			File[] files = file.listFiles();
			for (int i = 0; i < files.length; i++)
				listFiles(fileList, files[i], startChangeTime);
		}
	}
	
	public static File getBothParent(String[] filePaths) {
		File[] files = new File[filePaths.length];
		for (int i = 0; i < filePaths.length; i++)
			files[i] = new File(filePaths[i]);
		return getBothParent(files);
	}
	
	/**
	 * Get the same parent of the files
	 * @param files
	 */
	public static File getBothParent(ArrayList<File> files) {
		ArrayList<File> tmpFiles = new ArrayList<File>();
		File tmpFile = files.get(0);
		while ((tmpFile = tmpFile.getParentFile()) != null)
			tmpFiles.add(tmpFile);
		int rootIndex = -1;
		for (int i = 1; i < files.size(); i++) {
			String filePath = files.get(i).getAbsolutePath() + "/";
			for (int j = 0; j < tmpFiles.size(); j++) {
				if (filePath.indexOf(tmpFiles.get(j).getAbsolutePath() + "/") == 0
					|| filePath.indexOf(tmpFiles.get(j).getAbsolutePath() + "\\") == 0) {
					rootIndex = Math.max(rootIndex, j);
					break;
				}
			}
		}
		return rootIndex == -1 ? tmpFiles.get(0) : tmpFiles.get(rootIndex);
	}
	
	public static File getBothParent(File[] files) {
		ArrayList<File> tmpFiles = new ArrayList<File>();
		File tmpFile = files[0];
		while ((tmpFile = tmpFile.getParentFile()) != null)
			tmpFiles.add(tmpFile);
		int rootIndex = -1;
		for (int i = 1; i < files.length; i++) {
			String filePath = files[i].getAbsolutePath() + "/";
			for (int j = 0; j < tmpFiles.size(); j++) {
				if (filePath.indexOf(tmpFiles.get(j).getAbsolutePath() + "/") == 0
					|| filePath.indexOf(tmpFiles.get(j).getAbsolutePath() + "\\") == 0) {
					rootIndex = Math.max(rootIndex, j);
					break;
				}
			}
		}
		return rootIndex == -1 ? tmpFiles.get(0) : tmpFiles.get(rootIndex);
	}

	/**
	 * Pack a file to an OutputStream.
	 * @param srcPath The path of the file to zip.
	 * @param os The OutputStream to write result.
	 * @throws IOException
	 */
	public static void zipFileToOutputStream(String srcPath, OutputStream os)
			throws IOException {
		zipFileToOutputStream(srcPath, os, 0, false);
	}
	
	/**
	 * Pack a file to an OutputStream.
	 * @param srcPath The path of the file to zip.
	 * @param os The OutputStream to write result.
	 * @param startChangeTime This file write to 'os' if it newer than 'changeTime'
	 * @throws IOException
	 */
	public static void zipFileToOutputStream(String srcPath, OutputStream os, long startChangeTime)
			throws IOException {
		zipFileToOutputStream(srcPath, os, startChangeTime, false);
	}
	
	/**
	 * Pack a file to an OutputStream.
	 * @param srcPath The path of the file to zip.
	 * @param os The OutputStream to write result.
	 * @param withRoot Include the source folder itself in the zip file
	 * @throws IOException
	 */
	public static void zipFileToOutputStream(String srcPath, OutputStream os, boolean withRoot)
			throws IOException {
		zipFileToOutputStream(srcPath, os, 0, withRoot);
	}

	/**
	 * Pack a file to an OutputStream.
	 * @param srcPath The path of the file to zip.
	 * @param os The OutputStream to write result.
	 * @param startChangeTime This file write to 'os' if it newer than 'changeTime'
	 * @param withRoot Include the source folder itself in the zip file
	 * @throws IOException
	 */
	public static void zipFileToOutputStream(String srcPath, OutputStream os, long startChangeTime, boolean withRoot)
		throws IOException {
		FileInputStream in = null;
		ZipOutputStream zos = null;
		ZipEntry entry = null;
		ArrayList<File> fileList = new ArrayList<File>();
		
		File srcFile = new File(srcPath);
		
		try {
			listFiles(fileList, srcFile, startChangeTime, withRoot);
			
			String fileName = null;
			zos = new ZipOutputStream(os);
			int len = 0;
			for (File doFile : fileList) {
				if (withRoot)
					fileName = doFile.getAbsolutePath().replace(srcFile.getAbsoluteFile().getParentFile().getAbsolutePath(), "");
				else
					fileName = doFile.getAbsolutePath().replace(srcFile.getAbsolutePath(), "");
				
				// a single file zipped without its root keeps its own name
				if (fileName.equals(""))
					fileName = doFile.getName();
				
				if (fileName.charAt(0) == '\\' || fileName.charAt(0) == '/')
					fileName = fileName.substring(1);
				
				if (doFile.isDirectory())
					fileName += "/";
				
				fileName = fileName.replace('\\', '/');

				entry = new ZipEntry(fileName);

				zos.putNextEntry(entry);
				byte[] buff = new byte[1024];
				if (!entry.isDirectory()) {
					in = new FileInputStream(doFile);
					while ((len = in.read(buff)) > 0) {
						zos.write(buff, 0, len);
					}
					in.close();
				}
			}
			zos.closeEntry();
		} finally {
			if (null != zos) {
				zos.close();
			}
			if (null != in) {
				in.close();
			}
		}
	}
	
	/**
	 * Pack a file to an OutputStream.
	 * @param srcPaths The paths of files to zip.
	 * @param os The OutputStream to write result.
	 * @throws IOException
	 */
	public static void zipFileToOutputStream(String[] srcPaths, OutputStream os)
		throws IOException {
		zipFileToOutputStream(srcPaths, os, 0, false);
	}
	
	/**
	 * Pack a file to an OutputStream.
	 * @param srcPaths The paths of files to zip.
	 * @param os The OutputStream to write result.
	 * @param startChangeTime This file write to 'os' if it newer than 'changeTime'
	 * @throws IOException
	 */
	public static void zipFileToOutputStream(String[] srcPaths, OutputStream os, long startChangeTime)
		throws IOException {
		zipFileToOutputStream(srcPaths, os, startChangeTime, false);
	}
	
	/**
	 * Pack a file to an OutputStream.
	 * @param srcPaths The paths of files to zip.
	 * @param os The OutputStream to write result.
	 * @param withRoot Include the source folders themselves in the zip file
	 * @throws IOException
	 */
	public static void zipFileToOutputStream(String[] srcPaths, OutputStream os, boolean withRoot)
		throws IOException {
		zipFileToOutputStream(srcPaths, os, 0, withRoot);
	}
	
	/**
	 * Pack a file to an OutputStream.
	 * @param srcPaths The paths of files to zip.
	 * @param os The OutputStream to write result.
	 * @param startChangeTime This file write to 'os' if it newer than 'changeTime'
	 * @param withRoot Include the source folders themselves in the zip file
	 * @throws IOException
	 */
	public static void zipFileToOutputStream(String[] srcPaths, OutputStream os, long startChangeTime, boolean withRoot)
		throws IOException {
		
		if (srcPaths.length == 0)
			return;
		if (srcPaths.length == 1) {
			zipFileToOutputStream(srcPaths[0], os, startChangeTime, withRoot);
			return;
		}
		
		FileInputStream in = null;
		ZipOutputStream zos = null;
		ZipEntry entry = null;
		ArrayList<File> fileList = new ArrayList<File>();
		
		for (String path : srcPaths)
			listFiles(fileList, new File(path), startChangeTime, withRoot);
		
		File rootFile = getBothParent(fileList);
		
		try {
			String fileName = null;
			zos = new ZipOutputStream(os);
			int len = 0;
			for (File doFile : fileList) {
				fileName = doFile.getCanonicalPath().replace(rootFile.getCanonicalPath(), "");
				
				if (fileName.equals(""))
					continue;
					
				if (fileName.charAt(0) == '\\' || fileName.charAt(0) == '/')
					fileName = fileName.substring(1);

				if (doFile.isDirectory())
					fileName += "/";

				fileName = fileName.replace('\\', '/');

				entry = new ZipEntry(fileName);

				zos.putNextEntry(entry);
				byte[] buff = new byte[1024];
				if (!entry.isDirectory()) {
					in = new FileInputStream(doFile);
					while ((len = in.read(buff)) > 0) {
						zos.write(buff, 0, len);
					}
					in.close();
				}
			}
			zos.closeEntry();
		} finally {
			if (null != zos) {
				zos.close();
			}
			if (null != in) {
				in.close();
			}
		}
	}
	
	public static void cmpFile(String srcPath, String dstFile) throws IOException {
		cmpFile(srcPath, dstFile, false);
	}

	/**
	 * Pack a file to a zip file, going through a temporary file.
	 * @param srcPath The path of the file to zip.
	 * @param dstFile The path of the compressed file.
	 * @param withRoot Include the source folder itself in the zip file
	 * @throws IOException
	 */
	public static void cmpFile(String srcPath, String dstFile, boolean withRoot)
			throws IOException {
		String tmpFile = dstFile + ".cmpTmp" + Math.random() * 1000;
		File tmp = new File(tmpFile);
		zipFile(srcPath, tmpFile, withRoot);
		
		FileOp.copyFileS(tmp, new File(dstFile));
		
		FileOp.deleteFile(tmp);
	}

	public static void zipFile(String srcPath, String dstFile) throws IOException {
		zipFile(srcPath, dstFile, 0, false);
	}
	
	public static void zipFile(String srcPath, String dstFile, boolean withRoot) throws IOException {
		zipFile(srcPath, dstFile, 0, withRoot);
	}
	
	public static void zipFile(String srcPath, String dstFile, long startChangeTime) throws IOException {
		zipFile(srcPath, dstFile, startChangeTime, false);
	}

	/**
	 * Pack a file.
	 * @param srcPath The path of the file to zip.
	 * @param dstFile The path of the compressed file.
	 * @param startChangeTime This file write to 'os' if it newer than 'changeTime'
	 * @param withRoot Include the source folder itself in the zip file
	 * @throws IOException
	 */
	public static void zipFile(String srcPath, String dstFile, long startChangeTime, boolean withRoot)
			throws IOException {
		FileOutputStream fos = null;

		File file = null;
		try {
			file = new File(dstFile);
			if (file.getParentFile() != null && !file.getParentFile().exists())
				file.getParentFile().mkdirs();
			if (!file.exists())
				file.createNewFile();
			fos = new FileOutputStream(dstFile);
			zipFileToOutputStream(srcPath, fos, startChangeTime, withRoot);
		} catch (Exception e) {
			if (file.exists())
				file.delete();
			throw e;
		} finally {
			if (null != fos) {
				fos.close();
			}
		}
	}
	
	public static void zipFile(String[] srcPaths, String dstFile) throws IOException {
		zipFile(srcPaths, dstFile, 0, false);
	}
	
	public static void zipFile(String[] srcPaths, String dstFile, boolean withRoot) throws IOException {
		zipFile(srcPaths, dstFile, 0, withRoot);
	}
	
	public static void zipFile(String[] srcPaths, String dstFile, long startChangeTime) throws IOException {
		zipFile(srcPaths, dstFile, startChangeTime, false);
	}

	/**
	 * Pack a file.
	 * @param srcPaths The path of the file to zip.
	 * @param dstFile The path of the compressed file.
	 * @param startChangeTime This file write to 'os' if it newer than 'changeTime'
	 * @param withRoot Include the source folders themselves in the zip file
	 * @throws IOException
	 */
	public static void zipFile(String[] srcPaths, String dstFile, long startChangeTime, boolean withRoot)
			throws IOException {
		FileOutputStream fos = null;

		File file = null;
		try {
			file = new File(dstFile);
			if (file.getParentFile() != null && !file.getParentFile().exists())
				file.getParentFile().mkdirs();
			if (!file.exists())
				file.createNewFile();
			fos = new FileOutputStream(dstFile);
			zipFileToOutputStream(srcPaths, fos, startChangeTime, withRoot);
		} catch (Exception e) {
			if (file.exists())
				file.delete();
			throw e;
		} finally {
			if (null != fos) {
				fos.close();
			}
		}
	}
	
	public static String[] unzipFile(InputStream in, String targetPath) throws IOException {

		ArrayList<String> result = new ArrayList<String>();
		
		ZipInputStream zin = new ZipInputStream(in);

		// Entries must stay inside the target folder
		String rootPath = new File(targetPath).getCanonicalPath() + File.separator;

		byte[] buf = new byte[1024];
		ZipEntry ze = null;
		while ((ze = zin.getNextEntry()) != null) {
			if (ze.isDirectory()) {
				File newDir = new File(targetPath + "/" + ze.getName());
				if (!newDir.getCanonicalPath().startsWith(rootPath))
					continue;
				newDir.mkdirs();
			} else {
				File newFile = new File(targetPath + "/" + ze.getName());
				if (!newFile.getCanonicalPath().startsWith(rootPath))
					continue;
				result.add(ze.getName());
				if (!newFile.getParentFile().exists())
					newFile.getParentFile().mkdirs();
				OutputStream os = new BufferedOutputStream(
						new FileOutputStream(newFile));
				try {
					int readLen = 0;
					while ((readLen = zin.read(buf, 0, buf.length)) != -1) {
						os.write(buf, 0, readLen);
					}
					zin.closeEntry();
				} finally {
					os.close();
				}
			}
		}

		return result.toArray(new String[]{});
	}
	
	/**
	 * Unpack a file.
	 * @param unzipPath The path of the file to unzip.
	 * @param targetPath The path to unpack.
	 * @throws IOException
	 */
	public static String[] unzipFile(String unzipPath, String targetPath)
			throws IOException {
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(unzipPath);
			return unzipFile(fis, targetPath);
		} finally {
			if (null != fis)
				fis.close();
		}
	}

}
