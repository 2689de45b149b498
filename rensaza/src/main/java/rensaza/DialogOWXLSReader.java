/*
 * Imports well picks from a spreadsheet workbook into the workspace held in ws. The constructor
 * reads every sheet once into lists of cell texts and then closes the workbook. After that the
 * dialog only works on those texts: showSheet loads the chosen sheet into previewModel and
 * setColumnChoices offers and guesses the well, pick and depth columns. Import hands the whole row
 * list of the shown sheet to the static importPicks, which finds or makes the scheme, wells,
 * samples, surfaces and version interpretations, adds one sequence pick per good row and collects
 * the bad rows. showResult then reports the count and those rows.
 */
package rensaza;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.table.AbstractTableModel;

import model2.IGDIntervalZone;
import model2.IGDScheme;
import model2.InterpHdr;
import model2.SBdb;
import model2.Sample;
import model2.Surface;
import model2.Well;
import model2.WellInterp;
import model2.WsWell;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

import util.InvalidFieldException;
import util.SB;
import util.SBException;

/**
 * Reads the well picks exported from OpenWorks as an Excel workbook into the workspace: each row
 * gives a well, the name of the picked surface and its depth. The user chooses the sheet, the
 * first data row, the columns, the depth units, the sequence scheme the surfaces belong to and
 * the version the picks go to. Wells not yet in the workspace are added, a LOG sample is made at
 * each new pick depth, and each pick becomes a sequence pick of its well.
 */
public class DialogOWXLSReader extends SBDialog {

    /**
     * Caps only how many rows the preview table shows; importPicks still receives every row of the
     * sheet through previewModel.rows.
     */
    private static final int PREVIEW_ROWS = 50;

    /**
     * Workspace database that gets the scheme, wells, samples, surfaces and picks; it also
     * supplies the version list.
     */
    private final SBdb ws;
    private final File xlsFile;
    /**
     * Caller's list of data types; importPicks appends to it in place when at least one pick was
     * read.
     */
    private final List<Integer> dataTypes;
    /**
     * Holds every row of the sheet on show, not just the previewed ones, so it is also the data
     * source for Import.
     */
    private final PreviewTableModel previewModel = new PreviewTableModel();
    /** The cell texts of each sheet of the workbook */
    private final List<List<String[]>> sheetRows = new ArrayList<List<String[]>>();

    private ButtonGroup buttonGroupUnits;
    private JButton jButtonCancel;
    private JButton jButtonImport;
    private JComboBox jComboBoxDepth;
    private JComboBox jComboBoxPick;
    private JComboBox jComboBoxSheet;
    private JComboBox jComboBoxVersion;
    private JComboBox jComboBoxWell;
    private JLabel jLabelDepth;
    private JLabel jLabelFile;
    private JLabel jLabelFirstRow;
    private JLabel jLabelPick;
    private JLabel jLabelScheme;
    private JLabel jLabelSheet;
    private JLabel jLabelUnits;
    private JLabel jLabelVersion;
    private JLabel jLabelWell;
    private JRadioButton jRadioButtonFeet;
    private JRadioButton jRadioButtonMetres;
    private JScrollPane jScrollPanePreview;
    private JSpinner jSpinnerFirstRow;
    private JTable jTablePreview;
    private JTextField jTextFieldScheme;

    /**
     * The rows of the sheet or table read, with their row numbers.
     */
    static class PreviewTableModel extends AbstractTableModel {

        /**
         * Every row of the sheet, row 0 being the sheet's first row; rows may differ in length,
         * and a missing or empty sheet row is an empty array.
         */
        List<String[]> rows = new ArrayList<String[]>();
        /**
         * Width of the widest row; setColumnChoices uses it as the number of column choices.
         */
        int columns = 0;

        /**
         * Replaces the rows and recomputes the width. For example, rows of lengths 3, 5 and 0 give
         * columns = 5, so the table shows 6 columns.
         */
        void setRows(List<String[]> newRows) {
            rows = newRows;
            columns = 0;
            for (String[] row : rows) {
                columns = Math.max(columns, row.length);
            }
            // A structure change, not just a data change, is fired because the column count and
            // names can differ from the previous sheet.
            fireTableStructureChanged();
        }

