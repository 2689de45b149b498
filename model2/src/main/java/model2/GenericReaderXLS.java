/*
 * Reads every sheet of an Excel workbook, and for each one chooses whether it holds occurrences,
 * intervals or samples by the column headings it has. read opens the workbook, finds the heading
 * row and column map of each sheet, and sends the sheet to readOccurrences, readIntervals or
 * readSamples. Those methods work row by row through getWell, getAddSample, addOccurrence and
 * addInterval, which find or create wells, samples, analyses, taxa and schemes in the workspace.
 * Along the way the reader records the wells it touched and the data types it read, and finish
 * applies both once every sheet is done. open must come first, because text and number use the
 * formula evaluator it creates.
 */
package model2;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.poi.UnsupportedFileFormatException;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

import util.InvalidFieldException;
import util.SB;
import util.SBException;

/**
 * Reads an Excel workbook (xls or xlsx) into a workspace. Each sheet holds a list: its first
 * non-empty row names the columns, every later row is one record. Columns are found by their
 * heading, ignoring case, spaces and punctuation, so they may come in any order:
 * <ul>
 * <li>Well (or Well name, Outcrop, Section), optional Well code: the well of the record; a well
 * that is not in the workspace is added to it;</li>
 * <li>Depth, or Top and Base: the sample depths, plain numbers in the units of the Units column
 * (m or ft; without that column metres, or the units the reader is given) or numbers followed by
 * their units;</li>
 * <li>Type (CU, CO, SC, OC or LOG, CU when empty) and Label: the sample type and label;</li>
 * <li>Taxon, Category, Count, Abundance, Analyst, Discipline: one occurrence of a taxon in the
 * sample; a taxon starting with "Barren", or none, makes a barren analysis;</li>
 * <li>Scheme, Discipline, Upper (or Unit, Interval), Lower, Level, Top boundary, Base boundary:
 * an interpreted interval from the Top to the Base depth, of the type named by the sheet
 * (Chronostrat, Biozone or Lithostrat); a unit name starting with '?' is questionable.</li>
 * </ul>
 * A sheet with a Taxon column is read as occurrences, one with a Scheme column as intervals and
 * one with a Well and depth columns as samples; other sheets are skipped. The readers of one kind
 * of list (SampleReaderXLS, SampleOccReaderXLS, IGDXLSReader) extend this class. A row that
 * cannot be read stops the reading with an SBException naming the sheet and row; the records
 * read before it stay in the workspace.
 */
public class GenericReaderXLS {

    /** Column keys, each followed by the headings that name the column. */
    static final String[][] COLUMNS = {
        {"WELL", "WELL", "WELLNAME", "OUTCROP", "SECTION"},
        {"CODE", "WELLCODE"},
        {"DEPTH", "DEPTH", "SAMPLEDEPTH"},
        {"TOP", "TOP", "TOPDEPTH"},
        {"BASE", "BASE", "BASEDEPTH"},
        {"UNITS", "UNITS", "DEPTHUNITS"},
        {"TYPE", "TYPE", "SAMPLETYPE"},
        {"LABEL", "LABEL", "SAMPLELABEL"},
        {"TAXON", "TAXON", "TAXONNAME", "SPECIES"},
        {"CATEGORY", "CATEGORY"},
        {"COUNT", "COUNT", "COUNTS"},
        {"ABUNDANCE", "ABUNDANCE", "SUBJECTIVEABUNDANCE"},
        {"ANALYST", "ANALYST"},
        {"DISCIPLINE", "DISCIPLINE"},
        {"SCHEME", "SCHEME", "SCHEMENAME"},
        {"UPPER", "UPPER", "UPPERUNIT", "UNIT", "INTERVAL"},
        {"LOWER", "LOWER", "LOWERUNIT"},
        {"LEVEL", "LEVEL", "HIERARCHY", "HIER"},
        {"TOPBND", "TOPBOUNDARY"},
        {"BASEBND", "BASEBOUNDARY"},
    };

