/*
 * Drives the control panel's jobs against a fresh SQLite test database, either by building the
 * window or dialog a menu handler would open or by calling the model methods the handler calls.
 * Each test fills Swing fields found by name through Dialogs.get, clicks buttons through
 * Gui.click, and reads the result back, often after closing and logging in again so that only what
 * reached the database file counts. Modal dialogs and option panes that open during a click are
 * answered by steps registered with Dialogs.answer before that click, in the order the panes
 * appear. The static messages list is shared by the steps and the assertions, so it is cleared
 * before each test.
 */
package rensaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static rensaza.Dialogs.answer;
import static rensaza.Dialogs.get;

import java.awt.Color;
import java.io.File;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import model2.AbnScheme;
import model2.Category;
import model2.Discipline;
import model2.Genus;
import model2.IGDScheme;
import model2.Lastval;
import model2.SBEvent;
import model2.SBdb;
import model2.Sample;
import model2.Taxon;
import model2.TestDatabase;
import model2.Well;
import model2.WellEvent;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;
import util.SBException;

/**
 * The jobs of the control panel, each through the window or dialog its
 * handler opens, or through the model calls its handler makes, on a fresh SQLite database.
 */
public class ControlPanelJobsTest {

    /** The messages of the option panes answered by {@link #press} */
    static final List<String> messages = Collections.synchronizedList(new ArrayList<String>());

    /** A step for {@link Dialogs#answer}: notes the option pane's message and presses the button */
    static Consumer<JDialog> press(String button) {
        // The returned step records the pane's text before clicking, so messages holds one entry
        // per answered pane in the order shown; the tests below read the second pane's text as
        // messages.get(1).
        return d -> {
            messages.add(Dialogs.text(d));
            Gui.click(d, button);
        };
    }

    /**
     * Returns the first column of the first row as an int, or -1 when the query gives no row;
     * count(*) queries always give a row, so -1 only shows for a row lookup that found nothing.
     */
    private static int query(SBdb db, String sql) throws Exception {
        Statement stmt = db.getDatabase().createStatement();
        ResultSet rs = stmt.executeQuery(sql);
        int n = rs.next() ? rs.getInt(1) : -1;
        stmt.close();
        return n;
    }

    private static Taxon addTaxon(SBdb db, String genusName, String species) throws Exception {
        // Reuses the PF category when an earlier call made it. Every call adds a new genus even
        // when the name repeats, which is how duplicateTaxonIsMerged gets two genera differing
        // only in case.
        Category cat = db.getCategory("PF") != null ? db.getCategory("PF")
                : db.addCategory("PF", Discipline.MICRO, "Planktonic foraminifera", Color.BLUE);
        Genus genus = db.addGenus(new Genus.Builder().category(cat).genusName(genusName).subGenus(""));
        return db.addTaxon(new Taxon.Builder().species(species).subSpecies("").genus(genus));
    }

    /** A job that shows a dialog no step answers fails instead of waiting for ever */
    @Rule
    public Timeout timeout = Timeout.seconds(120);

    @Before
    public void clear() {
        // Steps and messages from an earlier test must not leak, since assertions read messages by
        // position.
        messages.clear();
        util.SB.hasGUI = false; // an unexpected error is printed, not shown in a blocking box
    }

    @After
    public void done() {
        // Runs after every test, including one that failed while a dialog was open.
        Dialogs.done();
    }

    /** Open Taxonomic Database: the window finds taxa by genus and species */
    @Test
    public void taxaWindowFindsTaxa() throws Exception {
        SBdb db = TestDatabase.createAndLogin();
        addTaxon(db, "Globigerina", "bulloides");
        addTaxon(db, "Globorotalia", "menardii");
        db.commit();
        // The taxa are committed before the window is built, so its search reads them from the
        // database.
        FrameTaxaDB frame = new FrameTaxaDB(null, db);
        ((JTextField) get(frame, "jTextFieldGenus")).setText("glob*");
        ((JTextField) get(frame, "jTextFieldSpecies")).setText("b");
        // Globorotalia menardii passes the genus pattern glob* but not the species b, so only
        // Globigerina bulloides is left; column 2 shows genus and species joined by a space.
        Gui.click(frame, "Search");
        JTable table = get(frame, "jTableTaxa");
        assertEquals(1, table.getRowCount());
        assertEquals("Globigerina bulloides", table.getValueAt(0, 2));
        frame.dispose();
        db.close();
    }

