package rensaza;
import java.awt.event.ActionEvent;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;
import java.util.Observer;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;

import model2.Biocom;
import model2.Discipline;
import model2.IGDIntervalEnv;
import model2.IGDIntervalZone;
import model2.InterpHdr;
import model2.SBdb;
import model2.SQPick;
import model2.Well;
import model2.WellEvent;
import model2.WellInterp;

import util.AgeFormat;
import util.InvalidFieldException;
import util.SB;
import util.SBException;
import util.TableSorter;

/**
 * Panel for one well's interpretation version. It shows comments, events, SQ picks and environment
 * intervals, each through a TableSorter. JTable row numbers are view indices and must go through
 * the matching sorter before indexing the model lists.
 */
public class JPanelWellInterp extends JPanel implements Observer
{
	// run-time variables
	FrameSamples parentFrame;
	JPanelWell parentPanel;

	SBdb sbdb;
	Well well;	

	// TABLE MODELS
	EventsTableModel tableModelEvents = new EventsTableModel();
	BiocomTableModel tableModelBiocom = new BiocomTableModel();
	SQPickTableModel tableModelSQPicks = new SQPickTableModel();
	EnvTableModel tableModelEnv = new EnvTableModel();

	/**
	 * Each sorter wraps the model declared above, so model and sorter must stay paired when rows
	 * are looked up.
	 */
	TableSorter tableSorterBiocom = new TableSorter(tableModelBiocom);
	TableSorter tableSorterEnv = new TableSorter(tableModelEnv);
	TableSorter tableSorterEvents = new TableSorter(tableModelEvents);
	TableSorter tableSorterSQPicks = new TableSorter(tableModelSQPicks);

	private JTable jTableComments;
	private JTable jTableEnv;
	private JTable jTableEvents;
	private JTable jTableSQPicks;

	private void jButtonCopyIntComActionPerformed(ActionEvent evt)
	{
		copyIntcoms(false);
	}

	private void jButtonMoveIntComActionPerformed(ActionEvent evt)
	{
		copyIntcoms(true);
	}

	private void jButtonSaveAsChronoActionPerformed(ActionEvent evt)
	{
		saveOW(3);
	}

	private void jButtonSaveAsBioActionPerformed(ActionEvent evt)
	{
		saveOW(4);
	}

	private void jButtonSaveAsLithActionPerformed(ActionEvent evt)
	{
		saveOW(2);
	}

	private void jButtonSaveAsSQPickActionPerformed(ActionEvent evt)
	{
		saveOWSQPicks();
	}

	private void jButtonCopySQPicksActionPerformed(ActionEvent evt)
	{
		copySQPicks(false);
	}

	private void jRadioButtonAgeFormatMAActionPerformed(ActionEvent evt)
	{
		setAgeFormatTable(AgeFormat.MA);
	}

	private void jRadioButtonAgeFormatKaActionPerformed(ActionEvent evt)
	{
		setAgeFormatTable(AgeFormat.KA);
	}

	private void jButtonIGDHdrsActionPerformed(ActionEvent evt)
	{
		if(getInterp()==null)
		{
			JOptionPane.showMessageDialog( parentFrame, "No version selected" );
			return;
		}
		try {
			DialogIGDHdrs dialog = new DialogIGDHdrs(parentFrame, true, well, getInterp());
			dialog.setLocationRelativeTo(this);
			dialog.setVisible(true);
		} catch (SBException ex) {
			SB.showStackError(ex.toString(), ex);
		}
	}