    /**
     * The workspace that receives every well, sample, taxon, scheme and interval read.
     */
    final SBdb ws;
    /**
     * This is the caller's own list: finish adds to it the types read that it does not already
     * hold.
     */
    final List<Integer> dataTypes;
    /**
     * Read once here, this setting decides whether a single depth becomes a sample top or a sample
     * base.
     */
    final boolean useSampleTops;
    /** Path of the workbook, kept by the wells read from it */
    String filePath;
    /** Last change of the workbook, the date of the analyses read from it */
    Date fileDate;
    /** Depth units of rows without a Units column */
    char defaultUnits = 'M';
    /** Next workspace species ID for a new taxon */
    private int specID = 1;
    /** Wells that received records */
    private final List<WsWell> wells = new LinkedList<>();
    /** Data types read */
    private final List<Integer> readTypes = new LinkedList<>();
    /**
     * Turns cells into the text Excel would show, so both numbers and strings can be read as text.
     */
    private final DataFormatter formatter = new DataFormatter();
    /**
     * This stays null until open runs, and then it evaluates formula cells, so a formula's value
     * is read rather than its text.
     */
    private FormulaEvaluator evaluator;

    /**
     * Read every sheet of the workbook that holds samples, occurrences or intervals into the
     * workspace, adding the data types read to dataTypes.
     */
    public GenericReaderXLS(SBdb ws, String fileName, List<Integer> dataTypes) throws IOException, SBException, SQLException {
        this(ws, dataTypes);
        try {
            // Passing a null analyst and discipline 0 makes the Analyst and Discipline columns be
            // read from each row, and all three kinds of sheet are accepted.
            read(new File(fileName), null, (char) 0, true, true, true);
        } catch (InvalidFormatException ife) {
            // Callers of this constructor see a file that is not a workbook as an IOException.
            throw new IOException(ife.getMessage(), ife);
        }
    }

    /**
     * Set up a reader of the workspace; the subclasses read the workbook themselves.
     */
    GenericReaderXLS(SBdb ws, List<Integer> dataTypes) throws SQLException {
        this.ws = ws;
        this.dataTypes = dataTypes;
        useSampleTops = ws.useSampleTops();
        // New taxa get IDs starting one past the highest in the workspace; for example, taxa with
        // IDs 4 and 9 make the first new taxon 10.
        for (Taxon t : ws.getTaxa()) {
            specID = Math.max(specID, t.getSpecID() + 1);
        }
    }

    /**
     * Read the sheets of the kinds asked for. A sheet with a Taxon column holds occurrences, one
     * with a Scheme column intervals, one with Well and depth columns samples; a sheet of a kind
     * not asked for is read as the next kind it fits, or skipped. The wells read are updated and
     * the data types read added to dataTypes, also when a row stops the reading.
     * @param analyst the analyst of all occurrences, or null to read the Analyst column
     * @param discID the discipline of all occurrences, or 0 to read the Discipline column
     * @throws SBException if no sheet fits, or for the first row that cannot be read
     */
    void read(File file, String analyst, char discID, boolean samples, boolean occurrences, boolean intervals)
            throws IOException, InvalidFormatException, SBException, SQLException {
        Workbook wb = open(file);
        try {
            int nRead = 0;
            for (Sheet sheet : wb) {
                Row hdg = headingRow(sheet);
                // A sheet with no heading row gets an empty map, so it falls through to being
                // skipped.
                Map<String, Integer> cols = hdg != null ? headings(hdg, COLUMNS) : new HashMap<String, Integer>();
                // The order of these tests decides the kind of a sheet: one with both Taxon and
                // Scheme columns is read as occurrences, and a Well and depth sheet is read as
                // samples only if it has neither column.
                if (occurrences && cols.containsKey("TAXON")) {
                    readOccurrences(sheet, cols, analyst, discID);
                } else if (intervals && cols.containsKey("SCHEME")) {
                    readIntervals(sheet, cols);
                } else if (samples && cols.containsKey("WELL") && hasDepth(cols)) {
                    readSamples(sheet, cols);
                } else {
                    System.out.println("Sheet '" + sheet.getSheetName() + "' skipped: no columns to read");
                    // Skipping with continue keeps skipped sheets out of nRead.
                    continue;
                }
                nRead++;
            }
            if (nRead == 0) {
                // The message lists only the kinds that were asked for.
                List<String> kinds = new LinkedList<>();
                if (occurrences) {
                    kinds.add("occurrences (taxon column)");
                }
                if (intervals) {
                    kinds.add("intervals (scheme column)");
                }
                if (samples) {
                    kinds.add("samples (well and depth columns)");
                }
                throw new SBException("No sheet of " + String.join(" or ", kinds) + " found in: " + file.getPath());
            }
        } finally {
            // This runs even when a row throws, so the wells and types read before the bad row are
            // still updated and reported.
            wb.close();
            finish();
        }
    }

