/*
 * A Swing tab panel that shows and edits the interpretation versions of one well. A version combo
 * box selects a WellInterp, and its zones, biostratigraphic and interval comments, events,
 * sequence picks, environments, faults and LOC are loaded into one table per tab. Each table
 * except the LOC table views its model through a TableSorter, so every handler maps a selected
 * view row to a model index with getIndexOf before it reads a model list. Edits go through modal
 * dialogs or WellInterp delete, copy and move calls, each followed by an sbdb commit and a
 * notifyObservers call that carries an igdType code or the changed object. The panel observes the
 * selected WellInterp and its LOC, and update() uses that argument to choose which table to
 * re-sort, refresh and reselect, while comboVersionLoading must be set whenever the combo is
 * refilled so its action handler does not reload data midway.
 */
package rensaza;
import java.sql.SQLException;
import java.util.Observable;
import java.util.Observer;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;

import model2.Biocom;
import model2.Fault;
import model2.IGDIntervalEnv;
import model2.IGDIntervalZone;
import model2.IGDScheme;
import model2.Intcom;
import model2.InterpHdr;
import model2.LOC;
import model2.SBdb;
import model2.SQPick;
import model2.Well;
import model2.WellEvent;
import model2.WellInterp;

import util.AgeFormat;
import util.SB;
import util.SBException;
import util.TableSorter;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import javax.swing.JColorChooser;
import javax.swing.JFileChooser;
import model2.Discipline;
import model2.IGDUnit;
import model2.LASFile;
import model2.Lastval;
import model2.SBEvent;
import model2.Sample;
import model2.Surface;
import util.InvalidFieldException;
import util.SbugsFileFilter;

/**
 * Implements Observer so the selected WellInterp and its LOC can push changes back into the
 * tables. The panel registers itself on a version in jComboBoxVersionActionPerformed and on the
 * LOC when it is loaded, and update() then dispatches on the notification argument.
 */
public class JPanelWellInterp extends JPanel implements Observer {
	// run-time variables
	FrameSamples parentFrame;
    /**
     * Owning well panel. It supplies the selected top, base and single samples used to seed new
     * intervals, events and picks, is given the active version through setVersion, and is
     * registered as an observer of every version this panel loads.
     */
    JPanelWell parentPanel;
    /**
     * Database session handed to every dialog and table model. Nearly every edit in this panel is
     * followed by sbdb.commit() per item, and the copy, move and sample-creation paths call
     * doRollback when an exception escapes.
     */
    SBdb sbdb;

	/** The currently selected well */
	Well well;
   /**
    * Depth unit code for display and export. setUnits only accepts 'M' or 'F'; the value is passed
    * to every dialog and every file writer, so exported depths use the same unit as the tables.
    * Until setUnits runs it holds the char default.
    */
   char units;  // interp units
    /**
     * Placeholder put at index 0 of the version combo when the well has several versions.
     * jComboBoxVersionActionPerformed compares the selected item's text with the same literal,
     * ignores it, and removes it once a real version has been loaded.
     */
    static final String SELECT_STRING = "<Select>";
    /**
     * Same tooltip text that initComponents sets as literal strings on the Save as buttons of
     * several tabs.
     */
    static final String SAVEAS_TOOLTIP = "<html>Save this table to a text file<br>(<b>Hint:</b> copy table cells using <b>CTRL+C</b>)</html>";
    static int ROW_HEIGHT;


   /* datatables */
   ZonesTableModel tableModelBiozones = new ZonesTableModel();

	// Tables of information
	/** Events table model */
	EventsTableModel tableModelEvents = new EventsTableModel();
	/** Comments table model */
	BiocomTableModel tableModelBiocom = new BiocomTableModel();
    /**
     * Each table model exposes its row list as a public field (zones, comments, envs, events,
     * picks, faults). Those fields are replaced with the lists of the selected WellInterp whenever
     * a version is loaded, so the models share list objects with the version rather than holding
     * their own data.
     */
    IntervalCommentsTableModel tableModelIntervalComments = new IntervalCommentsTableModel();
    /**
     * The chronostratigraphy, lithostratigraphy and biozone tables all use ZonesTableModel; they
     * differ only in which igdType list is assigned to zones (3, 2 and 4 respectively in
     * jComboBoxVersionActionPerformed).
     */
    ZonesTableModel tableModelChrono = new ZonesTableModel();
    SQPickTableModel tableModelSQPicks = new SQPickTableModel();
	/** IGD fields table model */
	EnvTableModel tableModelEnv = new EnvTableModel();
    ZonesTableModel tableModelLstrat = new ZonesTableModel();
	/**
	 * Not wrapped by a TableSorter: jTableLOC uses this model directly, so a view row equals a
	 * node index. jButtonDeleteLOCActionPerformed relies on that when it calls getNode(row) with
	 * the raw table row.
	 */
	LOCTableModel tableModelLOC = new LOCTableModel();
	/** Faults table model */
	FaultsTableModel tableModelFaults = new FaultsTableModel();

	// Sortable views over the table models
	TableSorter tableSorterChrono = new TableSorter(tableModelChrono);
	/**
	 * A sorter translates between rows: getIndexOf(viewRow) gives the model index and
	 * getRowOf(modelIndex) gives the view row. After a model list is replaced or changes size,
	 * reallocateIndexes must run before fireTableDataChanged, otherwise the index map no longer
	 * matches the list.
	 */
	TableSorter tableSorterLstrat = new TableSorter(tableModelLstrat);
    TableSorter tableSorterBiozones = new TableSorter(tableModelBiozones);

	TableSorter tableSorterBiocom = new TableSorter(tableModelBiocom);
    TableSorter tableSorterEnv = new TableSorter(tableModelEnv);
	/** Sorting table for events */
	TableSorter tableSorterEvents = new TableSorter(tableModelEvents);
    TableSorter tableSorterSQPicks = new TableSorter(tableModelSQPicks);

    TableSorter tableSorterIntervalComments = new TableSorter(tableModelIntervalComments);
	/** Sorting table for faults */
	TableSorter tableSorterFaults = new TableSorter(tableModelFaults);

    /**
     * Guard that makes jComboBoxVersionActionPerformed return at once. It starts true so
     * selections made while initComponents and init build the combo load nothing, and it is set
     * again around every programmatic refill in update().
     */
    boolean comboVersionLoading = true;

	// instance data
	DefaultComboBoxModel comboModelBioScheme = new DefaultComboBoxModel<>();

	// Variables declaration
	private ButtonGroup buttonGroupAgeDisplay;
	/**
	 * Components created in initComponents. Each button is wired there to one
	 * jButton...ActionPerformed handler further down; most handlers only forward to shared methods
	 * such as deleteZones, moveZones, copyEvents or saveOW.
	 */
	private JButton jButtonAddBio;
    private JButton jButtonAddChrono;
    private JButton jButtonAddCom;
    private JButton jButtonAddEvent;
    private JButton jButtonAddFault;
    private JButton jButtonAddIntCom;
    private JButton jButtonAddLOC;
    private JButton jButtonAddLith;
    private JButton jButtonAddPal;
    private JButton jButtonAddSQPick;
    private JButton jButtonBioColmap;
    private JButton jButtonChronoColmap;
    private JButton jButtonCommentEvents;
    private JButton jButtonCopyBio;
    private JButton jButtonCopyChrono;
    private JButton jButtonCopyCom;
    private JButton jButtonCopyEvents;
    private JButton jButtonCopyIntCom;
    private JButton jButtonCopyLOC;
    private JButton jButtonCopyLith;
    private JButton jButtonCopyPal;
    private JButton jButtonCopySQPicks;
    private JButton jButtonCreateComposite;
    private JButton jButtonCreateSamples;
    private JButton jButtonDeleteBio;
    private JButton jButtonDeleteChrono;
    private JButton jButtonDeleteCom;
    private JButton jButtonDeleteEvent;
    private JButton jButtonDeleteFault;
    private JButton jButtonDeleteIntCom;
    private JButton jButtonDeleteLOC;
    private JButton jButtonDeleteLith;
    private JButton jButtonDeletePal;
    private JButton jButtonDeleteSQPick;
    private JButton jButtonEditBio;
    private JButton jButtonEditChrono;
    private JButton jButtonEditCom;
    private JButton jButtonEditEvent;
    private JButton jButtonEditFault;
    private JButton jButtonEditIntCom;
    private JButton jButtonEditLith;
    private JButton jButtonEditPal;
    private JButton jButtonEditSQPick;
    private JButton jButtonEventComments;
    private JButton jButtonFillBiozoneHierachy;
    private JButton jButtonFillChronoHierachy;
    private JButton jButtonFillLstratHierachy;


   // Variables declaration - do not modify//GEN-BEGIN:variables
   private JButton jButtonGenerateEvents;
    private JButton jButtonIGDHdrs;
    private JButton jButtonLstratColmap;
    private JButton jButtonMoveBio;
    private JButton jButtonMoveChrono;
    private JButton jButtonMoveCom;
    private JButton jButtonMoveEvents;
    private JButton jButtonMoveIntCom;
    private JButton jButtonMoveLOC;
    private JButton jButtonMoveLith;
    private JButton jButtonMovePal;
    private JButton jButtonMoveSQPick;
    private JButton jButtonSaveAsBio;
    private JButton jButtonSaveAsChrono;
    private JButton jButtonSaveAsCom;
    private JButton jButtonSaveAsIntCom;
    private JButton jButtonSaveAsLOC;
    private JButton jButtonSaveAsLith;
    private JButton jButtonSaveAsPal;
    private JButton jButtonSaveAsSQPick;
    private JButton jButtonSelectAllBio;
    private JButton jButtonSelectAllChrono;
    private JButton jButtonSelectAllCom;
    private JButton jButtonSelectAllEvents;
    private JButton jButtonSelectAllIntCom;
    private JButton jButtonSelectAllLith;
    private JButton jButtonSelectAllPal;
    private JButton jButtonSelectAllSQPick;
    private JButton jButtonShowChronoScheme;
    private JButton jButtonShowLstratScheme;
    private JButton jButtonShowSQschemetScheme;
    private JButton jButtonShowSchemeBiozone;
    private JButton jButtonVersionSelect;
    /**
     * Backed by comboModelBioScheme, holding one IGDScheme per biozone scheme used in the selected
     * version. Its selection decides which biozones the biozone table shows and which scheme a new
     * biozone starts with.
     */
    private JComboBox jComboBoxSchemeBio;

    /**
     * Holds WellInterp items and, at times, the placeholder string. getInterp and
     * getSelectedVersion test the item type before casting, and most handlers go through one of
     * them.
     */
    private javax.swing.JComboBox jComboBoxVersion;
    private JLabel jLabel10;
    private JLabel jLabel4;
    private JLabel jLabel8;
    /**
     * Shows the audit text of the current LOC, or an empty string when the version has no LOC.
     */
    private JLabel jLabelLOCAudit;
    private JPanel jPanel1;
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
    private JScrollPane jScrollPane1;
    private JScrollPane jScrollPane2;
    private JScrollPane jScrollPane3;
    private JScrollPane jScrollPane4;
    private JScrollPane jScrollPane5;
    private JScrollPane jScrollPane6;
    private JScrollPane jScrollPane7;
    private JScrollPane jScrollPaneComments;
    private JScrollPane jScrollPaneIntComments;
    private JScrollPane jScrollPaneLOC;
    private JSeparator jSeparator10;
    private JSeparator jSeparator11;
    private JSeparator jSeparator12;
    private JSeparator jSeparator13;
    private JSeparator jSeparator14;
    private JSeparator jSeparator15;
    private JSeparator jSeparator16;
    private JSeparator jSeparator17;
    private JSeparator jSeparator18;
    private JSeparator jSeparator19;
    private JSeparator jSeparator2;
    private JSeparator jSeparator3;
    private JSeparator jSeparator4;
    private JSeparator jSeparator5;
    private JSeparator jSeparator6;
    private JSeparator jSeparator7;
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
    /**
     * Not editable; only its background is used, to show the LOC colour. A double click opens a
     * colour chooser that stores the new colour.
     */
    private JTextField jTextFieldLOCColour;

    /** Creates new form JPanelWellInterp
     */
    public JPanelWellInterp(FrameSamples parent, JPanelWell parentPanel, SBdb sbdb, Well well) throws SQLException,
            SBException {
        // initComponents must run first so that every table and combo exists before init attaches
        // models and fills the version combo.
        initComponents();
        parentFrame = parent;
        this.parentPanel = parentPanel;
        this.sbdb = sbdb;
        this.well = well;
        // Loads the well's versions and, when there is exactly one, its data; this can throw the
        // declared SQL and SB exceptions to the caller.
        init();
    }

    /**
     * initialise table models and jcombo boxes
     */
    private void init() throws SQLException, SBException {


        // TABLE SETUP //
        tableModelBiozones.setupTable(jTableBiozones, sbdb);
        // The header listener lets a click on a column header re-sort the view through the sorter;
        // the other tables below follow the same pair of calls.
        tableSorterBiozones.addMouseListenerToHeaderInTable(jTableBiozones);
        tableModelEvents.setupTable(jTableEvents, sbdb);
        tableSorterEvents.addMouseListenerToHeaderInTable(jTableEvents);
        tableModelBiocom.setupTable(jTableComments, sbdb);
        tableSorterBiocom.addMouseListenerToHeaderInTable(jTableComments);
        tableModelIntervalComments.setupTable(jTableIntComments, sbdb);
        tableSorterIntervalComments.addMouseListenerToHeaderInTable(jTableIntComments);
        tableModelChrono.setupTable(jTableChrono, sbdb);
        tableSorterChrono.addMouseListenerToHeaderInTable(jTableChrono);
        tableModelSQPicks.setupTable(jTableSQPicks, sbdb);
        tableSorterSQPicks.addMouseListenerToHeaderInTable(jTableSQPicks);
        tableModelEnv.setupTable(jTableEnv, sbdb);
        tableSorterEnv.addMouseListenerToHeaderInTable(jTableEnv);
        tableModelLstrat.setupTable(jTableLStrat, sbdb);
        tableSorterLstrat.addMouseListenerToHeaderInTable(jTableLStrat);
        tableModelFaults.setupTable(jTableFaults,sbdb);
        tableSorterFaults.addMouseListenerToHeaderInTable(jTableFaults);

        // The LOC model takes the database through a field and a one-argument setupTable, unlike
        // the other models, which receive sbdb as a setupTable argument.
        tableModelLOC.db = sbdb;
        tableModelLOC.setupTable(jTableLOC);



        // FILL VERSION COMBO
        well.loadInterps();
        // Commits right after loadInterps, before the combo is filled from the loaded versions.
        sbdb.commit();

        // Keeps the combo handler quiet while fillInterpCombo adds items and changes the
        // selection.
        comboVersionLoading = true;
        well.fillInterpCombo(jComboBoxVersion);
        // With more than one version the user has to choose: the placeholder is inserted first and
        // selected, so no version data loads yet and the guard stays set until the end of init.
        if (jComboBoxVersion.getItemCount() > 1) {
            jComboBoxVersion.insertItemAt(SELECT_STRING, 0);
            jComboBoxVersion.setSelectedIndex(0); //allows(forces) loading of interp table
        } else {
            // With a single version the guard is dropped before selecting it. setSelectedIndex
            // fires the combo's action event, so jComboBoxVersionActionPerformed loads that
            // version's data and registers this panel as an observer.
            comboVersionLoading = false;
            jComboBoxVersion.setSelectedIndex(0);

            // The scheme chart and the parent panel are registered on the loaded version here as
            // well; the combo handler registers them too.
            getInterp().addObserver(parentFrame.getSchemeChart());
            getInterp().addObserver(parentPanel);
        }


        // BIOZONES - fill scheme combo
        fillBioSchemeCombo();

        // Clears the guard for the multi-version case, so the user's first pick in the combo loads
        // data.
        comboVersionLoading = false;



    }



