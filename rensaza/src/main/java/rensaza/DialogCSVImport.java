/*
 * Shows a preview of a taxa matrix file and lets the user map its rows and columns to the roles
 * the importer needs, keeping the result in package fields. init reads the whole file once through
 * SB.getGridReader, keeps the first PREVIEW_ROWS rows for the table, and sizes every column list
 * from the widest row. The OK handler turns list indexes into column indexes and checks the row
 * order, the required columns and any overlaps. Only if all of these pass does it copy the values
 * into the fields. Cancel or closing the window leaves the fields at their initial values.
 */
package rensaza;

import java.awt.Component;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.SpinnerNumberModel;
import javax.swing.table.AbstractTableModel;

import model2.SBdb;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

import util.SB;

/**
 * Describes the layout of a taxa matrix file (CSV or Excel): the row holding the taxon names,
 * the row holding their categories, the first row of sample data, and the columns holding the
 * well name, the sample depths, type, label and comments, and the first and last taxon. The
 * first rows of the file are shown as a preview. Rows are counted from 1 (0 for none); columns
 * are indexes from 0 (-1 for none).
 */
public class DialogCSVImport extends SBDialog {

    /** Index in colStart of the top depth column */
    static final int COL_TOP = 1;
    /** Index in colStart of the base depth column */
    static final int COL_BASE = 2;
    /** Index in colStart of the comments column */
    static final int COL_COMMENT = 5;
    /** Index in colStart of the first taxon column */
    static final int COL_TAXA = 6;

    /**
     * The labels of the role lists, in order. The COL_ constants index this array, so reordering
     * it changes what they mean. Index 0 is the well name, 3 the sample type and 4 the sample
     * label.
     */
    private static final String[] COLUMN_ROLES = {"Well/outcrop name:", "Top depth:", "Base depth:",
        "Sample type:", "Sample label:", "Comments:", "First taxon:"};
    /**
     * Only this many rows are kept for display, but the column count still covers every row of the
     * file.
     */
    private static final int PREVIEW_ROWS = 50;

    /** Row of the taxon names (from 1) */
    int titleRow = 1;
    /** Row of the taxon categories (from 1), 0 when there is none */
    int catRow = 0;
    /** First row of sample data (from 1) */
    int startRow = 2;
    /** Column (from 0, -1 for none) of each role: see the COL_ constants */
    int[] colStart = new int[COLUMN_ROLES.length];
    /** Last taxon column (from 0) */
    int colTaxaEnd;
    /** True when the comments column holds biostratigraphic comments, false for notes of the analyses */
    boolean isBiocom;

    /**
     * Created before initComponents runs, because initComponents attaches it to the preview table.
     */
    private final PreviewTableModel previewModel = new PreviewTableModel();
    /**
     * The width of the widest row in the whole file. It stays 0 when the file cannot be read,
     * which leaves only "(none)" in the role lists.
     */
    private int nColumns = 0;

    /**
     * One list per COLUMN_ROLES entry, at the same index. Entry 0 is "(none)" and entry k is
     * column k, stored as k - 1.
     */
    private JComboBox[] roleCombos;
    private JButton jButtonCancel;
    private JButton jButtonOK;
    private JCheckBox jCheckBoxBiocom;
    private JComboBox jComboBoxTaxaEnd;
    private JLabel jLabelCatRow;
    private JLabel jLabelFile;
    private JLabel jLabelStartRow;
    private JLabel jLabelTaxaEnd;
    private JLabel jLabelTitleRow;
    private JPanel jPanelColumns;
    private JScrollPane jScrollPanePreview;
    private JSpinner jSpinnerCatRow;
    private JSpinner jSpinnerStartRow;
    private JSpinner jSpinnerTitleRow;
    private JTable jTablePreview;

    /**
     * The first rows of the file, with their row numbers.
     */
    private static class PreviewTableModel extends AbstractTableModel {

        /**
         * Rows may differ in length; missing cells show as empty.
         */
        final List<String[]> rows = new ArrayList<String[]>();
        /**
         * Set from nColumns; one extra leading column holds the row number.
         */
        int columns = 0;

        public int getRowCount() {
            return rows.size();
        }

        public int getColumnCount() {
            return columns + 1;
        }

        @Override
        public String getColumnName(int column) {
            return column == 0 ? "Row" : String.valueOf(column);
        }

        /**
         * Column 0 numbers rows from 1, like the row spinners, so table row 0 shows 1. The other
         * columns shift by one: table column 3 reads cell index 2, and a row with only two cells
         * shows an empty string there.
         */
        public Object getValueAt(int row, int column) {
            if (column == 0) {
                return row + 1;
            }
            String[] cells = rows.get(row);
            return column - 1 < cells.length ? cells[column - 1] : "";
        }
    }

    /**
     * @param db the database
     * @param path the file to read
     * @param isBiocom initial choice: the comments column holds biostratigraphic comments
     */
    public DialogCSVImport(Frame parent, boolean modal, SBdb db, String path, boolean isBiocom) {
        super(parent, modal);
        // Stored before init runs, because init copies it into the check box.
        this.isBiocom = isBiocom;
        // initComponents must come before init, which fills the role lists that initComponents
        // creates.
        initComponents();
        init(path);
    }

