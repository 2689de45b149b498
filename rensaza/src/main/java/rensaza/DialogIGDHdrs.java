/*
 * Shows one row per scheme of the interpretation version and lets the user add, change or delete
 * the notes (source, authorised, comments) held for the selected scheme. init builds the row list
 * once: the schemes of the interval types, then the sequence schemes, then any scheme that already
 * has notes, with a scheme ID met again dropped. SchemeTableModel keeps no copy of the notes; each
 * cell looks them up again through headers(), so after a save or delete a row update is enough to
 * show the stored values. Selecting a row loads its notes into the editor, and Save and Delete
 * write through the interpretation, commit, and then reselect the row so the editor reloads.
 */
package rensaza;

import java.awt.Component;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.WindowConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

import model2.IGDHdr;
import model2.IGDInterval;
import model2.IGDScheme;
import model2.SBdb;
import model2.Well;
import model2.WellInterp;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

import util.SB;
import util.SBException;

/**
 * Notes on the use of the schemes within an interpretation version of a well: for each scheme the
 * version uses (or has notes for), the source of the interpretation, who authorised it and
 * comments (table IGD_HDR).
 */
public class DialogIGDHdrs extends SBDialog {

    /** IGD types of the interval schemes: lithostratigraphy, chronostratigraphy, biozones */
    private static final int[] IGD_TYPES = {2, 3, 4};

    private final Well well;
    private final WellInterp interp;
    /**
     * The database of the interpretation; every save and delete commits or rolls back on it.
     */
    private final SBdb db;
    /**
     * A field initializer runs before the constructor body, so the model exists when
     * initComponents attaches it to the table.
     */
    private final SchemeTableModel schemeModel = new SchemeTableModel();

    /** The schemes with the notes held for each */
    private class SchemeTableModel extends AbstractTableModel {

        /**
         * getValueAt reads indexes 2, 3 and 4 from the notes, so this order must match that code.
         */
        private final String[] columns = {"Type", "Scheme", "Source", "Authorised", "Comments"};
        /**
         * The rows in display order, filled only through addScheme, which keeps scheme IDs unique.
         */
        final List<IGDScheme> schemes = new ArrayList<IGDScheme>();

        /**
         * Finds the notes of the row's scheme by matching scheme IDs against a fresh headers()
         * list on each call, so saves and deletes show without any cached copy. Null means the
         * scheme has no notes. It runs for every notes cell painted, and each call scans the whole
         * list.
         */
        IGDHdr getHeader(int row) {
            for (IGDHdr hdr : headers()) {
                if (hdr.getSchID() == schemes.get(row).getSchID()) {
                    return hdr;
                }
            }
            return null;
        }

        public int getRowCount() {
            return schemes.size();
        }

        public int getColumnCount() {
            return columns.length;
        }

        @Override
        public String getColumnName(int column) {
            return columns[column];
        }

        public Object getValueAt(int row, int column) {
            // Columns 0 and 1 come from the scheme alone, so they are filled even for a scheme
            // without notes.
            IGDScheme scheme = schemes.get(row);
            if (column == 0) {
                return IGDInterval.getIGDName(scheme.getIGDType());
            } else if (column == 1) {
                return scheme.toString();
            }
            IGDHdr hdr = getHeader(row);
            // A scheme without notes shows empty notes cells rather than failing.
            if (hdr == null) {
                return "";
            }
            // Column 2 is the source, 3 the authorisation, and any other index the comments; a
            // null field shows as an empty cell.
            String value = column == 2 ? hdr.getSource() : column == 3 ? hdr.getAuthorised() : hdr.getComments();
            return value != null ? value : "";
        }
    }

    /**
     * @return the notes of the version; none for a version whose notes were never loaded, as a
     * version new to the well (adding notes loads them)
     */
    private List<IGDHdr> headers() {
        // An SBException is taken as having no notes, so the table and editor show empty notes and
        // Save takes the add path for every scheme.
        try {
            return interp.getHeaders();
        } catch (SBException e) {
            return new ArrayList<IGDHdr>();
        }
    }

