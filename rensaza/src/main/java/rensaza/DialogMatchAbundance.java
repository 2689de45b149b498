/*
 * Pairs an abundance scheme of a workspace with one of the database, or stores a copy of it in the
 * database as a new scheme. A combo box lists the database schemes behind a `NONE` entry. Its
 * handler puts the chosen scheme in `model.dbScheme` and redraws the table, so each row compares a
 * workspace class with the database class of the same abbreviation. `init` chooses the first
 * selection, and adding a scheme refills the combo box with the copy selected. OK checks the rows
 * through `getStatus`, asks the user to confirm any missing or differing classes, and only then
 * records the link with `setLink`.
 */
package rensaza;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.sql.SQLException;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JOptionPane;
import javax.swing.table.AbstractTableModel;

import model2.AbnScheme;
import model2.SBdb;

import util.ArrowCellRenderer;
import util.SB;
import util.SBException;
import util.SbugsStatus;
import util.SbugsStatusRenderer;
import util.StringStatus;

/**
 * Matches an abundance scheme of a workspace to an abundance scheme of the database, or adds it to
 * the database as a new scheme. The classes of the workspace scheme are shown beside the classes of
 * the same abbreviation in the chosen database scheme: green when the counts agree, red when they
 * differ, blue when the database scheme lacks the class. The match is made on OK.
 */
public class DialogMatchAbundance extends SBDialog {

    private final SBdb db; //database the scheme is matched to
    private final AbnScheme scheme; //workspace scheme
    /**
     * Table model that reads `scheme` and the selected database scheme directly; it keeps no copy
     * of the rows, so `fireTableDataChanged` is enough to refresh it after the selection changes.
     */
    private final ClassTableModel model = new ClassTableModel();
    /**
     * Holds `NONE` first and then every database scheme; it is refilled in full by `fillCombo`.
     */
    private final DefaultComboBoxModel comboModel = new DefaultComboBoxModel();
    /**
     * A plain string rather than an `AbnScheme`, so when it is selected the combo handler sets
     * `dbScheme` to null and every row shows as not stored.
     */
    private static final String NONE = "<not matched>";

    /**
     * The classes of the workspace scheme, one a row, with the class of the same abbreviation in
     * the chosen database scheme.
     */
    private class ClassTableModel extends AbstractTableModel {

        /**
         * The empty title belongs to the narrow arrow column at index `ARROW`.
         */
        final String[] colTitles = {"Workspace class", "Count", "", "Database class", "Count"};
        static final int ARROW = 2;
        /**
         * Null while `NONE` is selected; every lookup below checks it first, so the table can be
         * drawn before any scheme is chosen.
         */
        AbnScheme dbScheme = null;

        public int getRowCount() {
            return scheme.getNClasses();
        }

        public int getColumnCount() {
            return colTitles.length;
        }

        @Override
        public String getColumnName(int column) {
            return colTitles[column];
        }

        /**
         * The column classes pick the renderers set in `init`: `StringStatus` gets the status
         * colouring and `Boolean` gets the arrow. The two count columns are typed `Integer`.
         */
        @Override
        public Class<?> getColumnClass(int column) {
            switch (column) {
                case 0:
                    return StringStatus.class;
                case 1:
                case 4:
                    return Integer.class;
                case ARROW:
                    return Boolean.class;
                default:
                    return String.class;
            }
        }

        /**
         * The row index selects the workspace class. The class's abbreviation is looked up in the
         * database scheme, and a result of -1 means it is absent. Columns 3 and 4 then return
         * null, so those cells are blank, and the arrow column returns false. Column 4 falls to
         * `default`.
         */
        public Object getValueAt(int row, int column) {
            String abr = scheme.getEntry(row);
            int dbIndex = dbScheme != null ? dbScheme.getIndex(abr) : -1;
            switch (column) {
                case 0:
                    return new StringStatus(abr, getStatus(row));
                case 1:
                    return scheme.getCount(abr);
                case ARROW:
                    return dbIndex >= 0;
                case 3:
                    return dbIndex >= 0 ? dbScheme.getEntry(dbIndex) : null;
                default:
                    return dbIndex >= 0 ? dbScheme.getCount(abr) : null;
            }
        }

        /**
         * Same lookup as `getValueAt`, also used by the OK check. For example, workspace class "R"
         * with count 3: it is `NOTSTORED` if the database scheme lacks "R", `STORED` if the
         * database scheme's "R" has count 3, and `CONFLICT` if it has count 4.
         */
        Color getStatus(int row) {
            String abr = scheme.getEntry(row);
            if (dbScheme == null || dbScheme.getIndex(abr) < 0) {
                return SbugsStatus.NOTSTORED;
            }
            return dbScheme.getCount(abr) == scheme.getCount(abr) ? SbugsStatus.STORED : SbugsStatus.CONFLICT;
        }
    }

