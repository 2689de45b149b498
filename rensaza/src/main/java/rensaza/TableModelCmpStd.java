/*
 * Holds the composite standard being edited as plain fields and a list of event builders, one
 * table row per builder in list order. updateFields loads the header values; importTaxa then uses
 * the top and base CSU to place new events, and validateCSU checks the list against the same range
 * before the dialog stores it. importTaxa can add dictionary events to the database at once
 * through the SBdb it is given, while the standard itself stays in memory. setupTable must get a
 * table with the three columns of this model, since it addresses columns 0 to 2 directly.
 */
package rensaza;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

import model2.CompositeStandardEvent;
import model2.SBEvent;
import model2.SBdb;
import model2.Taxon;

import util.InvalidFieldException;
import util.SB;

/**
 * Working copy of a composite standard in DialogCmpStd: its header values and its events, as
 * builders, one row per event (CSU, type and event name). The table is read only; events are
 * edited through DialogCmpStdEvent. Nothing is stored until DialogCmpStd hands the values to the
 * standard.
 */
public class TableModelCmpStd extends AbstractTableModel {

    /** Column titles */
    private static final String[] COLUMNS = {"CSU", "Type", "Event"};
    /** Tool tips of the column titles */
    static final String[] tooltips = {"Composite standard units (the age when the standard has an age scale)",
        "Top (last occurrence), base (first occurrence) or single event", "Event dictionary name"};

    /** The events of the standard */
    final List<CompositeStandardEvent.Builder> cmpStd = new ArrayList<CompositeStandardEvent.Builder>();
    /** Name of the standard */
    String stdName = "";
    /** Youngest age of the standard (Ma); NaN when not entered */
    double minAge = Double.NaN;
    /** Oldest age of the standard (Ma); NaN when not entered */
    double maxAge = Double.NaN;
    /** CSU at the top of the standard; NaN when not entered */
    double topCSU = Double.NaN;
    /** CSU at the base of the standard; NaN when not entered */
    double baseCSU = Double.NaN;
    /** Whether the CSU values are ages */
    boolean isAgeScale = false;

    /**
     * Sets the header values.
     */
    void updateFields(String name, double minAge, double maxAge, double topCSU, double baseCSU, boolean isAgeScale) {
        // A null name becomes an empty string so stdName is never null.
        this.stdName = name != null ? name : "";
        this.minAge = minAge;
        this.maxAge = maxAge;
        this.topCSU = topCSU;
        this.baseCSU = baseCSU;
        this.isAgeScale = isAgeScale;
    }

    /**
     * Sets the look of the table showing this model (through its sorter).
     */
    void setupTable(JTable table) {
        SB.setTableHeaderBold(table);
        table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        DefaultTableCellRenderer right = new DefaultTableCellRenderer();
        right.setHorizontalAlignment(SwingConstants.RIGHT);
        // Right alignment lines up the CSU numbers at their decimal end.
        table.getColumnModel().getColumn(0).setCellRenderer(right);
        table.getColumnModel().getColumn(0).setPreferredWidth(70);
        table.getColumnModel().getColumn(1).setPreferredWidth(60);
        table.getColumnModel().getColumn(2).setPreferredWidth(300);
    }

    /**
     * Checks the events before the standard is stored: each has a dictionary event, an event and
     * type appear only once, and every CSU lies between the top and base CSU of the standard.
     */
    void validateCSU() throws InvalidFieldException {
        // Top and base may be entered in either order: top 10 and base 2 give the range 2 to 10.
        // When either is NaN, low and high are NaN and the range test passes every CSU.
        double low = Math.min(topCSU, baseCSU);
        double high = Math.max(topCSU, baseCSU);
        // The key joins event ID and type, so one event may appear once as a top and once as a
        // base, but not twice as the same type.
        HashSet<String> keys = new HashSet<String>();
        for (CompositeStandardEvent.Builder b : cmpStd) {
            if (b.getEvent() == null) {
                // The check stops at the first problem found, so only one message is reported per
                // call.
                throw new InvalidFieldException("An event of the standard has no dictionary event");
            }
            if (!keys.add(b.getEvent().getEvID() + "|" + b.getType())) {
                throw new InvalidFieldException("Event '" + b.getEvent().getName() + "' (" + typeName(b.getType())
                        + ") is in the standard more than once");
            }
            // The small margin accepts a CSU that lies on the top or base but differs by rounding.
            if (b.getCSU() < low - 1E-9 || b.getCSU() > high + 1E-9) {
                throw new InvalidFieldException("The CSU " + b.getCSU() + " of event '" + b.getEvent().getName()
                        + "' is outside the range of the standard (" + topCSU + " to " + baseCSU + ")");
            }
        }
    }

