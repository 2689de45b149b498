/*
 * Pairs a workspace stratigraphic scheme with a database scheme of the same IGD type, then pairs
 * each of its units and surfaces with one of that scheme's. The table model keeps two parallel
 * lists indexed by row: the workspace items and the database counterparts chosen for them. The
 * scheme combo's handler rebuilds those counterparts, and the per-kind cell editors, whenever the
 * database scheme changes. The add buttons write new rows to the database, commit, and put the new
 * objects into the choices. Only the OK handler copies the choices onto the workspace objects as
 * links, while matchByName does the same linking by name with no dialog at all.
 */
package rensaza;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;

import model2.Discipline;
import model2.IGDInterval;
import model2.IGDScheme;
import model2.IGDUnit;
import model2.SBdb;
import model2.Surface;

import util.ArrowCellRenderer;
import util.InvalidFieldException;
import util.SB;
import util.SBException;
import util.SbugsStatus;
import util.SbugsStatusRenderer;
import util.StringStatus;

/**
 * Matches a stratigraphic scheme of a workspace to a scheme of the same type in the database, with
 * its units (and the surfaces of a sequence scheme) to the units and surfaces of the database
 * scheme; or adds the scheme, or its unmatched units and surfaces, to the database. Intervals and
 * picks are stored with the database units and surfaces their workspace ones are matched to. The
 * matches are made on OK.
 */
public class DialogMatchIGDScheme extends SBDialog {

    /**
     * Source of the scheme list and target of every add, commit and rollback made here.
     */
    private final SBdb db; //database the scheme is matched to
    private final IGDScheme scheme; //workspace scheme
    /**
     * Set on the table directly with no sorter, so a table row number is always a model row
     * number.
     */
    private final ItemTableModel model = new ItemTableModel();
    /**
     * Scheme combo entries: NONE first, then the database schemes of the workspace scheme's type,
     * rebuilt by fillCombo.
     */
    private final DefaultComboBoxModel comboModel = new DefaultComboBoxModel();
    /**
     * First entry of the scheme combo and of both link editors; being a String, it maps to null in
     * getDbScheme and in setValueAt.
     */
    private static final String NONE = "<not matched>";
    /**
     * Rebuilt by the scheme combo handler for the current database scheme and used for unit rows.
     */
    private TableCellEditor unitEditor;
    /**
     * Like unitEditor but listing the database scheme's surfaces, for surface rows.
     */
    private TableCellEditor surfaceEditor;

    /**
     * The units and surfaces of the workspace scheme, one a row, each with the unit or surface of
     * the database scheme chosen for it. A workspace item is green when its match has the same
     * name and ages, red when they differ and blue when it is not matched.
     */
    private static class ItemTableModel extends AbstractTableModel {

        /**
         * Column 3 has no title because it only shows an arrow on matched rows.
         */
        static final String[] colTitles = {"Workspace unit/surface", "Kind", "Age (Ma)", "", "Database unit/surface", "Age (Ma)"};
        static final int[] colWidths = {200, 80, 90, 20, 200, 90};
        /**
         * ARROW and LINK index into colTitles and colWidths; LINK is the only editable column.
         */
        static final int ARROW = 3;
        static final int LINK = 4;
        /**
         * Workspace IGDUnit and Surface objects, units first and then surfaces, in the order init
         * adds them; the rows never change after init.
         */
        final List<Object> items = new ArrayList<Object>();
        /**
         * Always the same length as items; entry i is the database IGDUnit or Surface chosen for
         * items[i], or null when unmatched. Handlers replace entries with set(row, ...), which
         * needs that length.
         */
        final List<Object> choices = new ArrayList<Object>();

        public int getRowCount() {
            return items.size();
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
            switch (column) {
                case 0:
                    return StringStatus.class;
                case ARROW:
                    return Boolean.class;
                default:
                    return String.class;
            }
        }

        @Override
        public boolean isCellEditable(int row, int column) {
            return column == LINK;
        }

        public Object getValueAt(int row, int column) {
            Object item = items.get(row);
            Object choice = choices.get(row);
            switch (column) {
                case 0:
                    // Column 0 carries the status colour so SbugsStatusRenderer can paint the name
                    // with it.
                    return new StringStatus(item.toString(), getStatus(row));
                case 1:
                    return kind(item);
                case 2:
                    return ages(item);
                case ARROW:
                    // A Boolean, so the ArrowCellRenderer registered for Boolean.class draws the
                    // arrow.
                    return choice != null;
                case LINK:
                    return choice != null ? choice.toString() : null;
                default:
                    // Column 5, the chosen database item's ages.
                    return choice != null ? ages(choice) : null;
            }
        }