    /**
     * @param ws the workspace of the scheme
     * @param db the database whose schemes are offered
     * @param scheme the workspace scheme to match
     */
    public DialogMatchAbundance(java.awt.Frame parent, boolean modal, SBdb ws, SBdb db, AbnScheme scheme) throws SQLException {
        super(parent, modal);
        this.db = db;
        this.scheme = scheme;
        initComponents();
        init();
    }

    /**
     * Offers the schemes of the database. The scheme matched before is chosen first, failing that
     * a scheme with the same classes, failing that one of the same name.
     */
    private void init() throws SQLException {
        // The renderers, the 20-pixel arrow column and the header that cannot be reordered are all
        // set up before the combo is filled, so the first rows are drawn with them.
        setTitle("Match Abundance Scheme");
        jLabelScheme.setText("Workspace scheme: " + scheme.getName());
        SB.setTableHeaderBold(jTableClasses);
        jTableClasses.setDefaultRenderer(StringStatus.class, new SbugsStatusRenderer());
        jTableClasses.setDefaultRenderer(Boolean.class, new ArrowCellRenderer());
        jTableClasses.getColumnModel().getColumn(ClassTableModel.ARROW).setMaxWidth(20);
        jTableClasses.getTableHeader().setReorderingAllowed(false);
        // A scheme already linked is taken as it is. Otherwise the first database scheme for which
        // `match` is true is used, and failing that the first whose name equals the workspace
        // scheme's name, ignoring case. Each loop stops at its first hit, so the order of
        // `getAbnSchemes` decides between several candidates.
        AbnScheme chosen = scheme.getLink();
        if (chosen == null) {
            for (AbnScheme s : db.getAbnSchemes()) {
                if (s.match(scheme)) {
                    chosen = s;
                    break;
                }
            }
        }
        if (chosen == null) {
            for (AbnScheme s : db.getAbnSchemes()) {
                if (s.getName().equalsIgnoreCase(scheme.getName())) {
                    chosen = s;
                    break;
                }
            }
        }
        fillCombo(chosen);
        // Makes Enter run the OK check.
        getRootPane().setDefaultButton(jButtonOK);
    }

    /**
     * Rebuilds the combo from the current database schemes, so a scheme just added appears. It
     * then selects `chosen`, or `NONE` when `chosen` is null.
     */
    private void fillCombo(AbnScheme chosen) throws SQLException {
        comboModel.removeAllElements();
        comboModel.addElement(NONE);
        for (AbnScheme s : db.getAbnSchemes()) {
            comboModel.addElement(s);
        }
        comboModel.setSelectedItem(chosen != null ? chosen : NONE);
        // The handler is called directly rather than waiting on a combo event, so `model.dbScheme`
        // and the table always follow the final selection. The null event is harmless because the
        // handler does not read it.
        jComboBoxSchemeActionPerformed(null);
    }