	private void jButtonCommentEventsActionPerformed(ActionEvent evt)
	{
		try {
			WellInterp interp = getInterp();
			// Parsing needs at least one comment in the current version, so an empty list stops
			// here before any dialog opens.
			if(interp.getComments().isEmpty()) { JOptionPane.showMessageDialog(this, "No comments to parse!", "Parse Events", JOptionPane.WARNING_MESSAGE); return; }
			List<Biocom> use = new LinkedList<Biocom>();
			if(jTableComments.getSelectedRowCount()>0) // then dialog
			{
				int opt = JOptionPane.showConfirmDialog(this, "Use selected comments only?", "Parse Events", JOptionPane.YES_NO_OPTION);
				if(opt == JOptionPane.YES_OPTION) 
					for(int row: jTableComments.getSelectedRows()) use.add(tableModelBiocom.comments.get(tableSorterBiocom.getIndexOf(row)));									
			}
			// If nothing was selected, or the user answered No, every comment in the version is
			// parsed.
			if(use.isEmpty()) use.addAll(getInterp().getComments());

			DialogSelectCmpStd dialog = new DialogSelectCmpStd(parentFrame, true, sbdb, true);
			dialog.setLocationRelativeTo(this);
			dialog.setVisible(true);
			// A null selection means the dialog was cancelled, so nothing is generated or
			// committed.
			if(dialog.selection==null) return;
			interp.generateEventsFromComments(use, dialog.selection, well);
			sbdb.commit();
		}
		catch(InvalidFieldException ife)	{ JOptionPane.showMessageDialog(this, ife.getMessage(), "Error", JOptionPane.WARNING_MESSAGE); }
		catch(SQLException sql)	{ FrameRensaza.showStackError("SQL Error", sql, sbdb); }
		catch(SBException sbe)	{ SB.showStackError("Error", sbe); }
	}

	/**
	 * Writes one comment per event into the current version, committing after each event, so a
	 * failure on one event does not undo earlier ones.
	 */
	private void generateCommentsFromEvents(List<WellEvent> events)
	{
		DialogEventComments dialog = new DialogEventComments(parentFrame, true, sbdb);
		dialog.setLocationRelativeTo(parentFrame);
		dialog.setVisible(true);
		if(!dialog.isOK()) return;

		// write the comments
		Biocom newComm = null;
		WellInterp interp = getInterp();
		int nUpdated = 0, nCreated = 0;
		for(WellEvent event : events)
		{
			// override/set discID and analyst
			Discipline discID;
			// The override flag is static on the dialog, so it holds whatever was last set there.
			// Without override, the event's own discipline wins.
			if(DialogEventComments.override == false && event.getDiscipline() != null)
				discID = event.getDiscipline();
			else // either no discID set, or override is checked
				discID = dialog.discID;
			assert discID != null;
			String analyst;
			// An analyst string that is null or empty counts as unset and falls back to the
			// dialog's analyst.
			if(DialogEventComments.override == false && event.getAnalystString() != null && event.getAnalystString().isEmpty() == false)
				analyst = event.getAnalystString();
			else // either no analyst set, or override is checked
				analyst = dialog.analyst;

			try
			{	
				// see if there is an existing commment
				Biocom found = null;
				// An existing comment matches on the same top sample ID and the same analyst
				// string within this discipline. Only the first match is used.
				List<Biocom> existing = interp.getComments(discID.getChar());
				for(Biocom biocom: existing)
					if(biocom.getTopID() == event.getSampID()
							&& biocom.getAnalystString().equals(analyst))
					{
						found = biocom;
						break;
					}

				// build the string for the comment
				String text = event.toString(true, DialogEventComments.includeQualifiers, false);
				if(DialogEventComments.includeComments && event.getComments()!=null && event.getComments().trim().isEmpty() == false)
					text += " - " + event.getComments();
				if(DialogEventComments.includeCompany && event.getSource()!=null && event.getSource().trim().isEmpty()==false)
					text += " - Source: " + event.getSource();
				if(DialogEventComments.includeCompany && event.getCompany()!=null && event.getCompany().trim().isEmpty()==false)
					text += " - Company: " + event.getCompany();

				// A match gets the new text appended after ", ", keeping its own samples, analyst
				// and source.
				if(found != null) // then append to existing
				{
					newComm = interp.updateBiocom(
						found, well.getWellID(), discID,
						found.getTopSample(), found.getBaseSample(),
						found.getAnalystString(), found.getSource(),
						found.getText() +", "+ text);
					nUpdated++;
				}
				else // create new comment
				{
					newComm = interp.addBiocom(new Biocom.Builder(sbdb, discID,
						sbdb.getUser(analyst).getUsrID(),
						event.getSample(), text
					), well.getWellID()).getBiocom();
					nCreated++;
				}
				// Committed per event. Only an SQLException rolls back, and the loop then moves on
				// to the next event.
				sbdb.commit();
			}
			catch(SQLException sql) { FrameRensaza.showStackError("Error adding comment", sql, sbdb); sbdb.doRollback(); }
			catch(InvalidFieldException e) { JOptionPane.showMessageDialog(this, "Cannot insert comment: " + e.getMessage(), "Cannot insert comment", JOptionPane.WARNING_MESSAGE); }
			catch(SBException sbe) { SB.showStackError("Error adding comment", sbe); }
			catch(RuntimeException re) { SB.showStackError("", re); }
		}
		// newComm holds the last comment written, so observers are notified once and only if at
		// least one write succeeded.
		if(newComm != null) interp.notifyObservers(newComm);
		// With 3 created and 2 updated the message is "3 comments generated.\n2 comments
		// updated.". With no writes, no dialog is shown.
		String msg = "";
		if(nCreated > 0) msg += nCreated + " comments generated.";
		if(nUpdated > 0) 
		{
			if(msg.isEmpty()==false) msg += "\n";
			msg += nUpdated + " comments updated.";
		}
		if(msg.isEmpty()==false) JOptionPane.showMessageDialog(parentPanel, msg, "Generate comments", JOptionPane.INFORMATION_MESSAGE);
	}

