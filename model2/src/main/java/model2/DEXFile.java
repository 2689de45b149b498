/*
 * Reads DEX files into a workspace and writes a workspace's wells out as DEX text. The reading
 * constructor splits the file into sections and creates the taxa first. It then walks the sections
 * in order, starting a new WsWell at each [WELL] section and passing every later section to the
 * reader for its kind, which adds its data to the current well; at the end the wells are added to
 * project 0. Each reader records the data type it found in the shared dataTypes list through
 * addDataType. The writing constructor lets the model classes write each well, collects the taxa
 * the occurrences name, and closes with a [TAXA] section.
 */
package model2;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdom.Element;

import util.SB;
import util.SBException;

/**
 * Reads and writes DEX files, the text exchange format of the workspace.
 * <p>
 * A DEX file is a list of bracketed sections. Each line of a section is "Label = value" or, for
 * the details of the record above it, "Label : value". A file holds, for each well, a
 * [WELL name] section (the header and the abundance scheme IDs of the disciplines), the
 * well-level sections [CORE n], [CASING], [MARKER name], [DEVIATION SURVEY], [TWT],
 * [LITHOLOGY INTERVAL] and [LITHOLOGY QUALIFIER], one [SAMPLE ...] section per sample (with its
 * analyses and occurrences) and an [INTERPRETATION name] section (comments, intervals and
 * palaeoenvironments of one version). A closing [TAXA] section describes the taxa the
 * occurrences name. The sections themselves are written by the model classes (writeDEX).
 */
public class DEXFile
{
    /**
     * DEX lines always end with CR LF, whatever the platform.
     */
    static final String EOL = "\r\n";

    /** Labels of the interpretation records, written by Biocom, IGDIntervalZone and IGDIntervalEnv */
    private static final String COMMENT = "COMMENT", INTERVAL = "INTERVAL", ENVIRONMENT = "PALAEOENVIRONMENT";

    /**
     * Set only by the reading constructor and used by its section readers; the writing constructor
     * leaves these fields unset.
     */
    private SBdb ws;
    private List<Integer> dataTypes;
    private Lithdesc lithdesc;
    private int interpID;

    /**
     * One bracketed section of a DEX file: its name and its lines, each split into label,
     * separator ('=' or ':') and value.
     */
    static class DEXsection
    {
        /**
         * The text between the brackets, trimmed, with its case kept; the readers compare it
         * ignoring case.
         */
        String name;
        /**
         * Line number of the section heading, quoted in error messages.
         */
        int lineNo;
        /**
         * label, value and sepChar are parallel lists with one entry per line of the section.
         */
        List<String> label = new LinkedList<>();
        List<String> value = new LinkedList<>();
        List<Character> sepChar = new LinkedList<>();
    }

