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

/**
 * Panel with one sortable table per kind of well interpretation content, plus version and biozone
 * scheme combos. It listens to interpretations and to the LOC currently shown.
 */
public class JPanelWellInterp extends JPanel implements Observer {

    FrameSamples parentFrame;
    JPanelWell parentPanel;
    SBdb sbdb;
    Well well;
    char units;
    static final String SELECT_STRING = "<Select>";
    static final String SAVEAS_TOOLTIP = "<html>Save this table to a text file<br>(<b>Hint:</b> copy table cells using <b>CTRL+C</b>)</html>";
    static int ROW_HEIGHT;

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

    /**
     * Set true around every programmatic refill of jComboBoxVersion and cleared afterwards. It
     * starts true so that it stays set throughout construction until init() finishes.
     */
    boolean comboVersionLoading = true;

    DefaultComboBoxModel comboModelBioScheme = new DefaultComboBoxModel();

    private ButtonGroup buttonGroupAgeDisplay;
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
    private JComboBox jComboBoxSchemeBio;
    private JComboBox jComboBoxVersion;
    private JLabel jLabel10;
    private JLabel jLabel4;
    private JLabel jLabel8;
    private JLabel jLabelLOCAudit;
    private JPanel jPanel1;
    private JPanel jPanelBiozones;
    private JPanel jPanelChrono;
    private JPanel jPanelComments;
    private JPanel jPanelEnv;
    private JPanel jPanelEvents;
    private JPanel jPanelFaults;
    private JPanel jPanelIntComments;
    private JPanel jPanelLOC;
    private JPanel jPanelLStrat;
    private JPanel jPanelSQPick;
    private JRadioButton jRadioButtonAgeFormatKa;
    private JRadioButton jRadioButtonAgeFormatMA;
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
    private JTabbedPane jTabbedPaneInterpretations;
    private JTable jTableBiozones;
    private JTable jTableChrono;
    private JTable jTableComments;
    private JTable jTableEnv;
    private JTable jTableEvents;
    private JTable jTableFaults;
    private JTable jTableIntComments;
    private JTable jTableLOC;
    private JTable jTableLStrat;
    private JTable jTableSQPicks;
    private JTextField jTextFieldLOCColour;

    /** Creates new form JPanelWellInterp
     */
    public JPanelWellInterp(FrameSamples parent, JPanelWell parentPanel, SBdb sbdb, Well well) throws SQLException,
            SBException {
        // initComponents must run first, because init() uses the tables and combos it creates.
        initComponents();
        parentFrame = parent;
        this.parentPanel = parentPanel;
        this.sbdb = sbdb;
        this.well = well;
        init();
    }

    /**
     * initialise table models and jcombo boxes
     */
    private void init() throws SQLException, SBException {


        // TABLE SETUP //
        tableModelBiozones.setupTable(jTableBiozones, sbdb);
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

        // The LOC model takes the database through a field rather than a setupTable argument, so
        // the field must be assigned before setupTable runs.
        tableModelLOC.db = sbdb;
        tableModelLOC.setupTable(jTableLOC);



        // FILL VERSION COMBO
        well.loadInterps();
        sbdb.commit();

        comboVersionLoading = true;
        well.fillInterpCombo(jComboBoxVersion);
        // With more than one version, "<Select>" is put first and selected so that no version
        // loads until the user picks one. getInterp() then returns null, which is why observers
        // are only attached in the other branch. This branch relies on fillInterpCombo adding at
        // least one item, because setSelectedIndex(0) on an empty combo throws
        // IllegalArgumentException.
        if (jComboBoxVersion.getItemCount() > 1) {
            jComboBoxVersion.insertItemAt(SELECT_STRING, 0);
            jComboBoxVersion.setSelectedIndex(0); //allows(forces) loading of interp table
        } else {
            // The flag is cleared before the only version is selected, unlike the branch above,
            // which keeps it set while "<Select>" is chosen.
            comboVersionLoading = false;
            jComboBoxVersion.setSelectedIndex(0);

            getInterp().addObserver(parentFrame.getSchemeChart());
            getInterp().addObserver(parentPanel);
        }


        // BIOZONES - fill scheme combo
        fillBioSchemeCombo();

        // Cleared only after the scheme combo is filled, so both fills happen while the flag is
        // set.
        comboVersionLoading = false;



    }



