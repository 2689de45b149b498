/*
 * Splits the prints into logging sheets and image galleries, builds an options panel for whichever
 * kind is present (sheets win when both are), and shows the preview panel one page at a time.
 * Every option change pushes all the options shown into the prints through setProperties and
 * redraws the current page. Page Setup swaps in a new PrintJPanel built from the same prints in
 * the new format. Options are read from and written to the user's preferences as '|'-separated
 * tokens, so the token order must match between the init methods and storeOptions. isPrint and pf
 * are set before the dialog is disposed, so they can be read once it has closed.
 */
package rensaza;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.print.PageFormat;
import java.awt.print.PrinterJob;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import model2.Lastval;
import model2.SBdb;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

/**
 * Print preview of logging sheets or image galleries: the pages are shown one at a time, the page
 * format can be changed, and the options of the logging sheets (or galleries) set. On Print the
 * options are kept in the user's preferences (LOGSHTPREF, IMGGALPREF, read back when the next
 * sheets are made), isPrint is set and pf holds the page format to print with.
 */
public class DialogPrintPreview extends javax.swing.JDialog {

    /** True when the user chose to print */
    boolean isPrint = false;
    /** The page format to print with */
    PageFormat pf;

    /**
     * The selected index of this array is what is stored and passed to LoggingSheet.setProperties,
     * so the order matters; index 3 is the fallback sort.
     */
    private static final String[] SORTS = {"Genus", "Category", "Code", "Abundance"};
    /**
     * Indexes 0, 1 and 2 map to the characters of "SML" when the size is applied or stored, so
     * this order must match that string.
     */
    private static final String[] SIZES = {"Small", "Medium", "Large"};

    /**
     * Kept so that a new PrintJPanel can be built from the same prints when the page format
     * changes.
     */
    private final List<? extends SBPrint> prints;
    private final PrinterJob job;
    private final SBdb db;
    /**
     * Filled once in the constructor by runtime type; prints of any other kind are in neither list
     * and get no options.
     */
    private final List<LoggingSheet> sheets = new ArrayList<LoggingSheet>();
    private final List<ImageGallery> galleries = new ArrayList<ImageGallery>();
    /** The pages shown */
    private PrintJPanel preview;
    /** Page shown, counting from 0 */
    private int page = 0;

    private JButton jButtonCancel;
    private JButton jButtonNext;
    private JButton jButtonPageSetup;
    private JButton jButtonPrevious;
    private JButton jButtonPrint;
    private JLabel jLabelPage;
    private JPanel jPanelOptions;
    private JPanel jPanelPreview;

    // logging sheet options
    private JCheckBox jCheckBoxWellCode, jCheckBoxComments, jCheckBoxImages, jCheckBoxItalics, jCheckBoxSmallFont,
            jCheckBoxBinomial, jCheckBoxBSComments, jCheckBoxSemiQuant, jCheckBoxSpecType;
    /**
     * Built only when sheets exist; applyOptions reads it only inside the loop over sheets, so it
     * is never read when it is null.
     */
    private JComboBox jComboBoxSort;
    // image gallery options
    private JComboBox jComboBoxSize;
    /**
     * Gallery controls are built only when there are no sheets, which is why applyOptions and
     * storeOptions touch galleries only when sheets is empty.
     */
    private JCheckBox jCheckBoxWholeSet, jCheckBoxOccComments, jCheckBoxSuite, jCheckBoxCat;

    /**
     * @param prints what is printed (logging sheets, an image gallery)
     * @param printPanel the panel that prints them, shown as the preview
     * @param job the print job
     * @param pf the page format chosen so far
     * @param db the database whose user preferences keep the options
     */
    public DialogPrintPreview(Frame parent, boolean modal, List<? extends SBPrint> prints, PrintJPanel printPanel,
            PrinterJob job, PageFormat pf, SBdb db) {
        super(parent, modal);
        this.prints = prints;
        this.job = job;
        this.pf = pf;
        this.db = db;
        this.preview = printPanel;
        // This split decides which options panel init builds.
        for (SBPrint print : prints) {
            if (print instanceof LoggingSheet) {
                sheets.add((LoggingSheet) print);
            } else if (print instanceof ImageGallery) {
                galleries.add((ImageGallery) print);
            }
        }
        // initComponents must run first, because init adds the preview and the options to panels
        // that it creates.
        initComponents();
        init();
    }

