/*
 * Lets the user map the columns of a text deviation survey file to survey quantities before the
 * file is imported. The constructor reads the whole file into a read-only preview and estimates
 * the column count from the average number of tokens per line; picking another file with the "..."
 * button repeats that read. Each check box enables a spinner holding a 1-based column number, and
 * checking a box proposes the column after the highest one already in use. OK requires measured
 * depth, rejects a column used twice or beyond the estimate, then fills the column fields, sets
 * isOK and disposes the dialog. The Header button passes the selected preview text to
 * DialogTVDHeader and keeps its header and TVDSS results.
 */
package rensaza;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashSet;
import java.util.StringTokenizer;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;

import util.SB;
import util.SbugsFileFilter;

/**
 * Dialog to import deviation survey from file. Will display content of selected file and let the user choose which
 * columns hold which survey values.
 */
public class DialogTVDReader extends JDialog {

    /**
     * Deviation file to read
     */
    File file;
    /**
     * Number of columns in the file
     */
    int nColumns = 0;
    /**
     * Flag set to true if OK button is pressed
     */
    boolean isOK = false;
    /**
     * Measured Depth Column
     */
    int depCol;
    /**
     * TVD Column
     */
    int tvdCol;
    /**
     * Inclination Column
     */
    int inclCol;
    /**
     * Azimuth Column
     */
    int azCol;
    /**
     * Horizontal Length Column
     */
    int vsCol;
    /**
     * Northing
     */
    int northCol;
    /**
     * Easting
     */
    int eastCol;
    /**
     * See {@link DialogTVDHeader} for comments
     */
    String header;
    /**
     * See {@link DialogTVDHeader} for comments
     */
    boolean TVDSS;
    
    private JButton jButtonCancel;
    private JButton jButtonHeader;
    private JButton jButtonHelp;
    private JButton jButtonOK;
    private JButton jButtonSelectFile;
    private JCheckBox jCheckBoxAZ;
    private JCheckBox jCheckBoxE;
    private JCheckBox jCheckBoxIC;
    private JCheckBox jCheckBoxMD;
    private JCheckBox jCheckBoxN;
    private JCheckBox jCheckBoxTVD;
    private JCheckBox jCheckBoxVS;
    private JLabel jLabel1;
    private JLabel jLabelNcolumns;
    private JScrollPane jScrollPane1;
    private JSeparator jSeparator1;
    /**
     * Each spinner holds the 1-based column for the check box with the same suffix and is enabled
     * only while that box is checked; measured depth runs from 1 to 15 and starts at 1, the others
     * run from 0 to 15 and start at 0.
     */
    private JSpinner jSpinnerAZ;
    private JSpinner jSpinnerE;
    private JSpinner jSpinnerIC;
    private JSpinner jSpinnerMD;
    private JSpinner jSpinnerN;
    private JSpinner jSpinnerTVD;
    private JSpinner jSpinnerVS;
    private JTextArea jTextAreaFile;
    private JTextField jTextField1;

    /**
     * Creates new form TVDReader
     *
     * @param parent Parent dialog
     * @param modal Boolean if modal
     * @param file The file
     * @throws FileNotFoundException If file not found
     * @throws IOException If IO problem
     */
    public DialogTVDReader(JDialog parent, boolean modal, File file) throws FileNotFoundException, IOException {
        super(parent, modal);        
        this.file = file;
        // The components must exist before init writes the path, preview text and column label
        // into them. Because init reads the whole file here, a missing or unreadable file makes
        // the constructor itself throw, and no dialog is returned.
        initComponents();
        init();
    }

