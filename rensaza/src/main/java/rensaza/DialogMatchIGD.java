/*
 * Lists every workspace stratigraphic scheme of four types in a sortable table and lets the user
 * link them to database schemes. Schemes can be linked in bulk by name or one at a time through
 * DialogMatchIGDScheme, and links can be cleared. The table model holds the IGDScheme objects
 * themselves and works out each cell from their links when painted. Every action therefore only
 * changes links and then calls refreshTable to re-sort and redraw. Because the JTable shows the
 * TableSorter, selected view rows are turned into data indexes with getIndexOf before use.
 */
package rensaza;

import java.awt.Cursor;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.table.AbstractTableModel;

import model2.IGDInterval;
import model2.IGDScheme;
import model2.IGDUnit;
import model2.SBdb;
import model2.Surface;

import util.ArrowCellRenderer;
import util.SB;
import util.SBException;
import util.SbugsStatus;
import util.SbugsStatusRenderer;
import util.StringStatus;
import util.TableSorter;

/**
 * Matches the stratigraphic schemes of a workspace, on which its interpreted intervals and picked
 * surfaces are based, to the schemes of the database. Match all links each scheme to the database
 * scheme of the same name and type with the units and surfaces of the same names; Units... opens
 * the matching of one scheme's units and surfaces.
 */
public class DialogMatchIGD extends SBDialog {

    /**
     * Read only in init, to list the schemes.
     */
    private final SBdb ws; //workspace
    private final SBdb db; //database the schemes are matched to
    private final SchemeTableModel model = new SchemeTableModel();
    /**
     * Wraps model, and the JTable is given the sorter rather than the model, so view rows differ
     * from data indexes once sorted.
     */
    private final TableSorter sorter = new TableSorter(model);

    /**
     * The workspace schemes, one a row, with the database scheme each is linked to and how many of
     * its units and surfaces are matched. A scheme is green when it and all its units and surfaces
     * are matched, orange when some are not, blue when the scheme is not matched.
     */
    private static class SchemeTableModel extends AbstractTableModel {

        static final String[] colTitles = {"Workspace scheme", "Type", "Units/surfaces", "", "Database scheme", "Matched"};
        /**
         * Preferred widths in column order, applied in init. The arrow column is also capped at
         * its 20.
         */
        static final int[] colWidths = {200, 120, 90, 20, 200, 70};
        static final int ARROW = 3;
        /**
         * Filled once in init and never grown or shrunk afterwards. Rows change only in how their
         * links read.
         */
        final List<IGDScheme> data = new ArrayList<IGDScheme>();

        public int getRowCount() {
            return data.size();
        }

        public int getColumnCount() {
            return colTitles.length;
        }

        @Override
        public String getColumnName(int column) {
            return colTitles[column];
        }

        @Override
        public Class<?> getColumnClass(int column) {
            switch (column) {
                case 0:
                    return StringStatus.class;
                case 2:
                case 5:
                    return Integer.class;
                case ARROW:
                    return Boolean.class;
                default:
                    return String.class;
            }
        }

        public Object getValueAt(int row, int column) {
            IGDScheme scheme = data.get(row);
            switch (column) {
                case 0:
                    // Blue when the scheme is unlinked. Otherwise it is green only when every unit
                    // and surface is linked, so 5 units and 2 surfaces with 6 links give orange. A
                    // linked scheme with no units or surfaces compares 0 with 0 and is green.
                    java.awt.Color status = scheme.getLink() == null ? SbugsStatus.NOTSTORED
                            : nMatched(scheme) == nItems(scheme) ? SbugsStatus.STORED : SbugsStatus.PARTSTORED;
                    return new StringStatus(scheme.toString(), status);
                case 1:
                    return IGDInterval.getIGDName(scheme.getIGDType());
                case 2:
                    return nItems(scheme);
                case ARROW:
                    // The Boolean is drawn as an arrow by ArrowCellRenderer.
                    return scheme.getLink() != null;
                case 4:
                    return scheme.getLink() != null ? scheme.getLink().toString() : null;
                default:
                    // Column 5 is blank for an unlinked scheme, even if some of its units or
                    // surfaces still carry links.
                    return scheme.getLink() != null ? nMatched(scheme) : null;
            }
        }

        /**
         * Units and surfaces count together, read from the lists that init loaded.
         */
        private static int nItems(IGDScheme scheme) {
            return scheme.getUnitsX().size() + scheme.getSurfacesX().size();
        }

