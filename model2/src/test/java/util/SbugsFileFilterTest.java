/*
 * Checks SbugsFileFilter: extensions match without regard to case and with or without a leading
 * dot, only the last extension counts, a name with no extension is refused, folders always pass,
 * and a filter with no extensions accepts every file.
 */
package util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import org.junit.Test;

public class SbugsFileFilterTest {

    @Test
    public void acceptsItsExtensionsAndFolders() {
        SbugsFileFilter filter = new SbugsFileFilter();
        filter.addExtension("csv");
        filter.addExtension(".TXT");
        assertTrue(filter.accept(new File("data.CSV")));
        assertTrue(filter.accept(new File("list.txt")));
        assertFalse(filter.accept(new File("data.csv.bak")));
        assertFalse(filter.accept(new File("csv")));
        // The temporary folder is a directory, so it passes although it has neither extension.
        assertTrue(filter.accept(new File(System.getProperty("java.io.tmpdir"))));
        assertTrue(new SbugsFileFilter().accept(new File("any.xyz")));
    }
}
