package org.ralritia.wad;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

public class WadTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void dumpWadInfoWritesEachEntrysNameSizeAndOffset() throws IOException {
        File folder = tmp.newFolder("maps");
        Files.write(new File(folder, "a.txt").toPath(), "hello".getBytes());
        new File(folder, "sub").mkdir();
        Files.write(new File(folder, "sub" + File.separator + "b.cfg").toPath(), "second entry".getBytes());
        File wadfile = new File(tmp.getRoot(), "maps.WAD");
        Wad.compile(folder, wadfile, true);

        String home = System.getProperty("user.home");
        try {
            System.setProperty("user.home", tmp.getRoot().getPath());
            new Wad(wadfile).dumpWadInfo();
        } finally {
            System.setProperty("user.home", home);
        }

        List<String> lines = Files.readAllLines(new File(tmp.getRoot(), "waddump.txt").toPath());
        assertEquals(8, lines.size());
        byte[] wadbytes = Files.readAllBytes(wadfile.toPath());
        String[][] expected = {{"a.txt", "hello"}, {"sub" + File.separator + "b.cfg", "second entry"}};
        for (int i = 0; i < expected.length; i++) {
            assertEquals("File: " + expected[i][0], lines.get(4 * i));
            assertEquals("Size: " + expected[i][1].length(), lines.get(4 * i + 1));
            // The offset is written in hex and points at the entry's bytes.
            int offset = Integer.parseInt(lines.get(4 * i + 2).substring("Offset: ".length()), 16);
            assertArrayEquals(expected[i][1].getBytes(),
                    Arrays.copyOfRange(wadbytes, offset, offset + expected[i][1].length()));
            assertEquals("-----------------------------", lines.get(4 * i + 3));
        }
    }
}
