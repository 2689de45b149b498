package util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import org.junit.Test;

public class DTMonitorTest {

    @Test
    public void takesRangeFromAggregateRow() throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:sqlite::memory:")) {
            DTMonitor monitor = new DTMonitor();
            monitor.setDepthFrom(99999);
            monitor.setDepthTo(-99999);
            ResultSet rs = c.createStatement().executeQuery(
                    "SELECT 1210.5 AS maxtop, NULL AS maxbot, NULL AS minbot, 1000.25 AS mintop");
            rs.next();
            monitor.setDataRanges(rs, "maxtop", "maxbot", "minbot", "mintop", true);
            assertTrue(monitor.isHasData());
            assertEquals(1000.25, monitor.getDepthFrom(), 0);
            assertEquals(1210.5, monitor.getDepthTo(), 0);

            rs = c.createStatement().executeQuery("SELECT NULL AS a, NULL AS b, NULL AS c, NULL AS d");
            rs.next();
            monitor.setDataRanges(rs, "a", "b", "c", "d", true);
            assertFalse(monitor.isHasData());
        }
    }
}
