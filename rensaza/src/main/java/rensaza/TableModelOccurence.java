/*
 * Serves the Occurrences tab of one analysis, smpdtl. Rows first index smpdtl's stored occurrences
 * and then the unsaved builders, and getOcc is the single place that maps a row to either kind.
 * The panel sets smpdtl, well and unsaved, then calls setupTable once; setupTable stores sbdb and
 * cMF and puts the table in logging or editing mode. isCellEditable, setValueAt and the row
 * colours all depend on that state. A typed count becomes an increment of the stored count, which
 * is committed to sbdb and posted as an UndoableEdit; the analysis' observers are then notified.
 * Thumbnails are cached weakly per image set.
 */
package rensaza;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Toolkit;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.DefaultCellEditor;
import javax.swing.ImageIcon;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.undo.UndoableEdit;
import javax.swing.undo.UndoableEditSupport;

import model2.ImageSet;
import model2.SBdb;
import model2.Smpdtl;
import model2.TaxonOcc;
import model2.Well;

import util.SB;
import util.SBException;
import util.TableSorter;

/**
 * The occurrences of the analysis on the Occurrences tab: first its stored occurrences (in the
 * analysis' own order), then the unsaved ones added from a picklist or copied from another
 * analysis, which are stored by their first count. Model columns 8 to 11 are the coarse, medium
 * and fine counts and their aggregate (each count divided by the part of its fraction examined).
 * <p>
 * Outside logging mode the counts of a stored occurrence may be typed into their cells; each
 * change is stored at once and posted to undoSupport.
 */
public class TableModelOccurence extends TableModelSB {

    static final String[] columnTitles = {"Cat.", "Taxon", "Rw", "?", "Spec. type", "Cv", "Mkr", "Abund.",
        "Coarse", "Medium", "Fine", "Aggregate", "Preservation", "Colour", "Comments", "Image"};
    private static final String[] COLUMN_TIPS = {"Category", "Taxon", "Reworked", "Questionable identification",
        "Specimen type", "Caved", "Marker", "Subjective abundance", "Coarse fraction count", "Medium fraction count",
        "Fine fraction count", "Counts divided by the part of each fraction examined", "Preservation", "Colour",
        "Comments", "First image of the occurrence"};
    private static final int[] DEFAULT_WIDTHS = {40, 220, 25, 25, 60, 25, 30, 45, 45, 45, 45, 60, 80, 60, 150, 50};
    /** Height of the image thumbnails, pixels */
    private static final int THUMB_HEIGHT = 32;

    /** The analysis shown, or null */
    Smpdtl smpdtl = null;
    /** The well of the analysis */
    Well well = null;
    /** Occurrences added to the table but not stored yet; null or empty when there are none */
    List<TaxonOcc.Builder> unsaved = null;
    /** Posts the edits made in the table's cells */
    final UndoableEditSupport undoSupport = new UndoableEditSupport();

    /**
     * Set by setupTable; until then no cell is editable.
     */
    private SBdb sbdb = null;
    /** Logging mode: clicks count, cells are not edited */
    private boolean logging = true;
    /** Counts recorded by size fraction */
    private boolean cMF = false;
    /** Row height of the table without images */
    private int plainRowHeight = 16;
    /** Thumbnails of image sets already read */
    private final Map<ImageSet, ImageIcon> thumbnails = new WeakHashMap<ImageSet, ImageIcon>();

    /**
     * Adds an occurrence to the table, unsaved.
     */
    void addUnsaved(TaxonOcc.Builder builder) {
        // The list is created on first use, so null and empty both mean there are no unsaved rows.
        if (unsaved == null) {
            unsaved = new LinkedList<TaxonOcc.Builder>();
        }
        unsaved.add(builder);
    }

    /**
     * @return the occurrence of the row: a TaxonOcc when stored, a TaxonOcc.Builder when not, null
     * for no row
     */
    Object getOcc(int row) {
        if (smpdtl == null || row < 0) {
            return null;
        }
        // Rows index the list without sorting it again; getRowCount has already had the analysis
        // put it in order.
        List<TaxonOcc> occur = smpdtl.getOccurUnsorted();
        if (row < occur.size()) {
            return occur.get(row);
        }
        // Past the stored rows come the unsaved ones: with 5 stored, row 6 is unsaved.get(1). A
        // row beyond both ranges gives null.
        row -= occur.size();
        return unsaved != null && row < unsaved.size() ? unsaved.get(row) : null;
    }

    /**
     * @return true when the row holds a stored occurrence
     */
    boolean getSaved(int row) {
        // Uses the same stored count as getOcc, so a row is saved exactly when getOcc would return
        // a TaxonOcc.
        return smpdtl != null && row >= 0 && row < smpdtl.getOccurUnsorted().size();
    }

