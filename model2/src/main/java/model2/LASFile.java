/*
 * Exports one line of correlation as a LAS 2.0 text file. The sampling range comes from the line's
 * top and base depths, converted into file units and snapped inward to multiples of STEP. The
 * header sections are written first: version, well, and then the curve section. Each data line
 * then pairs a depth with the value loc.getAge gives back at that depth in metres. The second
 * curve is labelled as age when no standard is set or the standard has an age scale, and as CSU
 * otherwise.
 */
package model2;

import java.io.FileWriter;
import java.io.IOException;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import util.SB;

/**
 * Writes the line of correlation (LOC) of a well interpretation as a LAS 2.0 log file: a depth
 * curve and the age (or composite standard units) the line gives at each depth step.
 */
public class LASFile
{
    /** Depth step of the curve, in the depth units of the file */
    static final double STEP = 0.5;
    /** Value written where the line gives no age */
    static final double NULL_VALUE = -999.25;

    /**
     * Writes the file.
     *
     * @param fileName path of the file, overwritten
     * @param sbdb database of the composite standard of the line
     * @param loc the line of correlation
     * @param units depth units of the file: 'M' metres, 'F' feet
     * @param UWI unique well identifier for the header
     */
    public LASFile(String fileName, SBdb sbdb, LOC loc, Well well, char units, String UWI)
            throws IOException, SQLException
    {
        // The well's type is passed to both depth conversions, to and from the file's units.
        char type = well.getType();
        // depths in file units, top first
        double d1 = SB.convFromM(loc.getTopDepth(), units, type);
        double d2 = SB.convFromM(loc.getBaseDepth(), units, type);
        // Start is rounded up and stop rounded down to multiples of STEP, so every sample lies on
        // the line. E.g. 1203.3 to 1210.8 gives 1203.5 to 1210.5.
        double start = Math.ceil(Math.min(d1, d2) / STEP) * STEP;
        double stop = Math.floor(Math.max(d1, d2) / STEP) * STEP;
        // Any units character other than 'F' is labelled as metres in the header.
        String depthUnit = units == 'F' ? "F" : "M";

        // A preferred standard ID of 0 means no standard, which gives an age curve.
        CompositeStandard std = loc.getStdIDPref() > 0 ? sbdb.getCompositeStandard(loc.getStdIDPref()) : null;
        boolean isAge = std == null || std.isAgeScale();
        String curve = isAge ? "AGE" : "CSU";
        String curveUnit = isAge ? "MA" : "CSU";
        String curveDescr = (isAge ? "Age" : "Composite standard units") + " from line of correlation"
                + (std != null ? ", standard " + std.getName() : "");

        // Overwrites an existing file; it is closed in finally even if a write fails.
        FileWriter out = new FileWriter(fileName);
        try {
            out.write("~VERSION INFORMATION\r\n");
            out.write(line("VERS", "", "2.0", "CWLS LOG ASCII STANDARD - VERSION 2.0"));
            out.write(line("WRAP", "", "NO", "ONE LINE PER DEPTH STEP"));
            out.write("~WELL INFORMATION\r\n");
            out.write("#MNEM.UNIT              DATA                       DESCRIPTION\r\n");
            out.write(line("STRT", depthUnit, number(start, 4), "START DEPTH"));
            out.write(line("STOP", depthUnit, number(stop, 4), "STOP DEPTH"));
            out.write(line("STEP", depthUnit, number(STEP, 4), "STEP"));
            out.write(line("NULL", "", number(NULL_VALUE, 4), "NULL VALUE"));
            // The company is left empty when the database has no licence.
            out.write(line("COMP", "", sbdb.licence != null ? sbdb.licence.getCompany() : "", "COMPANY"));
            out.write(line("WELL", "", well.getWellName(), "WELL"));
            out.write(line("CTRY", "", well.getHeader().getCountry(), "COUNTRY"));
            out.write(line("DATE", "", new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH).format(new Date()), "DATE"));
            out.write(line("UWI", "", UWI, "UNIQUE WELL ID"));
            out.write("~CURVE INFORMATION\r\n");
            out.write(line("DEPT", depthUnit, "", "DEPTH"));
            out.write(line(curve, curveUnit, "", curveDescr));
            out.write("~ASCII DEPT " + curve + "\r\n");
            // steps are counted, not added up, so the last depth is exact
            int nSteps = (int) Math.round((stop - start) / STEP);
            // When the line spans less than a step, e.g. 10.2 to 10.4, start 10.5 exceeds stop
            // 10.0 and no data lines are written.
            for (int i = 0; i <= nSteps && start <= stop; i++) {
                double depth = start + i * STEP;
                // Depth goes back to metres for getAge, without extrapolation, so only depths
                // within the nodes give values.
                double value = loc.getAge(SB.convToM(depth, units, type), false);
                // Any negative value, including the -1 getAge returns off the line, is written as
                // NULL_VALUE.
                out.write(String.format(Locale.ENGLISH, "%12.4f %12.4f\r\n", depth, value < 0 ? NULL_VALUE : value));
            }
        } finally {
            out.close();
        }
    }

    /** A header line: mnemonic, unit after the dot, data, and the description after the colon */
    private static String line(String mnem, String unit, String data, String descr)
    {
        // Fixed column widths. Values longer than a column push the later columns right, and null
        // data is written as empty.
        return String.format(Locale.ENGLISH, " %-4s.%-10s %-26s: %s\r\n", mnem, unit, data == null ? "" : data, descr);
    }

    private static String number(double value, int dp)
    {
        // Locale.ENGLISH keeps a dot as the decimal separator whatever the default locale.
        return String.format(Locale.ENGLISH, "%." + dp + "f", value);
    }
}
