/*
 * Feeds DEXFile two malformed files and checks that each one is refused with an SBException whose
 * message names the offending line.
 */
package model2;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import util.SBException;

/**
 * DEXFile: a malformed file is refused with the line (the organiser's export test reads a
 * written file back).
 */
public class DEXFileTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A line with no separator, and a sample depth that is not a number, are refused with their line */
    @Test
    public void malformedLineIsReported() throws Exception {
        // Each pair holds the file text and the line label the message must contain; lines are
        // counted from 1 over CRLF endings, so the bad lines are the third and fourth.
        String[][] files = {{"[WELL Eta]\r\nWell name = Eta\r\nno separator here\r\n", "line 3"},
            {"[WELL Eta]\r\nWell name = Eta\r\n[SAMPLE 1]\r\nTop Depth = ten-fifty\r\n", "line 4"}};
        for (String[] bad : files) {
            File file = folder.newFile();
            Files.write(file.toPath(), bad[0].getBytes("UTF-8"));
            try {
                // Each file gets a fresh SBdb, and if the constructor returns without throwing,
                // the call to fail ends the test.
                new DEXFile(new SBdb(), null, file.getPath(), new ArrayList<Integer>(), null, 0);
                fail("malformed line accepted: " + bad[0]);
            } catch (SBException e) {
                assertTrue(e.getMessage(), e.getMessage().contains(bad[1]));
            }
        }
    }
}
