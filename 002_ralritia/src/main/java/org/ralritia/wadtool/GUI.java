/*
 * Builds a two-tab Swing window for unpacking a WAD archive into files and packing a folder back
 * into a WAD. Choosing a WAD opens it as a Wad, lists its entry names in wadTree, and selecting an
 * entry extracts that entry into the Wad's temp folder for preview. Choosing a folder starts a
 * background walk that fills folderTree one entry at a time; every tree change is made on the
 * event thread, and only while that walk is still the one in filetreebuilder. The Extract and
 * Compile buttons use either the native Wad methods or the external tool, depending on the Edit
 * menu radio buttons, and Extract can be followed by a backup copy under the user's home folder.
 */
package org.ralritia.wadtool;

import java.awt.EventQueue;
import java.awt.Toolkit;
import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

import org.ralritia.wad.Wad;

/**
 * The main window; the event handlers read the current WAD, folder and worker thread from the
 * instance fields declared at the end of the class.
 */
public class GUI extends javax.swing.JFrame {
    
    /**
     * Listeners go on the trees only after initComponents has created them; the selection
     * listeners then drive the previews on both tabs.
     */
    public GUI() {
        initComponents();
        folderTree.addTreeSelectionListener(new FileTreeListener());
        wadTree.addTreeSelectionListener(new WadTreeListener());
    }
    
