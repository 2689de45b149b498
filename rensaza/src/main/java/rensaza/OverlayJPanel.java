/*
 * Swing panel that draws an overlay grid of taxa above a 50-pixel button bar, and turns mouse and
 * key input into either grid edits or sample occurrence records. In design mode, clicks and drags
 * select cells and fillSpecies places dropped taxa. Selections are moved with setCellMoveDropRange
 * then moveSelectedTaxa, and OK or Cancel stores or reloads the overlay map. In count mode the
 * focused cell's taxon gets counts, subjective abundances or outside-count entries written through
 * the Smpdtl, committed on the SBdb and posted to the undo support. Cells are addressed as a
 * number col + row * cols, or as Points whose x/y order differs between the two getCell methods,
 * and overlay or sample changes reset the cached font size and repaint.
 */
package rensaza;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;

import javax.sound.sampled.Clip;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.undo.UndoableEditSupport;

import model2.AbnScheme;
import model2.ImageSet;
import model2.Overlay;
import model2.SBdb;
import model2.Smpdtl;
import model2.Taxon;
import model2.TaxonOcc;
import model2.Well;

import util.SB;
import util.SBException;

/**
 * Panel showing taxa placed in an overlay grid, used to design the grid and to
 * record occurrences for a sample.
 */
public class OverlayJPanel extends JPanel implements Printable, Observer, DragGestureListener {

    /**
     * Grid model whose rows, columns, cell taxa, selection flags and image/code settings drive all
     * drawing and hit tests; the constructor registers this panel as its observer.
     */
    private Overlay overlay = null;
    /**
     * Scale factor used only by getPoint and setRubberBandMode, where drawing units are hundredths
     * of a millimetre.
     */
    public float zoom = 1.0f;
    /**
     * Pixels per millimetre at 72 per inch: 72 / 25.4 ≈ 2.835. So 72 pixels at zoom 1 map back to
     * 25.4 mm in getPoint, and print divides the imageable size by it for its millimetre log.
     */
    public static final float pixPerMM = 72 / 25.4f;
    public boolean antialias = true;
    final int nControls = 16;
    /**
     * Height in pixels of the button bar along the bottom of the visible area. Every grid
     * calculation subtracts it from the visible height, and inMenuBar treats the lowest BAR_HEIGHT
     * pixels as the bar.
     */
    static final float BAR_HEIGHT = 50.0f;

    final Color selectedColour = new Color(255, 255, 150);
    /**
     * Fill for cells whose taxon already has an occurrence in the current sample; marker
     * occurrences use pink instead.
     */
    final Color loggedColour = new Color(230, 230, 255);
    final Color SBUGSPURPLE = new Color(148, 49, 99);
    final Color bgGrey = new Color(240, 240, 240);
    /**
     * Cell number (col + row * cols) of the focused cell in count mode, or -1 for none; Enter,
     * Delete, the arrow keys and the sample box all read it.
     */
    int selectedCell = -1;
    int lastCell = -1;
    /**
     * The last two released cells as (row, col) Points, oldest first. MouseReleased shifts them,
     * and MouseClicked accepts a double click only when both are equal.
     */
    Point[] cellClicked = new Point[2];
    boolean inDrag = false;
    /**
     * True while recording occurrences, false while editing the grid layout; the bottom bar, click
     * handling and selection drawing all switch on it.
     */
    boolean countMode = true;
    Smpdtl smpdtl; // Used in tracking occurrences
    /**
     * May be null; with no well the constructor starts in design mode and drawQualBar falls back
     * to quant mode.
     */
    Well well;
    SBdb db;
    /**
     * Cached font size for taxon names, where 0 means stale and setupTaxonTextSize recalculates it
     * on the next paint. Observer updates, fillSpecies and Remove Selected reset it.
     */
    int taxonTextSize = 0;
    Font taxonFont;
    int nCategories = 0; // Number of categories on the current list
    /**
     * Border colour per genus ID, rebuilt by setupTaxonTextSize and used only when fewer than two
     * categories are on the grid.
     */
    HashMap<Integer, Color> genColours = new HashMap<>();
    /**
     * Settings applied to the next occurrence: quant or qualitative entry, and the reworked,
     * caved, marker and questionable attributes. The bar buttons and the keys C, M, Q and R toggle
     * the last four.
     */
    boolean isQuant = true, isReworked = false, isCaved = false, isMarker = false, isQuestionable = false;
    private boolean insertRow = true; // insert new items in a row, else column
    /**
     * 0 turns the limit off; incrementCount compares it with the sample's total count before each
     * change.
     */
    private int totaliser = 0;  // Target for number of fossils.  Once reached new occurences ignored
    boolean showCMF = false; // C, M or F row of boxes in quant mode

    /**
     * Collects each undoable edit returned by the Smpdtl insert and increment calls; listeners
     * attach through getUndoSupport.
     */
    private UndoableEditSupport undoSupport = new UndoableEditSupport();
    /**
     * Clip handed to SB.playSound and replaced by its return value on each occurrence sound.
     */
    private Clip soundClip;
    private FrameSamples frameSamples;

    // Abundance sizes
    enum Sizes {

        /**
         * Size classes for counts; incrementCount passes COARSE, MEDIUM and FINE as size index 1,
         * 2 and 3.
         */
        COARSE, MEDIUM, FINE
    };
    /**
     * Size class that the next count goes to; setCMF resets it to MEDIUM, and without C, M, F
     * boxes it stays MEDIUM.
     */
    Sizes size = Sizes.MEDIUM;

    Font bigFont = new Font("Tahoma", Font.BOLD, 40);

    // Count mode menu buttons
    static final int BUT_MODE = 0,
            BUT_QUANT_MODE = 1,
            BUT_QUANT = 2,
            BUT_SAMPLE = 3,
            BUT_MKR = 4,
            BUT_CV = 5,
            BUT_RW = 6,
            BUT_CONF = 7,
            BUT_IMAGE = 8,
            BUT_ENTER = 9;
    /**
     * Relative widths of the count bar buttons, indexed by the BUT_ constants, which drawCountBar
     * turns into shares of the bar width. setCMF rewrites the quant and sample entries so the sum
     * stays 545 in both layouts.
     */
    int cBarButtons[] = {40, 30, 0, 0, 30, 30, 30, 30, 30, 50};
    Color cBarFillColours[] = {Color.WHITE, Color.WHITE, Color.WHITE, Color.WHITE, Color.WHITE, Color.WHITE, Color.WHITE, Color.WHITE, Color.WHITE, Color.WHITE};
    /**
     * Light grey text marks the four attribute toggles as off until setActiveColour switches them
     * on.
     */
    Color cBarTextColours[] = {Color.BLACK, Color.BLACK, Color.BLACK, Color.BLACK, Color.LIGHT_GRAY, Color.LIGHT_GRAY, Color.LIGHT_GRAY, Color.LIGHT_GRAY, Color.BLACK, Color.BLACK};
    /**
     * Labels drawn through drawStringTokenized; the empty entries belong to the abundance box, the
     * sample box and the image button, which draw their own content.
     */
    String[] cBarText = {"Design", "Q/SQ", "", "", "Mkr", "Cv", "Rw", "?", "", "ENTER"};
    /**
     * Pixels per width unit, set in drawCountBar and reused by handleCountMenuButton, so hit tests
     * use the widths of the last paint.
     */
    float cBarColWidth;

    // Design mode menu buttons
    static final int BUT_ROW = 0,
            BUT_COL = 1,
            BUT_CLEAR = 2,
            BUT_ARRANGE = 3,
            BUT_DIMAGE = 4,
            BUT_OK = 5,
            BUT_CANCEL = 6;
    /**
     * Relative widths of the design bar buttons, indexed BUT_ROW to BUT_CANCEL; they sum to 390
     * units.
     */
    int dBarButtons[] = {60, 60, 60, 60, 30, 60, 60};
    Color dBarFillColours[] = {Color.WHITE, Color.WHITE, Color.WHITE, Color.WHITE, Color.WHITE, Color.WHITE, Color.WHITE};
    Color dBarTextColours[] = {Color.BLACK, Color.BLACK, Color.BLACK, Color.BLACK, Color.BLACK, Color.BLACK, Color.BLACK};
    String[] dBarText = {"Insert by Row", "Insert by Column", "Remove Selected", "Auto Arrange", "", "OK", "Cancel"};
    /**
     * Pixels per design width unit from the last drawDesignBar, used by handleDesignMenuButton.
     */
    float dBarColWidth;

    // Quant buttons
    static final int BUT_COARSE = 100, BUT_MED = 101, BUT_FINE = 102;
    /**
     * Equal weights, so each size box takes a third of the abundance box.
     */
    int[] quantBarButtons = {1, 1, 1};
    /**
     * Row 0 is shown when C, M, F boxes are on; row 1 labels only the middle box, since without
     * them every count goes to MEDIUM.
     */
    String[][] quantBarText = {{"coarse", "medium", "fine"}, {"", "counts", ""}};
    Color quantBarFillColours[] = {Color.LIGHT_GRAY, SBUGSPURPLE, Color.LIGHT_GRAY};
    Color quantBarTextColours[] = {Color.BLACK, Color.WHITE, Color.BLACK};
    float quantBarColWidth;
    /**
     * Left x of the abundance box inside the count bar, recorded by drawCountBar for the quant and
     * qual hit tests.
     */
    int quantX;

    // Qual buttons
    AbnScheme scheme = null;
    /**
     * Index into the scheme's classes of the abundance that clickedEnter records and drawQualBar
     * highlights.
     */
    int selectedAbn = 1;
    /**
     * Width in pixels of the abundance box from the last paint; 0 when its weight is 0.
     */
    float quantBarWidth = 0.0f;
    Image backgroundImage;
    Image cameraIcon;
    boolean sampleTotalMessage = false; // Has sample total message been displayed
    /**
     * Digits typed in count mode accumulate here; keys 1 then 2 give "12". Any positive value
     * replaces the step of one in incrementCount and is shown in the sample box.
     */
    String tempCount = "-1";   // used to type-in counts -1 for standard occurrence adding

    class LastPos {

        String string;
        int x, y;

        private LastPos(String string, int x, int y) {
            this.string = string;
            this.x = x;
            this.y = y;
        }
    }
    LastPos lastPos = null;

    UndoableEditSupport getUndoSupport() {
        return undoSupport;
    }

    Overlay getOverlay() {
        return overlay;
    }

    public void setTotaliser(int n) {
        totaliser = n;
    }

    // Toggle C,M,F boxes
    void setCMF(boolean cmf) {
        // Stores the flag and resets the size, then picks the bar layout. The condition reduces to
        // isQuant && !showCMF: quant counts without C, M, F boxes get no abundance box and a
        // 275-unit sample box. Otherwise the abundance box gets 175 units and the sample box 100.
        // Both layouts total 545 units, so the other buttons keep their widths.
        this.showCMF = cmf;
        // Have to set size every time to clear any buttons selected
        size = Sizes.MEDIUM;
        // Hide the quant box unless showing C,M,F or in qualitative mode
        if (isQuant && (!isQuant || !showCMF)) {
            cBarButtons[BUT_QUANT] = 0;
            cBarButtons[BUT_SAMPLE] = 275;
        } else {
            cBarButtons[BUT_QUANT] = 175;
            cBarButtons[BUT_SAMPLE] = 100;
        }
        repaint();
    }

    public int getTotaliser() {
        return totaliser;
    }

    void close() {
        // Detaches every observer of the overlay, not only this panel; call it when the panel is
        // discarded.
        overlay.deleteObservers();
    }

