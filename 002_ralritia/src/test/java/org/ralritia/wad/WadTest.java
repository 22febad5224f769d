/*
 * Tests Wad against archives built byte by byte in the game's layout by writeWad. The first test
 * checks single-entry extraction into the WAD's own tmp folder. The second checks full extraction
 * of a WAD cut short, and the third checks the text written by dumpWadInfo. That last test points
 * user.home at the temporary folder while it runs and restores it in a finally block.
 */
package org.ralritia.wad;

import java.io.ByteArrayOutputStream;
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
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class WadTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Writes a WAD in the game's layout, with the names as given. */
    private static void writeWad(File wadfile, String[] names, byte[][] data) throws IOException {
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        // The archive starts with the magic bytes, then the entry count as a little-endian int.
        header.write("WWAD".getBytes());
        header.write(le(names.length));
        // Every name is written twice, each ending in a NUL byte: first as given, then with a
        // Windows path in front, e.g. "Lego.cfg" then "C:\Game\Lego.cfg".
        for (int pass = 0; pass < 2; pass++) {
            for (String name : names) {
                header.write(((pass == 0 ? "" : "C:\\Game\\") + name).getBytes());
                header.write(0);
            }
        }
        // The data starts after the header and one 16-byte record per entry. For a.txt and b.txt
        // that is 4+4 + (6+6) + (14+14) = 48 header bytes plus 32, so offset 80.
        int offset = header.size() + 16 * names.length;
        for (byte[] entry : data) {
            // Each record is four little-endian ints: the constant 1, the length twice, and the
            // running offset.
            header.write(le(1));
            header.write(le(entry.length));
            header.write(le(entry.length));
            header.write(le(offset));
            offset += entry.length;
        }
        for (byte[] entry : data) {
            header.write(entry);
        }
        Files.write(wadfile.toPath(), header.toByteArray());
    }

    private static byte[] le(int i) {
        // Lowest byte first, e.g. 300 becomes {44, 1, 0, 0}.
        return new byte[]{(byte) i, (byte) (i >> 8), (byte) (i >> 16), (byte) (i >> 24)};
    }

    @Test
    public void singleFileExtractionFindsABackslashNamedEntryInsideTheTmpFolder() throws IOException {
        File wadfile = new File(tmp.getRoot(), "Game.wad");
        byte[] pic = "BM picture bytes".getBytes();
        // The entries are stored with backslashes but looked up with forward slashes. "Menu\Menu"
        // is a file named the same as its folder.
        writeWad(wadfile, new String[]{"Lego.cfg", "Interface\\Menus\\pic.bmp", "Menu\\Menu"},
                new byte[][]{"Lego* {}".getBytes(), pic, "named like its folder".getBytes()});
        Wad wad = new Wad(wadfile);
        // Known before the first extraction, made by it.
        File tmpfolder = wad.getTmpfolder();
        // The tmp folder's path is fixed before any extraction, but the folder does not exist yet.
        assertFalse(tmpfolder.exists());

        wad.extractFileFromWad("Interface/Menus/pic.bmp");
        File extracted = new File(tmpfolder, "Interface" + File.separator + "Menus" + File.separator + "pic.bmp");
        assertTrue(extracted.isFile());
        assertArrayEquals(pic, Files.readAllBytes(extracted.toPath()));
        wad.extractFileFromWad("Menu/Menu");
        assertArrayEquals("named like its folder".getBytes(),
                Files.readAllBytes(new File(tmpfolder, "Menu" + File.separator + "Menu").toPath()));
        // A name that is not in the WAD gives no file.
        wad.extractFileFromWad("missing.txt");
        assertFalse(new File(tmpfolder, "missing.txt").exists());
        wad.runShutdownHook();
    }

    /**
     * The timeout turns a hang on the short file into a failure.
     */
    @Test(timeout = 20000)
    public void extractingACutShortWadWritesWhatItHolds() throws IOException {
        File wadfile = new File(tmp.getRoot(), "Cut.wad");
        writeWad(wadfile, new String[]{"a.txt", "b.txt"}, new byte[][]{"first".getBytes(), "second entry".getBytes()});
        byte[] whole = Files.readAllBytes(wadfile.toPath());
        // Dropping the last 6 bytes leaves 6 of the 12 bytes of "second entry", so b.txt is
        // expected to hold "second".
        Files.write(wadfile.toPath(), Arrays.copyOf(whole, whole.length - 6));

        // Extracting into the root makes a folder named after the WAD without its extension,
        // "Cut".
        new Wad(wadfile).extract(tmp.getRoot());
        assertArrayEquals("first".getBytes(), Files.readAllBytes(new File(tmp.getRoot(), "Cut" + File.separator + "a.txt").toPath()));
        assertArrayEquals("second".getBytes(), Files.readAllBytes(new File(tmp.getRoot(), "Cut" + File.separator + "b.txt").toPath()));
    }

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
            // dumpWadInfo writes waddump.txt under user.home, so user.home is pointed at the
            // temporary folder here.
            System.setProperty("user.home", tmp.getRoot().getPath());
            new Wad(wadfile).dumpWadInfo();
        } finally {
            System.setProperty("user.home", home);
        }

        List<String> lines = Files.readAllLines(new File(tmp.getRoot(), "waddump.txt").toPath());
        // Two entries at four lines each (File, Size, Offset, separator) give 8 lines.
        assertEquals(8, lines.size());
        byte[] wadbytes = Files.readAllBytes(wadfile.toPath());
        // The nested entry's name is expected with the platform's separator.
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