    /**
     * Builds every widget and layout; it must run before anything touches the component fields,
     * which stay null until then.
     */
    private void initComponents() {

        buttonGroup1 = new javax.swing.ButtonGroup();
        jTabbedPane1 = new javax.swing.JTabbedPane();
        jPanel2 = new javax.swing.JPanel();
        extractSplitpane = new javax.swing.JSplitPane();
        jScrollPane1 = new javax.swing.JScrollPane();
        wadTree = new javax.swing.JTree();
        extractpreviewpanel = new javax.swing.JPanel();
        wadsLabel = new javax.swing.JLabel();
        jLabel2 = new javax.swing.JLabel();
        extractButton = new javax.swing.JButton();
        jPanel4 = new javax.swing.JPanel();
        jLabel3 = new javax.swing.JLabel();
        folderLabel = new javax.swing.JLabel();
        compileSplitpane = new javax.swing.JSplitPane();
        jScrollPane3 = new javax.swing.JScrollPane();
        folderTree = new javax.swing.JTree();
        compilepreviewpanel = new javax.swing.JPanel();
        compileButton = new javax.swing.JButton();
        jMenuBar1 = new javax.swing.JMenuBar();
        jMenu1 = new javax.swing.JMenu();
        loadWADOption = new javax.swing.JMenuItem();
        compWADOption = new javax.swing.JMenuItem();
        jMenu2 = new javax.swing.JMenu();
        backupWadsButton = new javax.swing.JMenuItem();
        autobackupwadscheck = new javax.swing.JCheckBoxMenuItem();
        jSeparator1 = new javax.swing.JPopupMenu.Separator();
        usenativeradio = new javax.swing.JRadioButtonMenuItem();
        useogunradio = new javax.swing.JRadioButtonMenuItem();
        jMenu3 = new javax.swing.JMenu();
        jMenuItem1 = new javax.swing.JMenuItem();
        testbutton = new javax.swing.JMenuItem();

        // Closing the window ends the JVM, which also ends any tree walk still running.
        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
        setTitle("Doc's Wad Tool | Beta 1.6");

        // The divider starts 300 px from the left, and a resize weight of 0.4 gives the tree 40%
        // of any extra width, so widening by 100 px moves the divider to 340.
        extractSplitpane.setDividerLocation(300);
        extractSplitpane.setResizeWeight(0.4);

        // Both trees start as a single "-" node until a WAD or folder is chosen.
        wadTree.setModel(new javax.swing.tree.DefaultTreeModel(
            new javax.swing.tree.DefaultMutableTreeNode("-")
        ));
        jScrollPane1.setViewportView(wadTree);

        extractSplitpane.setLeftComponent(jScrollPane1);

        javax.swing.GroupLayout extractpreviewpanelLayout = new javax.swing.GroupLayout(extractpreviewpanel);
        extractpreviewpanel.setLayout(extractpreviewpanelLayout);
        extractpreviewpanelLayout.setHorizontalGroup(
            extractpreviewpanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGap(0, 462, Short.MAX_VALUE)
        );
        extractpreviewpanelLayout.setVerticalGroup(
            extractpreviewpanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGap(0, 379, Short.MAX_VALUE)
        );

        extractSplitpane.setRightComponent(extractpreviewpanel);

        // Clicking either this label or the "WAD:" label opens the same chooser as File > Load
        // WAD.
        wadsLabel.setText("Not set (click here)");
        wadsLabel.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                wadsLabelMouseClicked(evt);
            }
        });

        jLabel2.setText("WAD:");
        jLabel2.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                jLabel2MouseClicked(evt);
            }
        });

        // Extract stays disabled until loadWADOptionActionPerformed has a WAD, so the handler can
        // rely on wad_toExtract being set.
        extractButton.setText("Extract!");
        extractButton.setEnabled(false);
        extractButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                extractButtonActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout jPanel2Layout = new javax.swing.GroupLayout(jPanel2);
        jPanel2.setLayout(jPanel2Layout);
        jPanel2Layout.setHorizontalGroup(
            jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, jPanel2Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                    .addComponent(extractSplitpane, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.DEFAULT_SIZE, 768, Short.MAX_VALUE)
                    .addGroup(javax.swing.GroupLayout.Alignment.LEADING, jPanel2Layout.createSequentialGroup()
                        .addComponent(jLabel2)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(wadsLabel))
                    .addComponent(extractButton, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.DEFAULT_SIZE, 768, Short.MAX_VALUE))
                .addContainerGap())
        );
        jPanel2Layout.setVerticalGroup(
            jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel2Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel2)
                    .addComponent(wadsLabel))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(extractSplitpane)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(extractButton)
                .addContainerGap())
        );

        // The Extract tab is index 0 and Compile is index 1; the load handlers switch tabs by
        // these indices, so adding or reordering tabs must keep them in step.
        jTabbedPane1.addTab("Extract", jPanel2);

        jLabel3.setText("Folder to compile:");
        jLabel3.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                jLabel3MouseClicked(evt);
            }
        });

        folderLabel.setText("Not set (click here)");
        folderLabel.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                folderLabelMouseClicked(evt);
            }
        });

        compileSplitpane.setDividerLocation(300);
        compileSplitpane.setResizeWeight(0.4);

        folderTree.setModel(new javax.swing.tree.DefaultTreeModel(
            new javax.swing.tree.DefaultMutableTreeNode("-")
        ));
        jScrollPane3.setViewportView(folderTree);

        compileSplitpane.setLeftComponent(jScrollPane3);

        javax.swing.GroupLayout compilepreviewpanelLayout = new javax.swing.GroupLayout(compilepreviewpanel);
        compilepreviewpanel.setLayout(compilepreviewpanelLayout);
        compilepreviewpanelLayout.setHorizontalGroup(
            compilepreviewpanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGap(0, 462, Short.MAX_VALUE)
        );
        compilepreviewpanelLayout.setVerticalGroup(
            compilepreviewpanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGap(0, 379, Short.MAX_VALUE)
        );

        compileSplitpane.setRightComponent(compilepreviewpanel);

        compileButton.setText("Compile!");
        // Compile is enabled by FileTreeBuilder.run once a folder walk starts, so folder_toCompile
        // is set whenever it can be clicked.
        compileButton.setEnabled(false);
        compileButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                compileButtonActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout jPanel4Layout = new javax.swing.GroupLayout(jPanel4);
        jPanel4.setLayout(jPanel4Layout);
        jPanel4Layout.setHorizontalGroup(
            jPanel4Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, jPanel4Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel4Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                    .addComponent(compileSplitpane, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.DEFAULT_SIZE, 768, Short.MAX_VALUE)
                    .addGroup(javax.swing.GroupLayout.Alignment.LEADING, jPanel4Layout.createSequentialGroup()
                        .addComponent(jLabel3)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(folderLabel))
                    .addComponent(compileButton, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.DEFAULT_SIZE, 768, Short.MAX_VALUE))
                .addContainerGap())
        );
        jPanel4Layout.setVerticalGroup(
            jPanel4Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel4Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel4Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel3)
                    .addComponent(folderLabel))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(compileSplitpane)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(compileButton)
                .addContainerGap())
        );

        // Each tab uses the same layout: a label row, the split pane that stretches with the
        // window, then a full-width button.
        jTabbedPane1.addTab("Compile", jPanel4);

        jMenu1.setText("File");

        loadWADOption.setText("Load WAD");
        loadWADOption.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                loadWADOptionActionPerformed(evt);
            }
        });
        jMenu1.add(loadWADOption);

        compWADOption.setText("Load folder");
        compWADOption.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                compWADOptionActionPerformed(evt);
            }
        });
        jMenu1.add(compWADOption);

        jMenuBar1.add(jMenu1);

        jMenu2.setText("Edit");

        backupWadsButton.setText("Backup WAD");
        backupWadsButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                backupWadsButtonActionPerformed(evt);
            }
        });
        jMenu2.add(backupWadsButton);

        // Read only at the end of an extraction, where a ticked box triggers the same backup as
        // Edit > Backup WAD.
        autobackupwadscheck.setText("Auto-Backup WADs");
        jMenu2.add(autobackupwadscheck);
        jMenu2.add(jSeparator1);

        // Both radio items share buttonGroup1 and native is preselected, so one of the two
        // branches in the Extract and Compile handlers is normally taken.
        buttonGroup1.add(usenativeradio);
        usenativeradio.setSelected(true);
        usenativeradio.setText("Use native methods");
        jMenu2.add(usenativeradio);

        buttonGroup1.add(useogunradio);
        useogunradio.setText("Use Ogun's tool");
        jMenu2.add(useogunradio);

        jMenuBar1.add(jMenu2);

        jMenu3.setText("Misc");

        jMenuItem1.setText("Dump wad info");
        jMenuItem1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMenuItem1ActionPerformed(evt);
            }
        });
        jMenu3.add(jMenuItem1);

        testbutton.setText("Test");
        testbutton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                testbuttonActionPerformed(evt);
            }
        });
        jMenu3.add(testbutton);

        jMenuBar1.add(jMenu3);

        setJMenuBar(jMenuBar1);

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(jTabbedPane1, javax.swing.GroupLayout.Alignment.TRAILING)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(jTabbedPane1)
        );

        // pack sizes the frame from the preferred sizes above, such as the 462 x 379 preview
        // panels plus the 300 px tree side.
        pack();
    }                         

    /**
     * Also called with a null event from both Extract-tab labels; evt is never read.
     */
    private void loadWADOptionActionPerformed(java.awt.event.ActionEvent evt) {                                              
        JFileChooser jfc = new JFileChooser();
        // Opens in the folder of the previous approved choice, starting at the user's home folder.
        jfc.setCurrentDirectory(extr_lastdir);
        jfc.setFileFilter(new FileNameExtensionFilter("WAD File", "WAD", "wad"));
        jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
        jfc.setMultiSelectionEnabled(false);
        // Cancel or closing the dialog leaves the current WAD, tree and labels unchanged.
        int result = jfc.showOpenDialog(rootPane);
        if(result != JFileChooser.APPROVE_OPTION)
            return;

        // The Extract tab is shown as soon as a choice is approved, even if no file comes back.
        jTabbedPane1.setSelectedIndex(0);
        File wad = jfc.getSelectedFile();
        if(wad == null)
            return;
        // The folder the chooser was showing becomes the start folder next time.
        extr_lastdir = jfc.getCurrentDirectory();
        
        wad_toExtract = wad;
        // wadtoextract is this WAD's before the tree lists its entries and a selection can reach
        // WadTreeListener. The previous Wad gets its shutdown hook run before it is replaced.
        if(wadtoextract != null)
            wadtoextract.runShutdownHook();
        wadtoextract = new Wad(wad_toExtract);
        extractButton.setEnabled(true);
        wadsLabel.setText(wad.getPath());
        // The tree lists the entries of the Wad just made. run() is called directly, so no new
        // thread is started.
        new WadTreeBuilder(wadtoextract).run();
    }

    /**
     * Also reached from both Compile-tab labels with a null event.
     */
    private void compWADOptionActionPerformed(java.awt.event.ActionEvent evt){
        JFileChooser jfc = new JFileChooser();
        jfc.setCurrentDirectory(comp_lastdir);
        jfc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        jfc.setMultiSelectionEnabled(false);
        
        int result = jfc.showOpenDialog(rootPane);
        if(result != JFileChooser.APPROVE_OPTION)
            return;
        
        // A directory choice moves to the Compile tab.
        jTabbedPane1.setSelectedIndex(1);
        File folder = jfc.getSelectedFile();
        if(folder == null)
            return;
        comp_lastdir = jfc.getCurrentDirectory();
        folder_toCompile = folder;
        folderLabel.setText(folder.getPath());
        // The placeholder root shows at once; the walk started next replaces the model as it finds
        // entries.
        folderTree.setModel(new DefaultTreeModel(new DefaultMutableTreeNode("Reading folders...")));
        constructFileTree(folder);
        
    }
    
    /**
     * Uses the file chosen in loadWADOptionActionPerformed, and the native branch writes the
     * extracted files into that WAD's own parent folder.
     */
    private void extractButtonActionPerformed(java.awt.event.ActionEvent evt) {                                              
        if(useogunradio.isSelected())
            Wadtool.ogun_extract(wad_toExtract);
        else if(usenativeradio.isSelected())
            new Wad(wad_toExtract).extract(wad_toExtract.getParentFile());
        else System.err.println("WAT.");
        
        // The backup runs after the extraction, and any exception it throws is printed, so the
        // extraction's outcome is unaffected.
        if(autobackupwadscheck.isSelected()){
            try {
                backupWadsButtonActionPerformed(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }                                             

    private void compileButtonActionPerformed(java.awt.event.ActionEvent evt) {                                              
        // The native branch writes the archive beside the folder, named after it: compiling
        // /home/u/maps produces /home/u/maps.WAD.
        if(useogunradio.isSelected())
            Wadtool.ogun_compile(folder_toCompile);
        else if(usenativeradio.isSelected())
            Wad.compile(folder_toCompile, new File(folder_toCompile.getParentFile() + fs + folder_toCompile.getName() + ".WAD"), true);
        else System.err.println("WAT.");
    }                                             

    /**
     * Clicking the path label reopens the WAD chooser.
     */
    private void wadsLabelMouseClicked(java.awt.event.MouseEvent evt) {
        loadWADOptionActionPerformed(null);
    }

    private void folderLabelMouseClicked(java.awt.event.MouseEvent evt) {
        compWADOptionActionPerformed(null);
    }

    private void jLabel3MouseClicked(java.awt.event.MouseEvent evt) {
        compWADOptionActionPerformed(null);
    }

    /**
     * The "WAD:" caption does the same as the path label next to it.
     */
    private void jLabel2MouseClicked(java.awt.event.MouseEvent evt) {
        loadWADOptionActionPerformed(null);
    }

    private void testbuttonActionPerformed(java.awt.event.ActionEvent evt) {
    }

    /**
     * Keeps numbered copies of the loaded WAD under ~/WadBackups/<name>, <name>1, <name>2 and so
     * on, one copy per folder, and adds a new one only when the latest differs by MD5. Also called
     * with a null event after Extract when auto-backup is ticked.
     */
    private void backupWadsButtonActionPerformed(java.awt.event.ActionEvent evt) {
        if(backupinprogress)
            JOptionPane.showMessageDialog(rootPane, "Backup in progress, please wait.", "Backup", JOptionPane.INFORMATION_MESSAGE);
        System.out.println("Going to backup wads?");
        if(wad_toExtract != null){
            System.out.println("Backing up wads.");
            // The backup root depends only on the user.home property, not on where the WAD lives.
            File userhome = new File(System.getProperty("user.home"));
            File wadbackupfolder = new File(userhome + fs + "WadBackups");
            File wadfoldert = new File(wadbackupfolder + fs + wad_toExtract.getName());
            int folderIndex = 1;
            // Picks the latest backup folder. If MAP.WAD and MAP.WAD1 already exist under
            // ~/WadBackups, the result is MAP.WAD1, whose copy the MD5 check below compares.
            while(new File(wadbackupfolder + fs + wad_toExtract.getName() + folderIndex).exists()){
                wadfoldert = new File(wadbackupfolder + fs + wad_toExtract.getName() + folderIndex);
                ++folderIndex;
            }
            // Declared final so the anonymous Runnable below can read it.
            final File wadfolder = wadfoldert;
            if(!wadbackupfolder.exists())
                wadbackupfolder.mkdir();
            if(!wadfolder.exists())
                wadfolder.mkdir();
            
            // With no copy in the latest folder, the copy runs on a new thread, so this handler
            // returns before copying ends.
            if(!(new File(wadfolder + fs + wad_toExtract.getName())).exists()){
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        Preloader.copyfile(wad_toExtract, new File(wadfolder+ fs + wad_toExtract.getName()));
                    }
                }).start();
                
            }else{
                // Both files are read in full for their checksums on the calling thread before any
                // copy is made.
                if(md5match(wad_toExtract, new File(wadfolder + fs + wad_toExtract.getName()))){
                    System.out.println("No need to backup; latest backup matches current wad.");
                }else{
                    System.out.println("The md5s do not match.  Backing up.");
                    // Finds the first unused numbered folder, starting at index 1. If MAP.WAD and
                    // MAP.WAD1 exist, wadfolder is MAP.WAD1; the loop tries MAP.WAD1 and then
                    // MAP.WAD2, and stops at MAP.WAD2 because it is free.
                    File outputfolder = wadfolder;
                    System.err.println(wadfolder);
                    if(outputfolder.exists() && outputfolder.isDirectory()){
                        // The loop runs at least once, because outputfolder starts as wadfolder,
                        // which was created above if it was missing.
                        int outputIndex = 1;
                        while(outputfolder.exists()){
                            outputfolder = (new File(wadbackupfolder + fs + wad_toExtract.getName() + outputIndex));
                            ++outputIndex;
                        }
                        outputfolder.mkdirs();
                        // Unlike the first-copy case, this copy runs on the calling thread, so the
                        // window waits until it ends.
                        Preloader.copyfile(wad_toExtract, new File(outputfolder + fs + wad_toExtract.getName()));
                    }
                }
            }
        }else
            JOptionPane.showMessageDialog(rootPane, "Wad not loaded D:", "Derp", JOptionPane.ERROR_MESSAGE);
        // Runs on every path, including when no WAD is loaded.
        System.gc();
    }

    /**
     * Works on the Wad object made at load time, not on a fresh one.
     */
    private void jMenuItem1ActionPerformed(java.awt.event.ActionEvent evt) {
        if(wadtoextract != null)
            wadtoextract.dumpWadInfo();
        else
            JOptionPane.showMessageDialog(rootPane, "Wad not loaded D:", "Derp", JOptionPane.ERROR_MESSAGE);
    }
    
    /**
     * Compares two files by MD5 digest and logs how long both digests took. Any exception while
     * hashing is logged and leaves that digest as it was before the call.
     */
    private boolean md5match(File file1, File file2){
        System.out.println("Starting md5 match.");
        long start = System.currentTimeMillis();
        String md5_1 = "";
        String md5_2 = "";
        try {
            md5_1 = MD5Checksum.getMD5Checksum(file1.getPath());
            md5_2 = MD5Checksum.getMD5Checksum(file2.getPath());
        } catch (Exception ex) {
            Logger.getLogger(GUI.class.getName()).log(Level.SEVERE, null, ex);
        }
        long time = System.currentTimeMillis() - start;
        System.out.println("Finished md5 match in " + time + " milliseconds.");
        System.out.println(file1.getName()+ ": " + md5_1);
        System.out.println(file2.getName()+ ": " + md5_2);
        
        return md5_1.equals(md5_2);
    }
    
    /**
     * Starts a new folder walk. Runs on the event thread, which is also where changeTree compares
     * filetreebuilder, so replacing the field and checking it never happen at the same time.
     */
    private void constructFileTree(File rootdir){
        if(filetreebuilder != null){
            // An earlier builder still walking would keep replacing folderTree's model. Once it is
            // no longer filetreebuilder it changes the tree no more; the interrupt cuts its pause.
            filetreebuilder.interrupt();
            filetreebuilder = null;
        }
        // Naming the thread makes it easy to spot in a thread dump.
        filetreebuilder = new Thread(new FileTreeBuilder(rootdir), "Tree Builder");
        filetreebuilder.start();
    }
    
    /**
     * Node payload for the folder tree; toString is what JTree shows, so each node displays only
     * the file's name, while the full File stays available.
     */
    private class TreeMember{
        public File file;
        public TreeMember(File file){
            this.file = file;
        }
        
        @Override
        public String toString(){
            return file.getName();
        }
    }
    
    /**
     * Walks one folder depth-first on its own thread and publishes each entry as it is found.
     * Every change goes through changeTree, so a walk that has been replaced stops changing the
     * tree.
     */
    private class FileTreeBuilder implements Runnable{
        File rootdir;
        long systime = 0;
        /**
         * Root of the tree being built; it holds a TreeMember until the walk finishes, then the
         * folder's plain name.
         */
        DefaultMutableTreeNode top;
        
        public FileTreeBuilder(File rootdir){
            this.rootdir = rootdir;
        }

        @Override
        public void run() {
            System.out.println("Running tree builder");
            // The root must hold a TreeMember, because findChildNodes casts the user object of
            // each node it visits.
            top = new DefaultMutableTreeNode(new TreeMember(rootdir));
            compileButton.setEnabled(true);
            findChildNodes(top);
            // Final step: installs the finished tree. The label set by updateNodeTree is replaced
            // with the folder's bare name, which FileTreeListener uses as the first part of a
            // selected path.
            changeTree(new Runnable() {
                @Override
                public void run() {
                    updateNodeTree(top);
                    top.setUserObject(rootdir.getName());
                }
            });
            System.out.println("Tree builder done");
        }
        
        /**
         * Sets the root label to "<name> (reading files...)" and installs a whole new model, so
         * JTree redraws from top. Must run on the event thread, which is why only changeTree calls
         * it.
         */
        private void updateNodeTree(DefaultMutableTreeNode node){
            node.setUserObject(rootdir.getName() + " (reading files...)");
            folderTree.setModel(new DefaultTreeModel(node));
        }
        /**
         * Lists node's folder and adds one child per entry in the order listFiles returns them.
         * Subfolders are filled in fully before their own node is attached to the parent.
         */
        private void findChildNodes(final DefaultMutableTreeNode node){
            TreeMember parentNode = (TreeMember)node.getUserObject();
            File[] files = parentNode.file.listFiles();
            if(files == null) // A folder that can't be read shows no children.
                return;
            for (final File file : files) {
                final DefaultMutableTreeNode newNode = new DefaultMutableTreeNode(new TreeMember(file));
                // Recursing first means a subfolder appears in the tree with all of its contents
                // already in place.
                if(file.isDirectory()){
                    findChildNodes(newNode);
                }
                // Each single added entry rebuilds the shown model. A false result ends this
                // level, and every enclosing level then stops at its own next changeTree call,
                // which also finds the walk replaced.
                if(!changeTree(new Runnable() {
                    @Override
                    public void run() {
                        node.add(newNode);
                        updateNodeTree(top);
                    }
                }))
                    return;
                // A 2 ms pause per entry, so a folder of 1000 entries takes at least 2 seconds to
                // appear. An interrupt only cuts the pause short; the next changeTree call decides
                // whether to go on.
                try {
                    Thread.sleep(2);
                } catch (Exception ex) {
                }
            }
            
        }

        /**
         * Makes a change to the tree on the event thread, where Swing reads it, while this walk is
         * still filetreebuilder. Returns false once a newer walk has taken its place.
         */
        private boolean changeTree(final Runnable change){
            // Captured before leaving this thread, because inside the event-thread Runnable
            // currentThread would be the event thread.
            final Thread walk = Thread.currentThread();
            // A one-element array lets the event-thread Runnable hand its result back to this
            // thread; it stays false if the Runnable never ran.
            final boolean[] newest = new boolean[1];
            try {
                EventQueue.invokeAndWait(new Runnable() {
                    @Override
                    public void run() {
                        // Comparing thread identity is enough, because constructFileTree always
                        // stores a new Thread for each walk.
                        newest[0] = filetreebuilder == walk;
                        if(newest[0])
                            change.run();
                    }
                });
            } catch (InterruptedException ex) {
                // A newer walk has begun while this one waited.
            } catch (java.lang.reflect.InvocationTargetException ex) {
                Logger.getLogger(GUI.class.getName()).log(Level.SEVERE, null, ex);
            }
            return newest[0];
        }
        
    }
    
    /**
     * Previews a file chosen on the Compile tab by rebuilding its path on disk from the names
     * along the tree path.
     */
    private class FileTreeListener implements TreeSelectionListener{
        
        @Override
        public void valueChanged(TreeSelectionEvent e) {
            // Null when the selection is cleared.
            DefaultMutableTreeNode n = (DefaultMutableTreeNode)folderTree.getLastSelectedPathComponent();
            String pathbuf = "";
            if(n == null)
                return;

            if(folder_toCompile == null)
                return;

            // The path starts at the root's label. After a finished walk this is the folder's own
            // name, so selecting maps > textures > a.png under /home/u/maps gives
            // "maps/textures/a.png/".
            for (Object object : n.getUserObjectPath()) {
                pathbuf += object.toString() + "/";
            }
            // Trims the final "/" (pathbuf has at least the root's entry) and rebuilds the path
            // from the folder's parent: /home/u + "maps/textures/a.png". While the root still
            // reads "(reading files...)", the path does not exist and nothing is shown.
            File objectpath = new File(folder_toCompile.getParentFile().getPath() + fs + pathbuf.substring(0, pathbuf.length() - 1));
            // Folders and missing paths give no preview.
            if(objectpath.isFile())
                PreviewPaneler.setPanelPreview(compileSplitpane, objectpath, compilepreviewpanel);
        }
        
    }
    
    /**
     * Extracts and previews the chosen WAD entry. Entry names come from the WAD itself, so the
     * path built from them is checked to stay inside the Wad's temp folder before anything is
     * extracted.
     */
    private class WadTreeListener implements TreeSelectionListener{

        @Override
        public void valueChanged(TreeSelectionEvent e) {
            DefaultMutableTreeNode n = (DefaultMutableTreeNode)wadTree.getLastSelectedPathComponent();
            if(n == null || wad_toExtract == null)
                return;
            
            // Normalise both slash kinds in the entry name to '/'
            String[] split = n.getUserObject().toString().split("/|\\\\");
            // Joins the parts with "/": an entry named "TEXTURES\WALL.TGA" becomes
            // "TEXTURES/WALL.TGA". The root node, labelled "<name>.WAD", goes through the same
            // steps.
            String pathbuf = "";
            for (int i = 0; i < split.length; ++i) {
                pathbuf += split[i];
                if(i+1 < split.length)
                    pathbuf += "/";
            }
            // wadtoextract is the Wad made from the same file as wad_toExtract, since both are set
            // together when a WAD is loaded.
            File tmpfolder = wadtoextract.getTmpfolder();
            File objectpath = new File(tmpfolder.getPath() + fs + pathbuf);
            // An entry such as "../x" normalises to a path outside tmpfolder and is skipped, as is
            // a name that resolves to tmpfolder itself.
            if(!isWithinFolder(tmpfolder, objectpath))
                return;
            // The entry is extracted on the event thread when it is selected, and only then can
            // the isFile check below succeed.
            wadtoextract.extractFileFromWad(pathbuf);
            if(objectpath.isFile()){
                System.err.println(objectpath.getPath());
                PreviewPaneler.setPanelPreview(extractSplitpane, objectpath, extractpreviewpanel);
            }
        }
        
    }
    
    /**
     * Fills wadTree with one flat node per entry name of a loaded Wad;
     * loadWADOptionActionPerformed calls run directly on the event thread.
     */
    private class WadTreeBuilder implements Runnable{

        final Wad wad;
        public WadTreeBuilder(Wad wad){
            this.wad = wad;
        }
        @Override
        public void run() {
            simpleTreeBuilder();
        }
        
        /**
         * Entries are not grouped into folders: a name like "A/B.TGA" is a single leaf under the
         * root.
         */
        private void simpleTreeBuilder(){
            DefaultMutableTreeNode root = new DefaultMutableTreeNode(wad.getName()+".WAD");
            // Holds the Wad's lock while reading the name list, so any other code that locks the
            // same Wad cannot run during the loop.
            synchronized(wad){
                for (String string : wad.getRelativefilenames()) {
                    root.add(new DefaultMutableTreeNode(string));
                }
            }
            // Replacing the model clears the previous selection and drops the old WAD's nodes.
            wadTree.setModel(new DefaultTreeModel(root));
        }
    }
    
    /**
     * Creates and shows the window on the event thread, as Swing requires.
     */
    public static void main(String args[]) {
        java.awt.EventQueue.invokeLater(new Runnable() {
            public void run() {
                GUI gui = new GUI();
                // Puts the top-left corner 400 px left of and 250 px above the screen centre; on a
                // 1920 x 1080 screen that is (560, 290).
                gui.setLocation(Toolkit.getDefaultToolkit().getScreenSize().width/2 - 400, Toolkit.getDefaultToolkit().getScreenSize().height/2 - 250);
                gui.setVisible(true);
            }
        });
    }
    
    /**
     * Prints the value's toString to standard output, so null prints "null".
     */
    public static void log(Object o){
        System.out.println(o);
    }
    
    /**
     * Path.startsWith compares whole name elements after normalising, so /tmp/ab is not inside
     * /tmp/a, and /tmp/a/../b normalises to /tmp/b, which is also outside.
     */
    private static boolean isWithinFolder(File base, File file){
        java.nio.file.Path basePath = base.toPath().toAbsolutePath().normalize();
        java.nio.file.Path filePath = file.toPath().toAbsolutePath().normalize();
        return filePath.startsWith(basePath) && !filePath.equals(basePath);
    }
    
    /**
     * Start folders for the two choosers, updated after each approved choice.
     */
    File comp_lastdir = new File(System.getProperty("user.home"));
    File extr_lastdir = new File(System.getProperty("user.home"));
    /**
     * The walk currently allowed to change folderTree; changeTree compares it on the event thread,
     * and constructFileTree replaces it.
     */
    Thread filetreebuilder = null;
    /**
     * The chosen WAD file on disk; the handlers use it for extraction and backups.
     */
    private File wad_toExtract = null;
    private File folder_toCompile = null;
    
    /**
     * Parsed form of wad_toExtract, used by the entry preview and the info dump; a new one
     * replaces the old on each load.
     */
    Wad wadtoextract;
    /**
     * Platform path separator used when building paths from strings, such as "/" on Unix-like
     * systems.
     */
    static String fs = System.getProperty("file.separator");
    boolean backupinprogress = false;

    /**
     * These component fields are static, so every GUI instance shares one set and the last one
     * built owns them all.
     */
    public static JCheckBoxMenuItem autobackupwadscheck;
    public static JMenuItem backupWadsButton;
    public static ButtonGroup buttonGroup1;
    public static JMenuItem compWADOption;
    private static JButton compileButton;
    public static JSplitPane compileSplitpane;
    public static JPanel compilepreviewpanel;
    private static JButton extractButton;
    public static JSplitPane extractSplitpane;
    public static JPanel extractpreviewpanel;
    public static JLabel folderLabel;
    protected static JTree folderTree;
    public static JLabel jLabel2;
    public static JLabel jLabel3;
    public static JMenu jMenu1;
    public static JMenu jMenu2;
    public static JMenu jMenu3;
    public static JMenuBar jMenuBar1;
    public static JMenuItem jMenuItem1;
    public static JPanel jPanel2;
    public static JPanel jPanel4;
    public static JScrollPane jScrollPane1;
    public static JScrollPane jScrollPane3;
    public static JPopupMenu.Separator jSeparator1;
    public static JTabbedPane jTabbedPane1;
    public static JMenuItem loadWADOption;
    public static JMenuItem testbutton;
    public static JRadioButtonMenuItem usenativeradio;
    public static JRadioButtonMenuItem useogunradio;
    protected static JTree wadTree;
    public static JLabel wadsLabel;
                 
}