    /**
     * The sample is set before the mode is chosen: with no well the panel opens in design mode
     * with Insert by Row highlighted. init loads the camera icon and installs drag support, setCMF
     * sizes the count bar, and only then is the overlay observed.
     */
    public OverlayJPanel(SBdb db, Overlay overlay, Well well, Smpdtl smpdtl, boolean cmf, FrameSamples frameSamples) {
        setBackground(Color.WHITE);
        this.db = db;
        this.overlay = overlay;
        this.frameSamples = frameSamples;
        // Both fields are still null here, so a null sample is accepted; a non-null one is
        // observed at once.
        setSmpdtl(well, smpdtl);
        if (well == null) {
            // No well, so start in design mode
            countMode = false;
            setActiveDesignColour(insertRow, BUT_ROW);
            setActiveDesignColour(!insertRow, BUT_COL);
        }
        init();
        setCMF(cmf);
        overlay.addObserver(this);
    }

    /**
     * Do any required initialisations.
     */
    private void init() {
        // Get camera icon
        cameraIcon = Toolkit.getDefaultToolkit().createImage(getClass().getResource("/rensaza/icon_new/Camera.gif"));

        // Drag source
        setTransferHandler(new TaxonTransferHandler(null));
        // dragGestureRecognized casts the installed transfer handler back to TaxonTransferHandler,
        // so installing another type breaks dragging; the recognizer below reports move gestures
        // started on this panel to it.
        DragSource ds = new DragSource();
        ds.createDefaultDragGestureRecognizer(this,
                DnDConstants.ACTION_MOVE,
                this);
    }

    @Override
    public void dragGestureRecognized(DragGestureEvent dge) {
        //Get the Cursor
        Cursor cursor = null;
        // A null cursor lets startDrag pick the platform default; only copy actions get the
        // copy-drop cursor explicitly.
        if (dge.getDragAction() == DnDConstants.ACTION_COPY) {
            cursor = DragSource.DefaultCopyDrop;
        }
        TaxonTransferHandler h = (TaxonTransferHandler) getTransferHandler();
        // createTransferable is given this panel as the source component of the drag.
        dge.startDrag(cursor, h.createTransferable(this));
    }

    public boolean isCountMode() {
        return countMode;
    }

    /**
     * Well can be null.
     */
    void setSmpdtl(Well w, Smpdtl d) {
        if (w != well) {
            well = w;
        }
        // Moves the observer registration from the old sample to the new one, so a replaced sample
        // no longer repaints this panel. d must be non-null whenever it differs from the current
        // sample, since addObserver is called on it.
        if (d != smpdtl) {
            if (smpdtl != null) {
                smpdtl.deleteObserver(this);
            }
            smpdtl = d;
            smpdtl.addObserver(this);
        }
        // Repaint in case marker/cav/rw states change.
        sampleTotalMessage = false;
        // The total-reached flag was just cleared, so the "Total count reached" dialog can show
        // once more for this sample.
        repaint();
    }

    @Override
    public void update(Observable obs, Object obj) {
        // Both the overlay and the sample call this; any change may alter names or occurrence
        // text, so the cached font size is dropped.
        taxonTextSize = 0;  // Force recalculation of taxon text size
        repaint();
    }

    void setCellRange(int selectedCell, int clickedCell) throws SQLException, SBException {
        // Selects the inclusive rectangle spanned by two cell numbers. With 4 columns, cells 1 and
        // 10 are (row 0, col 1) and (row 2, col 2), so rows 0–2 by columns 1–2, six cells, are
        // selected and painted at once.
        int minCol = Math.min(getCol(selectedCell), getCol(clickedCell));
        int maxCol = Math.max(getCol(selectedCell), getCol(clickedCell));
        int minRow = Math.min(getRow(selectedCell), getRow(clickedCell));
        int maxRow = Math.max(getRow(selectedCell), getRow(clickedCell));
        for (int row = 0; row < overlay.getRows(); row++) {
            if (row >= minRow && row <= maxRow) {
                for (int col = 0; col < overlay.getCols(); col++) {
                    if (col >= minCol && col <= maxCol) {
                        // Point x is the row and y the column here, the convention of
                        // getCell(MouseEvent).
                        setCellSelection(new Point(row, col), true);
                    }
                }
            }
        }
    }

    void setCellSelection(Point cell, boolean selected) throws SQLException, SBException {
        // Paints straight onto the component's current Graphics instead of waiting for repaint, so
        // the change shows during a drag; the next full paint redraws from the overlay's selection
        // flags. The panel must be displayable, as getGraphics returns null otherwise.
        Graphics2D g = (Graphics2D) getGraphics();
        Rectangle thisVisibleRect = getVisibleRect();
        // Cell size is visible width over columns and visible height less the bar over rows; 800
        // by 450 pixels with 8 columns and 4 rows gives 100 by 100-pixel cells.
        double gridWidth = thisVisibleRect.getWidth() / overlay.getCols();
        double gridHeight = (thisVisibleRect.getHeight() - BAR_HEIGHT) / overlay.getRows();
        // Deselected cells go back to white, covering any logged or marker fill until the next
        // full paint.
        g.setColor((selected ? selectedColour : Color.WHITE));
        int row = cell.x;
        int col = cell.y;
        overlay.setSelection(row, col, selected);
        g.fillRect((int) (col * gridWidth), (int) (row * gridHeight), (int) gridWidth, (int) gridHeight);
        // Redraw the taxon
        g.setColor(Color.BLACK);
        // specID 0 marks an empty cell throughout this class; positive IDs are looked up in the
        // database so the name is redrawn over the new fill.
        int specID = overlay.getSpecID(row, col);
        if (specID > 0) {
            Taxon taxon = db.getTaxon(specID);
            drawTaxonString(g, taxonFont, taxon, (int) (col * gridWidth), (int) (row * gridHeight), (int) gridWidth, (int) gridHeight, overlay.getCols() / 32);

        }
    }

    public boolean setCellMoveDropRange(Point lastPoint, Point dropPoint) throws SQLException {
        // Draws the move feedback and tells whether the selection's bounding box fits at the drop
        // point; moveSelectedTaxa relies on this check before writing.
        Graphics2D g = (Graphics2D) getGraphics();
        Rectangle thisVisibleRect = getVisibleRect();
        double gridWidth = thisVisibleRect.getWidth() / overlay.getCols();
        double gridHeight = (thisVisibleRect.getHeight() - BAR_HEIGHT) / overlay.getRows();
        // Find total size of taxon-selected group
        int minCol = overlay.getCols();
        int maxCol = -1;
        int minRow = overlay.getRows();;
        int maxRow = -1;
        // Bounding box of all selected cells, starting from out-of-range extremes so the first
        // selected cell sets all four bounds.
        for (int row = 0; row < overlay.getRows(); row++) {
            for (int col = 0; col < overlay.getCols(); col++) {
                if (overlay.getSelection(row, col)) {
                    if (col < minCol) {
                        minCol = col;
                    }
                    if (col > maxCol) {
                        maxCol = col;
                    }
                    if (row < minRow) {
                        minRow = row;
                    }
                    if (row > maxRow) {
                        maxRow = row;
                    }
                }
            }
        }
        boolean canDrop = true;
        // getCell(Point) returns (col, row), so x is the drop column and y the drop row.
        int dropCol = getCell(dropPoint).x;
        int dropRow = getCell(dropPoint).y;
        int dropWidth = (maxCol - minCol) + 1;
        int dropHeight = (maxRow - minRow) + 1;
        if (dropRow >= overlay.getRows() || dropCol >= overlay.getCols()) {
            canDrop = false;
        } else {
            // Copy of the grid with the selection's bounding box emptied, because those cells are
            // vacated by the move, so a drop may overlap the selection's old place.
            int[][] map = new int[overlay.getRows()][overlay.getCols()];
            for (int row = 0; row < overlay.getRows(); row++) {
                for (int col = 0; col < overlay.getCols(); col++) {
                    if (row >= minRow && row <= maxRow && col >= minCol && col <= maxCol) {
                        map[row][col] = 0;
                    } else {
                        map[row][col] = overlay.getSpecID(row, col);
                    }
                }
            }
            // The drop rectangle has the bounding box's size with its top-left at the drop cell,
            // and any part past the grid edge or any occupied cell rejects it. A 2 by 2 selection
            // dropped at column 3 of a 4-column grid reaches column 4 and fails.
            loop:
            for (int row = dropRow; row < (dropRow + dropHeight); row++) {
                if (row >= overlay.getRows()) {
                    canDrop = false;
                    break;
                }
                for (int col = dropCol; col < (dropCol + dropWidth); col++) {
                    if (col >= overlay.getCols()) {
                        canDrop = false;
                        break loop;
                    }
                    if (map[row][col] > 0) {
                        canDrop = false;
                        break loop;
                    }
                }
            }
            // Outline the selected region with a dashed line.
            float strokeWidth = 3.0f;
            // The dashed outline marks the selection's current bounding box and is drawn on every
            // call, valid drop or not.
            float[] dash = {strokeWidth, strokeWidth};
            g.setStroke(new BasicStroke(strokeWidth, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1.0f, dash, 0.0f));
            // (int) gridWidth * dropWidth truncates the cell size before multiplying, so on
            // fractional cell sizes the outline can fall a few pixels short of the cells' total
            // width.
            g.drawRect((int) (minCol * gridWidth), (int) (minRow * gridHeight), (int) gridWidth * dropWidth, (int) gridHeight * dropHeight);
            // Draw solid lines for drop site
            if (canDrop) {
                g.setStroke(new BasicStroke(strokeWidth));
                if (lastPoint != null) {
                    // The previous drop rectangle is overdrawn in light grey rather than erased; a
                    // full repaint redraws the grid without these marks.
                    g.setColor(Color.lightGray);
                    g.drawRect((int) (getCell(lastPoint).x * gridWidth), (int) (getCell(lastPoint).y * gridHeight), (int) gridWidth * dropWidth, (int) gridHeight * dropHeight);
                }
                g.setColor(Color.red);
                g.drawRect((int) (getCell(dropPoint).x * gridWidth), (int) (getCell(dropPoint).y * gridHeight), (int) gridWidth * dropWidth, (int) gridHeight * dropHeight);
            }
        }
        return canDrop;
    }

    void moveSelectedTaxa(Point start) throws SQLException, SBException {
        // Same bounding-box scan as setCellMoveDropRange; the two must agree because that method
        // validates the space this one writes into.
        int minCol = overlay.getCols();
        int maxCol = -1;
        int minRow = overlay.getRows();;
        int maxRow = -1;
        for (int row = 0; row < overlay.getRows(); row++) {
            for (int col = 0; col < overlay.getCols(); col++) {
                if (overlay.getSelection(row, col)) {
                    if (col < minCol) {
                        minCol = col;
                    }
                    if (col > maxCol) {
                        maxCol = col;
                    }
                    if (row < minRow) {
                        minRow = row;
                    }
                    if (row > maxRow) {
                        maxRow = row;
                    }
                }
            }
        }
        // Every cell inside the bounding box is zeroed, selected or not, before the selected taxa
        // are written back; afterwards the whole grid is written to the overlay cell by cell.
        int[][] map = new int[overlay.getRows()][overlay.getCols()];
        for (int row = 0; row < overlay.getRows(); row++) {
            for (int col = 0; col < overlay.getCols(); col++) {
                if (row >= minRow && row <= maxRow && col >= minCol && col <= maxCol) {
                    map[row][col] = 0;
                } else {
                    map[row][col] = overlay.getSpecID(row, col);
                }
            }
        }
        // start is a pixel point, which getCell(Point) turns into (col, row). There is no bounds
        // check below, so the drop must already have passed setCellMoveDropRange.
        Point startPoint = getCell(start);
        // Insert
        int insRow = startPoint.y;
        // Selected cells are packed: each source row holding a selection becomes the next target
        // row, and its selected cells go left to right from the start column with gaps closed.
        // Selected (1,0), (1,2) and (2,1) moved to column 3, row 0 of a 5-column grid land at
        // (0,3), (0,4) and (1,3).
        for (int row = 0; row < overlay.getRows(); row++) {
            int insCol = startPoint.x;
            boolean inSelectedRow = false;
            for (int col = 0; col < overlay.getCols(); col++) {
                if (overlay.getSelection(row, col)) {
                    map[insRow][insCol++] = overlay.getSpecID(row, col);
                    inSelectedRow = true;
                }
            }
            if (inSelectedRow) {
                insRow++;
            }
        }
        // Update overlay
        for (int row = 0; row < overlay.getRows(); row++) {
            for (int col = 0; col < overlay.getCols(); col++) {
                overlay.setCell(map[row][col], row, col);
            }
        }
    }

