/*
 * Places a well's depths on a chart block. When the block's scale type is TVD, measured depth is
 * turned into true vertical depth through the well's survey, and page positions are turned back
 * into measured depth. A depth the survey cannot give is used unchanged. The block also builds the
 * panels it can hold from a stored type and properties string, and ties interpretation panels to
 * its current interpretation.
 */
package rensaza;

import java.sql.SQLException;

import model2.Discipline;
import model2.IGDInterval;
import model2.SBdb;
import model2.TVDList;
import model2.TVDepth;
import model2.Well;

import util.SBException;

/**
 * A chart block showing one well down a depth scale: measured depth, or true vertical depth
 * from the well's deviation survey. In TVD the range min to max is read as TVD, and a measured
 * depth is placed at its TVD.
 */
public class WellBlock extends ChartBlock {

    /** Panel type of the well path panel (PanelWellVS.getType) */
    static final int TYPE_WELLVS = 44;

    /** The well shown */
    final Well well;
    /** The database the well's panels read */
    final SBdb db;

    WellBlock(Well well, SBdb db) {
        this.well = well;
        this.db = db;
    }

    /**
     * Start of the user preference keys under which a chart of a well is stored, e.g. "CH1W12."
     * (it ends in a character that is neither a digit nor an SQL LIKE wildcard, so the keys of
     * well 12 never match those of well 123).
     * @param wellID the well
     * @param tempID the kind of chart (e.g. 1 the well's data chart, 2 its depth/age chart)
     */
    static String getPrefKey(int wellID, int tempID) {
        return "CH" + tempID + "W" + wellID + ".";
    }

    @Override
    String getTitle() {
        return well.toString();
    }

    /**
     * Page position of a measured depth, in mm below the top of the data area; in TVD, of its
     * TVD (a depth the survey does not cover is taken as vertical).
     */
    @Override
    float scaleDepth(float depth) {
        // Converts to the scale's depth first, then to a page position.
        return scaleValue(getScaleDepth(depth));
    }

    /** Depth on the block's scale of a measured depth: its TVD on a TVD scale */
    double getScaleDepth(double depth) {
        return prop.scaleType == BlockProperties.ScaleType.TVD ? getTVD(depth) : depth;
    }

    /**
     * Measured depth at a page position below the top of the data area; in TVD, where the well
     * first reaches the TVD there (the inverse of scaleDepth)
     */
    float getMD(float y) {
        float depth = getDepth(y);
        if (prop.scaleType != BlockProperties.ScaleType.TVD) {
            return depth;
        }
        try {
            // the TVD runs straight between the stations, above the first and below the last
            TVDList list = well.getTVDlist(false);
            int n = list == null ? 0 : list.getSize();
            // The walk starts 1 above the first station, or at the depth itself with no survey,
            // and steps through each station, then 1 past the last, so depths outside the survey
            // are extrapolated from the end segments.
            double md = n > 0 ? list.getTopDD() - 1 : depth, tvd = getTVD(md);
            for (int i = 0; i <= n; i++) {
                double md2 = i < n ? list.get(i).getDDepth() : md + 1, tvd2 = getTVD(md2);
                // Only segments whose TVD increases are used, and the first that reaches the
                // wanted TVD wins; stations at MD 100 and 200 with TVD 100 and 180 map TVD 140 to
                // 100 + 100 × 40/80 = 150.
                if (tvd2 > tvd && (depth <= tvd2 || i == n)) {
                    return (float) (md + (md2 - md) * (depth - tvd) / (tvd2 - tvd));
                }
                md = md2;
                tvd = tvd2;
            }
        } catch (SQLException sql) {
            // On a read error the TVD is returned as if it were the measured depth.
            sql.printStackTrace();
        }
        return depth;
    }

    /** Page position of a true vertical depth, in mm below the top of the data area */
    float scaleTVD(double tvd) {
        return scaleValue(tvd);
    }

    /**
     * Makes a panel of a stored type for this block, showing the block's interpretation:
     * taxa of a discipline (SBdb.DTMICRO, DTNANNO, DTPALY, DTMACRO), zones (DTCHRONO, DTBIOZONE,
     * DTLITHOSTRAT), sequence picks (DTSEQUENCE) or the well path ({@link #TYPE_WELLVS}).
     * @param props the panel's properties string as its properties encode it; null for defaults
     * @return the panel; null for a type this block cannot make, or an interpretation panel
     * without an interpretation
     */
    SBPanel createPanel(int type, String props) throws SBException, SQLException {
        // -1 marks no interpretation; taxon panels and well path panels are still made without
        // one.
        int interpID = interp != null ? interp.getHeader().getInterpID() : -1;
        SBPanel panel;
        switch (type) {
            case SBdb.DTMICRO:
            case SBdb.DTNANNO:
            case SBdb.DTPALY:
            case SBdb.DTMACRO:
                panel = new PanelTaxonGroup(db, this, getDiscipline(type));
                break;
            case SBdb.DTCHRONO:
            case SBdb.DTBIOZONE:
            case SBdb.DTLITHOSTRAT:
                if (interpID < 0) {
                    return null;
                }
                int igdType = IGDInterval.dType2IGDtype(type);
                // Zone panels take their properties through the constructor and return at once, so
                // they skip the decode at the end.
                return props == null ? new PanelZones(db, this, igdType, interpID)
                        : new PanelZones(db, this, igdType, interpID, props);
            case SBdb.DTSEQUENCE:
                if (interpID < 0) {
                    return null;
                }
                panel = new PanelSQPicks(db, this, interpID, 0);
                break;
            case TYPE_WELLVS:
                if (props != null) {
                    // A stored well path panel keeps its saved range; only a new one gets the
                    // default range.
                    return new PanelWellVS(db, this, interpID, props);
                }
                // a new well path panel shows the whole horizontal length of the survey and plan
                PanelWellVS vs = new PanelWellVS(db, this, interpID);
                TVDList list = well.getTVDlist(false);
                // Without survey stations, the new panel keeps its own default range.
                if (list != null && list.getSize() > 0) {
                    java.awt.geom.Point2D.Float range = PanelWellVS.calcDefaultVSRange(this);
                    vs.setVS(range.x, range.y, true);
                }
                return vs;
            default:
                return null;
        }
        // The properties are decoded over the new panel's defaults, and only when the panel has a
        // properties object.
        if (props != null && panel.getProperties() != null) {
            panel.getProperties().decode(props);
        }
        return panel;
    }

    /** The discipline whose occurrences a taxon data type holds */
    static Discipline getDiscipline(int dType) {
        switch (dType) {
            case SBdb.DTNANNO:
                return Discipline.NANNO;
            case SBdb.DTPALY:
                return Discipline.PALY;
            case SBdb.DTMACRO:
                return Discipline.MACRO;
            default:
                // Any type not listed, DTMICRO included, maps to the micro discipline.
                return Discipline.MICRO;
        }
    }

    /** TVD of a measured depth from the deviation survey; the depth itself where it has none */
    private double getTVD(double depth) {
        try {
            TVDList list = well.getTVDlist(false);
            if (list != null && list.getSize() > 0) {
                TVDepth tvd = list.getTVD(depth);
                // A lookup with no result or an empty TVD falls back to the measured depth.
                if (tvd != null && tvd.getTVDepth() != null) {
                    return tvd.getTVDepth();
                }
            }
        } catch (SQLException sql) {
            // A read error is printed and the measured depth is used, so drawing goes on.
            sql.printStackTrace();
        }
        return depth;
    }
}
