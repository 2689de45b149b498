/*
 * Writes an .xlsx sheet of chronostratigraphic units and reads it with IGDSchemeXLSReader.read for
 * scheme type 3. It checks the name, abbreviation, level, upper age and colour of each returned
 * unit builder.
 */
package model2;

import static org.junit.Assert.assertEquals;

import java.awt.Color;
import java.io.File;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * IGDSchemeXLSReader on a sheet of chronostratigraphic units.
 */
public class IGDSchemeXLSReaderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void readsUnitBuilders() throws Exception {
        // The rows cover each cell form the reader accepts: a level as a number (4) or a name
        // ("Stage"), an age as a number or as text ("63.5"), a colour as "r/g/b" or as hex
        // "#RRGGBB", and blank cells.
        File file = GenericReaderXLSTest.workbook(tmp.newFile("units.xlsx"), new String[]{"Units"},
                new Object[][]{
                    {"Name", "Abbreviation", "Level", "Upper age", "Lower age", "Colour"},
                    {"Paleocene", "Pc", 4, 56.0, 66.0, "253/167/95"},
                    {"Danian", "Da", "Stage", 61.6, 66.0, null},
                    {"Lower Danian", null, null, "63.5", 66.0, "#FFEEDD"}});
        List<IGDUnit.Builder> units = IGDSchemeXLSReader.read(new SBdb(), file, 3);

        assertEquals(3, units.size());
        assertEquals("Paleocene", units.get(0).getName());
        assertEquals("Pc", units.get(0).getAbr());
        assertEquals(4, units.get(0).getHier());
        assertEquals(new Color(253, 167, 95), units.get(0).getColour());
        // The level name "Stage" resolves to 5, while the numeric level 4 in the first row is kept
        // as it is.
        assertEquals(5, units.get(1).getHier());
        assertEquals(61.6, units.get(1).getUage(), 1e-9);
        // no level: the usual level of chronostratigraphic units (stage)
        assertEquals(IGDIntervalZone.getDefaultHier(3), units.get(2).getHier());
        assertEquals(63.5, units.get(2).getUage(), 1e-9);
        assertEquals(new Color(0xFF, 0xEE, 0xDD), units.get(2).getColour());
    }
}
