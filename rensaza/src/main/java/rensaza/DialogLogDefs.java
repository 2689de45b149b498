/*
 * Builds an editor for the wireline log header definitions held by SBdb: a table of all
 * definitions sorted by abbreviation, above a form for one of them. Selecting a row copies that
 * definition into the form and into current, while New clears the form and sets current to null.
 * Save checks the form, then either adds a definition (current null) or updates current. It then
 * commits, reloads the table from the database and selects the saved row again. Delete removes
 * current in the same way. Every change is committed on success and rolled back on SBException or
 * SQLException.
 */
package rensaza;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

import model2.LogDef;
import model2.SBdb;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

import util.SB;
import util.SBException;

/**
 * The header defaults of the wireline logs: for each log abbreviation (as the curves carry it)
 * the title, units, scale range, log or linear scale, colours, pen and trace. Definitions are
 * added, changed (a new abbreviation renames the curves' logs too) and deleted.
 */
public class DialogLogDefs extends JDialog {

    /** Pen styles in the order PanelWellVS draws them */
    private static final String[] PEN_STYLES = {"Solid", "Dotted", "Dashed"};
    /**
     * Longest abbreviation Save accepts, counted after trimming. For example, a 10-character
     * abbreviation is saved and an 11-character one is refused.
     */
    private static final int ABR_LEN = 10;

    /**
     * Source of the definitions, and target of every add, update, delete, commit and rollback in
     * this dialog.
     */
    private final SBdb sbdb;
    /**
     * Holds the table's rows. The table has no sorter or filter, so a table row is also the index
     * into the model's list.
     */
    private final LogDefTableModel model = new LogDefTableModel();
    /** The definition shown in the fields, null for a new one */
    private LogDef current = null;

    private JButton jButtonBackColour;
    private JButton jButtonClose;
    private JButton jButtonDelete;
    private JButton jButtonLineColour;
    private JButton jButtonNew;
    private JButton jButtonSave;
    private JCheckBox jCheckBoxAsLog;
    private JCheckBox jCheckBoxWrap;
    private JComboBox jComboBoxPenStyle;
    private JLabel jLabelAbr;
    private JLabel jLabelBackColour;
    private JLabel jLabelLineColour;
    private JLabel jLabelMax;
    private JLabel jLabelMin;
    private JLabel jLabelPenStyle;
    private JLabel jLabelPenWidth;
    private JLabel jLabelSymbol;
    private JLabel jLabelTitle;
    private JLabel jLabelTraceStyle;
    private JLabel jLabelUnits;
    private JPanel jPanelDetails;
    private JScrollPane jScrollPane1;
    private JSpinner jSpinnerPenWidth;
    private JSpinner jSpinnerSymbol;
    private JSpinner jSpinnerTraceStyle;
    private JTable jTableLogDefs;
    private JTextField jTextFieldAbr;
    private JTextField jTextFieldBackColour;
    private JTextField jTextFieldLineColour;
    private JTextField jTextFieldMax;
    private JTextField jTextFieldMin;
    private JTextField jTextFieldTitle;
    private JTextField jTextFieldUnits;

    /**
     * The definitions in order of abbreviation.
     */
    private static class LogDefTableModel extends AbstractTableModel {

        /**
         * The sixth column is the scale flag, which getColumnClass marks as Boolean.
         */
        private static final String[] COLUMNS = {"Log", "Title", "Units", "Minimum", "Maximum", "Log scale"};
        /**
         * Package-visible so the dialog can map a selected row straight to its definition and find
         * a row by abbreviation.
         */
        final List<LogDef> logDefs = new ArrayList<LogDef>();

        /**
         * Replaces the whole list from the database and tells the table. A full data change also
         * clears the table's selection, so callers select a row again afterwards.
         */
        void load(SBdb sbdb) throws SQLException {
            logDefs.clear();
            logDefs.addAll(sbdb.getLogDef().values());
            // The sort ignores case, so "gr", "GR2" and "Sp" sort in that order. The sort is
            // stable, so two abbreviations that differ only in case keep the order in which the
            // map gave them.
            Collections.sort(logDefs, new Comparator<LogDef>() {
                public int compare(LogDef d1, LogDef d2) {
                    return d1.getAbr().compareToIgnoreCase(d2.getAbr());
                }
            });
            fireTableDataChanged();
        }

