/*
 * Counts the pages the chart panel prints by calling its print method on a throwaway image until
 * it no longer returns PAGE_EXISTS. The current page is drawn scaled onto a paper rectangle in an
 * inner panel. Both the page format and the shrink flag live in the ChartJPanel, not in the
 * dialog. Changing either one recounts the pages before the current page is shown again, since
 * both change how the chart breaks into pages. Print stores the shrink choice and calls setOK;
 * Cancel only disposes.
 */
package rensaza;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterJob;
import java.sql.SQLException;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import model2.Lastval;
import model2.SBdb;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

/**
 * Print preview of a chart: the pages the chart is printed on are shown one at a time, the page
 * format can be changed and the chart shrunk onto one page. On Print the choice of shrinking is
 * kept in the user's preferences (CHPRNTPREF, read back for the next chart printed) and the
 * dialog closes with isOK true; the page format is left in the print panel.
 */
public class DialogPrintPreviewChart extends SBDialog {

    /** Most pages counted for a chart */
    private static final int MAX_PAGES = 500;

    /**
     * The source of the pages and the holder of the settings changed here; its print method is
     * called both for counting and for drawing.
     */
    private final ChartJPanel printPanel;
    private final PrinterJob job;
    private final SBdb db;
    /** Page shown, counting from 0 */
    private int page = 0;
    /** Number of pages, counted when the format or shrinking changes */
    private int nPages = 0;

    private JButton jButtonCancel;
    private JButton jButtonNext;
    private JButton jButtonPageSetup;
    private JButton jButtonPrevious;
    private JButton jButtonPrint;
    private JCheckBox jCheckBoxShrink;
    private JLabel jLabelPage;
    private JPanel jPanelPage;

    /**
     * @param printPanel the panel that prints the chart; its page format and shrinking are set here
     * @param job the print job
     * @param db the database whose user preferences keep the choice of shrinking
     */
    public DialogPrintPreviewChart(Frame parent, boolean modal, ChartJPanel printPanel, PrinterJob job, SBdb db) {
        super(parent, modal);
        this.printPanel = printPanel;
        this.job = job;
        this.db = db;
        initComponents();
        setTitle("Chart Print Preview");
        // The box starts from the panel's own shrink flag, so the count below matches what the
        // panel prints.
        jCheckBoxShrink.setSelected(printPanel.isShrink());
        // countPages must come before showPage, which clamps page to nPages.
        countPages();
        showPage();
        getRootPane().setDefaultButton(jButtonPrint);
    }

    /** Counts the pages the chart is printed on in the page format */
    private void countPages() {
        // A 1x1 image gives a Graphics to print into without any printer.
        BufferedImage image = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        // Reset before the null check, so with no format the count is 0 and showPage disables
        // Print.
        nPages = 0;
        if (printPanel.getPf() == null) {
            return;
        }
        try {
            // the chart is clipped to one pixel, so counting draws next to nothing
            g.setClip(0, 0, 1, 1);
            // Stops at the first page index not reported as existing, or at MAX_PAGES; for
            // example, if pages 0, 1 and 2 exist and page 3 does not, nPages is 3.
            while (nPages < MAX_PAGES && printPanel.print(g, printPanel.getPf(), nPages) == Printable.PAGE_EXISTS) {
                nPages++;
            }
        } finally {
            // Disposed in finally so the Graphics is released even if print throws.
            g.dispose();
        }
    }

    private void showPage() {
        // page is clamped to 0..nPages-1; with no pages it becomes 0 and the label says so.
        page = Math.max(0, Math.min(page, nPages - 1));
        jLabelPage.setText(nPages > 0 ? "Page " + (page + 1) + " of " + nPages : "Nothing to print");
        jButtonPrevious.setEnabled(page > 0);
        jButtonNext.setEnabled(page < nPages - 1);
        jButtonPrint.setEnabled(nPages > 0);
        // Repainting makes PagePanel draw the page now selected.
        jPanelPage.repaint();
    }

    /** Shows the current page: the paper, scaled to the panel, with the chart printed on it */
    private class PagePanel extends JPanel {

        PagePanel() {
            setBackground(Color.GRAY);
            setPreferredSize(new Dimension(480, 620));
        }

