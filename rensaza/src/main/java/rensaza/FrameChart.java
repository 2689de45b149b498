/*
 * Shows one well's data chart in its own window and lets the user change the well, version,
 * panels, chart properties and zoom. Choosing a well fills the version combo and charts the first
 * version. Choosing a version rebuilds the chart, and the chart panel observes the chart's well
 * block and the chosen version, so changes to them reach it. Adding a panel, or changing the
 * range, scale or scale type, writes the chart back and commits.
 */
package rensaza;

import java.awt.Color;
import java.awt.Cursor;
import java.io.IOException;
import java.sql.SQLException;

import javax.swing.JOptionPane;

import model2.SBdb;
import model2.Well;
import model2.WellInterp;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

import util.SB;
import util.SBException;

/**
 * The chart window: the data chart of a well (a depth track and the panels stored for the well:
 * taxa, zones, sequence picks, well path) for a version of its interpretation. It is the chart the
 * well's Charts tab in the samples window shows, read from and stored to the same user
 * preferences, so a panel added here appears there too.
 */
public class FrameChart extends javax.swing.JFrame {

    /** Zoom step of the zoom buttons */
    private static final float ZOOM_STEP = 1.5f;

    /**
     * The database that every read, store and commit goes through.
     */
    private final SBdb sbdb;
    /** The well shown; null until one is chosen */
    private Well well = null;
    /** The chart */
    private final ChartJPanel chartJPanel = new ChartJPanel(null);
    /** The version the chart was built for, observed by it */
    private WellInterp chartInterp = null;
    /** Set while the version combo is filled, so that filling loads no version */
    private boolean comboVersionLoading = false;

    /**
     * Opens on the current well of the database, if there is one.
     * @param sbdb the database
     */
    public FrameChart(SBdb sbdb) {
        this.sbdb = sbdb;
        initComponents();
        setTitle("Charts");
        jScrollPaneChart.setViewportView(chartJPanel);
        // A unit step of 20 pixels makes the wheel and scroll arrows move the tall chart at a
        // usable pace.
        jScrollPaneChart.getVerticalScrollBar().setUnitIncrement(20);
        // Mouse moves update the tooltip and the info line with what lies under the pointer.
        chartJPanel.addMouseMotionListener(new java.awt.event.MouseMotionAdapter() {
            @Override
            public void mouseMoved(java.awt.event.MouseEvent evt) {
                chartMouseMoved(evt);
            }
        });
        setSize(900, 700);
        SB.centreWindow(this);
        // The window opens on the database's current well, if there is one; errors are reported
        // and the window stays empty.
        try {
            Well current = sbdb.getCurrentWell();
            if (current != null) {
                setWell(current);
            }
        } catch (SQLException sql) {
            FrameRensaza.showStackError("SQL Error reading the current well", sql, sbdb);
        } catch (SBException sbe) {
            SB.showStackError("Error reading the current well", sbe);
        }
    }

    /**
     * Shows a well: its versions in the version combo, and the chart of the first version.
     */
    private void setWell(Well well) throws SQLException, SBException {
        this.well = well;
        setTitle(well.getWellName() + " (" + well.getWellCode() + ") - Charts");
        jLabelInfo.setForeground(Color.BLACK);
        jLabelInfo.setText(well.getWellName() + " (" + well.getWellCode() + ")");
        // Loads the versions, then commits, so the reads end before the combo is filled.
        well.loadInterps();
        sbdb.commit();
        // filling selects the first version, which is then charted
        comboVersionLoading = true;
        well.fillInterpCombo(jComboBoxVersion);
        comboVersionLoading = false;
        // One explicit call then charts whatever the fill left selected, and warns if nothing is.
        jComboBoxVersionActionPerformed(null);
    }

    /** The version selected */
    private WellInterp getInterp() {
        // Gives null when nothing is selected or the item is not a version, for example when the
        // combo is empty.
        Object item = jComboBoxVersion.getSelectedItem();
        return item instanceof WellInterp ? (WellInterp) item : null;
    }

