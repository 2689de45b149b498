/*
 * Writes small text files in the layout that Taxon.writeSbugs and Well.writeSbugsSamples produce,
 * and reads them back with SbugsReader and SISSbugsReader. A header gives the well name and
 * discipline, a TAXA block maps numbers to taxon names, and a SAMPLES block holds S lines for
 * samples, D lines for analyses and F lines for occurrences. In the SIS variant the F lines name
 * the taxon directly, with no TAXA block. An F line with too few fields must raise an SBException
 * that names its line.
 */
package model2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import util.SBException;

/**
 * SbugsReader and SISSbugsReader on the layout Taxon.writeSbugs and Well.writeSbugsSamples write.
 */
public class SbugsReaderTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Each call makes a new, uniquely named file in the temporary folder and writes the text as
     * UTF-8.
     */
    private File file(String text) throws Exception {
        File file = folder.newFile();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
        return file;
    }

    @Test
    public void readsTaxaSamplesAndOccurrences() throws Exception {
        // Sample 1200.5 has an analysis by XYZ with one occurrence of taxon 7 and a medium count
        // of 15; the D line of sample 1250.0 names no analyst and is expected to be read as
        // barren.
        File file = file("WELLNAME=Beta 2\nDISCIPLINE=N\nTAXA\n"
                + "7\tCoccolithus pelagicus\n"
                + "CN\t\tCoccolithus\t\t\t\t\t\tpelagicus\t\t\t\t\t\t\t\n"
                + "SAMPLES\n"
                + "S  1200.5    CU\t     0\t     0\t\n"
                + "D NXYZ\t\t\t\t\n"
                + "F 7\tR\tC\t0\t15\t0\t\n"
                + "S  1250.0    SC\t     0\t     0\t\n"
                + "D Y\t\t\t\t\n");
        SBdb ws = new SBdb();
        List<Integer> dataTypes = new ArrayList<>();
        // The last argument is the analyst used where a D line names none, as the second sample's
        // analysis shows below.
        new SbugsReader(file.getPath(), ws, dataTypes, "SBUGSANALYST");

        Well well = ws.getProject(0).getWellAt(0);
        assertEquals("Beta 2", well.getWellName());
        assertEquals(2, well.getSamples().size());
        Smpdtl smpdtl = well.getSamples().get(0).getAnalyses().get(0);
        assertEquals("XYZ", smpdtl.getAnalyst());
        TaxonOcc occ = smpdtl.getOccur().get(0);
        assertEquals(7, occ.getTaxon().getSpecID());
        assertEquals(15, occ.getMedium());
        assertTrue(occ.getReworked());
        assertEquals(Smpdtl.AnalysisType.BARREN, well.getSamples().get(1).getAnalyses().get(0).getAnalysisType());
        assertEquals("SBUGSANALYST", well.getSamples().get(1).getAnalyses().get(0).getAnalyst());
        // Reading fills dataTypes with the kinds of data found, which the reader reports as a
        // code.
        assertTrue(dataTypes.contains(4));
    }

    @Test
    public void sisFileNamesTaxaOnOccurrenceLines() throws Exception {
        // No TAXA block: the taxa are named on the F lines, and both occurrences must be added to
        // the one analysis.
        File file = file("WELLNAME=Gamma 3\nSAMPLES\n"
                + "S  900.0    CU\t0\t0\t\n"
                + "D N\t\t\t\t\n"
                + "F Globigerina bulloides\t\t\t0\t4\t0\t\n"
                + "F Orbulina universa\t?\t\t0\t0\t0\tR\n");
        SBdb ws = new SBdb();
        new SISSbugsReader(file.getPath(), ws, new ArrayList<Integer>(), "SIS");

        Smpdtl smpdtl = ws.getProject(0).getWellAt(0).getSamples().get(0).getAnalyses().get(0);
        assertEquals("SIS", smpdtl.getAnalyst());
        assertEquals(2, smpdtl.getOccur().size());
    }

    @Test
    public void malformedOccurrenceLineIsReported() throws Exception {
        File file = file("WELLNAME=Delta 4\nSAMPLES\nS  900.0    CU\t0\t0\t\nD N\t\t\t\t\nF 3\tR\n");
        try {
            new SbugsReader(file.getPath(), new SBdb(), new ArrayList<Integer>(), "SBUGSANALYST");
            fail("malformed line accepted");
        } catch (SBException e) {
            // Line numbers count from 1 and include the header lines.
            assertTrue(e.getMessage(), e.getMessage().contains("line 5"));
        }
    }
}
