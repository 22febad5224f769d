/*
 * Runs an external WAD tool as a child process, either unpacking a WAD into a new folder or
 * packing a folder into a WAD. Each public entry point works out paths and builds a command line
 * from the OS name: an executable in WADTOOLDIR on Windows, or a python script on Linux. It then
 * starts a background thread and returns a status at once: 0 started, 1 not a valid WAD (extract
 * only), 2 unsupported OS. Each worker copies the tool's output to stderr, waits for the tool to
 * exit and reports the result in a dialog. WADTOOLDIR is also the tool's working directory.
 */
package org.ralritia.wadtool;

import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

/**
 * WAD extractor/compiler wrapper.
 * 
 */
public class Wadtool {

    /**
     * Read once when the class loads. "Win" is tested before "Linux" in both entry points.
     */
    private static String OS = System.getProperty("os.name"); //Got to know what we're dealing with.
    /**
     * Copied when this class is initialised, so Preloader.systmpdir must already be set before
     * Wadtool is first used.
     */
    private static File WADTOOLDIR = Preloader.systmpdir;

    /**
     * The first four characters must match a fixed signature. A file that cannot be read fails
     * too; the exception is logged.
     */
    private static boolean verifyWAD(File wadfile) { // validate a WAD file.
        // FileReader decodes with the default charset, so decoded characters are compared, not raw
        // bytes. A short read leaves '\0' in the unread slots, which fails the test.
        char[] head = new char[4];
        try {
            FileReader reader = new FileReader(wadfile);
            reader.read(head, 0, 4);
            reader.close();
            // Each of the four characters must equal its fixed code.
            if (head[0] != 87 || head[1] != 87 || head[2] != 65 || head[3] != 68) {
                return false;
            }
        } catch (Exception ex) {
            Logger.getLogger(Wadtool.class.getName()).log(Level.SEVERE, null, ex);
            return false;
        }
        return true;
    }

    public static int ogun_extract(File wadfile) { // extract a file to its natural folder.
        if (!verifyWAD(wadfile)) {
            return 1;
        }
        String wadfilename = wadfile.getName();
        // The suffix is stripped case-insensitively: "Maps.wad" gives "Maps".
        if (wadfilename.toUpperCase().endsWith(".WAD")) {
            wadfilename = wadfile.getName().substring(0, wadfile.getName().toUpperCase().lastIndexOf(".WAD"));
        }
        File outdir = new File(wadfile.getParentFile() + GUI.fs + wadfilename);
        if (!outdir.exists()) {
            outdir.mkdirs();
        } else if (outdir.exists() && outdir.isDirectory()) {
            int suffix = 1;
            while (outdir.exists()) {
                outdir = new File(wadfile.getParentFile() + GUI.fs + wadfilename + suffix);
                suffix++;
            }
            outdir.mkdirs();
        }
        // Both command lines put the WAD path before the folder. On Linux, "wadtool.py" is
        // resolved against the working directory set in the worker.
        String[] cmds_win32 = {WADTOOLDIR.getPath() + "\\wadtool", "e", wadfile.getPath(), outdir.getPath()};
        String[] cmds_linux = {"python", "wadtool.py", "e", wadfile.getPath(), outdir.getPath()};
        Thread thread = null;
        if (OS.contains("Win")) {
            thread = new Thread(new ogun_extract(cmds_win32), "ogun_extract_win32");
        } else {
            if (OS.contains("Linux")) { // Improve by implementing specifics.
                thread = new Thread(new ogun_extract(cmds_linux), "ogun_extract_linux");
            } else {
                return 2;
            }
        }
        if (thread != null) {
            // 0 means only that the thread started; the tool's result arrives later as a dialog.
            thread.start();
            return 0;
        }
        return 3;
    }

    private static class ogun_extract implements Runnable {

        String[] cmdlist;
        
        public ogun_extract(String[] cmdlist) {
            this.cmdlist = cmdlist;
        }

