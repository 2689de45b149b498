/*
 * Builds and drives the two charts of a well: a data chart rebuilt from the current user's
 * preference rows, and a depth/age chart handled by its own panel. Tab changes, version changes
 * and the toolbar all go through getSelectedChart, so zoom, undo, redo, properties, print and save
 * act on whichever tab is in front. The data chart is built lazily by stateChanged. Each rebuild
 * moves its observers to the current version and well block. Every layout change passes through
 * wellChartChanged, which reloads data, resizes, repaints and stores the layout. Mouse handlers
 * let a sequence pick be dragged to another sample as an undoable edit, and let a double click on
 * the well path add the predicted station.
 */
package rensaza;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.LinkedList;

import javax.imageio.ImageIO;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.undo.UndoableEdit;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import model2.SBdb;
import model2.SQPick;
import model2.Well;
import model2.WellInterp;

import util.InvalidFieldException;
import util.SB;
import util.SBException;

/**
 * The Charts tab of a well: the well's data chart (a depth track and the panels stored for the
 * well: taxa, zones, sequence picks, well path) and its depth/age chart. The data chart's panels,
 * range and scale are stored for the user under the well's chart preference keys whenever they
 * change, and rebuilt from them when the tab is first shown or the version changes.
 */
public class JPanelCharts extends javax.swing.JPanel {

    /** Kind of chart (see WellBlock.getPrefKey) of the well's data chart */
    static final int WELL_CHART_ID = 1;
    /** Zoom step of the zoom buttons */
    private static final float ZOOM_STEP = 1.5f;
    /** Panel types offered by "Add panel", with their names */
    private static final int[] PANEL_TYPES = {SBdb.DTMICRO, SBdb.DTNANNO, SBdb.DTPALY, SBdb.DTMACRO,
        SBdb.DTCHRONO, SBdb.DTBIOZONE, SBdb.DTLITHOSTRAT, SBdb.DTSEQUENCE, WellBlock.TYPE_WELLVS};
    /**
     * Parallel to PANEL_TYPES: choosePanel maps the chosen name back to the type at the same
     * index, so both arrays must keep the same length and order.
     */
    private static final String[] PANEL_NAMES = {"Micro taxa", "Nanno taxa", "Paly taxa", "Macro taxa",
        "Chronostratigraphy", "Biozones", "Lithostratigraphy", "Sequence picks", "Well path (TVD / horizontal length)"};

    /** The samples window */
    final FrameSamples parent;
    /** The well panel this tab belongs to */
    final JPanelWell parentPanel;
    /** The well */
    final Well well;
    /**
     * Database used for the preference query, commits and error reports; the depth/age chart is
     * given the same one.
     */
    private final SBdb sbdb;
    /** The well's data chart */
    private final ChartJPanel wellChartJPanel = new ChartJPanel(null);
    /** The version the data chart was built for, observed by it */
    private WellInterp chartInterp = null;
    /** The well's depth/age chart */
    private final ChartJPanelDepthAge depthAgeChartJPanel;