        public int getRowCount() {
            return logDefs.size();
        }

        public int getColumnCount() {
            return COLUMNS.length;
        }

        public String getColumnName(int column) {
            return COLUMNS[column];
        }

        public Class<?> getColumnClass(int column) {
            // Boolean makes JTable draw the Log scale column as a check box. Cells are not
            // editable, as AbstractTableModel provides, so changes go through the form only.
            return column == 5 ? Boolean.class : Object.class;
        }

        public Object getValueAt(int row, int column) {
            LogDef d = logDefs.get(row);
            switch (column) {
                case 0:
                    return d.getAbr();
                case 1:
                    return d.getTitle();
                case 2:
                    return d.getUnits();
                case 3:
                    return d.getMinval();
                case 4:
                    return d.getMaxval();
                // Any column past 4 ends here, which for this six-column model is only Log scale.
                default:
                    return d.isAsLog();
            }
        }
    }

    /** Creates new form DialogLogDefs */
    public DialogLogDefs(FrameRensaza parent, boolean modal, SBdb sbdb) throws SQLException {
        super(parent, modal);
        this.sbdb = sbdb;
        initComponents();
        // Runs after initComponents, since it selects rows in the table and fills the form.
        init();
    }

    private void init() throws SQLException {
        setTitle("Wireline Log Header Defaults");
        // Sets up the table header before the first load fills the table.
        SB.setTableHeaderBold(jTableLogDefs);
        model.load(sbdb);
        // Selecting row 0 fires the selection listener, which fills the form with the first
        // definition. With no definitions, the form is cleared as for New, so the first Save adds
        // one.
        if (model.getRowCount() > 0) {
            jTableLogDefs.getSelectionModel().setSelectionInterval(0, 0);
        } else {
            jButtonNewActionPerformed(null);
        }
    }

    /**
     * Shows a definition in the fields; null clears them for a new one.
     */
    private void showLogDef(LogDef d) {
        current = d;
        // Null resets the form to the defaults of a new definition: empty texts, range 0 to 100,
        // linear scale, black line on white, solid pen 1.0 wide, trace style and symbol 0, no
        // wrap.
        jTextFieldAbr.setText(d != null ? d.getAbr() : "");
        jTextFieldTitle.setText(d != null ? d.getTitle() : "");
        jTextFieldUnits.setText(d != null ? d.getUnits() : "");
        jTextFieldMin.setText(d != null ? String.valueOf(d.getMinval()) : "0");
        jTextFieldMax.setText(d != null ? String.valueOf(d.getMaxval()) : "100");
        jCheckBoxAsLog.setSelected(d != null && d.isAsLog());
        // A definition without a colour shows a black line or a white background, and Save then
        // stores the colour shown.
        jTextFieldLineColour.setBackground(d != null && d.getLineColour() != null ? d.getLineColour() : Color.BLACK);
        jTextFieldBackColour.setBackground(d != null && d.getBackColour() != null ? d.getBackColour() : Color.WHITE);
        int penStyle = d != null ? d.getPenStyle() : 0;
        // Stored pen styles outside the combo's range show as Solid. For example, 2 shows Dashed,
        // while 5 or -1 shows Solid.
        jComboBoxPenStyle.setSelectedIndex(penStyle >= 0 && penStyle < PEN_STYLES.length ? penStyle : 0);
        // The cast keeps the spinner value a double, the same type as its model's start, bounds
        // and step.
        jSpinnerPenWidth.setValue(d != null ? (double) d.getPenWidth() : 1.0);
        jSpinnerTraceStyle.setValue(d != null ? d.getTraceStyle() : 0);
        jCheckBoxWrap.setSelected(d != null && d.isWrapTrace());
        jSpinnerSymbol.setValue(d != null ? d.getSymbol() : 0);
        // Delete is offered only when the form shows a stored definition.
        jButtonDelete.setEnabled(d != null);
    }

