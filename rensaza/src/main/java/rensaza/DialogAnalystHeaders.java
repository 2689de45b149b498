/*
 * Shows a well's suites in a table backed by HeaderTableModel and edits one suite at a time in the
 * panel below it. Selecting a row copies that suite into the editor through
 * jTableHeadersValueChanged and showHeader. With no row selected, the editor describes a new
 * suite, and keyChanged and nextNumber keep its number one above the highest in use. Save and
 * Delete change the well, commit the database and reload the table through loadHeaders, which
 * reselects the saved suite. The table rows, the editor's colour and the row selection are the
 * state these methods share, and whether a row is selected decides whether Save adds or updates.
 */
package rensaza;

import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.WindowConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

import model2.AbnScheme;
import model2.AnalystHeader;
import model2.Discipline;
import model2.EnvScheme;
import model2.SBdb;
import model2.Userdef;
import model2.Well;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

import util.SB;
import util.SBException;

/**
 * Lists the analyst suites (analyst headers) of a well and adds, edits and deletes them: the
 * discipline, analyst and suite number, the abundance and palaeoenvironment schemes, comments and
 * colour. Opened to choose a suite, it sets selection to the suite chosen with Select; otherwise
 * selection stays null.
 */
public class DialogAnalystHeaders extends SBDialog {

    /** The suite chosen with Select; null when none was chosen */
    AnalystHeader selection = null;

    /**
     * First entry of both scheme lists, at index 0. When it is chosen, Save stores scheme ID 0,
     * and a suite whose scheme ID is 0 or below is shown with it.
     */
    private static final String NONE = "<none>";

    private final SBdb db;
    private final Well well;
    /**
     * Set once by the constructor; decides the title, whether the Select button shows, the Close
     * or Cancel label and whether a double-click selects.
     */
    private final boolean select;
    /**
     * Shared by the table and by nextNumber, which scans its rows for the suite numbers in use.
     */
    private final HeaderTableModel headerModel = new HeaderTableModel();
    /** Colour of the suite being edited */
    private Color colour = Color.BLACK;

    /** The suites of the well */
    private class HeaderTableModel extends AbstractTableModel {

        /**
         * The column order matches the case numbers in getValueAt and the width indices set in
         * init, where 2 is No. and 6 is Comments.
         */
        private final String[] columns = {"Discipline", "Analyst", "No.", "Depths", "Abundance scheme",
            "Environment scheme", "Comments"};
        /**
         * Filled only by loadHeaders; table row i is element i, so getSelectedHeader indexes it
         * directly.
         */
        final List<AnalystHeader> headers = new ArrayList<AnalystHeader>();

        public int getRowCount() {
            return headers.size();
        }

        public int getColumnCount() {
            return columns.length;
        }

        @Override
        public String getColumnName(int column) {
            return columns[column];
        }

        /**
         * Scheme names are looked up in the database each time a cell is asked for. An SQL or
         * application error shows a blank cell rather than stopping the table from drawing.
         */
        public Object getValueAt(int row, int column) {
            AnalystHeader hdr = headers.get(row);
            try {
                switch (column) {
                    case 0:
                        return hdr.getDiscipline() != null ? hdr.getDiscipline().getNoun() : "";
                    case 1:
                        return hdr.getAnalyst();
                    case 2:
                        return Integer.valueOf(hdr.getAnalyNumber());
                    case 3:
                        // Each missing end is left blank on its own side. Only a top depth gives
                        // that depth followed by " - ", and neither gives an empty cell.
                        if (hdr.getDepthFrom() == null && hdr.getDepthTo() == null) {
                            return "";
                        }
                        return (hdr.getDepthFrom() != null ? SB.getDepthString(hdr.getDepthFrom(), well.getWellUnits(), 1) : "")
                                + " - " + (hdr.getDepthTo() != null ? SB.getDepthString(hdr.getDepthTo(), well.getWellUnits(), 1) : "");
                    case 4:
                        // An ID of 0 or below means no scheme, so no lookup is made.
                        AbnScheme abn = hdr.getAbnSchID() > 0 ? db.getAbnScheme(hdr.getAbnSchID(), false) : null;
                        return abn != null ? abn.getName() : "";
                    case 5:
                        EnvScheme env = hdr.getEnvSchID() > 0 ? db.getEnvScheme(hdr.getEnvSchID()) : null;
                        return env != null ? env.getName() : "";
                    default:
                        return hdr.getComments() != null ? hdr.getComments() : "";
                }
            } catch (SQLException e) {
                return "";
            } catch (SBException e) {
                return "";
            }
        }
    }