        public int getRowCount() {
            return Math.min(rows.size(), PREVIEW_ROWS);
        }

        public int getColumnCount() {
            // The extra leading column shows the row number.
            return columns + 1;
        }

        @Override
        public String getColumnName(int column) {
            // Data columns are named 1, 2, 3..., the same numbers that the well, pick and depth
            // combos offer.
            return column == 0 ? "Row" : String.valueOf(column);
        }

        public Object getValueAt(int row, int column) {
            if (column == 0) {
                // Row numbers start at 1, so they match the First data row spinner and the "Row n"
                // notes that importPicks writes.
                return row + 1;
            }
            String[] cells = rows.get(row);
            // A row shorter than the table shows blanks in its missing cells instead of failing on
            // the array bound.
            return column - 1 < cells.length ? cells[column - 1] : "";
        }
    }

    /**
     * @param db the database
     * @param ws the workspace the picks are read into
     * @param xlsFile the workbook
     * @param dataTypes the organiser's data types; samples and sequence picks are added
     */
    public DialogOWXLSReader(Frame parent, boolean modal, SBdb db, SBdb ws, File xlsFile, List<Integer> dataTypes)
            throws IOException, SQLException {
        super(parent, modal);
        this.ws = ws;
        this.xlsFile = xlsFile;
        this.dataTypes = dataTypes;
        // The widgets must exist before init fills the sheet combo, version combo, scheme field
        // and preview.
        initComponents();
        init();
    }

    private void init() throws IOException, SQLException {
        setTitle("OpenWorks Picks");
        jLabelFile.setText("File: " + xlsFile.getPath());
        // Opens the workbook with no password and read-only; its contents are copied out below, so
        // nothing is ever written back to the file.
        Workbook workbook = WorkbookFactory.create(xlsFile, null, true);
        String[] sheets = new String[workbook.getNumberOfSheets()];
        try {
            for (int i = 0; i < sheets.length; i++) {
                sheets[i] = workbook.getSheetName(i);
                // sheetRows is added in sheet order, so the sheet combo's selected index also
                // indexes sheetRows.
                sheetRows.add(readSheet(workbook.getSheetAt(i)));
            }
        } finally {
            // The workbook is closed whatever happens, even if reading a sheet fails; only the
            // copied texts are used afterwards.
            workbook.close();
        }
        jComboBoxSheet.setModel(new DefaultComboBoxModel(sheets));
        List<InterpHdr> versions = ws.getInterps();
        // When the workspace has no versions, a single InterpHdr(ws, 0) is offered so Import
        // always has a version to pass on.
        if (versions.isEmpty()) {
            versions = new ArrayList<InterpHdr>();
            versions.add(new InterpHdr(ws, 0));
        }
        jComboBoxVersion.setModel(new DefaultComboBoxModel(versions.toArray()));
        String schemeName = xlsFile.getName();
        // The default scheme name is the file name up to its first dot: "picks.final.xlsx" gives
        // "picks". A name whose only dot is at position 0 is kept whole.
        if (schemeName.indexOf('.') > 0) {
            schemeName = schemeName.substring(0, schemeName.indexOf('.'));
        }
        jTextFieldScheme.setText(schemeName);
        // With no sheets the preview and column combos stay empty, and Import stops at its column
        // check.
        if (sheets.length > 0) {
            showSheet();
        }
        getRootPane().setDefaultButton(jButtonImport);
    }

    /**
     * Shows the chosen sheet and offers its columns.
     */
    private void showSheet() {
        previewModel.setRows(sheetRows.get(jComboBoxSheet.getSelectedIndex()));
        // Column widths are not squeezed to fit, so a wide sheet scrolls sideways in the preview.
        jTablePreview.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        setColumnChoices(previewModel, jComboBoxWell, jComboBoxPick, jComboBoxDepth);
    }

