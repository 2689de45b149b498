/*
 * Checks that SampleOccReaderXLS turns an occurrence sheet of one analyst into samples, analyses
 * and occurrences of a well. The test builds a workbook in the temporary folder with
 * GenericReaderXLSTest.workbook and reads it into a workspace from GenericReaderXLSTest.workspace.
 * It then walks the first well of project 0 to check the depth units, the sample count, the fields
 * of the analysis, and that a taxon named on two rows becomes one shared Taxon object.
 */
package model2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * SampleOccReaderXLS on an occurrence list of one analyst and discipline.
 */
public class SampleOccReaderXLSTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void readsOccurrencesOfOneAnalyst() throws Exception {
        // The two rows at 3000 must become one sample with two occurrences, and the row at 3100 a
        // second sample; null cells leave Category, Count or Abundance blank on that row.
        File file = GenericReaderXLSTest.workbook(tmp.newFile("occs.xls"), new String[]{"Occurrences"},
                new Object[][]{
                    {"Well", "Depth", "Type", "Taxon", "Category", "Count", "Abundance"},
                    {"D-4", 3000, "CU", "Spiniferites ramosus", "DINO", 12, null},
                    {"D-4", 3000, "CU", "Operculodinium centrocarpum", null, null, "R"},
                    {"D-4", 3100, "CU", "Spiniferites ramosus", null, 2, null}});
        SBdb ws = GenericReaderXLSTest.workspace();
        // The analyst handed to the reader; its abbreviation "XYZ" is expected on every analysis
        // that is read.
        Userdef analyst = new Userdef(ws, 9, "XYZ", "", "", Discipline.PALY, Color.BLACK, "", 0);
        List<Integer> dataTypes = new ArrayList<>();
        // The reader does all its work in the constructor; 'P' and 'F' come back as the analysis
        // discipline and the well units asserted below, and dataTypes is filled with the kinds of
        // data read.
        new SampleOccReaderXLS(ws, file, dataTypes, analyst, 'P', 'F');

        Well well = ws.getProject(0).getWellAt(0);
        assertEquals('F', well.getWellUnits());
        assertEquals(2, well.getSamples().size());
        Sample sample = well.getSamples().get(0);
        assertEquals(3000, sample.getDepth('F'), 1e-6);
        Smpdtl analysis = sample.getAnalyses().get(0);
        assertEquals('P', analysis.getDiscID());
        assertEquals("XYZ", analysis.getAnalyst());
        assertEquals(2, analysis.getOccur().size());
        // All rows share one analyst, so the well gets a single analyst header.
        assertEquals(1, well.getAnalystHeaders().size());
        // the second sample's occurrence is the same taxon as the first one's
        Taxon taxon = well.getSamples().get(1).getAnalyses().get(0).getOccur().get(0).getTaxon();
        // The == comparison demands the very same Taxon object, not an equal copy; either
        // occurrence of the first sample is accepted because their order is not fixed here.
        assertTrue(taxon == analysis.getOccur().get(0).getTaxon() || taxon == analysis.getOccur().get(1).getTaxon());
        assertTrue(dataTypes.contains(SBdb.DTPALY));
    }
}