    /**
     * @param select true to choose a suite (the Select button sets selection), false to maintain
     * the suites only
     */
    public DialogAnalystHeaders(Frame parent, boolean modal, SBdb db, Well well, boolean select)
            throws SQLException, SBException {
        // The components must exist before init fills their models, so initComponents runs first.
        super(parent, modal);
        this.db = db;
        this.well = well;
        this.select = select;
        initComponents();
        init();
    }

    private void init() throws SQLException, SBException {
        setTitle((select ? "Select Suite : " : "Analyst Suites : ") + well.getWellName());
        jButtonSelect.setVisible(select);
        jButtonClose.setText(select ? "Cancel" : "Close");
        // The Discipline enum values themselves are the items, so showHeader and nextNumber can
        // match them by reference.
        jComboBoxDiscipline.setModel(new DefaultComboBoxModel(Discipline.values()));
        DefaultComboBoxModel analysts = new DefaultComboBoxModel();
        // Analysts are held as their abbreviations, the same strings that suites return from
        // getAnalyst and that Save passes on.
        for (Userdef user : db.getUsers()) {
            analysts.addElement(user.getAbr());
        }
        jComboBoxAnalyst.setModel(analysts);
        DefaultComboBoxModel abnSchemes = new DefaultComboBoxModel();
        abnSchemes.addElement(NONE);
        for (AbnScheme scheme : db.getAbnSchemes()) {
            abnSchemes.addElement(scheme);
        }
        jComboBoxAbnScheme.setModel(abnSchemes);
        DefaultComboBoxModel envSchemes = new DefaultComboBoxModel();
        envSchemes.addElement(NONE);
        for (EnvScheme scheme : db.getEnvSchemes()) {
            envSchemes.addElement(scheme);
        }
        jComboBoxEnvScheme.setModel(envSchemes);
        // Suite numbers start at 1, with 1 the lowest allowed and 9999 the highest.
        jSpinnerNumber.setModel(new SpinnerNumberModel(1, 1, 9999, 1));
        jTableHeaders.getColumnModel().getColumn(2).setPreferredWidth(40);
        jTableHeaders.getColumnModel().getColumn(6).setPreferredWidth(200);
        SB.setTableHeaderBold(jTableHeaders);
        // Loading before clearEditor lets nextNumber see the existing suites when it picks the
        // first number.
        loadHeaders(null);
        clearEditor();
    }

    /** Reloads the suites and selects the given one */
    private void loadHeaders(AnalystHeader selected) throws SQLException {
        // Rebuilt from the well each time, so additions and deletions made through the well show.
        // Firing the change also drops the table's row selection.
        headerModel.headers.clear();
        headerModel.headers.addAll(well.getAnalystHeaders());
        headerModel.fireTableDataChanged();
        // indexOf gives -1 for null or for a suite no longer listed, which leaves no row selected.
        // Otherwise selecting the row makes the selection listener refill the editor.
        int row = headerModel.headers.indexOf(selected);
        if (row >= 0) {
            jTableHeaders.setRowSelectionInterval(row, row);
        }
    }

    private AnalystHeader getSelectedHeader() {
        // The table is single-selection, so the selected row is the only one. A value of -1 gives
        // null, which the other methods read as a new suite.
        int row = jTableHeaders.getSelectedRow();
        return row >= 0 ? headerModel.headers.get(row) : null;
    }

    /** Sets the editor for a new suite of the user's discipline */
    private void clearEditor() {
        // Clearing first makes keyChanged, fired by the combo changes below, treat the editor as a
        // new suite and renumber it.
        jTableHeaders.clearSelection();
        // Without a current user, the discipline and analyst keep whatever was last shown.
        Userdef user = db.getUser();
        if (user != null) {
            if (user.getDiscipline() != null) {
                jComboBoxDiscipline.setSelectedItem(user.getDiscipline());
            }
            jComboBoxAnalyst.setSelectedItem(user.getAbr());
        }
        // Set after the discipline and analyst so that the number fits them.
        jSpinnerNumber.setValue(nextNumber());
        jComboBoxAbnScheme.setSelectedIndex(0);
        jComboBoxEnvScheme.setSelectedIndex(0);
        jTextFieldComments.setText("");
        setColour(Color.BLACK);
        jLabelEditing.setText("New suite");
    }

