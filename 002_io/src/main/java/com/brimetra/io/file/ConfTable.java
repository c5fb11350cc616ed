package com.brimetra.io.file;

import com.brimetra.io.util.Convert;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 管理制表符分隔的数据
 * 
 */
public class ConfTable {

	/**
	 * Rows are held by reference: search results, index lists and getRow callers share these maps.
	 */
	private ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
	private String[] names;
	/**
	 * Column name to cell text to the rows holding that text, in row order. Built lazily by
	 * addIndex and then kept current by modifyIndex.
	 */
	private HashMap<String, HashMap<String, ArrayList<HashMap<String, String>>>> indexs = new HashMap<String, HashMap<String, ArrayList<HashMap<String, String>>>>(); //索引
	private HashMap<String, ArrayList<String>> indexKeys = new HashMap<String, ArrayList<String>>(); //所有索引值
	private HashMap<String, Class> types;
	/**
	 * Converted rows keyed by row position, so it must be cleared whenever positions shift.
	 */
	private HashMap<Integer, HashMap<String, Object>> objCache = new HashMap<Integer, HashMap<String, Object>>();
	/**
	 * Same shape as indexs but keyed by converted values. Each list runs parallel to the string
	 * list for the same key, with entry i converted from row i there.
	 */
	private HashMap<String, HashMap<Object, ArrayList<HashMap<String, Object>>>> objIndexs = new HashMap<String, HashMap<Object, ArrayList<HashMap<String, Object>>>>(); //索引

	public ConfTable(String source) {
		this(source, null);
	}
	
	/**
	 * 接收一串由制表符分隔的文本，处理成本类的对象
	 * @param source 文本源，首行为列名，后面各行为对应的数据，所有键值均转为字符串
	 * @param types 各个列名群的类型，如果不需要对象索引可以不指定
	 */
	public ConfTable(String source, HashMap<String, Class> types) {
		// String.split drops trailing empty strings, so a final line break adds no empty row. Only
		// text made solely of line breaks yields zero lines and leaves names null.
		String[] lines = source.split("(\r\n|\r|\n)");
		String[] cols = null;
		HashMap<String, String> row = null;

		if (lines.length == 0) {
			return;
		}
		cols = lines[0].split("\t");
		names = new String[cols.length];
		for (int i = 0; i < names.length; i++) {
			names[i] = decode(cols[i]);
		}

		// Cells past the header width are ignored. Missing cells, including trailing empty ones
		// that split dropped, become "".
		for (int i = 1; i < lines.length; i++) {
			cols = lines[i].split("\t");
			row = new HashMap<String, String>();
			for (int j = 0; j < names.length; j++) {
				if (j >= cols.length) {
					row.put(names[j], "");
				} else {
					row.put(names[j], decode(cols[j]));
				}
			}
			rows.add(row);
		}
		
		this.types=types;
	}

	public void changeNames(String[] newNames) {
		// Only the name array is replaced. Row maps, indexes and types keep the old keys, so
		// lookups by a new name find nothing.
		this.names = newNames;
	}

	public int getRowCount() {
		return rows.size();
	}
	
	/**
	 * 获取某一栏下所有的值的列表
	 * @param cname 名称
	 * @return 获取某一栏下所有的值
	 * @throws ClassNotFoundException
	 * @throws NoSuchMethodException
	 * @throws Exception
	 */
	public ArrayList<String> getKeysByIndex(String cname) throws ClassNotFoundException, NoSuchMethodException, Exception{
		ArrayList<String>  keys=indexKeys.get(cname);
		if(keys==null){
			// The key list is filled once, in first-appearance order. modifyIndex never updates
			// it, so later edits do not show in it.
			addIndex(cname);
			keys=indexKeys.get(cname);
		}
		if(keys==null){
			return null;
		}
		return keys;
	}
	
