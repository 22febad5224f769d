/*
 * Drives the GUI's own Swing handlers from the test thread. Each test builds the window on the
 * event thread, clicks its static menu items or buttons, and then polls for the dialog or file
 * that results. closeDialog finds any showing JDialog, reads its JOptionPane message and disposes
 * it. The @After method restores user.home and disposes the window, so every test must assign gui.
 * The tests cover the message shown when no WAD is loaded, the failure messages from the external
 * tool run through Preloader.main, and backups that copy a WAD only when its contents changed.
 */
package org.ralritia.wadtool;

import java.awt.EventQueue;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/**
 * The window's own handlers; these need a display.
 */
public class GUITest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Read when the instance is built, before any test changes it; JUnit builds a new instance for
     * each test.
     */
    private final String home = System.getProperty("user.home");
    private GUI gui;

    @After
    public void close() throws Exception {
        System.setProperty("user.home", home);
        // The window is disposed on the event thread, where Swing expects it.
        EventQueue.invokeAndWait(() -> gui.dispose());
    }

    /** Waits until the backup copy, made on its own thread, holds the WAD's bytes. */
    private static void awaitCopy(File copy, byte[] bytes) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        // The bytes are checked as well as the file's existence, because the copy can exist before
        // it is fully written.
        while (!(copy.isFile() && Arrays.equals(bytes, Files.readAllBytes(copy.toPath())))
                && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        // After 10 seconds this gives a byte comparison failure, or an IOException if the file
        // never appeared.
        assertArrayEquals(bytes, Files.readAllBytes(copy.toPath()));
    }

    /** Waits for a message dialog, closes it and returns its message. */
    private static Object closeDialog() throws Exception {
        long deadline = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < deadline) {
            for (Window window : Window.getWindows()) {
                if (window instanceof JDialog && window.isShowing()) {
                    // Relies on the dialog's first content component being the JOptionPane, as
                    // JOptionPane's dialogs are built.
                    Object message = ((JOptionPane) ((JDialog) window).getContentPane().getComponent(0)).getMessage();
                    EventQueue.invokeAndWait(window::dispose);
                    return message;
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no dialog");
    }

    @Test
    public void dumpWadInfoWithNoWadLoadedSaysSo() throws Exception {
        EventQueue.invokeAndWait(() -> gui = new GUI());
        // invokeLater is used because the click opens a modal dialog, which would block
        // invokeAndWait until it closed; closeDialog closes it from this thread.
        EventQueue.invokeLater(() -> GUI.jMenuItem1.doClick());
        assertEquals("Wad not loaded D:", closeDialog());
    }

    @Test
    public void theExternalToolsFailuresAreReportedAsFailures() throws Exception {
        EventQueue.invokeAndWait(() -> gui = new GUI());
        File bad = new File(tmp.getRoot(), "bad.WAD");
        // A file with the magic bytes and nothing valid after them.
        Files.write(bad.toPath(), "WWAD and no more".getBytes());
        Preloader.main(new String[]{"-eo", bad.getPath()});
        assertEquals("Extraction failed.", closeDialog());

        // The tool can't write its WAD where a folder of that name stands.
        File folder = tmp.newFolder("maps");
        tmp.newFolder("maps.WAD");
        Preloader.main(new String[]{"-co", folder.getPath()});
        assertEquals("Compilation failed.", closeDialog());
    }

    @Test
    public void backupWadCopiesOnlyWhenTheWadChanged() throws Exception {
        File wad = new File(tmp.newFolder("game"), "X.WAD");
        Files.write(wad.toPath(), "WWAD first".getBytes());
        System.setProperty("user.home", tmp.getRoot().getPath());
        EventQueue.invokeAndWait(() -> gui = new GUI());
        // Private field set by reflection, so a WAD counts as loaded without going through the
        // window.
        Field loaded = GUI.class.getDeclaredField("wad_toExtract");
        loaded.setAccessible(true);
        loaded.set(gui, wad);
        File backups = new File(tmp.getRoot(), "WadBackups");

        EventQueue.invokeAndWait(() -> GUI.backupWadsButton.doClick());
        // The first backup goes into WadBackups/X.WAD/X.WAD.
        awaitCopy(new File(backups, "X.WAD" + File.separator + "X.WAD"), "WWAD first".getBytes());
        EventQueue.invokeAndWait(() -> GUI.backupWadsButton.doClick());
        // The WAD is unchanged, so a second click adds no folder.
        assertEquals(1, backups.list().length);

        Files.write(wad.toPath(), "WWAD second".getBytes());
        EventQueue.invokeAndWait(() -> GUI.backupWadsButton.doClick());
        // Changed contents go into the next numbered folder, X.WAD1, then X.WAD2.
        awaitCopy(new File(backups, "X.WAD1" + File.separator + "X.WAD"), "WWAD second".getBytes());
        Files.write(wad.toPath(), "WWAD third".getBytes());
        EventQueue.invokeAndWait(() -> GUI.backupWadsButton.doClick());
        awaitCopy(new File(backups, "X.WAD2" + File.separator + "X.WAD"), "WWAD third".getBytes());
        EventQueue.invokeAndWait(() -> GUI.backupWadsButton.doClick());
        String[] folders = backups.list();
        // File.list gives no set order, so the names are sorted before comparing.
        Arrays.sort(folders);
        assertArrayEquals(new String[]{"X.WAD", "X.WAD1", "X.WAD2"}, folders);
    }
}