	/**
	 * Copies or moves the selected events to a version picked in the dialog, committing after each
	 * event.
	 */
	private void copyEvents(boolean move)
	{
		int nRows = jTableEvents.getSelectedRowCount();
		if(nRows == 0) { JOptionPane.showMessageDialog(this, "Select event(s)", parentFrame.getTitle(), JOptionPane.WARNING_MESSAGE);	return; }
		try {
			WellInterp wellInterp = getSelectedVersion();
			if(wellInterp==null) return;

			DialogSelectVersion dialog = new DialogSelectVersion(parentFrame, true, sbdb, true, sbdb.getProject(0));
			dialog.setLocationRelativeTo(parentFrame);
			dialog.setVisible(true);

			if(dialog.selection==null || dialog.selection.isEmpty()) return;
			InterpHdr newInterp = dialog.selection.get(0); 

			// Versions are compared by header reference, so copying onto the current version is
			// refused.
			if(newInterp == wellInterp.getHeader()) 
			{
				JOptionPane.showMessageDialog(this, "Cannot "+(move?"move":"copy")+" to the current version.", parentFrame.getTitle(), JOptionPane.WARNING_MESSAGE);
				return; // cant move to self
			}

			List<WellEvent> toProcess = new LinkedList<WellEvent>();
			for(int row: jTableEvents.getSelectedRows())
				toProcess.add(tableModelEvents.events.get(tableSorterEvents.getIndexOf(row)));

			WellInterp newWellInterp = well.getAddInterp(newInterp);

			// load the target version's events before copying
			newWellInterp.loadEvents(well);

			// An InvalidFieldException skips only that event's commit. The remaining events are
			// still processed.
			for(WellEvent ev : toProcess)
			{
				try {
					wellInterp.copyEvent(well, ev, newWellInterp, move);
				}
				catch(InvalidFieldException e) { JOptionPane.showMessageDialog(this, "Cannot "+(move?"move":"copy")+" event: " + e.getMessage(), "Error copying", JOptionPane.WARNING_MESSAGE); continue; }
				sbdb.commit();
			}
			jTableEvents.clearSelection();
			// now reload the tables
			if(move) wellInterp.notifyObservers(20);
			// The source is renotified only on a move, since a copy leaves it unchanged. 20 is the
			// event-table notification code.
			newWellInterp.notifyObservers(20);
		} catch(SQLException ex) { FrameRensaza.showStackError("Error moving/copying events", ex, sbdb); }
		catch(SBException sbe) { SB.showStackError("Error moving/copying events", sbe); }
		catch(RuntimeException re) { SB.showStackError("", re); }
	}

