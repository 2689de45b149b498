/*
 * Imports a grid with one sample per row and one taxon per column, and holds the static helpers
 * that the other text readers of the package share. The constructor reads each row from startRow
 * on. It finds or makes the row's well (cached by name in wells, the new ones listed in newWells)
 * and its sample, then reads every taxon cell with parseCell. A taxon is made the first time its
 * column has a value. Each row ends with at most one analysis carrying all its occurrences. The
 * shared specID makes new taxa take increasing free IDs, and finish runs last to attach the new
 * wells to project 0.
 */
package model2;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import util.SB;
import util.SBException;

/**
 * Reads a table of samples and taxa (a CSV file read by SB.getGridReader, one String[] per
 * record) into a workspace: one row per analysed sample, its well, depths, type, label and a
 * comment in columns, and one column per taxon, named in the title row (with the categories in
 * the category row). This is the layout DialogCSVExport writes with the taxa as columns.
 * <p>
 * A cell holds a count, or a semi-quantitative abundance class, followed by the qualifiers "Rw"
 * (reworked), "Cv" (caved) and "?" (questionable), or "+" for a taxon present without a count.
 * When a cell has a count, any other tag in it is ignored and listed in {@link #rejects}.
 * The static helpers are shared with the other text readers of the package.
 */
public class CSVReader
{
    /** Tags ignored in favour of a count in the same cell */
    public HashSet<String> rejects = new HashSet<>();

    /**
     * Workspace all rows are written into.
     */
    private final SBdb ws;
    /**
     * Wells already made by this reader, keyed by the exact name read, so rows of one well share
     * one WsWell.
     */
    private final Map<String, WsWell> wells = new HashMap<>();
    /**
     * The wells made here, in order of first use, handed to finish.
     */
    private final List<WsWell> newWells = new LinkedList<>();
    /**
     * Where the next search for a free species ID starts.
     */
    private int specID = 1;

