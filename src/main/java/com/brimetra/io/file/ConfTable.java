/*
 * Loads a tab-separated text table into row maps and offers value lookups by column, with optional
 * typed views. Text lookups go through getRowsByIndex, which builds a column index on first use
 * through addIndex; after that, addRow, setValue and removeRow keep built indexes current through
 * modifyIndex. When a type map is given, convert turns cells into objects: object indexes share
 * one converted map per row through objRows, while getObjRow caches separate converted rows by
 * position in objCache. getSource writes the table back with encode, the inverse of the decode
 * used while parsing.
 */
package com.brimetra.io.file;

import com.brimetra.io.util.Convert;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Tab-separated table. The first line holds column names and each further line is a row stored as
 * name -> value. Per-column indexes are built lazily on the first lookup. When types is set, an
 * object index keyed by converted values is kept beside each string index.
 */
public class ConfTable {

    /**
     * Rows in file order. A row's position is the index used by getRow, setValue and removeRow,
     * and the index buckets hold these same map instances.
     */
    private ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
    /**
     * Column order used for parsing, validation and output; changeNames replaces it without
     * renaming keys in existing rows.
     */
    private String[] names;
    /**
     * Column -> cell text -> rows holding that text, built lazily per column.
     */
    private HashMap<String, HashMap<String, ArrayList<HashMap<String, String>>>> indexs = new HashMap<String, HashMap<String, ArrayList<HashMap<String, String>>>>();
    /**
     * Column -> distinct cell texts in first-seen row order, recorded when the index is built;
     * later edits do not update this list.
     */
    private HashMap<String, ArrayList<String>> indexKeys = new HashMap<String, ArrayList<String>>();
    /**
     * Column -> target class for convert. When null, convert returns text unchanged and the object
     * lookups throw.
     */
    private HashMap<String, Class> types;
    /**
     * Row position -> converted row for getObjRow. Because it is keyed by position, removeRow
     * clears all of it, since later rows shift down.
     */
    private HashMap<Integer, HashMap<String, Object>> objCache = new HashMap<Integer, HashMap<String, Object>>();
    /**
     * Column -> converted value -> shared converted rows, built alongside indexs.
     */
    private HashMap<String, HashMap<Object, ArrayList<HashMap<String, Object>>>> objIndexs = new HashMap<String, HashMap<Object, ArrayList<HashMap<String, Object>>>>();
    /**
     * Keyed by identity, so two rows with equal contents still get separate converted maps.
     */
    private IdentityHashMap<HashMap<String, String>, HashMap<String, Object>> objRows = new IdentityHashMap<HashMap<String, String>, HashMap<String, Object>>();

    public ConfTable(String source) {
        this(source, null);
    }

    public ConfTable(String source, HashMap<String, Class> types) {
        // Accepts CRLF, CR or LF line breaks; types is assigned only at the end, so the early
        // return below leaves both names and types null.
        String[] lines = source.split("(\r\n|\r|\n)");
        String[] cols = null;
        if (lines.length == 0) {
            return;
        }
        // Header names go through decode too, so a name may contain an escaped tab.
        cols = lines[0].split("\t");
        this.names = new String[cols.length];
        for (int i = 0; i < this.names.length; i++) {
            this.names[i] = decode(cols[i]);
        }
        for (int i = 1; i < lines.length; i++) {
            cols = lines[i].split("\t");
            HashMap<String, String> row = new HashMap<String, String>();
            for (int j = 0; j < this.names.length; j++) {
                // Short lines are padded with empty cells so every row has a key for every column;
                // cells past the header are ignored.
                if (j >= cols.length) {
                    row.put(this.names[j], "");
                } else {
                    row.put(this.names[j], decode(cols[j]));
                }
            }
            this.rows.add(row);
        }
        this.types = types;
    }

    public void changeNames(String[] newNames) {
        this.names = newNames;
    }

    public int getRowCount() {
        return this.rows.size();
    }

    /**
     * Builds the index on the first call and returns the stored list itself.
     */
    public ArrayList<String> getKeysByIndex(String cname) throws ClassNotFoundException, NoSuchMethodException, Exception {
        ArrayList<String> keys = indexKeys.get(cname);
        if (keys == null) {
            this.addIndex(cname);
            keys = indexKeys.get(cname);
        }
        return keys;
    }

