/*
 * Shows a well panel's charts panel in a frame of its own, sized from the well panel with a floor
 * of 600 by 400. Closing is handled by hand: formWindowClosing removes the frame from the control
 * panel's chartsFrames list and has the well panel add its Charts tab again before disposing,
 * while exit only disposes. setTitle can be run again to show the well's current name and code.
 */
package rensaza;

import java.awt.Dimension;

import org.jdesktop.layout.GroupLayout;

/**
 * The Charts tab of a well panel shown in a window of its own. Closing the window puts the charts
 * back as the well panel's Charts tab.
 */
public class FrameWellChartsDetached extends javax.swing.JFrame {

    private final JPanelWell wellPanel;
    private final JPanelCharts panel;

    /**
     * @param wellPanel the well panel the charts belong to
     * @param panel the charts panel, taken out of its tab by being shown here
     */
    public FrameWellChartsDetached(JPanelWell wellPanel, JPanelCharts panel) {
        this.wellPanel = wellPanel;
        this.panel = panel;
        initComponents();
        // The icons come from the control panel that the well panel holds as parent.
        setIconImages(wellPanel.parent.imageList);
        setTitle();
        Dimension size = wellPanel.getSize();
        // Example: a well panel of 500 by 700 gives a frame of 600 by 700.
        setSize(Math.max(600, size.width), Math.max(400, size.height));
    }

    JPanelCharts getPanel() {
        return panel;
    }

    /**
     * Titles the window with the well's name and code.
     */
    void setTitle() {
        setTitle(wellPanel.getWell().getWellName() + " (" + wellPanel.getWell().getWellCode() + ") - Charts");
    }

    /**
     * Closes the window with the charts, which are not put back in the well panel.
     */
    void exit() {
        dispose();
    }

    private void initComponents() {
        // DO_NOTHING_ON_CLOSE leaves closing to formWindowClosing, so the Charts tab is added back
        // before the frame is disposed.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new java.awt.event.WindowAdapter() {
            @Override
            public void windowClosing(java.awt.event.WindowEvent evt) {
                formWindowClosing(evt);
            }
        });

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(panel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(panel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        pack();
    }

    /**
     * Puts the charts back as the well panel's Charts tab.
     */
    private void formWindowClosing(java.awt.event.WindowEvent evt) {
        wellPanel.parent.chartsFrames.remove(this);
        // Runs before dispose, while this frame still shows the panel.
        wellPanel.addChartTab();
        dispose();
    }
}
