/*
 * Lets the user choose where new images are kept, in the database or as files in a folder, and
 * move every stored image from one place to the other. `init` reads the current setting, folder
 * and the two image counts from the shared `sbdb` when the dialog opens. Each button handler then
 * works on that same `sbdb`: it makes its changes, then calls `commit`, and on any exception calls
 * `doRollback` instead. `showCounts` is run again after each move so the labels show the counts
 * that were just committed. The folder field can only be filled through the Browse chooser, and
 * `getFolder` checks it before it is saved or exported to.
 */
package rensaza;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.sql.SQLException;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import model2.SBdb;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

import util.SB;
import util.SBException;

/**
 * Image storage: whether new images are kept in the database or as files in an image folder, and
 * moving all the images held as files into the database, or all those held in the database out
 * to files in a folder.
 */
public class DialogManageImages extends JDialog {

    /**
     * Connection shared by every handler; each handler ends with either `commit` or `doRollback`
     * on it, so no change made here is left open after a click.
     */
    private final SBdb sbdb;

    private ButtonGroup buttonGroupStorage;
    private JButton jButtonBrowse;
    private JButton jButtonClose;
    private JButton jButtonExport;
    private JButton jButtonImport;
    private JButton jButtonSave;
    private JLabel jLabelCountDB;
    private JLabel jLabelCountFiles;
    private JPanel jPanelCounts;
    private JPanel jPanelStorage;
    private JRadioButton jRadioButtonDatabase;
    private JRadioButton jRadioButtonFiles;
    private JTextField jTextFieldFolder;

    /** Creates new form DialogManageImages */
    public DialogManageImages(FrameRensaza parent, boolean modal, SBdb sbdb) throws SQLException {
        super(parent, modal);
        this.sbdb = sbdb;
        initComponents();
        init();
    }

    /**
     * Must run after `initComponents`, because it writes into the fields and radio buttons that
     * method creates. A null folder is shown as an empty field, which `getFolder` later treats as
     * "no folder chosen".
     */
    private void init() throws SQLException {
        setTitle("Image Storage");
        String folder = sbdb.getImageFolder();
        jTextFieldFolder.setText(folder != null ? folder : "");
        // Exactly one radio button is selected, taken from the stored setting; both belong to
        // `buttonGroupStorage`, so setting one clears the other.
        if (sbdb.storeImage()) {
            jRadioButtonDatabase.setSelected(true);
        } else {
            jRadioButtonFiles.setSelected(true);
        }
        showCounts();
    }

    /**
     * Both labels are rebuilt from fresh queries, with true asking for the database count and
     * false for the file count. It is called when the dialog opens and again after a move has
     * committed, so the labels never show counts from before the move.
     */
    private void showCounts() throws SQLException {
        jLabelCountDB.setText("Images held in the database: " + sbdb.getImageCount(true));
        jLabelCountFiles.setText("Images held as files: " + sbdb.getImageCount(false));
    }

    /**
     * @return the folder entered, or null (after a message) when none is entered or it does not
     * exist
     */
    private File getFolder() {
        // The text is trimmed, so a field holding only spaces counts as empty and gets the "Select
        // the image folder" warning instead of a lookup of a blank path.
        String path = jTextFieldFolder.getText().trim();
        if (path.isEmpty()) {
            JOptionPane.showMessageDialog(this, "Select the image folder", getTitle(), JOptionPane.WARNING_MESSAGE);
            return null;
        }
        File folder = new File(path);
        // `isDirectory` rejects both a path that does not exist and one that names a plain file,
        // so a stale folder setting shows "Folder not found" here rather than failing later inside
        // the move or save.
        if (!folder.isDirectory()) {
            JOptionPane.showMessageDialog(this, "Folder not found: " + path, getTitle(), JOptionPane.WARNING_MESSAGE);
            return null;
        }
        return folder;
    }

