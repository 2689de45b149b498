/*
 * Checks SampleReaderXLS on a plain sample list. Wells are grouped by name into project 0, and a
 * depth is read from a number cell or from text with units. A row whose depth cannot be read stops
 * the import with an SBException that names the sheet and the row. The second test shows the
 * import is not rolled back: rows read before the bad one stay in the workspace.
 */
package model2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import util.SBException;

/**
 * SampleReaderXLS on a sample list, and on a list with a row it cannot read.
 */
public class SampleReaderXLSTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void readsSamplesOfTwoWells() throws Exception {
        // "1700 ft" is text with units and must end up as 1700 in feet; 800.5 checks a fractional
        // number cell; the first row's null type is expected to be read as "CU".
        File file = GenericReaderXLSTest.workbook(tmp.newFile("samples.xlsx"), new String[]{"List"},
                new Object[][]{
                    {"Well", "Depth", "Sample type", "Label"},
                    {"B-2", 500, null, "s1"},
                    {"B-2", "1700 ft", "SC", null},
                    {"C-3", 800.5, "CU", null}});
        SBdb ws = GenericReaderXLSTest.workspace();
        List<Integer> dataTypes = new ArrayList<>();
        new SampleReaderXLS(ws, file, dataTypes);

        // B-2 and C-3 give two wells, indexed in the order they first appear.
        assertEquals(2, ws.getProject(0).getSize());
        Well b2 = ws.getProject(0).getWellAt(0);
        assertEquals("B-2", b2.getWellName());
        assertEquals(2, b2.getSamples().size());
        Sample first = b2.getSamples().get(0);
        assertEquals(500, first.getDepth(), 1e-6);
        assertEquals("CU", first.getType());
        assertEquals("s1", first.getLabel());
        assertEquals(1700, b2.getSamples().get(1).getDepth('F'), 1e-6);
        assertEquals(800.5, ws.getProject(0).getWellAt(1).getSamples().get(0).getDepth(), 1e-6);
        // Only DTSAMPLES is reported, once, although two wells were read.
        assertEquals(1, dataTypes.size());
        assertTrue(dataTypes.contains(SBdb.DTSAMPLES));
    }

    @Test
    public void stopsAtRowItCannotRead() throws Exception {
        File file = GenericReaderXLSTest.workbook(tmp.newFile("bad.xls"), new String[]{"List"},
                new Object[][]{
                    {"Well", "Depth", "Type"},
                    {"B-2", 500, "CU"},
                    {"B-2", "deep", "CU"}});
        SBdb ws = GenericReaderXLSTest.workspace();
        try {
            new SampleReaderXLS(ws, file, new ArrayList<Integer>());
            fail("a depth that is no number must be refused");
        } catch (SBException e) {
            // Row numbers count the header row, so the bad row, the sheet's third, is reported as
            // "row 3".
            assertTrue(e.getMessage(), e.getMessage().startsWith("Sheet 'List', row 3:"));
        }
        // the row read before stays in the workspace
        assertEquals(1, ws.getProject(0).getWellAt(0).getSamples().size());
    }
}