    public void setCellDropRange(Point lastPoint, Point dropPoint, int nItems) throws SQLException {
        Graphics2D g = (Graphics2D) getGraphics();
        Rectangle thisVisibleRect = getVisibleRect();
        double gridWidth = thisVisibleRect.getWidth() / overlay.getCols();
        double gridHeight = (thisVisibleRect.getHeight() - BAR_HEIGHT) / overlay.getRows();
        // The previous preview is repainted white to erase it before the new one is drawn grey, so
        // cells it covered lose any other fill until the next full paint. nItems sets how many
        // empty cells are shaded.
        if (lastPoint != null) {
            g.setColor(Color.white);
            paintCellDropRange(g, getCell(lastPoint), nItems, gridWidth, gridHeight);
        }
        g.setColor(Color.gray);
        paintCellDropRange(g, getCell(dropPoint), nItems, gridWidth, gridHeight);
        g.setColor(Color.BLACK);
    }

    /**
     * Fills a plain cols by rows block from cell without looking at occupancy.
     */
    private void paintCellDropRange(Graphics2D g, Point cell, int cols, int rows, double gridWidth, double gridHeight) throws SQLException {
        for (int row = cell.y; row < cell.y + rows; row++) {
            for (int col = cell.x; col < cell.x + cols; col++) {
                g.fillRect((int) (col * gridWidth), (int) (row * gridHeight), (int) gridWidth, (int) gridHeight);
            }
        }
    }

    /**
     * Previews where fillSpecies will place nItems taxa. It scans in the same order and skips
     * occupied cells, so the two methods must change together. Each following row (or column) is
     * scanned from its start. The passed Point is modified.
     */
    private void paintCellDropRange(Graphics2D g, Point cell, int nItems, double gridWidth, double gridHeight) throws SQLException {
        // Shading stops after nItems empty cells or at the grid end. In row mode from (col 2, row
        // 1) on a 4-column grid, 3 items shade (1,2), (1,3) and then (2,0) after the row wraps.
        int filled = 0;
        if (insertRow) {
            for (int row = cell.y; row < overlay.getRows(); row++) {
                for (int col = cell.x; col < overlay.getCols(); col++) {
                    if (overlay.getSpecID(row, col) == 0) {
                        g.fillRect((int) (col * gridWidth), (int) (row * gridHeight), (int) gridWidth, (int) gridHeight);
                        if (++filled >= nItems) {
                            return;
                        }
                    }
                }
                cell.x = 0;
            }
        } else {
            // columns
            for (int col = cell.x; col < overlay.getCols(); col++) {
                for (int row = cell.y; row < overlay.getRows(); row++) {
                    if (overlay.getSpecID(row, col) == 0) {
                        g.fillRect((int) (col * gridWidth), (int) (row * gridHeight), (int) gridWidth, (int) gridHeight);
                        if (++filled >= nItems) {
                            return;
                        }
                    }
                }
                cell.y = 0;
            }
        }
    }

    /**
     * Set list at start position on overlay.
     */
    void fillSpecies(Point start, List<Taxon> list) throws SQLException, SBException {
        // One iterator is shared over all empty cells, so each empty cell takes the next taxon not
        // already on the overlay, and occupied cells are skipped without using any taxon.
        Iterator<Taxon> it = list.iterator();
        // getCell returns (col, row), so x is the start column and y the start row; the wrapped
        // axis is reset to 0 after the first row or column.
        Point cell = getCell(start);
        if (insertRow) {
            for (int row = cell.y; row < overlay.getRows(); row++) {
                for (int col = cell.x; col < overlay.getCols(); col++) {
                    if (overlay.getSpecID(row, col) == 0) {
                        // Insert if not already present (can happen if user drags multiple items into a
                        // row which must then wrap.
                        while (it.hasNext()) {
                            int specID = it.next().getSpecID();
                            // Taxa already on the overlay are passed over without using a cell; if
                            // the rest of the list is all duplicates, the cell stays empty and the
                            // method returns.
                            if (!overlay.hasSpecID(specID)) {
                                overlay.setCell(specID, row, col);
                                taxonTextSize = 0;  // Force recalculation of taxon text size
                                break;
                            }
                        }
                        // Returns once the list is used up. An empty list returns at the first
                        // empty cell with nothing placed, and a grid without empty cells takes
                        // nothing.
                        if (!it.hasNext()) {
                            return;
                        }
                    }
                }
                cell.x = 0;
            }
        } else {
            // columns
            for (int col = cell.x; col < overlay.getCols(); col++) {
                for (int row = cell.y; row < overlay.getRows(); row++) {
                    if (overlay.getSpecID(row, col) == 0) {
                        // Insert if not already present (can happen if user drags multiple items into a
                        // row which must then wrap.
                        while (it.hasNext()) {
                            int specID = it.next().getSpecID();
                            if (!overlay.hasSpecID(specID)) {
                                overlay.setCell(specID, row, col);
                                taxonTextSize = 0;  // Force recalculation of taxon text size
                                break;
                            }
                        }
                        if (!it.hasNext()) {
                            return;
                        }
                    }
                }
                cell.y = 0;
            }
        }
    }

    /**
     * An on toggle gets a red fill with black text, an off one white with light grey text;
     * drawCountBar paints from these arrays.
     */
    private void setActiveColour(boolean active, int i) {
        if (active) {
            cBarFillColours[i] = Color.RED;
            cBarTextColours[i] = Color.BLACK;
        } else {
            cBarFillColours[i] = Color.WHITE;
            cBarTextColours[i] = Color.LIGHT_GRAY;
        }
    }

    /**
     * Callers pass insertRow and its negation for the two insert buttons, so exactly one of them
     * is purple.
     */
    private void setActiveDesignColour(boolean active, int i) {
        if (active) {
            dBarFillColours[i] = SBUGSPURPLE;
            dBarTextColours[i] = Color.WHITE;
        } else {
            dBarFillColours[i] = Color.LIGHT_GRAY;
            dBarTextColours[i] = Color.BLACK;
        }
    }

    /**
     * Greys all three size boxes, then highlights the one for code i, which must be 100–102
     * because i - BUT_COARSE indexes the colour arrays.
     */
    private void setQuantColour(int i) {
        for (int k = 0; k < Sizes.values().length; k++) {
            quantBarFillColours[k] = Color.LIGHT_GRAY;
            quantBarTextColours[k] = Color.BLACK;
        }
        quantBarFillColours[i - BUT_COARSE] = SBUGSPURPLE;
        quantBarTextColours[i - BUT_COARSE] = Color.WHITE;
    }

    /**
     * Handle clicks on qual/quant section of the menu bar.
     */
    private void handleQuantMenu(MouseEvent evt) {
        // In quant mode the click picks a size box; in qual mode it picks an abundance class.
        if (isQuant) {
            int button = handleQuantMenuButton(evt);
            switch (button) {
                case BUT_COARSE:
                    // Without C, M, F boxes only the medium box is labelled, so a click on an
                    // outer box just keeps the size at MEDIUM.
                    if (!showCMF) {
                        size = Sizes.MEDIUM;
                    } else if (size != Sizes.COARSE) {
                        setQuantColour(BUT_COARSE);
                        size = Sizes.COARSE;
                    }
                    break;
                case BUT_MED:
                    if (size != Sizes.MEDIUM) {
                        setQuantColour(BUT_MED);
                        size = Sizes.MEDIUM;
                    }
                    break;
                case BUT_FINE:
                    if (!showCMF) {
                        size = Sizes.MEDIUM;
                    } else if (size != Sizes.FINE) {
                        setQuantColour(BUT_FINE);
                        size = Sizes.FINE;
                    }
                    break;
            }
        } else {
            int button = handleQualMenuButton(evt);
            // handleQualMenuButton returns the class index plus 100, so subtracting 100 recovers
            // the index.
            selectedAbn = button - 100;
        }
    }

    /**
     * Handle clicks on the count mode menu bar.
     */
    private void handleCountMenu(MouseEvent evt) {
        // Indices from getMenuButton match the BUT_ constants; a click on no button returns 100
        // and, like the sample box (3), matches no case.
        int button = getMenuButton(evt);
        switch (button) {
            case 0: // Switch to design mode
                // Switching modes re-highlights the insert direction buttons for the design bar.
                countMode = !countMode;
                setActiveDesignColour(insertRow, 0);
                setActiveDesignColour(!insertRow, 1);
                break;
            case 1: // Qual./quant. mode
                isQuant = !isQuant;
                // Recomputes the bar weights, since qual mode shows the abundance box whatever
                // showCMF is.
                setCMF(showCMF);  // Force update of count-bar size
                break;
            case 2: // C,M,F or abundance selection
                handleQuantMenu(evt);
                break;
            case 4:
                isMarker = !isMarker;
                setActiveColour(isMarker, BUT_MKR);
                break;
            case 5:
                isCaved = !isCaved;
                setActiveColour(isCaved, BUT_CV);
                break;
            case 6:
                isReworked = !isReworked;
                setActiveColour(isReworked, BUT_RW);
                break;
            case 7:
                isQuestionable = !isQuestionable;
                setActiveColour(isQuestionable, BUT_CONF);
                break;
            case 8: // Full size Image mode
                // Toggles full-size images; paintComponent shows a wait cursor while they are
                // drawn.
                overlay.setImages(!overlay.showImages());
                break;
            case 9: // Enter
                try {
                    Taxon taxon = null;
                    // Enter acts on the focused cell's taxon only; an unset or empty cell does
                    // nothing.
                    if (selectedCell >= 0 && (taxon = overlay.getTaxon(getRow(selectedCell), getCol(selectedCell))) != null) {
                        if (isQuant) {
                            incrementCount(taxon, true);
                        } else {
                            clickedEnter(taxon);
                        }
                    }
                } catch (Exception e) {
                    // Any failure, including database errors, is shown in a dialog instead of
                    // escaping the mouse handler.
                    SB.showStackError(e.getMessage(), e);
                    e.printStackTrace();
                }
                break;
        }
    }

