/*
 * Creating an IGDXLSReader does all of its work: the superclass is set up with the workspace and
 * data types, and the workbook is then read at once, so nothing else needs to be called.
 */
package model2;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;

import util.SBException;

/**
 * Reads interpreted intervals from an Excel workbook into the default version of a workspace.
 * Each sheet named for an interval type (Chronostrat, Biozone or Lithostrat) with a Scheme column
 * gives one interval per row: well, scheme, top and base depth, upper and lower unit, level and
 * boundary types (see {@link GenericReaderXLS}). Schemes not in the workspace are added to it by
 * name, and wells likewise; interval ends without a sample get a LOG sample.
 */
public class IGDXLSReader extends GenericReaderXLS {

    public IGDXLSReader(SBdb ws, File file, List<Integer> dataTypes)
            throws IOException, InvalidFormatException, SBException, SQLException {
        super(ws, dataTypes);
        // This runs only after super has finished, so any failure in the workbook is thrown by the
        // constructor itself; the other arguments are passed to read exactly as written.
        read(file, null, (char) 0, false, false, true);
    }
}