    /** Open Wells & Outcrops: the window lists the wells and edits a header; a refused edit is not kept */
    @Test
    public void wellsWindowListsWellsAndEditsAHeader() throws Exception {
        File file = TestDatabase.create();
        SBdb db = TestDatabase.login(file);
        Well well = TestDatabase.addWell(db, "T-1", "Test 1");
        TestDatabase.addWell(db, "T-2", "Test 2");
        FrameWells frame = new FrameWells(null, db);
        JTable table = get(frame, "jTableWells");
        assertEquals(2, table.getRowCount());
        table.setRowSelectionInterval(0, 0);
        // Registered before the click below, because the header dialog opens inside that click;
        // field 1 takes the well name and field 2 the total depth, as the reload at the end shows
        // with getTD() of 2500.0.
        answer(d -> {
            List<JTextField> fields = Gui.all(d, JTextField.class);
            fields.get(1).setText("Renamed");
            fields.get(2).setText("2500");
            Gui.click(d, "OK");
        });
        Gui.click(frame, "Edit header...");
        table.setRowSelectionInterval(0, 0);
        // Setting field 0 to T-2 gives the well the code that the other well already holds.
        answer(d -> { // another well's code is refused: the window shows what the database holds
            List<JTextField> fields = Gui.all(d, JTextField.class);
            fields.get(0).setText("T-2");
            fields.get(1).setText("Refused");
            Gui.click(d, "OK");
        });
        Gui.click(frame, "Edit header...");
        // After Refresh the table is rebuilt from the database, so row 0 still reads T-1 and
        // Renamed only if the second edit was rolled back.
        Gui.click(frame, "Refresh");
        assertEquals("T-1", table.getValueAt(0, 0));
        assertEquals("Renamed", table.getValueAt(0, 1));
        frame.dispose();
        db.close();
        // A fresh login on the same file proves the first edit was committed, not only shown.
        Well loaded = TestDatabase.login(file).getAddWell(well.getWellID());
        assertEquals("Renamed", loaded.getWellName());
        assertEquals(2500.0, loaded.getTD(), 0.0);
    }

    /**
     * Open Samples: the wells chosen by well or by project, as the handler takes them for the
     * samples window (which re-checks the licence through the control panel, so it is not built)
     */
    @Test
    public void wellsAreChosenByWellOrByProject() throws Exception {
        SBdb db = TestDatabase.createAndLogin();
        Well first = TestDatabase.addWell(db, "T-1", "Test 1");
        Well second = TestDatabase.addWell(db, "T-2", "Test 2");
        db.getProject(TestDatabase.addProject(db, "North Sea")).addWell(db, second);
        db.commit();
        // The handler starts from no current well and an empty SMPSESSION value, and both are
        // checked here before the dialogs run.
        assertNull(db.getCurrentWell());
        assertEquals("", Lastval.getString(db, "SMPSESSION"));
        Class.forName("org.apache.batik.svggen.SVGGeneratorContext");
        DialogSelectWell byWell = new DialogSelectWell(null, true, db, true);
        ((JTable) get(byWell, "jTableWells")).setRowSelectionInterval(0, 1);
        Gui.click(byWell, "OK");
        assertEquals(java.util.Arrays.asList(first, second), byWell.selection);
        DialogSelectProject byProject = new DialogSelectProject(null, true, db, false);
        ((JList) get(byProject, "jListProjects")).setSelectedIndex(0);
        Gui.click(byProject, "OK");
        byProject.selection.loadWells(db, null);
        java.util.Iterator<Well> wells = byProject.selection.getWellIterator();
        assertEquals("T-2", wells.next().getWellCode());
        assertFalse(wells.hasNext());
        db.close();
    }

