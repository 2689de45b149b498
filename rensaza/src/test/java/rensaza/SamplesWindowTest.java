/*
 * Drives a samples window, opened on a fresh test database, as a user would. Each test clicks its
 * menus and buttons or fires mouse events at the counting overlay, then checks the pick list, the
 * grid or what was stored. setUp builds two categories, four taxa and one well with one sample and
 * one analysis, then opens the window. tearDown puts back the static display flags and help root
 * the tests change, and disposes every window opened. Dialog answers are handed to answer before
 * the click that opens the dialog. The overlay helpers all work on the field p, so overlay must
 * run before at, mouse, tap, bar or box.
 */
package rensaza;

import static org.junit.Assert.*;
import static rensaza.Dialogs.*;
import static java.awt.dnd.DnDConstants.ACTION_COPY;

import java.awt.Color;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetContext;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.io.File;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import javax.swing.*;

import model2.*;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;
import util.SB;

/**
 * The samples-window jobs that run without a well tab (which re-checks the licence): the window's
 * menus, its pick list, and the counting overlay as the window opens it, driven as a user would.
 */
public class SamplesWindowTest {

    /**
     * Fails any test still running after 120 seconds, such as one blocked on a dialog that nothing
     * answers, instead of hanging the whole run.
     */
    @Rule
    public Timeout timeout = Timeout.seconds(120);

    /**
     * The database file, kept so a test can log in to it again and read what was really committed.
     */
    File file;
    SBdb db;
    Well well;
    Smpdtl dtl;
    Taxon a, b, c, d;
    FrameSamples frame;
    JPanelPicklist pick;
    OverlayJPanel p;
    /**
     * Every window a test opens, including ones that later replace frame, so tearDown can dispose
     * them all.
     */
    List<JFrame> frames = new ArrayList<>();
    /**
     * The static Taxon name flags as they stood before the test; setUp and the menu tests change
     * them, and they would otherwise leak into later tests.
     */
    boolean[] flags = {Taxon.includeAuthorInString, Taxon.includeCategoryInString, Taxon.includeAlphaInString};
    /**
     * Saved because the help test points the static help root at a folder that does not exist.
     */
    String helpRoot = FrameRensaza.helpRoot;

    @Before
    public void setUp() throws Exception {
        SB.hasGUI = false;
        // Category starts on and author and alpha off. Clicking "Include category in taxon names"
        // then turns category off, so a prints as "Globigerina bulloides".
        Taxon.includeAuthorInString = Taxon.includeAlphaInString = false;
        Taxon.includeCategoryInString = true;
        // Creates a new database file and logs in to it; file keeps the path for later logins.
        db = TestDatabase.login(file = TestDatabase.create());
        Category pf = db.addCategory("PF", Discipline.MICRO, "Planktonic foraminifera", Color.BLUE);
        Category bf = db.addCategory("BF", Discipline.MICRO, "Benthonic foraminifera", Color.RED);
        // a and b share Globigerina under PF; c (Ammonia) and d (Zeta) are under BF. The sort
        // test's expected orders follow from these genus, species and category names.
        Genus glob = genus(pf, "Globigerina");
        a = taxon(glob, "bulloides");
        b = taxon(glob, "falconensis");
        c = taxon(genus(bf, "Ammonia"), "beccarii");
        d = taxon(genus(bf, "Zeta"), "alpha");
        well = TestDatabase.addWell(db, "S-1", "Samples 1");
        well.getSamples();
        // One sample at 1500.0 with one analysed record for the test user's 'M' suite 1; dtl is
        // where the overlay's counts and the well's occurrences go.
        dtl = well.addSample(1500.0, null, "CU", "").addDtl(well.getWellID(), well.getAnalystHeader(TestDatabase.USER,
                'M', 1, true), Smpdtl.AnalysisType.ANALYSED, "", "", "", 0f, 0f, 0f, 0f, 0, 0, 0);
        // Committed so the rows are in the file before the window opens on them and before any
        // second login reads it.
        db.commit();
        frames.add(frame = new FrameSamples(null, db, null, false));
        // The window's first pick list, the one most tests fill and check.
        pick = frame.getPicklists().get(0);
    }

    @After
    public void tearDown() {
        Taxon.includeAuthorInString = flags[0];
        Taxon.includeCategoryInString = flags[1];
        Taxon.includeAlphaInString = flags[2];
        // Reset to true because the "Well codes" choice turns this static off.
        JPanelWell.tabIsName = true;
        FrameRensaza.helpRoot = helpRoot;
        frames.forEach(JFrame::dispose);
        Dialogs.done();
    }

