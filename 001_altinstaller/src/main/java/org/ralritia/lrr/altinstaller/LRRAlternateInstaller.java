/*
 * Looks through the file system roots for an optical drive whose label ends in ROCKRAIDERS, and
 * for each match builds a playable game folder on the user's Desktop. install copies helper tools
 * packed on the classpath, the disc's cabinet files and its EXE folder into a "working" subfolder.
 * It then runs i5comp.exe through cmd to unpack the cabinet into the install folder, prunes
 * unwanted files, moves the staged files up and copies the disc's sound and video folders. The
 * helpers report results by printing or logging rather than returning a status, so install carries
 * on past a failed copy, delete or move.
 */
package org.ralritia.lrr.altinstaller;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.filechooser.FileSystemView;

public class LRRAlternateInstaller
{

    /**
     * Platform name separator used to join the paths below; on Windows it is a backslash.
     */
    static String fs = File.separator;

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args)
    {
        // Each matching disc runs its own install into the same Desktop folder, so two matching
        // discs would install twice.
        for (File file : File.listRoots())
        {
            // The type description is matched by exact text, so a drive described in other words
            // is not picked up.
            if (FileSystemView.getFileSystemView().getSystemTypeDescription(file).equals("CD Drive"))
            {
                System.out.println("Found CD/DVD Drive: " + file);
                // An empty display name after trimming is taken to mean an empty drive.
                if (FileSystemView.getFileSystemView().getSystemDisplayName(file).trim().length() == 0)
                {
                    System.out.println("No disk inserted (probably)");
                    // Only this drive is skipped; the scan goes on with the remaining roots.
                    continue;
                }
                String drivedesc = FileSystemView.getFileSystemView().getSystemDisplayName(file).trim();
                // The display name ends with the drive letter in parentheses, "ROCKRAIDERS (D:)".
                // Each pass cuts one such part off, pausing 2 seconds, so the label check below
                // sees the label alone.
                while (drivedesc.endsWith(")") && drivedesc.contains("("))
                {
                    drivedesc = drivedesc.substring(0, drivedesc.lastIndexOf("(")).trim();
                    try
                    {
                        Thread.sleep(2000);
                    }
                    catch (InterruptedException ex)
                    {
                        Logger.getLogger(LRRAlternateInstaller.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
                System.out.println(drivedesc);
                // endsWith is case-sensitive and also accepts longer labels, such as "LEGO
                // ROCKRAIDERS".
                if (drivedesc.endsWith("ROCKRAIDERS"))
                {
                    System.out.println("Found Lego Rock Raiders disk. Proceding to phase two.");
                    // install runs to completion before the scan moves on to the next root.
                    LRRAlternateInstaller.install(file);

                }

            }
        }
    }

    static void install(File cdroot)
    {
        File exdir = new File(System.getProperty("user.home") + "/Desktop/Lego Rock Raiders (Alt install)/"); // Install location
        // working sits inside the install folder, so deleting the install folder also clears any
        // staging left from an earlier run.
        File workdir = new File(exdir + fs + "working");
        // An existing install folder is deleted, then the install goes on into a fresh one.
        if (exdir.exists())
        {
            System.out.println("The game has already been extracted!  If not, move the folder called \"LegoRockRaiders\" somewhere else.");
            System.out.println("But i'll fix that up for you.");
            LRRAlternateInstaller.deleteFolder(exdir);
        }
        // mkdirs creates both the install folder and working in one call.
        workdir.mkdirs();
        LRRAlternateInstaller.extractResource("d3drm.dll", workdir + fs + "d3drm.dll");
        // The tools go in the install folder because the command below runs there, and they are
        // deleted again afterwards, except WadTool.jar.
        LRRAlternateInstaller.extractResource("i5comp.exe", exdir + fs + "i5comp.exe");
        LRRAlternateInstaller.extractResource("ZD51145.DLL", exdir + fs + "ZD51145.DLL");
        LRRAlternateInstaller.extractResource("WadTool.jar", exdir + fs + "WadTool.jar");
        // The cabinet and its header go into working, the relative path the extract command names.
        LRRAlternateInstaller.copyFile(cdroot + fs + "data1.cab", workdir + fs + "data1.cab");
        LRRAlternateInstaller.copyFile(cdroot + fs + "data1.hdr", workdir + fs + "data1.hdr");
        for (File f : new File(cdroot + fs + "EXE").listFiles()) // Only copies files in the EXE directory, not subdirectories.
        {
            LRRAlternateInstaller.copyFile(f.getPath(), workdir + fs + f.getName());
        }
        try
        {
            // cmd /c runs the quoted cd and extract chain with the install folder as current
            // directory, so the unpacked files land beside the tools.
            Process exec = Runtime.getRuntime().exec("cmd /c \""
                    + "cd " + exdir.getPath() + " && i5comp.exe x working/data1.cab 2>&1" +
                    "\"", null, exdir);
            // Closes the child's stdin so it cannot wait on console input. Its errors come on its
            // output (2>&1), so one stream is read to the end and neither pipe fills up.
            exec.getOutputStream().close();
            InputStream is = exec.getInputStream();
            byte[] b = new byte[512];
            int n;
            while ((n = is.read(b)) != -1)
            {
                for (int i = 0; i < n; i++)
                {
                    // Each byte becomes one char from 0 to 255 with no charset decoding; byte -23
                    // masks to 233.
                    System.out.print((char) (b[i] & 0xFF));
                }
            }
            is.close();
            // Read only after stdout ends; with 2>&1 this stream is expected to be empty.
            InputStream es = exec.getErrorStream();
            while ((n = es.read(b)) != -1)
            {
                for (int i = 0; i < n; i++)
                {
                    System.out.print((char) (b[i] & 0xFF));
                }
            }
            es.close();
        }
        catch (IOException ex)
        {
            // Nothing was unpacked, so the steps below have nothing to work on.
            Logger.getLogger(LRRAlternateInstaller.class.getName()).log(Level.SEVERE, null, ex);
            return;
        }

        LRRAlternateInstaller.deleteFolder(exdir + fs + "DirectX6");
        LRRAlternateInstaller.deleteFile(exdir + fs + "Autorun.exe");
        LRRAlternateInstaller.deleteFile(exdir + fs + "autorun.inf");
        // The unpacked LegoRR.exe and LegoRR.icd are removed so the copies taken from the disc's
        // EXE folder can be renamed into their place; renameTo may fail when the target already
        // exists.
        LRRAlternateInstaller.deleteFile(exdir + fs + "LegoRR.exe");
        LRRAlternateInstaller.deleteFile(exdir + fs + "LegoRR.icd");
        LRRAlternateInstaller.deleteFile(exdir + fs + "Readme.txt");
        LRRAlternateInstaller.deleteFile(exdir + fs + "RRicon5.ico");
        LRRAlternateInstaller.deleteFile(exdir + fs + "i5comp.exe");
        LRRAlternateInstaller.deleteFile(exdir + fs + "ZD51145.DLL");
        LRRAlternateInstaller.moveFile(workdir + fs + "d3drm.dll", exdir + fs + "d3drm.dll");
        LRRAlternateInstaller.moveFile(workdir + fs + "LegoRR.exe", exdir + fs + "LegoRR.exe");
        LRRAlternateInstaller.moveFile(workdir + fs + "LegoRR.icd", exdir + fs + "LegoRR.icd");
        // Removes working along with whatever is still staged in it, such as the cabinet files.
        LRRAlternateInstaller.deleteFolder(workdir.getPath());
        LRRAlternateInstaller.deleteFolder(exdir + fs + "Registration");
        LRRAlternateInstaller.deleteFile(exdir + fs + "Data" + fs + "Delme.dat");
        LRRAlternateInstaller.deleteFile(exdir + fs + "Data" + fs + "cd.key");

        // Sound and video folders are copied straight from the disc, not from the cabinet.
        LRRAlternateInstaller.copyFolder(cdroot + fs + "Data" + fs + "Sounds", exdir + fs + "Data" + fs + "Sounds");
        LRRAlternateInstaller.copyFolder(cdroot + fs + "Data" + fs + "AVI", exdir + fs + "Data" + fs + "AVI");
    }

    static void copyFile(String in, String out)
    {
        LRRAlternateInstaller.copyFile(new File(in), new File(out));
    }

    static void copyFile(File in, File out)
    {
        // An existing target is removed first; the result of the delete is ignored.
        if (out.exists())
        {
            out.delete();
        }
        ReadableByteChannel rbc = null;
        FileOutputStream fos = null;
        try
        {
            // Closing this channel also closes the FileInputStream it wraps.
            rbc = Channels.newChannel(new FileInputStream(in));
            fos = new FileOutputStream(out);
            // Copies at most Integer.MAX_VALUE bytes (2,147,483,647), starting at offset 0 of the
            // new file.
            fos.getChannel().transferFrom(rbc, 0, Integer.MAX_VALUE);
            System.out.println("Copied " + in + " to " + out);
        }
        catch (Exception ex)
        {
            // A failed copy is only logged; the caller is not told.
            Logger.getLogger(LRRAlternateInstaller.class.getName()).log(Level.SEVERE, null, ex);
        }
        finally
        {
            try
            {
                if (rbc != null)
                {
                    rbc.close();
                }
                if (fos != null)
                {
                    fos.close();
                }
            }
            catch (IOException ex)
            {
                Logger.getLogger(LRRAlternateInstaller.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    static void copyFolder(String in, String out)
    {
        LRRAlternateInstaller.copyFolder(new File(in), new File(out));
    }

    /**
     * Mirrors a directory tree by recursion: directories are created, and plain files reach
     * copyFile.
     */
    static void copyFolder(File in, File out)
    {
        if (in.isDirectory())
        {
            if (!out.exists())
            {
                System.out.println(out.mkdirs() ? "Made folder " + out : "Did not make folder " + out);
            }
            for (File file : in.listFiles())
            {
                // The source child built here is the same path as file itself.
                LRRAlternateInstaller.copyFolder(new File(in.getPath(), file.getName()), new File(out.getPath(), file.getName()));
            }
        }
        else
        {
            // A file copied onto an existing directory goes inside it under its own name, so
            // Sounds/a.wav onto folder X becomes X/a.wav.
            if (out.isDirectory())
            {
                LRRAlternateInstaller.copyFile(in.getPath(), out + LRRAlternateInstaller.fs + in.getName());
            }
            else
            {
                LRRAlternateInstaller.copyFile(in, out);
            }
        }
    }

    static void extractResource(String fileinjar, String dest)
    {
        ReadableByteChannel rbc = null;
        FileOutputStream fos = null;
        try
        {
            // The leading "/" looks the name up from the classpath root, not from this class's
            // package.
            rbc = Channels.newChannel(
                    LRRAlternateInstaller.class.getResourceAsStream("/" + fileinjar));
            // FileOutputStream truncates any existing file at dest before writing.
            fos = new FileOutputStream(new File(dest));
            fos.getChannel().transferFrom(rbc, 0, Integer.MAX_VALUE);
            System.out.println("Copied \\\\jar\\" + fileinjar + " to " + dest);
        }
        catch (Exception ex)
        {
            Logger.getLogger(LRRAlternateInstaller.class.getName()).log(Level.SEVERE, null, ex);
        }
        finally
        {
            try
            {
                if (rbc != null)
                {
                    rbc.close();
                }
                if (fos != null)
                {
                    fos.close();
                }
            }
            catch (IOException ex)
            {
                Logger.getLogger(LRRAlternateInstaller.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    static void deleteFolder(String del)
    {
        LRRAlternateInstaller.deleteFolder(new File(del));
    }

    /**
     * Deletes depth first, because File.delete cannot remove a directory that still has entries.
     */
    static void deleteFolder(File del)
    {
        for (File f : del.listFiles())
        {
            if (f.isFile())
            {
                // Anything that is not a plain file, such as a directory, is handled by the
                // recursive branch.
                System.out.println(f.delete() ? "Deleted " + f : "Did not delete " + f);
            }
            else
            {
                LRRAlternateInstaller.deleteFolder(f);
            }
        }
        System.out.println(del.delete() ? "Deleted " + del : "Did not delete " + del);
    }

    static void deleteFile(String name)
    {
        // File.delete returns false for a missing file, so absent files only produce the "Did not
        // delete" line.
        System.out.println(new File(name).delete() ? "Deleted " + name : "Did not delete " + name);
    }

    static void moveFile(String f1, String f2)
    {
        // renameTo reports failure by returning false, which here only changes the printed
        // message.
        System.out.println(new File(f1).renameTo(new File(f2)) ? "Moved " + f1 + " to " + f2 : "Did not move " + f1 + " to " + f2);
    }
}