    /**
     * Initialising and clearing of dialog
     *
     * @throws FileNotFoundException If file not found
     * @throws IOException If IO problem
     */
    private void init() throws FileNotFoundException, IOException {
        setTitle("Deviation Survey File Parameters");
        // init also runs after a new file is chosen, so each step overwrites the previous file's
        // path, preview and column count, while the check boxes and spinners keep their current
        // settings.
        jTextField1.setText(file.getPath());
        // Each line is kept with a CRLF ending for the preview and split on space, comma,
        // semicolon or tab. Runs of delimiters count as one, so "1,,2" and "1 ; 2" both give two
        // tokens. Blank lines count as rows with zero tokens.
        BufferedReader reader = new BufferedReader(new FileReader(file));
        StringBuffer sb = new StringBuffer();
        String strLine = "";
        int totrows = 0;
        int tottok = 0;
        while ((strLine = reader.readLine()) != null) {
            sb.append(strLine + "\r\n");
            StringTokenizer tok = new StringTokenizer(strLine, " ,;\t");
            int ncols = tok.countTokens();
            totrows++;
            tottok += ncols;
        }
        reader.close();
        jTextAreaFile.setText(sb.toString());
        // average no. columns per line
        float avgTok = (float) tottok / totrows;
        // Rounded mean, e.g. three data lines of 4 tokens plus one header line of 1 token give
        // 13/4 = 3.25, which becomes 3. An empty file gives 0/0 = NaN, which Math.round turns into
        // 0, so OK then rejects every column because measured depth is at least 1.
        nColumns = Math.round(avgTok);
        jLabelNcolumns.setText("No. of columns: " + nColumns);
        // Pressing Enter anywhere in the dialog triggers OK and its validation.
        getRootPane().setDefaultButton(jButtonOK);
    }

    /**
     * This method is called from within the constructor to initialize the dialog.
     */
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jLabel1 = new JLabel();
        jTextField1 = new JTextField();
        jButtonSelectFile = new JButton();
        jButtonCancel = new JButton();
        jButtonOK = new JButton();
        jButtonHelp = new JButton();
        jScrollPane1 = new JScrollPane();
        jTextAreaFile = new JTextArea();
        jLabelNcolumns = new JLabel();
        jCheckBoxMD = new JCheckBox();
        jSpinnerMD = new JSpinner();
        jCheckBoxTVD = new JCheckBox();
        jSpinnerTVD = new JSpinner();
        jSpinnerIC = new JSpinner();
        jCheckBoxIC = new JCheckBox();
        jSpinnerAZ = new JSpinner();
        jCheckBoxAZ = new JCheckBox();
        jSpinnerVS = new JSpinner();
        jCheckBoxVS = new JCheckBox();
        jSpinnerN = new JSpinner();
        jCheckBoxN = new JCheckBox();
        jSpinnerE = new JSpinner();
        jCheckBoxE = new JCheckBox();
        jButtonHeader = new JButton();
        jSeparator1 = new JSeparator();

        // Closing the window disposes the dialog without touching isOK, so it has the same effect
        // as Cancel.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setMinimumSize(new Dimension(600, 450));
        // Runs once, when the dialog first becomes visible, to bring the preview back to its top.
        addWindowListener(new WindowAdapter() {
            public void windowOpened(WindowEvent evt) {
                formWindowOpened(evt);
            }
        });

        jLabel1.setText("File:");

        // The path can only change through the "..." button, which re-reads the file through init.
        jTextField1.setEditable(false);
        jTextField1.setBackground(new Color(255, 255, 204));

