/*
 * Tests two of the installer's static file helpers inside a JUnit temporary folder that is cleared
 * after each test. The first test builds a two-level tree, copies it with copyFolder, compares the
 * bytes, then deletes the copy with deleteFolder and checks that the source is still there. The
 * second test extracts the bundled WadTool.jar resource to disk, opens it as a jar, and checks
 * that it holds the Preloader class and names that class as its Main-Class.
 */
package org.ralritia.lrr.altinstaller;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.jar.JarFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class LRRAlternateInstallerTest
{

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void copyFolderCopiesANestedTreeAndDeleteFolderRemovesIt() throws IOException
    {
        File in = tmp.newFolder("Data");
        File deep = new File(in, "Sounds" + File.separator + "Voice");
        deep.mkdirs();
        Files.write(new File(in, "top.txt").toPath(), "top".getBytes());
        Files.write(new File(deep, "hello.wav").toPath(), "voice".getBytes());
        // The "copy" parent is never created here, so the test passes only if copyFolder makes the
        // missing folders on the way to Data.
        File out = new File(tmp.getRoot(), "copy" + File.separator + "Data");

        LRRAlternateInstaller.copyFolder(in.getPath(), out.getPath());
        assertArrayEquals("top".getBytes(), Files.readAllBytes(new File(out, "top.txt").toPath()));
        assertArrayEquals("voice".getBytes(), Files.readAllBytes(
                new File(out, "Sounds" + File.separator + "Voice" + File.separator + "hello.wav").toPath()));

        LRRAlternateInstaller.deleteFolder(out.getPath());
        assertFalse(out.exists());
        // Deleting the copy must leave the source tree as it was.
        assertTrue(new File(deep, "hello.wav").isFile());
    }

    @Test
    public void extractResourceGivesTheWadToolsRunnableJar() throws IOException
    {
        File dest = new File(tmp.getRoot(), "WadTool.jar");
        LRRAlternateInstaller.extractResource("WadTool.jar", dest.getPath());
        // Try-with-resources closes the jar, so the temporary folder can remove the file
        // afterwards.
        try (JarFile jar = new JarFile(dest))
        {
            assertNotNull(jar.getEntry("org/ralritia/wadtool/Preloader.class"));
            assertTrue(jar.getManifest().getMainAttributes().getValue("Main-Class").equals("org.ralritia.wadtool.Preloader"));
        }
    }
}
