package rensaza;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Observer;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import model2.IGDIntervalZone;
import model2.IGDScheme;
import model2.IGDUnit;
import model2.SBEvent;
import model2.SBdb;
import model2.SQPick;
import model2.Sample;
import model2.Surface;
import model2.Well;
import model2.WellInterp;
import util.SB;
import util.SBException;
import util.TableSorter;

/** Display the intervals for one well interpretation
 */
public class JPanelWellInterp extends JPanel implements Observer {
   FrameSamples parentFrame;
   JPanelWell parentPanel;
   SBdb sbdb;
   Well well;
   char units;



   void addEvent(SBEvent event, SBEvent.EventType eventType) {
      WellInterp wellInterp = getSelectedVersion();
      if (wellInterp == null)
         return;
      // If the selected sample cannot be read, the error is shown and the dialog still opens with
      // a null sample.
      Sample sample = null;
         try {
            sample = parentPanel.getSelectedSample();
         } catch (SBException sbe) {
            sbe.printStackTrace();
         } catch (SQLException sql) {
            FrameRensaza.showStackError("Error getting selected sample", sql, sbdb);
         } catch (RuntimeException re) {
             SB.showStackError("",re);
         }

      DialogWellEvent dialog = new DialogWellEvent(parentFrame, true,
         sbdb, well, wellInterp, units, null, sample, event, eventType);
      dialog.setLocationRelativeTo(this);
      dialog.setVisible(true);
   }

   /** Add sequence pick
    * @param surface null to take the scheme from an existing sequence pick
    */
   void addSQPick(Surface surface) {
   try {
      WellInterp wellInterp = getSelectedVersion();
      if (wellInterp == null)
         return;
      Sample sample = null;
      IGDScheme scheme = null;
         try {
            sample = parentPanel.getSelectedSample();
            // With no surface, the scheme comes from the first existing sequence pick; if there
            // are none, the scheme stays null.
            if (surface == null) {
               Iterator i = wellInterp.getSQPicks().iterator();
               if (i.hasNext()) {
                  SQPick pick = (SQPick)i.next();
                  scheme = pick.getSurface().getScheme();
               }
            } else
               scheme = surface.getScheme();
         } catch (SBException sbe) {
            sbe.printStackTrace();
         } catch (SQLException sql) {
            FrameRensaza.showStackError("Error getting selected sample", sql, sbdb);
         }

      try {
         DialogSQPick dialog = new DialogSQPick(parentFrame, true,
            sbdb, scheme, well, wellInterp, units, null, sample, surface);
         dialog.setLocationRelativeTo(this);
         dialog.setVisible(true);
      } catch (SQLException e) {
         FrameRensaza.showStackError("Error opening dialog", e, sbdb);
      }
   } catch (RuntimeException re) {
       SB.showStackError("",re);
   }
   }

   void addZone(int igdType, IGDUnit unit, IGDScheme scheme) {
      WellInterp wellInterp = getSelectedVersion();
      if (wellInterp == null)
         return;
      try {
         Sample topSample = parentPanel.getSelectedTopSample();
         Sample baseSample = parentPanel.getSelectedBaseSample();
         // With no scheme given, each existing zone's scheme overwrites the last, so the last
         // zone's scheme is used; with no zones the scheme stays null.
         if (scheme == null)
            for (IGDIntervalZone zone : wellInterp.getIGDList(igdType, 0))
                scheme = sbdb.getIGDScheme(zone.getSchID());
         DialogInterval dialog = new DialogInterval(parentFrame, true,
            igdType, sbdb, well, wellInterp, units, null, topSample, baseSample, unit, scheme);
         dialog.setLocationRelativeTo(this);
         dialog.setVisible(true);
         if (dialog.baseSample != null)
            parentPanel.setSelectedSample(dialog.baseSample);
      } catch (SQLException e) {
         FrameRensaza.showStackError("Error opening dialog", e, sbdb);
      } catch (SBException sbe) {
         SB.showStackError("Error opening dialog", sbe);
      } catch (RuntimeException re) {
          SB.showStackError("",re);
      }
   }

   void deleteZones(JTable table, ZonesTableModel model, TableSorter sorter) {
      int nRows = table.getSelectedRowCount();
      // The warning comes before the version check, so an empty selection is reported even when no
      // version is selected.
      if (nRows == 0) {
         JOptionPane.showMessageDialog(this,
            "Select interval(s) to delete", parentFrame.getTitle(), JOptionPane.WARNING_MESSAGE);
         return;
      }
      WellInterp wellInterp = getSelectedVersion();
      if (wellInterp == null)
         return;
      String msg = "Really delete ";
      if (nRows == 1)
         msg += "this interval?";
      else
         msg += "these "+nRows+" intervals?";
      if (JOptionPane.showConfirmDialog(this, msg, parentFrame.getTitle(), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION)
         return;
      // Build list of zones to delete
      List<IGDIntervalZone> toKill = new LinkedList<IGDIntervalZone>();
      // Selected rows are view indexes, so they are mapped through the sorter to model indexes,
      // and the whole list is built before any deletion changes the model.
      for (int row : table.getSelectedRows())
         toKill.add(model.zones.get(sorter.getIndexOf(row)));
      // Delete the ones in the list
      try {
         int igdType=0;
         for (IGDIntervalZone zone : toKill) {
            igdType = zone.getIGDType();
            wellInterp.deleteZone(well, zone);
            // Each zone is committed on its own, so a failure part way through keeps the zones
            // already deleted.
            sbdb.commit();
         }
         table.clearSelection();
         // Only the last deleted zone's type is sent to observers, or 0 if none was deleted.
         wellInterp.notifyObservers(igdType);
      } catch (SQLException ex) {
         FrameRensaza.showStackError("Error deleting zones", ex, sbdb);
      } catch (SBException sbe) {
         SB.showStackError("Error deleting zones", sbe);
      } catch (RuntimeException re) {
          SB.showStackError("",re);
      }
   }
}
