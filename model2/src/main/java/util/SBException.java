/*
 * Carries a user message and, optionally, a list of the items that broke the rule; the list is set
 * after construction and stays null until setData is called.
 */
package util;

import java.util.List;

/**
 * A failure of a data rule, with a message for the user. It can carry a list of the items
 * that caused it, so the window that catches it can list them.
 */
public class SBException extends Exception {

    private List<?> data;

    public SBException(String message) {
        super(message);
    }

    /** Attaches the items that caused the failure. */
    public void setData(List<?> data) {
        this.data = data;
    }

    /** @return the items attached with setData, or null */
    public List<?> getData() {
        return data;
    }
}