    private void initComponents() {

        jLabelScheme = new javax.swing.JLabel();
        jLabel2 = new javax.swing.JLabel();
        jComboBoxScheme = new javax.swing.JComboBox();
        jButtonAdd = new javax.swing.JButton();
        jScrollPane1 = new javax.swing.JScrollPane();
        jTableClasses = new javax.swing.JTable();
        jButtonOK = new javax.swing.JButton();
        jButtonCancel = new javax.swing.JButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

        jLabelScheme.setFont(new java.awt.Font("Tahoma", 1, 13));
        jLabelScheme.setText("Workspace scheme:");

        jLabel2.setText("Database scheme:");

        jComboBoxScheme.setModel(comboModel);
        jComboBoxScheme.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jComboBoxSchemeActionPerformed(evt);
            }
        });

        jButtonAdd.setText("Add as new");
        jButtonAdd.setToolTipText("Add the workspace scheme to the database as a new scheme");
        jButtonAdd.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonAddActionPerformed(evt);
            }
        });

        jTableClasses.setModel(model);
        jScrollPane1.setViewportView(jTableClasses);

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
                    .addComponent(jLabelScheme)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jLabel2)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jComboBoxScheme, 0, 220, Short.MAX_VALUE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jButtonAdd))
                    .addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 440, Short.MAX_VALUE)
                    .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addComponent(jButtonOK)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jButtonCancel)))
                .addContainerGap())
        );

        layout.linkSize(javax.swing.SwingConstants.HORIZONTAL, new java.awt.Component[] {jButtonCancel, jButtonOK});

        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabelScheme)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel2)
                    .addComponent(jComboBoxScheme, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jButtonAdd))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 200, Short.MAX_VALUE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jButtonOK)
                    .addComponent(jButtonCancel))
                .addContainerGap())
        );

        pack();
    }

    /**
     * Any selection that is not an `AbnScheme`, such as `NONE` or nothing, clears the comparison,
     * and all rows turn not stored.
     */
    private void jComboBoxSchemeActionPerformed(ActionEvent evt) {
        Object item = jComboBoxScheme.getSelectedItem();
        model.dbScheme = item instanceof AbnScheme ? (AbnScheme) item : null;
        model.fireTableDataChanged();
    }

    /**
     * Stores a copy of the workspace scheme in the database, under a name no database scheme has,
     * and chooses it.
     */
    private void jButtonAddActionPerformed(ActionEvent evt) {
        // The loop asks again for as long as the name is already used, comparing trimmed and
        // ignoring case. For example, workspace "Std" against database "std" prompts for a new
        // name. Cancel makes `showInputDialog` return null, which ends the loop, and a blank
        // answer also leaves without changes. Because the early return is inside `try`, `finally`
        // still resets the cursor.
        try {
            String name = scheme.getName();
            while (name != null && nameUsed(name)) {
                name = JOptionPane.showInputDialog(this, "The database already has a scheme named '" + name
                        + "'.\nName of the new scheme:", name);
            }
            if (name == null || name.trim().isEmpty()) {
                return;
            }
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            // The copy is tied to `db`, renamed to the trimmed name, added and committed.
            // `fillCombo` then lists the copy and selects it, which should make every row match.
            AbnScheme copy = new AbnScheme(db, scheme);
            copy.setName(name.trim());
            db.addAbnScheme(copy);
            db.commit();
            fillCombo(copy);
        } catch (SQLException sql) {
            // A failure in the add or the commit rolls back, and the combo keeps its previous
            // contents.
            db.doRollback();
            FrameRensaza.showStackError("SQL Error adding abundance scheme", sql, db);
        } catch (SBException sbe) {
            db.doRollback();
            SB.showStackError("Error adding abundance scheme", sbe);
        } finally {
            setCursor(Cursor.getDefaultCursor());
        }
    }

    /**
     * Trims the name it is given and compares it to each database scheme's name ignoring case. The
     * loop in `jButtonAddActionPerformed` calls it again after every new name is entered.
     */
    private boolean nameUsed(String name) throws SQLException {
        for (AbnScheme s : db.getAbnSchemes()) {
            if (s.getName().equalsIgnoreCase(name.trim())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Matches the workspace scheme to the chosen database scheme. Classes the database scheme
     * lacks, or whose counts differ, are confirmed first.
     */
    private void jButtonOKActionPerformed(ActionEvent evt) {
        // With `NONE` selected there is nothing to link to, so only a warning is shown and the
        // dialog stays open.
        if (model.dbScheme == null) {
            JOptionPane.showMessageDialog(this, "Choose a database scheme, or add the scheme as a new one",
                    getTitle(), JOptionPane.WARNING_MESSAGE);
            return;
        }
        String missing = "";
        String differing = "";
        // Collects two comma-separated lists of abbreviations. For example, with A missing and C
        // differing, the message reads "Classes not in the database scheme: A", then "Classes with
        // other counts in the database scheme: C", then "Match to 'X' anyway?". When every row is
        // `STORED`, no question is asked.
        for (int row = 0; row < model.getRowCount(); row++) {
            Color status = model.getStatus(row);
            if (status == SbugsStatus.NOTSTORED) {
                missing += (missing.isEmpty() ? "" : ", ") + scheme.getEntry(row);
            } else if (status == SbugsStatus.CONFLICT) {
                differing += (differing.isEmpty() ? "" : ", ") + scheme.getEntry(row);
            }
        }
        if (!missing.isEmpty() || !differing.isEmpty()) {
            String msg = "";
            if (!missing.isEmpty()) {
                msg += "Classes not in the database scheme: " + missing + "\n";
            }
            if (!differing.isEmpty()) {
                msg += "Classes with other counts in the database scheme: " + differing + "\n";
            }
            if (JOptionPane.showConfirmDialog(this, msg + "Match to '" + model.dbScheme.getName() + "' anyway?",
                    getTitle(), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
                return;
            }
        }
        // The link is set on the workspace scheme object only; this handler commits nothing to
        // either database. `setOK` is reached only after the checks, or after the user answered
        // Yes.
        scheme.setLink(model.dbScheme);
        setOK();
    }

    // Variables declaration - do not modify
    private javax.swing.JButton jButtonAdd;
    private javax.swing.JButton jButtonCancel;
    private javax.swing.JButton jButtonOK;
    private javax.swing.JComboBox jComboBoxScheme;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JLabel jLabelScheme;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JTable jTableClasses;
    // End of variables declaration
}
