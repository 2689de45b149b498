/*
 * Lets the user map each workspace category of the taxa being matched to a database category. The
 * constructor builds the widgets first and then fills the shared state: a sorted list of workspace
 * mnemonics that gives the table its rows, and maps keyed by mnemonic for taxon counts, names and
 * the chosen database category. The table model reads those maps, and its combo-box editor writes
 * the chosen category back into the mapping. On OK the mapping is read once to pick the taxa to
 * move, they are moved within the workspace through ws.setTaxonCat, and then setOK is called.
 */
package rensaza;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

import model2.Category;
import model2.Discipline;
import model2.SBdb;
import model2.Taxon;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

import util.SB;

/**
 * Maps the categories of the workspace taxa being matched to categories of the database, so that
 * the taxa are looked up (and added) under the database's categories. One workspace category a
 * row, with the number of its taxa and the database category it is mapped to: a category the
 * database knows by the same mnemonic is mapped to it. On OK the taxa of each category mapped to
 * another mnemonic are moved to that category in the workspace.
 */
public class DialogMatchCategories extends SBDialog {

    /** Entry of the database category list that leaves the category as it is */
    private static final String NO_CHANGE = "<no change>";

    /**
     * Workspace whose taxa are recategorized on OK; the database passed to the constructor is only
     * read in init.
     */
    private final SBdb ws;
    /**
     * Taxa being matched; they are tallied per category in init and scanned again on OK to find
     * the ones to move.
     */
    private final List<Taxon> taxa;
    /** Workspace category mnemonics, in order */
    private final List<String> wsMnems = new ArrayList<String>();
    /** Name and number of taxa of each workspace category */
    private final Map<String, String> wsNames = new TreeMap<String, String>();
    /**
     * Taxa per workspace mnemonic; containsKey on it also tells init whether a mnemonic was
     * already seen.
     */
    private final Map<String, Integer> nTaxa = new TreeMap<String, Integer>();
    /** The database category each workspace category is mapped to, null for none */
    private final Map<String, Category> mapping = new TreeMap<String, Category>();
    private final CategoryTableModel model = new CategoryTableModel();

    private JButton jButtonCancel;
    private JButton jButtonOK;
    private JLabel jLabel1;
    private JScrollPane jScrollPane1;
    private JTable jTableCategories;

    /**
     * @param ws the workspace holding the taxa
     * @param db the database whose categories are offered
     * @param taxa the workspace taxa being matched
     * @param disc only database categories of this discipline are offered; null for all
     */
    public DialogMatchCategories(Dialog parent, boolean modal, SBdb ws, SBdb db, List<Taxon> taxa,
            Discipline disc) throws SQLException {
        super(parent, modal);
        this.ws = ws;
        this.taxa = taxa;
        // The table must exist before init, which sets the editor and widths of its columns.
        initComponents();
        init(db, disc);
    }

    private void init(SBdb db, Discipline disc) throws SQLException {
        setTitle("Match Categories");
        // Tally taxa per mnemonic: for mnemonics A, B, A this gives nTaxa {A=2, B=1} and wsMnems
        // [A, B]. The name is taken from the genus category of the first taxon seen with that
        // mnemonic, and is empty if that genus has none.
        for (Taxon taxon : taxa) {
            String mnem = taxon.getCatMnem();
            if (!nTaxa.containsKey(mnem)) {
                nTaxa.put(mnem, 0);
                wsMnems.add(mnem);
                wsNames.put(mnem, taxon.getGenus().getCategory() != null ? taxon.getGenus().getCategory().getName() : "");
            }
            nTaxa.put(mnem, nTaxa.get(mnem) + 1);
        }
        // Rows follow this case-insensitive order, since the TreeMaps only serve lookups.
        Collections.sort(wsMnems, String.CASE_INSENSITIVE_ORDER);

        List<Category> dbCats = new ArrayList<Category>();
        for (Category cat : db.getCategoryList()) {
            // Disciplines are compared by reference; a null discipline offers every database
            // category.
            if (disc == null || cat.getDisc() == disc) {
                dbCats.add(cat);
            }
        }
        Collections.sort(dbCats);
        for (String mnem : wsMnems) {
            mapping.put(mnem, mnem.isEmpty() ? null : db.getCategory(mnem));
        }

        // One combo box serves every row of column 3; its first entry, NO_CHANGE, is turned into a
        // null mapping by setValueAt.
        JComboBox combo = new JComboBox();
        combo.addItem(NO_CHANGE);
        for (Category cat : dbCats) {
            combo.addItem(cat);
        }
        combo.setMaximumRowCount(25);
        jTableCategories.getColumnModel().getColumn(3).setCellEditor(new DefaultCellEditor(combo));
        jTableCategories.getColumnModel().getColumn(0).setPreferredWidth(70);
        jTableCategories.getColumnModel().getColumn(1).setPreferredWidth(160);
        jTableCategories.getColumnModel().getColumn(2).setPreferredWidth(45);
        jTableCategories.getColumnModel().getColumn(3).setPreferredWidth(220);
        SB.setTableHeaderBold(jTableCategories);
        // Rows come from wsMnems, which was still empty when the model was set on the table in
        // initComponents, so the table is told to reload.
        model.fireTableDataChanged();
        getRootPane().setDefaultButton(jButtonOK);
    }

