/*
 * Tests of ZipOp. Byte arrays must compress and decompress, and truncated data must fail within a
 * time limit. Files and folders are zipped with or without their root, several paths go under
 * their common parent, and ".cmp" output reads back with unzipFile. Write failures must reach the
 * caller, and archive entries that resolve outside the target are skipped.
 */
package com.brimetra.io.file;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.zip.DataFormatException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.jupiter.api.Assertions.*;

class ZipOpTest {

    private static String[] sorted(String[] names) {
        Arrays.sort(names);
        return names;
    }

    private static File tree(File dir, String name) throws IOException {
        File root = new File(dir, name);
        FileOp.saveStringToFile(new File(root, "a.txt").getPath(), name + " a");
        FileOp.saveStringToFile(new File(root, "sub/b.txt").getPath(), name + " b");
        return root;
    }

    @Test
    void bytesRoundTrip() throws Exception {
        byte[] data = new byte[5000];
        Arrays.fill(data, (byte) 7);
        byte[] packed = ZipOp.compressBytes(data);
        // 5000 equal bytes must pack smaller. Half of the packed data must make decompressBytes
        // throw DataFormatException within five seconds, so cut input fails instead of looping.
        assertTrue(packed.length < data.length);
        assertArrayEquals(data, ZipOp.decompressBytes(packed));
        byte[] cut = Arrays.copyOf(packed, packed.length / 2);
        assertTimeoutPreemptively(Duration.ofSeconds(5),
                () -> assertThrows(DataFormatException.class, () -> ZipOp.decompressBytes(cut)));
    }

    @Test
    void folderZipsWithAndWithoutItsRoot(@TempDir File dir) throws IOException {
        File src = tree(dir, "src");
        // Without the root flag, names are relative to the folder, "a.txt" and "sub/b.txt". With
        // true, as below, they start with "src/".
        ZipOp.zipFile(src.getPath(), new File(dir, "plain.zip").getPath());
        File out = new File(dir, "out");
        assertArrayEquals(new String[] {"a.txt", "sub/b.txt"},
                sorted(ZipOp.unzipFile(new File(dir, "plain.zip").getPath(), out.getPath())));
        assertEquals("src b", FileOp.getStringFromFile(new File(out, "sub/b.txt").getPath()));

        ZipOp.zipFile(src.getPath(), new File(dir, "root.zip").getPath(), true);
        assertArrayEquals(new String[] {"src/a.txt", "src/sub/b.txt"},
                sorted(ZipOp.unzipFile(new File(dir, "root.zip").getPath(), out.getPath())));

        // cmpFile output is read by unzipFile and gives the same names as the plain zip.
        ZipOp.cmpFile(src.getPath(), new File(dir, "packed.cmp").getPath());
        assertArrayEquals(new String[] {"a.txt", "sub/b.txt"},
                sorted(ZipOp.unzipFile(new File(dir, "packed.cmp").getPath(), new File(dir, "cmp").getPath())));

        // one file, and a relative path with no parent part
        ZipOp.zipFile(new File(src, "a.txt").getPath(), new File(dir, "one.zip").getPath());
        assertArrayEquals(new String[] {"a.txt"}, ZipOp.unzipFile(new File(dir, "one.zip").getPath(), out.getPath()));
        // "pom.xml" is a relative name with no parent part and is expected to exist in the working
        // folder.
        ZipOp.zipFile("pom.xml", new File(dir, "pom.zip").getPath(), true);
        assertArrayEquals(new String[] {"pom.xml"}, ZipOp.unzipFile(new File(dir, "pom.zip").getPath(), out.getPath()));
    }

    @Test
    void failuresReachTheCaller(@TempDir File dir) throws IOException {
        File src = tree(dir, "src");
        // The target is an existing folder, so writing the archive fails and that IOException must
        // be thrown, both for one path and for several.
        assertThrows(IOException.class, () -> ZipOp.zipFile(src.getPath(), dir.getPath()));
        assertThrows(IOException.class, () -> ZipOp.zipFile(new String[] {src.getPath(), dir.getPath()}, src.getPath()));
        // The stream fails only on its first write, so the error must be passed on even though
        // later writes would succeed.
        assertThrows(IOException.class, () -> ZipOp.zipFileToOutputStream(src.getPath(), failsOnce()));
        assertThrows(IOException.class, () -> ZipOp.zipFileToOutputStream(new String[] {src.getPath(), dir.getPath()}, failsOnce()));
    }

    private static OutputStream failsOnce() {
        return new OutputStream() {
            private boolean failed;

            @Override
            public void write(int b) throws IOException {
                if (!failed) {
                    failed = true;
                    throw new IOException("disk full");
                }
            }
        };
    }

    @Test
    void severalPathsZipUnderTheirCommonParent(@TempDir File dir) throws IOException {
        File one = tree(dir, "one");
        File two = tree(dir, "two");
        String zip = new File(dir, "both.zip").getPath();
        // Paths from the two trees are stored under their common parent dir, so names start with
        // "one/" and "two/". one/a.txt and one/sub together give the same entries as zipping all
        // of one.
        ZipOp.zipFile(new String[] {new File(one, "a.txt").getPath(), two.getPath(), new File(one, "sub").getPath()}, zip);
        File out = new File(dir, "out");
        assertArrayEquals(new String[] {"one/a.txt", "one/sub/b.txt", "two/a.txt", "two/sub/b.txt"},
                sorted(ZipOp.unzipFile(zip, out.getPath())));
        assertEquals("two a", FileOp.getStringFromFile(new File(out, "two/a.txt").getPath()));

        // With the root flag the names are the same, since both paths are folders directly under
        // the common parent.
        ZipOp.zipFile(new String[] {one.getPath(), two.getPath()}, zip, true);
        assertArrayEquals(new String[] {"one/a.txt", "one/sub/b.txt", "two/a.txt", "two/sub/b.txt"},
                sorted(ZipOp.unzipFile(zip, new File(dir, "rooted").getPath())));
    }

    @Test
    void entriesOutsideTheTargetAreSkipped(@TempDir File dir) throws IOException {
        File zip = new File(dir, "evil.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // "../x.txt" resolves outside the target. unzipFile must skip it, return only "ok.txt"
            // and leave no x.txt beside the out folder.
            out.putNextEntry(new ZipEntry("../x.txt"));
            out.write(1);
            out.putNextEntry(new ZipEntry("ok.txt"));
            out.write(2);
        }
        assertArrayEquals(new String[] {"ok.txt"}, ZipOp.unzipFile(zip.getPath(), new File(dir, "out").getPath()));
        assertFalse(new File(dir, "x.txt").exists());
    }
}