    /** Open Schemes & Interpretations: the window lists the schemes of each kind */
    @Test
    public void schemesWindowListsTheSchemes() throws Exception {
        SBdb db = TestDatabase.createAndLogin();
        // The scheme is stored, registered with the database and committed before the window is
        // built, so the window's first list shows it and the second list stays empty.
        IGDScheme scheme = new IGDScheme(db, 3, "Test chronostratigraphy", null, null);
        scheme.storeDetails();
        db.addIGDScheme(scheme);
        db.commit();
        FrameInterpretations frame = new FrameInterpretations(null, db, db.getProject(0));
        JList[] lists = get(frame, "lists");
        assertEquals(1, lists[0].getModel().getSize());
        assertEquals(0, lists[1].getModel().getSize());
        assertEquals("Test chronostratigraphy", lists[0].getModel().getElementAt(0).toString());
        frame.dispose();
        db.close();
    }

    /** Open Organiser: a new organiser opens with its own workspace beside the database */
    @Test
    public void organiserOpensWithAWorkspace() throws Exception {
        SBdb db = TestDatabase.createAndLogin();
        FrameOrganiser frame = new FrameOrganiser(null, db);
        SBdb ws = get(frame, "ws");
        assertNotNull(ws);
        // The organiser's workspace is a separate SBdb that is not yet connected when the window
        // opens.
        assertFalse(ws == db || ws.isConnected());
        frame.dispose();
        db.close();
    }

    /** Open Charts: the chart window charts the current well, names it, and keeps an added panel */
    @Test
    public void chartWindowChartsTheCurrentWellAndKeepsAPanel() throws Exception {
        SBdb db = TestDatabase.createAndLogin();
        Well well = TestDatabase.addWell(db, "T-1", "Test 1");
        // The samples are loaded before two are added, and WELL_ID in Lastval names the well the
        // chart window opens on.
        well.getSamples();
        well.addSample(1000.0, null, "CU", "");
        well.addSample(1200.0, null, "CU", "");
        Lastval.putInt(db, "WELL_ID", well.getWellID());
        db.commit();
        FrameChart frame = new FrameChart(db);
        // The label reads name then code in brackets: Test 1 (T-1).
        assertEquals("Test 1 (T-1)", ((JLabel) get(frame, "jLabelInfo")).getText());
        ChartJPanel panel = get(frame, "chartJPanel");
        // The panel count is taken before adding, so the reopened window must show exactly one
        // more. That proves the added panel was stored, not only drawn.
        int nPanels = panel.chart.getWellBlock().panels.size();
        answer(d -> {
            Gui.find(d, JComboBox.class, c -> true).setSelectedItem("Micro taxa");
            Gui.click(d, "OK");
        });
        Gui.click(frame, "Add panel...");
        frame.dispose();
        FrameChart again = new FrameChart(db);
        assertEquals(nPanels + 1, ((ChartJPanel) get(again, "chartJPanel")).chart.getWellBlock().panels.size());
        again.dispose();
        db.close();
    }

    /** Load, Grants (Oracle only) and Describe database */
    @Test
    public void databaseIsLoadedAndDescribedAndGrantsNeedOracle() throws Exception {
        File file = TestDatabase.create();
        SBdb db = TestDatabase.login(file);
        TestDatabase.addWell(db, "T-1", "Test 1");
        TestDatabase.addWell(db, "T-2", "Test 2");
        db.commit();
        // Closing and logging in again means the wells and project are read back from the file,
        // not kept in memory from the session that added them.
        db.close();
        db = TestDatabase.login(file);
        new FrameWells(null, db).dispose(); // the wells window has read the wells
        db.load();
        // After load the default project 0 holds both wells.
        assertEquals(2, db.getProject(0).getSize());
        try {
            // On SQLite setGrants must throw an SBException with the message below; reaching fail
            // means no exception was thrown.
            db.setGrants("PUBLIC");
            fail("grants on SQLite");
        } catch (SBException e) {
            assertEquals("Not an Oracle database", e.getMessage());
        }
        JTable table = get(new DialogDBInfo(null, true, db), "jTableInfo");
        int row = 0;
        // Scans the info rows until the Wells label, then checks the count beside it, given as the
        // string 2.
        while (!"Wells".equals(table.getValueAt(row, 0))) {
            row++;
        }
        assertEquals("2", table.getValueAt(row, 1));
        db.close();
    }

