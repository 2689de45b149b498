/*
 * Groups edits under one name so an undo manager treats them as one step; doEdits applies queued
 * edits in insertion order, recursing into nested groups, then closes the group.
 */
package util;

import java.sql.SQLException;
import javax.swing.undo.CompoundEdit;
import javax.swing.undo.UndoableEdit;

/**
 * A named group of edits that is undone and redone as one step. Its edits may be added already
 * applied, or added first and applied together with doEdits.
 */
public class SbugsCompoundEdit extends CompoundEdit {

    private final String presentationName;

    public SbugsCompoundEdit(String presentationName) {
        this.presentationName = presentationName;
    }

    @Override
    public String getPresentationName() {
        return presentationName;
    }

    /**
     * Applies the edits in the order they were added (doEdit of each SbugsEdit, doEdits of each
     * SbugsCompoundEdit; other edits are taken as applied already) and closes the group, so the
     * applied group can be posted for undo.
     */
    public void doEdits() throws SBException, SQLException {
        for (UndoableEdit edit : edits) {
            if (edit instanceof SbugsEdit) {
                ((SbugsEdit) edit).doEdit();
            } else if (edit instanceof SbugsCompoundEdit) {
                ((SbugsCompoundEdit) edit).doEdits();
            }
        }
        // Closing the group stops it from absorbing further edits and lets it be undone; if an
        // edit above throws, this is skipped and the group stays open with the earlier edits
        // applied.
        end();
    }
}
