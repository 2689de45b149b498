/*
 * Parses the file line by line, in one pass inside the constructor, into a new WsWell, then hands
 * that well to CSVReader.finish with the data types it collected. The current section, the last
 * taxon, the current sample and the current analysis carry state from line to line. An F line
 * therefore belongs to the latest D line, and a D line to the latest S line; a new S line clears
 * the current analysis. Taxa are kept in a map by their TAXA-list IDs for use by the occurrence
 * lines.
 */
package model2;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import util.SB;
import util.SBException;

/**
 * Reads a text file of the old version of the program into a workspace well. The file holds
 * header lines "KEY=value" (WELLNAME, WELLCODE, UNITS, TYPE and DISCIPLINE, which applies to the
 * samples after it), a TAXA list and a SAMPLES list, as Taxon.writeSbugs and
 * Well.writeSbugsSamples write them:
 * <pre>
 * TAXA
 * specID  name                          (two lines per taxon, fields separated by tabs;
 * category  genus and species fields     the name is read, the category set)
 * SAMPLES
 * S depth type  gridX  gridY  [base]    (a sample, depths in metres)
 * D Y|N analyst  picker  source  notes  modified   (an analysis: Y for barren)
 * F specID  R?  CM  coarse  medium  fine  abundance  (an occurrence: reworked/questionable,
 *                                                     caved/marker, counts, abundance class)
 * </pre>
 * Blank lines and lines starting with '*' are skipped.
 */
public class SbugsReader
{
    /**
     * Matches the first tab field of a sample line: S, a signed depth, then an optional type. For
     * example, "S 1250.5 CU" gives depth 1250.5 and type CU.
     */
    private static final Pattern SAMPLE = Pattern.compile("S\\s+(-?[0-9.]+)\\s*(\\S*)\\s*");

    SBdb ws;
    /** Next ID offered to a taxon made from a name */
    int specID = 1;

