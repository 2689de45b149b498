/*
 * Lists workspace events from data, each row showing the event on the left and, when it has one,
 * the database event it links to on the right. getValueAt fills the workspace columns for every
 * row and returns null for all database columns when there is no link. setUpTable attaches the
 * status and arrow renderers by column class, so it relies on getColumnClass returning
 * StringStatus and Boolean for those columns.
 */
package rensaza;

import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumnModel;

import model2.SBEvent;

import util.ArrowCellRenderer;
import util.SB;
import util.SbugsStatusRenderer;
import util.StringStatus;

/**
 * The events of a workspace (left), each beside the database event it is linked to (right), for
 * DialogMatchEvents. The workspace event is drawn in the colour of its state (stored once it is
 * linked); the middle column holds an arrow for a linked event.
 */
public class TableModelMatchEvents extends AbstractTableModel {

    /**
     * Columns 0 to 2 describe the workspace event, 3 is the arrow, 4 to 7 describe the linked
     * database event.
     */
    static final String[] colTitles = {"Workspace event", "Type", "Description", "", "ID", "Database event", "Type", "Occs"};
    static final int[] colWidths = {200, 50, 120, 20, 50, 200, 50, 45};
    /** The arrow column */
    private static final int ARROW = 3;

    /** The workspace events shown, one a row */
    List<SBEvent> data = new LinkedList<SBEvent>();

    /**
     * Sets up a table showing this model: bold titles, widths, the status colours and the arrow.
     */
    void setUpTable(JTable table) {
        SB.setTableHeaderBold(table);
        TableColumnModel columnModel = table.getColumnModel();
        // Bounded by both counts so a table with fewer or more columns than colWidths does not
        // throw.
        for (int i = 0; i < columnModel.getColumnCount() && i < colWidths.length; i++) {
            columnModel.getColumn(i).setPreferredWidth(colWidths[i]);
        }
        // The arrow column cannot be widened past its preferred width.
        columnModel.getColumn(ARROW).setMaxWidth(colWidths[ARROW]);
        table.setDefaultRenderer(StringStatus.class, new SbugsStatusRenderer());
        table.setDefaultRenderer(Boolean.class, new ArrowCellRenderer());
        // Columns stay in model order, keeping the workspace and database sides apart.
        table.getTableHeader().setReorderingAllowed(false);
    }

    @Override
    public int getRowCount() {
        return data.size();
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
        // ID and occurrence count are Integer so they sort numerically.
        switch (column) {
            case 0:
                return StringStatus.class;
            case ARROW:
                return Boolean.class;
            case 4:
            case 7:
                return Integer.class;
            default:
                return String.class;
        }
    }

    @Override
    public Object getValueAt(int row, int column) {
        SBEvent event = data.get(row);
        SBEvent link = event.getLink();
        switch (column) {
            case 0:
                // Only the workspace name carries a status colour; the other cells are plain.
                return new StringStatus(event.getName(), event.getStatus());
            case 1:
                return typeString(event);
            case 2:
                return event.getEvDesc();
            case ARROW:
                // The arrow is shown for every linked event.
                return link != null;
            default:
                break;
        }
        // Unlinked events leave the whole database side blank.
        if (link == null) {
            return null;
        }
        switch (column) {
            case 4:
                return link.getEvID();
            case 5:
                return link.getName();
            case 6:
                return typeString(link);
            default:
                try {
                    // the count is cached by the event once read
                    return link.getNoccs(false);
                } catch (SQLException sql) {
                    sql.printStackTrace();
                    // A failed count shows as an empty cell.
                    return null;
                }
        }
    }

    private static String typeString(SBEvent event) {
        // Any event that is not single is shown as paired.
        return event.isSingle() ? "Single" : "Paired";
    }
}