    /**
     * Offers the columns of the rows in the column combos, choosing by default the first,
     * second and third columns (or those whose titles in the first row name a well, a pick and
     * a depth).
     */
    static void setColumnChoices(PreviewTableModel rows, JComboBox well, JComboBox pick, JComboBox depth) {
        // One choice per column, numbered from 1. A combo's selected index is therefore the
        // 0-based column index that importPicks reads.
        String[] choices = new String[rows.columns];
        for (int i = 0; i < choices.length; i++) {
            choices[i] = String.valueOf(i + 1);
        }
        JComboBox[] combos = {well, pick, depth};
        String[][] titles = {{"well", "uwi"}, {"pick", "surface", "horizon", "name"}, {"depth", "md"}};
        for (int c = 0; c < combos.length; c++) {
            combos[c].setModel(new DefaultComboBoxModel(choices));
            // By default the well, pick and depth combos take columns 1, 2 and 3. With fewer
            // columns, a later combo keeps whatever its new model selected on its own.
            if (c < choices.length) {
                combos[c].setSelectedIndex(c);
            }
        }
        // Only the first sheet row is checked for titles, whatever the first data row is. For
        // example, headers "Well Name", "Surface", "MD" give well = column 1, pick = column 2 and
        // depth = column 3.
        if (!rows.rows.isEmpty()) {
            String[] first = rows.rows.get(0);
            // Every matching column overwrites the previous choice, so the last matching column
            // wins. In the example above, "Well Name" first matches "name" for the pick combo,
            // then "Surface" replaces it.
            for (int c = combos.length - 1; c >= 0; c--) {
                for (int i = 0; i < first.length; i++) {
                    for (String title : titles[c]) {
                        if (first[i] != null && first[i].toLowerCase().contains(title)) {
                            combos[c].setSelectedIndex(i);
                        }
                    }
                }
            }
        }
    }

    /**
     * The cells of every row of the sheet as text, as shown by Excel.
     */
    private static List<String[]> readSheet(Sheet sheet) {
        List<String[]> rows = new ArrayList<String[]>();
        DataFormatter formatter = new DataFormatter();
        // Row numbers run to the last row index so that list index r stays equal to sheet row r,
        // even across gaps.
        for (int r = 0; r <= sheet.getLastRowNum(); r++) {
            Row row = sheet.getRow(r);
            // A missing row, or one with no cells (getLastCellNum is -1 or 0), becomes an empty
            // array that keeps its place in the list.
            if (row == null || row.getLastCellNum() <= 0) {
                rows.add(new String[0]);
                continue;
            }
            // getLastCellNum is one past the last cell index, so the array covers every cell up to
            // the last one, including missing cells in between.
            String[] cells = new String[row.getLastCellNum()];
            for (int c = 0; c < cells.length; c++) {
                Cell cell = row.getCell(c);
                // DataFormatter returns the text Excel displays, so numbers can arrive with
                // thousands separators, such as "1,234.5"; importPicks strips the commas.
                cells[c] = cell == null ? "" : formatter.formatCellValue(cell).trim();
            }
            rows.add(cells);
        }
        return rows;
    }

