/*
 * Drives the organiser frame through its menu items on a fresh test database. RG text is read into
 * a workspace, matched to the database's wells, analysts, taxa, versions and abundance schemes,
 * then saved, exported, reloaded and checked. A window listener added in setUp answers every modal
 * window as it opens, so a menu press that blocks on a dialog returns once the listener has filled
 * the dialog or clicked in it. Each test sets `chosen` and `user` before the press that needs
 * them, and `messages` collects the text of each option pane for later asserts.
 */
package rensaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static util.SbugsStatus.CONFLICT;
import static util.SbugsStatus.NOTSTORED;
import static util.SbugsStatus.PARTSTORED;
import static util.SbugsStatus.STORED;

import java.awt.AWTEvent;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JTable;

import model2.*;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

/**
 * The organiser's jobs, run through its own menu handlers on an SQLite database. The modal
 * dialogs they open are driven as they open: file choosers take {@link #chosen}, message and
 * question panes are answered Yes and input panes Norway (their texts kept in
 * {@link #messages}), other dialogs get the clicks of {@link #user} and are then closed.
 */
public class OrganiserJobsTest {

    /**
     * assertRG expects these lines to give two samples: the first occurrence is a marker ("Y"),
     * and the second has a medium count of 5. The MCOM line gives the comment "rich fauna".
     * statusColoursRuleTheSave edits the count field from 5 to 7.
     */
    static final String RG = "WELLNAME=Alpha 1\nWELLNO=A1\nUNITS=M\nTD=3000\nAUTHOR=JS\nCREATE=20200115.rg\n"
            + "$DATATYPE=MPAL\nA1~D~1000~3~0~Globigerina bulloides~PF~Y\nA1~D~1010~0~5~Orbulina universa~PF\n"
            + "$DATATYPE=MCOM\nA1~1~1000~rich fauna\n";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * A dialog the listener fails to answer would otherwise block the press forever; the timeout
     * ends the test instead.
     */
    @Rule
    public Timeout timeout = Timeout.seconds(120);

    /**
     * The listener adds to this list on the event thread while the test thread reads it and polls
     * it in save, so the list must allow concurrent reading and writing.
     */
    final List<String> messages = new CopyOnWriteArrayList<>();
    /**
     * `chosen` is the file the next file chooser receives. `dbFile` is logged into again to read
     * what a save actually wrote.
     */
    File chosen, dbFile;
    /**
     * `user` holds the clicks for the next dialog that is neither an option pane nor a file
     * chooser. It stays set until menu, or a test, replaces it.
     */
    Consumer<Window> user;
    SBdb db;
    Taxon bulloides;
    Well well;
    /**
     * Only WINDOW_OPENED is handled, and it arrives on the event thread. A modal dialog keeps that
     * thread pumping in its own loop, so the answer runs while the press that opened the dialog is
     * still blocked.
     */
    final AWTEventListener listener = e -> {
        if (e.getID() == WindowEvent.WINDOW_OPENED) {
            answer(((WindowEvent) e).getWindow());
        }
    };

    @Before
    public void setUp() throws Exception {
        // The listener is registered before any window is built, so the first dialog is caught.
        // tearDown removes it so that listeners do not pile up across tests in one JVM.
        Toolkit.getDefaultToolkit().addAWTEventListener(listener, AWTEvent.WINDOW_EVENT_MASK);
        dbFile = TestDatabase.create();
        db = TestDatabase.login(dbFile);
        Category cat = db.addCategory("PF", Discipline.MICRO, "Planktonic foraminifera", java.awt.Color.BLUE);
        bulloides = db.addTaxon(new Taxon.Builder().species("bulloides").subSpecies("")
                .genus(db.addGenus(new Genus.Builder().category(cat).genusName("Globigerina").subGenus(""))));
        well = TestDatabase.addWell(db, "A1", "Alpha 1");
    }

    @After
    public void tearDown() {
        Toolkit.getDefaultToolkit().removeAWTEventListener(listener);
    }

