/*
 * Shows a well panel taken out of the samples window in a frame of its own, sized to three
 * quarters of the samples window with a floor of 600 by 400 and placed relative to it. The close
 * box runs formWindowClosing, which ends any cell edit in the panel and hands the frame back to
 * the samples window to become a tab again. exit instead drops the frame from the samples window's
 * wellFrames list and disposes it together with its panel.
 */
package rensaza;

import java.awt.Dimension;

import org.jdesktop.layout.GroupLayout;

/**
 * A well panel of the samples window shown in a window of its own. Closing the window puts the
 * panel back as a tab of the samples window.
 */
public class FrameWellDetached extends javax.swing.JFrame {

    private final FrameSamples parent;
    private final JPanelWell panel;

    /**
     * @param parent the samples window the panel was taken from
     * @param panel the well panel, already taken out of its tab
     */
    public FrameWellDetached(FrameSamples parent, JPanelWell panel) {
        this.parent = parent;
        this.panel = panel;
        initComponents();
        setIconImages(parent.imageList);
        setTitle();
        Dimension size = parent.getSize();
        // Example: a samples window of 1000 by 800 gives 750 by 600, and one of 700 by 500 gives
        // the 600 by 400 floor.
        setSize(Math.max(600, size.width * 3 / 4), Math.max(400, size.height * 3 / 4));
        setLocationRelativeTo(parent);
    }

    JPanelWell getPanel() {
        return panel;
    }

    /**
     * Titles the window with the well's name and code.
     */
    void setTitle() {
        setTitle(panel.getWell().getWellName() + " (" + panel.getWell().getWellCode() + ") - Samples & Interpretations");
    }

    /**
     * Closes the window with its panel, which is not put back in the samples window.
     */
    void exit() {
        parent.wellFrames.remove(this);
        dispose();
    }

    private void initComponents() {
        // Closing is left to formWindowClosing, so the panel goes back to the samples window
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
     * Puts the panel back as a tab of the samples window.
     */
    private void formWindowClosing(java.awt.event.WindowEvent evt) {
        // Any cell edit is ended first, before the panel moves back to the samples window.
        panel.stopCellEditor();
        // The samples window receives this frame and takes its panel back as a tab.
        parent.attachTab(this);
        dispose();
    }
}
