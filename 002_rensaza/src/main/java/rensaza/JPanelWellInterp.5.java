package rensaza;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;
import java.util.Observer;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;

import model2.Biocom;
import model2.Intcom;
import model2.LOC;
import model2.SBdb;
import model2.Sample;
import model2.Well;
import model2.WellInterp;

import util.AgeFormat;
import util.InvalidFieldException;
import util.SB;
import util.SBException;
import util.TableSorter;

/**
 * Panel of interpretation tables for one well and the selected version. The chrono, lithostrat,
 * biozone, biocom and interval-comment models are each wrapped by a TableSorter, so a selected
 * view row must go through that sorter's getIndexOf before it indexes the model's list. The events
 * and LOC models have no sorter here.
 */
public class JPanelWellInterp extends JPanel implements Observer {
    FrameSamples parentFrame;
    JPanelWell parentPanel;
    SBdb sbdb;
    Well well;
    char units;
    ZonesTableModel tableModelBiozones = new ZonesTableModel();
    EventsTableModel tableModelEvents = new EventsTableModel();
    BiocomTableModel tableModelBiocom = new BiocomTableModel();
    IntervalCommentsTableModel tableModelIntervalComments = new IntervalCommentsTableModel();
    ZonesTableModel tableModelChrono = new ZonesTableModel();
    ZonesTableModel tableModelLstrat = new ZonesTableModel();
    LOCTableModel tableModelLOC = new LOCTableModel();
    TableSorter tableSorterChrono = new TableSorter(tableModelChrono);
    TableSorter tableSorterLstrat = new TableSorter(tableModelLstrat);
    TableSorter tableSorterBiozones = new TableSorter(tableModelBiozones);
    TableSorter tableSorterBiocom = new TableSorter(tableModelBiocom);
    TableSorter tableSorterIntervalComments = new TableSorter(tableModelIntervalComments);
    private JButton jButtonEditCom;
    private JComboBox jComboBoxVersion;
    private JTable jTableBiozones;
    private JTable jTableChrono;
    private JTable jTableComments;
    private JTable jTableIntComments;
    private JTable jTableLOC;
    private JTable jTableLStrat;
    private JTextField jTextFieldLOCColour;

    /**
     * A double click goes to the edit handler, which enforces the one-row selection.
     */
    private void jTableCommentsMouseClicked(java.awt.event.MouseEvent evt) {
        if (evt.getClickCount() > 1) {
            jButtonEditComActionPerformed(null);
        }
    }

    private void jButtonAddComActionPerformed(java.awt.event.ActionEvent evt) {
        WellInterp interp = getSelectedVersion();
        if (interp == null) {

            return;
        }

        try {
            // The new comment's interval comes from the samples selected in the parent panel.
            Sample top = parentPanel.getSelectedTopSample();
            Sample base = parentPanel.getSelectedBaseSample();
            DialogBiocom db = new DialogBiocom(this.parentFrame, true, this.sbdb, this.well, interp, this.units, null, top, base);
            db.setLocationRelativeTo(this);
            db.setVisible(true);
            // The sample selection is cleared only when the dialog is confirmed, so a cancel keeps
            // it for another try.
            if (db.isOK()) {
                this.parentPanel.clearSampleSelection();
            }
        } catch (SBException sbe) {
            SB.showStackError("Error opening dialog", sbe);
        } catch (SQLException sqle) {
            FrameRensaza.showStackError("SQL Error opening dialog", sqle, sbdb);
        } catch (RuntimeException re) {
            // Unchecked exceptions are shown to the user instead of escaping the event handler.
            SB.showStackError("", re);
        }
    }

    /**
     * Editing needs exactly one selected comment. A double click on the table also lands here, so
     * a multi-row selection gives the warning.
     */
    private void jButtonEditComActionPerformed(java.awt.event.ActionEvent evt) {
        int nRows = jTableComments.getSelectedRowCount();
        if (nRows != 1) {
            JOptionPane.showMessageDialog(this.parentFrame, "Select one comment from the list", this.parentFrame.getTitle(), JOptionPane.WARNING_MESSAGE);
            return;
        }

        try {
            // The view row is mapped through the sorter to the model index. Using the raw row
            // would pick the wrong comment once the table is sorted.
            Biocom bc = this.tableModelBiocom.comments.get(this.tableSorterBiocom.getIndexOf(jTableComments.getSelectedRow()));
            WellInterp interp = getInterp();
            DialogBiocom db = new DialogBiocom(this.parentFrame, true, this.sbdb, this.well, interp, this.units, bc, null, null);
            db.setLocation(this.jButtonEditCom.getLocationOnScreen());
            db.setVisible(true);
        } catch (SBException sbe) {
            SB.showStackError("Error", sbe);
        } catch (SQLException sqle) {
            FrameRensaza.showStackError("SQL Error", sqle, sbdb);
        } catch (RuntimeException re) {
            SB.showStackError("", re);
        }
    }