    Genus genus(Category cat, String name) throws Exception {
        // Genera get an empty subgenus and taxa an empty subspecies, so their names are just genus
        // and species.
        return db.addGenus(new Genus.Builder().category(cat).genusName(name).subGenus(""));
    }

    Taxon taxon(Genus genus, String species) throws Exception {
        return db.addTaxon(new Taxon.Builder().species(species).subSpecies("").genus(genus));
    }

    AbnScheme scheme(String name) throws Exception {
        AbnScheme scheme = new AbnScheme(0);
        scheme.setName(name);
        // Three abundance classes in order R, C, A; box(2) in the count bar therefore picks "A".
        scheme.addClass("R", "Rare", 1, 2);
        scheme.addClass("C", "Common", 5, 10);
        scheme.addClass("A", "Abundant", 20, 50);
        db.addAbnScheme(scheme);
        return scheme;
    }

    String tabTitle() {
        // Title of the selected tab, which is the pick list just added, renamed or given a group.
        JTabbedPane tabs = get(frame, "jTabbedPaneSchemes");
        return tabs.getTitleAt(tabs.getSelectedIndex());
    }

    List<?> taxa() {
        // The pick list's entries in display order, so the sort assertions see the order the user
        // sees.
        return Collections.list(pick.getModel().elements());
    }

    /** The counting overlay window as the samples window opens it; the taxa fill its cells row by row */
    OverlayJPanel overlay(Well w, Smpdtl s, boolean cmf, int rows, int cols, Taxon... taxa) throws Exception {
        Overlay overlay = new Overlay(db, "Grid", rows, cols, false, false);
        for (int i = 0; i < taxa.length; i++) {
            // Cell i goes to row i / cols and column i % cols, and a null stores 0, an empty cell.
            // For example, with 3 columns, (a, null, b, null, c) puts a at (0,0), b at (0,2) and c
            // at (1,1).
            overlay.setCell(taxa[i] == null ? 0 : taxa[i].getSpecID(), i / cols, i % cols);
        }
        // The layout is stored before the window opens, so the design test's reload and Cancel
        // have this grid to go back to.
        overlay.storeMap();
        FrameOverlay f = new FrameOverlay(GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice()
                .getDefaultConfiguration(), null, db, w, s, overlay, cmf, frame);
        frames.add(f);
        // Lays out the window, which is never shown, so p gets a size. at divides that size into
        // cells.
        f.validate();
        return p = f.jPanelOverlay;
    }

    /** The middle of a cell of the grid */
    Point at(int row, int col) {
        // The bottom 50 pixels are the bar (bar and box tap at height minus 25, its middle), so
        // rows share the height above it. For example, a 600 by 450 panel with 2 rows and 3
        // columns puts cell (0,1) at x = 1.5 * 600 / 3 = 300 and y = 0.5 * 400 / 2 = 100.
        return new Point((int) ((col + .5) * p.getWidth() / p.getOverlay().getCols()),
                (int) ((row + .5) * (p.getHeight() - 50) / p.getOverlay().getRows()));
    }

    void mouse(int id, Point at, int clicks, int button, int mods) throws Exception {
        // Dispatched on the event thread and waited for, so the panel has handled the event before
        // the test asserts. The arguments are a time of 0, the modifiers, the point, the click
        // count, no popup trigger and the button.
        SwingUtilities.invokeAndWait(() -> p.dispatchEvent(new MouseEvent(p, id, 0, mods, at.x, at.y, clicks, false, button)));
    }

    void tap(Point at, int clicks, int button, int mods) throws Exception {
        // A tap is a release followed by a click at one point; no press is sent.
        mouse(MouseEvent.MOUSE_RELEASED, at, clicks, button, mods);
        mouse(MouseEvent.MOUSE_CLICKED, at, clicks, button, mods);
    }

    void doubleClick(int row, int col, int button) throws Exception {
        // A count of 1 and then a count of 2 at the same cell, as the system reports the two
        // halves of a double click.
        tap(at(row, col), 1, button, 0);
        tap(at(row, col), 2, button, 0);
    }