    /**
     * Builds the chart from the well's stored chart preferences, or a default chart (the samples'
     * depth range, a fitting scale) if none are stored; the depth track comes first.
     */
    private void initChart() {
        // interp may be null; the chart is then built without a version, and the caller shows the
        // warning.
        WellInterp interp = getInterp();
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        try {
            if (interp != null) {
                well.loadInterp(interp);
            }
            // The old chart's blocks stop notifying the panel, so a replaced chart no longer
            // triggers repaints.
            if (chartJPanel.chart != null) {
                for (ChartBlock block : chartJPanel.chart.blocks) {
                    block.deleteObserver(chartJPanel);
                }
            }
            Chart chart = JPanelCharts.buildWellChart(sbdb, well, interp, well.getWellUnits());
            WellBlock block = chart.getWellBlock();
            // The previous version is unobserved before the new one is watched, so the panel
            // observes at most one version.
            if (chartInterp != null) {
                chartInterp.deleteObserver(chartJPanel);
            }
            chartInterp = interp;
            if (interp != null) {
                interp.addObserver(chartJPanel);
            }
            block.addObserver(chartJPanel);
            // The chart is filled before it is handed to the panel, so the panel never draws an
            // unfilled chart.
            chart.setData();
            chartJPanel.chart = chart;
            redraw();
        } catch (SQLException sql) {
            FrameRensaza.showStackError("SQL Error building the chart", sql, sbdb);
        } catch (SBException sbe) {
            SB.showStackError("Error building the chart", sbe);
        } catch (IOException ioe) {
            SB.showStackError("I/O Error building the chart", ioe);
        } finally {
            // The cursor is restored after success and after any failure.
            setCursor(Cursor.getDefaultCursor());
        }
    }

    /** Stores the chart's range, scale and panels for the user */
    private void storeChart() {
        try {
            // Both callers check for a chart first. Storing under the well-chart id keeps this
            // chart and the Charts tab on the same stored settings.
            chartJPanel.chart.store(sbdb, JPanelCharts.WELL_CHART_ID);
            sbdb.commit();
        } catch (SQLException sql) {
            FrameRensaza.showStackError("SQL Error storing the chart", sql, sbdb);
        }
    }

    /** Sizes the chart at its zoom and redraws it */
    private void redraw() {
        // Sizing and repainting also happen with no chart, so the panel empties and the size label
        // shows a blank.
        chartJPanel.setSize(chartJPanel.zoom);
        chartJPanel.revalidate();
        chartJPanel.repaint();
        if (chartJPanel.chart == null) {
            jLabelChartSize.setText(" ");
            return;
        }
        // The size is recalculated first, so the width and height read next are current. The zoom
        // is shown as a percentage; for example, 1.5 shows as 150%.
        chartJPanel.chart.calcChartSize();
        jLabelChartSize.setText(Math.round(chartJPanel.chart.getWidth()) + " x " + Math.round(chartJPanel.chart.getHeight())
                + " mm, zoom " + Math.round(chartJPanel.zoom * 100) + "%");
    }

    private void chartMouseMoved(java.awt.event.MouseEvent evt) {
        if (chartJPanel.chart == null) {
            return;
        }
        // A null tooltip clears the tooltip, and the info line then shows a single space.
        String text = chartJPanel.getTooltip(evt);
        chartJPanel.setToolTipText(text);
        jLabelInfo.setForeground(Color.BLACK);
        jLabelInfo.setText(text == null ? " " : text);
    }

