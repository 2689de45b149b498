package rensaza;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Observer;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;

import model2.Biocom;
import model2.Fault;
import model2.IGDIntervalEnv;
import model2.IGDScheme;
import model2.LASFile;
import model2.LOC;
import model2.Lastval;
import model2.SBdb;
import model2.Sample;
import model2.Well;
import model2.WellEvent;
import model2.WellInterp;
import util.SB;
import util.SBException;
import util.SbugsFileFilter;
import util.TableSorter;

/**
 * Interface for well interpretation.
 */
public class JPanelWellInterp extends JPanel implements Observer {

	FrameSamples parentFrame;
	JPanelWell parentPanel;
	SBdb sbdb;

	/** The currently selected well */
	Well well;

	/** The currently selected units */
	char units;

	// Tables of information
	/** Events table model */
	EventsTableModel tableModelEvents = new EventsTableModel();
	/** Comments table model */
	BiocomTableModel tableModelBiocom = new BiocomTableModel();
	/** IGD fields table model */
	EnvTableModel tableModelEnv = new EnvTableModel();
	/** LOC table model */
	LOCTableModel tableModelLOC = new LOCTableModel();
	/** Faults table model */
	FaultsTableModel tableModelFaults = new FaultsTableModel();
	/** Sorting table for events */
	TableSorter tableSorterEvents = new TableSorter(tableModelEvents);
	/** Sorting table for faults */
	TableSorter tableSorterFaults = new TableSorter(tableModelFaults);
	private JComboBox jComboBoxSchemeBio;

	private JTable jTableEvents;

	private JTable jTableFaults;