    /**
     * Reads a DEX file into a workspace. The wells are added to the workspace project; the
     * comments, intervals and palaeoenvironments go into version interpID. Data types found are
     * added to dataTypes.
     *
     * @param user the current user: the analyst of analyses that name none
     * @throws SBException for a line that is neither "Label = value" nor "Label : value", a sample
     * depth that is not a number, or data outside a well
     */
    public DEXFile(SBdb ws, Userdef user, String fileName, List<Integer> dataTypes, Lithdesc lithdesc, int interpID)
            throws IOException, SBException, SQLException
    {
        this.ws = ws;
        this.dataTypes = dataTypes;
        this.lithdesc = lithdesc;
        this.interpID = interpID;
        if (ws.getUser() == null && user != null) ws.setUser(new Userdef(ws, user));

        List<DEXsection> sections = parse(fileName);

        // Taxa first, so the occurrences of the samples find them by their IDs
        for (DEXsection section : sections) {
            if (section.name.equalsIgnoreCase("TAXA")) readTaxa(section);
        }

        List<WsWell> wells = new LinkedList<>();
        WsWell well = null;
        // The abundance scheme IDs of the current well, replaced at each [WELL] section and handed
        // to every sample of that well.
        int[] wellAbn = new int[4];
        for (DEXsection section : sections) {
            String name = section.name.toUpperCase();
            if (name.startsWith("WELL")) {
                well = new WsWell(ws, fileName);
                well.getSamples(false);
                wellAbn = readWell(section, well);
                wells.add(well);
                continue;
            }
            if (name.equals("TAXA")) continue;
            // A section other than [TAXA] before the first [WELL] is an error. After that, every
            // section belongs to the most recent well.
            if (well == null) throw new SBException("Section [" + section.name + "] at line " + section.lineNo + " comes before any [WELL] section");

            // SAMPLE, INTERPRETATION, CORE and MARKER are matched by prefix, since their names
            // carry a depth, a version or a number; the other sections must match exactly.
            if (name.startsWith("SAMPLE")) {
                Sample sample = new Sample(ws, lithdesc, section, well.getType(), well, dataTypes, wellAbn, false);
                Sample.insert(well.getSamples(false), sample, well.getWellUnits());
            } else if (name.startsWith("INTERPRETATION")) {
                readInterpretation(section, well);
            } else if (name.startsWith("CORE")) {
                readCore(section, well);
            } else if (name.equals("CASING")) {
                readCasing(section, well);
            } else if (name.startsWith("MARKER")) {
                readMarker(section, well);
            } else if (name.equals("DEVIATION SURVEY")) {
                readSurvey(section, well);
            } else if (name.equals("TWT")) {
                readTWT(section, well);
            } else if (name.equals("LITHOLOGY INTERVAL") || name.equals("LITHOLOGY QUALIFIER")) {
                readLithology(section, well);
            } else {
                // Unknown sections are reported on standard output and skipped; they are not an
                // error.
                System.out.println("DEX reader: section [" + section.name + "] ignored");
            }
        }

        for (WsWell w : wells) {
            // Data type 1 is recorded for every well read, even one without samples.
            addDataType(1);
            w.updateStatus(dataTypes);
            ws.getProject(0).addWell(w);
        }
        // Abundance classes of analysts without a scheme known to the workspace go into a
        // default scheme
        ws.checkDefaultAbnScheme();
    }

    /**
     * Writes the wells of a workspace to a DEX file: for each well its header, the well-level
     * data chosen in dataTypes, all its samples (with the analyses of the chosen disciplines)
     * and the chosen data of version interpID; then the taxa of the occurrences written.
     *
     * @param db the database the workspace belongs to (not read: all data comes from ws)
     * @param units depth units of the file
     * @param usePreferredTerm write each taxon as its preferred term in synonymy scheme synScheme
     */
    public DEXFile(FileWriter out, SBdb ws, SBdb db, List<Integer> dataTypes, char units, int interpID,
            boolean usePreferredTerm, int synScheme) throws IOException, SBException, SQLException
    {
        LinkedList<Taxon> taxa = new LinkedList<>();
        boolean hasInterpData = false;
        // Only when one of these types is requested is an [INTERPRETATION] section written.
        for (int dType : new int[] {3, 5, 7, 9, 10, 11, 12, 15}) {
            if (dataTypes.contains(dType)) hasInterpData = true;
        }

        Iterator<Well> wit = ws.getProject(0).getWellIterator();
        while (wit.hasNext()) {
            Well well = wit.next();
            well.writeDEX(out, EOL, true, SB.df, dataTypes, units);
            for (Sample sample : well.getSamples()) {
                sample.writeDEX(out, dataTypes, interpID == 0, dataTypes.contains(22), taxa, units, EOL, SB.df);
            }
            // Wells whose version interpID is not loaded get no interpretation section.
            if (hasInterpData && well.hasInterpLoaded(interpID)) {
                WellInterp interp = well.getInterp(interpID);
                // The section is named after the version's description; the reader ignores that
                // name and reads the data into its own interpID.
                out.write("[INTERPRETATION " + interp.getHeader().getDescription() + "]" + EOL);
                interp.writeDEX(out, units, EOL, dataTypes);
            }
        }

        // The taxa list is filled by the sample writers; when it is empty, no [TAXA] section is
        // written.
        if (!taxa.isEmpty()) {
            out.write("[TAXA]" + EOL);
            for (Taxon taxon : taxa) taxon.writeDEX(out, EOL, usePreferredTerm, synScheme);
        }
    }

