/*
 * Runs undo or redo on the chart in the selected tab of the Charts panel. That chart is found each
 * time the action fires, by searching the panel's components for the first tabbed pane and
 * unwrapping a scroll pane. The chart's own undo manager does the work, and afterwards the Charts
 * tab's undo tooltips are refreshed and the chart is repainted.
 */
package rensaza;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

import util.SB;

/**
 * Undoes or redoes the last edit of the chart in front on a well's Charts tab (the well chart or
 * the depth/age chart), as its Undo and Redo buttons do; bound to the undo and redo keys.
 */
public class UndoRedoAction extends AbstractAction {

    private final boolean undo;
    private final JPanelCharts charts;

    /**
     * @param undo true to undo, false to redo
     * @param charts the Charts tab
     */
    public UndoRedoAction(boolean undo, JPanelCharts charts) {
        super(undo ? "Undo" : "Redo");
        this.undo = undo;
        this.charts = charts;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        ChartJPanel chart = getChartInFront();
        if (chart == null) {
            return;
        }
        try {
            // With nothing to undo or redo, the action only beeps.
            if (undo && chart.undoManager.canUndo()) {
                chart.undoManager.undo();
            } else if (!undo && chart.undoManager.canRedo()) {
                chart.undoManager.redo();
            } else {
                chart.getToolkit().beep();
            }
        } catch (CannotUndoException | CannotRedoException ex) {
            // The failure is shown to the user; the tooltip refresh and repaint below still run.
            SB.showStackError("Cannot " + (undo ? "undo" : "redo"), ex);
        }
        charts.setUndoTooltips();
        chart.repaint();
    }

    /**
     * @return the chart of the selected tab of the Charts tab, or null
     */
    private ChartJPanel getChartInFront() {
        JTabbedPane tabs = findTabs(charts);
        if (tabs == null) {
            return null;
        }
        Component c = tabs.getSelectedComponent();
        if (c instanceof JScrollPane) {
            // A chart may sit inside a scroll pane, so the view is unwrapped before the type
            // check.
            c = ((JScrollPane) c).getViewport().getView();
        }
        return c instanceof ChartJPanel ? (ChartJPanel) c : null;
    }

    /** @return the first tabbed pane within the container, or null */
    private static JTabbedPane findTabs(Container container) {
        // Searches depth first in component order, so a tabbed pane nested in an early child wins
        // over one in a later sibling.
        for (Component c : container.getComponents()) {
            if (c instanceof JTabbedPane) {
                return (JTabbedPane) c;
            }
            if (c instanceof Container) {
                JTabbedPane tabs = findTabs((Container) c);
                if (tabs != null) {
                    return tabs;
                }
            }
        }
        return null;
    }
}