    private void initComponents() {
        buttonGroupUnits = new ButtonGroup();
        jLabelFile = new JLabel();
        jLabelSheet = new JLabel();
        jComboBoxSheet = new JComboBox();
        jScrollPanePreview = new JScrollPane();
        jTablePreview = new JTable();
        jLabelFirstRow = new JLabel();
        jSpinnerFirstRow = new JSpinner();
        jLabelWell = new JLabel();
        jComboBoxWell = new JComboBox();
        jLabelPick = new JLabel();
        jComboBoxPick = new JComboBox();
        jLabelDepth = new JLabel();
        jComboBoxDepth = new JComboBox();
        jLabelUnits = new JLabel();
        jRadioButtonMetres = new JRadioButton();
        jRadioButtonFeet = new JRadioButton();
        jLabelScheme = new JLabel();
        jTextFieldScheme = new JTextField();
        jLabelVersion = new JLabel();
        jComboBoxVersion = new JComboBox();
        jButtonImport = new JButton();
        jButtonCancel = new JButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

        jLabelSheet.setText("Sheet:");
        jComboBoxSheet.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                // The listener can fire while the combo holds no valid selection, so the index is
                // checked against the sheets read before the preview changes.
                if (jComboBoxSheet.getSelectedIndex() >= 0 && jComboBoxSheet.getSelectedIndex() < sheetRows.size()) {
                    showSheet();
                }
            }
        });

        jTablePreview.setModel(previewModel);
        jScrollPanePreview.setViewportView(jTablePreview);

        jLabelFirstRow.setText("First data row:");
        // Defaults to row 2, on the assumption that row 1 holds the column titles; the lowest
        // value is 1.
        jSpinnerFirstRow.setModel(new SpinnerNumberModel(2, 1, 1000000, 1));

        jLabelWell.setText("Well column:");
        jLabelPick.setText("Pick name column:");
        jLabelDepth.setText("Depth column:");

        jLabelUnits.setText("Depth units:");
        buttonGroupUnits.add(jRadioButtonMetres);
        // Metres is the default; the units are passed as 'M' or 'F'.
        jRadioButtonMetres.setSelected(true);
        jRadioButtonMetres.setText("Metres");
        buttonGroupUnits.add(jRadioButtonFeet);
        jRadioButtonFeet.setText("Feet");

        jLabelScheme.setText("Sequence scheme:");
        jTextFieldScheme.setToolTipText("Workspace scheme the picked surfaces belong to");

        jLabelVersion.setText("Version:");

        jButtonImport.setText("Import");
        jButtonImport.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonImportActionPerformed(evt);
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
                    .add(layout.createSequentialGroup()
                        .add(jLabelSheet)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(jComboBoxSheet, 0, 200, Short.MAX_VALUE))
                    .add(jScrollPanePreview, GroupLayout.DEFAULT_SIZE, 600, Short.MAX_VALUE)
                    .add(layout.createSequentialGroup()
                        .add(layout.createParallelGroup(GroupLayout.LEADING)
                            .add(jLabelFirstRow)
                            .add(jLabelWell)
                            .add(jLabelPick)
                            .add(jLabelDepth)
                            .add(jLabelUnits)
                            .add(jLabelScheme)
                            .add(jLabelVersion))
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(layout.createParallelGroup(GroupLayout.LEADING)
                            .add(jSpinnerFirstRow, GroupLayout.PREFERRED_SIZE, 80, GroupLayout.PREFERRED_SIZE)
                            .add(jComboBoxWell, GroupLayout.PREFERRED_SIZE, 80, GroupLayout.PREFERRED_SIZE)
                            .add(jComboBoxPick, GroupLayout.PREFERRED_SIZE, 80, GroupLayout.PREFERRED_SIZE)
                            .add(jComboBoxDepth, GroupLayout.PREFERRED_SIZE, 80, GroupLayout.PREFERRED_SIZE)
                            .add(layout.createSequentialGroup()
                                .add(jRadioButtonMetres)
                                .addPreferredGap(LayoutStyle.RELATED)
                                .add(jRadioButtonFeet))
                            .add(jTextFieldScheme, GroupLayout.PREFERRED_SIZE, 250, GroupLayout.PREFERRED_SIZE)
                            .add(jComboBoxVersion, GroupLayout.PREFERRED_SIZE, 250, GroupLayout.PREFERRED_SIZE)))
                    .add(GroupLayout.TRAILING, layout.createSequentialGroup()
                        .add(jButtonImport)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(jButtonCancel)))
                .addContainerGap())
        );

        layout.linkSize(new Component[] {jButtonCancel, jButtonImport}, GroupLayout.HORIZONTAL);

        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(jLabelFile)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabelSheet)
                    .add(jComboBoxSheet, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jScrollPanePreview, GroupLayout.DEFAULT_SIZE, 200, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.UNRELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabelFirstRow)
                    .add(jSpinnerFirstRow, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabelWell)
                    .add(jComboBoxWell, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabelPick)
                    .add(jComboBoxPick, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabelDepth)
                    .add(jComboBoxDepth, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabelUnits)
                    .add(jRadioButtonMetres)
                    .add(jRadioButtonFeet))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabelScheme)
                    .add(jTextFieldScheme, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabelVersion)
                    .add(jComboBoxVersion, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.UNRELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jButtonImport)
                    .add(jButtonCancel))
                .addContainerGap())
        );

        pack();
    }

    private void jButtonImportActionPerformed(ActionEvent evt) {
        // A blank scheme name and unchosen columns are rejected before any database work.
        if (jTextFieldScheme.getText().trim().isEmpty()) {
            JOptionPane.showMessageDialog(this, "Enter the name of the sequence scheme", getTitle(), JOptionPane.WARNING_MESSAGE);
            return;
        }
        if (jComboBoxWell.getSelectedIndex() < 0 || jComboBoxPick.getSelectedIndex() < 0 || jComboBoxDepth.getSelectedIndex() < 0) {
            JOptionPane.showMessageDialog(this, "Choose the well, pick name and depth columns", getTitle(), JOptionPane.WARNING_MESSAGE);
            return;
        }
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        try {
            List<String> rejects = new ArrayList<String>();
            // The spinner is 1-based and importPicks is 0-based, so row 2 becomes index 1. The
            // full row list of the displayed sheet is passed, not only the previewed rows.
            int nPicks = importPicks(ws, previewModel.rows, ((Number) jSpinnerFirstRow.getValue()).intValue() - 1,
                    jComboBoxWell.getSelectedIndex(), jComboBoxPick.getSelectedIndex(), jComboBoxDepth.getSelectedIndex(),
                    jRadioButtonFeet.isSelected() ? 'F' : 'M', jTextFieldScheme.getText().trim(),
                    (InterpHdr) jComboBoxVersion.getSelectedItem(), xlsFile.getName(), dataTypes, rejects);
            showResult(this, nPicks, rejects);
            // Reached only when importPicks returns normally; an exception skips the result
            // message and setOK.
            setOK();
        } catch (SQLException sql) {
            SB.showStackError("SQL Error reading picks", sql);
        } catch (SBException sbe) {
            SB.showStackError("Error reading picks", sbe);
        } finally {
            // The wait cursor is always restored, after success or failure.
            setCursor(Cursor.getDefaultCursor());
        }
    }

    /**
     * Tells the user how many picks were read and which rows were not.
     */
    static void showResult(Component parent, int nPicks, List<String> rejects) {
        // Builds a message listing at most 20 rejected rows. With 25 rejects it shows "25 row(s)
        // not read:", the first 20 notes and then "...". The icon is a warning whenever any row
        // was rejected.
        String msg = nPicks + " pick(s) read.";
        if (!rejects.isEmpty()) {
            msg += "\n" + rejects.size() + " row(s) not read:";
            for (int i = 0; i < rejects.size() && i < 20; i++) {
                msg += "\n" + rejects.get(i);
            }
            if (rejects.size() > 20) {
                msg += "\n...";
            }
        }
        JOptionPane.showMessageDialog(parent, msg, "Read Picks", rejects.isEmpty()
                ? JOptionPane.INFORMATION_MESSAGE : JOptionPane.WARNING_MESSAGE);
    }

    /**
     * Reads picks (well, surface name, depth) into the workspace: the surfaces go to the named
     * workspace sequence scheme (made when missing), wells not in the workspace are added, a LOG
     * sample is made at a depth without a sample, and the picks become sequence picks of the
     * given version. Samples and sequence picks join the data types.
     *
     * @param rows the rows read, each an array of cell texts
     * @param firstRow the first row of data (from 0)
     * @param units the units of the depths: 'M' or 'F'
     * @param source the file or database the picks come from, kept with new wells
     * @param rejects receives a note for each row not read
     * @return the number of picks read
     */
    static int importPicks(SBdb ws, List<String[]> rows, int firstRow, int wellCol, int pickCol, int depthCol,
            char units, String schemeName, InterpHdr hdr, String source, List<Integer> dataTypes, List<String> rejects)
            throws SQLException, SBException {
        // Looks the scheme up by name and creates it when it is missing; all surfaces from this
        // call go into that one scheme.
        IGDScheme scheme = ws.getIGDScheme(schemeName, 10);
        if (scheme == null) {
            scheme = ws.addIGDScheme(10, schemeName);
        }
        int nPicks = 0;
        // A negative firstRow is treated as 0; a firstRow past the end reads nothing and returns
        // 0.
        for (int r = Math.max(0, firstRow); r < rows.size(); r++) {
            String[] row = rows.get(r);
            String wellName = cell(row, wellCol);
            String pickName = cell(row, pickCol);
            String depthText = cell(row, depthCol);
            // A row with all three cells empty is skipped without being counted as rejected.
            if (wellName.isEmpty() && pickName.isEmpty() && depthText.isEmpty()) {
                continue; // blank row
            }
            double depth;
            try {
                // Commas are removed before parsing, so "1,234.5" gives 1234.5. An empty or
                // non-numeric depth rejects the row.
                depth = Double.parseDouble(depthText.replace(",", ""));
            } catch (NumberFormatException nfe) {
                rejects.add("Row " + (r + 1) + ": no depth");
                continue;
            }
            // The depth is checked before the names, so a row with names but no usable depth is
            // reported as "no depth".
            if (wellName.isEmpty() || pickName.isEmpty()) {
                rejects.add("Row " + (r + 1) + ": no well or pick name");
                continue;
            }
            // Once a missing well is added here, later rows with the same name find it, so each
            // well is added only once per import.
            WsWell well = getAddWell(ws, wellName, units, source);
            // Depths are stored in metres: the given depth is converted from the chosen units.
            double depthM = SB.convToM(depth, units);
            well.getSamples(); // the sample list of a new well is made here
            // An existing sample at this depth is reused, so several picks at one depth share a
            // sample.
            Sample sample = well.getSample(depthM, null, true);
            if (sample == null) {
                // The new LOG sample gets the depth in its first depth argument when the workspace
                // uses sample tops, and in its second otherwise.
                sample = well.addSample(ws.useSampleTops() ? depthM : null, ws.useSampleTops() ? null : depthM, "LOG", null);
            }
            try {
                // Surfaces are matched by name within the scheme. A new one gets age 0 and a type
                // parsed from its name, with MFS as the fallback type.
                Surface surface = scheme.getSurface(pickName);
                if (surface == null) {
                    surface = scheme.addSurface(new Surface.Builder(scheme.getDatabase()).name(pickName).age(0)
                            .type(Surface.SurfaceType.parseType(pickName, Surface.SurfaceType.MFS)));
                }
                // Gets the well's interpretation for the chosen version, adding it when missing;
                // every pick of the well in this import goes into it.
                WellInterp interp = well.getAddInterp(hdr);
                interp.addSQPick(well, sample, surface, (String) null, false,
                        IGDIntervalZone.bnds[Math.max(1, surface.getBndDefault()) - 1]);
                nPicks++;
            } catch (InvalidFieldException ife) {
                // Only an InvalidFieldException turns into a rejected row; any other exception
                // leaves the loop and reaches the caller.
                rejects.add("Row " + (r + 1) + ": " + ife.getMessage());
            }
        }
        // The data types are added at most once each, and only when a pick was actually read.
        if (nPicks > 0) {
            if (!dataTypes.contains(SBdb.DTSAMPLES)) {
                dataTypes.add(SBdb.DTSAMPLES);
            }
            if (!dataTypes.contains(SBdb.DTSQPICK)) {
                dataTypes.add(SBdb.DTSQPICK);
            }
        }
        return nPicks;
    }

    private static String cell(String[] row, int column) {
        // A column past the end of a short row, a negative column, or a null cell all read as "",
        // which the callers treat as empty.
        return column >= 0 && column < row.length && row[column] != null ? row[column].trim() : "";
    }

    /**
     * The workspace well with the name (or code), added to the workspace when missing.
     */
    private static WsWell getAddWell(SBdb ws, String name, char units, String source) throws SQLException, SBException {
        // Looks only in project 0. The text may match either a well's name or its code, ignoring
        // case, and the first match wins.
        for (Iterator<Well> it = ws.getProject(0).getWellIterator(); it.hasNext();) {
            Well well = it.next();
            if (name.equalsIgnoreCase(well.getWellName()) || name.equalsIgnoreCase(well.getWellCode())) {
                return (WsWell) well;
            }
        }
        // A new well takes the text as both its name and its code, the depth units as its own
        // units and the source as its origin.
        WsWell well = new WsWell(ws, source);
        well.getHeader().setWellName(name);
        well.getHeader().setWellCode(name);
        well.getHeader().setWellUnits(units);
        ws.getProject(0).addWell(well);
        return well;
    }
}
