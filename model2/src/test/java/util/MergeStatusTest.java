/*
 * Checks MergeStatus, with the status constants taken from SbugsStatus by implementing it. The
 * static merge combines the states of two parts, and an instance starts from a state that its
 * field comparisons can only lower.
 */
package util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class MergeStatusTest implements SbugsStatus {

    @Test
    public void mergesStatesOfParts() {
        // UNKNOWN and null give way to the other state, equal states stay, STORED with NOTSTORED
        // gives PARTSTORED, and CONFLICT wins over all.
        assertSame(STORED, MergeStatus.merge(UNKNOWN, STORED));
        assertSame(NOTSTORED, MergeStatus.merge(NOTSTORED, null));
        assertSame(STORED, MergeStatus.merge(STORED, STORED));
        assertSame(PARTSTORED, MergeStatus.merge(STORED, NOTSTORED));
        assertSame(PARTSTORED, MergeStatus.merge(PARTSTORED, STORED));
        assertSame(CONFLICT, MergeStatus.merge(NOTSTORED, CONFLICT));
        assertSame(CONFLICT, MergeStatus.merge(CONFLICT, STORED));
    }

    @Test
    public void comparesFieldsWithOtherCopy() {
        MergeStatus m = new MergeStatus(STORED);
        assertEquals(5.0, m.compareDoubleField("grid x", 0.0, 5.0), 0);   // missing here: taken over
        // With true, case and surrounding blanks are ignored; the tiny float difference also
        // counts as equal, so the state stays STORED.
        m.compareStringField("Label", "core", " CORE ", true);
        m.compareFloatField("Weight", 1.5f, 1.5000001f);
        assertSame(STORED, m.getStatus());
        // 3 here against 0 in the other copy lowers STORED to PARTSTORED.
        m.compareIntField("Proximal", 3, 0);                              // missing there
        assertSame(PARTSTORED, m.getStatus());
        m.compareStringField("Picker", "AB", "CD", true);                 // different
        assertSame(CONFLICT, m.getStatus());
    }
}
