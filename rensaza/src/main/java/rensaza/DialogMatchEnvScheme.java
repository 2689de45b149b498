/*
 * Lets the user link one workspace palaeoenvironment scheme to a database scheme, or store a copy
 * of it in the database as a new scheme. The combo box lists NONE followed by every database
 * scheme. Choosing an item sets the table model's dbScheme and redraws the table, which compares
 * the two schemes class by class. init picks the first selection and the Add button stores a copy
 * and selects it. OK checks the row statuses, then calls setLink on the workspace scheme and
 * closes through setOK.
 */
package rensaza;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.sql.SQLException;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JOptionPane;
import javax.swing.table.AbstractTableModel;

import model2.EnvScheme;
import model2.SBdb;

import util.ArrowCellRenderer;
import util.SB;
import util.SBException;
import util.SbugsStatus;
import util.SbugsStatusRenderer;
import util.StringStatus;

/**
 * Matches a palaeoenvironment scheme of a workspace to a palaeoenvironment scheme of the database,
 * or adds it to the database as a new scheme. Environments refer to the classes of their scheme by
 * number, so each class of the workspace scheme is shown beside the class of the same number in the
 * chosen database scheme: green when the names agree, red when they differ, blue when the database
 * scheme has no class of that number. The match is made on OK.
 */
public class DialogMatchEnvScheme extends SBDialog {

    private final SBdb db; //database the scheme is matched to
    private final EnvScheme scheme; //workspace scheme
    /**
     * Shared by the table and by OK. Its dbScheme field is the current choice and is assigned only
     * in jComboBoxSchemeActionPerformed.
     */
    private final ClassTableModel model = new ClassTableModel();
    /**
     * Holds the NONE string followed by EnvScheme objects, so the handler tells the placeholder
     * apart by instanceof rather than by index.
     */
    private final DefaultComboBoxModel comboModel = new DefaultComboBoxModel();
    /**
     * Placeholder that always sits first. Selecting it leaves model.dbScheme null, which OK
     * refuses.
     */
    private static final String NONE = "<not matched>";

    /**
     * The classes of the workspace scheme, one a row, with the class of the same number in the
     * chosen database scheme.
     */
    private class ClassTableModel extends AbstractTableModel {

        /**
         * Column 2 has an empty title because it only shows the arrow drawn by ArrowCellRenderer.
         */
        final String[] colTitles = {"No.", "Workspace class", "", "Database class"};
        /**
         * Also used by init to narrow the arrow column to 20 pixels.
         */
        static final int ARROW = 2;
        /**
         * Null while NONE is selected, and then every row reads as not stored.
         */
        EnvScheme dbScheme = null;

        /**
         * There is one row per workspace class, so classes the database scheme has beyond that
         * count are never shown.
         */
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

        @Override
        public Class<?> getColumnClass(int column) {
            // The column classes choose the renderers registered in init: StringStatus cells are
            // coloured by SbugsStatusRenderer and Boolean cells are drawn by ArrowCellRenderer.
            switch (column) {
                case 0:
                    return Integer.class;
                case 1:
                    return StringStatus.class;
                case ARROW:
                    return Boolean.class;
                default:
                    return String.class;
            }
        }

        public Object getValueAt(int row, int column) {
            // True only for rows whose number the database scheme also has. With 5 workspace
            // classes and 3 database classes, rows 0 to 2 get an arrow and a database name, and
            // rows 3 and 4 show neither.
            boolean inDb = dbScheme != null && row < dbScheme.getNClasses();
            switch (column) {
                case 0:
                    // Class numbers are shown from 1, while the row passed to getEntry counts from
                    // 0.
                    return row + 1;
                case 1:
                    return new StringStatus(scheme.getEntry(row), getStatus(row));
                case ARROW:
                    return inDb;
                default:
                    return inDb ? dbScheme.getEntry(row) : null;
            }
        }

