/*
 * Hosts an OverlayJPanel in a window with a File menu for printing and closing, and passes every
 * mouse and key event from the panel's listeners to the panel's own handler methods. The panel is
 * built in the constructor before initComponents, because the listeners and the layout set up
 * there refer to it. Callers switch the counted analysis through setSmpdtl, which also retitles
 * the window from the panel's overlay and well. Disposing the window, from the Close item or the
 * close box, fires windowClosed, which calls the panel's close.
 */
package rensaza;

import java.awt.Cursor;
import java.awt.GraphicsConfiguration;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;

import javax.swing.JOptionPane;
import javax.swing.undo.UndoableEditSupport;

import model2.Overlay;
import model2.SBdb;
import model2.Smpdtl;
import model2.Well;

import org.jdesktop.layout.GroupLayout;

/**
 * The on-screen counting overlay: a window holding the overlay grid panel, which it passes the
 * mouse and key events to. Only one is open at a time; the control panel holds it. Closing the
 * window ends the overlay, which the control panel then treats as absent.
 */
public class FrameOverlay extends javax.swing.JFrame {

    /** The overlay grid */
    OverlayJPanel jPanelOverlay;

    /**
     * @param gc the screen to open on
     * @param rensaza the control panel that holds this window
     * @param db the database
     * @param well the well counted in; null opens the grid in design mode
     * @param smpdtl the analysis counted in; may be null
     * @param overlay the overlay design shown
     * @param cmf show the coarse, medium and fine size fraction boxes
     * @param frameSamples the samples window the overlay belongs to
     */
    public FrameOverlay(GraphicsConfiguration gc, FrameRensaza rensaza, SBdb db, Well well, Smpdtl smpdtl,
            Overlay overlay, boolean cmf, FrameSamples frameSamples) {
        // The frame is created on the given screen's configuration, and the location below is
        // offset from that screen's bounds, so the window opens on the same screen when there are
        // several monitors.
        super(gc);
        // Must come before initComponents, which adds listeners to this panel and lays it out; a
        // null field there would throw.
        jPanelOverlay = new OverlayJPanel(db, overlay, well, smpdtl, cmf, frameSamples);
        initComponents();
        if (frameSamples != null) {
            // Without a samples window the frame keeps the default icons.
            setIconImages(frameSamples.imageList);
        }
        // The private no-argument setTitle reads the panel's overlay and well, so it needs the
        // panel built above.
        setTitle();
        // Replaces the size that pack chose in initComponents.
        setSize(900, 650);
        // Example: a screen whose bounds start at x 1920, y 0 puts the window at 1940, 20.
        setLocation(gc.getBounds().x + 20, gc.getBounds().y + 20);
    }

    /** The overlay design shown */
    Overlay getOverlay() {
        return jPanelOverlay.getOverlay();
    }

    /** Support posting the occurrence edits made in the overlay */
    UndoableEditSupport getUndoSupport() {
        return jPanelOverlay.getUndoSupport();
    }

    /**
     * Counts into another analysis from now on.
     * @param well the well of the analysis
     * @param smpdtl the analysis; not null
     */
    void setSmpdtl(Well well, Smpdtl smpdtl) {
        // The panel switches first so that setTitle reads the new well.
        jPanelOverlay.setSmpdtl(well, smpdtl);
        setTitle();
    }

    /** Titles the window with the overlay and, when counting, the well */
    private void setTitle() {
        String title = "Overlay : " + jPanelOverlay.getOverlay();
        // A null well (design mode) leaves only the overlay part of the title.
        if (jPanelOverlay.well != null) {
            title += " - " + jPanelOverlay.well;
        }
        setTitle(title);
    }

    private void initComponents() {
        jMenuBar1 = new javax.swing.JMenuBar();
        jMenuFile = new javax.swing.JMenu();
        jMenuItemPrint = new javax.swing.JMenuItem();
        jMenuItemClose = new javax.swing.JMenuItem();

        // DISPOSE_ON_CLOSE makes the close box fire windowClosed, the same event that the Close
        // item's dispose produces, so both paths reach formWindowClosed.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        addWindowListener(new java.awt.event.WindowAdapter() {
            @Override
            public void windowClosed(java.awt.event.WindowEvent evt) {
                formWindowClosed(evt);
            }
        });

        // Made focusable so that it can receive the key events forwarded below.
        jPanelOverlay.setFocusable(true);
        jPanelOverlay.addMouseListener(new java.awt.event.MouseAdapter() {
            @Override
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                jPanelOverlay.MouseClicked(evt);
            }

            @Override
            public void mousePressed(java.awt.event.MouseEvent evt) {
                // Focus is taken on press so that later keyPressed events reach the panel's key
                // listener.
                jPanelOverlay.requestFocusInWindow();
                jPanelOverlay.MousePressed(evt);
            }

            @Override
            public void mouseReleased(java.awt.event.MouseEvent evt) {
                jPanelOverlay.MouseReleased(evt);
            }
        });
        jPanelOverlay.addMouseMotionListener(new java.awt.event.MouseMotionAdapter() {
            @Override
            public void mouseDragged(java.awt.event.MouseEvent evt) {
                jPanelOverlay.MouseDragged(evt);
            }

            @Override
            public void mouseMoved(java.awt.event.MouseEvent evt) {
                jPanelOverlay.MouseMoved(evt);
            }
        });
        jPanelOverlay.addKeyListener(new java.awt.event.KeyAdapter() {
            @Override
            public void keyPressed(java.awt.event.KeyEvent evt) {
                jPanelOverlay.keyPressed(evt);
            }
        });

        jMenuFile.setText("File");

        jMenuItemPrint.setText("Print...");
        jMenuItemPrint.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMenuItemPrintActionPerformed(evt);
            }
        });
        jMenuFile.add(jMenuItemPrint);

        jMenuItemClose.setText("Close");
        jMenuItemClose.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                dispose();
            }
        });
        jMenuFile.add(jMenuItemClose);

        jMenuBar1.add(jMenuFile);

        setJMenuBar(jMenuBar1);

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // The panel fills the content pane, preferring 800 by 550 and growing without limit.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(jPanelOverlay, GroupLayout.DEFAULT_SIZE, 800, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(jPanelOverlay, GroupLayout.DEFAULT_SIZE, 550, Short.MAX_VALUE)
        );

        pack();
    }

    /** Prints the overlay grid on a printer the user picks */
    private void jMenuItemPrintActionPerformed(java.awt.event.ActionEvent evt) {
        // The overlay panel is the job's Printable, so the panel draws each page.
        PrinterJob job = PrinterJob.getPrinterJob();
        job.setPrintable(jPanelOverlay);
        // A cancelled print dialog returns before the wait cursor is set.
        if (!job.printDialog()) {
            return;
        }
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        try {
            job.print();
        } catch (PrinterException pe) {
            JOptionPane.showMessageDialog(this, "Error printing overlay: " + pe.getMessage(), getTitle(),
                    JOptionPane.ERROR_MESSAGE);
        } finally {
            // Restores the cursor whether printing succeeded or threw.
            setCursor(Cursor.getDefaultCursor());
        }
    }

    /** The overlay no longer tells the closed grid of its changes */
    private void formWindowClosed(java.awt.event.WindowEvent evt) {
        jPanelOverlay.close();
    }

    private javax.swing.JMenuBar jMenuBar1;
    private javax.swing.JMenu jMenuFile;
    private javax.swing.JMenuItem jMenuItemClose;
    private javax.swing.JMenuItem jMenuItemPrint;
}
