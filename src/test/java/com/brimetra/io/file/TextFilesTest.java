/*
 * Tests of the text file formats: INI labels, style sheet properties, a tab-separated text table
 * and a user file of passwords and privileges. Each test writes a file or string, reads it back,
 * and checks that the values survive, including edge cases such as comments, trailing spaces,
 * special characters in cells, empty rows and salted hashes.
 */
package com.brimetra.io.file;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.brimetra.io.util.StringOp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.*;

class TextFilesTest {

    @Test
    void iniKeepsLabelledPairs(@TempDir File dir) throws Exception {
        String path = new File(dir, "a.ini").getPath();
        // Pairs before the first label and lines starting with '#' or ';' are dropped. Keys and
        // values are trimmed, and only the first '=' splits, so " a = b=c " gives a and "b=c". "[
        // main ]" adds to the same main label, and the blank line is skipped.
        FileOp.saveStringToFile(path, "lost=1\n# note=1\n[main]\n; other=2\n a = b=c \n\n[extra]\nx=1\n[ main ]\nd=e\n");
        INIConfig ini = INIConfig.loadINI(path);
        assertEquals(Map.of("a", "b=c", "d", "e"), ini.getLabel("main"));
        assertEquals("1", ini.getValue("extra", "x"));
        assertNull(ini.getValue("extra", "lost"));
        assertNull(ini.getValue("none", "x"));
    }

    @Test
    void styleSheetKeepsEveryProperty() {
        StyleSheet sheet = new StyleSheet();
        sheet.parseCSS("p.note { color:red; width:10px }\ndiv{margin:0;padding:1px;font-size:2em}");
        // The selector "p.note" is looked up as "pnote". The last width value, ended by the brace
        // rather than ';', keeps its trailing space as "10px ".
        assertEquals("red", sheet.getAttribute("pnote", "color"));
        assertEquals("10px ", sheet.getAttribute("pnote", "width"));
        assertEquals("1px", sheet.getAttribute("div", "padding"));
        assertEquals("2em", sheet.getAttribute("div", "font-size"));
        sheet.removeAttribute("pnote", "color");
        sheet.setAttribute("div", "margin", "2");
        // The generated CSS is parsed into a new sheet, so the removal, the new margin and the
        // trailing space in "10px " must all survive the round trip.
        String css = sheet.createCSS();
        StyleSheet again = new StyleSheet();
        again.parseCSS(css);
        assertNull(again.getAttribute("pnote", "color"));
        assertEquals("10px ", again.getAttribute("pnote", "width"));
        assertEquals("2", again.getAttribute("div", "margin"));
    }

    @Test
    void textTableKeepsSpecialCells(@TempDir File dir) throws Exception {
        String path = new File(dir, "t.txt").getPath();
        TextTable table = TextTable.createEmptyTextTable();
        // Cells with a tab, a CRLF and text that already looks like "&t;" and "&amp;" must load
        // back unchanged, so saving has to escape them without clashing with existing entity-like
        // text.
        table.addRow(new String[] {"a\tb", "one\r\ntwo", "x&t;y&amp;"});
        // Rows of a single empty cell, including the last row, must load back as one empty cell,
        // not be dropped.
        table.addRow(new String[] {""});
        table.addRow(new String[] {"c", "", ""});
        table.addRow(new String[] {""});
        table.save(path);
        TextTable loaded = TextTable.loadTextTable(path, "utf-8");
        assertEquals(4, loaded.getRowCount());
        assertEquals(List.of("a\tb", "one\r\ntwo", "x&t;y&amp;"), loaded.getRow(0));
        assertEquals(List.of(""), loaded.getRow(1));
        assertEquals(List.of("c", "", ""), loaded.getRow(2));
        assertEquals(List.of(""), loaded.getRow(3));
    }

    @Test
    void userPasswordsAndPrivilegesSurviveSaving(@TempDir File dir) throws Exception {
        UserProp users = new UserProp();
        // Privilege 12 is set on a user created with a one-byte privilege array and privilege 0 is
        // cleared. After loading, 12 holds, 0 is off and the never-set 20 reads false.
        users.addUser("ann", "secret", new byte[] {1});
        users.setPriv("ann", 12, true);
        users.setPriv("ann", 0, false);
        String path = new File(dir, "users").getPath();
        users.saveProp(path);

        UserProp loaded = UserProp.loadProp(path);
        assertTrue(loaded.checkPasswd("ann", "secret"));
        // The password check is case-sensitive, and an unknown user fails instead of throwing.
        assertFalse(loaded.checkPasswd("ann", "Secret"));
        assertFalse(loaded.checkPasswd("bob", "secret"));
        assertTrue(loaded.hasPriv("ann", 12));
        assertFalse(loaded.hasPriv("ann", 0));
        assertFalse(loaded.hasPriv("ann", 20));

        // salted: one password gives two hashes; a file with an MD5 hash still checks
        users.addUser("bob", "secret", new byte[0]);
        users.setPriv("bob", 3, true);
        assertTrue(users.hasPriv("bob", 3));
        users.saveProp(path);
        Properties saved = new Properties();
        try (FileInputStream in = new FileInputStream(path)) {
            saved.load(in);
        }
        // ann and bob share the password "secret" yet their first comma-separated fields differ,
        // so the stored hash is salted.
        assertNotEquals(saved.getProperty("ann").split(",")[0], saved.getProperty("bob").split(",")[0]);
        // An entry of a plain MD5 hex of "pw" followed by ",01" must still pass checkPasswd after
        // loading.
        saved.setProperty("old", StringOp.encodeMD5("pw") + ",01");
        try (FileOutputStream out = new FileOutputStream(path)) {
            saved.store(out, "");
        }
        assertTrue(UserProp.loadProp(path).checkPasswd("old", "pw"));
    }
}
