/*
 * Searches the taxa of a database and returns the ones the user picks. The three constructors
 * differ only in the type of parent and in how the search fields are prefilled. Each builds the
 * widgets, then init sets single or multiple selection and loads the category combo, then
 * setSearch may fill the fields and search at once. search turns each field into a '%' pattern,
 * calls Taxon.search and replaces the list. Enter triggers Search until a search finds something,
 * then OK, whose handler copies every selected taxon into selection.
 */
package rensaza;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.sql.SQLException;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

import model2.Category;
import model2.SBdb;
import model2.TaxaMap;
import model2.Taxon;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

import util.SB;
import util.SBException;

/**
 * Finds taxa of the database by category, genus, species and alphanumeric code and lets the user
 * choose one or more of them. A name field matches names starting with the text typed; '*' or '%'
 * stand for any characters. On OK the chosen taxa are left in selection (null on cancel).
 */
public class DialogSelectTaxa extends SBDialog {

    /** The chosen taxa, or null */
    List<Taxon> selection = null;

    /**
     * First entry of the combo; it is a String, not a Category, so search reads it as no category
     * filter and setSearch starts its scan at index 1.
     */
    private static final String ALL_CATEGORIES = "<all categories>";

    /**
     * Used for the category list and for every search.
     */
    private final SBdb db;
    /**
     * Holds the Taxon objects of the last successful search; the OK handler casts them back.
     */
    private final DefaultListModel listModel = new DefaultListModel();

    private JButton jButtonCancel;
    private JButton jButtonOK;
    private JButton jButtonSearch;
    private JComboBox jComboBoxCategory;
    private JLabel jLabelCategory;
    private JLabel jLabelCode;
    private JLabel jLabelFound;
    private JLabel jLabelGenus;
    private JLabel jLabelSpecies;
    private JList jListTaxa;
    private JScrollPane jScrollPane1;
    private JTextField jTextFieldCode;
    private JTextField jTextFieldGenus;
    private JTextField jTextFieldSpecies;

    /**
     * @param db the database searched
     * @param single allow one taxon only to be chosen
     * @param taxon a taxon whose genus and species fill the search fields and are searched for at
     *        once; may be null
     */
    public DialogSelectTaxa(Frame parent, boolean modal, SBdb db, boolean single, Taxon taxon)
            throws SQLException {
        super(parent, modal);
        this.db = db;
        initComponents();
        // init must come before setSearch, which scans the category combo that init fills.
        init(single);
        if (taxon != null) {
            // The category, genus and species of the given taxon fill the fields; a search runs at
            // once only when the genus is not empty.
            setSearch(taxon.getCatMnem(), taxon.getGenusName(), taxon.getSpecies());
        }
    }

    /**
     * As above, for a dialog opened from another dialog.
     */
    public DialogSelectTaxa(Dialog parent, boolean modal, SBdb db, boolean single, Taxon taxon)
            throws SQLException {
        super(parent, modal);
        this.db = db;
        initComponents();
        init(single);
        if (taxon != null) {
            setSearch(taxon.getCatMnem(), taxon.getGenusName(), taxon.getSpecies());
        }
    }

    /**
     * As above, the search fields filled from a parsed taxon name.
     * @param names a parsed name (see TaxaMap.parse); may be null
     */
    public DialogSelectTaxa(Dialog parent, boolean modal, SBdb db, boolean single, TaxaMap.BuilderPair names)
            throws SQLException {
        super(parent, modal);
        this.db = db;
        initComponents();
        init(single);
        if (names != null) {
            // A parsed name gives no category, so the combo stays on all categories.
            setSearch(null, names.genusBuilder.getName(), names.taxonBuilder.getName());
        }
    }