    /**
     * Adds a top and a base event for each taxon that does not have them in the standard yet, at
     * the top and base CSU of the standard. The taxon's event is its generate event, or else its
     * first top/base event in the dictionary; a taxon without one gets a new dictionary event
     * named after it, unless a top/base event of that name exists, which is then used.
     *
     * @return the number of events added
     */
    int importTaxa(LinkedList<Taxon> taxa, SBdb db) throws SQLException {
        int nAdded = 0;
        // Missing CSU limits fall back: top NaN gives 0, base NaN takes the top value. With top
        // NaN and base 50 the events go to 0 and 50; with both NaN both go to 0.
        double top = Double.isNaN(topCSU) ? 0.0 : topCSU;
        double base = Double.isNaN(baseCSU) ? top : baseCSU;
        for (Taxon taxon : taxa) {
            // Preference order: generate event, then the first top/base event of the taxon, then
            // an event found by the taxon name, and only then a new dictionary event.
            SBEvent event = db.getSBEventGenerate(taxon.getSpecID());
            if (event == null) {
                for (SBEvent e : db.getSBEvents(taxon.getSpecID())) {
                    // Single events are skipped because each taxon is given both a top and a base
                    // row.
                    if (!e.isSingle()) {
                        event = e;
                        break;
                    }
                }
            }
            if (event == null) {
                String name = taxon.toString(false, false);
                event = db.getSBEvent(name, false);
                if (event == null) {
                    // The new dictionary event is added through db at once; a SQLException later
                    // in the loop leaves the events added so far both in the dictionary and in
                    // cmpStd.
                    event = db.addSBEvent(new SBEvent.Builder().name(name).taxon(taxon).isSingle(false));
                }
            }
            // hasEvent keeps each event and type once, so importing the same taxa again adds
            // nothing, and two taxa resolving to one event get only one pair.
            if (!hasEvent(event, SBEvent.EventType.TOP)) {
                cmpStd.add(new CompositeStandardEvent.Builder().event(event).type(SBEvent.EventType.TOP).csu(top));
                nAdded++;
            }
            if (!hasEvent(event, SBEvent.EventType.BASE)) {
                cmpStd.add(new CompositeStandardEvent.Builder().event(event).type(SBEvent.EventType.BASE).csu(base));
                nAdded++;
            }
        }
        // Between 0 and twice the number of taxa.
        return nAdded;
    }

    private boolean hasEvent(SBEvent event, SBEvent.EventType type) {
        // Matches by event ID, not by object, and ignores builders that have no event yet.
        for (CompositeStandardEvent.Builder b : cmpStd) {
            if (b.getEvent() != null && b.getEvent().getEvID() == event.getEvID() && b.getType() == type) {
                return true;
            }
        }
        return false;
    }

    /** The name of an event type shown in the table */
    static String typeName(SBEvent.EventType type) {
        switch (type) {
            case TOP:
                return "Top";
            case BASE:
                return "Base";
            default:
                // Any type other than TOP or BASE is shown as a single event.
                return "Single";
        }
    }

    @Override
    public int getRowCount() {
        return cmpStd.size();
    }

    @Override
    public int getColumnCount() {
        return COLUMNS.length;
    }

    @Override
    public String getColumnName(int col) {
        return COLUMNS[col];
    }

    @Override
    public Class<?> getColumnClass(int col) {
        // Double for the CSU column lets the sorter order it numerically.
        return col == 0 ? Double.class : String.class;
    }

    @Override
    public Object getValueAt(int row, int col) {
        // row is a model index; callers using a sorted view must convert it first.
        CompositeStandardEvent.Builder b = cmpStd.get(row);
        switch (col) {
            case 0:
                return b.getCSU();
            case 1:
                return typeName(b.getType());
            default:
                // A builder without an event shows a blank name instead of failing.
                return b.getEvent() != null ? b.getEvent().getName() : "";
        }
    }
}