    /** Paints the grid as the screen does (which lays out its bar) */
    void paint() throws Exception {
        // Paints into an off-screen image; painting sets the bar's widths and positions that bar
        // and box read, so they are stale or unset until this runs.
        SwingUtilities.invokeAndWait(() -> p.paint(new BufferedImage(p.getWidth(), p.getHeight(),
                BufferedImage.TYPE_INT_RGB).createGraphics()));
    }

    /** Clicks button k of the bottom bar */
    void bar(int k) throws Exception {
        paint();
        // Widths are in bar columns. Button k's middle is the sum of the widths before it plus
        // half its own, times the column width. For example, widths {1, 2, 1}, k = 1 and a column
        // width of 40 give (1 + 1) * 40 = 80 pixels.
        int[] widths = p.countMode ? p.cBarButtons : p.dBarButtons;
        float x = widths[k] / 2f;
        for (int i = 0; i < k; i++) {
            x += widths[i];
        }
        tap(new Point((int) (x * (p.countMode ? p.cBarColWidth : p.dBarColWidth)), p.getHeight() - 25), 1, 1, 0);
    }

    /** Clicks entry k in the bar's quantity box (coarse, medium, fine; or the abundance classes) */
    void box(int k) throws Exception {
        paint();
        // Three entries in quantitative mode (coarse, medium, fine), otherwise one per abundance
        // class. Entry k's middle is quantX + (k + 0.5) * width / n; for example, a width of 90
        // with n = 3 puts k = 2 at quantX + 75.
        int n = p.isQuant ? 3 : p.scheme.getNClasses();
        tap(new Point((int) (p.quantX + (k + .5f) * p.quantBarWidth / n), p.getHeight() - 25), 1, 1, 0);
    }

    /** Abundance schemes: the dialog deletes a scheme no suite uses, never one in use */
    @Test
    public void abundanceSchemesMenuDeletesOnlyUnusedSchemes() throws Exception {
        AbnScheme used = scheme("Used"), spare = scheme("Spare");
        // Puts "Used" on the analysis suite, so one suite uses it and "Spare" stays free.
        well.getAnalystHeader(TestDatabase.USER, 'M', 1, true).setAbnScheme(used.getID());
        db.commit();
        // Both deletes run in one dialog. Deleting "Used" gives the in-use message, and deleting
        // "Spare" asks for confirmation, answered Yes.
        answer(dialog -> {
            JList<?> list = get(dialog, "jListSchemes");
            list.setSelectedValue(used, false);
            Gui.click(dialog, "Delete");
            list.setSelectedValue(spare, false);
            Gui.click(dialog, "Delete");
            Gui.click(dialog, "Close");
        }, says("is used by 1 analysis suite"), press("Yes"));
        Gui.click(frame, "Abundance Schemes...");
        List<String> names = new ArrayList<>();
        // Reads the schemes through a fresh login on the file, so the check sees what was stored
        // rather than what the window holds in memory.
        TestDatabase.login(file).getAbnSchemes().forEach(s -> names.add(s.getName()));
        assertTrue(names.toString(), names.contains("Used") && !names.contains("Spare"));
    }

    /** The items not implemented say so (Parse Sample then shows its demo; Multiplier is disabled); each help item opens its page */
    @Test
    public void messageOnlyMenusAndHelpPages() throws Exception {
        // Answers in order: the voice file item's message, then Parse Sample's message, then its
        // demo dialog. The demo parses "4050-4060ft DC" into a row whose columns 1 to 4 read
        // 4050.00, 4060.00, Feet, CU.
        answer(says("Not implemented."), says("Not implemented - dialog"), dialog -> {
            Gui.find(dialog, JTextArea.class, t -> true).setText("4050-4060ft DC");
            Gui.click(dialog, "Parse");
            JTable table = Gui.find(dialog, JTable.class, t -> true);
            assertEquals("[4050.00, 4060.00, Feet, CU]", List.of(table.getValueAt(0, 1), table.getValueAt(0, 2),
                    table.getValueAt(0, 3), table.getValueAt(0, 4)).toString());
            Gui.click(dialog, "Close");
        });
        Gui.click(frame, "Create Voice Recognition File...");
        Gui.click(frame, "Parse Sample");

        // A help root that does not exist makes each help item report its missing page, which the
        // test can match by name.
        FrameRensaza.helpRoot = "file:///missing/";
        String[] pages = {"samples", "samples_menu", "samples_samplestab", "samples_analysestab",
            "samples_occurrencestab", "samples_interpretationstab", "samples_chartstab", "samples_schemestab",
            "samples_picklisttab", "howtouseoverlays"};
        List<JMenuItem> items = Gui.all(get(frame, "jMenuHelp"), JMenuItem.class);
        for (int i = 0; i < pages.length; i++) {
            answer(says("'missing/" + pages[i] + ".html' does not exist"));
            // Pages match help items from the second one on; the first item is not pressed.
            Gui.press(items.get(i + 1));
        }
    }