    void answer(Window w) {
        List<JOptionPane> panes = Gui.all(w, JOptionPane.class);
        List<JFileChooser> choosers = Gui.all(w, JFileChooser.class);
        // A progress monitor holds both a pane and a progress bar. It must be caught before the
        // plain-pane branch, or it would be answered Yes and closed.
        if (!Gui.all(w, JProgressBar.class).isEmpty() && !panes.isEmpty()) {
            return; // progress monitor
        } else if (!panes.isEmpty()) {
            Object m = panes.get(0).getMessage();
            // A pane's message may be an array, and then only its first element is kept. This is
            // how `messages` comes to hold texts such as "Data Saved".
            messages.add(String.valueOf(m instanceof Object[] ? ((Object[]) m)[0] : m));
            // Setting both the input value and the option value lets one branch serve input panes,
            // which return "Norway", and confirm or message panes, which get Yes.
            // savesWorkspaceToDatabase later finds "Norway" as the well's country.
            panes.get(0).setInputValue("Norway");
            panes.get(0).setValue(JOptionPane.YES_OPTION);
        } else if (!choosers.isEmpty()) {
            choosers.get(0).setSelectedFile(chosen);
            // approveSelection closes the chooser as its approve button would, with `chosen`
            // selected.
            choosers.get(0).approveSelection();
        } else {
            try {
                user.accept(w);
            } finally {
                // Disposing in finally ends the modal loop even when a click throws, so the
                // blocked press still returns.
                w.dispose();
            }
        }
    }

    /** Clicks the organiser's menu item; the dialog it opens gets the buttons */
    void menu(FrameOrganiser org, String item, String... buttons) {
        // `user` is replaced on every call, even with no buttons. The next dialog then gets no
        // clicks and is simply closed, instead of receiving an earlier test's clicks.
        user = d -> Arrays.stream(buttons).forEach(b -> Gui.click(d, b));
        // An exact text match is preferred if any button has one. Otherwise the first button whose
        // text ends with the item is pressed, in layout order.
        boolean exact = Gui.all(org, javax.swing.AbstractButton.class).stream().anyMatch(b -> item.equals(b.getText()));
        Gui.press(Gui.find(org, javax.swing.AbstractButton.class, b -> exact ? item.equals(b.getText())
                : b.getText() != null && b.getText().endsWith(item)));
    }

    /** A new organiser with the RG text opened through File | Open file | RG */
    FrameOrganiser openRG(String text) throws Exception {
        FrameOrganiser org = new FrameOrganiser(null, db);
        // The file lives in the TemporaryFolder, which is removed after the test. The chooser
        // opened by "RG..." selects it through `chosen`.
        chosen = File.createTempFile("well", ".rg", folder.getRoot());
        Files.write(chosen.toPath(), text.getBytes());
        menu(org, "RG...");
        return org;
    }

    static WsWell wsWell(FrameOrganiser org) throws Exception {
        // Each organiser here opens one file, so that well is the first well of the first project.
        return (WsWell) org.ws.getProject(0).getWellAt(0);
    }

    static TaxonOcc occ(Well w, int sample) throws Exception {
        // Returns the first occurrence of the first analysis of the sample at that index.
        return w.getSamples().get(sample).getAnalyses().get(0).getOccur().get(0);
    }

    /** The well, samples, counts and comment of RG read into a workspace */
    static void assertRG(FrameOrganiser org, List<Integer> dataTypes) throws Exception {
        WsWell w = wsWell(org);
        assertEquals("Alpha 1 A1", w.getWellName() + " " + w.getWellCode());
        assertEquals(2, w.getSamples().size());
        TaxonOcc occ = occ(w, 0);
        assertEquals("JS PF Globigerina bulloides O true", w.getSamples().get(0).getAnalyses().get(0).getAnalyst()
                + " " + occ.getTaxon() + " " + occ.getSubAbund() + " " + occ.isMarker());
        assertEquals(5, occ(w, 1).getMedium());
        assertEquals("rich fauna", w.getInterp(0).getComments().get(0).getText());
        assertEquals(dataTypes, org.dataTypes);
    }

    @Test
    public void opensRGFile() throws Exception {
        assertRG(openRG(RG), Arrays.asList(1, 2, 3));
        // Opening the file raised no option pane.
        assertEquals("[]", messages.toString());
    }

    @Test
    public void matchesWellsToTheDatabase() throws Exception {
        FrameOrganiser org = openRG(RG);
        menu(org, "Wells...", "Match all", "OK");
        // Match all links the workspace well to well A1, which setUp added.
        assertEquals(well.getWellID(), wsWell(org).getLink().getWellID());
    }

    @Test
    public void addsAnalystsToTheDatabase() throws Exception {
        FrameOrganiser org = openRG(RG);
        menu(org, "Analysts...", "Add all", "OK");
        // assertSame requires the link to be the very object the database returns for "JS", not
        // merely an equal copy.
        assertSame(db.getUser("JS"), org.ws.getUser("JS").getLink());
    }

