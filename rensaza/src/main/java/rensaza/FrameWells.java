/*
 * Lists every well and outcrop of the database in a sortable table and acts on the selected one:
 * it opens the well in the samples window through the control panel, edits its header in a small
 * form, or opens its deviation survey editor. loadWells reloads project 0's wells from the
 * database and copies them into the table model, both on construction and on Refresh. The table
 * shows a TableSorter over the model, so each selected view row goes through sorter.getIndexOf
 * before it indexes the model's list. A header edit is committed when it succeeds; on failure it
 * is rolled back and the header is reloaded from the database.
 */
package rensaza;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.GridLayout;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;

import model2.SBdb;
import model2.Well;
import model2.WellHeader;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

import util.SB;
import util.SBException;
import util.TableSorter;

/**
 * The wells window: lists the wells and outcrops of the database, opens one in the samples
 * window, and edits a well's header and its deviation survey (TVD).
 */
public class FrameWells extends javax.swing.JFrame {

    private final FrameRensaza parent;
    private final SBdb sbdb;
    /**
     * The model keeps the wells in load order, and the JTable shows the sorter wrapped round it.
     */
    private final WellTableModel model = new WellTableModel();
    private final TableSorter sorter = new TableSorter(model);

    /**
     * The wells of project 0 (every well of the database).
     */
    private static class WellTableModel extends AbstractTableModel {

        private static final String[] COLUMNS = {"Code", "Name", "Type", "Units", "TD", "Description"};
        /**
         * Refilled only by loadWells.
         */
        final List<Well> wells = new ArrayList<Well>();

        public int getRowCount() {
            return wells.size();
        }

        public int getColumnCount() {
            return COLUMNS.length;
        }

        @Override
        public String getColumnName(int column) {
            return COLUMNS[column];
        }

        public Object getValueAt(int row, int column) {
            Well well = wells.get(row);
            switch (column) {
                case 0:
                    return well.getWellCode();
                case 1:
                    return well.getWellName();
                case 2:
                    // Any type other than 'O' shows as Well.
                    return well.getType() == 'O' ? "Outcrop" : "Well";
                case 3:
                    return SB.unitString(well.getWellUnits());
                case 4:
                    // A TD of zero or less shows blank; otherwise SB.getDepthString renders the
                    // stored value, which the header form treats as metres, for the well's units.
                    return well.getTD() > 0 ? SB.getDepthString(well.getTD(), well.getWellUnits(), 1) : "";
                default:
                    return well.getHeader().getDescrip();
            }
        }
    }

    /**
     * @param parent the control panel, which holds the samples window
     * @param sbdb the database
     */
    public FrameWells(FrameRensaza parent, SBdb sbdb) throws SQLException, SBException {
        this.parent = parent;
        this.sbdb = sbdb;
        initComponents();
        init();
    }

    private void init() throws SQLException, SBException {
        setTitle("Wells & Outcrops");
        if (parent != null) {
            // Without a control panel the frame keeps the default icons.
            setIconImages(parent.imageList);
        }
        jTableWells.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        SB.setTableHeaderBold(jTableWells);
        sorter.addMouseListenerToHeaderInTable(jTableWells);
        jTableWells.getTableHeader().setReorderingAllowed(false);
        // Runs last, so the sorter and header listeners are in place when the rows arrive; a
        // failure here is thrown out of the constructor.
        loadWells();
    }

    /** Fills the table with the wells of the database */
    private void loadWells() throws SQLException, SBException {
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        try {
            // Project 0 is reloaded from the database and committed before its wells are copied,
            // so the table mirrors that project's well list.
            sbdb.getProject(0).loadWells(sbdb, null);
            sbdb.commit();
            // Cleared only after the reload succeeded, so an exception above leaves the old rows
            // listed.
            model.wells.clear();
            for (Iterator<Well> it = sbdb.getProject(0).getWellIterator(); it.hasNext();) {
                model.wells.add(it.next());
            }
            sorter.reallocateIndexes();
            sorter.fireTableDataChanged();
            jLabelCount.setText(model.wells.size() + " wells/outcrops");
        } finally {
            setCursor(Cursor.getDefaultCursor());
        }
    }

    /** The well selected in the table; null, with a message, when none is */
    private Well getSelectedWell() {
        int row = jTableWells.getSelectedRow();
        if (row < 0) {
            JOptionPane.showMessageDialog(this, "Select a well", getTitle(), JOptionPane.INFORMATION_MESSAGE);
            return null;
        }
        // The view row is mapped through the sorter to the model index.
        return model.wells.get(sorter.getIndexOf(row));
    }

