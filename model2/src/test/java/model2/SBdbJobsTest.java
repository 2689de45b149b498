/*
 * Each test creates a fresh SQLite database file from the tables file and works on it through the
 * model calls. It then commits, closes and logs in again on the same file to check what was
 * stored, so the checks are made through a new SBdb rather than the objects that did the writing.
 * The tests cover a project well with samples, an analysis with taxon counts, an event with a
 * chronostratigraphic interval and its deletion, and the text description of the tables.
 */
package model2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

/**
 * The jobs of the model on a fresh SQLite database made from the tables file, through the calls
 * the windows make.
 */
public class SBdbJobsTest {

    @Test
    public void savesAProjectWellWithSamplesAndReloadsIt() throws Exception {
        // create returns the database file, and login opens it as TestDatabase.USER for the model
        // calls.
        File file = TestDatabase.create();
        SBdb db = TestDatabase.login(file);
        int projectID = TestDatabase.addProject(db, "North Sea");
        Well well = TestDatabase.addWell(db, "T-1", "Test 1");
        db.getProject(projectID).addWell(db, well);
        well.getSamples();
        // The three samples cover the depth forms: top only, top and base with a label, and base
        // only. The reload shows that a missing depth comes back as null, not zero.
        well.addSample(1000.0, null, "CU", "");
        well.addSample(1012.5, 1015.25, "CO", "core 1");
        well.addSample(null, 1030.0, "SC", "");
        // Commit and close end the first session, and everything after db2 is read back from the
        // file.
        db.commit();
        db.close();

        SBdb db2 = TestDatabase.login(file);
        Project project = db2.getProject(projectID);
        assertEquals("North Sea", project.getName());
        // loadWells runs before getSize and getWellAt, which then see the one well added to the
        // project.
        project.loadWells(db2, null);
        assertEquals(1, project.getSize());
        Well loaded = project.getWellAt(0);
        assertEquals("T-1", loaded.getWellCode());
        List<Sample> samples = loaded.getSamples();
        assertEquals(3, samples.size());
        assertEquals(1000.0, samples.get(0).getTopDepth(), 0.0);
        assertNull(samples.get(0).getBaseDepth());
        assertEquals(1012.5, samples.get(1).getTopDepth(), 0.0);
        assertEquals(1015.25, samples.get(1).getBaseDepth(), 0.0);
        assertEquals("core 1", samples.get(1).getLabel());
        assertNull(samples.get(2).getTopDepth());
        assertEquals(1030.0, samples.get(2).getBaseDepth(), 0.0);
        assertEquals("SC", samples.get(2).getType());
        db2.close();
    }

    @Test
    public void storesTaxaAndCountsOfAnAnalysis() throws Exception {
        File file = TestDatabase.create();
        SBdb db = TestDatabase.login(file);
        Category cat = db.addCategory("PF", Discipline.MICRO, "Planktonic foraminifera", Color.BLUE);
        Genus genus = db.addGenus(new Genus.Builder().category(cat).genusName("Globigerina").subGenus(""));
        Taxon bulloides = db.addTaxon(new Taxon.Builder().species("bulloides").subSpecies("").genus(genus));
        Taxon falconensis = db.addTaxon(new Taxon.Builder().species("falconensis").subSpecies("").genus(genus));
        // The category, genus and both taxa are committed before the well and the occurrences that
        // refer to them are added.
        db.commit();
        Well well = TestDatabase.addWell(db, "T-2", "Test 2");
        well.getSamples();
        Sample sample = well.addSample(1500.0, null, "CU", "");
        AnalystHeader hdr = well.getAnalystHeader(TestDatabase.USER, 'M', 1, true);
        Smpdtl smpdtl = sample.addDtl(well.getWellID(), hdr, Smpdtl.AnalysisType.ANALYSED, "", "", "",
                0f, 0f, 0f, 0f, 0, 0, 0);
        // count(2, 5, 1) sets the coarse, medium and fine counts, as the reload shows, while
        // count(7) sets the medium count of a reworked occurrence.
        smpdtl.insertOccurrence(new TaxonOcc.Builder(db, bulloides, false, false, 0).count(2, 5, 1), well.getWellID());
        smpdtl.insertOccurrence(new TaxonOcc.Builder(db, falconensis, true, false, 0).count(7), well.getWellID());
        db.commit();
        db.close();

        SBdb db2 = TestDatabase.login(file);
        // getAddWell fetches the well by ID into the new session, and loadAnalyses runs before its
        // analyses are read.
        Well loaded = db2.getAddWell(well.getWellID());
        loaded.loadAnalyses();
        Smpdtl analysis = loaded.getSamples().get(0).getAnalyses().get(0);
        assertEquals(Smpdtl.AnalysisType.ANALYSED, analysis.getAnalysisType());
        assertEquals(TestDatabase.USER, analysis.getAnalyst());
        List<TaxonOcc> occs = analysis.getOccur();
        assertEquals(2, occs.size());
        // The order of occurrences on reload is not asserted, so each one is matched by species
        // ID.
        for (TaxonOcc occ : occs) {
            if (occ.getTaxon().getSpecID() == bulloides.getSpecID()) {
                assertEquals(2, occ.getCoarse());
                assertEquals(5, occ.getMedium());
                assertEquals(1, occ.getFine());
                assertFalse(occ.getReworked());
            } else {
                assertEquals(falconensis.getSpecID(), occ.getTaxon().getSpecID());
                assertEquals(7, occ.getMedium());
                assertTrue(occ.getReworked());
            }
        }
        // A reloaded taxon prints as its category code, genus and species.
        assertEquals("PF Globigerina bulloides", db2.getTaxon(bulloides.getSpecID()).toString());
        db2.close();
    }