    /**
     * The depth/age panel is final, so it is created here. The charts are put into their scroll
     * panes only after initComponents, because the scroll panes are created there.
     */
    public JPanelCharts(FrameSamples parent, JPanelWell parentPanel, SBdb sbdb, Well well) {
        this.parent = parent;
        this.parentPanel = parentPanel;
        this.sbdb = sbdb;
        this.well = well;
        depthAgeChartJPanel = new ChartJPanelDepthAge(this, sbdb);
        initComponents();
        jScrollPaneWellChart.setViewportView(wellChartJPanel);
        // Each scroll step moves 20 pixels on both charts.
        jScrollPaneWellChart.getVerticalScrollBar().setUnitIncrement(20);
        jScrollPaneDepthAge.setViewportView(depthAgeChartJPanel);
        jScrollPaneDepthAge.getVerticalScrollBar().setUnitIncrement(20);
        // Pointer movement updates the tooltip, the status text and the predicted well path
        // station.
        wellChartJPanel.addMouseMotionListener(new java.awt.event.MouseMotionAdapter() {
            @Override
            public void mouseMoved(MouseEvent evt) {
                wellChartMouseMoved(evt);
            }
        });
        // The popup trigger is checked on both press and release because platforms differ on which
        // of the two carries it. A press or release that opens the popup is kept out of pick
        // dragging.
        wellChartJPanel.addMouseListener(new java.awt.event.MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent evt) {
                wellChartPopup(evt);
                if (!evt.isPopupTrigger()) {
                    wellChartPressed(evt);
                }
            }

            @Override
            public void mouseReleased(MouseEvent evt) {
                wellChartPopup(evt);
                if (!evt.isPopupTrigger()) {
                    wellChartReleased(evt);
                }
            }
        });
        // Sets the undo and redo buttons from the chart in front before any tab change has fired.
        setUndoTooltips();
    }

    /** Sequence pick being moved with the mouse on the data chart; null if none */
    private SQPick dragPick = null;

    /** The version shown: the well panel's */
    WellInterp getInterp() {
        return parentPanel.getInterp();
    }

    /** Depth units of the well panel */
    char getUnits() {
        return parentPanel.units;
    }

    /** The window this tab is in, as owner of its dialogs */
    JFrame getParentFrame() {
        return parent.getParentFrame(this);
    }

    /**
     * Status line under the charts; tooltips and the missing-version warning are written to it.
     */
    JLabel getJLabelInfo() {
        return jLabelInfo;
    }

    void setJLabelInfoColour(Color colour) {
        jLabelInfo.setForeground(colour);
    }

    void setJLabelInfoText(String text) {
        jLabelInfo.setText(text);
    }

    /** Shows the size of the chart in front, in mm */
    void setChartSizeLabel() {
        // No chart yet (not built, or building failed) clears the label. The size is recalculated
        // before it is read so it matches the current panels and range. Example: a chart of 210.4
        // x 297.6 mm at zoom 1.5 reads "210 x 298 mm, zoom 150%".
        ChartJPanel panel = getSelectedChart();
        if (panel.chart == null) {
            jLabelChartSize.setText("");
            return;
        }
        panel.chart.calcChartSize();
        jLabelChartSize.setText(Math.round(panel.chart.getWidth()) + " x " + Math.round(panel.chart.getHeight())
                + " mm, zoom " + Math.round(panel.zoom * 100) + "%");
    }

    /** Undo and redo buttons show what they would undo or redo on the chart in front */
    void setUndoTooltips() {
        // Each chart has its own undo manager, so the buttons change with the tab. The tooltip is
        // the manager's presentation name, "Undo" or "Redo" followed by the edit's name.
        ChartJPanel panel = getSelectedChart();
        jButtonUndo.setEnabled(panel.undoManager.canUndo());
        jButtonUndo.setToolTipText(panel.undoManager.getUndoPresentationName());
        jButtonRedo.setEnabled(panel.undoManager.canRedo());
        jButtonRedo.setToolTipText(panel.undoManager.getRedoPresentationName());
    }

    /** The chart in front */
    private ChartJPanel getSelectedChart() {
        // Any selection other than the depth/age scroll pane counts as the data chart.
        return jTabbedPaneCharts.getSelectedComponent() == jScrollPaneDepthAge ? depthAgeChartJPanel : wellChartJPanel;
    }

    /** The tab has been shown (or is about to be detached): builds or refreshes the charts */
    void stateChanged() {
        // The wait cursor is restored in the finally block even if building throws an unchecked
        // exception.
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        try {
            // The data chart is built once here; after that, version changes rebuild it through
            // setChartVersion.
            if (wellChartJPanel.chart == null) {
                initWellChart();
            }
            // The depth/age chart is rebuilt every time its tab is in front, not only the first
            // time.
            if (jTabbedPaneCharts.getSelectedComponent() == jScrollPaneDepthAge) {
                depthAgeChartJPanel.initChart();
                depthAgeChartJPanel.setSize(depthAgeChartJPanel.zoom);
                depthAgeChartJPanel.revalidate();
            }
            // Without a version the charts are still built; the warning replaces the status text
            // in red.
            if (getInterp() == null) {
                setJLabelInfoColour(Color.RED);
                setJLabelInfoText("Warning: no version loaded");
            }
            setChartSizeLabel();
            setUndoTooltips();
            repaint();
        } finally {
            setCursor(Cursor.getDefaultCursor());
        }
    }

    /** The well panel's version has changed: both charts show the new version */
    void setChartVersion(WellInterp wellInterp) {
        // Only charts that already exist are rebuilt. A chart not yet built reads the panel's
        // version through getInterp when it is first shown.
        if (wellChartJPanel.chart != null) {
            initWellChart();
        }
        if (depthAgeChartJPanel.chart != null) {
            depthAgeChartJPanel.initChart();
            depthAgeChartJPanel.repaint();
        }
    }

    /**
     * Builds the data chart from the well's stored chart preferences, or a default chart (the
     * samples' depth range, a fitting scale) if none are stored; the depth track comes first.
     */
    private void initWellChart() {
        WellInterp interp = getInterp();
        try {
            // Stops the panel from observing the blocks of the chart about to be replaced.
            if (wellChartJPanel.chart != null) {
                for (ChartBlock block : wellChartJPanel.chart.blocks) {
                    block.deleteObserver(wellChartJPanel);
                }
            }
            // The new chart is built before any observer is moved, so an exception here leaves
            // chartInterp and the shown chart unchanged.
            Chart chart = buildWellChart(sbdb, well, interp, getUnits());
            WellBlock block = chart.getWellBlock();
            // Moves the panel's observation from the version it last showed to the current one;
            // chartInterp remembers which version to detach from on the next rebuild.
            if (chartInterp != null) {
                chartInterp.deleteObserver(wellChartJPanel);
            }
            chartInterp = interp;
            if (interp != null) {
                interp.addObserver(wellChartJPanel);
            }
            // The panel also observes the new chart's well block.
            block.addObserver(wellChartJPanel);
            // Data are loaded before the chart is handed to the panel, so the panel gets a chart
            // whose data are already set.
            chart.setData();
            wellChartJPanel.chart = chart;
            // Applies the panel's current zoom to the new chart's size; revalidate lets the scroll
            // pane take the new size.
            wellChartJPanel.setSize(wellChartJPanel.zoom);
            wellChartJPanel.revalidate();
            wellChartJPanel.repaint();
            setChartSizeLabel();
        } catch (SQLException sql) {
            FrameRensaza.showStackError("SQL Error building the well chart", sql, sbdb);
        } catch (SBException sbe) {
            SB.showStackError("Error building the well chart", sbe);
        } catch (IOException ioe) {
            SB.showStackError("I/O Error building the well chart", ioe);
        }
    }

    /**
     * The well's data chart from the current user's stored preferences, or a default chart (the
     * samples' depth range, a fitting scale) if none are stored; the depth track comes first
     */
    static Chart buildWellChart(SBdb sbdb, Well well, WellInterp interp, char units) throws SQLException, SBException, IOException {
        // Static: it needs only the database, well, version and units, so it can build the chart
        // without a tab.
        LinkedList<Chart.ChartPref> prefs = new LinkedList<Chart.ChartPref>();
        PreparedStatement stmt = sbdb.getDatabase().prepareStatement(sbdb.modQuery("SELECT pref_key, pref_value FROM "
                + sbdb.DBTableName("PREF_USER") + " WHERE user_id=? AND pref_key LIKE ?"));
        stmt.setInt(1, sbdb.getUser().getUsrID());
        // Loads every row of this user whose key starts with the well's data-chart key, through
        // LIKE with a trailing %.
        stmt.setString(2, WellBlock.getPrefKey(well.getWellID(), WELL_CHART_ID) + "%");
        ResultSet rs = stmt.executeQuery();
        while (rs.next()) {
            prefs.add(new Chart.ChartPref(rs.getString("pref_key"), rs.getString("pref_value")));
        }
        rs.close();
        stmt.close();
        // Rows are put into ChartPref's own ordering before the Chart is built from them.
        Collections.sort(prefs);
        Chart chart = null;
        if (!prefs.isEmpty()) {
            // The version's header is passed only when a version is loaded, otherwise null.
            chart = new Chart(prefs, sbdb, well.getWellID(), interp != null ? interp.getHeader() : null);
        }
        // Falls back to a default chart when no rows are stored, or when the stored rows give no
        // well block.
        if (chart == null || chart.getWellBlock() == null) {
            chart = new Chart();
            WellBlock block = new WellBlock(well, sbdb);
            block.interp = interp;
            double top = well.getTopSampleDepth(), base = well.getBaseSampleDepth();
            // Bounds and scale come from the top and base sample depths in the well's own units,
            // while display units come from the panel. The version is set on the block so its
            // panels can show it.
            block.setTopDepth((float) ChartJPanel.getDefaultDepthBound(true, top, base, well.getWellUnits()));
            block.setBaseDepth((float) ChartJPanel.getDefaultDepthBound(false, top, base, well.getWellUnits()));
            block.setScale((float) ChartJPanel.getDefaultScale(top, base, well.getWellUnits()));
            block.prop.units = units;
            chart.blocks.add(block);
        }
        WellBlock block = chart.getWellBlock();
        // The depth track is not read from the preferences. It is inserted at index 0 on every
        // build, stored or default, so it always comes first.
        block.addPanel(0, new PanelDepth(sbdb, block));
        return chart;
    }

    /** Stores the data chart's range, scale and panels for the user */
    private void storeWellChart() {
        try {
            // Writes under WELL_CHART_ID, then commits; on an SQL error the commit is skipped and
            // the error is shown.
            wellChartJPanel.chart.store(sbdb, WELL_CHART_ID);
            sbdb.commit();
        } catch (SQLException sql) {
            FrameRensaza.showStackError("SQL Error storing the well chart", sql, sbdb);
        }
    }

    /** Redraws the data chart after a change of its layout, and stores the layout */
    private void wellChartChanged() {
        // A failure to load data is reported, but the resize, repaint and store still run, so the
        // layout change is kept.
        try {
            wellChartJPanel.chart.setData();
        } catch (SQLException sql) {
            FrameRensaza.showStackError("SQL Error setting chart data", sql, sbdb);
        } catch (SBException sbe) {
            SB.showStackError("Error setting chart data", sbe);
        } catch (IOException ioe) {
            SB.showStackError("I/O Error setting chart data", ioe);
        }
        wellChartJPanel.setSize(wellChartJPanel.zoom);
        wellChartJPanel.revalidate();
        wellChartJPanel.repaint();
        setChartSizeLabel();
        storeWellChart();
    }

    /**
     * Does nothing before the chart exists.
     */
    private void wellChartMouseMoved(MouseEvent evt) {
        if (wellChartJPanel.chart == null) {
            return;
        }
        try {
            // over the well path the next deviation station is predicted at the pointer
            Point2D p = wellChartJPanel.getPoint(evt.getPoint());
            // The pointer is converted to chart coordinates before the panel under it is looked
            // up.
            ChartPanel panel = wellChartJPanel.chart.getSelectedPanel(p);
            if (panel instanceof PanelWellVS) {
                ((PanelWellVS) panel).setPredictPoint(toPanel((SBPanel) panel, p));
                wellChartJPanel.repaint();
            }
            // The tooltip text is also shown in the status line in black, which replaces the red
            // missing-version warning.
            String text = wellChartJPanel.getTooltip(evt);
            wellChartJPanel.setToolTipText(text);
            setJLabelInfoColour(Color.BLACK);
            setJLabelInfoText(text == null ? "" : text);
        } catch (RuntimeException re) {
            re.printStackTrace();
        }
    }

    /** A point of the chart in the mm of the panel's data area */
    private Point2D.Float toPanel(SBPanel panel, Point2D p) {
        // Subtracts the panel's data-area origin from the chart point. Example: point (50, 120)
        // with origin (40, 20) gives (10, 100).
        Point2D.Float origin = wellChartJPanel.chart.getPanelOrigin(panel, true, wellChartJPanel.getMode(), 0f);
        return new Point2D.Float((float) p.getX() - origin.x, (float) p.getY() - origin.y);
    }

    /** A press on a sequence pick starts moving it; a click on the well path adds the predicted station */
    private void wellChartPressed(MouseEvent evt) {
        if (wellChartJPanel.chart == null) {
            return;
        }
        Point2D p = wellChartJPanel.getPoint(evt.getPoint());
        ChartPanel panel = wellChartJPanel.chart.getSelectedPanel(p);
        // Cleared on every press, so a press that hits no pick starts no drag.
        dragPick = null;
        if (panel instanceof PanelSQPicks) {
            Object o = wellChartJPanel.getObject(evt);
            if (o instanceof SQPick) {
                dragPick = (SQPick) o;
                wellChartJPanel.setCursor(SB.getDragMoveCursor());
            }
        } else if (panel instanceof PanelWellVS && evt.getClickCount() == 2) {
            PanelWellVS vs = (PanelWellVS) panel;
            Point2D.Float point = toPanel(vs, p);
            // The station is added only when setPredictPoint accepts the point. wellChartChanged
            // then redraws and stores the chart.
            if (vs.setPredictPoint(point)) {
                vs.addPredictNode(point, wellChartJPanel.chart.chartProperties, wellChartJPanel.getMode());
                wellChartChanged();
            }
        }
    }

    /** The release moves the pick being dragged to the sample at the pointer, as an undoable edit */
    private void wellChartReleased(MouseEvent evt) {
        if (dragPick == null) {
            return;
        }
        // The drag is cleared and the cursor restored before any early return, so an ended drag
        // never leaks into the next press.
        SQPick pick = dragPick;
        dragPick = null;
        wellChartJPanel.setCursor(Cursor.getDefaultCursor());
        Point2D p = wellChartJPanel.getPoint(evt.getPoint());
        ChartPanel panel = wellChartJPanel.chart.getSelectedPanel(p);
        // A release outside a sequence picks panel drops the drag with no change.
        if (!(panel instanceof PanelSQPicks)) {
            return;
        }
        Point2D.Float point = toPanel((SBPanel) panel, p);
        // A release on the pick's own sample changes nothing, so no edit is made.
        if (((PanelSQPicks) panel).getSample(point.x, point.y, wellChartJPanel.zoom, wellChartJPanel.chart.chartProperties) == pick.getSample()) {
            return;
        }
        try {
            // updatePick returns the edit, or null when nothing changed. Only a real edit goes
            // onto the data chart's undo stack before the chart is redrawn and stored.
            UndoableEdit edit = ((PanelSQPicks) panel).updatePick(pick.getSample(), point.x, point.y, wellChartJPanel.zoom, wellChartJPanel.chart.chartProperties);
            if (edit != null) {
                wellChartJPanel.undoManager.addEdit(edit);
                setUndoTooltips();
                wellChartChanged();
            }
        } catch (InvalidFieldException ife) {
            // An invalid move is shown as a warning, and no edit is recorded.
            JOptionPane.showMessageDialog(this, ife.getMessage(), "Move pick", JOptionPane.WARNING_MESSAGE);
        } catch (SQLException sql) {
            FrameRensaza.showStackError("SQL Error moving pick", sql, sbdb);
        } catch (SBException sbe) {
            SB.showStackError("Error moving pick", sbe);
        }
    }

    /** Popup of the data chart: remove the panel under the mouse */
    private void wellChartPopup(MouseEvent evt) {
        // Acts only on the event that is the popup trigger, and only once the chart exists.
        if (!evt.isPopupTrigger() || wellChartJPanel.chart == null) {
            return;
        }
        Point2D p = wellChartJPanel.getPoint(evt.getPoint());
        final ChartPanel panel = wellChartJPanel.chart.getSelectedPanel(p);
        JPopupMenu popup = new JPopupMenu();
        // The caption is added to the item text only when a panel is under the pointer.
        JMenuItem remove = new JMenuItem("Remove panel" + (panel != null ? " \"" + ((SBPanel) panel).getCaption() + "\"" : ""));
        // Removal is enabled only for an SBPanel whose type ChartJPanel.isStoredType accepts.
        remove.setEnabled(panel instanceof SBPanel && ChartJPanel.isStoredType(((SBPanel) panel).getType()));
        remove.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent e) {
                // Removes the panel that was under the pointer when the menu opened, kept in the
                // final local, even if the pointer has moved since.
                removePanel((SBPanel) panel);
            }
        });
        popup.add(remove);
        JMenuItem properties = new JMenuItem("Chart properties...");
        properties.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent e) {
                chartProperties();
            }
        });
        popup.add(properties);
        popup.show(evt.getComponent(), evt.getX(), evt.getY());
    }

    /**
     * Takes the panel out of the well block; wellChartChanged then redraws and stores the smaller
     * layout.
     */
    private void removePanel(SBPanel panel) {
        WellBlock block = wellChartJPanel.chart.getWellBlock();
        block.removePanel(panel);
        wellChartChanged();
    }

    /** Popup of the depth/age chart: add, delete or change the boundary of a line of correlation node */
    void DepthAgePopup(MouseEvent evt) {
        // The pixel point is captured when the menu opens, so every item acts at the place clicked
        // rather than where the menu item is.
        final Point p = evt.getPoint();
        JPopupMenu popup = new JPopupMenu();
        JMenuItem add = new JMenuItem("Add node");
        add.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent e) {
                depthAgeChartJPanel.addDeleteLOCNode(true, p);
            }
        });
        popup.add(add);
        JMenuItem delete = new JMenuItem("Delete node");
        delete.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent e) {
                depthAgeChartJPanel.addDeleteLOCNode(false, p);
            }
        });
        popup.add(delete);
        popup.addSeparator();
        JMenuItem conformable = new JMenuItem("Conformable node");
        conformable.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent e) {
                // The conformable and unconformity items differ only in the value passed to
                // UpdateLOCNodeBnd: 3 here, 4 below.
                depthAgeChartJPanel.UpdateLOCNodeBnd(3, p);
            }
        });
        popup.add(conformable);
        JMenuItem unconformity = new JMenuItem("Unconformity node");
        unconformity.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent e) {
                depthAgeChartJPanel.UpdateLOCNodeBnd(4, p);
            }
        });
        popup.add(unconformity);
        popup.addSeparator();
        JMenuItem properties = new JMenuItem("Chart properties...");
        properties.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent e) {
                depthAgeChartJPanel.chartProperties();
            }
        });
        popup.add(properties);
        popup.show(evt.getComponent(), evt.getX(), evt.getY());
    }

    /** Properties of the chart in front */
    private void chartProperties() {
        ChartJPanel panel = getSelectedChart();
        if (panel == wellChartJPanel) {
            if (panel.chart == null) {
                return;
            }
            // Keeps the scale type, top, base and scale from before the dialog, to compare with
            // the values after it.
            BlockProperties.ScaleType type = panel.chart.getWellBlock().prop.scaleType;
            float top = panel.chart.getWellBlock().getTopDepth();
            float base = panel.chart.getWellBlock().getBaseDepth();
            float scale = panel.chart.getWellBlock().getScale();
            panel.chartProperties();
            WellBlock block = panel.chart.getWellBlock();
            // Stores only when one of the four values differs, so cancelling or leaving them
            // unchanged writes nothing. Example: top 1000 changed to 1200 stores; an unchanged
            // dialog does not.
            if (type != block.prop.scaleType || top != block.getTopDepth() || base != block.getBaseDepth()
                    || scale != block.getScale()) {
                storeWellChart();
            }
        } else {
            // For the depth/age chart nothing is stored here; only its own dialog runs.
            panel.chartProperties();
        }
        setChartSizeLabel();
    }

    /**
     * Adds a panel of a type the user picks at the right of the chart in front; the depth/age
     * chart keeps its added panels' types under its own key
     */
    private void addPanel() {
        // With the data chart in front, it is built first if needed. A depth/age chart not yet
        // built, or a failed build, ends the method.
        boolean depthAge = getSelectedChart() == depthAgeChartJPanel;
        if (!depthAge && wellChartJPanel.chart == null) {
            initWellChart();
        }
        if (getSelectedChart().chart == null) {
            return;
        }
        WellBlock block = getSelectedChart().chart.getWellBlock();
        try {
            // choosePanel has already added the panel to the block; null means nothing was added.
            if (choosePanel(this, block, getInterp()) == null) {
                return;
            }
            if (depthAge) {
                // For the depth/age chart, the new panel's data are set, the panel types are
                // written under its own key and committed, and the chart is rebuilt with
                // initChart.
                block.setData(depthAgeChartJPanel.chart.chartProperties);
                depthAgeChartJPanel.encodePanelTypes(block, sbdb, ChartJPanelDepthAge.ENCODE_PANELS_KEY);
                sbdb.commit();
                depthAgeChartJPanel.initChart();
                depthAgeChartJPanel.repaint();
            } else {
                wellChartChanged();
            }
        } catch (SQLException sql) {
            FrameRensaza.showStackError("SQL Error adding panel", sql, sbdb);
        } catch (SBException sbe) {
            SB.showStackError("Error adding panel", sbe);
        }
    }

    /**
     * Asks the user for a panel type and adds a panel of that type, showing the version, at the
     * right of the block
     * @return the panel added; null when cancelled or when the type needs a version and none is given
     */
    static SBPanel choosePanel(java.awt.Component owner, WellBlock block, WellInterp interp) throws SQLException, SBException {
        // Passing PANEL_NAMES gives a selection dialog, which returns the chosen element or null
        // when cancelled.
        Object choice = JOptionPane.showInputDialog(owner, "Panel to add:", "Add panel", JOptionPane.PLAIN_MESSAGE,
                null, PANEL_NAMES, PANEL_NAMES[0]);
        if (choice == null) {
            return null;
        }
        // Stays 0 only if no name matches, which cannot happen with the dialog's own values.
        int type = 0;
        for (int i = 0; i < PANEL_NAMES.length; i++) {
            if (PANEL_NAMES[i].equals(choice)) {
                type = PANEL_TYPES[i];
            }
        }
        // The block's version is set before createPanel so the new panel shows it; createPanel
        // returns null for types that need a version when none is given.
        block.interp = interp;
        SBPanel panel = block.createPanel(type, null);
        if (panel == null) {
            JOptionPane.showMessageDialog(owner, "Load a version first: this panel shows an interpretation.",
                    "Add panel", JOptionPane.INFORMATION_MESSAGE);
            return null;
        }
        // Adding the well path switches the whole block to TVD and tells the user.
        if (type == WellBlock.TYPE_WELLVS && block.prop.scaleType != BlockProperties.ScaleType.TVD) {
            // the well path is drawn against TVD only
            block.prop.scaleType = BlockProperties.ScaleType.TVD;
            JOptionPane.showMessageDialog(owner, "The chart's depth scale is now TVD, which the well path needs.",
                    "Add panel", JOptionPane.INFORMATION_MESSAGE);
        }
        block.addPanel(panel);
        return panel;
    }

    private void zoom(float factor) {
        ChartJPanel panel = getSelectedChart();
        // Zoom is multiplied, not stepped. Example: from 1.0, zoom in twice gives 1.5 then 2.25;
        // zoom out divides by 1.5, so in then out returns to 1.0.
        panel.setSize(panel.zoom * factor);
        panel.revalidate();
        panel.repaint();
        setChartSizeLabel();
    }

    /** Undoes (or redoes) the last edit on the chart in front */
    void undoRedo(boolean undo) {
        ChartJPanel panel = getSelectedChart();
        try {
            // Each action runs only when the manager allows it, so a click with nothing to undo or
            // redo just refreshes the buttons.
            if (undo && panel.undoManager.canUndo()) {
                panel.undoManager.undo();
            } else if (!undo && panel.undoManager.canRedo()) {
                panel.undoManager.redo();
            }
        } catch (javax.swing.undo.CannotUndoException | javax.swing.undo.CannotRedoException e) {
            // A failed undo or redo is reported, and the buttons and chart are still refreshed
            // after it.
            SB.showStackError("Cannot " + (undo ? "undo" : "redo"), e);
        }
        setUndoTooltips();
        panel.repaint();
    }

    /** Prints the chart in front */
    void printChart() {
        // A missing chart is built through stateChanged, which for the data chart builds it and
        // for the depth/age chart in front initialises it. The second check catches a build that
        // failed.
        ChartJPanel panel = getSelectedChart();
        if (panel.chart == null) {
            stateChanged();
        }
        if (panel.chart == null) {
            JOptionPane.showMessageDialog(this, "Chart not created", parent.getTitle(), JOptionPane.WARNING_MESSAGE);
            return;
        }
        // The parent window's demo licence flag is passed on to printing.
        FrameSamples.printChart(panel.chart, getParentFrame(), sbdb, parent.parent.isDemoLicense());
    }

    /**
     * Saves the chart in front to a file the user picks: as an SVG drawing, or as a PNG image at
     * 300 dpi.
     * @param vector SVG rather than PNG
     */
    void saveChart(boolean vector) throws SBException {
        // Builds the chart first if needed; if it still does not exist, nothing is saved.
        ChartJPanel panel = getSelectedChart();
        if (panel.chart == null) {
            stateChanged();
        }
        if (panel.chart == null) {
            return;
        }
        File file = chooseFile(vector ? "SVG drawing" : "PNG image", vector ? "svg" : "png");
        if (file == null) {
            return;
        }
        Chart chart = panel.chart;
        // The size is recalculated so both outputs use the current width and height in mm.
        chart.calcChartSize();
        try {
            if (vector) {
                writeSVG(chart, file);
            } else {
                // 300 dpi is 300 / 25.4, about 11.81 pixels per mm. Example: a 210 x 297 mm chart
                // gives ceil(2480.3) x ceil(3507.9) = 2481 x 3508 pixels. Math.max(1, ...) keeps
                // an empty chart from asking BufferedImage for a zero size.
                float pxPerMm = 300f / 25.4f;
                BufferedImage image = new BufferedImage(Math.max(1, (int) Math.ceil(chart.getWidth() * pxPerMm)),
                        Math.max(1, (int) Math.ceil(chart.getHeight() * pxPerMm)), BufferedImage.TYPE_INT_RGB);
                Graphics2D g = image.createGraphics();
                // An RGB image starts black, so it is filled white before drawing.
                g.setColor(Color.WHITE);
                g.fillRect(0, 0, image.getWidth(), image.getHeight());
                // The graphics are scaled so the chart can draw in mm and land at 300 dpi; it uses
                // the panel's current mode.
                g.scale(pxPerMm, pxPerMm);
                chart.draw(new SBGraphics(g), panel.getMode());
                g.dispose();
                ImageIO.write(image, "png", file);
            }
        } catch (IOException ioe) {
            // An I/O failure is rethrown as SBException with the file name.
            throw new SBException("Error writing chart to " + file + ": " + ioe.getMessage());
        }
    }

    /** Draws the chart into an SVG document (Batik's SVG generator) and writes it to the file */
    private void writeSVG(Chart chart, File file) throws SBException, IOException {
        try {
            org.w3c.dom.Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            // The Batik generator is loaded by reflection, so a missing Batik library shows up as
            // a ReflectiveOperationException and becomes the "not available" SBException.
            Class<?> svgClass = Class.forName("org.apache.batik.svggen.SVGGraphics2D");
            Graphics2D svg = (Graphics2D) svgClass.getConstructor(org.w3c.dom.Document.class).newInstance(doc);
            // The canvas is sized in pixels at PX_PER_MM, and the graphics are scaled by the same
            // factor so the drawing in mm fills it.
            svgClass.getMethod("setSVGCanvasSize", java.awt.Dimension.class).invoke(svg, new java.awt.Dimension(
                    (int) Math.ceil(chart.getWidth() * ChartJPanel.PX_PER_MM), (int) Math.ceil(chart.getHeight() * ChartJPanel.PX_PER_MM)));
            svg.scale(ChartJPanel.PX_PER_MM, ChartJPanel.PX_PER_MM);
            // The SVG is always drawn in NORMAL mode, unlike the PNG, which uses the panel's mode.
            chart.draw(new SBGraphics(svg), Chart.Mode.NORMAL);
            try (Writer out = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
                // Batik's stream(Writer, boolean) writes the document; true asks for CSS style
                // attributes. The try-with-resources closes the file even if streaming throws.
                svgClass.getMethod("stream", Writer.class, boolean.class).invoke(svg, out, true);
            }
        } catch (ParserConfigurationException | ReflectiveOperationException e) {
            throw new SBException("SVG output is not available: " + e);
        }
    }

    /** Writes the data chart as an HTML table to a file the user picks */
    void writeHTMLChart() {
        // Always writes the data chart, whichever tab is in front, building it first if needed.
        if (wellChartJPanel.chart == null) {
            stateChanged();
        }
        if (wellChartJPanel.chart == null) {
            return;
        }
        File file = chooseFile("HTML page", "html");
        if (file == null) {
            return;
        }
        try (Writer out = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            out.write(wellChartJPanel.chart.writeHTML());
        } catch (IOException ioe) {
            SB.showStackError("Error writing " + file, ioe);
        }
    }

    /** A file to write, with the extension added if missing; null if cancelled */
    private File chooseFile(String description, String extension) {
        JFileChooser chooser = new JFileChooser();
        chooser.setFileFilter(new FileNameExtensionFilter(description, extension));
        if (chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) {
            return null;
        }
        File file = chooser.getSelectedFile();
        // The extension test ignores case. Example: "chart.PNG" is kept, while "chart" becomes
        // "chart.png".
        if (!file.getName().toLowerCase().endsWith("." + extension)) {
            file = new File(file.getPath() + "." + extension);
        }
        // Replacing an existing file needs an explicit Yes; No or closing the dialog cancels the
        // save.
        if (file.exists() && JOptionPane.showConfirmDialog(this, file + " exists. Replace it?", "Save chart",
                JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
            return null;
        }
        return file;
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {
        jToolBar1 = new javax.swing.JToolBar();
        jButtonAddPanel = new javax.swing.JButton();
        jButtonProperties = new javax.swing.JButton();
        jButtonZoomIn = new javax.swing.JButton();
        jButtonZoomOut = new javax.swing.JButton();
        jButtonUndo = new javax.swing.JButton();
        jButtonRedo = new javax.swing.JButton();
        jTabbedPaneCharts = new javax.swing.JTabbedPane();
        jScrollPaneWellChart = new javax.swing.JScrollPane();
        jScrollPaneDepthAge = new javax.swing.JScrollPane();
        jLabelInfo = new javax.swing.JLabel();
        jLabelChartSize = new javax.swing.JLabel();

        jToolBar1.setFloatable(false);

        jButtonAddPanel.setText("Add panel...");
        jButtonAddPanel.setToolTipText("Add a panel to the chart shown");
        jButtonAddPanel.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonAddPanelActionPerformed(evt);
            }
        });
        jToolBar1.add(jButtonAddPanel);

        jButtonProperties.setText("Chart properties...");
        jButtonProperties.setToolTipText("Depth range, scale and depth scale of the chart");
        jButtonProperties.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonPropertiesActionPerformed(evt);
            }
        });
        jToolBar1.add(jButtonProperties);

        jButtonZoomIn.setText("Zoom in");
        jButtonZoomIn.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonZoomInActionPerformed(evt);
            }
        });
        jToolBar1.add(jButtonZoomIn);

        jButtonZoomOut.setText("Zoom out");
        jButtonZoomOut.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonZoomOutActionPerformed(evt);
            }
        });
        jToolBar1.add(jButtonZoomOut);

        jButtonUndo.setText("Undo");
        jButtonUndo.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonUndoActionPerformed(evt);
            }
        });
        jToolBar1.add(jButtonUndo);

        jButtonRedo.setText("Redo");
        jButtonRedo.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonRedoActionPerformed(evt);
            }
        });
        jToolBar1.add(jButtonRedo);

        // A button for the lithology palette, built from an action, with this tab passed to the
        // window.
        jToolBar1.add(new javax.swing.AbstractAction("Lithologies...") {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                parent.showLithPalette(JPanelCharts.this);
            }
        });

        // Tab switches go through jTabbedPaneChartsStateChanged, which builds or refreshes the
        // chart now in front.
        jTabbedPaneCharts.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                jTabbedPaneChartsStateChanged(evt);
            }
        });
        jTabbedPaneCharts.addTab("Well chart", jScrollPaneWellChart);
        jTabbedPaneCharts.addTab("Depth/Age", jScrollPaneDepthAge);

        jLabelInfo.setText(" ");

        jLabelChartSize.setText(" ");

        // Toolbar and tabs fill the width. The status label stretches, and the size label keeps
        // its preferred width at the right.
        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(jToolBar1, javax.swing.GroupLayout.DEFAULT_SIZE, 600, Short.MAX_VALUE)
            .addComponent(jTabbedPaneCharts, javax.swing.GroupLayout.DEFAULT_SIZE, 600, Short.MAX_VALUE)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabelInfo, javax.swing.GroupLayout.DEFAULT_SIZE, 400, Short.MAX_VALUE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jLabelChartSize)
                .addContainerGap())
        );
        // The toolbar is fixed at 25 pixels high, and the tabs take the remaining height above the
        // two labels.
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addComponent(jToolBar1, javax.swing.GroupLayout.PREFERRED_SIZE, 25, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addComponent(jTabbedPaneCharts, javax.swing.GroupLayout.DEFAULT_SIZE, 400, Short.MAX_VALUE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabelInfo)
                    .addComponent(jLabelChartSize))
                .addGap(3, 3, 3))
        );
    }

    private void jButtonAddPanelActionPerformed(java.awt.event.ActionEvent evt) {
        addPanel();
    }

    private void jButtonPropertiesActionPerformed(java.awt.event.ActionEvent evt) {
        chartProperties();
    }

    private void jButtonZoomInActionPerformed(java.awt.event.ActionEvent evt) {
        // Zoom in multiplies by ZOOM_STEP, and zoom out divides by it.
        zoom(ZOOM_STEP);
    }

    private void jButtonZoomOutActionPerformed(java.awt.event.ActionEvent evt) {
        zoom(1f / ZOOM_STEP);
    }

    private void jButtonUndoActionPerformed(java.awt.event.ActionEvent evt) {
        undoRedo(true);
    }

    private void jButtonRedoActionPerformed(java.awt.event.ActionEvent evt) {
        undoRedo(false);
    }

    private void jTabbedPaneChartsStateChanged(javax.swing.event.ChangeEvent evt) {
        // Ignores tab changes while the panel is not on screen, such as the selection fired when
        // the first tab is added in initComponents.
        if (isShowing()) {
            stateChanged();
        }
    }

    private javax.swing.JButton jButtonAddPanel;
    private javax.swing.JButton jButtonProperties;
    private javax.swing.JButton jButtonRedo;
    private javax.swing.JButton jButtonUndo;
    private javax.swing.JButton jButtonZoomIn;
    private javax.swing.JButton jButtonZoomOut;
    private javax.swing.JLabel jLabelChartSize;
    private javax.swing.JLabel jLabelInfo;
    private javax.swing.JScrollPane jScrollPaneDepthAge;
    private javax.swing.JScrollPane jScrollPaneWellChart;
    private javax.swing.JTabbedPane jTabbedPaneCharts;
    private javax.swing.JToolBar jToolBar1;
}