    /**
     * Builds the two panels, "New images" on top and "Images" below, plus the Close button, and
     * wires every button to its handler; `pack` at the end sizes the dialog to these layouts.
     */
    private void initComponents() {
        buttonGroupStorage = new ButtonGroup();
        jPanelCounts = new JPanel();
        jLabelCountDB = new JLabel();
        jLabelCountFiles = new JLabel();
        jPanelStorage = new JPanel();
        jRadioButtonDatabase = new JRadioButton();
        jRadioButtonFiles = new JRadioButton();
        jTextFieldFolder = new JTextField();
        jButtonBrowse = new JButton();
        jButtonSave = new JButton();
        jButtonImport = new JButton();
        jButtonExport = new JButton();
        jButtonClose = new JButton();

        // Close and the window's close box both dispose of the dialog; neither saves anything, so
        // only Save writes the storage setting.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

        jPanelCounts.setBorder(BorderFactory.createTitledBorder("Images"));

        jLabelCountDB.setText("Images held in the database:");

        jLabelCountFiles.setText("Images held as files:");

        jButtonImport.setText("Move all into database");
        jButtonImport.setToolTipText("Read every image held as a file into the database");
        jButtonImport.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonImportActionPerformed(evt);
            }
        });

        jButtonExport.setText("Move all to folder");
        jButtonExport.setToolTipText("Write every image held in the database to a file in the image folder");
        jButtonExport.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonExportActionPerformed(evt);
            }
        });

        GroupLayout jPanelCountsLayout = new GroupLayout(jPanelCounts);
        jPanelCounts.setLayout(jPanelCountsLayout);
        jPanelCountsLayout.setHorizontalGroup(
            jPanelCountsLayout.createParallelGroup(GroupLayout.LEADING)
            .add(jPanelCountsLayout.createSequentialGroup()
                .addContainerGap()
                .add(jPanelCountsLayout.createParallelGroup(GroupLayout.LEADING)
                    .add(jLabelCountDB)
                    .add(jLabelCountFiles)
                    .add(jPanelCountsLayout.createSequentialGroup()
                        .add(jButtonImport)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(jButtonExport)))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        jPanelCountsLayout.setVerticalGroup(
            jPanelCountsLayout.createParallelGroup(GroupLayout.LEADING)
            .add(jPanelCountsLayout.createSequentialGroup()
                .add(jLabelCountDB)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jLabelCountFiles)
                .addPreferredGap(LayoutStyle.UNRELATED)
                .add(jPanelCountsLayout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jButtonImport)
                    .add(jButtonExport))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        jPanelStorage.setBorder(BorderFactory.createTitledBorder("New images"));

        buttonGroupStorage.add(jRadioButtonDatabase);
        jRadioButtonDatabase.setText("Store in the database");

        buttonGroupStorage.add(jRadioButtonFiles);
        jRadioButtonFiles.setText("Store as files in the image folder:");

        // Read-only, so the folder can change only through Browse; the user cannot type a path
        // that `getFolder` would then have to reject.
        jTextFieldFolder.setEditable(false);

        jButtonBrowse.setText("Browse...");
        jButtonBrowse.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonBrowseActionPerformed(evt);
            }
        });

        jButtonSave.setText("Save");
        jButtonSave.setToolTipText("Save the storage setting and the image folder");
        jButtonSave.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonSaveActionPerformed(evt);
            }
        });

        GroupLayout jPanelStorageLayout = new GroupLayout(jPanelStorage);
        jPanelStorage.setLayout(jPanelStorageLayout);
        jPanelStorageLayout.setHorizontalGroup(
            jPanelStorageLayout.createParallelGroup(GroupLayout.LEADING)
            .add(jPanelStorageLayout.createSequentialGroup()
                .addContainerGap()
                .add(jPanelStorageLayout.createParallelGroup(GroupLayout.LEADING)
                    .add(jRadioButtonDatabase)
                    .add(jRadioButtonFiles)
                    .add(jPanelStorageLayout.createSequentialGroup()
                        .add(jTextFieldFolder, GroupLayout.DEFAULT_SIZE, 280, Short.MAX_VALUE)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(jButtonBrowse))
                    .add(GroupLayout.TRAILING, jButtonSave))
                .addContainerGap())
        );
        jPanelStorageLayout.setVerticalGroup(
            jPanelStorageLayout.createParallelGroup(GroupLayout.LEADING)
            .add(jPanelStorageLayout.createSequentialGroup()
                .add(jRadioButtonDatabase)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jRadioButtonFiles)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jPanelStorageLayout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jTextFieldFolder, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .add(jButtonBrowse))
                .addPreferredGap(LayoutStyle.UNRELATED)
                .add(jButtonSave)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        jButtonClose.setText("Close");
        jButtonClose.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                dispose();
            }
        });

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(GroupLayout.LEADING)
                    .add(jPanelStorage, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .add(jPanelCounts, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .add(GroupLayout.TRAILING, jButtonClose))
                .addContainerGap())
        );

        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(jPanelStorage, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jPanelCounts, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.UNRELATED)
                .add(jButtonClose)
                .addContainerGap())
        );

        pack();
    }

    /**
     * Opens a chooser that lists directories only and starts in the current folder, or in "." when
     * none is set. On Select it replaces the field text, but nothing is stored until Save.
     */
    private void jButtonBrowseActionPerformed(ActionEvent evt) {
        JFileChooser chooser = new JFileChooser();
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        chooser.setDialogTitle("Select image folder");
        chooser.setApproveButtonText("Select");
        String path = jTextFieldFolder.getText().trim();
        // An empty field would give `new File("")`, so "." is used instead to start the chooser in
        // the working directory.
        chooser.setCurrentDirectory(new File(path.isEmpty() ? "." : path));
        if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            jTextFieldFolder.setText(chooser.getSelectedFile().getPath());
        }
    }

    /**
     * With "files" selected, the folder must pass `getFolder` first; if it fails, the method
     * returns before any database call and nothing needs rolling back. With "database" selected,
     * only the flag is written and the folder setting keeps its old value.
     */
    private void jButtonSaveActionPerformed(ActionEvent evt) {
        try {
            if (jRadioButtonFiles.isSelected()) {
                File folder = getFolder();
                if (folder == null) {
                    return;
                }
                // The folder is written both as the database preference "imagefolder" and onto
                // `sbdb` itself, before the storage flag is switched to false. The single commit
                // below covers all three writes.
                sbdb.putDatabasePref("imagefolder", folder.getPath());
                sbdb.setImageFolder(folder.getPath());
                sbdb.setStoreImage(false);
            } else {
                sbdb.setStoreImage(true);
            }
            sbdb.commit();
            JOptionPane.showMessageDialog(this, "Image storage saved.", getTitle(), JOptionPane.INFORMATION_MESSAGE);
        } catch (SQLException sql) {
            // Any SQL failure in the three writes or in the commit rolls the transaction back, so
            // the preference and the flag are never saved apart from each other.
            sbdb.doRollback();
            FrameRensaza.showStackError("SQL Error saving image storage", sql, sbdb);
        }
    }

    /**
     * Needs no folder, unlike export: after confirmation it calls `importImages`, commits, and
     * refreshes the counts. For example, with 5 images held as files and the move succeeding, the
     * labels afterwards show 5 more in the database and 0 as files.
     */
    private void jButtonImportActionPerformed(ActionEvent evt) {
        if (JOptionPane.showConfirmDialog(this, "Read every image held as a file into the database?", getTitle(),
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.OK_OPTION) {
            return;
        }
        try {
            // The wait cursor is reset in `finally`, so it is cleared after success and after each
            // of the two error paths.
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            sbdb.importImages();
            sbdb.commit();
            showCounts();
        } catch (SQLException sql) {
            // SQL errors are reported through `FrameRensaza.showStackError` together with `sbdb`.
            // `SBException` and `IOException` are reported through `SB.showStackError` with their
            // message. Both paths roll back first, so the counts are not refreshed and still show
            // the state before the move.
            sbdb.doRollback();
            FrameRensaza.showStackError("SQL Error moving images", sql, sbdb);
        } catch (SBException | IOException ex) {
            sbdb.doRollback();
            SB.showStackError("Error moving images: " + ex.getMessage(), ex);
        } finally {
            setCursor(Cursor.getDefaultCursor());
        }
    }

    /**
     * The folder is checked before the confirmation, so the confirmation names the folder that
     * will actually be written to. If no folder is set, or it is missing, the user sees the
     * warning and nothing is changed.
     */
    private void jButtonExportActionPerformed(ActionEvent evt) {
        File folder = getFolder();
        if (folder == null) {
            return;
        }
        if (JOptionPane.showConfirmDialog(this, "Move every image held in the database to a file in\n" + folder.getPath() + " ?",
                getTitle(), JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.OK_OPTION) {
            return;
        }
        try {
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            // The folder is passed in from the field, not read from the saved setting, so an
            // export can go to a folder chosen with Browse that was never saved.
            sbdb.exportImages(folder);
            // Commit comes only after `exportImages` returns; if it throws, one of the catch
            // blocks below rolls back instead.
            sbdb.commit();
            showCounts();
        } catch (SQLException sql) {
            sbdb.doRollback();
            FrameRensaza.showStackError("SQL Error moving images", sql, sbdb);
        } catch (SBException | IOException ex) {
            sbdb.doRollback();
            SB.showStackError("Error moving images: " + ex.getMessage(), ex);
        } finally {
            setCursor(Cursor.getDefaultCursor());
        }
    }
}