        /** The cell editor gives a database unit or surface, or the "none" entry to unmatch. */
        @Override
        public void setValueAt(Object value, int row, int column) {
            if (column == LINK) {
                // Anything that is not a unit or surface, such as the NONE string, unmatches the
                // row.
                choices.set(row, value instanceof IGDUnit || value instanceof Surface ? value : null);
                fireTableRowsUpdated(row, row);
            }
        }

        /**
         * Status colour of a row. Names are compared ignoring case, and ages with a tolerance of
         * 1E-3 Ma rather than exactly. For example, a unit of 10.0-12.5 matched to one of
         * 10.0004-12.5 is STORED, while a match of 10.002-12.5 is CONFLICT.
         */
        Color getStatus(int row) {
            Object item = items.get(row);
            Object choice = choices.get(row);
            if (choice == null) {
                return SbugsStatus.NOTSTORED;
            }
            // A unit row's choice is always a unit, because unit rows use the unit editor and
            // findByName returns a unit for a unit.
            if (item instanceof IGDUnit) {
                IGDUnit u = (IGDUnit) item, d = (IGDUnit) choice;
                return u.getName().equalsIgnoreCase(d.getName()) && Math.abs(u.getUage() - d.getUage()) < 1E-3
                        && Math.abs(u.getLage() - d.getLage()) < 1E-3 ? SbugsStatus.STORED : SbugsStatus.CONFLICT;
            }
            // Besides name and age, a surface must also share its type with its match.
            Surface s = (Surface) item, d = (Surface) choice;
            return s.getName().equalsIgnoreCase(d.getName()) && s.getType() == d.getType()
                    && Math.abs(s.getAge() - d.getAge()) < 1E-3 ? SbugsStatus.STORED : SbugsStatus.CONFLICT;
        }

        private static String kind(Object item) {
            // Units show their hierarchy level, and surfaces show their type string.
            return item instanceof IGDUnit ? "Unit (level " + ((IGDUnit) item).getHier() + ")" : ((Surface) item).getTypeString();
        }

        /**
         * Ages to three decimals: a unit as upper - lower, a surface as its single age.
         */
        private static String ages(Object item) {
            if (item instanceof IGDUnit) {
                IGDUnit u = (IGDUnit) item;
                return SB.floatString(u.getUage(), 3) + " - " + SB.floatString(u.getLage(), 3);
            }
            return SB.floatString(((Surface) item).getAge(), 3);
        }
    }

    /**
     * @param scheme the workspace scheme to match
     * @param db the database whose schemes are offered
     */
    public DialogMatchIGDScheme(java.awt.Frame parent, boolean modal, IGDScheme scheme, SBdb db) throws SQLException, SBException {
        super(parent, modal);
        this.db = db;
        this.scheme = scheme;
        // The components must exist before init fills and configures the table and combo they
        // create.
        initComponents();
        init();
    }

    /**
     * Offers the schemes of the database of the same type; the scheme matched before is chosen
     * first, failing that the scheme of the same name.
     */
    private void init() throws SQLException, SBException {
        setTitle("Match Stratigraphic Scheme");
        jLabelScheme.setText("Workspace scheme: " + scheme + " (" + IGDInterval.getIGDName(scheme.getIGDType()) + ")");
        // Units are added before surfaces, so every list built from model.items, such as the added
        // list from addItems, follows this row order.
        model.items.addAll(scheme.getUnits());
        // loadSurfaces is called before getSurfacesX is read, as everywhere in this class.
        scheme.loadSurfaces();
        model.items.addAll(scheme.getSurfacesX());
        // Puts one null choice in each row, so that the scheme combo handler can set choices by
        // index.
        for (int i = 0; i < model.items.size(); i++) {
            model.choices.add(null);
        }
        SB.setTableHeaderBold(jTableItems);
        for (int i = 0; i < ItemTableModel.colWidths.length; i++) {
            jTableItems.getColumnModel().getColumn(i).setPreferredWidth(ItemTableModel.colWidths[i]);
        }
        // Caps the arrow column at its preferred width so it does not grow when the dialog is
        // widened.
        jTableItems.getColumnModel().getColumn(ItemTableModel.ARROW).setMaxWidth(ItemTableModel.colWidths[ItemTableModel.ARROW]);
        jTableItems.setDefaultRenderer(StringStatus.class, new SbugsStatusRenderer());
        jTableItems.setDefaultRenderer(Boolean.class, new ArrowCellRenderer());
        jTableItems.getTableHeader().setReorderingAllowed(false);
        // Preselects the scheme linked before; failing that, the database scheme of the same name
        // and type; if neither exists, NONE is selected.
        IGDScheme chosen = scheme.getLink();
        if (chosen == null) {
            chosen = db.getIGDScheme(scheme.toString(), scheme.getIGDType());
        }
        // fillCombo also computes the first choices, through the combo handler.
        fillCombo(chosen);
        getRootPane().setDefaultButton(jButtonOK);
    }