    private void init(String path) {
        setTitle("Taxa Matrix Layout");
        jLabelFile.setText("File: " + path);
        try {
            // The whole grid is read. Any exception only warns, and the dialog still opens with an
            // empty preview and no columns to choose.
            List<String[]> grid = SB.getGridReader(path);
            for (String[] row : grid) {
                nColumns = Math.max(nColumns, row.length);
                if (previewModel.rows.size() < PREVIEW_ROWS) {
                    previewModel.rows.add(row);
                }
            }
        } catch (Exception e) {
            JOptionPane.showMessageDialog(this, "Cannot preview file: " + e.getMessage(), getTitle(), JOptionPane.WARNING_MESSAGE);
        }
        previewModel.columns = nColumns;
        // The structure change makes the table rebuild its columns for the new count. Turning
        // auto-resize off makes wide files scroll sideways instead of squeezing every column.
        previewModel.fireTableStructureChanged();
        jTablePreview.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

        // choices holds "(none)" followed by 1 to nColumns as text; for 3 columns that is (none),
        // 1, 2, 3. Each role list gets its own model, since a model holds its own selection.
        String[] choices = new String[nColumns + 1];
        choices[0] = "(none)";
        for (int i = 0; i < nColumns; i++) {
            choices[i + 1] = String.valueOf(i + 1);
        }
        for (JComboBox combo : roleCombos) {
            combo.setModel(new DefaultComboBoxModel(choices));
        }
        // The last-taxon list leaves out "(none)", so its index is already the column index. With
        // 3 columns, index 2 shows "3" and is stored as 2.
        String[] endChoices = new String[nColumns];
        System.arraycopy(choices, 1, endChoices, 0, nColumns);
        jComboBoxTaxaEnd.setModel(new DefaultComboBoxModel(endChoices));
        // usual layout: depth in the first column, taxa from the second to the last
        if (nColumns > 1) {
            // Index 1 is column 0 and index 2 is column 1, so with 10 columns the taxa span
            // columns 1 to 9. A file with one column gets no defaults, and every role stays at
            // "(none)".
            roleCombos[COL_TOP].setSelectedIndex(1);
            roleCombos[COL_TAXA].setSelectedIndex(2);
            jComboBoxTaxaEnd.setSelectedIndex(nColumns - 1);
        }
        jCheckBoxBiocom.setSelected(isBiocom);
        getRootPane().setDefaultButton(jButtonOK);
    }

    private void initComponents() {
        jLabelFile = new JLabel();
        jScrollPanePreview = new JScrollPane();
        jTablePreview = new JTable();
        jLabelTitleRow = new JLabel();
        jSpinnerTitleRow = new JSpinner();
        jLabelCatRow = new JLabel();
        jSpinnerCatRow = new JSpinner();
        jLabelStartRow = new JLabel();
        jSpinnerStartRow = new JSpinner();
        jPanelColumns = new JPanel();
        jLabelTaxaEnd = new JLabel();
        jComboBoxTaxaEnd = new JComboBox();
        jCheckBoxBiocom = new JCheckBox();
        jButtonOK = new JButton();
        jButtonCancel = new JButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

        jTablePreview.setModel(previewModel);
        jScrollPanePreview.setViewportView(jTablePreview);

        jLabelTitleRow.setText("Taxon names row:");
        // The row spinners use the same 1-based numbering as the preview. Only the categories row
        // may be 0.
        jSpinnerTitleRow.setModel(new SpinnerNumberModel(1, 1, 100000, 1));

        jLabelCatRow.setText("Categories row (0 = none):");
        jSpinnerCatRow.setModel(new SpinnerNumberModel(0, 0, 100000, 1));

        jLabelStartRow.setText("First data row:");
        jSpinnerStartRow.setModel(new SpinnerNumberModel(2, 1, 100000, 1));

        jPanelColumns.setBorder(BorderFactory.createTitledBorder("Columns"));
        // A two-column grid of label and list pairs, with as many rows as needed.
        jPanelColumns.setLayout(new GridLayout(0, 2, 6, 2));
        roleCombos = new JComboBox[COLUMN_ROLES.length];
        for (int i = 0; i < COLUMN_ROLES.length; i++) {
            roleCombos[i] = new JComboBox();
            jPanelColumns.add(new JLabel(COLUMN_ROLES[i]));
            jPanelColumns.add(roleCombos[i]);
        }
        jLabelTaxaEnd.setText("Last taxon:");
        jPanelColumns.add(jLabelTaxaEnd);
        jPanelColumns.add(jComboBoxTaxaEnd);

        jCheckBoxBiocom.setText("Comments are biostratigraphic comments (else notes of the analyses)");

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
                    .add(jLabelFile)
                    .add(jScrollPanePreview, GroupLayout.DEFAULT_SIZE, 640, Short.MAX_VALUE)
                    .add(layout.createSequentialGroup()
                        .add(layout.createParallelGroup(GroupLayout.LEADING)
                            .add(layout.createSequentialGroup()
                                .add(layout.createParallelGroup(GroupLayout.LEADING)
                                    .add(jLabelTitleRow)
                                    .add(jLabelCatRow)
                                    .add(jLabelStartRow))
                                .addPreferredGap(LayoutStyle.RELATED)
                                .add(layout.createParallelGroup(GroupLayout.LEADING)
                                    .add(jSpinnerTitleRow, GroupLayout.PREFERRED_SIZE, 70, GroupLayout.PREFERRED_SIZE)
                                    .add(jSpinnerCatRow, GroupLayout.PREFERRED_SIZE, 70, GroupLayout.PREFERRED_SIZE)
                                    .add(jSpinnerStartRow, GroupLayout.PREFERRED_SIZE, 70, GroupLayout.PREFERRED_SIZE)))
                            .add(jCheckBoxBiocom))
                        .addPreferredGap(LayoutStyle.UNRELATED)
                        .add(jPanelColumns, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                    .add(GroupLayout.TRAILING, layout.createSequentialGroup()
                        .add(jButtonOK)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(jButtonCancel)))
                .addContainerGap())
        );

