/*
 * Tests FileOp's file helpers in one pass. Saving creates missing parent folders, and a missing
 * file reads as "". Plain and ".cmp" copies must be exact, while a ".SMC" copy keeps the length
 * and may differ in at most one byte from index 3 on. A missing source makes both copy methods
 * throw, and deleteFile removes a whole folder tree.
 */
package com.brimetra.io.file;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import static org.junit.jupiter.api.Assertions.*;

class FileOpTest {

    @Test
    void savesCopiesAndDeletes(@TempDir File dir) throws IOException {
        // Neither "new" nor "sub" exists yet, so the save below must create both folders.
        File folder = new File(dir, "new/sub");
        File text = new File(folder, "a.txt");
        FileOp.saveStringToFile(text.getPath(), "héllo\nworld, a longer text of some bytes");
        assertEquals("héllo\nworld, a longer text of some bytes", FileOp.getStringFromFile(text.getPath()));
        assertEquals("", FileOp.getStringFromFile(new File(dir, "none").getPath()));
        byte[] source = Files.readAllBytes(text.toPath());

        File copy = new File(dir, "b.txt");
        FileOp.copyFile(text, copy);
        assertArrayEquals(source, Files.readAllBytes(copy.toPath()));
        File cmp = new File(dir, "c.cmp");
        FileOp.copyFileS(text, cmp);
        assertArrayEquals(source, Files.readAllBytes(cmp.toPath()));

        File smc = new File(dir, "d.SMC");
        FileOp.copyFileS(text, smc);
        byte[] scrambled = Files.readAllBytes(smc.toPath());
        assertEquals(source.length, scrambled.length);
        int changed = 0;
        // Bytes from index 3 on are compared, and the first three are left out of the count.
        for (int i = 3; i < source.length; i++) {
            if (source[i] != scrambled[i]) {
                changed++;
            }
        }
        assertTrue(changed <= 1);

        File plain = new File(dir, "plain");
        FileOp.copyFileS(text, plain);
        assertArrayEquals(source, Files.readAllBytes(plain.toPath()));
        assertThrows(IOException.class, () -> FileOp.copyFile(new File(dir, "none"), copy));
        assertThrows(IOException.class, () -> FileOp.copyFileS(new File(dir, "none"), cmp));
        // A bare file name in the working folder has no parent part, a case the nested path above
        // does not cover. The finally block removes it even if an assertion fails.
        File here = new File("FileOpTest.tmp");
        try {
            FileOp.saveStringToFile(here.getPath(), "here");
            assertEquals("here", FileOp.getStringFromFile(here.getPath()));
        } finally {
            here.delete();
        }

        // Deleting "new" must also remove "sub" and the file inside it.
        FileOp.deleteFile(new File(dir, "new"));
        assertFalse(new File(dir, "new").exists());
    }
}