    private void init(boolean single) throws SQLException {
        setTitle(single ? "Select Taxon" : "Select Taxa");
        // Single mode allows one row; the other mode allows any set of rows, and the OK handler
        // returns all of them.
        jListTaxa.setSelectionMode(single ? ListSelectionModel.SINGLE_SELECTION
                : ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        DefaultComboBoxModel cats = new DefaultComboBoxModel();
        cats.addElement(ALL_CATEGORIES);
        for (Category cat : db.getCategoryList()) {
            cats.addElement(cat);
        }
        jComboBoxCategory.setModel(cats);
        // Enter starts a search until a search finds something, when search makes OK the default
        // instead.
        getRootPane().setDefaultButton(jButtonSearch);
    }

    /** Fills the search fields and searches when a genus is given */
    private void setSearch(String catMnem, String genus, String species) {
        // A mnemonic that matches no category leaves the combo on its current entry.
        if (catMnem != null && !catMnem.isEmpty()) {
            for (int i = 1; i < jComboBoxCategory.getItemCount(); i++) {
                if (((Category) jComboBoxCategory.getItemAt(i)).getMnem().equals(catMnem)) {
                    jComboBoxCategory.setSelectedIndex(i);
                    break;
                }
            }
        }
        // Null becomes empty text, so a null genus or species clears the field.
        jTextFieldGenus.setText(genus == null ? "" : genus);
        jTextFieldSpecies.setText(species == null ? "" : species);
        // The fields are filled even when the genus is empty, but only a genus starts a search; a
        // species alone waits for the user.
        if (genus != null && !genus.isEmpty()) {
            search();
        }
    }

    /**
     * Search text for Taxon.search: '*' becomes '%', and text without a '%' matches names that
     * start with it.
     */
    private static String pattern(String text) {
        // For example ' Glob ' becomes 'Glob%', 'G*ina' becomes 'G%ina' with no '%' added because
        // it already has one, and a blank field stays empty.
        String s = text.trim().replace('*', '%');
        if (!s.isEmpty() && s.indexOf('%') < 0) {
            s += "%";
        }
        return s;
    }

    private void search() {
        String genus = pattern(jTextFieldGenus.getText());
        String species = pattern(jTextFieldSpecies.getText());
        String code = pattern(jTextFieldCode.getText());
        // Either the all-categories String or a Category.
        Object cat = jComboBoxCategory.getSelectedItem();
        // The all-categories entry gives an empty mnemonic.
        String catMnem = cat instanceof Category ? ((Category) cat).getMnem() : "";
        // At least one criterion is needed; only when all four are empty is the user told and
        // nothing is searched.
        if (genus.isEmpty() && species.isEmpty() && code.isEmpty() && catMnem.isEmpty()) {
            JOptionPane.showMessageDialog(this, "Enter a category, genus, species or code to search for",
                    getTitle(), JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        // The wait cursor is set before the query and put back in finally, also when the search
        // throws.
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        try {
            // Only category, genus, species and code are given; the other criteria are passed as
            // false, empty strings or null.
            List<Taxon> found = Taxon.search(db, catMnem, false, genus, "", species, "", code,
                    null, null, null, null, null, null, null, null);
            // The old results are removed only after the search has returned, so a failed search
            // leaves the previous list in place.
            listModel.removeAllElements();
            for (Taxon taxon : found) {
                listModel.addElement(taxon);
            }
            // Shows the count, including '0 found' after an empty result.
            jLabelFound.setText(found.size() + " found");
            // On a hit the first taxon is selected and focused and OK becomes the default, so a
            // second Enter confirms; with none found the default button is left as it was.
            if (!found.isEmpty()) {
                jListTaxa.setSelectedIndex(0);
                jListTaxa.requestFocusInWindow();
                getRootPane().setDefaultButton(jButtonOK);
            }
        } catch (SQLException sql) {
            FrameRensaza.showStackError("SQL Error searching taxa", sql, db);
        } catch (SBException sbe) {
            SB.showStackError("Error searching taxa", sbe);
        } finally {
            setCursor(Cursor.getDefaultCursor());
        }
    }

    private void initComponents() {
        jLabelCategory = new JLabel();
        jComboBoxCategory = new JComboBox();
        jLabelGenus = new JLabel();
        jTextFieldGenus = new JTextField();
        jLabelSpecies = new JLabel();
        jTextFieldSpecies = new JTextField();
        jLabelCode = new JLabel();
        jTextFieldCode = new JTextField();
        jButtonSearch = new JButton();
        jLabelFound = new JLabel();
        jScrollPane1 = new JScrollPane();
        jListTaxa = new JList();
        jButtonOK = new JButton();
        jButtonCancel = new JButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

        jLabelCategory.setText("Category:");
        jLabelGenus.setText("Genus:");
        jLabelSpecies.setText("Species:");
        jLabelCode.setText("Code:");
        // A single space gives the label some text before the first search, so it does not start
        // out blank.
        jLabelFound.setText(" ");

        // One listener serves Enter in each of the three text fields and the Search button; the
        // combo does not trigger a search by itself.
        ActionListener searchListener = new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                search();
            }
        };
        jTextFieldGenus.addActionListener(searchListener);
        jTextFieldSpecies.addActionListener(searchListener);
        jTextFieldCode.addActionListener(searchListener);

        jButtonSearch.setText("Search");
        jButtonSearch.addActionListener(searchListener);

        jListTaxa.setModel(listModel);
        jListTaxa.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent evt) {
                // A double click acts like OK; the index check ignores it while nothing is
                // selected.
                if (evt.getClickCount() == 2 && jListTaxa.getSelectedIndex() >= 0) {
                    jButtonOKActionPerformed(null);
                }
            }
        });
        jScrollPane1.setViewportView(jListTaxa);

        jButtonOK.setText("OK");
        jButtonOK.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonOKActionPerformed(evt);
            }
        });

        jButtonCancel.setText("Cancel");
        jButtonCancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                // Cancel always leaves selection null.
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
                                .add(jTextFieldCode, GroupLayout.PREFERRED_SIZE, 100, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .add(jButtonSearch))))
                    .add(jLabelFound)
                    .add(jScrollPane1, GroupLayout.DEFAULT_SIZE, 380, Short.MAX_VALUE)
                    .add(GroupLayout.TRAILING, layout.createSequentialGroup()
                        .add(jButtonOK)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(jButtonCancel)))
                .addContainerGap())
        );

        // Gives OK and Cancel the same width.
        layout.linkSize(new Component[] {jButtonCancel, jButtonOK}, GroupLayout.HORIZONTAL);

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
                .add(jScrollPane1, GroupLayout.DEFAULT_SIZE, 260, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.UNRELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jButtonOK)
                    .add(jButtonCancel))
                .addContainerGap())
        );

        pack();
    }

    private void jButtonOKActionPerformed(ActionEvent evt) {
        // getSelectedIndex gives the lowest selected index, or -1 when no row is selected, so one
        // check covers both selection modes.
        if (jListTaxa.getSelectedIndex() < 0) {
            JOptionPane.showMessageDialog(this, "Select a taxon from the list", getTitle(), JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        // A new list is built on every OK, in row order, so rows 0 and 3 selected give two taxa
        // with row 0 first.
        selection = new java.util.ArrayList<Taxon>();
        for (Object o : jListTaxa.getSelectedValuesList()) {
            selection.add((Taxon) o);
        }
        setOK();
    }
}
