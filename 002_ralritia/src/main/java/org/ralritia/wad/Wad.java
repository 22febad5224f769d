/*
 * Reads, builds and unpacks WAD archives laid out as a four-byte WWAD tag, a little-endian entry
 * count, every relative path and then every absolute path each ended by a zero byte, one 16-byte
 * record per entry (version, size, size, offset), and then the entries' bytes back to back. The
 * constructor checks the tag and, through load, fills the path lists and a map from relative path
 * to entry record. Extraction, single-file extraction and dumpWadInfo all look entries up in that
 * map. The static compile method writes the same layout from a folder tree. Single files are
 * copied by a worker thread into a per-instance tmp folder, whose deletion is registered as a
 * shutdown hook, and processStreams does every byte copy, closing both streams it is given.
 */
package org.ralritia.wad;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Random;
import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.CyclicBarrier;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Each instance is bound to one archive file; when the tag check fails its lists and map stay null
 * and numFiles stays 0, so the list getters return null and the per-path getters throw.
 */
public class Wad {

    private String name;
    private File location;
    private int numFiles;
    private ArrayList<String> relativePaths; //Paths relative to the wadfile.
    private ArrayList<String> absolutePaths; //Absolute paths the files were compiled from.
    private HashMap<String, Wadfile> wadmap; //Map of relative paths to their Wadfile information.
    /**
     * Platform separator used to join every path built here; stored entry names are joined as they
     * are and are not rewritten to it.
     */
    private static String fs = System.getProperty("file.separator");
    /**
     * Cleanup thread registered with the runtime by the first single-file extraction; null while
     * none is registered, and runShutdownHook resets it so a later extraction registers a new one.
     */
    private Thread shutdownhook = null;
    private File tmpfolder = null;
    private File systmpdir = new File(System.getProperty("java.io.tmpdir")); //System tmp dir; single files are
    //extracted under it so the WAD can be accessed like a normal archive.

    public Wad(File location) {
        this.location = location;
        //The tmp folder's name is picked now; the folder is made by the first single-file extraction.
        Random r = new Random();
        // Names run from 0 to 9998 under the system tmp dir; if 4521 already exists, the loop
        // keeps drawing until it finds a free number, and the outer check only guards entry to
        // that loop.
        tmpfolder = new File(systmpdir + fs + r.nextInt(9999));
        if (getTmpfolder().exists() && getTmpfolder().isDirectory()) {
            while (getTmpfolder().exists()) {
                tmpfolder = new File(systmpdir + fs + r.nextInt(9999));
            }
        }
        // load runs only when the tag matches; otherwise name, lists and map stay null.
        if (checkWad(this.location)) {
            load();
        }
    }

    public String getName() {
        return name;
    }

    public File getLocation() {
        return location;
    }

    public int getNumFiles() {
        return numFiles;
    }

    /**
     * Returns the list held by the instance itself, so a caller's changes affect later lookups and
     * extraction.
     */
    public ArrayList<String> getRelativefilenames() {
        return relativePaths;
    }

    public ArrayList<String> getAbsolutefilenames() {
        return absolutePaths;
    }

    /**
     * Index i follows the sorted order compile wrote entries in; an index out of range throws
     * IndexOutOfBoundsException.
     */
    public String getRelativefilenames(int i) {
        return relativePaths.get(i);
    }

    public String getAbsolutefilenames(int i) {
        return absolutePaths.get(i);
    }

    /**
     * Every record is built with version 1, so a listed path always gives 1; an unlisted path gets
     * null from the map and throws NullPointerException.
     */
    public int getFileversion(String pathname) {
        return wadmap.get(pathname).getVersion();
    }

    /**
     * Size taken from the second size field of the entry's record.
     */
    public int getFilesize(String pathname) {
        return wadmap.get(pathname).getFilesize();
    }

    /**
     * Absolute byte position of the entry's data, counted from the start of the archive.
     */
    public int getFileoffset(String pathname) {
        return wadmap.get(pathname).getOffset();
    }

    public File getTmpfolder() {
        return tmpfolder;
    }