        /**
         * Compares trimmed names while ignoring case, so " Marine" and "marine" count as STORED.
         * OK uses the same result to build its warnings, so the colours and the confirmation
         * always agree.
         */
        Color getStatus(int row) {
            if (dbScheme == null || row >= dbScheme.getNClasses()) {
                return SbugsStatus.NOTSTORED;
            }
            return String.valueOf(dbScheme.getEntry(row)).trim().equalsIgnoreCase(String.valueOf(scheme.getEntry(row)).trim())
                    ? SbugsStatus.STORED : SbugsStatus.CONFLICT;
        }

        /** Whether both schemes have the same classes in the same order */
        boolean sameClasses(EnvScheme s) {
            // A database scheme with extra classes never counts as the same, even when all its
            // first classes agree.
            if (s.getNClasses() != scheme.getNClasses()) {
                return false;
            }
            for (int i = 0; i < s.getNClasses(); i++) {
                // Uses the same trimmed, case-blind comparison as getStatus, and String.valueOf
                // keeps a null entry from throwing.
                if (!String.valueOf(s.getEntry(i)).trim().equalsIgnoreCase(String.valueOf(scheme.getEntry(i)).trim())) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * @param scheme the workspace scheme to match
     * @param ws the workspace of the scheme
     * @param db the database whose schemes are offered
     */
    public DialogMatchEnvScheme(java.awt.Frame parent, boolean modal, EnvScheme scheme, SBdb ws, SBdb db)
            throws SQLException, SBException {
        super(parent, modal);
        this.db = db;
        this.scheme = scheme;
        // initComponents must come first, because init configures jTableClasses and fillCombo
        // reads jComboBoxScheme.
        initComponents();
        init();
    }

    /**
     * Offers the schemes of the database. The scheme matched before is chosen first, failing that
     * a scheme with the same classes in the same order, failing that one of the same name.
     */
    private void init() throws SQLException, SBException {
        setTitle("Match Palaeoenvironment Scheme");
        jLabelScheme.setText("Workspace scheme: " + scheme.getName());
        SB.setTableHeaderBold(jTableClasses);
        jTableClasses.setDefaultRenderer(StringStatus.class, new SbugsStatusRenderer());
        jTableClasses.setDefaultRenderer(Boolean.class, new ArrowCellRenderer());
        jTableClasses.getColumnModel().getColumn(ClassTableModel.ARROW).setMaxWidth(20);
        jTableClasses.getTableHeader().setReorderingAllowed(false);
        // An earlier link wins even if its classes now differ. The two searches below run only
        // when there is no link.
        EnvScheme chosen = scheme.getLink();
        if (chosen == null) {
            // The first database scheme, in getEnvSchemes order, whose classes all agree is taken.
            for (EnvScheme s : db.getEnvSchemes()) {
                if (model.sameClasses(s)) {
                    chosen = s;
                    break;
                }
            }
        }
        if (chosen == null) {
            for (EnvScheme s : db.getEnvSchemes()) {
                // Names are compared ignoring case but without trimming, unlike the class names.
                if (String.valueOf(s.getName()).equalsIgnoreCase(String.valueOf(scheme.getName()))) {
                    chosen = s;
                    break;
                }
            }
        }
        // With no candidate found, NONE ends up selected.
        fillCombo(chosen);
        getRootPane().setDefaultButton(jButtonOK);
    }

    private void fillCombo(EnvScheme chosen) throws SQLException, SBException {
        // The explicit handler call at the end makes model.dbScheme and the table follow the final
        // selection, whether or not these model changes fired the combo's listener.
        comboModel.removeAllElements();
        comboModel.addElement(NONE);
        for (EnvScheme s : db.getEnvSchemes()) {
            comboModel.addElement(s);
        }
        // After Add, this selects the freshly stored copy.
        comboModel.setSelectedItem(chosen != null ? chosen : NONE);
        // The null event is harmless because the handler reads only the combo's selection.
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

        // Closing the window disposes it without reaching setOK, the same as Cancel.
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

        // The table uses the model without a sorter, so view rows are the class indexes that
        // getStatus expects.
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

        // Gives OK and Cancel the same width.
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
     * Runs on each combo selection and directly from fillCombo with a null event. Any item that is
     * not an EnvScheme, which means NONE, clears the choice.
     */
    private void jComboBoxSchemeActionPerformed(ActionEvent evt) {
        Object item = jComboBoxScheme.getSelectedItem();
        model.dbScheme = item instanceof EnvScheme ? (EnvScheme) item : null;
        // Every row is redrawn because every status depends on dbScheme.
        model.fireTableDataChanged();
    }

    /**
     * Stores a copy of the workspace scheme in the database and chooses it. Scheme names are unique
     * in the database, so a scheme whose name is already used must be matched instead.
     */
    private void jButtonAddActionPerformed(ActionEvent evt) {
        try {
            // Checked before anything is written, so no copy is stored under a name the database
            // already has.
            if (nameUsed(scheme.getName())) {
                JOptionPane.showMessageDialog(this, "The database already has a scheme named '" + scheme.getName()
                        + "': choose it instead.", getTitle(), JOptionPane.WARNING_MESSAGE);
                return;
            }
            // The wait cursor is reset in finally, including on the warning return above and on
            // errors.
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            // A failure in copyTo, addEnvScheme or commit lands in a catch that rolls back the
            // uncommitted work.
            EnvScheme copy = scheme.copyTo(db);
            db.addEnvScheme(copy);
            db.commit();
            // Lists the new scheme and selects it. The workspace scheme is not linked until OK.
            fillCombo(copy);
        } catch (SQLException sql) {
            // Rolls back before showing the error, so a half-stored copy is not left pending.
            db.doRollback();
            FrameRensaza.showStackError("SQL Error adding palaeoenvironment scheme", sql, db);
        } catch (SBException sbe) {
            db.doRollback();
            SB.showStackError("Error adding palaeoenvironment scheme", sbe);
        } finally {
            setCursor(Cursor.getDefaultCursor());
        }
    }

    /**
     * Compares case-blind against the trimmed name. A null name never counts as used, and an empty
     * database gives false.
     */
    private boolean nameUsed(String name) throws SQLException, SBException {
        for (EnvScheme s : db.getEnvSchemes()) {
            if (name != null && String.valueOf(s.getName()).equalsIgnoreCase(name.trim())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Matches the workspace scheme to the chosen database scheme. Class numbers the database
     * scheme lacks, or names that differ, are confirmed first.
     */
    private void jButtonOKActionPerformed(ActionEvent evt) {
        // Null here means NONE is selected.
        if (model.dbScheme == null) {
            JOptionPane.showMessageDialog(this, "Choose a database scheme, or add the scheme as a new one",
                    getTitle(), JOptionPane.WARNING_MESSAGE);
            return;
        }
        // Both strings collect 1-based class numbers separated by commas. For example, with 5
        // workspace classes and 3 database classes whose names all agree, missing becomes "4, 5"
        // and differing stays empty.
        String missing = "";
        String differing = "";
        for (int row = 0; row < model.getRowCount(); row++) {
            Color status = model.getStatus(row);
            // The colours are compared by identity with the SbugsStatus constants that getStatus
            // returns.
            if (status == SbugsStatus.NOTSTORED) {
                missing += (missing.isEmpty() ? "" : ", ") + (row + 1);
            } else if (status == SbugsStatus.CONFLICT) {
                differing += (differing.isEmpty() ? "" : ", ") + (row + 1);
            }
        }
        // Confirmation is asked only when there is some mismatch. A full match links straight
        // away.
        if (!missing.isEmpty() || !differing.isEmpty()) {
            String msg = "";
            if (!missing.isEmpty()) {
                msg += "Class numbers not in the database scheme: " + missing + "\n";
            }
            if (!differing.isEmpty()) {
                msg += "Class numbers with other names in the database scheme: " + differing + "\n";
            }
            // Any answer other than Yes, including closing the question, leaves the dialog open
            // and unlinked.
            if (JOptionPane.showConfirmDialog(this, msg + "Match to '" + model.dbScheme.getName() + "' anyway?",
                    getTitle(), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
                return;
            }
        }
        // The link is set before setOK, so whoever reads the result after the dialog closes sees
        // it.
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
