/*
 * Searches the taxonomic database and lists the matching taxa in a sortable table, then adds or
 * edits a taxon through the taxon dialog. Enter in any text field and the Search button both run
 * search, which turns each field into a wildcard pattern with pattern, passes the patterns with
 * the chosen category to Taxon.search, and replaces the model's list. The table shows a
 * TableSorter wrapped round that model, so a table row must be mapped through sorter.getIndexOf
 * before it indexes the model's list. After the dialog closes, openTaxon runs the search again
 * quietly and reselects the taxon that was added or edited.
 */
package rensaza;

import java.awt.Component;
import java.awt.Cursor;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JOptionPane;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;

import model2.Category;
import model2.SBdb;
import model2.Taxon;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

import util.SB;
import util.SBException;
import util.TableSorter;

/**
 * The taxonomic database window: finds taxa by category, genus, species and alphanumeric code,
 * and adds or edits a taxon through the taxon dialog. A name field matches names starting with
 * the text typed; '*' or '%' stand for any characters.
 */
public class FrameTaxaDB extends javax.swing.JFrame {

    /**
     * First entry of the category box; it is a String, not a Category, so choosing it makes search
     * pass an empty category mnemonic.
     */
    private static final String ALL_CATEGORIES = "<all categories>";

    private final FrameRensaza parent;
    private final SBdb sbdb;
    /**
     * The model holds the found taxa, but the JTable shows the sorter, so view rows and model rows
     * differ after a header click.
     */
    private final TaxonTableModel model = new TaxonTableModel();
    private final TableSorter sorter = new TableSorter(model);

    /**
     * The taxa found by the last search.
     */
    private static class TaxonTableModel extends AbstractTableModel {

        private static final String[] COLUMNS = {"ID", "Category", "Taxon", "Author", "Year", "Code"};
        /**
         * Filled only by search and openTaxon; after each change in its size the sorter must
         * rebuild its mapping with reallocateIndexes.
         */
        final List<Taxon> taxa = new ArrayList<Taxon>();

        public int getRowCount() {
            return taxa.size();
        }

        public int getColumnCount() {
            return COLUMNS.length;
        }

        @Override
        public String getColumnName(int column) {
            return COLUMNS[column];
        }

        @Override
        public Class<?> getColumnClass(int column) {
            // ID and Year are declared Integer, so JTable gives them its number renderer and the
            // others are shown as text.
            return column == 0 || column == 4 ? Integer.class : String.class;
        }

        public Object getValueAt(int row, int column) {
            Taxon taxon = taxa.get(row);
            switch (column) {
                case 0:
                    return taxon.getSpecID();
                case 1:
                    return taxon.getCatMnem();
                case 2:
                    return taxon.toString(false, false);
                case 3:
                    return taxon.getAuthor();
                case 4:
                    // A year of zero or less shows as an empty cell rather than 0.
                    return taxon.getYear() > 0 ? taxon.getYear() : null;
                default:
                    // Column 5, and any higher index, falls here.
                    return taxon.getAlphaCode();
            }
        }
    }

    /**
     * @param parent the control panel
     * @param sbdb the database
     */
    public FrameTaxaDB(FrameRensaza parent, SBdb sbdb) throws SQLException {
        this.parent = parent;
        this.sbdb = sbdb;
        initComponents();
        init();
    }

    private void init() throws SQLException {
        setTitle("Taxonomic Database");
        if (parent != null) {
            // The control panel may be null; the frame then keeps the default icons.
            setIconImages(parent.imageList);
        }
        DefaultComboBoxModel cats = new DefaultComboBoxModel();
        // Added first, so the box opens on the all-categories entry.
        cats.addElement(ALL_CATEGORIES);
        for (Category cat : sbdb.getCategoryList()) {
            cats.addElement(cat);
        }
        jComboBoxCategory.setModel(cats);
        // Single selection, because Edit and a double click each open one taxon.
        jTableTaxa.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        SB.setTableHeaderBold(jTableTaxa);
        sorter.addMouseListenerToHeaderInTable(jTableTaxa);
        jTableTaxa.getTableHeader().setReorderingAllowed(false);
        // Enter anywhere in the window presses Search.
        getRootPane().setDefaultButton(jButtonSearch);
    }

    /**
     * Search text for Taxon.search: '*' becomes '%', and text without a '%' matches names that
     * start with it.
     */
    private static String pattern(String text) {
        // Example: " Glob*ina " becomes "Glob%ina" and gets no extra '%'; "Glob" becomes "Glob%";
        // blank text stays empty, which search reads as an unused field.
        String s = text.trim().replace('*', '%');
        if (!s.isEmpty() && s.indexOf('%') < 0) {
            s += "%";
        }
        return s;
    }

