/*
 * Logs into a test database once for the class and adds two categories, three genera, four taxa
 * and a well. It then checks storage statuses, the orders the comparators give, and the
 * conversions of depth, age and true vertical depth. The fixtures are static and shared: tests
 * that add samples or events commit them to the same well, but no test asserts the well's sample
 * count.
 */
package model2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import util.SbugsStatus;

/**
 * The rules the database jobs rest on: storage states, the order of the comparators, and the
 * conversions of depths and ages.
 */
public class ModelRulesTest {

    /**
     * Set once in makeDatabase and closed in closeDatabase; every test shares them.
     */
    private static SBdb db;
    private static Well well;
    private static Taxon bulloides, falconensis, universa, agglutinated;

    @BeforeClass
    public static void makeDatabase() throws Exception {
        db = TestDatabase.createAndLogin();
        Category pf = db.addCategory("PF", Discipline.MICRO, "Planktonic foraminifera", Color.BLUE);
        Category bf = db.addCategory("BF", Discipline.MICRO, "Benthic foraminifera", Color.GREEN);
        // Ammodiscus is the only BF genus, and the category comparator puts its taxon incertus
        // ahead of the PF taxa.
        Genus globigerina = db.addGenus(new Genus.Builder().category(pf).genusName("Globigerina").subGenus(""));
        Genus orbulina = db.addGenus(new Genus.Builder().category(pf).genusName("Orbulina").subGenus(""));
        Genus ammodiscus = db.addGenus(new Genus.Builder().category(bf).genusName("Ammodiscus").subGenus(""));
        // Only bulloides and universa get alpha codes (B2 and A1), while falconensis and incertus
        // have none.
        bulloides = db.addTaxon(new Taxon.Builder().species("bulloides").subSpecies("").genus(globigerina).alphaCode("B2"));
        falconensis = db.addTaxon(new Taxon.Builder().species("falconensis").subSpecies("").genus(globigerina));
        universa = db.addTaxon(new Taxon.Builder().species("universa").subSpecies("").genus(orbulina).alphaCode("A1"));
        agglutinated = db.addTaxon(new Taxon.Builder().species("incertus").subSpecies("").genus(ammodiscus));
        well = TestDatabase.addWell(db, "R-1", "Rules 1");
        // The sample list is touched before any addSample, the same order SBdbJobsTest follows
        // before adding samples.
        well.getSamples();
        db.commit();
    }

    @AfterClass
    public static void closeDatabase() throws Exception {
        db.close();
    }

    /**
     * The occurrence is built with the two flags and a single count but is not stored, which is
     * why it reports NOTSTORED.
     */
    private static TaxonOcc occ(Taxon taxon, boolean reworked, boolean questionable, int count) {
        return new TaxonOcc.Builder(db, taxon, reworked, questionable, 0).count(count).build();
    }

    // ---- storage states

    @Test
    public void storedObjectsAreStoredAndOccurrencesCompareByTheirDetails() throws Exception {
        // A sample added through the well is stored at once, unlike an occurrence from occ().
        Sample sample = well.addSample(500.0, null, "CU", "");
        assertSame(SbugsStatus.STORED, sample.getStatus());
        assertSame(SbugsStatus.NOTSTORED, occ(bulloides, false, false, 3).status);

        TaxonOcc ws = occ(bulloides, false, false, 3);
        // The status comes from comparing against the given list. The same taxon, flags and count
        // gives STORED; a different count (4 instead of 3) gives CONFLICT; and a different
        // reworked flag counts as another occurrence, giving NOTSTORED.
        ws.updateStatus(Collections.singletonList(occ(bulloides, false, false, 3)));
        assertSame(SbugsStatus.STORED, ws.status);
        ws.updateStatus(Collections.singletonList(occ(bulloides, false, false, 4)));
        assertSame(SbugsStatus.CONFLICT, ws.status);
        ws.updateStatus(Collections.singletonList(occ(bulloides, true, false, 3)));
        assertSame(SbugsStatus.NOTSTORED, ws.status);
    }

    // ---- comparators

    @Test
    public void taxaSortByCategoryGenusAndSpeciesOrByAlphaCode() {
        List<Taxon> taxa = new ArrayList<>(Arrays.asList(universa, falconensis, agglutinated, bulloides));
        // Each comparator is given the next one to break its ties. Category puts incertus first,
        // genus puts Globigerina before Orbulina, and species puts bulloides before falconensis.
        Collections.sort(taxa, new TaxonCompareCategory(new TaxonCompareGenus(new TaxonCompareSpecies())));
        assertEquals(Arrays.asList(agglutinated, bulloides, falconensis, universa), taxa);
        // taxa without a code come last
        Collections.sort(taxa, new TaxonCompareAlphaCode(new TaxonCompareSpecies()));
        // A1 sorts before B2, and the two taxa without a code follow in species order, falconensis
        // before incertus.
        assertEquals(Arrays.asList(universa, bulloides, falconensis, agglutinated), taxa);
    }

    @Test
    public void occurrencesSortInSituAndConfidentFirstOrMostAbundantFirst() {
        TaxonOcc reworked = occ(bulloides, true, false, 9);
        TaxonOcc questionable = occ(bulloides, false, true, 1);
        TaxonOcc inSitu = occ(bulloides, false, false, 2);
        TaxonOcc other = occ(universa, false, false, 5);
        List<TaxonOcc> occs = new ArrayList<>(Arrays.asList(other, reworked, questionable, inSitu));
        // Taxon order decides first, so universa comes last. Among the three bulloides
        // occurrences, in situ comes first, then questionable, then reworked.
        Collections.sort(occs, new TaxonOccCompare(new TaxonCompareGenus(new TaxonCompareSpecies())));
        assertEquals(Arrays.asList(inSitu, questionable, reworked, other), occs);
        // Ranked by count, largest first: 9, 5, 2, 1; the first argument is null here.
        Collections.sort(occs, new TaxonOccCompareAbund(null, new TaxonCompareGenus(new TaxonCompareSpecies())));
        assertEquals(Arrays.asList(reworked, other, inSitu, questionable), occs);
    }