    /**
     * Reads the grid. Rows and columns count from 0; a column index below 0 means the file has no
     * such column.
     *
     * @param discID discipline of the analyses
     * @param units depth units of the file, 'M' or 'F'
     * @param analyst abbreviation of the analyst of the analyses and comments
     * @param titleRow row of the taxon names (the column titles)
     * @param catRow row of the taxon categories, below 0 for none
     * @param startRow first row of samples
     * @param wellCol column of the well name; without one all rows belong to one well, named on a
     * "Sample data for well:" line above the title row (as DialogCSVExport writes it)
     * @param topCol column of the top depths
     * @param baseCol column of the base depths
     * @param typeCol column of the sample types
     * @param commentCol column of comments on the samples
     * @param labelCol column of the sample labels
     * @param taxaStartCol first column of taxa
     * @param taxaEndCol last column of taxa, below 0 for the end of each row
     * @param isBiocom the comments are biostratigraphic comments (of the default version),
     * otherwise the notes of the analyses
     * @param isWell the samples come from a well, otherwise from an outcrop section
     * @param setEmptyAsBarren a row without occurrences gives a barren analysis, otherwise none
     * @param sampleType sample type of rows without one
     * @throws SBException for a row of a well that gives no depth
     */
    public CSVReader(SBdb ws, List<String[]> grid, List<Integer> dataTypes, char discID, char units, String analyst,
            int titleRow, int catRow, int startRow, int wellCol, int topCol, int baseCol, int typeCol,
            int commentCol, int labelCol, int taxaStartCol, int taxaEndCol, boolean isBiocom, boolean isWell,
            boolean setEmptyAsBarren, String sampleType) throws SBException, SQLException
    {
        this.ws = ws;
        String[] titles = row(grid, titleRow);
        // Without a category row the array is empty, so cell(cats, c) gives "" and no category is
        // set.
        String[] cats = catRow >= 0 ? row(grid, catRow) : new String[0];
        String wellName = "CSV import";
        // Looks only at rows above the title row; when several name a well, the last one wins.
        for (int r = 0; r < titleRow && r < grid.size(); r++) {
            String name = wellNameOf(row(grid, r));
            if (name != null) wellName = name;
        }
        // Taxa indexed by column and made lazily, so a column with no values in any row never
        // creates a taxon.
        Taxon[] taxa = new Taxon[titles.length];

        for (int r = startRow; r < grid.size(); r++) {
            String[] cells = row(grid, r);
            if (isBlank(cells)) continue;
            String name = wellCol >= 0 ? cell(cells, wellCol) : wellName;
            // An empty well cell falls back to the name found above the title row, or "CSV
            // import".
            if (name.isEmpty()) name = wellName;
            Double top = number(cell(cells, topCol));
            Double base = number(cell(cells, baseCol));
            // A row is kept when it has either depth; getSample treats a lone depth as a top or a
            // base.
            if (top == null && base == null) {
                // a row of totals or notes between the samples
                System.out.println("CSV reader: row " + (r + 1) + " has no depth and is skipped");
                continue;
            }
            // The well gets an empty file name here; isWell chooses type 'W' or 'O'.
            WsWell well = getWell(ws, wells, newWells, name, "", units, isWell ? 'W' : 'O');
            String type = cell(cells, typeCol);
            if (type.isEmpty()) type = sampleType;
            // Whether a single depth is a top follows the workspace setting, not a parameter.
            Sample sample = getSample(ws, well, top, base, units, type, ws.useSampleTops());
            String label = cell(cells, labelCol);
            if (!label.isEmpty()) sample.setLabel(label);
            String comment = cell(cells, commentCol);
            // A comment is either a biostratigraphic comment here or the notes of the analysis
            // below, never both.
            if (isBiocom && !comment.isEmpty()) {
                WellInterp interp = well.getAddInterp(0, ws.getInterpHdrs());
                interp.insertBiocom(new Biocom.Builder(ws, Discipline.getDisc(discID), ws.getAddUserID(analyst), sample, comment).build());
                addDataType(dataTypes, SBdb.did2comType(discID));
            }

            // Clamps the last taxon column to the row length, e.g. taxaEndCol 20 on a 12-cell row
            // reads up to column 11.
            int last = taxaEndCol >= 0 ? Math.min(taxaEndCol, cells.length - 1) : cells.length - 1;
            List<Cell> occs = new ArrayList<>();
            List<Taxon> occTaxa = new ArrayList<>();
            for (int c = taxaStartCol; c <= last; c++) {
                Cell occ = parseCell(cell(cells, c), rejects, false);
                if (occ == null) continue;
                // Only a non-empty value in an untitled column is an error; empty cells beyond the
                // titles are ignored.
                if (c >= titles.length || titles[c].trim().isEmpty()) {
                    throw new SBException("Value '" + cell(cells, c) + "' in row " + (r + 1) + " is in a column without a taxon");
                }
                if (taxa[c] == null) taxa[c] = getTaxon(titles[c].trim(), cell(cats, c));
                occs.add(occ);
                occTaxa.add(taxa[c]);
            }
            // Occurrences are gathered before the analysis is made so an empty row can become a
            // barren analysis, or no analysis at all.
            if (occs.isEmpty() && !setEmptyAsBarren) continue;
            Smpdtl smpdtl = getAnalysis(ws, well, sample, discID, analyst, 1, isBiocom ? null : comment,
                    occs.isEmpty() ? Smpdtl.AnalysisType.BARREN : Smpdtl.AnalysisType.ANALYSED);
            for (int i = 0; i < occs.size(); i++) addOccurrence(ws, well, smpdtl, occTaxa.get(i), occs.get(i));
            addDataType(dataTypes, SBdb.did2dtype(discID));
        }
        finish(ws, newWells, dataTypes);
    }

    /** A taxon named in a column title, made in the workspace on first use */
    private Taxon getTaxon(String name, String category) throws SQLException
    {
        // A taxon that already exists by name may come back with its own ID, which leaves specID
        // free.
        specID = freeSpecID(ws, specID);
        Taxon taxon = ws.getTaxon(name, specID, true);
        // an ID taken by the new taxon is not offered again
        if (taxon.getSpecID() == specID) specID++;
        if (!category.isEmpty()) ws.setTaxonCat(taxon.getSpecID(), category);
        return taxon;
    }

    // ------------------------------------------------------------- shared by the text readers

    /** What an occurrence cell holds */
    static class Cell
    {
        /**
         * Sum of all numbers in the cell, 0 for a cell that only marks presence.
         */
        int count;
        /**
         * Abundance class, empty when the cell has a count or semi-quantitative classes are
         * ignored.
         */
        String abund = "";
        boolean reworked, caved, questionable;
    }

