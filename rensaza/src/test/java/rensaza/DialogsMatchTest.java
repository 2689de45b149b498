/*
 * Checks the match dialogs for intervals, sequence picks, lithology, events, taxa and analyses
 * against a test database and a workspace built from it. setUp gives the database well T-1 two
 * cuttings samples, two lithology descriptions and a PF category, then builds the workspace, adds
 * the well to its first project and links workspace interpretation 0 to the database's. Each test
 * queues its prompt answers with answer(...) before the click that raises them and calls done()
 * afterwards. Stored results are checked by reloading the database well or by counting table rows.
 */
package rensaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static rensaza.Dialogs.*;

import java.awt.Color;
import java.awt.Frame;
import java.io.File;
import java.nio.file.Files;
import java.sql.Statement;
import java.util.ArrayList;
import model2.CSVReader;
import model2.Category;
import model2.Discipline;
import model2.Genus;
import model2.IGDScheme;
import model2.IGDUnit;
import model2.InterpHdr;
import model2.SBdb;
import model2.SBEvent;
import model2.Surface;
import model2.Taxon;
import model2.TestDatabase;
import model2.Well;
import model2.WsWell;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import util.SB;

/**
 * The organiser's match dialogs on a workspace filled as the organiser fills it: a database well
 * opened into it (its version matched) and data read from files or added by the readers.
 */
public class DialogsMatchTest {

    /**
     * Gives each test a fresh folder for its input files, removed after the test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private SBdb db;
    private SBdb ws;
    private Well well;
    private WsWell wsWell;
    private InterpHdr hdr;
    private Category pf;

    @Before
    public void setUp() throws Exception {
        db = TestDatabase.createAndLogin();
        well = TestDatabase.addWell(db, "T-1", "Test 1");
        well.getSamples();
        // The sample depths 1000 and 1200 are the depths the read files use.
        well.addSample(1000.0, null, "CU", "");
        well.addSample(1200.0, null, "CU", "");
        Statement stmt = db.getDatabase().createStatement();
        // Ids 1001 and 1002 are the codes in the Openworks file below, and the descriptions are
        // the names the CSV lithology files give.
        stmt.executeUpdate("INSERT INTO LITHDESC (lith_id,descr) VALUES (1001,'Sandstone')");
        stmt.executeUpdate("INSERT INTO LITHDESC (lith_id,descr) VALUES (1002,'Shale')");
        stmt.close();
        db.commit();
        pf = db.addCategory("PF", Discipline.MICRO, "Planktonic foraminifera", Color.BLUE);
        db.commit();
        ws = new SBdb(db);
        well.loadInterps();
        wsWell = new WsWell(ws, well);
        ws.getProject(0).addWell(ws, wsWell);
        hdr = ws.getInterp(0);
        // The link ties the workspace header to the database interpretation that the tests reload
        // through well.getInterp(0).
        hdr.setLink(db.getInterp(0));
    }

    @After
    public void tearDown() throws Exception {
        done();
        db.close();
    }

    /**
     * TemporaryFolder.newFile throws if the name already exists, so each name is used once per
     * test; the text is written in the platform's default charset.
     */
    private File file(String name, String text) throws Exception {
        File f = tmp.newFile(name);
        Files.write(f.toPath(), text.getBytes());
        return f;
    }

