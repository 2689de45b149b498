package rensaza;
import java.awt.Component;
import java.awt.Cursor;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Observer;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import model2.IGDIntervalZone;
import model2.Intcom;
import model2.InterpHdr;
import model2.LOC;
import model2.Lastval;
import model2.SBdb;
import model2.SQPick;
import model2.Well;
import model2.WellInterp;

import util.AgeFormat;
import util.InvalidFieldException;
import util.SB;
import util.SBException;
import util.SbugsFileFilter;
import util.TableSorter;

/**
 * Panel showing one well's interpretation tables, one tab and table model per kind of data. Copy,
 * move and export act on the version selected here.
 */
public class JPanelWellInterp extends JPanel implements Observer
{
    FrameSamples parentFrame;
    SBdb sbdb;
    Well well;
    char units;

    ZonesTableModel tableModelBiozones = new ZonesTableModel();
    EventsTableModel tableModelEvents = new EventsTableModel();
    BiocomTableModel tableModelBiocom = new BiocomTableModel();
    IntervalCommentsTableModel tableModelIntervalComments = new IntervalCommentsTableModel();
    ZonesTableModel tableModelChrono = new ZonesTableModel();
    SQPickTableModel tableModelSQPicks = new SQPickTableModel();
    EnvTableModel tableModelEnv = new EnvTableModel();
    ZonesTableModel tableModelLstrat = new ZonesTableModel();
    LOCTableModel tableModelLOC = new LOCTableModel();
    FaultsTableModel tableModelFaults = new FaultsTableModel();
    TableSorter tableSorterIntervalComments = new TableSorter(tableModelIntervalComments);

    private javax.swing.JComboBox jComboBoxVersion;
    private javax.swing.JPanel jPanelBiozones;
    private javax.swing.JPanel jPanelChrono;
    private javax.swing.JPanel jPanelComments;
    private javax.swing.JPanel jPanelEnv;
    private javax.swing.JPanel jPanelEvents;
    private javax.swing.JPanel jPanelFaults;
    private javax.swing.JPanel jPanelIntComments;
    private javax.swing.JPanel jPanelLOC;
    private javax.swing.JPanel jPanelLStrat;
    private javax.swing.JPanel jPanelSQPick;
    private javax.swing.JRadioButton jRadioButtonAgeFormatKa;
    private javax.swing.JRadioButton jRadioButtonAgeFormatMA;
    private javax.swing.JTabbedPane jTabbedPaneInterpretations;
    private javax.swing.JTable jTableBiozones;
    private javax.swing.JTable jTableChrono;
    private javax.swing.JTable jTableComments;
    private javax.swing.JTable jTableEnv;
    private javax.swing.JTable jTableEvents;
    private javax.swing.JTable jTableFaults;
    private javax.swing.JTable jTableIntComments;
    private javax.swing.JTable jTableLOC;
    private javax.swing.JTable jTableLStrat;
    private javax.swing.JTable jTableSQPicks;