    /**
     * Open the workbook and remember its path and date.
     * @throws InvalidFormatException if the file is not an Excel workbook
     */
    Workbook open(File file) throws IOException, InvalidFormatException {
        filePath = file.getPath();
        // Each analysis read from this file is dated with the file's last change.
        fileDate = new Date(file.lastModified());
        Workbook wb = openWorkbook(file);
        evaluator = wb.getCreationHelper().createFormulaEvaluator();
        return wb;
    }

    /**
     * Open an xls or xlsx workbook for reading.
     * @throws InvalidFormatException for a zip file that is not an xlsx workbook, or a workbook
     * of a format that cannot be read (e.g. Excel 95)
     * @throws IOException for other files that are not workbooks
     */
    static Workbook openWorkbook(File file) throws IOException, InvalidFormatException {
        try {
            // No password is given, and the file is opened read-only.
            return WorkbookFactory.create(file, null, true);
        } catch (UnsupportedFileFormatException uff) {
            InvalidFormatException ife = new InvalidFormatException("Cannot read workbook " + file.getPath() + ": " + uff.getMessage());
            ife.initCause(uff);
            throw ife;
        } catch (IOException ioe) {
            // An InvalidFormatException that comes wrapped in an IOException is unwrapped, so
            // callers see the format error itself.
            if (ioe.getCause() instanceof InvalidFormatException) {
                throw (InvalidFormatException) ioe.getCause();
            }
            throw ioe;
        }
    }

    /**
     * Update the status of the wells read and add the data types read to dataTypes.
     */
    void finish() throws SQLException, SBException {
        for (WsWell well : wells) {
            // Each well is updated with every type read from the whole workbook, not only the
            // types of the sheets that touched it.
            well.updateStatus(readTypes);
        }
        for (Integer dType : readTypes) {
            if (!dataTypes.contains(dType)) {
                dataTypes.add(dType);
            }
        }
    }

    // ---------------------------------------------------------------- sheets

    /** @return true if the columns give a sample depth */
    static boolean hasDepth(Map<String, Integer> cols) {
        return cols.containsKey("DEPTH") || cols.containsKey("TOP") || cols.containsKey("BASE");
    }

    /**
     * Check that a sheet has the columns named.
     * @throws SBException naming the first column missing
     */
    static void require(Sheet sheet, Map<String, Integer> cols, String... keys) throws SBException {
        for (String key : keys) {
            if (!cols.containsKey(key)) {
                throw new SBException("Sheet '" + sheet.getSheetName() + "' has no " + key.toLowerCase() + " column");
            }
        }
        if (!hasDepth(cols)) {
            throw new SBException("Sheet '" + sheet.getSheetName() + "' has no depth, top or base column");
        }
    }

    /**
     * Read a sheet of samples: well, depths, units, type and label.
     */
    void readSamples(Sheet sheet, Map<String, Integer> cols) throws SBException, SQLException {
        require(sheet, cols, "WELL");
        // The type is recorded before any row is read, so it is reported even for a sheet with no
        // data rows.
        addDataType(SBdb.DTSAMPLES);
        for (Row row : dataRows(sheet)) {
            try {
                WsWell well = getWell(row, cols);
                getAddSample(row, cols, well);
            } catch (SBException | NumberFormatException | IllegalStateException e) {
                // Wrapping the error adds the sheet name and row to its message, and the first bad
                // row ends the whole read.
                throw rowError(sheet, row, e);
            }
        }
    }