    /** Set data refresh rate: stored, and the refresh it starts shows another user's changes */
    @Test
    public void refreshRateIsStoredAndRefreshShowsOtherUsersChanges() throws Exception {
        File file = TestDatabase.create();
        SBdb db = TestDatabase.login(file);
        Well well = TestDatabase.addWell(db, "T-1", "Test 1");
        db.commit();
        DialogRefresh dialog = new DialogRefresh(null, true, db);
        ((JSpinner) get(dialog, "jSpinnerSeconds")).setValue(30);
        Gui.click(dialog, "OK");
        assertTrue(dialog.isOK);
        assertEquals(30000, db.monitorInterval);
        SBdb other = TestDatabase.login(file);
        assertEquals(30, Lastval.getInt(other, "DMONITOR"));
        Thread.sleep(5);
        // A second connection changes the well name and commits, standing in for another user;
        // db.refresh must then pick up the change that db itself never made.
        Well copy = other.getAddWell(well.getWellID());
        model2.WellHeader header = new model2.WellHeader(copy.getHeader());
        header.setWellName("Renamed");
        copy.update("T-1", header);
        other.commit();
        other.close();
        db.refresh();
        assertEquals("Renamed", db.getAddWell(well.getWellID()).getWellName());
        db.close();
    }

    /** Configure abundance schemes: a new scheme is stored with its classes */
    @Test
    public void abundanceSchemeIsAddedWithItsClasses() throws Exception {
        File file = TestDatabase.create();
        SBdb db = TestDatabase.login(file);
        // The count is taken first, so the test does not depend on how many schemes the fresh
        // database already has.
        int before = db.getAbnSchemes().size();
        DialogAbnSchemes dialog = new DialogAbnSchemes(null, true, db);
        Gui.click(dialog, "New");
        ((JTextField) get(dialog, "jTextFieldName")).setText("Test abundance");
        Gui.click(dialog, "Add class");
        Gui.click(dialog, "Add class");
        JTable table = get(dialog, "jTableClasses");
        // Add class leaves a cell editor active, since getCellEditor is used with no null check.
        // It is cancelled so that stopping it later cannot write over the values set below.
        table.getCellEditor().cancelCellEditing();
        // Each row is abbreviation, name and two counts; getCount returns the last one, so C gives
        // 10.
        Object[][] rows = {{"R", "Rare", 1, 2}, {"C", "Common", 5, 10}};
        for (int r = 0; r < 2; r++) {
            for (int c = 0; c < 4; c++) {
                table.setValueAt(rows[r][c], r, c);
            }
        }
        Gui.click(dialog, "Save");
        db.close();
        List<AbnScheme> schemes = TestDatabase.login(file).getAbnSchemes();
        assertEquals(before + 1, schemes.size());
        AbnScheme scheme = schemes.stream().filter(s -> s.getName().equals("Test abundance")).findFirst().get();
        assertEquals(2, scheme.getNClasses());
        assertEquals(10, scheme.getCount("C"));
    }

    /** Merging a scheme into another repoints its analyses and adds its classes */
    @Test
    public void abundanceSchemeIsMergedIntoAnother() throws Exception {
        File file = TestDatabase.create();
        SBdb db = TestDatabase.login(file);
        AbnScheme target = new AbnScheme(0);
        target.setName("Target");
        target.addClass("R", "Rare", 1, 2);
        AbnScheme donor = new AbnScheme(0);
        donor.setName("Donor");
        donor.addClass("R", "Rare", 1, 2);
        donor.addClass("A", "Abundant", 20, 50);
        db.addAbnScheme(target);
        db.addAbnScheme(donor);
        // Gives the well an analyst header row. The UPDATE then points every ANALY_HDR row at the
        // donor, so the merge has an analysis to repoint.
        TestDatabase.addWell(db, "T-1", "Test 1").getAnalystHeader(TestDatabase.USER, 'M', 1, true);
        db.getDatabase().createStatement().executeUpdate("UPDATE ANALY_HDR SET abnsch_id=" + donor.getID());
        db.commit();
        db.close();
        // The dialog is built on a fresh login so its scheme list comes from the file.
        db = TestDatabase.login(file);
        DialogAbnSchemes dialog = new DialogAbnSchemes(null, true, db);
        JList list = get(dialog, "jListSchemes");
        for (int i = 0; i < list.getModel().getSize(); i++) {
            if (list.getModel().getElementAt(i).toString().equals("Donor")) {
                list.setSelectedIndex(i);
            }
        }
        // Two steps in order: the merge dialog chooses Target and presses OK, then the option pane
        // shown after the merge is closed with OK.
        answer(d -> {
            JComboBox combo = Gui.find(d, JComboBox.class, c -> true);
            for (int i = 0; i < combo.getItemCount(); i++) {
                if (combo.getItemAt(i).toString().equals("Target")) {
                    combo.setSelectedIndex(i);
                }
            }
            Gui.click(d, "OK");
        }, press("OK"));
        Gui.click(dialog, "Merge into...");
        db.close();
        db = TestDatabase.login(file);
        AbnScheme merged = db.getAbnSchemes().stream().filter(s -> s.getName().equals("Target")).findFirst().get();
        // R is in both schemes and A only in the donor, so Target ends with two classes, with A's
        // count of 50 kept. The donor is removed and the one analysis header now carries Target's
        // id.
        assertEquals(2, merged.getNClasses());
        assertEquals(50, merged.getCount("A"));
        assertFalse(db.getAbnSchemes().stream().anyMatch(s -> s.getName().equals("Donor")));
        assertEquals(merged.getID(), query(db, "SELECT abnsch_id FROM ANALY_HDR"));
        db.close();
    }