    private void fillCombo(IGDScheme chosen) throws SQLException {
        // Clearing first lets fillCombo run again after a scheme is added, without duplicate
        // entries.
        comboModel.removeAllElements();
        comboModel.addElement(NONE);
        if (db.getIGDSchemes(scheme.getIGDType()) != null) {
            for (IGDScheme s : db.getIGDSchemes(scheme.getIGDType())) {
                comboModel.addElement(s);
            }
        }
        comboModel.setSelectedItem(chosen != null ? chosen : NONE);
        // Called directly so that the choices and editors follow the selection even when selecting
        // raises no action event, as when NONE stays selected.
        jComboBoxSchemeActionPerformed(null);
    }

    /** The database scheme chosen, or null */
    private IGDScheme getDbScheme() {
        // NONE is the only entry that is not a scheme, and it yields null.
        Object item = jComboBoxScheme.getSelectedItem();
        return item instanceof IGDScheme ? (IGDScheme) item : null;
    }

    /**
     * The unit or surface of the database scheme with the name of the given workspace unit or
     * surface (for a surface, preferably of the same type), or null.
     */
    static Object findByName(IGDScheme dbScheme, Object item) throws SQLException {
        // Units are looked up by name only.
        if (item instanceof IGDUnit) {
            return dbScheme.findUnit(((IGDUnit) item).getName());
        }
        Surface surface = (Surface) item;
        dbScheme.loadSurfaces();
        // First pass: same name ignoring case and same type; the first such surface wins.
        for (Surface s : dbScheme.getSurfacesX()) {
            if (s.getName().equalsIgnoreCase(surface.getName()) && s.getType() == surface.getType()) {
                return s;
            }
        }
        // Failing that, falls back to the scheme's getSurface lookup by name alone.
        return dbScheme.getSurface(surface.getName());
    }

    /**
     * Matches a workspace scheme to a database scheme, and its units and surfaces to those of the
     * same names.
     */
    static void matchByName(IGDScheme wsScheme, IGDScheme dbScheme) throws SQLException {
        // Unlike the dialog, this writes the links straight onto the workspace scheme, its units
        // and its surfaces. It replaces any earlier link with findByName's result.
        wsScheme.setLink(dbScheme);
        for (IGDUnit unit : wsScheme.getUnits()) {
            unit.setLink((IGDUnit) findByName(dbScheme, unit));
        }
        wsScheme.loadSurfaces();
        for (Surface surface : wsScheme.getSurfacesX()) {
            surface.setLink((Surface) findByName(dbScheme, surface));
        }
    }

