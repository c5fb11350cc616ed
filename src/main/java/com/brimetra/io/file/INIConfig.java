/*
 * Parses an INI file into a map from section name to key-value map and answers lookups against it.
 * Instances come only from loadINI, which fills data before returning.
 */
package com.brimetra.io.file;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 管理INI格式的文件的数据
 * 
 *
 */
public class INIConfig {
	private HashMap<String, HashMap<String, String>> data;

	private static Pattern lableReg=Pattern.compile("\\s*\\[\\s*(.+?)\\s*\\]\\s*");
	/**
	 * Key and value are trimmed and split at the first '=', e.g. " a = b=c " gives key "a" and
	 * value "b=c".
	 */
	private static Pattern valueReg=Pattern.compile("\\s*(.*?)\\s*=\\s*(.*?)\\s*");
	
	private INIConfig(){
	}
	
	/**
	 * Returns the stored map itself, or null for an unknown section.
	 */
	public HashMap<String, String> getLabel(String label){
		return data.get(label);
	}
	
	public String getValue(String label,String key){
		HashMap<String, String> tmp=data.get(label);
		if(tmp==null){
			return null;
		}
		return tmp.get(key);
	}
	
	public static INIConfig loadINI(String path) throws IOException{
		return loadINI(path, "utf-8");
	}
	
	public static INIConfig loadINI(String path,String charset) throws IOException{
		INIConfig result = new INIConfig();
		result.data = new HashMap<String, HashMap<String, String>>();
		
		InputStreamReader reader = new InputStreamReader(new FileInputStream(path), charset);
		BufferedReader br = new BufferedReader(reader);
		String line;
		String label = null;
		try {
			while ((line = br.readLine()) != null) {
				// Only a first character of # or ; marks a comment; the header pattern is tried
				// before the key pattern.
				if (line.indexOf("#") == 0 || line.indexOf(";") == 0 || line.equals("")) {
					continue;
				}
				
				Matcher lm=lableReg.matcher(line);
				Matcher vm=valueReg.matcher(line);
				

				if (lm.matches()) {
					MatchResult rs=lm.toMatchResult();
					label = rs.group(1);
					
					if (!result.data.containsKey(label)) {
						result.data.put(label, new HashMap<String, String>());
					}
					
					continue;
				} else if (vm.matches()) {
					MatchResult rs=vm.toMatchResult();
					
					// Pairs before the first header are dropped, a repeated key keeps its last
					// value, and a repeated header adds to its existing section.
					if(label != null) {
						result.data.get(label).put(rs.group(1), rs.group(2));
					}
					
					continue;
				}
				// Lines matching neither pattern are printed and skipped.
				System.out.println("wrong line in ini file["+path+"]:"+line);
			}
		} finally {
			br.close();
			reader.close();
		}

		return result;
	}
}
