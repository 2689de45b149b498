/*
 * Builds and drives the tabbed panel for one well, with Samples, Analyses and Occurrences tabs
 * built here and Interpretations and Charts tabs supplied by sub-panels. The samples, analyses and
 * occurrences tables each show a model wrapped in a TableSorter, so a selected view row must be
 * mapped to a model index with getIndexOf, and a model index back to a view row with getRowOf. The
 * constructor builds the components, creates the two sub-panels, then init wires models, undo
 * support and key bindings, and refresh registers the panel as an observer of the well and loads
 * its data. Edits go through the model objects, are committed or rolled back on sbdb, and then
 * notify observers, so update() re-sorts and reloads whichever tables are affected. Occurrence
 * edits post undoable edits to one shared UndoManager, which dialogs, overlays and the web overlay
 * server also feed.
 */
package rensaza;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.UndoableEditEvent;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.undo.UndoManager;
import javax.swing.undo.UndoableEdit;
import javax.swing.undo.UndoableEditSupport;

import model2.AbnScheme;
import model2.AnalystHeader;
import model2.Biocom;
import model2.Discipline;
import model2.IGDScheme;
import model2.IGDUnit;
import model2.ImageSet;
import model2.InterpHdr;
import model2.Lastval;
import model2.SBEvent;
import model2.SBdb;
import model2.Sample;
import model2.SampleLithology;
import model2.Smpdtl;
import model2.Surface;
import model2.Taxon;
import model2.TaxonOcc;
import model2.Well;
import model2.WellHeader;
import model2.WellInterp;
import model2.WsWell;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

import util.SB;
import util.SBException;
import util.SBPrivilegeException;
import util.SbugsCompoundEdit;
import util.SbugsTable;
import util.TableSorter;

/**
 * STRATABUGS: JPanelWell CLASS Panel comprising all components for a tab
 * of sample data, analyses and biozones
 */
public class JPanelWell extends JPanel implements Observer {

    /**
     * Secondary window containing the charts tab when detached
     */
    FrameWellChartsDetached chartsFrameDetached = null;
    /**
     * Owning samples frame, used as the parent for every dialog, as the source of the title text
     * and for options such as logging, CMF, multi-click and the picklist totaliser; parent.parent
     * is a higher frame that holds the single overlay frame and the licence check.
     */
    final FrameSamples parent;
    /**
     * The well shown in this tab; refresh registers the panel as its observer, so most structural
     * changes arrive through update().
     */
    final Well well;
    /**
     * Database session; edits in this class end with commit on success or doRollback in the
     * SQLException handlers.
     */
    private final SBdb sbdb;
    /**
     * Discipline last chosen in the discipline combo, or null for "<all>"; the combo listener
     * compares against it so an unchanged pick does not reload the analyses, and the CSV export
     * passes it on.
     */
    private Discipline discID;
    /**
     * Depth unit code, 'M' or 'F'. It starts as the char zero value, so the first setUnits call
     * with 'M' or 'F' always counts as a change and sets up the headers.
     */
    char units;
    /**
     * Analyst filter for the analyses list; fillAnalystCombo and the analyst combo set it to the
     * empty string for "<all>", and addAnalysis only reuses a suite from the filters when it is
     * non-empty.
     */
    private String analystString = null;
    /**
     * Suite number filter for the analyses list; 0 means no suite filter, which is also what the
     * suite combo listener falls back to for the non-numeric "<all>" entry.
     */
    private int analyNo = 0;
    boolean hasPrefs = false;
    /**
     * The comment currently shown in the comment area, found by updateComments for the analysis on
     * the occurrences tab. Focus loss writes the edited text back to it; when it is null the area
     * is read-only and nothing is saved.
     */
    private Biocom biocom;
    boolean inStartup = true;
    /**
     * Web overlay server started by openOverlayBrowser; at most one is kept per panel, and
     * starting another closes this one first.
     */
    private OverlayWebServer overlayServer = null;

    private final TableModelSamples tableModelSamples = new TableModelSamples(false);
    final TableModelOccurence tableModelOcc = new TableModelOccurence();
    final TableModelAnalyses tableModelAnalyses = new TableModelAnalyses();

    /**
     * Each sorter wraps its model and is what the JTable displays. Example: if sorting puts model
     * row 7 on screen row 0, getIndexOf(0) returns 7 and getRowOf(7) returns 0, which is why every
     * lookup of a selected row here goes through getIndexOf.
     */
    private final TableSorter tableSorterSamples = new TableSorter(tableModelSamples);
    private final TableSorter tableSorterAnalyses = new TableSorter(tableModelAnalyses);
    final TableSorter tableSorterOcc = new TableSorter(tableModelOcc);
    
    private final DefaultComboBoxModel comboModelAnalyst = new DefaultComboBoxModel();
    private final DefaultComboBoxModel comboModelAnalyNo = new DefaultComboBoxModel();
    /**
     * Starts with every Discipline value; init inserts "<all>" at index 0, so index 0 is the
     * no-filter entry and getDiscipline returns null for it.
     */
    private final DefaultComboBoxModel comboModelDiscipline = new DefaultComboBoxModel(Discipline.values());
    
    /** Undo manager for occurrences, also passed to dialogs and overlays */
    final UndoManager undoManagerOccs = new UndoManager() {
        // Overridden so that every edit reaching the manager, from whichever source, also
        // refreshes the undo and redo button tooltips.
        @Override
        public void undoableEditHappened(UndoableEditEvent e) {
            // The edit is added explicitly because this override replaces the default handling.
            undoManagerOccs.addEdit(e.getEdit());
            setUndoTooltips();
        }
    };
    /** Undo editing support for occurrences */
    private final UndoableEditSupport undoSupportOccs = new UndoableEditSupport();
    /**
     * Created in the constructor after initComponents, since both receive this panel and their
     * tabs are inserted into the tabbed pane that initComponents builds.
     */
    private final JPanelWellInterp jPanelInterpretations;
    private final JPanelCharts jPanelCharts;

    private ButtonGroup buttonGroupDepthUnits;
    private JButton jButtonAddSample;
    private JButton jButtonAddSampleSmpdtl;
    private JButton jButtonAddSmpdtl;
    private JButton jButtonAnalystHeader;
    private JButton jButtonDeleteOccurences;
    private JButton jButtonDeleteSamples;
    private JButton jButtonDeleteSmpdtl;
    private JButton jButtonEditSample;
    private JButton jButtonEditSmpdtl;
    private JButton jButtonNext;
    private JButton jButtonOccComment;
    private JButton jButtonOccEdit;
    private JButton jButtonOccEvent;
    private JButton jButtonOccInsertPrev;
    private JButton jButtonOccRedo;
    private JButton jButtonOccUndo;
    private JButton jButtonPrevious;
    private JButton jButtonSaveAsAnalyses;
    private JButton jButtonSaveSamples;
    private JButton jButtonShowAll;
    private JCheckBox jCheckBoxBarren;
    private JComboBox jComboBoxAnalysisNumber;
    private JComboBox jComboBoxAnalyst;
    private JComboBox jComboBoxDiscipline;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JLabel jLabel3;
    private JLabel jLabel5;
    private JLabel jLabel6;
    private JLabel jLabel7;
    private JLabel jLabelNtaxa;
    private JLabel jLabelNtaxaTotal;
    private JLabel jLabelSamples;
    private JLabel jLabelnAnalyses;
    private JPanel jPanel2;
    private JPanel jPanelAnalyses;
    private JPanel jPanelOccurences;
    private JPanel jPanelSamples;
    private JPanel jPanelTotals;
    private JRadioButton jRadioButtonFeet;
    private JRadioButton jRadioButtonMetres;
    private JScrollPane jScrollPane1;
    private JScrollPane jScrollPaneAnalyses;
    private JScrollPane jScrollPaneOccurences;
    private JScrollPane jScrollPaneSamples;
    private JSeparator jSeparator1;
    private JSeparator jSeparator2;
    private JSeparator jSeparator3;
    private JSeparator jSeparator4;
    private JSeparator jSeparator5;
    private JSplitPane jSplitPane1;
    private JTabbedPane jTabbedPaneSampleData;
    private JTable jTableAnalyses;
    private JTable jTableOccurrences;
    private JTable jTableSamples;
    private JTextArea jTextAreaComments;
    private JTextField jTextFieldAnalyst;
    private JTextField jTextFieldDiscipline;
    private JTextField jTextFieldSample;
    private JToolBar jToolBarOccUndo;

    /**
     * First entry of each filter combo, standing for no filter; the listeners turn it into a null
     * discipline, an empty analyst string or suite number 0.
     */
    final static private String ALL_STRING = "<all>";
    /**
     * Placeholder shown in the comment area when no comment matches; comparisons with it decide
     * whether a double-click opens the comment dialog and whether focus loss tries to save.
     */
    private static final String DEFAULT_COMMENT_TEXT = "Double-click to add a biostratigraphic comment...";
    /**
     * Initialisation
     * @param parent parent frame
     * @param well the well to load
     */
    public JPanelWell(FrameSamples parent, SBdb sbdb, Well well) throws SQLException, SBException {
        this.parent = parent;
        this.well = well;
        this.sbdb = sbdb;
        // Components first, then the sub-panels, then init, which inserts the sub-panel tabs at
        // fixed indexes, and finally refresh, which loads the data; the later steps assume the
        // earlier ones have run.
        initComponents();
        jPanelInterpretations = new JPanelWellInterp(parent, this, sbdb, well);
        jPanelCharts = new JPanelCharts(parent, this, sbdb, well);
        init();
        refresh();
    }

    /**
     * Initialisation
     */
    private void init() throws SQLException, SBException {
        // discipline combo
        comboModelDiscipline.insertElementAt(ALL_STRING, 0);
        // Selecting "<all>" fires the discipline listener, which sees null equal to the initial
        // discID and so does not reload the analyses.
        jComboBoxDiscipline.setSelectedIndex(0);
        tableModelSamples.setupTable(jTableSamples, tableSorterSamples, true, sbdb);
        tableSorterSamples.addMouseListenerToHeaderInTable(jTableSamples);
        // Keeps at most 50 occurrence edits; older ones are dropped as new ones arrive.
        undoManagerOccs.setLimit(50);
        undoSupportOccs.addUndoableEditListener(undoManagerOccs);
        tableModelOcc.setupTable(jTableOccurrences, false, parent.getLogging(), tableSorterOcc, sbdb);
        tableSorterOcc.addMouseListenerToHeaderInTable(jTableOccurrences);
        // Edits made directly in table cells go to the same manager as button and dialog edits, so
        // the toolbar and Ctrl+Z undo both kinds in one history.
        tableModelOcc.undoSupport.addUndoableEditListener(undoManagerOccs);
        jTableOccurrences.setDragEnabled(true);
        jTableOccurrences.setTransferHandler(new TaxonTransferHandler(null));
        tableModelAnalyses.setupTable(jTableAnalyses, sbdb);
        tableSorterAnalyses.addMouseListenerToHeaderInTable(jTableAnalyses);
        // Index 3 places this tab after Samples, Analyses and Occurrences, which initComponents
        // added at indexes 0 to 2; addChartTab then uses index 4.
        jTabbedPaneSampleData.insertTab("Interpretations",
                new ImageIcon(getClass().getResource("/rensaza/icon_new/FrameSamples_IntTab.png")), jPanelInterpretations, null, 3);
        addChartTab();
        // The well's own unit setting becomes the display unit; any code other than 'F' leaves the
        // Metres button selected.
        setUnits(well.getWellUnits());
        if (units == 'F') {
            jRadioButtonFeet.setSelected(true);
        } else {
            jRadioButtonMetres.setSelected(true);
        }
        setSampleLabel();
        initKeyBindings();
        inStartup = false;
    }

    boolean occurrencesTabSelected(){
        return jTabbedPaneSampleData.getSelectedComponent() == jPanelOccurences;
    }

    UndoableEditSupport getUndoSupport() {
        return undoSupportOccs;
    }

    /**
     *
     * @return current selected analysis
     */
    Smpdtl getSmpdtl(){
        // Returns the analysis on the first selected row of the analyses table, mapped through the
        // sorter, or null when nothing is selected.
        Smpdtl smpdtl = null;
        if (jTableAnalyses.getSelectedRow() >= 0){
            smpdtl = tableModelAnalyses.getSmpdtls().get(tableSorterAnalyses.getIndexOf(jTableAnalyses.getSelectedRow()));
        }
        return smpdtl;
    }

    /**
     *
     * @return discipline abbreviation
     */
    char getDiscID(){
        // Supplies the discipline filter that refreshAnalyses passes to well.getAnalyses.
        return Discipline.getChar(getDiscipline());
    }

    /**
     *
     * @return Current analysis Discipline
     */
    Discipline getDiscipline() {
        // The combo holds Discipline values plus the "<all>" string, so anything that is not a
        // Discipline is reported as null.
        Discipline d;
        Object o = jComboBoxDiscipline.getSelectedItem();
        if (o instanceof Discipline) {
            d = (Discipline)o;
        } else {
            d = null;
        }
        return d;
    }