        /**
         * Counts every unit and surface whose link is set, whatever it points to.
         */
        private static int nMatched(IGDScheme scheme) {
            int n = 0;
            for (IGDUnit unit : scheme.getUnitsX()) {
                if (unit.getLink() != null) {
                    n++;
                }
            }
            for (Surface surface : scheme.getSurfacesX()) {
                if (surface.getLink() != null) {
                    n++;
                }
            }
            return n;
        }
    }

    public DialogMatchIGD(java.awt.Frame parent, boolean modal, SBdb ws, SBdb db) throws SQLException {
        super(parent, modal);
        this.ws = ws;
        this.db = db;
        // init must follow initComponents, because it configures jTableSchemes.
        initComponents();
        init();
    }

    /** Lists the schemes of the four types with their units and surfaces loaded. */
    private void init() throws SQLException {
        setTitle("Match Stratigraphic Intervals and Surfaces");
        // types 2 lithostratigraphy, 3 chronostratigraphy, 4 biozones, 10 sequences
        for (int igdType : new int[] {2, 3, 4, 10}) {
            Collection<IGDScheme> schemes = ws.getIGDSchemes(igdType);
            // A type with no schemes is skipped.
            if (schemes == null) {
                continue;
            }
            for (IGDScheme scheme : schemes) {
                // Units and surfaces are loaded before the scheme is listed, because nItems and
                // nMatched read getUnitsX and getSurfacesX for every row on every repaint.
                scheme.loadUnits();
                scheme.loadSurfaces();
                model.data.add(scheme);
            }
        }
        SB.setTableHeaderBold(jTableSchemes);
        for (int i = 0; i < SchemeTableModel.colWidths.length; i++) {
            jTableSchemes.getColumnModel().getColumn(i).setPreferredWidth(SchemeTableModel.colWidths[i]);
        }
        jTableSchemes.getColumnModel().getColumn(SchemeTableModel.ARROW).setMaxWidth(SchemeTableModel.colWidths[SchemeTableModel.ARROW]);
        jTableSchemes.setDefaultRenderer(StringStatus.class, new SbugsStatusRenderer());
        jTableSchemes.setDefaultRenderer(Boolean.class, new ArrowCellRenderer());
        jTableSchemes.getTableHeader().setReorderingAllowed(false);
        // Clicking a header sorts by that column through the sorter.
        sorter.addMouseListenerToHeaderInTable(jTableSchemes);
        // Must follow the filling of model.data so that the sorter's index covers every row.
        sorter.reallocateIndexes();
        sorter.fireTableDataChanged();
        getRootPane().setDefaultButton(jButtonOK);
    }

