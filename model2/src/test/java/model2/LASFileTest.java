/*
 * Builds a well and a two-node line of correlation in memory and writes them with LASFile. It then
 * reads the file back to check the version, depth range, UWI and AGE curve header lines, and the
 * interpolated rows after "~A".
 */
package model2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * LASFile: the header and the curve lines written for a line of correlation.
 */
public class LASFileTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void writesHeaderAndAgeCurve() throws Exception {
        SBdb ws = new SBdb();
        WsWell well = new WsWell(ws);
        well.getHeader().setWellName("Theta 8");
        // The two nodes are 1 m apart, at 1000 with age 10 and at 1001 with age 12.
        LOC loc = new LOC(ws, 0, 0, 0, Color.BLACK, 1.0f);
        loc.addNode(1000.0, 10.0, LOC.CONFORMABLE, 0, 0);
        loc.addNode(1001.0, 12.0, LOC.CONFORMABLE, 0, 0);
        File file = new File(folder.getRoot(), "theta.las");

        // 'M' gives the metre unit seen in STRT.M and STOP.M, and the last argument is written as
        // the UWI value.
        new LASFile(file.getPath(), ws, loc, well, 'M', "UWI-8");

        List<String> lines = Files.readAllLines(file.toPath());
        assertTrue(lines.get(0).startsWith("~V"));
        assertTrue(lines.stream().anyMatch(l -> l.matches(" VERS\\.\\s+2\\.0\\s+:.*")));
        assertTrue(lines.stream().anyMatch(l -> l.matches(" STRT\\.M\\s+1000\\.0000\\s+:.*")));
        assertTrue(lines.stream().anyMatch(l -> l.matches(" STOP\\.M\\s+1001\\.0000\\s+:.*")));
        assertTrue(lines.stream().anyMatch(l -> l.matches(" UWI \\.\\s+UWI-8\\s+:.*")));
        assertTrue(lines.stream().anyMatch(l -> l.startsWith(" AGE .MA")));
        int data = lines.indexOf(lines.stream().filter(l -> l.startsWith("~A")).findFirst().get());
        // Three rows follow ~A, so the curve is sampled every 0.5 m at 1000.0, 1000.5 and 1001.0.
        // The middle age is 10 + 0.5 × (12 − 10) = 11.0.
        assertEquals(3, lines.size() - data - 1);
        String[] middle = lines.get(data + 2).trim().split("\\s+");
        assertEquals(1000.5, Double.parseDouble(middle[0]), 1e-9);
        assertEquals(11.0, Double.parseDouble(middle[1]), 1e-9);
    }
}