    /** Wireline log header defaults: a new definition is stored, and renamed */
    @Test
    public void logHeaderDefaultIsStored() throws Exception {
        File file = TestDatabase.create();
        SBdb db = TestDatabase.login(file);
        DialogLogDefs dialog = new DialogLogDefs(null, true, db);
        ((JTextField) get(dialog, "jTextFieldAbr")).setText("GR");
        ((JTextField) get(dialog, "jTextFieldTitle")).setText("Gamma ray");
        ((JTextField) get(dialog, "jTextFieldMax")).setText("150");
        Gui.click(dialog, "Save");
        // Save both stores the definition and adds it to the dialog's table at once.
        assertEquals(1, ((JTable) get(dialog, "jTableLogDefs")).getRowCount());
        db.close();
        db = TestDatabase.login(file);
        // getLogDef is keyed by the abbreviation, and the maximum is read back as a float.
        model2.LogDef def = db.getLogDef().get("GR");
        assertEquals("Gamma ray", def.getTitle());
        assertEquals(150f, def.getMaxval(), 0f);
        // a new abbreviation renames the curves' logs too
        db.getDatabase().createStatement().executeUpdate("INSERT INTO LOG_CURVE (curve_id,abr) VALUES (1,'GR')");
        // The new dialog works on the stored definition, so typing GAM and saving renames it:
        // LOGDEF still has one row, and the curve row inserted with GR now reads GAM.
        dialog = new DialogLogDefs(null, true, db);
        ((JTextField) get(dialog, "jTextFieldAbr")).setText("GAM");
        Gui.click(dialog, "Save");
        assertEquals(1, TestDatabase.count(db, "LOGDEF"));
        assertEquals(1, query(db, "SELECT count(*) FROM LOG_CURVE WHERE abr='GAM'"));
        db.close();
    }

    /** Misc colours: a colour chosen for a group abbreviation is stored */
    @Test
    public void groupColourIsStored() throws Exception {
        File file = TestDatabase.create();
        SBdb db = TestDatabase.login(file);
        // The one group gives the colour table its single row.
        db.addTxGroup("Benthics", "Bf", 0);
        db.commit();
        DialogMiscColours dialog = new DialogMiscColours(null, true, db);
        JTable table = get(dialog, "jTableColours");
        assertEquals(1, table.getRowCount());
        table.setRowSelectionInterval(0, 0);
        // The colour chooser opens inside the Colour... click, so its step is registered first.
        // The colour is stored once the dialog's own OK is pressed.
        answer(d -> {
            Gui.find(d, JColorChooser.class, c -> true).setColor(Color.RED);
            Gui.click(d, "OK");
        });
        Gui.click(dialog, "Colour...");
        Gui.click(dialog, "OK");
        db.close();
        assertEquals(Color.RED, TestDatabase.login(file).getCatColour("Bf"));
    }

