package rensaza;

import java.sql.SQLException;

import util.SBException;

/**
 * The settings of a chart panel. The chart stores them as the string {@link #encode} writes and
 * gives that string back to {@link #decode} (or to the properties constructor taking a string)
 * when the chart is rebuilt.
 */
public abstract class PanelProperties {

    /** The settings as one string, read back by {@link #decode} */
    abstract String encode();

    /** Sets the properties from a string written by {@link #encode} */
    abstract void decode(String props) throws SBException, SQLException;
}