    /**
     * Splits the file into sections. Blank lines and lines before the first section are skipped.
     */
    static List<DEXsection> parse(String fileName) throws IOException, SBException
    {
        List<DEXsection> sections = new LinkedList<>();
        BufferedReader in = new BufferedReader(new FileReader(fileName));
        try {
            DEXsection section = null;
            String buff;
            int lineNo = 0;
            while ((buff = in.readLine()) != null) {
                lineNo++;
                // Lines are trimmed, so indentation and trailing spaces don't matter.
                String line = buff.trim();
                if (line.isEmpty()) continue;
                if (line.startsWith("[") && line.endsWith("]")) {
                    section = new DEXsection();
                    section.name = line.substring(1, line.length() - 1).trim();
                    section.lineNo = lineNo;
                    sections.add(section);
                    continue;
                }
                // Value lines before the first section heading are dropped silently.
                if (section == null) continue;
                // The separator is the first '=' or ':' of the line
                int eq = line.indexOf('='), col = line.indexOf(':');
                // Takes whichever separator comes first. For example, in "Label : a=b" the colon
                // is at 6 and the '=' at 9, so the separator is ':' and the value is "a=b".
                int index = (eq < 0) ? col : (col < 0 ? eq : Math.min(eq, col));
                // -1 means the line has no separator and 0 means its label is empty; both are
                // rejected.
                if (index <= 0) throw new SBException("Malformed line " + lineNo + " in DEX file: '" + buff + "'");
                // A sample's depth is a number, with optional units
                if (section.name.toUpperCase().startsWith("SAMPLE") && line.substring(0, index).trim().matches("(?i)(TOP|BASE) DEPTH")
                        && !line.substring(index + 1).trim().matches("[-+]?\\.?\\d.*"))
                    throw new SBException("Depth not a number at line " + lineNo + " in DEX file: '" + buff + "'");
                // Label, separator and value are appended together, so the three lists stay
                // aligned by index.
                section.label.add(line.substring(0, index).trim());
                section.sepChar.add(line.charAt(index));
                section.value.add(line.substring(index + 1).trim());
            }
        } finally {
            // The reader is closed even when a malformed line throws.
            in.close();
        }
        return sections;
    }

    /**
     * Fills the header of a well from its section.
     * @return the abundance scheme ID of each discipline (by SBdb.did2i), 0 where the workspace
     * does not hold the scheme
     */
    private int[] readWell(DEXsection section, WsWell well) throws SBException, SQLException
    {
        WellHeader header = well.getHeader();
        // Indexed by SBdb.did2i of the discipline letter.
        int[] wellAbn = new int[4];
        // Strips the "WELL" prefix, so "[WELL Alpha-1]" gives "Alpha-1"; a later Well Name line
        // overrides it.
        String name = section.name.substring(4).trim();
        if (!name.isEmpty()) header.setWellName(name);
        int abnSchID = 0;
        for (int i = 0; i < section.label.size(); i++) {
            String label = section.label.get(i).toUpperCase();
            String value = section.value.get(i);
            try {
                switch (label) {
                    case "WELL NAME": header.setWellName(value); break;
                    case "WELL CODE": header.setWellCode(value); break;
                    case "COUNTRY": header.parseXML(value, "Country"); break;
                    case "DESCRIPTION": header.parseXML(value, "Description"); break;
                    // Only the first letter is kept, uppercased.
                    case "UNITS": if (!value.isEmpty()) header.setWellUnits(value.toUpperCase().charAt(0)); break;
                    case "TYPE": if (!value.isEmpty()) header.setType(value.toUpperCase().charAt(0)); break;
                    // The sign uses the type as read so far, so a Type line must come before TD to
                    // apply to it.
                    case "TD": header.setTD(depth(value, header.getType())); break;
                    case "DATUM ELEVATION": header.setRTE(SB.parseDepthString(value)); break;
                    case "DATUM TYPE":
                        // KB and RTE both map to datum 1; any other text leaves the datum
                        // unchanged.
                        if (value.equals("KB") || value.equals("RTE")) header.setDatum(1);
                        else if (value.equals("SL")) header.setDatum(2);
                        else if (value.equals("SB")) header.setDatum(3);
                        break;
                    case "KICK-OFF DEPTH": header.parseXML("" + depth(value, header.getType()), "KickOff"); break;
                    case "CREATED": header.audit.created = date(value); break;
                    case "MODIFIED": header.audit.modified = date(value); break;
                    // The scheme ID is held until the next Discipline line, which uses it up.
                    case "ABUNDANCE SCHEME ID": abnSchID = Integer.parseInt(value); break;
                    case "DISCIPLINE":
                        // The line under an abundance scheme ID names its discipline
                        if (abnSchID > 0 && !value.isEmpty() && ws.getAbnScheme(abnSchID, false) != null) {
                            wellAbn[SBdb.did2i(value.charAt(0))] = abnSchID;
                        }
                        abnSchID = 0;
                        break;
                    default: break;
                }
            } catch (ParseException | NumberFormatException e) {
                throw new SBException("Bad value in well " + name + ": " + section.label.get(i) + " = " + value);
            }
        }
        // A well with no code gets one made from its name.
        if (header.getWellCode().isEmpty()) header.setWellCode(Well.makeCode(header.getWellName()));
        return wellAbn;
    }