    /** Chart depth scales: an added scale is offered from then on */
    @Test
    public void chartScaleIsAdded() throws Exception {
        File file = TestDatabase.create();
        SBdb db = TestDatabase.login(file);
        DialogChartScales dialog = new DialogChartScales(null, true, db);
        ((JTextField) get(dialog, "jTextFieldScale")).setText("2500");
        // Add stores the scale with no further OK, and a new login reads it back.
        Gui.click(dialog, "Add");
        db.close();
        assertTrue(TestDatabase.login(file).getChartScales().contains(2500));
    }

    /**
     * Sample depth preference, LOG decimal places, export as single user and
     * environment schemes: the model calls of the menu handlers, read back as the next start reads
     * them.
     */
    @Test
    public void menuSettingsAreKeptForTheNextStart() throws Exception {
        File file = TestDatabase.create();
        SBdb db = TestDatabase.login(file);
        // Checks a bit of the test user's privilege mask before the settings are changed.
        assertTrue((db.getUser().getPriv() & 0x40) != 0);
        db.setSampleTops(true);
        Sample.setLogDp(db, 3);
        db.getExportSingleUser(true);
        db.setExportSingleUser(true);
        db.setExportSingleUserAbr("ABC");
        db.setAllowMultipleEnvSchemes(true);
        db.commit();
        db.close();
        db = TestDatabase.login(file);
        // Each setting is read back through a new login, as the next start would read it.
        assertTrue(db.useSampleTops());
        assertEquals(3, Sample.getLogDp(db));
        assertTrue(db.getExportSingleUser(true));
        assertEquals("ABC", db.getExportSingleUserAbr(true));
        assertTrue(db.allowMultipleEnvSchemes());
        // These later changes are made after the read-back and are not committed before the close.
        Sample.setLogDp(db, 1);
        db.setExportSingleUser(false);
        db.setExportSingleUserAbr("");
        db.getExportSingleUserAbr(true);
        db.close();
    }

    /** Image storage: storing new images as files in a folder is kept */
    @Test
    public void imageStorageInAFolderIsKept() throws Exception {
        File file = TestDatabase.create();
        SBdb db = TestDatabase.login(file);
        File folder = file.getParentFile();
        DialogManageImages dialog = new DialogManageImages(null, true, db);
        ((JRadioButton) get(dialog, "jRadioButtonFiles")).setSelected(true);
        ((JTextField) get(dialog, "jTextFieldFolder")).setText(folder.getPath());
        // Save shows an option pane, so its answer is queued before the click; its text is the
        // first entry of messages.
        answer(press("OK"));
        Gui.click(dialog, "Save");
        assertEquals("Image storage saved.", messages.get(0));
        db.close();
        db = TestDatabase.login(file);
        // storeImage false means new images go to files, and the folder is the test database's own
        // directory.
        assertFalse(db.storeImage());
        assertEquals(folder.getPath(), db.getImageFolder());
        db.close();
    }

    /** Event prefixes: a prefix takes effect at the next login */
    @Test
    public void eventPrefixTakesEffectAtTheNextLogin() throws Exception {
        File file = TestDatabase.create();
        SBdb db = TestDatabase.login(file);
        DialogEventPrefix dialog = new DialogEventPrefix(null, true, db);
        ((JTextField) get(dialog, "jTextFieldWellTop")).setText("FO");
        answer(press("OK"));
        Gui.click(dialog, "OK");
        db.close();
        // WellEvent.getType is static and reflects the prefix read at login, so a fresh login
        // comes first: F now gives FO, while L keeps LDO.
        try {
            TestDatabase.login(file).close();
            assertEquals("FO", WellEvent.getType('F'));
            assertEquals("LDO", WellEvent.getType('L'));
        } finally {
            // The finally block puts FDO back and logs in once more, so the static prefix is
            // restored for later tests in the same JVM even when an assertion fails.
            db = TestDatabase.login(file);
            db.putDatabasePref("EVENTPRXWT", "FDO");
            db.commit();
            TestDatabase.login(file).close();
            db.close();
        }
    }

