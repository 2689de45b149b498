/*
 * Subclass of SBException, so handlers catching SBException also receive privilege refusals.
 */
package util;

/**
 * Thrown when the user's privileges do not allow an edit.
 */
public class SBPrivilegeException extends SBException {

    public SBPrivilegeException(String message) {
        super(message);
    }
}