    public void removeRow(int index) throws ClassNotFoundException, NoSuchMethodException, Exception {
        HashMap<String, String> row = this.rows.get(index);
        if (row != null) {
            this.rows.remove(index);
            // Passing null as newValue makes modifyIndex only remove the row from each built
            // index.
            for (int i = 0; i < this.names.length; i++) {
                if (row.get(this.names[i]) != null) {
                    this.modifyIndex(row, this.names[i], row.get(this.names[i]), null);
                }
            }
            this.objRows.remove(row);

        }
        // Every cached position is dropped because each row after index moves down by one.
        this.objCache.clear();
    }

    public int indexOf(HashMap<String, String> row) {
        return this.rows.indexOf(row);
    }

    /**
     * A row matches when any condition's value is a substring of that column's cell, so conditions
     * combine with OR; for example, {name:"ab"} matches a cell "cab". The result shares row maps
     * and names, has no types, and starts with empty indexes.
     */
    public ConfTable search(HashMap<String, String> condition) {
        ArrayList<HashMap<String, String>> result = new ArrayList<HashMap<String, String>>();
        for (int i = 0; i < this.rows.size(); i++) {
            HashMap<String, String> row = this.rows.get(i);
            Iterator<Map.Entry<String, String>> cs = condition.entrySet().iterator();
            while (cs.hasNext()) {
                Map.Entry<String, String> en = cs.next();
                if (row.get(en.getKey()) != null && row.get(en.getKey()).indexOf(en.getValue()) >= 0) {
                    result.add(row);
                    break;
                }
            }
        }
        ConfTable table = new ConfTable("");
        table.rows = result;
        table.names = this.names;
        return table;
    }

    /**
     * Every column must be present before the row is stored, so a failed check leaves the table
     * unchanged. The map is kept by reference, so later direct edits to it bypass the indexes.
     */
    public void addRow(HashMap<String, String> row) throws IOException, ClassNotFoundException, NoSuchMethodException, Exception {
        for (int i = 0; i < this.names.length; i++) {
            if (row.get(this.names[i]) == null) {
                throw new IOException("need col:" + this.names[i]);
            }
        }
        this.rows.add(row);
        for (int i = 0; i < this.names.length; i++) {
            if (row.get(this.names[i]) != null) {
                this.modifyIndex(row, this.names[i], null, row.get(this.names[i]));
            }
        }
    }

    public void setValue(int index, String cname, String value) throws IOException, ClassNotFoundException, NoSuchMethodException, Exception {
        if (value == null || cname == null) {
            return;
        }
        if (index < 0) {
            return;
        }
        // Null values, null column names and negative indexes are ignored above. This row's cached
        // object form is dropped, and the one that the object indexes share is changed in place.
        HashMap<String, String> row = this.rows.get(index);
        if (row != null) {
            String old = row.get(cname);
            if (old != null) {
                // An unchanged value returns here, before objCache is touched.
                if (old.equals(value)) {
                    return;
                }
                row.put(cname, value);
                this.modifyIndex(row, cname, old, value);
            } else {
                row.put(cname, value);
                this.modifyIndex(row, cname, null, value);
            }
            if (this.objRows.containsKey(row)) {
                this.objRows.get(row).put(cname, this.convert(cname, value));
            }
        }
        // Only this position's cached copy is dropped, because an edit does not shift positions.
        this.objCache.remove(index);
    }

    public String getValue(int index, String cname) {
        if (this.rows.get(index) == null) {
            return null;
        }
        return this.rows.get(index).get(cname);
    }

    public HashMap<String, String> getRow(int index) {
        return this.rows.get(index);
    }