    /** Pick list display, well tab titles: each choice applies at once, and the next window restores it */
    @Test
    public void displayChoicesApplyAndAreRestored() throws Exception {
        pick.setTaxa(List.of(a));
        Gui.click(frame, "Multiple columns");
        Gui.click(frame, "Include category in taxon names");
        Gui.click(frame, "Well codes");
        // "Multiple columns" wraps the list vertically, the category click turns category names
        // off, and "Well codes" clears tabIsName.
        assertEquals(JList.VERTICAL_WRAP, ((JList<?>) get(pick, "jListPick")).getLayoutOrientation());
        assertEquals("Globigerina bulloides", a.toString());
        assertFalse(JPanelWell.tabIsName);

        // Set back by hand so the assertion below proves the next window restores the choice from
        // what was stored, not from this window's static value.
        JPanelWell.tabIsName = true;
        frames.add(frame = new FrameSamples(null, db, null, false));
        assertTrue(((JMenuItem) get(frame, "jRadioButtonMenuItemPickHoriz")).isSelected());
        assertTrue(((JMenuItem) get(frame, "jRadioButtonMenuItemWellCodes")).isSelected());
        assertFalse(JPanelWell.tabIsName);
        assertEquals(JList.VERTICAL_WRAP, ((JList<?>) get(frame.getPicklists().get(0), "jListPick")).getLayoutOrientation());
        // The category choice is stored as 0 now that it is off.
        assertEquals(0, Lastval.getInt(db, "TAXONCAT"));
    }

    /** Pick list tabs: a title must be free (a long one is cut), ten lists at most, the last one stays */
    @Test
    public void picklistTabsAreAddedRenamedAndRemoved() throws Exception {
        // "Picklist" is refused because the first tab already has that title. The long title is
        // cut to its first 24 characters, "Benthonic foraminifera l".
        answer(input("Picklist"), says("That title is in use."), input("Benthonic foraminifera list"));
        Gui.click(frame, "Add new...");
        assertEquals("Benthonic foraminifera l", tabTitle());
        answer(input("Benthics"));
        Gui.click(frame, "Edit title...");
        assertEquals("Benthics", tabTitle());
        // Removes the renamed tab, leaving only the original pick list.
        Gui.click(frame, "Remove selected");
        assertEquals(List.of(pick), frame.getPicklists());
        ((JTabbedPane) get(frame, "jTabbedPaneSchemes")).setSelectedComponent(pick);
        answer(says("You cannot remove the last picklist"));
        Gui.click(frame, "Remove selected");

        // Lists 2 to 10 bring the count to ten, so the next Add is refused and the count stays at
        // 10.
        for (int i = 2; i <= 10; i++) {
            answer(input("List " + i));
            Gui.click(frame, "Add new...");
        }
        answer(says("You cannot open any more picklists."));
        Gui.click(frame, "Add new...");
        assertEquals(10, frame.getPicklists().size());
    }

    /** A pick list's title and group come back in the next window, with no well open in this one */
    @Test
    public void picklistTitleAndGroupAreRestored() throws Exception {
        db.addTxGroup("Marine shelf", "MSH", 0).addTaxa(List.of(c));
        db.commit();
        // Picks the first group, "Marine shelf", whose name becomes the empty list's tab title.
        answer(pick(0, "OK"));
        click(pick, "jButtonInsertGroup");
        frame.exit(true);
        frames.add(frame = new FrameSamples(null, db, null, true));
        pick = frame.getPicklists().get(0);
        JTabbedPane tabs = get(frame, "jTabbedPaneSchemes");
        assertEquals("Marine shelf", tabs.getTitleAt(tabs.indexOfComponent(pick)));
        assertEquals(List.of(c), taxa());
    }