    private void init() {
        setTitle("Print Preview");
        jPanelPreview.add(preview, BorderLayout.CENTER);
        jPanelOptions.setLayout(new GridLayout(0, 1));
        // Sheets take precedence: when both kinds are present, only the sheet options are shown,
        // applied and stored.
        if (!sheets.isEmpty()) {
            initSheetOptions();
        } else if (!galleries.isEmpty()) {
            initGalleryOptions();
        } else {
            // With neither kind, the options panel is hidden and the preview is still shown.
            jPanelOptions.setVisible(false);
        }
        // Sets the page label and the enabled state of the buttons from the preview's page count
        // before the dialog is first shown.
        showPage();
        getRootPane().setDefaultButton(jButtonPrint);
        // Packed again after the options are added, so the dialog grows to fit them.
        pack();
    }

    /** The stored option tokens of a key, in order; empty when none are stored */
    private List<String> getStoredTokens(String key) {
        List<String> tokens = new ArrayList<String>();
        try {
            // StringTokenizer skips empty tokens, so an empty field between two bars shifts every
            // later index down by one.
            StringTokenizer tok = new StringTokenizer(Lastval.getString(db, key), "|");
            while (tok.hasMoreTokens()) {
                tokens.add(tok.nextToken());
            }
        } catch (SQLException sql) {
            sql.printStackTrace();
        }
        return tokens;
    }

    /** A stored flag token ("1" for true), or the default when there is none */
    private static boolean flag(List<String> tokens, int i, boolean def) {
        // After trimming, any token other than "1", such as "0" or "yes", reads as false; an index
        // past the end, as with a string of fewer fields, gives def.
        return i < tokens.size() ? tokens.get(i).trim().equals("1") : def;
    }