    private void initComponents() {

        jLabel1 = new javax.swing.JLabel();
        jLabel2 = new javax.swing.JLabel();
        jScrollPane1 = new javax.swing.JScrollPane();
        jTableSchemes = new javax.swing.JTable();
        jButtonMatchAll = new javax.swing.JButton();
        jButtonUnits = new javax.swing.JButton();
        jButtonUnmatch = new javax.swing.JButton();
        jButtonOK = new javax.swing.JButton();
        jButtonCancel = new javax.swing.JButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

        jLabel1.setFont(new java.awt.Font("Tahoma", 1, 13));
        jLabel1.setText("Workspace...");

        jLabel2.setFont(new java.awt.Font("Tahoma", 1, 13));
        jLabel2.setText("...Database");

        jTableSchemes.setModel(sorter);
        jTableSchemes.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                // A double click does the same as the Units... button on the selected row.
                if (evt.getClickCount() > 1) {
                    jButtonUnitsActionPerformed(null);
                }
            }
        });
        jScrollPane1.setViewportView(jTableSchemes);

        jButtonMatchAll.setText("Match all");
        jButtonMatchAll.setToolTipText("Match unmatched schemes, with their units and surfaces, to those of the same name");
        jButtonMatchAll.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonMatchAllActionPerformed(evt);
            }
        });

        jButtonUnits.setText("Units...");
        jButtonUnits.setToolTipText("Match the selected scheme and its units and surfaces");
        jButtonUnits.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonUnitsActionPerformed(evt);
            }
        });

        jButtonUnmatch.setText("Unmatch");
        jButtonUnmatch.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonUnmatchActionPerformed(evt);
            }
        });

        jButtonOK.setText("OK");
        jButtonOK.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonOKActionPerformed(evt);
            }
        });

        jButtonCancel.setText("Cancel");
        jButtonCancel.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                dispose();
            }
        });

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jLabel1)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(jLabel2))
                    .addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 700, Short.MAX_VALUE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
                    .addComponent(jButtonMatchAll, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jButtonUnits, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jButtonUnmatch, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jButtonOK, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jButtonCancel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel1)
                    .addComponent(jLabel2))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jButtonMatchAll)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jButtonUnits)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jButtonUnmatch)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(jButtonOK)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jButtonCancel))
                    .addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 260, Short.MAX_VALUE))
                .addContainerGap())
        );

        pack();
    }

    /**
     * Re-sorts because statuses and counts may have changed under the sort column, then redraws.
     */
    private void refreshTable() {
        sorter.sort(this);
        sorter.fireTableDataChanged();
    }

    /**
     * Links each unmatched scheme to the database scheme of the same name and type, and its units
     * and surfaces to those of the same names.
     */
    private void jButtonMatchAllActionPerformed(ActionEvent evt) {
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        try {
            // Schemes that are already linked keep their links, and their units and surfaces are
            // left untouched.
            for (IGDScheme scheme : model.data) {
                if (scheme.getLink() == null) {
                    // Looks up by the scheme's display string and type. A scheme with no such
                    // database counterpart stays unmatched.
                    IGDScheme dbScheme = db.getIGDScheme(scheme.toString(), scheme.getIGDType());
                    if (dbScheme != null) {
                        DialogMatchIGDScheme.matchByName(scheme, dbScheme);
                    }
                }
            }
        } catch (SQLException sql) {
            FrameRensaza.showStackError("SQL Error", sql, db);
        } catch (SBException sbe) {
            SB.showStackError("Error matching schemes", sbe);
        } finally {
            setCursor(Cursor.getDefaultCursor());
        }
        refreshTable();
    }

    private void jButtonUnitsActionPerformed(ActionEvent evt) {
        // Exactly one row is needed, because the child dialog handles one scheme.
        if (jTableSchemes.getSelectedRowCount() != 1) {
            JOptionPane.showMessageDialog(this, "Select one scheme", getTitle(), JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        // getIndexOf turns the view row into a data index. Without it, a sorted table would open
        // the wrong scheme.
        IGDScheme scheme = model.data.get(sorter.getIndexOf(jTableSchemes.getSelectedRow()));
        try {
            // The child dialog is modal, so setVisible returns only after it closes, and the
            // refreshTable below then shows its changes.
            DialogMatchIGDScheme dialog = new DialogMatchIGDScheme((Frame) getOwner(), true, scheme, db);
            dialog.setLocationRelativeTo(this);
            dialog.setVisible(true);
        } catch (SQLException sql) {
            FrameRensaza.showStackError("SQL Error", sql, db);
        } catch (SBException sbe) {
            SB.showStackError("Error matching scheme", sbe);
        }
        refreshTable();
    }

    private void jButtonUnmatchActionPerformed(ActionEvent evt) {
        // These are view rows and are converted for each row below.
        int[] rows = jTableSchemes.getSelectedRows();
        if (rows.length == 0) {
            JOptionPane.showMessageDialog(this, "No rows selected", getTitle(), JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        for (int row : rows) {
            IGDScheme scheme = model.data.get(sorter.getIndexOf(row));
            // Clears the scheme and every unit and surface link, so the row turns blue and its
            // counts go blank.
            scheme.setLink(null);
            for (IGDUnit unit : scheme.getUnitsX()) {
                unit.setLink(null);
            }
            for (Surface surface : scheme.getSurfacesX()) {
                surface.setLink(null);
            }
        }
        refreshTable();
    }

    private void jButtonOKActionPerformed(ActionEvent evt) {
        // Only unlinked schemes are counted. Orange, partly matched schemes do not trigger the
        // question.
        int nUnmatched = 0;
        for (IGDScheme scheme : model.data) {
            if (scheme.getLink() == null) {
                nUnmatched++;
            }
        }
        // The dialog appears only when something is unmatched. For 3 schemes the message begins "3
        // schemes are not matched", and any answer but Yes keeps the dialog open.
        if (nUnmatched > 0 && JOptionPane.showConfirmDialog(this, (nUnmatched == 1 ? "One scheme is" : nUnmatched + " schemes are")
                + " not matched: intervals and picks based on them cannot be saved.\nContinue to close?", getTitle(),
                JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
            return;
        }
        // Links have already been set on the objects by the buttons, so OK only closes.
        setOK();
    }

    // Variables declaration - do not modify
    private javax.swing.JButton jButtonCancel;
    private javax.swing.JButton jButtonMatchAll;
    private javax.swing.JButton jButtonOK;
    private javax.swing.JButton jButtonUnits;
    private javax.swing.JButton jButtonUnmatch;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JTable jTableSchemes;
    // End of variables declaration
}