    /**
     * Set taxon arrangement mode
     */
    private void handleDesignMenu(MouseEvent evt) {
        int button = getMenuButton(evt);
        switch (button) {
            case 0: // Insert by row
                // The flag and colours change only when the direction actually switches.
                if (!insertRow) {
                    insertRow = true;
                    setActiveDesignColour(insertRow, 0);
                    setActiveDesignColour(!insertRow, 1);
                }
                break;
            case 1: // Insert by column
                if (insertRow) {
                    insertRow = false;
                    setActiveDesignColour(insertRow, 0);
                    setActiveDesignColour(!insertRow, 1);
                }
                break;
            case 2: // Remove selected
                // Removes the selected cells' taxa from the overlay, then clears the selection
                // flags.
                overlay.clearSelected();
                overlay.clearSelection();
                taxonTextSize = 0;  // Force recalculation of taxon text size
                repaint();
                break;
            case 3: // Auto-arange
                overlay.clearSelection();
                // Auto arrange lays taxa out in the current insert direction.
                overlay.autoArrange(insertRow);
                repaint();
                break;
            case 4: // Full size Image mode
                overlay.setImages(!overlay.showImages());
                break;
            case 5: // OK - save design changes
                // countMode flips only after storeMap returns, so a failed save shows the error
                // and leaves the panel in design mode with the edits in place.
                try {
                    selectedCell = -1;
                    overlay.clearSelection();
                    overlay.storeMap();
                    countMode = !countMode;
                } catch (Exception e) {
                    SB.showStackError(e.getMessage(), e);
                }
                break;
            case 6: // Cancel - return to main mode with no changes
                // reload discards unsaved design edits before returning to count mode; as with OK,
                // a failure keeps design mode.
                try {
                    selectedCell = -1;
                    overlay.clearSelection();
                    overlay.reload();
                    countMode = !countMode;
                } catch (Exception e) {
                    SB.showStackError(e.getMessage(), e);
                }
                break;
        }
    }

    // Click counts per component, reset by a timer, used to detect double-clicks on the same cell.
    public static final Map<Component, Integer> MULTI_CLICK_MAP = new HashMap<>();
    /**
     * Runs each ClickResetter on the Timer's own background thread, not the Swing event thread.
     */
    private Timer timer = new Timer();