    @Test
    public void matchesAndAddsTaxa() throws Exception {
        FrameOrganiser org = openRG(RG);
        menu(org, "Taxa...", "Match all", "Add all", "OK");
        // bulloides was added in setUp, so Match all links it. The Orbulina occurrence has no
        // taxon in the database, so Add all creates it, and it is read back by its new id.
        assertEquals(bulloides.getSpecID(), occ(wsWell(org), 0).getTaxon().getLink().getSpecID());
        Taxon added = occ(wsWell(org), 1).getTaxon().getLink();
        assertEquals("PF Orbulina universa", db.getTaxon(added.getSpecID()).toString());
    }

    /** The workspace matched to the database as the save needs */
    FrameOrganiser matched(FrameOrganiser org) throws Exception {
        // These five dialogs link everything a save needs. statusColoursRuleTheSave shows that an
        // unmatched version leaves its data monitor NOTSTORED.
        menu(org, "Wells...", "Match all", "OK");
        menu(org, "Analysts...", "Add all", "OK");
        menu(org, "Taxa...", "Match all", "Add all", "OK");
        menu(org, "Versions...", "Match all", "OK");
        menu(org, "Abundance...", "Add as new", "OK");
        return org;
    }

    /** RG opened and all matched as the save needs, then saved */
    FrameOrganiser saved() throws Exception {
        FrameOrganiser org = matched(openRG(RG));
        // The item text has two spaces and must be given as it stands, or neither the exact match
        // nor the ending match finds it.
        save(org, "Save  to database");
        return org;
    }

    /** Saves through the menu item and waits for the background save to end */
    void save(FrameOrganiser org, String item) throws Exception {
        menu(org, item);
        // The save runs in the background. The loop polls at most 200 times 50 ms, which is 10 s,
        // for the "Data Saved" pane and ends silently when the time runs out, so callers assert on
        // `messages` themselves.
        for (int i = 0; i < 200 && !messages.contains("Data Saved"); i++) {
            Thread.sleep(50);
        }
    }

    @Test
    public void savesWorkspaceToDatabase() throws Exception {
        saved();
        assertTrue(messages.toString(), messages.contains("Data Saved"));
        // A new login reads the file again, so the asserts see what was written, not the objects
        // the first connection holds.
        SBdb db2 = TestDatabase.login(dbFile);
        Well w = db2.getAddWell(well.getWellID());
        w.loadAnalyses();
        assertEquals(2, w.getSamples().size());
        assertEquals("PF Orbulina universa", occ(w, 1).getTaxon().toString());
        assertEquals(5, occ(w, 1).getMedium());
        // TD 3000 comes from the RG header. "Norway" comes from an input pane that the listener
        // answered during the save.
        assertEquals("3000.0 Norway", w.getTD() + " " + w.getHeader().getCountry());
        // The single comment row is the MCOM line of RG.
        assertEquals(1, TestDatabase.count(db2, "BCMMNTS"));
        db2.close();
    }

    @Test
    public void loadsDatabaseWellsIntoWorkspace() throws Exception {
        saved();
        FrameOrganiser org = new FrameOrganiser(null, db);
        // `user` is set by hand because Gui.click, unlike menu, leaves it alone. The wells dialog
        // selects its first row and confirms.
        user = d -> {
            Gui.find(d, JTable.class, t -> true).setRowSelectionInterval(0, 0);
            Gui.click(d, "OK");
        };
        Gui.click(org, "Open wells...");
        // menu replaces `user`, so the data types dialog gets these toggles instead of the row
        // selection.
        menu(org, "Data types...", "Samples", "Micro", "Micro. comments", "OK");
        menu(org, "Load data from database into workspace");
        assertRG(org, Arrays.asList(1, 2, 3));
    }

    /** Loading with the two-way times chosen too fills the workspace and tells of no error */
    @Test
    public void loadsDatabaseWellsWithTheirTwoWayTimes() throws Exception {
        saved();
        // The save's panes are cleared, so "[]" below means that the load raised none.
        messages.clear();
        FrameOrganiser org = new FrameOrganiser(null, db);
        user = d -> {
            Gui.find(d, JTable.class, t -> true).setRowSelectionInterval(0, 0);
            Gui.click(d, "OK");
        };
        Gui.click(org, "Open wells...");
        menu(org, "Data types...", "Samples", "TWT", "OK");
        menu(org, "Load data from database into workspace");
        assertEquals("[] 2", messages + " " + wsWell(org).getSamples().size());
    }

