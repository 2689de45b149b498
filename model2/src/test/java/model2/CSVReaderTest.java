/*
 * Splits comma-separated lines into an in-memory grid and hands it to CSVReader along with column
 * positions and switches. It then checks the well name, the samples, the counted and reworked
 * occurrences, the barren analysis and the rejected tokens left in a fresh workspace.
 */
package model2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * CSVReader on a small table with the taxa as columns, as DialogCSVExport writes it.
 */
public class CSVReaderTest {

    static List<String[]> grid(String... lines) {
        List<String[]> grid = new ArrayList<>();
        // The -1 limit keeps trailing empty fields, so "1020,CU,,," becomes five cells; with the
        // default limit it would become just ["1020", "CU"].
        for (String line : lines) grid.add(line.split(",", -1));
        return grid;
    }

    @Test
    public void readsSamplesAndOccurrences() throws Exception {
        SBdb ws = new SBdb();
        List<Integer> dataTypes = new ArrayList<>();
        // Row 0 holds the well name after the colon, row 1 the taxon names, row 2 their
        // categories, and rows 3 to 5 one sample each, given by depth and type.
        List<String[]> grid = grid(
                "Sample data for well: 15/9-1,",
                "depth,type,Globigerina bulloides,Orbulina universa,",
                ",,PF,PF,",
                "1000,CU,12,R,",
                "1010,SC,3 Rw A,,",
                "1020,CU,,,");
        CSVReader reader = new CSVReader(ws, grid, dataTypes, 'M', 'M', "ABC", 1, 2, 3,
                -1, 0, -1, 1, -1, -1, 2, 3, false, true, true, "CU");

        Well well = ws.getProject(0).getWellAt(0);
        assertEquals("15/9-1", well.getWellName());
        assertEquals(3, well.getSamples().size());
        Sample first = well.getSamples().get(0);
        assertEquals(2, first.getAnalyses().get(0).getOccur().size());
        // "3 Rw A" in the first taxon column of the 1010 row becomes a medium count of 3 flagged
        // as reworked, and its trailing "A" is collected in rejects.
        TaxonOcc rw = well.getSamples().get(1).getAnalyses().get(0).getOccur().get(0);
        assertEquals(3, rw.getMedium());
        assertTrue(rw.getReworked());
        // the empty row is a barren analysis, and the "A" beside a count is rejected
        assertEquals(Smpdtl.AnalysisType.BARREN, well.getSamples().get(2).getAnalyses().get(0).getAnalysisType());
        assertTrue(reader.rejects.contains("A"));
        assertTrue(dataTypes.contains(2));
    }
}
