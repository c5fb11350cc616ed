/*
 * Tests of ConfTable. A tab-separated table with a header row and a column-to-class map is read as
 * typed rows and searched through string and object indexes. Rows are then added, edited and
 * removed, and the indexes must stay current. Finally the table is rebuilt from its own source.
 */
package com.brimetra.io.file;

import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class ConfTableTest {

    private static ConfTable table() {
        HashMap<String, Class> types = new HashMap<>();
        types.put("id", Integer.class);
        types.put("on", Boolean.class);
        types.put("scores", int[].class);
        // Rows end in both "\r\n" and "\n", and the third row leaves out scores, which must read
        // as an empty int array. "1|2,3" gives {1,2,3} and "4||6" gives {4,0,6}, so '|' and ','
        // both separate values and an empty value reads as 0.
        return new ConfTable("id\tname\ton\tscores\r\n1\tann\t1\t1|2,3\n2\tbob\t0\t4||6\r\n3\tbob\t1\n", types);
    }

    private static HashMap<String, String> row(String id, String name) {
        HashMap<String, String> row = new HashMap<>();
        row.put("id", id);
        row.put("name", name);
        row.put("on", "1");
        row.put("scores", "");
        return row;
    }

    @Test
    void typedRowsAndLookups() throws Exception {
        ConfTable table = table();
        HashMap<String, Object> first = table.getObjRow(0);
        assertEquals(1, first.get("id"));
        assertEquals(true, first.get("on"));
        assertArrayEquals(new int[] {1, 2, 3}, (int[]) first.get("scores"));
        assertArrayEquals(new int[] {4, 0, 6}, (int[]) table.getObjRow(1).get("scores"));
        assertArrayEquals(new int[0], (int[]) table.getObjRow(2).get("scores"));
        // A Long key 2L still finds the row with Integer id 2, whose "0" in the on column reads as
        // false.
        assertEquals(false, table.getObjValueByIndex("id", 2L, "on"));

        assertEquals("2", table.getValueByIndex("name", "bob", "id"));
        assertEquals(2, table.getRowsByIndex("name", "bob").size());
        assertEquals(List.of("ann", "bob"), table.getKeysByIndex("name"));
        assertNull(table.getRowByIndex("name", "none"));
        // "nn" matches only "ann", so search matches part of a value, not only the whole value.
        assertEquals(1, table.search(new HashMap<>(Map.of("name", "nn"))).getRowCount());
    }

    @Test
    void changesKeepIndexesCurrent() throws Exception {
        ConfTable table = table();
        assertEquals("ann", table.getObjValueByIndex("id", 1, "name"));
        assertEquals("1", table.getValueByIndex("name", "ann", "id"));

        table.addRow(row("4", "cid"));
        assertEquals("cid", table.getObjValueByIndex("id", 4, "name"));
        table.setValue(0, "name", "amy");
        assertEquals("amy", table.getObjValueByIndex("id", 1, "name"));
        // After the rename, the name index must drop "ann" as well as add "amy".
        assertNull(table.getRowByIndex("name", "ann"));
        assertEquals("1", table.getValueByIndex("name", "amy", "id"));
        table.setValue(0, "id", "9");
        assertNull(table.getObjRowByIndex("id", 1));
        assertEquals(9, table.getObjRow(0).get("id"));
        // Removing row 1 (id 2) leaves the bob with id 3 as the only bob, and that row moves to
        // index 1.
        table.removeRow(1);
        assertEquals("3", table.getValueByIndex("name", "bob", "id"));
        assertNull(table.getObjRowByIndex("id", 2));
        assertEquals(3, table.getObjRow(1).get("id"));

        // "" and "0" are both false: one object bucket, which keeps its rows as they change
        table.setValue(1, "on", "0");
        table.setValue(2, "on", "");
        // The column is typed Boolean, so "" and "0" land in the same false bucket.
        assertEquals(2, table.getObjRowsByIndex("on", false).size());
        table.setValue(2, "on", "1");
        // Once row 2 is set back to "1", only the row with id 3 is left under false.
        assertEquals(3, table.getObjValueByIndex("on", false, "id"));

        // The copy is rebuilt from getSource, which shows the rename, the added row and the
        // removal all reached the text.
        ConfTable copy = new ConfTable(table.getSource());
        assertEquals(3, copy.getRowCount());
        assertEquals("amy", copy.getValue(0, "name"));
        assertEquals("cid", copy.getValue(2, "name"));
    }

    @Test
    void rowWithoutAColumnIsRefused() {
        ConfTable table = table();
        HashMap<String, String> row = row("5", "dan");
        row.remove("on");
        // The failed add must leave the count at 3, so no half-added row stays behind.
        assertThrows(IOException.class, () -> table.addRow(row));
        assertEquals(3, table.getRowCount());
    }
}