    /**
     * Sets the choices for a newly chosen database scheme: each unit or surface keeps its match
     * when that belongs to the scheme, otherwise takes the one of the same name. The link column
     * offers the units and surfaces of the scheme.
     */
    private void jComboBoxSchemeActionPerformed(ActionEvent evt) {
        // Null when NONE is chosen: every row is then left unmatched, and both editors offer only
        // NONE.
        IGDScheme dbScheme = getDbScheme();
        try {
            // New combos and editors are built each time, because their lists belong to the newly
            // chosen scheme.
            JComboBox units = new JComboBox();
            JComboBox surfaces = new JComboBox();
            units.addItem(NONE);
            surfaces.addItem(NONE);
            if (dbScheme != null) {
                for (IGDUnit u : dbScheme.getUnits()) {
                    units.addItem(u);
                }
                dbScheme.loadSurfaces();
                for (Surface s : dbScheme.getSurfacesX()) {
                    surfaces.addItem(s);
                }
            }
            unitEditor = new DefaultCellEditor(units);
            surfaceEditor = new DefaultCellEditor(surfaces);
            // Choices are rebuilt from the links stored on the workspace items, not from
            // model.choices, so picks made in the table for an earlier scheme are dropped. For
            // that reason jButtonAddAll saves the choices and restores them.
            for (int row = 0; row < model.items.size(); row++) {
                Object item = model.items.get(row);
                Object choice = null;
                if (dbScheme != null) {
                    Object link = item instanceof IGDUnit ? ((IGDUnit) item).getLink() : ((Surface) item).getLink();
                    // A stored link is kept only when its schID is that of this database scheme;
                    // otherwise the same-named item is taken. Example: a unit linked into scheme 7
                    // keeps its link while scheme 7 is chosen, and gets the name match when scheme
                    // 9 is chosen.
                    if (link instanceof IGDUnit && ((IGDUnit) link).getSchID() == dbScheme.getSchID()
                            || link instanceof Surface && ((Surface) link).getSchID() == dbScheme.getSchID()) {
                        choice = link;
                    } else {
                        choice = findByName(dbScheme, item);
                    }
                }
                model.choices.set(row, choice);
            }
        } catch (SQLException sql) {
            // On an SQL error, the rows set so far keep their new choices and the rest keep their
            // old ones; the table is refreshed either way.
            FrameRensaza.showStackError("SQL Error", sql, db);
        }
        model.fireTableDataChanged();
    }