    /** Called by the observed models when they change
     */
    public void update(Observable obs, Object arg) {
        // Stays 0 when the argument matches none of the tests below, and no case of the switch
        // matches 0.
        int igdType = 0;

        // DATABASE
        if (arg != null && (arg.getClass() == WellInterp.class || arg.getClass() == InterpHdr.class)) {
            // A WellInterp or InterpHdr argument means the set of versions changed, so the combo
            // is refilled instead of a table being refreshed. origID remembers the current version
            // to detect whether the refill changed the selection; it stays 0 when nothing is
            // selected.
            int origID = 0;
            if (getInterp() != null) {
                origID = getInterp().getHeader().getInterpID();
            }
            // The refill must not reload data through the action handler, so the guard brackets
            // it.
            comboVersionLoading = true;
            well.fillInterpCombo(jComboBoxVersion);
            comboVersionLoading = false;
            try {
                // A WellInterp still known to the well is selected; setSelectedItem fires the
                // handler, which loads that version.
                if (arg.getClass() == WellInterp.class && well.getInterp(((WellInterp) arg).getHeader().getInterpID()) != null) {
                    jComboBoxVersion.setSelectedItem(arg);
                } else if (arg.getClass() == InterpHdr.class && getInterp().getHeader().getInterpID() != origID) {
                    jComboBoxVersionActionPerformed(null);
                }
            } catch (SBException sbe) {
                SB.showStackError(sbe.toString(), sbe);
            }


            // INTERPRETATION CONTENTS
        } else if (obs instanceof WellInterp) {
            // Any other argument from a WellInterp is a change of its contents and is mapped to
            // the igdType code used by the switch. Zones carry their own type, which the switch
            // labels as 2, 3 or 4.
            if (arg.getClass() == IGDIntervalZone.class) {
                IGDIntervalZone zone = (IGDIntervalZone) arg;
                igdType = zone.getIGDType();
            } else if (arg.getClass() == Biocom.class) {
                // Fixed codes for the other content classes, matching the switch labels: 19
                // comments, 5 environments, 20 events, 21 picks, 22 interval comments, 23 LOC, 24
                // faults.
                igdType = 19;
            } else if (arg.getClass() == Integer.class) {
                // An Integer argument is the igdType itself; the delete, move and copy methods
                // send it after changing many rows at once.
                igdType = ((Integer) arg).intValue();
            } else if (arg.getClass() == IGDIntervalEnv.class) {
                igdType = 5;
            } else if (arg.getClass() == WellEvent.class) {
                igdType = 20;
            } else if (arg.getClass() == SQPick.class) {
                igdType = 21;
            } else if (arg.getClass() == Intcom.class) {
                igdType = 22;
            } else if (arg.getClass() == LOC.class) {
                igdType = 23;
            } else if (arg.getClass() == Fault.class) {
                igdType = 24;
            }

            // Each branch re-sorts and refreshes one table, then selects the row holding arg when
            // arg is in that table's list. For an Integer argument no list contains it, so only
            // the refresh happens and the selection is left as it was.
            switch (igdType) {

                case 2: // lithostratigraphy
                    // reallocateIndexes resizes the sorter's index map to the changed list, then
                    // sort and the refresh show it in order.
                    tableSorterLstrat.reallocateIndexes();
                    tableSorterLstrat.sort(this);
                    tableSorterLstrat.fireTableDataChanged();
                    setTableSelection(arg, jTableLStrat, tableModelLstrat.zones, tableSorterLstrat);
                    break;
                case 3: // chronostratigraphy
                    tableSorterChrono.reallocateIndexes();
                    tableSorterChrono.sort(this);
                    tableSorterChrono.fireTableDataChanged();
                    setTableSelection(arg, jTableChrono, tableModelChrono.zones, tableSorterChrono);
                    break;
                case 4: // biozones
                   System.out.println("In JPanelWellInterp, re-sorting");
                    // Biozones are re-read by calling the scheme combo handler, which fetches the
                    // zones of the selected scheme, rather than by re-sorting the current list.
                    jComboBoxSchemeBioActionPerformed(null);
                    try {
                        // A zone in a scheme not yet in the combo adds that scheme and selects it;
                        // failures are shown and printed but the branch continues.
                        updateBioSchemeCombo();
                    } catch (Exception ex) {
                        JOptionPane.showMessageDialog(parentFrame, "Error updating biozone scheme combo: " + ex.getMessage(), parentFrame.getTitle(),
                            JOptionPane.INFORMATION_MESSAGE);
                        ex.printStackTrace();
                    }
                    setTableSelection(arg, jTableBiozones, tableModelBiozones.zones, tableSorterBiozones);
                    break;
                case 5: // environments
                    tableSorterEnv.reallocateIndexes();
                    tableSorterEnv.sort(this);
                    tableSorterEnv.fireTableDataChanged();
                    setTableSelection(arg, jTableEnv, tableModelEnv.envs, tableSorterEnv);
                    break;
                case 20: // events
                    tableSorterEvents.reallocateIndexes();
                    tableSorterEvents.sort(this);
                    tableSorterEvents.fireTableDataChanged();
                    setTableSelection(arg, jTableEvents, tableModelEvents.events, tableSorterEvents);
                    break;
                // Code 10 is refreshed exactly like the sequence picks of code 21.
                case 10: // sequences
                   System.out.println("In IGD_SEQUENCE??");
                    tableSorterSQPicks.reallocateIndexes();
                    tableSorterSQPicks.sort(this);
                    tableSorterSQPicks.fireTableDataChanged();
                    setTableSelection(arg, jTableSQPicks, tableModelSQPicks.picks, tableSorterSQPicks);
                    break;
                case 21: // sequence picks
                    tableSorterSQPicks.reallocateIndexes();
                    tableSorterSQPicks.sort(this);
                    tableSorterSQPicks.fireTableDataChanged();
                    setTableSelection(arg, jTableSQPicks, tableModelSQPicks.picks, tableSorterSQPicks);
                    break;
                case 19: // biostratigraphic comments
                    tableSorterBiocom.reallocateIndexes();
                    tableSorterBiocom.sort(this);
                    tableSorterBiocom.fireTableDataChanged();
                    setTableSelection(arg, jTableComments, tableModelBiocom.comments, tableSorterBiocom);
                    break;
                case 22: // interval comments
                    tableSorterIntervalComments.reallocateIndexes();
                    tableSorterIntervalComments.sort(this);
                    tableSorterIntervalComments.fireTableDataChanged();
                    setTableSelection(arg, jTableIntComments, tableModelIntervalComments.comments, tableSorterIntervalComments);
                    break;
                case 23: // location of contacts
                   // LOC changes rebuild the LOC table from the version instead of re-sorting a
                   // list; the version can be null when the placeholder is selected.
                   WellInterp wellInterp = getInterp(); //getInterp can return null here
                    if (wellInterp != null) {
                        try {
                            // setLOC returns the age format of the loaded LOC, mirrored into the
                            // Ma and Ka radio buttons below.
                            AgeFormat af = tableModelLOC.setLOC(wellInterp, jTableLOC, well.getWellID());
                            //set LOC auditString
                            if (wellInterp.getLOC() != null) {
                                jLabelLOCAudit.setText(wellInterp.getLOC().getAudit().toString(sbdb, true));
                            } else {
                                jLabelLOCAudit.setText("");
                            }
                            //age format radio button
                            setAgeFormatButton(af);
                        } catch (Exception e) {
                             SB.showStackError("Error updating LOC table", e);
                        }
                        // Observes the LOC so that node edits reported by the LOC itself reach the
                        // last branch of update.
                        if (wellInterp.getLOC() != null) {
                            wellInterp.getLOC().addObserver(this);
                        }
                    }
                    // Refreshed even when no version is selected, so the table always redraws.
                    tableModelLOC.fireTableDataChanged();
                    break;
                case 24: // faults
                    tableSorterFaults.reallocateIndexes();
                    tableSorterFaults.sort(this);
                    tableSorterFaults.fireTableDataChanged();
                    setTableSelection(arg, jTableFaults, tableModelFaults.faults, tableSorterFaults);
                    break;
            }
            // LOCATION OF CONTACTS
        } else if (obs instanceof LOC && obs == tableModelLOC.getLOC()) {
            // Changes reported by a LOC refresh the table only when that LOC is the one on show; a
            // LOC belonging to another version is ignored.
            tableModelLOC.fireTableDataChanged();

        }
    }

    /**
     * Only 'M' or 'F' different from the current units are applied; any other char, or a repeat of
     * the current unit, does nothing. Each model gets the unit and its view is refreshed, which
     * re-renders depths without re-reading data.
     */
    void setUnits(char units) {
        if (units == 'M' && this.units != 'M' || units == 'F' && this.units != 'F') {
            this.units = units;
            tableModelChrono.units = units;
            tableSorterChrono.fireTableDataChanged();
            tableModelLstrat.units = units;
            tableSorterLstrat.fireTableDataChanged();
            tableModelBiozones.units = units;
            tableSorterBiozones.fireTableDataChanged();
            tableModelEnv.units = units;
            tableSorterEnv.fireTableDataChanged();
            tableModelBiocom.units = units;
            tableSorterBiocom.fireTableDataChanged();
            tableModelEvents.units = units;
            tableSorterEvents.fireTableDataChanged();
            tableModelIntervalComments.units = units;
            // Interval comments and the LOC also need the well type, copied from the well at the
            // same time.
            tableModelIntervalComments.type = well.getType();
            tableSorterIntervalComments.fireTableDataChanged();
            tableModelLOC.setUnits(units);
            tableModelLOC.type = well.getType();
            tableModelLOC.fireTableDataChanged();

            tableModelSQPicks.units = units;
            tableSorterSQPicks.fireTableDataChanged();

            tableModelFaults.units = units;
            tableSorterFaults.fireTableDataChanged();

        }
    }



    /** fill biozone scheme combo from the biozones of the selected version */
    void fillBioSchemeCombo() throws SQLException {
        // Starts from an empty model so schemes of a previously shown version do not remain.
        comboModelBioScheme.removeAllElements();
        Object obj = jComboBoxVersion.getSelectedItem();
        if (obj instanceof WellInterp) {
            WellInterp wellInterp = (WellInterp) obj;
            // getIGDList(4, 0) returns the biozones of all schemes, the same call used when no
            // scheme is selected.
            for (IGDIntervalZone zone : wellInterp.getIGDList(4, 0)) {
                IGDScheme scheme = sbdb.getIGDScheme(zone.getSchID());
                // getIndexOf uses IGDScheme equality, so each scheme is added once however many
                // zones use it; zones in schemes A, A, B give the items A, B in order of first
                // use.
                if (comboModelBioScheme.getIndexOf(scheme) < 0) {
                    comboModelBioScheme.addElement(scheme);
                }
            }
            jComboBoxSchemeBio.repaint();
        }
    }

    /**
     * Same scan as fillBioSchemeCombo but keeps existing items and only appends schemes not yet
     * present. The last appended scheme becomes the selection, so adding a zone in a new scheme
     * switches the biozone tab to it; with none appended the selection is left alone.
     */
    void updateBioSchemeCombo() throws SQLException {
        IGDScheme addedScheme = null;
        Object obj = jComboBoxVersion.getSelectedItem();
        if (obj instanceof WellInterp) {
            WellInterp wellInterp = (WellInterp) obj;
            for (IGDIntervalZone zone : wellInterp.getIGDList(4, 0)) {
                IGDScheme scheme = sbdb.getIGDScheme(zone.getSchID());
                if (comboModelBioScheme.getIndexOf(scheme) < 0) {
                    comboModelBioScheme.addElement(scheme);
                    addedScheme = scheme;
                }
            }
            jComboBoxSchemeBio.repaint();

        }

        if (addedScheme != null) {
            comboModelBioScheme.setSelectedItem(addedScheme);
        }
    }




    /** returns WellInterp in jComboBoxVersion, or null if not a WellInterp */
    WellInterp getInterp() {
        // Unlike getSelectedVersion, returns null silently for the placeholder string or an empty
        // combo; every caller must check for null.
        if (!(jComboBoxVersion.getSelectedItem() instanceof WellInterp)) {
            return null;
        }
        return (WellInterp) jComboBoxVersion.getSelectedItem();
    }

    /**
     * Acts only while the selection is not a WellInterp, then selects well.getInterp(0). Selecting
     * fires the combo handler, which loads that version; errors from getInterp are shown and leave
     * the placeholder selected.
     */
    void loadDefaultVersion() {
        if (!(jComboBoxVersion.getSelectedItem() instanceof WellInterp)) {
            try {
                jComboBoxVersion.setSelectedItem(well.getInterp(0));
            } catch (SBException sbe) {
                SB.showStackError("Error", sbe);
            }
        }
    }

    /**
     * Opens DialogInterval on an existing zone, taking the dialog type from the zone. This method
     * does not refresh any table after the modal dialog closes.
     */
    void editZone(IGDIntervalZone zone) {
        try {
            WellInterp wellInterp = getInterp();
            if (wellInterp == null) {
                JOptionPane.showMessageDialog(this, "Select a Version", parentFrame.getTitle(),
                        JOptionPane.INFORMATION_MESSAGE);
                return;
            }
            // The sample, unit and scheme slots are null because the edited zone already carries
            // them.
            DialogInterval dialog = new DialogInterval(parentFrame, true, zone.getIGDType(), sbdb, well, wellInterp, units, zone, null, null, null, null);

            dialog.setLocationRelativeTo(this);
            dialog.setVisible(true);
        } catch (Exception e) {
            e.printStackTrace();
            JOptionPane.showMessageDialog(this, "Error opening dialog: " + e.getMessage(), parentFrame.getTitle(),
                    JOptionPane.ERROR_MESSAGE);
        }
    }



   /**
    * Opens the event dialog seeded with the parent panel's selected sample and an optional event
    * and event type. A failure reading the sample is reported and the dialog still opens with a
    * null sample.
    */
   void addEvent(SBEvent event, SBEvent.EventType eventType) {
      WellInterp wellInterp = getSelectedVersion();
      if (wellInterp == null)
         return;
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
   // The outer try shows any runtime failure; the inner tries handle errors reading the sample or
   // scheme and opening the dialog.
   try {
      WellInterp wellInterp = getSelectedVersion();
      if (wellInterp == null)
         return;
      Sample sample = null;
      IGDScheme scheme = null;
         try {
            sample = parentPanel.getSelectedSample();
            // Without a surface the scheme is taken from the first existing pick of the version;
            // with no picks it stays null and the dialog opens with no scheme.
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

   /**
    * Opens DialogInterval for a new zone of the given type, between the parent panel's selected
    * top and base samples, with an optional unit and scheme.
    */
   void addZone(int igdType, IGDUnit unit, IGDScheme scheme) {
      WellInterp wellInterp = getSelectedVersion();
      if (wellInterp == null)
         return;
      try {
         Sample topSample = parentPanel.getSelectedTopSample();
         Sample baseSample = parentPanel.getSelectedBaseSample();
         // Without a scheme the loop leaves scheme set from the last zone of this type in the
         // version; with no such zones it stays null.
         if (scheme == null)
            for (IGDIntervalZone zone : wellInterp.getIGDList(igdType, 0))
                scheme = sbdb.getIGDScheme(zone.getSchID());
         DialogInterval dialog = new DialogInterval(parentFrame, true,
            igdType, sbdb, well, wellInterp, units, null, topSample, baseSample, unit, scheme);
         dialog.setLocationRelativeTo(this);
         dialog.setVisible(true);
         // After the modal dialog closes, the parent panel's sample selection moves to the
         // dialog's base sample when the dialog set one.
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

   /**
    * Shared delete for the three zone tables: warn on no selection, confirm with a singular or
    * plural message, delete each zone with its own commit, then notify once.
    */
   void deleteZones(JTable table, ZonesTableModel model, TableSorter sorter) {
      int nRows = table.getSelectedRowCount();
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
      // Rows are turned into zone objects before anything is deleted, because each delete shrinks
      // the model list and would shift the remaining indexes.
      for (int row : table.getSelectedRows())
         toKill.add(model.zones.get(sorter.getIndexOf(row)));
      // Delete the ones in the list
      try {
         int igdType=0;
         for (IGDIntervalZone zone : toKill) {
            igdType = zone.getIGDType();
            // Each zone is deleted and committed separately, so an error partway leaves the
            // earlier deletes committed.
            wellInterp.deleteZone(well, zone);
            sbdb.commit();
         }
         table.clearSelection();
         // One notification with the type of the last deleted zone lets update() refresh the
         // table; the zones all come from one table's list.
         wellInterp.notifyObservers(igdType);
      } catch (SQLException ex) {
         FrameRensaza.showStackError("Error deleting zones", ex, sbdb);
      } catch (SBException sbe) {
         SB.showStackError("Error deleting zones", sbe);
      } catch (RuntimeException re) {
          SB.showStackError("",re);
      }
   }

	/** Builds the interpretation tabs with their buttons, tables and layouts. */
	private void initComponents() {
            // Every component is constructed first; text, listeners and layouts are then attached
            // tab by tab, and each tab ends with addTab in the order the tabs appear.
            buttonGroupAgeDisplay = new javax.swing.ButtonGroup();
            jLabel4 = new javax.swing.JLabel();
            jComboBoxVersion = new javax.swing.JComboBox<String>();
            jButtonVersionSelect = new javax.swing.JButton();
            jTabbedPaneInterpretations = new javax.swing.JTabbedPane();
            jPanelChrono = new javax.swing.JPanel();
            jButtonAddChrono = new javax.swing.JButton();
            jButtonEditChrono = new javax.swing.JButton();
            jButtonDeleteChrono = new javax.swing.JButton();
            jSeparator4 = new javax.swing.JSeparator();
            jButtonSelectAllChrono = new javax.swing.JButton();
            jButtonCopyChrono = new javax.swing.JButton();
            jButtonMoveChrono = new javax.swing.JButton();
            jSeparator5 = new javax.swing.JSeparator();
            jButtonSaveAsChrono = new javax.swing.JButton();
            jScrollPane2 = new javax.swing.JScrollPane();
            jTableChrono = new javax.swing.JTable();
            jButtonChronoColmap = new javax.swing.JButton();
            jButtonFillChronoHierachy = new javax.swing.JButton();
            jButtonShowChronoScheme = new javax.swing.JButton();
            jPanelBiozones = new javax.swing.JPanel();
            jScrollPane7 = new javax.swing.JScrollPane();
            jTableBiozones = new javax.swing.JTable();
            jButtonAddBio = new javax.swing.JButton();
            jButtonEditBio = new javax.swing.JButton();
            jButtonDeleteBio = new javax.swing.JButton();
            jButtonMoveBio = new javax.swing.JButton();
            jButtonCopyBio = new javax.swing.JButton();
            jButtonSelectAllBio = new javax.swing.JButton();
            jButtonSaveAsBio = new javax.swing.JButton();
            jSeparator12 = new javax.swing.JSeparator();
            jSeparator13 = new javax.swing.JSeparator();
            jComboBoxSchemeBio = new javax.swing.JComboBox<>();
            jLabel8 = new javax.swing.JLabel();
            jButtonBioColmap = new javax.swing.JButton();
            jButtonFillBiozoneHierachy = new javax.swing.JButton();
            jButtonShowSchemeBiozone = new javax.swing.JButton();
            jPanelLStrat = new javax.swing.JPanel();
            jButtonAddLith = new javax.swing.JButton();
            jButtonEditLith = new javax.swing.JButton();
            jButtonDeleteLith = new javax.swing.JButton();
            jSeparator10 = new javax.swing.JSeparator();
            jButtonSelectAllLith = new javax.swing.JButton();
            jButtonCopyLith = new javax.swing.JButton();
            jButtonMoveLith = new javax.swing.JButton();
            jSeparator11 = new javax.swing.JSeparator();
            jButtonSaveAsLith = new javax.swing.JButton();
            jScrollPane4 = new javax.swing.JScrollPane();
            jTableLStrat = new javax.swing.JTable();
            jButtonLstratColmap = new javax.swing.JButton();
            jButtonFillLstratHierachy = new javax.swing.JButton();
            jButtonShowLstratScheme = new javax.swing.JButton();
            jPanelSQPick = new javax.swing.JPanel();
            jButtonAddSQPick = new javax.swing.JButton();
            jButtonEditSQPick = new javax.swing.JButton();
            jButtonDeleteSQPick = new javax.swing.JButton();
            jSeparator18 = new javax.swing.JSeparator();
            jButtonSelectAllSQPick = new javax.swing.JButton();
            jButtonMoveSQPick = new javax.swing.JButton();
            jSeparator19 = new javax.swing.JSeparator();
            jButtonSaveAsSQPick = new javax.swing.JButton();
            jScrollPane6 = new javax.swing.JScrollPane();
            jTableSQPicks = new javax.swing.JTable();
            jButtonShowSQschemetScheme = new javax.swing.JButton();
            jButtonCopySQPicks = new javax.swing.JButton();
            jPanelEnv = new javax.swing.JPanel();
            jScrollPane1 = new javax.swing.JScrollPane();
            jTableEnv = new javax.swing.JTable();
            jButtonAddPal = new javax.swing.JButton();
            jButtonEditPal = new javax.swing.JButton();
            jButtonDeletePal = new javax.swing.JButton();
            jSeparator6 = new javax.swing.JSeparator();
            jButtonSelectAllPal = new javax.swing.JButton();
            jButtonCopyPal = new javax.swing.JButton();
            jButtonMovePal = new javax.swing.JButton();
            jSeparator7 = new javax.swing.JSeparator();
            jButtonSaveAsPal = new javax.swing.JButton();
            jPanelComments = new javax.swing.JPanel();
            jScrollPaneComments = new javax.swing.JScrollPane();
            jTableComments = new javax.swing.JTable();
            jButtonAddCom = new javax.swing.JButton();
            jButtonEditCom = new javax.swing.JButton();
            jButtonDeleteCom = new javax.swing.JButton();
            jButtonSaveAsCom = new javax.swing.JButton();
            jButtonCopyCom = new javax.swing.JButton();
            jButtonMoveCom = new javax.swing.JButton();
            jButtonSelectAllCom = new javax.swing.JButton();
            jSeparator2 = new javax.swing.JSeparator();
            jSeparator3 = new javax.swing.JSeparator();
            jButtonCommentEvents = new javax.swing.JButton();
            jPanelIntComments = new javax.swing.JPanel();
            jScrollPaneIntComments = new javax.swing.JScrollPane();
            jTableIntComments = new javax.swing.JTable();
            jButtonAddIntCom = new javax.swing.JButton();
            jButtonEditIntCom = new javax.swing.JButton();
            jButtonDeleteIntCom = new javax.swing.JButton();
            jButtonSaveAsIntCom = new javax.swing.JButton();
            jButtonCopyIntCom = new javax.swing.JButton();
            jButtonMoveIntCom = new javax.swing.JButton();
            jButtonSelectAllIntCom = new javax.swing.JButton();
            jSeparator16 = new javax.swing.JSeparator();
            jPanelEvents = new javax.swing.JPanel();
            jScrollPane5 = new javax.swing.JScrollPane();
            jTableEvents = new javax.swing.JTable();
            jButtonAddEvent = new javax.swing.JButton();
            jButtonDeleteEvent = new javax.swing.JButton();
            jButtonGenerateEvents = new javax.swing.JButton();
            jSeparator14 = new javax.swing.JSeparator();
            jButtonSelectAllEvents = new javax.swing.JButton();
            jButtonMoveEvents = new javax.swing.JButton();
            jButtonCopyEvents = new javax.swing.JButton();
            jSeparator15 = new javax.swing.JSeparator();
            jButtonEditEvent = new javax.swing.JButton();
            jButtonCreateComposite = new javax.swing.JButton();
            jButtonEventComments = new javax.swing.JButton();
            jPanelLOC = new javax.swing.JPanel();
            jScrollPaneLOC = new javax.swing.JScrollPane();
            jTableLOC = new javax.swing.JTable();
            jButtonAddLOC = new javax.swing.JButton();
            jButtonDeleteLOC = new javax.swing.JButton();
            jButtonSaveAsLOC = new javax.swing.JButton();
            jButtonCopyLOC = new javax.swing.JButton();
            jButtonMoveLOC = new javax.swing.JButton();
            jSeparator17 = new javax.swing.JSeparator();
            jLabel10 = new javax.swing.JLabel();
            jTextFieldLOCColour = new javax.swing.JTextField();
            jButtonCreateSamples = new javax.swing.JButton();
            jPanel1 = new javax.swing.JPanel();
            jRadioButtonAgeFormatMA = new javax.swing.JRadioButton();
            jRadioButtonAgeFormatKa = new javax.swing.JRadioButton();
            jLabelLOCAudit = new javax.swing.JLabel();
            jPanelFaults = new javax.swing.JPanel();
            jScrollPane3 = new javax.swing.JScrollPane();
            jTableFaults = new javax.swing.JTable();
            jButtonAddFault = new javax.swing.JButton();
            jButtonEditFault = new javax.swing.JButton();
            jButtonDeleteFault = new javax.swing.JButton();
            jButtonIGDHdrs = new javax.swing.JButton();

            jLabel4.setText("Version:");

            jComboBoxVersion.setModel(new javax.swing.DefaultComboBoxModel<String>(new String[] {"Item 1", "Item 2", "Item 3", "Item 4" }));
            // Every selection change, including programmatic ones, reaches
            // jComboBoxVersionActionPerformed, which is why the comboVersionLoading guard exists.
            jComboBoxVersion.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent evt) {
                    jComboBoxVersionActionPerformed(evt);
                }
            });

            jButtonVersionSelect.setText("...");
            jButtonVersionSelect.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent evt) {
                    jButtonVersionSelectActionPerformed(evt);
                }
            });