        @Override
        public void run() {
            ProcessBuilder proc = new ProcessBuilder(cmdlist);
            proc.directory(WADTOOLDIR); // directory to run wadtool.
            proc.redirectErrorStream(true); // its output and errors come as one stream, read below.
            Process subproc = null;
            OutputStream stdin = null;
            InputStream stdout = null;
            try {
                subproc = proc.start();
                stdout = subproc.getInputStream();
                // Held only so it can be closed after exit; the tool gets no input.
                stdin = subproc.getOutputStream();
                int c;
                while ((c = stdout.read()) != -1) { // to the end, so a full pipe never stalls the tool.
                    System.err.print((char) c);
                }
                // Waits only after the output has been drained.
                int exit = subproc.waitFor();
                stdout.close();
                stdin.flush();
                stdin.close();
                System.out.println("Process completed.");
                if (exit == 0) {
                    // Shown from the worker thread, which blocks until the user dismisses it.
                    JOptionPane.showMessageDialog(GUI.jTabbedPane1, "Extraction complete.", "Done :D", JOptionPane.INFORMATION_MESSAGE);
                } else {
                    JOptionPane.showMessageDialog(GUI.jTabbedPane1, "Extraction failed.", "Derp", JOptionPane.ERROR_MESSAGE);
                }
            } catch (Exception ex) {
                Logger.getLogger(Wadtool.class.getName()).log(Level.SEVERE, null, ex);
                // A failure after the tool has started is only logged, with no dialog.
                if (subproc == null) { // the tool never started.
                    JOptionPane.showMessageDialog(GUI.jTabbedPane1, "Extraction failed.", "Derp", JOptionPane.ERROR_MESSAGE);
                }
            }
        }
    }

    public static int ogun_compile(File wadfolder) { // Compile a folder to WAD filetype.
        // The WAD is written beside the folder with ".WAD" appended: folder "/x/Maps" gives
        // "/x/Maps.WAD". The folder is not checked first.
        File outwad = new File(wadfolder.getParentFile() + GUI.fs + wadfolder.getName() + ".WAD");
        //Improve by implementing specifics
        String[] cmds_win32 = {WADTOOLDIR.getPath() + "\\wadtool", "p", outwad.getPath(), wadfolder.getPath()};
        String[] cmds_linux = {"python", "wadtool.py", "p", outwad.getPath(), wadfolder.getPath()};

        Thread thread = null;
        if (OS.contains("Win")) {
            thread = new Thread(new ogun_compile(cmds_win32), "ogun_compile_win32");
        } else {
            if (OS.contains("Linux")) {
                thread = new Thread(new ogun_compile(cmds_linux), "ogun_compile_linux");
            } else {
                return 2;
            }
        }
        if (thread != null) {
            thread.start();
            return 0;
        }
        return 3;
    }
    
    
    /**
     * Runs the same way as ogun_extract, with compile messages; failures print a stack trace
     * instead of going to the logger.
     */
    private static class ogun_compile implements Runnable {

        String[] cmdlist;

        public ogun_compile(String[] cmdlist) {
            this.cmdlist = cmdlist;
        }

        @Override
        public void run() {
            ProcessBuilder proc = new ProcessBuilder(cmdlist);
            proc.directory(WADTOOLDIR); // directory to run wadtool.
            proc.redirectErrorStream(true); // its output and errors come as one stream, read below.
            Process subproc = null;
            OutputStream stdin = null;
            InputStream stdout = null;
            try {
                subproc = proc.start();
                stdout = subproc.getInputStream();
                stdin = subproc.getOutputStream();
                int c;
                while ((c = stdout.read()) != -1) { // to the end, so a full pipe never stalls the tool.
                    System.err.print((char) c);
                }
                int exit = subproc.waitFor();
                stdin.flush();
                stdin.close();
                stdout.close();
                System.out.println("Process completed.");
                if (exit == 0) {
                    JOptionPane.showMessageDialog(GUI.jTabbedPane1, "Compilation complete.", "Done :D", JOptionPane.INFORMATION_MESSAGE);
                } else {
                    JOptionPane.showMessageDialog(GUI.jTabbedPane1, "Compilation failed.", "Derp", JOptionPane.ERROR_MESSAGE);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                if (subproc == null) { // the tool never started.
                    JOptionPane.showMessageDialog(GUI.jTabbedPane1, "Compilation failed.", "Derp", JOptionPane.ERROR_MESSAGE);
                }
            }
        }
    }

   
    /**
     * Needs at least four elements. The 0xff mask stops sign extension: {0x01, 0x02, 0x00, 0x00}
     * gives 0x0201, which is 513. A top byte of 0x80 or more gives a negative result.
     */
    private static int byteToint(byte[] byts) { // convert a little-endian byte array to an integer.
        int byte4 = (0xff & byts[3]) << 24;
        int byte3 = (0xff & byts[2]) << 16;
        int byte2 = (0xff & byts[1]) << 8;
        int byte1 = (0xff & byts[0]);
        return byte4 | byte3 | byte2 | byte1;
    }
}