	/**
	 * Same flow as copyEvents, for SQ picks. The target's picks are loaded before copying.
	 */
	private void copySQPicks(boolean move)
	{
		int nRows = jTableSQPicks.getSelectedRowCount();
		if(nRows == 0) { JOptionPane.showMessageDialog(this, "Select pick(s) to move", parentFrame.getTitle(), JOptionPane.WARNING_MESSAGE);	return; }
		WellInterp wellInterp = getSelectedVersion();
		if(wellInterp==null) return;

		InterpHdr newInterp = getCopyVersion(wellInterp, move);
		if(newInterp == null) return;

		try {
			WellInterp newWellInterp = well.getAddInterp(newInterp);

			// load the target version's picks before copying
			newWellInterp.loadSQPicks(well);

			List<SQPick> toMove = new LinkedList<SQPick>();
			for(int row: jTableSQPicks.getSelectedRows())
				toMove.add(tableModelSQPicks.picks.get(tableSorterSQPicks.getIndexOf(row)));

			for(SQPick pick : toMove)
			{
				try	{ wellInterp.copySQPick(well, pick, newWellInterp, move); }
				catch(InvalidFieldException e) { JOptionPane.showMessageDialog(this, e.getMessage(), "Cannot "+(move?"move":"copy"), JOptionPane.WARNING_MESSAGE); continue; }
				sbdb.commit();
			}
			jTableSQPicks.clearSelection();
			// Both versions are notified with 21 even on a copy.
			wellInterp.notifyObservers(21);
			newWellInterp.notifyObservers(21);
		}
		catch(SQLException ex) { FrameRensaza.showStackError("Error moving/copying picks", ex, sbdb);	}
		catch(SBException ex) { SB.showStackError("Error moving/copying picks", ex); }
	}

	/**
	 * Get an interp to move/copy to
	 */
	private InterpHdr getCopyVersion(WellInterp current, boolean move)
	{
		DialogSelectVersion dialog;
		try	{ dialog = new DialogSelectVersion(parentFrame, true, sbdb, true, sbdb.getProject(0)); }
		catch(SQLException e) { FrameRensaza.showStackError("Error opening Version dialog", e, sbdb); return null;	}
		catch(SBException sbe) { SB.showStackError("Error opening Version dialog", sbe); return null; }

		dialog.setLocationRelativeTo(parentFrame);
		dialog.setVisible(true);

		// Returns null when the dialog is cancelled, fails to open, or the current version is
		// chosen. Only the first selected version is used.
		if(dialog.selection==null || dialog.selection.isEmpty()) return null;
		InterpHdr newInterp = dialog.selection.get(0);

		if(newInterp == current.getHeader()) 
		{
			JOptionPane.showMessageDialog(this, "Cannot "+(move?"move":"copy")+" to the current version.", parentFrame.getTitle(), JOptionPane.WARNING_MESSAGE);
			return null; // cant move to current
		}
		return newInterp;
	}