    /** Called by the observed models when they change
     */
    public void update(Observable obs, Object arg) {
        // 0 means the argument matched no known class; the switch below then does nothing.
        int igdType = 0;

        // DATABASE
        if (arg != null && (arg.getClass() == WellInterp.class || arg.getClass() == InterpHdr.class)) {
            // Remembers which interpretation was selected before the refill; 0 when none was.
            int origID = 0;
            if (getInterp() != null) {
                origID = getInterp().getHeader().getInterpID();
            }
            // Set around the refill so that the selection changes made while refilling are marked
            // as programmatic.
            comboVersionLoading = true;
            well.fillInterpCombo(jComboBoxVersion);
            comboVersionLoading = false;
            try {
                // The object is reselected only if the well still holds an interpretation with
                // that ID. For a header change, the version action is run by hand only when the
                // refill left a different interpretation selected than before.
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
            // Zones carry their own IGD type and an Integer argument is taken as a type directly.
            // Other item classes are mapped here to the panel's own codes for the switch. Class
            // tests are exact, so a subclass matches none and leaves igdType at 0, which no case
            // handles.
            if (arg.getClass() == IGDIntervalZone.class) {
                IGDIntervalZone zone = (IGDIntervalZone) arg;
                igdType = zone.getIGDType();
            } else if (arg.getClass() == Biocom.class) {
                igdType = 19;
            } else if (arg.getClass() == Integer.class) {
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

            // Each table branch runs in a fixed order. reallocateIndexes first, so the sorter's
            // index array matches the model's current row count. Then sort, then fire, so the view
            // redraws. Then setTableSelection last, so it finds the changed item through the new
            // row order.
            switch (igdType) {

                case 2: // lithostratigraphy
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
                    // Biozones are refreshed by re-running the scheme combo action instead of
                    // resorting here. Scheme combo errors are shown in a dialog and not passed on,
                    // so the selection below still runs.
                    jComboBoxSchemeBioActionPerformed(null);
                    try {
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
                // Handled exactly like sequence picks.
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
                   WellInterp wellInterp = getInterp(); //getInterp can return null here
                    if (wellInterp != null) {
                        try {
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
                        if (wellInterp.getLOC() != null) {
                            // java.util.Observable ignores an observer that is already registered,
                            // so repeated LOC updates do not stack listeners. Registering lets
                            // later LOC changes reach the last branch of this method.
                            wellInterp.getLOC().addObserver(this);
                        }
                    }
                    // Fired even when no version is selected, so the LOC table still redraws.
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
            tableModelLOC.fireTableDataChanged();

        }
    }

    void setUnits(char units) {
        // Only 'M' or 'F' are accepted, and only when they differ from the current value. Any
        // other character, or the same unit again, changes nothing and fires no refresh. units
        // starts as '\0', so the first 'M' or 'F' always applies.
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
            // The well type is copied again here because these two models also depend on it.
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
        // The combo is rebuilt from scratch. Schemes are added once each, tested with getIndexOf,
        // which compares by equals. When "<Select>" or nothing is chosen, the combo is left empty.
        comboModelBioScheme.removeAllElements();
        Object obj = jComboBoxVersion.getSelectedItem();
        if (obj instanceof WellInterp) {
            WellInterp wellInterp = (WellInterp) obj;
            for (IGDIntervalZone zone : wellInterp.getIGDList(4, 0)) {
                IGDScheme scheme = sbdb.getIGDScheme(zone.getSchID());
                if (comboModelBioScheme.getIndexOf(scheme) < 0) {
                    comboModelBioScheme.addElement(scheme);
                }
            }
            jComboBoxSchemeBio.repaint();
        }
    }

    /**
     * Unlike fillBioSchemeCombo, nothing is removed here. Schemes no longer used by any zone stay
     * listed. Only the last newly added scheme is selected, and when nothing new was added the
     * selection stays unchanged.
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
        // Null while "<Select>" is chosen or when the combo is empty.
        if (!(jComboBoxVersion.getSelectedItem() instanceof WellInterp)) {
            return null;
        }
        return (WellInterp) jComboBoxVersion.getSelectedItem();
    }

    void loadDefaultVersion() {
        // Only applies while no real version is selected; an existing choice is never replaced. It
        // then asks the well for interpretation 0.
        if (!(jComboBoxVersion.getSelectedItem() instanceof WellInterp)) {
            try {
                jComboBoxVersion.setSelectedItem(well.getInterp(0));
            } catch (SBException sbe) {
                SB.showStackError("Error", sbe);
            }
        }
    }

    void editZone(IGDIntervalZone zone) {
        try {
            WellInterp wellInterp = getInterp();
            // Editing needs a selected version, because the dialog is built against it. Without
            // one the user is prompted and nothing opens.
            if (wellInterp == null) {
                JOptionPane.showMessageDialog(this, "Select a Version", parentFrame.getTitle(),
                        JOptionPane.INFORMATION_MESSAGE);
                return;
            }
            DialogInterval dialog = new DialogInterval(parentFrame, true, zone.getIGDType(), sbdb, well, wellInterp, units, zone, null, null, null, null);

            dialog.setLocationRelativeTo(this);
            dialog.setVisible(true);
        } catch (Exception e) {
            e.printStackTrace();
            JOptionPane.showMessageDialog(this, "Error opening dialog: " + e.getMessage(), parentFrame.getTitle(),
                    JOptionPane.ERROR_MESSAGE);
        }
    }

}