        layout.linkSize(new Component[] {jButtonCancel, jButtonOK}, GroupLayout.HORIZONTAL);

        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(jLabelFile)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jScrollPanePreview, GroupLayout.DEFAULT_SIZE, 220, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.UNRELATED)
                .add(layout.createParallelGroup(GroupLayout.LEADING)
                    .add(layout.createSequentialGroup()
                        .add(layout.createParallelGroup(GroupLayout.BASELINE)
                            .add(jLabelTitleRow)
                            .add(jSpinnerTitleRow, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(layout.createParallelGroup(GroupLayout.BASELINE)
                            .add(jLabelCatRow)
                            .add(jSpinnerCatRow, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(layout.createParallelGroup(GroupLayout.BASELINE)
                            .add(jLabelStartRow)
                            .add(jSpinnerStartRow, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                        .addPreferredGap(LayoutStyle.UNRELATED)
                        .add(jCheckBoxBiocom))
                    .add(jPanelColumns, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.UNRELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jButtonOK)
                    .add(jButtonCancel))
                .addContainerGap())
        );

        pack();
    }

    /**
     * Checks stop at the first error. The error is shown, the dialog stays open, and the fields
     * keep their previous values.
     */
    private void jButtonOKActionPerformed(ActionEvent evt) {
        int title = ((Number) jSpinnerTitleRow.getValue()).intValue();
        int cat = ((Number) jSpinnerCatRow.getValue()).intValue();
        int start = ((Number) jSpinnerStartRow.getValue()).intValue();
        int[] cols = new int[COLUMN_ROLES.length];
        for (int i = 0; i < cols.length; i++) {
            cols[i] = roleCombos[i].getSelectedIndex() - 1; // entry 0 is "(none)"
        }
        // With no "(none)" entry the index is already the column. An empty list gives -1, which
        // fails the taxa check below.
        int taxaEnd = jComboBoxTaxaEnd.getSelectedIndex();
        String error = null;
        // With names in row 1 and categories in row 2, data must start at row 3 or later, so a
        // start of 2 fails. A categories row of 0 is not checked.
        if (start <= title || (cat > 0 && start <= cat)) {
            error = "The first data row must follow the taxon names and categories rows";
        } else if (cols[COL_TOP] < 0 && cols[COL_BASE] < 0) {
            error = "Choose the column of the top or the base depth";
        } else if (cols[COL_TAXA] < 0 || taxaEnd < cols[COL_TAXA]) {
            error = "Choose the first and last taxon columns (last not before first)";
        } else if (jCheckBoxBiocom.isSelected() && cols[COL_COMMENT] < 0) {
            error = "Choose the comments column to read biostratigraphic comments";
        } else {
            // Each non-taxon role is checked for lying inside the taxa span and for sharing a
            // column with a later role. Roles set to "(none)" are -1, which never falls in the
            // span because its start is at least 0, and the pair test skips them.
            for (int i = 0; i < COL_TAXA && error == null; i++) {
                if (cols[i] >= cols[COL_TAXA] && cols[i] <= taxaEnd) {
                    // The role label loses its colon and is lowercased, so "Top depth:" gives "The
                    // top depth column lies within the taxa columns".
                    error = "The " + COLUMN_ROLES[i].replace(":", "").toLowerCase() + " column lies within the taxa columns";
                }
                for (int j = i + 1; j < COL_TAXA && error == null; j++) {
                    if (cols[i] >= 0 && cols[i] == cols[j]) {
                        // The column is reported 1-based, so a cols value of 2 is shown as column
                        // 3.
                        error = "Column " + (cols[i] + 1) + " is chosen twice";
                    }
                }
            }
        }
        if (error != null) {
            JOptionPane.showMessageDialog(this, error, getTitle(), JOptionPane.WARNING_MESSAGE);
            return;
        }
        titleRow = title;
        catRow = cat;
        startRow = start;
        // colStart is replaced by the new array rather than filled in place.
        colStart = cols;
        colTaxaEnd = taxaEnd;
        isBiocom = jCheckBoxBiocom.isSelected();
        setOK();
    }
}