    /**
     * Read a sheet of occurrences: one taxon of one sample per row.
     * @param analyst the analyst of every row, or null to read the Analyst column
     * @param discID the discipline of every row, or 0 to read the Discipline column
     */
    void readOccurrences(Sheet sheet, Map<String, Integer> cols, String analyst, char discID)
            throws SBException, SQLException {
        if (analyst == null) {
            // With no fixed analyst, both columns are required; a fixed analyst with discipline 0
            // still reads Discipline per row, and an empty cell then gives "no discipline".
            require(sheet, cols, "WELL", "ANALYST", "DISCIPLINE");
        } else {
            require(sheet, cols, "WELL");
        }
        addDataType(SBdb.DTSAMPLES);
        for (Row row : dataRows(sheet)) {
            try {
                WsWell well = getWell(row, cols);
                Sample sample = getAddSample(row, cols, well);
                String rowAnalyst = analyst != null ? analyst : text(row, cols.get("ANALYST"));
                if (rowAnalyst == null) {
                    throw new SBException("no analyst");
                }
                char rowDisc = discID != 0 ? discID : parseDisc(text(row, cols.get("DISCIPLINE")));
                Integer countCol = cols.get("COUNT");
                Double count = number(row, countCol);
                // Count must be a whole number of zero or more: 3 or 3.0 is accepted, 2.5 or -1 is
                // rejected, and an empty cell counts as 0.
                if (count != null && (count < 0 || count != Math.rint(count))) {
                    throw new SBException("count is not a whole number of zero or more: " + text(row, countCol));
                }
                addOccurrence(well, sample, rowAnalyst, rowDisc, text(row, cols.get("TAXON")),
                        text(row, cols.get("CATEGORY")), count != null ? count.intValue() : 0,
                        text(row, cols.get("ABUNDANCE")));
            } catch (SBException | IllegalStateException | IllegalArgumentException e) {
                throw rowError(sheet, row, e);
            }
        }
    }

    /**
     * Read a sheet of interpreted intervals into the default version of the workspace. The interval
     * type comes from the sheet name.
     */
    void readIntervals(Sheet sheet, Map<String, Integer> cols) throws SBException, SQLException {
        // The sheet name chooses the type: "Chronostrat" gives 3 and "Biozones" gives 4, while
        // "Lithostrat zones" also gives 4, because ZONE is tested before LITHO.
        int igdType = parseIGDType(sheet.getSheetName());
        if (igdType == 0) {
            throw new SBException("Sheet '" + sheet.getSheetName()
                    + "': the sheet name must give the interval type (Chronostrat, Biozone or Lithostrat)");
        }
        require(sheet, cols, "WELL", "SCHEME", "UPPER");
        addDataType(SBdb.DTSAMPLES); // interval ends without a sample get a LOG sample
        // Type 3 is chronostrat, type 4 is biozone, and anything else, which here can only be 2,
        // is lithostrat.
        addDataType(igdType == 3 ? SBdb.DTCHRONO : igdType == 4 ? SBdb.DTBIOZONE : SBdb.DTLITHOSTRAT);
        for (Row row : dataRows(sheet)) {
            try {
                addInterval(row, cols, igdType, getWell(row, cols));
            } catch (SBException | InvalidFieldException | NumberFormatException | IllegalStateException e) {
                throw rowError(sheet, row, e);
            }
        }
    }

    /** @return the rows after the heading row that hold a value */
    List<Row> dataRows(Sheet sheet) {
        // The heading row is found again here, and blank rows are dropped while each row keeps its
        // sheet number for error messages.
        List<Row> rows = new LinkedList<>();
        Row hdg = headingRow(sheet);
        if (hdg == null) {
            return rows;
        }
        for (Row row : sheet) {
            if (row.getRowNum() > hdg.getRowNum() && !isBlank(row)) {
                rows.add(row);
            }
        }
        return rows;
    }

    static SBException rowError(Sheet sheet, Row row, Exception e) {
        // POI counts rows from zero, so 1 is added to match the row numbers Excel shows: getRowNum
        // 4 is reported as row 5.
        SBException sbe = new SBException("Sheet '" + sheet.getSheetName() + "', row " + (row.getRowNum() + 1)
                + ": " + e.getMessage());
        sbe.initCause(e);
        return sbe;
    }

    // ---------------------------------------------------------------- records