    /** Database SQL query: a query's rows are shown; other statements are refused */
    @Test
    public void queryDialogShowsRowsAndRefusesChanges() throws Exception {
        SBdb db = TestDatabase.createAndLogin();
        TestDatabase.addWell(db, "T-1", "Test 1");
        DialogSQLQuery dialog = new DialogSQLQuery(null, false, db);
        JTextArea sql = get(dialog, "jTextAreaQuery");
        JTable table = get(dialog, "jTableResult");
        // The fresh database's USERDEF holds one row, with name Administrator, and the column
        // headers follow the selected column names.
        sql.setText("SELECT abr, name FROM USERDEF;");
        Gui.click(dialog, "Run");
        assertEquals(1, table.getRowCount());
        assertEquals("abr", table.getColumnName(0));
        assertEquals("Administrator", table.getValueAt(0, 1));
        // A statement that is not a query shows no rows and changes nothing: WELLS still holds its
        // one row.
        sql.setText("DELETE FROM WELLS");
        Gui.click(dialog, "Run");
        assertEquals(0, table.getRowCount());
        assertEquals(1, TestDatabase.count(db, "WELLS"));
        db.close();
    }

    /** Copy database: a new target file chosen in the connect dialog gets the schema and every table */
    @Test
    public void databaseIsCopiedIntoTheConnectedTarget() throws Exception {
        SBdb db = TestDatabase.createAndLogin();
        Well well = TestDatabase.addWell(db, "T-1", "Test 1");
        File target = TestDatabase.newFile();
        DialogConnect dialog = new DialogConnect(null, true);
        ((JComboBox) get(dialog, "jComboBoxType")).setSelectedIndex(0);
        ((JTextField) get(dialog, "jTextFieldFile")).setText(target.getPath());
        Gui.click(dialog, "OK");
        ConnectionParameters p = dialog.parms;
        SBdb newDB = new SBdb();
        newDB.connect(p.driverName, p.hostName, p.instanceName, p.UID, p.pwd);
        File tables = TestDatabase.tablesFile();
        // TABLESTXT is set and committed before copying, so its value in the copy shows that
        // Lastval was copied too.
        Lastval.putString(db, "TABLESTXT", tables.getAbsolutePath());
        db.commit();
        newDB.createTables(tables);
        // copyTables asks a Yes/No question, answered Yes here.
        answer(press("Yes"));
        db.copyTables(newDB);
        newDB.close();
        db.close();
        SBdb copy = TestDatabase.login(target);
        assertEquals("T-1", copy.getAddWell(well.getWellID()).getWellCode());
        assertEquals(tables.getAbsolutePath(), Lastval.getString(copy, "TABLESTXT"));
        copy.close();
    }

    /** Set sample depths to NULL: single depths move to the base */
    @Test
    public void singleDepthsAreMovedToTheBase() throws Exception {
        File file = TestDatabase.create();
        SBdb db = TestDatabase.login(file);
        Well well = TestDatabase.addWell(db, "T-1", "Test 1");
        well.getSamples();
        well.addSample(1000.0, null, "CU", "");
        // Three cases: a depth with no base, a real interval, and equal top and base. Only the
        // first and third are single depths, so the call reports 2.
        well.addSample(1010.0, 1012.0, "CO", "");
        well.addSample(1020.0, 1020.0, "SC", "");
        db.commit();
        assertEquals(2, db.setNullSampleDepths(true));
        db.commit();
        db.close();
        List<Sample> samples = TestDatabase.login(file).getAddWell(well.getWellID()).getSamples();
        // Single depths end with a null top and the depth in the base: 1000 for the first sample,
        // 1020 for the third. The interval 1010–1012 keeps its top.
        assertNull(samples.get(0).getTopDepth());
        assertEquals(1000.0, samples.get(0).getBaseDepth(), 0.0);
        assertEquals(1010.0, samples.get(1).getTopDepth(), 0.0);
        assertNull(samples.get(2).getTopDepth());
        assertEquals(1020.0, samples.get(2).getBaseDepth(), 0.0);
    }

