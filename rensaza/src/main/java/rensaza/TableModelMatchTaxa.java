/*
 * Builds and serves the taxa of DialogMatchTaxa. init counts occurrences into one
 * insertion-ordered map per list, sorts each map's taxa, and copies them with their counts into
 * the parallel lists taxa and nOcc, so the taxon at index i of a list has its count at index i of
 * the matching nOcc list. getListIndex chooses the shown list from discID and folds everything to
 * list 0 without well data. Changing discID changes getRowCount and every cell at once, so the
 * table must be told of the change. Only the occurrence type cell is edited, and the edit writes
 * straight into the workspace Taxon.
 */
package rensaza;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumnModel;

import model2.SBEvent;
import model2.SBdb;
import model2.Sample;
import model2.Smpdtl;
import model2.Taxon;
import model2.TaxonOcc;
import model2.Well;

import util.ArrowCellRenderer;
import util.SB;
import util.SBException;

/**
 * The workspace taxa to match to database taxa, for DialogMatchTaxa. With well data there are
 * five lists: the taxa occurring in the workspace analyses of each discipline (in the order of
 * SBdb.discArr) and the taxa of the workspace events; otherwise one list of all the workspace
 * taxa. The table shows the list of the current discipline, one taxon a row, with its name as
 * given by the data source, its workspace images and number of occurrences, and the database
 * taxon it is linked to with its code, the occurrence type to give its occurrences (editable) and
 * the number of database image sets.
 */
public class TableModelMatchTaxa extends AbstractTableModel {

    /**
     * Ten columns: five for the workspace taxon, the arrow at ARROW, then four for its database
     * link. colWidths matches the titles one to one.
     */
    static final String[] colTitles = {"Donor name", "Cat.", "Workspace taxon", "Images", "Occs", "",
        "Database taxon", "Code", "Occurrence type", "Images"};
    static final int[] colWidths = {160, 40, 200, 50, 45, 20, 220, 60, 90, 50};
    /** The arrow column, set for a linked taxon */
    private static final int ARROW = 5;
    /** The occurrence type column, edited with the dialog's combo box */
    private static final int OCC_TYPE = 8;
    /** Index of the event taxa among the lists */
    private static final int EVENTS = 4;

    /** The taxa of each list */
    @SuppressWarnings("unchecked")
    final List<Taxon>[] taxa = new List[5];
    /** The number of occurrences (events for the event list) of each taxon, in list order */
    @SuppressWarnings("unchecked")
    final List<Integer>[] nOcc = new List[5];
    /** Discipline whose list is shown: M, N, P, A, or E for the event taxa */
    char discID = 'M';
    /** Five lists of taxa used by the workspace wells, instead of one list of all taxa */
    boolean wellData = false;

    public TableModelMatchTaxa() {
        // Every list starts empty, so getList never returns null even before init.
        for (int i = 0; i < taxa.length; i++) {
            taxa[i] = new LinkedList<Taxon>();
            nOcc[i] = new LinkedList<Integer>();
        }
    }

    /**
     * Fills the lists from the workspace, each in alphabetical order.
     * @param wellData true to list the taxa of the analyses of the first project's wells by
     * discipline and the taxa of the events; false for one list of all the workspace taxa
     */
    void init(SBdb ws, boolean wellData) throws SQLException, SBException {
        // Set first because getListIndex reads it, and it must agree with how the lists are filled
        // below.
        this.wellData = wellData;
        // One map per list, keyed by Taxon, so a taxon appears once in a list however many
        // occurrences it has.
        List<Map<Taxon, Integer>> counts = new ArrayList<Map<Taxon, Integer>>();
        for (int i = 0; i < taxa.length; i++) {
            counts.add(new LinkedHashMap<Taxon, Integer>());
        }
        if (wellData) {
            // Only the wells of project 0 are read.
            Iterator<Well> it = ws.getProject(0).getWellIterator();
            while (it.hasNext()) {
                for (Sample sample : it.next().getSamples()) {
                    for (Smpdtl dtl : sample.getAnalyses()) {
                        // The analysis' discipline chooses the map, through SBdb.did2i.
                        Map<Taxon, Integer> count = counts.get(SBdb.did2i(dtl.getDiscID()));
                        for (TaxonOcc occ : dtl.getOccurUnsorted()) {
                            // Occurrences without a taxon are skipped.
                            if (occ.getTaxon() != null) {
                                count(count, occ.getTaxon());
                            }
                        }
                    }
                }
            }
            // Each workspace event with a taxon adds one to that taxon's count in the events list,
            // index 4.
            for (SBEvent event : ws.getSBEvents(false)) {
                if (event.getTaxon() != null) {
                    count(counts.get(EVENTS), event.getTaxon());
                }
            }
        } else {
            // Without well data every workspace taxon goes into list 0 with a count of 0. Column 4
            // checks wellData, so these counts are never shown.
            for (Taxon taxon : ws.getTaxa()) {
                counts.get(0).put(taxon, 0);
            }
        }
        // Each list is rebuilt from its map: the taxa are sorted by their natural order, then
        // copied with their counts so taxa and nOcc stay aligned by index. Without well data,
        // lists 1 to 4 end up empty.
        for (int i = 0; i < taxa.length; i++) {
            List<Taxon> list = new ArrayList<Taxon>(counts.get(i).keySet());
            Collections.sort(list);
            // The lists are cleared in place, so a reference handed out earlier by getList shows
            // the new contents.
            taxa[i].clear();
            nOcc[i].clear();
            for (Taxon taxon : list) {
                taxa[i].add(taxon);
                nOcc[i].add(counts.get(i).get(taxon));
            }
        }
        fireTableDataChanged();
    }