    /**
     * Finds the taxa matching the search fields.
     * @param quiet no message when there is nothing to search for
     */
    private void search(boolean quiet) {
        String genus = pattern(jTextFieldGenus.getText());
        String species = pattern(jTextFieldSpecies.getText());
        String code = pattern(jTextFieldCode.getText());
        Object cat = jComboBoxCategory.getSelectedItem();
        // The all-categories string is not a Category, so it gives an empty mnemonic.
        String catMnem = cat instanceof Category ? ((Category) cat).getMnem() : "";
        // With every field empty there is nothing to search for, and the earlier results stay
        // listed.
        if (genus.isEmpty() && species.isEmpty() && code.isEmpty() && catMnem.isEmpty()) {
            if (!quiet) {
                JOptionPane.showMessageDialog(this, "Enter a category, genus, species or code to search for",
                        getTitle(), JOptionPane.INFORMATION_MESSAGE);
            }
            return;
        }
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        try {
            // Only the category, genus, species and code come from the window; the other arguments
            // are passed as false, empty or null.
            List<Taxon> found = Taxon.search(sbdb, catMnem, false, genus, "", species, "", code,
                    null, null, null, null, null, null, null, null);
            // The list is refilled in place, because the field is final and the sorter holds this
            // model.
            model.taxa.clear();
            model.taxa.addAll(found);
            // The sorter's mapping is rebuilt before the change event, so the table reads rows
            // through a mapping that matches the new list size.
            sorter.reallocateIndexes();
            sorter.fireTableDataChanged();
            jLabelFound.setText(found.size() + " found");
        } catch (SQLException sql) {
            // On a failure the table keeps its earlier rows.
            FrameRensaza.showStackError("SQL Error searching taxa", sql, sbdb);
        } catch (SBException sbe) {
            SB.showStackError("Error searching taxa", sbe);
        } finally {
            setCursor(Cursor.getDefaultCursor());
        }
    }

    /** Selects the taxon's row, if it is in the list */
    private void selectTaxon(Taxon taxon) {
        for (int row = 0; row < sorter.getRowCount(); row++) {
            // Compares by identity, so only the very Taxon object in the list matches; each view
            // row is mapped to the model through the sorter.
            if (model.taxa.get(sorter.getIndexOf(row)) == taxon) {
                jTableTaxa.setRowSelectionInterval(row, row);
                // Brings the selected row into view when the list is long.
                jTableTaxa.scrollRectToVisible(jTableTaxa.getCellRect(row, 0, true));
                return;
            }
        }
    }

    /**
     * Opens the taxon dialog on a taxon, or for a new one, and shows the result in the list.
     * @param taxon the taxon to edit; null to add one
     */
    private void openTaxon(Taxon taxon) {
        try {
            // Modal (true), so setVisible below blocks until the dialog is closed.
            DialogTaxon dialog = new DialogTaxon(this, true, sbdb, taxon, false);
            dialog.setLocationRelativeTo(this);
            dialog.setVisible(true);
            // the search is run again, so edited names show and a merged taxon leaves the list
            search(true);
            // Fired even when the quiet search returned early without touching the list, so the
            // cells of an edited taxon still redraw.
            sorter.fireTableDataChanged();
            // dialog.taxon is the taxon added or edited; null when an add was cancelled. A new
            // taxon the search does not find is shown below the others.
            if (dialog.taxon != null) {
                // Only for an add, since an edited taxon was taken from the list already.
                if (taxon == null && !model.taxa.contains(dialog.taxon)) {
                    model.taxa.add(dialog.taxon);
                    sorter.reallocateIndexes();
                    sorter.fireTableDataChanged();
                }
                // selectTaxon matches by identity, so a row is selected only when the list holds
                // this very object.
                selectTaxon(dialog.taxon);
            }
        } catch (SQLException sql) {
            FrameRensaza.showStackError("SQL Error opening taxon", sql, sbdb);
        } catch (RuntimeException re) {
            // Runtime failures in the dialog are shown as an error instead of going on to the
            // event thread.
            SB.showStackError("Error opening taxon", re);
        }
    }