	/**
	 * 去除第N行
	 * @param index 要去除的行数
	 * @throws ClassNotFoundException
	 * @throws NoSuchMethodException
	 * @throws Exception
	 */
	public void removeRow(int index) throws ClassNotFoundException, NoSuchMethodException, Exception{
		// rows.get throws on an index out of range, so the null check only covers null entries.
		HashMap<String, String> row = rows.get(index);
		if (row != null) {
			rows.remove(index);
			for (int i = 0; i < names.length; i++) {
				if (row.get(names[i]) != null) {
					modifyIndex(row, names[i], row.get(names[i]), null);
				}
			}
		}
		// Removing shifts every later row up one position, so all cached object rows would be
		// stale.
		objCache.clear();
	}
	
	/**
	 * 检索是否有该行
	 * @param row
	 * @return 如果返回-1则不存在该行，否则为该行的行数
	 */
	public int indexOf(HashMap<String, String> row){
		// Matches by map equality, so this returns the first row with the same content.
		return rows.indexOf(row);
	}

	/**
	 * A row matches when any condition column contains its text as a substring. For example
	 * {"name":"ab"} matches "cab". The break adds each row once, and an empty condition matches
	 * nothing.
	 */
	public ConfTable search(HashMap<String, String> condition) {
		ArrayList<HashMap<String, String>> result = new ArrayList<HashMap<String, String>>();
		for (int i = 0; i < rows.size(); i++) {
			HashMap<String, String> row = rows.get(i);

			Iterator<Map.Entry<String, String>> cs = condition.entrySet().iterator();
			while (cs.hasNext()) {
				Map.Entry<String, String> en = cs.next();
				if (row.get(en.getKey()) != null) {
					if (row.get(en.getKey()).indexOf(en.getValue()) >= 0) {
						result.add(row);
						break;
					}
				}
			}
		}

		// The result shares row maps and the name array with this table. It gets no types and
		// builds its own indexes on demand.
		ConfTable table = new ConfTable("");
		table.rows = result;
		table.names = names;
		return table;
	}

	/**
	 * 缺项不能为null
	 * 
	 * @param row
	 * @throws IOException
	 * @throws Exception
	 * @throws NoSuchMethodException
	 * @throws ClassNotFoundException
	 */
	public void addRow(HashMap<String, String> row) throws IOException, ClassNotFoundException, NoSuchMethodException, Exception {
		for (int i = 0; i < names.length; i++) {
			if (row.get(names[i]) == null) {
				throw new IOException("need col:" + names[i]);
			}
		}
		// Appended last, so no cached position moves. Only indexes already built are updated.
		rows.add(row);

		for (int i = 0; i < names.length; i++) {
			if (row.get(names[i]) != null) {
				modifyIndex(row, names[i], null, row.get(names[i]));
			}
		}
	}

	public void setValue(int index, String cname, String value) throws IOException, ClassNotFoundException, NoSuchMethodException, Exception {
		if (value == null) {
			return;
		} else if (cname == null) {
			return;
		}
		if (index < 0) {
			return;
		}
		HashMap<String, String> row = rows.get(index);
		if (row != null) {

			String old = row.get(cname);
			if (old != null) {
				// An unchanged value returns before evicting the cache.
				if (old.equals(value)) {
					return;
				}
				row.put(cname, value);
				modifyIndex(row, cname, old, value);
			} else {
				row.put(cname, value);
			}
			
		}
		objCache.remove(index);
	}

	public String getValue(int index, String cname) {
		if (rows.get(index) == null) {
			return null;
		}
		return rows.get(index).get(cname);
	}

	public HashMap<String, String> getRow(int index) {
		return rows.get(index);
	}