    private void initComponents() {

        jLabelScheme = new javax.swing.JLabel();
        jLabel2 = new javax.swing.JLabel();
        jComboBoxScheme = new javax.swing.JComboBox();
        jButtonAddScheme = new javax.swing.JButton();
        jScrollPane1 = new javax.swing.JScrollPane();
        // The editor is chosen per row, because the link column mixes units and surfaces.
        jTableItems = new javax.swing.JTable() {
            // unit rows choose among the database units, surface rows among the surfaces
            @Override
            public TableCellEditor getCellEditor(int row, int column) {
                // Until the scheme combo handler first runs, unitEditor is null and the table's
                // default editor is used.
                if (column == ItemTableModel.LINK && unitEditor != null) {
                    return model.items.get(row) instanceof IGDUnit ? unitEditor : surfaceEditor;
                }
                return super.getCellEditor(row, column);
            }
        };
        jButtonMatchAll = new javax.swing.JButton();
        jButtonAddAll = new javax.swing.JButton();
        jButtonOK = new javax.swing.JButton();
        jButtonCancel = new javax.swing.JButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

        jLabelScheme.setFont(new java.awt.Font("Tahoma", 1, 13));
        jLabelScheme.setText("Workspace scheme:");

        jLabel2.setText("Database scheme:");

        // The combo shares comboModel, which fillCombo fills.
        jComboBoxScheme.setModel(comboModel);
        jComboBoxScheme.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jComboBoxSchemeActionPerformed(evt);
            }
        });

        jButtonAddScheme.setText("Add as new");
        jButtonAddScheme.setToolTipText("Add the workspace scheme with its units and surfaces to the database");
        jButtonAddScheme.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonAddSchemeActionPerformed(evt);
            }
        });

        // No sorter is used, so the handlers index model rows by table row directly.
        jTableItems.setModel(model);
        jScrollPane1.setViewportView(jTableItems);

        jButtonMatchAll.setText("Match all");
        jButtonMatchAll.setToolTipText("Match unmatched units and surfaces to those of the same name");
        jButtonMatchAll.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonMatchAllActionPerformed(evt);
            }
        });

        jButtonAddAll.setText("Add all");
        jButtonAddAll.setToolTipText("Add the unmatched units and surfaces to the database scheme");
        jButtonAddAll.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonAddAllActionPerformed(evt);
            }
        });

        jButtonOK.setText("OK");
        jButtonOK.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonOKActionPerformed(evt);
            }
        });

        jButtonCancel.setText("Cancel");
        jButtonCancel.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                // Cancel leaves the workspace links as they were, since only OK writes them;
                // schemes, units and surfaces already added to the database stay committed.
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
                        .addComponent(jComboBoxScheme, 0, 260, Short.MAX_VALUE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jButtonAddScheme))
                    .addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 680, Short.MAX_VALUE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
                    .addComponent(jButtonMatchAll, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jButtonAddAll, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jButtonOK, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jButtonCancel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabelScheme)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel2)
                    .addComponent(jComboBoxScheme, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jButtonAddScheme))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jButtonMatchAll)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jButtonAddAll)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(jButtonOK)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jButtonCancel))
                    .addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 320, Short.MAX_VALUE))
                .addContainerGap())
        );

        pack();
    }

    /**
     * Fills only the unmatched rows, by findByName, so choices made by hand are kept.
     */
    private void jButtonMatchAllActionPerformed(ActionEvent evt) {
        IGDScheme dbScheme = getDbScheme();
        if (dbScheme == null) {
            JOptionPane.showMessageDialog(this, "Choose a database scheme first", getTitle(), JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        // An SQL error stops the loop; the rows done before it keep their new choices.
        try {
            for (int row = 0; row < model.items.size(); row++) {
                if (model.choices.get(row) == null) {
                    model.choices.set(row, findByName(dbScheme, model.items.get(row)));
                }
            }
        } catch (SQLException sql) {
            FrameRensaza.showStackError("SQL Error", sql, db);
        }
        model.fireTableDataChanged();
    }

    /**
     * Stores the workspace scheme in the database as a new scheme, with all its units and
     * surfaces, and chooses it.
     */
    private void jButtonAddSchemeActionPerformed(ActionEvent evt) {
        try {
            // Uses the same name-and-type lookup as init's preselection; if it finds a scheme, the
            // user must choose the existing one instead.
            if (db.getIGDScheme(scheme.toString(), scheme.getIGDType()) != null) {
                JOptionPane.showMessageDialog(this, "The database already has a " + IGDInterval.getIGDName(scheme.getIGDType())
                        + " scheme named '" + scheme + "': choose it instead.", getTitle(), JOptionPane.WARNING_MESSAGE);
                return;
            }
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            // The new scheme takes the workspace scheme's type, name, discipline and sequence
            // type.
            IGDScheme dbScheme = new IGDScheme(db, scheme.getIGDType(), scheme.toString(),
                    Discipline.getDisc(scheme.getDiscID()), scheme.getSqType());
            // The scheme is stored and registered with the database before any unit or surface is
            // added to it.
            dbScheme.storeDetails();
            db.addIGDScheme(dbScheme);
            List<Object> added = new ArrayList<Object>();
            // All rows are added, not only the unmatched ones; added gets one entry per row, in
            // row order, with null where an item was refused.
            String errors = addItems(dbScheme, model.items, added);
            // A single commit covers the scheme and all its items; an SQL or SB exception from any
            // step rolls all of them back.
            db.commit();
            // Rebuilds the combo so that it lists and selects the new scheme, which also runs the
            // combo handler; the choices it computes are then overwritten with the added items.
            fillCombo(dbScheme);
            // Relies on added matching model.items row for row, since addItems appends one entry
            // per item.
            for (int row = 0; row < model.items.size(); row++) {
                model.choices.set(row, added.get(row));
            }
            model.fireTableDataChanged();
            // Refused items are reported after the commit; the scheme and the other items are
            // kept.
            showErrors(errors);
        } catch (SQLException sql) {
            db.doRollback();
            FrameRensaza.showStackError("SQL Error adding scheme", sql, db);
        } catch (SBException sbe) {
            db.doRollback();
            SB.showStackError("Error adding scheme", sbe);
        } finally {
            setCursor(Cursor.getDefaultCursor());
        }
    }

    /** Adds the unmatched units and surfaces to the chosen database scheme and chooses them. */
    private void jButtonAddAllActionPerformed(ActionEvent evt) {
        IGDScheme dbScheme = getDbScheme();
        if (dbScheme == null) {
            JOptionPane.showMessageDialog(this, "Choose a database scheme first, or add the scheme as new",
                    getTitle(), JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        // rows[i] is the table row of items[i], so that added[i] from addItems can be put back in
        // its row.
        List<Integer> rows = new ArrayList<Integer>();
        List<Object> items = new ArrayList<Object>();
        for (int row = 0; row < model.items.size(); row++) {
            if (model.choices.get(row) == null) {
                rows.add(row);
                items.add(model.items.get(row));
            }
        }
        if (items.isEmpty()) {
            JOptionPane.showMessageDialog(this, "There are no unmatched units or surfaces", getTitle(), JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        try {
            List<Object> added = new ArrayList<Object>();
            String errors = addItems(dbScheme, items, added);
            // Commits the added items before the table is rebuilt from the database scheme.
            db.commit();
            // Snapshot of the choices, because the combo handler recomputes them from stored links
            // and names and would drop choices made by hand.
            List<Object> kept = new ArrayList<Object>(model.choices);
            jComboBoxSchemeActionPerformed(null); // offer the new units and surfaces
            model.choices.clear();
            model.choices.addAll(kept);
            // Only the rows added successfully get a new choice. Example: with rows 1 and 3
            // unmatched, rows = [1, 3]; if added = [u, null], row 1 takes u and row 3 stays
            // unmatched.
            for (int i = 0; i < rows.size(); i++) {
                if (added.get(i) != null) {
                    model.choices.set(rows.get(i), added.get(i));
                }
            }
            model.fireTableDataChanged();
            showErrors(errors);
        } catch (SQLException sql) {
            db.doRollback();
            FrameRensaza.showStackError("SQL Error adding units", sql, db);
        } catch (SBException sbe) {
            db.doRollback();
            SB.showStackError("Error adding units", sbe);
        } finally {
            setCursor(Cursor.getDefaultCursor());
        }
    }

    /**
     * Adds copies of the workspace units and surfaces to a database scheme. The new unit or
     * surface of each item is appended to added (null where it could not be added).
     * @return the reasons items could not be added, one a line
     */
    private String addItems(IGDScheme dbScheme, List<Object> items, List<Object> added) throws SQLException, SBException {
        // Collects one line per refused item; an empty string means that every item was added.
        String errors = "";
        for (Object item : items) {
            // Only InvalidFieldException is handled per item; an SQLException or SBException stops
            // the loop and reaches the caller, which rolls back.
            try {
                if (item instanceof IGDUnit) {
                    // The value returned by addUnit or addSurface is what is recorded as the row's
                    // new database item.
                    added.add(dbScheme.addUnit(IGDUnit.Builder.copyOf((IGDUnit) item, db)));
                } else {
                    added.add(dbScheme.addSurface(Surface.Builder.copyOf(db, (Surface) item)));
                }
            } catch (InvalidFieldException ife) {
                // The null keeps added aligned with items, so callers can index it by position.
                added.add(null);
                errors += ife.getMessage() + "\n";
            }
        }
        return errors;
    }

    private void showErrors(String errors) {
        // Nothing is shown when every item was added.
        if (!errors.isEmpty()) {
            JOptionPane.showMessageDialog(this, "Not added:\n" + errors, getTitle(), JOptionPane.WARNING_MESSAGE);
        }
    }

    /**
     * Matches the scheme, its units and surfaces as chosen. Unmatched units and surfaces are
     * confirmed first.
     */
    private void jButtonOKActionPerformed(ActionEvent evt) {
        // Ends any open edit first, so that the combo's last pick reaches setValueAt and is
        // counted.
        if (jTableItems.isEditing()) {
            jTableItems.getCellEditor().stopCellEditing();
        }
        IGDScheme dbScheme = getDbScheme();
        // A database scheme is required; without one the dialog stays open and nothing is linked.
        if (dbScheme == null) {
            JOptionPane.showMessageDialog(this, "Choose a database scheme, or add the scheme as a new one",
                    getTitle(), JOptionPane.WARNING_MESSAGE);
            return;
        }
        // Counts the rows with no choice. For example, 12 rows with 2 unmatched ask about 2
        // unit(s)/surface(s).
        int nUnmatched = 0;
        for (Object choice : model.choices) {
            if (choice == null) {
                nUnmatched++;
            }
        }
        if (nUnmatched > 0 && JOptionPane.showConfirmDialog(this, nUnmatched + " unit(s)/surface(s) not matched:\n"
                + "intervals and picks using them will be stored without them. Continue?", getTitle(),
                JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
            return;
        }
        // Links are applied only after confirmation. Every row is written, so a null choice clears
        // an earlier link.
        scheme.setLink(dbScheme);
        for (int row = 0; row < model.items.size(); row++) {
            Object item = model.items.get(row);
            // The casts hold because each row's choice is of the row's own kind.
            if (item instanceof IGDUnit) {
                ((IGDUnit) item).setLink((IGDUnit) model.choices.get(row));
            } else {
                ((Surface) item).setLink((Surface) model.choices.get(row));
            }
        }
        setOK();
    }

    // Variables declaration - do not modify
    private javax.swing.JButton jButtonAddAll;
    private javax.swing.JButton jButtonAddScheme;
    private javax.swing.JButton jButtonCancel;
    private javax.swing.JButton jButtonMatchAll;
    private javax.swing.JButton jButtonOK;
    private javax.swing.JComboBox jComboBoxScheme;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JLabel jLabelScheme;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JTable jTableItems;
    // End of variables declaration
}
