/*
 * Pairs workspace objects with database objects for the same data and keeps the pairs as sorted
 * rows. init is called first, with both lists, to build the rows; size and get then read them by
 * index. A pair's getWs or getDb is null on the side that has no partner.
 */
package util;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Rows pairing workspace objects with the database objects that stand for the same data, for
 * the match windows and for storing a workspace. Each row holds a workspace object, a database
 * object, or both.
 * @param <T> kind of object paired
 */
public class MatchData<T extends SortEntry> {

    /**
     * One row: a workspace object and its database partner; either may be null.
     */
    public static class MatchPair<T> {

        private final T ws;
        private final T db;

        MatchPair(T ws, T db) {
            this.ws = ws;
            this.db = db;
        }

        /** @return the workspace object, or null */
        public T getWs() {
            return ws;
        }

        /** @return the database object, or null */
        public T getDb() {
            return db;
        }

        /**
         * The key a row sorts on: the workspace side when present, else the database side. init
         * never builds a row with both sides null.
         */
        private SortEntry key() {
            return (SortEntry) (ws != null ? ws : db);
        }
    }

    private final List<MatchPair<T>> pairs = new ArrayList<>();

    /**
     * Rebuilds the rows. Each workspace object is paired with the first unpaired database object
     * with the same sort key, failing that with the first one it is functionally equivalent to.
     * Database objects left over get rows of their own. Rows are ordered by the sort key of their
     * workspace object (of their database object where there is none); rows with equal keys keep
     * the order of the lists.
     * @param wsList workspace objects, or null for none
     * @param dbList database objects, or null for none
     */
    public void init(List<? extends T> wsList, List<? extends T> dbList) throws SBException, SQLException {
        pairs.clear();
        // A copy, so dbList itself is left untouched. Entries are removed as they are paired, so
        // each database object ends up in at most one row.
        List<T> free = new ArrayList<>();
        if (dbList != null) {
            free.addAll(dbList);
        }
        if (wsList != null) {
            for (T ws : wsList) {
                int found = -1;
                for (int i = 0; i < free.size() && found < 0; i++) {
                    if (ws.getSortEntry().equals(free.get(i).getSortEntry())) {
                        found = i;
                    }
                }
                // Equivalence is tried only after the whole list has failed the exact key test, so
                // a later key match wins over an earlier equivalent object.
                for (int i = 0; i < free.size() && found < 0; i++) {
                    if (ws.isFuncEquivalent(free.get(i))) {
                        found = i;
                    }
                }
                pairs.add(new MatchPair<>(ws, found < 0 ? null : free.remove(found)));
            }
        }
        for (T db : free) {
            pairs.add(new MatchPair<>(null, db));
        }
        // List.sort is stable, so rows with equal keys keep insertion order: workspace rows in
        // wsList order, then leftover database rows.
        pairs.sort(Comparator.comparing(pair -> pair.key().getSortEntry()));
    }

    /** @return the number of rows */
    public int size() {
        return pairs.size();
    }

    /** @return row i */
    public MatchPair<T> get(int i) {
        return pairs.get(i);
    }
}