    /**
     * Picks the conversion from types[key]; columns without a type stay as text.
     */
    private Object convert(String key, String value) throws ClassNotFoundException, NoSuchMethodException, Exception {
        if (this.types == null) {
            return value;
        }
        Class cls = this.types.get(key);
        if (cls == null) {
            return value;
        }
        if (cls.equals(Boolean.class)) {
            // Only "1" is true; "true" or "0" give false.
            return value.equals("1");
        }
        //  int 数组	[I,
        //boolean数组 [Z,
        //long 数组	[J,
        //double数组	[D,
        //String数组	[Ljava.lang.String;
        if (cls.equals(String.class)) {
            return value;
        } else if (cls.equals(Byte.class)) {
            return Convert.parseByte(value);
        } else if (cls.equals(Short.class)) {
            return Convert.parseShort(value);
        } else if (cls.equals(Integer.class)) {
            return Convert.parseInt(value);
        } else if (cls.equals(Long.class)) {
            return Convert.parseLong(value);
        } else if (cls.equals(Float.class)) {
            return Convert.parseFloat(value);
        } else if (cls.equals(Double.class)) {
            return Convert.parseDouble(value);
        } else if (cls.equals(Class.forName("[I"))) {
            if (value.equals("")) {
                return new int[0];
            }
            // Array cells split on a pipe, comma or slash, so "1|2,3" gives three items.
            String[] tmps = value.split("[\\|,/]");
            int[] rs = new int[tmps.length];
            for (int i = 0; i < tmps.length; i++) {
                rs[i] = Convert.parseInt(tmps[i]);
            }
            return rs;
        } else if (cls.equals(Class.forName("[Z"))) {
            if (value.equals("")) {
                return new boolean[0];
            }
            String[] tmps = value.split("[\\|,/]");
            boolean[] rs = new boolean[tmps.length];
            for (int i = 0; i < tmps.length; i++) {
                // Inside a boolean array each item must be the word "true", unlike a single
                // Boolean cell, which needs "1".
                rs[i] = tmps[i].equals("true");
            }
            return rs;
        } else if (cls.equals(Class.forName("[J"))) {
            if (value.equals("")) {
                return new long[0];
            }
            String[] tmps = value.split("[\\|,/]");
            long[] rs = new long[tmps.length];
            for (int i = 0; i < tmps.length; i++) {
                rs[i] = Convert.parseLong(tmps[i]);
            }
            return rs;
        } else if (cls.equals(Class.forName("[D"))) {
            if (value.equals("")) {
                return new double[0];
            }
            String[] tmps = value.split("[\\|,/]");
            double[] rs = new double[tmps.length];
            for (int i = 0; i < tmps.length; i++) {
                rs[i] = Convert.parseDouble(tmps[i]);
            }
            return rs;
        } else if (cls.equals(Class.forName("[Ljava.lang.String;"))) {
            if (value.equals("")) {
                return new String[0];
            }
            String[] tmps = value.split("[\\|,/]");
            return tmps;
        }
        // Any other type needs a public constructor taking one String; getConstructor throws
        // NoSuchMethodException when there is none.
        Constructor con = cls.getConstructor(String.class);
        if (con == null) {
            throw new Exception("not handle type[" + cls.getName() + "],try to defined a constructor with one arg which type is String");
        }
        return con.newInstance(value);
    }

    /**
     * Keys follow the row's own map, so cells for columns outside names are converted too; with
     * types null they are copied as text.
     */
    private HashMap<String, Object> convertToObjRow(HashMap<String, String> row) throws Exception {
        HashMap<String, Object> orow = new HashMap<String, Object>();
        Iterator<String> it = row.keySet().iterator();
        while (it.hasNext()) {
            String key = it.next();
            String value = row.get(key);
            if (this.types != null) {
                orow.put(key, this.convert(key, value));
            } else {
                orow.put(key, value);
            }
        }
        return orow;
    }

    /**
     * The object indexes of all columns hold one converted form of a row, so a change reaches all.
     */
    private HashMap<String, Object> objRowOf(HashMap<String, String> row) throws Exception {
        if (!this.objRows.containsKey(row)) {
            this.objRows.put(row, this.convertToObjRow(row));
        }
        return this.objRows.get(row);
    }

    /**
     * Cached by position until setValue or removeRow drops it; this map is separate from the one
     * objRowOf shares with the indexes.
     */
    public HashMap<String, Object> getObjRow(int index) throws Exception {
        if (this.types == null) {
            throw new Exception("types must be defined");
        }
        if (!this.objCache.containsKey(index)) {
            HashMap<String, String> row = this.getRow(index);
            if (row == null) {
                return null;
            }
            this.objCache.put(index, this.convertToObjRow(row));
        }
        return this.objCache.get(index);
    }

    public String getValueByIndex(String cname, String value, String tarName) throws ClassNotFoundException, NoSuchMethodException, Exception {
        HashMap<String, String> r = this.getRowByIndex(cname, value);
        if (r == null) {
            return null;
        }
        return r.get(tarName);
    }

    public Object getObjValueByIndex(String cname, Object value, String tarName) throws ClassNotFoundException, NoSuchMethodException, Exception {
        HashMap<String, Object> r = this.getObjRowByIndex(cname, value);
        if (r == null) {
            return null;
        }
        return r.get(tarName);
    }