    /** @return the next free suite number of the analyst and discipline in the editor */
    private int nextNumber() {
        // For suites of the same discipline and analyst numbered 1 and 3, max ends at 3 and 4 is
        // returned. Gaps are not reused, and with no such suite the result is 1.
        int max = 0;
        Object analyst = jComboBoxAnalyst.getSelectedItem();
        Object disc = jComboBoxDiscipline.getSelectedItem();
        try {
            for (AnalystHeader hdr : headerModel.headers) {
                // Disciplines are compared by reference, since the combo holds the enum values
                // themselves.
                if (hdr.getDiscipline() == disc && hdr.getAnalyst().equals(analyst)) {
                    max = Math.max(max, hdr.getAnalyNumber());
                }
            }
        } catch (SQLException e) {
            // After an SQL error, the highest number found so far is used.
            FrameRensaza.showStackError("SQL Error", e, db);
        }
        return max + 1;
    }

    private void showHeader(AnalystHeader hdr) throws SQLException, SBException {
        // These changes fire keyChanged, which leaves the spinner alone because a row is selected,
        // so the suite's own number stays.
        jComboBoxDiscipline.setSelectedItem(hdr.getDiscipline());
        jComboBoxAnalyst.setSelectedItem(hdr.getAnalyst());
        jSpinnerNumber.setValue(hdr.getAnalyNumber());
        AbnScheme abn = hdr.getAbnSchID() > 0 ? db.getAbnScheme(hdr.getAbnSchID(), false) : null;
        if (abn != null) {
            jComboBoxAbnScheme.setSelectedItem(abn);
        } else {
            jComboBoxAbnScheme.setSelectedIndex(0);
        }
        EnvScheme env = hdr.getEnvSchID() > 0 ? db.getEnvScheme(hdr.getEnvSchID()) : null;
        if (env != null) {
            jComboBoxEnvScheme.setSelectedItem(env);
        } else {
            jComboBoxEnvScheme.setSelectedIndex(0);
        }
        jTextFieldComments.setText(hdr.getComments() != null ? hdr.getComments() : "");
        // A suite with no colour is shown as black, and black is what Save then writes.
        setColour(hdr.getColour() != null ? hdr.getColour() : Color.BLACK);
        jLabelEditing.setText("Suite " + hdr.toString());
    }

