/*
 * Reads a BugWare definition file and its data file of the same base name into the workspace. All
 * taxon definitions are loaded first, into a map keyed by upper-case code. Each data record then
 * resolves one well and a sample, and gives either a biostratigraphic comment or an analysis with
 * an occurrence. Parsing and the making of wells, samples, analyses and occurrences go through the
 * static helpers of CSVReader. CSVReader.finish runs once after every record, so wells are added
 * to the project only when the whole file has been read.
 */
package model2;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import util.SBException;

/**
 * Reads a pair of BugWare files into a workspace well: the definition file (.def), one taxon per
 * line as "code, name[, category]", and the data file (.den) of the same name. The data file may
 * start with a "WELL=name" line (otherwise the file names the well); each other line is a
 * record "depth, sample type, taxon code, value", the value an occurrence cell as CSVReader reads
 * it, or "depth, sample type, COMMENT, text" for a biostratigraphic comment. Fields are separated
 * by tabs, or by commas when the file has no tabs.
 */
public class BugWareReader
{
    /**
     * @param fileName either file of the pair
     * @param discID discipline of the analyses and comments
     * @param units depth units of the files, 'M' or 'F'
     * @param analyst abbreviation of the analyst
     * @param useBioStratComments read the COMMENT records, otherwise skip them
     * @param ignoreSemiQuant drop abundance classes (the taxa are kept as present)
     * @param useSampleTops the depths are sample tops, otherwise bases
     * @throws SBException for a malformed record or an undefined taxon code, with its line
     */
    public BugWareReader(SBdb ws, String fileName, List<Integer> dataTypes, char discID, char units, String analyst,
            boolean useBioStratComments, boolean ignoreSemiQuant, boolean useSampleTops)
            throws IOException, SBException, SQLException
    {
        // Strips the extension only when the last dot is past the first character, e.g.
        // "data/A1.den" becomes "data/A1", so either file of the pair yields the same base for
        // opening .def and .den.
        String base = fileName.lastIndexOf('.') > 0 ? fileName.substring(0, fileName.lastIndexOf('.')) : fileName;
        // The default well name is the base without its directory, "A1" in the example above.
        String wellName = new File(base).getName();

        // taxon definitions, made in the workspace when first used
        Map<String, String[]> definitions = new HashMap<>();
        for (String[] cells : CSVReader.readGrid(base + ".def")) {
            if (CSVReader.isBlank(cells)) continue;
            String code = CSVReader.cell(cells, 0);
            if (code.isEmpty() || CSVReader.cell(cells, 1).isEmpty()) {
                throw new SBException("Malformed definition in " + base + ".def: '" + String.join(",", cells) + "'");
            }
            // Keyed in upper case so data records match codes regardless of case; a code defined
            // twice keeps its later line.
            definitions.put(code.toUpperCase(), cells);
        }
        Map<String, Taxon> taxa = new HashMap<>();
        // Start of the search for free species IDs, moved forward as new taxa take IDs so later
        // searches do not restart at 1.
        int specID = 1;

        List<String[]> data = CSVReader.readGrid(base + ".den");
        Map<String, WsWell> wells = new HashMap<>();
        List<WsWell> newWells = new LinkedList<>();
        WsWell well = null;
        HashSet<String> rejects = new HashSet<>();
        for (int r = 0; r < data.size(); r++) {
            String[] cells = data.get(r);
            if (CSVReader.isBlank(cells)) continue;
            String first = CSVReader.cell(cells, 0);
            if (first.toUpperCase().startsWith("WELL=")) {
                // Drops the five characters of "WELL=" and trims, e.g. "Well= A-1" gives "A-1". A
                // WELL= line after the first record has no effect, since the well is only looked
                // up while it is still null.
                wellName = first.substring(5).trim();
                continue;
            }
            Double depth = CSVReader.number(first);
            String code = CSVReader.cell(cells, 2);
            if (depth == null || code.isEmpty()) {
                throw new SBException("Malformed record on line " + (r + 1) + " of " + base + ".den: '" + String.join(",", cells) + "'");
            }
            if (well == null) well = CSVReader.getWell(ws, wells, newWells, wellName, fileName, units, 'W');
            String type = CSVReader.cell(cells, 1);
            // The one depth of a record goes in as a top or a base according to useSampleTops. The
            // sample is made before the COMMENT check, so a comment record adds its sample even
            // when comments are skipped or empty.
            Sample sample = CSVReader.getSample(ws, well, useSampleTops ? depth : null, useSampleTops ? null : depth,
                    units, type.isEmpty() ? "CU" : type, useSampleTops);

            if (code.equalsIgnoreCase("COMMENT")) {
                if (!useBioStratComments) continue;
                String text = "";
                // Joins the cells from column 3 on with ", " because commas inside a comment split
                // it into several cells; "deep", "", "water" gives "deep, water".
                for (int c = 3; c < cells.length; c++) {
                    if (!CSVReader.cell(cells, c).isEmpty()) text += (text.isEmpty() ? "" : ", ") + CSVReader.cell(cells, c);
                }
                if (text.isEmpty()) continue;
                // Comments go to interpretation 0 of the well.
                WellInterp interp = well.getAddInterp(0, ws.getInterpHdrs());
                interp.insertBiocom(new Biocom.Builder(ws, Discipline.getDisc(discID), ws.getAddUserID(analyst), sample, text).build());
                CSVReader.addDataType(dataTypes, SBdb.did2comType(discID));
                continue;
            }

            String[] definition = definitions.get(code.toUpperCase());
            if (definition == null) {
                throw new SBException("Taxon code '" + code + "' on line " + (r + 1) + " of " + base + ".den is not defined in " + base + ".def");
            }
            CSVReader.Cell occ = CSVReader.parseCell(CSVReader.cell(cells, 3), rejects, ignoreSemiQuant);
            // The analysis is made before the empty-cell check, so a record with an empty or zero
            // value still gives its sample an analysed analysis without that occurrence.
            Smpdtl smpdtl = CSVReader.getAnalysis(ws, well, sample, discID, analyst, 1, null, Smpdtl.AnalysisType.ANALYSED);
            CSVReader.addDataType(dataTypes, SBdb.did2dtype(discID));
            if (occ == null) continue;
            Taxon taxon = taxa.get(code.toUpperCase());
            if (taxon == null) {
                // A new taxon gets the first free ID; when getTaxon returns a taxon with another
                // ID, specID was not taken and stays on offer.
                specID = CSVReader.freeSpecID(ws, specID);
                taxon = ws.getTaxon(CSVReader.cell(definition, 1), specID, true);
                if (taxon.getSpecID() == specID) specID++;
                // The optional third definition column becomes the taxon's category.
                if (!CSVReader.cell(definition, 2).isEmpty()) ws.setTaxonCat(taxon.getSpecID(), CSVReader.cell(definition, 2));
                taxa.put(code.toUpperCase(), taxon);
            }
            CSVReader.addOccurrence(ws, well, smpdtl, taxon, occ);
        }
        if (!rejects.isEmpty()) System.out.println("BugWare reader: tags ignored in favour of counts: " + rejects);
        // Adds the well data type, brings the new well's status up to date and attaches it to
        // project 0.
        CSVReader.finish(ws, newWells, dataTypes);
    }
}