    /**
     * The well named in the row: a workspace well of that name or code, or a new well added to
     * the workspace, with the units of the row.
     */
    WsWell getWell(Row row, Map<String, Integer> cols) throws SBException, SQLException {
        String name = text(row, cols.get("WELL"));
        if (name == null) {
            throw new SBException("no well");
        }
        String code = text(row, cols.get("CODE"));
        if (code == null) {
            // When there is no Well code cell, the code is made from the name, and a workspace
            // well matches if either the name or the code agrees.
            code = Well.makeCode(name);
        }
        WsWell well = null;
        // Only WsWell instances in project 0 are searched, and the first one that matches,
        // ignoring case, is used.
        for (Iterator<Well> it = ws.getProject(0).getWellIterator(); it.hasNext();) {
            Well w = it.next();
            if (w instanceof WsWell && (name.equalsIgnoreCase(w.getWellName()) || code.equalsIgnoreCase(w.getWellCode()))) {
                well = (WsWell) w;
                break;
            }
        }
        if (well == null) {
            well = new WsWell(ws, filePath);
            well.getHeader().setWellName(name);
            well.getHeader().setWellCode(code);
            // A new well takes the depth units of the row it first appears in.
            well.getHeader().setWellUnits(units(row, cols));
            ws.getProject(0).addWell(well);
        }
        // wells holds each well once; finish updates the wells in it.
        if (!wells.contains(well)) {
            wells.add(well);
        }
        return well;
    }

    /**
     * The sample of the row's depths and type, added to the well when it has none. A single depth
     * is the top or the base of the sample as the workspace uses sample tops or bases.
     */
    Sample getAddSample(Row row, Map<String, Integer> cols, WsWell well) throws SBException, SQLException {
        char units = units(row, cols);
        // All three depths are in metres. When Top or Base is given, the Depth column is ignored.
        Double top = depth(row, cols.get("TOP"), units);
        Double base = depth(row, cols.get("BASE"), units);
        Double depth = depth(row, cols.get("DEPTH"), units);
        if (top == null && base == null) {
            if (depth == null) {
                throw new SBException("no depth");
            }
            // For example, Depth 1500 becomes the top when the workspace uses sample tops, and the
            // base otherwise, with the other end left null.
            if (useSampleTops) {
                top = depth;
            } else {
                base = depth;
            }
        }
        String type = text(row, cols.get("TYPE"));
        if (type == null) {
            type = "CU";
        }
        String label = text(row, cols.get("LABEL"));
        well.getSamples(); // makes the sample list that getSample searches
        // The type is matched against the known sample types ignoring case, and the known spelling
        // is used in the search; a row whose type is not known always adds a new sample, spelled
        // as in the row.
        for (String t : Sample.getSampleTypes()) {
            if (t.equalsIgnoreCase(type)) {
                Sample sample = well.getSample(top, base, t);
                if (sample != null) {
                    // A label in the row fills in an existing sample's label only when that label
                    // is empty, and never overwrites one.
                    if (label != null && sample.getLabel().isEmpty()) {
                        sample.setLabel(label);
                    }
                    return sample;
                }
            }
        }
        return well.addSample(top, base, type, label);
    }

    /**
     * Add an occurrence, or a barren analysis, to the analysis of the sample by the analyst in the
     * discipline; the analysis and its analyst header are made when missing.
     */
    void addOccurrence(WsWell well, Sample sample, String analyst, char discID, String taxonName,
            String category, int count, String abundance) throws SBException, SQLException {
        // The analyst header for this analyst and discipline is fetched, and made if it does not
        // exist.
        AnalystHeader hdr = well.getAnalystHeader(analyst, discID, 1, true);
        // A taxon named "Barren...", in any case, or an empty taxon cell, marks the analysis as
        // barren.
        boolean barren = taxonName == null || taxonName.toUpperCase().startsWith("BARREN");
        Smpdtl smpdtl = sample.getAnySmpdtl(discID, analyst);
        // A sample gets one analysis per analyst and discipline. The analysis type is set from the
        // row that creates it, and later rows only add occurrences.
        if (smpdtl == null) {
            int analystID = hdr.getAnalystUsrid();
            // The header's analyst is recorded as both creator and updater, and the file date as
            // both dates.
            Audit audit = new Audit(analystID, fileDate, analystID, fileDate);
            smpdtl = new Smpdtl(ws, sample, hdr, "", null, null, 0, 0, 0, 0.0f, 0.0f, 0.0f, 0.0f, audit,
                    barren ? Smpdtl.AnalysisType.BARREN : Smpdtl.AnalysisType.ANALYSED);
            sample.insert(smpdtl);
        }
        if (!barren) {
            Taxon taxon = ws.getTaxon(taxonName, specID, true);
            // When the taxon returned carries the proposed ID, that ID has been taken, so the
            // counter moves on for the next new taxon.
            if (taxon.getSpecID() == specID) {
                specID++;
            }
            if (category != null) {
                ws.setTaxonCat(taxon.getSpecID(), category);
            }
            TaxonOcc.Builder builder = new TaxonOcc.Builder(ws, taxon, false, false, 0);
            builder.count(count).subjAbund(abundance);
            smpdtl.insertOccurrence(builder, well.getWellID(), false);
        }
        // Disciplines N, P and A map to their own data types, and every other discipline counts as
        // micro; barren rows are recorded too.
        addDataType(discID == 'N' ? SBdb.DTNANNO : discID == 'P' ? SBdb.DTPALY : discID == 'A' ? SBdb.DTMACRO : SBdb.DTMICRO);
    }

