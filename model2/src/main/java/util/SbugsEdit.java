/*
 * Tracks two flags for each edit: done says whether its change is in place, and alive turns false
 * after die. canUndo and canRedo each need alive and the matching done value, so exactly one of
 * them is true until the edit dies.
 */
package util;

import java.sql.SQLException;
import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

/**
 * An undoable edit that is built first and applied afterwards: doEdit applies it the first
 * time (usually through redo). Until then it can be redone but not undone; after it is applied
 * it can be undone, after an undo redone, and so on.
 */
public abstract class SbugsEdit extends AbstractUndoableEdit {

    private boolean done = false;
    private boolean alive = true;

    /** Applies the edit for the first time. */
    public abstract void doEdit() throws SBException, SQLException;

    @Override
    public boolean canUndo() {
        return alive && done;
    }

    @Override
    public boolean canRedo() {
        return alive && !done;
    }

    /** Marks the edit undone; subclasses undo their change and then call this. */
    @Override
    public void undo() throws CannotUndoException {
        if (!canUndo()) {
            throw new CannotUndoException();
        }
        // Throws unless the edit is applied and alive, so a second undo in a row fails.
        done = false;
    }

    /** Marks the edit done; subclasses make their change and then call this. */
    @Override
    public void redo() throws CannotRedoException {
        if (!canRedo()) {
            throw new CannotRedoException();
        }
        done = true;
    }

    @Override
    public void die() {
        // After this neither undo nor redo is allowed, whatever done says.
        alive = false;
        super.die();
    }
}