    /**
     * Reads an occurrence cell: a count or an abundance class, the qualifiers Rw, Cv and ?, or "+"
     * for present. Where there is a count, other tags are added to rejects and ignored.
     *
     * @param ignoreSemiQuant abundance classes are dropped (the taxon is kept as present)
     * @return null for an empty cell or a zero count
     */
    static Cell parseCell(String text, Set<String> rejects, boolean ignoreSemiQuant)
    {
        if (text == null || text.trim().isEmpty()) return null;
        Cell cell = new Cell();
        boolean hasCount = false, present = false;
        List<String> tags = new LinkedList<>();
        // Splits on whitespace, then strips trailing "+" and "?" repeatedly, e.g. "12?+" sets
        // present and questionable and leaves "12". A lone "?" keeps its length of 1 and is caught
        // as a qualifier below.
        for (String token : text.trim().split("\\s+")) {
            while (token.endsWith("+") || (token.endsWith("?") && token.length() > 1)) {
                if (token.endsWith("+")) present = true;
                else cell.questionable = true;
                token = token.substring(0, token.length() - 1);
            }
            if (token.isEmpty()) continue;
            if (token.equalsIgnoreCase("Rw")) cell.reworked = true;
            else if (token.equalsIgnoreCase("Cv")) cell.caved = true;
            else if (token.equals("?")) cell.questionable = true;
            else {
                Double value = number(token);
                if (value != null) {
                    // Numbers add up and are rounded: "3 2.6" gives a count of 6.
                    cell.count += (int) Math.round(value);
                    hasCount = true;
                } else {
                    tags.add(token);
                }
            }
        }
        // With a count, every other tag is rejected, e.g. "5 R Rw" counts 5, is reworked and adds
        // "R" to rejects.
        if (hasCount) {
            rejects.addAll(tags);
            // A zero count without a "+" or a qualifier means absent; "0 A" returns null and still
            // rejects "A".
            if (cell.count <= 0 && !present && !cell.reworked && !cell.caved && !cell.questionable) return null;
        } else if (!tags.isEmpty()) {
            // Without a count the first tag is the abundance class and later tags are rejected: "A
            // B" gives class "A" and rejects "B". Under ignoreSemiQuant the cell is still
            // returned, so the taxon counts as present with count 0.
            if (!ignoreSemiQuant) cell.abund = tags.get(0);
            for (int i = 1; i < tags.size(); i++) rejects.add(tags.get(i));
        }
        return cell;
    }

    /**
     * Reads a text file into rows of cells: separated by tabs when the file has any, otherwise
     * as CSV.
     */
    static List<String[]> readGrid(String path) throws IOException
    {
        List<String> lines = new ArrayList<>();
        boolean hasTabs = false;
        // The whole file is read once just to find out whether any line has a tab.
        BufferedReader in = new BufferedReader(new FileReader(path));
        try {
            String buff;
            while ((buff = in.readLine()) != null) {
                lines.add(buff);
                if (buff.indexOf('\t') >= 0) hasTabs = true;
            }
        } finally {
            in.close();
        }
        // Without tabs the file is read a second time as CSV by SB.getGridReader.
        if (!hasTabs) return SB.getGridReader(path);
        List<String[]> grid = new ArrayList<>();
        // The -1 limit keeps trailing empty cells, so column indexes stay aligned with the title
        // row.
        for (String line : lines) grid.add(line.split("\t", -1));
        return grid;
    }

    static String[] row(List<String[]> grid, int r)
    {
        // An index outside the grid gives an empty row, which every other helper treats as blank.
        return (r >= 0 && r < grid.size()) ? grid.get(r) : new String[0];
    }

    /** The trimmed cell, empty when the row is shorter or the column is below 0 */
    static String cell(String[] cells, int c)
    {
        return (c >= 0 && c < cells.length && cells[c] != null) ? cells[c].trim() : "";
    }

    static boolean isBlank(String[] cells)
    {
        // A row with no cells, or only whitespace and nulls, is blank.
        for (String c : cells) {
            if (c != null && !c.trim().isEmpty()) return false;
        }
        return true;
    }

