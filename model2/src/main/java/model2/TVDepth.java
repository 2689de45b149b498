/*
 * Holds one immutable survey station, built from values, by copying another station, or from a
 * TVDData XML element whose lengths are converted to metres using the units that element names.
 * TVDList reads the package-private fields directly for interpolation, storage and export.
 */
package model2;

import org.jdom.Element;

import util.SB;

/**
 * One station of a deviation survey: the measured (drilled) depth with, where known, the true
 * vertical depth, inclination and azimuth in degrees, vertical section, and north and east offsets.
 * Lengths are in metres.
 */
public class TVDepth {

    final double ddepth;
    final Double tvd;
    /**
     * Angles are Float and lengths Double so that null can mark an unknown value.
     */
    final Float incl;
    final Float azim;
    final Double vs;
    final Double north;
    final Double east;

    public TVDepth(double ddepth, Double tvd, Float incl, Float azim, Double vs, Double north, Double east) {
        this.ddepth = ddepth;
        this.tvd = tvd;
        this.incl = incl;
        this.azim = azim;
        this.vs = vs;
        this.north = north;
        this.east = east;
    }

    public TVDepth(TVDepth tvdepth) {
        this(tvdepth.ddepth, tvdepth.tvd, tvdepth.incl, tvdepth.azim, tvdepth.vs, tvdepth.north, tvdepth.east);
    }

    /** A station read from an XML TVDData element. */
    TVDepth(Element xml) {
        // Units come from the element itself, and every length below is converted from them to
        // metres.
        char units = LithInterval.xmlUnits(xml);
        // MD is required: when it is absent, getChildTextNormalize gives null and parseDouble
        // throws.
        ddepth = SB.convToM(Double.parseDouble(xml.getChildTextNormalize("MD")), units);
        tvd = xmlLength(xml, "TVD", units);
        String strg = xml.getChildTextNormalize("Inclination");
        // Angles are taken as written, without unit conversion, matching what TVDList.writeXML
        // emits.
        incl = (strg == null) ? null : Float.valueOf(strg);
        strg = xml.getChildTextNormalize("Azimuth");
        azim = (strg == null) ? null : Float.valueOf(strg);
        vs = xmlLength(xml, "VS", units);
        north = xmlLength(xml, "North", units);
        east = xmlLength(xml, "East", units);
    }

    private static Double xmlLength(Element xml, String name, char units) {
        String strg = xml.getChildTextNormalize(name);
        // A missing child gives null rather than 0.
        return (strg == null) ? null : Double.valueOf(SB.convToM(Double.parseDouble(strg), units));
    }

    public double getDDepth() {
        return ddepth;
    }

    public Double getTVDepth() {
        return tvd;
    }

    public Float getInclination() {
        return incl;
    }

    public Float getAzumith() {
        return azim;
    }

    public Double getVS() {
        return vs;
    }

    public Double getNorth() {
        return north;
    }

    public Double getEast() {
        return east;
    }

    @Override
    public String toString() {
        return "MD " + ddepth + " TVD " + tvd;
    }
}