    /**
     * Sets up the table: stored column layout, several rows may be selected, column title tool
     * tips, counts edited by typing into the cell (a click counts or opens the occurrence), and the
     * mode of clicks.
     * @param cMF counts recorded by size fraction
     * @param logging logging mode: clicks count
     * @param sorter the sorter between this model and the table
     */
    void setupTable(JTable table, boolean cMF, boolean logging, TableSorter sorter, SBdb sbdb) {
        this.sbdb = sbdb;
        this.cMF = cMF;
        // The base set up installs the shared renderer and applies the column layout stored under
        // TBLOCCUR.
        super.setupTable(table, sbdb);
        table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        table.getTableHeader().addMouseMotionListener(sorter.createColumnHeaderToolTips(COLUMN_TIPS, table));
        JTextField field = new JTextField();
        field.setHorizontalAlignment(JTextField.RIGHT);
        DefaultCellEditor editor = new DefaultCellEditor(field);
        // Clicks never start editing, because the click count to start can never be reached;
        // single and double clicks are left to the panel. Typing into a selected cell still opens
        // the editor.
        editor.setClickCountToStart(Integer.MAX_VALUE);
        table.setDefaultEditor(Integer.class, editor);
        // The height before thumbnails are shown is kept so that setRowHeight can go back to it.
        plainRowHeight = table.getRowHeight();
        setLogging(logging, table);
    }

    /**
     * Logging mode: a click on a row counts the occurrence (the well panel handles the clicks),
     * cells are not edited. Otherwise a double-click opens the occurrence and counts may be typed.
     */
    void setLogging(boolean logging, JTable table) {
        this.logging = logging;
        // An open cell edit is ended here. Because logging is already set, setValueAt applies the
        // new mode's rules to that edit.
        if (table.isEditing()) {
            table.getCellEditor().stopCellEditing();
        }
        table.setCursor(Cursor.getPredefinedCursor(logging ? Cursor.HAND_CURSOR : Cursor.DEFAULT_CURSOR));
        table.setToolTipText(logging ? "Click to count: left button adds one, other buttons take one away"
                : "Double-click an occurrence to edit it, or type a count into its cell");
    }

    /**
     * Counts by size fraction: the coarse and fine counts may be edited as well as the medium.
     */
    void setSplits(JTable table, boolean cMF) {
        this.cMF = cMF;
        if (table.isEditing()) {
            table.getCellEditor().stopCellEditing();
        }
        // The header is repainted. Whether columns 8 and 10 are editable follows cMF on the next
        // isCellEditable call.
        table.getTableHeader().repaint();
    }

    /**
     * Rows are made high enough for the image thumbnails when an occurrence of the analysis has
     * images.
     */
    void setRowHeight(JTable table, TableSorter sorter) {
        boolean images = false;
        // Scans the rows in the sorter's order and stops at the first stored occurrence with an
        // image set. Unsaved rows are never checked, and a read error counts as no images for that
        // row.
        for (int row = 0; row < sorter.getRowCount() && !images; row++) {
            Object o = getOcc(sorter.getIndexOf(row));
            try {
                images = o instanceof TaxonOcc && ((TaxonOcc) o).hasImageSet();
            } catch (SQLException sql) {
                sql.printStackTrace();
            }
        }
        // Rows that show images are the thumbnail height plus 4 pixels, 36 in all.
        table.setRowHeight(images ? THUMB_HEIGHT + 4 : plainRowHeight);
    }

    @Override
    Color getRowForeground(int row) {
        // Unsaved rows, those past the stored occurrences, are drawn grey.
        return smpdtl != null && row >= smpdtl.getOccurUnsorted().size() ? Color.GRAY : null;
    }

    @Override
    String getPrefKey() {
        return "TBLOCCUR";
    }

    @Override
    int[] getDefaultColumnWidths() {
        // A copy is returned, so DEFAULT_WIDTHS stays unchanged whatever the caller does with it.
        return DEFAULT_WIDTHS.clone();
    }

    /**
     * The analysis' occurrences are put in their order here, before the table or its sorter reads
     * the rows.
     */
    @Override
    public int getRowCount() {
        if (smpdtl == null) {
            return 0;
        }
        // Stored plus unsaved rows, matching the two ranges that getOcc maps.
        return smpdtl.getOccur().size() + (unsaved != null ? unsaved.size() : 0);
    }

    @Override
    public int getColumnCount() {
        return columnTitles.length;
    }

    @Override
    public String getColumnName(int column) {
        return columnTitles[column];
    }

    @Override
    public Class<?> getColumnClass(int column) {
        switch (column) {
            case 2:
            case 3:
            case 5:
            case 6:
                return Boolean.class;
            case 8:
            case 9:
            case 10:
                return Integer.class;
            case 11:
                return Double.class;
            case 15:
                return ImageIcon.class;
            default:
                return String.class;
        }
    }