    /** Sort by category, species or genus; restore the default qualifiers; clear chosen taxa, or all */
    @Test
    public void picklistSortsRestoresAndClears() throws Exception {
        pick.setTaxa(List.of(a, b, c, d));
        // The default order follows genus: Ammonia (c), Globigerina (a, then b), Zeta (d).
        assertEquals(List.of(c, a, b, d), taxa());
        click(pick, "jRadioButtonSpecies");
        // By species: alpha (d), beccarii (c), bulloides (a), falconensis (b).
        assertEquals(List.of(d, c, a, b), taxa());
        click(pick, "jRadioButtonCategory");
        // By category, BF before PF (c, d, then a, b), with genus order inside each category.
        assertEquals(List.of(c, d, a, b), taxa());

        for (String button : new String[]{"jRadioButtonSpp", "jRadioButtonReworked", "jRadioButtonQuestionable",
            "jCheckBoxCaved", "jCheckBoxMarker"}) {
            click(pick, button);
        }
        ((JSpinner) get(pick, "jSpinnerMedium")).setValue(7);
        // Restore puts back the default qualifier buttons, clears both check boxes and sets the
        // medium spinner back to 1.
        click(pick, "jButtonRestore");
        for (String button : new String[]{"jRadioButtonNone", "jRadioButtonInSitu", "jRadioButtonConfident"}) {
            assertTrue(button, ((AbstractButton) get(pick, button)).isSelected());
        }
        assertFalse(((AbstractButton) get(pick, "jCheckBoxCaved")).isSelected()
                || ((AbstractButton) get(pick, "jCheckBoxMarker")).isSelected());
        assertEquals(1, ((JSpinner) get(pick, "jSpinnerMedium")).getValue());

        ((JList<?>) get(pick, "jListPick")).setSelectedIndices(new int[]{0, 1});
        click(pick, "jButtonClearSelected");
        assertEquals(List.of(a, b), taxa());
        assertTrue(pick.isUnsaved());
        click(pick, "jButtonClearAll");
        // Clearing selected entries marks the list unsaved; clearing all leaves it empty and not
        // unsaved.
        assertTrue(pick.isEmpty() && !pick.isUnsaved());
        answer(says("No picklist entries selected"));
        click(pick, "jButtonClearSelected");
    }

    /** Insert a group (it names an empty list's tab), taxa found (they join the group if the user agrees), a well's taxa */
    @Test
    public void picklistInsertsGroupTaxaAndWellTaxa() throws Exception {
        TxGroup group = db.addTxGroup("Benthics", "BEN", 0);
        group.addTaxa(List.of(c));
        // d occurs in the well with a count of 2, so inserting the well's taxa adds d.
        dtl.insertOccurrence(new TaxonOcc.Builder(db, d, false, false, 0).count(2), well.getWellID());
        db.commit();
        answer(pick(0, "OK"));
        click(pick, "jButtonInsertGroup");
        assertEquals("Benthics", tabTitle());
        assertEquals(List.of(c), taxa());

        answer(dialog -> {
            // The genus search "glob" lists a and b; both are chosen, and Yes adds them to the
            // group too.
            type(dialog, "jTextFieldGenus", "glob");
            Gui.click(dialog, "Search");
            Dialogs.<JList<?>>get(dialog, "jListTaxa").setSelectionInterval(0, 1);
            Gui.click(dialog, "OK");
        }, press("Yes"));
        click(pick, "jButtonInsertTaxa");
        assertEquals(List.of(c, a, b), taxa());
        assertTrue(group.isMember(a.getSpecID()) && group.isMember(b.getSpecID()) && !pick.isUnsaved());

        // Two dialogs in turn: the first presses Add... and OK, and the second picks the first row
        // of the wells table.
        answer(dialog -> {
            Gui.click(dialog, "Add...");
            Gui.click(dialog, "OK");
        }, dialog -> {
            select(dialog, "jTableWells", 0, 0);
            Gui.click(dialog, "OK");
        });
        click(pick, "jButtonInsertWell");
        // An empty task queued on the event thread returns only after the tasks queued before it,
        // the read among them, have run.
        SwingUtilities.invokeAndWait(() -> { }); // the well's taxa are read after the dialog closes
        assertEquals(List.of(c, a, b, d), taxa());
        assertEquals("Picklist", tabTitle());
        assertTrue(pick.isUnsaved());
    }