    public DialogIGDHdrs(Frame parent, boolean modal, Well well, WellInterp interp) throws SBException {
        super(parent, modal);
        this.well = well;
        this.interp = interp;
        this.db = interp.getDatabase();
        // The components must exist before init, which fills the table and sets its column widths.
        initComponents();
        init();
    }

    private void init() {
        setTitle("Scheme Notes : " + well.getWellName() + " (" + interp.toString() + ")");
        try {
            // Rows are added in this order: interval schemes by type in IGD_TYPES order, then
            // sequence schemes, then schemes known only from existing notes. A scheme met again
            // keeps its first position.
            for (int igdType : IGD_TYPES) {
                for (IGDScheme scheme : interp.getIGDSchemes(igdType)) {
                    addScheme(scheme);
                }
            }
            for (IGDScheme scheme : interp.getSequenceSchemes()) {
                addScheme(scheme);
            }
            for (IGDHdr hdr : headers()) {
                // Lists schemes that have notes but are not among the schemes used above, so those
                // notes can still be seen and deleted; addScheme skips a null from getIGDScheme.
                addScheme(db.getIGDScheme(hdr.getSchID()));
            }
        } catch (SQLException sql) {
            // On an SQL error the schemes added before it are still shown.
            FrameRensaza.showStackError("SQL Error", sql, db);
        }
        // The schemes were added straight into the list, so the table is told only once, after all
        // rows are in.
        schemeModel.fireTableDataChanged();
        // Only the type, scheme and comments columns get a preferred width; source and authorised
        // keep the default.
        jTableSchemes.getColumnModel().getColumn(0).setPreferredWidth(110);
        jTableSchemes.getColumnModel().getColumn(1).setPreferredWidth(180);
        jTableSchemes.getColumnModel().getColumn(4).setPreferredWidth(200);
        SB.setTableHeaderBold(jTableSchemes);
        // No row is selected yet, so the editor starts disabled.
        setEditorEnabled(false);
    }

    /**
     * Adds a scheme unless it is null or a scheme with the same ID is already listed. The check
     * scans the whole list, which keeps each scheme to one row.
     */
    private void addScheme(IGDScheme scheme) {
        if (scheme == null) {
            return;
        }
        for (IGDScheme s : schemeModel.schemes) {
            if (s.getSchID() == scheme.getSchID()) {
                return;
            }
        }
        schemeModel.schemes.add(scheme);
    }