    @Override
    public Object getValueAt(int row, int column) {
        Object o = getOcc(row);
        if (o == null) {
            return null;
        }
        // An unsaved row is built again on every cell read, so it always shows the builder's
        // current values.
        TaxonOcc occ = o instanceof TaxonOcc ? (TaxonOcc) o : ((TaxonOcc.Builder) o).build();
        switch (column) {
            case 0:
                return occ.getTaxon().getCatMnem();
            case 1:
                return occ.getTaxon().toString(false, false);
            case 2:
                return occ.getReworked();
            case 3:
                return occ.getQuestionable();
            case 4:
                try {
                    // A specimen type of 0 or less shows empty. If its name cannot be read, the
                    // number is shown after '#'.
                    return occ.getSpecType() > 0 ? occ.getSpecTypeString() : "";
                } catch (SQLException sql) {
                    sql.printStackTrace();
                    return "#" + occ.getSpecType();
                }
            case 5:
                return occ.getCaved();
            case 6:
                return occ.isMarker();
            case 7:
                return occ.getSubAbund(true);
            case 8:
                return occ.getCoarse();
            case 9:
                return occ.getMedium();
            case 10:
                return occ.getFine();
            case 11:
                // The occurrence's total is computed from the analysis' coarse, medium and fine
                // values and rounded to 1 decimal.
                return SB.round(occ.getTotalCount(smpdtl.getCoarse(), smpdtl.getMedium(), smpdtl.getFine()), 1);
            case 12:
                return occ.getPreservation();
            case 13:
                return occ.getColour();
            case 14:
                return occ.getComment();
            case 15:
                return getThumbnail(occ);
            default:
                return null;
        }
    }

    /** @return the first image of the occurrence at thumbnail size, or null */
    private ImageIcon getThumbnail(TaxonOcc occ) {
        try {
            if (!occ.hasImageSet()) {
                return null;
            }
            ImageSet set = occ.getImageSet();
            // The WeakHashMap entry lasts only while that ImageSet object is held elsewhere, so a
            // later read may load the image again.
            ImageIcon icon = thumbnails.get(set);
            if (icon == null) {
                // Read only on a cache miss. Any failure here is printed and shows no thumbnail.
                icon = set.getImage(0).getImage(THUMB_HEIGHT * 2, THUMB_HEIGHT, false);
                thumbnails.put(set, icon);
            }
            return icon;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Counts of stored occurrences may be edited outside logging mode, the coarse and fine counts
     * only where size fractions are shown.
     */
    @Override
    public boolean isCellEditable(int row, int column) {
        // Nothing is editable in logging mode, on unsaved rows, before setupTable supplies sbdb,
        // or when sbdb.restrictedToDiscID is true for the analysis' discipline. getSaved is false
        // when smpdtl is null, so smpdtl is set past this check.
        if (logging || !getSaved(row) || sbdb == null || sbdb.restrictedToDiscID(smpdtl.getDiscID())) {
            return false;
        }
        // The medium count, column 9, is always editable once the checks above pass.
        if (column == 9) {
            return true;
        }
        // The coarse and fine counts also need cMF or an analysis that already has split count
        // data.
        return (column == 8 || column == 10) && (cMF || smpdtl.hasSplitCountData());
    }

    /**
     * Stores a count typed into a cell, as an undoable change of the count by the difference.
     */
    @Override
    public void setValueAt(Object value, int row, int column) {
        // The same check guards direct calls, so a value set in logging mode or on an unsaved row
        // is ignored.
        if (!isCellEditable(row, column) || value == null) {
            return;
        }
        TaxonOcc occ = (TaxonOcc) getOcc(row);
        int count;
        try {
            // Anything that is not a whole number, blank text included, beeps and leaves the count
            // unchanged.
            count = Integer.parseInt(value.toString().trim());
        } catch (NumberFormatException nfe) {
            Toolkit.getDefaultToolkit().beep();
            return;
        }
        // The old count of the edited column: column 8 is coarse, 10 is fine and 9 is medium.
        int old = column == 8 ? occ.getCoarse() : column == 10 ? occ.getFine() : occ.getMedium();
        // A negative or unchanged count does nothing, so no empty change is committed or posted.
        if (count < 0 || count == old) {
            return;
        }
        Smpdtl dtl = smpdtl;
        try {
            // The change is passed as a difference: typing 7 over a count of 4 passes 3, and
            // typing 2 over 4 passes -2. column - 7 passes 1, 2 or 3 for columns 8, 9 and 10.
            UndoableEdit edit = dtl.incrementOcc(well.getWellID(), dtl.getSample().getSampID(), occ,
                    column - 7, count - old, true);
            // Committed before posting, so undoSupport only receives an edit that is stored. On an
            // error the transaction is rolled back and nothing is posted.
            sbdb.commit();
            undoSupport.postEdit(edit);
        } catch (SQLException sql) {
            sbdb.doRollback();
            SB.showStackError("SQL Error", sql);
        } catch (SBException sbe) {
            sbdb.doRollback();
            SB.showStackError("Error", sbe);
        }
        // Observers are notified whether the change succeeded or failed.
        dtl.notifyObservers();
    }
}