    /** The images of the first chosen taxon (none chosen: told so); a specimen type added joins the list's choice */
    @Test
    public void picklistShowsImagesAndAddsSpecimenTypes() throws Exception {
        pick.setTaxa(List.of(a, b));
        answer(says("No taxa selected."));
        click(pick, "jButtonTaxonImage");
        ((JList<?>) get(pick, "jListPick")).setSelectedIndex(1);
        answer(dialog -> {
            assertEquals("Images: " + b, dialog.getTitle());
            Gui.click(dialog, "Close");
        });
        click(pick, "jButtonTaxonImage");

        answer(dialog -> {
            Gui.click(dialog, "Add...");
            Gui.click(dialog, "Close");
        }, input("Juvenile"));
        Gui.click(pick, "...");
        JComboBox<?> types = get(pick, "jComboBoxSpecType");
        // getIndexOf gives -1 for a missing entry, so a result above 0 shows "Juvenile" was added
        // and is not the first entry.
        assertTrue(((DefaultComboBoxModel<?>) types.getModel()).getIndexOf("Juvenile") > 0);
    }

    /** The charts tab's toolbar opens the lithology palette, which lists the database's lithologies */
    @Test
    public void chartsTabOpensTheLithologyPalette() throws Exception {
        // The lithology is written straight to LITHDESC over the window's own database connection,
        // so the palette can list it.
        PreparedStatement ps = db.getDatabase().prepareStatement("INSERT INTO LITHDESC (lith_id,descr) VALUES (?,?)");
        ps.setInt(1, 1001);
        ps.setString(2, "Sandstone");
        ps.executeUpdate();
        Gui.click(new JPanelCharts(frame, null, db, well), "Lithologies...");
        JList<?> list = get(frame.getLithPalette(), "jListLithologies");
        assertEquals("Sandstone", list.getModel().getElementAt(0));
    }

    /** A double click counts one more, with the right button one less; in design it shows the taxon's images */
    @Test
    public void overlayCountsDoubleClicks() throws Exception {
        // A one-row, two-cell grid holding a and b, counting into dtl.
        overlay(well, dtl, false, 1, 2, a, b);
        doubleClick(0, 0, MouseEvent.BUTTON1);
        doubleClick(0, 0, MouseEvent.BUTTON1);
        // Two left double clicks on a's cell count 2; the right-button double click below takes it
        // back to 1.
        assertEquals(2, dtl.getFss(a, false, 'P', 0).getTotalCount());
        doubleClick(0, 0, MouseEvent.BUTTON3);
        assertEquals(1, dtl.getFss(a, false, 'P', 0).getTotalCount());

        // In design mode the same double click opens the taxon's images instead of counting.
        bar(OverlayJPanel.BUT_MODE);
        answer(dialog -> {
            assertEquals("Images: " + b, dialog.getTitle());
            Gui.click(dialog, "Close");
        });
        doubleClick(0, 1, MouseEvent.BUTTON1);
    }

    /** The count bar: marker and reworked flags, size fraction, ENTER; semi-quantitative class; images; design */
    @Test
    public void overlayCountBarSetsHowTaxaAreCounted() throws Exception {
        // The suite gets an abundance scheme before the overlay opens, so the count bar's class
        // box has R, C and A.
        well.getAnalystHeader(TestDatabase.USER, 'M', 1, true).setAbnScheme(scheme("Abundance").getID());
        overlay(well, dtl, true, 1, 2, a, b);
        // Selects a's cell; marker and reworked are then turned on, coarse is chosen and ENTER
        // records one coarse specimen.
        tap(at(0, 0), 1, 1, 0);
        bar(OverlayJPanel.BUT_MKR);
        bar(OverlayJPanel.BUT_RW);
        box(0); // coarse
        bar(OverlayJPanel.BUT_ENTER);
        // The reworked flag is on here and is turned off again before b is entered, which matches
        // the true and false passed to getFss.
        TaxonOcc occ = dtl.getFss(a, true, 'P', 0);
        assertTrue(occ.isMarker() && occ.getCoarse() == 1 && occ.getTotalCount() == 1);

        // Switches the box from size fractions to the scheme's classes, so box(2) is "A".
        bar(OverlayJPanel.BUT_QUANT_MODE);
        box(2); // "A"
        bar(OverlayJPanel.BUT_RW);
        tap(at(0, 1), 1, 1, 0);
        bar(OverlayJPanel.BUT_ENTER);
        assertEquals("A", dtl.getFss(b, false, 'P', 0).getSubAbund());

        bar(OverlayJPanel.BUT_IMAGE);
        assertTrue(p.getOverlay().showImages());
        bar(OverlayJPanel.BUT_MODE);
        assertFalse(p.isCountMode());
    }