    private JCheckBox addOption(String text, boolean selected) {
        JCheckBox box = new JCheckBox(text, selected);
        // Each box reapplies every option at once, so toggling one redraws the preview with the
        // full current set.
        box.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                applyOptions();
            }
        });
        jPanelOptions.add(box);
        return box;
    }

    /**
     * Options of the logging sheets, shown as stored (the order of LOGSHTPREF: binomial, small
     * font, comments, images, well code, italics, sort, biostratigraphic comment,
     * semi-quantitative, specimen type); the sheets were made with the same.
     */
    private void initSheetOptions() {
        List<String> t = getStoredTokens("LOGSHTPREF");
        // Sort index 3 (Abundance) is kept when the sort token is missing or is not a number; for
        // example, "1|1|1|0|0|1" has only six tokens, so sort stays 3.
        int sort = 3;
        if (t.size() > 6) {
            try {
                sort = Integer.parseInt(t.get(6).trim());
            } catch (NumberFormatException nfe) {
                sort = 3;
            }
        }
        jPanelOptions.setBorder(BorderFactory.createTitledBorder("Logging sheet"));
        // The boxes are shown in a different order from the stored tokens; the index given to flag
        // picks each box's field.
        jCheckBoxWellCode = addOption("Well code in heading", flag(t, 4, false));
        jCheckBoxComments = addOption("Occurrence comments", flag(t, 2, true));
        jCheckBoxImages = addOption("Images", flag(t, 3, false));
        jCheckBoxItalics = addOption("Names in italics", flag(t, 5, true));
        jCheckBoxSmallFont = addOption("Small font", flag(t, 1, true));
        jCheckBoxBinomial = addOption("Names without author", flag(t, 0, false));
        jCheckBoxBSComments = addOption("Biostratigraphic comment", flag(t, 7, false));
        jCheckBoxSemiQuant = addOption("Abundance classes", flag(t, 8, false));
        jCheckBoxSpecType = addOption("Specimen type", flag(t, 9, true));
        jPanelOptions.add(new JLabel("Sort by:"));
        jComboBoxSort = new JComboBox(SORTS);
        // A stored index outside the range of SORTS, such as 7 or -1, also falls back to 3.
        jComboBoxSort.setSelectedIndex(sort >= 0 && sort < SORTS.length ? sort : 3);
        // Changing the sort reapplies all options, just as a checkbox does.
        jComboBoxSort.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                applyOptions();
            }
        });
        jPanelOptions.add(jComboBoxSort);
    }

    /**
     * Options of the image galleries, shown as stored (the order of IMGGALPREF: size, whole set,
     * occurrence comments, suite, category).
     */
    private void initGalleryOptions() {
        List<String> t = getStoredTokens("IMGGALPREF");
        // Only the first character of token 0 counts, upper-cased, so "s" and "Small" both pick
        // Small; with no token the size is 'M'.
        char size = !t.isEmpty() && !t.get(0).isEmpty() ? Character.toUpperCase(t.get(0).charAt(0)) : 'M';
        jPanelOptions.setBorder(BorderFactory.createTitledBorder("Image gallery"));
        jPanelOptions.add(new JLabel("Image size:"));
        jComboBoxSize = new JComboBox(SIZES);
        // Any character other than S or L selects Medium.
        jComboBoxSize.setSelectedIndex(size == 'S' ? 0 : size == 'L' ? 2 : 1);
        jComboBoxSize.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                applyOptions();
            }
        });
        jPanelOptions.add(jComboBoxSize);
        jCheckBoxWholeSet = addOption("Every image of a set", flag(t, 1, false));
        jCheckBoxOccComments = addOption("Occurrence comments", flag(t, 2, false));
        jCheckBoxSuite = addOption("Suite in heading", flag(t, 3, true));
        jCheckBoxCat = addOption("Category with names", flag(t, 4, false));
    }

    /** Gives the prints the options shown and shows the pages again */
    private void applyOptions() {
        // Every sheet gets all ten values in the argument order of setProperties, which differs
        // both from the order the boxes are shown in and from the order of LOGSHTPREF.
        for (LoggingSheet sheet : sheets) {
            sheet.setProperties(jCheckBoxWellCode.isSelected(), jCheckBoxComments.isSelected(),
                    jCheckBoxImages.isSelected(), jCheckBoxItalics.isSelected(), jCheckBoxSmallFont.isSelected(),
                    jCheckBoxBinomial.isSelected(), jComboBoxSort.getSelectedIndex(),
                    jCheckBoxBSComments.isSelected(), jCheckBoxSemiQuant.isSelected(), jCheckBoxSpecType.isSelected());
        }
        // The gallery controls were never built when sheets exist, so galleries are touched only
        // when there are none.
        if (sheets.isEmpty()) {
            for (ImageGallery gallery : galleries) {
                // Selected index 0, 1 or 2 becomes 'S', 'M' or 'L'.
                gallery.setProperties("SML".charAt(jComboBoxSize.getSelectedIndex()), jCheckBoxWholeSet.isSelected(),
                        jCheckBoxOccComments.isSelected(), jCheckBoxSuite.isSelected(), jCheckBoxCat.isSelected());
            }
        }
        // The prints have changed, so showPage reads the page count again and clamps page into it.
        showPage();
    }

    /** Keeps the options shown in the user's preferences */
    private void storeOptions() {
        try {
            if (!sheets.isEmpty()) {
                // Ten fields in the order initSheetOptions reads them, with the sort as its index,
                // for example "0|1|1|0|0|1|3|0|0|1".
                Lastval.putString(db, "LOGSHTPREF", b(jCheckBoxBinomial) + "|" + b(jCheckBoxSmallFont) + "|"
                        + b(jCheckBoxComments) + "|" + b(jCheckBoxImages) + "|" + b(jCheckBoxWellCode) + "|"
                        + b(jCheckBoxItalics) + "|" + jComboBoxSort.getSelectedIndex() + "|" + b(jCheckBoxBSComments)
                        + "|" + b(jCheckBoxSemiQuant) + "|" + b(jCheckBoxSpecType));
            } else if (!galleries.isEmpty()) {
                // The size character comes first, then the four flags in the order
                // initGalleryOptions reads them, for example "M|0|0|1|0".
                Lastval.putString(db, "IMGGALPREF", "SML".charAt(jComboBoxSize.getSelectedIndex()) + "|"
                        + b(jCheckBoxWholeSet) + "|" + b(jCheckBoxOccComments) + "|" + b(jCheckBoxSuite) + "|"
                        + b(jCheckBoxCat));
            } else {
                // With no options shown there is nothing to store and nothing to commit.
                return;
            }
            // Committed only after a successful write; on an SQLException the write is rolled back
            // and the error is shown instead.
            db.commit();
        } catch (SQLException sql) {
            db.doRollback();
            FrameRensaza.showStackError("SQL Error storing print options", sql, db);
        }
    }

    private static String b(JCheckBox box) {
        // "1" for a selected box and "0" otherwise, matching what flag reads back.
        return box.isSelected() ? "1" : "0";
    }

    /** Shows the current page and the page numbers */
    private void showPage() {
        // page is clamped to 0..n-1 so that Previous and Next can step freely; for example, n = 3
        // and page = 5 give page 2, and n = 0 gives page 0 with Print disabled.
        int n = preview.getNumPages();
        page = Math.max(0, Math.min(page, n - 1));
        preview.setPage(page);
        // The label shows the page counting from 1.
        jLabelPage.setText(n > 0 ? "Page " + (page + 1) + " of " + n : "Nothing to print");
        jButtonPrevious.setEnabled(page > 0);
        jButtonNext.setEnabled(page < n - 1);
        jButtonPrint.setEnabled(n > 0);
        preview.repaint();
    }

    private void initComponents() {
        jButtonPrevious = new JButton();
        jLabelPage = new JLabel();
        jButtonNext = new JButton();
        jButtonPageSetup = new JButton();
        jPanelPreview = new JPanel();
        jPanelOptions = new JPanel();
        jButtonPrint = new JButton();
        jButtonCancel = new JButton();

        // Closing the window disposes the dialog without touching isPrint, which therefore stays
        // false.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

        jButtonPrevious.setText("< Previous");
        jButtonPrevious.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                // page may step out of range here; showPage clamps it.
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

        jButtonPageSetup.setText("Page Setup...");
        jButtonPageSetup.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonPageSetupActionPerformed(evt);
            }
        });

        jPanelPreview.setLayout(new BorderLayout());
        // The preferred pixel size of the preview area, which the layout can stretch.
        jPanelPreview.setPreferredSize(new Dimension(480, 620));

        jButtonPrint.setText("Print");
        jButtonPrint.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                // The options are stored before closing; a storage error is reported, but isPrint
                // is still set to true afterwards.
                storeOptions();
                isPrint = true;
                dispose();
            }
        });

        jButtonCancel.setText("Cancel");
        jButtonCancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                isPrint = false;
                dispose();
            }
        });

        // Three rows: page navigation with Page Setup pushed to the right, the preview beside the
        // options, then Print and Cancel aligned to the right.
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
                        .add(jButtonPageSetup))
                    .add(layout.createSequentialGroup()
                        .add(jPanelPreview, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(jPanelOptions, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                    .add(GroupLayout.TRAILING, layout.createSequentialGroup()
                        .add(jButtonPrint)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(jButtonCancel)))
                .addContainerGap())
        );

        // Each pair of linked buttons takes the larger of the two widths.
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
                    .add(jButtonPageSetup))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(layout.createParallelGroup(GroupLayout.LEADING)
                    .add(jPanelPreview, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .add(jPanelOptions, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.UNRELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jButtonPrint)
                    .add(jButtonCancel))
                .addContainerGap())
        );

        pack();
    }

    /** Asks for the page format; the preview is laid out again in the new one */
    private void jButtonPageSetupActionPerformed(ActionEvent evt) {
        PageFormat newPf = job.pageDialog(pf);
        // PrinterJob.pageDialog returns the same object when the user cancels, so an identity
        // check tells a cancel from a change.
        if (newPf == pf) {
            return;
        }
        pf = newPf;
        jPanelPreview.remove(preview);
        // A new panel is built from the prints in the new format; the options already applied to
        // the prints with setProperties stay with them.
        preview = new PrintJPanel(prints, pf);
        jPanelPreview.add(preview, BorderLayout.CENTER);
        // revalidate lays out the swapped child; showPage then clamps page to the new page count.
        jPanelPreview.revalidate();
        showPage();
    }
}