    /** Depth in stored metres of a depth text written for a well or section of the given type */
    private static double depth(String value, char sectionType)
    {
        double m = SB.parseDepthString(value);
        // For sections of type 'O' the depth is stored negated: "100" becomes -100 m.
        return sectionType == 'O' ? -m : m;
    }

    private static Date date(String value)
    {
        try {
            // Tries the display date format first and then the database format; text that fits
            // neither gives null instead of an error.
            return SB.df.parse(value);
        } catch (ParseException pe) {
            try {
                return SB.DBdf.parse(value);
            } catch (ParseException pe2) {
                return null;
            }
        }
    }

    /**
     * Creates the taxa of a [TAXA] section under the IDs they have in the file. Each record is a
     * "Species = name" line followed by its details.
     */
    private void readTaxa(DEXsection section) throws SQLException
    {
        String name = null, category = null;
        int specID = 0;
        // Runs one step past the last line, so that the final record is flushed like the others;
        // the casing and survey readers use the same pattern.
        for (int i = 0; i <= section.label.size(); i++) {
            boolean end = i == section.label.size();
            String label = end ? "" : section.label.get(i).toUpperCase();
            // A "Species =" line starts a new record; ':' lines are details of the record above.
            if (end || (label.equals("SPECIES") && section.sepChar.get(i) == '=')) {
                // A taxon is created only with a name, a positive ID and an ID the workspace does
                // not already hold, so existing taxa keep their name and category.
                if (name != null && specID > 0 && ws.getTaxon(specID) == null) {
                    ws.getTaxon(name, specID, true);
                    if (category != null) ws.setTaxonCat(specID, category);
                }
                if (end) break;
                name = section.value.get(i);
                category = null;
                specID = 0;
            } else if (label.equals("ID")) {
                // A non-numeric ID throws NumberFormatException out of the constructor.
                specID = Integer.parseInt(section.value.get(i));
            } else if (label.equals("CATEGORY")) {
                category = section.value.get(i);
            }
        }
    }

    /**
     * Reads the comments, intervals and palaeoenvironments of an [INTERPRETATION] section into
     * version interpID of the well. A record is a "Comment =", "Interval =" or
     * "Palaeoenvironment =" line followed by its details.
     */
    private void readInterpretation(DEXsection section, WsWell well) throws SBException, SQLException
    {
        WellInterp interp = well.getAddInterp(interpID, ws.getInterpHdrs());
        int start = -1;
        for (int i = 0; i <= section.label.size(); i++) {
            boolean end = i == section.label.size();
            // Every '=' line starts a record running up to the next '=' line. For example, labels
            // Comment=, Discipline:, Top sample:, Interval=, Type: give records [0, 3) and [3, 5).
            if (end || section.sepChar.get(i) == '=') {
                if (start >= 0) readInterpRecord(section, start, i, well, interp);
                start = i;
            }
        }
    }

