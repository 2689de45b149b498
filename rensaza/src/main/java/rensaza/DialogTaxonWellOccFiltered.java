/*
 * Shows a sortable table of every taxon occurrence in a well and narrows it live by taxon text,
 * discipline and kind. Each row shows the occurrence's sample depth and type, its analysis and its
 * counts. init walks the well's samples, analyses and occurrences once into allRows. filter then
 * copies the rows that pass all three filters into the table model's list and has the TableSorter
 * rebuild its index. Every filter control calls filter on each change, so the table and the count
 * label always follow the current settings, with depth in the units given to the constructor.
 */
package rensaza;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.AbstractTableModel;

import model2.Discipline;
import model2.Sample;
import model2.Smpdtl;
import model2.TaxonOcc;
import model2.Well;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

import util.SB;
import util.TableSorter;

/**
 * Lists the occurrences of every analysis of a well, down the well, filtered by taxon name,
 * discipline and kind of occurrence (reworked, caved, marker, questionable or in place).
 */
public class DialogTaxonWellOccFiltered extends javax.swing.JDialog {

    /** Kinds of occurrence the list can be limited to */
    private static final String[] KINDS = {"All occurrences", "In place", "Reworked", "Caved", "Markers", "Questionable"};
    /**
     * First entry of the discipline combo; because it is a String and not a Discipline, filter
     * lets every analysis through. KINDS is read by index in isKind, so the two must stay aligned.
     */
    private static final String ALL_DISCIPLINES = "All disciplines";

    private final Well well;
    /**
     * Depth unit code passed to Sample.getDepth and SB.unitAbr.
     */
    private final char units;
    /** Every occurrence of the well with its analysis, in depth order */
    private final List<Row> allRows = new ArrayList<Row>();
    /**
     * Holds the rows currently shown; the table's model is the sorter that wraps it, not this
     * model directly.
     */
    private final OccTableModel model = new OccTableModel();
    private final TableSorter sorter = new TableSorter(model);

    private JButton jButtonClose;
    private JComboBox jComboBoxDiscipline;
    private JComboBox jComboBoxKind;
    private JLabel jLabelCount;
    private JLabel jLabelDiscipline;
    private JLabel jLabelKind;
    private JLabel jLabelTaxon;
    private JScrollPane jScrollPane1;
    private JTable jTableOccs;
    private JTextField jTextFieldTaxon;

    /** An occurrence with the sample and analysis it belongs to */
    private static class Row {
        final Sample sample;
        final Smpdtl smpdtl;
        final TaxonOcc occ;

        Row(Sample sample, Smpdtl smpdtl, TaxonOcc occ) {
            this.sample = sample;
            this.smpdtl = smpdtl;
            this.occ = occ;
        }
    }

    /**
     * Reads the filtered list kept in rows, which only filter replaces; AbstractTableModel leaves
     * every cell uneditable.
     */
    private class OccTableModel extends AbstractTableModel {

        private final String[] columns = {"Depth", "Type", "Analysis", "Taxon", "Coarse", "Medium", "Fine",
            "Total", "Abundance"};
        final List<Row> rows = new ArrayList<Row>();

        public int getRowCount() {
            return rows.size();
        }

        public int getColumnCount() {
            return columns.length;
        }

        @Override
        public String getColumnName(int column) {
            // Only the depth header is built here, from the units chosen at construction; the
            // others come straight from columns.
            return column == 0 ? "Depth (" + SB.unitAbr(units) + ")" : columns[column];
        }

        @Override
        public Class<?> getColumnClass(int column) {
            // The declared classes let JTable treat depth and the four counts from Coarse to Total
            // as numbers, and the rest as text.
            if (column == 0) {
                return Double.class;
            }
            return column >= 4 && column <= 7 ? Integer.class : String.class;
        }