    private void initComponents() {
        jToolBar1 = new javax.swing.JToolBar();
        jButtonWell = new javax.swing.JButton();
        jLabelVersion = new javax.swing.JLabel();
        jComboBoxVersion = new javax.swing.JComboBox();
        jButtonAddPanel = new javax.swing.JButton();
        jButtonProperties = new javax.swing.JButton();
        jButtonZoomIn = new javax.swing.JButton();
        jButtonZoomOut = new javax.swing.JButton();
        jScrollPaneChart = new javax.swing.JScrollPane();
        jLabelInfo = new javax.swing.JLabel();
        jLabelChartSize = new javax.swing.JLabel();

        // Closing only hides the window, so it and its chart can be shown again.
        setDefaultCloseOperation(javax.swing.WindowConstants.HIDE_ON_CLOSE);

        jToolBar1.setFloatable(false);

        jButtonWell.setText("Well...");
        jButtonWell.setToolTipText("Choose the well or outcrop to chart");
        jButtonWell.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonWellActionPerformed(evt);
            }
        });
        jToolBar1.add(jButtonWell);

        jLabelVersion.setText(" Version: ");
        jToolBar1.add(jLabelVersion);

        // Caps the combo's size so it does not stretch across the toolbar.
        jComboBoxVersion.setMaximumSize(new java.awt.Dimension(250, 25));
        jComboBoxVersion.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jComboBoxVersionActionPerformed(evt);
            }
        });
        jToolBar1.add(jComboBoxVersion);

        jButtonAddPanel.setText("Add panel...");
        jButtonAddPanel.setToolTipText("Add a panel to the chart");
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

        jLabelInfo.setText("Choose a well to chart");

        jLabelChartSize.setText(" ");

        // The chart area takes all the spare height and width; the info label grows across, and
        // the size label keeps its preferred width.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(jToolBar1, GroupLayout.DEFAULT_SIZE, 700, Short.MAX_VALUE)
            .add(jScrollPaneChart, GroupLayout.DEFAULT_SIZE, 700, Short.MAX_VALUE)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(jLabelInfo, GroupLayout.DEFAULT_SIZE, 500, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jLabelChartSize)
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .add(jToolBar1, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE)
                .add(jScrollPaneChart, GroupLayout.DEFAULT_SIZE, 500, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabelInfo)
                    .add(jLabelChartSize))
                .add(3, 3, 3))
        );

        pack();
    }

    /** Charts a well the user picks */
    private void jButtonWellActionPerformed(java.awt.event.ActionEvent evt) {
        try {
            DialogSelectWell dialog = new DialogSelectWell(this, true, sbdb, false);
            dialog.setLocationRelativeTo(this);
            dialog.setVisible(true);
            // A cancelled dialog leaves the selection null or empty, and the current chart stays.
            // Only the first well chosen is charted.
            if (dialog.selection == null || dialog.selection.isEmpty()) {
                return;
            }
            setWell(dialog.selection.get(0));
        } catch (SQLException sql) {
            FrameRensaza.showStackError("SQL Error opening well", sql, sbdb);
        } catch (SBException sbe) {
            SB.showStackError("Error opening well", sbe);
        }
    }

    /** Charts the version selected */
    private void jComboBoxVersionActionPerformed(java.awt.event.ActionEvent evt) {
        // Ignores events while the combo is being filled, and before any well is chosen.
        if (comboVersionLoading || well == null) {
            return;
        }
        initChart();
        // With no version the chart is still built, and the info line turns red as a warning.
        if (getInterp() == null) {
            jLabelInfo.setForeground(Color.RED);
            jLabelInfo.setText("Warning: no version loaded");
        }
    }

    /** Adds a panel of a type the user picks at the right of the chart, and stores the chart */
    private void jButtonAddPanelActionPerformed(java.awt.event.ActionEvent evt) {
        if (chartJPanel.chart == null) {
            JOptionPane.showMessageDialog(this, "Choose a well first", getTitle(), JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        try {
            // choosePanel gives null when the user cancels; nothing is then rebuilt or stored.
            if (JPanelCharts.choosePanel(this, chartJPanel.chart.getWellBlock(), getInterp()) == null) {
                return;
            }
            // Data are read for the new panel before it is drawn and the chart is stored.
            chartJPanel.chart.setData();
            redraw();
            storeChart();
        } catch (SQLException sql) {
            FrameRensaza.showStackError("SQL Error adding panel", sql, sbdb);
        } catch (SBException sbe) {
            SB.showStackError("Error adding panel", sbe);
        } catch (IOException ioe) {
            SB.showStackError("I/O Error adding panel", ioe);
        }
    }

    /** Edits the chart's depth range, scale and scale type, and stores them when changed */
    private void jButtonPropertiesActionPerformed(java.awt.event.ActionEvent evt) {
        if (chartJPanel.chart == null) {
            return;
        }
        WellBlock block = chartJPanel.chart.getWellBlock();
        // The four settings are saved before the dialog, so the chart is stored only if one of
        // them changed. The float comparisons are exact, so any edit counts as a change.
        BlockProperties.ScaleType type = block.prop.scaleType;
        float top = block.getTopDepth();
        float base = block.getBaseDepth();
        float scale = block.getScale();
        chartJPanel.chartProperties();
        if (type != block.prop.scaleType || top != block.getTopDepth() || base != block.getBaseDepth()
                || scale != block.getScale()) {
            storeChart();
        }
        // Redraws even when nothing changed, for example after the dialog is cancelled.
        redraw();
    }

    private void jButtonZoomInActionPerformed(java.awt.event.ActionEvent evt) {
        // setSize gets the zoom times 1.5, so 1 becomes 1.5, then 2.25. Zoom out divides by the
        // same step, so one press of each restores the zoom.
        chartJPanel.setSize(chartJPanel.zoom * ZOOM_STEP);
        redraw();
    }

    private void jButtonZoomOutActionPerformed(java.awt.event.ActionEvent evt) {
        chartJPanel.setSize(chartJPanel.zoom / ZOOM_STEP);
        redraw();
    }

    private javax.swing.JButton jButtonAddPanel;
    private javax.swing.JButton jButtonProperties;
    private javax.swing.JButton jButtonWell;
    private javax.swing.JButton jButtonZoomIn;
    private javax.swing.JButton jButtonZoomOut;
    private javax.swing.JComboBox jComboBoxVersion;
    private javax.swing.JLabel jLabelChartSize;
    private javax.swing.JLabel jLabelInfo;
    private javax.swing.JLabel jLabelVersion;
    private javax.swing.JScrollPane jScrollPaneChart;
    private javax.swing.JToolBar jToolBar1;
}