	/**
	 * Exports the comments table, one row per comment, as comma- or tab-separated text.
	 */
	private void jButtonSaveAsComActionPerformed(ActionEvent evt) {
		if (!canExport()) return;

		// first check that some data present
		if (tableModelBiocom.getRowCount()==0) {
			JOptionPane.showMessageDialog(this, "No data to save",
			"Comments", JOptionPane.INFORMATION_MESSAGE);
			return;
		}

		// open a dialog
		java.io.File setDir=null;
		try {
			// If the lookup fails, setDir stays null and the chooser opens in its default
			// directory.
			setDir = new java.io.File(Lastval.getString(sbdb, "JBCFILE"));
		} catch (SQLException e1) {}

		JFileChooser jFileChooser1 = new JFileChooser();
		jFileChooser1.setCurrentDirectory(setDir);

		SbugsFileFilter filter = new SbugsFileFilter();
		final String COMMACSV =  "CSV files";
		filter.addExtension("csv");
		filter.setDescription(COMMACSV);
		jFileChooser1.addChoosableFileFilter(filter);

		this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

		// Zero is JFileChooser.APPROVE_OPTION.
		if (0 == (jFileChooser1.showSaveDialog(this))) {
			try {
				String fileName = jFileChooser1.getSelectedFile().getPath();
				char delim;
				// The delimiter follows whichever filter is active: any filter that accepts a
				// ".csv" name gives commas, all others give tabs.
				if (jFileChooser1.getFileFilter().accept(new File("1.csv"))) {
					// comma separated
					if (!(fileName.toLowerCase().indexOf(".csv") >= 0)) {
						fileName += ".csv";
					}
					delim = ',';
				}else {
					// tab separated
					if (!(fileName.toLowerCase().indexOf(".txt") >= 0)) {
						fileName += ".txt";
					}
					delim = '\t';
				}

				DecimalFormat nFormat = new DecimalFormat("#####0.0##");

				FileWriter out = new FileWriter(fileName);
				// write the data
				// does the user wish to use corrected core depth if available?
				// use a marker to track if we have already asked
				boolean askCores = false, askCuttings = false;
				boolean useCoreCorrections = false, useCuttingCorrections = false;

				Iterator<Biocom> c = tableModelBiocom.comments.iterator();
				while(c.hasNext()) {
					Biocom comment = c.next();

					int option;
					// is this a core or cuttings sample?  We should
					// ask if they want to use corrected depths
					if(comment.getTopSample().getType().equals("CO") && !askCores) {
						askCores = true;
						if ( well.getCoreShift().getSize() > 0 ) {
							option = JOptionPane.showConfirmDialog(
									parentFrame,
									"Do you want to output core-corrected depths for Core samples?",
									parentFrame.getTitle(),
									JOptionPane.YES_NO_CANCEL_OPTION,
									JOptionPane.QUESTION_MESSAGE);
							// FileWriter has already created the file, so cancelling leaves it on
							// disk with any rows written so far.
							if(option == JOptionPane.CANCEL_OPTION) {
								out.close();
								this.setCursor(Cursor.getDefaultCursor());
								return;
							} else if ( option == JOptionPane.YES_OPTION ) {
								useCoreCorrections = true;
							}
						}
					}
					else if(comment.getTopSample().getType().equals("CU") && !askCuttings) {
						askCuttings = true;
						if ( well.getCoreShift().getSize() > 0 ) {
							option = JOptionPane.showConfirmDialog(
									parentFrame,
									"Do you want to output core-corrected depths for Cuttings?",
									parentFrame.getTitle(),
									JOptionPane.YES_NO_CANCEL_OPTION,
									JOptionPane.QUESTION_MESSAGE);
							if(option == JOptionPane.CANCEL_OPTION) {
								out.close();
								this.setCursor(Cursor.getDefaultCursor());
								return;
							} else if ( option == JOptionPane.YES_OPTION ) {
								useCuttingCorrections = true;
							}
						}
					}

					
				// The text is quoted and its newlines turned into spaces so each comment stays on
				// one line. The base depth is empty when there is no base sample, and every row
				// ends with a trailing delimiter.
				out.write( 
					well.getWellCode() + delim +
					comment.getDiscipline().getNoun() + delim +
					nFormat.format(well.getDepth(comment.getTopSample(), units, useCoreCorrections, useCuttingCorrections)) +  delim +
					(
						comment.getBaseSample() != null ?
							"" + nFormat.format(well.getDepth(comment.getBaseSample(), units, useCoreCorrections, useCuttingCorrections)) :
							""
					) + delim +
                    comment.getAnalystString() + delim +
					"\"" + comment.getText().replace('\n', ' ') + "\"" + delim +
					(comment.getSource()!=null ? comment.getSource() : "") + delim + "\r\n");
				} //while
				out.close();

				JOptionPane.showMessageDialog(this, "File written ");
				// The directory is remembered only after a complete write.
				Lastval.putString(sbdb, "JBCFILE", fileName);
			} catch (java.sql.SQLException se) {
				JOptionPane.showMessageDialog(null, "Error: " + se.getMessage() + "\nSQL: " + SB.sql, "SQL Error", JOptionPane.ERROR_MESSAGE);
			} catch (IOException ex ) {
				JOptionPane.showMessageDialog(this, "File error: " + ex.getMessage());
			} catch (SBException ex ) {
				JOptionPane.showMessageDialog(this, "Error: " + ex.getMessage());
			}

		}

		this.setCursor(Cursor.getDefaultCursor());

	}

	private void jButtonAddFaultActionPerformed(ActionEvent evt) {
		WellInterp wellInterp = getSelectedVersion();
		if (wellInterp == null) return;

		Sample sample = null;

		try { sample = parentPanel.getSelectedSample(); }
		catch ( SQLException sqle ) { FrameRensaza.showStackError( "Error getting samples", sqle, sbdb); }
		catch ( SBException sbe ) { sbe.printStackTrace(); }

		// The sample is null when its lookup fails, and the dialog still opens. A null fault makes
		// the dialog create a new one.
		DialogFault dialog = new DialogFault(parentFrame, true, null, well, units, wellInterp, sbdb, sample );
		dialog.setLocationRelativeTo(this);
		dialog.setVisible(true);
	}