    /**
     * Delete follows the same flag here; the selection handler then enables it only for rows that
     * have notes.
     */
    private void setEditorEnabled(boolean enabled) {
        jTextFieldSource.setEnabled(enabled);
        jTextFieldAuthorised.setEnabled(enabled);
        jTextAreaComments.setEnabled(enabled);
        jButtonSave.setEnabled(enabled);
        jButtonDelete.setEnabled(enabled);
    }

    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">
    private void initComponents() {

        jScrollPaneSchemes = new JScrollPane();
        jTableSchemes = new JTable();
        jPanelNotes = new JPanel();
        jLabelSource = new JLabel();
        jTextFieldSource = new JTextField();
        jLabelAuthorised = new JLabel();
        jTextFieldAuthorised = new JTextField();
        jLabelComments = new JLabel();
        jScrollPaneComments = new JScrollPane();
        jTextAreaComments = new JTextArea();
        jButtonSave = new JButton();
        jButtonDelete = new JButton();
        jSeparator1 = new JSeparator();
        jButtonClose = new JButton();

        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        jTableSchemes.setModel(schemeModel);
        // Single selection, because Save and Delete act on one selected row.
        jTableSchemes.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        jTableSchemes.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent evt) {
                jTableSchemesValueChanged(evt);
            }
        });
        jScrollPaneSchemes.setViewportView(jTableSchemes);

        jPanelNotes.setBorder(BorderFactory.createTitledBorder("Notes on the selected scheme"));

        jLabelSource.setText("Source:");
        jLabelAuthorised.setText("Authorised:");
        jLabelComments.setText("Comments:");
        jTextAreaComments.setColumns(40);
        jTextAreaComments.setLineWrap(true);
        jTextAreaComments.setRows(4);
        jTextAreaComments.setWrapStyleWord(true);
        jScrollPaneComments.setViewportView(jTextAreaComments);

        jButtonSave.setText("Save");
        jButtonSave.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonSaveActionPerformed(evt);
            }
        });

        jButtonDelete.setText("Delete");
        jButtonDelete.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonDeleteActionPerformed(evt);
            }
        });

        GroupLayout jPanelNotesLayout = new GroupLayout(jPanelNotes);
        jPanelNotes.setLayout(jPanelNotesLayout);
        jPanelNotesLayout.setHorizontalGroup(
            jPanelNotesLayout.createParallelGroup(GroupLayout.LEADING)
            .add(jPanelNotesLayout.createSequentialGroup()
                .addContainerGap()
                .add(jPanelNotesLayout.createParallelGroup(GroupLayout.LEADING)
                    .add(jPanelNotesLayout.createSequentialGroup()
                        .add(jPanelNotesLayout.createParallelGroup(GroupLayout.TRAILING)
                            .add(jLabelSource)
                            .add(jLabelAuthorised)
                            .add(jLabelComments))
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(jPanelNotesLayout.createParallelGroup(GroupLayout.LEADING)
                            .add(jTextFieldSource, GroupLayout.DEFAULT_SIZE, 400, Short.MAX_VALUE)
                            .add(jTextFieldAuthorised, GroupLayout.DEFAULT_SIZE, 400, Short.MAX_VALUE)
                            .add(jScrollPaneComments, GroupLayout.DEFAULT_SIZE, 400, Short.MAX_VALUE)))
                    .add(GroupLayout.TRAILING, jPanelNotesLayout.createSequentialGroup()
                        .add(jButtonSave)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(jButtonDelete)))
                .addContainerGap())
        );

        jPanelNotesLayout.linkSize(new Component[] {jButtonDelete, jButtonSave}, GroupLayout.HORIZONTAL);

        jPanelNotesLayout.setVerticalGroup(
            jPanelNotesLayout.createParallelGroup(GroupLayout.LEADING)
            .add(jPanelNotesLayout.createSequentialGroup()
                .add(jPanelNotesLayout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabelSource)
                    .add(jTextFieldSource, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jPanelNotesLayout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabelAuthorised)
                    .add(jTextFieldAuthorised, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jPanelNotesLayout.createParallelGroup(GroupLayout.LEADING)
                    .add(jLabelComments)
                    .add(jScrollPaneComments, GroupLayout.DEFAULT_SIZE, 80, Short.MAX_VALUE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jPanelNotesLayout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jButtonSave)
                    .add(jButtonDelete))
                .addContainerGap())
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
                    .add(jScrollPaneSchemes, GroupLayout.DEFAULT_SIZE, 560, Short.MAX_VALUE)
                    .add(jPanelNotes, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .add(jSeparator1, GroupLayout.DEFAULT_SIZE, 560, Short.MAX_VALUE)
                    .add(GroupLayout.TRAILING, jButtonClose))
                .addContainerGap())
        );

        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(jScrollPaneSchemes, GroupLayout.DEFAULT_SIZE, 160, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jPanelNotes, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jSeparator1, GroupLayout.PREFERRED_SIZE, 10, GroupLayout.PREFERRED_SIZE)
                .add(jButtonClose)
                .addContainerGap())
        );

        pack();
    }// </editor-fold>

    private void jTableSchemesValueChanged(ListSelectionEvent evt) {
        // Skips the events sent while the selection is still changing, so the fields load once per
        // settled selection.
        if (evt.getValueIsAdjusting()) {
            return;
        }
        int row = jTableSchemes.getSelectedRow();
        setEditorEnabled(row >= 0);
        if (row < 0) {
            return;
        }
        // A scheme without notes, or a null field, gives empty text, ready for new notes to be
        // typed.
        IGDHdr hdr = schemeModel.getHeader(row);
        jTextFieldSource.setText(hdr != null && hdr.getSource() != null ? hdr.getSource() : "");
        jTextFieldAuthorised.setText(hdr != null && hdr.getAuthorised() != null ? hdr.getAuthorised() : "");
        jTextAreaComments.setText(hdr != null && hdr.getComments() != null ? hdr.getComments() : "");
        // Overrides the enable set above: only a row with stored notes can be deleted.
        jButtonDelete.setEnabled(hdr != null);
    }

    /**
     * Stores the edited notes of the selected row, inserting them when the scheme has none and
     * updating them otherwise, then commits.
     */
    private void jButtonSaveActionPerformed(ActionEvent evt) {
        int row = jTableSchemes.getSelectedRow();
        if (row < 0) {
            return;
        }
        // The text is trimmed, so a field holding only spaces is saved as an empty string.
        String source = jTextFieldSource.getText().trim();
        String authorised = jTextFieldAuthorised.getText().trim();
        String comments = jTextAreaComments.getText().trim();
        try {
            IGDHdr hdr = schemeModel.getHeader(row);
            if (hdr == null) {
                interp.addIGDHdr(well.getWellID(), schemeModel.schemes.get(row).getSchID(), comments, source, authorised);
            } else {
                interp.updateIGDHdr(well.getWellID(), hdr, comments, source, authorised);
            }
            // The commit comes only after the insert or update succeeded; an SQLException or
            // SBException below rolls back instead.
            db.commit();
            schemeModel.fireTableRowsUpdated(row, row);
            // Clearing first makes reselecting the same row fire a selection change, which reloads
            // the fields and the Delete button from the notes now stored. Selecting the same row
            // again without clearing would fire nothing.
            jTableSchemes.clearSelection();
            jTableSchemes.setRowSelectionInterval(row, row);
        } catch (SQLException sql) {
            // The typed text stays in the fields after the error, so the user can try again.
            db.doRollback();
            FrameRensaza.showStackError("SQL Error", sql, db);
        } catch (SBException sbe) {
            db.doRollback();
            SB.showStackError("Error", sbe);
        } catch (RuntimeException re) {
            SB.showStackError("", re);
        }
    }

    /**
     * Deletes the notes of the selected row after a confirmation. The scheme row itself stays,
     * because the row list is built once in init.
     */
    private void jButtonDeleteActionPerformed(ActionEvent evt) {
        int row = jTableSchemes.getSelectedRow();
        if (row < 0) {
            return;
        }
        try {
            IGDHdr hdr = schemeModel.getHeader(row);
            // A row without notes has nothing to delete.
            if (hdr == null) {
                return;
            }
            // Any answer but Yes, including closing the prompt, cancels the delete.
            if (JOptionPane.showConfirmDialog(this, "Delete the notes on " + schemeModel.schemes.get(row) + "?",
                    getTitle(), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
                return;
            }
            interp.deleteIGDHdr(well.getWellID(), hdr);
            db.commit();
            // The same clear and reselect as after a save, so the cells and the editor show what
            // getHeader now finds for the scheme.
            schemeModel.fireTableRowsUpdated(row, row);
            jTableSchemes.clearSelection();
            jTableSchemes.setRowSelectionInterval(row, row);
        } catch (SQLException sql) {
            db.doRollback();
            FrameRensaza.showStackError("SQL Error", sql, db);
        } catch (SBException sbe) {
            db.doRollback();
            SB.showStackError("Error", sbe);
        } catch (RuntimeException re) {
            SB.showStackError("", re);
        }
    }

    // Variables declaration - do not modify
    private JButton jButtonClose;
    private JButton jButtonDelete;
    private JButton jButtonSave;
    private JLabel jLabelAuthorised;
    private JLabel jLabelComments;
    private JLabel jLabelSource;
    private JPanel jPanelNotes;
    private JScrollPane jScrollPaneComments;
    private JScrollPane jScrollPaneSchemes;
    private JSeparator jSeparator1;
    private JTable jTableSchemes;
    private JTextArea jTextAreaComments;
    private JTextField jTextFieldAuthorised;
    private JTextField jTextFieldSource;
    // End of variables declaration
}