    /**
     * Add the interval of the row to the default version of the well. Its scheme is found or added
     * in the workspace by name; the unit names are kept as informal names and, when the scheme has
     * a unit of that name, linked to it.
     */
    void addInterval(Row row, Map<String, Integer> cols, int igdType, WsWell well)
            throws SBException, SQLException, InvalidFieldException {
        String schemeName = text(row, cols.get("SCHEME"));
        if (schemeName == null) {
            throw new SBException("no scheme");
        }
        String disc = text(row, cols.get("DISCIPLINE"));
        // Only biozone intervals (type 4) carry a discipline: the Discipline column, or M when it
        // is empty. Other types use a blank.
        char discID = igdType != 4 ? ' ' : disc != null ? parseDisc(disc) : 'M';
        IGDScheme scheme = ws.getIGDScheme(ws.getAddIGDScheme(schemeName, igdType, discID));

        String upper = text(row, cols.get("UPPER"));
        if (upper == null) {
            throw new SBException("no unit name");
        }
        // A leading '?' is removed and kept as a flag: "? Aptian" becomes "Aptian", marked
        // questionable.
        boolean qUpper = upper.startsWith("?");
        upper = upper.substring(qUpper ? 1 : 0).trim();
        String lower = text(row, cols.get("LOWER"));
        boolean qLower = lower != null && lower.startsWith("?");
        if (lower != null) {
            lower = lower.substring(qLower ? 1 : 0).trim();
        }
        IGDUnit uppUnit = scheme.findUnit(upper);
        IGDUnit lowUnit = lower != null ? scheme.findUnit(lower) : null;

        String level = text(row, cols.get("LEVEL"));
        // The level comes from the Level column, or else from the upper unit's level when the
        // scheme has that unit, or else from the default level for the type.
        int hier = level != null ? parseLevel(igdType, level)
                : uppUnit != null ? uppUnit.getHier() : IGDIntervalZone.getDefaultHier(igdType);

        char units = units(row, cols);
        Double top = depth(row, cols.get("TOP"), units);
        if (top == null) {
            // The top comes from Top, or else from Depth. A sheet that has only a Base column
            // therefore fails every row with "no top depth".
            top = depth(row, cols.get("DEPTH"), units);
        }
        if (top == null) {
            throw new SBException("no top depth");
        }
        Double base = depth(row, cols.get("BASE"), units);
        Sample topSample = getAddIntervalSample(well, top);
        // Without a base depth, the interval starts and ends at the same sample.
        Sample baseSample = base != null ? getAddIntervalSample(well, base) : topSample;

        IGDIntervalZone.Builder builder = new IGDIntervalZone.Builder(ws, igdType, topSample, baseSample,
                hier, scheme.getSchID());
        builder.uppInf(upper).qUzone(qUpper);
        if (uppUnit != null) {
            builder.uppZone(uppUnit.getUnitID());
        }
        if (lower != null) {
            builder.lowInf(lower).qLzone(qLower);
            if (lowUnit != null) {
                builder.lowZone(lowUnit.getUnitID());
            }
        }
        builder.topBnd(IGDIntervalZone.getBoundaryTypeFromString(text(row, cols.get("TOPBND"))));
        builder.baseBnd(IGDIntervalZone.getBoundaryTypeFromString(text(row, cols.get("BASEBND"))));
        // Interpretation 0 is the default version, made in the well if it is missing.
        well.getAddInterp(0, ws.getInterpHdrs()).addZone(builder, well);
    }

