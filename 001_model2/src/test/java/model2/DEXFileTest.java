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

    @Test
    public void malformedLineIsReported() throws Exception {
        File file = folder.newFile("bad.dex");
        Files.write(file.toPath(), "[WELL Eta]\r\nWell name = Eta\r\nno separator here\r\n".getBytes("UTF-8"));
        try {
            new DEXFile(new SBdb(), null, file.getPath(), new ArrayList<Integer>(), null, 0);
            fail("malformed line accepted");
        } catch (SBException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("line 3"));
        }
    }

    @Test
    public void depthThatIsNotANumberIsReported() throws Exception {
        File file = folder.newFile("depth.dex");
        Files.write(file.toPath(), "[WELL Eta]\r\nWell name = Eta\r\n[SAMPLE 1]\r\nTop Depth = ten-fifty\r\n".getBytes("UTF-8"));
        try {
            new DEXFile(new SBdb(), null, file.getPath(), new ArrayList<Integer>(), null, 0);
            fail("depth accepted");
        } catch (SBException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("line 4"));
        }
    }
}