    /** The number in a text, null when it is not a number */
    static Double number(String text)
    {
        if (text == null || text.trim().isEmpty()) return null;
        try {
            // Double.valueOf also accepts forms such as "1e2", "NaN" or a trailing d or f, and
            // these are read as numbers.
            return Double.valueOf(text.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The well named on a "Sample data for well: name, ..." line, null for another line */
    static String wellNameOf(String[] cells)
    {
        String first = cell(cells, 0);
        String key = "Sample data for well:";
        // The prefix is matched case-insensitively and only in the first cell; with CSV splitting,
        // text after the first comma lies in later cells and is not part of the name.
        if (!first.regionMatches(true, 0, key, 0, key.length())) return null;
        String name = first.substring(key.length()).trim();
        return name.isEmpty() ? null : name;
    }

    /**
     * The workspace well of a name read from a file, made (in wells and newWells, not yet in the
     * project) on first use.
     */
    static WsWell getWell(SBdb ws, Map<String, WsWell> wells, List<WsWell> newWells, String name, String fileName,
            char units, char type) throws SQLException, SBException
    {
        // Lookup is by the exact name, so spellings that differ make separate wells.
        WsWell well = wells.get(name);
        if (well == null) {
            well = new WsWell(ws, fileName);
            well.getHeader().setWellName(name);
            well.getHeader().setWellCode(Well.makeCode(name));
            // Any unit other than 'F' is stored as metres.
            well.getHeader().setWellUnits(units == 'F' ? 'F' : 'M');
            well.getHeader().setType(type);
            well.getSamples(false);
            wells.put(name, well);
            newWells.add(well);
        }
        return well;
    }

    /**
     * The sample of the well at the depths (in the given units) and of the type, made when the
     * well has none. A single depth is a top when useSampleTops is set, otherwise a base.
     */
    static Sample getSample(SBdb ws, Well well, Double top, Double base, char units, String type,
            boolean useSampleTops) throws SBException, SQLException
    {
        // A new sample is built first so its depths are set in the usual way before it is compared
        // with the well's existing samples.
        Sample sample = new Sample(ws, well.getType());
        if (top != null && base != null) sample.setDepth(top, base, units);
        else sample.setDepth(top != null ? top : base, units, useSampleTops, true);
        sample.setType(type);
        // A row or record at the same depths and type reuses the existing sample instead of adding
        // a duplicate.
        Sample existing = well.getSample(sample.getTopDepth(), sample.getBaseDepth(), sample.getType());
        if (existing != null) return existing;
        Sample.insert(well.getSamples(false), sample, well.getWellUnits());
        return sample;
    }

    /** The analysis of a sample by an analyst, made (with the notes given) when the sample has none */
    static Smpdtl getAnalysis(SBdb ws, Well well, Sample sample, char discID, String analyst, int suiteNo,
            String notes, Smpdtl.AnalysisType type) throws SBException, SQLException
    {
        // An analysis is found by discipline, analyst and suite; notes and type only apply when it
        // is new, so a later row for the same sample does not change them.
        Smpdtl smpdtl = sample.getSmpdtl(discID, analyst, suiteNo);
        if (smpdtl == null) {
            int analystID = ws.getAddUserID(analyst);
            AnalystHeader header = well.getAnalystHeader(analyst, discID, suiteNo, true);
            Audit audit = new Audit(analystID, null, analystID, null);
            // Empty notes are stored as null.
            smpdtl = new Smpdtl(ws, sample, header, "", null, notes == null || notes.isEmpty() ? null : notes,
                    0, 0, 0, 0.0f, 0.0f, 0.0f, 0.0f, audit, type);
            sample.insert(smpdtl);
        }
        return smpdtl;
    }

    static void addOccurrence(SBdb ws, Well well, Smpdtl smpdtl, Taxon taxon, Cell cell) throws SBException, SQLException
    {
        // Cells that only mark presence give an occurrence with count 0 and no abundance class.
        TaxonOcc.Builder builder = new TaxonOcc.Builder(ws, taxon, cell.reworked, cell.questionable, 0);
        builder.count(cell.count).subjAbund(cell.abund).caved(cell.caved);
        smpdtl.insertOccurrence(builder, well.getWellID(), false);
    }

    /** Adds the wells read to the workspace project and brings their status up to date */
    static void finish(SBdb ws, List<WsWell> newWells, List<Integer> dataTypes) throws SQLException, SBException
    {
        // The well data type is added before updateStatus, so each new well's status includes it.
        if (!newWells.isEmpty()) addDataType(dataTypes, 1);
        for (WsWell well : newWells) {
            well.updateStatus(dataTypes);
            // Only wells made during this read are attached, all to project 0.
            ws.getProject(0).addWell(well);
        }
    }

    /** The first species ID from specID on that no taxon of the workspace has */
    static int freeSpecID(SBdb ws, int specID) throws SQLException
    {
        while (ws.getTaxon(specID) != null) specID++;
        return specID;
    }

    static void addDataType(List<Integer> dataTypes, int dType)
    {
        // Keeps dataTypes free of duplicates however many rows report the same type.
        if (!dataTypes.contains(dType)) dataTypes.add(dType);
    }
}
