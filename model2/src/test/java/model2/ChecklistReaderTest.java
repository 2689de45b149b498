/*
 * Writes a checklist whose columns are samples and whose rows are taxa, then reads it with
 * ChecklistReader. It checks the well name, the two sample columns, the two occurrences of the
 * analysed sample and the barren status of the second sample.
 */
package model2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * ChecklistReader on a checklist with the samples as columns, as DialogCSVExport writes it.
 */
public class ChecklistReaderTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void readsSampleColumnsAndTaxonRows() throws Exception {
        File file = folder.newFile("well.chk");
        // The depth, type and status rows describe the sample columns. Each taxon row then gives
        // the taxon name, its category and one cell per sample, left empty where the taxon is
        // absent.
        Files.write(file.toPath(), ("Sample data for well: Alpha 1,\n"
                + ",depth,1000,1030,\n"
                + ",type,CU,CU,\n"
                + ",status,Analysed,Barren,\n"
                + "Globigerina bulloides,PF,12 Cv,,\n"
                + "Ammodiscus sp.,BF,C,,\n").getBytes("UTF-8"));
        SBdb ws = new SBdb();
        List<Integer> dataTypes = new ArrayList<>();
        ChecklistReader reader = new ChecklistReader(ws, file.getPath(), dataTypes, 'M', 'M', "ABC", "CU", false);

        Well well = ws.getProject(0).getWellAt(0);
        assertEquals("Alpha 1", well.getWellName());
        assertEquals(2, well.getSamples().size());
        List<TaxonOcc> occs = well.getSamples().get(0).getAnalyses().get(0).getOccur();
        assertEquals(2, occs.size());
        assertEquals(Smpdtl.AnalysisType.BARREN, well.getSamples().get(1).getAnalyses().get(0).getAnalysisType());
        // Both "12 Cv" and "C" are accepted here, so nothing is added to the rejects list.
        assertTrue(reader.rejects.isEmpty());
    }
}