        @Override
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            PageFormat pf = printPanel.getPf();
            // Without a format or pages, only the gray background is painted.
            if (pf == null || nPages == 0) {
                return;
            }
            // The paper fits inside the panel with a 10-pixel margin on each side, using the
            // tighter of width and height; for a 612x792 page in a 480x620 panel this is
            // min(460/612, 600/792), about 0.752.
            double scale = Math.min((getWidth() - 20) / pf.getWidth(), (getHeight() - 20) / pf.getHeight());
            // A panel 20 pixels wide or high, or smaller, leaves no room to draw.
            if (scale <= 0) {
                return;
            }
            // The drawing works on a copy so that the translation, scale and clip do not carry
            // over to the component's Graphics.
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            // Centres the scaled paper in the panel.
            g2.translate((getWidth() - pf.getWidth() * scale) / 2, (getHeight() - pf.getHeight() * scale) / 2);
            g2.scale(scale, scale);
            g2.setColor(Color.WHITE);
            g2.fill(new Rectangle2D.Double(0, 0, pf.getWidth(), pf.getHeight()));
            // Clipping to the paper keeps the chart's drawing off the gray surround.
            g2.clip(new Rectangle2D.Double(0, 0, pf.getWidth(), pf.getHeight()));
            g2.setColor(Color.BLACK);
            // The page is printed straight onto the scaled Graphics, in page units, exactly as it
            // would be sent to the printer.
            printPanel.print(g2, pf, page);
            g2.dispose();
        }
    }

    private void initComponents() {
        jButtonPrevious = new JButton();
        jLabelPage = new JLabel();
        jButtonNext = new JButton();
        jCheckBoxShrink = new JCheckBox();
        jButtonPageSetup = new JButton();
        jPanelPage = new PagePanel();
        jButtonPrint = new JButton();
        jButtonCancel = new JButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

        jButtonPrevious.setText("< Previous");
        jButtonPrevious.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                page--;
                showPage();
            }
        });

        jLabelPage.setText(" ");

        jButtonNext.setText("Next >");
        jButtonNext.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                page++;
                showPage();
            }
        });

        jCheckBoxShrink.setText("Shrink to one page");
        jCheckBoxShrink.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                // Shrinking changes how many pages the chart needs, so the pages are counted again
                // before the page is shown.
                printPanel.setShrink(jCheckBoxShrink.isSelected());
                countPages();
                showPage();
            }
        });

        jButtonPageSetup.setText("Page Setup...");
        jButtonPageSetup.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonPageSetupActionPerformed(evt);
            }
        });

        jButtonPrint.setText("Print");
        jButtonPrint.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonPrintActionPerformed(evt);
            }
        });

        jButtonCancel.setText("Cancel");
        jButtonCancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                // Cancel only disposes; a shrink or page format already set on printPanel stays
                // set.
                dispose();
            }
        });

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(GroupLayout.LEADING)
                    .add(layout.createSequentialGroup()
                        .add(jButtonPrevious)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(jLabelPage)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(jButtonNext)
                        .addPreferredGap(LayoutStyle.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .add(jCheckBoxShrink)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(jButtonPageSetup))
                    .add(jPanelPage, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .add(GroupLayout.TRAILING, layout.createSequentialGroup()
                        .add(jButtonPrint)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(jButtonCancel)))
                .addContainerGap())
        );

        layout.linkSize(new Component[] {jButtonCancel, jButtonPrint}, GroupLayout.HORIZONTAL);
        layout.linkSize(new Component[] {jButtonNext, jButtonPrevious}, GroupLayout.HORIZONTAL);

        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jButtonPrevious)
                    .add(jLabelPage)
                    .add(jButtonNext)
                    .add(jCheckBoxShrink)
                    .add(jButtonPageSetup))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jPanelPage, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.UNRELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jButtonPrint)
                    .add(jButtonCancel))
                .addContainerGap())
        );

        pack();
    }

    /** Asks for the page format; the pages are counted again in the new one */
    private void jButtonPageSetupActionPerformed(ActionEvent evt) {
        // When the panel has no format yet, the job's default page is offered.
        PageFormat pf = printPanel.getPf() != null ? printPanel.getPf() : job.defaultPage();
        PageFormat newPf = job.pageDialog(pf);
        // pageDialog returns the same object on cancel, so the format is set and the pages
        // recounted only when a new one comes back.
        if (newPf != pf) {
            printPanel.setPf(newPf);
            countPages();
            showPage();
        }
    }

    /** Keeps the choice of shrinking (read back by SBdb.decodeChartPrintPrefs) and closes */
    private void jButtonPrintActionPerformed(ActionEvent evt) {
        try {
            // A single flag followed by '|', for example "1|" when shrinking.
            Lastval.putString(db, "CHPRNTPREF", (jCheckBoxShrink.isSelected() ? 1 : 0) + "|");
            db.commit();
        } catch (SQLException sql) {
            // The write is rolled back and the error shown.
            db.doRollback();
            FrameRensaza.showStackError("SQL Error storing chart print options", sql, db);
        }
        // setOK is reached even after a storage error, so the dialog still ends as accepted.
        setOK();
    }
}
