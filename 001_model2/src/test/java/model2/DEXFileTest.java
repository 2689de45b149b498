package model2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Color;
import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import util.SBException;

/**
 * DEXFile: a workspace written to a DEX file and read back into another workspace.
 */
public class DEXFileTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A workspace well with two samples, occurrences, a comment and a stage in version 0 */
    private static SBdb workspace() throws Exception {
        SBdb ws = new SBdb();
        List<Integer> read = new ArrayList<>();
        List<String[]> grid = CSVReaderTest.grid(
                "Sample data for well: Zeta 6,",
                "depth,type,Globigerina bulloides,Orbulina universa,",
                ",,PF,PF,",
                "1000,CU,12,R ?,",
                "1010,CU,3 Rw,,");
        new CSVReader(ws, grid, read, 'M', 'M', "ABC", 1, 2, 3, -1, 0, -1, 1, -1, -1, 2, 3, false, true, true, "CU");
        Well well = ws.getProject(0).getWellAt(0);
        well.getHeader().setTD(2500);
        Sample top = well.getSamples().get(0), base = well.getSamples().get(1);
        WellInterp interp = well.getAddInterp(0, ws.getInterpHdrs());
        interp.insertBiocom(new Biocom.Builder(ws, Discipline.getDisc('M'), ws.getAddUserID("ABC"), top, "Rich fauna").build());
        interp.insertZone(new IGDIntervalZone.Builder(ws, 3, top, base, 5, 0).uppInf("Langhian").lowInf("Serravallian")
                .qLzone(true).topBnd(4).build());
        return ws;
    }

    @Test
    public void writtenFileReadsBack() throws Exception {
        SBdb ws = workspace();
        File file = folder.newFile("out.dex");
        FileWriter out = new FileWriter(file);
        new DEXFile(out, ws, ws, Arrays.asList(1, 2, 3, 10), 'M', 0, false, 0);
        out.close();

        SBdb ws2 = new SBdb();
        List<Integer> dataTypes = new ArrayList<>();
        Userdef user = new Userdef(ws2, 1, "ABC", "A B C", "", Discipline.MICRO, Color.BLACK, "", 0);
        new DEXFile(ws2, user, file.getPath(), dataTypes, ws2.getLithdesc(), 0);

        Well well = ws2.getProject(0).getWellAt(0);
        assertEquals("Zeta 6", well.getWellName());
        assertEquals(2500, well.getTD(), 0.01);
        assertEquals(2, well.getSamples().size());
        Smpdtl smpdtl = well.getSamples().get(0).getAnalyses().get(0);
        assertEquals("ABC", smpdtl.getAnalyst());
        assertEquals(2, smpdtl.getOccur().size());
        TaxonOcc count = smpdtl.getOccur().get(0).getMedium() > 0 ? smpdtl.getOccur().get(0) : smpdtl.getOccur().get(1);
        assertEquals(12, count.getMedium());
        assertEquals("Globigerina bulloides", count.getTaxon().toString(true, false, false).trim());
        assertTrue(well.getSamples().get(1).getAnalyses().get(0).getOccur().get(0).getReworked());
        List<Biocom> comments = well.getInterp(0).getComments();
        assertEquals(1, comments.size());
        assertEquals("Rich fauna", comments.get(0).getText());
        List<IGDIntervalZone> zones = well.getInterp(0).getIGDList(3, 0);
        assertEquals("Langhian - ?Serravallian", zones.get(0).toString());
        assertEquals(4, zones.get(0).getTopBndInt());
        // the abundance class "R" of a scheme the new workspace lacks lands in a default scheme
        assertTrue(ws2.getAbnSchemes().get(0).getIndex("R") >= 0);
        assertTrue(dataTypes.containsAll(Arrays.asList(1, 2, 3, 10)));
    }

    @Test
    public void malformedLineIsReported() throws Exception {
        File file = folder.newFile("bad.dex");
        Files.write(file.toPath(), "[WELL Eta]\r\nWell name = Eta\r\nno separator here\r\n".getBytes("UTF-8"));
        try {
            new DEXFile(new SBdb(), null, file.getPath(), new ArrayList<Integer>(), null, 0);
            fail("malformed line accepted");
        } catch (SBException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("line 3"));
        }
    }
}