    @Test
    public void storesEventsAndIntervalsOfAWell() throws Exception {
        File file = TestDatabase.create();
        SBdb db = TestDatabase.login(file);
        Well well = TestDatabase.addWell(db, "T-3", "Test 3");
        well.getSamples();
        Sample top = well.addSample(1000.0, null, "CU", "");
        Sample mid = well.addSample(1100.0, null, "CU", "");
        Sample base = well.addSample(1200.0, null, "CU", "");
        // The type 3 scheme stores its details before its unit is added, and is registered with
        // addIGDScheme only after that commit.
        IGDScheme scheme = new IGDScheme(db, 3, "Test chronostratigraphy", null, null);
        scheme.storeDetails();
        IGDUnit miocene = scheme.addUnit(new IGDUnit.Builder(db).name("Miocene").abr("MIO").hier(3).age(5.33, 23.03));
        db.commit();
        db.addIGDScheme(scheme);
        SBEvent event = db.addSBEvent(new SBEvent.Builder().name("LO Test marker").isSingle(true).desc(""));
        db.commit();
        well.loadInterps();
        WellInterp interp = well.getInterp(0);
        interp.addEvent(well, mid, event, SBEvent.EventType.SINGLE, Discipline.MICRO, TestDatabase.USER,
                "first seen", "", "", "");
        // The interval runs from the top sample at 1000 to the base sample at 1200, with Miocene
        // as its upper unit and 0 as its lower unit.
        interp.addZone(new IGDIntervalZone.Builder(db, 3, top, base, 3, scheme.getSchID())
                .uppZone(miocene.getUnitID()).uppInf("").lowZone(0).lowInf(""), well);
        db.commit();
        db.close();

        SBdb db2 = TestDatabase.login(file);
        Well loaded = db2.getAddWell(well.getWellID());
        loaded.loadInterps();
        WellInterp loadedInterp = loaded.getInterp(0);
        // loadInterps lists the interpretations and loadInterp fills this one, both before
        // getEvents and getIGDList are read.
        loaded.loadInterp(loadedInterp);
        List<WellEvent> events = loadedInterp.getEvents();
        assertEquals(1, events.size());
        assertEquals("LO Test marker", events.get(0).getEvent().getName());
        assertEquals(1100.0, events.get(0).getSample().getDepth(), 0.0);
        assertEquals(SBEvent.EventType.SINGLE, events.get(0).getTypeObj());
        List<IGDIntervalZone> zones = loadedInterp.getIGDList(3);
        assertEquals(1, zones.size());
        assertEquals(1000.0, zones.get(0).getTopSample().getDepth(), 0.0);
        assertEquals(1200.0, zones.get(0).getBaseSample().getDepth(), 0.0);
        assertEquals(miocene.getUnitID(), zones.get(0).getUppZone());
        // Replace all clears the chronostratigraphy before storing it again
        loadedInterp.deleteLinkData(SBdb.DTCHRONO, loaded.getWellID());
        // The IGD table held only this interval, so it is empty after the deletion.
        assertEquals(0, TestDatabase.count(db2, "IGD"));
        db2.close();
    }

    @Test
    public void describesEveryTableOfTheTablesFile() throws Exception {
        // connect is used here instead of login, and is enough for describeText.
        SBdb db = TestDatabase.connect(TestDatabase.create());
        File text = File.createTempFile("describe", ".txt");
        text.deleteOnExit();
        db.describeText(text);
        db.close();
        List<String> lines = Files.readAllLines(text.toPath());
        // Every table name from tableNames must appear in the text as a line of its own.
        for (String table : TestDatabase.tableNames()) {
            assertTrue(table, lines.contains(table));
        }
        // both columns of the primary key of SAMPLES are marked
        int samples = lines.indexOf("SAMPLES");
        assertTrue(lines.get(samples + 1).contains("well_id") && lines.get(samples + 1).contains("PRIMARYKEY"));
        assertTrue(lines.get(samples + 2).contains("samp_id") && lines.get(samples + 2).contains("PRIMARYKEY"));
    }
}