    private void jButtonDeleteComActionPerformed(java.awt.event.ActionEvent evt) {
        int nRows = jTableComments.getSelectedRowCount();
        if (nRows == 0) {
            JOptionPane.showMessageDialog(this.parentFrame, "Select comment(s) to delete", this.parentFrame.getTitle(), JOptionPane.WARNING_MESSAGE);
            return;
        }

        // The version is checked after the selection count but before the confirmation, so the
        // user is not asked to confirm a delete that cannot run.
        WellInterp interp = getSelectedVersion();
        if (interp == null) {

            return;
        }
        String msg = "Really delete ";
        // Message example: 3 selected rows give "Really delete these 3 comments?".
        if (nRows == 1) {
            msg += "this comment?";
        } else {
            msg += "these " + nRows + " comments?";
        }
        if (JOptionPane.showConfirmDialog(this.parentFrame, msg, this.parentFrame.getTitle(), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
            return;
        }

        // Selected rows are resolved to comment objects before deleting anything, so later
        // deletions do not depend on row indices.
        List<Biocom> toKill = new LinkedList<Biocom>();
        for (int row : jTableComments.getSelectedRows()) {
            toKill.add(this.tableModelBiocom.comments.get(this.tableSorterBiocom.getIndexOf(row)));
        }
        try {

            for (Biocom bc : toKill) {
                interp.deleteBiocom(well.getWellID(), bc);
                // Each deletion is committed on its own. If one fails, the earlier ones stay
                // committed and the error is shown.
                this.sbdb.commit();
            }

            jTableComments.clearSelection();
            // Observers are notified once, after all deletions, rather than once per comment.
            interp.notifyObservers(Integer.valueOf(19));
        } catch (SQLException ex) {
            FrameRensaza.showStackError("Error deleting biostrat comments", ex, sbdb);
        } catch (RuntimeException re) {
            SB.showStackError("", re);
        }
    }

    private void jButtonSelectAllComActionPerformed(java.awt.event.ActionEvent evt) {
        SB.selectAllFocus(jTableComments);
    }

    private void jTableIntCommentsMouseClicked(java.awt.event.MouseEvent evt) {
        if (evt.getClickCount() > 1) {
            jButtonEditIntComActionPerformed(null);
        }
    }

    private void jButtonAddIntComActionPerformed(java.awt.event.ActionEvent evt) {
        WellInterp interp = getSelectedVersion();
        if (interp == null) {

            return;
        }
        DialogIntervalComment dic = new DialogIntervalComment(this.parentFrame, true, this.sbdb, this.well, interp, null, units);
        dic.setLocationRelativeTo(this);
        dic.setVisible(true);
    }

    /**
     * Returns null, after warning the user, when nothing is selected or the selected item is not a
     * WellInterp. Callers simply return on null.
     */
    private WellInterp getSelectedVersion() {
        Object selectedItem = this.jComboBoxVersion.getSelectedItem();
        if (selectedItem == null || !(selectedItem instanceof WellInterp)) {
            JOptionPane.showMessageDialog(this, "Select a version", this.parentFrame.getTitle(), JOptionPane.WARNING_MESSAGE);
            return null;
        } else {
            return (WellInterp) selectedItem;
        }
    }

    private void jButtonEditIntComActionPerformed(java.awt.event.ActionEvent evt) {
        WellInterp interp = getSelectedVersion();
        if (interp == null) {

            return;
        }
        Intcom ic = this.tableModelIntervalComments.comments.get(this.tableSorterIntervalComments.getIndexOf(jTableIntComments.getSelectedRow()));
        DialogIntervalComment dic = new DialogIntervalComment(this.parentFrame, true, this.sbdb, this.well, interp, ic, units);
        dic.setLocationRelativeTo(this);
        dic.setVisible(true);
    }

    private void jButtonDeleteIntComActionPerformed(java.awt.event.ActionEvent evt) {
        int nRows = jTableIntComments.getSelectedRowCount();
        if (nRows == 0) {
            JOptionPane.showMessageDialog(this.parentFrame, "Select comment(s) to delete", this.parentFrame.getTitle(), JOptionPane.WARNING_MESSAGE);
            return;
        }
        String msg = "Really delete ";
        if (nRows == 1) {
            msg += "this comment?";
        } else {
            msg += "these " + nRows + " comments?";
        }
        if (JOptionPane.showConfirmDialog(this.parentFrame, msg, this.parentFrame.getTitle(), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
            return;
        }

        WellInterp interp = (WellInterp) jComboBoxVersion.getSelectedItem();
        // Selected rows are resolved to comment objects before any delete runs.
        List<Intcom> toKill = new LinkedList<Intcom>();
        for (int row : jTableIntComments.getSelectedRows()) {
            toKill.add(this.tableModelIntervalComments.comments.get(this.tableSorterIntervalComments.getIndexOf(row)));
        }
        try {
            for (Intcom ic : toKill) {
                interp.deleteIntcom(well.getWellID(), ic);
                // Committed per comment, as with biostrat comments. Earlier deletions survive a
                // later failure.
                this.sbdb.commit();
            }

            jTableIntComments.clearSelection();
            // A single notification after the loop refreshes the dependents.
            interp.notifyObservers(Integer.valueOf(22));
        } catch (SQLException ex) {
            FrameRensaza.showStackError("Error deleting interval comment", ex, sbdb);
        } catch (RuntimeException re) {
            SB.showStackError("", re);
        }
    }

    private void jButtonSelectAllIntComActionPerformed(java.awt.event.ActionEvent evt) {
        SB.selectAllFocus(jTableIntComments);
    }

    private void jButtonAddLOCActionPerformed(java.awt.event.ActionEvent evt) {
        // Nodes can only be added to an existing LOC. A new LOC is created from the Depth vs Age
        // chart.
        if (this.tableModelLOC.getLOC() == null) {
            JOptionPane.showMessageDialog(this, "No LOC defined, use the Depth vs Age chart & right-click to create a new LOC.", this.parentFrame.getTitle(), JOptionPane.INFORMATION_MESSAGE);
        } else {
            DialogLOCnode dln =
                    new DialogLOCnode(this.parentFrame, true, this.units, this.well, getInterp(), this.tableModelLOC.getAgeFormat());
            dln.setLocationRelativeTo(this);
            dln.setVisible(true);

            // The LOC table is refreshed after the node dialog closes to show any added node.
            tableModelLOC.fireTableDataChanged();
        }
    }

    private void jButtonDeleteLOCActionPerformed(java.awt.event.ActionEvent evt) {
        WellInterp interp = getSelectedVersion();
        if (interp == null) {

            return;
        }
        // With no LOC there is nothing to delete, and no message is shown.
        if (this.tableModelLOC.getLOC() == null) {

            return;
        }
        int nRows = this.jTableLOC.getSelectedRowCount();
        if (nRows == 0) {
            JOptionPane.showMessageDialog(this.parentFrame, "Select node(s) to delete", this.parentFrame.getTitle(), JOptionPane.WARNING_MESSAGE);
            return;
        }

        try {
            // Selecting every node means deleting the whole LOC rather than single nodes, and it
            // gets its own confirmation.
            if (tableModelLOC.getRowCount() == nRows) {

                if (JOptionPane.showConfirmDialog(this.parentFrame, "Delete this LOC?", this.parentFrame.getTitle(), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
                    return;
                }
                interp.deleteLOC(this.well.getWellID());
                this.sbdb.commit();
                // The model is reloaded from the version after the LOC is removed. The returned
                // age format then updates the format button.
                AgeFormat af = tableModelLOC.setLOC(interp, jTableLOC, well.getWellID());
                setAgeFormatButton(af);
            } else {

                // A LOC that is kept needs at least 2 nodes. With 5 nodes, selecting 4 leaves 1
                // and is refused, while selecting 3 leaves 2 and is allowed.
                if (tableModelLOC.getRowCount() - nRows < 2) {
                    JOptionPane.showMessageDialog(this.parentFrame, "You must leave at least 2 nodes.", this.parentFrame.getTitle(), JOptionPane.WARNING_MESSAGE);
                    return;
                }
                String msg = "Really delete ";
                if (nRows == 1) {
                    msg += "this node?";
                } else {
                    msg += "these " + nRows + " nodes?";
                }
                if (JOptionPane.showConfirmDialog(this.parentFrame, msg, this.parentFrame.getTitle(), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
                    return;
                }

                // Rows are turned into node objects before any delete, so the row numbers still
                // match the list as it was when selected.
                List<LOC.LOCNode> toKill = new LinkedList<LOC.LOCNode>();
                for (int row : jTableLOC.getSelectedRows()) {
                    // The LOC table has no sorter, so the selected view row indexes the node list
                    // directly.
                    toKill.add(this.tableModelLOC.getLOC().getNode(row));
                }

                for (LOC.LOCNode ln : toKill) {
                    // A rejected node is reported and the loop goes on with the remaining nodes,
                    // so a partial delete is possible.
                    try {
                        interp.deleteLOCNode(ln, well.getWellID());
                    } catch (InvalidFieldException ife) {
                        JOptionPane.showMessageDialog(this, ife.getMessage(), "Delete LOC nodes", JOptionPane.WARNING_MESSAGE);
                    }
                }
            }

            // Shared refresh for both branches: observers first, then the LOC table model.
            jTableLOC.clearSelection();
            interp.notifyObservers(Integer.valueOf(23));
            tableModelLOC.fireTableDataChanged();
        } catch (SQLException sqle) {
            FrameRensaza.showStackError("SQL Error", sqle, sbdb);
        } catch (SBException sbe) {
            SB.showStackError("Error", sbe);
        } catch (RuntimeException re) {
            SB.showStackError("", re);
        }
    }

    private void jTextFieldLOCColourMouseClicked(java.awt.event.MouseEvent evt) {
        // Colour editing needs an existing LOC and a double click.
        if (this.tableModelLOC.getLOC() != null) {
            if (evt.getClickCount() > 1) {
                Color col = JColorChooser.showDialog(this.parentFrame, "Select LOC colour", jTextFieldLOCColour.getBackground());
                // A null colour means the chooser was cancelled, and nothing changes.
                if (col != null) {
                    try {
                        // The colour is stored against this well and the selected version's interp
                        // ID, then committed.
                        this.tableModelLOC.getLOC().setColour(col, this.well.getWellID(), getInterp().getHeader().getInterpID());
                        jTextFieldLOCColour.setBackground(col);
                        this.sbdb.commit();
                    } catch (SQLException sqle) {
                        FrameRensaza.showStackError("SQL Error", sqle, sbdb);
                    }
                }
            }
        }
    }

    /**
     * The last argument true means move and false means copy. The Copy buttons below pass false to
     * the same helpers.
     */
    private void jButtonMoveChronoActionPerformed(java.awt.event.ActionEvent evt) {
        moveZones(jTableChrono, this.tableModelChrono, this.tableSorterChrono, true);
    }

    private void jButtonMoveBioActionPerformed(java.awt.event.ActionEvent evt) {
        moveZones(jTableBiozones, this.tableModelBiozones, this.tableSorterBiozones, true);
    }

    private void jButtonMoveLithActionPerformed(java.awt.event.ActionEvent evt) {
        moveZones(jTableLStrat, this.tableModelLstrat, this.tableSorterLstrat, true);
    }

    private void jButtonMoveSQPickActionPerformed(java.awt.event.ActionEvent evt) {
        copySQPicks(true);
    }

    private void jButtonMoveEventsActionPerformed(java.awt.event.ActionEvent evt) {
        copyEvents(true);
    }

    private void jButtonChronoColmapActionPerformed(java.awt.event.ActionEvent evt) {
        showColMap(3);
    }

    private void jButtonBioColmapActionPerformed(java.awt.event.ActionEvent evt) {
        showColMap(4);
    }

    private void jButtonLstratColmapActionPerformed(java.awt.event.ActionEvent evt) {
        showColMap(2);
    }

    private void jButtonCreateCompositeActionPerformed(java.awt.event.ActionEvent evt) {
        // A composite standard needs at least one event. An empty list is refused before the
        // dialog opens.
        if (this.tableModelEvents.events.isEmpty()) {
            JOptionPane.showMessageDialog(this.parentFrame, "No events in list. Composite not created.", this.parentFrame.getTitle(), JOptionPane.WARNING_MESSAGE);
            return;
        }
        try {
            DialogCmpStd dialog = new DialogCmpStd(this.parentFrame, true, this.sbdb, null);
            dialog.loadWellEvents(getInterp());
            dialog.setLocationRelativeTo(this.parentFrame);
            dialog.setVisible(true);
        } catch (SQLException sqle) {
            FrameRensaza.showStackError("SQL Error opening composite standard dialog", sqle, this.sbdb);
        } catch (SBException sbe) {
            SB.showStackError("Error opening composite standard dialog", sbe);
        } catch (RuntimeException re) {
            SB.showStackError("", re);
        }
    }

    /**
     * copyLOC(false) copies and copyLOC(true) moves, following the same flag convention as the
     * zone helpers.
     */
    private void jButtonCopyLOCActionPerformed(java.awt.event.ActionEvent evt) {
        copyLOC(false);
    }

    private void jButtonMoveLOCActionPerformed(java.awt.event.ActionEvent evt) {
        copyLOC(true);
    }

    /**
     * The Delete key runs the same handler as the delete button, including its selection checks
     * and confirmation.
     */
    private void jTableChronoKeyPressed(java.awt.event.KeyEvent evt) {
        if (evt.getKeyCode() == KeyEvent.VK_DELETE) {
            jButtonDeleteChronoActionPerformed(null);
        }
    }

    private void jTableBiozonesKeyPressed(java.awt.event.KeyEvent evt) {
        if (evt.getKeyCode() == KeyEvent.VK_DELETE) {
            jButtonDeleteBioActionPerformed(null);
        }
    }

    private void jTableLStratKeyPressed(java.awt.event.KeyEvent evt) {
        if (evt.getKeyCode() == KeyEvent.VK_DELETE) {
            jButtonDeleteLithActionPerformed(null);
        }
    }

    private void jTableSQPicksKeyPressed(java.awt.event.KeyEvent evt) {
        if (evt.getKeyCode() == KeyEvent.VK_DELETE) {
            jButtonDeleteSQPickActionPerformed(null);
        }
    }

    private void jTableEventsKeyPressed(java.awt.event.KeyEvent evt) {
        if (evt.getKeyCode() == KeyEvent.VK_DELETE) {
            jButtonDeleteEventActionPerformed(null);
        }
    }

    private void jTableEnvKeyPressed(java.awt.event.KeyEvent evt) {
        if (evt.getKeyCode() == KeyEvent.VK_DELETE) {
            jButtonDeletePalActionPerformed(null);
        }
    }

    private void jTableCommentsKeyPressed(java.awt.event.KeyEvent evt) {
        if (evt.getKeyCode() == KeyEvent.VK_DELETE) {
            jButtonDeleteComActionPerformed(null);
        }
    }

    private void jTableIntCommentsKeyPressed(java.awt.event.KeyEvent evt) {
        if (evt.getKeyCode() == KeyEvent.VK_DELETE) {
            jButtonDeleteIntComActionPerformed(null);
        }
    }

    private void jTableLOCKeyPressed(java.awt.event.KeyEvent evt) {
        if (evt.getKeyCode() == KeyEvent.VK_DELETE) {
            jButtonDeleteLOCActionPerformed(null);
        }
    }

    private void jButtonCopyChronoActionPerformed(java.awt.event.ActionEvent evt) {
        moveZones(jTableChrono, this.tableModelChrono, this.tableSorterChrono, false);
    }

    private void jButtonCopyBioActionPerformed(java.awt.event.ActionEvent evt) {
        moveZones(jTableBiozones, this.tableModelBiozones, this.tableSorterBiozones, false);
    }

    private void jButtonCopyLithActionPerformed(java.awt.event.ActionEvent evt) {
        moveZones(jTableLStrat, this.tableModelLstrat, this.tableSorterLstrat, false);
    }

    private void jButtonCopyComActionPerformed(java.awt.event.ActionEvent evt) {
        copyBiocom(false);
    }

    private void jButtonMoveComActionPerformed(java.awt.event.ActionEvent evt) {
        copyBiocom(true);
    }

    private void jButtonCopyPalActionPerformed(java.awt.event.ActionEvent evt) {
        copyPalenv(false);
    }

    private void jButtonMovePalActionPerformed(java.awt.event.ActionEvent evt) {
        copyPalenv(true);
    }

    /**
     * Each fill button passes its own table, model and sorter, so selected rows are mapped with
     * the matching sorter.
     */
    private void jButtonFillChronoHierachyActionPerformed(java.awt.event.ActionEvent evt) {
        fillHierarchy(this.jTableChrono, this.tableModelChrono, this.tableSorterChrono);
    }

    private void jButtonFillBiozoneHierachyActionPerformed(java.awt.event.ActionEvent evt) {
        fillHierarchy(this.jTableBiozones, this.tableModelBiozones, this.tableSorterBiozones);
    }

    private void jButtonFillLstratHierachyActionPerformed(java.awt.event.ActionEvent evt) {
        fillHierarchy(this.jTableLStrat, this.tableModelLstrat, this.tableSorterLstrat);
    }
}
