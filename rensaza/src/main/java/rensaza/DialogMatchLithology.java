/*
 * Lets the user link each lithology read from a file to a database lithology whose ID lies in 1000
 * to 1999. The constructor builds the widgets first. Then init loads the database lithologies into
 * dbLiths, sorted by description, pre-links the file lithologies through matchAll, and puts the
 * same sorted list into the combo box that edits the third table column. The table model reads and
 * writes the links directly on the WsLithology objects of wsLiths, so an edit changes those
 * objects at once and stays on them even if the dialog is then cancelled. OK first commits a cell
 * still being edited and then calls setOK.
 */
package rensaza;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

import model2.Lithdesc;
import model2.Lithology;
import model2.SBdb;
import model2.WsLithology;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

import util.SB;
import util.SBException;

/**
 * Matches the lithologies read from a file to the lithologies of the database (LITHDESC, IDs 1000
 * to 1999). On opening, a lithology whose code is a database lithology ID, or else whose
 * description equals a database description (ignoring case), is matched; the user sets or
 * changes the others in the Database lithology column. The matches are held as the links of the
 * workspace lithologies; intervals of an unmatched lithology are not taken.
 */
public class DialogMatchLithology extends SBDialog {

    /** Entry of the database lithology list standing for no match */
    private static final String NO_MATCH = "<not matched>";
    /** Range of the IDs of the lithologies that can fill an interval */
    private static final int FIRST_LITH_ID = 1000;
    /**
     * Both loops test with <=, so the range is inclusive and holds 1000 IDs, 1000 and 1999
     * included.
     */
    private static final int LAST_LITH_ID = 1999;

    /**
     * The same list object the caller passed in. Table rows are its elements in its order, and
     * links are set on those elements.
     */
    private final List<WsLithology> wsLiths;
    /**
     * Filled and sorted once by init. matchAll and the combo box both read it, so it must be
     * complete before either uses it.
     */
    private final List<Lithology> dbLiths = new ArrayList<Lithology>();
    /**
     * Created at field initialisation, before the constructor body runs, so initComponents can
     * hand it to the table.
     */
    private final LithologyTableModel model = new LithologyTableModel();

    private JButton jButtonCancel;
    private JButton jButtonOK;
    private JLabel jLabel1;
    private JScrollPane jScrollPane1;
    private JTable jTableLithology;

    /**
     * @param wsLiths the lithologies read from the file
     * @param db the database whose lithologies are offered
     */
    public DialogMatchLithology(Dialog parent, boolean modal, LinkedList<WsLithology> wsLiths, SBdb db)
            throws SQLException, SBException {
        super(parent, modal);
        this.wsLiths = wsLiths;
        // initComponents must come before init, because init reaches into the column model of
        // jTableLithology.
        initComponents();
        init(db);
    }

    private void init(SBdb db) throws SQLException, SBException {
        setTitle("Match Lithology");
        Lithdesc lithdesc = db.getLithdesc();
        // Asks for every ID in the range and keeps only those for which getLithology returns a
        // lithology. An ID with no lithology is skipped.
        for (int id = FIRST_LITH_ID; id <= LAST_LITH_ID; id++) {
            Lithology lith = lithdesc.getLithology(id);
            if (lith != null) {
                dbLiths.add(lith);
            }
        }
        // Sorts descriptions ignoring case, which gives the combo box an alphabetical list. The
        // order also decides which lithology matchAll takes when several descriptions are equal.
        // Collections.sort is stable, so such ties keep ascending ID order: if 1002 and 1005 are
        // both "Sand", 1002 wins.
        Collections.sort(dbLiths, new Comparator<Lithology>() {
            public int compare(Lithology l1, Lithology l2) {
                return l1.getDescr().compareToIgnoreCase(l2.getDescr());
            }
        });
        // Runs after the sort, because the description search takes the first equal entry of
        // dbLiths.
        matchAll(lithdesc);

        JComboBox combo = new JComboBox();
        // NO_MATCH is the first entry. Choosing it clears the link, because setValueAt keeps only
        // Lithology values.
        combo.addItem(NO_MATCH);
        for (Lithology lith : dbLiths) {
            combo.addItem(lith);
        }
        combo.setMaximumRowCount(25);
        jTableLithology.getColumnModel().getColumn(2).setCellEditor(new DefaultCellEditor(combo));
        jTableLithology.getColumnModel().getColumn(0).setPreferredWidth(50);
        jTableLithology.getColumnModel().getColumn(1).setPreferredWidth(200);
        jTableLithology.getColumnModel().getColumn(2).setPreferredWidth(200);
        SB.setTableHeaderBold(jTableLithology);
        // Makes the table show the links that matchAll has just set.
        model.fireTableDataChanged();
        getRootPane().setDefaultButton(jButtonOK);
    }