        public Object getValueAt(int rowIndex, int column) {
            Row row = rows.get(rowIndex);
            switch (column) {
                case 0:
                    return SB.round(row.sample.getDepth(units), 2);
                case 1:
                    return row.sample.getType();
                case 2:
                    return getAnalysisText(row.smpdtl);
                case 3:
                    return row.occ.toString();
                case 4:
                    return row.occ.getCoarse();
                case 5:
                    return row.occ.getMedium();
                case 6:
                    return row.occ.getFine();
                case 7:
                    return row.occ.getTotalCount();
                // Column 8, Abundance, falls to default.
                default:
                    return row.occ.getSubAbund();
            }
        }
    }

    /**
     * @param well the well whose occurrences are listed
     * @param units depth units shown: 'M' metres or 'F' feet
     */
    public DialogTaxonWellOccFiltered(Frame parent, boolean modal, Well well, char units) {
        super(parent, modal);
        this.well = well;
        this.units = units;
        // initComponents comes first, because init fills the combos and the table it creates.
        initComponents();
        init();
    }

    private void init() {
        setTitle("Occurrences: " + well.getWellName());
        // The first entry is the ALL_DISCIPLINES string and the rest are Discipline values; filter
        // tells them apart by type.
        DefaultComboBoxModel discs = new DefaultComboBoxModel();
        discs.addElement(ALL_DISCIPLINES);
        for (Discipline disc : Discipline.values()) {
            discs.addElement(disc);
        }
        jComboBoxDiscipline.setModel(discs);
        jComboBoxKind.setModel(new DefaultComboBoxModel(KINDS));
        // Occurrences are collected once; if reading fails, the error is reported and the rows
        // gathered before the failure stay in allRows.
        try {
            for (Sample sample : well.getSamples()) {
                for (Smpdtl smpdtl : sample.getAnalyses()) {
                    for (TaxonOcc occ : smpdtl.getOccur()) {
                        allRows.add(new Row(sample, smpdtl, occ));
                    }
                }
            }
        } catch (Exception e) {
            SB.showStackError("Error reading the occurrences of the well", e);
        }
        SB.setTableHeaderBold(jTableOccs);
        sorter.addMouseListenerToHeaderInTable(jTableOccs);
        // These are model column indexes: 3 is Taxon and 2 is Analysis.
        jTableOccs.getColumnModel().getColumn(3).setPreferredWidth(260);
        jTableOccs.getColumnModel().getColumn(2).setPreferredWidth(120);
        // First fill of the table with the default filters: all disciplines, all kinds, empty
        // text.
        filter();
        getRootPane().setDefaultButton(jButtonClose);
    }

    /** Discipline, analyst and suite number of an analysis, e.g. "Micro. ABC/1" */
    private static String getAnalysisText(Smpdtl smpdtl) {
        String s = "";
        // The discipline prefix is added only when getDiscID maps to a known Discipline.
        Discipline disc = Discipline.getDisc(smpdtl.getDiscID());
        if (disc != null) {
            s = disc.getAbr(false) + " ";
        }
        // If the analyst lookup fails, the text is just the prefix, "/" and the number; e.g. an
        // unknown discipline with analysis 3 gives "/3".
        try {
            s += smpdtl.getAnalyst();
        } catch (Exception e) {
            // the analyst is only shown; a failure leaves it out
            e.printStackTrace();
        }
        return s + "/" + smpdtl.getAnalyNo();
    }

    /** Whether the occurrence is of the kind chosen */
    private boolean isKind(TaxonOcc occ, int kind) {
        // kind is the index into KINDS; 0, or any index not listed, shows everything. The kinds
        // overlap: "In place" means neither reworked nor caved, so a marker can also be in place,
        // and a reworked marker passes both 2 and 4.
        switch (kind) {
            case 1:
                return !occ.getReworked() && !occ.getCaved();
            case 2:
                return occ.getReworked();
            case 3:
                return occ.getCaved();
            case 4:
                return occ.isMarker();
            case 5:
                return occ.getQuestionable();
            default:
                return true;
        }
    }