    private void readInterpRecord(DEXsection section, int start, int end, WsWell well, WellInterp interp)
            throws SBException, SQLException
    {
        String kind = section.label.get(start).toUpperCase();
        String text = section.value.get(start);
        String source = null, type = null, scheme = null, level = null;
        Sample top = null, base = null;
        char discID = 0;
        int analystID = 0, topBnd = 0, baseBnd = 0, schID = 0, qual = 0;
        int[] env = new int[4];
        Date modified = null;
        // The detail lines run from just after the record line up to, but not including, the next
        // record line.
        for (int i = start + 1; i < end; i++) {
            String label = section.label.get(i).toUpperCase();
            String value = section.value.get(i);
            switch (label) {
                case "DISCIPLINE": if (!value.isEmpty()) discID = value.charAt(0); break;
                case "TOP SAMPLE": top = findSample(well, value); break;
                case "BASE SAMPLE": base = findSample(well, value); break;
                case "ANALYST": analystID = ws.getAddUserID(value); break;
                case "SOURCE": source = value; break;
                case "MODIFIED": modified = date(value); break;
                case "TYPE": type = value; break;
                case "SCHEME": scheme = value; break;
                case "SCHEME ID": schID = Integer.parseInt(value); break;
                case "LEVEL": level = value; break;
                case "TOP BOUNDARY": topBnd = IGDIntervalZone.getBoundaryTypeFromString(value); break;
                case "BASE BOUNDARY": baseBnd = IGDIntervalZone.getBoundaryTypeFromString(value); break;
                case "UPPER PROXIMAL": env[0] = Integer.parseInt(value); break;
                case "UPPER DISTAL": env[1] = Integer.parseInt(value); break;
                case "LOWER PROXIMAL": env[2] = Integer.parseInt(value); break;
                case "LOWER DISTAL": env[3] = Integer.parseInt(value); break;
                case "QUALIFIER": qual = Integer.parseInt(value); break;
                default: break;
            }
        }
        // All three kinds need a top sample; intervals and palaeoenvironments use the top sample
        // as the base when none is given.
        if (top == null) throw new SBException("No top sample for " + section.label.get(start) + " '" + text + "' in well " + well);
        // The same analyst and date fill both pairs of the audit.
        Audit audit = new Audit(analystID, modified, analystID, modified);

        if (kind.equals(COMMENT)) {
            interp.insertBiocom(new Biocom.Builder(ws, Discipline.getDisc(discID), analystID, top, text)
                    .baseSample(base).source(source).audit(audit).build());
            addDataType(SBdb.did2comType(discID));
        } else if (kind.equals(INTERVAL)) {
            int igdType = igdType(type);
            int hier = hier(igdType, level);
            // A named scheme overrides any Scheme ID line.
            if (scheme != null) schID = ws.getAddIGDScheme(scheme, igdType, discID);
            IGDIntervalZone.Builder builder = new IGDIntervalZone.Builder(ws, igdType, top, base == null ? top : base, hier, schID);
            setZoneNames(builder, text, schID);
            interp.insertZone(builder.topBnd(topBnd).baseBnd(baseBnd).audit(audit).build());
            addDataType(IGDInterval.igdType2dType(igdType));
        } else if (kind.equals(ENVIRONMENT)) {
            interp.insertEnv(new IGDIntervalEnv.Builder(ws, top, base == null ? top : base, schID)
                    .up(env[0]).ud(env[1]).lp(env[2]).ld(env[3]).qual(qual).audit(audit).build());
            addDataType(15);
        } else {
            // Records of unknown kind are reported and skipped.
            System.out.println("DEX reader: record '" + section.label.get(start) + "' ignored in well " + well);
        }
    }