	/**
	 * Opens the hierarchy dialog for the selected intervals. They must all belong to one scheme,
	 * because a single scheme is passed in.
	 */
	private void fillHierarchy(JTable jTable, ZonesTableModel tableModel, TableSorter sorter)
	{
		if(jTable.getSelectedRowCount()<1) {JOptionPane.showMessageDialog(parentFrame, "Select at least one interval", parentFrame.getTitle(), JOptionPane.INFORMATION_MESSAGE); return; }

		List<IGDIntervalZone> list = new LinkedList<IGDIntervalZone>();
		int[] selectedRows = jTable.getSelectedRows();
		// 0 marks "no scheme seen yet". A mixed selection aborts the whole action.
		int schemeID = 0;
		for(int i =0; i< selectedRows.length; ++i)
		{
			IGDIntervalZone zone = tableModel.zones.get(sorter.getIndexOf(selectedRows[i]));
			if(schemeID == 0) schemeID = zone.getSchID();
			else if(zone.getSchID() != schemeID) // then cant send scheme info in...
			{
				JOptionPane.showMessageDialog(parentFrame, "You must select intervals which belong to the same scheme", parentFrame.getTitle(), JOptionPane.INFORMATION_MESSAGE);
					return;
			}
			list.add(zone);
		}
		try {
			// Any exception from building or showing the dialog is reported, not propagated.
			DialogFillHierarchy dialog = new DialogFillHierarchy(parentFrame, true, well, getInterp(), sbdb.getIGDScheme(schemeID), list);
			dialog.setLocationRelativeTo(this);
			dialog.setVisible(true);
			if(dialog.isOK) setSelectedZones(jTable, tableModel, sorter, dialog.toAdd);
		}
		catch(Exception ex) { SB.showStackError(ex.getMessage(), ex); }
	}

	/**
	 * Selects, in the table, each zone returned by the dialog. Selections are added, so existing
	 * ones stay.
	 */
	private void setSelectedZones(JTable jTable, ZonesTableModel tableModel, TableSorter sorter, List<IGDIntervalZone> list)
	{
		for(IGDIntervalZone newZone : list)
		{
			int index = -1;
			for(int i =0; i< tableModel.zones.size(); ++i)
			{
				IGDIntervalZone z = tableModel.zones.get(i);
				// Zones are matched by getUppInf equality, taking the first match. A zone with no
				// match is skipped.
				if(z.getUppInf().equals(newZone.getUppInf()) )
				{
					index = i;
					break;
				}
			}
			if(index >= 0) // then found it
			{
				int sortedIndex = sorter.getIndexOf(index); // get the table view index (as it may be sorted)
				jTable.addRowSelectionInterval(sortedIndex, sortedIndex);
			}
		}
	}

