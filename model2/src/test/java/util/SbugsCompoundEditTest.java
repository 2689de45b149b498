/*
 * Checks SbugsEdit and SbugsCompoundEdit with Swing's UndoManager. LogEdit writes every apply and
 * undo to the shared log, so the order of the steps can be asserted in one string. A single edit
 * can be undone only after doEdit, and a group applies its members, nested groups included, in
 * order, then is undone and redone as one step with the members in reverse and forward order.
 */
package util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import javax.swing.undo.UndoManager;
import org.junit.Test;

public class SbugsCompoundEditTest {

    private final List<String> log = new ArrayList<>();

    /** An edit that is applied through redo, as the model's edits are. */
    private class LogEdit extends SbugsEdit {
        final String name;
        LogEdit(String name) {
            this.name = name;
        }
        @Override
        public void doEdit() {
            redo();
        }
        @Override
        public void redo() {
            log.add("do " + name);
            super.redo();
        }
        @Override
        public void undo() {
            log.add("undo " + name);
            super.undo();
        }
    }

    @Test
    public void appliesGroupOnceAndUndoesItAsOneStep() throws Exception {
        LogEdit single = new LogEdit("a");
        // A new SbugsEdit cannot be undone until doEdit has applied it.
        assertFalse(single.canUndo());
        single.doEdit();
        assertTrue(single.canUndo());

        SbugsCompoundEdit inner = new SbugsCompoundEdit("inner");
        inner.addEdit(new LogEdit("c"));
        SbugsCompoundEdit group = new SbugsCompoundEdit("group");
        group.addEdit(new LogEdit("b"));
        group.addEdit(inner);
        group.doEdits();                    // applies b, then c, and closes the group

        UndoManager undo = new UndoManager();
        undo.addEdit(group);
        undo.addEdit(single);               // not swallowed by the closed group
        // The first undo reverts a, the last edit added; the second reverts the whole group, c
        // before b; the redo applies b and c again.
        undo.undo();
        undo.undo();
        undo.redo();
        assertEquals("[do a, do b, do c, undo a, undo c, undo b, do b, do c]", log.toString());
        assertEquals("group", group.getPresentationName());
    }
}
