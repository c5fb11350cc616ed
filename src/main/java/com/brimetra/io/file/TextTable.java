package com.brimetra.io.file;

import com.brimetra.io.util.StringOp;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Used to save and load a TextTable in TextFile.<br>
 */
public class TextTable {
	private ArrayList<ArrayList<String>> data;

	TextTable(ArrayList<ArrayList<String>> data) {
		this.data = data;
	}

	/**
	 * Get a cell of this text table.
	 * @param row
	 * @param cols
	 * @return
	 */
	public String getValue(int row, int cols) {
		if (data == null)
			return null;
		if (row >= data.size())
			return null;
		ArrayList<String> rowd = data.get(row);
		if (rowd == null)
			return null;
		if (cols >= rowd.size())
			return null;
		return rowd.get(cols);
	}

	/**
	 * Change a cell of this text table.
	 * @param row
	 * @param cols
	 * @param value
	 * @return The new value, null if fail to change a value.
	 */
	public String setValue(int row, int cols, String value) {
		if (data == null)
			return null;
		if (row >= data.size())
			return null;
		ArrayList<String> rowd = data.get(row);
		if (rowd == null)
			return null;
		if (cols >= rowd.size())
			return null;
		rowd.set(cols, value);
		return value;
	}

	/**
	 * Get a row in this table.
	 * @param row
	 * @return
	 */
	public ArrayList<String> getRow(int row) {
		return data.get(row);
	}

	/**
	 * Get the count of rows in this TextTable
	 * @return
	 */
	public int getRowCount() {
		return data.size();
	}

	/**
	 * Add a row to this TextTable
	 * @param row
	 */
	public void addRow(ArrayList<String> row) {
		if (data == null)
			data = new ArrayList<ArrayList<String>>();
		data.add(row);
	}
	
	/**
	 * Add a row to this TextTable
	 * @param datas
	 */
	public void addRow(String[] datas) {
		if (data == null)
			data = new ArrayList<ArrayList<String>>();
		ArrayList<String> row = new ArrayList<String>();
		row.addAll(Arrays.asList(datas));
		data.add(row);
	}

	/**
	 * Add a row to this TextTable
	 * @param index
	 * @param row
	 */
	public void addRow(int index, ArrayList<String> row) {
		if (data == null)
			data = new ArrayList<ArrayList<String>>();
		data.add(index, row);
	}

	/**
	 * Remove a row from this TextTable.
	 * @param index
	 */
	public void removeRow(int index) {
		if (data != null && data.size() > index)
			data.remove(index);
	}

	/**
	 * Save this text table to the given path.
	 * @param path
	 * @throws Exception
	 */
	public void save(String path) throws Exception {
		String source = "";
		if (data == null)
			return;
		for (int i = 0; i < data.size(); i++) {
			ArrayList<String> row = data.get(i);
			if (row != null) {
				String rowStr = "";
				for (int j = 0; j < row.size(); j++) {
					rowStr += encodeTable(row.get(j));
					if (j < row.size() - 1)
						rowStr += "\t";
				}
				source += rowStr;
				if (i < data.size() - 1)
					source += "\r\n";
			}
		}
		FileOp.saveStringToFile(path, source);
	}

	/**
	 * Create an empty TextTable
	 * @return
	 */
	public static TextTable createEmptyTextTable() {
		return new TextTable(new ArrayList<ArrayList<String>>());
	}

	/**
	 * Load a TextTable from a saved table file.
	 * @param path The path of the saved TextTable.
	 * @param charset The charset of the saved TextTable.
	 * @return
	 */
	public static TextTable loadTextTable(String path, String charset) {
		String source = FileOp.getStringFromFile(path, charset);
		ArrayList<ArrayList<String>> result = new ArrayList<ArrayList<String>>();
		// An empty line is a row too, the last one included; an empty file has no rows.
		String[] tmpArr = source.equals("") ? new String[0] : source.split("\r\n", -1);
		for (int i = 0; i < tmpArr.length; i++) {
			String rowStr = tmpArr[i];
			if (rowStr != null) {
				ArrayList<String> row = new ArrayList<String>();
				String[] cells = StringOp.split(rowStr, "\t", false);
				for (int j = 0; j < cells.length; j++) {
					String cellStr = cells[j];
					if (cellStr == null)
						cellStr = "";
					row.add(decodeTable(cellStr));
				}
				result.add(row);
			}
		}
		return new TextTable(result);
	}

	/**
	 * Encode a TextTable string.
	 * @param src
	 * @return
	 */
	public static String encodeTable(String src) {
		src = src.replaceAll("&", "&amp;");
		src = src.replaceAll("\t", "&t;");
		src = src.replaceAll("\r\n", "&rn;");
		return src;
	}

	/**
	 * Decode a TextTable string.
	 * @param src
	 * @return
	 */
	public static String decodeTable(String src) {
		src = src.replaceAll("&rn;", "\r\n");
		src = src.replaceAll("&t;", "\t");
		src = src.replaceAll("&amp;", "&");
		return src;
	}

}
