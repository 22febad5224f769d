/*
 * Passes a file to PreviewPaneler.setPanelPreview on a new split pane and waits for a JScrollPane
 * to appear as the right component, then returns the view inside it. The tests check that a BMP
 * with no file extension is shown as a JLabel with an icon. They also check that a text file
 * inside a folder named "100%" is shown as a JTextArea with its contents.
 */
package org.ralritia.wadtool;

import java.awt.Component;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class PreviewPanelerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Previews the file and waits for the view that the preview puts into the pane. */
    private static Component preview(File file) throws Exception {
        JSplitPane pane = new JSplitPane();
        PreviewPaneler.setPanelPreview(pane, file, new JPanel());
        long deadline = System.currentTimeMillis() + 10000;
        // Polls for up to 10 seconds, because the view is put into the pane later rather than
        // during the call.
        while (!(pane.getRightComponent() instanceof JScrollPane) && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertTrue(pane.getRightComponent() instanceof JScrollPane);
        return ((JScrollPane) pane.getRightComponent()).getViewport().getView();
    }

    @Test
    public void aBmpWithNoExtensionIsShownAsAPicture() throws Exception {
        File splash = new File(tmp.getRoot(), "Splash");
        // A blank 20×10 image saved as BMP under a name with no extension.
        ImageIO.write(new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB), "bmp", splash);
        assertNotNull(((JLabel) preview(splash)).getIcon());
    }

    @Test
    public void aTextFileUnderAPercentSignInItsPathIsShownAsText() throws Exception {
        File text = new File(tmp.newFolder("100%"), "Readme.txt");
        Files.write(text.toPath(), "hello".getBytes());
        // The text area holds the file's contents followed by a newline.
        assertEquals("hello\n", ((JTextArea) preview(text)).getText());
    }
}
