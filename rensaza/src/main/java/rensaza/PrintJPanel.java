/*
 * Prints several SBPrint objects back to back as one numbered job, and previews any page of that
 * job on screen. print turns the job's page index into a page of one print by subtracting the page
 * counts of the prints before it. paintComponent reuses print to draw the preview page onto a
 * white sheet scaled to the component. The preview uses the page format given at construction, and
 * the shown page is changed only through setPage, which keeps it in range.
 */
package rensaza;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JPanel;

/**
 * Prints several {@link SBPrint}s one after the other as one job ({@link Printable}), and shows
 * one page of them at a time as a preview, scaled to the component.
 */
public class PrintJPanel extends JPanel implements Printable {

    private final List<SBPrint> prints;
    private final PageFormat pf;
    /** Page shown in the preview, counting from 0 */
    private int page = 0;

    public PrintJPanel(List<? extends SBPrint> prints, PageFormat pf) {
        // The list is copied, so later changes to the caller's list do not change the job.
        this.prints = new LinkedList<SBPrint>(prints);
        this.pf = pf;
        setBackground(Color.GRAY);
    }

    /** Total number of pages of all the prints in the page format of the preview */
    int getNumPages() {
        int n = 0;
        for (SBPrint print : prints) {
            n += print.getNumPages(pf);
        }
        return n;
    }

    /** Shows the page (counting from 0) in the preview */
    void setPage(int page) {
        // The page is clamped to 0..pages-1. With no pages the upper bound is -1, and the result
        // is 0.
        this.page = Math.max(0, Math.min(page, getNumPages() - 1));
        repaint();
    }

    @Override
    public int print(Graphics graphics, PageFormat pageFormat, int pageIndex) {
        // first is the job page number of the current print's first page. With prints of 2 and 3
        // pages, job page 3 falls in the second print (2 <= 3 < 5) as its page 1.
        int first = 0;
        for (SBPrint print : prints) {
            int n = print.getNumPages(pageFormat);
            if (pageIndex < first + n) {
                // A copy of the graphics keeps the print's transform and clip changes away from
                // the caller's graphics.
                Graphics2D g2 = (Graphics2D) graphics.create();
                print.print(g2, pageFormat, pageIndex - first);
                g2.dispose();
                return PAGE_EXISTS;
            }
            first += n;
        }
        return NO_SUCH_PAGE;
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (pf == null || getNumPages() == 0) {
            return;
        }
        // the paper, scaled to fit the component with a border
        double scale = Math.min((getWidth() - 20) / pf.getWidth(), (getHeight() - 20) / pf.getHeight());
        // A component no bigger than the 20-pixel border gives a zero or negative scale, so
        // nothing is drawn.
        if (scale <= 0) {
            return;
        }
        Graphics2D g2 = (Graphics2D) g.create();
        // Centres the scaled sheet. With a 620 by 820 component and a 600 by 800 page the scale is
        // 1, and the sheet sits 10 pixels in from each side.
        g2.translate((getWidth() - pf.getWidth() * scale) / 2, (getHeight() - pf.getHeight() * scale) / 2);
        g2.scale(scale, scale);
        g2.setColor(Color.WHITE);
        g2.fill(new Rectangle2D.Double(0, 0, pf.getWidth(), pf.getHeight()));
        // Clipping to the sheet keeps anything the print draws beyond the paper off the grey
        // background.
        g2.clip(new Rectangle2D.Double(0, 0, pf.getWidth(), pf.getHeight()));
        g2.setColor(Color.BLACK);
        print(g2, pf, page);
        g2.dispose();
    }
}
