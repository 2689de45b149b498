/*
 * Lets the user set or clear the colour kept for each taxon group abbreviation, holding every edit
 * in the table model until OK writes them. The model is filled once from the database while the
 * dialog is built, with every row marked unchanged. Colour, Clear and a double-click change a row
 * only in memory and flag it. OK writes just the flagged rows, commits once and closes. A SQL
 * failure rolls back and leaves the dialog open. Cancel or closing the window throws the edits
 * away, since nothing reaches the database before OK.
 */
package rensaza;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;

import model2.SBdb;
import model2.TxGroup;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

import util.SB;

/**
 * The colours kept by abbreviation besides the category colours: those of the taxon groups that
 * have an abbreviation. A colour is chosen or cleared for each; OK stores the changes.
 */
public class DialogMiscColours extends JDialog {

    /**
     * Source of the groups and colours at load time and target of setCatColour, commit and
     * doRollback on OK.
     */
    private final SBdb sbdb;
    /**
     * Built as a field initialiser, so it already exists when initComponents attaches it to the
     * table and before init loads any rows.
     */
    private final ColourTableModel model = new ColourTableModel();

    private JButton jButtonCancel;
    private JButton jButtonClear;
    private JButton jButtonColour;
    private JButton jButtonOK;
    private JLabel jLabel1;
    private JScrollPane jScrollPane1;
    private JTable jTableColours;

    /**
     * One row per abbreviation: group name, abbreviation, colour (null for none) and whether it
     * was changed here.
     */
    private static class ColourTableModel extends AbstractTableModel {

        /**
         * Index 2 is the colour column: init gives it its own renderer and getValueAt reaches it
         * through its default branch.
         */
        private static final String[] COLUMNS = {"Group", "Abbreviation", "Colour"};
        /**
         * Four parallel lists indexed by table row. load appends to all four together and later
         * edits only replace entries in colours and changed, so a row index is always valid in
         * every list.
         */
        final List<String> names = new ArrayList<String>();
        final List<String> abrs = new ArrayList<String>();
        final List<Color> colours = new ArrayList<Color>();
        /**
         * Starts false for each loaded row and is only ever set to true. A colour picked and then
         * cleared still counts as changed, so OK writes null for that abbreviation.
         */
        final List<Boolean> changed = new ArrayList<Boolean>();

        /**
         * Appends rather than replaces, so it must run only once; init is its one caller. Groups
         * whose abbreviation is null or blank are skipped: four groups, one with abbreviation "
         * ", give three rows. The colour shown is whatever getCatColour returns for the
         * abbreviation, and null means none.
         */
        void load(SBdb sbdb) throws SQLException {
            for (TxGroup group : sbdb.getTxGroupsSorted()) {
                String abr = group.getAbr();
                if (abr == null || abr.trim().isEmpty()) {
                    continue;
                }
                names.add(group.getName());
                abrs.add(abr);
                colours.add(sbdb.getCatColour(abr));
                changed.add(false);
            }
            // A single event after the loop refreshes the whole table instead of one event per
            // added row.
            fireTableDataChanged();
        }

        /**
         * Setting null clears the colour. row must be a valid index, which both callers ensure by
         * checking the selection first; the row event repaints only that row.
         */
        void setColour(int row, Color colour) {
            colours.set(row, colour);
            changed.set(row, true);
            fireTableRowsUpdated(row, row);
        }

        public int getRowCount() {
            return abrs.size();
        }

        public int getColumnCount() {
            return COLUMNS.length;
        }

        public String getColumnName(int column) {
            return COLUMNS[column];
        }

        /**
         * Every column other than 0 and 1 returns the colour, which may be null; the renderer
         * turns null into "none".
         */
        public Object getValueAt(int row, int column) {
            switch (column) {
                case 0:
                    return names.get(row);
                case 1:
                    return abrs.get(row);
                default:
                    return colours.get(row);
            }
        }
    }

    /** Creates new form DialogMiscColours */
    public DialogMiscColours(FrameRensaza parent, boolean modal, SBdb sbdb) throws SQLException {
        super(parent, modal);
        this.sbdb = sbdb;
        // initComponents must run first, because init configures the table and OK button it
        // creates.
        initComponents();
        init();
    }