	/**
	 * A missing types map or a column with no type leaves the text as is.
	 */
	private Object convert(String key,String value) throws ClassNotFoundException, NoSuchMethodException, Exception{
		if (types==null) {
			return value;
		}
		Class cls=types.get(key);
		if(cls==null){
			return value;
		}
		if (cls.equals(String.class)){
			return value;
		}
		if (cls.equals(Byte.class)) {
			return Convert.parseByte(value);
		}
		if (cls.equals(Short.class)) {
			return Convert.parseShort(value);
		}
		if (cls.equals(Integer.class)) {
			return Convert.parseInt(value);
		}
		if (cls.equals(Long.class)) {
			return Convert.parseLong(value);
		}
		if (cls.equals(Float.class)) {
			return Convert.parseFloat(value);
		}
		if (cls.equals(Double.class)) {
			return Convert.parseDouble(value);
		}
		// Array cells split on '|', ',' or '/'; "1|2,3" gives {1,2,3}. An empty cell gives an
		// empty array rather than one parsed "".
		if (cls.equals(Class.forName("[I"))) {
			if (value.equals("")) {
				return new int[] {};
			}
			String[] tmps = value.split("[\\|,/]");
			int[] rs = new int[tmps.length];
			for (int i = 0; i < tmps.length; i++) {
				rs[i] = Convert.parseInt(tmps[i]);
			}
			return rs;
		}
		if (cls.equals(Class.forName("[Z"))) {
			if (value.equals("")) {
				return new boolean[] {};
			}
			String[] tmps = value.split("[\\|,/]");
			boolean[] rs = new boolean[tmps.length];
			for (int i = 0; i < tmps.length; i++) {
				// Only the exact text "true" is true; anything else is false.
				rs[i] = tmps[i].equals("true");
			}
			return rs;
		}
		if (cls.equals(Class.forName("[J"))) {
			if (value.equals("")) {
				return new long[] {};
			}
			String[] tmps = value.split("[\\|,/]");
			long[] rs = new long[tmps.length];
			for (int i = 0; i < tmps.length; i++) {
				rs[i] = Convert.parseLong(tmps[i]);
			}
			return rs;
		}
		if (cls.equals(Class.forName("[D"))) {
			if (value.equals("")) {
				return new double[] {};
			}
			String[] tmps = value.split("[\\|,/]");
			double[] rs = new double[tmps.length];
			for (int i = 0; i < tmps.length; i++) {
				rs[i] = Convert.parseDouble(tmps[i]);
			}
			return rs;
		}
		if (cls.equals(Class.forName("[Ljava.lang.String;"))) {
			if (value.equals("")) {
				return new String[] {};
			}
			String[] tmps = value.split("[\\|,/]");
			return tmps;
		}
		// Any other type must have a public constructor taking one String.
		Constructor con=cls.getConstructor(String.class);
		if(con==null){
			throw new Exception("not handle type["+cls.getName()+"],try to defined a constructor with one arg which type is String");
		}
		return con.newInstance(value);
	}
	
	private HashMap<String, Object> convertToObjRow(HashMap<String, String> row) throws Exception{
		HashMap<String, Object> orow=new HashMap<String, Object>();
		Iterator<String> it = row.keySet().iterator();
		while (it.hasNext()) {
			String key = it.next();
			String value = row.get(key);
			if (types != null) {
				orow.put(key, convert(key, value));
			} else {
				orow.put(key, value);
			}
		}
		return orow;
	}
	
	/**
	 * 直接转换行数据为对应的数据类型并返回
	 * @param index 索引
	 * @return 对应数据结构的hashmap
	 * @throws Exception
	 */
	public HashMap<String, Object> getObjRow(int index) throws Exception{
		if(types==null){
			throw new Exception("types must be defined");
		}
		// Cached converted rows are shared, so changes to a returned map show on later calls until
		// the row is edited or removed.
		if(!objCache.containsKey(index)){
			HashMap<String, String> row=getRow(index);
			if(row==null){
				return null;
			}
			objCache.put(index,convertToObjRow(row));
		}
		return objCache.get(index);
	}

	/**
	 * 单行检索只能返回一个
	 * 
	 * @param cname 搜索哪一列
	 * @param value 匹配哪一项
	 * @param tarName 目标哪一列
	 * @throws ClassNotFoundException
	 * @throws NoSuchMethodException
	 * @throws Exception
	 */
	public String getValueByIndex(String cname, String value, String tarName) throws ClassNotFoundException, NoSuchMethodException, Exception {
		HashMap<String, String> r = getRowByIndex(cname, value);
		if (r == null) {
			return null;
		}
		return r.get(tarName);
	}
	
	public Object getObjValueByIndex(String cname, Object value, String tarName) throws ClassNotFoundException, NoSuchMethodException, Exception{
		HashMap<String, Object> r = getObjRowByIndex(cname, value);
		if (r == null) {
			return null;
		}
		return r.get(tarName);
		
	}

