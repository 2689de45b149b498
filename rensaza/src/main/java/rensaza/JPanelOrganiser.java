package rensaza;

import java.awt.Frame;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumnModel;

import model2.IGDInterval;
import model2.InterpHdr;
import model2.SBdb;
import model2.Well;
import model2.WsWell;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

import util.DTMonitor;
import util.SB;
import util.SBException;
import util.SbugsStatus;
import util.SbugsStatusRenderer;
import util.StringStatus;
import util.TableSorter;

/**
 * A tab of the organiser: the wells of the workspace, one row each, with the depth range and
 * merge status (colour) of every data type the organiser handles. The tab without a version
 * (hdr null) shows the well data; a version tab shows the interpreted data of its version. A
 * double click on the analyses, interpreted intervals, sequence picks or interpreted lithology
 * of a well opens the dialog that matches them with the linked database well.
 */
public class JPanelOrganiser extends JPanel implements Observer {

    /** Number of columns before the data type columns */
    private static final int FIXED_COLUMNS = 3;

    private final FrameOrganiser parent;
    private final SBdb ws;
    private final SBdb db;
    /** The workspace version of this tab, null for the tab of the well (non-version) data */
    InterpHdr hdr;
    /** The organiser's data types (shared list, changed by the organiser) */
    private final List<Integer> dataTypes;
    /** Display units: 'M', 'F' or 'D' (as drilled) */
    private char units;
    /** True while a refresh asked for by an observed object waits to run */
    private boolean refreshPending = false;

    final TableModelOrganiser model = new TableModelOrganiser();
    private final TableSorter sorter = new TableSorter(model);

    private JLabel jLabelLegend;
    private JScrollPane jScrollPane1;
    private JTable jTableOrg;

    /**
     * The rows of the tab: the workspace wells in the order of the workspace project, with the
     * status texts worked out by refreshView.
     */
    static class TableModelOrganiser extends AbstractTableModel {

        /** The workspace wells, in the order of the workspace project */
        List<WsWell> wsWells = new ArrayList<WsWell>();
        /** The data types shown, one column each after the fixed columns */
        List<Integer> types = new ArrayList<Integer>();
        private List<StringStatus[]> cells = new ArrayList<StringStatus[]>();

        public int getRowCount() {
            return cells.size();
        }

        public int getColumnCount() {
            return FIXED_COLUMNS + types.size();
        }

        @Override
        public String getColumnName(int column) {
            switch (column) {
                case 0:
                    return "Well/Outcrop";
                case 1:
                    return "Source";
                case 2:
                    return "Database well";
                default:
                    return SBdb.dTypeNames[types.get(column - FIXED_COLUMNS)];
            }
        }

        @Override
        public Class<?> getColumnClass(int column) {
            return StringStatus.class;
        }

        public Object getValueAt(int row, int column) {
            return cells.get(row)[column];
        }
    }

    /**
     * @param parent the organiser
     * @param ws the workspace
     * @param db the database
     * @param hdr the workspace version of the tab, or null for the well data
     * @param dataTypes the organiser's data types
     */
    public JPanelOrganiser(FrameOrganiser parent, SBdb ws, SBdb db, InterpHdr hdr, List<Integer> dataTypes) {
        this.parent = parent;
        this.ws = ws;
        this.db = db;
        this.hdr = hdr;
        this.dataTypes = dataTypes;
        this.units = parent != null ? parent.units : 'D';
        initComponents();
        init();
    }

    private void init() {
        setName();
        SB.setTableHeaderBold(jTableOrg);
        jTableOrg.setDefaultRenderer(StringStatus.class, new SbugsStatusRenderer());
        sorter.addMouseListenerToHeaderInTable(jTableOrg);
        jTableOrg.getTableHeader().setReorderingAllowed(false);
        jLabelLegend.setText("<html>Status: <font color=\"#008000\">stored</font>, "
                + "<font color=\"#CC6600\">partly stored</font>, <font color=\"#0000FF\">not stored</font>, "
                + "<font color=\"#FF0000\">conflict</font>, <font color=\"#808080\">unknown</font>."
                + " Double-click analyses, intervals, sequence picks or interpreted lithology to match them.</html>");
    }