    /**
     * Handle a click on the menu bar or the grid. Returns false on error.
     */
    boolean MouseClicked(MouseEvent evt) {
        // A click is a double click when AWT reports a click count above 1, or when it is the
        // second click on this component within 800 ms. Both cases also need the last two released
        // cells to be equal; two clicks 500 ms apart on one cell qualify even when the platform
        // counts them separately.
        boolean isDoubleClick = false;
        if (evt.getClickCount() > 1 && cellClicked[0].equals(cellClicked[1])) {
            // Double-click on top of each other
            isDoubleClick = true;
            // Removing the entry restarts counting for the next pair of clicks.
            MULTI_CLICK_MAP.remove(evt.getComponent());
        } else {
            Component comp = evt.getComponent();
            if (!MULTI_CLICK_MAP.containsKey(comp)) {
                MULTI_CLICK_MAP.put(comp, 1);
            } else {
                int oldCounter = MULTI_CLICK_MAP.get(comp);
                MULTI_CLICK_MAP.put(comp, oldCounter + 1);
            }
            // Every click that is not a double schedules its own reset, so a reset pending from an
            // earlier click can clear the counter sooner than 800 ms after the latest one.
            if (MULTI_CLICK_MAP.get(comp) == 2 && cellClicked[0].equals(cellClicked[1])) {
                MULTI_CLICK_MAP.remove(comp);
                isDoubleClick = true;
            } else {
                // Resets counter after 800ms:
                timer.schedule(new ClickResetter(comp), 800);
            }
        }
        try {
            // Bar clicks go to the current mode's menu and always repaint; anything above the bar
            // is a grid click.
            if (inMenuBar(evt)) {
                if (countMode) {
                    handleCountMenu(evt);
                } else {
                    handleDesignMenu(evt);
                }
                repaint();
            } else {
                overlay.clearSelection();
                int clickedCell = getCellNumber(evt);
                Taxon taxon = null;
                taxon = overlay.getTaxon(getRow(clickedCell), getCol(clickedCell));
                if (countMode) {
                    if (taxon == null) {
                        selectedCell = -1;
                    } else {
                        // Moving focus to another cell drops any typed count, so a number typed
                        // for one taxon is not applied to another.
                        if (selectedCell != clickedCell) {
                            tempCount = "-1";
                        }
                        selectedCell = clickedCell;
                    }
                    if (taxon != null && isDoubleClick) {
                        if (isQuant) {
                            // A double click with BUTTON1 calls incrementCount to increase; any
                            // other button calls it with toIncrease false.
                            if (evt.getButton() == 1) {
                                incrementCount(taxon, true);
                            } else {
                                incrementCount(taxon, false);
                            }
                        } else {
                            clickedEnter(taxon);
                        }
                    }
                } else {
                    boolean extendSelection = false;
                    // Shift without Ctrl extends the selection
                    int onmask = MouseEvent.SHIFT_DOWN_MASK;
                    int offmask = MouseEvent.CTRL_DOWN_MASK;
                    // Masking both bits and comparing with Shift alone rejects Shift+Ctrl;
                    // extending also needs an anchor cell in selectedCell.
                    if ((evt.getModifiersEx() & (onmask | offmask)) == onmask) {
                        if (selectedCell >= 0) {
                            extendSelection = true;
                        }
                    }
                    Point pcell = getCell(evt);
                    // Clicking a selected cell deselects it; Shift-click selects the rectangle
                    // from the anchor; a plain click selects the cell and makes it the new anchor.
                    if (overlay.getSelection(pcell.x, pcell.y)) {
                        setCellSelection(pcell, false);
                    } else if (extendSelection) {
                        setCellRange(selectedCell, clickedCell);
                    } else {
                        setCellSelection(pcell, true);
                        selectedCell = clickedCell;
                    }
                    if (taxon != null && isDoubleClick) {
                        // The wait cursor covers building the image dialog, which is centred on
                        // the click but kept no further left or up than the screen bounds' origin.
                        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                        DialogTaxonImages dialog = new DialogTaxonImages((JFrame) null, true, db, taxon);
                        dialog.setAlwaysOnTop(true);
                        Point p = evt.getLocationOnScreen();
                        Rectangle bounds = this.getGraphicsConfiguration().getBounds();
                        dialog.setLocation(Math.max(p.x - dialog.getWidth() / 2, bounds.x), Math.max(p.y - dialog.getHeight() / 2, bounds.y));
                        setCursor(Cursor.getDefaultCursor());
                        dialog.setVisible(true);
                    }
                }
                repaint();
            }
        } catch (Exception e) {
            // Failures are printed and reported as false rather than thrown to the caller.
            System.out.println("Exception in mouseClicked: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Reset mouse click map after a certain number of ms.
     */
    public class ClickResetter extends TimerTask {

        private Component component;

        public ClickResetter(Component component) {
            this.component = component;
        }

        @Override
        public void run() {
            // Dropping the counter makes the next click on that component count as a first click
            // again.
            OverlayJPanel.MULTI_CLICK_MAP.remove(component);
        }
    }

    void outsideCount(Taxon taxon) throws SQLException, SBException, FileNotFoundException, IOException {
        // Without a sample there is nothing to record.
        if (smpdtl == null) {
            return;
        }
        // Looks up the occurrence for this taxon, reworked flag and identification type '?' or
        // 'P'. Only when none exists is a new one with no counts inserted; either way the commit
        // and notification follow.
        TaxonOcc occ = smpdtl.getFss(taxon, isReworked, (isQuestionable ? '?' : 'P'), 0);
        if (occ == null) {
            undoSupport.postEdit(smpdtl.insertOccurrence(new TaxonOcc.Builder(db, taxon, isReworked, isQuestionable, 0).marker(isMarker).caved(isCaved), well.getWellID()));
        }
        // Commits on every call, so each entry is stored at once rather than batched.
        db.commit();
        // Make sure we tell the sample frame that something has changed
        smpdtl.notifyObservers();
    }

    void incrementCount(Taxon taxon, boolean toIncrease) throws SBException, SQLException, FileNotFoundException, IOException {
        if (smpdtl == null) {
            return;
        }
        // The sample's total is read before any change and compared with totaliser.
        int total = smpdtl.getTotalCount();
        TaxonOcc occ = smpdtl.getFss(taxon, isReworked, (isQuestionable ? '?' : 'P'), 0);
        if (occ != null) {
            // The limit check comes first, so once the total reaches a positive totaliser even
            // decreases are refused. The dialog shows once per sample until setSmpdtl clears the
            // flag.
            if (totaliser > 0 && total >= totaliser) {
                getToolkit().beep();
                if (!sampleTotalMessage) {
                    JOptionPane.showMessageDialog(this, "Total count reached", "Samples", JOptionPane.INFORMATION_MESSAGE);
                    this.sampleTotalMessage = true;
                }
                return;
            }
            // Size index is 1, 2 or 3 for coarse, medium or fine. A decrease is ignored when that
            // size's count is already zero.
            int nSize = 0;
            switch (size) {
                case COARSE:
                    if (occ.getCoarse() == 0 && !toIncrease) {
                        return;
                    } else {
                        nSize = 1;
                    }
                    break;
                case MEDIUM:
                    if (occ.getMedium() == 0 && !toIncrease) {
                        return;
                    } else {
                        nSize = 2;
                    }
                    break;
                case FINE:
                    if (occ.getFine() == 0 && !toIncrease) {
                        return;
                    } else {
                        nSize = 3;
                    }
                    break;
            }
            // A typed count replaces the step of one and is passed as a positive amount whatever
            // the direction; typing 12 then Enter adds 12 to the chosen size.
            if (Integer.parseInt(tempCount) > 0) {
                undoSupport.postEdit(smpdtl.incrementOcc(well.getWellID(), smpdtl.getSample().getSampID(), occ, nSize, Integer.parseInt(tempCount), true));
            } else {
                undoSupport.postEdit(smpdtl.incrementOcc(well.getWellID(), smpdtl.getSample().getSampID(), occ, nSize, toIncrease ? 1 : -1, true));
            }
        } else {
            // First entry for this taxon: one normally, zero once the total limit is reached, but
            // a typed count is used even then. Only the chosen size gets the amount, so FINE with
            // 3 typed gives counts (0, 0, 3).
            int increment = 1;
            if (totaliser > 0 && total >= totaliser) {
                increment = 0;
            }
            if (Integer.parseInt(tempCount) > 0) {
                increment = Integer.parseInt(tempCount);
            }
            undoSupport.postEdit(smpdtl.insertOccurrence(new TaxonOcc.Builder(db, taxon, isReworked, isQuestionable, 0).marker(isMarker).caved(isCaved).count((size == Sizes.COARSE ? increment : 0), (size == Sizes.MEDIUM ? increment : 0), (size == Sizes.FINE ? increment : 0)), well.getWellID()));
        }
        db.commit();
        // Make sure we tell the sample frame that something has changed
        smpdtl.notifyObservers();
        // The sound plays only when the samples frame has occurrence sounds turned on.
        if (frameSamples.playOccSounds()) {
            playSound();
        }
    }

    private void clickedEnter(Taxon taxon) throws SQLException, SBException, FileNotFoundException, IOException {
        if (smpdtl == null) {
            return;
        }
        // Same lookup key as incrementCount: taxon, reworked flag and '?' or 'P' identification.
        TaxonOcc occ = smpdtl.getFss(taxon, isReworked, (isQuestionable ? '?' : 'P'), 0);
        // scheme is set only by drawQualBar, so the qual bar must have been painted for this
        // sample before Enter can record anything.
        if (scheme == null) {
            JOptionPane.showMessageDialog(this, "Select abundance scheme for suite", "Overlay", JOptionPane.INFORMATION_MESSAGE);
            getToolkit().beep();
            return;
        }
        // Text of the selected abundance class, stored as the subjective abundance.
        String subjAbund = scheme.getEntry(selectedAbn);
        if (occ != null) {
            // An occurrence that already has counts keeps them; only occurrences without counts
            // take a subjective abundance.
            if (occ.getTotalCount() > 0) {
                return;
            }
            smpdtl.incremenetOcc(well.getWellID(), occ, subjAbund);
        } else {
            undoSupport.postEdit(smpdtl.insertOccurrence(new TaxonOcc.Builder(db, taxon, isReworked, isQuestionable, 0).subjAbund(subjAbund).marker(isMarker).caved(isCaved), well.getWellID()));
        }
        db.commit();
        // Make sure we tell the sample frame that something has changed
        smpdtl.notifyObservers();
        if (frameSamples.playOccSounds()) {
            playSound();
        }
    }

    private void playSound() {
        soundClip = SB.playSound(frameSamples, soundClip, "/rensaza/wav/Swat.wav", "win.sound.exclamation");
    }

    void keyPressed(KeyEvent evt) {
        try {
            Taxon taxon;
            // Enter records for the focused cell and then clears the typed count, even when no
            // taxon is focused.
            if (evt.getKeyCode() == KeyEvent.VK_ENTER) {
                if (selectedCell >= 0 && (taxon = overlay.getTaxon(getRow(selectedCell), getCol(selectedCell))) != null) {
                    if (isQuant) {
                        incrementCount(taxon, true);
                    } else {
                        clickedEnter(taxon);
                    }
                    repaint();
                }
                tempCount = "-1";
                return;
            } else if (evt.getKeyCode() == KeyEvent.VK_DELETE) {
                // The typed count is cleared before the call, so Delete always subtracts one; it
                // subtracts only in quant mode.
                tempCount = "-1";
                if (selectedCell >= 0 && (taxon = overlay.getTaxon(getRow(selectedCell), getCol(selectedCell))) != null) {
                    if (isQuant) {
                        incrementCount(taxon, false);
                    }
                    repaint();
                }
                return;
            } else if (evt.getKeyCode() == KeyEvent.VK_ADD) {
                // Numeric-keypad plus records an outside-count entry with no counts for the
                // focused taxon, in quant mode only.
                taxon = null;
                if (selectedCell >= 0 && (taxon = overlay.getTaxon(getRow(selectedCell), getCol(selectedCell))) != null) {
                    if (isQuant) {
                        outsideCount(taxon);
                    }
                    repaint();
                }
                tempCount = "-1";
                return;
            }
            // Navigate with cursor keys
            else if (evt.getKeyCode() == KeyEvent.VK_DOWN) {
                // Arrow keys move focus one cell only when the neighbour holds a taxon; they never
                // jump over empty cells or wrap at an edge.
                if (selectedCell >= 0) {
                    int row = getRow(selectedCell) + 1;
                    int col = getCol(selectedCell);
                    if (row < overlay.getRows() && overlay.getTaxon(row, col) != null) {
                        // New focus as a cell number, col + row * cols.
                        selectedCell = col + (row * overlay.getCols());
                        tempCount = "-1";
                        repaint();
                        return;
                    }
                }
                return;
            } else if (evt.getKeyCode() == KeyEvent.VK_UP) {
                if (selectedCell >= 0) {
                    int row = getRow(selectedCell) - 1;
                    int col = getCol(selectedCell);
                    if (row >= 0 && overlay.getTaxon(row, col) != null) {
                        selectedCell = col + (row * overlay.getCols());
                        tempCount = "-1";
                        repaint();
                        return;
                    }
                }
                return;
            } else if (evt.getKeyCode() == KeyEvent.VK_LEFT) {
                if (selectedCell >= 0) {
                    int row = getRow(selectedCell);
                    int col = getCol(selectedCell) - 1;
                    if (col >= 0 && overlay.getTaxon(row, col) != null) {
                        selectedCell = col + (row * overlay.getCols());
                        tempCount = "-1";
                        repaint();
                        return;
                    }
                }
                return;
            } else if (evt.getKeyCode() == KeyEvent.VK_RIGHT) {
                if (selectedCell >= 0) {
                    int row = getRow(selectedCell);
                    int col = getCol(selectedCell) + 1;
                    if (col < overlay.getCols() && overlay.getTaxon(row, col) != null) {
                        selectedCell = col + (row * overlay.getCols());
                        tempCount = "-1";
                        repaint();
                        return;
                    }
                }
                return;
            } else if (evt.getKeyCode() == KeyEvent.VK_ESCAPE) {
                // Escape clears a pending typed count; with none pending it does nothing.
                if (Integer.parseInt(tempCount) > 0) {
                    tempCount = "-1";
                    repaint();
                }
                return;
            } else if (evt.getKeyCode() == KeyEvent.VK_BACK_SPACE) {
                // Backspace drops the last digit, and removing the only digit restores the -1
                // sentinel: "12" becomes "1", then "-1".
                if (Integer.parseInt(tempCount) > 0) {
                    if (tempCount.length() > 1) {
                        tempCount = tempCount.substring(0, tempCount.length() - 1);
                    } else {
                        tempCount = "-1";
                    }
                    repaint();
                }
                return;
            }
            char c = evt.getKeyChar();
            // Digits build the typed count: the first replaces the sentinel and later ones append.
            // This branch does not return, but the letter test below cannot match a digit.
            if (c >= '0' && c <= '9') {
                if (!isQuant) {
                    JOptionPane.showMessageDialog(null, "Not in quantitative mode.", "Overlay", JOptionPane.WARNING_MESSAGE);
                    return;
                }
                if (Integer.parseInt(tempCount) < 0) {
                    tempCount = Character.toString(c);
                } else {
                    tempCount += Character.toString(c);
                }
                repaint();
            }
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')) {
                if (isQuant) {
                    // Quant-mode letter shortcuts toggle caved, marker, questionable and reworked
                    // like the bar buttons; any other letter beeps.
                    switch (Character.toUpperCase(c)) {
                        case 'C':
                            isCaved = !isCaved;
                            setActiveColour(isCaved, BUT_CV);
                            repaint();
                            return;
                        case 'M':
                            isMarker = !isMarker;
                            setActiveColour(isMarker, BUT_MKR);
                            repaint();
                            return;
                        case 'Q':
                            isQuestionable = !isQuestionable;
                            setActiveColour(isQuestionable, BUT_CONF);
                            repaint();
                            return;
                        case 'R':
                            isReworked = !isReworked;
                            setActiveColour(isReworked, BUT_RW);
                            repaint();
                            return;
                        default:
                            getToolkit().beep();
                            return;
                    }
                } else {
                    // Select named abundance.
                    for (int i = 0; i < scheme.getNClasses(); i++) {
                        // Qual mode picks the first abundance class whose entry starts with the
                        // typed letter, ignoring case; no match does nothing.
                        String abr = scheme.getEntry(i);
                        if (Character.toLowerCase(c) == Character.toLowerCase(abr.charAt(0))) {
                            selectedAbn = i;
                            repaint();
                            return;
                        }
                    }
                    return;
                }
            }
        } catch (Exception e) {
            // Errors from the occurrence and database calls are shown in a dialog instead of
            // leaving the key handler.
            SB.showStackError(e.getMessage(), e);
            e.printStackTrace();
        }
    }

    /**
     * Tell if in menu bar.
     */
    boolean inMenuBar(MouseEvent evt) {
        // With a visible height of 450, y from 400 downwards belongs to the bar.
        if (evt.getY() < (this.getVisibleRect().height - BAR_HEIGHT)) {
            return false;
        } else {
            return true;
        }
    }

    void MousePressed(MouseEvent evt) {
        if (!countMode && !inMenuBar(evt)) {
        }
    }

    void MouseReleased(MouseEvent evt) {
        // A release ends any drag and records the released cell, keeping the previous one for
        // MouseClicked's comparison; both entries are null until two releases have happened.
        inDrag = false;
        cellClicked[0] = cellClicked[1];
        cellClicked[1] = getCell(evt);
    }

    void MouseDragged(MouseEvent evt) {
        try {
            if (!inMenuBar(evt)) {
                if (!countMode) {
                    // Design-mode drags add each cell passed over to the selection and never
                    // deselect.
                    setCellSelection(getCell(evt), true);
                } else {
                    // In count mode a drag only sets the flag; the grid is not changed.
                    inDrag = true;
                }
            }
        } catch (Exception e) {
            System.out.println("Exception in mouseDragged: " + e.getMessage());
        }
    }

    void MouseMoved(MouseEvent evt) {
        if (!inMenuBar(evt)) {
            // The tooltip shows the full taxon name over an occupied cell and is cleared over
            // empty cells and over the bar.
            int cell = getCellNumber(evt);
            if (cell != lastCell) {
                try {
                    // A positive specID marks an occupied cell; 0 is empty.
                    if (overlay.getSpecID(getRow(cell), getCol(cell)) > 0) {
                        Taxon taxon = overlay.getTaxon(getRow(cell), getCol(cell));
                        String strg;
                        strg = taxon.toString(false, false);
                        setToolTipText(strg);
                    } else {
                        if (getCol(cell) < overlay.getCols() - 1) {
                            setToolTipText(null);
                        } else {
                            setToolTipText(null);
                        }
                        lastPos = null;
                    }
                    if (!countMode) {
                    }
                } catch (Exception e) {
                    System.out.println("Exception in mouseMoved: " + e.getMessage());
                }
            }
        } else {
            setToolTipText(null);
        }
    }

    Point2D getPoint(Point p) throws NoninvertibleTransformException {
        // Inverts the zoom scale that setRubberBandMode applies, then divides by 100, giving
        // millimetres, pixels / (zoom * pixPerMM); x = 72 at zoom 1 gives 25.4 mm.
        AffineTransform tnf = new AffineTransform();
        tnf.scale(zoom * pixPerMM / 100.0f, zoom * pixPerMM / 100.0f);
        Point2D p2 = tnf.inverseTransform(p, null);
        Point2D.Float pMM = new Point2D.Float((float) p2.getX() / 100.0f, (float) p2.getY() / 100.0f);
        return pMM;
    }

    public void drawLine(Graphics g, Point2D from, Point2D to) {
        // Takes millimetre points and draws in hundredths of a millimetre, the units of a Graphics
        // scaled by setRubberBandMode.
        g.drawLine((int) (from.getX() * 100.0), (int) (from.getY() * 100.0),
                (int) (to.getX() * 100.0), (int) (to.getY() * 100.0));
    }

    /**
     * Main paint method
     */
    @Override
    public void paintComponent(Graphics g) {
        // super paints the white background first; the grid follows, and the bar is drawn last
        // along the bottom.
        super.paintComponent(g);
        if (overlay != null) {
            // Show a wait cursor while images are drawn
            Cursor cursor = null;
            // When images are shown, a wait cursor is set and the previous cursor restored after
            // both parts are drawn.
            if (overlay.showImages()) {
                cursor = getCursor();
                setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            }
            drawOverlay((Graphics2D) g);
            drawMenuBar((Graphics2D) g);
            if (overlay.showImages()) {
                setCursor(cursor);
            }
        }
    }

    /**
     * Draw the overlay's grid.
     */
    private void drawOverlay(Graphics2D g) {
        Rectangle thisVisibleRect = getVisibleRect();
        double gridWidth = thisVisibleRect.getWidth() / overlay.getCols();
        double gridHeight = (thisVisibleRect.getHeight() - BAR_HEIGHT) / overlay.getRows();
        // Highlight the selected cell
        if (selectedCell >= 0) {
            // The focused cell's highlight goes down first so grid lines and taxon text are drawn
            // over it.
            g.setColor(selectedColour);
            int row = getRow(selectedCell);
            int col = getCol(selectedCell);
            g.fillRect((int) (col * gridWidth), (int) (row * gridHeight), (int) ((gridWidth)), (int) ((gridHeight)));
            g.setColor(Color.BLACK);
        }
        g.setColor(new Color(60, 60, 60));
        // Line width is 32 divided by the larger grid dimension in integer arithmetic: 8 rows and
        // 10 columns give min(4, 3) = 3 pixels. Above 32 rows or columns it is 0, which
        // BasicStroke draws as the thinnest line.
        float gridSizeX = 32 / overlay.getRows();
        float gridSizeY = 32 / overlay.getCols();
        float gridSize = Math.min(gridSizeX, gridSizeY);
        BasicStroke stroke = new BasicStroke(gridSize, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER);
        g.setStroke(stroke);
        g.setColor(Color.LIGHT_GRAY);
        // Horizontal lines sit at each row's top edge; vertical lines are drawn at every column
        // boundary including the right edge.
        for (int row = 0; row < overlay.getRows(); row++) {
            g.drawLine(0, (int) (gridHeight * row), thisVisibleRect.width, (int) (gridHeight * row));
        }
        stroke = new BasicStroke(gridSize, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER);
        g.setStroke(stroke);
        for (int col = 0; col <= overlay.getCols(); col++) {
            g.drawLine((int) (gridWidth * col), 0, (int) (gridWidth * col), thisVisibleRect.height - (int) BAR_HEIGHT);
        }

        // Recalculates the shared name font size only when it has been reset to 0.
        setupTaxonTextSize(g);

        // Occurrence text is a fifth of the cell height.
        float occFontSize = (float) gridHeight * 0.2f;
        taxonFont = new Font("Tahoma", (overlay.getMaximiseText() ? Font.PLAIN : Font.BOLD), taxonTextSize);
        Font occFont = new Font("Tahoma", Font.BOLD, (int) occFontSize);
        g.setColor(Color.BLACK);
        // Fill background colours then rewrite taxa
        for (int row = 0; row < overlay.getRows(); row++) {
            for (int col = 0; col < overlay.getCols(); col++) {
                if (!countMode && overlay.getSelection(row, col)) {
                    g.setColor(selectedColour);
                    g.fillRect((int) (col * gridWidth), (int) (row * gridHeight), (int) gridWidth, (int) gridHeight);
                    g.setColor(Color.BLACK);
                }
                try {
                    int cellNo = getCellNumber(row, col);
                    Taxon taxon = overlay.getTaxon(row, col);
                    // If taxon in map alphabetical code or contracted name
                    if (taxon != null) {
                        boolean taxonDrawn = false;
                        if (smpdtl != null) {
                            boolean mkr = false;
                            boolean cv = false;
                            String strg = "";
                            // Every occurrence in the sample is scanned for each taxon cell and
                            // matched by object identity with the grid's Taxon; matches are joined
                            // with commas.
                            for (TaxonOcc occ : smpdtl.getOccurUnsorted()) {
                                if (occ.getTaxon() == taxon) {
                                    if (occ.isMarker()) {
                                        mkr = true;
                                    }
                                    // cv takes the caved flag of the last matching occurrence,
                                    // which adds a single " Cv" at the end.
                                    cv = occ.getCaved();
                                    // Show counts if any, else the subjective abundance
                                    if (occ.getTotalCount() > 0) {
                                        // Each part is the total count, or the subjective
                                        // abundance when there is none, plus "?" for questionable
                                        // and "Rw" for reworked; counts 5 and a reworked 2 give
                                        // "5,2Rw".
                                        strg = strg + ((strg.length() > 0 ? "," : "")) + occ.getTotalCount();
                                        strg += (occ.getIdentType() == '?' ? "?" : "");
                                        strg += (occ.getReworked() ? "Rw" : "");
                                    } else {
                                        strg = strg + ((strg.length() > 0 ? "," : "")) + occ.getSubAbund(true);
                                        strg += (occ.getIdentType() == '?' ? "?" : "");
                                        strg += (occ.getReworked() ? "Rw" : "");
                                    }
                                }
                            }
                            if (cv) {
                                strg = strg + " Cv";
                            }
                            if (strg.length() > 0) {
                                // A logged cell is filled pink for markers or the logged colour
                                // otherwise, except the focused cell. That cell keeps its
                                // highlight and gets its name drawn below because taxonDrawn stays
                                // false.
                                if (cellNo != selectedCell) {
                                    g.setColor(mkr ? Color.PINK : loggedColour);
                                    g.fillRect((int) (col * gridWidth), (int) (row * gridHeight), (int) gridWidth, (int) gridHeight);
                                    g.setColor(Color.BLACK);
                                    drawTaxonString(g, taxonFont, taxon, col * gridWidth, row * gridHeight, gridWidth, gridHeight, gridSize);
                                    taxonDrawn = true;
                                }
                                // Show occurrence information
                                g.setFont(occFont);
                                g.setColor(loggedColour);
                                g.getFontMetrics().stringWidth(strg);
                                g.getFontMetrics().getAscent();
                                g.setColor(Color.BLUE);
                                // Occurrence text sits near the cell's bottom-left corner, inset
                                // by multiples of the grid line width.
                                g.drawString(strg, (int) (col * gridWidth) + 2 * gridSize, (int) (((row + 1) * gridHeight) - 3 * gridSize));
                                g.setColor(Color.BLACK);
                            }
                        }
                        if (!taxonDrawn) {
                            drawTaxonString(g, taxonFont, taxon, col * gridWidth, row * gridHeight, gridWidth, gridHeight, gridSize);
                        }
                    }
                } catch (Exception e) {
                    // A failing cell shows the error message in itself, so one bad taxon does not
                    // stop the rest of the grid from drawing.
                    e.printStackTrace();
                    // Show the error in the cell
                    drawStringTokenized(g, e.getMessage(), (int) (col * gridWidth), (int) (row * gridHeight), (int) gridWidth, (int) gridHeight);
                }
            }
        }
    }

    private void drawTaxonString(Graphics2D g, Font taxonFont, Taxon taxon, double left, double top, double width, double height, float gridLineWidth) throws SQLException {
        try {
            boolean imageDrawn = false;
            double imageHeight = 0.0;
            // With images on, the taxon's first image fills the top three quarters of the cell
            // inside the grid line and the text area below shrinks by imageHeight. imageDrawn
            // stays false, so text is drawn in both cases.
            if (overlay.showImages()) {
                ImageSet imageSet = taxon.getImageType();
                if (imageSet != null) {
                    double imageWidth = width - 3 * gridLineWidth;
                    imageHeight = (height * 3.0 / 4.0) - 3 * gridLineWidth;
                    g.drawImage(imageSet.getImage(0).getImage((int) (imageWidth), (int) (imageHeight), false).getImage(), (int) (left + (gridLineWidth * 1.5)), (int) (top + (gridLineWidth * 1.5)), this);
                }
            }
            if (!imageDrawn) {
                g.setFont(taxonFont);
                String taxonString = null;
                // The alphabetic code, when the overlay uses codes and the taxon has one, is
                // centred vertically in the text area.
                if (overlay.useCodes() && taxon.getAlphaCode() != null && taxon.getAlphaCode().length() > 0) {
                    taxonString = taxon.getAlphaCode();
                    drawStringClipped(g, taxonString, (int) (left), (int) (top + imageHeight), (int) width, (int) (height - imageHeight), 0);
                }

                // Otherwise the genus is bottom-aligned in the upper half and the rest of the name
                // top-aligned in the lower half. The rest is the full name with the genus's length
                // cut off, so "Genus species var" gives "species var".
                if (taxonString == null || taxonString.length() == 0) {
                    // Genus in the top half, rest of the name in the bottom half
                    double textHeight = height - imageHeight;
                    String genusString = taxon.getGenus().toString(false);
                    taxonString = taxon.toString(false, false);
                    taxonString = taxonString.substring(genusString.length()).trim();
                    drawStringClipped(g, genusString, (int) (left), (int) (top + imageHeight), (int) width, (int) (textHeight / 2.0), 3);
                    drawStringClipped(g, taxonString, (int) (left), (int) (top + imageHeight + (textHeight / 2.0)), (int) width, (int) (textHeight / 2.0), 1);
                }
            }
            // Draw outer box
            Color colour = getTaxonColour(taxon);
            // The border is inset by one grid line width in the taxon's colour, and the caller's
            // colour is restored afterwards.
            Color saveColour = g.getColor();
            g.setColor(colour);
            int boxBorderSize = (int) (gridLineWidth);
            BasicStroke stroke = new BasicStroke(boxBorderSize, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER);
            g.setStroke(stroke);
            g.drawRect((int) (left + gridLineWidth), (int) (top + gridLineWidth), (int) (width - 2 * gridLineWidth), (int) (height - 2 * gridLineWidth));
            g.setColor(saveColour);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Get taxon border colour: the category colour when there are two or more
     * categories, else the genus colour.
     */
    private Color getTaxonColour(Taxon taxon) throws SQLException {
        if (nCategories >= 2) {
            return db.getCatColour(taxon.getCatMnem(), Color.WHITE);
        } else {
            return genColours.get(taxon.getGenID());
        }
    }

    /**
     * Draw the count mode button bar.
     */
    private void drawCountBar(Graphics2D g) {
        // quantX is reset on every paint and set again when the loop reaches the abundance box.
        quantX = 0;
        float windowHeight = this.getVisibleRect().height - BAR_HEIGHT;
        float barWidth = this.getVisibleRect().width;
        int cBarTotal = 0;
        for (int j = 0; j < cBarButtons.length; j++) {
            cBarTotal += cBarButtons[j];
        }
        // Pixels per weight unit: a 1090-pixel bar over 545 units gives 2, so the ENTER button is
        // 100 pixels wide.
        cBarColWidth = (barWidth / (cBarTotal));
        int total = 0;
        for (int k = 0; k < cBarButtons.length; k++) {
            int width = (int) (cBarButtons[k] * cBarColWidth);
            Rectangle2D rect = new Rectangle(total, (int) windowHeight, width, (int) (windowHeight + BAR_HEIGHT));
            g.setColor(cBarFillColours[k]);
            // The image button's fill shows whether full-size images are on.
            if (k == BUT_IMAGE) {
                g.setColor((overlay.showImages() ? loggedColour : Color.WHITE));
            }
            g.fill(rect);
            g.setColor(Color.BLACK);
            g.draw(rect);
            g.setColor(cBarTextColours[k]);
            drawStringTokenized(g, cBarText[k], total, (int) windowHeight, width, (int) BAR_HEIGHT);
            // The abundance box's position and width are kept for drawQuantBar, drawQualBar and
            // the two hit tests.
            if (k == BUT_QUANT) {
                quantX = total;
                quantBarWidth = cBarButtons[k] * cBarColWidth;
            }
            // The sample box shows the focused taxon's full name and, in blue at its top-left, any
            // pending typed count.
            if (k == BUT_SAMPLE) {
                g.drawImage(backgroundImage, total, (int) windowHeight, width, (int) (windowHeight + BAR_HEIGHT), this);
                if (selectedCell >= 0) {
                    String strg;
                    try {
                        Taxon taxon = overlay.getTaxon(getRow(selectedCell), getCol(selectedCell));
                        if (taxon != null) {
                            strg = taxon.toString(false, false);
                        } else {
                            strg = "";
                        }
                    } catch (Exception e) {
                        strg = e.getMessage();
                    }
                    drawStringTokenized(g, strg, total, (int) windowHeight, width, (int) BAR_HEIGHT);
                    // Show typed occurrences if any
                    if (Integer.parseInt(tempCount) > 0) {
                        float occFontSize = 15.000001f;
                        Font occFont = new Font("Tahoma", Font.BOLD, (int) occFontSize);
                        Font saveFont = g.getFont();
                        g.setFont(occFont);
                        g.setColor(loggedColour);
                        g.getFontMetrics().stringWidth(tempCount);
                        int fHeight = g.getFontMetrics().getAscent();
                        g.setColor(Color.BLUE);
                        g.drawString(tempCount, total + (int) (occFontSize / 4), (int) windowHeight + fHeight + (int) (occFontSize / 4));
                        g.setColor(Color.BLACK);
                        g.setFont(saveFont);
                    }
                }
            }
            if (k == BUT_IMAGE) {
                int imgWidth = 24;
                g.drawImage(cameraIcon, total + ((width - imgWidth) / 2), (int) (windowHeight + ((BAR_HEIGHT - imgWidth) / 2.0f)), imgWidth, imgWidth, this);
            }
            total = (int) (total + cBarButtons[k] * cBarColWidth);
        }
        // Draw qual/quant box inside the count bar
        if (isQuant) {
            // The abundance box is drawn last, over the blank button painted at its position.
            drawQuantBar(g, quantX, quantBarWidth, (int) windowHeight);
        } else {
            drawQualBar(g, quantX, quantBarWidth, (int) windowHeight);
        }
    }

    private void drawDesignBar(Graphics2D g) {
        float windowHeight = this.getVisibleRect().height - BAR_HEIGHT;
        float barWidth = this.getVisibleRect().width;
        int dBarTotal = 0;
        for (int j = 0; j < dBarButtons.length; j++) {
            dBarTotal += dBarButtons[j];
        }
        // A 780-pixel bar over 390 units gives 2 per unit, so the text buttons are 120 pixels and
        // the image button 60.
        dBarColWidth = (barWidth / (dBarTotal));
        int total = 0;
        for (int k = 0; k < dBarButtons.length; k++) {
            g.setColor(Color.BLACK);
            int width = (int) (dBarButtons[k] * dBarColWidth);
            Rectangle2D dRect = new Rectangle(total, (int) windowHeight, width, (int) (windowHeight + BAR_HEIGHT));
            g.setColor(dBarFillColours[k]);
            g.fill(dRect);
            g.setColor(Color.BLACK);
            g.draw(dRect);
            g.setColor(dBarTextColours[k]);
            drawStringTokenized(g, dBarText[k], total, (int) windowHeight, width, (int) BAR_HEIGHT);
            if (k == BUT_DIMAGE) {
                int imgWidth = 24;
                g.drawImage(cameraIcon, total + ((width - imgWidth) / 2),
                        (int) (windowHeight + ((BAR_HEIGHT - imgWidth) / 2.0f)), imgWidth, imgWidth, this);
            }
            // Unlike the count bar, the next left edge adds the already truncated width.
            total += width;
        }
    }

    private void drawQuantBar(Graphics2D g, int topX, float quantBarWidth, int windowHeight) {
        int quantBarTotal = 0;
        for (int j = 0; j < quantBarButtons.length; j++) {
            quantBarTotal += quantBarButtons[j];
        }
        // Splits the abundance box into three equal boxes; a zero-width box gives zero-width
        // boxes.
        quantBarColWidth = (quantBarWidth / (quantBarTotal));
        int total = topX;

        if (isQuant) {
            for (int k = 0; k < quantBarButtons.length; k++) {
                Rectangle2D rect = new Rectangle(total, windowHeight, (int) (quantBarButtons[k] * quantBarColWidth), (int) (windowHeight + BAR_HEIGHT));
                g.setColor(quantBarFillColours[k]);
                g.fill(rect);
                g.setColor(Color.BLACK);
                g.draw(rect);
                g.setColor(quantBarTextColours[k]);
                // Label row 0 names all three sizes; row 1 labels only the middle box "counts".
                drawStringTokenized(g, quantBarText[(showCMF ? 0 : 1)][k], total, windowHeight, (int) (quantBarButtons[k] * quantBarColWidth), (int) BAR_HEIGHT);
                total = (int) (total + quantBarButtons[k] * quantBarColWidth);
            }
        }
    }

    /**
     * Draw the abundance scheme entries in the menu bar for qual mode. Gets
     * the scheme from the DB each time. Without a well and sample, reverts to
     * quant mode.
     */
    private void drawQualBar(Graphics2D g, int topX, float quantBarWidth, int windowHeight) {
        // setCMF recomputes the bar weights for quant mode, and the repaint draws the bar again
        // with the size boxes.
        if (well == null || smpdtl == null) {
            isQuant = true;
            setCMF(showCMF);
            repaint();
            return;
        }
        try {
            // The fetched scheme stays in the field for clickedEnter and handleQualMenuButton.
            scheme = db.getAbnScheme(smpdtl.getHeader().getAbnSchID(), false);
            if (scheme != null) {
                float qTotal = topX;
                // Classes share the abundance box equally, with the selected class filled purple
                // and the rest grey.
                float colWidth = (quantBarWidth / (scheme.getNClasses()));
                g.setColor(Color.BLACK);
                for (int k = 0; k < scheme.getNClasses(); k++) {
                    Rectangle2D rect = new Rectangle((int) qTotal, windowHeight, (int) (colWidth), (int) (windowHeight + BAR_HEIGHT));
                    if (k == selectedAbn) {
                        g.setColor(SBUGSPURPLE);
                        g.fill(rect);
                        g.setColor(Color.BLACK);
                        g.draw(rect);
                        g.setColor(Color.WHITE);
                    } else {
                        g.setColor(Color.LIGHT_GRAY);
                        g.fill(rect);
                        g.setColor(Color.BLACK);
                        g.draw(rect);
                    }
                    drawStringTokenized(g, scheme.getEntry(k), (int) qTotal, windowHeight, (int) colWidth, (int) BAR_HEIGHT);
                    qTotal += colWidth;
                }
            } else {
                drawStringTokenized(g, "Select abundance scheme for suite", topX, windowHeight, (int) quantBarWidth, (int) BAR_HEIGHT);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Draw the menu bar background, then the count or design buttons
     * depending on the mode.
     */
    private void drawMenuBar(Graphics2D g) {
        float windowHeight = this.getVisibleRect().height - BAR_HEIGHT;
        float barWidth = this.getVisibleRect().width;
        // The gradient runs from grey to white over the top half of the bar and repeats cyclically
        // below it.
        GradientPaint grad = new GradientPaint(0, windowHeight, new Color(192, 192, 192), 0, windowHeight + BAR_HEIGHT / 2, new Color(255, 255, 255), true);
        g.setPaint(grad);
        Rectangle2D rect = new Rectangle(0, (int) (windowHeight), (int) barWidth, (int) BAR_HEIGHT);
        g.draw(rect);
        g.fill(rect);
        g.setColor(Color.BLACK);
        BasicStroke stroke = new BasicStroke(4, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER);
        g.setStroke(stroke);
        float fontSize = 18.0f;
        g.setColor(Color.BLACK);
        // This 18-point bold font is the one drawStringTokenized measures the button labels with.
        g.setFont(new Font("Tahoma", Font.BOLD, (int) fontSize));
        if (countMode) {
            drawCountBar(g);
        } else {
            drawDesignBar(g);
        }
    }

    /**
     * Find largest taxon size so can draw uniform text. If in taxonomic
     * category mode then need to hash out and store colours for each category
     * displayed.
     */
    private void setupTaxonTextSize(Graphics2D g) {
        if (taxonTextSize > 0) {
            return;   // Text size already calculated
        }
        Rectangle thisVisibleRect = getVisibleRect();
        double gridWidth = thisVisibleRect.getWidth() / overlay.getCols();
        double gridHeight = (thisVisibleRect.getHeight() - BAR_HEIGHT) / overlay.getRows();
        String largest = "";
        HashSet<String> cats = new HashSet<>(); // number of categories
        genColours.clear();
        // The starting size is half the cell height, since a full name takes two lines.
        float fontSize = (float) (gridHeight / 2.0f);
        g.setFont(new Font("Tahoma", (overlay.getMaximiseText() ? Font.PLAIN : Font.BOLD), (int) fontSize));
        List<String> stringLengths = new LinkedList<>();
        for (int row = 0; row < overlay.getRows(); row++) {
            for (int col = 0; col < overlay.getCols(); col++) {
                try {
                    getCellNumber(row, col);
                    Taxon taxon = overlay.getTaxon(row, col);
                    // If taxon in map alphabetical code or contracted name
                    if (taxon != null) {
                        // Categories and genus IDs are collected while measuring, for the border
                        // colours chosen at the end.
                        cats.add(taxon.getCatMnem());
                        genColours.put(taxon.getGenID(), Color.WHITE);
                        String compString = "";
                        if (overlay.useCodes() && taxon.getAlphaCode() != null && taxon.getAlphaCode().length() > 0) {
                            compString = taxon.getAlphaCode();
                        } else {
                            // For a full name, the measured string is the wider of the genus and
                            // the rest of the name, the two parts drawTaxonString puts on separate
                            // lines.
                            String genus = taxon.getGenus().toString(false);
                            String species = taxon.toString(false, false);
                            species = species.substring(genus.length());
                            int fWidthGenus = g.getFontMetrics().stringWidth(genus);
                            int fWidthSpecies = g.getFontMetrics().stringWidth(species);
                            if (fWidthGenus > fWidthSpecies) {
                                compString = genus;
                            } else {
                                compString = species;
                            }
                        }
                        int fWidthComp = g.getFontMetrics().stringWidth(compString);
                        stringLengths.add(compString);

                        int fWidthLong = g.getFontMetrics().stringWidth(largest);
                        if (fWidthComp > fWidthLong) {
                            largest = compString;
                        }
                    }
                } catch (Exception ex) {
                    System.out.println("Exception in findTaxonTextSize" + ex.getMessage());
                    ex.printStackTrace();
                }
            }
        }
        if (overlay.getMaximiseText()) {
        }
        // Shrink the font until the text fits the cells
        while (true) {
            // Each pass shrinks the font to seven eighths until the typical width, the mean plus
            // one standard deviation over all measured strings, fits a cell. With maximised text
            // the test is two text lines against the cell height instead; starting at 40 points
            // the sizes go 35, 30.6, 26.8.
            int fWidth = g.getFontMetrics().stringWidth(largest);
            float totalLength = 0f;
            List<Integer> lengths = new LinkedList<>();
            for (String l : stringLengths) {
                int len = g.getFontMetrics().stringWidth(l);
                totalLength += len;
                lengths.add(len);
            }
            double meanLength = totalLength / stringLengths.size();
            float squareSum = 0f;
            for (int l : lengths) {
                squareSum += Math.pow(l - meanLength, 2);
            }
            // Sample standard deviation, dividing the squared deviations by the count less one.
            double stdDev = Math.sqrt(squareSum / (stringLengths.size() - 1));
            fWidth = (int) (meanLength + stdDev);
            int fHeight = g.getFontMetrics().getHeight();
            if (overlay.getMaximiseText()) {
                if (fHeight * 2 > gridHeight) {
                    fontSize *= 0.875f;
                } else {
                    break;
                }
            } else {
                if (fWidth > gridWidth) {
                    fontSize *= 0.875f;
                } else {
                    break;
                }
            }
            // Fonts rebuilt inside the loop are always bold, whatever the maximise setting.
            g.setFont(new Font("Tahoma", Font.BOLD, (int) fontSize));
        }
        taxonTextSize = (int) fontSize;
        nCategories = cats.size();
        // With fewer than two categories give each genus its own border colour
        if (nCategories < 2) {
            int nGenera = genColours.size();
            // Colours are spread through the 24-bit RGB range: with 4 genera the step is 16777216
            // / 8 = 2097152 (0x200000), so black is followed by reds of 32, 64 and 96. Genera
            // receive colours in HashMap key order, not grid order.
            int colourInc = (256 * 256 * 256) / (nGenera + 4);
            Iterator<Integer> it = genColours.keySet().iterator();
            int i = 0;
            Color c = null;    // Start with black
            while (it.hasNext()) {
                if (c == null) {
                    c = Color.black;
                } else {
                    c = new Color(c.getRGB() + colourInc);
                }
                genColours.put(it.next(), c);
            }
        }
    }

    /**
     * Draws a string clipped to a box. Vertical justification 1 aligns to the
     * top, 3 to the bottom, anything else centres.
     */
    private void drawStringClipped(Graphics2D g, String string, int left, int top, int width, int height, int vertJust) {
        g.getFontMetrics().getHeight();
        // The clip trims a fifteenth of the width at the right and the text starts a fifteenth in
        // from the left, so a 150-pixel cell keeps text between 10 and 140.
        int border = width / 15;
        // Scales the ascent or descent used for the baseline to 90%.
        float fudgeFactor = 0.9f;   // Vertical adjustment factor
        g.setClip(left, top, width - border, height);
        if (vertJust == 1) {
            top = (int) (top + g.getFontMetrics().getAscent() * fudgeFactor);
        } else if (vertJust == 3) {
            top = (int) (top + (height - g.getFontMetrics().getDescent() * fudgeFactor));
        } else {
            top = (int) (top + (height / 2.0f + g.getFontMetrics().getAscent() * fudgeFactor / 2.0f));
        }
        left += border;
        g.drawString(string, left, top);
        // Clearing the clip to null removes all clipping afterwards, including any the caller had
        // set.
        g.setClip(null);
    }

    /**
     * Draws a string centred in a surrounding box, splitting it into words or
     * shrinking it when it does not fit.
     */
    private void drawStringTokenized(Graphics2D g, String string, int left, int top,
            int width, int height) {
        int fWidth = g.getFontMetrics().stringWidth(string);
        int fHeight = g.getFontMetrics().getHeight();
        // A string narrower than the box is centred horizontally.
        if (fWidth < width) {
            left += width / 2 - fWidth / 2;
        } else {
            StringTokenizer tok = new StringTokenizer(string);
            // Several words each get their own band of height / words through a recursive call,
            // with the font cut to the band height when the words would not fit. "Remove Selected"
            // in a 50-pixel bar gets 25-pixel bands, and the second starts 20 pixels below the
            // first since bands step by five sixths.
            if (tok.countTokens() > 1) {
                Font saveFont = g.getFont();
                if (height < (fHeight * tok.countTokens())) {
                    g.setFont(new Font(saveFont.getFontName(), saveFont.getStyle(), (int) (((float) height) / tok.countTokens())));
                }
                height = (int) (((float) height) / tok.countTokens());
                while (tok.hasMoreTokens()) {
                    drawStringTokenized(g, tok.nextToken(), left, top - height / 6, width, height);
                    top += height * 5 / 6;
                }
                g.setFont(saveFont);
                return;
            } else {
                // Alter string length
                if (overlay.getMaximiseText()) {
                    // A single word is cut a character at a time, down to one character, when text
                    // is maximised. Otherwise the font shrinks a point at a time, and the smaller
                    // font stays set on g after this call.
                    do {
                        if (string.length() < 2) {
                            break;
                        }
                        string = string.substring(0, string.length() - 1);
                        fWidth = g.getFontMetrics().stringWidth(string);
                    } while (fWidth > width);
                } else {
                    do {
                        Font saveFont = g.getFont();
                        g.setFont(new Font(saveFont.getFontName(), saveFont.getStyle(), (saveFont.getSize()) - 1));
                        fWidth = g.getFontMetrics().stringWidth(string);
                    } while (fWidth > width);
                }
            }
        }
        // Vertical centring uses the font height measured before any shrinking.
        top += height / 2 + fHeight / 2;
        g.drawString(string, left, top);
    }

    /**
     * Prints a single page.
     */
    @Override
    public int print(Graphics g, PageFormat pf, int pageIndex) throws PrinterException {
        System.out.println("Printing page number: " + pageIndex);
        // Only one page
        if (pageIndex >= 1) {
            return NO_SUCH_PAGE;
        }
        // These millimetre sizes are only written to the console.
        float imageWidth = (float) pf.getImageableWidth() / pixPerMM;
        float imageHeight = (float) pf.getImageableHeight() / pixPerMM;
        System.out.println(" Imageable Width (mm): " + imageWidth + " Imageable Height (mm): " + imageHeight);
        // Title
        g.setFont(new Font("Tahoma", Font.BOLD, 5));
        g.setColor(Color.GREEN);
        // The title is drawn at the imageable area's top-left before the origin moves.
        g.drawString("StrataBugs v2/Rensaza Page " + (pageIndex + 1), (int) pf.getImageableX(), (int) pf.getImageableY() + 5);
        // Move the origin to the imageable area
        g.translate((int) pf.getImageableX(), (int) pf.getImageableY());
        // The grid below the title, scaled to fit the imageable area
        Rectangle r = getVisibleRect();
        // Scales the visible area to fit the page below a 10-unit title strip; 500 by 700
        // imageable units for a 1000 by 800 view give min(0.5, 690 / 800) = 0.5.
        double scale = Math.min(pf.getImageableWidth() / r.width, (pf.getImageableHeight() - 10) / r.height);
        ((Graphics2D) g).translate(0, 10);
        ((Graphics2D) g).scale(scale, scale);
        // Only the grid is printed, not the bar; drawOverlay still sizes cells from
        // getVisibleRect, which the scale maps onto the page.
        drawOverlay((Graphics2D) g);
        return PAGE_EXISTS;
    }

    // Methods to find which menu bar button was pressed

    private int handleCountMenuButton(MouseEvent evt) {
        // Scans cumulative right edges using the widths from the last drawCountBar. x must lie
        // strictly inside a button, so a click exactly on a boundary returns the default 100.
        int i = 100,  // Default: no button
                total = 0;
        for (int k = 0; k < cBarButtons.length; k++) {
            total = (int) (total + cBarButtons[k] * cBarColWidth);
            if (evt.getX() < total && evt.getX() > (total - cBarButtons[k] * cBarColWidth)) {
                i = k;
            }
        }
        return i;
    }

    private int handleQualMenuButton(MouseEvent evt) {
        if (scheme == null) {
            return 0;
        }
        int i = 100,  // Default: no button
                total = quantX;
        float qualBarColWidth = (quantBarWidth / (scheme.getNClasses()));
        for (int k = 0; k < scheme.getNClasses(); k++) {
            total = (int) (total + qualBarColWidth);
            if (evt.getX() < total && evt.getX() > (total - qualBarColWidth)) {
                i = k;
            }
        }
        return i + 100;
    }

    private int handleQuantMenuButton(MouseEvent evt) {
        int i = 100,  // Default: no button
                total = quantX;
        for (int k = 0; k < quantBarButtons.length; k++) {
            total = (int) (total + quantBarButtons[k] * quantBarColWidth);
            if (evt.getX() < total && evt.getX() > (total - quantBarButtons[k] * quantBarColWidth)) {
                i = k;
            }
        }
        // Adding 100 turns box index 0, 1 or 2 into BUT_COARSE, BUT_MED or BUT_FINE; a miss gives
        // 200, which matches no case.
        return i + 100;
    }

    private int handleDesignMenuButton(MouseEvent evt) {
        int i = 100,  // Default: no button
                total = 0;
        for (int k = 0; k < dBarButtons.length; k++) {
            total = (int) (total + dBarButtons[k] * dBarColWidth);
            if (evt.getX() < total && evt.getX() > (total - dBarButtons[k] * dBarColWidth)) {
                i = k;
            }
        }
        return i;
    }

    private int getMenuButton(MouseEvent evt) {
        int i;
        if (countMode) {
            i = handleCountMenuButton(evt);
        } else {
            i = handleDesignMenuButton(evt);
        }
        return i;
    }

    // Cell lookups from screen positions

    // Return cell as (row, col)
    Point getCell(MouseEvent evt) {
        Rectangle grid = new Rectangle(getVisibleRect().x, getVisibleRect().y, getVisibleRect().width, getVisibleRect().height - (int) BAR_HEIGHT);
        // Proportional mapping: a 400-pixel grid with 4 rows puts y = 250 in row (250 / 400) * 4 =
        // 2.5, truncated to 2. The result is (row, col), the reverse of getCell(Point).
        int row = (int) (((float) evt.getY() / grid.height) * overlay.getRows());
        int col = (int) (((float) evt.getX() / grid.width) * overlay.getCols());
        return new Point(row, col);
    }

    private int getCellNumber(MouseEvent evt) {
        Point cellPoint = getCell(evt);
        // Cell number col + row * cols, with x as the row as returned above.
        int cell = cellPoint.y + cellPoint.x * overlay.getCols();
        return cell;
    }

    // Return cell in x,y
    Point getCell(Point location) {
        Rectangle grid = new Rectangle(getVisibleRect().x, getVisibleRect().y, getVisibleRect().width, getVisibleRect().height - (int) BAR_HEIGHT);
        int row = (int) (((float) location.getY() / grid.height) * overlay.getRows());
        int col = (int) (((float) location.getX() / grid.width) * overlay.getCols());
        // Returned as (col, row), unlike getCell(MouseEvent).
        return new Point(col, row);
    }

    private int getRow(int selectedCell) {
        // Inverse of the cell number: with 4 columns, cell 9 is row 2 and column 9 - 8 = 1.
        return selectedCell / overlay.getCols();
    }

    private int getCol(int selectedCell) {
        return selectedCell - getRow(selectedCell) * overlay.getCols();
    }

    private int getCellNumber(int row, int col) {
        return col + (row * overlay.getCols());
    }

    // Apply the zoom transform and XOR mode for rubber-band drawing; returns the previous transform
    public AffineTransform setRubberBandMode(Graphics g) {
        AffineTransform saveTransform = ((Graphics2D) g).getTransform();
        // The scale makes one drawing unit a hundredth of a millimetre at the current zoom,
        // matching drawLine and getPoint.
        AffineTransform tnf = new AffineTransform();
        tnf.scale(zoom * pixPerMM / 100.0f, zoom * pixPerMM / 100.0f);
        Color bg = getBackground();
        ((Graphics2D) g).transform(tnf);
        int origin = 0;
        g.translate(origin, origin);
        Point visibleRectTopLeft = new Point();
        Point visibleRectBottomRight = new Point();
        try {
            Rectangle thisVisibleRect = getVisibleRect();
            tnf.inverseTransform(thisVisibleRect.getLocation(), visibleRectTopLeft);
            tnf.inverseTransform(new Point(thisVisibleRect.x + getVisibleRect().width, thisVisibleRect.y + thisVisibleRect.height), visibleRectBottomRight);
            Rectangle transformedVisibleRect = new Rectangle(visibleRectTopLeft, new Dimension(visibleRectBottomRight.x - visibleRectTopLeft.x, visibleRectBottomRight.y - visibleRectTopLeft.y));
            transformedVisibleRect.width += origin;
            transformedVisibleRect.height += origin;
            transformedVisibleRect.x -= origin;
            transformedVisibleRect.y -= origin;
            // XOR against the background lets a rubber band be erased by drawing it a second time.
            // It is set only when both inverse transforms succeed, which fails for a zero zoom.
            g.setXORMode(bg);
        } catch (NoninvertibleTransformException ex) {
            System.out.println("Failed inverse transform");
        }
        // Callers hand this transform to clearRubberBandMode to undo the scaling.
        return saveTransform;
    }

    // Restore the transform and paint mode, then dispose the graphics
    public void clearRubberBandMode(Graphics g, AffineTransform saveTransform) {
        ((Graphics2D) g).setTransform(saveTransform);
        // Disposes g, so it must be a Graphics the caller obtained for rubber-banding and does not
        // use afterwards.
        g.setPaintMode();
        g.dispose();
    }
}