    /** Design: select (click, shift-click, drag), remove, arrange; OK stores the grid, Cancel drops the changes */
    @Test
    public void overlayDesignEditsAndStoresTheGrid() throws Exception {
        // a at (0,0), b at (0,2), c at (1,1), with the other cells empty.
        Overlay grid = overlay(well, dtl, false, 2, 3, a, null, b, null, c).getOverlay();
        bar(OverlayJPanel.BUT_MODE);
        tap(at(0, 0), 1, 1, 0);
        tap(at(0, 1), 1, 1, MouseEvent.SHIFT_DOWN_MASK);
        mouse(MouseEvent.MOUSE_DRAGGED, at(1, 2), 0, 1, 0);
        // The shift-click adds (0,1) and the drag adds (1,2), but (1,1) in between is not
        // selected.
        assertTrue(grid.getSelection(0, 1) && grid.getSelection(1, 2) && !grid.getSelection(1, 1));
        // Clear removes a; Arrange then packs b and c into the first cells, leaving (0,2) empty,
        // and OK stores this and returns to count mode.
        bar(OverlayJPanel.BUT_CLEAR);
        bar(OverlayJPanel.BUT_ARRANGE);
        bar(OverlayJPanel.BUT_OK);
        assertTrue(p.isCountMode());
        // Reads the stored layout back, so the checks see what OK stored.
        grid.reload();
        assertEquals("[" + b.getSpecID() + ", " + c.getSpecID() + ", 0]",
                List.of(grid.getSpecID(0, 0), grid.getSpecID(0, 1), grid.getSpecID(0, 2)).toString());
        assertFalse(grid.hasSpecID(a.getSpecID()));

        bar(OverlayJPanel.BUT_MODE);
        tap(at(0, 0), 1, 1, 0);
        bar(OverlayJPanel.BUT_CLEAR);
        assertEquals(0, grid.getSpecID(0, 0));
        // Cancel drops the clearing of (0,0), so b is back there and the window is in count mode
        // again.
        bar(OverlayJPanel.BUT_CANCEL);
        assertTrue(p.isCountMode() && grid.getSpecID(0, 0) == b.getSpecID());
    }

    /** Taxa dragged from the pick list fill free cells by row or by column; a selected block moves where it fits */
    @Test
    public void overlayTakesDraggedTaxa() throws Exception {
        // An empty 3 by 3 grid with no well or analysis.
        Overlay grid = overlay(null, null, false, 3, 3).getOverlay();
        pick.setTaxa(List.of(a, b, c, d));
        JList<?> list = get(pick, "jListPick");
        // In default order the first two entries are c and a.
        list.setSelectedIndices(new int[]{0, 1});
        TaxonTransferHandler handler = (TaxonTransferHandler) list.getTransferHandler();
        TaxonTransferHandler.DraggedTaxa dragged = (TaxonTransferHandler.DraggedTaxa) handler.createTransferable(list);
        // Row filling from (0,2): c takes (0,2), and a wraps to the next row's first free cell,
        // (1,0).
        p.fillSpecies(at(0, 2), dragged.taxa); // as the drop does: by row from the drop cell
        assertEquals(c, grid.getTaxon(0, 2));
        assertEquals(a, grid.getTaxon(1, 0));
        bar(OverlayJPanel.BUT_COL);
        // Column filling from (1,2): a is already in the grid and takes no cell, so b goes to
        // (1,2) and d goes down to (2,2).
        p.fillSpecies(at(1, 2), List.of(a, b, d));
        assertEquals(b, grid.getTaxon(1, 2));
        assertEquals(d, grid.getTaxon(2, 2));

        tap(at(1, 2), 1, 1, 0);
        tap(at(2, 2), 1, 1, MouseEvent.SHIFT_DOWN_MASK);
        assertEquals(List.of(b, d), ((TaxonTransferHandler.DraggedTaxa) handler.createTransferable(p)).taxa);
        // The two-cell column block would cover (0,0) and (1,0), and (1,0) holds a, so it does not
        // fit; at (1,1) it covers (1,1) and (2,1), both free.
        assertFalse(p.setCellMoveDropRange(null, at(0, 0)));
        assertTrue(p.setCellMoveDropRange(null, at(1, 1)));
        p.moveSelectedTaxa(at(1, 1));
        assertEquals(List.of(b, d), List.of(grid.getTaxon(1, 1), grid.getTaxon(2, 1)));
        // The moved taxa leave their old cells empty, so both read 0.
        assertEquals(0, grid.getSpecID(1, 2) + grid.getSpecID(2, 2));
    }

