/*
 * Reads files of this layout through SbugsReader, changing only how the taxon field of an
 * occurrence line becomes a Taxon. A numeric field found in the TAXA list is used from there; any
 * other field is looked up or created by name in the workspace. The specID counter carries across
 * calls, so new taxa get distinct IDs.
 */
package model2;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import util.SBException;

/**
 * Reads a text file of the old version of the program as SIS writes it: the layout read by
 * SbugsReader, except that the occurrence lines name their taxa ("F name  R?  CM  coarse  medium
 * fine  abundance") and the file needs no TAXA list. A taxon is made in the workspace for each
 * name not yet known.
 */
public class SISSbugsReader extends SbugsReader
{
    /**
     * @param analyst abbreviation of the analyst of analyses that name none
     * @throws SBException for a malformed line, with its number
     */
    public SISSbugsReader(String fileName, SBdb ws, List<Integer> dataTypes, String analyst)
            throws IOException, SBException, SQLException
    {
        super(fileName, ws, dataTypes, analyst);
    }

    /**
     * The taxon of an occurrence line: a taxon of the TAXA list when the field is its ID,
     * otherwise the taxon of that name.
     */
    @Override
    Taxon taxonOf(String field, Map<Integer, Taxon> taxa, int lineNo) throws SBException, SQLException
    {
        // An empty field is an error that reports the line number.
        if (field.isEmpty()) throw new SBException("No taxon named on line " + lineNo);
        try {
            // A numeric field missing from the list falls through to the name lookup, as a
            // non-numeric field does.
            Taxon taxon = taxa.get(Integer.valueOf(field));
            if (taxon != null) return taxon;
        } catch (NumberFormatException e) {
            // a name, not an ID
        }
        // freeSpecID gives an unused spec ID at or after the current counter, and getTaxon called
        // with true may create the taxon under it.
        specID = CSVReader.freeSpecID(ws, specID);
        Taxon taxon = ws.getTaxon(field, specID, true);
        // an ID taken by the new taxon is not offered again
        if (taxon.getSpecID() == specID) specID++;
        return taxon;
    }
}
