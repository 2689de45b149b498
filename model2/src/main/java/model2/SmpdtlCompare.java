package model2;

import java.sql.SQLException;
import java.util.Comparator;

import util.SBException;

/**
 * Orders the analyses of a sample by discipline (in the order M, N, P, A), analyst and analysis
 * number.
 */
public class SmpdtlCompare implements Comparator<Smpdtl> {

    @Override
    public int compare(Smpdtl o1, Smpdtl o2) {
        int result = Integer.compare(SBdb.did2i(o1.getDiscID()), SBdb.did2i(o2.getDiscID()));
        if (result != 0) {
            return result;
        }
        result = analyst(o1).compareTo(analyst(o2));
        if (result != 0) {
            return result;
        }
        return Integer.compare(o1.getAnalyNo(), o2.getAnalyNo());
    }

    /**
     * The analyst's abbreviation, or the user ID when it cannot be looked up.
     */
    private static String analyst(Smpdtl dtl) {
        try {
            return dtl.getAnalyst();
        } catch (SQLException | SBException ex) {
            return String.valueOf(dtl.getHeader().getAnalystUsrid());
        }
    }
}
