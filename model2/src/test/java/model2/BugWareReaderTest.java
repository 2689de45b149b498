/*
 * Writes a taxon definitions file and a data file into a temporary folder, then runs BugWareReader
 * on the data file alone. It checks the well, samples, occurrences and interpretation comment that
 * the reader builds in a fresh SBdb workspace.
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
 * BugWareReader on a definition file and a data file.
 */
public class BugWareReaderTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void readsDefinitionsAndData() throws Exception {
        // The reader below is given only the data file's path, and the definitions file shares its
        // base name.
        File def = folder.newFile("epsilon.def");
        Files.write(def.toPath(), "G1,Globigerina bulloides,PF\nO1,Orbulina universa,PF\n".getBytes("UTF-8"));
        File den = folder.newFile("epsilon.den");
        // The four data rows fall at two depths, which gives two samples, and the COMMENT row at
        // 2010 is counted as an interpretation comment rather than an occurrence.
        Files.write(den.toPath(), ("WELL=Epsilon 5\n"
                + "2000,CU,G1,8\n"
                + "2000,CU,O1,F\n"
                + "2010,CU,G1,2 Rw\n"
                + "2010,CU,COMMENT,Lower Miocene\n").getBytes("UTF-8"));
        SBdb ws = new SBdb();
        // The list starts empty; the reader adds the kinds of data it loaded, and 3 must be among
        // them.
        List<Integer> dataTypes = new ArrayList<>();
        new BugWareReader(ws, den.getPath(), dataTypes, 'M', 'F', "ABC", true, true, false);

        Well well = ws.getProject(0).getWellAt(0);
        assertEquals("Epsilon 5", well.getWellName());
        assertEquals(2, well.getSamples().size());
        List<TaxonOcc> occs = well.getSamples().get(0).getAnalyses().get(0).getOccur();
        assertEquals(2, occs.size());
        // semi-quantitative classes are ignored: the taxon is present without a class
        assertEquals("", occs.get(1).getSubAbund());
        assertEquals(1, well.getInterp(0).getComments().size());
        assertTrue(dataTypes.contains(3));
    }
}
