/*
 * Answers modal windows from a Swing timer. answer queues steps and starts the timer once; each
 * tick hands every newly shown JDialog the next queued step, run on the event thread. done stops
 * the timer and fails the test if a step was left over or a window came with no step. Steps are
 * used strictly in the order windows are first seen, so a test must queue them in the order its
 * windows open. The reflective helpers reach a dialog's private components by field name to type,
 * select and press.
 */
package rensaza;

import static org.junit.Assert.assertEquals;

import java.awt.Window;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.function.Consumer;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.text.JTextComponent;

/**
 * Answers, as a user would, the modal windows that a dialog under test opens (message boxes,
 * file choosers, sub-dialogs), and reaches the dialogs' private fields.
 */
final class Dialogs {

    /**
     * Steps still waiting. The deque is concurrent because answer adds from the test thread while
     * the timer polls on the event thread.
     */
    private static final Deque<Consumer<JDialog>> steps = new ConcurrentLinkedDeque<>();
    /** Text of the windows that came when no step was left; they are closed */
    private static final List<String> unexpected = new ArrayList<>();
    /**
     * Windows already handed a step, so each window is answered once however many ticks see it.
     * Weak keys let disposed windows be collected.
     */
    private static final Set<Window> seen = Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Null while nothing is being answered; done resets it so the next answer starts a new timer.
     */
    private static Timer timer;

    private Dialogs() {
    }

    /** Runs the steps, one on each modal window that is shown next, in turn */
    @SafeVarargs
    static void answer(Consumer<JDialog>... next) {
        // Steps go to the back of the queue, so a second call before done adds to the steps still
        // waiting.
        steps.addAll(Arrays.asList(next));
        // Only the first call after done creates the timer; later calls just feed the queue.
        if (timer == null) {
            // Every 40 ms the action scans all windows on the event thread. A JDialog that is
            // showing and not yet in seen takes one step.
            timer = new Timer(40, e -> {
                for (Window w : Window.getWindows()) {
                    if (w instanceof JDialog && w.isShowing() && seen.add(w)) {
                        JDialog d = (JDialog) w;
                        Consumer<JDialog> step = steps.poll();
                        // With the queue empty, the window's text is recorded and the window
                        // disposed, so an unplanned message box cannot block the test; done then
                        // reports it.
                        if (step == null) {
                            unexpected.add(text(d));
                            step = JDialog::dispose;
                        }
                        Consumer<JDialog> run = step;
                        // The step runs in a later event, so the timer action never waits on it. A
                        // step that opens another modal window waits inside its own event while
                        // that inner window is found and answered.
                        SwingUtilities.invokeLater(() -> {
                            // Any failure of a step, assertion errors included, is recorded with
                            // the window's text and the window is disposed. The modal call in the
                            // test then returns, and done reports the failure.
                            try {
                                run.accept(d);
                            } catch (Throwable t) {
                                unexpected.add(t + " in " + text(d));
                                d.dispose();
                            }
                        });
                    }
                }
            });
            timer.start();
        }
    }

    /** Stops answering; checks that every step ran and no other window came */
    static void done() {
        // The timer is stopped first so it cannot take steps or record windows while the lists are
        // read and cleared.
        if (timer != null) {
            timer.stop();
            timer = null;
        }
        // The lists are copied and cleared before asserting, so a failed check still leaves them
        // empty for the next test.
        List<String> left = new ArrayList<>(unexpected);
        int n = steps.size();
        unexpected.clear();
        steps.clear();
        // Comparing the list's text with "[]" puts every unexpected window's text into the failure
        // message.
        assertEquals("windows not expected", "[]", left.toString());
        assertEquals("steps not run", 0, n);
    }

    /** The message of an option pane, else the window title */
    static String text(JDialog d) {
        // The first option pane's message wins over the window title.
        List<JOptionPane> panes = Gui.all(d, JOptionPane.class);
        Object m = panes.isEmpty() ? d.getTitle() : panes.get(0).getMessage();
        // An array message gives only its first element; a null title comes out as "null" through
        // String.valueOf.
        return String.valueOf(m instanceof Object[] ? ((Object[]) m)[0] : m);
    }

    /**
     * A step that presses the named button, whatever the window says.
     */
    static Consumer<JDialog> press(String button) {
        return d -> Gui.click(d, button);
    }

    /** Checks that a message box tells the text, and closes it */
    static Consumer<JDialog> says(String part) {
        return d -> {
            // The check is a substring match. A mismatch throws into the catch in answer, which
            // records it and closes the window.
            if (!text(d).contains(part)) {
                throw new AssertionError("expected '" + part + "'");
            }
            Gui.click(d, "OK");
        };
    }

    /** Types into the input field of an option pane and presses OK */
    static Consumer<JDialog> input(String value) {
        return d -> {
            // The predicate accepts any text field, so the window is expected to hold just one.
            Gui.find(d, JTextField.class, f -> true).setText(value);
            Gui.click(d, "OK");
        };
    }

    /** Chooses the file in a file chooser */
    static Consumer<JDialog> choose(java.io.File file) {
        return d -> {
            JFileChooser chooser = Gui.find(d, JFileChooser.class, c -> true);
            // approveSelection ends the chooser with the approve option, as the user's Open or
            // Save button would.
            chooser.setSelectedFile(file);
            chooser.approveSelection();
        };
    }

    /** Selects an item of the window's list and presses the button */
    static Consumer<JDialog> pick(int item, String button) {
        return d -> {
            // Only a list long enough to hold the index qualifies, so a shorter list elsewhere in
            // the window is passed over.
            Gui.find(d, JList.class, l -> l.getModel().getSize() > item).setSelectedIndex(item);
            Gui.click(d, button);
        };
    }

    /** A private field of an object */
    @SuppressWarnings("unchecked")
    static <T> T get(Object o, String name) {
        // The search climbs from the object's own class through its superclasses; the most derived
        // declaration of a name wins.
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                // setAccessible lets the private field be read. A read that is still refused ends
                // as an AssertionError, so the test fails plainly.
                f.setAccessible(true);
                return (T) f.get(o);
            } catch (NoSuchFieldException e) {
                // in the superclass
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        // Reached only when no class in the chain declares the name.
        throw new AssertionError("no field " + name);
    }

    /** Types text into a private text field of a dialog */
    static void type(Object o, String field, String text) {
        // The cast to JTextComponent happens here at the call, so a field of another type fails
        // with ClassCastException.
        Dialogs.<JTextComponent>get(o, field).setText(text);
    }

    /** Selects the rows of a private table of a dialog */
    static void select(Object o, String table, int first, int last) {
        // first and last are inclusive row indices.
        Dialogs.<JTable>get(o, table).setRowSelectionInterval(first, last);
    }

    /** Presses a private button, check box or radio button of a dialog */
    static void click(Object o, String button) {
        // Any AbstractButton field qualifies, so this covers check boxes and radio buttons; it is
        // handed to Gui.press.
        Gui.press(Dialogs.<javax.swing.AbstractButton>get(o, button));
    }
}