    /** Taxa dragged over the grid grey the cells their drop fills: a taxon the grid has takes none */
    @Test
    public void overlayDragPreviewsTheCellsTheDropFills() throws Exception {
        // One row of three cells with a at (0,0).
        Overlay grid = overlay(null, null, false, 1, 3, a).getOverlay();
        pick.setTaxa(List.of(a, b));
        JList<?> list = get(pick, "jListPick");
        list.setSelectionInterval(0, 1);
        Transferable taxa = ((TaxonTransferHandler) list.getTransferHandler()).createTransferable(list);
        DropTarget target = p.getDropTarget();
        DropTargetContext context = target.getDropTargetContext();
        // Shown on screen because Robot reads real screen pixels, so this test needs a display.
        SwingUtilities.invokeAndWait(() -> SwingUtilities.getWindowAncestor(p).setVisible(true));
        Robot robot = new Robot();
        robot.waitForIdle();
        robot.delay(300); // the window is shown and painted
        Color[] seen = new Color[3];
        SwingUtilities.invokeAndWait(() -> {
            // The events' own methods ask the drop target context for the data, and no real drag
            // is there to supply it; these subclasses hand over the pick list's taxa instead.
            target.dragEnter(new DropTargetDragEvent(context, at(0, 1), ACTION_COPY, ACTION_COPY) {
                @Override
                public Transferable getTransferable() {
                    return taxa;
                }

                @Override
                public boolean isDataFlavorSupported(DataFlavor flavor) {
                    return taxa.isDataFlavorSupported(flavor);
                }
            });
            // Flushes the toolkit's pending drawing before the pixels are read.
            Toolkit.getDefaultToolkit().sync();
            for (int col = 0; col < 3; col++) {
                Point at = at(0, col);
                SwingUtilities.convertPointToScreen(at, p);
                seen[col] = robot.getPixelColor(at.x, at.y - 15); // above a taxon's name
            }
        });
        // a is already in the grid, so only b takes a cell: (0,1) is grey and the others stay
        // white.
        assertEquals(List.of(Color.WHITE, Color.GRAY, Color.WHITE), Arrays.asList(seen));
        SwingUtilities.invokeAndWait(() -> target.drop(new DropTargetDropEvent(context, at(0, 1), ACTION_COPY, ACTION_COPY) {
            @Override
            public Transferable getTransferable() {
                return taxa;
            }

            @Override
            public boolean isDataFlavorSupported(DataFlavor flavor) {
                return taxa.isDataFlavorSupported(flavor);
            }
        }));
        // The drop puts b in the greyed cell next to a and leaves (0,2) empty.
        assertEquals(List.of(a, b), List.of(grid.getTaxon(0, 0), grid.getTaxon(0, 1)));
        assertEquals(0, grid.getSpecID(0, 2));
    }

    /** The tooltip names the taxon under the mouse; the print is one page showing the grid */
    @Test
    public void overlayTooltipAndPrint() throws Exception {
        overlay(well, dtl, false, 1, 2, a);
        // The tooltip names the taxon in the cell under the mouse; over the empty cell it is null.
        mouse(MouseEvent.MOUSE_MOVED, at(0, 0), 0, 0, 0);
        assertEquals("Globigerina bulloides", p.getToolTipText());
        mouse(MouseEvent.MOUSE_MOVED, at(0, 1), 0, 0, 0);
        assertNull(p.getToolTipText());

        // Java's default page is letter, 612 by 792 points, so the image has one pixel per point.
        PageFormat page = new PageFormat(); // letter, the title at 72 pt from the top
        BufferedImage image = new BufferedImage(612, 792, BufferedImage.TYPE_INT_ARGB);
        assertEquals(Printable.PAGE_EXISTS, p.print(image.createGraphics(), page, 0));
        // Page index 1 does not exist, so the print is one page.
        assertEquals(Printable.NO_SUCH_PAGE, p.print(image.createGraphics(), page, 1));
        // Rows 90 and below, under the title. A new ARGB image is all 0 (transparent), so any
        // non-zero pixel was drawn by the grid.
        int[] below = image.getRGB(0, 90, 612, 700, null, 0, 612);
        assertTrue("the grid is printed", Arrays.stream(below).anyMatch(rgb -> rgb != 0));
    }
}
