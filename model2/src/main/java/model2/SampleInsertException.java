/*
 * Builds the refusal message for a duplicate sample, adding the existing sample's ID only when
 * that sample is given.
 */
package model2;

import util.SBException;

/**
 * Thrown when a sample cannot be inserted in a well's sample list because an equal sample is
 * already there.
 */
public class SampleInsertException extends SBException {

    /**
     * @param message the message, naming the sample that was refused
     * @param existing the sample already in the list
     */
    public SampleInsertException(String message, Sample existing) {
        // A null existing sample, or one whose ID is zero or below, leaves the message unchanged.
        super(message + (existing != null && existing.getSampID() > 0
                ? " (already in the well as sample ID: " + existing.getSampID() + ")" : ""));
    }
}
