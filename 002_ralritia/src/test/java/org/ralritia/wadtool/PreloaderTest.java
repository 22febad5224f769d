/*
 * Runs the command line the way its users do, through Preloader.main. -cn and -en compile and
 * extract in process. -co and -eo go through the external tool, whose worker threads named "ogun_"
 * are joined before the results are checked. makeFolder builds a tree with an accented file name
 * and a nested 70000-byte file. assertSameTree compares the sorted lists of relative paths and
 * then the bytes of each file. Further tests cover answers read from stdin, a separate JVM started
 * from a path containing a space, a missing WAD, and the usage text.
 */
package org.ralritia.wadtool;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.ralritia.wad.Wad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The command line, run as its users run it: through Preloader.main with absolute paths.
 */
public class PreloaderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A folder "maps" with a text file, named with an accent, and a nested file larger than the copy buffers. */
    static File makeFolder(File parent) throws IOException {
        File folder = new File(parent, "maps");
        // The accented name checks that non-ASCII names survive a round trip.
        write(new File(folder, "caf\u00e9.txt"), "hello\n".getBytes());
        byte[] big = new byte[70000];
        // The fixed seed 7 gives the same bytes on every run.
        new Random(7).nextBytes(big);
        write(new File(folder, "sub" + File.separator + "deeper" + File.separator + "b.bin"), big);
        return folder;
    }

    static void write(File file, byte[] bytes) throws IOException {
        // Creates the parent folders so nested files can be written in one call.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
    }

    /** Fails unless both trees hold the same files with the same bytes. */
    static void assertSameTree(File expected, File actual) throws IOException {
        List<Path> files = listFiles(expected.toPath());
        // Comparing the sorted lists first catches missing or extra files before any bytes are
        // read.
        assertEquals(files, listFiles(actual.toPath()));
        for (Path file : files) {
            assertArrayEquals(file.toString(), Files.readAllBytes(expected.toPath().resolve(file)),
                    Files.readAllBytes(actual.toPath().resolve(file)));
        }
    }

    private static List<Path> listFiles(Path root) throws IOException {
        try (Stream<Path> walk = Files.walk(root)) {
            return walk.filter(Files::isRegularFile).map(root::relativize).sorted().collect(Collectors.toList());
        }
    }

    @Test
    public void compileThenExtractGivesTheSameBytesInTheNextFreeFolder() throws IOException {
        File folder = makeFolder(tmp.getRoot());
        Preloader.main(new String[]{"-cn", folder.getPath()});
        File wad = new File(tmp.getRoot(), "maps.WAD");
        assertTrue(Wad.checkWad(wad));
        Preloader.main(new String[]{"-en", wad.getPath()});
        // "maps" already exists, so extraction is expected in the next free name, "maps1".
        assertSameTree(folder, new File(tmp.getRoot(), "maps1"));
    }

    @Test
    public void compileOverAnExistingWadAsksYesToRenameAndNoToOverwrite() throws IOException {
        File folder = makeFolder(tmp.getRoot());
        File wad = new File(tmp.getRoot(), "maps.WAD");
        Preloader.main(new String[]{"-cn", folder.getPath()});
        byte[] first = Files.readAllBytes(wad.toPath());
        InputStream stdin = System.in;
        try {
            // Anything but y or n is asked again.
            System.setIn(new ByteArrayInputStream("x\ny\n".getBytes()));
            Preloader.main(new String[]{"-cn", folder.getPath()});
            assertArrayEquals(first, Files.readAllBytes(new File(tmp.getRoot(), "maps.WAD1").toPath()));
            assertArrayEquals(first, Files.readAllBytes(wad.toPath()));

            // Adding c.txt gives a third entry, next to café.txt and b.bin.
            write(new File(folder, "c.txt"), "new".getBytes());
            System.setIn(new ByteArrayInputStream("n\n".getBytes()));
            Preloader.main(new String[]{"-cn", folder.getPath()});
            // "n" overwrites maps.WAD in place, so it now holds 3 files and no maps.WAD2 appears.
            assertEquals(3, new Wad(wad).getNumFiles());
            assertFalse(new File(tmp.getRoot(), "maps.WAD2").exists());
        } finally {
            // stdin is restored so later tests do not read the leftover input.
            System.setIn(stdin);
        }
    }

    /** Waits for the external tool's worker threads that Wadtool started. */
    private static void joinWorkers() throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("ogun_")) {
                // Each worker gets at most 60 seconds.
                thread.join(60000);
            }
        }
    }

    @Test
    public void ogunCompileThenExtractGivesTheFilesBack() throws Exception {
        File folder = makeFolder(tmp.getRoot());
        Preloader.main(new String[]{"-co", folder.getPath()});
        joinWorkers();
        Preloader.main(new String[]{"-eo", new File(tmp.getRoot(), "maps.WAD").getPath()});
        joinWorkers();
        assertSameTree(folder, new File(tmp.getRoot(), "maps1"));
    }

    @Test
    public void ogunCompileRunsFromAFolderWithASpaceInItsPath() throws Exception {
        // The folder the compiled classes were loaded from.
        Path classes = new File(Preloader.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toPath();
        Path copy = tmp.newFolder("tool folder").toPath();
        try (Stream<Path> walk = Files.walk(classes)) {
            for (Path from : (Iterable<Path>) walk::iterator) {
                // Files.walk visits each folder before its contents, so folders are made before
                // files are copied into them. REPLACE_EXISTING covers the root, which newFolder
                // already made.
                Files.copy(from, copy.resolve(classes.relativize(from).toString()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        File folder = makeFolder(tmp.getRoot());
        // A separate headless JVM with its own tmpdir and a classpath that contains a space.
        Process java = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-Djava.awt.headless=true", "-Djava.io.tmpdir=" + tmp.newFolder("javatmp"), "-cp", copy.toString(),
                Preloader.class.getName(), "-co", folder.getPath()).inheritIO().start();
        assertTrue(java.waitFor(60, TimeUnit.SECONDS));
        assertTrue(Wad.checkWad(new File(tmp.getRoot(), "maps.WAD")));
    }

    @Test
    public void ogunExtractOfAMissingWadMakesNoFolder() {
        Preloader.main(new String[]{"-eo", new File(tmp.getRoot(), "nothere.WAD").getPath()});
        // Nothing at all may be left in the root, not even an empty folder.
        assertEquals(0, tmp.getRoot().list().length);
    }

    @Test
    public void anUnknownSwitchPrintsTheUsage() {
        PrintStream stdout = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            System.setOut(new PrintStream(out));
            // "-x" is not a known switch.
            Preloader.main(new String[]{"-x", tmp.getRoot().getPath()});
        } finally {
            System.setOut(stdout);
        }
        assertTrue(out.toString().contains("Usage:"));
        assertTrue(out.toString().contains("-cn <folder>"));
    }
}