    private void initComponents() {
        jLabel1 = new JLabel();
        jScrollPane1 = new JScrollPane();
        jTableCategories = new JTable();
        jButtonOK = new JButton();
        jButtonCancel = new JButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

        jLabel1.setText("Select the database category of each workspace category:");

        jTableCategories.setModel(model);
        jTableCategories.getTableHeader().setReorderingAllowed(false);
        jScrollPane1.setViewportView(jTableCategories);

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
                    .add(jScrollPane1, GroupLayout.DEFAULT_SIZE, 500, Short.MAX_VALUE)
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
                .add(jLabel1)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jScrollPane1, GroupLayout.DEFAULT_SIZE, 260, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.UNRELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jButtonOK)
                    .add(jButtonCancel))
                .addContainerGap())
        );

        pack();
    }

    /**
     * Moves the taxa of each workspace category mapped to another mnemonic into the workspace
     * category of that mnemonic.
     */
    private void jButtonOKActionPerformed(ActionEvent evt) {
        // Commit a combo choice that is still being edited, or the last selection would not reach
        // mapping.
        if (jTableCategories.isEditing()) {
            jTableCategories.getCellEditor().stopCellEditing();
        }
        // the taxa are picked before any is moved, as moving a genus changes the taxa's category
        List<Taxon> toMove = new ArrayList<Taxon>();
        List<String> targets = new ArrayList<String>();
        for (Taxon taxon : taxa) {
            Category cat = mapping.get(taxon.getCatMnem());
            // Unmapped categories and categories mapped to their own mnemonic are skipped, so the
            // default mapping moves nothing.
            if (cat != null && !cat.getMnem().equals(taxon.getCatMnem())) {
                toMove.add(taxon);
                targets.add(cat.getMnem());
            }
        }
        for (int i = 0; i < toMove.size(); i++) {
            // The target is the database category's mnemonic, applied to the workspace taxon
            // through its species id.
            ws.setTaxonCat(toMove.get(i).getSpecID(), targets.get(i));
        }
        setOK();
    }

    /**
     * One workspace category a row: mnemonic, name, number of taxa and the database category it
     * is mapped to (editable).
     */
    private class CategoryTableModel extends AbstractTableModel {

        private final String[] titles = {"Category", "Name", "Taxa", "Database category"};

        public int getRowCount() {
            return wsMnems.size();
        }

        public int getColumnCount() {
            return titles.length;
        }

        @Override
        public String getColumnName(int column) {
            return titles[column];
        }

        @Override
        public boolean isCellEditable(int row, int column) {
            // Only the database category column can be edited, through the combo box set in init.
            return column == 3;
        }

        public Object getValueAt(int row, int column) {
            String mnem = wsMnems.get(row);
            switch (column) {
                case 0:
                    return mnem.isEmpty() ? "<none>" : mnem;
                case 1:
                    return wsNames.get(mnem);
                case 2:
                    return nTaxa.get(mnem);
                default:
                    // A null mapping shows as the NO_CHANGE entry, so the combo editor opens on
                    // it.
                    return mapping.get(mnem) != null ? mapping.get(mnem) : NO_CHANGE;
            }
        }

        @Override
        public void setValueAt(Object value, int row, int column) {
            if (column == 3) {
                // Anything but a Category, that is NO_CHANGE, clears the mapping.
                mapping.put(wsMnems.get(row), value instanceof Category ? (Category) value : null);
                fireTableCellUpdated(row, column);
            }
        }
    }
}