    /** The IGD type named in an interval's Type line */
    private static int igdType(String name) throws SBException
    {
        // Only these four types are accepted, with names compared ignoring case; a missing or
        // unmatched Type throws.
        for (int igdType : new int[] {2, 3, 4, 10}) {
            if (IGDInterval.getIGDName(igdType).equalsIgnoreCase(name)) return igdType;
        }
        throw new SBException("Unknown interval type in DEX file: " + name);
    }

    /** The hierarchy level named in an interval's Level line, the type's default when unnamed */
    private static int hier(int igdType, String name) throws SBException
    {
        // A missing or unknown Level falls back to the type's default hierarchy level instead of
        // failing.
        for (int hier = 1; hier <= IGDIntervalZone.getNHier(igdType, true); hier++) {
            if (IGDIntervalZone.getHierName(igdType, hier).equalsIgnoreCase(name)) return hier;
        }
        return IGDIntervalZone.getDefaultHier(igdType);
    }

    /**
     * Sets the upper and lower units of an interval from its name ("upper - lower", '?' before a
     * questionable name): units of the scheme where it has them by that name, else informal names.
     */
    private void setZoneNames(IGDIntervalZone.Builder builder, String text, int schID) throws SQLException
    {
        String upper = text, lower = null;
        // Splits at the first " - " with spaces on both sides, so a hyphenated name is left whole.
        // For example, "?Zone X - Zone Y" gives a questionable upper unit "Zone X" and a lower
        // unit "Zone Y".
        int index = text.indexOf(" - ");
        if (index > 0) {
            upper = text.substring(0, index).trim();
            lower = text.substring(index + 3).trim();
        }
        // Without a scheme, both units become informal names.
        IGDScheme scheme = schID > 0 ? ws.getIGDScheme(schID) : null;
        if (upper.startsWith("?")) {
            builder.qUzone(true);
            upper = upper.substring(1);
        }
        IGDUnit unit = scheme != null ? scheme.findUnit(upper) : null;
        if (unit != null) builder.uppZone(unit.getUnitID());
        else builder.uppInf(upper);
        if (lower != null) {
            if (lower.startsWith("?")) {
                builder.qLzone(true);
                lower = lower.substring(1);
            }
            unit = scheme != null ? scheme.findUnit(lower) : null;
            if (unit != null) builder.lowZone(unit.getUnitID());
            else builder.lowInf(lower);
        }
    }

    /**
     * Group 1 is the top, group 3 the optional base, group 4 the units ('m' or a quote) and group
     * 5 the first word after them. For example, "1235m CU" gives top 1235 in metres with type CU,
     * and "1200 - 1210' SWC" gives 1200 to 1210 feet with type SWC.
     */
    private static final Pattern SAMPLE_TEXT = Pattern.compile("\\s*(-?[0-9.]+)(\\s*-\\s*(-?[0-9.]+))?\\s*(m|')?\\s*(\\S*).*");

    /**
     * The sample of the well written as the text (e.g. "1235m CU"), in metres or feet; a sample is
     * made from the text when the well has none such.
     */
    private Sample findSample(WsWell well, String text) throws SBException, SQLException
    {
        // Looks first for an existing sample whose text in metres or in feet matches exactly.
        for (Sample sample : well.getSamples(false)) {
            if (sample.toString('M').equals(text) || sample.toString('F').equals(text)) return sample;
        }
        Matcher m = SAMPLE_TEXT.matcher(text);
        if (!m.matches()) throw new SBException("Cannot read sample '" + text + "' in well " + well);
        // Metres unless the depth ends in a quote.
        char units = "'".equals(m.group(4)) ? 'F' : 'M';
        Double top = Double.valueOf(m.group(1));
        Double base = m.group(3) != null ? Double.valueOf(m.group(3)) : null;
        Sample sample = new Sample(ws, well.getType());
        // A range sets both depths; a single depth is placed using the workspace's sample-tops
        // setting.
        if (base != null) sample.setDepth(top, base, units);
        else sample.setDepth(top, units, ws.useSampleTops(), true);
        // Group 5 is empty when no word follows the depth, and the type is then left unset.
        if (!m.group(5).isEmpty()) sample.setType(m.group(5));
        // The new sample joins the well's samples, so a later record may find it in the first
        // loop.
        Sample.insert(well.getSamples(false), sample, well.getWellUnits());
        addDataType(1);
        return sample;
    }

