/*
 * Sets up a workbook reader for occurrence lists. The base class is built with the workspace and
 * the data-type list, the fallback depth units are set, and the file is read at once under the
 * analyst's abbreviation and the discipline.
 */
package model2;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;

import util.SBException;

/**
 * Reads a sample occurrence list from an Excel workbook into a workspace: every sheet with Well,
 * depth and Taxon columns gives one occurrence per row (sample, taxon, optional Category, Count
 * and Abundance; see {@link GenericReaderXLS}), all by one analyst in one discipline. A row whose
 * taxon is empty or starts with "Barren" marks the sample's analysis barren.
 */
public class SampleOccReaderXLS extends GenericReaderXLS {

    /**
     * @param analyst the analyst of the analyses
     * @param discID the discipline of the analyses (M, N, P or A)
     * @param units depth units of rows without a Units column
     */
    public SampleOccReaderXLS(SBdb ws, File file, List<Integer> dataTypes, Userdef analyst, char discID, char units)
            throws IOException, InvalidFormatException, SBException, SQLException {
        super(ws, dataTypes);
        // This must be set before read, because all reading happens inside this constructor.
        defaultUnits = units;
        read(file, analyst.getAbr(), discID, false, true, false);
    }
}