    @Test
    public void readsIntervalsFromAFileAndSavesThem() throws Exception {
        // Scheme id 3 is the id passed to the dialog and read back through getIGDList(3).
        IGDScheme scheme = new IGDScheme(db, 3, "Test chrono", null, null);
        scheme.storeDetails();
        scheme.addUnit(new IGDUnit.Builder(db).name("Miocene").abr("MIO").hier(3).age(5.33, 23.03));
        db.commit();
        db.addIGDScheme(scheme);
        DialogMatchIGDIntervals d = new DialogMatchIGDIntervals(null, true, ws, db, wsWell, 'M', hdr, 3);
        // Answers follow the order of the prompts: the file chooser, then a choice at index 3,
        // then one at index 0.
        answer(choose(file("zones.txt", "Well\tTop\tBase\t*\tName\nT-1\t1000\t1200\t*\tMiocene\n")), pick(3, "OK"), pick(0, "OK"));
        Gui.click(d, "Read...");
        done();
        // The single data row gives one interval, Miocene from 1000 to 1200.
        assertEquals(1, d.model.data.size());
        answer(press("Yes"), press("Yes"));
        Gui.click(d, "Save");
        // Reloading from the database makes the assertion check what was stored, not the in-memory
        // copy.
        well.loadInterp(well.getInterp(0));
        assertEquals("Miocene", well.getInterp(0).getIGDList(3).get(0).toString());
    }

    @Test
    public void readsPicksFromAFileAndSavesThem() throws Exception {
        IGDScheme scheme = new IGDScheme(db, 10, "Test sequences", null, IGDScheme.SequenceType.DEPOSITIONAL);
        scheme.storeDetails();
        Surface mfs = scheme.addSurface(new Surface.Builder(db).name("MFS1").age(10).type(Surface.SurfaceType.MFS));
        db.commit();
        db.addIGDScheme(scheme);
        DialogMatchSqpick d = new DialogMatchSqpick(null, true, ws, db, wsWell, 'M', hdr);
        answer(choose(file("picks.csv", "Depth,Pick\n1000,MFS1\n")), pick(1, "OK"));
        Gui.click(d, "Read...");
        done();
        // Reading the file creates a workspace scheme found under "picks" and id 10; it and its
        // surface are linked here by hand, standing in for a match step.
        IGDScheme read = ws.getIGDScheme("picks", 10);
        read.setLink(scheme);
        read.getSurface("MFS1").setLink(mfs);
        answer(press("Yes"));
        Gui.click(d, "Save");
        well.loadInterp(well.getInterp(0));
        assertEquals("MFS1", well.getInterp(0).getSQPicks().get(0).getSurface().getName());
    }

    @Test
    public void readsLithologyFromAFileAndSavesIt() throws Exception {
        DialogMatchIntLith d = new DialogMatchIntLith(null, true, wsWell, 'M', ws, db);
        // The second row's lowercase "shale" still yields an interval, as the two-interval
        // assertion shows.
        answer(choose(file("lith.csv", "Top,Base,Lithology\n1000,1100,Sandstone\n1100,1200,shale\n")),
                pick(2, "OK"), press("OK"));
        Gui.click(d, "Read...");
        done();
        assertEquals(2, wsWell.getLithIntervals().size());
        Gui.click(d, "Save");
        // Both intervals reach the SBILITH table.
        assertEquals(2, TestDatabase.count(db, "SBILITH"));
    }

    /** A save refused for an overlap stores none of the file's intervals */
    @Test
    public void lithologyRefusedForAnOverlapIsNotStored() throws Exception {
        Statement stmt = db.getDatabase().createStatement();
        // The stored interval from 1050 to 1150 overlaps the file's 1000 to 1100 row but not its
        // 900 to 1000 row.
        stmt.executeUpdate("INSERT INTO SBILITH (well_id,top_depth,base_depth,lith_id) VALUES ("
                + well.getWellID() + ",1050,1150,1001)");
        stmt.close();
        db.commit();
        DialogMatchIntLith d = new DialogMatchIntLith(null, true, wsWell, 'M', ws, db);
        answer(choose(file("lith.csv", "Top,Base,Lithology\n900,1000,Sandstone\n1000,1100,shale\n")),
                pick(2, "OK"), press("OK"));
        Gui.click(d, "Read...");
        done();
        answer(says("overlapping"));
        Gui.click(d, "Save");
        // Only the row inserted above remains: the refusal stored neither of the file's intervals,
        // not even the non-overlapping one.
        assertEquals(1, TestDatabase.count(db, "SBILITH"));
        assertEquals(1, well.getLithIntervals().size());
    }