    private void init() throws SQLException {
        setTitle("Colours");
        SB.setTableHeaderBold(jTableColours);
        // The colour column shows the colour itself, or "none".
        jTableColours.getColumnModel().getColumn(2).setCellRenderer(new TableCellRenderer() {
            // One label is reused for every cell, so each call resets opacity, background and
            // text, or a previous cell's look would carry over.
            private final JLabel label = new JLabel();

            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                    boolean hasFocus, int row, int column) {
                label.setOpaque(true);
                // A Color paints the whole cell in that colour with no text; such cells do not
                // show the selection highlight.
                if (value instanceof Color) {
                    label.setBackground((Color) value);
                    label.setText("");
                } else {
                    // A null colour lands here and follows the table's normal and selected
                    // colours, showing the text "none".
                    label.setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
                    label.setForeground(isSelected ? table.getSelectionForeground() : table.getForeground());
                    label.setText("none");
                }
                return label;
            }
        });
        // Loaded after the renderer is installed. A SQLException here propagates out of the
        // constructor, so no dialog is returned.
        model.load(sbdb);
        getRootPane().setDefaultButton(jButtonOK);
    }

    private void initComponents() {
        jLabel1 = new JLabel();
        jScrollPane1 = new JScrollPane();
        jTableColours = new JTable();
        jButtonColour = new JButton();
        jButtonClear = new JButton();
        jButtonOK = new JButton();
        jButtonCancel = new JButton();

        // Closing the window disposes without saving, the same as Cancel.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

        jLabel1.setText("Colours of the taxon groups with an abbreviation:");

        jTableColours.setModel(model);
        // Colour and Clear act on getSelectedRow, so only one row may be selected.
        jTableColours.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        jTableColours.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent evt) {
                // The first click of the pair has already selected the row. The handler ignores
                // its event argument, so null is passed.
                if (evt.getClickCount() == 2) {
                    jButtonColourActionPerformed(null);
                }
            }
        });
        jScrollPane1.setViewportView(jTableColours);

        jButtonColour.setText("Colour...");
        jButtonColour.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonColourActionPerformed(evt);
            }
        });

        jButtonClear.setText("Clear");
        jButtonClear.setToolTipText("Remove the colour");
        jButtonClear.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonClearActionPerformed(evt);
            }
        });

        jButtonOK.setText("OK");
        jButtonOK.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonOKActionPerformed(evt);
            }
        });

        jButtonCancel.setText("Cancel");
        jButtonCancel.addActionListener(new ActionListener() {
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
                    .add(jLabel1)
                    .add(layout.createSequentialGroup()
                        .add(jScrollPane1, GroupLayout.DEFAULT_SIZE, 360, Short.MAX_VALUE)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(layout.createParallelGroup(GroupLayout.LEADING)
                            .add(jButtonColour)
                            .add(jButtonClear)))
                    .add(GroupLayout.TRAILING, layout.createSequentialGroup()
                        .add(jButtonOK)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(jButtonCancel)))
                .addContainerGap())
        );

        // Gives all four buttons the width of the widest.
        layout.linkSize(new Component[] {jButtonCancel, jButtonClear, jButtonColour, jButtonOK}, GroupLayout.HORIZONTAL);

        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(jLabel1)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(layout.createParallelGroup(GroupLayout.LEADING)
                    .add(jScrollPane1, GroupLayout.DEFAULT_SIZE, 240, Short.MAX_VALUE)
                    .add(layout.createSequentialGroup()
                        .add(jButtonColour)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(jButtonClear)))
                .addPreferredGap(LayoutStyle.UNRELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jButtonOK)
                    .add(jButtonCancel))
                .addContainerGap())
        );

        pack();
    }

    private void jButtonColourActionPerformed(ActionEvent evt) {
        int row = jTableColours.getSelectedRow();
        if (row < 0) {
            JOptionPane.showMessageDialog(this, "Select a row", getTitle(), JOptionPane.WARNING_MESSAGE);
            return;
        }
        // The chooser opens on the row's current colour, or its default colour when that is null.
        // A null result means the chooser was cancelled: the row is left as it was and is not
        // flagged.
        Color colour = JColorChooser.showDialog(this, "Colour : Select", model.colours.get(row));
        if (colour != null) {
            model.setColour(row, colour);
        }
    }

    private void jButtonClearActionPerformed(ActionEvent evt) {
        int row = jTableColours.getSelectedRow();
        if (row < 0) {
            JOptionPane.showMessageDialog(this, "Select a row", getTitle(), JOptionPane.WARNING_MESSAGE);
            return;
        }
        // The row now holds null and is flagged, so OK passes null to setCatColour for this
        // abbreviation.
        model.setColour(row, null);
    }

    /**
     * Unchanged rows are never written. With rows A, B and C where only B was edited, there is one
     * setCatColour call for B's abbreviation and then one commit, so all edits land together.
     */
    private void jButtonOKActionPerformed(ActionEvent evt) {
        try {
            for (int row = 0; row < model.getRowCount(); row++) {
                if (model.changed.get(row)) {
                    sbdb.setCatColour(model.abrs.get(row), model.colours.get(row));
                }
            }
            sbdb.commit();
            dispose();
        } catch (SQLException sql) {
            // Undoes any setCatColour calls already made in the loop. The dialog stays open with
            // the edits intact, so OK can be pressed again.
            sbdb.doRollback();
            FrameRensaza.showStackError("SQL Error saving colours", sql, sbdb);
        }
    }
}
