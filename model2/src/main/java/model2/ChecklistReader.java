/*
 * Reads the grid once, sorting lines into detail rows keyed by their lowercased second cell and
 * taxon rows. It then walks the sample columns: each column with a depth becomes a sample and an
 * analysis in the workspace, and each occurrence cell of a taxon row in that column becomes an
 * occurrence. A taxon is looked up or created only when it first has an occurrence.
 * CSVReader.finish settles the new wells and data types after every column is read.
 */
package model2;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import util.SBException;

/**
 * Reads a checklist (range chart) file into a workspace: one column per analysed sample and one
 * row per taxon, the layout DialogCSVExport writes with the samples as columns. Cells are
 * separated by tabs, or by commas when the file has no tabs.
 * <p>
 * The sample columns start at the third column. Rows whose second cell is "top", "base" or
 * "depth" give the depths of the samples; "type", "label", "analyst" (an analysis number may
 * follow a '/') and "status" ("Barren") rows give their other details. Every other row with a
 * name in its first cell is a taxon: name, category, then one occurrence cell per sample, read
 * as CSVReader reads them. A first line "Sample data for well: name" names the well, otherwise
 * the file does.
 */
public class ChecklistReader
{
    /** Tags ignored in favour of a count in the same cell */
    public HashSet<String> rejects = new HashSet<>();

    /** Column of the first sample */
    static final int FIRST_SAMPLE_COL = 2;

    /**
     * @param discID discipline of the analyses
     * @param units depth units of the file, 'M' or 'F'
     * @param analyst abbreviation of the analyst where the file names none
     * @param sampleType sample type where the file gives none
     * @param useSampleTops a single depth ("depth" row) is the top of its sample, otherwise the
     * base
     * @throws SBException for a file without a depth row, or a sample column without a depth
     */
    public ChecklistReader(SBdb ws, String fileName, List<Integer> dataTypes, char discID, char units, String analyst,
            String sampleType, boolean useSampleTops) throws IOException, SBException, SQLException
    {
        List<String[]> grid = CSVReader.readGrid(fileName);
        String wellName = new File(fileName).getName();
        // The extension is stripped only when the dot is not the first character: "A-1.txt"
        // becomes "A-1", while ".csv" stays.
        if (wellName.lastIndexOf('.') > 0) wellName = wellName.substring(0, wellName.lastIndexOf('.'));

        Map<String, String[]> details = new HashMap<>();
        List<String[]> taxonRows = new ArrayList<>();
        // nCols is the width of the widest detail row, so columns beyond it are never read as
        // samples.
        int nCols = 0;
        for (String[] cells : grid) {
            if (CSVReader.isBlank(cells)) continue;
            String name = CSVReader.wellNameOf(cells);
            if (name != null) {
                // The well-name line is consumed, and a later one overrides an earlier one.
                wellName = name;
                continue;
            }
            String key = CSVReader.cell(cells, 1).toLowerCase();
            if (key.equals("top") || key.equals("base") || key.equals("depth") || key.equals("type")
                    || key.equals("label") || key.equals("analyst") || key.equals("status")) {
                // A repeated key replaces the earlier row.
                details.put(key, cells);
                nCols = Math.max(nCols, cells.length);
            } else if (!CSVReader.cell(cells, 0).isEmpty() && !CSVReader.cell(cells, 0).equalsIgnoreCase("Total")) {
                taxonRows.add(cells);
            }
        }
        if (!details.containsKey("top") && !details.containsKey("base") && !details.containsKey("depth")) {
            throw new SBException("No sample depths (a 'top', 'base' or 'depth' row) in checklist " + fileName);
        }

        Map<String, WsWell> wells = new HashMap<>();
        List<WsWell> newWells = new LinkedList<>();
        WsWell well = CSVReader.getWell(ws, wells, newWells, wellName, fileName, units, 'W');
        Taxon[] taxa = new Taxon[taxonRows.size()];
        int specID = 1;

        for (int c = FIRST_SAMPLE_COL; c < nCols; c++) {
            Double top = CSVReader.number(detail(details, "top", c));
            Double base = CSVReader.number(detail(details, "base", c));
            Double depth = CSVReader.number(detail(details, "depth", c));
            // A depth row sets the top when useSampleTops is true and the base otherwise. For
            // example, depth 1250 with useSampleTops false gives base 1250, with the top taken
            // from a "top" row or left null.
            if (depth != null) {
                if (useSampleTops) top = depth;
                else base = depth;
            }
            // A column with no numeric depth is skipped when all its depth cells are empty; any
            // non-empty but non-numeric depth cell throws.
            if (top == null && base == null) {
                if (!detail(details, "top", c).isEmpty() || !detail(details, "base", c).isEmpty()
                        || !detail(details, "depth", c).isEmpty()) {
                    throw new SBException("Sample column " + (c + 1) + " of checklist " + fileName + " has no depth");
                }
                continue;
            }
            String type = detail(details, "type", c);
            if (type.isEmpty()) type = sampleType;
            Sample sample = CSVReader.getSample(ws, well, top, base, units, type, useSampleTops);
            String label = detail(details, "label", c);
            if (!label.isEmpty()) sample.setLabel(label);
            String abr = detail(details, "analyst", c);
            if (abr.isEmpty()) abr = analyst;
            int suiteNo = 1;
            // "AB/2" gives analyst "AB" and suite 2. "AB/x" keeps suite 1. "/2" has its slash at
            // index 0, so it is not split.
            if (abr.indexOf('/') > 0) {
                try {
                    suiteNo = Integer.parseInt(abr.substring(abr.indexOf('/') + 1).trim());
                } catch (NumberFormatException e) { }
                abr = abr.substring(0, abr.indexOf('/')).trim();
            }
            // The status cell is compared case-insensitively with the BARREN string; anything else
            // counts as ANALYSED.
            boolean barren = detail(details, "status", c).equalsIgnoreCase(Smpdtl.AnalysisType.BARREN.getString());
            Smpdtl smpdtl = CSVReader.getAnalysis(ws, well, sample, discID, abr, suiteNo, null,
                    barren ? Smpdtl.AnalysisType.BARREN : Smpdtl.AnalysisType.ANALYSED);
            CSVReader.addDataType(dataTypes, SBdb.did2dtype(discID));

            for (int t = 0; t < taxonRows.size(); t++) {
                String[] cells = taxonRows.get(t);
                CSVReader.Cell occ = CSVReader.parseCell(CSVReader.cell(cells, c), rejects, false);
                // A null cell means there is nothing to record for this taxon in this sample.
                if (occ == null) continue;
                if (taxa[t] == null) {
                    // freeSpecID gives a free ID from specID on. getTaxon may instead return an
                    // existing taxon with another ID; specID then does not advance, and the
                    // candidate is offered to the next new taxon.
                    specID = CSVReader.freeSpecID(ws, specID);
                    taxa[t] = ws.getTaxon(CSVReader.cell(cells, 0), specID, true);
                    if (taxa[t].getSpecID() == specID) specID++;
                    String category = CSVReader.cell(cells, 1);
                    // A taxon row's second cell is its category; it is set only when the taxon is
                    // first met.
                    if (!category.isEmpty()) ws.setTaxonCat(taxa[t].getSpecID(), category);
                }
                CSVReader.addOccurrence(ws, well, smpdtl, taxa[t], occ);
            }
        }
        CSVReader.finish(ws, newWells, dataTypes);
    }

    private static String detail(Map<String, String[]> details, String key, int c)
    {
        String[] cells = details.get(key);
        // A missing detail row reads as "" for every column.
        return cells == null ? "" : CSVReader.cell(cells, c);
    }
}