    private void readCore(DEXsection section, WsWell well) throws SQLException, SBException
    {
        double top = 0, base = 0;
        // The text after "CORE" in the section name is the default core number; a Core Number line
        // overrides it.
        String corenum = section.name.substring(4).trim();
        for (int i = 0; i < section.label.size(); i++) {
            String label = section.label.get(i).toUpperCase();
            String value = section.value.get(i);
            // Core depths go through depth() and are negated for type 'O', unlike the casing,
            // marker, survey, TWT and lithology depths.
            if (label.equals("TOP DEPTH")) top = depth(value, well.getType());
            else if (label.equals("BASE DEPTH")) base = depth(value, well.getType());
            else if (label.equals("CORE NUMBER")) corenum = value;
        }
        try {
            // Built from an element in metres, so the CoredInterval XML reader does the parsing;
            // its ParseException becomes an SBException.
            CoredInterval core = new CoredInterval(ws, element("CoredInterval", "TopDepth", "" + top, "BaseDepth", "" + base));
            core.corenum = corenum;
            well.getCores().add(core);
        } catch (ParseException pe) {
            throw new SBException("Bad core in well " + well + ": " + pe.getMessage());
        }
        addDataType(19);
    }

    private void readCasing(DEXsection section, WsWell well) throws SQLException, SBException
    {
        CasingPoint point = null;
        for (int i = 0; i <= section.label.size(); i++) {
            boolean end = i == section.label.size();
            String label = end ? "" : section.label.get(i).toUpperCase();
            // Each Casing Depth line starts a point, and a Diameter line sets the diameter of the
            // point above it; a Diameter line before any depth is ignored.
            if (end || label.equals("CASING DEPTH")) {
                if (point != null) well.getCasing().add(point);
                if (end) break;
                try {
                    point = new CasingPoint(ws, element("CasingPoint", "Depth", "" + SB.parseDepthString(section.value.get(i))));
                } catch (ParseException pe) {
                    throw new SBException("Bad casing point in well " + well + ": " + pe.getMessage());
                }
            } else if (label.equals("DIAMETER") && point != null) {
                point.diam = section.value.get(i);
            }
        }
        addDataType(20);
    }

    private void readMarker(DEXsection section, WsWell well) throws SQLException, SBException
    {
        double depth = 0;
        for (int i = 0; i < section.label.size(); i++) {
            // The last Depth line wins; with none the marker is placed at 0.
            if (section.label.get(i).equalsIgnoreCase("DEPTH")) depth = SB.parseDepthString(section.value.get(i));
        }
        try {
            SeismicMarker marker = new SeismicMarker(ws, element("SeismicMarker", "Depth", "" + depth));
            // The marker's name is the text after "MARKER" in the section heading.
            marker.name = section.name.substring(6).trim();
            well.getMarkers().add(marker);
        } catch (ParseException pe) {
            throw new SBException("Bad marker in well " + well + ": " + pe.getMessage());
        }
        addDataType(24);
    }

    private void readSurvey(DEXsection section, WsWell well) throws SQLException
    {
        TVDList list = well.getTVDlist(false);
        String headerText = null;
        int type = 1;
        Double md = null, tvd = null, vs = null, north = null, east = null;
        Float incl = null, azim = null;
        for (int i = 0; i <= section.label.size(); i++) {
            boolean end = i == section.label.size();
            String label = end ? "" : section.label.get(i).toUpperCase();
            String value = end ? "" : section.value.get(i);
            if (end || label.equals("DEPTH")) {
                // Each Depth line starts a new station, and its other values are reset to null, so
                // a value the station lacks stays null.
                if (md != null) list.add(new TVDepth(md, tvd, incl, azim, vs, north, east));
                if (end) break;
                md = SB.parseDepthString(value);
                tvd = vs = north = east = null;
                incl = azim = null;
            } else if (label.equals("HEADER")) headerText = value;
            else if (label.equals("TVD TYPE")) type = value.equalsIgnoreCase("TVDSS") ? 2 : 1;
            else if (label.equals("TVD")) tvd = SB.parseDepthString(value);
            else if (label.equals("INCLINATION")) incl = Float.valueOf(value);
            else if (label.equals("AZIMUTH")) azim = Float.valueOf(value);
            else if (label.equals("VS")) vs = SB.parseDepthString(value);
            else if (label.equals("NORTH")) north = SB.parseDepthString(value);
            else if (label.equals("EAST")) east = SB.parseDepthString(value);
        }
        // The header text and TVD type apply to the whole section, and the last such lines win;
        // the type is 1 unless the text is "TVDSS".
        list.setHeader(headerText, type);
        addDataType(25);
    }

