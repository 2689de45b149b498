/*
 * Holds and persists the settings of a depth/age panel as one '|'-separated string: whether its
 * line of correlation may be edited, the composite standard of the age axis and the axis's age
 * range. decode reads the fields in order: first the read-only flag, then the standard (fetched
 * through db by ID, with 0 meaning none), then the age range. A field that is missing or empty
 * leaves its value unchanged. Both the standard and the range are applied through sBlock, the same
 * block the panel's header draws, so the axis shows the values stored here.
 */
package rensaza;

import java.sql.SQLException;

import model2.CompositeStandard;
import model2.InterpHdr;
import model2.SBdb;

import util.SBException;

/**
 * Properties of a depth/age panel: the interpretation whose line of correlation is drawn, the
 * composite standard its ages are read against, and the age axis. The age axis is a scheme block
 * ({@link #sBlock}) running across the panel, whose panels (e.g. the composite standard's events)
 * are drawn in the panel's header. Stored as the '|'-separated string of {@link #encode}.
 */
public class PanelWellDepthAgeProperties extends PanelProperties {

    /** Length of the age axis across the panel, in mm */
    static final float AGE_AXIS_LENGTH = 150f;

    /** The interpretation whose line of correlation is drawn; null for none */
    InterpHdr interp = null;
    /** The age axis: a scheme block whose range is the ages shown */
    SchemeBlock sBlock = new SchemeBlock();
    /** Whether the line of correlation may not be edited on the chart */
    boolean readOnly;

    private CompositeStandard cmpStd = null;
    /**
     * Connection decode uses to fetch the composite standard from its stored ID.
     */
    private final SBdb db;

    /**
     * @param db the database connection
     * @param readOnly whether the line of correlation may not be edited on the chart
     */
    PanelWellDepthAgeProperties(SBdb db, boolean readOnly) {
        this.db = db;
        this.readOnly = readOnly;
        // the block's default range, at the axis length
        setSBlockAgeRange(sBlock.getTopDepth(), sBlock.getBaseDepth());
    }

    /** The composite standard of the age axis; null if none */
    CompositeStandard getCmpStd() {
        return cmpStd;
    }

    /**
     * Sets the composite standard of the age axis, and shows it in the axis' composite standard
     * panels (one is added if there is none).
     * @param std the standard; null for none
     * @param sbdb the database connection
     */
    void setCmpStd(CompositeStandard std, SBdb sbdb) {
        cmpStd = std;
        // shown records whether any composite standard panel exists. A null standard is still
        // passed to existing panels, but a panel is never added for it.
        boolean shown = false;
        for (SBPanel panel : sBlock.panels) {
            if (panel instanceof PanelCompositeStandard) {
                ((PanelCompositeStandard) panel).setCompositeStandard(std);
                shown = true;
            }
        }
        if (!shown && std != null) {
            sBlock.addPanel(new PanelCompositeStandard(std, sbdb, sBlock));
        }
    }

    /**
     * Sets the ages shown across the panel, keeping the axis length.
     * @param minAge youngest age, at the left
     * @param maxAge oldest age, at the right
     */
    void setSBlockAgeRange(float minAge, float maxAge) {
        sBlock.setTopDepth(minAge);
        sBlock.setBaseDepth(maxAge);
        // The scale is ages per 1000 mm of page, so the range fills AGE_AXIS_LENGTH. Ages 10 to 40
        // give 30 * 1000 / 150 = 200. An empty or reversed range keeps the previous scale instead
        // of dividing by zero or going negative.
        if (maxAge > minAge) {
            sBlock.setScale((maxAge - minAge) * 1000f / AGE_AXIS_LENGTH);
        }
    }

    @Override
    String encode() {
        // Four fields, each followed by '|': the read-only flag, the standard ID (0 for none), the
        // youngest age and the oldest age, e.g. "1|12|0.0|150.0|".
        return (readOnly ? 1 : 0) + "|" + (cmpStd != null ? cmpStd.getStdID() : 0) + "|"
                + sBlock.getTopDepth() + "|" + sBlock.getBaseDepth() + "|";
    }

    @Override
    void decode(String props) throws SBException, SQLException {
        // The default split drops the trailing empty field, so the string above gives four
        // elements.
        String[] s = props.split("\\|");
        try {
            if (s.length > 0 && !s[0].isEmpty()) {
                readOnly = s[0].equals("1");
            }
            if (s.length > 1 && !s[1].isEmpty()) {
                int stdID = Integer.parseInt(s[1]);
                // A positive ID is fetched from the database. An ID of 0 or less clears the
                // standard from every composite standard panel.
                setCmpStd(stdID > 0 ? db.getCompositeStandard(stdID) : null, db);
            }
            // Both ages are needed; a string with only one of them leaves the range unchanged.
            if (s.length > 3 && !s[2].isEmpty() && !s[3].isEmpty()) {
                setSBlockAgeRange(Float.parseFloat(s[2]), Float.parseFloat(s[3]));
            }
        } catch (NumberFormatException nfe) {
            // A malformed number ends decoding; fields read before it stay applied.
            throw new SBException("Invalid depth/age panel properties: " + props);
        }
    }
}