    /** An Openworks tabbed file's header line is skipped, not read as a depth */
    @Test
    public void readsOpenworksTabbedLithologyAfterItsHeader() throws Exception {
        DialogMatchIntLith d = new DialogMatchIntLith(null, true, wsWell, 'M', ws, db);
        // The header line plus three data rows give two intervals.
        answer(choose(file("lith.txt", "UWI\tDepth\tPrevious\tDescription\tCode\nT-1\t1000\t\tSandstone\t1001\n"
                + "T-1\t1100\t1000\tShale\t1002\nT-1\t1200\t1100\tShale\t0\n")), pick(6, "OK"), press("OK"));
        Gui.click(d, "Read...");
        done();
        assertEquals(2, wsWell.getLithIntervals().size());
    }

    @Test
    public void matchesEventsByNameAndAddsTheOthers() throws Exception {
        // Only "Ash layer" exists in the database, so Match all can link just that workspace event
        // by name.
        db.addSBEvent(new SBEvent.Builder().name("Ash layer").isSingle(true).desc(""));
        db.commit();
        ws.addSBEvent(new SBEvent.Builder().name("Ash layer").isSingle(true).desc(""));
        ws.addSBEvent(new SBEvent.Builder().name("New marker").isSingle(true).desc(""));
        DialogMatchEvents d = new DialogMatchEvents((Frame) null, true, ws, db);
        Gui.click(d, "Match all");
        assertEquals(db.getSBEvent("Ash layer"), ws.getSBEvent("Ash layer").getLink());
        assertEquals(null, ws.getSBEvent("New marker").getLink());
        // Add all creates "New marker" in the database and links the workspace event to it.
        Gui.click(d, "Add all");
        Gui.click(d, "OK");
        assertTrue(d.isOK());
        assertEquals(db.getSBEvent("New marker"), ws.getSBEvent("New marker").getLink());
    }

    @Test
    public void okDropsTheEventsLeftUnmatched() throws Exception {
        ws.addSBEvent(new SBEvent.Builder().name("Kept").isSingle(true).desc(""));
        ws.addSBEvent(new SBEvent.Builder().name("Unknown").isSingle(true).desc(""));
        DialogMatchEvents d = new DialogMatchEvents((Frame) null, true, ws, db);
        // Row 0, column 0 selects "Kept", so only it is added.
        select(d, "jTableMatchEvents", 0, 0);
        Gui.click(d, "Add selected");
        answer(press("Yes"));
        // The Yes is for the prompt OK raises over the unmatched "Unknown", which is then dropped
        // from the workspace and never stored.
        Gui.click(d, "OK");
        assertTrue(d.isOK());
        assertEquals("[Kept]", ws.getSBEvents(false).toString());
        assertEquals(null, db.getSBEvent("Unknown"));
    }

    /** Reads a CSV file of counts into the workspace, as Open CSV does; returns its well */
    private WsWell csv() throws Exception {
        // A title line, a header with depth, type and two species, a category row, then samples at
        // 1000 and 1200; the 1200 sample leaves Orbulina universa blank.
        File f = file("counts.csv", "Sample data for well: Test 1\ndepth,type,Globigerina bulloides,Orbulina universa\n"
                + ",,PF,PF\n1000,CU,12,3\n1200,CU,5,\n");
        new CSVReader(ws, SB.getGridReader(f.getPath()), new ArrayList<>(), 'M', 'M', "ABC",
                1, 2, 3, -1, 0, -1, 1, -1, -1, 2, 3, false, true, true, "CU");
        // The reader adds its well after wsWell, so it is the project's well at index 1.
        return (WsWell) ws.getProject(0).getWellAt(1);
    }