    private void readTWT(DEXsection section, WsWell well) throws SQLException
    {
        TWTList list = well.getTWTlist();
        Double depth = null;
        for (int i = 0; i < section.label.size(); i++) {
            String label = section.label.get(i).toUpperCase();
            String value = section.value.get(i);
            // Each TWT line pairs with the latest Depth line; a TWT line before any depth is
            // ignored.
            if (label.equals("DEPTH")) depth = SB.parseDepthString(value);
            else if (label.equals("TWT") && depth != null) list.add(new TWTDepth(depth, Double.parseDouble(value)));
        }
    }

    private void readLithology(DEXsection section, WsWell well) throws SBException
    {
        // One reader serves both sections; a qualifier is recognised by the section name.
        boolean isQualifier = section.name.toUpperCase().endsWith("QUALIFIER");
        double top = 0, base = 0;
        String descr = null, qType = null, alignment = null, plotPos = null;
        int lithCode = 0;
        for (int i = 0; i < section.label.size(); i++) {
            String label = section.label.get(i).toUpperCase();
            String value = section.value.get(i);
            switch (label) {
                // "Depth" and "Top Depth" both set the top, since a qualifier has a single depth.
                case "TOP DEPTH": case "DEPTH": top = SB.parseDepthString(value); break;
                case "BASE DEPTH": base = SB.parseDepthString(value); break;
                case "LITHOLOGY": descr = value; break;
                case "LITHOLOGY CODE": lithCode = Integer.parseInt(value); break;
                case "TYPE": qType = value; break;
                case "ALIGNMENT": alignment = value; break;
                case "PLOT POSITION": plotPos = value; break;
                default: break;
            }
        }
        Lithology lith = null;
        // A positive code takes its lithology from lithdesc, or makes a new one from the code and
        // description; a code of 0 leaves no lithology.
        if (lithCode > 0) {
            lith = lithdesc != null ? lithdesc.getLithology(lithCode) : null;
            if (lith == null) lith = new Lithology(lithCode, descr);
        }
        if (isQualifier) {
            LithQualifier qual = new LithQualifier(ws);
            qual.status = LithQualifier.NOTSTORED;
            qual.topDepth = top;
            qual.desc = lith;
            if (qType != null && !qType.isEmpty()) qual.qType = qType.charAt(0);
            if (alignment != null && !alignment.isEmpty()) qual.alignment = alignment.charAt(0);
            if (plotPos != null && !plotPos.isEmpty()) qual.xPlotPos = Float.parseFloat(plotPos);
            well.insertLithInterval(qual);
        } else {
            well.insertLithInterval(new LithInterval(ws, top, base, lith));
        }
        addDataType(21);
    }

    /**
     * An element with the given children (name, text, name, text...), depths in metres, as the
     * XML readers of the well-level classes take it
     */
    private static Element element(String name, String... children)
    {
        Element el = new Element(name);
        // Units are "M" because the callers pass depths already in metres.
        el.setAttribute("Units", "M");
        // Reads the children as name–text pairs; a trailing name without text is ignored.
        for (int i = 0; i + 1 < children.length; i += 2) el.addContent(new Element(children[i]).setText(children[i + 1]));
        return el;
    }

    private void addDataType(int dType)
    {
        // Keeps each data type only once.
        if (!dataTypes.contains(dType)) dataTypes.add(dType);
    }
}
