/*
 * Shows a preview of a file in the right side of a split pane: images in a scrollable label, text
 * in a read-only text area, and anything else only if the user agrees to view it as text. The kind
 * of file comes from the content type that a URL connection reports for the file. When that type
 * is content/unknown, a header check can upgrade it to an image, and a fixed list of extensions
 * also counts as text. All the work runs later on the event thread while an "Opening..." label
 * holds the right side. Each path that shows a preview saves the divider location and sets it
 * again after the swap, so the split stays where it was.
 */
package org.ralritia.wadtool;

import java.awt.EventQueue;
import java.awt.Insets;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.activation.MimeType;
import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;

public class PreviewPaneler {
    private static int previewCount = 0;
    /**
     * Compared against the lowercased suffix from the last dot onward, so each entry must be
     * lowercase and include the leading dot.
     */
    static final List<String> textfileExtensions = Arrays.asList(".ini", ".txt", ".cfg", ".ae", ".x", ".lws", ".ol", ".nrm", ".nrn", ".ptl");
    
    /**
     * The preview runs later on the event thread, where Swing's components may be changed, so
     * previews run one at a time in the order they were asked for.
     */
    public static synchronized void setPanelPreview(final JSplitPane pane,final File inputfile,final  JPanel panel) {
        // invokeLater returns at once, so the lock only covers queuing the job, not the preview
        // itself.
        EventQueue.invokeLater(new Runnable(){

            @Override
            public void run() {
                System.out.println("Thread is running.");
                long currentTimeMillis = System.currentTimeMillis();
                // If reading fails in the image or text branch, this label stays in place, because
                // those catch blocks only log.
                pane.setRightComponent(new JLabel("Opening..."));
                // Suffix from the last dot, lowercased: "maps.tar.CFG" gives ".cfg". A name
                // without a dot gives null, which the text test checks before using it.
                String fileExtension = inputfile.getName().contains(".")?inputfile.getName().substring(inputfile.getName().lastIndexOf(".")).toLowerCase():null;
                // getMimeType wraps any failure in a RuntimeException, and nothing here catches
                // it.
                String[] mimetype = getMimeType(inputfile);
                // Only the main type is replaced by a guess; the subtype stays "unknown".
                if(mimetype[0].equals("content")&&mimetype[1].equals("unknown")){
                    String guessed = guessMimeType(inputfile);
                    if(guessed != null)
                        mimetype[0] = guessed;
                }
                if (mimetype[0].equals("image")) {
                    try {
                        int dividerLocation = pane.getDividerLocation();
                        JScrollPane js = new JScrollPane(new JLabel(new ImageIcon(ImageIO.read(inputfile))));
                        // Scrolls 14 pixels per wheel or arrow step.
                        js.getVerticalScrollBar().setUnitIncrement(14);
                        // The panel is emptied only once the new view exists; if the image read
                        // throws first, the panel is left as it was.
                        panel.removeAll();
                        pane.setRightComponent(js);
                        pane.setDividerLocation(dividerLocation);
                    } catch (Exception ex) {
                        Logger.getLogger(PreviewPaneler.class.getName()).log(Level.SEVERE, null, ex);
                    }
                } else if (mimetype[0].equals("text") || mimetype[1].equals("plain") || (fileExtension != null && textfileExtensions.contains(fileExtension))) {
                    try {
                        // The reader uses the platform's default charset, and each line is
                        // re-joined with "\n", so CRLF endings are shown as plain line breaks.
                        BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(inputfile)));
                        JTextArea jta = new JTextArea("");
                        JScrollPane jsp = new JScrollPane(jta);
                        String read = "";
                        while ((read = br.readLine()) != null) {
                            jta.append(read + "\n");
                        }
                        br.close();
                        jta.setEditable(false);
                        // Appending on the event thread leaves the caret at the end, so it is
                        // moved back to show the top of the file.
                        jta.setCaretPosition(0);
                        jta.setTabSize(4);
                        jta.setMargin(new Insets(4, 4, 4, 4));
                        int dividerLocation = pane.getDividerLocation();
                        panel.removeAll();
                        pane.setRightComponent(jsp);
                        pane.setDividerLocation(dividerLocation);
                    } catch (Exception ex) {
                        Logger.getLogger(PreviewPaneler.class.getName()).log(Level.SEVERE, null, ex);
                    }
                } else {
                    // The dialog is modal and centred on screen because it has a null parent.
                    // Closing it returns CLOSED_OPTION, which takes the same path as Cancel.
                    int showConfirmDialog = JOptionPane.showConfirmDialog(null, "Unable to determine a suitable mimtype\n (" + mimetype[0] + "/" + mimetype[1] + ").\n" + "Attempt to display in text anyways?", "Crap", JOptionPane.OK_CANCEL_OPTION);
                    if (showConfirmDialog == JOptionPane.OK_OPTION) {
                        try {
                            BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(inputfile)));
                            JTextArea jta = new JTextArea("");
                            JScrollPane jsp = new JScrollPane(jta);
                            String read = "";
                            while ((read = br.readLine()) != null) {
                                jta.append(read + "\n");
                            }
                            br.close();
                            jta.setEditable(false);
                            jta.setCaretPosition(0);
                            jta.setTabSize(4);
                            jta.setMargin(new Insets(4, 4, 4, 4));
                            int dividerLocation = pane.getDividerLocation();
                            panel.removeAll();
                            pane.setRightComponent(jsp);
                            pane.setDividerLocation(dividerLocation);
                        } catch (Exception ex) {
                            Logger.getLogger(PreviewPaneler.class.getName()).log(Level.SEVERE, null, ex);
                        }
                    } else {
                        // On refusal, the caller's panel goes back unchanged in place of the
                        // "Opening..." label.
                        int dividerLocation = pane.getDividerLocation();
                        pane.setRightComponent(panel);
                        pane.setDividerLocation(dividerLocation);
                    }
                }
                // The time includes any wait on the confirm dialog.
                System.out.println("Previewing completed in " + (System.currentTimeMillis() - currentTimeMillis) + "ms.");
            }
        });
    
    }
    
    /**
     * Returns {primary type, subtype} parsed by MimeType from the connection's reported content
     * type; it returns that array or throws, never null.
     */
    private synchronized static String[] getMimeType(File in){
        try {
            System.out.println(in.getPath() + "," + in.exists());
            URL u = in.toURI().toURL();
            URLConnection uc = u.openConnection();
            MimeType mime = new MimeType(uc.getContentType());
            String maintype = mime.getPrimaryType();
            String subtype = mime.getSubType();
            System.err.println(in.getPath());
            System.err.println("Got mimetype:" + maintype + "/" + subtype);
            return new String[]{maintype, subtype};
        } catch (Exception ex) {
            // Checked failures are wrapped so they surface in the preview.
            throw new RuntimeException(ex);
        }   
    }

    // Checks the file header for the BMP signature "BM".
    private static String guessMimeType(File content) {
        FileInputStream fin = null;
        try {
            fin = new FileInputStream(content);
            // A file shorter than two bytes leaves zeros in the array, so it fails the test below.
            byte[] header = new byte[4];
            fin.read(header);
            fin.close();
            if (header[0] == 66 && header[1] == 77) {
                return "image";
            }
            // null tells the caller to keep the reported "content" type.
            return null;
        } catch (Exception ex) {
            Logger.getLogger(PreviewPaneler.class.getName()).log(Level.SEVERE, null, ex);
        }
        return null;
    }
}