    private void copyIntcoms(boolean move)
    {
        WellInterp wellInterp = getInterp();
        if (wellInterp == null)
        {    JOptionPane.showMessageDialog(this, "Select a Version", parentFrame.getTitle(), JOptionPane.INFORMATION_MESSAGE);
            return;
        }

        if (jTableIntComments.getSelectedRowCount() == 0)
        {    JOptionPane.showMessageDialog(this, "No rows selected", parentFrame.getTitle(), JOptionPane.INFORMATION_MESSAGE);
            return;
        }

        DialogSelectVersion dialog;
        try
        {    dialog = new DialogSelectVersion(parentFrame, true,
                                              sbdb, true, sbdb.getProject(0));
        }
        catch (SQLException sql)
        {    FrameRensaza.showStackError("Error opening version selection dialog", sql, sbdb);
            return;
        }
        catch (SBException sbe)
        {    SB.showStackError("Error opening version selection dialog", sbe);
            return;
        }
        dialog.setLocationRelativeTo(parentFrame);
        dialog.setVisible(true);

        // A cancelled dialog or empty selection does nothing. Only the first chosen version is
        // used.
        if (dialog.selection != null && !dialog.selection.isEmpty())
        {
            InterpHdr newInterp = dialog.selection.get(0);
            List<Intcom> toMove = new LinkedList<Intcom>();
            for (int row : jTableIntComments.getSelectedRows())
                toMove.add(tableModelIntervalComments.comments.get(tableSorterIntervalComments.getIndexOf(row)));

            if (!toMove.isEmpty())
            {
                try
                {    WellInterp newWellInterp = well.getAddInterp(newInterp);
                    // The target version is loaded before any comment is copied into it.
                    well.loadInterp(newWellInterp);
                    for (Intcom intcom : toMove)
                    {   try
                        {    wellInterp.copyIntcom(well, intcom, newWellInterp, move);
                        }
                        catch (InvalidFieldException e)
                        {    JOptionPane.showMessageDialog(this, e.getMessage(),
                                                        "Cannot "+(move?"move":"copy"), JOptionPane.WARNING_MESSAGE);
                            continue;
                        }

                        // Each comment is committed separately. A comment rejected with
                        // InvalidFieldException is skipped with a warning and is not committed,
                        // and the rest still go ahead.
                        sbdb.commit();
                    }
                    jTableIntComments.clearSelection();
                    // Both versions are notified once, with the first comment, rather than once
                    // per comment.
                    wellInterp.notifyObservers(toMove.get(0));
                    newWellInterp.notifyObservers(toMove.get(0));
                }
                catch (SQLException sql)
                {    FrameRensaza.showStackError("Error copying/moving interval comment", sql, sbdb);
                }
                catch (SBException sbe)
                {    SB.showStackError("Error moving copying/interval comment", sbe);
                }
                catch (RuntimeException re)
                {    SB.showStackError("", re);
                }

                return;
            }
            JOptionPane.showMessageDialog(this, "No rows selected", parentFrame.getTitle(), JOptionPane.INFORMATION_MESSAGE);
        }
    }

    private void copyLOC(boolean deleteOriginal)
    {
        WellInterp wellInterp = getSelectedVersion();
        if (wellInterp == null)
            return;

        try
        {   LOC original = wellInterp.getLOC();
            if (original == null)
            {   JOptionPane.showMessageDialog(this, "No LOC exists in current version.", 
                                            parentFrame.getTitle(), JOptionPane.INFORMATION_MESSAGE);
                return;
            }
        
            InterpHdr newInterp = getCopyVersion(wellInterp, deleteOriginal);

            WellInterp newWellInterp = well.getAddInterp(newInterp);
            // Copying is refused while the target holds a non-empty LOC. A null LOC or one with no
            // nodes is accepted.
            if (newWellInterp.getLOC() != null && newWellInterp.getLOC().getSize() > 0)
            {    JOptionPane.showMessageDialog(this, 
                                                "An LOC already exists in selected version: delete all nodes in existing version first.",
                                                parentFrame.getTitle(), JOptionPane.INFORMATION_MESSAGE);
                return;
            }

            wellInterp.copyLOC(well.getWellID(), newWellInterp, deleteOriginal);
            sbdb.commit();
            newWellInterp.notifyObservers(newWellInterp.getLOC());

        }
        catch (SQLException sqle)
        {   FrameRensaza.showStackError("SQL Error moving LOC", sqle, sbdb);
        }
        catch (SBException sbe)
        {   SB.showStackError("Error moving LOC", sbe);
        }
        catch (RuntimeException re)
        {   SB.showStackError("", re);
        }
    }

    private void showColMap(int igdType)
    {
        WellInterp wellInterp = getSelectedVersion();
        if (wellInterp == null)
            return;

        try
        {   DialogIGDColmap dialog = new DialogIGDColmap(parentFrame, true, sbdb, well, wellInterp, igdType);
            dialog.setLocationRelativeTo(this);
            dialog.setVisible(true);
        }
        catch (SQLException sqle)
        {   FrameRensaza.showStackError("SQL Error opening Column Mapping dialog", sqle, sbdb);
        }
        catch (RuntimeException re)
        {   SB.showStackError("", re);
        }
     
    }

