/*
 * Reads a TSCreator datapack written to a temporary file and checks what TSCreatorReader makes of
 * it. The reader splits the pack into lists: a TSCScheme for the header line that names the block
 * columns, and a TSCEventList for the event column. The scheme turns into an IGDScheme stored in
 * the workspace, with each listed column one level deeper than the one before. The event list is
 * first filtered of name decorations and blank names, then gives the workspace its events and a
 * composite standard. A block line whose age is no number ends the reading with an SBException
 * naming the line.
 */
package model2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Color;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import util.SBException;

/**
 * TSCreatorReader on a small datapack with a scheme of two block columns and an event column.
 */
public class TSCreatorReaderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Lines are joined with "\n" without a trailing newline; the fixed name pack.txt allows only
     * one call per test.
     */
    private File datapack(String... lines) throws Exception {
        File file = tmp.newFile("pack.txt");
        Files.write(file.toPath(), String.join("\n", lines).getBytes(StandardCharsets.UTF_8));
        return file;
    }

    @Test
    public void readsSchemeAndEvents() throws Exception {
        // The line "Quaternary : Series Stage" ties the two block columns into one scheme; TOP
        // rows give the top age and are not units; ruber appears under both LAD and FAD, and "[not
        // named]" leaves no name once filtered.
        File file = datapack(
                "format version:\t1.3",
                "age units:\tMa",
                "",
                "Quaternary\t:\tSeries\tStage",
                "",
                "Series\tblock\t100\t255/255/255",
                "\tTOP\t0",
                "\tHolocene\t0.0117",
                "\tPleistocene\t2.58",
                "",
                "Stage\tblock\t100",
                "\tTOP\t0",
                "\tMeghalayan\t0.0042\tsolid\t\t250/240/230",
                "\tNorthgrippian\t0.0082",
                "\tGreenlandian\t0.0117",
                "",
                "Foraminifera\tevent\t150",
                "LAD",
                "\tGlobigerinoides ruber pink *Indo-Pacific*\t0.12",
                "FAD",
                "\tGloborotalia truncatulinoides\t1.93",
                "\tGlobigerinoides ruber pink *Indo-Pacific*\t0.4",
                "EVENT",
                "\tAsh layer [X]\t0.05",
                "\t[not named]\t0.06");
        SBdb ws = GenericReaderXLSTest.workspace();
        TSCreatorReader reader = new TSCreatorReader(ws, file.getPath());
        // One scheme for both block columns and one event list, so two lists.
        assertEquals(2, reader.getLists().size());

        TSCreatorReader.TSCScheme tscScheme = (TSCreatorReader.TSCScheme) reader.getLists().get(0);
        // getScheme stores the scheme in the workspace, which gives it an ID above 0.
        IGDScheme scheme = tscScheme.getScheme(ws);
        assertEquals("Quaternary", scheme.toString());
        assertEquals(3, scheme.getIGDType());
        assertTrue(scheme.getSchID() > 0);
        // Two Series units and three Stage units; the TOP rows are not counted.
        assertEquals(5, scheme.getUnits().size());
        IGDUnit holocene = scheme.findUnit("Holocene");
        // Series, the first listed column, gives level 4 and Stage, the next one, level 5.
        assertEquals(4, holocene.getHier());
        // A unit's own line gives its lower age: Holocene ends at 0.0117 and starts at the age of
        // the row above it.
        assertEquals(0.0117, holocene.getLage(), 1e-9);
        IGDUnit meghalayan = scheme.findUnit("Meghalayan");
        assertEquals(5, meghalayan.getHier());
        // The colour comes from the R/G/B field at the end of the unit line.
        assertEquals(new Color(250, 240, 230), meghalayan.getColour());
        assertEquals(0.0082, scheme.findUnit("Northgrippian").getLage(), 1e-9);

        TSCreatorReader.TSCEventList events = (TSCreatorReader.TSCEventList) reader.getLists().get(1);
        // Names still carry the *...* and [...] decorations, so filtering is needed.
        assertTrue(events.needsFilter());
        events.filterNames();
        assertFalse(events.needsFilter());
        // Drops "[not named]", which the filter left without a name.
        events.removeBlankEvents();
        List<SBEvent> added = events.getEvents(ws);
        // Three events: ruber, truncatulinoides and the ash layer; ruber is one event although it
        // has two lines.
        assertEquals(3, added.size());
        SBEvent ruber = ws.getSBEvent("Globigerinoides ruber pink");
        // Ruber has both a LAD and a FAD, so it is no single event; the ash layer, from the EVENT
        // section, is.
        assertFalse(ruber.isSingle());
        assertTrue(ws.getSBEvent("Ash layer").isSingle());
        List<SBException> exceptions = new ArrayList<>();
        CompositeStandard std = events.getCompositeStandard(exceptions);
        assertTrue(exceptions.isEmpty());
        assertEquals("Foraminifera", std.getName());
        // Every dated line is an entry: ruber LAD and FAD, truncatulinoides FAD and the ash layer
        // make 4, since the blank event was removed.
        assertEquals(4, std.getEvents().size());
        // The youngest entry is the ash layer at 0.05 and the oldest truncatulinoides at 1.93.
        assertEquals(0.05, std.getMinAge(), 1e-9);
        assertEquals(1.93, std.getMaxAge(), 1e-9);
        assertEquals(std, ws.getCompositeStandard("Foraminifera"));
    }

    @Test
    public void refusesLineWithoutAge() throws Exception {
        File file = datapack(
                "Stage\tblock\t100",
                "\tTOP\t0",
                "\tDanian\tabout 66");
        try {
            new TSCreatorReader(GenericReaderXLSTest.workspace(), file.getPath());
            fail("a block line without an age must be refused");
        } catch (SBException e) {
            assertTrue(e.getMessage(), e.getMessage().endsWith("line 3: cannot read age 'about 66'"));
        }
    }
}
