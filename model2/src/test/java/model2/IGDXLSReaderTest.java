/*
 * Reads a workbook with a chronostratigraphic sheet, a lithostratigraphic sheet and an unrelated
 * sheet through IGDXLSReader. It checks that the intervals land in the well's first interpretation
 * under types 3 and 2, that their ends become shared LOG samples, and that both data types are
 * reported.
 */
package model2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * IGDXLSReader on a workbook of chronostratigraphic and lithostratigraphic intervals.
 */
public class IGDXLSReaderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void readsIntervalsBySheetType() throws Exception {
        // Rows from "Chronostrat" are expected under type 3 and rows from "Lithostrat" under type
        // 2, while the "Notes" sheet contributes nothing.
        File file = GenericReaderXLSTest.workbook(tmp.newFile("igd.xls"), new String[]{"Chronostrat", "Lithostrat", "Notes"},
                new Object[][]{
                    {"Well", "Scheme", "Top", "Base", "Upper", "Lower", "Level", "Base boundary"},
                    {"E-5", "ICS 2020", 1000, 1500, "Danian", "Selandian", "Stage", "Unconformity"}},
                new Object[][]{
                    {"Well", "Scheme", "Top", "Base", "Unit"},
                    {"E-5", "Norway", 1000, 1200, "Lista"},
                    {"E-5", "Norway", 1200, 1500, "Vale"}},
                new Object[][]{
                    {"Remarks"},
                    {"not read"}});
        SBdb ws = GenericReaderXLSTest.workspace();
        List<Integer> dataTypes = new ArrayList<>();
        new IGDXLSReader(ws, file, dataTypes);

        Well well = ws.getProject(0).getWellAt(0);
        // the interval ends share three LOG samples
        assertEquals(3, well.getSamples().size());
        // The only distinct interval ends are 1000, 1200 and 1500, because the two Norway units
        // meet at 1200 and the chronostratigraphic interval spans the whole range.
        assertEquals("LOG", well.getSamples().get(0).getType());
        IGDIntervalZone chrono = well.getInterp(0).getIGDList(3, 0).get(0);
        // The level "Stage" gives 5, and the "Unconformity" base boundary is stored as 4.
        assertEquals(5, chrono.getHier());
        assertEquals(4, chrono.getBaseBndInt());
        assertTrue(chrono.toString().contains("Danian") && chrono.toString().contains("Selandian"));
        List<IGDIntervalZone> litho = well.getInterp(0).getIGDList(2, 0);
        assertEquals(2, litho.size());
        // The Lithostrat sheet has no Level column, so its units take the default level for type
        // 2, and the scheme "Norway" is created under that name.
        assertEquals(IGDIntervalZone.getDefaultHier(2), litho.get(1).getHier());
        assertEquals("Norway", ws.getIGDScheme(litho.get(1).getSchID()).toString());
        assertTrue(dataTypes.contains(SBdb.DTCHRONO) && dataTypes.contains(SBdb.DTLITHOSTRAT));
    }
}