    private void saveOW(int igdType)
    {   
        if (!canExport())
            return;

        // Only types 2 (lithostrat), 3 (chrono) and 4 (biozones) map to a table. Any other value
        // leaves the list empty and ends at "No data to save".
        List<IGDIntervalZone> zones = new LinkedList<IGDIntervalZone>();
        switch (igdType)
        {   case 2: zones = tableModelLstrat.zones;
                    break;
            case 3: zones = tableModelChrono.zones;
                    break;
            case 4: zones = tableModelBiozones.zones;
                    break;
        }

        if (zones.isEmpty())
        {   JOptionPane.showMessageDialog(this, "No data to save",
                                            "Save intervals", JOptionPane.INFORMATION_MESSAGE);
            return;
        }

        // A lookup failure is ignored. The chooser then starts in the working directory.
        File setDir = null;
        try
        {   setDir = new File(Lastval.getString(sbdb, "WINOWCSV2", "UNXOWCSV2"));
        }
        catch (SQLException ex)
        {}
        if (setDir == null || !setDir.exists())
            setDir = new File(".");

        JFileChooser jFileChooser1 = new JFileChooser();
        // The stored value is the last written file path. If it names a file, JFileChooser uses
        // the file's parent as the directory.
        jFileChooser1.setCurrentDirectory(setDir);
        SbugsFileFilter filter = new SbugsFileFilter();
        filter.addExtension("csv");
        String OWCSV2 = "OpenWorks CSV files (2 lines per interval)";
        filter.setDescription(OWCSV2);
        jFileChooser1.addChoosableFileFilter(filter);
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        try
        {   if (0 == jFileChooser1.showSaveDialog(this))  //  0 = approve
            {   String fileName = jFileChooser1.getSelectedFile().getPath();
                String filterString = jFileChooser1.getFileFilter().getDescription();
                char delim = ',';
                // ".csv" is appended unless the name already ends with it, in any case.
                if (!fileName.toLowerCase().endsWith(".csv"))
                    fileName += ".csv";

                String []prefix = { "early", "middle", "late", "mid", "upper", "lower"};

                FileWriter out = new FileWriter(fileName);
                boolean useCoreCorrections = false, useCuttingCorrections = false, askCores = false, askCuttings = false;
                for (IGDIntervalZone zone : zones)
                {   if ((zone.getTopSample().getType().equals("CO") || zone.getBaseSample().getType().equals("CO"))
                        && !askCores)
                    {   askCores = true;
                        int option = JOptionPane.showConfirmDialog(this,
                                "Do you want to output core-corrected depths for core samples?",
                                "Save Intervals", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
                        if (option == JOptionPane.YES_OPTION)
                            useCoreCorrections = true;
                    }
                    else if ((zone.getTopSample().getType().equals("CU") || zone.getBaseSample().getType().equals("CU"))
                        && !askCuttings)
                    {   askCuttings = true;
                        int option = JOptionPane.showConfirmDialog(this,
                                "Do you want to output core-corrected depths for cuttings?",
                                "Save Intervals", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
                        if (option == JOptionPane.YES_OPTION)
                            useCuttingCorrections = true;
                    }

                    // Rows are written only when the OpenWorks filter is selected in the chooser.
                    // With any other filter the file is still created, but it is empty.
                    if (filterString.startsWith(OWCSV2))
                    {   String zoneName = zone.toString();
                        // Move a leading qualifier such as "early" behind the zone name
                        for (int i = 0; i < prefix.length; i++)
                            if (zoneName.toLowerCase().startsWith(prefix[i]+" ")
                                && !zoneName.toLowerCase().startsWith(prefix[i]+" -"))
                            {   String suffix = zoneName.substring(0, prefix[i].length());
                                zoneName = zoneName.substring(suffix.length()+1) + " " + suffix;
                                break;
                            }

                        // Each zone gives two CRLF-terminated lines, "<name> Top,<depth>,BIOSTRAT"
                        // and "<name> Base,<depth>,BIOSTRAT". Depths are in the panel's units.
                        out.write(zoneName+" Top"+delim
                                  +SB.floatString(well.getDepth(zone.getTopSample(), units,
                                                                useCoreCorrections, useCuttingCorrections),2)+delim
                                  +"BIOSTRAT\r\n");
                        out.write(zoneName+" Base"+delim
                                  +SB.floatString(well.getDepth(zone.getBaseSample(), units,
                                                                useCoreCorrections, useCuttingCorrections),2)+delim
                                  +"BIOSTRAT\r\n");
                    }
                }

                out.close();
                // A failure to remember the path is ignored, so a written file is still reported
                // as written.
                try // Save current path in lastval
                {    Lastval.putString(sbdb, "WINOWCSV2", fileName);
                    sbdb.commit();
                }
                catch (Exception e)
                {}

                JOptionPane.showMessageDialog(this, "File written.");
            }
        }
        catch (SQLException sql)
        {   SB.showStackError("SQL Error", sql);
        }
        catch (IOException ioe)
        {   SB.showStackError("Error writing file", ioe);
        }
        catch (SBException sbe)
        {   SB.showStackError("Error", sbe);
        }
        setCursor(Cursor.getDefaultCursor());
    }

    private void saveOWSQPicks()
    {   
        if (!canExport())
            return;

        List<SQPick> picks = tableModelSQPicks.picks;
        if (picks.isEmpty())
        {   JOptionPane.showMessageDialog(this, "No picks to save",
                                            "Save picks", JOptionPane.WARNING_MESSAGE);
            return;
        }

        File file = FrameRensaza.chooseFile(sbdb, parentFrame, "WINOWPICKS", "UNXOWPICKS", new String[]{"csv"}, new String[]{"CSV"}, null);
        if (file == null)
            return;
        String delim = ",";

        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        try
        {   FileWriter out = new FileWriter(file.getPath());

            boolean useCoreCorrections = false, useCuttingCorrections = false, askCores = false, askCuttings = false;
            for (SQPick pick : picks)
            {   if (pick.getSample().getType().equals("CO") && !askCores)
                {   askCores = true;
                    int option = JOptionPane.showConfirmDialog(this,
                            "Do you want to output core-corrected depths for core samples?",
                            "Save Picks", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
                    if (option == JOptionPane.YES_OPTION)
                        useCoreCorrections = true;
                }
                else if (pick.getSample().getType().equals("CU") && !askCuttings)
                {   askCuttings = true;
                    int option = JOptionPane.showConfirmDialog(this,
                            "Do you want to output core-corrected depths for cuttings?",
                            "Save Picks", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
                    if (option == JOptionPane.YES_OPTION)
                        useCuttingCorrections = true;
                }
                // One line per pick, "<surface>,<depth>", ending in "\n" only. This differs from
                // the CRLF used by saveOW.
                out.write(pick.getSurface().toString() + delim
                            +SB.floatString(well.getDepth(pick.getSample(), units,
                                                          useCoreCorrections, useCuttingCorrections),2)+"\n");
            }

            out.close();
            JOptionPane.showMessageDialog(this, "File written.", "Save Picks", JOptionPane.INFORMATION_MESSAGE);
        }
        catch (Exception e)
        {   SB.showStackError("Error writing file", e);
        }
        // The cursor is reset here because the catch above takes every Exception.
        setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    }

    private boolean canExport()
    {   if ((sbdb.getUser().getPriv()&0x4000) > 0)
        {   JOptionPane.showMessageDialog(this, "You are not allowed to export data.", "Export Data", JOptionPane.WARNING_MESSAGE);
            return false;
        }
        return true;
    }

    void putTableColumnWidths() throws SQLException
    {   HashMap<JTable, TableModelSB> tables = new HashMap<JTable, TableModelSB>();
        Component cTab = jTabbedPaneInterpretations.getSelectedComponent();
        // Only one zone table is saved, the one on the selected tab. When neither Biozones nor
        // LStrat is selected, this is Chrono. The faults table is not included.
        if (cTab == jPanelBiozones)
            tables.put(jTableBiozones, tableModelBiozones);
        else if (cTab == jPanelLStrat)
            tables.put(jTableLStrat, tableModelLstrat);
        else
            tables.put(jTableChrono, tableModelChrono);
        tables.put(jTableComments, tableModelBiocom);
        tables.put(jTableEnv, tableModelEnv);
        tables.put(jTableEvents, tableModelEvents);
        tables.put(jTableIntComments, tableModelIntervalComments);
        tables.put(jTableLOC, tableModelLOC);
        tables.put(jTableSQPicks, tableModelSQPicks);
        
        // Widths are written in HashMap order, which is not defined.
        for (Map.Entry<JTable, TableModelSB> table : tables.entrySet())
        {   table.getValue().putTableColumnWidths(sbdb, table.getKey());
        }
    }

    private void moveZones(JTable table, ZonesTableModel model, TableSorter sorter, boolean toDelete)
    {   int nRows = table.getSelectedRowCount();
        if (nRows == 0)
        {   JOptionPane.showMessageDialog(this, "Select interval(s) to "
                                            +(toDelete ?"move" : "copy"), parentFrame.getTitle(), JOptionPane.WARNING_MESSAGE);
            return;
        }

        try
        {   WellInterp wellInterp = getInterp();
            if (wellInterp == null)
            {   JOptionPane.showMessageDialog(this, "Select a Version", parentFrame.getTitle(), JOptionPane.INFORMATION_MESSAGE);
                return;
            }

            DialogSelectVersion dialog = new DialogSelectVersion(parentFrame, true,
                                                                  sbdb, true, sbdb.getProject(0));
            dialog.setLocationRelativeTo(parentFrame);
            dialog.setVisible(true);
            // A cancelled dialog leaves everything unchanged.
            if (dialog.selection == null || dialog.selection.isEmpty())
                return;
            InterpHdr newInterp = dialog.selection.get(0);

            List<IGDIntervalZone> toMove = new LinkedList<IGDIntervalZone>();
            for (int row : table.getSelectedRows())
                toMove.add(model.zones.get(sorter.getIndexOf(row)));

            WellInterp newWellInterp = well.getAddInterp(newInterp);
            // The IGD type is taken from the first selected zone. Biozones (type 4) are checked
            // only against target zones with the first zone's schID; other types use 0.
            int igdType = toMove.get(0).getIGDType();
            List<IGDIntervalZone> list = newWellInterp.getIGDList(igdType, (igdType == 4 ? toMove.get(0).getSchID() : 0));
            // Every selected zone is checked against every zone in the target version before any
            // zone is moved or copied.
            for (IGDIntervalZone zone : toMove)
                for (IGDIntervalZone newInterpZone : list)
                    newWellInterp.checkOverlap(IGDIntervalZone.Builder.copyOf(zone), newInterpZone, true);

            for (IGDIntervalZone zone : toMove)
            {   igdType = zone.getIGDType();
                if (toDelete)
                    wellInterp.moveZone(well, zone, newWellInterp);
                else
                    wellInterp.copyZone(well.getWellID(), zone, newWellInterp);
                // Each zone is committed on its own. After a failure, the rollback in the catch
                // blocks undoes only the zone in progress. Zones already committed stay moved or
                // copied.
                sbdb.commit();
            }
            table.clearSelection();
            wellInterp.notifyObservers(igdType);
            newWellInterp.notifyObservers(igdType);
        }
        catch (SQLException ex)
        {   JOptionPane.showMessageDialog(parentFrame, ex.getMessage()+'\n'+SB.sql,
                                            parentFrame.getTitle(), JOptionPane.ERROR_MESSAGE);
            sbdb.doRollback();
            ex.printStackTrace();

        }
        catch (Exception ex)
        {   JOptionPane.showMessageDialog(parentFrame, ex.getMessage(),
                                            parentFrame.getTitle(), JOptionPane.ERROR_MESSAGE);
            sbdb.doRollback();
            ex.printStackTrace();

        }
    }

    void setVersion(InterpHdr header)
    {   if (jComboBoxVersion.getSelectedIndex() != 0)
            return;

        // Items from index 1 on are cast to WellInterp. A header matches only if it is the same
        // object (==).
        for (int i = 1; i < jComboBoxVersion.getItemCount(); i++)
        {   WellInterp wellInterp = (WellInterp)jComboBoxVersion.getItemAt(i);
            if (wellInterp.getHeader() == header)
            {   System.out.println("In JPanelWellInterp.setVersion: Set interp for well: "+well);
                jComboBoxVersion.setSelectedItem(wellInterp);
                break;
            }
        }
    }

    private void setTableSelection(Object arg, JTable table, List list, TableSorter sorter)
    {   int index = list.indexOf(arg);
        if (index >= 0)
        {   int sortIndex = sorter.getRowOf(index);
            table.setRowSelectionInterval(sortIndex, sortIndex);
            table.scrollRectToVisible(table.getCellRect(sortIndex, 0, true));
        }
    }

    /**
     * Returns the model for the visible tab, or null for a tab not listed here.
     */
    TableModelSB getSelectedTable()
    {   Component c = jTabbedPaneInterpretations.getSelectedComponent();
        if (c == jPanelChrono) return tableModelChrono;
        if (c == jPanelLStrat) return tableModelLstrat;
        if (c == jPanelBiozones) return tableModelBiozones;
        if (c == jPanelComments) return tableModelBiocom;
        if (c == jPanelEvents) return tableModelEvents;
        if (c == jPanelIntComments) return tableModelIntervalComments;
        if (c == jPanelSQPick) return tableModelSQPicks;
        if (c == jPanelEnv) return tableModelEnv;
        if (c == jPanelLOC) return tableModelLOC;
        if (c == jPanelFaults) return tableModelFaults;
        return null;
    }
    
    LinkedList<TablePair> getTablePair(TableModelSB model)
    {   LinkedList<TablePair> tables = new LinkedList<TablePair>();
        // The three zone tables share one model class, so any zone model returns all three pairs.
        if (model instanceof ZonesTableModel)
        {   tables.add(new TablePair(tableModelChrono, jTableChrono));
            tables.add(new TablePair(tableModelLstrat, jTableLStrat));
            tables.add(new TablePair(tableModelBiozones, jTableBiozones));
        }
        else if (model instanceof BiocomTableModel)
            tables.add(new TablePair(tableModelBiocom, jTableComments));
        else if (model instanceof EventsTableModel)
            tables.add(new TablePair(tableModelEvents, jTableEvents));
        else if (model instanceof IntervalCommentsTableModel)
            tables.add(new TablePair(tableModelIntervalComments, jTableIntComments));
        else if (model instanceof EnvTableModel)
            tables.add(new TablePair(tableModelEnv, jTableEnv));
        else if (model instanceof SQPickTableModel)
            tables.add(new TablePair(tableModelSQPicks, jTableSQPicks));
        else if (model instanceof LOCTableModel)
            tables.add(new TablePair(tableModelLOC, jTableLOC));
        else if (model instanceof FaultsTableModel)
            tables.add(new TablePair(tableModelFaults, jTableFaults));
        else
            return null;
        return tables;
    }

    private void setAgeFormatTable(AgeFormat af)
    {   if (tableModelLOC.getAgeFormat() != af)
        {   tableModelLOC.setAgeFormat(af);
            tableModelLOC.fireTableDataChanged();
        }
    }

    private void setAgeFormatButton(AgeFormat af)
    {   switch (af)
        {   case MA : jRadioButtonAgeFormatMA.setSelected(true);
                      break;
            case KA : jRadioButtonAgeFormatKa.setSelected(true);
                      break;
        }
    }
}
