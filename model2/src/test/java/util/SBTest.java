/*
 * Checks the static helpers of SB: depth conversion between units with the sign rule for outcrops,
 * writing and reading depth strings, number formatting and rounding, the reversible crypt,
 * interval overlap checks, SQL and XML literals, merging of texts, and reading CSV grids with a
 * fallback for files that are not UTF-8.
 */
package util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import org.junit.Test;

public class SBTest {

    @Test
    public void convertsDepthUnitsAndSectionTypes() {
        // 100 ft × 0.3048 = 30.48 m, and back; 'M' leaves the value as it is.
        assertEquals(30.48, SB.convToM(100.0, 'F'), 1e-9);
        assertEquals(100.0, SB.convFromM(30.48, 'F'), 1e-9);
        assertEquals(1200.0, SB.convToM(1200.0, 'M'), 0);
        assertEquals(30.48f, SB.convToM(100f, 'F'), 1e-4f);
        // an outcrop keeps heights as negative depths; a well keeps depths as they are
        assertEquals(-30.48, SB.convToM(100.0, 'F', 'O'), 1e-9);
        assertEquals(100.0, SB.convFromM(-30.48, 'F', 'O'), 1e-9);
        assertEquals(1200.0, SB.convFromM(1200.0, 'M', 'W'), 0);
    }

    @Test
    public void writesAndReadsDepthStrings() {
        // The depth is held in metres and written in feet: 30.48 m becomes "100.00ft" with 2
        // decimals, and parsing gives the metres back.
        String feet = SB.getDepthString(30.48, 'F', 2);
        assertEquals("100.00ft", feet);
        assertEquals(30.48, SB.parseDepthString(feet), 1e-9);
        assertEquals('F', SB.parseDepthUnitsFromString(feet));
        // With 'O' the outcrop depth 1234.5 m is written negative: "-1234.500m".
        assertEquals("-1234.500m", SB.getDepthString(1234.5, 'M', 3, 'O'));
        // An apostrophe stands for feet, and surrounding blanks are trimmed.
        assertEquals(30.48, SB.parseDepthString(" 100' "), 1e-9);
        assertEquals('M', SB.parseDepthUnitsFromString("1234.5 m"));
        // without units the number is metres; text that is no number gives 0
        assertEquals(1500.0, SB.parseDepthString("1500"), 0);
        assertFalse(SB.hasDepthUnitsInString("1500"));
        assertEquals(0.0, SB.parseDepthString("TOP"), 0);
    }

    @Test
    public void formatsAndRoundsNumbers() {
        assertEquals("1234.50", SB.floatString(1234.5, 2));
        // 1234.5 with no decimals gives 1235, rounding the half up.
        assertEquals("1235", SB.floatString(1234.5, 0));
        assertEquals("25.000", SB.floatString(25f, 3));
        // 2.345 to 2 places gives exactly 2.35, the tolerance being 0.
        assertEquals(2.35, SB.round(2.345, 2), 0);
        // 0.456 kept to two significant figures gives 0.46.
        assertEquals(0.46, SB.roundToSignificantFigures(0.456f, 2), 1e-12);
    }

    @Test
    public void cryptRoundTripAndBadInput() {
        String encoded = SB.crypt(true, "SBPW", "Secret ü1");
        assertFalse(encoded.contains("Secret"));
        assertEquals("Secret ü1", SB.crypt(false, "SBPW", encoded));
        try {
            // Text that was never encoded raises a NumberFormatException, not an SBException.
            SB.crypt(false, "SBPW", "plain");
            fail("text that was never encoded must be refused");
        } catch (NumberFormatException expected) {
        }
    }

    @Test
    public void checksOverlapOfIntervals() throws SBException {
        // Intervals that only touch at 200 do not overlap; a point interval is skipped unless the
        // last argument is true.
        SB.checkOverlap(100, 200, 200, 300);            // touching
        SB.checkOverlap(250, 250, 200, 300);            // a point inside, not checked
        // A partial overlap, one interval inside the other, and a first interval given top-down
        // (300 to 200) that still overlaps 250 to 400.
        for (int[] c : new int[][]{{150, 250, 200, 300}, {200, 300, 210, 220}, {300, 200, 250, 400}}) {
            try {
                SB.checkOverlap(c[0], c[1], c[2], c[3]);
                fail("overlap not found");
            } catch (SBException expected) {
            }
        }
        try {
            SB.checkOverlap(250, 250, 200, 300, true);
            fail("point inside not found");
        } catch (SBException expected) {
        }
        // With the check on, a point exactly on the boundary 200 is allowed.
        SB.checkOverlap(200, 200, 200, 300, true);      // a point on the boundary
    }

    @Test
    public void buildsSqlAndXmlLiteralsAndMergesTexts() {
        // Single quotes are doubled inside the literal, and null gives the unquoted word NULL.
        assertEquals("'O''Brien'", SB.DBString("O'Brien"));
        assertEquals("NULL", SB.DBString(null));
        assertEquals("'R'", SB.DBChar('R'));
        assertEquals("a &amp; &lt;b&gt; &quot;c&quot;", SB.getXMLstring("a & <b> \"c\""));
        // Texts equal but for case keep the first one, different texts are joined with "; ", and
        // an empty first text gives the second.
        assertEquals("Core A", SB.mergeString("Core A", "core a", true));
        assertEquals("A; B", SB.mergeString("A", "B", true));
        assertEquals("B", SB.mergeString("", "B", true));
    }

    @Test
    public void readsCsvGrid() throws Exception {
        File f = File.createTempFile("grid", ".csv");
        f.deleteOnExit();
        // A leading byte order mark, CRLF line ends, a quoted field with a comma and doubled
        // quotes, a blank line (one empty field) and a trailing comma (an empty last field).
        Files.write(f.toPath(), "\uFEFFWell,Depth\r\n\"A, \"\"x\"\"\",12.5\r\n\r\nB,\n".getBytes(StandardCharsets.UTF_8));
        List<String[]> rows = SB.getGridReader(f.getPath());
        assertEquals(4, rows.size());
        assertArrayEquals(new String[]{"Well", "Depth"}, rows.get(0));
        assertArrayEquals(new String[]{"A, \"x\"", "12.5"}, rows.get(1));
        assertArrayEquals(new String[]{""}, rows.get(2));
        assertArrayEquals(new String[]{"B", ""}, rows.get(3));
        // a file that is not UTF-8 is read as Windows-1252
        Files.write(f.toPath(), new byte[]{'5', (byte) 0xB5, 'm'});
        assertEquals("5\u00b5m", SB.getGridReader(f.getPath()).get(0)[0]);
    }
}