    /**
     * Keeps the field and the swatch in step; Save reads the field, not the swatch.
     */
    private void setColour(Color colour) {
        this.colour = colour;
        jTextFieldColour.setBackground(colour);
    }

    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">
    private void initComponents() {

        jScrollPaneHeaders = new JScrollPane();
        jTableHeaders = new JTable();
        jPanelEdit = new JPanel();
        jLabelEditing = new JLabel();
        jLabelDiscipline = new JLabel();
        jComboBoxDiscipline = new JComboBox();
        jLabelAnalyst = new JLabel();
        jComboBoxAnalyst = new JComboBox();
        jLabelNumber = new JLabel();
        jSpinnerNumber = new JSpinner();
        jLabelAbnScheme = new JLabel();
        jComboBoxAbnScheme = new JComboBox();
        jLabelEnvScheme = new JLabel();
        jComboBoxEnvScheme = new JComboBox();
        jLabelComments = new JLabel();
        jTextFieldComments = new JTextField();
        jLabelColour = new JLabel();
        jTextFieldColour = new JTextField();
        jButtonNew = new JButton();
        jButtonSave = new JButton();
        jButtonDelete = new JButton();
        jSeparator1 = new JSeparator();
        jButtonSelect = new JButton();
        jButtonClose = new JButton();

        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        // headerModel is a field initialiser, so it already exists when this runs.
        jTableHeaders.setModel(headerModel);
        jTableHeaders.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Every selection change, including those made by loadHeaders and clearEditor, goes
        // through jTableHeadersValueChanged.
        jTableHeaders.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent evt) {
                jTableHeadersValueChanged(evt);
            }
        });
        jTableHeaders.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent evt) {
                // A double-click acts as Select only when the dialog was opened to choose. The
                // handler ignores its event, so null is passed.
                if (select && evt.getClickCount() == 2 && jTableHeaders.getSelectedRow() >= 0) {
                    jButtonSelectActionPerformed(null);
                }
            }
        });
        jScrollPaneHeaders.setViewportView(jTableHeaders);

        jPanelEdit.setBorder(BorderFactory.createTitledBorder("Suite"));

        jLabelEditing.setText("New suite");
        jLabelDiscipline.setText("Discipline:");
        // Changing the discipline or analyst renumbers a new suite through keyChanged.
        jComboBoxDiscipline.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                keyChanged();
            }
        });
        jLabelAnalyst.setText("Analyst:");
        jComboBoxAnalyst.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                keyChanged();
            }
        });
        jLabelNumber.setText("Suite no.:");
        jLabelAbnScheme.setText("Abundance scheme:");
        jLabelEnvScheme.setText("Environment scheme:");
        jLabelComments.setText("Comments:");
        jLabelColour.setText("Colour:");

        // Not editable, because the colour is only chosen by clicking; the field's background
        // shows it.
        jTextFieldColour.setEditable(false);
        jTextFieldColour.setColumns(4);
        jTextFieldColour.setToolTipText("Click to choose the colour");
        jTextFieldColour.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent evt) {
                // The chooser starts from the current colour and returns null on cancel, which
                // leaves the colour unchanged.
                Color c = JColorChooser.showDialog(DialogAnalystHeaders.this, "Suite colour", colour);
                if (c != null) {
                    setColour(c);
                }
            }
        });

        jButtonNew.setText("New");
        jButtonNew.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                // New only resets the editor; nothing is written until Save.
                clearEditor();
            }
        });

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

        GroupLayout jPanelEditLayout = new GroupLayout(jPanelEdit);
        jPanelEdit.setLayout(jPanelEditLayout);
        jPanelEditLayout.setHorizontalGroup(
            jPanelEditLayout.createParallelGroup(GroupLayout.LEADING)
            .add(jPanelEditLayout.createSequentialGroup()
                .addContainerGap()
                .add(jPanelEditLayout.createParallelGroup(GroupLayout.LEADING)
                    .add(jLabelEditing)
                    .add(jPanelEditLayout.createSequentialGroup()
                        .add(jPanelEditLayout.createParallelGroup(GroupLayout.TRAILING)
                            .add(jLabelDiscipline)
                            .add(jLabelAnalyst)
                            .add(jLabelNumber)
                            .add(jLabelAbnScheme)
                            .add(jLabelEnvScheme)
                            .add(jLabelComments)
                            .add(jLabelColour))
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(jPanelEditLayout.createParallelGroup(GroupLayout.LEADING)
                            .add(jComboBoxDiscipline, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                            .add(jComboBoxAnalyst, GroupLayout.PREFERRED_SIZE, 120, GroupLayout.PREFERRED_SIZE)
                            .add(jSpinnerNumber, GroupLayout.PREFERRED_SIZE, 60, GroupLayout.PREFERRED_SIZE)
                            .add(jComboBoxAbnScheme, 0, 250, Short.MAX_VALUE)
                            .add(jComboBoxEnvScheme, 0, 250, Short.MAX_VALUE)
                            .add(jTextFieldComments, GroupLayout.DEFAULT_SIZE, 250, Short.MAX_VALUE)
                            .add(jTextFieldColour, GroupLayout.PREFERRED_SIZE, 40, GroupLayout.PREFERRED_SIZE)))
                    .add(GroupLayout.TRAILING, jPanelEditLayout.createSequentialGroup()
                        .add(jButtonNew)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(jButtonSave)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(jButtonDelete)))
                .addContainerGap())
        );

        // Gives the three editor buttons the same width.
        jPanelEditLayout.linkSize(new Component[] {jButtonDelete, jButtonNew, jButtonSave}, GroupLayout.HORIZONTAL);

        jPanelEditLayout.setVerticalGroup(
            jPanelEditLayout.createParallelGroup(GroupLayout.LEADING)
            .add(jPanelEditLayout.createSequentialGroup()
                .add(jLabelEditing)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jPanelEditLayout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabelDiscipline)
                    .add(jComboBoxDiscipline, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jPanelEditLayout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabelAnalyst)
                    .add(jComboBoxAnalyst, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jPanelEditLayout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabelNumber)
                    .add(jSpinnerNumber, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jPanelEditLayout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabelAbnScheme)
                    .add(jComboBoxAbnScheme, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jPanelEditLayout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabelEnvScheme)
                    .add(jComboBoxEnvScheme, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jPanelEditLayout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabelComments)
                    .add(jTextFieldComments, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jPanelEditLayout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabelColour)
                    .add(jTextFieldColour, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jPanelEditLayout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jButtonNew)
                    .add(jButtonSave)
                    .add(jButtonDelete))
                .addContainerGap())
        );

        jButtonSelect.setText("Select");
        jButtonSelect.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonSelectActionPerformed(evt);
            }
        });

        jButtonClose.setText("Close");
        jButtonClose.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                // Cleared so that closing or cancelling hands no suite back to the caller.
                selection = null;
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
                    .add(jScrollPaneHeaders, GroupLayout.DEFAULT_SIZE, 640, Short.MAX_VALUE)
                    .add(jPanelEdit, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .add(jSeparator1, GroupLayout.DEFAULT_SIZE, 640, Short.MAX_VALUE)
                    .add(GroupLayout.TRAILING, layout.createSequentialGroup()
                        .add(jButtonSelect)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(jButtonClose)))
                .addContainerGap())
        );

        layout.linkSize(new Component[] {jButtonClose, jButtonSelect}, GroupLayout.HORIZONTAL);

        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(jScrollPaneHeaders, GroupLayout.DEFAULT_SIZE, 180, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jPanelEdit, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jSeparator1, GroupLayout.PREFERRED_SIZE, 10, GroupLayout.PREFERRED_SIZE)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jButtonSelect)
                    .add(jButtonClose))
                .addContainerGap())
        );

        // Sizes the dialog to the layout's preferred sizes.
        pack();
    }// </editor-fold>

    /** A new suite takes the next free number of the analyst and discipline chosen */
    private void keyChanged() {
        // Only a new suite is renumbered; an existing suite shown from the table keeps its stored
        // number.
        if (getSelectedHeader() == null && jSpinnerNumber.getModel() instanceof SpinnerNumberModel) {
            jSpinnerNumber.setValue(nextNumber());
        }
    }

    private void jTableHeadersValueChanged(ListSelectionEvent evt) {
        // Skips the in-between events of a drag, so the editor is filled once for the final
        // selection.
        if (evt.getValueIsAdjusting()) {
            return;
        }
        AnalystHeader hdr = getSelectedHeader();
        // A cleared selection leaves the editor as it is; clearEditor resets it where needed.
        if (hdr == null) {
            return;
        }
        try {
            showHeader(hdr);
        } catch (SQLException sql) {
            FrameRensaza.showStackError("SQL Error", sql, db);
        } catch (SBException sbe) {
            SB.showStackError("Error", sbe);
        }
    }

    private void jButtonSaveActionPerformed(ActionEvent evt) {
        // The casts hold because init fills these combos with Discipline values and analyst
        // strings.
        Discipline disc = (Discipline) jComboBoxDiscipline.getSelectedItem();
        String analyst = (String) jComboBoxAnalyst.getSelectedItem();
        if (disc == null || analyst == null) {
            JOptionPane.showMessageDialog(this, "Choose a discipline and an analyst", getTitle(), JOptionPane.WARNING_MESSAGE);
            return;
        }
        // The spinner's SpinnerNumberModel yields a Number, so intValue gives the suite number.
        int number = ((Number) jSpinnerNumber.getValue()).intValue();
        Object abn = jComboBoxAbnScheme.getSelectedItem();
        int abnSchID = abn instanceof AbnScheme ? ((AbnScheme) abn).getID() : 0;
        Object env = jComboBoxEnvScheme.getSelectedItem();
        int envSchID = env instanceof EnvScheme ? ((EnvScheme) env).getID() : 0;
        // Surrounding spaces are removed, so blank comments are saved as an empty string.
        String comments = jTextFieldComments.getText().trim();
        AnalystHeader hdr = getSelectedHeader();
        try {
            // No selected row means the editor holds a new suite, so one is added; otherwise the
            // selected suite is updated.
            if (hdr == null) {
                hdr = well.addAnalystHeader(analyst, disc.getChar(), number, null, null, null, null,
                        comments, envSchID, abnSchID, colour);
            } else {
                // The key of discipline, analyst and number is rewritten only when one of them
                // differs, so saving other fields alone leaves it untouched.
                if (hdr.getDiscipline() != disc || !hdr.getAnalyst().equals(analyst) || hdr.getAnalyNumber() != number) {
                    well.setAnalystHeader(hdr, analyst, disc.getChar(), number);
                }
                // The depth range and dates are widened to cover the suite's analyses.
                well.setAnalystHeader(hdr,
                        hdr.getDepthFrom() != null ? hdr.getDepthFrom() : 0.0,
                        hdr.getDepthTo() != null ? hdr.getDepthTo() : 0.0,
                        hdr.getDateFrom(), hdr.getDateTo(), comments, envSchID, abnSchID, colour);
            }
            // One commit covers every change above. On an SQL or application error, the rollback
            // below undoes whichever of them already ran.
            db.commit();
            well.setDataChanged();
            // Observers of the well receive the saved suite.
            well.notifyObservers(hdr);
            // Reselects the saved suite, which refills the editor from the stored values through
            // the selection listener.
            loadHeaders(hdr);
        } catch (SQLException sql) {
            db.doRollback();
            FrameRensaza.showStackError("SQL Error", sql, db);
        } catch (SBException sbe) {
            db.doRollback();
            // Application errors are shown as a plain warning with their message.
            JOptionPane.showMessageDialog(this, sbe.getMessage(), getTitle(), JOptionPane.WARNING_MESSAGE);
        } catch (RuntimeException re) {
            SB.showStackError("", re);
        }
    }

    private void jButtonDeleteActionPerformed(ActionEvent evt) {
        AnalystHeader hdr = getSelectedHeader();
        if (hdr == null) {
            JOptionPane.showMessageDialog(this, "Select a suite to delete", getTitle(), JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        try {
            // The count is used only for the warning, which reads, for example, "Its 1 analysis"
            // or "Its 3 analyses".
            int nAnalyses = well.getAnalysesOccs(hdr);
            String msg = "Really delete suite " + hdr.toString() + "?";
            if (nAnalyses > 0) {
                msg += "\nIts " + nAnalyses + (nAnalyses == 1 ? " analysis" : " analyses")
                        + " and their occurrences will also be deleted.";
            }
            if (JOptionPane.showConfirmDialog(this, msg, getTitle(), JOptionPane.YES_NO_OPTION,
                    JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
                return;
            }
            // Reached only when the user answered Yes above.
            well.deleteAnalyses(hdr);
            db.commit();
            // No suite remains to reselect, so the table is reloaded with nothing selected and the
            // editor is set for a new suite.
            loadHeaders(null);
            clearEditor();
        } catch (SQLException sql) {
            db.doRollback();
            FrameRensaza.showStackError("SQL Error", sql, db);
        } catch (SBException sbe) {
            SB.showStackError("Error", sbe);
        } catch (RuntimeException re) {
            SB.showStackError("", re);
        }
    }

    private void jButtonSelectActionPerformed(ActionEvent evt) {
        AnalystHeader hdr = getSelectedHeader();
        if (hdr == null) {
            JOptionPane.showMessageDialog(this, "Select a suite from the list", getTitle(), JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        // Set before setOK is called, so the caller can read the chosen suite.
        selection = hdr;
        setOK();
    }

    // Variables declaration - do not modify
    private JButton jButtonClose;
    private JButton jButtonDelete;
    private JButton jButtonNew;
    private JButton jButtonSave;
    private JButton jButtonSelect;
    private JComboBox jComboBoxAbnScheme;
    private JComboBox jComboBoxAnalyst;
    private JComboBox jComboBoxDiscipline;
    private JComboBox jComboBoxEnvScheme;
    private JLabel jLabelAbnScheme;
    private JLabel jLabelAnalyst;
    private JLabel jLabelColour;
    private JLabel jLabelComments;
    private JLabel jLabelDiscipline;
    private JLabel jLabelEditing;
    private JLabel jLabelEnvScheme;
    private JLabel jLabelNumber;
    private JPanel jPanelEdit;
    private JScrollPane jScrollPaneHeaders;
    private JSeparator jSeparator1;
    private JSpinner jSpinnerNumber;
    private JTable jTableHeaders;
    private JTextField jTextFieldColour;
    private JTextField jTextFieldComments;
    // End of variables declaration
}