    /**
     * Move the current selection of analyses to a different suite
     */
    void moveAnalyses() {
        // Moves the selected analyses from their common suite to another suite the user picks. All
        // selections must share one suite, the target must differ, and no sample may already have
        // an analysis in the target; every check runs before the first move, so a rejected request
        // changes nothing.
        if (jTableAnalyses.getSelectedRowCount() < 1) {
            JOptionPane.showMessageDialog(parent, "Select one or more analyses from the list", parent.getTitle(), JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        LinkedList<Smpdtl> smpdtls = new LinkedList<Smpdtl>();
        int selection[] = jTableAnalyses.getSelectedRows();
        AnalystHeader hdr = null;
        // Suites are compared by reference: the first row sets hdr, and any row whose header is a
        // different object stops the move.
        for (int i : selection) {
            Smpdtl smpdtl = tableModelAnalyses.getSmpdtls().get(tableSorterAnalyses.getIndexOf(i));
            if (hdr == null) {
                hdr = smpdtl.getHeader();
            } else if (hdr != smpdtl.getHeader()) {
                JOptionPane.showMessageDialog(parent, "You must select analyses from the same suite.", parent.getTitle(), JOptionPane.INFORMATION_MESSAGE);
                return;
            }
            smpdtls.add(smpdtl);
        }
        try {
            DialogAnalystHeaders dialog = new DialogAnalystHeaders(parent, true, sbdb, well, true);
            dialog.setLocationRelativeTo(parent);
            dialog.setVisible(true);
            if (dialog.selection == null) {
                return;
            }
            AnalystHeader newHdr = dialog.selection;
            if (newHdr == hdr) {
                JOptionPane.showMessageDialog(parent, "The selected suite is the same as the selected analyses.", parent.getTitle(), JOptionPane.INFORMATION_MESSAGE);
                return;
            }
            // A sample may hold only one analysis per suite, so any sample already holding one in
            // the target suite blocks the whole move.
            for (Smpdtl smpdtl : smpdtls) {
                Sample sample = smpdtl.getSample();
                for (Smpdtl dtl : sample.getAnalyses()) {
                    if (dtl.getHeader() == newHdr) {
                        JOptionPane.showMessageDialog(parent, "Can't move - already analysis in target set for sample: " + sample, parent.getTitle(), JOptionPane.INFORMATION_MESSAGE);
                        return;
                    }
                }
            }
            Sample lastSample = null;
            // Each sample is committed separately, so if one move fails the earlier ones stay
            // committed and only the failing one is rolled back by the handler.
            for (Smpdtl smpdtl : smpdtls) {
                Sample sample = smpdtl.getSample();
                sample.moveDtl(well.getWellID(), hdr, newHdr);
                sbdb.commit();
                lastSample = sample;
            }
            // lastSample is set because the selection check guarantees at least one analysis; its
            // observers are notified once after the loop rather than once per sample.
            lastSample.notifyObservers();
            jTableAnalyses.clearSelection();
        } catch (SQLException ex) {
            SB.showStackError("SQL Error", ex);
            sbdb.doRollback();
        } catch (Exception ex) {
            SB.showStackError("Error", ex);
        }
    }

    /**
     * Shared by every well panel: true titles tabs with the well name, false with the well code.
     */
    static boolean tabIsName = true;

    /**
     *
     * @return Name or code for tab title
     */
    public String getTabTitle() {
        return tabIsName ? well.getWellName() : well.getWellCode();
    }

    /**
     * Reassign a taxon
     */
    void reassignTaxon(){
        // Exactly one occurrence row must be selected; the row is mapped through the occurrence
        // sorter into the unsorted occurrence list of the analysis shown on the occurrences tab.
        if (jTableOccurrences.getSelectedRowCount() != 1) {
            JOptionPane.showMessageDialog(parent, "Select one occurrence from the list on the occurrences tab.", parent.getTitle(), JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        TaxonOcc occ = tableModelOcc.smpdtl.getOccurUnsorted().get(tableSorterOcc.getIndexOf(jTableOccurrences.getSelectedRow()));
        if (occ == null) {
            JOptionPane.showMessageDialog(parent, "No occurrence selected.", parent.getTitle(), JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        try {
            DialogTaxonReassign dialog = new DialogTaxonReassign(parent, true, sbdb, well, occ.getTaxon());
            dialog.setLocationRelativeTo(parent);
            dialog.setVisible(true);
            jTableOccurrences.clearSelection();
        } catch (SQLException ex) {
            SB.showStackError("SQLError", ex);
            sbdb.doRollback();
        } catch (Exception ex) {
            SB.showStackError("Error", ex);
        }
    }

    /**
     * Print the datacharts
     */
    void printChart() {
        jPanelCharts.printChart();
    }

    /**
     * Save the chart to file
     * @param vector true for vector output
     */
    void saveChart(boolean vector) {
        try {
            jPanelCharts.saveChart(vector);
        } catch (SBException sbe) {
            SB.showStackError("Error", sbe);
        }
    }

    void exportChartHTML() {
        jPanelCharts.writeHTMLChart();
    }

    /**
     * Merge the current selection of analyses to a different suite
     */
    void mergeAnalyses() {
        // Same selection and suite checks as moveAnalyses, but the rule is reversed: each sample
        // must already have an analysis in the target suite, and the selected analysis is merged
        // into it by mergeDtl.
        if (jTableAnalyses.getSelectedRowCount() < 1) {
            JOptionPane.showMessageDialog(parent, "Select one or more analyses from the list", parent.getTitle(), JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        LinkedList<Smpdtl> smpdtls = new LinkedList<Smpdtl>();
        int selection[] = jTableAnalyses.getSelectedRows();
        AnalystHeader hdr = null;
        for (int i : selection) {
            Smpdtl smpdtl = tableModelAnalyses.getSmpdtls().get(tableSorterAnalyses.getIndexOf(i));
            if (hdr == null) {
                hdr = smpdtl.getHeader();
            } else if (hdr != smpdtl.getHeader()) {
                JOptionPane.showMessageDialog(parent, "You must select analyses from the same suite.", parent.getTitle(), JOptionPane.INFORMATION_MESSAGE);
                return;
            }
            smpdtls.add(smpdtl);
        }
        try {
            DialogAnalystHeaders dialog = new DialogAnalystHeaders(parent, true, sbdb, well, true);
            dialog.setLocationRelativeTo(parent);
            dialog.setVisible(true);
            if (dialog.selection == null) {
                return;
            }
            AnalystHeader newHdr = dialog.selection;
            if (newHdr == hdr) {
                JOptionPane.showMessageDialog(parent, "The selected suite is the same as the selected analyses.", parent.getTitle(), JOptionPane.INFORMATION_MESSAGE);
                return;
            }
            for (Smpdtl smpdtl : smpdtls) {
                Sample sample = smpdtl.getSample();
                boolean foundExisting = false;
                for (Smpdtl dtl : sample.getAnalyses()) {
                    if (dtl.getHeader() == newHdr) {
                        foundExisting = true;
                        break;
                    }
                }
                // One sample without a target analysis rejects the whole merge before any sample
                // has been changed.
                if (!foundExisting) {
                    JOptionPane.showMessageDialog(parent, "Can't merge - there is no analysis in target set for sample: " + sample, parent.getTitle(), JOptionPane.INFORMATION_MESSAGE);
                    return;
                }
            }
            Sample lastSample = null;
            // Commits per sample, so a failure part way through leaves the earlier merges
            // committed.
            for (Smpdtl smpdtl : smpdtls) {
                Sample sample = smpdtl.getSample();
                sample.mergeDtl(well.getWellID(), smpdtl, newHdr);
                sbdb.commit();
                lastSample = sample;
            }
            lastSample.notifyObservers();
            jTableAnalyses.clearSelection();
        } catch (SQLException ex) {
            SB.showStackError("SQLError", ex);
            sbdb.doRollback();
        } catch (Exception ex) {
            SB.showStackError("Error", ex);
        }
    }

    /**
     * Merge the current selected samples
     */
    void mergeSamples() {
        // Needs exactly two selected rows, and sample2 must directly follow sample1 in the well's
        // own sample order. Example: with well order A at index 3 and B at index 4, the rows must
        // map to A then B; a pair mapping to B then A, or A and a sample at index 5, is rejected.
        if (jTableSamples.getSelectedRowCount() != 2) {
            JOptionPane.showMessageDialog(parent, "Select two contiguous samples from the list", parent.getTitle(), JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        int selection[] = jTableSamples.getSelectedRows();
        try {
            Sample sample1 = tableModelSamples.getSamples().get(tableSorterSamples.getIndexOf(selection[0]));
            Sample sample2 = tableModelSamples.getSamples().get(tableSorterSamples.getIndexOf(selection[1]));
            if(well.getSamples().indexOf(sample2) != well.getSamples().indexOf(sample1) + 1) {
                JOptionPane.showMessageDialog(parent, "Selected samples are not contiguous in the well. Remove intervening samples if necessary", parent.getTitle(), JOptionPane.INFORMATION_MESSAGE);
                return;
            }
            // A non-null reason means merging would create conflicting data; the user must delete
            // data first, and the merge dialog is never opened.
            String reason = well.mergeSampleCheckConflicts(sample1, sample2);
            if(reason != null){
                JOptionPane.showMessageDialog(this, "Cannot merge these samples without creating conflicting data: "
                        + reason + "\nDelete data before proceeding", parent.getTitle(), JOptionPane.WARNING_MESSAGE);
                return;
            }
            DialogMergeSamples dialog = new DialogMergeSamples(parent, true, sbdb, units, well, sample1, sample2);
            dialog.setLocationRelativeTo(this);
            dialog.setVisible(true);
            if(dialog.isOK) {
                jTableSamples.clearSelection();
            }
        } catch (SQLException ex) {
            SB.showStackError("SQLError", ex);
            sbdb.doRollback();
        } catch (Exception ex) {
            SB.showStackError("Error", ex);
        }
    }

    /**
     * Fetch a copy of the Smpdtls that are currently selected
     */
    List<Smpdtl> getSelectedSmpdtls() {
        // Builds a new list in selected view-row order; the analyses themselves are the ones held
        // by the table model.
        List<Smpdtl> smpdtls = tableModelAnalyses.getSmpdtls();
        List<Smpdtl> selected = new LinkedList<Smpdtl>();
        int rows[] = jTableAnalyses.getSelectedRows();
        for (int row : rows) {
            selected.add(smpdtls.get(tableSorterAnalyses.getIndexOf(row)));
        }
        return selected;
    }

    void openOverlay()
    {
        try {
            Smpdtl smpdtl = null;
            // The overlay gets a starting analysis only when exactly one analysis row is selected;
            // otherwise it opens with null.
            if(jTableAnalyses.getSelectedRowCount() == 1) {
                smpdtl = tableModelAnalyses.getSmpdtls().get(tableSorterAnalyses.getIndexOf(jTableAnalyses.getSelectedRow()));
            }
            // Only one overlay frame exists at a time, held by parent.parent; while one is open
            // this only shows a warning.
            if(parent.parent.getFrameOverlay() == null) {
                DialogOverlays dialog = new DialogOverlays(parent, parent.parent, true, sbdb, true);
                dialog.setLocationRelativeTo(this);
                dialog.setVisible(true);
                if(dialog.selection == null) {
                    return;
                }
                // The chosen overlay is loaded before the frame that displays it is built.
                dialog.selection.load();
                FrameOverlay frameOverlay = new FrameOverlay(parent.getParent().getAltGC(),
                        parent.getParent(), sbdb, well, smpdtl, dialog.selection, parent.isCMF(), parent);
                parent.parent.setFrameOverlay(frameOverlay);
                parent.parent.getFrameOverlay().setExtendedState(JFrame.MAXIMIZED_BOTH);
                // Occurrence edits made in the overlay join this panel's undo history, so they can
                // be undone from here.
                frameOverlay.getUndoSupport().addUndoableEditListener(undoManagerOccs);
                // Lets the parent pass the current count target to the new overlay.
                parent.setOverlayTotaliser();
            } else {
                JOptionPane.showMessageDialog(this, "An overlay is already in use - close before reopening",
                        "Close Overlay", JOptionPane.WARNING_MESSAGE);
            }
        } catch (Exception ex) {
            SB.showStackError("Error", ex);
        }
    }

    /**
     * Open an overlay via internet connection
     */
    void openOverlayBrowser(){
        try {
            // An existing server is closed and dropped only when the user confirms the restart;
            // answering no leaves it running and returns.
            if(overlayServer != null) {
                if(JOptionPane.showConfirmDialog(parent, "An overlay server is already in use - restart?",
                parent.getTitle(), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE)
                != JOptionPane.YES_OPTION)
                    return;
                overlayServer.close();
                overlayServer = null;
            }
            DialogOverlays dialog = new DialogOverlays(parent, parent.parent, true, sbdb, true);
            dialog.setLocationRelativeTo(this);
            dialog.setVisible(true);
            if(dialog.selection == null) {
                return;
            }
            // The chosen overlay is loaded before its settings dialog and server are created.
            dialog.selection.load();
            DialogOverlayWeb dialogWeb = new DialogOverlayWeb(parent, true, sbdb, dialog.selection);
            dialogWeb.setLocationRelativeTo(this);
            dialogWeb.setVisible(true);
            // Cancelling the web settings dialog leaves no server running, because any earlier one
            // was already closed above.
            if(!dialogWeb.isOk)
                return;
            // The server takes its port, text size and sound option from the settings dialog, plus
            // the database, frames and the chosen overlay.
            overlayServer = new OverlayWebServer(dialogWeb.portNo,
                                dialogWeb.textSize,
                                dialogWeb.useSounds,
                                sbdb,
                                parent,
                                this,
                                dialog.selection);
            JOptionPane.showMessageDialog(parent, "Server started, use the following address in your browser:\nhttp://"
                    + dialogWeb.myIp + ":" + dialogWeb.portNo,
                    "StrataBugs overlay server", JOptionPane.INFORMATION_MESSAGE);
            // Occurrence edits made through the browser overlay join this panel's undo history.
            overlayServer.getUndoSupport().addUndoableEditListener(undoManagerOccs);
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(parent, ex.getMessage(), parent.getTitle(), JOptionPane.ERROR_MESSAGE);
            ex.printStackTrace();
        }
    }

    /**
     * Safe to call with no server: it returns at once when none is running.
     */
    void closeOverlayServer() {
        if(overlayServer == null)
            return;
        overlayServer.close();
        overlayServer = null;
    }

    private void updateOverlay()
    {
        // Does nothing while no overlay frame is open. Callers run this after showOccurrences,
        // which selects row 0 whenever the analyses list has rows and nothing is selected.
        if(parent.parent.getFrameOverlay() == null)
            return;
        Smpdtl smpdtl = tableModelAnalyses.getSmpdtls().get(tableSorterAnalyses.getIndexOf(jTableAnalyses.getSelectedRow()));
        parent.parent.getFrameOverlay().setSmpdtl(well, smpdtl);
        // Observing the analysis lets occurrence changes made through the overlay reach update()
        // and refresh the occurrences table.
        smpdtl.addObserver(this);
    }
    /**
     * Update the biostratigraphic comments, population
     * This routine may be called on selection of an biostratigraphic interpretation so should catch exceptions
     */
    private void updateComments()
    {
        // Defaults to the grey, read-only placeholder; only a matching existing comment switches
        // the area to black, editable text.
        String comment = DEFAULT_COMMENT_TEXT;
        Color foreground = Color.GRAY;
        jTextAreaComments.setEditable(false);
        try {
            Smpdtl smpdtl = tableModelOcc.smpdtl;
            WellInterp interp = jPanelInterpretations.getInterp();
            if(interp == null){
                comment = "No interpretation loaded";
            } else if(smpdtl != null) {
                char occDiscID = smpdtl.getDiscID();
                biocom = null;
                // Scans the interpretation's comments for the analysis's discipline for one whose
                // top sample is this analysis's sample object and whose analyst equals the suite's
                // analyst id (compared with ==); the first match wins.
                for(Iterator<Biocom> it = interp.getComments(occDiscID).iterator(); it.hasNext();) {
                    Biocom b = it.next();
                    if(b.getTopSample() == smpdtl.getSample() && b.getAnalyst() == smpdtl.getHeader().getAnalystUsrid()) {
                        biocom = b;
                        break;
                    }
                }
                if(biocom != null){
                    comment = biocom.getText();
                    foreground = Color.BLACK;
                    jTextAreaComments.setEditable(true);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        jTextAreaComments.setText(comment);
        jTextAreaComments.setForeground(foreground);
    }

    /**
     * Show the current interpreted age of the selected sample
     */
    void sampleAge() {
        // Needs exactly one selected sample and a loaded interpretation version, whose id is
        // passed to the age dialog; the samples table is redrawn only when the dialog reports OK.
        if (jTableSamples.getSelectedRowCount() != 1) {
            JOptionPane.showMessageDialog(parent, "Select one sample from the list", parent.getTitle(), JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        int selection = jTableSamples.getSelectedRow();
        try {
            Sample sample = tableModelSamples.getSamples().get(tableSorterSamples.getIndexOf(selection));
            WellInterp wellInterp = getInterp();
            if (wellInterp == null) {
                JOptionPane.showMessageDialog(parent, "Select a version", parent.getTitle(), JOptionPane.INFORMATION_MESSAGE);
                return;
            }
            DialogSampleAge dialog = new DialogSampleAge(parent, true, well, sample, wellInterp.getHeader().getInterpID());
            dialog.setLocationRelativeTo(parent);
            dialog.setVisible(true);
            if (dialog.isOK) {
                tableSorterSamples.fireTableDataChanged();
            }
        } catch (Exception ex) {
            SB.showStackError(ex.getMessage(), ex);
        }
    }

    /**
     * Set the sample weight of all selected analyses
     */
    void sampleWeight()
    {
        // Applies one weight to every selected analysis inside a single transaction.
        if (jTableAnalyses.getSelectedRowCount() < 1) {
            JOptionPane.showMessageDialog(this, "Select at least one sample analysis.", parent.getTitle(), JOptionPane.WARNING_MESSAGE);
            return;
        }
        int[] selection = jTableAnalyses.getSelectedRows();
        String weightString = JOptionPane.showInputDialog(parent, "Enter sample weight for all selected analyses: ");
        // Cancelling the input box gives null and an empty entry gives length 0; both leave
        // everything unchanged.
        if(weightString == null || weightString.length() == 0)
            return;
        try {
            // A non-numeric entry throws NumberFormatException, which the handler below turns into
            // a rollback and an error report.
            float weight = Float.parseFloat(weightString);
            Smpdtl last = null;
            for(int i = 0; i < selection.length; i++ ){
                Smpdtl smpdtl = tableModelAnalyses.getSmpdtls().get(tableSorterAnalyses.getIndexOf(selection[i]));
                smpdtl.setWeight(sbdb, well.getWellID(), weight);
                last = smpdtl;
            }
            // last is set because at least one analysis is selected; its observers are notified
            // once, then all weight changes are committed together.
            last.notifyObservers();
            sbdb.commit();
        } catch (Exception e) {
            sbdb.doRollback();
            SB.showStackError("Error", e);
        }
    }

    /**
     * Copy occurrences from another analysis into the selected analysis
     */
    void sampleCopy() 
    {
        if (jTableAnalyses.getSelectedRowCount() != 1) {
            JOptionPane.showMessageDialog(this, "Select a sample analysis to copy into", parent.getTitle(), JOptionPane.WARNING_MESSAGE);
            return;
        }
        // Pending unsaved occurrences are dropped without asking, because the copy may add a new
        // set of them.
        if(tableModelOcc.unsaved != null && !tableModelOcc.unsaved.isEmpty()) {
            tableModelOcc.unsaved = null;
        }
        Smpdtl smpdtl = tableModelAnalyses.getSmpdtls().get(tableSorterAnalyses.getIndexOf(jTableAnalyses.getSelectedRow()));
        try{
            // Occurrences are loaded from the database so the description and the empty check
            // below reflect stored data; a load failure is reported and the copy still continues.
            smpdtl.load(well.getWellID());
        } catch (SQLException sql) {
            FrameRensaza.showStackError("SQL Error", sql, sbdb);
        } catch (SBException sbe) {
            SB.showStackError("Error", sbe);
        }
        String smpdtlStrg = smpdtl.getSample().toString(units) + " " + smpdtl.getHeader().toString();
        // The last argument tells the dialog whether the target analysis has no occurrences yet.
        DialogSampleCopy dialog = new DialogSampleCopy(parent, true, sbdb, well, smpdtl.getDiscID(), smpdtlStrg, smpdtl.getOccur().isEmpty());
        SB.centreDialog(dialog);
        dialog.setVisible(true);
        if(dialog.isOK) {
            doSampleCopy(dialog.smpdtlFrom, smpdtl, dialog.getKeepAbundance(), dialog.getIgnoreQs(), dialog.getKeepComments(), dialog.getTaxa());
        }
    }

    /**
     * Copies the given taxa occurrences from one analysis to another
     * @param smpdtlFrom analysis to copy occurrences from
     * @param smpdtl analysis to copy to
     * @param abnOpt abundance option, 3 adds to the unsaved list
     * @param ignoreQ flag to ignore qualifiers when comparing and copying
     * @param keepComments flag to copy preservation, colour and comments
     * @param taxaToCopy collection of taxa occurrences to copy
     */
    private void doSampleCopy(Smpdtl smpdtlFrom, Smpdtl smpdtl, int abnOpt, boolean ignoreQ, boolean keepComments, List<Taxon> taxaToCopy) {
        try{
            // Brings the selected analysis, which is the copy target in both callers, onto the
            // occurrences tab before anything is added.
            showOccurrences();
            int abnSchID = smpdtlFrom.getHeader().getAbnSchID();
            AbnScheme abn = null;
            if(abnSchID > 0)
                abn = sbdb.getAbnScheme(abnSchID, false);
            SbugsCompoundEdit edit = null;
            // Option 3 only queues unsaved builders and writes nothing, so no undo edit is created
            // for it; every other option collects the inserts into one compound edit.
            if(abnOpt != 3) {//skip if this is to add to unsaved list
                edit = new SbugsCompoundEdit("copy occurrences");
            }
            for(TaxonOcc fss : smpdtlFrom.getOccur()) {
                if(!taxaToCopy.contains(fss.getTaxon()))
                    continue;
                // For the unsaved list, a taxon already saved in the target is skipped. Without
                // ignoreQ it must also match reworked, questionable and specimen type; with
                // ignoreQ the taxon alone decides. Example: a reworked copy of a taxon held
                // unreworked in the target is skipped only when ignoreQ is set.
                if(abnOpt == 3) {
                    //this option for copying to the unsaved list, skip on primary key match, not including abundance
                    boolean skip = false;
                    if(!smpdtl.getOccur().isEmpty()) {//check if already saved
                        for(TaxonOcc occ : smpdtl.getOccur()) {
                            if(occ.getTaxon() == fss.getTaxon()
                            && (ignoreQ ||
                                (fss.getReworked() == occ.getReworked()
                                && fss.getQuestionable() == occ.getQuestionable()
                                && fss.getSpecType() == occ.getSpecType())))
                            {//matching taxon (PK in table Occurrence)
                                skip = true;
                                break;
                            }
                        }
                    }
                    if(skip)
                        continue;
                }
                int fine = 0;
                int medium = 0;
                int coarse = 0;
                String subj = "";
                // Options 2 and 3 copy presence only, as subjective abundance "+" with zero
                // counts; any other option copies the sub-abundance and the coarse, medium and
                // fine counts.
                switch(abnOpt) {
                    case 2:
                    case 3:
                        subj = "+";
                        break;
                    default:
                        subj = fss.getSubAbund();
                        coarse = fss.getCoarse();
                        medium = fss.getMedium();
                        fine = fss.getFine();
                }
                // With ignoreQ the reworked and questionable flags are cleared and the caved and
                // marker flags are not copied.
                TaxonOcc.Builder builder = new TaxonOcc.Builder(sbdb, fss.getTaxon(),
                ignoreQ ? false : fss.getReworked(),
                ignoreQ ? false : fss.getQuestionable(),
                fss.getSpecType());
                if(!ignoreQ) {
                    builder.caved(fss.getCaved());
                    builder.marker(fss.isMarker());
                }
                if(keepComments) {
                    builder.preservation(fss.getPreservation());
                    builder.colour(fss.getColour());
                    builder.comment(fss.getComment());
                }
                // Unsaved builders appear at once as table rows and are inserted only later, when
                // the user clicks them in the occurrences table.
                if(abnOpt == 3) {
                    //unsaved version
                    tableModelOcc.addUnsaved(builder);
                    tableModelOcc.fireTableDataChanged();
                } else {
                    builder.count(coarse, medium, fine)
                    .subjAbund(subj);
                    // Each insert's own edit goes into the compound, so one undo reverses the
                    // whole copy.
                    edit.addEdit(smpdtl.insertOccurrence(builder, well.getWellID()));
                }
            }
            if(edit != null) {
                // The compound must be ended before it is posted, so that it can be undone or
                // redone as a unit.
                edit.end();
                undoSupportOccs.postEdit(edit);
            }
            smpdtl.notifyObservers();
        } catch (SQLException sql) {
            sbdb.doRollback();
            FrameRensaza.showStackError("SQL Error", sql, sbdb);
        } catch (SBException sbe) {
            sbdb.doRollback();
            SB.showStackError("Error", sbe);
        } catch (RuntimeException re) {
            SB.showStackError("", re);
        }
    }
    /**
     * Generate samples, optionally adding an empty analysis to each
     */
    void sampleGenerate()
    {
        try{
            DialogSampleGenerate dialog = new DialogSampleGenerate(parent, true, sbdb, well, units);
            dialog.setLocationRelativeTo(this);
            dialog.setVisible(true);
            // Analyses are added only when the user asked for them and the dialog produced at
            // least one sample.
            if(dialog.addAnalyses && !dialog.generated.isEmpty()){
                AnalystHeader hdr = null;
                // With exactly one suite in the well it is used without asking; otherwise the user
                // picks one, and cancelling leaves hdr null so no analyses are added.
                if(well.getAnalystHeaders().size() == 1){
                    hdr = well.getAnalystHeaders().get(0);
                } else {
                    DialogAnalystHeaders dialogAnalystHeaders = new DialogAnalystHeaders(parent, true, sbdb, well, true);
                    dialogAnalystHeaders.setLocationRelativeTo(parent);
                    dialogAnalystHeaders.setVisible(true);
                    hdr = dialogAnalystHeaders.selection;
                }
                if(hdr != null) {
                    int added = 0;
                    for(Sample sample : dialog.generated) {
                        // Each new analysis is an empty PREPARED one with zero values.
                        sample.addDtl(
                            well.getWellID(),
                            hdr,
                            Smpdtl.AnalysisType.PREPARED,
                            "", "", "",
                            0.0f, 0.0f, 0.0f, 0.0f, 0, 0, 0);
                        added ++;
                    }
                    // All new analyses are committed in one transaction.
                    if(added > 0) {
                        sbdb.commit();
                        well.setDataChanged();
                        // Passing Smpdtl.class falls through every earlier test in update() to the
                        // final branch, which re-sorts the samples, reloads the analyses and
                        // resets the sample label. The Observable contract drops notifyObservers
                        // unless the changed flag is set, which is why well notifications here
                        // follow setDataChanged.
                        well.notifyObservers(Smpdtl.class);
                        JOptionPane.showMessageDialog(this,
                            added + " analyses added",
                            "Generate samples",
                            JOptionPane.INFORMATION_MESSAGE);
                    }
                }
            }
        } catch (Exception e) {
            SB.showStackError("Error", e);
        }
    }

    private void initKeyBindings(){
        // Bound in the focused-window map, so Ctrl+Z undoes and Ctrl+Shift+Z redoes wherever the
        // focus is in this window.
        getInputMap(WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_Z, InputEvent.CTRL_DOWN_MASK), "undo");
        getActionMap().put("undo", new UndoAction(true));
        getInputMap(WHEN_IN_FOCUSED_WINDOW).put(
                KeyStroke.getKeyStroke(KeyEvent.VK_Z, InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK), "redo");
        getActionMap().put("redo", new UndoAction(false));
    }

    /**
     * Routes the keyboard undo or redo by the selected tab: Charts uses its own undo action,
     * Occurrences uses the occurrence history, and any other tab ignores the key.
     */
    private class UndoAction extends AbstractAction
    {
        private boolean undo;
        UndoAction(boolean undo) {
            this.undo = undo;
        }
        @Override
        public void actionPerformed(ActionEvent e) {
            if (jTabbedPaneSampleData.getSelectedComponent() == jPanelCharts) {
                new UndoRedoAction(undo, jPanelCharts).actionPerformed(e);
            } else if(jTabbedPaneSampleData.getSelectedComponent() == jPanelOccurences) {
                new UndoOccsAction(undo).actionPerformed(e);
            }
        }
    }

    private class UndoOccsAction extends AbstractAction
    {
        private boolean undo;
        public UndoOccsAction(boolean undo) {
            this.undo = undo;
        }
        @Override
        public void actionPerformed(ActionEvent e) {
            if(undo) {
                undoRedoOccs(true);
            } else {
                undoRedoOccs(false);
            }
        }
    }

    /**
     * Add a new, empty tab for data charts
     */
    void addChartTab()
    {
        // Index 4 places Charts after Interpretations; the method also re-attaches the chart panel
        // after a detach, so it clears the detached frame reference.
        jTabbedPaneSampleData.insertTab("Charts", new ImageIcon(getClass().getResource(
                "/rensaza/icon_new/FrameSamples_ChartTab.png")),
                jPanelCharts, null, 4);
        chartsFrameDetached = null;
    }

    /**
     * Detach the chart tab to a separate window
     * @return true if tab detached
     */
    boolean detachChartTab(){
        boolean ret = false;
        // The first call builds the separate frame and moves the chart panel into it, returning
        // true; later calls only re-show the existing frame and return false.
        if(chartsFrameDetached == null) {
            // Brings the chart panel up to date before it is moved.
            jPanelCharts.stateChanged();
            chartsFrameDetached = new FrameWellChartsDetached(this, jPanelCharts);
            remove(jPanelCharts);
            ret = true;
        }
        chartsFrameDetached.setLocationRelativeTo(this);
        chartsFrameDetached.setVisible(true);
        return ret;
    }
    /**
     * To be called when anything changes
     * @param obs
     * @param arg
     */
    @Override
    public void update(Observable obs, Object arg) {
        // Notifications from the well are split by the argument type, which says what changed;
        // notifications from other wells are ignored.
        if(obs instanceof Well) {
            if (obs == well) {
                // Interpretation changes are left to the interpretations panel.
                if (arg instanceof WellInterp) {
                    // no action for interpretation changes
                } else if(arg instanceof WellHeader){
                    // A header change can rename the well, so the tab title is rebuilt.
                    parent.setWellTabTitle(well);
                } else {
                    // A new or changed suite adds its suite number and analyst to the filter
                    // combos when missing, keeping the filters in step without rebuilding them.
                    if(arg instanceof AnalystHeader){
                        AnalystHeader hdr = (AnalystHeader)arg;
                        if(comboModelAnalyNo.getIndexOf(hdr.getAnalyNumber()) < 0) {
                            comboModelAnalyNo.addElement(hdr.getAnalyNumber());
                            jComboBoxAnalysisNumber.updateUI();
                        }
                        try {
                            if(comboModelAnalyst.getIndexOf(hdr.getAnalyst()) < 0) {
                                comboModelAnalyst.addElement(hdr.getAnalyst());
                                jComboBoxAnalyst.updateUI();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (arg instanceof Smpdtl) {
                        // When the occurrences tab shows this very analysis, only its table is
                        // re-indexed and re-sorted; otherwise the analyses list is reloaded.
                        if (jTabbedPaneSampleData.getSelectedComponent() == jPanelOccurences && (Smpdtl)arg == tableModelOcc.smpdtl){
                            tableSorterOcc.reallocateIndexes();
                            tableSorterOcc.fireTableDataChanged();
                            tableSorterOcc.sort(this );
                        } else {
                            refreshAnalyses();
                        }
                    } else if(arg instanceof Sample || arg == Sample.class) {
                        tableSorterSamples.reallocateIndexes();
                        tableSorterSamples.sort(this );
                        tableSorterSamples.fireTableDataChanged();
                        refreshAnalyses();
                        try {
                            setSampleLabel();
                        } catch(Exception e) {
                            e.printStackTrace();
                        }
                    } else if (arg == SampleLithology.class){
                        tableSorterSamples.reallocateIndexes();
                        tableSorterSamples.sort(this);
                        tableSorterSamples.fireTableDataChanged();
                    } else {
                        tableSorterSamples.reallocateIndexes();
                        tableSorterSamples.sort(this );
                        tableSorterSamples.fireTableDataChanged();
                        refreshAnalyses();
                        try {
                            setSampleLabel();
                        } catch(Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        } else if(obs instanceof Smpdtl && obs == tableModelOcc.smpdtl) {//update the occurrence tab
            tableSorterOcc.reallocateIndexes();
            tableSorterOcc.fireTableDataChanged();
            tableSorterOcc.sort(this);
            Smpdtl smpdtl = tableModelOcc.smpdtl;
            try {
                jTextFieldAnalyst.setText(smpdtl.getAnalyst() + "/" + smpdtl.getHeader().getAnalyNumber());
            } catch(Exception e) {
                e.printStackTrace();
            }
            // The checkbox is set only when it differs from the stored flag.
            if(jCheckBoxBarren.isSelected() != smpdtl.getBarren())
                jCheckBoxBarren.setSelected(smpdtl.getBarren());
            setNTaxaText(smpdtl);
            updateTotals();
            // The analyses list is reloaded too when that tab is visible, since an occurrence
            // change can alter an analysis row.
            if (jTabbedPaneSampleData.getSelectedComponent() == jPanelAnalyses){
                refreshAnalyses();
            }
        } else if(obs instanceof Sample) {
            refreshAnalyses();
        } else if (obs instanceof WellInterp && obs == jPanelInterpretations.getInterp()) {
            if(arg instanceof Biocom){
                updateComments();
            }
        }
    }

    /** Set the text for the taxon occurrences label, using occurrence data
     */
    void setNTaxaText() {
        setNTaxaText(getSmpdtl());
    }
    /**
     * Sets "Taxa" to the number of occurrences and "Total" to the summed count, excluding reworked
     * and caved when the parent says so; a picklist limit above zero is appended. Example: 12
     * occurrences, 250 counted, limit 300 gives "Taxa: 12" and "Total: 250/300". A null analysis
     * leaves both labels as they were.
     */
    void setNTaxaText(Smpdtl smpdtl){
        if (smpdtl != null){
            jLabelNtaxa.setText("<html><b>Taxa: </b>" + smpdtl.getOccur().size() + "</html>");
            String text = "<html><b>Total: </b>" + smpdtl.getTotalCount(parent.getTotExRwCv());
            if(parent.getPicklistTotaliser() > 0){
                text += "/" + parent.getPicklistTotaliser();
            }
            text += "</html>";
            jLabelNtaxaTotal.setText(text);
        }
    }

    private void refresh() {
        // Registers for well notifications before any data is loaded.
        well.addObserver(this);

        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        try {
            tableModelSamples.setSamples(well, this);
            // The first load is unfiltered: a zero discipline char, null analyst and suite 0.
            tableModelAnalyses.setSmpdtls(well.getAnalyses('\0', null, 0), this);
            // Rebuilds the filter combos, which also resets the analyst and suite filters.
            fillAnalystCombo();
        } catch (Exception e) {
            SB.showStackError("Error loading samples", e);
        }
        // The sorter indexes are rebuilt after the models change, even when loading failed, so
        // view rows map onto the current model rows.
        tableSorterSamples.reallocateIndexes();
        tableSorterSamples.fireTableDataChanged();
        tableSorterAnalyses.reallocateIndexes();
        tableSorterAnalyses.fireTableDataChanged();

        try {
            jPanelInterpretations.fillBioSchemeCombo();
        } catch (Exception e) {
            SB.showStackError("Error loading samples", e);
        }
        setCursor(Cursor.getDefaultCursor());
    }

    /** set depth column units header and model units
     */
    void setUnits(char units) {
        // Only 'M' or 'F' is accepted, and only when it differs from the current unit; then the
        // samples depth header (column 0), both models and the interpretations panel are switched.
        if ((units == 'M' && this.units != 'M') || (units == 'F' && this.units != 'F')) {
            this.units = units;
            tableModelSamples.setUnits(units);
            jTableSamples.getColumnModel().getColumn(0).setHeaderValue(TableModelSamples.columnHeaders[0] + " (" + SB.unitAbr(units) + ")");
            tableSorterSamples.fireTableDataChanged();
            tableModelAnalyses.units = units;
            tableSorterAnalyses.fireTableDataChanged();
            jPanelInterpretations.setUnits(units);
        }
    }

    void setBarren(boolean barren) {
        jCheckBoxBarren.setSelected(barren);
    }

    private void fillAnalystCombo() throws SQLException, SBException {
        // Both combos are rebuilt from the well's suites with "<all>" first; each analyst and
        // suite number is added once however many suites share it.
        comboModelAnalyst.removeAllElements();
        comboModelAnalyst.addElement(ALL_STRING);
        comboModelAnalyNo.removeAllElements();
        comboModelAnalyNo.addElement(ALL_STRING);
        List<AnalystHeader> hdrs = well.getAnalystHeaders();
        for (AnalystHeader hdr : hdrs) {
            if(comboModelAnalyst.getIndexOf(hdr.getAnalyst()) < 0)
                comboModelAnalyst.addElement(hdr.getAnalyst());
            if(comboModelAnalyNo.getIndexOf(hdr.getAnalyNumber()) < 0)
                comboModelAnalyNo.addElement(hdr.getAnalyNumber());
        }
        jComboBoxAnalyst.updateUI();
        jComboBoxAnalyst.setSelectedIndex(0);
        jComboBoxAnalysisNumber.setSelectedIndex(0);
        // The filter fields are reset directly, so they match "<all>" whatever the combo listeners
        // did.
        analyNo = 0;
        analystString = "";
    }

    /** Add an Smpdtl entry
     */
    boolean addAnalysis(boolean fromSampleTab) {
        // Finds the sample or samples to add to, then a suite, then adds. Returns true when an
        // analysis was added; cancelling any dialog, an error, or a batch where every sample
        // already has the suite returns false.
        try {
            Sample sample = null;
            List<Sample> samples = null;
            // From the analyses tab, a single selected analysis supplies the sample; otherwise the
            // samples tab decides: no selection opens a picker, one row gives one sample, and
            // several rows start the batch path.
            if(!fromSampleTab && (jTableAnalyses.getSelectedRowCount() == 1)) {
                Smpdtl smpdtl = tableModelAnalyses.getSmpdtls().get(tableSorterAnalyses.getIndexOf(jTableAnalyses.getSelectedRow()));
                sample = smpdtl.getSample();
            } else if (jTableSamples.getSelectedRowCount() < 1) {
                DialogSelectSample samplesDialog = new DialogSelectSample(parent, true, sbdb, well, null, units);
                samplesDialog.setLocationRelativeTo(this);
                samplesDialog.setVisible(true);
                if (!samplesDialog.isOK) {
                    return false;
                }
                sample = samplesDialog.selection;
            } else if (jTableSamples.getSelectedRowCount() == 1) {
                sample = tableModelSamples.getSamples().get(tableSorterSamples.getIndexOf(jTableSamples.getSelectedRow()));
            } else {
                samples = new LinkedList<Sample>();
                int selection[] = jTableSamples.getSelectedRows();
                for (int index = 0; index < selection.length; index++) {
                    samples.add(tableModelSamples.getSamples().get(tableSorterSamples.getIndexOf(selection[index])));
                }
            }

            AnalystHeader analyHdr = null;
            Discipline currentDiscID = getDiscipline();
            // When a discipline, analyst and suite number are all set as filters, that suite is
            // looked up directly; otherwise the user picks one, and cancelling ends here.
            if(currentDiscID != null && analystString != null && analystString.length() != 0 && analyNo != 0) {
                //valid discipline, analyst and analysis so we can get hdr
                analyHdr = well.getAnalystHeader(analystString, currentDiscID.getChar(), analyNo, true);
            } else {
                DialogAnalystHeaders dialogAnalystHeaders = new DialogAnalystHeaders(parent, true, sbdb, well, true);
                dialogAnalystHeaders.setLocationRelativeTo(parent);
                dialogAnalystHeaders.setVisible(true);
                if (dialogAnalystHeaders.selection == null) {
                    return false;
                }
                analyHdr = dialogAnalystHeaders.selection;
            }
            //now we have valid sample and analHdr
            if(samples == null) {
                DialogAnalysis dialog = new DialogAnalysis(parent, true, sbdb, well, sample, null, analyHdr, units);
                dialog.setLocationRelativeTo(parent);
                dialog.setVisible(true);
                if (dialog.isOK()) {
                    tableSorterSamples.fireTableDataChanged();
                    setSelectedSample(sample);
                    setSelectedAnalysis(sample, dialog.smpdtl);
                    return true;
                }
            } else {//do multi version as there's no dialog
                // Samples already holding an analysis in this suite are skipped. sample is still
                // null on this path, so afterwards it holds the last sample given a new analysis,
                // or null if none was. Example: of three selected samples where two already have
                // the suite, one analysis is added and sample is that third one.
                for(Sample toAdd : samples){
                    if(toAdd.getAnalysis(analyHdr.getAnalyID()) == null){
                        toAdd.addDtl(
                                well.getWellID(),
                                analyHdr,
                                Smpdtl.AnalysisType.PREPARED,
                                "", "", "",
                                0.0f, 0.0f, 0.0f, 0.0f, 0, 0, 0);
                        sample = toAdd;
                    }
                }
                if(sample != null) {
                    sbdb.commit();
                    sample.notifyObservers();
                    well.setDataChanged();
                    well.notifyObservers(Smpdtl.class);
                } else {
                    JOptionPane.showMessageDialog(parent, "Analyses already exist - no new analyses added",
                            parent.getTitle(), JOptionPane.INFORMATION_MESSAGE);
                    return false;
                }
                tableSorterSamples.fireTableDataChanged();
                return true;
            }
        } catch (SQLException ex) {
            SB.showStackError("SQL Error", ex);
            sbdb.doRollback();
            return false;
        } catch (Exception ex) {
            SB.showStackError("Error", ex);
            return false;
        }
        // Reached when the single-sample dialog is cancelled.
        return false;
    }

    void editAnalysis() {
        if (jTableAnalyses.getSelectedRowCount() != 1) {
            JOptionPane.showMessageDialog(this, "Select one analysis from the list", parent.getTitle(), JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        Smpdtl smpdtl = tableModelAnalyses.getSmpdtls().get(tableSorterAnalyses.getIndexOf(jTableAnalyses.getSelectedRow()));
        Sample sample = smpdtl.getSample();
        try {
            DialogAnalysis dialog = new DialogAnalysis(parent, true, sbdb, well, sample, smpdtl, smpdtl.getHeader(), units);
            dialog.setLocationRelativeTo(this);
            dialog.setVisible(true);
            // After the dialog the edited analysis is selected again by mapping its model index to
            // a view row; the selection is left alone when the analysis is not in the list.
            int index = tableSorterAnalyses.getRowOf(tableModelAnalyses.getSmpdtls().indexOf(dialog.smpdtl));
            if (index >= 0) {
                jTableAnalyses.getSelectionModel().setSelectionInterval(index, index);
            }
        } catch (SQLException ex) {
            SB.showStackError("SQLError", ex);
        } catch (Exception ex) {
            SB.showStackError("Error", ex);
        }
    }

    WellInterp getInterp() {
        return jPanelInterpretations.getInterp();
    }

    /**
     * Load the highest priority version
     */
    void selectDefaultVersion()
    {
        jPanelInterpretations.loadDefaultVersion();
    }

    Well getWell(){
        return well;
    }

    /**
     * Reloads the analyses using all three filters, then re-indexes, sorts and redraws.
     */
    private void refreshAnalyses() {
        try {
            tableModelAnalyses.setSmpdtls(well.getAnalyses(getDiscID(), analystString, analyNo), this);
            tableSorterAnalyses.reallocateIndexes();
            tableSorterAnalyses.sort(this);
            tableSorterAnalyses.fireTableDataChanged();
            // If the analysis shown on the occurrences tab is filtered out, the tab drops it
            // together with its unsaved occurrences.
            if (tableModelOcc.smpdtl != null && tableModelAnalyses.getSmpdtls().indexOf(tableModelOcc.smpdtl) < 0) {
                tableModelOcc.smpdtl = null;
                tableModelOcc.unsaved = null;
            }
            tableSorterOcc.fireTableDataChanged();
            jLabelnAnalyses.setText(tableModelAnalyses.getSmpdtls().size() + " Analyses");
        } catch (SQLException ex) {
            ex.printStackTrace();
        } catch (SBException ex) {
            ex.printStackTrace();
        }
    }

    private void setSplits(Smpdtl smpdtl)
    {
        // Model columns 8 to 11 are the coarse, medium, fine and aggregate columns; each is
        // converted to its view index because the user can reorder columns.
        final TableColumnModel columns = jTableOccurrences.getColumnModel();
        final TableColumn coarseCol = columns.getColumn(jTableOccurrences.convertColumnIndexToView(8));
        final TableColumn mediumCol = columns.getColumn(jTableOccurrences.convertColumnIndexToView(9));
        final TableColumn fineCol = columns.getColumn(jTableOccurrences.convertColumnIndexToView(10));
        final TableColumn aggCol = columns.getColumn(jTableOccurrences.convertColumnIndexToView(11));
        // Outside CMF mode, when there is no analysis or it has no split-count data, three columns
        // are shrunk to zero width and locked, and the medium column is relabelled "Counts" to
        // hold the single count.
        if(!parent.isCMF() && (smpdtl == null || !smpdtl.hasSplitCountData())) {
            //no split count data to show: hide the size fraction columns
            coarseCol.setMinWidth(0);
            coarseCol.setMaxWidth(0);
            coarseCol.setResizable(false);
            fineCol.setMinWidth(0);
            fineCol.setMaxWidth(0);
            fineCol.setResizable(false);
            aggCol.setMinWidth(0);
            aggCol.setMaxWidth(0);
            aggCol.setResizable(false);
            mediumCol.setHeaderValue("Counts");
        } else {
            // Otherwise the columns are given a maximum width taken from column 9, a 15-pixel
            // minimum and their default preferred widths, and become resizable again.
            final int maxwidth = columns.getColumn(9).getMaxWidth();
            coarseCol.setMaxWidth(maxwidth);
            coarseCol.setMinWidth(15);
            coarseCol.setPreferredWidth(tableModelOcc.getDefaultColumnWidths()[8]);
            coarseCol.setResizable(true);
            fineCol.setMaxWidth(maxwidth);
            fineCol.setMinWidth(15);
            fineCol.setPreferredWidth(tableModelOcc.getDefaultColumnWidths()[10]);
            fineCol.setResizable(true);
            aggCol.setMinWidth(15);
            aggCol.setMaxWidth(maxwidth);
            aggCol.setPreferredWidth(tableModelOcc.getDefaultColumnWidths()[11]);
            aggCol.setResizable(true);
            mediumCol.setHeaderValue(TableModelOccurence.columnTitles[9]);
        }
    }

    /**
     * Attempt to display the occurrences table for the currently selected sample.
     * May fail if a selection is unsaved
     *
     * @return true if all ok
     */
    private boolean showOccurrences() {
        // Shows the selected analysis on the occurrences tab and returns true, or returns false
        // when the user refuses to lose unsaved occurrences or loading fails. With no analyses in
        // the list it clears the tab and returns true.
        if(tableModelAnalyses.getRowCount() > 0){
            int row = jTableAnalyses.getSelectedRow();
            // With nothing selected, the first row of the analyses list is selected and shown.
            if(row < 0) {
                row = 0;
                jTableAnalyses.setRowSelectionInterval(row, row);
            }
            Smpdtl smpdtl = tableModelAnalyses.getSmpdtls().get(tableSorterAnalyses.getIndexOf(row));
            // Switching to a different analysis while unsaved occurrences exist asks first; a no
            // keeps the current analysis and returns false.
            if (tableModelOcc.smpdtl != null && smpdtl != tableModelOcc.smpdtl && tableModelOcc.unsaved != null && !tableModelOcc.unsaved.isEmpty()){
                String msg = "You will lose all unsaved occurrences in analysis '"
                    + tableModelOcc.smpdtl.getSample().toString(well.getWellUnits(), true, false)
                    + " " + tableModelOcc.smpdtl.getHeader() + " "
                    + SBdb.getDiscAbr(tableModelOcc.smpdtl.getDiscID())
                    + "'\nContinue?";
                int opt = JOptionPane.showConfirmDialog(parent, msg,
                    parent.getTitle(), JOptionPane.YES_NO_OPTION);
                if(opt != JOptionPane.YES_OPTION)
                    return false;
                tableModelOcc.unsaved = null;
            }
            try {
                // Occurrences are loaded from the database before the table model is pointed at
                // the analysis.
                smpdtl.load(well.getWellID());
                jTextFieldDiscipline.setText(SBdb.getDiscAbr(smpdtl.getDiscID()));
                jTextFieldSample.setText(smpdtl.getSample().toString(units));
                jTextFieldAnalyst.setText(smpdtl.getAnalyst() + "/" + smpdtl.getHeader().getAnalyNumber());
                jCheckBoxBarren.setSelected(smpdtl.getBarren());
                tableModelOcc.smpdtl = smpdtl;
                tableModelOcc.well = well;
                tableSorterOcc.reallocateIndexes();
                tableSorterOcc.sort(this);
                setSplits(smpdtl);
                tableModelOcc.setRowHeight(jTableOccurrences, tableSorterOcc);
                tableSorterOcc.fireTableDataChanged();
                jTabbedPaneSampleData.setSelectedComponent(jPanelOccurences);
                setNTaxaText(smpdtl);
                updateTotals();
                // Observing the analysis routes its later changes to update().
                smpdtl.addObserver(this);
                // Each picklist resets its abundance scheme and count-reached message for the new
                // analysis.
                for(JPanelPicklist picklist : parent.getPicklists()) {
                    picklist.setAbnScheme();
                    picklist.resetSampleTotalMessage();
                }
                parent.setOverlayTotaliser();
                updateComments();
                // The undo history is cleared on every show, because its edits belong to the
                // analysis that was on screen before.
                undoManagerOccs.discardAllEdits();
                setUndoTooltips();
                boolean enableOccButtons = true;
                // Users restricted away from this analysis's discipline have the comment, edit,
                // event and delete buttons disabled.
                if(sbdb.restrictedToDiscID(smpdtl.getDiscID()))
                    enableOccButtons = false;
                jButtonOccComment.setEnabled(enableOccButtons);
                jButtonOccEdit.setEnabled(enableOccButtons);
                jButtonOccEvent.setEnabled(enableOccButtons);
                jButtonDeleteOccurences.setEnabled(enableOccButtons);
                
                return true;
            } catch (SQLException ex) {
                SB.showStackError("SQLError", ex);
            } catch (SBException ex) {
                SB.showStackError("Error", ex);
            }
            return false;
        } else {
            jTextFieldDiscipline.setText("");
            jTextFieldSample.setText("No analyses");
            jTextFieldAnalyst.setText("");
            jLabelNtaxa.setText("");
            jCheckBoxBarren.setSelected(false);
            tableModelOcc.smpdtl = null;
            tableSorterOcc.reallocateIndexes();
            tableSorterOcc.fireTableDataChanged();
            setNTaxaText(null);
            JPanelPicklist picklist = parent.getPicklists().get(0);
            if(picklist != null) {
                picklist.resetSampleTotalMessage();
            }
            return true;
        }
    }

    /**
     * This method is called from within the constructor to
     * initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is
     * always regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">
    private void initComponents() {

        buttonGroupDepthUnits = new ButtonGroup();
        jTabbedPaneSampleData = new JTabbedPane();
        jPanelSamples = new JPanel();
        jButtonAddSample = new JButton();
        jButtonEditSample = new JButton();
        jButtonDeleteSamples = new JButton();
        jScrollPaneSamples = new JScrollPane();
        jTableSamples = new JTable();
        jButtonAddSampleSmpdtl = new JButton();
        jPanel2 = new JPanel();
        jRadioButtonMetres = new JRadioButton();
        jRadioButtonFeet = new JRadioButton();
        jLabelSamples = new JLabel();
        jSeparator4 = new JSeparator();
        jSeparator5 = new JSeparator();
        jButtonSaveSamples = new JButton();
        jPanelAnalyses = new JPanel();
        jScrollPaneAnalyses = new JScrollPane();
        jTableAnalyses = new JTable();
        jLabel1 = new JLabel();
        jComboBoxDiscipline = new JComboBox();
        jLabel2 = new JLabel();
        jComboBoxAnalyst = new JComboBox();
        jButtonAnalystHeader = new JButton();
        jButtonAddSmpdtl = new JButton();
        jButtonEditSmpdtl = new JButton();
        jButtonDeleteSmpdtl = new JButton();
        jLabel7 = new JLabel();
        jComboBoxAnalysisNumber = new JComboBox();
        jButtonShowAll = new JButton();
        jSeparator2 = new JSeparator();
        jButtonSaveAsAnalyses = new JButton();
        jLabelnAnalyses = new JLabel();
        jPanelOccurences = new JPanel();
        jTextFieldSample = new JTextField();
        jButtonNext = new JButton();
        jButtonPrevious = new JButton();
        jCheckBoxBarren = new JCheckBox();
        jTextFieldAnalyst = new JTextField();
        jTextFieldDiscipline = new JTextField();
        jLabel5 = new JLabel();
        jLabel6 = new JLabel();
        jLabel3 = new JLabel();
        jSeparator1 = new JSeparator();
        jButtonDeleteOccurences = new JButton();
        jButtonOccEvent = new JButton();
        jButtonOccEdit = new JButton();
        jButtonOccComment = new JButton();
        jSplitPane1 = new JSplitPane();
        jScrollPaneOccurences = new JScrollPane();
        // The occurrences table is built around the occurrence sorter, which it also gets as its
        // model below.
        jTableOccurrences = new SbugsTable(tableSorterOcc);
        jScrollPane1 = new JScrollPane();
        jTextAreaComments = new JTextArea();
        jPanelTotals = new JPanel();
        jPanelTotals.setLayout(new GridLayout(0, 1, 0, 3));
        jLabelNtaxa = new JLabel();
        jLabelNtaxaTotal = new JLabel();
        jSeparator3 = new JSeparator();
        jToolBarOccUndo = new JToolBar();
        jButtonOccUndo = new JButton();
        jButtonOccRedo = new JButton();
        jButtonOccInsertPrev = new JButton();

        jTabbedPaneSampleData.setMinimumSize(new Dimension(550, 600));
        jTabbedPaneSampleData.setPreferredSize(new Dimension(300, 100));
        // Clicking a tab runs the occurrences checks; any tab change runs the licence check and
        // cell-editor stop.
        jTabbedPaneSampleData.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent evt) {
                jTabbedPaneSampleDataMouseClicked(evt);
            }
        });
        jTabbedPaneSampleData.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent evt) {
                jTabbedPaneSampleDataStateChanged(evt);
            }
        });

        jButtonAddSample.setText("Add...");
        jButtonAddSample.setToolTipText("Add a new sample");
        jButtonAddSample.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jButtonAddSampleActionPerformed(evt);
            }
        });

        jButtonEditSample.setText("Edit...");
        jButtonEditSample.setToolTipText("Edit selected sample");
        jButtonEditSample.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jButtonEditSampleActionPerformed(evt);
            }
        });

        jButtonDeleteSamples.setText("Delete");
        jButtonDeleteSamples.setToolTipText("<html>Delete selected sample(s)<br>\n[DEL]");
        jButtonDeleteSamples.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jButtonDeleteSamplesActionPerformed(evt);
            }
        });

        // Each table displays its sorter, not the raw model, so view rows are sorted rows.
        jTableSamples.setModel(tableSorterSamples);
        jTableSamples.setAutoResizeMode(JTable.AUTO_RESIZE_NEXT_COLUMN);
        jTableSamples.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent evt) {
                jTableSamplesMouseClicked(evt);
            }
        });
        jTableSamples.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent evt) {
                jTableSamplesKeyPressed(evt);
            }
        });
        jScrollPaneSamples.setViewportView(jTableSamples);

        jButtonAddSampleSmpdtl.setText("Add Analysis...");
        jButtonAddSampleSmpdtl.setToolTipText("Create analysis for selected sample(s)");
        jButtonAddSampleSmpdtl.setMargin(new Insets(2, 8, 2, 8));
        jButtonAddSampleSmpdtl.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jButtonAddSampleSmpdtlActionPerformed(evt);
            }
        });

        jPanel2.setBorder(BorderFactory.createTitledBorder(null, "Units", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, new Color(51, 102, 204)));

        buttonGroupDepthUnits.add(jRadioButtonMetres);
        jRadioButtonMetres.setText("Metres");
        jRadioButtonMetres.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jRadioButtonMetresActionPerformed(evt);
            }
        });

        buttonGroupDepthUnits.add(jRadioButtonFeet);
        jRadioButtonFeet.setText("Feet");
        jRadioButtonFeet.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jRadioButtonFeetActionPerformed(evt);
            }
        });

        GroupLayout jPanel2Layout = new GroupLayout(jPanel2);
        jPanel2.setLayout(jPanel2Layout);
        jPanel2Layout.setHorizontalGroup(
            jPanel2Layout.createParallelGroup(GroupLayout.LEADING)
            .add(jPanel2Layout.createSequentialGroup()
                .addContainerGap()
                .add(jPanel2Layout.createParallelGroup(GroupLayout.LEADING)
                    .add(jRadioButtonMetres)
                    .add(jRadioButtonFeet))
                .addContainerGap(-1, Short.MAX_VALUE))
        );
        jPanel2Layout.setVerticalGroup(
            jPanel2Layout.createParallelGroup(GroupLayout.LEADING)
            .add(jPanel2Layout.createSequentialGroup()
                .add(jRadioButtonMetres)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jRadioButtonFeet)
                .addContainerGap(-1, Short.MAX_VALUE))
        );

        jLabelSamples.setFont(new Font("Tahoma", 1, 11));
        jLabelSamples.setText("samples");

        jButtonSaveSamples.setText("Save as...");
        jButtonSaveSamples.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jButtonSaveSamplesActionPerformed(evt);
            }
        });

        GroupLayout jPanelSamplesLayout = new GroupLayout(jPanelSamples);
        jPanelSamples.setLayout(jPanelSamplesLayout);
        jPanelSamplesLayout.setHorizontalGroup(
            jPanelSamplesLayout.createParallelGroup(GroupLayout.LEADING)
            .add(jPanelSamplesLayout.createSequentialGroup()
                .addContainerGap()
                .add(jPanelSamplesLayout.createParallelGroup(GroupLayout.LEADING, false)
                    .add(jSeparator5)
                    .add(jButtonDeleteSamples, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .add(jButtonEditSample, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .add(jButtonAddSample, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .add(jLabelSamples)
                    .add(jSeparator4)
                    .add(jButtonSaveSamples, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .add(jButtonAddSampleSmpdtl, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .add(jPanel2, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addPreferredGap(LayoutStyle.UNRELATED)
                .add(jScrollPaneSamples, GroupLayout.DEFAULT_SIZE, 699, Short.MAX_VALUE))
        );
        jPanelSamplesLayout.setVerticalGroup(
            jPanelSamplesLayout.createParallelGroup(GroupLayout.LEADING)
            .add(jPanelSamplesLayout.createSequentialGroup()
                .addContainerGap()
                .add(jPanelSamplesLayout.createParallelGroup(GroupLayout.LEADING)
                    .add(jScrollPaneSamples, GroupLayout.DEFAULT_SIZE, 606, Short.MAX_VALUE)
                    .add(jPanelSamplesLayout.createSequentialGroup()
                        .add(jButtonAddSample)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(jButtonEditSample)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(jButtonDeleteSamples)
                        .addPreferredGap(LayoutStyle.UNRELATED)
                        .add(jSeparator4, GroupLayout.PREFERRED_SIZE, 10, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(jButtonAddSampleSmpdtl)
                        .addPreferredGap(LayoutStyle.UNRELATED)
                        .add(jSeparator5, GroupLayout.PREFERRED_SIZE, 11, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(jButtonSaveSamples)
                        .add(28, 28, 28)
                        .add(jPanel2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.RELATED, 295, Short.MAX_VALUE)
                        .add(jLabelSamples)
                        .addContainerGap())))
        );

        // Samples becomes tab index 0; Analyses and Occurrences follow as 1 and 2.
        jTabbedPaneSampleData.addTab("Samples", new ImageIcon(getClass().getResource("/rensaza/icon_new/FrameSamples_SamplesTab.png")), jPanelSamples);

        jTableAnalyses.setModel(tableSorterAnalyses);
        jTableAnalyses.setAutoResizeMode(JTable.AUTO_RESIZE_NEXT_COLUMN);
        jTableAnalyses.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent evt) {
                jTableAnalysesMouseClicked(evt);
            }
        });
        jTableAnalyses.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent evt) {
                jTableAnalysesKeyPressed(evt);
            }
        });
        jScrollPaneAnalyses.setViewportView(jTableAnalyses);

        jLabel1.setForeground(new Color(51, 102, 204));
        jLabel1.setText("Discipline:");

        // The three filter combos display the shared combo models, which fillAnalystCombo and
        // update() change.
        jComboBoxDiscipline.setModel(comboModelDiscipline);
        jComboBoxDiscipline.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jComboBoxDisciplineActionPerformed(evt);
            }
        });

        jLabel2.setForeground(new Color(51, 102, 204));
        jLabel2.setText("Analyst:");

        jComboBoxAnalyst.setModel(comboModelAnalyst);
        jComboBoxAnalyst.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jComboBoxAnalystActionPerformed(evt);
            }
        });

        jButtonAnalystHeader.setText("...");
        jButtonAnalystHeader.setToolTipText("View analyst suites");
        jButtonAnalystHeader.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jButtonAnalystHeaderActionPerformed(evt);
            }
        });

        jButtonAddSmpdtl.setText("Add...");
        jButtonAddSmpdtl.setToolTipText("Add new analysis for selected sample");
        jButtonAddSmpdtl.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jButtonAddSmpdtlActionPerformed(evt);
            }
        });

        jButtonEditSmpdtl.setText("Edit...");
        jButtonEditSmpdtl.setToolTipText("Edit selected analysis");
        jButtonEditSmpdtl.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jButtonEditSmpdtlActionPerformed(evt);
            }
        });

        jButtonDeleteSmpdtl.setText("Delete");
        jButtonDeleteSmpdtl.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jButtonDeleteSmpdtlActionPerformed(evt);
            }
        });

        jLabel7.setForeground(new Color(51, 102, 204));
        jLabel7.setText("Suite:");

        jComboBoxAnalysisNumber.setModel(comboModelAnalyNo);
        jComboBoxAnalysisNumber.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jComboBoxAnalysisNumberActionPerformed(evt);
            }
        });

        jButtonShowAll.setText("Show all");
        jButtonShowAll.setToolTipText("Show all disciplines, analysts and suites");
        jButtonShowAll.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jButtonShowAllActionPerformed(evt);
            }
        });

        jButtonSaveAsAnalyses.setText("Save as...");
        jButtonSaveAsAnalyses.setToolTipText("Save the list (or selected) analyses as a CSV file");
        jButtonSaveAsAnalyses.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jButtonSaveAsAnalysesActionPerformed(evt);
            }
        });

        jLabelnAnalyses.setFont(new Font("Tahoma", 1, 11));
        jLabelnAnalyses.setText("Analyses");

        GroupLayout jPanelAnalysesLayout = new GroupLayout(jPanelAnalyses);
        jPanelAnalyses.setLayout(jPanelAnalysesLayout);
        jPanelAnalysesLayout.setHorizontalGroup(
            jPanelAnalysesLayout.createParallelGroup(GroupLayout.LEADING)
            .add(jPanelAnalysesLayout.createSequentialGroup()
                .addContainerGap()
                .add(jPanelAnalysesLayout.createParallelGroup(GroupLayout.LEADING)
                    .add(jPanelAnalysesLayout.createSequentialGroup()
                        .add(jLabel1)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(jComboBoxDiscipline, GroupLayout.PREFERRED_SIZE, 128, GroupLayout.PREFERRED_SIZE)
                        .add(7, 7, 7)
                        .add(jLabel2)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(jComboBoxAnalyst, GroupLayout.PREFERRED_SIZE, 83, GroupLayout.PREFERRED_SIZE)
                        .add(12, 12, 12)
                        .add(jLabel7)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(jComboBoxAnalysisNumber, GroupLayout.PREFERRED_SIZE, 60, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(jButtonAnalystHeader, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(jButtonShowAll))
                    .add(jPanelAnalysesLayout.createSequentialGroup()
                        .add(jPanelAnalysesLayout.createParallelGroup(GroupLayout.LEADING)
                            .add(2, jSeparator2)
                            .add(jButtonEditSmpdtl, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .add(jButtonAddSmpdtl, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .add(jButtonDeleteSmpdtl, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .add(jButtonSaveAsAnalyses, GroupLayout.PREFERRED_SIZE, 83, GroupLayout.PREFERRED_SIZE)
                            .add(jLabelnAnalyses))
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(jScrollPaneAnalyses, GroupLayout.DEFAULT_SIZE, 703, Short.MAX_VALUE)))
                .addContainerGap())
        );

        jPanelAnalysesLayout.linkSize(new Component[] {jButtonAddSmpdtl, jButtonDeleteSmpdtl, jButtonEditSmpdtl, jButtonSaveAsAnalyses, jSeparator2}, GroupLayout.HORIZONTAL);

        jPanelAnalysesLayout.setVerticalGroup(
            jPanelAnalysesLayout.createParallelGroup(GroupLayout.LEADING)
            .add(jPanelAnalysesLayout.createSequentialGroup()
                .addContainerGap()
                .add(jPanelAnalysesLayout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabel1)
                    .add(jComboBoxDiscipline, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .add(jLabel2)
                    .add(jComboBoxAnalyst, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .add(jComboBoxAnalysisNumber, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .add(jButtonAnalystHeader)
                    .add(jButtonShowAll)
                    .add(jLabel7))
                .add(13, 13, 13)
                .add(jPanelAnalysesLayout.createParallelGroup(GroupLayout.LEADING)
                    .add(jPanelAnalysesLayout.createSequentialGroup()
                        .add(jButtonAddSmpdtl)
                        .add(4, 4, 4)
                        .add(jButtonEditSmpdtl)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(jButtonDeleteSmpdtl)
                        .addPreferredGap(LayoutStyle.UNRELATED)
                        .add(jSeparator2, GroupLayout.PREFERRED_SIZE, 10, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(jButtonSaveAsAnalyses)
                        .addPreferredGap(LayoutStyle.RELATED, 416, Short.MAX_VALUE)
                        .add(jLabelnAnalyses)
                        .addContainerGap())
                    .add(jScrollPaneAnalyses, GroupLayout.DEFAULT_SIZE, 570, Short.MAX_VALUE)))
        );

        jTabbedPaneSampleData.addTab("Analyses", new ImageIcon(getClass().getResource("/rensaza/icon_new/FrameIcon_Samples/16Samples.png")), jPanelAnalyses);

        jTextFieldSample.setBackground(new Color(255, 255, 204));
        jTextFieldSample.setDisabledTextColor(new Color(0, 0, 0));
        // The sample, analyst and discipline fields are disabled for display only; the black
        // disabled text colour keeps them readable.
        jTextFieldSample.setEnabled(false);
        jTextFieldSample.addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent evt) {
                jTextFieldSampleFocusGained(evt);
            }
        });

        jButtonNext.setText("Next");
        jButtonNext.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jButtonNextActionPerformed(evt);
            }
        });

        jButtonPrevious.setText("Previous");
        jButtonPrevious.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jButtonPreviousActionPerformed(evt);
            }
        });

        jCheckBoxBarren.setText("Barren");
        jCheckBoxBarren.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        jCheckBoxBarren.setMargin(new Insets(0, 0, 0, 0));
        jCheckBoxBarren.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jCheckBoxBarrenActionPerformed(evt);
            }
        });

        jTextFieldAnalyst.setEditable(false);
        jTextFieldAnalyst.setBackground(new Color(255, 255, 204));
        jTextFieldAnalyst.setDisabledTextColor(new Color(0, 0, 0));
        jTextFieldAnalyst.setEnabled(false);

        jTextFieldDiscipline.setEditable(false);
        jTextFieldDiscipline.setBackground(new Color(255, 255, 204));
        jTextFieldDiscipline.setDisabledTextColor(new Color(0, 0, 0));
        jTextFieldDiscipline.setEnabled(false);

        jLabel5.setText("Discipline:");

        jLabel6.setText("Analysis suite:");

        jLabel3.setHorizontalAlignment(SwingConstants.TRAILING);
        jLabel3.setText("Sample: ");

        jButtonDeleteOccurences.setText("Delete");
        jButtonDeleteOccurences.setPreferredSize(new Dimension(73, 23));
        jButtonDeleteOccurences.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jButtonDeleteOccurencesActionPerformed(evt);
            }
        });

        jButtonOccEvent.setText("Event...");
        jButtonOccEvent.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jButtonOccEventActionPerformed(evt);
            }
        });

        jButtonOccEdit.setText("Edit...");
        jButtonOccEdit.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jButtonOccEditActionPerformed(evt);
            }
        });

        jButtonOccComment.setText("Comment...");
        jButtonOccComment.setToolTipText("<html>Add selected occurrences to<br> Biostratigraphic comment at this depth</html>");
        jButtonOccComment.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jButtonOccCommentActionPerformed(evt);
            }
        });

        jSplitPane1.setBorder(null);
        jSplitPane1.setOrientation(JSplitPane.VERTICAL_SPLIT);
        // A resize weight of 1.0 gives any extra height to the occurrences table rather than the
        // comment area.
        jSplitPane1.setResizeWeight(1.0);

        jTableOccurrences.setModel(tableSorterOcc);
        jTableOccurrences.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
        jTableOccurrences.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent evt) {
                jTableOccurrencesMouseClicked(evt);
            }
        });
        jTableOccurrences.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent evt) {
                jTableOccurrencesKeyPressed(evt);
            }
        });
        jScrollPaneOccurences.setViewportView(jTableOccurrences);

        jSplitPane1.setTopComponent(jScrollPaneOccurences);

        jTextAreaComments.setColumns(20);
        jTextAreaComments.setEditable(false);
        jTextAreaComments.setFont(new Font("Tahoma", 0, 13));
        jTextAreaComments.setForeground(Color.GRAY);
        jTextAreaComments.setLineWrap(true);
        jTextAreaComments.setRows(5);
        // Matches DEFAULT_COMMENT_TEXT, so the placeholder checks work before updateComments first
        // runs.
        jTextAreaComments.setText("Double-click to add a biostratigraphic comment...");
        jTextAreaComments.setToolTipText("Biostratigraphic comments");
        jTextAreaComments.setWrapStyleWord(true);
        jTextAreaComments.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent evt) {
                jTextAreaCommentsMouseClicked(evt);
            }
        });
        // Leaving the comment area saves its text as the matching comment.
        jTextAreaComments.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent evt) {
                jTextAreaCommentsFocusLost(evt);
            }
        });
        jScrollPane1.setViewportView(jTextAreaComments);

        jSplitPane1.setRightComponent(jScrollPane1);

        jPanelTotals.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createTitledBorder(null, "Totals", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, new Color(51, 102, 204)),
            BorderFactory.createEmptyBorder(2, 5, 5, 5)));

        GroupLayout jPanelTotalsLayout = new GroupLayout(jPanelTotals);
        // The three components placed here are the fixed children that updateTotals keeps; it then
        // replaces this layout with a one-column grid and appends one label per category.
        jPanelTotals.setLayout(jPanelTotalsLayout);
        jPanelTotalsLayout.setHorizontalGroup(
            jPanelTotalsLayout.createParallelGroup(GroupLayout.LEADING)
            .add(jPanelTotalsLayout.createSequentialGroup()
                .addContainerGap()
                .add(jPanelTotalsLayout.createParallelGroup(GroupLayout.LEADING, false)
                    .add(jLabelNtaxaTotal, GroupLayout.DEFAULT_SIZE, 57, Short.MAX_VALUE)
                    .add(jLabelNtaxa, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .add(jSeparator3))
                .addContainerGap(-1, Short.MAX_VALUE))
        );

        jPanelTotalsLayout.linkSize(new Component[] {jLabelNtaxa, jLabelNtaxaTotal}, GroupLayout.HORIZONTAL);

        jPanelTotalsLayout.setVerticalGroup(
            jPanelTotalsLayout.createParallelGroup(GroupLayout.LEADING)
            .add(jPanelTotalsLayout.createSequentialGroup()
                .add(jLabelNtaxa, GroupLayout.PREFERRED_SIZE, 16, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jLabelNtaxaTotal, GroupLayout.PREFERRED_SIZE, 13, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jSeparator3, GroupLayout.PREFERRED_SIZE, 10, GroupLayout.PREFERRED_SIZE)
                .add(0, 28, Short.MAX_VALUE))
        );

        jPanelTotalsLayout.linkSize(new Component[] {jLabelNtaxa, jLabelNtaxaTotal}, GroupLayout.VERTICAL);

        jToolBarOccUndo.setFloatable(false);
        jToolBarOccUndo.setRollover(true);

        jButtonOccUndo.setIcon(new ImageIcon(getClass().getResource("/rensaza/icon_new/FrameSamples_Undo.png")));
        jButtonOccUndo.setFocusable(false);
        jButtonOccUndo.setHorizontalTextPosition(SwingConstants.CENTER);
        jButtonOccUndo.setVerticalTextPosition(SwingConstants.BOTTOM);
        jButtonOccUndo.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jButtonOccUndoActionPerformed(evt);
            }
        });
        jToolBarOccUndo.add(jButtonOccUndo);

        jButtonOccRedo.setIcon(new ImageIcon(getClass().getResource("/rensaza/icon_new/FrameSamples_Redo.png")));
        jButtonOccRedo.setFocusable(false);
        jButtonOccRedo.setHorizontalTextPosition(SwingConstants.CENTER);
        jButtonOccRedo.setVerticalTextPosition(SwingConstants.BOTTOM);
        jButtonOccRedo.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jButtonOccRedoActionPerformed(evt);
            }
        });
        jToolBarOccUndo.add(jButtonOccRedo);

        jButtonOccInsertPrev.setText("Insert previous");
        jButtonOccInsertPrev.setToolTipText("Add all taxa from previous analysis as unsaved occurrences");
        jButtonOccInsertPrev.setMargin(new Insets(2, 8, 2, 8));
        jButtonOccInsertPrev.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jButtonOccInsertPrevActionPerformed(evt);
            }
        });

        GroupLayout jPanelOccurencesLayout = new GroupLayout(jPanelOccurences);
        jPanelOccurences.setLayout(jPanelOccurencesLayout);
        jPanelOccurencesLayout.setHorizontalGroup(
            jPanelOccurencesLayout.createParallelGroup(GroupLayout.LEADING)
            .add(jPanelOccurencesLayout.createSequentialGroup()
                .addContainerGap()
                .add(jPanelOccurencesLayout.createParallelGroup(GroupLayout.LEADING)
                    .add(jSeparator1, GroupLayout.DEFAULT_SIZE, 792, Short.MAX_VALUE)
                    .add(jPanelOccurencesLayout.createSequentialGroup()
                        .add(jPanelOccurencesLayout.createParallelGroup(GroupLayout.TRAILING)
                            .add(jLabel5)
                            .add(jLabel6))
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(jPanelOccurencesLayout.createParallelGroup(GroupLayout.LEADING, false)
                            .add(jTextFieldAnalyst)
                            .add(jTextFieldDiscipline, GroupLayout.DEFAULT_SIZE, 69, Short.MAX_VALUE))
                        .addPreferredGap(LayoutStyle.UNRELATED)
                        .add(jLabel3, GroupLayout.PREFERRED_SIZE, 41, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(jPanelOccurencesLayout.createParallelGroup(GroupLayout.LEADING)
                            .add(jPanelOccurencesLayout.createSequentialGroup()
                                .add(jButtonPrevious)
                                .add(1, 1, 1)
                                .add(jButtonNext, GroupLayout.PREFERRED_SIZE, 78, GroupLayout.PREFERRED_SIZE))
                            .add(jTextFieldSample, GroupLayout.PREFERRED_SIZE, 152, GroupLayout.PREFERRED_SIZE))
                        .addPreferredGap(LayoutStyle.UNRELATED)
                        .add(jCheckBoxBarren)
                        .add(0, 0, Short.MAX_VALUE))
                    .add(jPanelOccurencesLayout.createSequentialGroup()
                        .add(jPanelOccurencesLayout.createParallelGroup(GroupLayout.LEADING, false)
                            .add(jToolBarOccUndo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                            .add(jButtonOccEdit, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .add(jButtonDeleteOccurences, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .add(jButtonOccEvent, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .add(jButtonOccComment, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .add(jButtonOccInsertPrev, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .add(jPanelTotals, GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE))
                        .addPreferredGap(LayoutStyle.UNRELATED)
                        .add(jSplitPane1)))
                .addContainerGap())
        );
        jPanelOccurencesLayout.setVerticalGroup(
            jPanelOccurencesLayout.createParallelGroup(GroupLayout.LEADING)
            .add(jPanelOccurencesLayout.createSequentialGroup()
                .addContainerGap()
                .add(jPanelOccurencesLayout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jTextFieldDiscipline, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                    .add(jTextFieldSample, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .add(jLabel3)
                    .add(jCheckBoxBarren, GroupLayout.PREFERRED_SIZE, 23, GroupLayout.PREFERRED_SIZE)
                    .add(jLabel5))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jPanelOccurencesLayout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabel6)
                    .add(jTextFieldAnalyst, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .add(jButtonPrevious)
                    .add(jButtonNext))
                .add(15, 15, 15)
                .add(jSeparator1, GroupLayout.PREFERRED_SIZE, 8, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jPanelOccurencesLayout.createParallelGroup(GroupLayout.LEADING)
                    .add(jPanelOccurencesLayout.createSequentialGroup()
                        .add(jToolBarOccUndo, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.UNRELATED)
                        .add(jButtonOccEdit)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(jButtonDeleteOccurences, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(jButtonOccEvent)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(jButtonOccComment)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(jButtonOccInsertPrev)
                        .addPreferredGap(LayoutStyle.UNRELATED)
                        .add(jPanelTotals, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .add(0, 0, Short.MAX_VALUE))
                    .add(jSplitPane1, GroupLayout.DEFAULT_SIZE, 525, Short.MAX_VALUE)))
        );

        // Occurrences is tab index 2, before the Interpretations and Charts tabs inserted by init.
        jTabbedPaneSampleData.addTab("Occurrences", new ImageIcon(getClass().getResource("/rensaza/icon_new/FrameSamples_OccTab.png")), jPanelOccurences);

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(jTabbedPaneSampleData, GroupLayout.DEFAULT_SIZE, 817, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(jTabbedPaneSampleData, GroupLayout.DEFAULT_SIZE, 647, Short.MAX_VALUE)
        );
    }// </editor-fold>//GEN-END:initComponents

    private void jButtonAddSampleActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonAddSampleActionPerformed
        // The sample dialog saves the sample itself; on OK the new sample is observed and
        // selected.
        DialogSample dialog = new DialogSample(parent, true, sbdb, well, units, null, true);
        dialog.setVisible(true);
        if (dialog.isOK) {
            try {
                dialog.sample.addObserver(this);
                setSelectedSample(dialog.sample);
                // The user may ask for an empty analysis with the new sample; the suite is taken
                // as in sampleGenerate, and cancelling the suite choice adds none.
                if(dialog.addAnalysis) {
                    AnalystHeader hdr = null;
                    if(well.getAnalystHeaders().size() == 1){
                        hdr = well.getAnalystHeaders().get(0);
                    } else {
                        DialogAnalystHeaders dialogAnalystHeaders = new DialogAnalystHeaders(parent, true, sbdb, well, true);
                        dialogAnalystHeaders.setLocationRelativeTo(parent);
                        dialogAnalystHeaders.setVisible(true);
                        hdr = dialogAnalystHeaders.selection;
                    }
                    if(hdr != null) {
                            Smpdtl smpdtl = dialog.sample.addDtl(
                                    well.getWellID(),
                                    hdr,
                                    Smpdtl.AnalysisType.PREPARED,
                                    "", "", "",
                                    0.0f, 0.0f, 0.0f, 0.0f, 0, 0, 0);
                            sbdb.commit();
                            well.setDataChanged();
                            well.notifyObservers(Smpdtl.class);
                            // Shows the new analysis on the occurrences tab, clearing the filters
                            // on the way.
                            setSmpdtl(smpdtl);
                    }
                }
            } catch (Exception e) {
                SB.showStackError("Error adding sample: ", e);
                e.printStackTrace();
            }
        }
    }//GEN-LAST:event_jButtonAddSampleActionPerformed

    private void jButtonEditSampleActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonEditSampleActionPerformed
        if (jTableSamples.getSelectedRowCount() != 1) {
            JOptionPane.showMessageDialog(parent, "Select one sample to edit", parent.getTitle(), JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        try {
            Sample sample = tableModelSamples.getSamples().get(tableSorterSamples.getIndexOf(jTableSamples.getSelectedRow()));
            DialogSample dialog = new DialogSample(parent, true, sbdb, well, units, sample, false);
            dialog.setVisible(true);
            if (dialog.isOK) {
                // After an edit the sample's order may change, so the table is redrawn and the
                // edited sample reselected through its model index.
                jTableSamples.clearSelection();
                tableSorterSamples.fireTableDataChanged();
                int index = tableSorterSamples.getRowOf(tableModelSamples.getSamples().indexOf(dialog.sample));
                if (index >= 0) {
                    jTableSamples.getSelectionModel().setSelectionInterval(index, index);
                }
            }
        } catch (Exception e) {
            SB.showStackError("Error", e);
        }
    }//GEN-LAST:event_jButtonEditSampleActionPerformed

    /**
     * Deletes the selected samples after checks and one confirmation; the samples are taken from
     * the well's sample list at the sorter-mapped indexes.
     */
    private void jButtonDeleteSamplesActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonDeleteSamplesActionPerformed
        int selected[] = jTableSamples.getSelectedRows();
        if (selected.length == 0) {
            JOptionPane.showMessageDialog(parent, "No samples selected", parent.getTitle(), JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        LinkedList<Sample> samples = new LinkedList<Sample>();
        try {
            for (int i : selected) {
                samples.add(well.getSamples().get(tableSorterSamples.getIndexOf(i)));
            }
            for (Sample sample : samples) {
                // Any sample with interpreted data blocks the whole delete; the returned non-zero
                // type indexes the data type name in the message.
                int dType = well.hasSampleIGD(sample);
                if(dType != 0) {
                    String msg = "Can't delete sample '" + sample.toString(units)
                            + "' because of associated interpreted data, which should be deleted first."
                            + "\nData type: " + SBdb.dTypeNames[dType];
                    JOptionPane.showMessageDialog(parent, msg, parent.getTitle(), JOptionPane.INFORMATION_MESSAGE);
                    return;
                }
            }
            if (samples.size() > 0) {
                String msg = "Really delete " + (samples.size() > 1 ? "these " + samples.size() + " samples?" : "this sample?");
                // The confirmation states how many analyses will go with the samples. Example: two
                // samples with three and one analyses give "Really delete these 2 samples?" and "4
                // analyses will also be deleted."
                int analyses = 0;
                for (Sample s : samples) {
                    analyses += s.getAnalyses().size();
                }
                if (analyses > 0) {
                    msg += "\n" + analyses + (analyses == 1 ? " analysis" : " analyses") + " will also be deleted.";
                }
                if (JOptionPane.showConfirmDialog(parent, msg, parent.getTitle(), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
                    return;
                }
                for (Sample sample : samples) {
                    well.deleteSample(sample);
                }
                well.setDataChanged();
                // Notifying with a sample makes update() take the Sample branch, which re-sorts
                // samples, reloads analyses and recounts the label.
                well.notifyObservers(samples.get(0));
                sbdb.commit();
            }
        } catch (Exception e) {
            SB.showStackError("Error", e);
        }
    }//GEN-LAST:event_jButtonDeleteSamplesActionPerformed

    private void jTableSamplesMouseClicked(MouseEvent evt) {//GEN-FIRST:event_jTableSamplesMouseClicked
        if (evt.getClickCount() > 1) {
            // The clicked column is converted to its model index, so the double-click action
            // follows the column even after the user reorders columns.
            int col = jTableSamples.getColumnModel().getColumn(jTableSamples.getSelectedColumn()).getModelIndex();
            int row = jTableSamples.getSelectedRow();
            Sample sample;
            try {
                sample = tableModelSamples.getSamples().get(tableSorterSamples.getIndexOf(row));
            } catch (Exception e) {
                SB.showStackError("Error", e);
                return;
            }
            // Model column 10 opens the lithology dialog, 9 the age dialog for the loaded version,
            // 5 the sample's analyses, and any other column the sample editor.
            if (col == 10 && sample != null) {
                try {
                    DialogSampleLithology dialog = new DialogSampleLithology(parent, true, sbdb, well, sample);
                    dialog.setLocationRelativeTo(jScrollPaneSamples);
                    dialog.setVisible(true);
                    if (dialog.isOK()) {
                        tableSorterSamples.fireTableDataChanged();
                    }
                } catch (Exception e) {
                    SB.showStackError("Error", e);
                }
            } else if (col == 9 && sample != null) {
                try {
                    WellInterp wellInterp = getInterp();
                    if (wellInterp != null) {
                        DialogSampleAge dialogSA = new DialogSampleAge(parent, true, well, sample, wellInterp.getHeader().getInterpID());
                        dialogSA.setLocationRelativeTo(parent);
                        dialogSA.setVisible(true);
                        if (dialogSA.isOK) {
                            tableSorterSamples.fireTableDataChanged();
                        }
                    } else {
                        JOptionPane.showMessageDialog(parent, "Select a version", parent.getTitle(), JOptionPane.INFORMATION_MESSAGE);
                    }
                } catch (Exception e) {
                    SB.showStackError("Error", e);
                }
            } else if(col == 5 && sample != null) {//analysis column
                // With no analyses the add-analysis flow runs; if it is cancelled the tab stays as
                // it was.
                if(sample.getAnalyses().isEmpty()) {
                    addAnalysis(true);
                    if(sample.getAnalyses().isEmpty())//dialog may have been cancelled
                        return;
                } else {
                    // Every listed analysis of this sample is selected, mapping model positions to
                    // view rows; analyses hidden by the filters cannot be selected.
                    List<Smpdtl> smpdtls = tableModelAnalyses.getSmpdtls();
                    boolean first = true;
                    int i = 0;
                    for(Smpdtl dtl : smpdtls){
                        if(dtl.getSample() == sample) {
                            int index = tableSorterAnalyses.getRowOf(i);
                            if(first){
                                jTableAnalyses.setRowSelectionInterval(index, index);
                                first = false;
                            } else {
                                jTableAnalyses.addRowSelectionInterval(index, index);
                            }
                        }
                        i++;
                    }
                }
                jTabbedPaneSampleData.setSelectedComponent(jPanelAnalyses);
            } else {
                //edit the sample
                jButtonEditSampleActionPerformed(null);
            }
        }
    }//GEN-LAST:event_jTableSamplesMouseClicked

    private void jButtonAddSampleSmpdtlActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonAddSampleSmpdtlActionPerformed
        if(addAnalysis(true)) {
            jTabbedPaneSampleData.setSelectedComponent(jPanelAnalyses);
        }
    }//GEN-LAST:event_jButtonAddSampleSmpdtlActionPerformed

    /**
     * Double-click on a row will display occurrences tab
     */
    private void jTableAnalysesMouseClicked(MouseEvent evt) {//GEN-FIRST:event_jTableAnalysesMouseClicked
        if (evt.getClickCount() > 1) {
            // Double-clicking an analysis shows it on the occurrences tab and in any open overlay.
            showOccurrences();
            updateOverlay();
        }
    }//GEN-LAST:event_jTableAnalysesMouseClicked

    private void jComboBoxDisciplineActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jComboBoxDisciplineActionPerformed
        Discipline d;
        Object o = jComboBoxDiscipline.getSelectedItem();
        if (o instanceof Discipline) {
            d = (Discipline)o;
        } else {
            d = null;
        }
        // Only a real change of discipline reloads the analyses.
        if (d != discID) {
            discID = d;
            refreshAnalyses();
        }
    }//GEN-LAST:event_jComboBoxDisciplineActionPerformed

    private void jComboBoxAnalystActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jComboBoxAnalystActionPerformed
        String tempAnalyst = (String) jComboBoxAnalyst.getSelectedItem();
        // "<all>" is stored as the empty analyst string, and the list reloads only when the
        // analyst actually changes.
        if (tempAnalyst.equals(ALL_STRING)) {
            tempAnalyst = "";
        }
        if (tempAnalyst != null && !tempAnalyst.equals(analystString)) {
            try {
                analystString = tempAnalyst;
                refreshAnalyses();
            } catch (Exception e) {
                JOptionPane.showMessageDialog(parent, "Error getting analyst", parent.getTitle(), JOptionPane.ERROR_MESSAGE);
            }
        }
    }//GEN-LAST:event_jComboBoxAnalystActionPerformed

    private void jButtonAnalystHeaderActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonAnalystHeaderActionPerformed
        try {
            DialogAnalystHeaders dialog = new DialogAnalystHeaders(parent, true, sbdb, well, false);
            dialog.setLocationRelativeTo(this);
            dialog.setVisible(true);
        } catch (Exception e) {
            SB.showStackError("Error creating dialog", e);
        }
    }//GEN-LAST:event_jButtonAnalystHeaderActionPerformed

    private void jButtonAddSmpdtlActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonAddSmpdtlActionPerformed
        addAnalysis(false);
    }//GEN-LAST:event_jButtonAddSmpdtlActionPerformed

    private void jButtonEditSmpdtlActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonEditSmpdtlActionPerformed
        editAnalysis();
    }//GEN-LAST:event_jButtonEditSmpdtlActionPerformed

    private void jButtonDeleteSmpdtlActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonDeleteSmpdtlActionPerformed
        // Deletes the selected analyses after one confirmation, committing each separately, then
        // reloads the list and notifies the well with Smpdtl.class.
        if (jTableAnalyses.getSelectedRowCount() < 1) {
            JOptionPane.showMessageDialog(parent, "Select one or more analyses from the list", parent.getTitle(), JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        LinkedList<Smpdtl> smpdtls = new LinkedList<Smpdtl>();
        int selection[] = jTableAnalyses.getSelectedRows();
        for (int i : selection) {
            Smpdtl smpdtl = tableModelAnalyses.getSmpdtls().get(tableSorterAnalyses.getIndexOf(i));
            smpdtls.add(smpdtl);
        }
        try {
            String msg = "Really delete " + (smpdtls.size() == 1 ? "this analysis?" : "these " + smpdtls.size() + " analyses?");
            int nImageSets = 0;
            int nImages = 0;
            // The warning counts every non-empty image set on the analyses' occurrences. Example:
            // sets of 3 and 1 images give "2 image sets (4 images) will also be deleted."
            for(Smpdtl dtl : smpdtls){
                for(TaxonOcc occ : dtl.getOccurUnsorted()){
                    ImageSet set = occ.getImageSet();
                    if(set != null && set.getSize() != 0){
                        nImageSets++;
                        nImages += set.getSize();
                    }
                }
            }
            if(nImageSets > 0){
                msg += "\n" + nImageSets + " image set" + (nImageSets > 1 ? "s (" : " (") + nImages + " image" + (nImages > 1 ? "s)" : ")") + " will also be deleted.";
            }
            if (JOptionPane.showConfirmDialog(parent, msg, parent.getTitle(), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
                return;
            }
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            Sample lastSample = null;
            for (Smpdtl smpdtl : smpdtls) {
                // The sample is fetched from the well by its id before the analysis is removed
                // from it.
                Sample sample = well.getSample(smpdtl.getSample().getSampID());
                sample.deleteDtl(well.getWellID(), smpdtl.getHeader().getAnalyID(), smpdtl);
                sbdb.commit();
                lastSample = sample;
            }
            lastSample.notifyObservers();
            jTableAnalyses.clearSelection();
            refreshAnalyses();
            well.setDataChanged();
            well.notifyObservers(Smpdtl.class);
        } catch (SQLException ex) {
            SB.showStackError("SQLError", ex);
            sbdb.doRollback();
        } catch (Exception ex) {
            SB.showStackError("Error", ex);
        } finally {
            // The finally block restores the cursor on every exit path.
            setCursor(Cursor.getDefaultCursor());
        }
    }//GEN-LAST:event_jButtonDeleteSmpdtlActionPerformed

    private void jComboBoxAnalysisNumberActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jComboBoxAnalysisNumberActionPerformed

        int tempNo = 0;
        try {
            // The cast fails for "<all>", leaving tempNo at 0, the no-suite-filter value.
            tempNo = (Integer) jComboBoxAnalysisNumber.getSelectedItem();
        } catch (Exception e) {
        //non-numeric entry such as <all> means no suite filter
        }
        if (tempNo != analyNo) {
            try {
                analyNo = tempNo;
                refreshAnalyses();
            } catch (Exception e) {
                JOptionPane.showMessageDialog(parent, "Error getting analyst", parent.getTitle(), JOptionPane.ERROR_MESSAGE);
            }
        }
    }//GEN-LAST:event_jComboBoxAnalysisNumberActionPerformed

    private void jTextFieldSampleFocusGained(FocusEvent evt) {//GEN-FIRST:event_jTextFieldSampleFocusGained
        jTextFieldSample.setSelectionStart(0);
        jTextFieldSample.setSelectionEnd(jTextFieldSample.getText().length());
    }//GEN-LAST:event_jTextFieldSampleFocusGained

    private void jButtonNextActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonNextActionPerformed
        try {
            nextOcc(true);
        } catch (SBException se) {
            JOptionPane.showMessageDialog(parent, se.getMessage(), parent.getTitle(), JOptionPane.WARNING_MESSAGE);
        }
    }//GEN-LAST:event_jButtonNextActionPerformed

    private void jButtonPreviousActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonPreviousActionPerformed
        try {
            nextOcc(false);
        } catch (SBException se) {
            JOptionPane.showMessageDialog(parent, se.getMessage(), parent.getTitle(), JOptionPane.WARNING_MESSAGE);
        }
    }//GEN-LAST:event_jButtonPreviousActionPerformed

    /**
     * Steps the analyses selection one row up or down and shows that analysis; at either end it
     * throws SBException with a message the buttons display.
     */
    void nextOcc(boolean forward) throws SBException {
        // Any cell edit in progress is finished first, so it is saved to the analysis being left.
        stopCellEditor();
        //ensure selection is in list of analyses
        int selectedRow = jTableAnalyses.getSelectedRow();
        if (selectedRow < 0) {
            throw new SBException("Make a selection from list of Analyses");
        }
        if (forward) {
            selectedRow++;
        } else {
            selectedRow--;
        }
        try {
            // getIndexOf serves only as a range check; an exception from it becomes the "no next"
            // or "no previous" message. Example: with 10 rows and row 9 selected, moving forward
            // asks for row 10.
            tableSorterAnalyses.getIndexOf(selectedRow);
        } catch (Exception e) {
            throw new SBException("There is no " + (forward ? "next" : "previous") + " sample in selected data set");
        }
        jTableAnalyses.getSelectionModel().setSelectionInterval(selectedRow, selectedRow);
        // If the user refused to lose unsaved occurrences, the selection moves back to the
        // analysis still shown.
        if (!showOccurrences()) {
            if (forward) {
                selectedRow--;
                jTableAnalyses.getSelectionModel().setSelectionInterval(selectedRow, selectedRow);
            } else {
                selectedRow++;
                jTableAnalyses.getSelectionModel().setSelectionInterval(selectedRow, selectedRow);
            }
        }
        updateComments();
        updateOverlay();
        updateTotals();
        // Picklists are restored for the newly shown analysis.
        for(JPanelPicklist picklist : parent.getPicklists()) {
            picklist.restorePicklist();
        }
    }

    private void jCheckBoxBarrenActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jCheckBoxBarrenActionPerformed

        Smpdtl smpdtl = tableModelOcc.smpdtl;
        // Acts only when the box and the stored flag disagree. Marking an analysis with
        // occurrences as barren asks to clear them, and any answer but yes resets the box.
        if (jCheckBoxBarren.isSelected() != smpdtl.getBarren()) {
            //if changing false to true and there are some occ's, prompt to confirm
            if (!smpdtl.getBarren() && smpdtl.getOccur().size() > 0
            && JOptionPane.showConfirmDialog(parent, "Clear occurrences?", parent.getTitle(),
                JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) != 0)
            {
                jCheckBoxBarren.setSelected(false);
                return;
            }
            try {
                // The flag change may return an undo edit; null means nothing to undo.
                UndoableEdit e = smpdtl.setBarren(well.getWellID(), jCheckBoxBarren.isSelected());
                if(e != null)
                    undoSupportOccs.postEdit(e);
                smpdtl.notifyObservers();
                sbdb.commit();
            } catch (Exception ex) {
                SB.showStackError("Error setting barren flag", ex);
                sbdb.doRollback();
            }
        }
    }//GEN-LAST:event_jCheckBoxBarrenActionPerformed

    private void jButtonDeleteOccurencesActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonDeleteOccurencesActionPerformed
        stopCellEditor();
        if (jTableOccurrences.getSelectedRowCount() == 0) {
            JOptionPane.showMessageDialog(parent, "No occurrences selected.", parent.getTitle(), JOptionPane.WARNING_MESSAGE);
            return;
        }
        int[] selection = jTableOccurrences.getSelectedRows();
        // One unsaved row among the selection aborts the delete with a beep, since unsaved rows
        // are not stored occurrences.
        for(int i : selection){
            if (!tableModelOcc.getSaved(tableSorterOcc.getIndexOf(i))) {
                getToolkit().beep();
                return;
            }
        }
        Smpdtl smpdtl = tableModelOcc.smpdtl;
        // Example: three selected rows give "Really delete these 3 occurrences?"; a single row
        // gives "Really delete this occurrence?".
        String msg = "Really delete " + (selection.length > 1 ? "these " + selection.length + " " : "this ") + "occurrence" + (selection.length > 1 ? "s?" : "?");
        int nImageSets = 0;
        int nImages = 0;
        try{
            for(int i : selection){
                ImageSet set = smpdtl.getOccur().get(tableSorterOcc.getIndexOf(i)).getImageSet();
                if(set != null && set.getSize() != 0){
                    nImageSets++;
                    nImages += set.getSize();
                }
            }
            if(nImageSets > 0){
                msg += "\n" + nImageSets + " image set" + (nImageSets > 1 ? "s (" : " (") + nImages + " image" + (nImages > 1 ? "s)" : ")") + " will also be deleted.";
                // The extra note warns that undo may not bring deleted image sets back.
                msg += "\nImage sets may not be restored by undo actions.";
            }
            int opt = JOptionPane.showConfirmDialog(parent, msg,
                    parent.getTitle(),
                    JOptionPane.YES_NO_OPTION,
                    JOptionPane.QUESTION_MESSAGE);
            if (opt != JOptionPane.YES_OPTION) {
                return;
            }
            LinkedList<TaxonOcc> toDelete = new LinkedList<TaxonOcc>();
            for(int i : selection){
                toDelete.add(smpdtl.getOccur().get(tableSorterOcc.getIndexOf(i)));
            }
            // All selected occurrences are deleted as one undoable edit.
            undoSupportOccs.postEdit(smpdtl.deleteOccs(well.getWellID(), toDelete));
            sbdb.commit();
        } catch (SQLException ex) {
            SB.showStackError("SQLError", ex);
            sbdb.doRollback();
        } catch (SBPrivilegeException ex) {
            // A privilege refusal is shown as a warning and, unlike the other failures, does not
            // roll back.
            JOptionPane.showMessageDialog(parent, ex.getMessage(), parent.getTitle(), JOptionPane.WARNING_MESSAGE);
        } catch (SBException ex) {
            SB.showStackError("Error", ex);
            sbdb.doRollback();
        }
        // Selection is cleared and observers notified whether or not the delete went through.
        jTableOccurrences.clearSelection();
        smpdtl.notifyObservers();
    }//GEN-LAST:event_jButtonDeleteOccurencesActionPerformed

    /**
     * Create a well event from the selected occurrence
     * @param evt
     */
    private void jButtonOccEventActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonOccEventActionPerformed
        stopCellEditor();
        if (jTableOccurrences.getSelectedRowCount() == 0) {
            JOptionPane.showMessageDialog(parent, "Select an occurrence to create a well event from", parent.getTitle(), JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        int selection = jTableOccurrences.getSelectedRow();
        // Events can be made only from saved occurrences and only with an interpretation version
        // loaded.
        if (!tableModelOcc.getSaved(tableSorterOcc.getIndexOf(selection))) {
            JOptionPane.showMessageDialog(parent, "Cannot create event for unsaved occurrence", parent.getTitle(), JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        WellInterp wellInterp = getInterp();
        if(wellInterp == null) {
            JOptionPane.showMessageDialog(parent, "Select a version", parent.getTitle(), JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        if (selection < 0) {
            JOptionPane.showMessageDialog(parent, "Select an occurrence", parent.getTitle(), JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        try {
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            // The analysis comes from the analyses selection, and the taxon from the occurrence
            // row mapped into its unsorted occurrence list.
            Smpdtl smpdtl = tableModelAnalyses.getSmpdtls().get(tableSorterAnalyses.getIndexOf(jTableAnalyses.getSelectedRow()));
            if (smpdtl != null) {
                //get selected taxon
                Taxon taxon = smpdtl.getOccurUnsorted().get(tableSorterOcc.getIndexOf(selection)).getTaxon();
                SBEvent event;
                //get events allocated for this taxon
                List<SBEvent> list = sbdb.getSBEvents(taxon.getSpecID());
                if(list != null && !list.isEmpty()) {
                    //events all present, pick from them
                    DialogSelectEvent dialog = new DialogSelectEvent(parent, true, sbdb, list);
                    dialog.setLocation(jButtonOccEvent.getLocationOnScreen());
                    dialog.setVisible(true);
                    if(dialog.selection == null)
                        return;
                    event = dialog.selection;
                } else {
                    int opt = JOptionPane.showConfirmDialog(parent,
                            "There are no events available in the event dictionary for selected taxon.\nDo you want to add it to the dictionary?",
                            parent.getTitle(),
                            JOptionPane.YES_NO_OPTION,
                            JOptionPane.QUESTION_MESSAGE);
                    if(opt != JOptionPane.YES_OPTION)
                        return;
                    DialogEvent dialogEvent = new DialogEvent(parent, true, sbdb, null, null);
                    dialogEvent.setTaxon(taxon);
                    dialogEvent.setLocation(jButtonOccEvent.getLocationOnScreen());
                    dialogEvent.setVisible(true);
                    if(dialogEvent.sbEvent == null)
                        return;
                    event = dialogEvent.sbEvent;
                }
                // The well-event dialog starts at this analysis's sample, discipline and analyst.
                DialogWellEvent dialog = new DialogWellEvent(parent, true, sbdb, well, wellInterp, units, null, smpdtl.getSample(), event, null);
                dialog.setSmpdtl(smpdtl.getDiscID(), smpdtl.getAnalyst());
                dialog.setLocation(jButtonOccEvent.getLocationOnScreen());
                dialog.setVisible(true);
            }
        } catch (Exception e) {
            SB.showStackError("Error opening dialog", e);
        } finally {
            setCursor(Cursor.getDefaultCursor());
        }
    }//GEN-LAST:event_jButtonOccEventActionPerformed

    private void jTableOccurrencesMouseClicked(MouseEvent evt) {//GEN-FIRST:event_jTableOccurrencesMouseClicked
        // With the multi-click option any click count above one triggers, otherwise only an exact
        // double-click.
        if ((parent.isMultiClick() && evt.getClickCount() > 1) || (!parent.isMultiClick()
                && evt.getClickCount() == 2)) {
            try {
                int selectedRow = jTableOccurrences.getSelectedRow();
                if(selectedRow < 0) {
                    return;
                }
                Object o = tableModelOcc.getOcc(tableSorterOcc.getIndexOf(selectedRow));
                if (o != null) {
                    boolean saved = true;
                    // An unsaved row accepts only the left button; other buttons beep.
                    if (!tableModelOcc.getSaved(tableSorterOcc.getIndexOf(selectedRow))) {
                        if (evt.getButton() != MouseEvent.BUTTON1) {
                            getToolkit().beep();
                            return;
                        }
                        saved = false;
                    }
                    // In logging mode a click changes abundance; otherwise it opens the edit
                    // dialog for saved occurrences only.
                    if (parent.getLogging()) {
                        TaxonOcc newFss = null;
                        if (parent.isNumeric()) {
                            //check the total count limit
                            if (parent.getPicklistTotaliser() > 0) {
                                int total = tableModelOcc.smpdtl.getTotalCount();
                                if (total >= parent.getPicklistTotaliser()) {
                                    getToolkit().beep();
                                    if (JPanelPicklist.getSampleTotalMessage()) {
                                        JOptionPane.showMessageDialog(this, "Total count reached", "Samples", JOptionPane.INFORMATION_MESSAGE);
                                        JPanelPicklist.setSampleTotalMessage();//reset flag
                                    }
                                    return;
                                }
                            }
                            // The size fraction is always 0 here, so clicks count into the main
                            // count.
                            int sizeFraction = 0;
                            // The first click on an unsaved row stores it with a count of 1; later
                            // clicks on the saved row increment it.
                            if (!saved) {//is unsaved occurrence added to table by picklist - first click is add, subsequent are increment
                                TaxonOcc.Builder occBuilder = (TaxonOcc.Builder) o;
                                tableModelOcc.unsaved.remove(occBuilder);
                                occBuilder.count(1);
                                Smpdtl.OccAddDelete edit = tableModelOcc.smpdtl.insertOccurrence(occBuilder, well.getWellID());
                                newFss = edit.getOccurrence();
                                undoSupportOccs.postEdit(edit);
                            } else {
                                TaxonOcc fss = (TaxonOcc) o;
                                // Other buttons decrement, refused with a beep when the abundance
                                // is "+" or the medium count is already 0.
                                if (evt.getButton() != MouseEvent.BUTTON1 && (fss.getSubAbund(true).equals("+") || sizeFraction == 0 && fss.getMedium() == 0)) {
                                    getToolkit().beep();
                                    return;
                                }
                                // The left button adds 1 and any other button subtracts 1.
                                UndoableEdit edit = tableModelOcc.smpdtl.incrementOcc(well.getWellID(), tableModelOcc.smpdtl.getSample().getSampID(), fss, sizeFraction, evt.getButton() == MouseEvent.BUTTON1 ? 1 : -1, true);
                                undoSupportOccs.postEdit(edit);
                            }
                        } else {//semi-quant
                            // In semi-quantitative mode a click on an unsaved row stores it as
                            // built, and the new row is selected.
                            if (!saved) {
                                //Unsaved occurrence
                                tableModelOcc.unsaved.remove((TaxonOcc.Builder)o);
                                Smpdtl.OccAddDelete addition = tableModelOcc.smpdtl.insertOccurrence((TaxonOcc.Builder)o, well.getWellID());
                                undoSupportOccs.postEdit(addition);
                                newFss = addition.getOccurrence();
                                int select = tableSorterOcc.getRowOf(tableModelOcc.smpdtl.getOccur().indexOf(newFss));
                                jTableOccurrences.setRowSelectionInterval(select, select);
                            } else {
                                TaxonOcc fss = (TaxonOcc) o;
                                // Semi-quantitative steps need the suite's abundance scheme.
                                if (tableModelOcc.smpdtl.getHeader().getAbnSchID() <= 0) {
                                    JOptionPane.showMessageDialog(parent, "You must set an abundance scheme for this analyst suite\nbefore recording semi-quantitative data.", "Edit abundance", JOptionPane.WARNING_MESSAGE);
                                    return;
                                }
                                AbnScheme sch = sbdb.getAbnScheme(tableModelOcc.smpdtl.getHeader().getAbnSchID(), true);
                                // An occurrence that already has counts cannot also take
                                // semi-quantitative classes; stepping goes on only if the user
                                // agrees to drop the counts.
                                if (fss.getTotalCount() > 0) {
                                    if (JOptionPane.showConfirmDialog(parent, "You can't mix semi-quantitative and quantitative abundance.\nDelete quantitative data?", "Edit abundance", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
                                        return;
                                    }
                                }
                                // Stepping down is refused when there is no class or the class is
                                // "+", and stepping up is refused at the top class. Example: in a
                                // five-class scheme, entry 4 is the highest.
                                if (evt.getButton() != MouseEvent.BUTTON1 && (fss.getSubAbund().isEmpty() || fss.getSubAbund(true).equals("+"))) {
                                    getToolkit().beep();
                                    return;
                                }
                                if (evt.getButton() == MouseEvent.BUTTON1 && fss.getSubAbund().equals(sch.getEntry(sch.getNClasses() - 1))) {
                                    getToolkit().beep();
                                    return;
                                }
                                UndoableEdit edit = tableModelOcc.smpdtl.incrementOcc(well.getWellID(), tableModelOcc.smpdtl.getSample().getSampID(), fss, 0, evt.getButton() == MouseEvent.BUTTON1 ? 1 : -1, false);
                                undoSupportOccs.postEdit(edit);
                            }
                        }
                        // Each click commits at once, then the table is re-sorted and the clicked
                        // or new occurrence selected again.
                        sbdb.commit();
                        tableModelOcc.smpdtl.notifyObservers();
                        tableSorterOcc.sort(this);
                        if (!saved && newFss != null) {
                            int select = tableSorterOcc.getRowOf(tableModelOcc.smpdtl.getOccur().indexOf(newFss));
                            jTableOccurrences.setRowSelectionInterval(select, select);
                        } else {//just reinstate the selection
                            int select = tableSorterOcc.getRowOf(tableModelOcc.smpdtl.getOccur().indexOf((TaxonOcc) o));
                            jTableOccurrences.setRowSelectionInterval(select, select);
                        }
                        if(parent.playOccSounds()) {
                            parent.playOccSound();
                        }
                    } else {
                        if (!saved) {
                            System.out.println("Didn't edit unsaved occ");
                            return;
                        }
                        editOccurrence((TaxonOcc) o);
                    }
                }
            } catch (SQLException ex) {
                SB.showStackError("SQL Error", ex);
                sbdb.doRollback();
            } catch (Exception ex) {
                SB.showStackError("SQL Error", ex);
                sbdb.doRollback();
            }
        } else if (!evt.isShiftDown() && !evt.isControlDown() && !evt.isMetaDown()) {//reset multiple selection
            jTableOccurrences.changeSelection(jTableOccurrences.getSelectedRow(), jTableOccurrences.getSelectedColumn(), false, false);
        }
    }//GEN-LAST:event_jTableOccurrencesMouseClicked

    private void editOccurrence(TaxonOcc fss) throws SQLException, SBException {
        stopCellEditor();
        // Edits made in the dialog feed the shared occurrence undo history through its undo
        // support.
        DialogOccurrence dialog = new DialogOccurrence(parent, true, sbdb, well, tableModelOcc.smpdtl, fss, null, false, false, false, false, parent.isCMF());
        dialog.setLocationRelativeTo(jScrollPaneOccurences);
        dialog.undoSupport.addUndoableEditListener(undoManagerOccs);
        dialog.setVisible(true);
    }

    private void jTabbedPaneSampleDataMouseClicked(MouseEvent evt) {//GEN-FIRST:event_jTabbedPaneSampleDataMouseClicked
        if (jTabbedPaneSampleData.getSelectedComponent() == jPanelOccurences) {
            // If the occurrences tab cannot show an analysis because the user kept unsaved data,
            // the Analyses tab is selected again.
            if (!showOccurrences()) {
                jTabbedPaneSampleData.setSelectedComponent(jPanelAnalyses);
            }
            updateOverlay();
        }
    }//GEN-LAST:event_jTabbedPaneSampleDataMouseClicked

    private void jTabbedPaneSampleDataStateChanged(ChangeEvent evt) {//GEN-FIRST:event_jTabbedPaneSampleDataStateChanged
        // Every tab change re-checks the licence through the top frame; when it fails the user is
        // told and the parent exits.
        if (!parent.parent.checkRLMlicence()) {
            JOptionPane.showMessageDialog(parent, "StrataBugs licence no longer available.", "StrataBugs", JOptionPane.ERROR_MESSAGE);
            parent.exit(false);
            return;
        }
        // Finishes any cell edit before the tab changes.
        stopCellEditor();
        if(jTabbedPaneSampleData.getSelectedComponent() == jPanelCharts) {
            // The chart panel is brought up to date whenever its tab is selected.
            jPanelCharts.stateChanged();
            if(parent.getWellPanel().getInterp() == null){
            }
        }
    }//GEN-LAST:event_jTabbedPaneSampleDataStateChanged

    private void jRadioButtonMetresActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jRadioButtonMetresActionPerformed
        if (units != 'M') {
            setUnits('M');
        }
    }//GEN-LAST:event_jRadioButtonMetresActionPerformed

    private void jRadioButtonFeetActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jRadioButtonFeetActionPerformed
        if (units != 'F') {
            setUnits('F');
        }
    }//GEN-LAST:event_jRadioButtonFeetActionPerformed

    private void jButtonOccEditActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonOccEditActionPerformed
        try {
            int selectedRow = jTableOccurrences.getSelectedRow();
            if(selectedRow < 0)
                return;
            if (!tableModelOcc.getSaved(tableSorterOcc.getIndexOf(selectedRow))) {
                getToolkit().beep();
                return;
            }
            // Only saved occurrences can be edited this way; unsaved rows beep.
            TaxonOcc fss = tableModelOcc.smpdtl.getOccur().get(tableSorterOcc.getIndexOf(selectedRow));
            if (fss != null) {
                editOccurrence(fss);
            }
        } catch (SQLException ex) {
            SB.showStackError("SQL Error", ex);
            sbdb.doRollback();
        } catch (Exception ex) {
            SB.showStackError("Error", ex);
            sbdb.doRollback();
        }
    }//GEN-LAST:event_jButtonOccEditActionPerformed

    private void jTableSamplesKeyPressed(KeyEvent evt) {//GEN-FIRST:event_jTableSamplesKeyPressed
        if (evt.getKeyCode() == KeyEvent.VK_DELETE) {
            jButtonDeleteSamplesActionPerformed(null);
        }
    }//GEN-LAST:event_jTableSamplesKeyPressed

    private void jTableAnalysesKeyPressed(KeyEvent evt) {//GEN-FIRST:event_jTableAnalysesKeyPressed
        if (evt.getKeyCode() == KeyEvent.VK_DELETE) {
            jButtonDeleteSmpdtlActionPerformed(null);
        }
    }//GEN-LAST:event_jTableAnalysesKeyPressed

    private void jTableOccurrencesKeyPressed(KeyEvent evt) {//GEN-FIRST:event_jTableOccurrencesKeyPressed
        if (evt.getKeyCode() == KeyEvent.VK_DELETE) {
            jButtonDeleteOccurencesActionPerformed(null);
        }
    }//GEN-LAST:event_jTableOccurrencesKeyPressed

    private void jButtonOccCommentActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonOccCommentActionPerformed
        editBiocomOcc(true);
    }//GEN-LAST:event_jButtonOccCommentActionPerformed

    /**
     * Opens the comment dialog for the selected analysis's sample, analyst and discipline, editing
     * the matching comment if there is one or starting a new one. With useSelection the names of
     * the selected saved taxa are added to the text.
     */
    private void editBiocomOcc(boolean useSelection) {
        stopCellEditor();
        WellInterp wellInterp = getInterp();
        if(wellInterp == null) {
            JOptionPane.showMessageDialog(parent, "No version selected", parent.getTitle(), JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        if(jTableAnalyses.getSelectedRowCount() == 0) {
            JOptionPane.showMessageDialog(this, "No analysis selected!", parent.getTitle(), JOptionPane.WARNING_MESSAGE);
            return;
        }
        try {
            Smpdtl smpdtl = tableModelAnalyses.getSmpdtls().get(tableSorterAnalyses.getIndexOf(jTableAnalyses.getSelectedRow()));
            if (smpdtl != null) {
                // Users restricted to another discipline are refused with a warning.
                if(sbdb.restrictedToDiscID(smpdtl.getDiscID())) {
                    throw new SBPrivilegeException("You can only add/edit data within " + sbdb.getUser().getDiscipline());
                }
                // Matches on top sample object, analyst id and discipline; the first match is
                // edited.
                Iterator<Biocom> it = wellInterp.getComments().iterator();
                Biocom comment = null;
                while(it.hasNext()) {
                    Biocom b = it.next();
                    if(b.getTopSample() == smpdtl.getSample()
                            && b.getAnalyst() == smpdtl.getHeader().getAnalystUsrid()
                            && b.getDiscID() == smpdtl.getHeader().getDiscID()) {
                        comment = b;
                        break;
                    }
                }
                DialogBiocom dialog;
                if(comment != null) {
                    dialog = new DialogBiocom(parent, true, sbdb, well, wellInterp, units, comment, null, null);
                } else {
                    dialog = new DialogBiocom(parent, true, sbdb, well, wellInterp, units, null, smpdtl.getSample(), null);
                    dialog.setAnalyst(smpdtl.getAnalyst());
                    dialog.setDiscipline(Discipline.getDisc(smpdtl.getDiscID()));
                }
                dialog.undoSupport.addUndoableEditListener(undoManagerOccs);
                if(useSelection) {
                    boolean abr = parent.isAbrBiocom();
                    String text = "";
                    int[] selection = jTableOccurrences.getSelectedRows();
                    // Unsaved rows are skipped and names are joined with ", ". Example: two saved
                    // rows give "TaxonA, TaxonB", abbreviated when the parent's option is on.
                    for(int i = 0; i < selection.length; i++) {
                        if(tableModelOcc.getSaved(tableSorterOcc.getIndexOf(selection[i]))) {
                            Taxon taxon = smpdtl.getOccur().get(tableSorterOcc.getIndexOf(selection[i])).getTaxon();
                            if(text.length() > 0)
                                text += ", ";
                            text += taxon.toGenString(abr, false);
                        }
                    }
                    dialog.addText(text);
                }
                dialog.setLocation(jButtonOccComment.getLocationOnScreen());
                dialog.setVisible(true);
                // The occurrence selection is cleared only when the dialog was accepted.
                if(dialog.isOK() && useSelection) {
                    jTableOccurrences.clearSelection();
                }
                updateComments();
            }
        } catch (SBPrivilegeException e) {
            JOptionPane.showMessageDialog(parent, e.getMessage(), parent.getTitle(), JOptionPane.WARNING_MESSAGE);
            e.printStackTrace();
        } catch (Exception e) {
            SB.showStackError("Error opening dialog", e);
        }
    }

    private void jTextAreaCommentsMouseClicked(MouseEvent evt) {//GEN-FIRST:event_jTextAreaCommentsMouseClicked
        // Double-click opens the comment dialog only while the placeholder shows, that is when no
        // comment exists yet.
        if(evt.getClickCount() > 1
                && jTextAreaComments.getText().equals(DEFAULT_COMMENT_TEXT)) {
            stopCellEditor();
            editBiocomOcc(true);
        }
    }//GEN-LAST:event_jTextAreaCommentsMouseClicked

    private void jTextAreaCommentsFocusLost(FocusEvent evt) {//GEN-FIRST:event_jTextAreaCommentsFocusLost
        // Runs when the comment area loses focus. Trimmed text equal to the placeholder is
        // ignored; empty text deletes the comment; any other changed text replaces it. Each change
        // is undoable and committed at once.
        String comment = jTextAreaComments.getText().trim();
        if(comment.equals(DEFAULT_COMMENT_TEXT))
            return;
        if(biocom != null)
        {
            // Users restricted to another discipline cannot change this comment.
            if(sbdb.restrictedToDiscID(biocom.getDiscID())) {
                JOptionPane.showMessageDialog(parent, "You can only add/edit data within " + sbdb.getUser().getDiscipline());
                return;
            }
            if(!biocom.getText().equals(comment))
            {
                try {
                    if(comment.isEmpty()) {
                        undoSupportOccs.postEdit(getInterp().deleteBiocom(biocom, well.getWellID()));
                        biocom = null;
                    } else {
                        // The new comment keeps the old discipline, analyst and top sample and
                        // takes only the new text.
                        Biocom.Builder builder = new Biocom.Builder(sbdb, biocom.getDiscipline(), biocom.getAnalyst(), biocom.getTopSample(), comment);
                        WellInterp.BiocomEdit edit = getInterp().updateBiocom(biocom, builder, well.getWellID());
                        biocom = edit.getBiocom();
                        getInterp().notifyObservers(biocom);
                        undoSupportOccs.postEdit(edit);
                    }
                    sbdb.commit();
                } catch (Exception ex) {
                    System.out.println("SQL: " + SB.sql);
                    SB.showStackError(ex.getMessage(), ex);
                    sbdb.doRollback();
                }
            }
        } else {
            System.out.println("Biocom null in focus lost!");
        }
    }//GEN-LAST:event_jTextAreaCommentsFocusLost

    private void jButtonShowAllActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonShowAllActionPerformed
        // Each reset fires its combo's listener, which reloads the analyses only if that filter
        // actually changes.
        jComboBoxDiscipline.setSelectedIndex(0);
        jComboBoxAnalyst.setSelectedIndex(0);
        jComboBoxAnalysisNumber.setSelectedIndex(0);
    }//GEN-LAST:event_jButtonShowAllActionPerformed

    private void jButtonSaveAsAnalysesActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonSaveAsAnalysesActionPerformed
        try {
            List<Smpdtl> selection = null;
            // With rows selected the user may limit the export to them; otherwise every listed row
            // is exported in view order.
            if(jTableAnalyses.getSelectedRowCount() > 0){
                int opt = JOptionPane.showConfirmDialog(this,
                        "Restrict output to the selected " + jTableAnalyses.getSelectedRowCount()
                        + " analyses only?",
                        parent.getTitle(),
                        JOptionPane.YES_NO_OPTION,
                        JOptionPane.QUESTION_MESSAGE);
                if(opt == JOptionPane.YES_OPTION){
                    selection = new LinkedList<Smpdtl>();
                    int[] selected = jTableAnalyses.getSelectedRows();
                    for(int i = 0; i < selected.length; i++) {
                        selection.add(tableModelAnalyses.getSmpdtls().get(tableSorterAnalyses.getIndexOf(selected[i])));
                    }
                }
            }
            if(selection == null) {
                selection = new LinkedList<Smpdtl>();
                for(int i = 0; i < jTableAnalyses.getRowCount(); i++) {
                    selection.add(tableModelAnalyses.getSmpdtls().get(tableSorterAnalyses.getIndexOf(i)));
                }
            }
            if(selection.isEmpty()){
                JOptionPane.showMessageDialog(this,
                        "No analyses to export",
                        parent.getTitle(),
                        JOptionPane.WARNING_MESSAGE);
                return;
            }
            // The last chosen export type is read from stored settings; any failure leaves it
            // empty.
            String pref = "";
            try{
                pref = Lastval.getString(sbdb, "SMPDTLTYPE");
            } catch (Exception e){
            }
            String[] extensions = {"csv", "zip"};
            String[] descriptions = {"CSV", "StrataBugs XML/ZIP"};
            // When the stored type is "csv" the two lists are swapped before being passed to the
            // file chooser.
            if(!pref.isEmpty() && pref.equals("csv")){
                extensions[0] = "zip";
                extensions[1] = "csv";
                descriptions[0] = "StrataBugs XML/ZIP";
                descriptions[1] = "CSV";
            }
            File file = FrameRensaza.chooseFile(sbdb, this,
                    "WINSMPDTL", "UNXSMPDTL",
                    extensions, descriptions, null);
            if(file == null){
                return;
            }
            // The extension is whatever follows the last dot. Example: "report" has no dot, so the
            // whole name is taken, it is not "csv", and the zip export writes "report.zip".
            String extension = file.getName().substring(file.getName().lastIndexOf(".") + 1);
            // The chosen type is stored for next time, then CSV goes through the export dialog
            // with the current filters and zip through exportSmpdtlXML.
            if(extension.equalsIgnoreCase("csv")){
                Lastval.putString(sbdb, "SMPDTLTYPE", "csv");
                DialogCSVExport dialog = new DialogCSVExport(parent, true, sbdb,
                        selection, well, units, Discipline.getChar(discID),
                        sbdb.getUserID(analystString), analyNo,
                        file.getPath());
                dialog.setLocationRelativeTo(this);
                dialog.setVisible(true);
            } else {
                Lastval.putString(sbdb, "SMPDTLTYPE", "zip");
                exportSmpdtlXML(file, selection);
                JOptionPane.showMessageDialog(this, "File written.", parent.getTitle(), JOptionPane.INFORMATION_MESSAGE);
            }
        } catch (Exception e) {
            SB.showStackError("Error writing file", e);
            sbdb.doRollback();
        } finally {
            setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        }
    }//GEN-LAST:event_jButtonSaveAsAnalysesActionPerformed

    private void jButtonSaveSamplesActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonSaveSamplesActionPerformed
        List<Sample> selection = null;
        try {
            // Same choice as for analyses: the selected samples only, or every listed row in view
            // order.
            if(jTableSamples.getSelectedRowCount() > 0){
                int opt = JOptionPane.showConfirmDialog(this,
                        "Restrict output to the selected " + jTableSamples.getSelectedRowCount()
                        + " samples only?",
                        parent.getTitle(),
                        JOptionPane.YES_NO_OPTION,
                        JOptionPane.QUESTION_MESSAGE);
                if(opt == JOptionPane.YES_OPTION){
                    selection = new LinkedList<Sample>();
                    int[] selected = jTableSamples.getSelectedRows();
                    for(int i = 0; i < selected.length; i++) {
                        selection.add(tableModelSamples.getSamples().get(tableSorterSamples.getIndexOf(selected[i])));
                    }
                }
            }
            if(selection == null) {
                selection = new LinkedList<Sample>();
                for(int i = 0; i < jTableSamples.getRowCount(); i++) {
                    selection.add(tableModelSamples.getSamples().get(tableSorterSamples.getIndexOf(i)));
                }
            }
            if(selection.isEmpty()){
                JOptionPane.showMessageDialog(this,
                        "No samples to export",
                        parent.getTitle(),
                        JOptionPane.WARNING_MESSAGE);
                return;
            }
        } catch(SQLException sqle) {
            SB.showStackError("SQL Error", sqle);
        } catch(SBException sbe) {
            SB.showStackError("Error", sbe);
        }
        File file = FrameRensaza.chooseFile(sbdb, this,
                    "SMPRPRTWIN", "SMPRPRTUNX",
                    new String[]{"csv"}, new String[]{"CSV files"}, null);
        if(file == null) {
            return;
        }
        DialogSampleReport dialog = new DialogSampleReport(parent, true, well, file.getPath(), sbdb, selection);
        dialog.setLocationRelativeTo(this);
        dialog.setVisible(true);
    }//GEN-LAST:event_jButtonSaveSamplesActionPerformed

    private void jButtonOccUndoActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonOccUndoActionPerformed
        undoRedoOccs(true);
    }//GEN-LAST:event_jButtonOccUndoActionPerformed

    private void jButtonOccRedoActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonOccRedoActionPerformed
        undoRedoOccs(false);
    }//GEN-LAST:event_jButtonOccRedoActionPerformed

    private void jButtonOccInsertPrevActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonOccInsertPrevActionPerformed
        // Finds the nearest analysis above the selected one in view order that belongs to the same
        // suite, is analysed and is not barren, and queues its taxa as unsaved occurrences.
        // Example: with rows 5 and 4 barren and row 3 analysed in the same suite, row 3 is used.
        int selectedRow = jTableAnalyses.getSelectedRow();
        if(selectedRow < 0) {
            JOptionPane.showMessageDialog(this, "No analysis", "Copy", JOptionPane.WARNING_MESSAGE);
            return;
        }
        Smpdtl smpdtl = tableModelAnalyses.getSmpdtls().get(tableSorterAnalyses.getIndexOf(selectedRow));
        Smpdtl prevDtl = null;
        //search back up the list for an analysed, non-barren analysis in the same suite
        while(prevDtl == null && selectedRow > 0) {
            selectedRow--;
            Smpdtl candidate = tableModelAnalyses.getSmpdtls().get(tableSorterAnalyses.getIndexOf(selectedRow));
            if(candidate.getHeader() == smpdtl.getHeader() && candidate.isAnalysed() && !candidate.getBarren()) {
                prevDtl = candidate;
            }
        }
        if(prevDtl == null) {
            JOptionPane.showMessageDialog(this,
                    "No previous analysis in " + smpdtl.getHeader().getDiscipline().getAbr(true) + " suite '"
                    + smpdtl.getHeader() + "'", "copy", JOptionPane.WARNING_MESSAGE);
            return;
        }
        ArrayList<Taxon> list = new ArrayList<Taxon>();
        for(TaxonOcc occ : prevDtl.getOccur()) {
            list.add(occ.getTaxon());
        }
        // Option 3 queues unsaved rows without qualifier matching or comments; already saved taxa
        // are skipped.
        doSampleCopy(prevDtl, smpdtl, 3, false, false, list);
    }//GEN-LAST:event_jButtonOccInsertPrevActionPerformed

    /**
     * Undoes or redoes one occurrence edit and commits it; with nothing to undo or redo it only
     * beeps.
     */
    private void undoRedoOccs(boolean undo) {
        // A cell edit in progress is finished first, so it enters the history before the undo
        // runs.
        stopCellEditor();
        if(undo && !undoManagerOccs.canUndo() || !undo && !undoManagerOccs.canRedo()) {
            getToolkit().beep();
            return;
        }
        if(undo) {
            undoManagerOccs.undo();
        } else {
            undoManagerOccs.redo();
        }
        try {
            sbdb.commit();
        } catch (SQLException sql) {
            FrameRensaza.showStackError("SQL Error", sql, sbdb);
        }
        // Redraws the table and notifies the shown analysis's observers after the undo.
        tableModelOcc.fireTableDataChanged();
        tableModelOcc.smpdtl.notifyObservers();
        setUndoTooltips();
    }

    private void setUndoTooltips() {
        // The tooltips show the manager's names for the next undo and redo.
        jButtonOccUndo.setToolTipText(undoManagerOccs.getUndoPresentationName());
        jButtonOccRedo.setToolTipText(undoManagerOccs.getRedoPresentationName());
    }

    /**
     * Export the given analyses as StrataBugs XML within a zip file
     * @param file target file, ".zip" is appended if missing
     * @param dtls analyses to export
     */
    private void exportSmpdtlXML(File file, List<Smpdtl> dtls) throws SQLException, SBException {
        // Builds a separate SBdb from the session, wraps the well in a WsWell added to its project
        // 0 and fills it with only the chosen analyses, so the XML contains just those.
        SBdb ws = new SBdb(sbdb);
        WsWell wsWell = new WsWell(ws, well);
        ws.getProject(0).addWell(ws, wsWell);
        wsWell.fillAnalyses(dtls);
        List<File> files = new LinkedList<File>();
        try {
            List<Integer> dTypes = new LinkedList<Integer>();
            dTypes.add(6);
            dTypes.add(2);
            dTypes.add(4);
            dTypes.add(8);
            String rootName;
            // The zip name is normalised: "data" becomes "data.zip" and "data.zip" gives the root
            // "data"; the XML is named from the root.
            if(!file.getName().toLowerCase().endsWith("zip")) {
                rootName = file.getName();
                file = new File(file.getPath() + ".zip");
            } else {
                rootName = file.getName().substring(0, file.getName().length() - 4);
            }
            // The temporary XML is a relative path, so it is written in the working directory; it
            // is zipped with any files the writer collected and then deleted.
            File tempXML = new File(rootName + ".xml");
            BufferedWriter out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(tempXML), "UTF8"));
            ws.writeXML(out, dTypes, sbdb, files);
            files.add(tempXML);
            FrameOrganiser.writeZipFile(file, files);
            tempXML.delete();
        } catch (Exception e) {
            SB.showStackError("Error", e);
        }
    }

    /**
     * Returns the sample on the lowest selected view row, or null with no selection.
     */
    Sample getSelectedSample() throws SQLException, SBException {
        Sample sample = null;
        if(jTableSamples.getSelectedRowCount() > 0) {
            sample = tableModelSamples.getSamples().get(tableSorterSamples.getIndexOf(jTableSamples.getSelectedRows()[0]));
        }
        return sample;
    }

    Sample getSelectedTopSample() throws SQLException, SBException {
        if(jTableSamples.getSelectedRowCount() > 0) {
            return tableModelSamples.getSamples().get(tableSorterSamples.getIndexOf(jTableSamples.getSelectedRows()[0]));
        }
        return null;
    }

    /**
     * Returns the sample on the highest selected view row, so top and base follow the table's
     * current sort.
     */
    Sample getSelectedBaseSample() throws SQLException, SBException {
        if(jTableSamples.getSelectedRowCount() > 0) {
            return tableModelSamples.getSamples().get(tableSorterSamples.getIndexOf(
                    jTableSamples.getSelectedRows()[jTableSamples.getSelectedRowCount() - 1]));
        }
        return null;
    }

    void clearSampleSelection() {
        jTableSamples.clearSelection();
    }

    /**
     * Samples show the chosen interpretation, and the comment tooltip names its version.
     */
    void setSamplesInterp(WellInterp wellInterp) throws SQLException, SBException {
        tableModelSamples.setInterp(well, wellInterp, sbdb);
        jTableSamples.setToolTipText(null);
        jTextAreaComments.setToolTipText("Biostratigraphic Comments - " + wellInterp.getHeader().toString());
    }

    /**
     * Applies a loaded version to the samples table, the charts when they exist, and the tab
     * label.
     */
    void setVersion(WellInterp wellInterp) throws SQLException, SBException {
        setSamplesInterp(wellInterp);
        if(jPanelCharts != null) {
            jPanelCharts.setChartVersion(wellInterp);
        }
        parent.setTabVersion(this, wellInterp.getHeader());
    }

    void setVersion(InterpHdr header) throws SQLException, SBException {
        jPanelInterpretations.setVersion(header);
    }

    void addZone(int igdType, IGDUnit unit, IGDScheme scheme) {
        jPanelInterpretations.addZone(igdType, unit, scheme);
    }

    void addEvent(SBEvent event, SBEvent.EventType evType) {
        jPanelInterpretations.addEvent(event, evType);
    }

    void addSQPick(Surface surface) {
        jPanelInterpretations.addSQPick(surface);
    }

    void setSelectedSample(Sample sample) throws SQLException, SBException {
        // Maps the sample's model index to its view row, selects it and scrolls it into view; a
        // sample not in the model is ignored.
        int index = tableModelSamples.getSamples().indexOf(sample);
        if(index >= 0) {
            index = tableSorterSamples.getRowOf(index);
            jTableSamples.setRowSelectionInterval(index, index);
            jTableSamples.scrollRectToVisible(jTableSamples.getCellRect(index, 0, true));
        }
    }

    /**
     * Select the given analysis, or the last analysis of the sample if not found
     */
    void setSelectedAnalysis(Sample sample, Smpdtl smpdtl) {
        // Selects the given analysis if listed; otherwise falls back to the last analysis of the
        // sample, if that one is listed.
        if(smpdtl != null) {
            int index = tableModelAnalyses.getSmpdtls().indexOf(smpdtl);
            if(index >= 0) {
                index = tableSorterAnalyses.getRowOf(index);
                jTableAnalyses.setRowSelectionInterval(index, index);
                jTableAnalyses.scrollRectToVisible(jTableAnalyses.getCellRect(index, 0, true));
                return;
            }
        }
        if(sample != null) {
            smpdtl = sample.getAnalyses().get(sample.getAnalyses().size() - 1);
            if(smpdtl != null) {
                int index = tableModelAnalyses.getSmpdtls().indexOf(smpdtl);
                if(index >= 0) {
                    index = tableSorterAnalyses.getRowOf(index);
                    jTableAnalyses.setRowSelectionInterval(index, index);
                    jTableAnalyses.scrollRectToVisible(jTableAnalyses.getCellRect(index, 0, true));
                }
            }
        }
    }

    boolean isOccurrencesTableScroll() {
        // AUTO_RESIZE_ALL_COLUMNS squeezes all columns into the view; AUTO_RESIZE_OFF keeps column
        // widths, so a wide table scrolls sideways.
        if(jTableOccurrences.getAutoResizeMode() == JTable.AUTO_RESIZE_ALL_COLUMNS) {
            return false;
        }
        return true;
    }

    void setOccurrencesTableScroll(boolean scroll) {
        if(scroll) {
            jTableOccurrences.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        } else {
            jTableOccurrences.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
        }
    }

    void setCMF(boolean cMF) {
        // Switching CMF mode re-applies the split-count columns for the current analysis, in the
        // model and in the view.
        Smpdtl smpdtl = tableModelOcc.smpdtl;
        setSplits(smpdtl);
        tableModelOcc.setSplits(jTableOccurrences, cMF);
        if(jTabbedPaneSampleData.getSelectedComponent() == jPanelOccurences){
        	tableSorterOcc.fireTableDataChanged();
        }
    }

    void setSmpdtl(Smpdtl smpdtl) {
        // Selects the analysis, clears all three filters, then shows it on the occurrences tab and
        // in any open overlay.
        setSelectedAnalysis(null, smpdtl);
        jButtonShowAllActionPerformed(null);//eliminate discipline/analyst filter
        showOccurrences();
        updateOverlay();
    }

    JTable getOccTable() {
        return jTableOccurrences;
    }

    /**
     * Hide and drop the detached chart frame, if any
     */
    void removeChart() {
        // Only drops the detached frame; addChartTab is what puts the chart panel back in the
        // tabs.
        if(chartsFrameDetached != null) {
            chartsFrameDetached.setVisible(false);
            chartsFrameDetached = null;
        }
    }
    /**
     * Create the correct label for the number of samples
     * @throws java.sql.SQLException
     */
    void setSampleLabel() throws SQLException, SBException{
        jLabelSamples.setText(well.getSamples().size() + " Samples");
    }

    /**
     * Select the taxon occurrence given
     * @param occ
     */
    void setSelectedTaxonOcc(TaxonOcc occ) {
        // Ignored when the occurrence is null or not in the shown analysis; otherwise its row is
        // selected and scrolled into view.
        if(occ == null || tableModelOcc.smpdtl.getOccur().indexOf(occ) < 0) {
            return;
        }
        int index = tableSorterOcc.getRowOf(tableModelOcc.smpdtl.getOccur().indexOf(occ));
        jTableOccurrences.getSelectionModel().setSelectionInterval(index, index);
        jTableOccurrences.scrollRectToVisible(jTableOccurrences.getCellRect(index, 0, true));
    }

    /**
     * Stop the table cell editor, if active
     */
    void stopCellEditor(){
        // Finishing the edit commits the typed value, so actions that follow see it.
        TableCellEditor editor = jTableOccurrences.getCellEditor();
        if(editor != null)
            editor.stopCellEditing();
    }

    /**
     * The map of taxon labels for displaying on main occurrences tab
     */
    HashMap<String, TotalLabel> totalLabels = new HashMap<String, TotalLabel>();
    
    /**
     * Simple class to store a total label and associated count 
     */
    class TotalLabel implements Comparable{
        JLabel label;
        int count;
        int abnIndex = -1; //init to -ve
        
        TotalLabel(String mnem){
            label = new JLabel(mnem);
        }
        /**
         * Update the label with the current value
         */
        void updateLabel(AbnScheme sch) {
            String text = "";
            if(count > 0) 
                text += count;
            else if(sch != null && abnIndex > -1)
                text += sch.getEntry(abnIndex);
            else 
                text = "+";
            label.setText(label.getText() + ": " + text);
        }
        
        @Override
        public int compareTo(Object o) {
            // Sorting runs before updateLabel, so labels order by their mnemonics.
            return label.getText().compareTo(((TotalLabel)o).label.getText());
        }
    }
    /**
     * Update the panel displaying total taxon abundances
     */
    void updateTotals(){
        // Keeps the three fixed children at indexes 0 to 2 and removes every category label from
        // the last call.
        for(int i = jPanelTotals.getComponentCount()-1; i > 2; i--){//index 0,1,2 are the fixed components
            jPanelTotals.remove(i);
        }
        //create labels
        totalLabels = new HashMap<String, TotalLabel>();
        jPanelTotals.setLayout(new GridLayout(0, 1, 0, 3));
        final Smpdtl smpdtl = getSmpdtl();
        if(smpdtl != null){
        	AbnScheme scheme = null;
			try {
				// A failed scheme lookup is reported and totals go on without a scheme, so
				// uncounted categories show "+".
				scheme = sbdb.getAbnScheme(getSmpdtl().getHeader().getAbnSchID(),false);
			} catch (SQLException sql) {
				SB.showStackError("Error setting total labels", sql);
			}
        	for(TaxonOcc occ : getSmpdtl().getOccur()){
                // With the exclude option on, caved and reworked occurrences are left out.
                if(parent.getTotExRwCv() && (occ.getCaved() || occ.getReworked()))
                    continue;
                String mnem = occ.getTaxon().getCatMnem();
                if(totalLabels.get(mnem) == null)
                    totalLabels.put(mnem, new TotalLabel(mnem));
                int count = occ.getTotalCount();
        		// Counts add up per category; uncounted occurrences raise the category's class
        		// index to the highest seen. Example: classes at indexes 1 and 3 give index 3 and
        		// that class's entry.
        		if (count > 0) {
        			totalLabels.get(mnem).count += count;
        		} else {
        			String abn = occ.getSubAbund(true);
        			if (scheme != null)
        				totalLabels.get(mnem).abnIndex = Math.max(scheme.getIndex(abn), totalLabels.get(mnem).abnIndex);
        			else
        				totalLabels.get(mnem).abnIndex = -1;
        		}
        	}
            LinkedList<TotalLabel> values = new LinkedList<TotalLabel>(totalLabels.values());
            Collections.sort(values);
            for(TotalLabel label : values){
            	label.updateLabel(scheme);
                jPanelTotals.add(label.label);
                label.label.setVisible(true);
            }
        }
        // The panel is re-laid out and repainted after its children change.
        jPanelTotals.revalidate();
        jPanelTotals.repaint();
    }

    /**
     * Save the column widths & order to properties table in database
     */
    void putTableColumnWidths() {
        // Saves column widths and order for all three tables and the interpretations panel, with
        // one commit at the end.
        HashMap<JTable, TableModelSB> tables = new HashMap<JTable, TableModelSB>();
        tables.put(jTableOccurrences, tableModelOcc);
        tables.put(jTableAnalyses, tableModelAnalyses);
        tables.put(jTableSamples, tableModelSamples);
        try{
            for(Map.Entry<JTable, TableModelSB> entry : tables.entrySet()) {
                entry.getValue().putTableColumnWidths(sbdb, entry.getKey());
                entry.getValue().putTableColumnOrder(sbdb, entry.getKey());
            }
            jPanelInterpretations.putTableColumnWidths();
            sbdb.commit();
        } catch (SQLException sql) {
            SB.showStackError("SQL Error", sql);
        }
    }

    TableModelSB getSelectedTable() {
        // Returns the model of the table on the selected tab; the interpretations tab reports its
        // own selected table and the charts tab gives null.
        Component c = jTabbedPaneSampleData.getSelectedComponent();
        if(c == jPanelSamples){
            return tableModelSamples;
        } else if(c == jPanelAnalyses) {
            return tableModelAnalyses;
        } else if(c == jPanelOccurences) {
        	return tableModelOcc;
        } else if(c instanceof JPanelWellInterp) {
        	return ((JPanelWellInterp)c).getSelectedTable();
        }
        return null;
    }

    LinkedList<TablePair> getTablePair(TableModelSB model) {
        // Pairs a model with its JTable; models of this panel's three tables match here, and any
        // other model is looked up in the interpretations panel.
        LinkedList<TablePair> tables = new LinkedList<TablePair>();
        if(model instanceof TableModelOccurence) {
            tables.add(new TablePair(tableModelOcc, jTableOccurrences));
        } else if(model instanceof TableModelSamples) {
            tables.add(new TablePair(tableModelSamples, jTableSamples));
        } else if(model instanceof TableModelAnalyses) {
            tables.add(new TablePair(tableModelAnalyses, jTableAnalyses));
        } else {
            tables.addAll(jPanelInterpretations.getTablePair(model));
        }
        return tables;
    }
    
}
