package rensaza;

import java.awt.Graphics2D;
import java.awt.print.PageFormat;

/**
 * Something printed as pages of its own (a logging sheet, an image gallery...), through a
 * {@link PrintJPanel}.
 */
public interface SBPrint {

    /** Number of pages it needs in the page format */
    int getNumPages(PageFormat pf);

    /**
     * Draws one page. The graphics' origin is the top-left corner of the paper, in points
     * (1/72 inch), as a Printable receives it.
     * @param page page number, counting from 0
     */
    void print(Graphics2D g, PageFormat pf, int page);
}
