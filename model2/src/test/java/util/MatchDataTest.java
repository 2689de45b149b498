/*
 * Checks how MatchData pairs workspace items with database items by their sort keys. Items with
 * equal keys, or whose keys the isFuncEquivalent rule links, share one entry, and an item with no
 * partner gets an entry with null on the other side. The assertions expect the entries in key
 * order, 100, 200-210, 300, 400, whatever the order of the input lists.
 */
package util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.Arrays;
import org.junit.Test;

public class MatchDataTest {

    /** A depth range; a single depth stands for the same data as a range starting there. */
    private static class Item implements SortEntry {
        final String key;
        Item(String key) {
            this.key = key;
        }
        @Override
        public String getSortEntry() {
            return key;
        }
        @Override
        public boolean isFuncEquivalent(SortEntry e) {
            // Equivalent when the other key starts with this key and a dash: "100" matches
            // "100-110", but "100-110" does not match "100".
            return e.getSortEntry().startsWith(key + "-");
        }
    }

    @Test
    public void pairsWorkspaceWithDatabaseObjects() throws Exception {
        Item ws1 = new Item("100"), ws2 = new Item("200-210"), ws3 = new Item("400");
        Item db1 = new Item("100-110"), db2 = new Item("200-210"), db3 = new Item("300");
        MatchData<Item> data = new MatchData<>();
        // The database list is given out of order, db3 before db2, to show that the result does
        // not follow the input order.
        data.init(Arrays.asList(ws1, ws2, ws3), Arrays.asList(db1, db3, db2));
        // Two pairs, one database-only entry (300) and one workspace-only entry (400).
        assertEquals(4, data.size());
        assertSame(ws1, data.get(0).getWs());     // equivalent
        assertSame(db1, data.get(0).getDb());
        assertSame(db2, data.get(1).getDb());     // same key
        assertNull(data.get(2).getWs());          // database only, in key order
        assertSame(db3, data.get(2).getDb());
        assertNull(data.get(3).getDb());          // workspace only
        // A null workspace list is accepted, and init replaces the earlier content, leaving one
        // entry.
        data.init(null, Arrays.asList(db3));
        assertEquals(1, data.size());
    }
}