    /** Save with the cores chosen stores no deviation survey, which was not chosen */
    @Test
    public void savesOnlyTheChosenDataTypes() throws Exception {
        FrameOrganiser org = matched(openRG(RG));
        // This TVD entry exists only in the workspace. With only Cores chosen, the save must write
        // no WELLTVD row.
        wsWell(org).getTVDlist(false).add(new TVDepth(1000.0, 990.0, null, null, 50.0, null, null));
        menu(org, "Data types...", "Cores", "OK");
        save(org, "Save  to database");
        assertTrue(messages.toString(), messages.contains("Data Saved"));
        assertEquals(0, TestDatabase.count(db, "WELLTVD"));
    }

    @Test
    public void exportsXMLAndDEXAndReadsThemBack() throws Exception {
        FrameOrganiser org = openRG(RG);
        // Each row holds the file set as `chosen`, the export item pressed on the first organiser,
        // and the import item pressed on a new one.
        String[][] ways = {{"x.xml", "as XML...", "XML..."}, {"y.sbg", "SBG file...", "SBG,Zip..."},
            {"x.dex", "as DEX...", "Common types..."}};
        for (String[] way : ways) {
            chosen = new File(folder.getRoot(), way[0]);
            menu(org, way[1]);
            FrameOrganiser org2 = new FrameOrganiser(null, db);
            menu(org2, way[2]);
            assertRG(org2, Arrays.asList(1, 2, 3));
        }
        // Only the number of panes across the three round trips is checked, not their texts.
        assertEquals(messages.toString(), 2, messages.size());
    }

    /** Replace all stores a well new to the database, added through the wells dialog, as Save does */
    @Test
    public void replaceAllStoresAWellAddedToTheDatabase() throws Exception {
        // Renaming the well and its code leaves it with no database match, so the wells dialog's
        // Add has to create it.
        FrameOrganiser org = openRG(RG.replace("Alpha 1", "Beta 2").replace("A1", "B2"));
        user = d -> {
            Gui.find(d, JTable.class, t -> true).setRowSelectionInterval(0, 0);
            Gui.click(d, "Add");
            Gui.click(d, "OK");
        };
        // Gui.click keeps the `user` set above for this dialog. matched then opens Wells... again
        // with Match all.
        Gui.click(org, "Wells...");
        matched(org);
        menu(org, "Data types...", "Events", "Sequence Picks", "Palaeoenv.", "Interval Comments", "OK");
        save(org, "Replace all in database...");
        assertTrue(messages.toString(), messages.contains("Data Saved"));
        // The id comes from the workspace well's link, which the Add in the wells dialog created.
        Well w = TestDatabase.login(dbFile).getAddWell(wsWell(org).getLink().getWellID());
        w.loadAnalyses();
        assertEquals("Beta 2 2", w.getWellName() + " " + w.getSamples().size());
    }

    /** A suite's palaeoenvironment scheme, read from XML with analyses that use it, is stored with the suite */
    @Test
    public void savesTheEnvironmentSchemeOfASuite() throws Exception {
        FrameOrganiser org = openRG(RG);
        chosen = new File(folder.getRoot(), "x.xml");
        menu(org, "as XML...");
        // Rewrites the exported XML: an EnvironmentScheme named Shelf is inserted before the
        // TaxonList, analyses refer to it by id before their AbundanceSchemeID, and a Proximal
        // element follows AnalysisType.
        Files.write(chosen.toPath(), new String(Files.readAllBytes(chosen.toPath()), "UTF-8")
                .replace("<TaxonList>", "<EnvironmentScheme><SchemeID>4</SchemeID><Name>Shelf</Name><Class>Inner</Class></EnvironmentScheme><TaxonList>")
                .replace("<AbundanceSchemeID>", "<EnvironmentSchemeID>4</EnvironmentSchemeID><AbundanceSchemeID>")
                .replace("</AnalysisType>", "</AnalysisType><Proximal>1</Proximal>").getBytes("UTF-8"));
        org = new FrameOrganiser(null, db);
        menu(org, "XML...");
        // matched returns the same organiser, so the palaeoenvironment dialog runs after all other
        // matching and adds Shelf as a new scheme.
        menu(matched(org), "Palaeoenvironment schemes...", "Add as new", "OK");
        save(org, "Save  to database");
        AnalystHeader hdr = TestDatabase.login(dbFile).getAddWell(well.getWellID()).getAnalystHeaders().get(0);
        // The scheme is looked up by its name, Shelf, because the id it gets on storing need not
        // be the one written in the file.
        assertEquals(db.getEnvScheme("Shelf").getID(), hdr.getEnvSchID());
    }