    private void initComponents() {
        jScrollPane1 = new javax.swing.JScrollPane();
        jTableWells = new javax.swing.JTable();
        jLabelCount = new javax.swing.JLabel();
        jButtonOpen = new javax.swing.JButton();
        jButtonHeader = new javax.swing.JButton();
        jButtonTVD = new javax.swing.JButton();
        jButtonRefresh = new javax.swing.JButton();
        jButtonClose = new javax.swing.JButton();

        // Closing hides the frame rather than disposing it, so the loaded list stays for the next
        // setVisible(true).
        setDefaultCloseOperation(javax.swing.WindowConstants.HIDE_ON_CLOSE);

        jTableWells.setModel(sorter);
        jTableWells.addMouseListener(new java.awt.event.MouseAdapter() {
            @Override
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                jTableWellsMouseClicked(evt);
            }
        });
        jScrollPane1.setViewportView(jTableWells);

        jLabelCount.setText(" ");

        jButtonOpen.setText("Open in Samples");
        jButtonOpen.setToolTipText("Open the well in the samples & interpretations window");
        jButtonOpen.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonOpenActionPerformed(evt);
            }
        });

        jButtonHeader.setText("Edit header...");
        jButtonHeader.setToolTipText("Edit the well's code, name, type, TD and description");
        jButtonHeader.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonHeaderActionPerformed(evt);
            }
        });

        jButtonTVD.setText("Deviation survey...");
        jButtonTVD.setToolTipText("Edit the well's TVD values");
        jButtonTVD.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonTVDActionPerformed(evt);
            }
        });

        jButtonRefresh.setText("Refresh");
        jButtonRefresh.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonRefreshActionPerformed(evt);
            }
        });

        jButtonClose.setText("Close");
        jButtonClose.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                setVisible(false);
            }
        });

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(GroupLayout.LEADING)
                    .add(jScrollPane1, GroupLayout.DEFAULT_SIZE, 700, Short.MAX_VALUE)
                    .add(layout.createSequentialGroup()
                        .add(jButtonOpen)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(jButtonHeader)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(jButtonTVD)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(jButtonRefresh)
                        .addPreferredGap(LayoutStyle.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .add(jLabelCount)
                        .addPreferredGap(LayoutStyle.UNRELATED)
                        .add(jButtonClose)))
                .addContainerGap())
        );

        // Close and Refresh are kept the same width.
        layout.linkSize(new Component[] {jButtonClose, jButtonRefresh}, GroupLayout.HORIZONTAL);

        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(jScrollPane1, GroupLayout.DEFAULT_SIZE, 400, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.UNRELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jButtonOpen)
                    .add(jButtonHeader)
                    .add(jButtonTVD)
                    .add(jButtonRefresh)
                    .add(jLabelCount)
                    .add(jButtonClose))
                .addContainerGap())
        );

        pack();
    }

    /** A double click on a well opens it in the samples window */
    private void jTableWellsMouseClicked(java.awt.event.MouseEvent evt) {
        // Ignored when no row is selected, so a stray double click brings up no Select a well
        // message.
        if (evt.getClickCount() == 2 && jTableWells.getSelectedRow() >= 0) {
            jButtonOpenActionPerformed(null);
        }
    }

    /** Opens the selected well in the samples window, after the same licence check as the control panel */
    private void jButtonOpenActionPerformed(java.awt.event.ActionEvent evt) {
        Well well = getSelectedWell();
        if (well == null) {
            return;
        }
        // Checked only after a well is chosen; a failed check shows FrameRensaza.LIC_FAIL_STRING
        // and leaves the samples window as it was.
        if (!parent.checkRLMlicence()) {
            JOptionPane.showMessageDialog(this, FrameRensaza.LIC_FAIL_STRING, getTitle(), JOptionPane.ERROR_MESSAGE);
            return;
        }
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        try {
            // The wait cursor stays on while setSamplesWell reads from the database.
            parent.setSamplesWell(well);
        } catch (SQLException sql) {
            FrameRensaza.showStackError("SQL Error opening well", sql, sbdb);
        } catch (SBException sbe) {
            SB.showStackError("Error opening well", sbe);
        } finally {
            setCursor(Cursor.getDefaultCursor());
        }
    }

    /**
     * Edits the header of the selected well: code, name, type, TD (in the well's units) and
     * description, and stores them.
     */
    private void jButtonHeaderActionPerformed(java.awt.event.ActionEvent evt) {
        Well well = getSelectedWell();
        if (well == null) {
            return;
        }
        // The units set how TD is shown in the form and read back from it: both directions convert
        // through metres.
        char units = well.getWellUnits();
        JTextField code = new JTextField(well.getWellCode());
        JTextField name = new JTextField(well.getWellName());
        JComboBox<String> type = new JComboBox<String>(new String[]{"Well", "Outcrop"});
        // Index 1 is Outcrop, matching type 'O'; any other type selects Well.
        type.setSelectedIndex(well.getType() == 'O' ? 1 : 0);
        // Converted from metres and shown to 2 decimal places with SB.floatString; a TD of zero or
        // less leaves the field empty.
        JTextField td = new JTextField(well.getTD() > 0 ? SB.floatString(SB.convFromM(well.getTD(), units), 2).trim() : "");
        JTextField descrip = new JTextField(well.getHeader().getDescrip(), 30);
        // Five rows of label and field, with 4-pixel gaps.
        JPanel form = new JPanel(new GridLayout(5, 2, 4, 4));
        form.add(new JLabel("Code:"));
        form.add(code);
        form.add(new JLabel("Name:"));
        form.add(name);
        form.add(new JLabel("Type:"));
        form.add(type);
        form.add(new JLabel("TD (" + SB.unitAbr(units) + "):"));
        form.add(td);
        form.add(new JLabel("Description:"));
        form.add(descrip);
        // Cancel, or closing the dialog, leaves the well unchanged.
        if (JOptionPane.showConfirmDialog(this, form, "Well header : " + well, JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) {
            return;
        }
        // A blank code or name ends the whole edit with nothing stored.
        if (code.getText().trim().isEmpty() || name.getText().trim().isEmpty()) {
            JOptionPane.showMessageDialog(this, "A well needs a code and a name", getTitle(), JOptionPane.WARNING_MESSAGE);
            return;
        }
        // An empty TD field stores 0, which the table and this form show as blank.
        double tdMetres = 0;
        try {
            if (!td.getText().trim().isEmpty()) {
                // Text that is not a number ends the edit here, before anything is changed.
                tdMetres = SB.convToM(Double.parseDouble(td.getText().trim()), units);
            }
        } catch (NumberFormatException nfe) {
            JOptionPane.showMessageDialog(this, "TD is not a number: " + td.getText(), getTitle(), JOptionPane.WARNING_MESSAGE);
            return;
        }
        // The copy keeps the stored code, which update uses to find the row; a new code is
        // applied after the details are written.
        WellHeader header = new WellHeader(well.getHeader());
        header.setWellName(name.getText());
        // 'W' is stored for Well and 'O' for Outcrop.
        header.setType(type.getSelectedIndex() == 1 ? 'O' : 'W');
        header.setTD(tdMetres);
        header.setDescrip(descrip.getText());
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        try {
            // update gets the code text exactly as typed; only the blank check above trims it.
            well.update(code.getText(), header);
            // The commit runs only after update returns; either exception rolls back instead.
            sbdb.commit();
        } catch (SQLException sql) {
            sbdb.doRollback();
            // The rollback comes first, so the reload reads the database's restored state.
            reloadHeader(well);
            FrameRensaza.showStackError("SQL Error updating well header", sql, sbdb);
        } catch (SBException sbe) {
            sbdb.doRollback();
            reloadHeader(well);
            SB.showStackError("Error updating well header", sbe);
        } finally {
            setCursor(Cursor.getDefaultCursor());
        }
        // Runs after success and failure alike to redraw the rows from the well objects; the
        // sorter's mapping is not rebuilt, because the number of wells has not changed.
        sorter.fireTableDataChanged();
    }

    /** After a refused edit the well shows again the header that the database holds */
    private void reloadHeader(Well well) {
        try {
            // The header is loaded by well ID, which this edit never changes.
            well.getHeader().load(sbdb, well.getWellID());
        } catch (SQLException sql) {
            FrameRensaza.showStackError("SQL Error reading well header", sql, sbdb);
        }
    }

    /** Opens the deviation survey editor of the selected well, in the well's depth units */
    private void jButtonTVDActionPerformed(java.awt.event.ActionEvent evt) {
        Well well = getSelectedWell();
        if (well == null) {
            return;
        }
        try {
            // Modal, so the handler returns only after the survey editor closes; the well's units
            // are passed for it to use.
            DialogTVD dialog = new DialogTVD(this, true, well, well.getWellUnits());
            dialog.setLocationRelativeTo(this);
            dialog.setVisible(true);
        } catch (SQLException sql) {
            FrameRensaza.showStackError("SQL Error reading deviation survey", sql, sbdb);
        } catch (RuntimeException re) {
            // Runtime failures in the dialog are reported like database errors rather than going
            // on to the event thread.
            SB.showStackError("Error reading deviation survey", re);
        }
    }

    private void jButtonRefreshActionPerformed(java.awt.event.ActionEvent evt) {
        try {
            // Errors are shown here because an action handler cannot throw the checked exceptions
            // that loadWells declares; the table then keeps its old rows.
            loadWells();
        } catch (SQLException sql) {
            FrameRensaza.showStackError("SQL Error loading wells", sql, sbdb);
        } catch (SBException sbe) {
            SB.showStackError("Error loading wells", sbe);
        }
    }

    private javax.swing.JButton jButtonClose;
    private javax.swing.JButton jButtonHeader;
    private javax.swing.JButton jButtonOpen;
    private javax.swing.JButton jButtonRefresh;
    private javax.swing.JButton jButtonTVD;
    private javax.swing.JLabel jLabelCount;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JTable jTableWells;
}