    @Test
    public void analysesSortByDisciplineThenEventsByDepth() throws Exception {
        Sample sample = well.addSample(800.0, null, "CU", "");
        // There are three analyses of one sample: one 'P' with 1 as its header number and two 'M'
        // with 2 and 1. SmpdtlCompare puts the 'M' ones first and, within them, 1 before 2.
        Smpdtl palyno = sample.addDtl(well.getWellID(), well.getAnalystHeader(TestDatabase.USER, 'P', 1, true),
                Smpdtl.AnalysisType.PREPARED, "", "", "", 0f, 0f, 0f, 0f, 0, 0, 0);
        Smpdtl micro2 = sample.addDtl(well.getWellID(), well.getAnalystHeader(TestDatabase.USER, 'M', 2, true),
                Smpdtl.AnalysisType.PREPARED, "", "", "", 0f, 0f, 0f, 0f, 0, 0, 0);
        Smpdtl micro1 = sample.addDtl(well.getWellID(), well.getAnalystHeader(TestDatabase.USER, 'M', 1, true),
                Smpdtl.AnalysisType.PREPARED, "", "", "", 0f, 0f, 0f, 0f, 0, 0, 0);
        List<Smpdtl> analyses = new ArrayList<>(Arrays.asList(palyno, micro2, micro1));
        Collections.sort(analyses, new SmpdtlCompare());
        assertEquals(Arrays.asList(micro1, micro2, palyno), analyses);

        Sample deeper = well.addSample(900.0, null, "CU", "");
        SBEvent first = db.addSBEvent(new SBEvent.Builder().name("FO Rule marker").isSingle(true).desc(""));
        SBEvent last = db.addSBEvent(new SBEvent.Builder().name("LO Rule marker").isSingle(true).desc(""));
        // loadInterps runs before getInterp(0), after the event samples and SBEvents exist.
        well.loadInterps();
        WellInterp interp = well.getInterp(0);
        WellEvent deep = interp.addEvent(well, deeper, first, SBEvent.EventType.SINGLE, Discipline.MICRO,
                TestDatabase.USER, "", "", "", "");
        WellEvent shallow = interp.addEvent(well, sample, last, SBEvent.EventType.SINGLE, Discipline.MICRO,
                TestDatabase.USER, "", "", "", "");
        List<WellEvent> events = new ArrayList<>(Arrays.asList(deep, shallow));
        // true sorts the 800 sample's event before the 900 one, and false reverses that order.
        Collections.sort(events, new WellEventCompareDepth(true));
        assertEquals(Arrays.asList(shallow, deep), events);
        Collections.sort(events, new WellEventCompareDepth(false));
        assertEquals(Arrays.asList(deep, shallow), events);
        db.commit();
    }

    // ---- depth and age conversions

    @Test
    public void depthsInFeetAreStoredInMetresAndOutcropHeightsNegated() throws Exception {
        Sample sample = new Sample(db, 'W');
        // Feet are stored as metres, 1000 × 0.3048 = 304.8, and getDepth('F') converts back to
        // 1000.
        sample.setDepth(1000.0, 'F', false, true);
        assertEquals(304.8, sample.getBaseDepth(), 1e-9);
        assertEquals(1000.0, sample.getDepth('F'), 1e-9);
        Sample outcrop = new Sample(db, 'O');
        // For this sample a height of 25 is stored as −25.
        outcrop.setDepth(25.0, 'M', false, true);
        assertEquals(-25.0, outcrop.getBaseDepth(), 1e-9);
    }

    @Test
    public void lineOfCorrelationInterpolatesAgesBetweenItsNodes() throws Exception {
        SBdb ws = new SBdb();
        // The line runs through (1000, 10) and (2000, 30), so at 1500 the age is 10 + 500/1000 ×
        // 20 = 20. At 500, outside the nodes, the result is −1 with false; with true it is 0,
        // which matches 10 − 500/1000 × 20.
        LOC loc = new LOC(ws, null, 0, 0, 1000.0, 2000.0, 10.0, 30.0);
        assertEquals(20.0, loc.getAge(1500.0, false), 1e-9);
        assertEquals(10.0, loc.getAge(1000.0, false), 1e-9);
        assertEquals(-1.0, loc.getAge(500.0, false), 0.0);
        assertEquals(0.0, loc.getAge(500.0, true), 1e-9);
    }

    @Test
    public void deviationSurveyInterpolatesTrueVerticalDepths() throws Exception {
        // The two stations are MD 1000, TVD 1000, vs 0 and MD 2000, TVD 1800, vs 500. MD 1500
        // interpolates to TVD 1400 and vs 250, and MD 500, above the first station, gives a TVD of
        // 500.
        TVDList tvd = new TVDList(new SBdb(), false);
        tvd.add(new TVDepth(1000.0, 1000.0, 0f, 0f, 0.0, null, null));
        tvd.add(new TVDepth(2000.0, 1800.0, 30f, 90f, 500.0, null, null));
        assertEquals(1400.0, tvd.getTVD(1500.0).tvd, 1e-9);
        assertEquals(500.0, tvd.getTVD(500.0).tvd, 1e-9);
        assertEquals(250.0, tvd.getTVD(1500.0).vs, 1e-9);
    }
}
