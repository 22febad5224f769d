package org.ralritia.wadtool;

import java.awt.Component;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class PreviewPanelerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void aBmpWithNoExtensionIsShownAsAPicture() throws Exception {
        File splash = new File(tmp.getRoot(), "Splash");
        ImageIO.write(new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB), "bmp", splash);
        JSplitPane pane = new JSplitPane();
        PreviewPaneler.setPanelPreview(pane, splash, new JPanel());

        long deadline = System.currentTimeMillis() + 10000;
        while (!(pane.getRightComponent() instanceof JScrollPane) && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertTrue(pane.getRightComponent() instanceof JScrollPane);
        Component view = ((JScrollPane) pane.getRightComponent()).getViewport().getView();
        assertNotNull(((JLabel) view).getIcon());
    }
}