	private void jButtonEditFaultActionPerformed(ActionEvent evt) {
		WellInterp wellInterp = getSelectedVersion();
		if (wellInterp == null) return;
		Fault selectedFault;

		int nRows = this.jTableFaults.getSelectedRowCount();
		if (nRows == 0) {
			JOptionPane.showMessageDialog(this, "Select a fault from the list", parentFrame.getTitle(), JOptionPane.WARNING_MESSAGE);
			return;
		}

		// The table is sorted, so the view row is mapped to a model index before it is looked up.
		selectedFault = tableModelFaults.faults.get(tableSorterFaults.getIndexOf(this.jTableFaults.getSelectedRow()));
		// The existing fault is edited, so no sample is passed.
		DialogFault dialog = new DialogFault(parentFrame, true, selectedFault, well, units, wellInterp, sbdb, null);
		dialog.setLocationRelativeTo(this);
		dialog.setVisible(true);
		if ( dialog.isOK() ) {
			// we sort by depth and depth may change
			tableSorterFaults.reallocateIndexes();
			tableSorterFaults.fireTableDataChanged();
		}

	}

	/** button to delete a fault */
	private void jButtonDeleteFaultActionPerformed(ActionEvent evt) {

		int nRows = jTableFaults.getSelectedRowCount();
		if (nRows == 0) {
			JOptionPane.showMessageDialog(this, "Select one or more faults from the list", parentFrame.getTitle(), JOptionPane.WARNING_MESSAGE);
			return;
		}

		String msg = "Really delete ";
		if(nRows == 1) {
			msg += "this fault?";
		} else {
			msg += "these " + nRows + " faults?";
		}
		if ( JOptionPane.showConfirmDialog(
				this,
				msg,
				"Delete Faults", 
				JOptionPane.YES_NO_OPTION,
				JOptionPane.QUESTION_MESSAGE
		) != JOptionPane.YES_OPTION ) {  
			return;
		}

		// build a list of objects to delete so we don't iterate over changing array
		List<Fault> toKill = new LinkedList<Fault>(); 
		for ( int row : jTableFaults.getSelectedRows() ) {
			toKill.add(tableModelFaults.faults.get(
					tableSorterFaults.getIndexOf(row) 
			)); 
		}

		try {
			for ( Fault line : toKill ) {
				getInterp().deleteFault(line, well.getWellID());
				// Each deletion is committed on its own, so faults deleted before a failure stay
				// deleted.
				sbdb.commit();
			}
			
			// The selection is cleared because the selected rows no longer exist.
			jTableFaults.clearSelection();
			// Observers are told that faults changed before the sorter is refreshed.
			getInterp().notifyObservers( Fault.class );
			tableSorterFaults.reallocateIndexes();
			tableSorterFaults.fireTableDataChanged();

		} catch ( java.sql.SQLException ex ) {
			FrameRensaza.showStackError( "Error deleting fault", ex, sbdb );
		} catch ( RuntimeException re ) {
			SB.showStackError( "", re );
		}
	}

	/** handle double clicks on faults */
	private void jTableFaultsMouseClicked(MouseEvent evt) {
		if ( evt.getClickCount() > 1 ) {
			// A double click behaves like the Edit button; the event argument is not used.
			jButtonEditFaultActionPerformed(null);
		}
	}

	/** allow delete key on faults data */
	private void jTableFaultsKeyPressed(KeyEvent evt) {

		if ( evt.getKeyCode() == KeyEvent.VK_DELETE ) {
			// The Delete key behaves like the Delete button, including its confirmation prompt.
			jButtonDeleteFaultActionPerformed(null);
		}

	}