    /**
     * @param analyst abbreviation of the analyst of analyses that name none
     * @throws SBException for a malformed line, with its number
     */
    public SbugsReader(String fileName, SBdb ws, List<Integer> dataTypes, String analyst)
            throws IOException, SBException, SQLException
    {
        this.ws = ws;
        WsWell well = new WsWell(ws, fileName);
        well.getSamples(false);
        // Analyses that come before any DISCIPLINE line get discipline M.
        char discID = 'M';
        String section = "";
        Map<Integer, Taxon> taxa = new HashMap<>();
        Taxon lastTaxon = null;
        Sample sample = null;
        Smpdtl smpdtl = null;

        BufferedReader in = new BufferedReader(new FileReader(fileName));
        try {
            String buff;
            int lineNo = 0;
            while ((buff = in.readLine()) != null) {
                lineNo++;
                String line = buff.trim();
                if (line.isEmpty() || line.startsWith("*")) continue;
                int index = line.indexOf('=');
                // A line holding '=' is a header only if it also has no tab, so a data line whose
                // text contains '=' is not taken for a key. A leading '=' is not a header either,
                // and unknown keys are ignored.
                if (index > 0 && line.indexOf('\t') < 0) {
                    String key = line.substring(0, index).trim().toUpperCase();
                    String value = line.substring(index + 1).trim();
                    if (key.equals("WELLNAME")) well.getHeader().setWellName(value);
                    else if (key.equals("WELLCODE")) well.getHeader().setWellCode(value);
                    else if (key.equals("UNITS") && !value.isEmpty()) well.getHeader().setWellUnits(value.toUpperCase().charAt(0));
                    else if (key.equals("TYPE") && !value.isEmpty()) well.getHeader().setType(value.toUpperCase().charAt(0));
                    else if (key.equals("DISCIPLINE") && !value.isEmpty()) discID = value.toUpperCase().charAt(0);
                    continue;
                }
                if (line.equalsIgnoreCase("TAXA") || line.equalsIgnoreCase("SAMPLES")) {
                    section = line.toUpperCase();
                    continue;
                }
                // Fields come from the untrimmed line, and the -1 limit keeps trailing empty
                // fields, so field positions stay fixed.
                String[] fields = buff.split("\t", -1);
                if (section.equals("TAXA")) {
                    // A taxon's first line starts with a numeric ID. A workspace taxon that
                    // already has that ID is used as it is; otherwise getTaxon is asked by name
                    // and ID.
                    Integer id = integer(fields[0]);
                    if (id != null && fields.length > 1) {
                        lastTaxon = ws.getTaxon(id);
                        if (lastTaxon == null) lastTaxon = ws.getTaxon(fields[1].trim(), id, true);
                        taxa.put(id, lastTaxon);
                    } else if (lastTaxon != null) {
                        // the second line of a taxon: its category first
                        if (!fields[0].trim().isEmpty()) ws.setTaxonCat(lastTaxon.getSpecID(), fields[0].trim());
                        // Clearing lastTaxon means that a further non-numeric line after the
                        // category line is reported as malformed.
                        lastTaxon = null;
                    } else {
                        throw new SBException("Malformed taxon line " + lineNo + ": '" + buff + "'");
                    }
                } else if (section.equals("SAMPLES") && line.startsWith("S")) {
                    // The first field holds S, the depth and the type. gridX and gridY are in the
                    // next two fields, and an optional base is in the fourth.
                    Matcher m = SAMPLE.matcher(fields[0].trim());
                    if (!m.matches() || fields.length < 3) throw new SBException("Malformed sample line " + lineNo + ": '" + buff + "'");
                    sample = readSample(well, m, fields, lineNo);
                    // A new sample starts with no current analysis, so F lines must follow a D
                    // line for this sample.
                    smpdtl = null;
                } else if (section.equals("SAMPLES") && line.startsWith("D")) {
                    // The trimmed line must be at least three characters long, because
                    // readAnalysis reads the barren flag at index 2 of the first field.
                    if (sample == null || line.length() < 3 || fields.length < 5) {
                        throw new SBException("Malformed analysis line " + lineNo + ": '" + buff + "'");
                    }
                    smpdtl = readAnalysis(well, sample, fields, discID, analyst);
                    // The discipline's data type is recorded for CSVReader.finish.
                    CSVReader.addDataType(dataTypes, SBdb.did2dtype(discID));
                } else if (section.equals("SAMPLES") && line.startsWith("F")) {
                    if (smpdtl == null || fields.length < 7) {
                        throw new SBException("Malformed occurrence line " + lineNo + ": '" + buff + "'");
                    }
                    // The leading F is dropped from the first field to leave the taxon ID.
                    Taxon taxon = taxonOf(fields[0].trim().substring(1).trim(), taxa, lineNo);
                    readOccurrence(well, smpdtl, taxon, fields, lineNo);
                } else {
                    throw new SBException("Malformed line " + lineNo + ": '" + buff + "'");
                }
            }
        } finally {
            in.close();
        }
        // WELLNAME is required, while a missing WELLCODE is made from the name.
        if (well.getWellName().isEmpty()) throw new SBException("No WELLNAME line in file " + fileName);
        if (well.getWellCode().isEmpty()) well.getHeader().setWellCode(Well.makeCode(well.getWellName()));
        List<WsWell> wells = new LinkedList<>();
        wells.add(well);
        CSVReader.finish(ws, wells, dataTypes);
    }

    /**
     * The taxon of an occurrence line: by its ID in the TAXA list.
     * @throws SBException for an ID the list does not hold
     */
    Taxon taxonOf(String field, Map<Integer, Taxon> taxa, int lineNo) throws SBException, SQLException
    {
        Integer id = integer(field);
        Taxon taxon = id != null ? taxa.get(id) : null;
        if (taxon == null) throw new SBException("Species '" + field + "' on line " + lineNo + " is not in the TAXA list");
        return taxon;
    }