    /**
     * The sample of an interval end: a sample of any type at the depth, or a new LOG sample.
     * @param depth in metres
     */
    Sample getAddIntervalSample(WsWell well, double depth) throws SBException, SQLException {
        well.getSamples(); // makes the sample list that getSample searches
        // Any type of sample at that depth will serve as an interval end.
        Sample sample = well.getSample(depth, null, true);
        if (sample == null) {
            // The new LOG sample is placed at its top or base depending on useSampleTops, in the
            // same way as getAddSample places a single depth.
            sample = well.addSample(useSampleTops ? depth : null, useSampleTops ? null : depth, "LOG", null);
        }
        return sample;
    }

    void addDataType(int dType) {
        // readTypes keeps each type once, in the order it was first read.
        if (!readTypes.contains(dType)) {
            readTypes.add(dType);
        }
    }

    // ---------------------------------------------------------------- values

    /**
     * @return the interval type named by a text: 3 chronostrat, 4 biozone, 2 lithostrat, 0 if
     * none
     */
    static int parseIGDType(String name) {
        String s = name.toUpperCase();
        if (s.contains("CHRONO")) {
            return 3;
        }
        if (s.contains("BIO") || s.contains("ZONE")) {
            return 4;
        }
        if (s.contains("LITHO")) {
            return 2;
        }
        return 0;
    }

    /**
     * @return the discipline named by a letter (M, N, P, A), a noun, an adjective or an
     * abbreviation
     * @throws SBException for any other text
     */
    static char parseDisc(String disc) throws SBException {
        if (disc == null) {
            throw new SBException("no discipline");
        }
        String s = disc.trim();
        char discID = 0;
        if (s.length() == 1) {
            // A single letter counts only when Discipline knows it as an upper-case letter;
            // otherwise the text goes on to be tried as a noun, then an adjective, then an
            // abbreviation.
            discID = Discipline.getDisc(Character.toUpperCase(s.charAt(0))) != null ? Character.toUpperCase(s.charAt(0)) : 0;
        }
        if (discID == 0) {
            discID = SBdb.getDiscIDFromNoun(s);
        }
        if (discID == 0) {
            discID = SBdb.getDiscIDFromAdj(s);
        }
        for (Discipline d : Discipline.values()) {
            // Abbreviations are compared ignoring dots and case, and the first discipline that
            // matches wins.
            if (discID == 0 && s.replace(".", "").equalsIgnoreCase(SBdb.getDiscAbr(d.getChar()).replace(".", ""))) {
                discID = d.getChar();
            }
        }
        if (discID == 0) {
            throw new SBException("unknown discipline: " + disc);
        }
        return discID;
    }

    /**
     * @return the hierarchy level given by a number or by the name of a level of the type, e.g.
     * "Stage"
     */
    static int parseLevel(int igdType, String level) throws SBException {
        // Level names are tried first, and then a number in the range 1 to the number of levels;
        // for example "2.7" is cut to level 2.
        for (int h = 1; h <= IGDIntervalZone.getNHier(igdType, true); h++) {
            if (IGDIntervalZone.getHierName(igdType, h).equalsIgnoreCase(level.trim())) {
                return h;
            }
        }
        try {
            int h = (int) Double.parseDouble(level.trim());
            if (h >= 1 && h <= IGDIntervalZone.getNHier(igdType, true)) {
                return h;
            }
        } catch (NumberFormatException nfe) {
            // not a number: reported below
        }
        throw new SBException("unknown level: " + level);
    }