        jButtonSelectFile.setText("...");
        jButtonSelectFile.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonSelectFileActionPerformed(evt);
            }
        });

        jButtonCancel.setText("Cancel");
        jButtonCancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonCancelActionPerformed(evt);
            }
        });

        jButtonOK.setText("OK");
        jButtonOK.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonOKActionPerformed(evt);
            }
        });

        jButtonHelp.setText("Help");
        jButtonHelp.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonHelpActionPerformed(evt);
            }
        });

        // The preview cannot be edited, but text can still be selected in it; the Header button
        // relies on that selection.
        jTextAreaFile.setEditable(false);
        jTextAreaFile.setColumns(20);
        jTextAreaFile.setRows(5);
        jScrollPane1.setViewportView(jTextAreaFile);

        jLabelNcolumns.setFont(new Font("Tahoma", 1, 11));
        jLabelNcolumns.setText("No. columns: ");

        jCheckBoxMD.setText("Measured Depth");
        jCheckBoxMD.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jCheckBoxMDActionPerformed(evt);
            }
        });

        // Measured depth cannot be 0 because it is the one column OK always requires.
        jSpinnerMD.setModel(new SpinnerNumberModel(1, 1, 15, 1));
        jSpinnerMD.setEnabled(false);

        jCheckBoxTVD.setText("TVD");
        jCheckBoxTVD.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jCheckBoxTVDActionPerformed(evt);
            }
        });

        // For the optional quantities 0 is allowed; it is the value a spinner holds while its box
        // is unchecked.
        jSpinnerTVD.setModel(new SpinnerNumberModel(0, 0, 15, 1));
        jSpinnerTVD.setEnabled(false);

        jSpinnerIC.setModel(new SpinnerNumberModel(0, 0, 15, 1));
        jSpinnerIC.setEnabled(false);

        jCheckBoxIC.setText("Inclination");
        jCheckBoxIC.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jCheckBoxICActionPerformed(evt);
            }
        });

        jSpinnerAZ.setModel(new SpinnerNumberModel(0, 0, 15, 1));
        jSpinnerAZ.setEnabled(false);

        jCheckBoxAZ.setText("Azimuth");
        jCheckBoxAZ.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jCheckBoxAZActionPerformed(evt);
            }
        });

        jSpinnerVS.setModel(new SpinnerNumberModel(0, 0, 15, 1));
        jSpinnerVS.setEnabled(false);

        jCheckBoxVS.setText("Horizontal Length");
        jCheckBoxVS.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jCheckBoxVSActionPerformed(evt);
            }
        });

        jSpinnerN.setModel(new SpinnerNumberModel(0, 0, 15, 1));
        jSpinnerN.setEnabled(false);

        jCheckBoxN.setText("Position North");
        jCheckBoxN.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jCheckBoxNActionPerformed(evt);
            }
        });

        jSpinnerE.setModel(new SpinnerNumberModel(0, 0, 15, 1));
        jSpinnerE.setEnabled(false);

        jCheckBoxE.setText("Position East");
        jCheckBoxE.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jCheckBoxEActionPerformed(evt);
            }
        });

        jButtonHeader.setText("Header...");
        jButtonHeader.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonHeaderActionPerformed(evt);
            }
        });

        // The file row and the preview fill the left side and stretch with the window; the column
        // label, check boxes, spinners and buttons are stacked in a column on the right.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jLabel1)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jTextField1)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(jButtonSelectFile, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE))
                    .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 468, Short.MAX_VALUE))
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                            .addGap(93, 93, 93)
                            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                                .addComponent(jButtonCancel, GroupLayout.PREFERRED_SIZE, 79, GroupLayout.PREFERRED_SIZE)
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                                    .addComponent(jButtonOK, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                    .addComponent(jButtonHelp, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 79, Short.MAX_VALUE))))
                        .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                            .addGap(18, 18, 18)
                            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                .addComponent(jCheckBoxMD)
                                .addComponent(jCheckBoxTVD)
                                .addComponent(jCheckBoxIC)
                                .addComponent(jCheckBoxAZ)
                                .addComponent(jCheckBoxVS)
                                .addComponent(jCheckBoxN)
                                .addComponent(jCheckBoxE)
                                .addComponent(jLabelNcolumns))
                            .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                .addComponent(jSpinnerMD, GroupLayout.Alignment.TRAILING, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addComponent(jSpinnerTVD, GroupLayout.Alignment.TRAILING, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addComponent(jSpinnerIC, GroupLayout.Alignment.TRAILING, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addComponent(jSpinnerAZ, GroupLayout.Alignment.TRAILING, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addComponent(jSpinnerVS, GroupLayout.Alignment.TRAILING, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addComponent(jSpinnerN, GroupLayout.Alignment.TRAILING, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addComponent(jSpinnerE, GroupLayout.Alignment.TRAILING, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))))
                    .addGroup(layout.createSequentialGroup()
                        .addGap(93, 93, 93)
                        .addComponent(jButtonHeader))
                    .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jSeparator1, GroupLayout.PREFERRED_SIZE, 154, GroupLayout.PREFERRED_SIZE)))
                .addContainerGap())
        );

        // Gives the seven check boxes the same width so the spinners beside them line up.
        layout.linkSize(SwingConstants.HORIZONTAL, new Component[] {jCheckBoxAZ, jCheckBoxE, jCheckBoxIC, jCheckBoxMD, jCheckBoxN, jCheckBoxTVD, jCheckBoxVS});

        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addContainerGap()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                            .addComponent(jLabel1)
                            .addComponent(jTextField1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                            .addComponent(jButtonSelectFile))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jScrollPane1))
                    .addGroup(layout.createSequentialGroup()
                        .addGap(39, 39, 39)
                        .addComponent(jLabelNcolumns)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addGroup(layout.createSequentialGroup()
                                .addComponent(jSpinnerMD, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(jSpinnerTVD, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addGap(5, 5, 5)
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                    .addComponent(jSpinnerIC, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                    .addComponent(jCheckBoxIC))
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                    .addComponent(jSpinnerAZ, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                    .addComponent(jCheckBoxAZ))
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                    .addComponent(jSpinnerVS, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                    .addComponent(jCheckBoxVS))
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                    .addComponent(jSpinnerN, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                    .addComponent(jCheckBoxN))
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                    .addComponent(jSpinnerE, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                    .addComponent(jCheckBoxE)))
                            .addGroup(layout.createSequentialGroup()
                                .addComponent(jCheckBoxMD)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(jCheckBoxTVD)))
                        .addGap(18, 18, 18)
                        .addComponent(jSeparator1, GroupLayout.PREFERRED_SIZE, 11, GroupLayout.PREFERRED_SIZE)
                        .addGap(30, 30, 30)
                        .addComponent(jButtonHeader)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(jButtonOK)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jButtonHelp)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jButtonCancel)))
                .addContainerGap())
        );

        // Sizes the dialog to the layout's preferred size, bounded below by the 600 x 450 minimum
        // set earlier.
        pack();
    }// </editor-fold>//GEN-END:initComponents
    private void jButtonHelpActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonHelpActionPerformed
        // Opens the help page registered under this key.
        FrameRensaza.openHelp("dialogtvdreader");
    }//GEN-LAST:event_jButtonHelpActionPerformed

    private void jButtonOKActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonOKActionPerformed
        // Measured depth is the one required column. Its field is always set on a successful OK,
        // while the other fields are cleared to 0 and set only when their box is checked.
        if (!jCheckBoxMD.isSelected()) {
            JOptionPane.showMessageDialog(this, "No depth column selected", getTitle(), JOptionPane.WARNING_MESSAGE);
            return;
        }
        // The set detects duplicates, since add returns false when a number is already present;
        // e.g. measured depth 2 with TVD 2 stops at the TVD check. An early return leaves isOK
        // false but may already have changed some of the column fields.
        HashSet<Integer> columns = new HashSet<Integer>();
        depCol = (Integer) jSpinnerMD.getValue();
        tvdCol = inclCol = azCol = vsCol = northCol = eastCol = 0;
        columns.add(depCol);
        if (jCheckBoxTVD.isSelected()) {
            tvdCol = (Integer) jSpinnerTVD.getValue();
            if (!columns.add(tvdCol)) {
                JOptionPane.showMessageDialog(this, "Duplicate column", getTitle(), JOptionPane.WARNING_MESSAGE);
                return;
            }
        }
        if (jCheckBoxIC.isSelected()) {
            inclCol = (Integer) jSpinnerIC.getValue();
            if (!columns.add(inclCol)) {
                JOptionPane.showMessageDialog(this, "Duplicate column", getTitle(), JOptionPane.WARNING_MESSAGE);
                return;
            }
        }
        if (jCheckBoxAZ.isSelected()) {
            azCol = (Integer) jSpinnerAZ.getValue();
            if (!columns.add(azCol)) {
                JOptionPane.showMessageDialog(this, "Duplicate column", getTitle(), JOptionPane.WARNING_MESSAGE);
                return;
            }
        }
        if (jCheckBoxVS.isSelected()) {
            vsCol = (Integer) jSpinnerVS.getValue();
            if (!columns.add(vsCol)) {
                JOptionPane.showMessageDialog(this, "Duplicate column", getTitle(), JOptionPane.WARNING_MESSAGE);
                return;
            }
        }
        if (jCheckBoxN.isSelected()) {
            northCol = (Integer) jSpinnerN.getValue();
            if (!columns.add(northCol)) {
                JOptionPane.showMessageDialog(this, "Duplicate column", getTitle(), JOptionPane.WARNING_MESSAGE);
                return;
            }
        }
        if (jCheckBoxE.isSelected()) {
            eastCol = (Integer) jSpinnerE.getValue();
            if (!columns.add(eastCol)) {
                JOptionPane.showMessageDialog(this, "Duplicate column", getTitle(), JOptionPane.WARNING_MESSAGE);
                return;
            }
        }
        // The range check runs only after every duplicate test has passed. Any chosen column above
        // the estimated nColumns rejects the whole OK, e.g. azimuth in column 5 when nColumns is
        // 4.
        for (Integer i : columns) {
            if (i > nColumns) {
                JOptionPane.showMessageDialog(this, "One or more of the columns selected exceeds the number of columns available.", getTitle(), JOptionPane.WARNING_MESSAGE);
                return;
            }
        }
        // finished "validation"
        isOK = true;
        // After disposal the column fields, header and TVDSS remain readable on this object.
        this.dispose();

    }//GEN-LAST:event_jButtonOKActionPerformed

    private void jButtonCancelActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonCancelActionPerformed
        // Leaves isOK false, so nothing chosen in the dialog counts as confirmed.
        this.dispose();
    }//GEN-LAST:event_jButtonCancelActionPerformed

    private void jButtonSelectFileActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonSelectFileActionPerformed
        JFileChooser jFileChooser = new JFileChooser();
        // JFileChooser opens in the parent folder when it is given a file that is not a directory,
        // so browsing starts beside the current file.
        jFileChooser.setCurrentDirectory(file);
        SbugsFileFilter filter = new SbugsFileFilter();
        filter.addExtension("txt");
        if (jFileChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            // The new file replaces the old one before init re-reads it. The error is caught and
            // reported here because an action listener cannot throw a checked IOException.
            file = jFileChooser.getSelectedFile();
            try {
                init();
            } catch (Exception ex) {
                SB.showStackError(ex.getMessage(), ex);
                ex.printStackTrace();
            }
        }
    }//GEN-LAST:event_jButtonSelectFileActionPerformed

    private void jCheckBoxMDActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jCheckBoxMDActionPerformed
        // Unlike setSpinner, this only toggles the spinner and never changes its value, so the
        // measured depth number always counts in the maximum that setSpinner computes.
        jSpinnerMD.setEnabled(jCheckBoxMD.isSelected());
    }//GEN-LAST:event_jCheckBoxMDActionPerformed

    private void jCheckBoxTVDActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jCheckBoxTVDActionPerformed
        setSpinner(jSpinnerTVD, jCheckBoxTVD);
    }//GEN-LAST:event_jCheckBoxTVDActionPerformed

    private void jCheckBoxICActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jCheckBoxICActionPerformed
        setSpinner(jSpinnerIC, jCheckBoxIC);
    }//GEN-LAST:event_jCheckBoxICActionPerformed

    private void jCheckBoxAZActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jCheckBoxAZActionPerformed
        setSpinner(jSpinnerAZ, jCheckBoxAZ);
    }//GEN-LAST:event_jCheckBoxAZActionPerformed

    private void jCheckBoxVSActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jCheckBoxVSActionPerformed
        setSpinner(jSpinnerVS, jCheckBoxVS);
    }//GEN-LAST:event_jCheckBoxVSActionPerformed

    private void jCheckBoxNActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jCheckBoxNActionPerformed
        setSpinner(jSpinnerN, jCheckBoxN);
    }//GEN-LAST:event_jCheckBoxNActionPerformed

    private void jCheckBoxEActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jCheckBoxEActionPerformed
        setSpinner(jSpinnerE, jCheckBoxE);
    }//GEN-LAST:event_jCheckBoxEActionPerformed

    private void formWindowOpened(WindowEvent evt) {//GEN-FIRST:event_formWindowOpened
        // Scrolls the preview to its top-left corner so the file is shown from its first line.
        jTextAreaFile.scrollRectToVisible(new Rectangle(0, 0, 1, 1));
    }//GEN-LAST:event_formWindowOpened

    private void jButtonHeaderActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonHeaderActionPerformed
        // getSelectedText returns null when nothing is selected, so the header dialog opens only
        // with a non-empty selection.
        if (jTextAreaFile.getSelectedText() == null) {
            JOptionPane.showMessageDialog(this, "Make a selection in the text window that will form the header information", getTitle(), JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        DialogTVDHeader dialog = new DialogTVDHeader(this, true, jTextAreaFile.getSelectedText(), false);
        dialog.setLocationRelativeTo(this);
        dialog.setVisible(true);
        // header and TVDSS change only when the header dialog reports OK. Otherwise the earlier
        // values remain, which are null and false before any header has been accepted.
        if (dialog.isOK) {
            header = dialog.getHeader();
            TVDSS = dialog.getTVDSS();
        }
    }//GEN-LAST:event_jButtonHeaderActionPerformed

    /**
     * Columns are numbered from 1. A field for a column that was not checked holds 0, so 0 never
     * stands for a real column here.
     */
    public boolean useCol(int col) {
        // Compares col with all seven fields, e.g. with depCol 1, tvdCol 3 and the rest 0,
        // useCol(3) is true and useCol(2) is false.
        if (col == depCol || col == tvdCol || col == inclCol || col == azCol || col == vsCol || col == northCol || col == eastCol) {
            return true;
        }
        return false;
    }

    /**
     * Enables the spinner with its check box; a newly enabled spinner gets the column after the highest one in use.
     */
    private void setSpinner(JSpinner jSpinner, JCheckBox jCheckBox) {
        // The spinner is enabled or disabled to match its box before its value is changed.
        jSpinner.setEnabled(jCheckBox.isSelected());
        if (jCheckBox.isSelected()) {
            // The maximum is taken over all seven spinners, including the one being set, which
            // holds 0 if it was unchecked. Example: measured depth 1 and TVD 2, then checking
            // Azimuth gives a maximum of 2 and proposes column 3.
            int max = 0;
            int value = 0;
            if ((value = (Integer) jSpinnerMD.getValue()) > max) {
                max = value;
            }
            if ((value = (Integer) jSpinnerTVD.getValue()) > max) {
                max = value;
            }
            if ((value = (Integer) jSpinnerIC.getValue()) > max) {
                max = value;
            }
            if ((value = (Integer) jSpinnerAZ.getValue()) > max) {
                max = value;
            }
            if ((value = (Integer) jSpinnerVS.getValue()) > max) {
                max = value;
            }
            if ((value = (Integer) jSpinnerN.getValue()) > max) {
                max = value;
            }
            if ((value = (Integer) jSpinnerE.getValue()) > max) {
                max = value;
            }
            // The values are read from the spinners, not from the column fields, so choices that
            // have not yet been confirmed with OK are counted too.
            jSpinner.setValue(new Integer(max + 1));
        } else {
            // Resetting to 0 stops an unchecked spinner from raising the maximum proposed for the
            // next box that is checked.
            jSpinner.setValue(new Integer(0));
        }
    }
}