    /** Shows the occurrences that pass the filters */
    private void filter() {
        // The text is trimmed and lower-cased before a contains test, so " Glob" matches a taxon
        // whose name starts with "Globigerina".
        String text = jTextFieldTaxon.getText().trim().toLowerCase();
        Object disc = jComboBoxDiscipline.getSelectedItem();
        int kind = jComboBoxKind.getSelectedIndex();
        // The shown list is rebuilt from allRows on every call, so successive filters never
        // compound.
        model.rows.clear();
        for (Row row : allRows) {
            // The analysis's discipline char is compared only when a Discipline is chosen; the
            // ALL_DISCIPLINES string skips the check.
            if (disc instanceof Discipline && row.smpdtl.getDiscID() != ((Discipline) disc).getChar()) {
                continue;
            }
            if (!isKind(row.occ, kind)) {
                continue;
            }
            // An occurrence with no taxon is never dropped by the text filter.
            if (!text.isEmpty() && row.occ.getTaxon() != null
                    && !row.occ.getTaxon().toString(false, false, false).toLowerCase().contains(text)) {
                continue;
            }
            model.rows.add(row);
        }
        // reallocateIndexes must come before the event so the sorter's index matches the new row
        // count. The event is sent through the sorter, since that is the table's model.
        sorter.reallocateIndexes();
        sorter.fireTableDataChanged();
        // E.g. "12 of 340 occurrences".
        jLabelCount.setText(model.rows.size() + " of " + allRows.size() + " occurrences");
    }

    private void initComponents() {
        jLabelTaxon = new JLabel();
        jTextFieldTaxon = new JTextField();
        jLabelDiscipline = new JLabel();
        jComboBoxDiscipline = new JComboBox();
        jLabelKind = new JLabel();
        jComboBoxKind = new JComboBox();
        jScrollPane1 = new JScrollPane();
        jTableOccs = new JTable();
        jLabelCount = new JLabel();
        jButtonClose = new JButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

        jLabelTaxon.setText("Taxon name contains:");
        // All three document events refilter, so every keystroke or deletion updates the table.
        jTextFieldTaxon.getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) {
                filter();
            }

            public void removeUpdate(DocumentEvent e) {
                filter();
            }

            public void changedUpdate(DocumentEvent e) {
                filter();
            }
        });

        // One listener serves both combos.
        ActionListener filterListener = new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                filter();
            }
        };
        jLabelDiscipline.setText("Discipline:");
        jComboBoxDiscipline.addActionListener(filterListener);
        jLabelKind.setText("Show:");
        jComboBoxKind.addActionListener(filterListener);

        jTableOccs.setModel(sorter);
        // Columns are created once from the sorter. With auto-creation off, later model events
        // never rebuild them, so the widths set in init survive refiltering.
        jTableOccs.setAutoCreateColumnsFromModel(false);
        jTableOccs.createDefaultColumnsFromModel();
        jScrollPane1.setViewportView(jTableOccs);

        jLabelCount.setText(" ");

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
                    .add(layout.createSequentialGroup()
                        .add(jLabelTaxon)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(jTextFieldTaxon, GroupLayout.DEFAULT_SIZE, 160, Short.MAX_VALUE)
                        .addPreferredGap(LayoutStyle.UNRELATED)
                        .add(jLabelDiscipline)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(jComboBoxDiscipline, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.UNRELATED)
                        .add(jLabelKind)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(jComboBoxKind, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                    .add(jScrollPane1, GroupLayout.DEFAULT_SIZE, 780, Short.MAX_VALUE)
                    .add(layout.createSequentialGroup()
                        .add(jLabelCount)
                        .addPreferredGap(LayoutStyle.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .add(jButtonClose)))
                .addContainerGap())
        );

        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabelTaxon)
                    .add(jTextFieldTaxon, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .add(jLabelDiscipline)
                    .add(jComboBoxDiscipline, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .add(jLabelKind)
                    .add(jComboBoxKind, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jScrollPane1, GroupLayout.DEFAULT_SIZE, 400, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.UNRELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabelCount)
                    .add(jButtonClose))
                .addContainerGap())
        );

        pack();
    }
}