    private void initComponents() {
        jLabelCategory = new javax.swing.JLabel();
        jComboBoxCategory = new javax.swing.JComboBox();
        jLabelGenus = new javax.swing.JLabel();
        jTextFieldGenus = new javax.swing.JTextField();
        jLabelSpecies = new javax.swing.JLabel();
        jTextFieldSpecies = new javax.swing.JTextField();
        jLabelCode = new javax.swing.JLabel();
        jTextFieldCode = new javax.swing.JTextField();
        jButtonSearch = new javax.swing.JButton();
        jLabelFound = new javax.swing.JLabel();
        jScrollPane1 = new javax.swing.JScrollPane();
        jTableTaxa = new javax.swing.JTable();
        jButtonAdd = new javax.swing.JButton();
        jButtonEdit = new javax.swing.JButton();
        jButtonClose = new javax.swing.JButton();

        // Closing hides the frame rather than disposing it, so the last results remain for the
        // next setVisible(true).
        setDefaultCloseOperation(javax.swing.WindowConstants.HIDE_ON_CLOSE);

        jLabelCategory.setText("Category:");
        jLabelGenus.setText("Genus:");
        jLabelSpecies.setText("Species:");
        jLabelCode.setText("Code:");
        jLabelFound.setText(" ");

        // One listener serves Enter in each text field and the Search button, and each use runs a
        // non-quiet search.
        java.awt.event.ActionListener searchListener = new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                search(false);
            }
        };
        jTextFieldGenus.addActionListener(searchListener);
        jTextFieldSpecies.addActionListener(searchListener);
        jTextFieldCode.addActionListener(searchListener);

        jButtonSearch.setText("Search");
        jButtonSearch.addActionListener(searchListener);

        // The table shows the sorter, never the model directly.
        jTableTaxa.setModel(sorter);
        jTableTaxa.addMouseListener(new java.awt.event.MouseAdapter() {
            @Override
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                jTableTaxaMouseClicked(evt);
            }
        });
        jScrollPane1.setViewportView(jTableTaxa);

        jButtonAdd.setText("Add taxon...");
        jButtonAdd.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonAddActionPerformed(evt);
            }
        });

        jButtonEdit.setText("Edit taxon...");
        jButtonEdit.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonEditActionPerformed(evt);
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
                    .add(layout.createSequentialGroup()
                        .add(layout.createParallelGroup(GroupLayout.LEADING)
                            .add(jLabelCategory)
                            .add(jLabelGenus)
                            .add(jLabelSpecies)
                            .add(jLabelCode))
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(layout.createParallelGroup(GroupLayout.LEADING)
                            .add(jComboBoxCategory, 0, 300, Short.MAX_VALUE)
                            .add(jTextFieldGenus, GroupLayout.DEFAULT_SIZE, 300, Short.MAX_VALUE)
                            .add(jTextFieldSpecies, GroupLayout.DEFAULT_SIZE, 300, Short.MAX_VALUE)
                            .add(layout.createSequentialGroup()
                                .add(jTextFieldCode, GroupLayout.PREFERRED_SIZE, 120, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .add(jButtonSearch))))
                    .add(jLabelFound)
                    .add(jScrollPane1, GroupLayout.DEFAULT_SIZE, 640, Short.MAX_VALUE)
                    .add(layout.createSequentialGroup()
                        .add(jButtonAdd)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(jButtonEdit)
                        .addPreferredGap(LayoutStyle.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .add(jButtonClose)))
                .addContainerGap())
        );

        // Add and Edit are kept the same width.
        layout.linkSize(new Component[] {jButtonAdd, jButtonEdit}, GroupLayout.HORIZONTAL);

        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabelCategory)
                    .add(jComboBoxCategory, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabelGenus)
                    .add(jTextFieldGenus, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabelSpecies)
                    .add(jTextFieldSpecies, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabelCode)
                    .add(jTextFieldCode, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .add(jButtonSearch))
                .addPreferredGap(LayoutStyle.UNRELATED)
                .add(jLabelFound)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jScrollPane1, GroupLayout.DEFAULT_SIZE, 360, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.UNRELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jButtonAdd)
                    .add(jButtonEdit)
                    .add(jButtonClose))
                .addContainerGap())
        );

        pack();
    }

    /** A double click on a taxon edits it */
    private void jTableTaxaMouseClicked(java.awt.event.MouseEvent evt) {
        // A double click with no row selected is ignored rather than showing the Select a taxon
        // message.
        if (evt.getClickCount() == 2 && jTableTaxa.getSelectedRow() >= 0) {
            // The edit handler never reads its event, so null is passed.
            jButtonEditActionPerformed(null);
        }
    }

    private void jButtonAddActionPerformed(java.awt.event.ActionEvent evt) {
        openTaxon(null);
    }

    private void jButtonEditActionPerformed(java.awt.event.ActionEvent evt) {
        int row = jTableTaxa.getSelectedRow();
        if (row < 0) {
            JOptionPane.showMessageDialog(this, "Select a taxon", getTitle(), JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        // The view row is mapped through the sorter to the index in the model's list.
        openTaxon(model.taxa.get(sorter.getIndexOf(row)));
    }

    private javax.swing.JButton jButtonAdd;
    private javax.swing.JButton jButtonClose;
    private javax.swing.JButton jButtonEdit;
    private javax.swing.JButton jButtonSearch;
    private javax.swing.JComboBox jComboBoxCategory;
    private javax.swing.JLabel jLabelCategory;
    private javax.swing.JLabel jLabelCode;
    private javax.swing.JLabel jLabelFound;
    private javax.swing.JLabel jLabelGenus;
    private javax.swing.JLabel jLabelSpecies;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JTable jTableTaxa;
    private javax.swing.JTextField jTextFieldCode;
    private javax.swing.JTextField jTextFieldGenus;
    private javax.swing.JTextField jTextFieldSpecies;
}