    private Sample readSample(WsWell well, Matcher m, String[] fields, int lineNo) throws SBException, SQLException
    {
        double depth = Double.parseDouble(m.group(1));
        // With a fourth field, the S depth is the top and that field is the base; for example, S
        // 100 with base 110 gives the interval 100 to 110. Without one, the single depth becomes
        // the top if the workspace uses sample tops, and the base otherwise.
        Double base = fields.length > 3 ? number(fields[3], lineNo) : null;
        Double top = base != null ? Double.valueOf(depth) : null;
        if (base == null) {
            if (ws.useSampleTops()) top = depth;
            else base = depth;
        }
        // Empty grid fields become 0.
        Double gridX = number(fields[1], lineNo), gridY = number(fields[2], lineNo);
        Sample sample = new Sample(ws, well.getType(), 0, top, base, m.group(2).isEmpty() ? "CU" : m.group(2),
                gridX == null ? 0 : gridX, gridY == null ? 0 : gridY, "", new Audit());
        // A sample already in the well with the same top, base and type is reused, so repeated S
        // lines add to that one sample.
        Sample existing = well.getSample(sample.getTopDepth(), sample.getBaseDepth(), sample.getType());
        if (existing != null) return existing;
        Sample.insert(well.getSamples(false), sample, well.getWellUnits());
        return sample;
    }

    private Smpdtl readAnalysis(WsWell well, Sample sample, String[] fields, char discID, String defaultAnalyst)
            throws SBException, SQLException
    {
        // In the first field, character 2 is the barren flag and the trimmed rest is the analyst.
        // An empty analyst falls back to the reader's default.
        boolean barren = fields[0].trim().charAt(2) == 'Y';
        String analyst = fields[0].trim().substring(3).trim();
        if (analyst.isEmpty()) analyst = defaultAnalyst;
        int analystID = ws.getAddUserID(analyst);
        Date modified = null;
        // A date that cannot be parsed is only printed and left null; the analysis is still read.
        if (fields.length > 4 && !fields[4].trim().isEmpty()) {
            try {
                modified = SB.df.parse(fields[4].trim());
            } catch (ParseException pe) {
                System.out.println("Can't parse date: " + fields[4]);
            }
        }
        AnalystHeader header = well.getAnalystHeader(analyst, discID, 1, true);
        // An analysis already held for this discipline and analyst is returned unchanged, so the
        // barren flag and the picker, source and notes fields of this line are not applied to it.
        Smpdtl smpdtl = sample.getSmpdtl(discID, analyst, 1);
        if (smpdtl == null) {
            smpdtl = new Smpdtl(ws, sample, header, fields[1].trim(), fields[2].trim(), fields[3].trim(), 0, 0, 0,
                    0.0f, 0.0f, 0.0f, 0.0f, new Audit(analystID, modified, analystID, modified),
                    barren ? Smpdtl.AnalysisType.BARREN : Smpdtl.AnalysisType.ANALYSED);
            sample.insert(smpdtl);
        }
        return smpdtl;
    }

    private void readOccurrence(WsWell well, Smpdtl smpdtl, Taxon taxon, String[] fields, int lineNo)
            throws SBException, SQLException
    {
        String quals = fields[1].trim(), flags = fields[2].trim();
        // The letters R and ? in the qualifiers, and C and M in the flags, are found anywhere in
        // their fields, so their order does not matter.
        TaxonOcc.Builder builder = new TaxonOcc.Builder(ws, taxon, quals.contains("R"), quals.contains("?"), 0);
        // Counts are rounded to the nearest whole number, and empty ones give 0; for example, 2.5
        // becomes 3.
        builder.count(count(fields[3], lineNo), count(fields[4], lineNo), count(fields[5], lineNo));
        builder.subjAbund(fields[6].trim()).caved(flags.contains("C")).marker(flags.contains("M"));
        smpdtl.insertOccurrence(builder, well.getWellID(), false);
    }

    private static Integer integer(String field)
    {
        try {
            return Integer.valueOf(field.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static Double number(String field, int lineNo) throws SBException
    {
        // An empty field means no value. Any other text that CSVReader.number cannot read is an
        // error naming the line.
        if (field.trim().isEmpty()) return null;
        Double value = CSVReader.number(field);
        if (value == null) throw new SBException("Bad number '" + field + "' on line " + lineNo);
        return value;
    }

    private static int count(String field, int lineNo) throws SBException
    {
        Double value = number(field, lineNo);
        return value == null ? 0 : (int) Math.round(value);
    }
}