    /** Auto-merge taxa: a duplicate taxon is merged into the older one */
    @Test
    public void duplicateTaxonIsMerged() throws Exception {
        File file = TestDatabase.create();
        SBdb db = TestDatabase.login(file);
        Taxon older = addTaxon(db, "Globigerina", "bulloides");
        addTaxon(db, "GLOBIGERINA", "bulloides");
        addTaxon(db, "Globorotalia", "menardii");
        db.commit();
        DialogAutoMergeTaxa dialog = new DialogAutoMergeTaxa(null, true, db);
        // Only the Globigerina pair that differs in case forms a pair; Globorotalia menardii has
        // no partner.
        assertEquals(1, ((JTable) get(dialog, "jTablePairs")).getRowCount());
        // The first pane opens before the merge and the second reports its count, so the count is
        // messages.get(1).
        answer(press("OK"), press("OK"));
        Gui.click(dialog, "Merge");
        assertEquals("Taxa merged: 1", messages.get(1));
        assertEquals(0, ((JTable) get(dialog, "jTablePairs")).getRowCount());
        db.close();
        db = TestDatabase.login(file);
        db.loadTaxa();
        // Three taxa become two, and the older one's spec id still resolves.
        assertEquals(2, db.getTaxa().size());
        assertNotNull(db.getTaxon(older.getSpecID()));
        db.close();
    }

    /** Merge duplicate events: generated duplicates go, their well events move to the target */
    @Test
    public void duplicateEventsAreMerged() throws Exception {
        SBdb db = TestDatabase.createAndLogin();
        Statement stmt = db.getDatabase().createStatement();
        // Event 1 is a kept dictionary entry. Event 2 has the same name and taxon but was
        // generated, and one well event uses it. Event 3 is generated with no match and no use.
        stmt.executeUpdate("INSERT INTO EVENTDIC (ev_id,name,spec_id,ev_type,generate) VALUES (1,'LO x',5,'S','Y')");
        stmt.executeUpdate("INSERT INTO EVENTDIC (ev_id,name,spec_id,ev_type,generate,ev_desc)"
                + " VALUES (2,'LO x',5,'S','N','Generated from well data')");
        stmt.executeUpdate("INSERT INTO EVENTDIC (ev_id,name,spec_id,ev_type,generate,ev_desc)"
                + " VALUES (3,'FO y',6,'S','N','Generated from well data')");
        stmt.executeUpdate("INSERT INTO EVENTS (well_id,interp_id,samp_id,ev_id,ev_type) VALUES (1,1,1,2,'S')");
        stmt.close();
        db.commit();
        try {
            // Two entries go, 2 and 3, leaving one EVENTDIC row; the well event that used 2 now
            // points at 1.
            assertEquals(2, SBEvent.autoMerge(db));
        } finally {
            // autoMerge writes a merge log into the working directory, and these files are removed
            // even when the assertion fails.
            for (File log : new File(".").listFiles((dir, name) -> name.endsWith(" Event Merge Log.txt"))) {
                log.delete();
            }
        }
        db.commit();
        assertEquals(1, TestDatabase.count(db, "EVENTDIC"));
        assertEquals(1, query(db, "SELECT ev_id FROM EVENTS"));
        db.close();
    }

    /** SBChart wireline log paths: the paths in a folder are moved to another folder */
    @Test
    public void logPathsInAFolderAreMoved() throws Exception {
        SBdb db = TestDatabase.createAndLogin();
        Statement stmt = db.getDatabase().createStatement();
        // The second path shares the text /old/logs but not the folder /old/logs/, so it must not
        // be matched.
        stmt.executeUpdate("INSERT INTO SBLOGTRC (chart_id,log_path) VALUES (1,'/old/logs/gr.las')");
        stmt.executeUpdate("INSERT INTO SBLOGTRC (chart_id,log_path) VALUES (2,'/old/logs2/gr.las')");
        stmt.close();
        db.commit();
        DialogSBChartLogPath dialog = new DialogSBChartLogPath(null, true, db);
        ((JTextField) get(dialog, "jTextFieldOld")).setText("/old/logs/");
        ((JTextField) get(dialog, "jTextFieldNew")).setText("/new");
        answer(press("OK"), press("OK"));
        Gui.click(dialog, "Replace");
        // Only /old/logs/gr.las changes, to /new/gr.las, so the report pane, the second answered,
        // gives a count of 1.
        assertEquals("Chart logs changed: 1", messages.get(1));
        assertEquals(1, query(db, "SELECT count(*) FROM SBLOGTRC WHERE log_path='/new/gr.las'"));
        assertEquals(1, query(db, "SELECT count(*) FROM SBLOGTRC WHERE log_path='/old/logs2/gr.las'"));
        db.close();
    }
}