            jButtonAddChrono.setText("Add...");
            jButtonAddChrono.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent evt) {
                    jButtonAddChronoActionPerformed(evt);
                }
            });

            jButtonEditChrono.setText("Edit...");
            jButtonEditChrono.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent evt) {
                    jButtonEditChronoActionPerformed(evt);
                }
            });

            jButtonDeleteChrono.setText("Delete");
            jButtonDeleteChrono.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent evt) {
                    jButtonDeleteChronoActionPerformed(evt);
                }
            });

            jButtonSelectAllChrono.setText("Select all");
            jButtonSelectAllChrono.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent evt) {
                    jButtonSelectAllChronoActionPerformed(evt);
                }
            });

            jButtonCopyChrono.setText("Copy...");
            jButtonCopyChrono.setToolTipText("Copy selected intervals to a different version");
            jButtonCopyChrono.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent evt) {
                    jButtonCopyChronoActionPerformed(evt);
                }
            });

            jButtonMoveChrono.setText("Move...");
            jButtonMoveChrono.setToolTipText("Move selected intervals to different version");
            jButtonMoveChrono.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent evt) {
                    jButtonMoveChronoActionPerformed(evt);
                }
            });

            jButtonSaveAsChrono.setText("Save as...");
            jButtonSaveAsChrono.setToolTipText("<html>Save this table to a text file<br>(<b>Hint:</b> copy table cells using <b>CTRL+C</b>)</html>");
            jButtonSaveAsChrono.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent evt) {
                    jButtonSaveAsChronoActionPerformed(evt);
                }
            });

            // Use the TableSorter model rather than the table model for viewing
            jTableChrono.setModel(tableSorterChrono);

            // Row height is set to 20 on each table except jTableFaults, which keeps the default
            // height.
            jTableChrono.setRowHeight(20);
            // A double click calls the edit handler and the Delete key calls the delete handler,
            // both defined further down.
            jTableChrono.addMouseListener(new java.awt.event.MouseAdapter() {
                public void mouseClicked(java.awt.event.MouseEvent evt) {
                    jTableChronoMouseClicked(evt);
                }
            });
            jTableChrono.addKeyListener(new java.awt.event.KeyAdapter() {
                public void keyPressed(java.awt.event.KeyEvent evt) {
                    jTableChronoKeyPressed(evt);
                }
            });
            jScrollPane2.setViewportView(jTableChrono);

            jButtonChronoColmap.setText("Column mapping...");
            jButtonChronoColmap.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent evt) {
                    jButtonChronoColmapActionPerformed(evt);
                }
            });

            jButtonFillChronoHierachy.setText("Fill...");
            jButtonFillChronoHierachy.setToolTipText("Fill the higher levels of selected intervals from the scheme");
            jButtonFillChronoHierachy.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent evt) {
                    jButtonFillChronoHierachyActionPerformed(evt);
                }
            });

            jButtonShowChronoScheme.setText("Show Scheme...");
            jButtonShowChronoScheme.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent evt) {
                    jButtonShowChronoSchemeActionPerformed(evt);
                }
            });

            // The button column sits at the left with fixed 83-pixel widths and the table scroll
            // pane to its right takes the remaining width and height.
            org.jdesktop.layout.GroupLayout jPanelChronoLayout = new org.jdesktop.layout.GroupLayout(jPanelChrono);
            jPanelChrono.setLayout(jPanelChronoLayout);
            jPanelChronoLayout.setHorizontalGroup(
                jPanelChronoLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                .add(jPanelChronoLayout.createSequentialGroup()
                    .addContainerGap()
                    .add(jPanelChronoLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                        .add(jPanelChronoLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                            .add(jPanelChronoLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.TRAILING)
                                .add(jButtonAddChrono, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 83, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                                .add(jButtonEditChrono, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 83, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                            .add(jButtonDeleteChrono, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 83, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                            .add(jSeparator4, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 83, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                            .add(jButtonSelectAllChrono, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 83, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                            .add(org.jdesktop.layout.GroupLayout.TRAILING, jButtonMoveChrono, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 83, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                            .add(jButtonFillChronoHierachy, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 73, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                            .add(jSeparator5, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 83, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                            .add(jButtonSaveAsChrono, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 83, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                        .add(jButtonCopyChrono, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 83, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                    .addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED)
                    .add(jPanelChronoLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                        .add(jPanelChronoLayout.createSequentialGroup()
                            .add(jButtonChronoColmap)
                            .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED, 348, Short.MAX_VALUE)
                            .add(jButtonShowChronoScheme)
                            .addContainerGap())
                        .add(jScrollPane2, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 592, Short.MAX_VALUE)))
            );
            // Gives the Fill and Move buttons the same width.
            jPanelChronoLayout.linkSize(new java.awt.Component[] {jButtonFillChronoHierachy, jButtonMoveChrono}, org.jdesktop.layout.GroupLayout.HORIZONTAL);

            jPanelChronoLayout.setVerticalGroup(
                jPanelChronoLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                .add(jPanelChronoLayout.createSequentialGroup()
                    .add(11, 11, 11)
                    .add(jPanelChronoLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                        .add(jButtonChronoColmap)
                        .add(jButtonShowChronoScheme))
                    .addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED)
                    .add(jPanelChronoLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                        .add(jPanelChronoLayout.createSequentialGroup()
                            .add(jButtonAddChrono)
                            .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                            .add(jButtonEditChrono)
                            .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                            .add(jButtonDeleteChrono)
                            .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                            .add(jSeparator4, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 10, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                            .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                            .add(jButtonSelectAllChrono)
                            .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                            .add(jButtonCopyChrono, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 23, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                            .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                            .add(jButtonMoveChrono)
                            .addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED)
                            .add(jSeparator5, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 10, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                            .add(10, 10, 10)
                            .add(jButtonFillChronoHierachy)
                            .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                            .add(jButtonSaveAsChrono)
                            .addContainerGap())
                        .add(jScrollPane2, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 474, Short.MAX_VALUE)))
            );

            // Tabs are added in this order, which is the order shown to the user.
            jTabbedPaneInterpretations.addTab("Chronostratigraphy", jPanelChrono);
            jTableBiozones.setModel(tableSorterBiozones);
            jTableBiozones.setRowHeight(20);
            jTableBiozones.addMouseListener(new java.awt.event.MouseAdapter() {
                public void mouseClicked(java.awt.event.MouseEvent evt) {
                    jTableBiozonesMouseClicked(evt);
                }
            });
            jTableBiozones.addKeyListener(new java.awt.event.KeyAdapter() {
                public void keyPressed(java.awt.event.KeyEvent evt) {
                    jTableBiozonesKeyPressed(evt);
                }
            });
            jScrollPane7.setViewportView(jTableBiozones);

            jButtonAddBio.setText("Add...");
            jButtonAddBio.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent evt) {
                    jButtonAddBioActionPerformed(evt);
                }
            });

            jButtonEditBio.setText("Edit...");
            jButtonEditBio.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent evt) {
                    jButtonEditBioActionPerformed(evt);
                }
            });

            jButtonDeleteBio.setText("Delete");
            jButtonDeleteBio.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent evt) {
                    jButtonDeleteBioActionPerformed(evt);
                }
            });

            jButtonMoveBio.setText("Move...");
            jButtonMoveBio.setToolTipText("move zones to new version");
            jButtonMoveBio.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent evt) {
                    jButtonMoveBioActionPerformed(evt);
                }
            });

            jButtonCopyBio.setText("Copy...");
            jButtonCopyBio.setToolTipText("Copy selected intervals to a different version");
            jButtonCopyBio.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent evt) {
                    jButtonCopyBioActionPerformed(evt);
                }
            });

            jButtonSelectAllBio.setText("Select all");
            jButtonSelectAllBio.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent evt) {
                    jButtonSelectAllBioActionPerformed(evt);
                }
            });

            jButtonSaveAsBio.setText("Save as...");
            jButtonSaveAsBio.setToolTipText("<html>Save this table to a text file<br>(<b>Hint:</b> copy table cells using <b>CTRL+C</b>)</html>");
            jButtonSaveAsBio.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent evt) {
                    jButtonSaveAsBioActionPerformed(evt);
                }
            });

            // The scheme combo shares comboModelBioScheme, which fillBioSchemeCombo and
            // updateBioSchemeCombo edit directly, so no items are added through the combo here.
            jComboBoxSchemeBio.setModel(comboModelBioScheme);
            jComboBoxSchemeBio.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent evt) {
                    jComboBoxSchemeBioActionPerformed(evt);
                }
            });

            jLabel8.setText("Scheme:");

            jButtonBioColmap.setText("Column mapping...");
            jButtonBioColmap.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent evt) {
                    jButtonBioColmapActionPerformed(evt);
                }
            });

            jButtonFillBiozoneHierachy.setText("Fill...");
            jButtonFillBiozoneHierachy.setToolTipText("Fill the higher levels of selected intervals from the scheme");
            jButtonFillBiozoneHierachy.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent evt) {
                    jButtonFillBiozoneHierachyActionPerformed(evt);
                }
            });

            jButtonShowSchemeBiozone.setText("Show...");
            jButtonShowSchemeBiozone.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent evt) {
                    jButtonShowSchemeBiozoneActionPerformed(evt);
                }
            });

            org.jdesktop.layout.GroupLayout jPanelBiozonesLayout = new org.jdesktop.layout.GroupLayout(jPanelBiozones);
            jPanelBiozones.setLayout(jPanelBiozonesLayout);
            jPanelBiozonesLayout.setHorizontalGroup(
                jPanelBiozonesLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                .add(jPanelBiozonesLayout.createSequentialGroup()
                    .addContainerGap()
                    .add(jPanelBiozonesLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                        .add(jPanelBiozonesLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.TRAILING)
                            .add(jPanelBiozonesLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                                .add(jSeparator13, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 83, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                                .add(jButtonDeleteBio, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 83, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                                .add(jButtonEditBio, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 83, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                                .add(jButtonAddBio, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 83, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                                .add(jButtonCopyBio, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 83, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                                .add(jSeparator12, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 83, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                            .add(jButtonSelectAllBio, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 83, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                        .add(jButtonMoveBio, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 83, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                        .add(jButtonFillBiozoneHierachy, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 83, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                        .add(jButtonSaveAsBio))
                    .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                    .add(jPanelBiozonesLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                        .add(jPanelBiozonesLayout.createSequentialGroup()
                            .add(jButtonBioColmap)
                            .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED, 135, Short.MAX_VALUE)
                            .add(jLabel8)
                            .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                            .add(jComboBoxSchemeBio, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 206, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                            .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                            .add(jButtonShowSchemeBiozone)
                            .addContainerGap())
                        .add(jScrollPane7, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 596, Short.MAX_VALUE)))
            );

            jPanelBiozonesLayout.linkSize(new java.awt.Component[] {jButtonFillBiozoneHierachy, jButtonMoveBio}, org.jdesktop.layout.GroupLayout.HORIZONTAL);

            jPanelBiozonesLayout.setVerticalGroup(
                jPanelBiozonesLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                .add(jPanelBiozonesLayout.createSequentialGroup()
                    .addContainerGap()
                    .add(jPanelBiozonesLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                        .add(jButtonBioColmap)
                        .add(jComboBoxSchemeBio, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                        .add(jLabel8)
                        .add(jButtonShowSchemeBiozone))
                    .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                    .add(jPanelBiozonesLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                        .add(jPanelBiozonesLayout.createSequentialGroup()
                            .add(jButtonAddBio)
                            .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                            .add(jButtonEditBio)
                            .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                            .add(jButtonDeleteBio)
                            .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                            .add(jSeparator13, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 10, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                            .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                            .add(jButtonSelectAllBio)
                            .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                            .add(jButtonCopyBio)
                            .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                            .add(jButtonMoveBio)
                            .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                            .add(jSeparator12, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 10, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                            .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                            .add(jButtonFillBiozoneHierachy)
                            .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                            .add(jButtonSaveAsBio)
                            .addContainerGap())
                        .add(jScrollPane7, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 479, Short.MAX_VALUE)))
            );

            jTabbedPaneInterpretations.addTab("Biozones", jPanelBiozones);
            jButtonAddLith.setText("Add...");
            jButtonAddLith.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent evt) {
                    jButtonAddLithActionPerformed(evt);
                }
            });

            jButtonEditLith.setText("Edit...");
            jButtonEditLith.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent evt) {
                    jButtonEditLithActionPerformed(evt);
                }
            });

            jButtonDeleteLith.setText("Delete");
            jButtonDeleteLith.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent evt) {
                    jButtonDeleteLithActionPerformed(evt);
                }
            });

            jButtonSelectAllLith.setText("Select all");
            jButtonSelectAllLith.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent evt) {
                    jButtonSelectAllLithActionPerformed(evt);
                }
            });

            jButtonCopyLith.setText("Copy...");
            jButtonCopyLith.setToolTipText("Copy selected intervals to a different version");
            jButtonCopyLith.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent evt) {
                    jButtonCopyLithActionPerformed(evt);
                }
            });

            jButtonMoveLith.setText("Move...");
            jButtonMoveLith.setToolTipText("move zones to a different version");
            jButtonMoveLith.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent evt) {
                    jButtonMoveLithActionPerformed(evt);
                }
            });

            jButtonSaveAsLith.setText("Save as...");
            jButtonSaveAsLith.setToolTipText("<html>Save this table to a text file<br>(<b>Hint:</b> copy table cells using <b>CTRL+C</b>)</html>");
            jButtonSaveAsLith.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent evt) {
                    jButtonSaveAsLithActionPerformed(evt);
                }
            });

            jTableLStrat.setModel(tableSorterLstrat);

            jTableLStrat.setRowHeight(20);
            jTableLStrat.addMouseListener(new java.awt.event.MouseAdapter() {
                public void mouseClicked(java.awt.event.MouseEvent evt) {
                    jTableLStratMouseClicked(evt);
                }
            });
            jTableLStrat.addKeyListener(new java.awt.event.KeyAdapter() {
                public void keyPressed(java.awt.event.KeyEvent evt) {
                    jTableLStratKeyPressed(evt);
                }
            });
            jScrollPane4.setViewportView(jTableLStrat);

            jButtonLstratColmap.setText("Column mapping...");
            jButtonLstratColmap.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent evt) {
                    jButtonLstratColmapActionPerformed(evt);
                }
            });

            jButtonFillLstratHierachy.setText("Fill...");
            jButtonFillLstratHierachy.setToolTipText("Fill the higher levels of selected intervals from the scheme");
            jButtonFillLstratHierachy.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent evt) {
                    jButtonFillLstratHierachyActionPerformed(evt);
                }
            });

            jButtonShowLstratScheme.setText("Show Scheme...");
            jButtonShowLstratScheme.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent evt) {
                    jButtonShowLstratSchemeActionPerformed(evt);
                }
            });

            org.jdesktop.layout.GroupLayout jPanelLStratLayout = new org.jdesktop.layout.GroupLayout(jPanelLStrat);
            jPanelLStrat.setLayout(jPanelLStratLayout);
            jPanelLStratLayout.setHorizontalGroup(
                jPanelLStratLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                .add(jPanelLStratLayout.createSequentialGroup()
                    .addContainerGap()
                    .add(jPanelLStratLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                        .add(jPanelLStratLayout.createSequentialGroup()
                            .add(jPanelLStratLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                                .add(jButtonSelectAllLith, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 83, Short.MAX_VALUE)
                                .add(jButtonEditLith, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 83, Short.MAX_VALUE)
                                .add(jButtonAddLith, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 83, Short.MAX_VALUE)
                                .add(jButtonDeleteLith, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 83, Short.MAX_VALUE)
                                .add(jSeparator10, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 83, Short.MAX_VALUE)
                                .add(jButtonCopyLith, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 83, Short.MAX_VALUE)
                                .add(jButtonMoveLith, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 83, Short.MAX_VALUE)
                                .add(jSeparator11, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 83, Short.MAX_VALUE)
                                .add(jButtonFillLstratHierachy, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .add(jButtonSaveAsLith))
                            .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                            .add(jScrollPane4, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 586, Short.MAX_VALUE))
                        .add(jPanelLStratLayout.createSequentialGroup()
                            .add(89, 89, 89)
                            .add(jButtonLstratColmap)
                            .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED, 352, Short.MAX_VALUE)
                            .add(jButtonShowLstratScheme)))
                    .addContainerGap())
            );
            // Links all lithostratigraphy buttons and separators to one common width.
            jPanelLStratLayout.linkSize(new java.awt.Component[] {jButtonAddLith, jButtonCopyLith, jButtonDeleteLith, jButtonEditLith, jButtonFillLstratHierachy, jButtonMoveLith, jButtonSaveAsLith, jButtonSelectAllLith, jSeparator10, jSeparator11}, org.jdesktop.layout.GroupLayout.HORIZONTAL);

            jPanelLStratLayout.setVerticalGroup(
                jPanelLStratLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                .add(jPanelLStratLayout.createSequentialGroup()
                    .addContainerGap()
                    .add(jPanelLStratLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                        .add(jButtonLstratColmap)
                        .add(jButtonShowLstratScheme))
                    .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                    .add(jPanelLStratLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                        .add(jPanelLStratLayout.createSequentialGroup()
                            .add(jButtonAddLith)
                            .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                            .add(jButtonEditLith)
                            .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                            .add(jButtonDeleteLith)
                            .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                            .add(jSeparator10, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 10, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                            .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                            .add(jButtonSelectAllLith)
                            .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                            .add(jButtonCopyLith, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 23, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                            .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                            .add(jButtonMoveLith)
                            .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                            .add(jSeparator11, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 10, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                            .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                            .add(jButtonFillLstratHierachy)
                            .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                            .add(jButtonSaveAsLith)
                            .addContainerGap())
                        .add(jScrollPane4, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 479, Short.MAX_VALUE)))
            );

            jTabbedPaneInterpretations.addTab("Lithostratigraphy", jPanelLStrat);
            jButtonAddSQPick.setText("Add...");
            jButtonAddSQPick.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent evt) {
                    jButtonAddSQPickActionPerformed(evt);
                }
            });

            jButtonEditSQPick.setText("Edit...");
            jButtonEditSQPick.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent evt) {
                    jButtonEditSQPickActionPerformed(evt);
                }
            });

            jButtonDeleteSQPick.setText("Delete");
            jButtonDeleteSQPick.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent evt) {
                    jButtonDeleteSQPickActionPerformed(evt);
                }
            });

            jButtonSelectAllSQPick.setText("Select all");
            jButtonSelectAllSQPick.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent evt) {
                    jButtonSelectAllSQPickActionPerformed(evt);
                }
            });

            jButtonMoveSQPick.setText("Move...");
            jButtonMoveSQPick.setToolTipText("move picks to a different version");
            jButtonMoveSQPick.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent evt) {
                    jButtonMoveSQPickActionPerformed(evt);
                }
            });

            jButtonSaveAsSQPick.setText("Save as...");
            jButtonSaveAsSQPick.setToolTipText("<html>Save this table to a text file<br>(<b>Hint:</b> copy table cells using <b>CTRL+C</b>)</html>");
            jButtonSaveAsSQPick.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent evt) {
                    jButtonSaveAsSQPickActionPerformed(evt);
                }
            });

            jTableSQPicks.setModel(tableSorterSQPicks);

            jTableSQPicks.setRowHeight(20);
            jTableSQPicks.addMouseListener(new java.awt.event.MouseAdapter() {
                public void mouseClicked(java.awt.event.MouseEvent evt) {
                    jTableSQPicksMouseClicked(evt);
                }
            });
            jTableSQPicks.addKeyListener(new java.awt.event.KeyAdapter() {
                public void keyPressed(java.awt.event.KeyEvent evt) {
                    jTableSQPicksKeyPressed(evt);
                }
            });
            jScrollPane6.setViewportView(jTableSQPicks);

            jButtonShowSQschemetScheme.setText("Show Scheme...");
            jButtonShowSQschemetScheme.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent evt) {
                    jButtonShowSQschemetSchemeActionPerformed(evt);
                }
            });

            jButtonCopySQPicks.setText("Copy...");
            jButtonCopySQPicks.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent evt) {
                    jButtonCopySQPicksActionPerformed(evt);
                }
            });

            org.jdesktop.layout.GroupLayout jPanelSQPickLayout = new org.jdesktop.layout.GroupLayout(jPanelSQPick);
            jPanelSQPick.setLayout(jPanelSQPickLayout);
            jPanelSQPickLayout.setHorizontalGroup(
                jPanelSQPickLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                .add(jPanelSQPickLayout.createSequentialGroup()
                    .addContainerGap()
                    .add(jPanelSQPickLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                        .add(jPanelSQPickLayout.createSequentialGroup()
                            .add(jPanelSQPickLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                                .add(jButtonSaveAsSQPick, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 85, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                                .add(jSeparator18, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 85, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                                .add(jSeparator19, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 85, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                                .add(jButtonDeleteSQPick, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 85, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                                .add(jButtonEditSQPick, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 85, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                                .add(jButtonAddSQPick, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 85, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                                .add(jButtonSelectAllSQPick, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 85, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                                .add(jButtonCopySQPicks, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 85, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                                .add(jButtonMoveSQPick, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 85, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                            .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                            .add(jScrollPane6, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 594, Short.MAX_VALUE))
                        .add(org.jdesktop.layout.GroupLayout.TRAILING, jPanelSQPickLayout.createSequentialGroup()
                            .add(jButtonShowSQschemetScheme)
                            .addContainerGap())))
            );
            jPanelSQPickLayout.setVerticalGroup(
                jPanelSQPickLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                .add(jPanelSQPickLayout.createSequentialGroup()
                    .addContainerGap()
                    .add(jButtonShowSQschemetScheme)
                    .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                    .add(jPanelSQPickLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                        .add(jScrollPane6, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 479, Short.MAX_VALUE)
                        .add(jPanelSQPickLayout.createSequentialGroup()
                            .add(jButtonAddSQPick)
                            .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                            .add(jButtonEditSQPick)
                            .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                            .add(jButtonDeleteSQPick)
                            .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                            .add(jSeparator18, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 10, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                            .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                            .add(jButtonSelectAllSQPick)
                            .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                            .add(jButtonCopySQPicks)
                            .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                            .add(jButtonMoveSQPick)
                            .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                            .add(jSeparator19, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 10, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                            .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                            .add(jButtonSaveAsSQPick)
                            .addContainerGap(250, Short.MAX_VALUE))))
            );

            jTabbedPaneInterpretations.addTab("Sequence Picks", jPanelSQPick);
            jTableEnv.setModel(tableSorterEnv);

            jTableEnv.setRowHeight(20);
            jTableEnv.addMouseListener(new java.awt.event.MouseAdapter() {
                public void mouseClicked(java.awt.event.MouseEvent evt) {
                    jTableEnvMouseClicked(evt);
                }
            });
            jTableEnv.addKeyListener(new java.awt.event.KeyAdapter() {
                public void keyPressed(java.awt.event.KeyEvent evt) {
                    jTableEnvKeyPressed(evt);
                }
            });
            jScrollPane1.setViewportView(jTableEnv);

            jButtonAddPal.setText("Add...");
            jButtonAddPal.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent evt) {
                    jButtonAddPalActionPerformed(evt);
                }
            });

            jButtonEditPal.setText("Edit...");
            jButtonEditPal.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent evt) {
                    jButtonEditPalActionPerformed(evt);
                }
            });

            jButtonDeletePal.setText("Delete");
            jButtonDeletePal.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent evt) {
                    jButtonDeletePalActionPerformed(evt);
                }
            });

            jButtonSelectAllPal.setText("Select all");
            jButtonSelectAllPal.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent evt) {
                    jButtonSelectAllPalActionPerformed(evt);
                }
            });

            jButtonCopyPal.setText("Copy...");
            jButtonCopyPal.setToolTipText("Copy seleced intervals to a different version");
            jButtonCopyPal.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent evt) {
                    jButtonCopyPalActionPerformed(evt);
                }
            });

            jButtonMovePal.setText("Move...");
            jButtonMovePal.setToolTipText("Move selected intervals to a different version");
            jButtonMovePal.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent evt) {
                    jButtonMovePalActionPerformed(evt);
                }
            });

            jButtonSaveAsPal.setText("Save as...");
            jButtonSaveAsPal.setToolTipText("<html>Save this table to a text file<br>(<b>Hint:</b> copy table cells using <b>CTRL+C</b>)</html>");
            jButtonSaveAsPal.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent evt) {
                    jButtonSaveAsPalActionPerformed(evt);
                }
            });

            org.jdesktop.layout.GroupLayout jPanelEnvLayout = new org.jdesktop.layout.GroupLayout(jPanelEnv);
            jPanelEnv.setLayout(jPanelEnvLayout);
            jPanelEnvLayout.setHorizontalGroup(
                jPanelEnvLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                .add(jPanelEnvLayout.createSequentialGroup()
                    .addContainerGap()
                    .add(jPanelEnvLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                        .add(jButtonDeletePal, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 83, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                        .add(jButtonEditPal, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 83, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                        .add(jButtonAddPal, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 83, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                        .add(jSeparator6, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 83, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                        .add(jButtonMovePal, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 83, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                        .add(jButtonCopyPal, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 83, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                        .add(jButtonSelectAllPal, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 83, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                        .add(jSeparator7, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 83, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                        .add(jButtonSaveAsPal, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 83, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                    .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                    .add(jScrollPane1, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 596, Short.MAX_VALUE))
            );

            jPanelEnvLayout.setVerticalGroup(
                jPanelEnvLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                .add(jPanelEnvLayout.createSequentialGroup()
                    .addContainerGap()
                    .add(jPanelEnvLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                        .add(jScrollPane1, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 508, Short.MAX_VALUE)
                        .add(jPanelEnvLayout.createSequentialGroup()
                            .add(jButtonAddPal)
                            .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                            .add(jButtonEditPal)
                            .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                            .add(jButtonDeletePal)
                            .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                            .add(jSeparator6, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 10, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                            .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                            .add(jButtonSelectAllPal)
                            .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                            .add(jButtonCopyPal, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 23, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                            .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                            .add(jButtonMovePal)
                            .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                            .add(jSeparator7, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 10, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                            .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                            .add(jButtonSaveAsPal)
                            .addContainerGap(279, Short.MAX_VALUE))))
            );

            jTabbedPaneInterpretations.addTab("Palaeoenvironments", jPanelEnv);
            jTableComments.setModel(tableSorterBiocom);

            jTableComments.setRowHeight(20);
            jTableComments.addMouseListener(new java.awt.event.MouseAdapter() {
                public void mouseClicked(java.awt.event.MouseEvent evt) {
                    jTableCommentsMouseClicked(evt);
                }
            });
            jTableComments.addKeyListener(new java.awt.event.KeyAdapter() {
                public void keyPressed(java.awt.event.KeyEvent evt) {
                    jTableCommentsKeyPressed(evt);
                }
            });
            jScrollPaneComments.setViewportView(jTableComments);

            jButtonAddCom.setText("Add...");
            jButtonAddCom.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent evt) {
                    jButtonAddComActionPerformed(evt);
                }
            });

            jButtonEditCom.setText("Edit...");
            jButtonEditCom.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent evt) {
                    jButtonEditComActionPerformed(evt);
                }
            });

            jButtonDeleteCom.setText("Delete");
            jButtonDeleteCom.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent evt) {
                    jButtonDeleteComActionPerformed(evt);
                }
            });

            jButtonSaveAsCom.setText("Save as...");
            jButtonSaveAsCom.setToolTipText("Save the comments as a CSV file, or to copy the text, select the row(s), press Ctrl-C, and Paste into your application");
            jButtonSaveAsCom.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent evt) {
                    jButtonSaveAsComActionPerformed(evt);
                }
            });

            jButtonCopyCom.setText("Copy...");
            jButtonCopyCom.setToolTipText("Copy selected comments to a different version");
            jButtonCopyCom.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent evt) {
                    jButtonCopyComActionPerformed(evt);
                }
            });

            jButtonMoveCom.setText("Move...");
            jButtonMoveCom.setToolTipText("Move selected comments to a different version");
            jButtonMoveCom.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent evt) {
                    jButtonMoveComActionPerformed(evt);
                }
            });

            jButtonSelectAllCom.setText("Select all");
            jButtonSelectAllCom.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent evt) {
                    jButtonSelectAllComActionPerformed(evt);
                }
            });

            jButtonCommentEvents.setText("Events...");
            jButtonCommentEvents.setToolTipText("Parse events from selected comments");
            jButtonCommentEvents.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent evt) {
                    jButtonCommentEventsActionPerformed(evt);
                }
            });

            org.jdesktop.layout.GroupLayout jPanelCommentsLayout = new org.jdesktop.layout.GroupLayout(jPanelComments);
            jPanelComments.setLayout(jPanelCommentsLayout);
            jPanelCommentsLayout.setHorizontalGroup(
                jPanelCommentsLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                .add(jPanelCommentsLayout.createSequentialGroup()
                    .addContainerGap()
                    .add(jPanelCommentsLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING, false)
                        .add(jSeparator2)
                        .add(jSeparator3)
                        .add(jButtonSaveAsCom, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .add(jButtonEditCom, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .add(jButtonDeleteCom, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .add(jButtonAddCom, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .add(jButtonSelectAllCom, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .add(jButtonCopyCom, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .add(jButtonMoveCom, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .add(jButtonCommentEvents, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                    .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                    .add(jScrollPaneComments, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 596, Short.MAX_VALUE))
            );
            jPanelCommentsLayout.setVerticalGroup(
                jPanelCommentsLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                .add(jPanelCommentsLayout.createSequentialGroup()
                    .addContainerGap()
                    .add(jPanelCommentsLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                        .add(jScrollPaneComments, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 508, Short.MAX_VALUE)
                        .add(jPanelCommentsLayout.createSequentialGroup()
                            .add(jButtonAddCom)
                            .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                            .add(jButtonEditCom)
                            .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                            .add(jButtonDeleteCom)
                            .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                            .add(jSeparator2, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 10, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                            .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                            .add(jButtonSelectAllCom)
                            .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                            .add(jButtonCopyCom, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 23, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                            .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                            .add(jButtonMoveCom)
                            .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                            .add(jSeparator3, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 10, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                            .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                            .add(jButtonSaveAsCom)
                            .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                            .add(jButtonCommentEvents)
                            .addContainerGap(org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))))
            );

            jTabbedPaneInterpretations.addTab("Bio. Comments", jPanelComments);
            jTableIntComments.setModel(tableSorterIntervalComments);

            jTableIntComments.setRowHeight(20);
            jTableIntComments.addMouseListener(new java.awt.event.MouseAdapter() {
                public void mouseClicked(java.awt.event.MouseEvent evt) {
                    jTableIntCommentsMouseClicked(evt);
                }
            });
            jTableIntComments.addKeyListener(new java.awt.event.KeyAdapter() {
                public void keyPressed(java.awt.event.KeyEvent evt) {
                    jTableIntCommentsKeyPressed(evt);
                }
            });
            jScrollPaneIntComments.setViewportView(jTableIntComments);

            jButtonAddIntCom.setText("Add...");
            jButtonAddIntCom.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent evt) {
                    jButtonAddIntComActionPerformed(evt);
                }
            });

            jButtonEditIntCom.setText("Edit...");
            jButtonEditIntCom.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent evt) {
                    jButtonEditIntComActionPerformed(evt);
                }
            });

            jButtonDeleteIntCom.setText("Delete");
            jButtonDeleteIntCom.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent evt) {
                    jButtonDeleteIntComActionPerformed(evt);
                }
            });

            jButtonSaveAsIntCom.setText("Save as...");
            jButtonSaveAsIntCom.setToolTipText("<html>Save this table to a text file<br>(<b>Hint:</b> copy table cells using <b>CTRL+C</b>)</html>");
            // The interval comments Save as button is disabled and has no listener attached.
            jButtonSaveAsIntCom.setEnabled(false);

            jButtonCopyIntCom.setText("Copy...");
            jButtonCopyIntCom.setToolTipText("Copy selected comments to another version");
            jButtonCopyIntCom.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent evt) {
                    jButtonCopyIntComActionPerformed(evt);
                }
            });

            jButtonMoveIntCom.setText("Move...");
            jButtonMoveIntCom.setToolTipText("Move interval comments to a different version");
            jButtonMoveIntCom.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent evt) {
                    jButtonMoveIntComActionPerformed(evt);
                }
            });

            jButtonSelectAllIntCom.setText("Select all");
            jButtonSelectAllIntCom.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent evt) {
                    jButtonSelectAllIntComActionPerformed(evt);
                }
            });

            org.jdesktop.layout.GroupLayout jPanelIntCommentsLayout = new org.jdesktop.layout.GroupLayout(jPanelIntComments);
            jPanelIntComments.setLayout(jPanelIntCommentsLayout);
            jPanelIntCommentsLayout.setHorizontalGroup(
                jPanelIntCommentsLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                .add(jPanelIntCommentsLayout.createSequentialGroup()
                    .addContainerGap()
                    .add(jPanelIntCommentsLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                        .add(jSeparator16, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 83, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                        .add(jButtonSaveAsIntCom, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 83, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                        .add(jPanelIntCommentsLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                            .add(org.jdesktop.layout.GroupLayout.TRAILING, jButtonEditIntCom, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 83, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                            .add(org.jdesktop.layout.GroupLayout.TRAILING, jButtonDeleteIntCom, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 83, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                            .add(org.jdesktop.layout.GroupLayout.TRAILING, jButtonAddIntCom, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 83, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                        .add(jPanelIntCommentsLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                            .add(org.jdesktop.layout.GroupLayout.TRAILING, jButtonSelectAllIntCom, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 83, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                            .add(org.jdesktop.layout.GroupLayout.TRAILING, jButtonCopyIntCom, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 83, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                            .add(org.jdesktop.layout.GroupLayout.TRAILING, jButtonMoveIntCom, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 83, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)))
                    .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                    .add(jScrollPaneIntComments, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 596, Short.MAX_VALUE))
            );
            jPanelIntCommentsLayout.setVerticalGroup(
                jPanelIntCommentsLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                .add(jPanelIntCommentsLayout.createSequentialGroup()
                    .addContainerGap()
                    .add(jPanelIntCommentsLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                        .add(jScrollPaneIntComments, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 508, Short.MAX_VALUE)
                        .add(jPanelIntCommentsLayout.createSequentialGroup()
                            .add(jButtonAddIntCom)
                            .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                            .add(jButtonEditIntCom)
                            .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                            .add(jButtonDeleteIntCom)
                            .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                            .add(jSeparator16, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 10, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                            .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                            .add(jButtonSelectAllIntCom)
                            .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                            .add(jButtonCopyIntCom, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 23, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                            .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                            .add(jButtonMoveIntCom)
                            .add(22, 22, 22)
                            .add(jButtonSaveAsIntCom)
                            .addContainerGap(279, Short.MAX_VALUE))))
            );

            jTabbedPaneInterpretations.addTab("Interval Comments", jPanelIntComments);
            jTableEvents.setModel(tableSorterEvents);

            jTableEvents.setRowHeight(20);
            jTableEvents.addMouseListener(new java.awt.event.MouseAdapter() {
                public void mouseClicked(java.awt.event.MouseEvent evt) {
                    jTableEventsMouseClicked(evt);
                }
            });
            jTableEvents.addKeyListener(new java.awt.event.KeyAdapter() {
                public void keyPressed(java.awt.event.KeyEvent evt) {
                    jTableEventsKeyPressed(evt);
                }
            });
            jScrollPane5.setViewportView(jTableEvents);

            jButtonAddEvent.setText("Add...");
            jButtonAddEvent.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent evt) {
                    jButtonAddEventActionPerformed(evt);
                }
            });

            jButtonDeleteEvent.setText("Delete");
            jButtonDeleteEvent.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent evt) {
                    jButtonDeleteEventActionPerformed(evt);
                }
            });

            jButtonGenerateEvents.setText("Generate...");
            jButtonGenerateEvents.setToolTipText("Generate events from occurrences");
            jButtonGenerateEvents.setMargin(new java.awt.Insets(2, 10, 2, 10));
            jButtonGenerateEvents.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent evt) {
                    jButtonGenerateEventsActionPerformed(evt);
                }
            });

            jButtonSelectAllEvents.setText("Select all");
            jButtonSelectAllEvents.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent evt) {
                    jButtonSelectAllEventsActionPerformed(evt);
                }
            });

            jButtonMoveEvents.setText("Move...");
            jButtonMoveEvents.setToolTipText("Move selected events to a different version");
            jButtonMoveEvents.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent evt) {
                    jButtonMoveEventsActionPerformed(evt);
                }
            });

            jButtonCopyEvents.setText("Copy...");
            jButtonCopyEvents.setToolTipText("Copy selected events to a different version");
            jButtonCopyEvents.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent evt) {
                    jButtonCopyEventsActionPerformed(evt);
                }
            });

            jButtonEditEvent.setText("Edit...");
            jButtonEditEvent.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent evt) {
                    jButtonEditEventActionPerformed(evt);
                }
            });

            jButtonCreateComposite.setText("Composite...");
            jButtonCreateComposite.setToolTipText("<html>Create a new composite standard<br>based on this list of events</html>");
            jButtonCreateComposite.setMargin(new java.awt.Insets(2, 6, 2, 6));
            jButtonCreateComposite.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent evt) {
                    jButtonCreateCompositeActionPerformed(evt);
                }
            });

            jButtonEventComments.setText("Comments...");
            jButtonEventComments.setToolTipText("Create biostratigraphic comments from selected events");
            jButtonEventComments.setMargin(new java.awt.Insets(2, 10, 2, 10));
            jButtonEventComments.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent evt) {
                    jButtonEventCommentsActionPerformed(evt);
                }
            });

            org.jdesktop.layout.GroupLayout jPanelEventsLayout = new org.jdesktop.layout.GroupLayout(jPanelEvents);
            jPanelEvents.setLayout(jPanelEventsLayout);
            jPanelEventsLayout.setHorizontalGroup(
                jPanelEventsLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                .add(jPanelEventsLayout.createSequentialGroup()
                    .addContainerGap()
                    .add(jPanelEventsLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING, false)
                        .add(jButtonGenerateEvents, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .add(jSeparator14)
                        .add(jSeparator15)
                        .add(org.jdesktop.layout.GroupLayout.TRAILING, jButtonCreateComposite, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .add(jButtonEventComments, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 89, Short.MAX_VALUE)
                        .add(jButtonMoveEvents, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .add(jButtonCopyEvents, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .add(jButtonSelectAllEvents, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .add(jButtonDeleteEvent, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .add(jButtonEditEvent, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .add(jButtonAddEvent, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                    .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                    .add(jScrollPane5, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 590, Short.MAX_VALUE))
            );

            jPanelEventsLayout.linkSize(new java.awt.Component[] {jButtonCreateComposite, jButtonEventComments}, org.jdesktop.layout.GroupLayout.HORIZONTAL);

            jPanelEventsLayout.setVerticalGroup(
                jPanelEventsLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                .add(jPanelEventsLayout.createSequentialGroup()
                    .addContainerGap()
                    .add(jPanelEventsLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                        .add(jScrollPane5, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 508, Short.MAX_VALUE)
                        .add(jPanelEventsLayout.createSequentialGroup()
                            .add(jButtonGenerateEvents)
                            .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                            .add(jButtonAddEvent)
                            .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                            .add(jButtonEditEvent)
                            .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                            .add(jButtonDeleteEvent)
                            .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                            .add(jSeparator14, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 10, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                            .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                            .add(jButtonSelectAllEvents)
                            .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                            .add(jButtonCopyEvents)
                            .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                            .add(jButtonMoveEvents)
                            .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                            .add(jSeparator15, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 10, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                            .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                            .add(jButtonCreateComposite)
                            .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                            .add(jButtonEventComments)
                            .addContainerGap())))
            );

            // Vertical links give each group of event buttons a common height.
            jPanelEventsLayout.linkSize(new java.awt.Component[] {jButtonAddEvent, jButtonDeleteEvent, jButtonEditEvent, jButtonGenerateEvents}, org.jdesktop.layout.GroupLayout.VERTICAL);

            jPanelEventsLayout.linkSize(new java.awt.Component[] {jButtonCopyEvents, jButtonMoveEvents, jButtonSelectAllEvents}, org.jdesktop.layout.GroupLayout.VERTICAL);

            jPanelEventsLayout.linkSize(new java.awt.Component[] {jButtonCreateComposite, jButtonEventComments}, org.jdesktop.layout.GroupLayout.VERTICAL);

            jTabbedPaneInterpretations.addTab("Events", jPanelEvents);
            // The LOC table uses its model directly, with no sorter, so header clicks do not
            // re-sort it and view rows equal node indexes; it has no mouse listener, so double
            // clicks do nothing.
            jTableLOC.setModel(tableModelLOC);

            jTableLOC.setRowHeight(20);
            jTableLOC.addKeyListener(new java.awt.event.KeyAdapter() {
                public void keyPressed(java.awt.event.KeyEvent evt) {
                    jTableLOCKeyPressed(evt);
                }
            });
            jScrollPaneLOC.setViewportView(jTableLOC);

            jButtonAddLOC.setText("Add");
            jButtonAddLOC.setToolTipText("Add new LOC node");
            jButtonAddLOC.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent evt) {
                    jButtonAddLOCActionPerformed(evt);
                }
            });

            jButtonDeleteLOC.setText("Delete");
            jButtonDeleteLOC.setToolTipText("Delete selected LOC node");
            jButtonDeleteLOC.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent evt) {
                    jButtonDeleteLOCActionPerformed(evt);
                }
            });

            jButtonSaveAsLOC.setText("Save as...");
            jButtonSaveAsLOC.setToolTipText("Write LOC to .las file");
            jButtonSaveAsLOC.setMargin(new java.awt.Insets(2, 8, 2, 8));
            jButtonSaveAsLOC.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent evt) {
                    jButtonSaveAsLOCActionPerformed(evt);
                }
            });

            jButtonCopyLOC.setText("Copy...");
            jButtonCopyLOC.setToolTipText("Copy entire LOC to a different version");
            jButtonCopyLOC.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent evt) {
                    jButtonCopyLOCActionPerformed(evt);
                }
            });

            jButtonMoveLOC.setText("Move...");
            jButtonMoveLOC.setToolTipText("Move LOC to a different version");
            jButtonMoveLOC.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent evt) {
                    jButtonMoveLOCActionPerformed(evt);
                }
            });

            jLabel10.setText("Line colour:");

            jTextFieldLOCColour.setEditable(false);
            // Double clicks on the colour field open the colour chooser in
            // jTextFieldLOCColourMouseClicked.
            jTextFieldLOCColour.addMouseListener(new java.awt.event.MouseAdapter() {
                public void mouseClicked(java.awt.event.MouseEvent evt) {
                    jTextFieldLOCColourMouseClicked(evt);
                }
            });

            jButtonCreateSamples.setText("Create samples...");
            jButtonCreateSamples.setMargin(new java.awt.Insets(2, 8, 2, 8));
            jButtonCreateSamples.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent evt) {
                    jButtonCreateSamplesActionPerformed(evt);
                }
            });

            jPanel1.setBorder(javax.swing.BorderFactory.createTitledBorder("Display:"));
            // The Ma and Ka buttons are made exclusive by buttonGroupAgeDisplay, and Ma starts
            // selected.
            buttonGroupAgeDisplay.add(jRadioButtonAgeFormatMA);
            jRadioButtonAgeFormatMA.setSelected(true);
            jRadioButtonAgeFormatMA.setText("Ma");
            jRadioButtonAgeFormatMA.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent evt) {
                    jRadioButtonAgeFormatMAActionPerformed(evt);
                }
            });

            buttonGroupAgeDisplay.add(jRadioButtonAgeFormatKa);
            jRadioButtonAgeFormatKa.setText("Ka");
            jRadioButtonAgeFormatKa.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent evt) {
                    jRadioButtonAgeFormatKaActionPerformed(evt);
                }
            });

            org.jdesktop.layout.GroupLayout jPanel1Layout = new org.jdesktop.layout.GroupLayout(jPanel1);
            jPanel1.setLayout(jPanel1Layout);
            jPanel1Layout.setHorizontalGroup(
                jPanel1Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                .add(jPanel1Layout.createSequentialGroup()
                    .addContainerGap()
                    .add(jPanel1Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                        .add(jRadioButtonAgeFormatMA)
                        .add(jRadioButtonAgeFormatKa))
                    .addContainerGap(org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
            );
            jPanel1Layout.setVerticalGroup(
                jPanel1Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                .add(jPanel1Layout.createSequentialGroup()
                    .add(jRadioButtonAgeFormatMA)
                    .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                    .add(jRadioButtonAgeFormatKa))
            );

            // Grey audit label; its sample text is replaced when a version loads.
            jLabelLOCAudit.setForeground(new java.awt.Color(153, 153, 153));
            jLabelLOCAudit.setText("Created by: on:; Modified by: on:");

            org.jdesktop.layout.GroupLayout jPanelLOCLayout = new org.jdesktop.layout.GroupLayout(jPanelLOC);
            jPanelLOC.setLayout(jPanelLOCLayout);
            jPanelLOCLayout.setHorizontalGroup(
                jPanelLOCLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                .add(org.jdesktop.layout.GroupLayout.TRAILING, jPanelLOCLayout.createSequentialGroup()
                    .addContainerGap()
                    .add(jPanelLOCLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING, false)
                        .add(jPanelLOCLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.TRAILING)
                            .add(jSeparator17, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 103, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                            .add(jPanelLOCLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.TRAILING, false)
                                .add(org.jdesktop.layout.GroupLayout.LEADING, jButtonCopyLOC, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .add(org.jdesktop.layout.GroupLayout.LEADING, jButtonMoveLOC, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .add(org.jdesktop.layout.GroupLayout.LEADING, jButtonSaveAsLOC, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .add(org.jdesktop.layout.GroupLayout.LEADING, jButtonCreateSamples, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))
                        .add(jButtonDeleteLOC, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .add(jButtonAddLOC, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .add(jPanelLOCLayout.createSequentialGroup()
                            .add(jLabel10)
                            .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                            .add(jTextFieldLOCColour, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 26, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                        .add(jPanel1, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                    .add(8, 8, 8)
                    .add(jPanelLOCLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                        .add(jLabelLOCAudit)
                        .add(jScrollPaneLOC, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 560, Short.MAX_VALUE))
                    .addContainerGap())
            );
            jPanelLOCLayout.setVerticalGroup(
                jPanelLOCLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                .add(jPanelLOCLayout.createSequentialGroup()
                    .addContainerGap()
                    .add(jPanelLOCLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                        .add(jPanelLOCLayout.createSequentialGroup()
                            .add(jButtonAddLOC)
                            .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                            .add(jButtonDeleteLOC)
                            .add(11, 11, 11)
                            .add(jSeparator17, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 10, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                            .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                            .add(jButtonCopyLOC, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 23, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                            .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                            .add(jButtonMoveLOC)
                            .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                            .add(jButtonSaveAsLOC)
                            .add(18, 18, 18)
                            .add(jButtonCreateSamples)
                            .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .add(jPanel1, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                            .addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED)
                            .add(jPanelLOCLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                                .add(jLabel10)
                                .add(jTextFieldLOCColour, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)))
                        .add(jPanelLOCLayout.createSequentialGroup()
                            .add(jScrollPaneLOC, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 477, Short.MAX_VALUE)
                            .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                            .add(jLabelLOCAudit)))
                    .addContainerGap())
            );
            jTabbedPaneInterpretations.addTab("LOC", jPanelLOC);
            jTableFaults.setModel(tableSorterFaults);

            jTableFaults.addMouseListener(new java.awt.event.MouseAdapter() {
                public void mouseClicked(java.awt.event.MouseEvent evt) {
                    jTableFaultsMouseClicked(evt);
                }
            });
            jTableFaults.addKeyListener(new java.awt.event.KeyAdapter() {
                public void keyPressed(java.awt.event.KeyEvent evt) {
                    jTableFaultsKeyPressed(evt);
                }
            });
            jScrollPane3.setViewportView(jTableFaults);

            jButtonAddFault.setText("Add...");
            jButtonAddFault.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent evt) {
                    jButtonAddFaultActionPerformed(evt);
                }
            });

            jButtonEditFault.setText("Edit...");
            jButtonEditFault.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent evt) {
                    jButtonEditFaultActionPerformed(evt);
                }
            });

            jButtonDeleteFault.setText("Delete");
            jButtonDeleteFault.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent evt) {
                    jButtonDeleteFaultActionPerformed(evt);
                }
            });

            org.jdesktop.layout.GroupLayout jPanelFaultsLayout = new org.jdesktop.layout.GroupLayout(jPanelFaults);
            jPanelFaults.setLayout(jPanelFaultsLayout);
            jPanelFaultsLayout.setHorizontalGroup(
                jPanelFaultsLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                .add(jPanelFaultsLayout.createSequentialGroup()
                    .addContainerGap()
                    .add(jPanelFaultsLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                        .add(jButtonAddFault)
                        .add(jButtonEditFault)
                        .add(jButtonDeleteFault))
                    .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                    .add(jScrollPane3, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 616, Short.MAX_VALUE))
            );
            jPanelFaultsLayout.setVerticalGroup(
                jPanelFaultsLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                .add(jPanelFaultsLayout.createSequentialGroup()
                    .addContainerGap()
                    .add(jPanelFaultsLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                        .add(jScrollPane3, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 508, Short.MAX_VALUE)
                        .add(jPanelFaultsLayout.createSequentialGroup()
                            .add(jButtonAddFault)
                            .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                            .add(jButtonEditFault)
                            .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                            .add(jButtonDeleteFault)
                            .addContainerGap(427, Short.MAX_VALUE))))
            );
            jTabbedPaneInterpretations.addTab("Faults", jPanelFaults);
            jButtonIGDHdrs.setText("Notes...");
            jButtonIGDHdrs.setToolTipText("Notes on use of schemes within interpretations");
            jButtonIGDHdrs.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent evt) {
                    jButtonIGDHdrsActionPerformed(evt);
                }
            });

            // The panel's own layout puts the version label, combo, selector button and Notes
            // button on one row above the tab pane.
            org.jdesktop.layout.GroupLayout layout = new org.jdesktop.layout.GroupLayout(this);
            this.setLayout(layout);
            layout.setHorizontalGroup(
                layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                .add(layout.createSequentialGroup()
                    .addContainerGap()
                    .add(jLabel4)
                    .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                    .add(jComboBoxVersion, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 121, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                    .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                    .add(jButtonVersionSelect, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 30, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                    .addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED)
                    .add(jButtonIGDHdrs)
                    .addContainerGap(org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .add(org.jdesktop.layout.GroupLayout.TRAILING, jTabbedPaneInterpretations)
            );
            layout.setVerticalGroup(
                layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                .add(layout.createSequentialGroup()
                    .addContainerGap()
                    .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                        .add(jLabel4)
                        .add(jComboBoxVersion, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                        .add(jButtonVersionSelect)
                        .add(jButtonIGDHdrs))
                    .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                    .add(jTabbedPaneInterpretations))
            );
        }


   /** Sets version combo combobox. */
   private void jComboBoxVersionActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jComboBoxVersionActionPerformed

      // Programmatic changes made during refills are ignored.
      if (comboVersionLoading) return;



      // The placeholder and an empty selection load nothing.
      if (jComboBoxVersion.getSelectedItem() == null ||
          jComboBoxVersion.getSelectedItem().toString().equals("<Select>"))
         return;

      // Any other item in the combo is taken to be a WellInterp.
      WellInterp wellInterp = (WellInterp)jComboBoxVersion.getSelectedItem();

      try {

         // Wait cursor for the whole load; the finally block restores it on every path, including
         // errors.
         setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

         // Loading must come first, since the lists read below are only filled for a loaded
         // version.
         well.loadInterp(wellInterp); // fetch interval data of the version

         // create user chrono interval zone model
         wellInterp.getIGDSchemes(3); // fetch
         // Each table gets the version's own list object, then its sorter is resized before the
         // refresh; the same three steps repeat for every table below.
         tableModelChrono.zones = wellInterp.getIGDList(3,0); // fetch all intervals for user chrono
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


         

         // The LOC table is rebuilt from the version, and the returned age format sets the Ma and
         // Ka buttons.
         AgeFormat af = tableModelLOC.setLOC( wellInterp, jTableLOC,well.getWellID());
         setAgeFormatButton(af);
         tableModelLOC.fireTableDataChanged(); // fire once at start
         if (wellInterp.getLOC() != null){
            wellInterp.getLOC().addObserver(this); // watch for changes of locs
            jLabelLOCAudit.setText(wellInterp.getLOC().getAudit().toString(sbdb,true));
         }else{
            jLabelLOCAudit.setText("");
         }
         // The colour field keeps its previous background when the version has no LOC.
         if (tableModelLOC.getLOC() != null)
            jTextFieldLOCColour.setBackground(tableModelLOC.getLOC().getColour());

         // set biozone combo box to lst of schemes
         Iterator<IGDScheme> it = wellInterp.getIGDSchemes(4).iterator();
         // Clearing and refilling the scheme combo fires its action events; adding the first
         // scheme selects it, so jComboBoxSchemeBioActionPerformed narrows the biozone table to
         // that scheme after the full list assigned above.
         jComboBoxSchemeBio.removeAllItems();
         while( it.hasNext())
            jComboBoxSchemeBio.addItem(it.next());
         jComboBoxSchemeBio.repaint();


         // hook up the listeners for the various screen elements
         System.out.println("JPanelWellInterp adding observers to " + wellInterp);
         // Registers this panel, the scheme chart and the parent panel, so later edits to this
         // version reach all three.
         wellInterp.addObserver(this);
         wellInterp.addObserver(parentFrame.getSchemeChart());
         wellInterp.addObserver(parentPanel);

         // Tells the parent panel which version is now active.
         parentPanel.setVersion(wellInterp);


         // remove the <Select> placeholder item if present
         if (jComboBoxVersion.getItemAt(0).toString().equals("<Select>")){
            // Once a real version has loaded the placeholder is removed, so the user cannot return
            // to an empty selection.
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
         setCursor(Cursor.getDefaultCursor());
      }


   }//GEN-LAST:event_jComboBoxVersionActionPerformed

   private void jButtonVersionSelectActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonVersionSelectActionPerformed
      
      try{
         // Opens the version picker over sbdb.getProject(0); only the first selected header is
         // used.
         DialogSelectVersion dialog = new DialogSelectVersion(parentFrame, true, sbdb, true, sbdb.getProject(0));
         dialog.setLocation( this.jButtonVersionSelect.getLocationOnScreen());
         dialog.setVisible(true);
         if (dialog.selection != null){
            // add the interp in the dialog to the combo box if it does not exist, and set it as selected item
            WellInterp wellInterp = well.getAddInterp(dialog.selection.get(0));
            // getAddInterp gives the well's WellInterp for the chosen header. The loop compares by
            // identity to see whether that object is already listed, and selecting it fires the
            // combo handler, which loads it.
            for (int i=0; i< jComboBoxVersion.getModel().getSize(); i++){
               if ( jComboBoxVersion.getModel().getElementAt(i) == wellInterp){ // =memory location should match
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

      // Any click count above one, such as a double click, acts like the Edit button.
      if (evt.getClickCount()  > 1 )
         jButtonEditBioActionPerformed(null);

   }//GEN-LAST:event_jTableBiozonesMouseClicked

   private void jButtonAddBioActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonAddBioActionPerformed

      // Add uses the scheme chosen in the combo; with nothing chosen the cast yields null and
      // addZone falls back to the scheme of the version's existing biozones.
      IGDScheme scheme = (IGDScheme)jComboBoxSchemeBio.getSelectedItem();
      addZone( 4, null, scheme);

   }//GEN-LAST:event_jButtonAddBioActionPerformed

   private void jButtonEditBioActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonEditBioActionPerformed

      // Edit needs exactly one selected row; the view row is mapped to a model index because the
      // table may be sorted.
      if (jTableBiozones.getSelectedRowCount() != 1){
         JOptionPane.showMessageDialog(parentFrame,
                 "Select one interval to edit",parentFrame.getTitle(),JOptionPane.INFORMATION_MESSAGE);
         return;
      }

      IGDIntervalZone zone = tableModelBiozones.zones.get(tableSorterBiozones.getIndexOf(jTableBiozones.getSelectedRow()));
      editZone( zone);

   }//GEN-LAST:event_jButtonEditBioActionPerformed

   private void jButtonDeleteBioActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonDeleteBioActionPerformed
      deleteZones(this.jTableBiozones, tableModelBiozones,tableSorterBiozones);
   }//GEN-LAST:event_jButtonDeleteBioActionPerformed

   private void jButtonSelectAllBioActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonSelectAllBioActionPerformed
      // Selects every row and focuses the table; the other Select all handlers do the same for
      // their tables.
      SB.selectAllFocus(jTableBiozones);
   }//GEN-LAST:event_jButtonSelectAllBioActionPerformed

   /** Change the scheme being displayed on the biozones tab */
   private void jComboBoxSchemeBioActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jComboBoxSchemeBioActionPerformed

      // Only a WellInterp selection proceeds; with the placeholder string the handler returns
      // here.
      if (jComboBoxVersion.getSelectedItem().getClass() != WellInterp.class) return; // null version picked etc.

      WellInterp wellInterp = (WellInterp)jComboBoxVersion.getSelectedItem();

      // schemeID stays 0 when no scheme is selected, since the failing cast or getID lands in the
      // empty catch; getIGDList(4, 0) then returns the biozones of all schemes.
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
      // Chronostratigraphy with no unit and no scheme, so addZone takes the scheme from the
      // version's existing chrono zones.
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
      // Lithostratigraphy is added the same way as chronostratigraphy, with type 2.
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

      // Edit needs exactly one pick; zero or several selected rows give a warning.
      int nRows = jTableSQPicks.getSelectedRowCount();
      if (nRows != 1){
         JOptionPane.showMessageDialog(parentFrame,
                 "Select one pick from the list",parentFrame.getTitle(),JOptionPane.WARNING_MESSAGE);
         return;
      }

      WellInterp wellInterp = (WellInterp)jComboBoxVersion.getSelectedItem();

      SQPick pick = tableModelSQPicks.picks.get(tableSorterSQPicks.getIndexOf(jTableSQPicks.getSelectedRow()));

      try {
         // Editing passes the pick and leaves scheme, sample and surface null.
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

      String msg = "Really delete ";
      if (nRows == 1)
         msg += "this pick?";
      else
         msg+= "these "+nRows+ " picks?";

      // Nothing is deleted unless the user answers Yes.
      if (JOptionPane.showConfirmDialog(parentFrame, msg, parentFrame.getTitle(), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION)
         return;

      WellInterp wellInterp = this.getInterp();

      // cache the selected pick objects as indexes change as we delete
      List<SQPick> toKill = new LinkedList<SQPick>();
      // Rows are turned into pick objects first, because each delete shrinks the list and would
      // shift the remaining indexes.
      for (int row : jTableSQPicks.getSelectedRows() )
         toKill.add( tableModelSQPicks.picks.get(tableSorterSQPicks.getIndexOf(row)));

      try {

         for (SQPick pick : toKill) {
            // Each pick is deleted and committed in turn, so an error partway keeps the earlier
            // deletes.
            wellInterp.deleteSQPick(pick,well.getWellID());
            sbdb.commit();
         }
         jTableSQPicks.clearSelection();
         // Code 21 sends update() to the sequence pick branch, which re-sorts and refreshes
         // jTableSQPicks.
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

      // Event deletion checks the version before the selection, unlike the zone and comment
      // deletes.
      WellInterp wellInterp = getSelectedVersion();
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
      // Events are collected before deletion for the same index-shift reason as the other delete
      // handlers.
      for (int row : jTableEvents.getSelectedRows() )
         toKill.add( tableModelEvents.events.get(tableSorterEvents.getIndexOf(row)));

      try {
         for (WellEvent event : toKill) {

            wellInterp.deleteEvent(event,well.getWellID());
            sbdb.commit();
         }
         jTableEvents.clearSelection();
         // Code 20 refreshes the events table through update().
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
         // The wait cursor covers building DialogGenerateEvent; the finally block restores it once
         // the modal dialog closes or fails.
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

      // Edit needs exactly one event.
      int nRows = jTableEvents.getSelectedRowCount();
      if (nRows != 1){
         JOptionPane.showMessageDialog(parentFrame,
                 "Select one event from the list",parentFrame.getTitle(),JOptionPane.WARNING_MESSAGE);
         return;
      }

      WellInterp wellInterp = this.getInterp();

      WellEvent wellEvent = tableModelEvents.events.get(tableSorterEvents.getIndexOf(jTableEvents.getSelectedRow()));

      // The event being edited is passed; the sample, event template and type slots are null.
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
         // A new environment interval spans the parent panel's selected top and base samples.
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

      // The selected view row is mapped to the environment in the model before opening the dialog.
      IGDIntervalEnv zone = tableModelEnv.envs.get(tableSorterEnv.getIndexOf(jTableEnv.getSelectedRow()));

      try {
         WellInterp wellInterp = getInterp();

         // Editing passes the zone and leaves the sample slots null.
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
      // Environments are collected before deletion so indexes cannot shift during the loop.
      for (int row : jTableEnv.getSelectedRows() )
         toKill.add( tableModelEnv.envs.get(tableSorterEnv.getIndexOf(row)));

      try {
         for (IGDIntervalEnv env : toKill) {
            // Each environment is deleted with the well ID and committed on its own.
            wellInterp.deleteEnv(env, well.getWellID());
            sbdb.commit();
         }
         jTableEnv.clearSelection();
         // Code 5 refreshes the environments table through update().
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

    private void jTableCommentsMouseClicked(java.awt.event.MouseEvent evt) {
        // A double click edits the comment under the selection.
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
            Sample top = parentPanel.getSelectedTopSample();
            Sample base = parentPanel.getSelectedBaseSample();
            // A new comment spans the parent panel's selected top and base samples.
            DialogBiocom db = new DialogBiocom(this.parentFrame, true, this.sbdb, this.well, interp, this.units, null, top, base);
            db.setLocationRelativeTo(this);
            db.setVisible(true);
            // After an OK dialog the parent panel's sample selection is cleared.
            if (db.isOK()) {
                this.parentPanel.clearSampleSelection();
            }
        } catch (SBException sbe) {
            SB.showStackError("Error opening dialog", sbe);
        } catch (SQLException sqle) {
            FrameRensaza.showStackError("SQL Error opening dialog", sqle, sbdb);
        } catch (RuntimeException re) {
            SB.showStackError("", re);
        }
    }

    private void jButtonEditComActionPerformed(java.awt.event.ActionEvent evt) {
        // Edit needs exactly one comment.
        int nRows = jTableComments.getSelectedRowCount();
        if (nRows != 1) {
            JOptionPane.showMessageDialog(this.parentFrame, "Select one comment from the list", this.parentFrame.getTitle(), JOptionPane.WARNING_MESSAGE);
            return;
        }

        try {
            Biocom bc = this.tableModelBiocom.comments.get(this.tableSorterBiocom.getIndexOf(jTableComments.getSelectedRow()));
            WellInterp interp = getInterp();
            DialogBiocom db = new DialogBiocom(this.parentFrame, true, this.sbdb, this.well, interp, this.units, bc, null, null);
            // The edit dialog opens at the screen position of the Edit button.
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

        // The version check comes after the selection check here, so an empty selection is
        // reported first.
        WellInterp interp = getSelectedVersion();
        if (interp == null) {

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

        List<Biocom> toKill = new LinkedList<Biocom>();
        for (int row : jTableComments.getSelectedRows()) {
            // Comments are collected before deletion so indexes cannot shift.
            toKill.add(this.tableModelBiocom.comments.get(this.tableSorterBiocom.getIndexOf(row)));
        }
        try {

            for (Biocom bc : toKill) {
                interp.deleteBiocom(well.getWellID(), bc);
                this.sbdb.commit();
            }

            jTableComments.clearSelection();
            // Code 19 refreshes the biostratigraphic comments table through update().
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
        // The interval comment dialog gets no samples from the parent panel; the null slot means a
        // new comment.
        DialogIntervalComment dic = new DialogIntervalComment(this.parentFrame, true, this.sbdb, this.well, interp, null, units);
        dic.setLocationRelativeTo(this);
        dic.setVisible(true);
    }

    /**
     * Shared guard for most handlers: shows a warning and returns null unless a WellInterp is
     * selected, so callers only need to return on null.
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
        // Edit needs exactly one interval comment, checked after the version.
        if (jTableIntComments.getSelectedRowCount() != 1) {
            JOptionPane.showMessageDialog(this.parentFrame, "Select one comment from the list", this.parentFrame.getTitle(), JOptionPane.WARNING_MESSAGE);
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

        // Interval comment deletion reads the version straight from the combo without a type
        // check.
        WellInterp interp = (WellInterp) jComboBoxVersion.getSelectedItem();
        List<Intcom> toKill = new LinkedList<Intcom>();
        for (int row : jTableIntComments.getSelectedRows()) {
            // Comments are collected before deletion so indexes cannot shift.
            toKill.add(this.tableModelIntervalComments.comments.get(this.tableSorterIntervalComments.getIndexOf(row)));
        }
        try {
            for (Intcom ic : toKill) {
                interp.deleteIntcom(well.getWellID(), ic);
                this.sbdb.commit();
            }

            jTableIntComments.clearSelection();
            // Code 22 refreshes the interval comments table through update().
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
        // Nodes can only be added to an existing LOC; with none the user is told to create one
        // from the chart.
        if (this.tableModelLOC.getLOC() == null) {
            JOptionPane.showMessageDialog(this, "No LOC defined, use the Depth vs Age chart & right-click to create a new LOC.", this.parentFrame.getTitle(), JOptionPane.INFORMATION_MESSAGE);
        } else {
            DialogLOCnode dln =
                    new DialogLOCnode(this.parentFrame, true, this.units, this.well, getInterp(), this.tableModelLOC.getAgeFormat());
            dln.setLocationRelativeTo(this);
            dln.setVisible(true);

            // Refreshed after the modal dialog closes, whether or not a node was added.
            tableModelLOC.fireTableDataChanged();
        }
    }

    private void jButtonDeleteLOCActionPerformed(java.awt.event.ActionEvent evt) {
        WellInterp interp = getSelectedVersion();
        if (interp == null) {

            return;
        }
        if (this.tableModelLOC.getLOC() == null) {

            return;
        }
        int nRows = this.jTableLOC.getSelectedRowCount();
        if (nRows == 0) {
            JOptionPane.showMessageDialog(this.parentFrame, "Select node(s) to delete", this.parentFrame.getTitle(), JOptionPane.WARNING_MESSAGE);
            return;
        }

        try {
            // Selecting every row deletes the whole LOC after its own confirmation, e.g. 5 of 5
            // rows selected.
            if (tableModelLOC.getRowCount() == nRows) {

                if (JOptionPane.showConfirmDialog(this.parentFrame, "Delete this LOC?", this.parentFrame.getTitle(), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
                    return;
                }
                interp.deleteLOC(this.well.getWellID());
                this.sbdb.commit();
                // setLOC is run again so the table and age buttons reflect the version without a
                // LOC.
                AgeFormat af = tableModelLOC.setLOC(interp, jTableLOC, well.getWellID());
                setAgeFormatButton(af);
            } else {

                // A partial delete must leave two or more nodes: with 5 nodes, deleting 3 is
                // allowed (2 remain) and deleting 4 is refused.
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

                List<LOC.LOCNode> toKill = new LinkedList<LOC.LOCNode>();
                for (int row : jTableLOC.getSelectedRows()) {
                    // The raw row is the node index because jTableLOC has no sorter.
                    toKill.add(this.tableModelLOC.getLOC().getNode(row));
                }

                for (LOC.LOCNode ln : toKill) {
                    try {
                        // A node the model rejects shows a warning and the loop goes on with the
                        // rest; one commit covers all the nodes removed.
                        interp.deleteLOCNode(ln, well.getWellID());
                    } catch (InvalidFieldException ife) {
                        JOptionPane.showMessageDialog(this, ife.getMessage(), "Delete LOC nodes", JOptionPane.WARNING_MESSAGE);
                    }
                }
                this.sbdb.commit();
            }

            jTableLOC.clearSelection();
            // Code 23 sends update() to the LOC branch, which rebuilds the table and the audit
            // label.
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
        if (this.tableModelLOC.getLOC() != null) {
            // Only a double click opens the chooser, and only when a LOC exists.
            if (evt.getClickCount() > 1) {
                Color col = JColorChooser.showDialog(this.parentFrame, "Select LOC colour", jTextFieldLOCColour.getBackground());
                if (col != null) {
                    try {
                        // The colour is stored for this well and version; the field changes only
                        // after setColour returns, and the change is then committed.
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

    private void jButtonMoveChronoActionPerformed(java.awt.event.ActionEvent evt) {
        // The last argument true moves the zones (originals removed); the Copy handlers pass
        // false.
        moveZones(jTableChrono, this.tableModelChrono, this.tableSorterChrono, true);
    }

    private void jButtonMoveBioActionPerformed(java.awt.event.ActionEvent evt) {
        moveZones(jTableBiozones, this.tableModelBiozones, this.tableSorterBiozones, true);
    }

    private void jButtonMoveLithActionPerformed(java.awt.event.ActionEvent evt) {
        moveZones(jTableLStrat, this.tableModelLstrat, this.tableSorterLstrat, true);
    }

    private void jButtonMoveSQPickActionPerformed(java.awt.event.ActionEvent evt) {
        // Move and Copy of picks share copySQPicks, with the flag choosing move.
        copySQPicks(true);
    }

    private void jButtonMoveEventsActionPerformed(java.awt.event.ActionEvent evt) {
        copyEvents(true);
    }

    private void jButtonChronoColmapActionPerformed(java.awt.event.ActionEvent evt) {
        // Opens the column mapping dialog for type 3; the Bio and Lstrat buttons pass 4 and 2.
        showColMap(3);
    }

    private void jButtonBioColmapActionPerformed(java.awt.event.ActionEvent evt) {
        showColMap(4);
    }

    private void jButtonLstratColmapActionPerformed(java.awt.event.ActionEvent evt) {
        showColMap(2);
    }

    private void jButtonCreateCompositeActionPerformed(java.awt.event.ActionEvent evt) {
        // A composite needs at least one event in the table's list.
        if (this.tableModelEvents.events.isEmpty()) {
            JOptionPane.showMessageDialog(this.parentFrame, "No events in list. Composite not created.", this.parentFrame.getTitle(), JOptionPane.WARNING_MESSAGE);
            return;
        }
        try {
            DialogCmpStd dialog = new DialogCmpStd(this.parentFrame, true, this.sbdb, null);
            // The dialog is loaded with all the version's events, not only the selected rows.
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

    private void jButtonCopyLOCActionPerformed(java.awt.event.ActionEvent evt) {
        copyLOC(false);
    }

    private void jButtonMoveLOCActionPerformed(java.awt.event.ActionEvent evt) {
        copyLOC(true);
    }

    private void jTableChronoKeyPressed(java.awt.event.KeyEvent evt) {
        // The Delete key runs the same handler as the Delete button; the key handlers below follow
        // the same pattern.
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

    private void jButtonFillChronoHierachyActionPerformed(java.awt.event.ActionEvent evt) {
        // Each Fill button passes its own table, model and sorter to fillHierarchy.
        fillHierarchy(this.jTableChrono, this.tableModelChrono, this.tableSorterChrono);
    }

    private void jButtonFillBiozoneHierachyActionPerformed(java.awt.event.ActionEvent evt) {
        fillHierarchy(this.jTableBiozones, this.tableModelBiozones, this.tableSorterBiozones);
    }

    private void jButtonFillLstratHierachyActionPerformed(java.awt.event.ActionEvent evt) {
        fillHierarchy(this.jTableLStrat, this.tableModelLstrat, this.tableSorterLstrat);
    }

	/**
	 * Writes every biostratigraphic comment of the table's list to a CSV or tab-separated file.
	 */
	private void jButtonSaveAsComActionPerformed(ActionEvent evt) {
		// Stops here if the user's privileges forbid export.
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
			// The starting folder comes from the path stored under JBCFILE; a database error
			// leaves it null and the chooser opens at its default folder.
			setDir = new java.io.File(Lastval.getString(sbdb, "JBCFILE"));
		} catch (SQLException e1) {}

		JFileChooser jFileChooser1 = new JFileChooser();
		jFileChooser1.setCurrentDirectory(setDir);

		// One CSV filter is added beside the chooser's all-files filter; picking the latter
		// produces tab-separated .txt output.
		SbugsFileFilter filter = new SbugsFileFilter();
		final String COMMACSV =  "CSV files";
		filter.addExtension("csv");
		filter.setDescription(COMMACSV);
		jFileChooser1.addChoosableFileFilter(filter);

		this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

		// 0 is JFileChooser.APPROVE_OPTION; cancelling skips straight to the cursor reset.
		if (0 == (jFileChooser1.showSaveDialog(this))) {
			try {
				String fileName = jFileChooser1.getSelectedFile().getPath();
				char delim;
				// The active filter decides the format: if it accepts a name ending .csv the
				// output is comma separated, otherwise tab separated. The extension is appended
				// only when the name does not contain it anywhere, e.g. 'a' becomes 'a.csv' but
				// 'a.csv.bak' is kept.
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

				// At least one and at most three decimals: 12.5 is written as 12.5, 3 as 3.0 and
				// 1234.56789 as 1234.568.
				DecimalFormat nFormat = new DecimalFormat("#####0.0##");

				FileWriter out = new FileWriter(fileName);
				// write the data
				// does the user wish to use corrected core depth if available?
				// use a marker to track if we have already asked
				boolean askCores = false, askCuttings = false;
				// Each question about corrected depths is asked at most once per export, on the
				// first comment whose top sample is of type CO (cores) or CU (cuttings).
				boolean useCoreCorrections = false, useCuttingCorrections = false;

				Iterator<Biocom> c = tableModelBiocom.comments.iterator();
				while(c.hasNext()) {
					Biocom comment = c.next();

					int option;
					// is this a core or cuttings sample?  We should
					// ask if they want to use corrected depths
					if(comment.getTopSample().getType().equals("CO") && !askCores) {
						askCores = true;
						// The question is only asked when the well has core shifts; otherwise
						// corrected depths stay off.
						if ( well.getCoreShift().getSize() > 0 ) {
							option = JOptionPane.showConfirmDialog(
									parentFrame,
									"Do you want to output core-corrected depths for Core samples?",
									parentFrame.getTitle(),
									JOptionPane.YES_NO_CANCEL_OPTION,
									JOptionPane.QUESTION_MESSAGE);
							// Cancel closes the partly written file and ends the export; rows
							// already written stay in the file.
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

					
				// One row per comment: well code, discipline, top depth, base depth or empty,
				// analyst, quoted text with newlines turned into spaces, source or empty, then a
				// trailing delimiter before CRLF.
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

				// The folder path is stored only after the file has been written.
				JOptionPane.showMessageDialog(this, "File written ");
				Lastval.putString(sbdb, "JBCFILE", fileName);
			} catch (java.sql.SQLException se) {
				// SQL errors also show the last statement held in SB.sql.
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

		// A failure reading the sample is reported, and the dialog still opens with a null sample.
		try { sample = parentPanel.getSelectedSample(); }
		catch ( SQLException sqle ) { FrameRensaza.showStackError( "Error getting samples", sqle, sbdb); }
		catch ( SBException sbe ) { sbe.printStackTrace(); }

		// A null fault slot means a new fault seeded with the selected sample.
		DialogFault dialog = new DialogFault(parentFrame, true, null, well, units, wellInterp, sbdb, sample );
		dialog.setLocationRelativeTo(this);
		dialog.setVisible(true);
	}

	private void jButtonEditFaultActionPerformed(ActionEvent evt) {
		WellInterp wellInterp = getSelectedVersion();
		if (wellInterp == null) return;
		Fault selectedFault;

		// Any non-empty selection is accepted, but only the lead selected row is edited.
		int nRows = this.jTableFaults.getSelectedRowCount();
		if (nRows == 0) {
			JOptionPane.showMessageDialog(this, "Select a fault from the list", parentFrame.getTitle(), JOptionPane.WARNING_MESSAGE);
			return;
		}

		selectedFault = tableModelFaults.faults.get(tableSorterFaults.getIndexOf(this.jTableFaults.getSelectedRow()));
		DialogFault dialog = new DialogFault(parentFrame, true, selectedFault, well, units, wellInterp, sbdb, null);
		dialog.setLocationRelativeTo(this);
		dialog.setVisible(true);
		// The table is re-sorted only when the dialog reports OK.
		if ( dialog.isOK() ) {
			// we sort by depth and depth may change
			tableSorterFaults.reallocateIndexes();
			tableSorterFaults.fireTableDataChanged();
		}

	}

	/** button to delete a fault */
	private void jButtonDeleteFaultActionPerformed(ActionEvent evt) {

		// Unlike the other deletes, faults need no version check before confirming.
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
		// Faults are collected before deletion so indexes cannot shift.
		for ( int row : jTableFaults.getSelectedRows() ) {
			toKill.add(tableModelFaults.faults.get(
					tableSorterFaults.getIndexOf(row) 
			)); 
		}

		try {
			for ( Fault line : toKill ) {
				// Each fault is deleted with the well ID and committed on its own.
				getInterp().deleteFault(line, well.getWellID());
				sbdb.commit();
			}
			
			jTableFaults.clearSelection();
			// The argument is the Class object itself; update() compares arg.getClass() with
			// Fault.class, which does not match a Class, so igdType stays 0 there and the refresh
			// is done by the two lines below.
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
			jButtonEditFaultActionPerformed(null);
		}
	}

	/** allow delete key on faults data */
	private void jTableFaultsKeyPressed(KeyEvent evt) {

		if ( evt.getKeyCode() == KeyEvent.VK_DELETE ) {
			jButtonDeleteFaultActionPerformed(null);
		}

	}

	/**
	 *  Create LOG samples at unconformities 
	*/
	private void jButtonCreateSamplesActionPerformed(ActionEvent evt) {

		// Creating LOG samples needs a LOC.
		if ( tableModelLOC.getLOC() == null ) {
			JOptionPane.showMessageDialog(parentFrame, "No LOC defined.", parentFrame.getTitle(), JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		boolean hasUnconf = false;

		LOC loc = tableModelLOC.getLOC();
		// The first pass only looks for any node whose boundary code is 4, the case the messages
		// and the method's comment call an unconformity.
		Iterator<LOC.LOCNode> it = loc.getNodeIterator();
		while ( it.hasNext() ) {
			LOC.LOCNode node = it.next();
			if ( node.getBnd() == 4 ) {
				hasUnconf = true;
				break;
			}
		}

		if ( !hasUnconf ) {
			JOptionPane.showMessageDialog(parentFrame, "No LOG samples created - unconformities defined.", parentFrame.getTitle(), JOptionPane.INFORMATION_MESSAGE);
			return;
		}

		// Nothing is created unless the user confirms.
		if ( JOptionPane.showConfirmDialog( 
			parentFrame, 
			"This option creates a LOG pick sample at each unconformity on the LOC, "
			+ "to allow the unconformity to be picked as at a surface or boundary.\n"
			+ "Continue?" , 
			parentFrame.getTitle(), 
			JOptionPane.YES_NO_OPTION,
			JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) return;

		// A fresh iterator is needed because the first pass consumed the previous one.
		it = loc.getNodeIterator();

		int nAdded = 0;
		try {
			Sample lastSample = null;
			while ( it.hasNext() ) {
				LOC.LOCNode node = it.next();
				if ( node.getBnd() == 4 ) {
					// A LOG sample is added only where none exists at exactly the node's depth, so
					// running this again adds nothing; e.g. nodes at 1200 and 1850 with a LOG
					// sample already at 1200 add one sample.
					if ( well.getSample(node.getDepth(), node.getDepth(), "LOG") == null) {
						lastSample = well.addSample(node.getDepth(), node.getDepth(), "LOG", null);
						nAdded++;
					}
				}
			}
			
			// One commit covers every sample added; any exception rolls them all back.
			if ( nAdded > 0 ) {
				sbdb.commit();
				JOptionPane.showMessageDialog(parentFrame, "" + nAdded + " Samples added.", parentFrame.getTitle(), JOptionPane.INFORMATION_MESSAGE);
				// Well observers are notified with the last sample added.
				well.notifyObservers(lastSample);
			} else {
				JOptionPane.showMessageDialog(parentFrame, "No samples needed to be added.", parentFrame.getTitle(), JOptionPane.INFORMATION_MESSAGE);
			}
			
		} catch (Exception ex) {
			SB.showStackError( ex.getMessage(), ex);
			sbdb.doRollback();
		}
	}

	
	/** Show whole of chronostratigraphic scheme */
	private void jButtonShowChronoSchemeActionPerformed(ActionEvent evt) {
		// Showing a scheme needs a selected version.
		WellInterp wellInterp = getInterp();
		if (wellInterp == null) {
			JOptionPane.showMessageDialog(this, "Select a Version", parentFrame.getTitle(), JOptionPane.INFORMATION_MESSAGE);
			return;
		}

		try {
			// Every chrono scheme used in the version is added to the parent frame's chart.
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

		// The biozone Show button adds only the scheme selected in the combo.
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
			// Every lithostratigraphy scheme used in the version is added to the chart.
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
			// Code 10 is the one update() labels as sequences.
			List<IGDScheme> schemes = wellInterp.getIGDSchemes(10);
			for ( IGDScheme scheme : schemes ) {
				parentFrame.addChartScheme(scheme);
			}
		} catch (Exception ex) {
			SB.showStackError( ex.getMessage(), ex);
		}
	}


	private void jButtonCopyEventsActionPerformed(ActionEvent evt) {
		copyEvents(false);
	}

	private void jButtonSaveAsLOCActionPerformed(ActionEvent evt) {
		// Export privileges, a selected version and a non-empty LOC are all required before a file
		// is chosen.
		if ( !canExport()) return;
		WellInterp interp = getSelectedVersion();
		if ( interp == null ) return;
		LOC loc = interp.getLOC();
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

		// Only .las files are offered, since the all-files choice is removed.
		final SbugsFileFilter filter = new SbugsFileFilter();
		filter.addExtension("las");
		filter.setDescription("LAS files");
		fileChooser.setFileFilter(filter);
		fileChooser.setAcceptAllFileFilterUsed(false);

		File setDir=null;
		try {
			// The starting folder is read through the key pair WINLASFILE and UNXLASFILE.
			setDir = new File(Lastval.getString(sbdb, "WINLASFILE", "UNXLASFILE"));
		} catch (SQLException ex) {}

		// check if the default has a sensible parent
		if ( setDir == null || setDir.getParent() == null || !setDir.getParentFile().exists()) {
			// Falls back to the working directory when nothing was stored or the stored file's
			// parent folder no longer exists.
			setDir = new File(".");
		} 
		try {
			// Exceptions from setting the folder are ignored.
			fileChooser.setCurrentDirectory(setDir);
		} catch (Exception ex) {}

		if (fileChooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
			File file = fileChooser.getSelectedFile();

			// check for overwrite
			if (file.exists() && (
					JOptionPane.showConfirmDialog(this, "Overwrite file?", "Confirm File Overwrite", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION
			)) {
				// Declining the overwrite ends the save with nothing written.
				this.setCursor(Cursor.getDefaultCursor());
				return;
			}

			// if no .las extension append
			if ( !file.getName().toLowerCase().endsWith("las")) {
				file.getName();
				// Appends .las when the name does not end in 'las', e.g. 'well1' becomes
				// 'well1.las' while 'well1.LAS' is kept.
				file = new File(file.getPath() + ".las");
			} else {
				file.getName().substring(0, file.getName().length() - 4);
			}
				try {
					// The path is stored and committed before the file is written.
					Lastval.putString(sbdb, "WINLASFILE", "UNXLASFILE", file.getPath());
					sbdb.commit();
					
					String fileName = file.getPath();

					String UWI = parentPanel.well.getWellName();
					// Cuts the well name at '_SUMLOG' when that text is not at the start, e.g.
					// 'ABC_SUMLOG2' becomes 'ABC'.
					if ( UWI.indexOf( "_SUMLOG" ) > 0 ) {
						UWI = UWI.substring( 0, UWI.indexOf("_SUMLOG") );
					}
					
					//Format the UWI nicely
					if ( UWI.length() > 5 && UWI.charAt(4) == '/' ) {
						// Names with '/' at index 4 are tidied: a '0' right after the slash
						// removes every '/0' pair, and the first '-0' after index 4 loses its
						// zero, e.g. '1234/05-06' becomes '1234/5-06' and then '1234/5-6'.
						if ( UWI.charAt(5) == '0' ) {
							UWI = UWI.replaceAll("/0", "/");
						}
						if ( UWI.substring(4).indexOf("-0") > 0 ) {
							UWI = UWI.substring(0, UWI.indexOf("-0")) + "-" + UWI.substring(UWI.indexOf("-0") + 2);
						}
					}
					// norwegian blocks
					if ( parentPanel.well.getHeader().getCountry().startsWith("NO") ) {
						// Names whose header country starts with NO get the prefix 'NO '.
						UWI = "NO " + UWI;
					}
					
					// user input dialog
                    UWI = JOptionPane.showInputDialog(
                    		this,
                    		"Enter Unique Well Identifier (UWI) to embed in file header: ",
                    		UWI 
					);
                    
					// The user may edit the proposed identifier; Cancel returns null and no file
					// is written, although the path was already stored.
					if ( UWI != null ) {
						// Constructing LASFile with the path, the version's LOC, the well, units
						// and identifier produces the file reported by the message that follows.
						new LASFile( fileName, sbdb, getInterp().getLOC(), parentPanel.well, this.units, UWI );
						JOptionPane.showMessageDialog(this, "File : '" + file.getPath() + "' written", "Write LAS", JOptionPane.INFORMATION_MESSAGE);
					}

				} catch (Exception e) {
					e.printStackTrace();
					SB.showStackError("Error writing LAS file", e);
				}


		}
	}

	/** generate comments from a list of selected events */
	private void jButtonEventCommentsActionPerformed(ActionEvent evt) {
		// get the selected event(s)
		int nRows = this.jTableEvents.getSelectedRowCount();
		// At least one event must be selected.
		if (nRows == 0) {
			JOptionPane.showMessageDialog(this, "Select event(s)", parentFrame.getTitle(), JOptionPane.WARNING_MESSAGE);
			return;
		}
		
		// The selected view rows are mapped to event objects before the dialog opens.
		List<WellEvent> events = new LinkedList<WellEvent>(); 
		for ( int row : this.jTableEvents.getSelectedRows() ) {
			events.add( tableModelEvents.events.get( tableSorterEvents.getIndexOf(row) ) );
		}
		generateCommentsFromEvents(events);
	}

	private void jButtonSaveAsPalActionPerformed(ActionEvent evt) {
		// Writes the environment intervals in one of three layouts chosen by the file filter.
		if ( !canExport()) return;

		// first check some data
		if (tableModelEnv.envs.isEmpty() ) {
			JOptionPane.showMessageDialog(this, "No data to save", "IGD", JOptionPane.INFORMATION_MESSAGE);
			return;
		}

		java.io.File setDir=null;
		try {
			// The starting folder comes from the path stored under JIGDEFILE.
			setDir = new File(Lastval.getString(sbdb, "JIGDEFILE"));
		} catch (SQLException ex) {}
		if ( setDir == null || !setDir.exists() ) {
			// With no usable stored folder, 'SunOS' systems start at '~/' and all others at '\My
			// Documents'.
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
		// Two filters accept .csv and differ only in description, so the description is read later
		// to tell them apart.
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

		// Format used for modification dates in the full layout, e.g. 03-Feb-2010 style text.
		SimpleDateFormat df = new SimpleDateFormat("dd-MMM-yyyy");
		this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

		if (0 == (jFileChooser1.showSaveDialog(this))) {
			try {
				String fileName = jFileChooser1.getSelectedFile().getPath();
				// The active filter's description separates the paired CSV layout from the full
				// one.
				String filterString = jFileChooser1.getFileFilter().getDescription();
				// Tab by default; any filter that accepts .csv (both CSV choices) switches to
				// comma.
				char delim = '\t'; // tab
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
				// Depths are compared as hundredths truncated to int: a top at 1200.004 and a base
				// at 1200.00 both give 120000, so the second is treated as the same depth.
				int lastDepth = -99999; // used possible pairs of numerical columns, e.g. same sample used for top and base
				while (en.hasNext()) {
					IGDIntervalEnv zone = en.next();
					// The paired layout writes up to two rows per zone, the top with getUp and
					// getUd and the base with getLp and getLd, skipping a row whose depth equals
					// the previous row's. Zones 100–200 and 200–300 give rows at 100, 200 and 300,
					// the shared 200 taken from the first zone's base.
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
						// Full layout: well code, top depth and type, base depth and type, zone
						// text, modifier's user name if set, modified date if set, then a trailing
						// delimiter.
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
				// The path is stored only after the file is written.
				Lastval.putString(sbdb, "JIGDEFILE", fileName);
			} catch (java.sql.SQLException se) {
				JOptionPane.showMessageDialog(null, "Error: " + se.getMessage() + "\nSQL: " + SB.sql, "SQL Error", JOptionPane.ERROR_MESSAGE);
			} catch (IOException ex ) {
				JOptionPane.showMessageDialog(this, "File error: " + ex.getMessage());
			}
		}

		this.setCursor(Cursor.getDefaultCursor());


	}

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
		// Each Save as passes the igdType of its tab to saveOW: 3 chrono, 4 biozones, 2
		// lithostratigraphy.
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
		// The radio buttons change only the LOC table's age display.
		setAgeFormatTable(AgeFormat.MA);
	}

	private void jRadioButtonAgeFormatKaActionPerformed(ActionEvent evt)
	{
		setAgeFormatTable(AgeFormat.KA);
	}

	private void jButtonIGDHdrsActionPerformed(ActionEvent evt)
	{
		// Notes need a selected version.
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
			WellInterp interp = getSelectedVersion();
			if(interp == null) return;
			// Parsing needs at least one comment in the version.
			if(interp.getComments().isEmpty()) { JOptionPane.showMessageDialog(this, "No comments to parse!", "Parse Events", JOptionPane.WARNING_MESSAGE); return; }
			List<Biocom> use = new LinkedList<Biocom>();
			// With rows selected the user may restrict parsing to them; answering No, or having no
			// selection, uses all the version's comments.
			if(jTableComments.getSelectedRowCount()>0) // then dialog
			{
				int opt = JOptionPane.showConfirmDialog(this, "Use selected comments only?", "Parse Events", JOptionPane.YES_NO_OPTION);
				if(opt == JOptionPane.YES_OPTION) 
					for(int row: jTableComments.getSelectedRows()) use.add(tableModelBiocom.comments.get(tableSorterBiocom.getIndexOf(row)));									
			}
			// An empty list at this point means all comments are used.
			if(use.isEmpty()) use.addAll(getInterp().getComments());

			// Picker for a composite standard; cancelling leaves selection null and nothing is
			// generated.
			DialogSelectCmpStd dialog = new DialogSelectCmpStd(parentFrame, true, sbdb, true);
			dialog.setLocationRelativeTo(this);
			dialog.setVisible(true);
			if(dialog.selection==null) return;
			// Events are generated from the chosen comments against the selected composite, then
			// committed once.
			interp.generateEventsFromComments(use, dialog.selection, well);
			sbdb.commit();
		}
		catch(InvalidFieldException ife)	{ JOptionPane.showMessageDialog(this, ife.getMessage(), "Error", JOptionPane.WARNING_MESSAGE); }
		catch(SQLException sql)	{ FrameRensaza.showStackError("SQL Error", sql, sbdb); }
		catch(SBException sbe)	{ SB.showStackError("Error", sbe); }
	}

	/**
	 * Turns each event into one line of biostratigraphic comment, either appended to an existing
	 * comment at the same top sample by the same analyst or stored as a new comment. Options come
	 * from DialogEventComments' static flags and its discipline and analyst fields. Each event is
	 * committed on its own; failures are reported and the loop continues.
	 */
	private void generateCommentsFromEvents(List<WellEvent> events)
	{
		DialogEventComments dialog = new DialogEventComments(parentFrame, true, sbdb);
		dialog.setLocationRelativeTo(parentFrame);
		dialog.setVisible(true);
		// Nothing is written unless the options dialog reports OK.
		if(!dialog.isOK()) return;

		// write the comments
		Biocom newComm = null;
		// The version is read once for all events.
		WellInterp interp = getInterp();
		int nUpdated = 0, nCreated = 0;
		for(WellEvent event : events)
		{
			// override/set discID and analyst
			Discipline discID;
			// The event's own discipline is used unless override is set or the event has none; the
			// dialog's choice applies in those cases.
			if(DialogEventComments.override == false && event.getDiscipline() != null)
				discID = event.getDiscipline();
			else // either no discID set, or override is checked
				discID = dialog.discID;
			assert discID != null;
			String analyst;
			// The event's analyst is used unless override is set or the analyst is null or empty;
			// the dialog's analyst applies then.
			if(DialogEventComments.override == false && event.getAnalystString() != null && event.getAnalystString().isEmpty() == false)
				analyst = event.getAnalystString();
			else // either no analyst set, or override is checked
				analyst = dialog.analyst;

			try
			{	
				// see if there is an existing commment
				Biocom found = null;
				// Only comments of the chosen discipline are searched; a match needs the same top
				// sample ID and exactly equal analyst text, and the first match wins.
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
				// The line is the event text, followed where the flags allow and the values are
				// not blank by ' - ' and the event comments, ' - Source: ' and the source, ' -
				// Company: ' and the company.
				if(DialogEventComments.includeComments && event.getComments()!=null && event.getComments().trim().isEmpty() == false)
					text += " - " + event.getComments();
				// The includeCompany flag controls both the source and the company parts.
				if(DialogEventComments.includeCompany && event.getSource()!=null && event.getSource().trim().isEmpty()==false)
					text += " - Source: " + event.getSource();
				if(DialogEventComments.includeCompany && event.getCompany()!=null && event.getCompany().trim().isEmpty()==false)
					text += " - Company: " + event.getCompany();

				if(found != null) // then append to existing
				{
					// Appending keeps the found comment's samples, analyst and source and adds ',
					// ' plus the new line to its text.
					newComm = interp.updateBiocom(
						found, well.getWellID(), discID,
						found.getTopSample(), found.getBaseSample(),
						found.getAnalystString(), found.getSource(),
						found.getText() +", "+ text);
					nUpdated++;
				}
				else // create new comment
				{
					// A new comment is placed at the event's sample, with the user ID looked up
					// from the analyst name.
					newComm = interp.addBiocom(new Biocom.Builder(sbdb, discID,
						sbdb.getUser(analyst).getUsrID(),
						event.getSample(), text
					), well.getWellID()).getBiocom();
					nCreated++;
				}
				// Each event's comment is committed separately; an SQL error rolls back only the
				// current one.
				sbdb.commit();
			}
			catch(SQLException sql) { FrameRensaza.showStackError("Error adding comment", sql, sbdb); sbdb.doRollback(); }
			catch(InvalidFieldException e) { JOptionPane.showMessageDialog(this, "Cannot insert comment: " + e.getMessage(), "Cannot insert comment", JOptionPane.WARNING_MESSAGE); }
			catch(SBException sbe) { SB.showStackError("Error adding comment", sbe); }
			catch(RuntimeException re) { SB.showStackError("", re); }
		}
		// One notification with the last changed comment refreshes the comments table and selects
		// that comment.
		if(newComm != null) interp.notifyObservers(newComm);
		String msg = "";
		// The summary lists counts on separate lines, e.g. 2 created and 1 updated gives two
		// lines; with neither, no message appears.
		if(nCreated > 0) msg += nCreated + " comments generated.";
		if(nUpdated > 0) 
		{
			if(msg.isEmpty()==false) msg += "\n";
			msg += nUpdated + " comments updated.";
		}
		if(msg.isEmpty()==false) JOptionPane.showMessageDialog(parentPanel, msg, "Generate comments", JOptionPane.INFORMATION_MESSAGE);
	}

	/**
	 * Copies or moves the selected events to another version picked in a dialog; choosing the
	 * current version is refused.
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

			// Headers are compared by identity, so picking the same InterpHdr object as the
			// current version is rejected.
			if(newInterp == wellInterp.getHeader()) 
			{
				JOptionPane.showMessageDialog(this, "Cannot "+(move?"move":"copy")+" to the current version.", parentFrame.getTitle(), JOptionPane.WARNING_MESSAGE);
				return; // cant move to self
			}

			// Events are collected before any change so the list can be altered by moves without
			// shifting indexes.
			List<WellEvent> toProcess = new LinkedList<WellEvent>();
			for(int row: jTableEvents.getSelectedRows())
				toProcess.add(tableModelEvents.events.get(tableSorterEvents.getIndexOf(row)));

			// getAddInterp gives the well's WellInterp for the chosen header.
			WellInterp newWellInterp = well.getAddInterp(newInterp);

			// load the target version's events before copying
			newWellInterp.loadEvents(well);

			for(WellEvent ev : toProcess)
			{
				try {
					// A rejected event shows a warning and is skipped without a commit; the others
					// are committed one by one.
					wellInterp.copyEvent(well, ev, newWellInterp, move);
				}
				catch(InvalidFieldException e) { JOptionPane.showMessageDialog(this, "Cannot "+(move?"move":"copy")+" event: " + e.getMessage(), "Error copying", JOptionPane.WARNING_MESSAGE); continue; }
				sbdb.commit();
			}
			jTableEvents.clearSelection();
			// now reload the tables
			if(move) wellInterp.notifyObservers(20);
			// The source version is notified only on a move, since a copy leaves it unchanged; the
			// target is always notified with code 20.
			newWellInterp.notifyObservers(20);
		} catch(SQLException ex) { FrameRensaza.showStackError("Error moving/copying events", ex, sbdb); }
		catch(SBException sbe) { SB.showStackError("Error moving/copying events", sbe); }
		catch(RuntimeException re) { SB.showStackError("", re); }
	}

	/**
	 * Same flow as copyEvents, but the target comes from getCopyVersion and both versions are
	 * notified with code 21.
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

			// Picks are collected before any move changes the list.
			List<SQPick> toMove = new LinkedList<SQPick>();
			for(int row: jTableSQPicks.getSelectedRows())
				toMove.add(tableModelSQPicks.picks.get(tableSorterSQPicks.getIndexOf(row)));

			for(SQPick pick : toMove)
			{
				// A rejected pick shows a warning and is skipped without a commit.
				try	{ wellInterp.copySQPick(well, pick, newWellInterp, move); }
				catch(InvalidFieldException e) { JOptionPane.showMessageDialog(this, e.getMessage(), "Cannot "+(move?"move":"copy"), JOptionPane.WARNING_MESSAGE); continue; }
				sbdb.commit();
			}
			jTableSQPicks.clearSelection();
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
		// Returns the first header picked in DialogSelectVersion, or null when the dialog fails to
		// open, is cancelled, returns no selection, or names the current version by identity; each
		// null case except cancelling has already shown a message.
		DialogSelectVersion dialog;
		try	{ dialog = new DialogSelectVersion(parentFrame, true, sbdb, true, sbdb.getProject(0)); }
		catch(SQLException e) { FrameRensaza.showStackError("Error opening Version dialog", e, sbdb); return null;	}
		catch(SBException sbe) { SB.showStackError("Error opening Version dialog", sbe); return null; }

		dialog.setLocationRelativeTo(parentFrame);
		dialog.setVisible(true);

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
	 * Collects the selected zones, which must all share one scheme, and opens DialogFillHierarchy
	 * with that scheme.
	 */
	private void fillHierarchy(JTable jTable, ZonesTableModel tableModel, TableSorter sorter)
	{
		if(jTable.getSelectedRowCount()<1) {JOptionPane.showMessageDialog(parentFrame, "Select at least one interval", parentFrame.getTitle(), JOptionPane.INFORMATION_MESSAGE); return; }

		List<IGDIntervalZone> list = new LinkedList<IGDIntervalZone>();
		int[] selectedRows = jTable.getSelectedRows();
		// 0 means the scheme is not fixed yet; the first zone sets it, and a zone from another
		// scheme stops the whole action, e.g. rows in schemes 12, 12, 15 stop at the third.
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
			// The dialog receives the well, the version, the common scheme and the selected zones.
			DialogFillHierarchy dialog = new DialogFillHierarchy(parentFrame, true, well, getInterp(), sbdb.getIGDScheme(schemeID), list);
			dialog.setLocationRelativeTo(this);
			dialog.setVisible(true);
			// On OK the zones the dialog added are selected in the same table.
			if(dialog.isOK) setSelectedZones(jTable, tableModel, sorter, dialog.toAdd);
		}
		catch(Exception ex) { SB.showStackError(ex.getMessage(), ex); }
	}

	/**
	 * Finds each new zone in the model by equal getUppInf value, taking the first match, converts
	 * that index to a view row and adds it to the selection; zones not found are skipped.
	 */
	private void setSelectedZones(JTable jTable, ZonesTableModel tableModel, TableSorter sorter, List<IGDIntervalZone> list)
	{
		for(IGDIntervalZone newZone : list)
		{
			int index = -1;
			for(int i =0; i< tableModel.zones.size(); ++i)
			{
				IGDIntervalZone z = tableModel.zones.get(i);
				if(z.getUppInf().equals(newZone.getUppInf()) )
				{
					index = i;
					break;
				}
			}
			if(index >= 0) // then found it
			{
				// The view row can differ from the model index when the table is sorted, e.g.
				// model index 4 may show as row 0.
				int sortedIndex = sorter.getRowOf(index); // get the table view index (as it may be sorted)
				jTable.addRowSelectionInterval(sortedIndex, sortedIndex);
			}
		}
	}

	/**
	 * Copies or moves selected environment intervals to another version; toDelete true moves them.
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
			// Intervals are collected before any change so indexes cannot shift.
			for(int row : jTableEnv.getSelectedRows()) toMove.add(tableModelEnv.envs.get(tableSorterEnv.getIndexOf(row)));

			WellInterp newWellInterp = well.getAddInterp(newInterp);
			List<IGDIntervalEnv> list = newWellInterp.getEnvs();
			// checkOverlap runs for every pair of a selected interval and a target interval before
			// anything is written; if it throws, the catch rolls back and nothing has been copied.
			for(IGDIntervalEnv zone : toMove)
				for(IGDIntervalEnv newInterpZone : list)
					newWellInterp.checkOverlap(zone.getTopSample(),  zone.getBaseSample(), newInterpZone);

			for(IGDIntervalEnv zone : toMove)
			{
				if(toDelete) wellInterp.moveEnv(well, zone, newWellInterp);
				else wellInterp.copyEnv(well, zone, newWellInterp);
				// Each interval is committed on its own.
				sbdb.commit();
			}
			jTableEnv.clearSelection();
			// Both versions are notified with code 5 so their environment tables refresh.
			wellInterp.notifyObservers(5);
			newWellInterp.notifyObservers(5);
		}
		catch(SQLException ex) { JOptionPane.showMessageDialog(parentFrame, ex.getMessage()+'\n'+SB.sql, parentFrame.getTitle(), JOptionPane.ERROR_MESSAGE); sbdb.doRollback(); ex.printStackTrace();}
		catch(Exception ex) { JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), parentFrame.getTitle(), JOptionPane.ERROR_MESSAGE); sbdb.doRollback(); ex.printStackTrace(); }
	}

	/**
	 * Copies or moves selected biostratigraphic comments to another version, refusing the whole
	 * batch if any would clash with a comment already there.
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
			// Comments are collected before any change so indexes cannot shift.
			for(int row : jTableComments.getSelectedRows())	toMove.add(tableModelBiocom.comments.get(tableSorterBiocom.getIndexOf(row)));

			WellInterp newWellInterp = well.getAddInterp(newInterp);

			// check for conflict: see if any of the comments already exist in the target version
			well.loadInterp(newWellInterp); // load the target version
			// A clash means the same top sample ID, discipline ID and analyst ID as a comment in
			// the target; one clash cancels the batch before any write.
			List<Biocom> list = newWellInterp.getComments();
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
				// Each comment is moved or copied and committed on its own.
				if(deleteOriginal) wellInterp.moveBiocom(well, biocom, newWellInterp);
				else wellInterp.copyBiocom(well, biocom, newWellInterp);
				sbdb.commit();
			}
			jTableComments.clearSelection();
			// notify with the first moved comment
			wellInterp.notifyObservers(toMove.get(0));
			// Both versions are notified with the first moved comment, which update() maps to the
			// comments table.
			newWellInterp.notifyObservers(toMove.get(0));
		}
		catch(SQLException ex) { JOptionPane.showMessageDialog(parentFrame, ex.getMessage()+'\n'+SB.sql, parentFrame.getTitle(), JOptionPane.ERROR_MESSAGE); sbdb.doRollback(); ex.printStackTrace();}
		catch(Exception ex) { JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), parentFrame.getTitle(), JOptionPane.ERROR_MESSAGE); sbdb.doRollback(); ex.printStackTrace(); }
	}

    /**
     * Guards the version and selection, picks a target, then copies or moves each interval
     * comment, skipping those copyIntcom rejects.
     */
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

        // Cancelling the dialog, or an empty selection from it, ends the method silently.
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
                    // The target version is loaded before copying so its data is present.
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

                        // Only comments that copyIntcom accepted reach their own commit.
                        sbdb.commit();
                    }
                    jTableIntComments.clearSelection();
                    // Both versions are notified with the first comment in the batch.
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
            // Reached only when the collected list is empty.
            JOptionPane.showMessageDialog(this, "No rows selected", parentFrame.getTitle(), JOptionPane.INFORMATION_MESSAGE);
        }
    }

    /**
     * Copies or moves the whole LOC of the selected version; the target must have no LOC or one
     * with zero nodes.
     */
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
            if (newInterp == null)
                return;

            WellInterp newWellInterp = well.getAddInterp(newInterp);
            // An existing non-empty LOC in the target blocks the copy so it is never merged or
            // replaced.
            if (newWellInterp.getLOC() != null && newWellInterp.getLOC().getSize() > 0)
            {    JOptionPane.showMessageDialog(this, 
                                                "An LOC already exists in selected version: delete all nodes in existing version first.",
                                                parentFrame.getTitle(), JOptionPane.INFORMATION_MESSAGE);
                return;
            }

            wellInterp.copyLOC(well.getWellID(), newWellInterp, deleteOriginal);
            sbdb.commit();
            // Only the target is notified, with its new LOC.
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

    /**
     * Exports the zones of type 2, 3 or 4 as two CSV rows per zone, 'name Top' and 'name Base',
     * each with a depth and the word BIOSTRAT.
     */
    private void saveOW(int igdType)
    {   
        if (!canExport())
            return;

        // Any other type keeps the empty list, which ends with 'No data to save'.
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

        File setDir = null;
        try
        {   setDir = new File(Lastval.getString(sbdb, "WINOWCSV2", "UNXOWCSV2"));
        }
        catch (SQLException ex)
        {}
        // Falls back to the working directory when no stored path exists on disk.
        if (setDir == null || !setDir.exists())
            setDir = new File(".");

        JFileChooser jFileChooser1 = new JFileChooser();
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
                // .csv is appended unless the name already ends with it.
                if (!fileName.toLowerCase().endsWith(".csv"))
                    fileName += ".csv";

                // Leading qualifiers that are moved behind the zone name.
                String []prefix = { "early", "middle", "late", "mid", "upper", "lower"};

                FileWriter out = new FileWriter(fileName);
                boolean useCoreCorrections = false, useCuttingCorrections = false, askCores = false, askCuttings = false;
                // Each correction question is asked once, on the first zone whose top or base is
                // CO (or CU); a zone holding both types only triggers the core question.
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

                    // Rows are written only while the two-lines-per-interval filter is active;
                    // with the all-files filter the file is created and left empty.
                    if (filterString.startsWith(OWCSV2))
                    {   String zoneName = zone.toString();
                        // Move a leading qualifier such as "early" behind the zone name
                        for (int i = 0; i < prefix.length; i++)
                            if (zoneName.toLowerCase().startsWith(prefix[i]+" ")
                                && !zoneName.toLowerCase().startsWith(prefix[i]+" -"))
                            {   String suffix = zoneName.substring(0, prefix[i].length());
                                // 'early Miocene' becomes 'Miocene early'; text starting 'late -'
                                // is left alone because of the ' -' test, and only the first
                                // matching prefix applies. The trailing space means 'mid' matches
                                // only as a whole word.
                                zoneName = zoneName.substring(suffix.length()+1) + " " + suffix;
                                break;
                            }

                        // Depths are formatted by SB.floatString with 2 as its second argument,
                        // using the chosen core and cuttings corrections.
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
                // A failure storing the path or committing is ignored.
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

    /**
     * Writes one 'surface,depth' line per sequence pick, ending lines with LF only.
     */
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

        // FrameRensaza.chooseFile handles the dialog and stored folder under the WINOWPICKS and
        // UNXOWPICKS keys; null means the user cancelled.
        File file = FrameRensaza.chooseFile(sbdb, parentFrame, "WINOWPICKS", "UNXOWPICKS", new String[]{"csv"}, new String[]{"CSV"}, null);
        if (file == null)
            return;
        String delim = ",";

        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        try
        {   FileWriter out = new FileWriter(file.getPath());

            boolean useCoreCorrections = false, useCuttingCorrections = false, askCores = false, askCuttings = false;
            // Correction questions are asked once each, on the first pick whose sample is CO or
            // CU.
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
        setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    }

    /**
     * Export is refused when bit 0x4000 of the user's privilege mask is set; every Save as handler
     * returns when this is false.
     */
    private boolean canExport()
    {   if ((sbdb.getUser().getPriv()&0x4000) > 0)
        {   JOptionPane.showMessageDialog(this, "You are not allowed to export data.", "Export Data", JOptionPane.WARNING_MESSAGE);
            return false;
        }
        return true;
    }

    /**
     * Stores column widths for the zone table of the visible tab (chrono when neither the biozone
     * nor the lithostratigraphy tab is showing) plus the comment, environment, event, interval
     * comment, LOC and pick tables; the faults table is not included.
     */
    void putTableColumnWidths() throws SQLException
    {   HashMap<JTable, TableModelSB> tables = new HashMap<JTable, TableModelSB>();
        Component cTab = jTabbedPaneInterpretations.getSelectedComponent();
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
        
        for (Map.Entry<JTable, TableModelSB> table : tables.entrySet())
        {   table.getValue().putTableColumnWidths(sbdb, table.getKey());
        }
    }

    /**
     * Shared copy and move for the three zone tables; toDelete true moves the zones.
     */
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
            if (dialog.selection == null || dialog.selection.isEmpty())
                return;
            InterpHdr newInterp = dialog.selection.get(0);

            List<IGDIntervalZone> toMove = new LinkedList<IGDIntervalZone>();
            // Zones are collected before any change so indexes cannot shift.
            for (int row : table.getSelectedRows())
                toMove.add(model.zones.get(sorter.getIndexOf(row)));

            WellInterp newWellInterp = well.getAddInterp(newInterp);
            // The type is read from the first selected zone; for biozones only target zones of
            // that zone's scheme are checked for overlap.
            int igdType = toMove.get(0).getIGDType();
            List<IGDIntervalZone> list = newWellInterp.getIGDList(igdType, (igdType == 4 ? toMove.get(0).getSchID() : 0));
            for (IGDIntervalZone zone : toMove)
                for (IGDIntervalZone newInterpZone : list)
                    newWellInterp.checkOverlap(IGDIntervalZone.Builder.copyOf(zone), newInterpZone, true);

            for (IGDIntervalZone zone : toMove)
            {   igdType = zone.getIGDType();
                if (toDelete)
                    wellInterp.moveZone(well, zone, newWellInterp);
                else
                    wellInterp.copyZone(well.getWellID(), zone, newWellInterp);
                // Each zone is moved or copied and committed on its own.
                sbdb.commit();
            }
            table.clearSelection();
            // Both versions are notified with the type of the last processed zone.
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

    /**
     * Acts only while index 0 is selected, normally the placeholder. It selects the item from
     * index 1 on whose header is the same object as the given header, which fires the combo
     * handler and loads that version.
     */
    void setVersion(InterpHdr header)
    {   if (jComboBoxVersion.getSelectedIndex() != 0)
            return;

        for (int i = 1; i < jComboBoxVersion.getItemCount(); i++)
        {   WellInterp wellInterp = (WellInterp)jComboBoxVersion.getItemAt(i);
            if (wellInterp.getHeader() == header)
            {   System.out.println("In JPanelWellInterp.setVersion: Set interp for well: "+well);
                jComboBoxVersion.setSelectedItem(wellInterp);
                break;
            }
        }
    }

    /**
     * Selects and scrolls to arg's row when arg is in the list by equals; the model index is
     * converted to a view row because the table may be sorted, e.g. arg at model index 3 shown as
     * view row 0 selects row 0.
     */
    private void setTableSelection(Object arg, JTable table, List list, TableSorter sorter)
    {   int index = list.indexOf(arg);
        if (index >= 0)
        {   int sortIndex = sorter.getRowOf(index);
            table.setRowSelectionInterval(sortIndex, sortIndex);
            table.scrollRectToVisible(table.getCellRect(sortIndex, 0, true));
        }
    }

    /**
     * Maps the visible tab to its table model; returns null if no tab matches.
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
    
    /**
     * Any ZonesTableModel returns all three zone tables, since the three share a class; other
     * known models return their single table, and unknown ones null.
     */
    LinkedList<TablePair> getTablePair(TableModelSB model)
    {   LinkedList<TablePair> tables = new LinkedList<TablePair>();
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

    /**
     * Changes the LOC table's age format only when it differs, so repeated clicks cause no
     * refresh.
     */
    private void setAgeFormatTable(AgeFormat af)
    {   if (tableModelLOC.getAgeFormat() != af)
        {   tableModelLOC.setAgeFormat(af);
            tableModelLOC.fireTableDataChanged();
        }
    }

    /**
     * Mirrors a format into the radio buttons; the button group deselects the other one, and any
     * other AgeFormat value leaves both unchanged.
     */
    private void setAgeFormatButton(AgeFormat af)
    {   switch (af)
        {   case MA : jRadioButtonAgeFormatMA.setSelected(true);
                      break;
            case KA : jRadioButtonAgeFormatKa.setSelected(true);
                      break;
        }
    }

}