	/**
	 * Copies or moves the selected environment intervals. Any exception rolls back and is shown.
	 */
	private void copyPalenv(boolean toDelete)
	{
		int nRows = jTableEnv.getSelectedRowCount();
		if(nRows==0) { JOptionPane.showMessageDialog(this, "Select interval(s) to move", parentFrame.getTitle(), JOptionPane.WARNING_MESSAGE); return; }
		try {
			WellInterp wellInterp = getInterp();
			if(wellInterp==null) { JOptionPane.showMessageDialog(this, "Select a Version", parentFrame.getTitle(), JOptionPane.INFORMATION_MESSAGE); return; }
			DialogSelectVersion dialog = new DialogSelectVersion(parentFrame, true, sbdb, true, sbdb.getProject(0));
			dialog.setLocationRelativeTo(parentFrame);
			dialog.setVisible(true);
			if(dialog.selection==null || dialog.selection.isEmpty()) return;
			InterpHdr newInterp = dialog.selection.get(0); 

			List<IGDIntervalEnv> toMove = new LinkedList<IGDIntervalEnv>();
			for(int row : jTableEnv.getSelectedRows()) toMove.add(tableModelEnv.envs.get(tableSorterEnv.getIndexOf(row)));

			WellInterp newWellInterp = well.getAddInterp(newInterp);
			List<IGDIntervalEnv> list = newWellInterp.getEnvs();
			// Every moved interval is checked against every interval already in the target before
			// anything is written, so an overlap aborts with no change.
			for(IGDIntervalEnv zone : toMove)
				for(IGDIntervalEnv newInterpZone : list)
					newWellInterp.checkOverlap(zone.getTopSample(),  zone.getBaseSample(), newInterpZone);

			// Committed per interval. An exception part way leaves earlier intervals committed.
			for(IGDIntervalEnv zone : toMove)
			{
				if(toDelete) wellInterp.moveEnv(well, zone, newWellInterp);
				else wellInterp.copyEnv(well, zone, newWellInterp);
				sbdb.commit();
			}
			jTableEnv.clearSelection();
			wellInterp.notifyObservers(5);
			newWellInterp.notifyObservers(5);
		}
		catch(SQLException ex) { JOptionPane.showMessageDialog(parentFrame, ex.getMessage()+'\n'+SB.sql, parentFrame.getTitle(), JOptionPane.ERROR_MESSAGE); sbdb.doRollback(); ex.printStackTrace();}
		catch(Exception ex) { JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), parentFrame.getTitle(), JOptionPane.ERROR_MESSAGE); sbdb.doRollback(); ex.printStackTrace(); }
	}

	/**
	 * Copies or moves the selected comments. Any conflict in the target cancels the whole batch
	 * before any write.
	 */
	private void copyBiocom(boolean deleteOriginal)
	{
		try {
			WellInterp wellInterp = getInterp();
			if(wellInterp==null) { JOptionPane.showMessageDialog(this, "Select a Version", parentFrame.getTitle(), JOptionPane.INFORMATION_MESSAGE); return; }
			if(jTableComments.getSelectedRowCount()==0){ JOptionPane.showMessageDialog(this, "No rows selected", parentFrame.getTitle(), JOptionPane.INFORMATION_MESSAGE); return; }

			DialogSelectVersion dialog = new DialogSelectVersion(parentFrame, true, sbdb, true, sbdb.getProject(0));
			dialog.setLocationRelativeTo(parentFrame);
			dialog.setVisible(true);
			if(dialog.selection==null || dialog.selection.isEmpty()) return;
			InterpHdr newInterp = dialog.selection.get(0); 

			List<Biocom> toMove = new LinkedList<Biocom>();
			for(int row : jTableComments.getSelectedRows())	toMove.add(tableModelBiocom.comments.get(tableSorterBiocom.getIndexOf(row)));

			WellInterp newWellInterp = well.getAddInterp(newInterp);

			// check for conflict: see if any of the comments already exist in the target version
			well.loadInterp(newWellInterp); // load the target version
			// The target version is loaded first so its comments are current for the conflict
			// check.
			List<Biocom> list = newWellInterp.getComments();
			// A conflict is the same top ID, discipline ID and analyst in both versions.
			for(Biocom biocom : toMove)
				for(Biocom newInterpBiocom : list)
					if(biocom.getTopID() == newInterpBiocom.getTopID() && biocom.getDiscID() == newInterpBiocom.getDiscID() && biocom.getAnalyst() == newInterpBiocom.getAnalyst())
					{
						JOptionPane.showMessageDialog(this, "Cannot copy/move comment(s): a comment already exists at "+biocom.getTopSample().toString()+"/"+biocom.getAnalystString(), parentFrame.getTitle(), JOptionPane.INFORMATION_MESSAGE);
						return;
					}

			// ok, can copy the comments
			for(Biocom biocom : toMove)
			{
				if(deleteOriginal) wellInterp.moveBiocom(well, biocom, newWellInterp);
				else wellInterp.copyBiocom(well, biocom, newWellInterp);
				sbdb.commit();
			}
			jTableComments.clearSelection();
			// notify with the first moved comment
			wellInterp.notifyObservers(toMove.get(0));
			// toMove is never empty here because an empty selection returned earlier, so get(0) is
			// in range.
			newWellInterp.notifyObservers(toMove.get(0));
		}
		catch(SQLException ex) { JOptionPane.showMessageDialog(parentFrame, ex.getMessage()+'\n'+SB.sql, parentFrame.getTitle(), JOptionPane.ERROR_MESSAGE); sbdb.doRollback(); ex.printStackTrace();}
		catch(Exception ex) { JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), parentFrame.getTitle(), JOptionPane.ERROR_MESSAGE); sbdb.doRollback(); ex.printStackTrace(); }
	}

}