	public HashMap<String, String> getRowByIndex(String cname, String value) {
		ArrayList<HashMap<String, String>> rs = getRowsByIndex(cname, value);
		if (rs == null) {
			return null;
		}
		// Gives the first row holding the value in index order; null when none holds it.
		return rs.get(0);

	}

	public ArrayList<HashMap<String, String>> getRowsByIndex(String cname, String value) {
		HashMap<String, ArrayList<HashMap<String, String>>> index = indexs.get(cname);
		if (index == null) {
			try {
				addIndex(cname);
			} catch (Exception ex) {
				// A failed index build is only printed, and the lookup then returns null.
				ex.printStackTrace();
			}
			index = indexs.get(cname);
		}
		if (index == null) {
			return null;
		}
		// This is the live index list, so callers must not change it.
		return index.get(value);

	}

	public HashMap<String, Object> getObjRowByIndex(String cname, Object value) throws ClassNotFoundException, NoSuchMethodException, Exception{
		if (types == null) {
			throw new Exception("getObjRowByIndex(\""+cname+"\","+value+") types must be defined");
		}
		ArrayList<HashMap<String, Object>> rs = getObjRowsByIndex(cname, value);
		if (rs == null) {
			return null;
		}
		return rs.get(0);
	}
	
	/**
	 * Object index keys are boxed values of the column type, and Integer 5 never equals Long 5 as
	 * a map key. A numeric argument is therefore converted to the declared type first. This can
	 * narrow: 3.7 on an Integer column looks up 3.
	 */
	private Object castObjValue(String cname, Object value) {
		if (value instanceof Number) {
			Class type = types.get(cname);
			if (value.getClass().equals(type)) {
				return value;
			}
			Number tmp = (Number) value;
			if (type == Integer.class) {
				return tmp.intValue();
			} else if (type == Double.class) {
				return tmp.doubleValue();
			} else if (type == Short.class) {
				return tmp.shortValue();
			} else if (type == Byte.class) {
				return tmp.byteValue();
			} else if (type == Long.class) {
				return tmp.longValue();
			} else if (type == Float.class) {
				return tmp.floatValue();
			}
		}
		return value;
	}

	public ArrayList<HashMap<String, Object>> getObjRowsByIndex(String cname, Object value) throws ClassNotFoundException, NoSuchMethodException, Exception {
		if (types == null) {
			throw new Exception("types must be defined");
		}
		value=castObjValue(cname, value);

		HashMap<Object, ArrayList<HashMap<String, Object>>> oindex = objIndexs.get(cname);
		if (oindex == null) {
			addIndex(cname);
			oindex = objIndexs.get(cname);
		}
		if (oindex == null) {
			return null;
		}
		return oindex.get(value);
	}

	/**
	 * 生成制表符分隔的文本
	 * @return 首行为列名的文本
	 */
	public String getSource() {
		// Output lines end in CRLF, header first. Null cells are written empty.
		String result = "";
		for (int i = 0; i < names.length; i++) {
			result += encode(names[i]);
			if (i < names.length - 1) {
				result += "\t";
			}
		}
		result += "\r\n";
		for (int i = 0; i < rows.size(); i++) {
			HashMap<String, String> row = rows.get(i);
			for (int j = 0; j < names.length; j++) {
				if (row.get(names[j]) == null) {
					result += "";
				} else {
					result += encode(row.get(names[j]));
				}
				if (j < names.length - 1) {
					result += "\t";
				}
			}
			result += "\r\n";
		}
		return result;
	}