    private void initComponents() {
        jScrollPane1 = new JScrollPane();
        jTableLogDefs = new JTable();
        jPanelDetails = new JPanel();
        jLabelAbr = new JLabel();
        jTextFieldAbr = new JTextField();
        jLabelTitle = new JLabel();
        jTextFieldTitle = new JTextField();
        jLabelUnits = new JLabel();
        jTextFieldUnits = new JTextField();
        jLabelMin = new JLabel();
        jTextFieldMin = new JTextField();
        jLabelMax = new JLabel();
        jTextFieldMax = new JTextField();
        jCheckBoxAsLog = new JCheckBox();
        jLabelLineColour = new JLabel();
        jTextFieldLineColour = new JTextField();
        jButtonLineColour = new JButton();
        jLabelBackColour = new JLabel();
        jTextFieldBackColour = new JTextField();
        jButtonBackColour = new JButton();
        jLabelPenStyle = new JLabel();
        jComboBoxPenStyle = new JComboBox();
        jLabelPenWidth = new JLabel();
        jSpinnerPenWidth = new JSpinner();
        jLabelTraceStyle = new JLabel();
        jSpinnerTraceStyle = new JSpinner();
        jCheckBoxWrap = new JCheckBox();
        jLabelSymbol = new JLabel();
        jSpinnerSymbol = new JSpinner();
        jButtonNew = new JButton();
        jButtonSave = new JButton();
        jButtonDelete = new JButton();
        jButtonClose = new JButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

        jTableLogDefs.setModel(model);
        // One row at a time, so the form always shows a single definition.
        jTableLogDefs.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        jTableLogDefs.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent evt) {
                int row = jTableLogDefs.getSelectedRow();
                // Skips the intermediate events of a drag. It also skips row -1, which arrives
                // when New or a reload clears the selection, so the form keeps what it shows.
                if (!evt.getValueIsAdjusting() && row >= 0) {
                    // The table row is used directly as the index into the model's list.
                    showLogDef(model.logDefs.get(row));
                }
            }
        });
        jScrollPane1.setViewportView(jTableLogDefs);

        jPanelDetails.setBorder(BorderFactory.createTitledBorder("Log header"));

        jLabelAbr.setText("Log:");

        jTextFieldAbr.setToolTipText("Log abbreviation, as the curves carry it");

        jLabelTitle.setText("Title:");

        jLabelUnits.setText("Units:");

        jLabelMin.setText("Minimum:");

        jLabelMax.setText("Maximum:");

        jCheckBoxAsLog.setText("Logarithmic scale");

        jLabelLineColour.setText("Line colour:");

        // Never given text: the background is the colour itself. chooseColour and showLogDef set
        // it, and Save reads it back, so this field is the only store of the chosen colour.
        jTextFieldLineColour.setEditable(false);
        jTextFieldLineColour.setColumns(3);

        jButtonLineColour.setText("...");
        jButtonLineColour.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                chooseColour(jTextFieldLineColour);
            }
        });

        jLabelBackColour.setText("Background:");

        // Same role as the line colour field, for the background colour.
        jTextFieldBackColour.setEditable(false);
        jTextFieldBackColour.setColumns(3);

        jButtonBackColour.setText("...");
        jButtonBackColour.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                chooseColour(jTextFieldBackColour);
            }
        });

        jLabelPenStyle.setText("Pen:");

        // The combo index is the stored pen style number: 0 Solid, 1 Dotted, 2 Dashed. Reordering
        // PEN_STYLES would change what every stored number means.
        jComboBoxPenStyle.setModel(new DefaultComboBoxModel(PEN_STYLES));

        jLabelPenWidth.setText("Pen width:");

        // Pen width runs from 0 to 20 in steps of 0.5, starting at 1.0.
        jSpinnerPenWidth.setModel(new SpinnerNumberModel(1.0, 0.0, 20.0, 0.5));

        jLabelTraceStyle.setText("Trace style:");

        // Trace style and, below, symbol are whole numbers from 0 to 99.
        jSpinnerTraceStyle.setModel(new SpinnerNumberModel(0, 0, 99, 1));

        jCheckBoxWrap.setText("Wrap trace");

        jLabelSymbol.setText("Symbol:");

        jSpinnerSymbol.setModel(new SpinnerNumberModel(0, 0, 99, 1));

        jButtonNew.setText("New");
        jButtonNew.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonNewActionPerformed(evt);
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

        // The form has two label-and-field columns side by side. Rows pair, for example, Log with
        // Line colour and Minimum with Pen width, and New, Save and Delete sit at the bottom
        // right.
        GroupLayout jPanelDetailsLayout = new GroupLayout(jPanelDetails);
        jPanelDetails.setLayout(jPanelDetailsLayout);
        jPanelDetailsLayout.setHorizontalGroup(
            jPanelDetailsLayout.createParallelGroup(GroupLayout.LEADING)
            .add(jPanelDetailsLayout.createSequentialGroup()
                .addContainerGap()
                .add(jPanelDetailsLayout.createParallelGroup(GroupLayout.TRAILING)
                    .add(jLabelAbr)
                    .add(jLabelTitle)
                    .add(jLabelUnits)
                    .add(jLabelMin)
                    .add(jLabelMax))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jPanelDetailsLayout.createParallelGroup(GroupLayout.LEADING)
                    .add(jTextFieldAbr, GroupLayout.PREFERRED_SIZE, 90, GroupLayout.PREFERRED_SIZE)
                    .add(jTextFieldTitle, GroupLayout.DEFAULT_SIZE, 180, Short.MAX_VALUE)
                    .add(jTextFieldUnits, GroupLayout.PREFERRED_SIZE, 90, GroupLayout.PREFERRED_SIZE)
                    .add(jTextFieldMin, GroupLayout.PREFERRED_SIZE, 90, GroupLayout.PREFERRED_SIZE)
                    .add(jTextFieldMax, GroupLayout.PREFERRED_SIZE, 90, GroupLayout.PREFERRED_SIZE)
                    .add(jCheckBoxAsLog))
                .add(18, 18, 18)
                .add(jPanelDetailsLayout.createParallelGroup(GroupLayout.TRAILING)
                    .add(jLabelLineColour)
                    .add(jLabelBackColour)
                    .add(jLabelPenStyle)
                    .add(jLabelPenWidth)
                    .add(jLabelTraceStyle)
                    .add(jLabelSymbol))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jPanelDetailsLayout.createParallelGroup(GroupLayout.LEADING)
                    .add(jPanelDetailsLayout.createSequentialGroup()
                        .add(jTextFieldLineColour, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(jButtonLineColour))
                    .add(jPanelDetailsLayout.createSequentialGroup()
                        .add(jTextFieldBackColour, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(jButtonBackColour))
                    .add(jComboBoxPenStyle, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .add(jSpinnerPenWidth, GroupLayout.PREFERRED_SIZE, 60, GroupLayout.PREFERRED_SIZE)
                    .add(jPanelDetailsLayout.createSequentialGroup()
                        .add(jSpinnerTraceStyle, GroupLayout.PREFERRED_SIZE, 60, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(jCheckBoxWrap))
                    .add(jSpinnerSymbol, GroupLayout.PREFERRED_SIZE, 60, GroupLayout.PREFERRED_SIZE))
                .addContainerGap())
            .add(GroupLayout.TRAILING, jPanelDetailsLayout.createSequentialGroup()
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .add(jButtonNew)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jButtonSave)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jButtonDelete)
                .addContainerGap())
        );

        // New, Save and Delete share one width.
        jPanelDetailsLayout.linkSize(new Component[] {jButtonDelete, jButtonNew, jButtonSave}, GroupLayout.HORIZONTAL);

        jPanelDetailsLayout.setVerticalGroup(
            jPanelDetailsLayout.createParallelGroup(GroupLayout.LEADING)
            .add(jPanelDetailsLayout.createSequentialGroup()
                .add(jPanelDetailsLayout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabelAbr)
                    .add(jTextFieldAbr, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .add(jLabelLineColour)
                    .add(jTextFieldLineColour, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .add(jButtonLineColour))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jPanelDetailsLayout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabelTitle)
                    .add(jTextFieldTitle, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .add(jLabelBackColour)
                    .add(jTextFieldBackColour, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .add(jButtonBackColour))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jPanelDetailsLayout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabelUnits)
                    .add(jTextFieldUnits, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .add(jLabelPenStyle)
                    .add(jComboBoxPenStyle, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jPanelDetailsLayout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabelMin)
                    .add(jTextFieldMin, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .add(jLabelPenWidth)
                    .add(jSpinnerPenWidth, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jPanelDetailsLayout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabelMax)
                    .add(jTextFieldMax, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .add(jLabelTraceStyle)
                    .add(jSpinnerTraceStyle, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .add(jCheckBoxWrap))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jPanelDetailsLayout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jCheckBoxAsLog)
                    .add(jLabelSymbol)
                    .add(jSpinnerSymbol, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.UNRELATED)
                .add(jPanelDetailsLayout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jButtonNew)
                    .add(jButtonSave)
                    .add(jButtonDelete))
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
        // The table and the form share the dialog's width, with Close at the right edge.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(GroupLayout.LEADING)
                    .add(jScrollPane1, GroupLayout.DEFAULT_SIZE, 560, Short.MAX_VALUE)
                    .add(jPanelDetails, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .add(GroupLayout.TRAILING, jButtonClose))
                .addContainerGap())
        );
        // The table takes any extra height, starting at 180, while the form keeps its preferred
        // height.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(jScrollPane1, GroupLayout.DEFAULT_SIZE, 180, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jPanelDetails, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.UNRELATED)
                .add(jButtonClose)
                .addContainerGap())
        );

        pack();
    }

    private void chooseColour(JTextField field) {
        // Opens on the colour the field shows now. Cancelling the chooser returns null, which
        // leaves the field unchanged.
        Color colour = JColorChooser.showDialog(this, "Colour : Select", field.getBackground());
        if (colour != null) {
            field.setBackground(colour);
        }
    }

    private void jButtonNewActionPerformed(ActionEvent evt) {
        // Clearing the selection fires the listener with row -1, which it ignores, so
        // showLogDef(null) below is what empties the form and sets current to null.
        jTableLogDefs.clearSelection();
        showLogDef(null);
        // Focus goes to the abbreviation, the one text Save requires.
        jTextFieldAbr.requestFocusInWindow();
    }

    private void jButtonSaveActionPerformed(ActionEvent evt) {
        // The abbreviation is trimmed before the checks and the save, so " GR " is stored as "GR".
        String abr = jTextFieldAbr.getText().trim();
        // An empty abbreviation, or one longer than ABR_LEN, is refused. For example, "CALI"
        // passes but "RESISTIVITY", with 11 characters, does not.
        if (abr.isEmpty() || abr.length() > ABR_LEN) {
            JOptionPane.showMessageDialog(this, "Enter the log abbreviation (at most " + ABR_LEN + " characters)", getTitle(), JOptionPane.WARNING_MESSAGE);
            jTextFieldAbr.requestFocusInWindow();
            return;
        }
        float minval;
        float maxval;
        try {
            // Both values must parse or nothing is saved. Float.parseFloat accepts forms such as
            // "0.2", "-5" or "1e3".
            minval = Float.parseFloat(jTextFieldMin.getText().trim());
            maxval = Float.parseFloat(jTextFieldMax.getText().trim());
        } catch (NumberFormatException nfe) {
            JOptionPane.showMessageDialog(this, "Enter numbers for the minimum and maximum", getTitle(), JOptionPane.WARNING_MESSAGE);
            return;
        }
        boolean asLog = jCheckBoxAsLog.isSelected();
        // The range must strictly increase, and a log scale also needs a minimum above 0. For
        // example, 0 to 100 passes on a linear scale but is refused on a log scale, while 0.2 to
        // 2000 passes on both.
        if (minval >= maxval || (asLog && minval <= 0)) {
            JOptionPane.showMessageDialog(this, "The minimum must be below the maximum" + (asLog ? " and above 0 for a logarithmic scale" : ""),
                    getTitle(), JOptionPane.WARNING_MESSAGE);
            return;
        }
        String title = jTextFieldTitle.getText().trim();
        String units = jTextFieldUnits.getText().trim();
        // The colours are read from the field backgrounds, so the colour shown is the colour
        // saved.
        Color lineColour = jTextFieldLineColour.getBackground();
        Color backColour = jTextFieldBackColour.getBackground();
        // The combo index is saved as the pen style number.
        int penStyle = jComboBoxPenStyle.getSelectedIndex();
        float penWidth = ((Number) jSpinnerPenWidth.getValue()).floatValue();
        int traceStyle = ((Number) jSpinnerTraceStyle.getValue()).intValue();
        boolean wrapTrace = jCheckBoxWrap.isSelected();
        int symbol = ((Number) jSpinnerSymbol.getValue()).intValue();
        try {
            // A stored definition with this abbreviation counts as a clash unless it is the very
            // object being edited, compared by reference. This refuses both adding a new
            // definition and renaming one onto an abbreviation another log already has.
            LogDef existing = sbdb.getLogDef().get(abr);
            if (existing != null && existing != current) {
                JOptionPane.showMessageDialog(this, "Log " + abr + " already has a header", getTitle(), JOptionPane.WARNING_MESSAGE);
                return;
            }
            // current decides between add and update. updateLogDef receives the old definition
            // together with the new abbreviation, so changing the abbreviation updates that
            // definition rather than adding one.
            if (current == null) {
                sbdb.addLogDef(abr, title, units, minval, maxval, asLog, backColour, lineColour, penStyle, traceStyle,
                        penWidth, wrapTrace, symbol);
            } else {
                sbdb.updateLogDef(current, abr, title, units, minval, maxval, asLog, backColour, lineColour, penStyle,
                        traceStyle, penWidth, wrapTrace, symbol);
            }
            // Commits only after the add or update has returned; either exception leads to a
            // rollback below instead.
            sbdb.commit();
            // The reload clears the selection, so the saved row is found again by abbreviation.
            // Selecting it makes current the stored definition, so a second Save then updates
            // rather than adds.
            model.load(sbdb);
            selectAbr(abr);
        } catch (SBException sbe) {
            // Rolls back whatever the failed add or update did. The table and form are left as
            // they were, so the user can correct the form and save again.
            sbdb.doRollback();
            SB.showStackError("Error saving log header", sbe);
        } catch (SQLException sql) {
            sbdb.doRollback();
            FrameRensaza.showStackError("SQL Error saving log header", sql, sbdb);
        }
    }

    private void selectAbr(String abr) {
        for (int row = 0; row < model.logDefs.size(); row++) {
            // Exact, case-sensitive match on the abbreviation. With no match, nothing is selected,
            // and the form keeps its values and current.
            if (model.logDefs.get(row).getAbr().equals(abr)) {
                jTableLogDefs.getSelectionModel().setSelectionInterval(row, row);
                // Scrolls the selected row into view when the table is longer than its pane.
                jTableLogDefs.scrollRectToVisible(jTableLogDefs.getCellRect(row, 0, true));
                return;
            }
        }
    }

    private void jButtonDeleteActionPerformed(ActionEvent evt) {
        // Nothing to delete while the form holds a new definition.
        if (current == null) {
            return;
        }
        // Any answer but Yes, including closing the question, keeps the definition.
        if (JOptionPane.showConfirmDialog(this, "Delete the header of log " + current.getAbr() + "?", getTitle(),
                JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
            return;
        }
        try {
            // The delete and the commit run in order; a failure in either leads to the rollback
            // below.
            sbdb.deleteLogdef(current);
            sbdb.commit();
            model.load(sbdb);
            // After a delete the first row is shown. When no definitions are left, the form
            // becomes a new definition, as after New.
            if (model.getRowCount() > 0) {
                jTableLogDefs.getSelectionModel().setSelectionInterval(0, 0);
            } else {
                jButtonNewActionPerformed(null);
            }
        } catch (SBException sbe) {
            // Rolls back the failed delete and leaves the table and form as they were.
            sbdb.doRollback();
            SB.showStackError("Error deleting log header", sbe);
        } catch (SQLException sql) {
            sbdb.doRollback();
            FrameRensaza.showStackError("SQL Error deleting log header", sql, sbdb);
        }
    }
}