	/**
	 *  Create LOG samples at unconformities 
	*/
	private void jButtonCreateSamplesActionPerformed(ActionEvent evt) {

		if ( tableModelLOC.getLOC() == null ) {
			JOptionPane.showMessageDialog(parentFrame, "No LOC defined.", parentFrame.getTitle(), JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		boolean hasUnconf = false;

		LOC loc = tableModelLOC.getLOC();
		Iterator<LOC.LOCNode> it = loc.getNodeIterator();
		while ( it.hasNext() ) {
			LOC.LOCNode node = it.next();
			// This must use the same getBnd() test as the creation loop below, or the early exit
			// and the loop will disagree.
			if ( node.getBnd() == 4 ) {
				hasUnconf = true;
				break;
			}
		}

		if ( !hasUnconf ) {
			JOptionPane.showMessageDialog(parentFrame, "No LOG samples created - unconformities defined.", parentFrame.getTitle(), JOptionPane.INFORMATION_MESSAGE);
			return;
		}

		if ( JOptionPane.showConfirmDialog( 
			parentFrame, 
			"This option creates a LOG pick sample at each unconformity on the LOC, "
			+ "to allow the unconformity to be picked as at a surface or boundary.\n"
			+ "Continue?" , 
			parentFrame.getTitle(), 
			JOptionPane.YES_NO_OPTION,
			JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) return;

		it = loc.getNodeIterator();

		int nAdded = 0;
		try {
			Sample lastSample = null;
			while ( it.hasNext() ) {
				LOC.LOCNode node = it.next();
				if ( node.getBnd() == 4 ) {
					// A LOG sample already at that depth is not created again, so running this
					// twice adds nothing the second time.
					if ( well.getSample(node.getDepth(), node.getDepth(), "LOG") == null) {
						lastSample = well.addSample(node.getDepth(), node.getDepth(), "LOG", null);
						nAdded++;
					}
				}
			}
			
			// Commit happens only when something was added. Observers receive only the last sample
			// added.
			if ( nAdded > 0 ) {
				sbdb.commit();
				JOptionPane.showMessageDialog(parentFrame, "" + nAdded + " Samples added.", parentFrame.getTitle(), JOptionPane.INFORMATION_MESSAGE);
				well.notifyObservers(lastSample);
			} else {
				JOptionPane.showMessageDialog(parentFrame, "No samples needed to be added.", parentFrame.getTitle(), JOptionPane.INFORMATION_MESSAGE);
			}
			
		} catch (Exception ex) {
			SB.showStackError( ex.getMessage(), ex);
			// The rollback undoes any samples added before the failure.
			sbdb.doRollback();
		}
	}

	
	/** Show whole of chronostratigraphic scheme */
	private void jButtonShowChronoSchemeActionPerformed(ActionEvent evt) {
		WellInterp wellInterp = getInterp();
		if (wellInterp == null) {
			JOptionPane.showMessageDialog(this, "Select a Version", parentFrame.getTitle(), JOptionPane.INFORMATION_MESSAGE);
			return;
		}

		try {
			// Shows every scheme of type 3 for the current version.
			List<IGDScheme> schemes = wellInterp.getIGDSchemes(3);
			for ( IGDScheme scheme : schemes ) {
				parentFrame.addChartScheme(scheme);
			}
		} catch (Exception ex) {
			SB.showStackError( ex.getMessage(), ex);
		}
	}


	/** show biozone scheme
	*/
	private void jButtonShowSchemeBiozoneActionPerformed(ActionEvent evt) {
		WellInterp wellInterp = getInterp();
		if (wellInterp == null) {
			JOptionPane.showMessageDialog(this, "Select a Version", parentFrame.getTitle(), JOptionPane.INFORMATION_MESSAGE);
			return;
		}

		// Only the scheme chosen in the combo box is charted.
		IGDScheme scheme = (IGDScheme) jComboBoxSchemeBio.getSelectedItem();
		if (scheme == null) {
			JOptionPane.showMessageDialog(this, "Select a Scheme", parentFrame.getTitle(), JOptionPane.INFORMATION_MESSAGE);
			return;
		}

		try {
			parentFrame.addChartScheme(scheme);
		} catch (Exception ex) {
			SB.showStackError( ex.getMessage(), ex);
		}
	}

	/** Show whole of lstrat scheme
	*/
	private void jButtonShowLstratSchemeActionPerformed(ActionEvent evt) {
		WellInterp wellInterp = getInterp();
		if (wellInterp == null) {
			JOptionPane.showMessageDialog(this, "Select a Version", parentFrame.getTitle(), JOptionPane.INFORMATION_MESSAGE);
			return;
		}

		try {
			// Shows every scheme of type 2 for the current version.
			List<IGDScheme> schemes = wellInterp.getIGDSchemes(2);
			for ( IGDScheme scheme : schemes ) {
				parentFrame.addChartScheme(scheme);
			}
		} catch (Exception ex) {
			SB.showStackError( ex.getMessage(), ex);
		}
	}

	/** Show whole of sequence stratigraphy scheme
	*/
	private void jButtonShowSQschemetSchemeActionPerformed(ActionEvent evt) {
		WellInterp wellInterp = getInterp();
		if (wellInterp == null) {
			JOptionPane.showMessageDialog(this, "Select a Version", parentFrame.getTitle(), JOptionPane.INFORMATION_MESSAGE);
			return;
		}

		try {
			// Shows every scheme of type 10 for the current version.
			List<IGDScheme> schemes = wellInterp.getIGDSchemes(10);
			for ( IGDScheme scheme : schemes ) {
				parentFrame.addChartScheme(scheme);
			}
		} catch (Exception ex) {
			SB.showStackError( ex.getMessage(), ex);
		}
	}


	/**
	 * Copies events; the argument passed to copyEvents is false.
	 */
	private void jButtonCopyEventsActionPerformed(ActionEvent evt) {
		copyEvents(false);
	}

	/**
	 * Exports the current LOC as a LAS file, after the user confirms a UWI for the header.
	 */
	private void jButtonSaveAsLOCActionPerformed(ActionEvent evt) {
		if ( !canExport()) return;
		LOC loc = getInterp().getLOC();
		if ( loc == null ) {
			JOptionPane.showMessageDialog(this, "No LOC to save", "Save LOC", JOptionPane.WARNING_MESSAGE);
			return;
		}
		if ( loc.getSize() == 0 ) {
			JOptionPane.showMessageDialog(this, "LOC is empty", "Save LOC", JOptionPane.WARNING_MESSAGE);
			return;
		}

		// dialog for  Save LOC
		JFileChooser fileChooser = new JFileChooser();

		final SbugsFileFilter filter = new SbugsFileFilter();
		filter.addExtension("las");
		filter.setDescription("LAS files");
		fileChooser.setFileFilter(filter);
		// Only the LAS filter can be chosen.
		fileChooser.setAcceptAllFileFilterUsed(false);

		File setDir=null;
		try {
			setDir = new File(Lastval.getString(sbdb, "WINLASFILE", "UNXLASFILE"));
		} catch (SQLException ex) {}

		// check if the default has a sensible parent
		if ( setDir == null || setDir.getParent() == null || !setDir.getParentFile().exists()) {
			setDir = new File(".");
		} 
		try {
			fileChooser.setCurrentDirectory(setDir);
		} catch (Exception ex) {}

		if (fileChooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
			File file = fileChooser.getSelectedFile();

			// check for overwrite
			if (file.exists() && (
					JOptionPane.showConfirmDialog(this, "Overwrite file?", "Confirm File Overwrite", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION
			)) {
				this.setCursor(Cursor.getDefaultCursor());
				return;
			}

			// if no .las extension append
			if ( !file.getName().toLowerCase().endsWith("las")) {
				file.getName();
				file = new File(file.getPath() + ".las");
			} else {
				file.getName().substring(0, file.getName().length() - 4);
			}
				try {
					// The chosen path is saved and committed before the UWI prompt, so it is kept
					// even if the user cancels that prompt.
					Lastval.putString(sbdb, "WINLASFILE", "UNXLASFILE", file.getPath());
					sbdb.commit();
					
					String fileName = file.getPath();

					String UWI = parentPanel.well.getWellName();
					// A "_SUMLOG" suffix is stripped only when it is not at the very start of the
					// name.
					if ( UWI.indexOf( "_SUMLOG" ) > 0 ) {
						UWI = UWI.substring( 0, UWI.indexOf("_SUMLOG") );
					}
					
					//Format the UWI nicely
					if ( UWI.charAt(4) == '/' ) {
						if ( UWI.charAt(5) == '0' ) {
							UWI = UWI.replaceAll("/0", "/");
						}
						if ( UWI.substring(4).indexOf("-0") > 0 ) {
							UWI = UWI.substring(0, UWI.indexOf("-0")) + "-" + UWI.substring(UWI.indexOf("-0") + 2);
						}
					}
					// norwegian blocks
					if ( parentPanel.well.getHeader().getCountry().startsWith("NO") ) {
						UWI = "NO " + UWI;
					}
					
					// user input dialog
                    UWI = JOptionPane.showInputDialog(
                    		this,
                    		"Enter Unique Well Identifier (UWI) to embed in file header: ",
                    		UWI 
					);
                    
					// A null UWI means the user cancelled, and then no file is written.
					if ( UWI != null ) {
						// The LASFile constructor writes the file; no reference to it is kept.
						new LASFile( fileName, sbdb, getInterp().getLOC(), parentPanel.well, this.units, UWI );
						JOptionPane.showMessageDialog(this, "File : '" + file.getPath() + "' written", "Write LAS", JOptionPane.INFORMATION_MESSAGE);
					}

				} catch (Exception e) {
					e.printStackTrace();
				}


		}
	}

	/** generate comments from a list of selected events */
	private void jButtonEventCommentsActionPerformed(ActionEvent evt) {
		// get the selected event(s)
		int nRows = this.jTableEvents.getSelectedRowCount();
		if (nRows == 0) {
			JOptionPane.showMessageDialog(this, "Select event(s)", parentFrame.getTitle(), JOptionPane.WARNING_MESSAGE);
			return;
		}
		
		List<WellEvent> events = new LinkedList<WellEvent>(); 
		for ( int row : this.jTableEvents.getSelectedRows() ) {
			// Each sorted view row is mapped to its model index.
			events.add( tableModelEvents.events.get( tableSorterEvents.getIndexOf(row) ) );
		}
		generateCommentsFromEvents(events);
	}

	/**
	 * Exports the IGD table either with all columns or as depth/value pairs.
	 */
	private void jButtonSaveAsPalActionPerformed(ActionEvent evt) {
		if ( !canExport()) return;

		// first check some data
		if (tableModelEnv.envs.isEmpty() ) {
			JOptionPane.showMessageDialog(this, "No data to save", "IGD", JOptionPane.INFORMATION_MESSAGE);
			return;
		}

		java.io.File setDir=null;
		try {
			setDir = new File(Lastval.getString(sbdb, "JIGDEFILE"));
		} catch (SQLException ex) {}
		// A fallback start directory is used when none is stored or the stored one is missing.
		if ( setDir == null || !setDir.exists() ) {
			String os = System.getProperty( "os.name" );
			if ( os.equals( "SunOS" ) ) {
				setDir = new File( "~/" );
			} else {
				setDir = new File( "\\My Documents" );
			}
		}
		
		
		// open a dialog
		JFileChooser jFileChooser1 = new JFileChooser();
		jFileChooser1.setCurrentDirectory(setDir);

		SbugsFileFilter filter = new SbugsFileFilter();
		// comma separated
		final String FULLCSV =  "CSV files, all columns";
		filter.addExtension("csv");
		filter.setDescription(FULLCSV);
		jFileChooser1.addChoosableFileFilter(filter);
		
		// comma separated, pairs of numbers
		filter = new SbugsFileFilter();
		final String PAIRCSV =  "CSV files, pair of numerical columns";
		filter.addExtension("csv");
		filter.setDescription(PAIRCSV);
		jFileChooser1.addChoosableFileFilter(filter);
		
		filter = new SbugsFileFilter();
		// tab delimited
		final String TABBED =  "TAB delmited text files, all columns";
		filter.addExtension("txt");
		filter.setDescription(TABBED);
		jFileChooser1.addChoosableFileFilter(filter);

		SimpleDateFormat df = new SimpleDateFormat("dd-MMM-yyyy");
		this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

		if (0 == (jFileChooser1.showSaveDialog(this))) {
			try {
				String fileName = jFileChooser1.getSelectedFile().getPath();
				String filterString = jFileChooser1.getFileFilter().getDescription();
				char delim = '\t'; // tab
				// Both CSV filters accept ".csv", so both give commas. The pair layout is chosen
				// later by the filter's description, not here.
				if (jFileChooser1.getFileFilter().accept(new File("1.csv"))) {
					// comma separated
					if (!(fileName.toLowerCase().indexOf(".csv") >= 0)) {
						fileName += ".csv";
					}
					delim = ',';

				} else {
					if (!(fileName.toLowerCase().indexOf(".txt") >= 0)) {
						fileName += ".txt";
					}
				}

				DecimalFormat nFormat = new DecimalFormat("#####0.0##");

				FileWriter out = new FileWriter(fileName);
				// write the data

				Iterator<IGDIntervalEnv> en = tableModelEnv.envs.iterator();
				// Start value for the pair export, so the first top row is written unless its
				// depth truncates to the same value. Depths are compared as whole hundredths,
				// truncated toward zero: 1500.004 and 1500.009 both give 150000. A base that
				// shares the next zone's top therefore gives only one row.
				int lastDepth = -99999; // used possible pairs of numerical columns, e.g. same sample used for top and base
				while (en.hasNext()) {
					IGDIntervalEnv zone = en.next();
					// The pair layout writes up to two rows per zone: the top with its upper
					// values and the base with its lower values.
					if ( filterString.startsWith(PAIRCSV)) {

						// write top - do not include if base of upper zone and top of this one are equal
						int intDepth = ( int )( zone.getTopSample().getDepth(units) * 100 );
						if (intDepth != lastDepth) {
							out.write(
									well.getWellCode() + delim +
									nFormat.format(zone.getTopSample().getDepth(units)) + delim +
									zone.getUp() + delim +
									zone.getUd() + 
									"\r\n");
							lastDepth = intDepth;
						}
						intDepth = ( int )( zone.getBaseSample().getDepth(units) * 100 );
						if (intDepth != lastDepth) {
							out.write(
									well.getWellCode() + delim +
									nFormat.format(zone.getBaseSample().getDepth(units)) + delim +
									zone.getLp() + delim +
									zone.getLd() +
									"\r\n");

							lastDepth = intDepth;
						}

					} else {
						out.write(
								well.getWellCode() + delim +
								nFormat.format(zone.getTopSample().getDepth(units)) + delim +
								zone.getTopSample().getType() + delim +
								nFormat.format(zone.getBaseSample().getDepth(units)) + delim +
								zone.getBaseSample().getType() + delim +
								zone.toString() + delim +
								( zone.getModifier() > 0 ? sbdb.getUser(zone.getModifier()) : "") +  delim +
								( zone.getModified() != null ? df.format(zone.getModified()) : "") + delim +
								"\r\n");
					}
				}
				out.close();

				JOptionPane.showMessageDialog(this, "File written ");
				// The directory is remembered only after a complete write.
				Lastval.putString(sbdb, "JIGDEFILE", fileName);
			} catch (java.sql.SQLException se) {
				JOptionPane.showMessageDialog(null, "Error: " + se.getMessage() + "\nSQL: " + SB.sql, "SQL Error", JOptionPane.ERROR_MESSAGE);
			} catch (IOException ex ) {
				JOptionPane.showMessageDialog(this, "File error: " + ex.getMessage());
			}
		}

		this.setCursor(Cursor.getDefaultCursor());


	}

}
