/*
 * Reads a sample workbook while it is being constructed. Unlike the occurrence reader, it passes
 * no analyst and a zero discipline, and it sets the first of the three read flags instead of the
 * second.
 */
package model2;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;

import util.SBException;

/**
 * Reads a sample list from an Excel workbook into a workspace: every sheet with a Well column and
 * a Depth, or Top and Base, column gives one sample per row, with the optional Units, Type and
 * Label columns described in {@link GenericReaderXLS}. Wells not in the workspace are added.
 */
public class SampleReaderXLS extends GenericReaderXLS {

    public SampleReaderXLS(SBdb ws, File file, List<Integer> dataTypes)
            throws IOException, InvalidFormatException, SBException, SQLException {
        super(ws, dataTypes);
        read(file, null, (char) 0, true, false, false);
    }
}