    /**
     * Adds one to a taxon's count, starting at 1 for a taxon not seen yet.
     */
    private static void count(Map<Taxon, Integer> count, Taxon taxon) {
        Integer n = count.get(taxon);
        count.put(taxon, n == null ? 1 : n + 1);
    }

    /**
     * Sets up a table showing this model: bold titles, widths, the arrow, several rows may be
     * selected.
     */
    void setupTable(JTable table) {
        SB.setTableHeaderBold(table);
        TableColumnModel columnModel = table.getColumnModel();
        // Stops at whichever is shorter, the table's columns or colWidths.
        for (int i = 0; i < columnModel.getColumnCount() && i < colWidths.length; i++) {
            columnModel.getColumn(i).setPreferredWidth(colWidths[i]);
        }
        // The arrow column cannot grow beyond its 20 pixels, and ArrowCellRenderer draws the
        // Boolean cells of that column.
        columnModel.getColumn(ARROW).setMaxWidth(colWidths[ARROW]);
        table.setDefaultRenderer(Boolean.class, new ArrowCellRenderer());
        table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        table.getTableHeader().setReorderingAllowed(false);
    }

    /**
     * @param discID M, N, P, A, or E for the event taxa
     * @return index of the list of the discipline: 0 to 3 as in SBdb.discArr, 4 for the events;
     * always 0 without well data
     */
    int getListIndex(char discID) {
        if (!wellData) {
            return 0;
        }
        // 'E' selects the events list; other discipline letters are mapped by SBdb.did2i.
        return discID == 'E' ? EVENTS : SBdb.did2i(discID);
    }

    /**
     * @return the list of the current discipline (the list itself)
     */
    List<Taxon> getList() {
        return taxa[getListIndex(discID)];
    }

    /**
     * @return the number of taxa of the current list that are linked to a database taxon
     */
    int getNMatched() {
        int n = 0;
        for (Taxon taxon : getList()) {
            if (taxon.getLink() != null) {
                n++;
            }
        }
        return n;
    }

    @Override
    public int getRowCount() {
        return getList().size();
    }

    @Override
    public int getColumnCount() {
        return colTitles.length;
    }

    @Override
    public String getColumnName(int column) {
        return colTitles[column];
    }

    @Override
    public Class<?> getColumnClass(int column) {
        // The occurrence and image counts are Integer, so JTable's number renderer aligns them
        // right.
        switch (column) {
            case 4:
            case 9:
                return Integer.class;
            case ARROW:
                return Boolean.class;
            default:
                return String.class;
        }
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        return column == OCC_TYPE;
    }

    /**
     * Column 3 is null for a taxon without workspace images, column 6 null for a taxon not
     * linked.
     */
    @Override
    public Object getValueAt(int row, int column) {
        List<Taxon> list = getList();
        // A row outside the current list gives null instead of throwing.
        if (row < 0 || row >= list.size()) {
            return null;
        }
        Taxon taxon = list.get(row);
        Taxon link = taxon.getLink();
        switch (column) {
            case 0:
                return taxon.getDonorString();
            case 1:
                return taxon.getCatMnem();
            case 2:
                return taxon.toString(false, false);
            case 3:
                return taxon.getNwsImages();
            case 4:
                List<Integer> counts = nOcc[getListIndex(discID)];
                // Counts are shown only with well data; without it every count is 0 and the cell
                // stays empty.
                return wellData && row < counts.size() ? counts.get(row) : null;
            case ARROW:
                return link != null;
            case 6:
                return link != null ? link.toString(false, true) : null;
            case 7:
                return link != null ? link.getAlphaCode() : null;
            case OCC_TYPE:
                return taxon.getDonorOccType();
            default:
                if (link == null) {
                    return null;
                }
                // Column 9 reads the linked taxon's database image sets on every call. A count of
                // 0 shows as an empty cell, and a read error is printed and also shows as empty.
                try {
                    int n = link.getImageSetCount(false);
                    return n > 0 ? n : null;
                } catch (SQLException sql) {
                    sql.printStackTrace();
                    return null;
                }
        }
    }

    /**
     * Sets the occurrence type of the taxon of a row.
     */
    @Override
    public void setValueAt(Object value, int row, int column) {
        // Only the occurrence type is written, on the workspace taxon at that row of the shown
        // list. A null value is ignored.
        if (column == OCC_TYPE && value != null) {
            getList().get(row).setDonorOccType(value.toString());
            fireTableCellUpdated(row, column);
        }
    }
}
