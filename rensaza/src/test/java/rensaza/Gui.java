/*
 * Walks a Swing component tree to collect the components of one type, picks the first that a
 * predicate accepts, and presses buttons on the event dispatch thread. `all` builds its list
 * through the recursive `collect`, `find` filters that list and fails the test when nothing
 * matches, and `click` passes what `find` returns to `press`. The window never needs to be
 * visible, because the walk uses only child and menu lists.
 */
package rensaza;

import java.awt.Component;
import java.awt.Container;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import javax.swing.AbstractButton;
import javax.swing.JMenu;
import javax.swing.SwingUtilities;

/**
 * Finds the components of a window that is built but not shown, so that tests can fill its
 * fields and press its buttons as a user would.
 */
public final class Gui {

    private Gui() {
    }

    /** Every component of the given type under the container, menus included, in layout order */
    public static <T extends Component> List<T> all(Container root, Class<T> type) {
        List<T> found = new ArrayList<>();
        collect(root, type, found);
        return found;
    }

    /**
     * The walk is depth-first and pre-order, so a container that matches comes before anything
     * inside it. A JMenu keeps its items in a popup rather than among its own children, so they
     * are walked through `getMenuComponents`. A JMenu is also a Container, so its ordinary
     * children are walked as well.
     */
    private static <T extends Component> void collect(Component c, Class<T> type, List<T> found) {
        if (type.isInstance(c)) {
            found.add(type.cast(c));
        }
        if (c instanceof JMenu) {
            for (Component item : ((JMenu) c).getMenuComponents()) {
                collect(item, type, found);
            }
        }
        if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                collect(child, type, found);
            }
        }
    }

    /** The first component of the type that matches, or an error naming what was looked for */
    public static <T extends Component> T find(Container root, Class<T> type, Predicate<T> match) {
        // The whole list is built before matching, and the first match wins. When several buttons
        // pass the predicate, layout order decides which one is pressed.
        for (T c : all(root, type)) {
            if (match.test(c)) {
                return c;
            }
        }
        // The message names only the type and the root's class, not what the predicate looked for.
        throw new AssertionError("No " + type.getSimpleName() + " found in " + root.getClass().getSimpleName());
    }

    /**
     * Presses the button or menu item with the given text, on the event thread as a user would:
     * a modal window it opens then runs its own event loop, so that answers can reach it
     */
    public static void click(Container root, String text) {
        press(find(root, AbstractButton.class, b -> text.equals(b.getText())));
    }

    /** Presses the button on the event thread (see {@link #click}) */
    public static void press(AbstractButton button) {
        // A caller already on the event thread runs `doClick` directly, because `invokeAndWait`
        // throws when it is called from that thread.
        if (SwingUtilities.isEventDispatchThread()) {
            button.doClick();
            return;
        }
        try {
            // Blocks the test thread until `doClick` and every listener it fires have returned,
            // which includes the whole life of any modal dialog they open.
            SwingUtilities.invokeAndWait(button::doClick);
        } catch (InvocationTargetException e) {
            // The listener's own exception is rethrown so the test reports the original failure.
            // Checked causes are wrapped instead.
            if (e.getCause() instanceof RuntimeException) {
                throw (RuntimeException) e.getCause();
            }
            if (e.getCause() instanceof Error) {
                throw (Error) e.getCause();
            }
            throw new IllegalStateException(e.getCause());
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }
}