    /**
     * Checks if a WAD is valid by reading the magic number.
     *
     * @param wadFile
     * @return
     */
    public static boolean checkWad(File wadFile) {
        byte[] header = new byte[4];
        int headbytes = 0;
        InputStream in = null;
        try {
            in = new FileInputStream(wadFile);
            // A file shorter than four bytes fails the check, and an exception leaves headbytes at
            // 0, so the result is false.
            headbytes = in.read(header, 0, 4);
            in.close();
        } catch (Exception ex) {
            Logger.getLogger(Wad.class.getName()).log(Level.SEVERE, null, ex);
        }
        return headbytes == 4 && new String(header).equals("WWAD");

    }

    /**
     * Reads the header, the path tables and the file information of the WAD.
     */
    private void load() {
        try {
            InputStream in = new FileInputStream(getLocation());

            //Set the name of the wad.
            if (getLocation().getName().toUpperCase().endsWith(".WAD")) {
                // Only a .wad ending, in any case, is dropped, so maps.WAD gives maps while
                // maps.zip stays maps.zip.
                name = getLocation().getName().substring(0, getLocation().getName().lastIndexOf("."));
            } else {
                name = getLocation().getName();
            }

            //Get starter info.
            byte[] header = new byte[4];
            int headbytes = in.read(header, 0, 4);
            // load reads its own stream, so the tag is checked again; a mismatch or a short file
            // returns with the lists still null.
            if (headbytes != 4 || !new String(header).equals("WWAD")) {
                in.close();
                return;
            }
            byte[] filenum = new byte[4];
            int filesbytes = in.read(filenum, 0, 4);
            if (filesbytes != 4) {
                in.close();
                return;
            }

            //How many files are in the wad.
            numFiles = byteToint(filenum);

            //Get the relative pathnames. Each byte is read as one char, then the name's bytes are
            //decoded in the platform's charset, the one compile writes the names in.
            relativePaths = new ArrayList<>();
            String relativefilename = "";
            int filen = 0;
            // The count ends the scan normally; available() reaching 0 ends it early on a
            // cut-short file, leaving fewer names than numFiles, so the map loop below then fails
            // on a missing index and the exception is printed.
            while (in.available() > 0 && filen < getNumFiles()) {
                int nextByte = in.read();
                // A zero byte ends a name; a zero with no bytes before it still adds an empty
                // string.
                if (nextByte == 0) {
                    getRelativefilenames().add(new String(relativefilename.getBytes(StandardCharsets.ISO_8859_1)));
                    filen++;
                    relativefilename = "";
                    continue;
                }
                // The mask keeps each value in 0..255, so every char turns back into exactly one
                // ISO-8859-1 byte when the name is decoded.
                relativefilename = relativefilename.concat(String.valueOf((char) (nextByte & 0xFF)));
            }

            absolutePaths = new ArrayList<>();
            String absolutefilename = "";
            filen = 0;
            //Get the absolute pathnames.
            while (in.available() > 0 && filen < getNumFiles()) {
                int nextByte = in.read();
                if (nextByte == 0) {
                    getAbsolutefilenames().add(new String(absolutefilename.getBytes(StandardCharsets.ISO_8859_1)));
                    filen++;
                    absolutefilename = "";
                    continue;
                }
                absolutefilename = absolutefilename.concat(String.valueOf((char) (nextByte & 0xFF)));
            }

            //Get the version, size and offset information.
            byte[][] prfileversion = new byte[getNumFiles()][4];
            byte[][] prfilesize = new byte[getNumFiles()][4];
            byte[][] prfilesize2 = new byte[getNumFiles()][4];
            byte[][] prfileoffset = new byte[getNumFiles()][4];
            for (int i = 0; i < getNumFiles(); i++) {
                in.read(prfileversion[i], 0, 4);
                in.read(prfilesize2[i], 0, 4);
                // The second size field is the one kept for extraction.
                in.read(prfilesize[i], 0, 4);
                in.read(prfileoffset[i], 0, 4);
            }

            int[] fileversion = new int[getNumFiles()];
            int[] filesize = new int[getNumFiles()];
            int[] fileoffset = new int[getNumFiles()];
            int fv = 0;
            int fz = 0;
            int fo = 0;

            // Each inner loop converts all entries into the matching int array at the same index,
            // so entry i's version, size and offset all end up at index i.
            for (int i = 0; i < getNumFiles(); i++) {
                for (byte[] bv : prfileversion) {
                    fileversion[fv] = byteToint(bv);
                    fv++;
                }
                fv = 0;
                for (byte[] bs : prfilesize) {
                    filesize[fz] = byteToint(bs);
                    fz++;
                }
                fz = 0;
                for (byte[] bo : prfileoffset) {
                    fileoffset[fo] = byteToint(bo);
                    fo++;
                }
                fo = 0;
            }

            // Keyed by relative path; because put replaces, two entries with the same path leave
            // only the later one in the map while both stay in the lists.
            wadmap = new HashMap<>(numFiles);
            for (int i = 0; i < numFiles; i++) {
                wadmap.put(getRelativefilenames().get(i), new Wadfile(getRelativefilenames().get(i), filesize[i], fileoffset[i], this));
            }
            in.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        System.gc();

    }

    /**
     * Probes dir by creating and then deleting a file with a random suffix such as test48213.
     * createNewFile throws when dir is missing or not writable, which returns false; a name that
     * already exists makes it return false without throwing and still counts as a pass.
     */
    private boolean testFilePerms(File dir) {
        File testfile = new File(dir + fs + "test" + new Random().nextInt(100000));
        try {
            testfile.createNewFile();
        } catch (Exception ex) {
            System.err.println("Write permission denied.");
            return false;
        }
        try {
            testfile.delete();
        } catch (Exception e) {
            System.err.println("Delete permission denied.  Be careful.");
        }
        return true;
    }

    /**
     * Extracts the whole wad at a desired location.
     *
     * @param dest_willmakefolder will make a new one named after the wad in
     * this destination dir.
     */
    public void extract(File dest_willmakefolder) {
        System.out.println("Testing file write permissions");
        if (!testFilePerms(dest_willmakefolder)) {
            System.out.println("Terminating extraction.");
            return;
        }
        File outfile;
        System.out.println("Making output folder");
        // The folder is named after the archive, e.g. dest/maps; if that exists, the loop tries
        // maps1, maps2 and so on until a name is free.
        File outputfolder = new File(dest_willmakefolder + fs + getName());
        if (outputfolder.exists() && outputfolder.isDirectory()) {
            int suffix = 1;
            while (outputfolder.exists()) {
                outputfolder = new File(dest_willmakefolder + fs + getName() + suffix);
                suffix++;
            }
            // mkdirs runs only after a rename; an unused first name is created by the parent
            // mkdirs inside the loop below.
            outputfolder.mkdirs();
        }
        try {
            for (int i = 0; i < getNumFiles(); i++) {
                outfile = new File(outputfolder + fs + getRelativefilenames().get(i));
                // The canonical comparison rejects stored names such as ../x, or any other name
                // that would land outside outputfolder.
                if (!isInsideFolder(outputfolder, outfile)) {
                    System.err.println("Skipping entry outside the output folder: " + getRelativefilenames().get(i));
                    continue;
                }
                outfile.getParentFile().mkdirs();
                FileOutputStream outfilewrite = new FileOutputStream(outfile);
                // A fresh archive stream is needed for each entry, because processStreams skips
                // from the start of the stream to the entry's offset and then closes both streams.
                FileInputStream readwad = new FileInputStream(getLocation());
                System.err.println();
                processStreams(readwad, outfilewrite, 65536, wadmap.get(relativePaths.get(i)).getFilesize(), wadmap.get(relativePaths.get(i)).getOffset());
            }
        } catch (Exception ex) {
            Logger.getLogger(Wad.class.getName()).log(Level.SEVERE, null, ex);
        }
        System.out.println("Done?");
        System.gc();
    }

    /**
     * Compiles a wad in a directory named with the given filename. Make sure to
     * include the .wad extension!
     */
    public static void compile(File inputfolder, File intendedwadfile, boolean renameifneeded) {

        // With renaming on, digits go after the whole name, so out.wad becomes out.wad1, then
        // out.wad2; with renaming off, an existing file is truncated and overwritten.
        if (intendedwadfile.isFile() && renameifneeded) {
            String oldname = intendedwadfile.getPath();
            int suffix = 1;
            while (intendedwadfile.isFile()) {
                intendedwadfile = new File(oldname + suffix);
                suffix++;
            }
        }
        try {
            FileOutputStream compilingwad = new FileOutputStream(intendedwadfile);
            compilingwad.write(new byte[]{0x57, 0x57, 0x41, 0x44}); //Set the magic header for the wad.

            System.out.println("Creating list of absolute dirs.");
            ArrayList<String> absdirs = new ArrayList<>(); //Absolute paths to store locations of files.
            getFileList(inputfolder, absdirs);
            // Sorting fixes the entry order, and the relative names, records and data blocks are
            // all written in this same order, which is the only thing tying them together by
            // index.
            Collections.sort(absdirs);

            compilingwad.write(intToByte(absdirs.size()));

            System.out.println("Creating list of relative dirs.");

            //Get relative dirs, make list of objects.
            ArrayList<String> reldirs = new ArrayList<>(absdirs.size());

            System.out.println("Adding relative dirs.");
            for (String string : absdirs) {
                // Drops the input folder's path plus one separator: for folder in and file
                // in/a/b.txt, this gives a/b.txt. This relies on getFileList building each path
                // from inputfolder's own path.
                reldirs.add(string.substring(inputfolder.getPath().length() + 1));
            }

            //Write all the relative dirs first with a 0x00 delimiter.
            System.out.println("Writing relative dirs.");
            for (String string : reldirs) {
                // Names are written in the platform's default charset, each followed by the single
                // zero byte that load reads as its end.
                compilingwad.write(string.getBytes());
                compilingwad.write(0x00);
            }
            //Then write all the absolute dirs with a 0x00 delimiter.
            System.out.println("Writing absolute dirs.");
            for (String string : absdirs) {
                compilingwad.write(string.getBytes());
                compilingwad.write(0x00);
            }
            // Closing flushes the tables, so length() below sees the full size of the tag, the
            // count and both path tables.
            compilingwad.close();
            //Make list of File objects.

            ArrayList<File> filelist = new ArrayList<>();
            for (String string : absdirs) {
                filelist.add(new File(string));
            }

            //Calculate offsets.
            System.out.println("Creating offset list.");
            // Data starts right after the 16-byte records: with two entries and 38 bytes written
            // so far, the first data offset is 38 + 32 = 70.
            int startoffset = (int) intendedwadfile.length() + 16 * absdirs.size(); //Start offset for the first
            //of the data in the WAD.

            int[] offsets = new int[absdirs.size()];
            if (offsets.length > 0) { //A folder with no files gives a WAD with no entries.
                offsets[0] = startoffset;
            }
            // Each offset is the previous offset plus the previous file's length, so with a
            // 100-byte first file the second entry starts at 170; the casts keep every value as a
            // 32-bit int field.
            for (int i = 1; i < offsets.length; i++) {
                offsets[i] = (int) (offsets[i - 1] + filelist.get(i - 1).length());
            }

            // Reopened in append mode so the records follow the path tables.
            compilingwad = new FileOutputStream(intendedwadfile, true);
            //Write file information (version (always one with uncompressed files),
            //realsize, realsize, and the offset).
            System.out.println("Writing file information.");
            for (int i = 0; i < absdirs.size(); i++) {
                compilingwad.write(intToByte(1));
                compilingwad.write(intToByte((int) filelist.get(i).length()));
                compilingwad.write(intToByte((int) filelist.get(i).length()));
                compilingwad.write(intToByte(offsets[i]));
            }
            //Write the actual file contents of the wad.
            System.out.println("Writing file data.");
            for (int i = 0; i < absdirs.size(); i++) {
                FileInputStream in = new FileInputStream(absdirs.get(i));
                // processStreams closes compilingwad, so it is reopened in append mode for the
                // next entry, and the last reopened stream is closed after the loop.
                processStreams(in, compilingwad, 4096, (int) filelist.get(i).length(), 0);
                compilingwad = new FileOutputStream(intendedwadfile, true);
            }

            compilingwad.close();
            System.out.println("Wad compiled.");
        } catch (Exception ex) {
            Logger.getLogger(Wad.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Walks the tree depth first and adds only regular files, so empty folders leave no entries;
     * compile then replaces the listFiles order with its sort.
     */
    private static void getFileList(File ofdir, ArrayList<String> list) {
        for (File file : ofdir.listFiles()) {
            if (file.isFile()) {
                list.add(file.getPath());
            } else if (file.isDirectory()) {
                getFileList(file, list);
            }
        }
    }

    /**
     * Compares canonical paths, which resolve .. and symbolic links; the trailing separator stops
     * a sibling with a longer name from passing, e.g. /tmp/out does not accept /tmp/outside/x.
     */
    private static boolean isInsideFolder(File folder, File file) throws IOException {
        String base = folder.getCanonicalPath();
        if (!base.endsWith(File.separator)) {
            base = base + File.separator;
        }
        return file.getCanonicalPath().startsWith(base);
    }

    /**
     * Reads four bytes little-endian, lowest byte first: {0x10, 0x27, 0, 0} gives 0x2710, which is
     * 10000. The masks stop negative bytes from sign-extending into the higher bits.
     */
    private static int byteToint(byte[] byts) {
        return (0xff & byts[3]) << 24
                | (0xff & byts[2]) << 16
                | (0xff & byts[1]) << 8
                | (0xff & byts[0]);
    }

    /**
     * Inverse of byteToint: 10000 gives {0x10, 0x27, 0, 0}, and the unsigned shift leaves only the
     * top byte in the last slot.
     */
    private static byte[] intToByte(int i) {
        return new byte[]{(byte) (i & 0xff), (byte) ((i >> 8) & 0xff), (byte) ((i >> 16) & 0xff), (byte) (i >>> 24)};
    }

    /**
     * Extracts a single file into the tmp folder and waits until it is done.
     *
     * @param relativepathname
     */
    public void extractFileFromWad(String relativepathname) {

        // The barrier has two parties, this thread and the worker, so await returns only once the
        // worker has finished extracting and reached its own await; the copy is then found under
        // getTmpfolder.
        final CyclicBarrier barrier = new CyclicBarrier(2);
        Thread tracker = new Thread(new SingleFileTmpExtractor(this, relativepathname, barrier));
        tracker.start();
        try {
            barrier.await();
        } catch (InterruptedException ex) {
            Logger.getLogger(Wad.class.getName()).log(Level.SEVERE, null, ex);
        } catch (BrokenBarrierException ex) {
            Logger.getLogger(Wad.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Copies filesize bytes, starting offset bytes into in, in chunks of at most bufsize, then
     * closes both streams. With filesize 10000 and bufsize 4096 it reads 4096, 4096, then 1808
     * bytes into a smaller buffer. A filesize of 0 makes a zero-length buffer whose read returns
     * 0, so nothing is written.
     */
    private static void processStreams(FileInputStream in, FileOutputStream out, int bufsize, int filesize, int offset) {
        try {
            in.skip(offset);
            byte[] bytebuf = new byte[(bufsize > filesize) ? filesize : bufsize];
            int bytesread = in.read(bytebuf);
            // Math.max stops an end-of-stream result of -1 from being passed as a length.
            out.write(bytebuf, 0, Math.max(bytesread, 0));
            int byteswritten = bytesread;
            //A read of -1 is the end of a cut-short archive: what it held is written, no more.
            while (byteswritten < filesize && bytesread != -1) {
                // Shrinking the buffer to what remains keeps the reads from running into the next
                // entry's data.
                if (filesize - byteswritten < bufsize) {
                    bytebuf = new byte[filesize - byteswritten];
                }
                bytesread = in.read(bytebuf);
                out.write(bytebuf, 0, Math.max(bytesread, 0));
                byteswritten += bytesread;
            }
            out.flush();
            in.close();
            out.close();
            bytebuf = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs the tmp folder cleanup.
     */
    public synchronized void runShutdownHook() {
        // Starts the cleanup at once instead of at exit, then removes it from the runtime so it
        // does not run again; the method returns without waiting for the deletion to finish.
        if (shutdownhook != null) {
            shutdownhook.start();
            Runtime.getRuntime().removeShutdownHook(shutdownhook);
            shutdownhook = null; //A later extraction registers a new one.
        }
    }

    /**
     * Record for one entry as load read it; version is never set from the archive and stays 1.
     */
    private class Wadfile {

        private String path;
        private int filesize;
        private int offset;
        private int version = 1;
        private Wad parentwad;

        public Wadfile(String path, int filesize, int offset, Wad parentwad) {
            this.path = path;
            this.filesize = filesize;
            this.offset = offset;
            this.parentwad = parentwad;
        }

        @Override
        public String toString() {
            return "[" + getPath() + "," + getFilesize() + "," + getOffset() + "," + getParentwad().getLocation().toString() + "]";
        }

        public String getPath() {
            return path;
        }

        public int getFilesize() {
            return filesize;
        }

        public int getOffset() {
            return offset;
        }

        /**
         * An offset of 170 gives aa.
         */
        public String getHexOffset() {
            return Integer.toHexString(offset);
        }

        public int getVersion() {
            return version;
        }

        public Wad getParentwad() {
            return parentwad;
        }
    }

    /**
     * Worker that extractFileFromWad runs on its own thread; it shares the outer instance's path
     * list, map, tmp folder and shutdown hook field.
     */
    private class SingleFileTmpExtractor implements Runnable {

        Wad wad;
        String relpathname;
        private final CyclicBarrier barrier;

        public SingleFileTmpExtractor(Wad wad, String relpathname, CyclicBarrier barrier) {
            this.wad = wad;
            this.relpathname = relpathname;
            this.barrier = barrier;
        }

        @Override
        public void run() {
            try {
                extractFileFromWadtotmpdir(relpathname);
                // Reached only after the extraction call returns, and it releases the caller
                // waiting on the same barrier.
                barrier.await();
            } catch (InterruptedException ex) {
                Logger.getLogger(Wad.class.getName()).log(Level.SEVERE, null, ex);
            } catch (BrokenBarrierException ex) {
                Logger.getLogger(Wad.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

        /**
         * Dump the requested file into the tmp directory, then return its File.
         *
         * @param relativepath
         * @return
         */
        public synchronized File extractFileFromWadtotmpdir(String relativepath) {
            String relpth = relativepath;
            int indexofpath = -1;
            // An exact match is tried first, then the same name with the other separator. An
            // archive compiled on Windows may hold maps\e1.dat; a request for maps/e1.dat on Linux
            // fails the exact match, matches after the swap, and keeps relpth as maps/e1.dat for
            // the copy it writes.
            if (relativePaths.indexOf(relativepath) == -1) {
                if (relativepath.contains("/")) {
                    if (relativePaths.indexOf(relativepath.replaceAll("/", "\\\\")) == -1) {
                        // This return comes before the try, so a name that matches in neither form
                        // registers no shutdown hook.
                        return null;
                    } else {
                        // On Windows the copy is written under the backslash form; elsewhere
                        // relpth keeps the caller's spelling.
                        if (System.getProperty("os.name").contains("Win")) {
                            relpth = relativepath.replaceAll("/", "\\\\");
                        }
                        indexofpath = relativePaths.indexOf(relativepath.replaceAll("/", "\\\\"));
                    }
                } else if (relativepath.contains("\\")) {
                    if (relativePaths.indexOf(relativepath.replaceAll("\\\\", "/")) == -1) {
                        return null;
                    } else {
                        if (System.getProperty("os.name").contains("Linux")) {
                            relpth = relativepath.replaceAll("\\\\", "/");
                        }
                        indexofpath = relativePaths.indexOf(relativepath.replaceAll("\\\\", "/"));
                    }
                }
            } else {
                indexofpath = relativePaths.indexOf(relativepath);
            }
            File ret = null;
            try {
                FileInputStream in = new FileInputStream(wad.getLocation());

                ret = new File(getTmpfolder() + fs + relpth);
                // The check comes before any directory is made, so a stored name such as ../x
                // creates nothing outside the tmp folder.
                if (!isInsideFolder(getTmpfolder(), ret)) {
                    System.err.println("Entry lies outside the tmp folder: " + relpth);
                    in.close();
                    return null;
                }
                // An existing copy is reused as it is; the archive is only read on the first
                // request for a name.
                if (ret.exists()) {
                    System.out.println(relpth + " already extracted.");
                    in.close();
                    return ret;
                } else {
                    System.out.println(relpth + " not extracted, doing so.");
                }

                // A name with no separator that is not listed leaves indexofpath at -1, so get(-1)
                // below throws and ends in the not-found message.
                int foff = 0;
                int fsize = 0;
                try {
                    foff = wadmap.get(relativePaths.get(indexofpath)).getOffset();
                    fsize = wadmap.get(relativePaths.get(indexofpath)).getFilesize();

                } catch (Exception e) {
                    e.printStackTrace();
                    System.err.println("404 File not found.  Forgot the folders in the name?");
                    in.close();
                    return null;
                }
                // The stream is positioned here, which is why processStreams is given an offset of
                // 0.
                in.skip(foff);
                String ofilename = relpth;
                if (relpth.contains("/")) {
                    ofilename = relpth.substring(relpth.lastIndexOf("/") + 1);
                } else if (relpth.contains("\\")) {
                    ofilename = relpth.substring(relpth.lastIndexOf("\\") + 1);
                }
                // Everything before the last segment is the parent, so maps/e1.dat gives maps/;
                // mkdirs also creates the tmp folder itself on first use.
                File filepath = new File(getTmpfolder() + fs + relpth.substring(0, relpth.lastIndexOf(ofilename)));
                filepath.mkdirs();
                FileOutputStream out = new FileOutputStream(getTmpfolder() + fs + relpth);
                processStreams(in, out, 4096, fsize, 0);
            } catch (Exception ex) {
                Logger.getLogger(Wad.class.getName()).log(Level.SEVERE, null, ex);
            } finally {

                // finally runs on every exit from the try, including the early null returns, so
                // the first call to get this far registers a single deleter for the whole tmp
                // folder.
                if (shutdownhook == null) {
                    shutdownhook = new Thread(new TempFolderDeleter(getTmpfolder()), getTmpfolder().getPath() + " deleter");
                    Runtime.getRuntime().addShutdownHook(shutdownhook);
                }
            }
            return ret;
        }
    }

    /**
     * Deletes a folder tree when run, either as a shutdown hook or through runShutdownHook.
     */
    private class TempFolderDeleter implements Runnable {

        File folder;

        public TempFolderDeleter(File folder) {
            this.folder = folder;
        }

        @Override
        public void run() {
            System.out.println("Running tmp dir cleaner.");
            delete(folder);
            System.out.println("Tmp dir cleaned.\nGood... bye.....");
        }

        /**
         * Children are deleted first because File.delete fails on a folder that is not empty; if
         * the tmp folder was never made, its delete fails and the message is printed for it.
         */
        private void delete(File f) {
            if (f.isDirectory()) {
                for (File c : f.listFiles()) {
                    delete(c);
                }
            }
            if (!f.delete()) {
                System.err.println("File deletion derp because of this bugger:\n" + f.getPath());
            }
        }
    }

    /**
     * Writes one block per entry to waddump.txt in the user's home folder, replacing any earlier
     * dump; sizes are written in decimal and offsets in hex, so an offset of 170 shows as aa.
     */
    public void dumpWadInfo() {
        try {
            FileOutputStream out = new FileOutputStream(new File(System.getProperty("user.home") + fs + "waddump.txt"));
            for (int i = 0; i < getNumFiles(); i++) {
                out.write("File: ".getBytes());
                out.write(getRelativefilenames().get(i).getBytes());
                out.write("\n".getBytes());
                out.write("Size: ".getBytes());
                out.write(Integer.toString(wadmap.get(relativePaths.get(i)).getFilesize()).getBytes());
                out.write("\n".getBytes());
                out.write("Offset: ".getBytes());
                out.write(Integer.toHexString(wadmap.get(relativePaths.get(i)).getOffset()).getBytes());
                out.write("\n".getBytes());
                out.write("-----------------------------\n".getBytes());
            }
            out.close();
        } catch (Exception ex) {
            Logger.getLogger(Wad.class.getName()).log(Level.SEVERE, null, ex);

        }
        System.err.println("Dumped wad info.");
    }
}
