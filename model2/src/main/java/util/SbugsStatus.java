package util;

import java.awt.Color;

/**
 * Storage states of a data object compared with the database. Each state is a colour, so the
 * windows can show it directly; objects hold one of these instances and compare it with ==.
 */
public interface SbugsStatus {

    /** Not worked out yet. */
    Color UNKNOWN = new Color(128, 128, 128);
    /** Held in the database exactly as here. */
    Color STORED = new Color(0, 128, 0);
    /** Not in the database. */
    Color NOTSTORED = new Color(0, 0, 255);
    /** In the database, but with parts or values that still have to be stored. */
    Color PARTSTORED = new Color(204, 102, 0);
    /** Differs from the database copy. */
    Color CONFLICT = new Color(255, 0, 0);
}
