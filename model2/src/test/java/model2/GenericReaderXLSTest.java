/*
 * Writes Excel workbooks with Apache POI and reads one with GenericReaderXLS, checking that
 * samples, occurrences, a barren analysis and a biozone interval all end up in one well. The
 * workbook and workspace helpers are shared with IGDSchemeXLSReaderTest and IGDXLSReaderTest.
 */
package model2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * GenericReaderXLS on a workbook with a sheet of samples, one of occurrences and one of biozones.
 */
public class GenericReaderXLSTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Write a workbook (xls, or xlsx when the name ends so) with one sheet per name; each sheet
     * is rows of cells, a String or a Number each (null for an empty cell).
     */
    static File workbook(File file, String[] names, Object[][]... sheets) throws Exception {
        // The extension alone picks the format: a name ending in .xlsx gets an XSSFWorkbook and
        // any other name the older HSSF binary format, so "data.xls" and "units.xlsx" exercise
        // both.
        Workbook wb = file.getName().endsWith(".xlsx") ? new XSSFWorkbook() : new HSSFWorkbook();
        for (int s = 0; s < names.length; s++) {
            Sheet sheet = wb.createSheet(names[s]);
            // There must be a sheet array for every name, because a names array longer than the
            // sheets varargs throws ArrayIndexOutOfBoundsException.
            for (int r = 0; r < sheets[s].length; r++) {
                Row row = sheet.createRow(r);
                for (int c = 0; c < sheets[s][r].length; c++) {
                    Object v = sheets[s][r][c];
                    // Numbers are written as doubles, so the Integer 1000 becomes 1000.0. Any
                    // other non-null value is cast to String and fails with ClassCastException if
                    // it is not one, and a null leaves the cell uncreated, which is how empty
                    // cells are written.
                    if (v instanceof Number) {
                        row.createCell(c).setCellValue(((Number) v).doubleValue());
                    } else if (v != null) {
                        row.createCell(c).setCellValue((String) v);
                    }
                }
            }
        }
        // Try-with-resources closes the stream before the workbook is closed, so the file is
        // complete when it is returned.
        try (FileOutputStream out = new FileOutputStream(file)) {
            wb.write(out);
        }
        wb.close();
        return file;
    }

    /**
     * A workspace: an unconnected model. The organiser makes its workspace with new SBdb(db) from
     * the connected database, which needs the tables file; this one has that database's default
     * of sample bases.
     */
    static SBdb workspace() throws Exception {
        return new SBdb();
    }

    @Test
    public void readsSamplesOccurrencesAndIntervals() throws Exception {
        // The Samples sheet gives a cored sample from 1000 to 1010 ft. The Occurrences sheet adds
        // a sample at 1200 with seven specimens and a "Barren" one at 1300 with no count, and the
        // Biozone sheet spans those two depths. The discipline is written once in full and once as
        // "M".
        File file = workbook(tmp.newFile("data.xls"), new String[]{"Samples", "Occurrences", "Biozone"},
                new Object[][]{
                    {"Well", "Top", "Base", "Type", "Label", "Units"},
                    {"A-1", 1000, 1010, "CO", "core 1", "ft"}},
                new Object[][]{
                    {"Well name", "Depth", "Taxon", "Count", "Analyst", "Discipline"},
                    {"A-1", 1200, "Globigerina bulloides", 7, "ABC", "Micropalaeontology"},
                    {"A-1", 1300, "Barren", null, "ABC", "M"}},
                new Object[][]{
                    {"Well", "Scheme", "Discipline", "Top", "Base", "Upper"},
                    {"A-1", "Blow", "M", 1200, 1300, "?N17"}});
        SBdb ws = workspace();
        List<Integer> dataTypes = new ArrayList<>();
        new GenericReaderXLS(ws, file.getPath(), dataTypes);

        // All three sheets name well A-1, so their rows merge into the single well of the first
        // project, giving three samples in all.
        assertEquals(1, ws.getProject(0).getSize());
        Well well = ws.getProject(0).getWellAt(0);
        assertEquals("A-1", well.getWellName());
        // The "ft" units cell sets the well's units to 'F', and getBaseDepth('F') reads the base
        // back in feet as 1010.
        assertEquals('F', well.getWellUnits());
        List<Sample> samples = well.getSamples();
        assertEquals(3, samples.size());
        assertEquals("CO", samples.get(0).getType());
        assertEquals(1010, samples.get(0).getBaseDepth('F'), 1e-6);
        assertEquals("core 1", samples.get(0).getLabel());
        TaxonOcc occ = samples.get(1).getAnalyses().get(0).getOccur().get(0);
        assertEquals(7, occ.getMedium());
        assertEquals(Smpdtl.AnalysisType.BARREN, samples.get(2).getAnalyses().get(0).getAnalysisType());

        // The interval from the Biozone sheet is found under type 4, and its top and base equal
        // the samples created from the Occurrences rows at 1200 and 1300.
        IGDIntervalZone zone = well.getInterp(0).getIGDList(4, 0).get(0);
        assertEquals(samples.get(1), zone.getTopSample());
        assertEquals(samples.get(2), zone.getBaseSample());
        // Reading creates the scheme "Blow" in the workspace with discipline 'M', and the upper
        // zone "?N17" keeps N17 in its text.
        IGDScheme scheme = ws.getIGDScheme(zone.getSchID());
        assertNotNull(scheme);
        assertEquals("Blow", scheme.toString());
        assertEquals('M', scheme.getDiscID());
        assertTrue(zone.toString().contains("N17"));
        assertTrue(dataTypes.contains(SBdb.DTSAMPLES) && dataTypes.contains(SBdb.DTMICRO) && dataTypes.contains(SBdb.DTBIOZONE));
    }
}