	private void modifyIndex(HashMap<String, String> row, String cname, String oldValue, String newValue) throws ClassNotFoundException, NoSuchMethodException, Exception {
		//检测是否相同
		if (newValue != null && newValue.equals(oldValue)) {
			return;
		}
		if(newValue==null && oldValue==null){
			return;
		}
		boolean withObjIndex = types != null;

		HashMap<String, ArrayList<HashMap<String, String>>> index = indexs.get(cname);

		// Columns never indexed are skipped; addIndex builds them from the current rows later.
		if (index == null) {
			return;
		}
		
		HashMap<Object, ArrayList<HashMap<String, Object>>> oindex=null;
		if(withObjIndex){
			oindex=objIndexs.get(cname);
		}

		ArrayList<HashMap<String, String>> values = null;
		ArrayList<HashMap<String, Object>> ovalues = null;
		
		Object oNewValue=null;
		Object oOldValue=null;
		
		if(withObjIndex){
			if (newValue != null) {
				oNewValue=convert(cname, newValue);
			}
			if (oldValue != null) {
				oOldValue=convert(cname, oldValue);
			}
		}

		if (newValue != null) {
			values = index.get(newValue);
			if(withObjIndex){
				ovalues = oindex.get(oNewValue);
			}

			if (values == null) {
				values = new ArrayList<HashMap<String, String>>();
				index.put(newValue, values);
				
				if(withObjIndex){
					ovalues = new ArrayList<HashMap<String, Object>>();
					oindex.put(convert(cname, newValue), ovalues);
				}
			}

			// The new entry goes in first; the old one is removed after. The object row is a fresh
			// conversion, not the cached one.
			values.add(row);
			if(withObjIndex){
				ovalues.add(convertToObjRow(row));
			}
		}

		if (oldValue != null) {
			values = index.get(oldValue);
			if(withObjIndex){
				ovalues = oindex.get(oOldValue);
			}
			if (values != null) {
				// The same position is removed from both lists to keep them parallel. An emptied
				// key is dropped so it stops matching.
				int i = values.indexOf(row);
				values.remove(i);
				
				if(withObjIndex){
					ovalues.remove(i);
				}
			}
			if (values != null && values.isEmpty()) {
				index.remove(oldValue);
				
				if (oindex != null) {
					oindex.remove(oOldValue);
				}
			}
		}
	}

	private void addIndex(String cname) throws ClassNotFoundException, NoSuchMethodException, Exception {
		boolean withObjIndex = types != null;
		HashMap<String, ArrayList<HashMap<String, String>>> index = new HashMap<String, ArrayList<HashMap<String, String>>>();
		HashMap<Object, ArrayList<HashMap<String, Object>>> objIndex =null;
		if(withObjIndex){
			objIndex = new HashMap<Object, ArrayList<HashMap<String, Object>>>();
		}
		ArrayList<String> keys=new ArrayList<String>();
		for (int i = 0; i < rows.size(); i++) {
			// Rows lacking the column are indexed under a null key.
			String key = rows.get(i).get(cname);
			Object okey=null;
			if(withObjIndex){
				okey=convert(cname,key);
			}
			ArrayList<HashMap<String, String>> value = index.get(key);
			ArrayList<HashMap<String, Object>> objValue = null;
			if(withObjIndex&&objIndex!=null){
				objValue = objIndex.get(okey);
			}

			if (value == null) {
				value = new ArrayList<HashMap<String, String>>();
				keys.add(key);
				index.put(key, value);
				if(withObjIndex&&objIndex!=null){
					objValue = new ArrayList<HashMap<String, Object>>();
					objIndex.put(okey, objValue);
				}
				
				
			}
			value.add(rows.get(i));
			if(withObjIndex&&objValue!=null){
				objValue.add(convertToObjRow(rows.get(i)));
			}
		}
		indexs.put(cname, index);
		if(withObjIndex){
			objIndexs.put(cname, objIndex);
		}
		indexKeys.put(cname,keys);
	}

	private static String encode(String str) {
		// '&' is escaped first so existing entity text survives a round trip. CRLF is replaced
		// before lone CR and LF so it becomes one token.
		str = str.replaceAll("&", "&amp;");
		str = str.replaceAll("\r\n", "&rn;");
		str = str.replaceAll("\n", "&n;");
		str = str.replaceAll("\r", "&r;");
		str = str.replaceAll("\t", "&t;");
		return str;
	}

	/**
	 * "&amp;" is restored last, so "&amp;t;" decodes to the text "&t;" and not a tab.
	 */
	private static String decode(String str) { return str.replaceAll("&t;", "\t").replaceAll("&r;", "\r").replaceAll("&n;", "\n").replaceAll("&rn;", "\r\n").replaceAll("&amp;", "&"); }
}
