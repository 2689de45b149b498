package rensaza;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Observer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import model2.IGDIntervalEnv;
import model2.IGDIntervalZone;
import model2.IGDScheme;
import model2.SBdb;
import model2.SQPick;
import model2.Sample;
import model2.Well;
import model2.WellEvent;
import model2.WellInterp;

import util.AgeFormat;
import util.SB;
import util.SBException;
import util.TableSorter;

/**
 * Panel showing one well's interpretation for the version chosen in the version combo. It observes
 * that WellInterp and its LOC so its tables can follow changes.
 */
public class JPanelWellInterp extends JPanel implements Observer {



   FrameSamples parentFrame;
   JPanelWell parentPanel;
   SBdb sbdb;
   Well well;
   /**
    * Passed unchanged to the pick, event and environment dialogs.
    */
   char units;  // interp units


   /* datatables */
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

   TableSorter tableSorterChrono = new TableSorter(tableModelChrono);
   TableSorter tableSorterLstrat = new TableSorter(tableModelLstrat);
   TableSorter tableSorterBiozones = new TableSorter(tableModelBiozones);
   TableSorter tableSorterBiocom = new TableSorter(tableModelBiocom);
   TableSorter tableSorterEnv = new TableSorter(tableModelEnv);

   TableSorter tableSorterEvents = new TableSorter(tableModelEvents);
   TableSorter tableSorterSQPicks = new TableSorter(tableModelSQPicks);
   TableSorter tableSorterIntervalComments = new TableSorter(tableModelIntervalComments);
   TableSorter tableSorterFaults = new TableSorter(tableModelFaults);


   boolean comboVersionLoading = true; // only do code if the combo triggers an event not due to loading


   /** Sets version combo combobox. */
   private void jComboBoxVersionActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jComboBoxVersionActionPerformed

      // Action events that arrive while this flag is true, such as those from adding items to the
      // combo, are ignored, so no version is loaded during filling.
      if (comboVersionLoading) return;



      // The "<Select>" placeholder is not a WellInterp, so it has to be screened out before the
      // cast below.
      if (jComboBoxVersion.getSelectedItem() == null ||
          jComboBoxVersion.getSelectedItem().toString().equals("<Select>"))
         return;

      WellInterp wellInterp = (WellInterp)jComboBoxVersion.getSelectedItem();

