/*
 * Pairs a lithology with its percentage in a sample and records whether that pair is in the
 * database. SampleLithology reads the stored flag to report its status and sets the flag after
 * writing. Units come from user or DEX input, from database rows, as copies of other units, or
 * from the XML that writeXML produces.
 */
package model2;

import java.io.BufferedWriter;
import java.io.IOException;
import java.sql.SQLException;

import org.jdom.Element;

import util.SB;
import util.SBException;

/**
 * One lithology of a sample and its percentage of the sample (a row of table SBSLITH: well_id,
 * samp_id, lith_id, percnt).
 */
public class SampleLithologyUnit {

    private final Lithology description;
    private final int percent;
    /** True when the unit was read from, or written to, the database */
    boolean stored;

    /**
     * A unit not yet stored, as read from a DEX file or entered by the user.
     */
    public SampleLithologyUnit(Lithology description, int percent) {
        this.description = description;
        this.percent = percent;
        this.stored = false;
    }

    /**
     * A unit read from the database.
     */
    SampleLithologyUnit(SBdb db, Lithology description, int percent) {
        this.description = description;
        this.percent = percent;
        // When db is not connected, a unit built from a row still counts as not stored.
        this.stored = db.isConnected();
    }

    /**
     * A copy of another unit, not yet stored.
     */
    public SampleLithologyUnit(SampleLithologyUnit unit) {
        // The copy loses the stored flag, so copied units have to be written again before they
        // count as stored.
        this(unit.description, unit.percent);
    }

    /**
     * A unit read from the content of an XML Lithology element written by {@link #writeXML}.
     * A lithology unknown to db keeps its ID and description from the file.
     */
    SampleLithologyUnit(SBdb db, Element xml) throws SQLException, SBException {
        String strg = xml.getChildTextNormalize("LithologyID");
        if (strg == null || strg.isEmpty()) {
            throw new SBException("Sample lithology without LithologyID in XML");
        }
        // A non-numeric LithologyID throws NumberFormatException rather than SBException.
        int lithID = Integer.parseInt(strg);
        Lithology lith = db.getLithdesc().getLithology(lithID);
        if (lith == null) {
            lith = new Lithology(lithID, xml.getChildTextNormalize("Description"));
        }
        description = lith;
        strg = xml.getChildTextNormalize("Percent");
        // A missing or empty Percent reads as 0.
        percent = (strg == null || strg.isEmpty()) ? 0 : Integer.parseInt(strg);
        stored = false;
    }

    public Lithology getDescription() {
        return description;
    }

    public int getPercent() {
        return percent;
    }

    /**
     * Writes the lithology ID, description and percentage as children of the caller's Lithology
     * element.
     */
    void writeXML(BufferedWriter out, int indent) throws IOException {
        // Builds a string of indent spaces; an indent of zero or less gives none.
        String ind = new String();
        while (ind.length() < indent) {
            ind += ' ';
        }
        out.write(ind + "<LithologyID>" + description.getLithID() + "</LithologyID>\n");
        out.write(ind + "<Description>" + SB.getXMLstring(description.getDescr()) + "</Description>\n");
        out.write(ind + "<Percent>" + percent + "</Percent>\n");
    }
}