    private void initComponents() {
        jScrollPane1 = new JScrollPane();
        jTableOrg = new JTable();
        jLabelLegend = new JLabel();

        jTableOrg.setModel(sorter);
        jTableOrg.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
        jTableOrg.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        jTableOrg.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent evt) {
                jTableOrgMouseClicked(evt);
            }
        });
        jScrollPane1.setViewportView(jTableOrg);

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(jScrollPane1, GroupLayout.DEFAULT_SIZE, 600, Short.MAX_VALUE)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(jLabelLegend, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .add(jScrollPane1, GroupLayout.DEFAULT_SIZE, 300, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jLabelLegend)
                .addPreferredGap(LayoutStyle.RELATED))
        );
    }

    /**
     * Names the tab after its version and the database version it is matched with.
     */
    public void setName() {
        if (hdr == null) {
            setName("Non-version data");
        } else if (hdr.getLink() == null) {
            setName(hdr.getDescription() + " (version not matched)");
        } else {
            setName(hdr.getDescription() + " -> " + hdr.getLink().getDescription());
        }
    }

    /**
     * @return the ID of the workspace version of this tab, 0 for the well data tab
     */
    public int getInterpID() {
        return hdr == null ? 0 : hdr.getInterpID();
    }

    public JTable getJtableOrg() {
        return jTableOrg;
    }

    public TableSorter getSorter() {
        return sorter;
    }

    /**
     * Sets the display units ('M', 'F' or 'D' for as drilled); the next refresh uses them.
     */
    public void setUnits(char units) {
        this.units = units;
    }

    /**
     * Rebuilds the table from the wells of the workspace and the organiser's data types, and
     * observes each linked database well and the workspace data of this tab's version.
     *
     * @param updateStatus true to work out the merge status of each well and data type again
     *        (comparing the workspace with the linked database well); false to show the
     *        statuses as they are
     */
    public void refreshView(boolean updateStatus) throws SQLException, SBException {
        List<Integer> types = new ArrayList<Integer>();
        for (int dType : dataTypes) {
            try {
                if (SBdb.isInterpDataType(dType) == (hdr != null) && !types.contains(dType)) {
                    types.add(dType);
                }
            } catch (SBException sbe) {
                System.out.println("Data type not shown: " + sbe.getMessage());
            }
        }
        Collections.sort(types);
        List<WsWell> wells = new ArrayList<WsWell>();
        List<StringStatus[]> cells = new ArrayList<StringStatus[]>();
        for (Iterator<Well> it = ws.getProject(0).getWellIterator(); it.hasNext();) {
            WsWell well = (WsWell) it.next();
            wells.add(well);
            if (well.getLink() != null) {
                well.getLink().addObserver(this);
            }
            if (hdr != null) {
                well.getAddInterp(hdr).addObserver(this);
            }
            if (updateStatus) {
                updateStatus(well, types);
            }
            cells.add(getRow(well, types));
        }
        boolean newColumns = !types.equals(model.types);
        model.types = types;
        model.wsWells = wells;
        model.cells = cells;
        if (newColumns) {
            model.fireTableStructureChanged();
            setColumnWidths();
        } else {
            model.fireTableDataChanged();
        }
    }

    /**
     * Works out the merge status of the well header and of the given data types of the well.
     * A type whose status cannot be worked out keeps an unknown status.
     */
    private void updateStatus(WsWell well, List<Integer> types) throws SQLException, SBException {
        well.updateHeaderStatus();
        if (hdr == null) {
            try {
                well.updateStatus(types);
                return;
            } catch (SBException sbe) {
                // a type without a status: work out the others one by one
                sbe.printStackTrace();
            }
        }
        boolean commentsDone = false;
        boolean zonesDone = false;
        for (int dType : types) {
            try {
                if (hdr == null) {
                    List<Integer> one = new ArrayList<Integer>();
                    one.add(dType);
                    well.updateStatus(one);
                    continue;
                }
                // one pass covers the comments of all disciplines, and another all the zones
                boolean isComment = dType == SBdb.DTMICROBS || dType == SBdb.DTNANNOBS
                        || dType == SBdb.DTPALYBS || dType == SBdb.DTMACROBS;
                boolean isZone = dType == SBdb.DTCHRONO || dType == SBdb.DTBIOZONE || dType == SBdb.DTLITHOSTRAT;
                if ((isComment && commentsDone) || (isZone && zonesDone)) {
                    continue;
                }
                commentsDone |= isComment;
                zonesDone |= isZone;
                well.updateInterpTypeStatus(well.getAddInterp(hdr), dType, getUnits(well));
            } catch (SBException sbe) {
                System.out.println("No status for " + SBdb.dTypeNames[dType] + " in well " + well + ": " + sbe.getMessage());
            }
        }
    }

    /**
     * The texts and statuses of a row: the well (in the colour of its header status), its source
     * file, the linked database well, then the depth range of each data type (with the range in
     * the linked well) in the colour of its merge status.
     */
    private StringStatus[] getRow(WsWell well, List<Integer> types) throws SQLException {
        StringStatus[] row = new StringStatus[FIXED_COLUMNS + types.size()];
        row[0] = new StringStatus(well.getWellName(), well.getStatus());
        row[1] = new StringStatus(well.fileName, SbugsStatus.UNKNOWN);
        if (well.getLink() != null) {
            row[2] = new StringStatus(well.getLink().getWellName(), SbugsStatus.STORED);
        } else {
            row[2] = new StringStatus("(not matched)", SbugsStatus.NOTSTORED);
        }
        for (int i = 0; i < types.size(); i++) {
            int dType = types.get(i);
            try {
                DTMonitor monitor = well.getDataMonitor(dType, units, getInterpID());
                String text = monitor.getStatusString();
                if (monitor.getLink() != null && monitor.getLink().isHasData()) {
                    text += "  (database: " + monitor.getLink().getStatusString() + ")";
                }
                row[FIXED_COLUMNS + i] = new StringStatus(text, monitor.getStatus());
            } catch (SBException sbe) {
                row[FIXED_COLUMNS + i] = new StringStatus("(not available)", SbugsStatus.UNKNOWN);
            }
        }
        return row;
    }

    private void setColumnWidths() {
        TableColumnModel columnModel = jTableOrg.getColumnModel();
        for (int i = 0; i < columnModel.getColumnCount(); i++) {
            columnModel.getColumn(i).setPreferredWidth(i < FIXED_COLUMNS ? 150 : 180);
        }
    }

    /** The units of the display for the well: its own units when shown as drilled. */
    private char getUnits(Well well) {
        return units == 'D' ? well.getWellUnits() : units;
    }

    /**
     * A double click on a data cell opens the match dialog of that data type of the well.
     */
    private void jTableOrgMouseClicked(MouseEvent evt) {
        if (evt.getClickCount() != 2) {
            return;
        }
        int viewRow = jTableOrg.rowAtPoint(evt.getPoint());
        int viewColumn = jTableOrg.columnAtPoint(evt.getPoint());
        if (viewRow < 0 || viewColumn < 0) {
            return;
        }
        int column = jTableOrg.convertColumnIndexToModel(viewColumn);
        if (column < FIXED_COLUMNS) {
            return;
        }
        WsWell well = model.wsWells.get(sorter.getIndexOf(viewRow));
        int dType = model.types.get(column - FIXED_COLUMNS);
        Frame frame = parent != null ? parent : (Frame) SwingUtilities.getWindowAncestor(this);
        try {
            switch (dType) {
                case SBdb.DTMICRO:
                case SBdb.DTNANNO:
                case SBdb.DTPALY:
                case SBdb.DTMACRO:
                    DialogMatchAnalyses dialogAnalyses = new DialogMatchAnalyses(frame, true, ws, db, well,
                            getUnits(well), SBdb.dt2discID(dType));
                    dialogAnalyses.setLocationRelativeTo(frame);
                    dialogAnalyses.setVisible(true);
                    break;
                case SBdb.DTCHRONO:
                case SBdb.DTBIOZONE:
                case SBdb.DTLITHOSTRAT:
                case SBdb.DTSEQUENCE:
                    DialogMatchIGDIntervals dialogIntervals = new DialogMatchIGDIntervals(frame, true, ws, db, well,
                            getUnits(well), hdr, IGDInterval.dType2IGDtype(dType));
                    dialogIntervals.setLocationRelativeTo(frame);
                    dialogIntervals.setVisible(true);
                    break;
                case SBdb.DTSQPICK:
                    DialogMatchSqpick dialogPicks = new DialogMatchSqpick(frame, true, ws, db, well, getUnits(well), hdr);
                    dialogPicks.setLocationRelativeTo(frame);
                    dialogPicks.setVisible(true);
                    break;
                case SBdb.DTLITHOLOGY:
                    DialogMatchIntLith dialogLith = new DialogMatchIntLith(frame, true, well, getUnits(well), ws, db);
                    dialogLith.setLocationRelativeTo(frame);
                    dialogLith.setVisible(true);
                    break;
                default:
                    return;
            }
            refreshView(true);
        } catch (SQLException sql) {
            FrameRensaza.showStackError("SQL Error", sql, db);
        } catch (Exception e) {
            SB.showStackError("Error matching " + SBdb.dTypeNames[dType] + " of " + well, e);
        }
    }

    /**
     * A linked database well or the workspace version data has changed: the table is shown
     * again (once for a burst of changes). While the organiser saves, its own refresh follows
     * the save.
     */
    public void update(Observable o, Object arg) {
        if (refreshPending || (parent != null && parent.isSavingData)) {
            return;
        }
        refreshPending = true;
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                refreshPending = false;
                try {
                    refreshView(false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