    /** Matches the workspace taxa as a user does: Match all, then Add all for the others, then OK */
    private void matchTaxa() throws Exception {
        DialogMatchTaxa d = new DialogMatchTaxa(null, true, ws, db, true);
        Gui.click(d, "Match all");
        // The Yes is queued for a prompt from Add all or OK, as Match all was clicked before it.
        answer(press("Yes"));
        Gui.click(d, "Add all");
        Gui.click(d, "OK");
        done();
    }

    @Test
    public void matchesTaxaByNameAndAddsTheOthers() throws Exception {
        Taxon bulloides = db.addTaxon(new Taxon.Builder().species("bulloides").subSpecies("").genus(
                db.addGenus(new Genus.Builder().category(pf).genusName("Globigerina").subGenus(""))));
        db.commit();
        csv();
        matchTaxa();
        // Globigerina bulloides matches the existing species and Orbulina universa is added, so
        // the table holds 2 rows.
        assertEquals(2, TestDatabase.count(db, "SPECIES"));
        for (Taxon t : ws.getTaxa()) {
            // Each workspace taxon must link to the database taxon of the same species; for
            // universa the first lookup result is used.
            assertEquals(t.toString(), (t.getSpecies().equals("bulloides") ? bulloides : db.lookupSpecies("PF",
                    "Orbulina", "", "universa", "", null, null, null, null, null, null, null, null)[0]), t.getLink());
        }
    }

    /** OK refused for an unmatched event taxon copies no match into the workspace */
    @Test
    public void okRefusedForAnUnmatchedEventTaxonCopiesNoMatch() throws Exception {
        // The database taxon carries an author that the workspace taxon lacks, so any copying of
        // match details would show up.
        Taxon dbBulloides = db.addTaxon(new Taxon.Builder().species("bulloides").subSpecies("").author("d'Orbigny").genus(
                db.addGenus(new Genus.Builder().category(pf).genusName("Globigerina").subGenus(""))));
        db.commit();
        Taxon bulloides = ws.addTaxon(new Taxon.Builder().species("bulloides").subSpecies(""),
                new Genus.Builder().genusName("Globigerina").subGenus(""), "PF", 1, "");
        Taxon universa = ws.addTaxon(new Taxon.Builder().species("universa").subSpecies(""),
                new Genus.Builder().genusName("Orbulina").subGenus(""), "PF", 2, "");
        ws.addSBEvent(new SBEvent.Builder().name("LO bulloides").isSingle(true).desc("").taxon(bulloides));
        ws.addSBEvent(new SBEvent.Builder().name("LO universa").isSingle(true).desc("").taxon(universa));
        DialogMatchTaxa d = new DialogMatchTaxa(null, true, ws, db, true);
        Gui.click(d, "Events:");
        Gui.click(d, "Match all");
        // Orbulina universa has no database taxon, so OK is refused with this message.
        answer(says("You must match ALL event taxa"));
        Gui.click(d, "OK");
        done();
        // Match all has linked bulloides, yet the refused OK left its empty author unchanged.
        assertEquals(dbBulloides, bulloides.getLink());
        assertEquals("", bulloides.getAuthor());
    }

    @Test
    public void savesMatchedAnalysesIntoTheDatabaseWell() throws Exception {
        WsWell read = csv();
        matchTaxa();
        // The user code "ABC" given to the reader is linked to a new database user.
        ws.getUser("ABC").setLink(db.addUser("ABC", "A B C", "", Discipline.MICRO, Color.BLACK, "", 0));
        read.setLink(well);
        DialogMatchAnalyses d = new DialogMatchAnalyses(null, true, ws, db, read, 'M', 'M');
        Gui.click(d, "Save");
        well.loadAnalyses();
        // One analysis per sample gives 2; occurrences are 12 and 3 at 1000 and 5 at 1200, the
        // blank count skipped, giving 3 rows.
        assertEquals(2, well.getAnalyses('M', null, 0).size());
        assertEquals(3, TestDatabase.count(db, "TAXONOCC"));
    }
}