    public HashMap<String, String> getRowByIndex(String cname, String value) {
        ArrayList<HashMap<String, String>> rs = this.getRowsByIndex(cname, value);
        if (rs == null) {
            return null;
        }
        // Several rows can share a value; only the first in bucket order is returned.
        return rs.get(0);
    }

    /**
     * Builds the index on first use and wraps checked exceptions from conversion in
     * RuntimeException, since this method declares none. Returns null when no row holds value.
     */
    public ArrayList<HashMap<String, String>> getRowsByIndex(String cname, String value) {
        HashMap<String, ArrayList<HashMap<String, String>>> index = indexs.get(cname);
        if (index == null) {
            try {
                this.addIndex(cname);
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
            index = indexs.get(cname);
        }
        if (index == null) {
            return null;
        }
        return index.get(value);
    }

    public HashMap<String, Object> getObjRowByIndex(String cname, Object value) throws ClassNotFoundException, NoSuchMethodException, Exception {
        if (this.types == null) {
            throw new Exception("getObjRowByIndex(\"" + cname + "\"," + value + ") types must be defined");
        }
        ArrayList<HashMap<String, Object>> rs = this.getObjRowsByIndex(cname, value);
        if (rs == null) {
            return null;
        }
        return rs.get(0);
    }

    /**
     * Lookups rely on HashMap equality, so an Integer 5 would miss a key stored as Long 5. Numbers
     * are therefore converted to the column's declared class first; for example, 5 for a Long
     * column becomes 5L. Non-numbers, and numbers for columns of other types, pass unchanged.
     */
    private Object castObjValue(String cname, Object value) {
        if (value instanceof Number) {
            Class type = this.types.get(cname);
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
        if (this.types == null) {
            throw new Exception("types must be defined");
        }
        value = this.castObjValue(cname, value);
        HashMap<Object, ArrayList<HashMap<String, Object>>> oindex = objIndexs.get(cname);
        if (oindex == null) {
            this.addIndex(cname);
            oindex = objIndexs.get(cname);
        }
        if (oindex == null) {
            return null;
        }
        return oindex.get(value);
    }

    /**
     * Writes the header, then the rows in current list order, with CRLF after each line and every
     * cell escaped by encode; missing cells are written empty.
     */
    public String getSource() {
        String result = "";
        for (int i = 0; i < this.names.length; i++) {
            result += encode(this.names[i]);
            if (i < this.names.length - 1) {
                result += "\t";
            }
        }
        result += "\r\n";
        for (int i = 0; i < this.rows.size(); i++) {
            HashMap<String, String> row = this.rows.get(i);
            for (int j = 0; j < this.names.length; j++) {
                if (row.get(this.names[j]) == null) {
                    result += "";
                } else {
                    result += encode(row.get(this.names[j]));
                }
                if (j < this.names.length - 1) {
                    result += "\t";
                }
            }
            result += "\r\n";
        }
        return result;
    }

    /**
     * Moves a row between value buckets of an already built index. Unindexed columns are skipped,
     * since addIndex later reads current rows. The new-value bucket is filled before the row is
     * removed from the old one. Several strings may convert to one object bucket, so the row's
     * converted form is removed from it by identity, and the bucket goes once it is empty.
     */
    private void modifyIndex(HashMap<String, String> row, String cname, String oldValue, String newValue) throws ClassNotFoundException, NoSuchMethodException, Exception {
        // Nothing to do when the value is unchanged or both values are null.
        if (newValue != null && newValue.equals(oldValue)) {
            return;
        }
        if (newValue == null && oldValue == null) {
            return;
        }
        boolean withObjIndex = this.types != null;
        HashMap<String, ArrayList<HashMap<String, String>>> index = indexs.get(cname);
        if (index == null) {
            return;
        }
        HashMap<Object, ArrayList<HashMap<String, Object>>> oindex = null;
        if (withObjIndex) {
            oindex = objIndexs.get(cname);
        }
        ArrayList<HashMap<String, String>> values = null;
        ArrayList<HashMap<String, Object>> ovalues = null;
        Object oNewValue = null;
        Object oOldValue = null;
        if (withObjIndex) {
            // only non-null values can be converted
            if (newValue != null) {
                // Both values are converted before any bucket changes, so a conversion failure
                // here leaves the indexes untouched.
                oNewValue = this.convert(cname, newValue);
            }
            if (oldValue != null) {
                oOldValue = this.convert(cname, oldValue);
            }
        }
        if (newValue != null) {
            values = index.get(newValue);//为 new 加入索引数据
            if (withObjIndex) {
                ovalues = oindex.get(oNewValue);
            }
            if (values == null) {
                values = new ArrayList<HashMap<String, String>>();
                index.put(newValue, values);
                // An object bucket may already exist because a different string converted to the
                // same object, and then that bucket is reused.
                if (withObjIndex && ovalues == null) {
                    ovalues = new ArrayList<HashMap<String, Object>>();
                    oindex.put(this.convert(cname, newValue), ovalues);
                }
            }
            values.add(row);
            if (withObjIndex) {
                ovalues.add(this.objRowOf(row));
            }
        }
        if (oldValue != null) {
            values = index.get(oldValue);//为 old去除索引数据
            if (withObjIndex) {
                ovalues = oindex.get(oOldValue);
            }
            if (values != null) {
                int i = values.indexOf(row);
                values.remove(i);
                if (withObjIndex) {
                    HashMap<String, Object> orow = this.objRowOf(row);
                    for (int j = 0; j < ovalues.size(); j++) {
                        if (ovalues.get(j) == orow) {
                            ovalues.remove(j);
                            break;
                        }
                    }
                }
            }
            // Empty buckets are dropped so lookups return null rather than an empty list, which
            // getRowByIndex would fail on.
            if (values != null && values.isEmpty()) {
                index.remove(oldValue);
                if (oindex != null && ovalues.isEmpty()) {
                    oindex.remove(oOldValue);
                }
            }
        }
    }

    /**
     * Scans all rows once, adding each text to keys the first time it appears. Each row's
     * converted form comes from objRowOf, so a row appears as the same map in every column's
     * object index.
     */
    private void addIndex(String cname) throws ClassNotFoundException, NoSuchMethodException, Exception {
        boolean withObjIndex = this.types != null;
        HashMap<String, ArrayList<HashMap<String, String>>> index = new HashMap<String, ArrayList<HashMap<String, String>>>();
        HashMap<Object, ArrayList<HashMap<String, Object>>> objIndex = null;
        if (withObjIndex) {
            objIndex = new HashMap<Object, ArrayList<HashMap<String, Object>>>();
        }
        ArrayList<String> keys = new ArrayList<String>();
        for (int i = 0; i < this.rows.size(); i++) {
            String key = this.rows.get(i).get(cname);
            Object okey = null;
            if (withObjIndex) {
                okey = this.convert(cname, key);
            }
            ArrayList<HashMap<String, String>> value = index.get(key);
            ArrayList<HashMap<String, Object>> objValue = null;
            if (withObjIndex && objIndex != null) {
                objValue = objIndex.get(okey);
            }
            if (value == null) {
                value = new ArrayList<HashMap<String, String>>();
                keys.add(key);
                index.put(key, value);
                if (withObjIndex && objIndex != null && objValue == null) {
                    objValue = new ArrayList<HashMap<String, Object>>();
                    objIndex.put(okey, objValue);
                }
            }
            value.add(this.rows.get(i));
            if (withObjIndex && objValue != null) {
                objValue.add(this.objRowOf(this.rows.get(i)));
            }
        }
        indexs.put(cname, index);
        if (withObjIndex) {
            objIndexs.put(cname, objIndex);
        }
        this.indexKeys.put(cname, keys);
    }

    /**
     * The ampersand is escaped first so the escapes added below are not escaped again. CRLF is
     * handled before a lone LF or CR, so it becomes one &rn;; for example, "a\tb&" becomes
     * "a&t;b&amp;".
     */
    private static String encode(String str) {
        str = str.replaceAll("&", "&amp;");
        str = str.replaceAll("\r\n", "&rn;");
        str = str.replaceAll("\n", "&n;");
        str = str.replaceAll("\r", "&r;");
        str = str.replaceAll("\t", "&t;");
        return str;
    }

    private static String decode(String str) {
        // Undoes encode. Each escape is an ampersand followed by its own letters, so none of the
        // tab or line-break patterns matches inside another.
        str = str.replaceAll("&t;", "\t");
        str = str.replaceAll("&r;", "\r");
        str = str.replaceAll("&n;", "\n");
        str = str.replaceAll("&rn;", "\r\n");
        // "&amp;" is decoded last, so "&amp;t;" becomes the literal "&t;" and not a tab.
        str = str.replaceAll("&amp;", "&");
        return str;
    }
}