      try {

         setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

         well.loadInterp(wellInterp); // fetch interval data of the version

         // create user chrono interval zone model
         wellInterp.getIGDSchemes(3); // fetch
         tableModelChrono.zones = wellInterp.getIGDList(3,0); // fetch all intervals for user chrono
         // The sorter's index map must be rebuilt before the change event, or it would still be
         // sized for the previous list and could hand the table out-of-range indexes.
         tableSorterChrono.reallocateIndexes(); // so the sorter knows there is new data
         tableSorterChrono.fireTableDataChanged();

         // create lithostrat interval zone table model
         wellInterp.getIGDSchemes(2); // fetch
         tableModelLstrat.zones = wellInterp.getIGDList(2,0); // fetch all intervals for lstrat
         tableSorterLstrat.reallocateIndexes(); // so the sorter knows there is new data
         tableSorterLstrat.fireTableDataChanged();

         // create biostrat interval zone table model
         wellInterp.getIGDSchemes(4); // fetch schemes
         tableModelBiozones.zones = wellInterp.getIGDList(4,0); // fetch all intervals for biostrat
         tableSorterBiozones.reallocateIndexes(); // so the sorter knows there is new data
         tableSorterBiozones.fireTableDataChanged();

         tableModelBiocom.comments = wellInterp.getComments(); // fetch
         tableSorterBiocom.reallocateIndexes(); // so the sorter knows there is new data
         tableSorterBiocom.fireTableDataChanged();
         
         // comments on intervals
         tableModelIntervalComments.comments = wellInterp.getIntcoms();
         tableSorterIntervalComments.reallocateIndexes(); // so the sorter knows there is new data
         tableSorterIntervalComments.fireTableDataChanged();

         tableModelEnv.envs = wellInterp.getEnvs(); // fetch
         tableSorterEnv.reallocateIndexes(); // so the sorter knows there is new data
         tableSorterEnv.fireTableDataChanged();

         tableModelEvents.events = wellInterp.getEvents();
         tableSorterEvents.reallocateIndexes();
         tableSorterEvents.fireTableDataChanged();

         tableModelSQPicks.picks = wellInterp.getSQPicks();
         tableSorterSQPicks.reallocateIndexes();
         tableSorterSQPicks.fireTableDataChanged();

         tableModelFaults.faults = wellInterp.getFaults();
         tableSorterFaults.reallocateIndexes();
         tableSorterFaults.fireTableDataChanged();


         

         // setLOC returns the age format it used, and the button is set from it so both show the
         // same format.
         AgeFormat af = tableModelLOC.setLOC( wellInterp, jTableLOC,well.getWellID());
         setAgeFormatButton(af);
         tableModelLOC.fireTableDataChanged(); // fire once at start
         // The observer and the audit text depend on the version having a LOC; without one the
         // label is blanked so no audit from the previously shown version remains.
         if (wellInterp.getLOC() != null){
            wellInterp.getLOC().addObserver(this); // watch for changes of locs
            jLabelLOCAudit.setText(wellInterp.getLOC().getAudit().toString(sbdb,true));
         }else{
            jLabelLOCAudit.setText("");
         }
         // The colour field is set only when the model holds a LOC; otherwise it keeps its current
         // background.
         if (tableModelLOC.getLOC() != null)
            jTextFieldLOCColour.setBackground(tableModelLOC.getLOC().getColour());

         // set biozone combo box to lst of schemes
         Iterator<IGDScheme> it = wellInterp.getIGDSchemes(4).iterator();
         jComboBoxSchemeBio.removeAllItems();
         while( it.hasNext())
            jComboBoxSchemeBio.addItem(it.next());
         jComboBoxSchemeBio.repaint();


         // hook up the listeners for the various screen elements
         System.out.println("JPanelWellInterp adding observers to " + wellInterp);
         // This panel, the scheme chart and the parent panel all receive this version's change
         // notifications, including the codes sent after the deletions below.
         wellInterp.addObserver(this);
         wellInterp.addObserver(parentFrame.getSchemeChart());
         wellInterp.addObserver(parentPanel);

         // Called only after the observers are attached, so the parent panel works with a version
         // that already notifies it.
         parentPanel.setVersion(wellInterp);


         // remove the <Select> placeholder item if present
         if (jComboBoxVersion.getItemAt(0).toString().equals("<Select>")){
            jComboBoxVersion.removeItemAt(0);
            jComboBoxVersion.repaint();
         }


      } catch (java.sql.SQLException sqle) {

         FrameRensaza.showStackError("SQL Error", sqle, sbdb);
      } catch (util.SBException sbe) {

         SB.showStackError("Error", sbe);

      }catch (RuntimeException re) { // catches random errors

         SB.showStackError("", re);

      } finally{
         // Runs on every exit, including the error paths, so the wait cursor is never left on.
         setCursor(Cursor.getDefaultCursor());
      }


   }//GEN-LAST:event_jComboBoxVersionActionPerformed

   private void jButtonVersionSelectActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonVersionSelectActionPerformed
      
      try{
         DialogSelectVersion dialog = new DialogSelectVersion(parentFrame, true, sbdb, true, sbdb.getProject(0));
         dialog.setLocation( this.jButtonVersionSelect.getLocationOnScreen());
         dialog.setVisible(true);
         if (dialog.selection != null){
            // add the interp in the dialog to the combo box if it does not exist, and set it as selected item
            WellInterp wellInterp = well.getAddInterp(dialog.selection.get(0));
            for (int i=0; i< jComboBoxVersion.getModel().getSize(); i++){
               // Identity is compared, not equals, so an interp already in the combo is found only
               // when getAddInterp returns that same object.
               if ( jComboBoxVersion.getModel().getElementAt(i) == wellInterp){ // =memory location should match
                  // Selecting is what loads the version, through the combo's action event; the
                  // method returns here so no duplicate entry is added.
                  jComboBoxVersion.setSelectedItem(wellInterp);
                  return;
               }
            }

            // if got here we have to add the versions and set it as selected
            jComboBoxVersion.addItem(wellInterp);
            jComboBoxVersion.setSelectedItem(wellInterp);

         }
      }catch( Exception e){
         SB.showStackError("Error", e);
      }

   }//GEN-LAST:event_jButtonVersionSelectActionPerformed

   private void jTableBiozonesMouseClicked(MouseEvent evt) {//GEN-FIRST:event_jTableBiozonesMouseClicked

      // A double click does the same as the Edit button, including the single-row check; the event
      // argument is not used there, so null is passed.
      if (evt.getClickCount()  > 1 )
         jButtonEditBioActionPerformed(null);

   }//GEN-LAST:event_jTableBiozonesMouseClicked

   private void jButtonAddBioActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonAddBioActionPerformed

      // The scheme may be null when the scheme combo is empty; addZone receives it as it is.
      IGDScheme scheme = (IGDScheme)jComboBoxSchemeBio.getSelectedItem();
      addZone( 4, null, scheme);

   }//GEN-LAST:event_jButtonAddBioActionPerformed

   private void jButtonEditBioActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonEditBioActionPerformed

      if (jTableBiozones.getSelectedRowCount() != 1){
         JOptionPane.showMessageDialog(parentFrame,
                 "Select one interval to edit",parentFrame.getTitle(),JOptionPane.INFORMATION_MESSAGE);
         return;
      }

      // The table may be sorted, so the selected view row is mapped through the sorter to the
      // index in the model's list; indexing zones with the raw row would edit the wrong interval
      // once the user sorts.
      IGDIntervalZone zone = tableModelBiozones.zones.get(tableSorterBiozones.getIndexOf(jTableBiozones.getSelectedRow()));
      editZone( zone);

   }//GEN-LAST:event_jButtonEditBioActionPerformed

   private void jButtonDeleteBioActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonDeleteBioActionPerformed
      deleteZones(this.jTableBiozones, tableModelBiozones,tableSorterBiozones);
   }//GEN-LAST:event_jButtonDeleteBioActionPerformed

   private void jButtonSelectAllBioActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonSelectAllBioActionPerformed
      SB.selectAllFocus(jTableBiozones);
   }//GEN-LAST:event_jButtonSelectAllBioActionPerformed

   /** Change the scheme being displayed on the biozones tab */
   private void jComboBoxSchemeBioActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jComboBoxSchemeBioActionPerformed

      // The exact class is required, so the "<Select>" placeholder String is rejected here, as
      // would be any subclass of WellInterp.
      if (jComboBoxVersion.getSelectedItem().getClass() != WellInterp.class) return; // null version picked etc.

      WellInterp wellInterp = (WellInterp)jComboBoxVersion.getSelectedItem();

      // Stays 0 when no scheme is selected, because the cast and getID are inside the try. With no
      // scheme the call below is getIGDList(4,0), the same call used when the version loads.
      int schemeID = 0;
      try{
         IGDScheme scheme = (IGDScheme)jComboBoxSchemeBio.getSelectedItem();
         schemeID = scheme.getID();
      }catch(Exception e){} // null (no) selected scheme

      tableModelBiozones.zones = wellInterp.getIGDList(4,schemeID); // fetch the biostrat intervals of the selected scheme
      tableSorterBiozones.reallocateIndexes();
      tableSorterBiozones.fireTableDataChanged();

   }//GEN-LAST:event_jComboBoxSchemeBioActionPerformed

   private void jButtonAddChronoActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonAddChronoActionPerformed
      this.addZone(3, null,null);   
   }//GEN-LAST:event_jButtonAddChronoActionPerformed

   private void jButtonEditChronoActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonEditChronoActionPerformed

      if (jTableChrono.getSelectedRowCount() != 1){
         JOptionPane.showMessageDialog(parentFrame,
                 "Select one interval to edit",parentFrame.getTitle(),JOptionPane.INFORMATION_MESSAGE);
         return;
      }

      IGDIntervalZone zone = tableModelChrono.zones.get(tableSorterChrono.getIndexOf(jTableChrono.getSelectedRow()));
      editZone( zone);
   }//GEN-LAST:event_jButtonEditChronoActionPerformed

   private void jButtonDeleteChronoActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonDeleteChronoActionPerformed
      this.deleteZones(this.jTableChrono, tableModelChrono,tableSorterChrono);
   }//GEN-LAST:event_jButtonDeleteChronoActionPerformed

   private void jButtonSelectAllChronoActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonSelectAllChronoActionPerformed
      SB.selectAllFocus(jTableChrono);
   }//GEN-LAST:event_jButtonSelectAllChronoActionPerformed

   private void jTableChronoMouseClicked(MouseEvent evt) {//GEN-FIRST:event_jTableChronoMouseClicked
      if (evt.getClickCount()  > 1 )
         jButtonEditChronoActionPerformed(null);
   }//GEN-LAST:event_jTableChronoMouseClicked

   private void jButtonAddLithActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonAddLithActionPerformed
      this.addZone(2, null,null);
   }//GEN-LAST:event_jButtonAddLithActionPerformed

   private void jButtonEditLithActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonEditLithActionPerformed
      if (jTableLStrat.getSelectedRowCount() != 1){
         JOptionPane.showMessageDialog(parentFrame,
                 "Select one interval to edit",parentFrame.getTitle(),JOptionPane.INFORMATION_MESSAGE);
         return;
      }

      IGDIntervalZone zone = tableModelLstrat.zones.get(tableSorterLstrat.getIndexOf(jTableLStrat.getSelectedRow()));
      editZone( zone);
   }//GEN-LAST:event_jButtonEditLithActionPerformed

   private void jButtonDeleteLithActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonDeleteLithActionPerformed
      this.deleteZones(this.jTableLStrat, tableModelLstrat,tableSorterLstrat);
   }//GEN-LAST:event_jButtonDeleteLithActionPerformed

   private void jButtonSelectAllLithActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonSelectAllLithActionPerformed
      SB.selectAllFocus(jTableLStrat);
   }//GEN-LAST:event_jButtonSelectAllLithActionPerformed

   private void jTableLStratMouseClicked(MouseEvent evt) {//GEN-FIRST:event_jTableLStratMouseClicked
      if (evt.getClickCount()  > 1 )
         jButtonEditLithActionPerformed(null);
   }//GEN-LAST:event_jTableLStratMouseClicked

   private void jButtonAddSQPickActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonAddSQPickActionPerformed

      this.addSQPick(null); // pass no surface


   }//GEN-LAST:event_jButtonAddSQPickActionPerformed

   private void jButtonEditSQPickActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonEditSQPickActionPerformed

      int nRows = jTableSQPicks.getSelectedRowCount();
      if (nRows != 1){
         JOptionPane.showMessageDialog(parentFrame,
                 "Select one pick from the list",parentFrame.getTitle(),JOptionPane.WARNING_MESSAGE);
         return;
      }

      WellInterp wellInterp = (WellInterp)jComboBoxVersion.getSelectedItem();

      // Mapped through the sorter for the same reason as in the biozone edit.
      SQPick pick = tableModelSQPicks.picks.get(tableSorterSQPicks.getIndexOf(jTableSQPicks.getSelectedRow()));

      try {
         DialogSQPick dialog = new DialogSQPick(parentFrame, true,sbdb, null, well, wellInterp,units,pick,null,null);
         dialog.setLocationRelativeTo(this);
         dialog.setVisible(true);
      } catch (java.sql.SQLException sql) {
         FrameRensaza.showStackError("Error opening dialog", sql, sbdb);
      }
   }//GEN-LAST:event_jButtonEditSQPickActionPerformed

   private void jButtonDeleteSQPickActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonDeleteSQPickActionPerformed

      int nRows = jTableSQPicks.getSelectedRowCount();
      if (nRows == 0){
         JOptionPane.showMessageDialog(parentFrame,
                 "Select one or more picks from the list",parentFrame.getTitle(), JOptionPane.WARNING_MESSAGE);
         return;
      }

      // The prompt is pluralised from the row count, for example 3 rows gives "Really delete these
      // 3 picks?".
      String msg = "Really delete ";
      if (nRows == 1)
         msg += "this pick?";
      else
         msg+= "these "+nRows+ " picks?";

      if (JOptionPane.showConfirmDialog(parentFrame, msg, parentFrame.getTitle(), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION)
         return;

      WellInterp wellInterp = this.getInterp();

      // cache the selected pick objects as indexes change as we delete
      List<SQPick> toKill = new LinkedList<SQPick>();
      for (int row : jTableSQPicks.getSelectedRows() )
         toKill.add( tableModelSQPicks.picks.get(tableSorterSQPicks.getIndexOf(row)));

      try {

         for (SQPick pick : toKill) {
            wellInterp.deleteSQPick(pick,well.getWellID());
            // Each deletion is committed on its own, so if a later one throws, the ones before it
            // stay deleted in the database.
            sbdb.commit();
         }
         // The selection is cleared before observers are told, so no selected row index is left
         // pointing past the end of the shortened list.
         jTableSQPicks.clearSelection();
         // Observers get code 21 only after every pick has been deleted; on an exception no code
         // is sent and the table keeps its old rows.
         wellInterp.notifyObservers(Integer.valueOf(21));
      } catch (java.sql.SQLException ex) {
         FrameRensaza.showStackError("Error deleting sequence picks", ex,sbdb);
      }catch (RuntimeException re) { // catches random errors
         SB.showStackError("",re);
      }



   }//GEN-LAST:event_jButtonDeleteSQPickActionPerformed

   private void jButtonSelectAllSQPickActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonSelectAllSQPickActionPerformed
      SB.selectAllFocus(jTableSQPicks);
   }//GEN-LAST:event_jButtonSelectAllSQPickActionPerformed

   private void jTableSQPicksMouseClicked(MouseEvent evt) {//GEN-FIRST:event_jTableSQPicksMouseClicked
      if (evt.getClickCount()  > 1 )
         jButtonEditSQPickActionPerformed(null);
   }//GEN-LAST:event_jTableSQPicksMouseClicked

   private void jTableEventsMouseClicked(MouseEvent evt) {//GEN-FIRST:event_jTableEventsMouseClicked
      if (evt.getClickCount()  > 1 )
         this.jButtonEditEventActionPerformed(null);
   }//GEN-LAST:event_jTableEventsMouseClicked

   private void jButtonAddEventActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonAddEventActionPerformed
      this.addEvent(null,null);
   }//GEN-LAST:event_jButtonAddEventActionPerformed

   private void jButtonDeleteEventActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonDeleteEventActionPerformed

      WellInterp wellInterp = getSelectedVersion();
      // Nothing happens without a selected version; the row count check comes after this.
      if (wellInterp == null) return;

      int nRows = jTableEvents.getSelectedRowCount();
      if (nRows == 0){
         JOptionPane.showMessageDialog(parentFrame,
                 "Select one or more event from the list",parentFrame.getTitle(), JOptionPane.WARNING_MESSAGE);
         return;
      }

      String msg = "Really delete ";
      if (nRows == 1)
         msg += "this event?";
      else
         msg+= "these "+nRows+ " events?";

      if (JOptionPane.showConfirmDialog(parentFrame, msg, parentFrame.getTitle(), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION)
         return;

      // cache the objects as indexes change as we delete
      List<WellEvent> toKill = new LinkedList<WellEvent>();
      for (int row : jTableEvents.getSelectedRows() )
         toKill.add( tableModelEvents.events.get(tableSorterEvents.getIndexOf(row)));

      try {
         for (WellEvent event : toKill) {

            wellInterp.deleteEvent(event,well.getWellID());
            sbdb.commit();
         }
         jTableEvents.clearSelection();
         // Observers are sent 20 only when every event deletion has succeeded.
         wellInterp.notifyObservers(Integer.valueOf(20));
      } catch (util.SBException ex) {
         FrameRensaza.showStackError("Error deleting events", ex,sbdb);
      } catch (java.sql.SQLException ex) {
         FrameRensaza.showStackError("Error deleting events", ex,sbdb);
      }catch (RuntimeException re) { // catches random errors
         SB.showStackError("",re);
      }

   }//GEN-LAST:event_jButtonDeleteEventActionPerformed

   private void jButtonGenerateEventsActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonGenerateEventsActionPerformed

      WellInterp wellInterp = getSelectedVersion();
      if (wellInterp == null) return;


      try {
         // The wait cursor covers building the dialog, which may read from the database; the
         // finally block restores it whether or not that throws.
         setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
         DialogGenerateEvent dialog = new DialogGenerateEvent(parentFrame, true, sbdb, well, wellInterp);
         dialog.setLocationRelativeTo(this.jButtonGenerateEvents);
         dialog.setVisible(true);

      } catch (SQLException e) {
         FrameRensaza.showStackError("Error opening dialog", e, sbdb);
      }catch (SBException e) {
         SB.showStackError("Error opening dialog", e);
      }catch (RuntimeException re) { // catches random errors
         SB.showStackError("",re);
      } finally{
         setCursor(Cursor.getDefaultCursor());
      }

   }//GEN-LAST:event_jButtonGenerateEventsActionPerformed

   private void jButtonSelectAllEventsActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonSelectAllEventsActionPerformed
      SB.selectAllFocus(jTableEvents);
   }//GEN-LAST:event_jButtonSelectAllEventsActionPerformed

   private void jButtonEditEventActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonEditEventActionPerformed

      int nRows = jTableEvents.getSelectedRowCount();
      if (nRows != 1){
         JOptionPane.showMessageDialog(parentFrame,
                 "Select one event from the list",parentFrame.getTitle(),JOptionPane.WARNING_MESSAGE);
         return;
      }

      WellInterp wellInterp = this.getInterp();

      // Mapped through the sorter for the same reason as in the biozone edit.
      WellEvent wellEvent = tableModelEvents.events.get(tableSorterEvents.getIndexOf(jTableEvents.getSelectedRow()));

      DialogWellEvent dialog = new DialogWellEvent(parentFrame, true,sbdb, well, wellInterp,units,wellEvent,null,null,null);
      dialog.setLocationRelativeTo(this);
      dialog.setVisible(true);

   }//GEN-LAST:event_jButtonEditEventActionPerformed

   private void jTableEnvMouseClicked(MouseEvent evt) {//GEN-FIRST:event_jTableEnvMouseClicked
      if (evt.getClickCount()  > 1 )
         jButtonEditPalActionPerformed(null);
   }//GEN-LAST:event_jTableEnvMouseClicked

   private void jButtonAddPalActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonAddPalActionPerformed

      WellInterp wellInterp = getSelectedVersion();
      if (wellInterp == null) return;

      try {

         // get the samples from the main parent
         Sample topSample = parentPanel.getSelectedTopSample();
         Sample baseSample = parentPanel.getSelectedBaseSample();

         DialogEnv dialog = new DialogEnv(parentFrame, true, sbdb, well, wellInterp, units, null,topSample,baseSample);
         dialog.setLocationRelativeTo(this);
         dialog.setVisible(true);
      } catch (SQLException e) {
         FrameRensaza.showStackError("Error opening dialog", e, sbdb);
      }catch (SBException sbe) {
         SB.showStackError("Error opening dialog", sbe);
      }catch (RuntimeException re) { // catches random errors
         SB.showStackError("",re);
      }

   }//GEN-LAST:event_jButtonAddPalActionPerformed

   private void jButtonEditPalActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonEditPalActionPerformed

      if (jTableEnv.getSelectedRowCount() != 1){
         JOptionPane.showMessageDialog(parentFrame,
                 "Select one interval to edit",parentFrame.getTitle(),JOptionPane.INFORMATION_MESSAGE);
         return;
      }

      // Mapped through the sorter for the same reason as in the biozone edit.
      IGDIntervalEnv zone = tableModelEnv.envs.get(tableSorterEnv.getIndexOf(jTableEnv.getSelectedRow()));

      try {
         WellInterp wellInterp = getInterp();

         DialogEnv dialog = new DialogEnv(parentFrame, true, sbdb, well, wellInterp, units, zone,null,null);
         dialog.setLocationRelativeTo(this);
         dialog.setVisible(true);
      } catch (java.sql.SQLException sqle) {
         FrameRensaza.showStackError("SQL Error opening dialog", sqle, sbdb);
      }catch (SBException sbe) {
         SB.showStackError("Error opening dialog", sbe);
      }catch (RuntimeException re) { // catches random errors
         SB.showStackError("",re);
      }

   }//GEN-LAST:event_jButtonEditPalActionPerformed

   private void jButtonDeletePalActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonDeletePalActionPerformed

       int nRows = jTableEnv.getSelectedRowCount();
      if (nRows == 0){
         JOptionPane.showMessageDialog(parentFrame,
                 "Select interval(s) to delete",parentFrame.getTitle(),JOptionPane.WARNING_MESSAGE);
         return;
      }

      WellInterp wellInterp = getSelectedVersion();
      // The row count is checked before the version here, so the "select interval" warning is
      // shown even when no version is selected.
      if (wellInterp == null) return;

      String msg = "Really delete ";
      if (nRows == 1)
         msg += "this interval?";
      else
         msg+= "these "+nRows+ " intervals?";

      if (JOptionPane.showConfirmDialog(parentFrame, msg, parentFrame.getTitle(), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION)
         return;


      // cache the objects as indexes change as we delete
      List<IGDIntervalEnv> toKill = new LinkedList<IGDIntervalEnv>();
      for (int row : jTableEnv.getSelectedRows() )
         toKill.add( tableModelEnv.envs.get(tableSorterEnv.getIndexOf(row)));

      try {
         for (IGDIntervalEnv env : toKill) {
            wellInterp.deleteEnv(env, well.getWellID());
            sbdb.commit();
         }
         jTableEnv.clearSelection();
         // Observers are sent 5 only when every environment deletion has succeeded.
         wellInterp.notifyObservers(Integer.valueOf(5));
      } catch (java.sql.SQLException ex) {
         FrameRensaza.showStackError("Error deleting environment intervals", ex, sbdb);
      }catch (RuntimeException re) { // catches random errors
         SB.showStackError("",re);
      }


   }//GEN-LAST:event_jButtonDeletePalActionPerformed

   private void jButtonSelectAllPalActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonSelectAllPalActionPerformed
      SB.selectAllFocus(jTableEnv);
   }//GEN-LAST:event_jButtonSelectAllPalActionPerformed


   // Variables declaration - do not modify//GEN-BEGIN:variables
   private JButton jButtonGenerateEvents;
   private JButton jButtonVersionSelect;
   private JComboBox jComboBoxSchemeBio;
   private JComboBox jComboBoxVersion;
   private JLabel jLabelLOCAudit;
   private JTable jTableBiozones;
   private JTable jTableChrono;
   private JTable jTableEnv;
   private JTable jTableEvents;
   private JTable jTableLOC;
   private JTable jTableLStrat;
   private JTable jTableSQPicks;
   private JTextField jTextFieldLOCColour;
   // End of variables declaration//GEN-END:variables

}