    /** @return the depth units of the row, or the default units when it gives none */
    char units(Row row, Map<String, Integer> cols) throws SBException {
        String u = text(row, cols.get("UNITS"));
        if (u == null) {
            return defaultUnits;
        }
        u = u.trim().toUpperCase();
        // The text is upper-cased first, so "m", "Metres" and "meters" all give M, and "ft",
        // "feet" and "foot" give F.
        if (u.equals("M") || u.startsWith("METRE") || u.startsWith("METER")) {
            return 'M';
        }
        if (u.equals("F") || u.equals("FT") || u.equals("FEET") || u.equals("FOOT")) {
            return 'F';
        }
        throw new SBException("unknown depth units: " + u);
    }

    /**
     * @return the depth in metres in a cell: a number in the given units, or a text with its own
     * units (e.g. "1500 ft"); null for an empty cell
     */
    Double depth(Row row, Integer col, char units) throws SBException {
        String s = text(row, col);
        if (s == null) {
            return null;
        }
        // Text that carries its own units, such as "1500 ft", is parsed with those units and
        // ignores the Units column.
        if (SB.hasDepthUnitsInString(s)) {
            return SB.parseDepthString(s);
        }
        Double d = number(row, col);
        // Only plain numbers are checked for a negative value before they are converted to metres.
        if (d < 0) {
            throw new SBException("negative depth: " + s);
        }
        return SB.convToM(d, units);
    }

    /**
     * @return the number in a cell, or null for an empty cell
     * @throws SBException if the cell holds text that is not a number
     */
    Double number(Row row, Integer col) throws SBException {
        Cell cell = col != null ? row.getCell(col) : null;
        if (cell == null) {
            return null;
        }
        // A formula cell is judged by the type of its evaluated result.
        CellType type = cell.getCellType() == CellType.FORMULA ? evaluator.evaluateFormulaCell(cell) : cell.getCellType();
        if (type == CellType.NUMERIC) {
            return cell.getNumericCellValue();
        }
        // Any other cell falls back to its shown text: text "12" is read as 12.0.
        String s = text(row, col);
        if (s == null) {
            return null;
        }
        try {
            return Double.parseDouble(s);
        } catch (NumberFormatException nfe) {
            throw new SBException("not a number: " + s);
        }
    }

    /** @return the trimmed text shown in a cell, or null for an empty cell */
    String text(Row row, Integer col) {
        return cellText(row, col, formatter, evaluator);
    }

    static String cellText(Row row, Integer col, DataFormatter formatter, FormulaEvaluator evaluator) {
        Cell cell = col != null ? row.getCell(col) : null;
        if (cell == null) {
            return null;
        }
        // The shown text is trimmed, so a cell that holds only spaces counts as empty and gives
        // null.
        String s = formatter.formatCellValue(cell, evaluator).trim();
        return s.isEmpty() ? null : s;
    }

    static boolean isBlank(Row row) {
        // This formatter has no evaluator, so a formula cell shows its formula text and makes the
        // row non-blank.
        DataFormatter f = new DataFormatter();
        for (Cell cell : row) {
            if (!f.formatCellValue(cell).trim().isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /** @return the first row of the sheet that holds a value, or null for an empty sheet */
    static Row headingRow(Sheet sheet) {
        for (Row row : sheet) {
            if (!isBlank(row)) {
                return row;
            }
        }
        return null;
    }

    /**
     * Find the columns of a heading row.
     * @param names column keys, each followed by the headings that name it
     * @return the column index of each key found
     */
    static Map<String, Integer> headings(Row row, String[][] names) {
        Map<String, Integer> cols = new HashMap<>();
        DataFormatter f = new DataFormatter();
        for (Cell cell : row) {
            // A heading is upper-cased and stripped of everything but letters and digits, so "Well
            // Name" becomes WELLNAME and matches WELL, while "Top (m)" becomes TOPM and matches
            // nothing.
            String hdg = f.formatCellValue(cell).toUpperCase().replaceAll("[^A-Z0-9]", "");
            for (String[] key : names) {
                // The search starts at index 1, so a key is found only through the headings listed
                // after it; CODE, for instance, is matched by "Well code" but not by a heading of
                // just "Code".
                for (int i = 1; i < key.length; i++) {
                    // When two columns name the same key, the leftmost one is used.
                    if (key[i].equals(hdg) && !cols.containsKey(key[0])) {
                        cols.put(key[0], cell.getColumnIndex());
                    }
                }
            }
        }
        return cols;
    }
}