    /**
     * Matches each lithology not matched yet: by its code when that is the ID of a database
     * lithology, else by its description.
     */
    private void matchAll(Lithdesc lithdesc) {
        for (WsLithology wsLith : wsLiths) {
            // A lithology that already has a link keeps it; only null links are filled.
            if (wsLith.getLink() != null) {
                continue;
            }
            // A code match needs both a code in range and a database lithology at that ID. Code
            // 1042 with a lithology at 1042 is linked at once; code 42, or an in-range ID with no
            // lithology, falls through to the description test.
            if (wsLith.getCode() >= FIRST_LITH_ID && wsLith.getCode() <= LAST_LITH_ID
                    && lithdesc.getLithology(wsLith.getCode()) != null) {
                wsLith.setLink(lithdesc.getLithology(wsLith.getCode()));
                continue;
            }
            // Both sides are trimmed and compared ignoring case, so " sandstone " matches
            // "Sandstone". The break keeps the first match in sorted order. With no match the link
            // stays null.
            String descr = wsLith.getDescription().trim();
            for (Lithology lith : dbLiths) {
                if (lith.getDescr().trim().equalsIgnoreCase(descr)) {
                    wsLith.setLink(lith);
                    break;
                }
            }
        }
    }

    private void initComponents() {
        jLabel1 = new JLabel();
        jScrollPane1 = new JScrollPane();
        jTableLithology = new JTable();
        jButtonOK = new JButton();
        jButtonCancel = new JButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

        jLabel1.setText("Select the database lithology of each lithology read from the file:");

        jTableLithology.setModel(model);
        jTableLithology.getTableHeader().setReorderingAllowed(false);
        jScrollPane1.setViewportView(jTableLithology);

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
                    .add(jScrollPane1, GroupLayout.DEFAULT_SIZE, 480, Short.MAX_VALUE)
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
                .add(jScrollPane1, GroupLayout.DEFAULT_SIZE, 300, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.UNRELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jButtonOK)
                    .add(jButtonCancel))
                .addContainerGap())
        );

        pack();
    }

    private void jButtonOKActionPerformed(ActionEvent evt) {
        // Ends an open combo edit so the last choice reaches setValueAt before setOK. Without
        // this, a value still showing in the editor would be lost.
        if (jTableLithology.isEditing()) {
            jTableLithology.getCellEditor().stopCellEditing();
        }
        setOK();
    }

    /**
     * One lithology read from the file a row: its code, its description and the database
     * lithology it is matched to (editable).
     */
    private class LithologyTableModel extends AbstractTableModel {

        /**
         * Column order matches the indices used in isCellEditable, getValueAt and init, where
         * column 2 gets the combo editor.
         */
        private final String[] titles = {"Code", "File lithology", "Database lithology"};

        public int getRowCount() {
            return wsLiths.size();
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
            // Only the database lithology can be changed; the code and the file description are
            // read-only.
            return column == 2;
        }

        public Object getValueAt(int row, int column) {
            WsLithology wsLith = wsLiths.get(row);
            switch (column) {
                case 0:
                    // A code of 0 or less is shown blank rather than as a number.
                    return wsLith.getCode() > 0 ? String.valueOf(wsLith.getCode()) : "";
                case 1:
                    return wsLith.getDescription();
                default:
                    // Returns the NO_MATCH string when there is no link, so the editor opens on
                    // that entry.
                    return wsLith.getLink() != null ? wsLith.getLink() : NO_MATCH;
            }
        }

        @Override
        public void setValueAt(Object value, int row, int column) {
            if (column == 2) {
                // Any value that is not a Lithology, that is the NO_MATCH string, sets the link to
                // null.
                wsLiths.get(row).setLink(value instanceof Lithology ? (Lithology) value : null);
                fireTableCellUpdated(row, column);
            }
        }
    }
}