    /** A taxa matrix workbook, xlsx through CSV... and xls through Common types..., read as a CSV file is */
    @Test
    public void readsAnExcelTaxaMatrix() throws Exception {
        // The same one-sheet matrix is written once as xlsx (XSSF) and once as xls (HSSF).
        for (Workbook wb : new Workbook[]{new XSSFWorkbook(), new HSSFWorkbook()}) {
            Sheet sheet = wb.createSheet();
            // Taxon names run across row 0 from column 1, and depths run down column 0. The
            // asserts read cell (1,1), value 12, as the medium count at depth 1000.
            sheet.createRow(0).createCell(1).setCellValue("Globigerina bulloides");
            sheet.createRow(1).createCell(0).setCellValue(1000);
            sheet.getRow(1).createCell(1).setCellValue(12);
            chosen = new File(folder.getRoot(), wb instanceof XSSFWorkbook ? "m.xlsx" : "m.xls");
            try (OutputStream out = new FileOutputStream(chosen)) {
                wb.write(out);
            }
            FrameOrganiser org = new FrameOrganiser(null, db);
            menu(org, wb instanceof XSSFWorkbook ? "CSV..." : "Common types...", "OK");
            assertEquals(1000, wsWell(org).getSamples().get(0).getDepth(), 0.01);
            assertEquals(12, occ(wsWell(org), 0).getMedium());
        }
    }

    /** Statuses of a changed RG file against its saved data; they decide what may be saved */
    @Test
    public void statusColoursRuleTheSave() throws Exception {
        FrameOrganiser org = openRG(RG);
        WsWell w = wsWell(org);
        // Nothing is linked yet, so the sample is NOTSTORED.
        assertEquals(NOTSTORED, w.getSamples().get(0).getStatus());
        menu(org, "Wells...", "Match all", "OK");
        assertEquals(PARTSTORED, w.getStatus()); // TD only in the workspace
        // saved opens and stores its own organiser. org is then replaced by the changed file.
        saved();
        messages.clear();
        // The changes are: TD 3000 becomes 2500, the second sample's count goes from 5 to 7, and a
        // third sample at 1020 is added in a further MPAL block.
        org = openRG(RG.replace("TD=3000", "TD=2500").replace("1010~0~5", "1010~0~7")
                + "$DATATYPE=MPAL\nA1~D~1020~1~0~Globigerina bulloides~PF\n");
        menu(org, "Analysts...", "Match all", "OK");
        menu(org, "Taxa...", "Match all", "OK");
        menu(org, "Abundance...", "OK");
        menu(org, "Wells...", "Match all", "OK");
        w = wsWell(org);
        assertEquals(CONFLICT, w.getStatus()); // TD 2500 against 3000
        List<Sample> samples = w.getSamples();
        assertEquals(STORED, samples.get(0).getAnalyses().get(0).getStatus());
        assertEquals(STORED, samples.get(1).getStatus());
        assertEquals(CONFLICT, samples.get(1).getAnalyses().get(0).getStatus()); // count 7 not 5
        assertEquals(NOTSTORED, samples.get(2).getStatus());
        // The data monitors for types 1, 2 and 3 each get their own status. Type 3 turns STORED
        // once versions are matched.
        assertEquals(PARTSTORED, w.getDataMonitor(1, 'M', 0).getStatus());
        assertEquals(CONFLICT, w.getDataMonitor(2, 'M', 0).getStatus());
        assertEquals(NOTSTORED, w.getDataMonitor(3, 'M', 0).getStatus()); // version not matched
        menu(org, "Versions...", "Match all", "OK");
        assertEquals(STORED, w.getDataMonitor(3, 'M', 0).getStatus());
        // menu is used, not save, because the refusal comes at once. A plain save is refused while
        // any CONFLICT remains, and the refusal's text is the latest message.
        menu(org, "Save  to database");
        assertEquals("Cannot save: conflicting data in workspace", messages.get(messages.size() - 1));
        // Replace all saves despite the conflicts: all three samples are stored and count 7
        // replaces 5, while the conflicting TD keeps the stored 3000.
        save(org, "Replace all in database...");
        Well saved = TestDatabase.login(dbFile).getAddWell(well.getWellID());
        saved.loadAnalyses();
        assertEquals(3, saved.getSamples().size());
        assertEquals(7, occ(saved, 1).getMedium());
        assertEquals(3000, saved.getTD(), 0.01); // the conflicting TD is left out
    }
}
