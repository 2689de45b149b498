/*
 * Runs a Swing window that loads biostratigraphic well data into a scratch workspace, an SBdb
 * built over the database connection. The user matches the workspace's analysts, taxa, schemes,
 * versions and wells to database records, then stores the data in the database or writes it to
 * SBG/zip, XML, DEX or text files. Most open actions first call checkClear to decide whether to
 * replace or extend the workspace, then pass the file to a reader that fills ws and the shared
 * dataTypes list, and then refresh every JPanelOrganiser tab. The inWizard flag links the steps of
 * guided import and export: a step's dialog clears it on cancel or error, and later steps check it
 * before they run. A database save first checks that everything is matched and free of conflicts,
 * then stores wells one by one on a SwingWorker whose progress drives a ProgressMonitor through
 * propertyChange, while isSavingData blocks new loads and saves.
 */
package rensaza;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.ProgressMonitor;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;
import javax.swing.filechooser.FileNameExtensionFilter;

import model2.AbnScheme;
import model2.AnalystHeader;
import model2.BugWareReader;
import model2.CSVReader;
import model2.ChecklistReader;
import model2.CompositeStandard;
import model2.DEXFile;
import model2.Discipline;
import model2.EnvScheme;
import model2.GenericReaderXLS;
import model2.IGDIntervalEnv;
import model2.IGDScheme;
import model2.IGDXLSReader;
import model2.InterpHdr;
import model2.Lastval;
import model2.Project;
import model2.RGReader;
import model2.SBEvent;
import model2.SBdb;
import model2.SISSbugsReader;
import model2.SQPick;
import model2.Sample;
import model2.SampleOccReaderXLS;
import model2.SampleReaderXLS;
import model2.SbugsReader;
import model2.Smpdtl;
import model2.TSCreatorReader;
import model2.TaxonOcc;
import model2.Userdef;
import model2.Well;
import model2.WellInterp;
import model2.WsWell;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;
import org.jdom.Document;
import org.jdom.JDOMException;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

import util.SB;
import util.SBException;
import util.SbugsFileFilter;
import util.SbugsStatus;
import util.StringStatus;

/**
 * This class displays all data and handles all import and export functions.
 * All data input and output is done via the Organiser frame, which creates a local
 * workspace for manipulation of data (loading, comparing, matching).
 */
public class FrameOrganiser  extends JFrame implements PropertyChangeListener {

    /**
     * Owning application frame. It is used for the licence check that guards guided import and
     * export, and it holds the organiserFrames collection this window removes itself from when it
     * closes.
     */
    FrameRensaza parent;
    /**
     * Replaced whole by setWorkspace whenever checkClear clears the workspace or reuses an empty
     * one. Each tab panel is built with the instance current at that moment, which is why
     * setWorkspace rebuilds every tab along with it.
     */
    SBdb ws;                 //workspace data
    /**
     * Database model that all matching, saving and stored settings go through.
     * jMenuItemOpenWellsActionPerformed reassigns it from the well dialog's model, so it is not
     * fixed for the frame's lifetime.
     */
    SBdb db;                 //Database connection
    /**
     * Set only when wells come from the project dialog, and reset to null by every successful
     * checkClear. saveCommon uses its name as the default export file name.
     */
    Project project;      //Active project, or null if no project (select all wells)
    /**
     * Holds one of 'M', 'F' or 'D', as chosen by setUnits from the three radio items. It is passed
     * to the panels, the text export dialog, DEX export and zone status updates.
     */
    char units = 'D';    //display units
    /**
     * Shared by reference with every JPanelOrganiser and with most readers and dialogs, so a
     * change to it alters what all tabs show. refreshView keeps it sorted, and it is saved as
     * space-separated numbers under JSDT.
     */
    List<Integer> dataTypes = new LinkedList<Integer>();
    /**
     * Set true by a reader after a successful load. Any match, selection or load dialog that is
     * cancelled or fails clears it, so guided import and export stop at the first such step; while
     * it is true, the match handlers also skip their own refresh.
     */
    private boolean inWizard;   // true if enclosed in a wizard that handles data from cancel
    /**
     * Mirrors the 'Fit main table within frame' check item, which starts selected. Each click
     * toggles this flag rather than reading the item's state back.
     */
    private boolean autoResize = true;

    /**
     * Each chooser is created on first use and then reused, so it keeps the directory and filter
     * from the last time it was shown.
     */
    private JFileChooser jFileChooserCommonOpen; //file chooser for common file types
    private JFileChooser jFileChooserDEX;
    private JFileChooser jFileChooserCSV;
    private JFileChooser jFileChooserXML;
    private JFileChooser jFileChooserXLS;
    private JFileChooser jFileChooserZIP;
    private JFileChooser jFileChooserBugWare;
    private JFileChooser jFileChooserChecklist;
    private JFileChooser jFileChooserRG;
    private JFileChooser jFileChooserSbugs;
    private JFileChooser jFileChooserSISSbugs;

    List<Image> imageList = new LinkedList<Image>(); //bitmaps for frame icons
    /**
     * Created fresh for each database save and closed in the worker's done(). propertyChange reads
     * its cancel state and writes its note and progress.
     */
    ProgressMonitor pm;

    /**
     * True from the moment a save worker is set up until the worker finishes. While it is set,
     * checkClear and saveInDatabase refuse to start.
     */
    boolean isSavingData = false;

    /**
     * initComponents must run before init, because init's setWorkspace adds tabs to jTabbedPane1,
     * which initComponents creates.
     */
    public FrameOrganiser(FrameRensaza parent, SBdb db) throws SQLException, SBException {
        this.parent = parent;
        this.db = db;
        initComponents();
        init();
    }

    private void init() throws SQLException, SBException {
        setTitle("Organiser - StrataBugs");
        createImageList();
        setIconImages(imageList);
        // The workspace is a new SBdb built over the database connection. setWorkspace also
        // creates the basic-data tab and the default-version tab.
        setWorkspace(new SBdb(db)); //set workspace and create blank tabs
        // Restoring saved data types refreshes the tabs that were just created.
        loadUserDefults();
    }

    /**
     * Adds the four frame icons from the class path, largest first, so that setIconImages can let
     * the platform pick the size it needs.
     */
    private void createImageList() {
        String[] pngs = {"48Org.png", "32Org.png", "24Org.png", "16Org.png"};
        for (int i = 0; i < pngs.length; i++) {
            Image img = Toolkit.getDefaultToolkit().createImage(
                    FrameRensaza.class.getResource("/rensaza/icon_new/FrameIcon_Org/" + pngs[i]));
            imageList.add(img);
        }
    }

    /**
     * The two single-argument Class.forName calls load and initialise their classes through this
     * class's own loader. The third uses the supplied loader and skips static initialisation, so
     * it only forces that class and the classes it depends on to be resolved.
     */
    static void loadPOIClasses(ClassLoader loader) throws ClassNotFoundException {
        Class.forName("org.apache.poi.poifs.filesystem.POIFSFileSystem");
        Class.forName("org.apache.poi.hssf.usermodel.HSSFWorkbook");
        // following line to force loading dependant classes
        Class.forName("org.apache.poi.hssf.record.DrawingSelectionRecord", false, loader);
    }

    /**
     * Reads one workbook with GenericReaderXLS into the workspace, commits and refreshes the tabs.
     * Each kind of failure is shown in a stack dialog and printed, and the rollback after the try
     * runs on every path, including after the commit.
     */
    private void openGeneric() {
        try {
            loadPOIClasses(this.getClass().getClassLoader()); // load POI classes with correct loader
            new GenericReaderXLS(ws, "D:\\sbugs\\Clients\\Data\\Acme\\2011_Nov14_Acme_standard_naming_convention.xls", dataTypes);
            db.commit();
            refreshView();
        } catch (SBException sbe) {
            SB.showStackError("Error", sbe);
            sbe.printStackTrace();
        } catch (SQLException sql) {
            SB.showStackError("SQL Error: ", sql);
            sql.printStackTrace();
        } catch (IOException ioe) {
            SB.showStackError("Error", ioe);
            ioe.printStackTrace();
        } catch (ClassNotFoundException clex) {
            SB.showStackError(clex.toString(), clex);
            clex.printStackTrace();
        }
        db.doRollback();
    }
    
    /** 
     * This method imports file data, including wells, and matches analysts, taxa,
     * well headers, zones etc, as well as schemes, if present in the file.
     */
    void importFile() {
        // A lost licence closes the window through the same path as File | Exit, so the frame is
        // removed from the parent's list and settings are saved before disposal.
        if (!parent.checkRLMlicence()) {
            JOptionPane.showMessageDialog(this, "StrataBugs licence no longer available.", "StrataBugs", JOptionPane.ERROR_MESSAGE);
            jMenuItemExitActionPerformed(null);
            return;
        }
        // Passing false means that answering No to clearing the data cancels the import instead of
        // adding to the existing workspace.
        if (!checkClear(false)) {
            return; //NOTE: this sets the workspace equal to a fresh project
        }

        // The reader picked by extension sets inWizard true only when the file loads. A cancelled
        // parameter dialog sets it false, and a cancelled chooser or a failed read leaves it as it
        // was.
        openCommon(); //check inWizard for success

        //If successful and it is FssV2 type, match abundance schemes
        if (inWizard) {
            // With more than two data types loaded, the data-types dialog is shown so the user can
            // trim the list. Cancelling it clears inWizard and ends the sequence.
            if (dataTypes.size() > 2) {
                jMenuItemDataTypesActionPerformed(null);
            }
            if (hasFssDataTypes()) {
                try {
                    ws.checkDefaultAbnScheme(); //ensure default (created from imported counts) present
                    // Only schemes that are still unlinked and that occurrences actually use are
                    // matched. The loop stops as soon as a match dialog is cancelled, because
                    // matchAbnScheme then clears inWizard.
                    for (AbnScheme scheme : ws.getAbnSchemes()) {
                        if (scheme.getLink() == null && ws.hasAbnSchemeOccs(scheme)) {
                            matchAbnScheme(scheme);
                        }
                        if (!inWizard) {
                            break;
                        }
                    }
                } catch (Exception e) {
                    SB.showStackError("Error during import", e);
                    inWizard = false;
                }
            }
        }
        // From here each match step runs only while inWizard is still true, in a fixed order:
        // analysts, taxa, events, versions, intervals, environment schemes, then wells. Events
        // come after taxa because the event step refuses to open while any event's taxon is
        // unmatched.
        if (inWizard) {
            jMenuItemMatchAnalystsActionPerformed(null);
        }
        if (inWizard && (hasFssDataTypes() || hasEventDataTypes())) {
            jMenuItemMatchTaxaActionPerformed(null);
        }
        if (inWizard && hasEventDataTypes()) {
            jMenuItemMatchEventsActionPerformed(null);
        }
        if (inWizard && hasIGDDataTypes()) {
            jMenuItemMatchInterpActionPerformed(null);
        }
        if (inWizard && (hasIGDZoneDataTypes() || hasSQPickDataTypes())) {
            jMenuItemMatchIGDIntervalsActionPerformed(null);
        }
        // Environment schemes are matched when any fossil type or the environment type is loaded,
        // since hasEnvDataType counts both. An exception here clears inWizard and stops the
        // remaining steps.
        if (inWizard && hasEnvDataType()) {
            try {
                for (EnvScheme scheme : ws.getEnvSchemes()) {
                    if (scheme.getLink() == null && ws.hasEnvSchemeOccs(scheme)) {
                        matchEnvScheme(scheme);
                    }
                }
            } catch (Exception e) {
                SB.showStackError(e.getMessage(), e);
                inWizard = false;
            }
        }
        if (inWizard) {
            jMenuItemMatchWellsActionPerformed(null);
        }

        // The save is offered last, and only after every step has succeeded. saveInDatabase(false)
        // checks the matching again before it writes anything.
        if (inWizard) {
            if (JOptionPane.showConfirmDialog(this, "Save all data in database?", getTitle(), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION) {
                saveInDatabase(false);
            }
        }
    }

    /**
     * Sorting the shared list first keeps the column order the same in every tab. The cast assumes
     * every tab component is a JPanelOrganiser.
     */
    private void refreshView() throws SQLException, SBException {
        Collections.sort(dataTypes);    // sort list of dataTypes
        for (Component comp : jTabbedPane1.getComponents()) {
            JPanelOrganiser panel = (JPanelOrganiser) comp;
            panel.refreshView(true);
        }
    }

    /**
     * Writes the data types as numbers, each followed by a space; for example, [2, 4, 14] gives "2
     * 4 14 ".
     */
    void saveUserDefaults() {
        try {
            String dTypes = "";
            for (int i = 0; i < dataTypes.size(); i++) {
                dTypes += dataTypes.get(i).toString() + " ";
            }
            // An empty list writes nothing, so the previously stored value remains for the next
            // window.
            if (dTypes.length() > 0) {
                Lastval.putString(db, "JSDT", dTypes);
            }
            // The commit is needed because Lastval writes through the database connection. An SQL
            // failure is rolled back and only printed.
            db.commit();
        } catch (SQLException e) {
            db.doRollback();
            e.printStackTrace();
        }
    }

    /**
     * Reads the stored depth units and the data-type list. The list is split on whitespace, so "2
     * 4 14 " appends 2, 4 and 14 to the current list, and then every tab is refreshed.
     */
    void loadUserDefults() {
        try {
            char newUnits = Lastval.getChar(db, "INDXUNT");
            // A stored value of 0 means no units were saved, and a value equal to the current
            // units needs no change.
            if (newUnits != 0 && newUnits != units) {
                jRadioButtonMenuItemFeet.setSelected(units == 'F');
                jRadioButtonMenuItemMetres.setSelected(units == 'M');
                jRadioButtonMenuItemDrilled.setSelected(units == 'D');
            }
            String dTypes = Lastval.getString(db, "JSDT");
            // An empty stored string leaves dataTypes untouched and skips the refresh.
            if (dTypes.length() > 0) {
                StringTokenizer st = new StringTokenizer(dTypes);
                while (st.hasMoreTokens()) {
                    dataTypes.add(new Integer(st.nextToken()));
                }
                refreshView();
            }
        } catch (SBException e) {
            JOptionPane.showMessageDialog(this, "Error: " + e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        } catch (SQLException e) {
            JOptionPane.showMessageDialog(this, "Error: " + e.getMessage() + "\nSQL: " + SB.sql, "SQL Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Builds the toolbar, the four menus and the tabbed pane, wiring each item to a handler method
     * in this class. A menu item and a toolbar button that do the same job call the same handler,
     * or one calls the other.
     */
    private void initComponents() {

        buttonGroupMenuUnits = new ButtonGroup();
        jMenuItem1 = new JMenuItem();
        jMenuItem2 = new JMenuItem();
        jMenuItem3 = new JMenuItem();
        jToolBar1 = new JToolBar();
        jButtonImport = new JButton();
        jButtonExport = new JButton();
        jSeparator3 = new JToolBar.Separator();
        jButtonOpenFile = new JButton();
        jButtonOpenWells = new JButton();
        jButtonOpenProject = new JButton();
        jSeparator4 = new JToolBar.Separator();
        jButtonSaveToDatabase = new JButton();
        jButtonSaveToFile = new JButton();
        jSeparator7 = new JToolBar.Separator();
        jButtonDataTypes = new JButton();
        jTabbedPane1 = new JTabbedPane();
        jMenuBar1 = new JMenuBar();
        jMenuFile = new JMenu();
        jMenuItemGuidedImport = new JMenuItem();
        jMenuItemGuidedExport = new JMenuItem();
        jSeparator1 = new JPopupMenu.Separator();
        jMenuOpenFile = new JMenu();
        jMenuItemOpenCommon = new JMenuItem();
        jSeparator10 = new JPopupMenu.Separator();
        jMenuItemOpenDEX = new JMenuItem();
        jMenuItemOpenXML = new JMenuItem();
        jMenuItemOpenCSV = new JMenuItem();
        jMenuItemOpenZip = new JMenuItem();
        jMenuItemOpenBugWare = new JMenuItem();
        jMenuItemOpenChecklist = new JMenuItem();
        jMenuItemOpenRG = new JMenuItem();
        jMenuItemOpenSbugs = new JMenuItem();
        jMenuItemOpenSISSbugs = new JMenuItem();
        jMenuItemOpenIGDXLS = new JMenuItem();
        jMenuItemOpenOWXLS = new JMenuItem();
        jMenuItemOpenSampleXLS = new JMenuItem();
        jMenuItemOpenSampleOccXLS = new JMenuItem();
        jSeparator12 = new JPopupMenu.Separator();
        jMenuItemOpenTSCreator = new JMenuItem();
        jMenuItemODM = new JMenuItem();
        jMenuItemOpenWells = new JMenuItem();
        jMenuItemOpenProject = new JMenuItem();
        jSeparator2 = new JPopupMenu.Separator();
        jMenuItemSaveInDatabase = new JMenuItem();
        jMenuSaveToFile = new JMenu();
        jMenuItemSaveZipFile = new JMenuItem();
        jMenuItemSaveXML = new JMenuItem();
        jMenuItemSaveDEX = new JMenuItem();
        jMenuItemSaveText = new JMenuItem();
        jMenuItemReplaceAll = new JMenuItem();
        jSeparator6 = new JPopupMenu.Separator();
        jMenuItemExit = new JMenuItem();
        jMenuView = new JMenu();
        jMenuItemDataTypes = new JMenuItem();
        jMenuItemViewVersion = new JMenuItem();
        jMenuItemRemoveVersion = new JMenuItem();
        jMenuItemViewExclude = new JMenuItem();
        jSeparator11 = new JPopupMenu.Separator();
        jMenuItemLoadWorkspace = new JMenuItem();
        jSeparator5 = new JPopupMenu.Separator();
        jCheckBoxMenuItemAutoScroll = new JCheckBoxMenuItem();
        jMenu1 = new JMenu();
        jRadioButtonMenuItemMetres = new JRadioButtonMenuItem();
        jRadioButtonMenuItemFeet = new JRadioButtonMenuItem();
        jRadioButtonMenuItemDrilled = new JRadioButtonMenuItem();
        jMenuMatch = new JMenu();
        jMenuItemMatchInterp = new JMenuItem();
        jMenuItemMatchAbundance = new JMenuItem();
        jMenuItemMatchAnalysts = new JMenuItem();
        jMenuItemMatchTaxa = new JMenuItem();
        jMenuItemMatchEvents = new JMenuItem();
        jMenuItemMatchIGDIntervals = new JMenuItem();
        jMenuItemMatchEnvSchemes = new JMenuItem();
        jSeparator13 = new JPopupMenu.Separator();
        jMenuItemMatchWells = new JMenuItem();
        jSeparator9 = new JPopupMenu.Separator();
        jMenuItemMatchIGDSchemes = new JMenuItem();
        jMenuHelp = new JMenu();
        jMenuItemOrganiserHelp = new JMenuItem();
        jSeparator8 = new JPopupMenu.Separator();
        jMenuItemHelpMenu = new JMenuItem();
        jMenuItemHelpMatch = new JMenuItem();

        jMenuItem1.setText("jMenuItem1");

        jMenuItem2.setText("jMenuItem2");

        jMenuItem3.setText("jMenuItem3");

        // Closing disposes only this window, not the application. The windowClosed listener then
        // removes the frame from the parent's list and saves settings.
        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            public void windowClosed(WindowEvent evt) {
                formWindowClosed(evt);
            }
        });

        jToolBar1.setFloatable(false);
        jToolBar1.setRollover(true);

        jButtonImport.setIcon(new ImageIcon(getClass().getResource("/rensaza/icon_new/FrameOrganiser_GuidedImport.png")));
        jButtonImport.setToolTipText("Guided import");
        jButtonImport.setFocusable(false);
        jButtonImport.setHorizontalTextPosition(SwingConstants.CENTER);
        jButtonImport.setVerticalTextPosition(SwingConstants.BOTTOM);
        jButtonImport.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonImportActionPerformed(evt);
            }
        });
        jToolBar1.add(jButtonImport);
        jButtonImport.getAccessibleContext().setAccessibleDescription("");

        jButtonExport.setIcon(new ImageIcon(getClass().getResource("/rensaza/icon_new/FrameOrganiser_GuidedExport.png")));
        jButtonExport.setToolTipText("Guided export");
        jButtonExport.setFocusable(false);
        jButtonExport.setHorizontalTextPosition(SwingConstants.CENTER);
        jButtonExport.setVerticalTextPosition(SwingConstants.BOTTOM);
        jButtonExport.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonExportActionPerformed(evt);
            }
        });
        jToolBar1.add(jButtonExport);
        jButtonExport.getAccessibleContext().setAccessibleDescription("");
        jToolBar1.add(jSeparator3);

        jButtonOpenFile.setIcon(new ImageIcon(getClass().getResource("/rensaza/icon_new/FrameOrganiser_OpenFile.png")));
        jButtonOpenFile.setToolTipText("Open common file type");
        jButtonOpenFile.setFocusable(false);
        jButtonOpenFile.setHorizontalTextPosition(SwingConstants.CENTER);
        jButtonOpenFile.setVerticalTextPosition(SwingConstants.BOTTOM);
        jButtonOpenFile.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonOpenFileActionPerformed(evt);
            }
        });
        jToolBar1.add(jButtonOpenFile);

        jButtonOpenWells.setIcon(new ImageIcon(getClass().getResource("/rensaza/icon_new/FrameIcon_Wells/24Wells.png")));
        jButtonOpenWells.setToolTipText("Open wells");
        jButtonOpenWells.setFocusable(false);
        jButtonOpenWells.setHorizontalTextPosition(SwingConstants.CENTER);
        jButtonOpenWells.setVerticalTextPosition(SwingConstants.BOTTOM);
        jButtonOpenWells.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonOpenWellsActionPerformed(evt);
            }
        });
        jToolBar1.add(jButtonOpenWells);

        jButtonOpenProject.setIcon(new ImageIcon(getClass().getResource("/rensaza/icon_new/FrameOrganiser_OpenProject.png")));
        jButtonOpenProject.setToolTipText("Open project");
        jButtonOpenProject.setFocusable(false);
        jButtonOpenProject.setHorizontalTextPosition(SwingConstants.CENTER);
        jButtonOpenProject.setVerticalTextPosition(SwingConstants.BOTTOM);
        jButtonOpenProject.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonOpenProjectActionPerformed(evt);
            }
        });
        jToolBar1.add(jButtonOpenProject);
        jToolBar1.add(jSeparator4);

        jButtonSaveToDatabase.setIcon(new ImageIcon(getClass().getResource("/rensaza/icon_new/FrameOrganiser_SaveToDB.png")));
        jButtonSaveToDatabase.setToolTipText("Save workspace to database");
        jButtonSaveToDatabase.setFocusable(false);
        jButtonSaveToDatabase.setHorizontalTextPosition(SwingConstants.CENTER);
        jButtonSaveToDatabase.setVerticalTextPosition(SwingConstants.BOTTOM);
        jButtonSaveToDatabase.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonSaveToDatabaseActionPerformed(evt);
            }
        });
        jToolBar1.add(jButtonSaveToDatabase);

        jButtonSaveToFile.setIcon(new ImageIcon(getClass().getResource("/rensaza/icon_new/FrameOrganiser_SaveToFile.png")));
        jButtonSaveToFile.setToolTipText("Save workspace to a file");
        jButtonSaveToFile.setFocusable(false);
        jButtonSaveToFile.setHorizontalTextPosition(SwingConstants.CENTER);
        jButtonSaveToFile.setVerticalTextPosition(SwingConstants.BOTTOM);
        jButtonSaveToFile.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonSaveToFileActionPerformed(evt);
            }
        });
        jToolBar1.add(jButtonSaveToFile);
        jToolBar1.add(jSeparator7);

        jButtonDataTypes.setIcon(new ImageIcon(getClass().getResource("/rensaza/icon_new/FrameOrganiser_ViewDataTypes.png")));
        jButtonDataTypes.setToolTipText("Data types");
        jButtonDataTypes.setFocusable(false);
        jButtonDataTypes.setHorizontalTextPosition(SwingConstants.CENTER);
        jButtonDataTypes.setVerticalTextPosition(SwingConstants.BOTTOM);
        jButtonDataTypes.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonDataTypesActionPerformed(evt);
            }
        });
        jToolBar1.add(jButtonDataTypes);

        jMenuFile.setText("File");

        jMenuItemGuidedImport.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_I, InputEvent.CTRL_MASK));
        jMenuItemGuidedImport.setText("Guided import...");
        jMenuItemGuidedImport.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jMenuItemGuidedImportActionPerformed(evt);
            }
        });
        jMenuFile.add(jMenuItemGuidedImport);

        jMenuItemGuidedExport.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_E, InputEvent.CTRL_MASK));
        jMenuItemGuidedExport.setText("Guided export...");
        jMenuItemGuidedExport.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jMenuItemGuidedExportActionPerformed(evt);
            }
        });
        jMenuFile.add(jMenuItemGuidedExport);
        jMenuFile.add(jSeparator1);

        jMenuOpenFile.setText("Open file...");

        jMenuItemOpenCommon.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, InputEvent.CTRL_MASK));
        jMenuItemOpenCommon.setFont(new Font("Segoe UI", 1, 12));
        jMenuItemOpenCommon.setText("Common types...");
        jMenuItemOpenCommon.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jMenuItemOpenCommonActionPerformed(evt);
            }
        });
        jMenuOpenFile.add(jMenuItemOpenCommon);
        jMenuOpenFile.add(jSeparator10);

        jMenuItemOpenDEX.setText("DEX...");
        jMenuItemOpenDEX.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jMenuItemOpenDEXActionPerformed(evt);
            }
        });
        jMenuOpenFile.add(jMenuItemOpenDEX);

        jMenuItemOpenXML.setText("XML...");
        jMenuItemOpenXML.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jMenuItemOpenXMLActionPerformed(evt);
            }
        });
        jMenuOpenFile.add(jMenuItemOpenXML);

        jMenuItemOpenCSV.setText("CSV...");
        jMenuItemOpenCSV.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jMenuItemOpenCSVActionPerformed(evt);
            }
        });
        jMenuOpenFile.add(jMenuItemOpenCSV);

        jMenuItemOpenZip.setText("SBG,Zip...");
        jMenuItemOpenZip.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jMenuItemOpenZipActionPerformed(evt);
            }
        });
        jMenuOpenFile.add(jMenuItemOpenZip);

        jMenuItemOpenBugWare.setText("BugWare...");
        jMenuItemOpenBugWare.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jMenuItemOpenBugWareActionPerformed(evt);
            }
        });
        jMenuOpenFile.add(jMenuItemOpenBugWare);

        jMenuItemOpenChecklist.setText("Checklist data set...");
        jMenuItemOpenChecklist.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jMenuItemOpenChecklistActionPerformed(evt);
            }
        });
        jMenuOpenFile.add(jMenuItemOpenChecklist);

        jMenuItemOpenRG.setText("RG...");
        jMenuItemOpenRG.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jMenuItemOpenRGActionPerformed(evt);
            }
        });
        jMenuOpenFile.add(jMenuItemOpenRG);

        jMenuItemOpenSbugs.setText("(old) StrataBugs...");
        jMenuItemOpenSbugs.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jMenuItemOpenSbugsActionPerformed(evt);
            }
        });
        jMenuOpenFile.add(jMenuItemOpenSbugs);

        jMenuItemOpenSISSbugs.setText("SIS \"StrataBugs\" files ...");
        jMenuItemOpenSISSbugs.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jMenuItemOpenSISSbugsActionPerformed(evt);
            }
        });
        jMenuOpenFile.add(jMenuItemOpenSISSbugs);

        jMenuItemOpenIGDXLS.setText("XLS interpreted data workbook...");
        jMenuItemOpenIGDXLS.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jMenuItemOpenIGDXLSActionPerformed(evt);
            }
        });
        jMenuOpenFile.add(jMenuItemOpenIGDXLS);

        jMenuItemOpenOWXLS.setText("OpenWorks XLS picks...");
        jMenuItemOpenOWXLS.setActionCommand("");
        jMenuItemOpenOWXLS.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jMenuItemOpenOWXLSActionPerformed(evt);
            }
        });
        jMenuOpenFile.add(jMenuItemOpenOWXLS);

        jMenuItemOpenSampleXLS.setText("XLS Sample list...");
        jMenuItemOpenSampleXLS.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jMenuItemOpenSampleXLSActionPerformed(evt);
            }
        });
        jMenuOpenFile.add(jMenuItemOpenSampleXLS);

        jMenuItemOpenSampleOccXLS.setText("XLS Sample Occurrence list...");
        jMenuItemOpenSampleOccXLS.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jMenuItemOpenSampleOccXLSActionPerformed(evt);
            }
        });
        jMenuOpenFile.add(jMenuItemOpenSampleOccXLS);
        jMenuOpenFile.add(jSeparator12);

        jMenuItemOpenTSCreator.setText("TSCreator file...");
        jMenuItemOpenTSCreator.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jMenuItemOpenTSCreatorActionPerformed(evt);
            }
        });
        jMenuOpenFile.add(jMenuItemOpenTSCreator);

        jMenuItemODM.setText("ODM Database ...");
        jMenuItemODM.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jMenuItemODMActionPerformed(evt);
            }
        });
        jMenuOpenFile.add(jMenuItemODM);

        jMenuFile.add(jMenuOpenFile);

        jMenuItemOpenWells.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_W, InputEvent.CTRL_MASK));
        jMenuItemOpenWells.setText("Open wells...");
        jMenuItemOpenWells.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jMenuItemOpenWellsActionPerformed(evt);
            }
        });
        jMenuFile.add(jMenuItemOpenWells);

        // Open wells uses Ctrl+W and Open project uses Ctrl+Shift+W.
        jMenuItemOpenProject.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_W, InputEvent.CTRL_MASK | InputEvent.SHIFT_MASK));
        jMenuItemOpenProject.setText("Open project...");
        jMenuItemOpenProject.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jMenuItemOpenProjectActionPerformed(evt);
            }
        });
        jMenuFile.add(jMenuItemOpenProject);
        jMenuFile.add(jSeparator2);

        jMenuItemSaveInDatabase.setText("Save  to database");
        jMenuItemSaveInDatabase.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jMenuItemSaveInDatabaseActionPerformed(evt);
            }
        });
        jMenuFile.add(jMenuItemSaveInDatabase);

        jMenuSaveToFile.setText("Save to file");

        jMenuItemSaveZipFile.setFont(new Font("Tahoma", 1, 11));
        jMenuItemSaveZipFile.setText("as StrataBugs SBG file...");
        jMenuItemSaveZipFile.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jMenuItemSaveZipFileActionPerformed(evt);
            }
        });
        jMenuSaveToFile.add(jMenuItemSaveZipFile);

        jMenuItemSaveXML.setText("as XML...");
        jMenuItemSaveXML.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jMenuItemSaveXMLActionPerformed(evt);
            }
        });
        jMenuSaveToFile.add(jMenuItemSaveXML);

        jMenuItemSaveDEX.setText("as DEX...");
        jMenuItemSaveDEX.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jMenuItemSaveDEXActionPerformed(evt);
            }
        });
        jMenuSaveToFile.add(jMenuItemSaveDEX);

        jMenuItemSaveText.setText("as text...");
        jMenuItemSaveText.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jMenuItemSaveTextActionPerformed(evt);
            }
        });
        jMenuSaveToFile.add(jMenuItemSaveText);

        jMenuFile.add(jMenuSaveToFile);

        jMenuItemReplaceAll.setText("Replace all in database...");
        jMenuItemReplaceAll.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jMenuItemReplaceAllActionPerformed(evt);
            }
        });
        jMenuFile.add(jMenuItemReplaceAll);
        jMenuFile.add(jSeparator6);

        jMenuItemExit.setText("Exit");
        jMenuItemExit.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jMenuItemExitActionPerformed(evt);
            }
        });
        jMenuFile.add(jMenuItemExit);

        jMenuBar1.add(jMenuFile);

        jMenuView.setText("View");

        jMenuItemDataTypes.setText("Data types...");
        jMenuItemDataTypes.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jMenuItemDataTypesActionPerformed(evt);
            }
        });
        jMenuView.add(jMenuItemDataTypes);

        jMenuItemViewVersion.setText("Version....");
        jMenuItemViewVersion.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jMenuItemViewVersionActionPerformed(evt);
            }
        });
        jMenuView.add(jMenuItemViewVersion);

        jMenuItemRemoveVersion.setText("Remove selected version tab");
        jMenuItemRemoveVersion.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jMenuItemRemoveVersionActionPerformed(evt);
            }
        });
        jMenuView.add(jMenuItemRemoveVersion);

        jMenuItemViewExclude.setText("Exclude selected wells");
        jMenuItemViewExclude.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jMenuItemViewExcludeActionPerformed(evt);
            }
        });
        jMenuView.add(jMenuItemViewExclude);
        jMenuView.add(jSeparator11);

        jMenuItemLoadWorkspace.setText("Load data from database into workspace");
        jMenuItemLoadWorkspace.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jMenuItemLoadWorkspaceActionPerformed(evt);
            }
        });
        jMenuView.add(jMenuItemLoadWorkspace);
        jMenuView.add(jSeparator5);

        // Starts selected, to agree with autoResize, which starts true. The handler toggles the
        // flag on each click rather than reading this item's state.
        jCheckBoxMenuItemAutoScroll.setSelected(true);
        jCheckBoxMenuItemAutoScroll.setText("Fit main table within frame");
        jCheckBoxMenuItemAutoScroll.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jCheckBoxMenuItemAutoScrollActionPerformed(evt);
            }
        });
        jMenuView.add(jCheckBoxMenuItemAutoScroll);

        jMenu1.setText("Units");

        // The three unit items share one button group, so exactly one is selected. As drilled
        // starts selected, matching the 'D' default of units, and each handler reads the selection
        // through setUnits.
        buttonGroupMenuUnits.add(jRadioButtonMenuItemMetres);
        jRadioButtonMenuItemMetres.setText("Metres");
        jRadioButtonMenuItemMetres.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jRadioButtonMenuItemMetresActionPerformed(evt);
            }
        });
        jMenu1.add(jRadioButtonMenuItemMetres);

        buttonGroupMenuUnits.add(jRadioButtonMenuItemFeet);
        jRadioButtonMenuItemFeet.setText("Feet");
        jRadioButtonMenuItemFeet.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jRadioButtonMenuItemFeetActionPerformed(evt);
            }
        });
        jMenu1.add(jRadioButtonMenuItemFeet);

        buttonGroupMenuUnits.add(jRadioButtonMenuItemDrilled);
        jRadioButtonMenuItemDrilled.setSelected(true);
        jRadioButtonMenuItemDrilled.setText("As drilled");
        jRadioButtonMenuItemDrilled.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jRadioButtonMenuItemDrilledActionPerformed(evt);
            }
        });
        jMenu1.add(jRadioButtonMenuItemDrilled);

        jMenuView.add(jMenu1);

        jMenuBar1.add(jMenuView);

        jMenuMatch.setText("Match");
        // This listener only recolours the Analysts item yellow.
        jMenuMatch.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jMenuMatchActionPerformed(evt);
            }
        });

        jMenuItemMatchInterp.setText("Versions...");
        jMenuItemMatchInterp.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jMenuItemMatchInterpActionPerformed(evt);
            }
        });
        jMenuMatch.add(jMenuItemMatchInterp);

        jMenuItemMatchAbundance.setText("Abundance...");
        jMenuItemMatchAbundance.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jMenuItemMatchAbundanceActionPerformed(evt);
            }
        });
        jMenuMatch.add(jMenuItemMatchAbundance);

        jMenuItemMatchAnalysts.setText("Analysts...");
        jMenuItemMatchAnalysts.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jMenuItemMatchAnalystsActionPerformed(evt);
            }
        });
        jMenuMatch.add(jMenuItemMatchAnalysts);

        jMenuItemMatchTaxa.setText("Taxa...");
        jMenuItemMatchTaxa.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jMenuItemMatchTaxaActionPerformed(evt);
            }
        });
        jMenuMatch.add(jMenuItemMatchTaxa);

        jMenuItemMatchEvents.setText("Events...");
        jMenuItemMatchEvents.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jMenuItemMatchEventsActionPerformed(evt);
            }
        });
        jMenuMatch.add(jMenuItemMatchEvents);

        jMenuItemMatchIGDIntervals.setText("Stratigraphic interval units and picked surfaces...");
        jMenuItemMatchIGDIntervals.setToolTipText("Match occurring units and surfaces");
        jMenuItemMatchIGDIntervals.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jMenuItemMatchIGDIntervalsActionPerformed(evt);
            }
        });
        jMenuMatch.add(jMenuItemMatchIGDIntervals);

        jMenuItemMatchEnvSchemes.setText("Palaeoenvironment schemes...");
        jMenuItemMatchEnvSchemes.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jMenuItemMatchEnvSchemesActionPerformed(evt);
            }
        });
        jMenuMatch.add(jMenuItemMatchEnvSchemes);
        jMenuMatch.add(jSeparator13);

        jMenuItemMatchWells.setText("Wells...");
        jMenuItemMatchWells.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jMenuItemMatchWellsActionPerformed(evt);
            }
        });
        jMenuMatch.add(jMenuItemMatchWells);
        jMenuMatch.add(jSeparator9);

        jMenuItemMatchIGDSchemes.setText("Stratigraphic schemes...");
        jMenuItemMatchIGDSchemes.setToolTipText("Import or compare entire schemes (not necessary for well data import)");
        jMenuItemMatchIGDSchemes.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jMenuItemMatchIGDSchemesActionPerformed(evt);
            }
        });
        jMenuMatch.add(jMenuItemMatchIGDSchemes);

        jMenuBar1.add(jMenuMatch);

        jMenuHelp.setText("Help");

        jMenuItemOrganiserHelp.setText("Organiser help...");
        jMenuItemOrganiserHelp.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jMenuItemOrganiserHelpActionPerformed(evt);
            }
        });
        jMenuHelp.add(jMenuItemOrganiserHelp);
        jMenuHelp.add(jSeparator8);

        jMenuItemHelpMenu.setText("Menus...");
        jMenuItemHelpMenu.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jMenuItemHelpMenuActionPerformed(evt);
            }
        });
        jMenuHelp.add(jMenuItemHelpMenu);

        jMenuItemHelpMatch.setText("Matching data...");
        jMenuItemHelpMatch.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jMenuItemHelpMatchActionPerformed(evt);
            }
        });
        jMenuHelp.add(jMenuItemHelpMatch);

        jMenuBar1.add(jMenuHelp);

        setJMenuBar(jMenuBar1);

        // The toolbar and the tabbed pane both stretch across the frame. Vertically, the toolbar
        // is held at 33 pixels and the tabbed pane takes the rest, starting from 462 pixels.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(2, jToolBar1, GroupLayout.DEFAULT_SIZE, 841, Short.MAX_VALUE)
            .add(jTabbedPane1, GroupLayout.DEFAULT_SIZE, 841, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .add(jToolBar1, GroupLayout.PREFERRED_SIZE, 33, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jTabbedPane1, GroupLayout.DEFAULT_SIZE, 462, Short.MAX_VALUE))
        );

        // pack sizes the frame from these preferred sizes before it is shown.
        pack();
    }

    /**
     * Also called directly with a null event when the licence check fails in guided import or
     * export.
     */
    private void jMenuItemExitActionPerformed(ActionEvent evt) {
        parent.organiserFrames.remove(this);
        saveUserDefaults();
        dispose();
    }

    /**
     * Runs after any dispose, including the one from Exit, so the parent's frame list and the
     * saved settings are kept up to date however the window closed.
     */
    private void formWindowClosed(WindowEvent evt) {
        parent.organiserFrames.remove(this);
        saveUserDefaults();
    }

    /**
     * The chooser starts in the folder of the last DEX path stored under WINDEXFILE or UNXDEXFILE.
     * openDEXfile stores the new path after a successful read.
     */
    private void jMenuItemOpenDEXActionPerformed(ActionEvent evt) {
        if (!checkClear(true)) {
            return;
        }
        setupDEXFileChooser();
        if (JFileChooser.APPROVE_OPTION == jFileChooserDEX.showOpenDialog(this)) {
            openDEXfile(jFileChooserDEX.getSelectedFile());
        }
    }

    private void setupDEXFileChooser() {
        jFileChooserDEX = setupFileChooser(jFileChooserDEX, "WINDEXFILE", "UNXDEXFILE", "DEX files", "dex");
    }

    private void setupZIPFileChooser() {
        jFileChooserZIP = setupFileChooser(jFileChooserZIP, "WINZIPFILE", "UNXZIPFILE", "StrataBugs Biostratigraphy files", "sbg", "zip");
    }

    private void setupChecklistFileChooser() {
        jFileChooserChecklist = setupFileChooser(jFileChooserChecklist, "WINCHECFIL", "UNXCHECFIL", "Checklist files", "chk");
    }

    private void setupRGFileChooser() {
        jFileChooserRG = setupFileChooser(jFileChooserRG, "WINRGFILE", "UNXRGFILE", "RG files", "rg", "dat");
    }

    private void setupBugWareFileChooser() {
        jFileChooserBugWare = setupFileChooser(jFileChooserBugWare, "WINBUGWFIL", "UNXBUGWFIL", "BugWare files", "def", "den");
    }

    private void setupCSVFileChooser() {
        jFileChooserCSV = setupFileChooser(jFileChooserCSV, "WINCSVFILE", "UNXCSVFILE", "CSV/Excel taxa matrix", "csv", "xls", "xlsx");
    }

    private void setupSbugsFileChooser() {
        jFileChooserSbugs = setupFileChooser(jFileChooserSbugs, "WINSBUGFIL", "UNXSBUGFIL", "Old StrataBugs files", "txt", "dat");
    }

    private void setupXMLFileChooser() {
        jFileChooserXML = setupFileChooser(jFileChooserXML, "JXMLFILE", "UNXXMLFILE", "XML files", "xml");
    }

    private void setupXLSFileChooser() {
        jFileChooserXLS = setupFileChooser(jFileChooserXLS, "JXLSFILE", "UNXXLSFILE", "XLS files", "xls", "xlsx");
    }
    
    /**
     * Returns the given chooser unchanged if it already exists. Otherwise it builds one that
     * starts in the folder of the last path stored under winKey or unxKey and, when a description
     * is given, filters on the listed extensions. A null description, as the SIS menu passes,
     * gives a chooser with no filter.
     */
    private JFileChooser setupFileChooser(JFileChooser jFileChooser, String winKey, String unxKey, String description, String... extensions) {
        if (jFileChooser == null) {
            jFileChooser = new JFileChooser();
            File setDir = null;
            try {
                // A database error here is ignored, and the fallback below uses the working
                // directory instead.
                setDir = new File(Lastval.getString(db, winKey, unxKey));
            } catch (SQLException sql) {
            }
            // use sensible cd if file does not exist
            if (setDir == null || setDir.getParent() == null || !setDir.getParentFile().exists()) {
                // For example, a stored path 'C:\old\x.dex' whose folder has been deleted falls
                // back to '.', and so does a bare file name with no parent.
                setDir = new File(".");
            }
            try {
                jFileChooser.setCurrentDirectory(setDir);
            } catch (Exception ex1) {
            }
            // Without a description, the chooser keeps Swing's default accept-all filter.
            if (description != null) {
                SbugsFileFilter filter = new SbugsFileFilter();
                for (String ext : extensions) {
                    filter.addExtension(ext);
                }
                filter.setDescription(description);
                jFileChooser.setFileFilter(filter);
            }
        }
        return jFileChooser;
    }

    /**
     * Parses the XML into the workspace and replaces dataTypes with the types the document holds.
     * zipFile is non-null when the XML was extracted from an SBG/zip archive; it goes to
     * parseXMLDocument together with a display name built from it. Only a successful parse sets
     * inWizard; each failure shows its own message and returns without changing it.
     */
    private void openXMLfile(File xmlFile, ZipFile zipFile) {
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        try {
            Document xmlDocument = SbugsMLdocument.getXmlDocument(xmlFile);
            // Cleared only after parsing succeeds, so a malformed document leaves the previous
            // data types in place.
            dataTypes.clear();
            String fileName = "";
            if (zipFile != null) {
                // The display name for an archive is its last path segment with the separator
                // kept; for example, 'C:\data\well.sbg' gives '...\well.sbg'. A name with no
                // separator gives lastIndexOf -1, clamped to 0, so the whole name is prefixed with
                // '...'.
                String temp = zipFile.getName().substring(Math.max(0, zipFile.getName().lastIndexOf(File.separatorChar)));
                if (temp.length() > 0) {
                    fileName = "..." + temp;
                } else {
                    fileName = zipFile.getName();
                }
            } else if (xmlFile != null) {
                fileName = xmlFile.getName();
            }
            // The reader adds to dataTypes, which was emptied just above, so the tabs then show
            // the document's types.
            ws.parseXMLDocument(xmlDocument, dataTypes, zipFile, fileName);
            System.out.println(xmlFile + " is well-formed and valid. Contains: " + xmlDocument.getContentSize() + " elements.");
            checkVersionPanels(); // opens any versions from xml
            refreshView();
            // The stored path is that of the XML file, which for an archive is the temporary
            // extracted copy, not the archive.
            Lastval.putString(db, "WINXMLFILE", "UNXXMLFILE", xmlFile.getPath());
            db.getDatabase().commit();
            inWizard = true;
        } catch (JDOMException e) {
            JOptionPane.showMessageDialog(this, xmlFile + " is not well-formed or invalid.\n" + e.getMessage());
            e.printStackTrace();
            return;
        } catch (IOException e) {
            JOptionPane.showMessageDialog(this, "Could not check " + xmlFile + ".\n" + e.getMessage());
            return;
        } catch (OutOfMemoryError bounded) {
            // After asking for garbage collection, the message reports the heap limit divided by
            // 1,024,000; for example, 536,870,912 bytes shows as 524MB.
            Runtime.getRuntime().gc();
            JOptionPane.showMessageDialog(this, "Cannot read file: Memory limit for application exceeded. Total available: " + Runtime.getRuntime().maxMemory() / (1000 * 1024) + "MB" + '\n' + "Contact Quillon for workaround or reduce size of import file");
            return;
        } catch (SAXParseException ex) {
            JOptionPane.showMessageDialog(this, "Error during XML parsing: " + ex.getMessage() + "\nCheck that file is a Stratabugs XML file, or send to Quillon for advice.", getTitle(), JOptionPane.ERROR_MESSAGE);
            ex.printStackTrace();
            return;
        } catch (Exception ex) {
            SB.showStackError("Error during file read.", ex);
            ex.printStackTrace();
            return;
        } finally {
            // Runs on every exit, including the early returns in the catch blocks.
            setCursor(Cursor.getDefaultCursor());
        }
    }

    /**
     * Adds a JPanelOrganiser tab for each workspace version whose interp ID no tab shows yet. Tabs
     * without a header, such as the basic-data tab, never count as a match, and repeated calls add
     * no tab twice.
     */
    private void checkVersionPanels() throws SQLException {
        // add a tab for each workspace version not yet displayed
        for (InterpHdr interpHdr : ws.getInterps()) {
            boolean found = false;
            for (Component comp : jTabbedPane1.getComponents()) {
                JPanelOrganiser panel = (JPanelOrganiser) comp;
                if (panel.hdr != null && panel.hdr.getInterpID() == interpHdr.getInterpID()) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                JPanelOrganiser panel = new JPanelOrganiser(this, ws, db, interpHdr, dataTypes);
                jTabbedPane1.add(panel);
            }
        }
    }

    /**
     * Reads into the version shown by the selected tab, or into interp 0 when that tab has no
     * header. Unlike most readers here, it does not clear dataTypes first; the shared list is
     * handed to the reader as it stands.
     */
    private void openDEXfile(File dexFile) {
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        try {

            JPanelOrganiser panel = (JPanelOrganiser) jTabbedPane1.getSelectedComponent();
            int interpID = 0;
            if (panel.hdr != null) {
                interpID = panel.hdr.getInterpID();
            }
            // The reader is created for its effect on ws. The current user and the lithology
            // descriptions come from the database model.
            DEXFile reader = new DEXFile(ws, db.getUser(), dexFile.getPath(), dataTypes, db.getLithdesc(), interpID);
            refreshView();
            Lastval.putString(db, "WINDEXFILE", "UNXDEXFILE", dexFile.getPath());
            db.getDatabase().commit();
            inWizard = true;
        } catch (OutOfMemoryError bounded) {
            Runtime.getRuntime().gc();
            JOptionPane.showMessageDialog(this, "Cannot read file: Memory limit for application exceeded. Total available: " + Runtime.getRuntime().maxMemory() / (1000 * 1024) + "MB" + '\n' + "Contact Quillon for workaround or reduce size of import file");
            return;
        } catch (FileNotFoundException ex) {
            JOptionPane.showMessageDialog(this, "Can't find file: " + dexFile.getPath(), "DEX Reader", JOptionPane.WARNING_MESSAGE);
            ex.printStackTrace();
            return;
        } catch (Exception ex) {
            SB.showStackError("Error during file read.", ex);
            return;
        } finally {
            setCursor(Cursor.getDefaultCursor());
        }
    }

    /**
     * Stores the chosen path before parsing, so the chooser reopens in the same folder even if the
     * read fails. The parameter dialog supplies discipline, units, analyst and option flags;
     * cancelling it clears inWizard and loads nothing.
     */
    private void openBugWarefile(File bugFile) {
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        dataTypes.clear();

        try {
            Lastval.putString(db, "WINBUGWFIL", "UNXBUGWFIL", bugFile.getPath());
            db.getDatabase().commit();
            JPanelOrganiser panel = (JPanelOrganiser) jTabbedPane1.getSelectedComponent();
            DialogBugWareReader dialogParam = new DialogBugWareReader(this, true, db, bugFile.getPath());
            dialogParam.setLocationRelativeTo(this);
            dialogParam.setVisible(true);
            if (!dialogParam.isOK) {
                inWizard = false;
                return;
            }
            BugWareReader reader = new BugWareReader(ws, bugFile.getPath(), dataTypes, dialogParam.discID, dialogParam.units, dialogParam.analyst, dialogParam.useBioStratComments, dialogParam.ignoreSemiQuant, dialogParam.useSampleTops);
            refreshView();
            inWizard = true;
        } catch (Exception ex) {
            SB.showStackError("Error during file read.", ex);
            return;
        } finally {
            setCursor(Cursor.getDefaultCursor());
        }
    }

    /**
     * Same order as the other plain readers: clear the types, store the path, parse, refresh, set
     * inWizard. This reader needs no parameter dialog.
     */
    private void openRGFile(File rgFile) {
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        dataTypes.clear();

        try {
            Lastval.putString(db, "WINRGFILE", "UNXRGFILE", rgFile.getPath());
            db.getDatabase().commit();
            JPanelOrganiser panel = (JPanelOrganiser) jTabbedPane1.getSelectedComponent();
            RGReader reader = new RGReader(rgFile.getPath(), dataTypes, ws);
            refreshView();
            inWizard = true;
        } catch (Exception ex) {
            SB.showStackError("Error during file read.", ex);
            return;
        } finally {
            setCursor(Cursor.getDefaultCursor());
        }
    }

    /**
     * Picks one of four readers by type: 1 reads an interpreted-data workbook, 2 reads picks
     * through a dialog, 3 reads samples only, and 4 reads sample occurrences after an
     * analysis-parameter dialog. The tabs are refreshed in finally whatever happened. inWizard is
     * then set true even after an error, but a cancelled occurrence dialog returns from inside the
     * try, so that final assignment is skipped and inWizard stays false.
     */
    private void openXLSFile(File xlsFile, int type) {
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        dataTypes.clear();
        try {
            Lastval.putString(db, "JXLSFILE", "UNXSLXFILE", xlsFile.getPath());
            db.getDatabase().commit();
            JPanelOrganiser panel = (JPanelOrganiser) jTabbedPane1.getSelectedComponent();
            if (type == 1) { // IGD
                IGDXLSReader reader = new IGDXLSReader(ws, xlsFile, dataTypes);
            } else if (type == 2) { //OpenWorks
                DialogOWXLSReader dialog = new DialogOWXLSReader(this, true, db, ws, xlsFile, dataTypes);
                dialog.setLocationRelativeTo(this);
                dialog.setVisible(true);
                // The pick dialog works on ws directly, so any version it added is given a tab
                // here.
                checkVersionPanels();
            } else if (type == 3) { //Sample import only
                SampleReaderXLS reader = new SampleReaderXLS(ws, xlsFile, dataTypes);
            } else if(type == 4) { // sample occurrence list
                DialogImportAnalyses dialogImport = new DialogImportAnalyses(this, true, db, ws);
                dialogImport.setLocationRelativeTo(this);
                dialogImport.setVisible(true);
                if (dialogImport.isOK) {
                    SampleOccReaderXLS reader = new SampleOccReaderXLS(ws, xlsFile, dataTypes, dialogImport.analyst, dialogImport.discID, dialogImport.units);
                }
                else {
                    inWizard = false;
                    return;
                }
            }
        } catch (SQLException sql) {
            FrameRensaza.showStackError("SQL Error", sql, db);
        } catch (InvalidFormatException iof) {
            JOptionPane.showMessageDialog(this, "invalid format Exception reading file: " + iof.getMessage(), getTitle(), JOptionPane.WARNING_MESSAGE);
        } catch (IOException e) {
            JOptionPane.showMessageDialog(this, "Error reading file: " + e.getMessage(), getTitle(), JOptionPane.WARNING_MESSAGE);
        } catch (Exception ex) {
            SB.showStackError("Error during file read", ex);
            ex.printStackTrace();
        } finally {
            try {
                refreshView();
            } catch (Exception e) {
                SB.showStackError("Error", e);
            }
            setCursor(Cursor.getDefaultCursor());
        }
        inWizard = true; // go through all come what may
    }

    /**
     * Same order as the RG reader, with a fixed analyst string passed to the reader.
     */
    private void openSbugsFile(File sbugsFile) {
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        dataTypes.clear();
        try {
            Lastval.putString(db, "WINSBUGFIL", "UNXSBUGFIL", sbugsFile.getPath());
            db.getDatabase().commit();
            SbugsReader reader = new SbugsReader(sbugsFile.getPath(), ws, dataTypes, "SBUGSANALYST");
            refreshView();
            inWizard = true;
        } catch (Exception ex) {
            SB.showStackError("Error during file read.", ex);
            return;
        } finally {
            setCursor(Cursor.getDefaultCursor());
        }
    }

    /**
     * Same order as the other plain readers; the path is stored under its own WINSISSB/UNXSISSB
     * keys.
     */
    private void openSISSbugsFile(File SISsbugsFile) {
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        dataTypes.clear();
        try {
            Lastval.putString(db, "WINSISSB", "UNXSISSB", SISsbugsFile.getPath());
            db.getDatabase().commit();
            SISSbugsReader reader = new SISSbugsReader(SISsbugsFile.getPath(), ws, dataTypes, "SIS");
            refreshView();
            inWizard = true;
        } catch (Exception ex) {
            SB.showStackError("Error during file read.", ex);
            return;
        } finally {
            setCursor(Cursor.getDefaultCursor());
        }
    }

    /**
     * Reads a checklist after a parameter dialog that supplies discipline, units, analyst, sample
     * type and the sample-tops option. Cancelling that dialog clears inWizard and loads nothing.
     */
    private void openChecklistfile(File checkFile) {
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        dataTypes.clear();
        try {
            Lastval.putString(db, "WINCHECFIL", "UNXCHECFIL", checkFile.getPath());
            db.getDatabase().commit();
            DialogChecklistReader dialogParam = new DialogChecklistReader(this, true, db, checkFile.getPath());
            dialogParam.setLocationRelativeTo(this);
            dialogParam.setVisible(true);
            if (!dialogParam.isOK) {
                inWizard = false;
                return;
            }
            ChecklistReader reader = new ChecklistReader(ws, checkFile.getPath(), dataTypes, dialogParam.discID, dialogParam.units, dialogParam.analyst, dialogParam.sampleType, dialogParam.useSampleTops);
            // Rejected tags collected by the reader are listed in a warning before the tabs
            // refresh.
            showReaderRejectsMessage(reader.rejects);
            refreshView();
        } catch (Exception ex) {
            SB.showStackError("Error during file read.", ex);
            return;
        } finally {
            setCursor(Cursor.getDefaultCursor());
        }
    }

    /**
     * Two dialogs run before reading: the layout dialog for rows and columns, then the analysis
     * dialog for discipline, units, analyst and sample type. Cancelling either one clears inWizard
     * and loads nothing. The path is stored only after a successful read and sample-type match.
     */
    private void openCSVfile(File csvFile) {
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        try {
            JPanelOrganiser panel = (JPanelOrganiser) jTabbedPane1.getSelectedComponent();
            DialogCSVImport dialogParam = new DialogCSVImport(this, true, db, csvFile.getPath(), false);
            dialogParam.setLocationRelativeTo(this);
            dialogParam.setVisible(true);
            if (!dialogParam.isOK()) {
                inWizard = false;
                return;
            }
            DialogImportAnalyses dialogImport = new DialogImportAnalyses(this, true, db, ws);
            dialogImport.setLocationRelativeTo(this);
            dialogImport.setVisible(true);
            if (!dialogImport.isOK) {
                inWizard = false;
                return;
            }
            // The dialog's row numbers are 1-based and the reader's are 0-based, so each is
            // reduced by one; for example, a title on row 1 is passed as 0.
            CSVReader reader = new CSVReader(ws, SB.getGridReader(csvFile.getPath()), dataTypes, dialogImport.discID, dialogImport.units, dialogImport.analyst.getAbr(),
                    dialogParam.titleRow - 1, dialogParam.catRow - 1, dialogParam.startRow - 1, dialogParam.colStart[0], dialogParam.colStart[1],
                    dialogParam.colStart[2], dialogParam.colStart[3], dialogParam.colStart[5], dialogParam.colStart[4], dialogParam.colStart[6], dialogParam.colTaxaEnd, dialogParam.isBiocom,
                    dialogImport.isWell, dialogImport.setEmptyAsBarren, dialogImport.sampleType);
            showReaderRejectsMessage(reader.rejects);
            // Fossil data types need a default abundance scheme. A failure to create one is
            // reported but does not stop the import.
            if (hasFssDataTypes()) {
                try {
                    ws.checkDefaultAbnScheme();
                } catch (SBException sbe) {
                    SB.showStackError("Error during file read", sbe);
                }
            }
            //match sample types
            HashSet<String> donorSampleTypes = ws.getDonorSampleTypes();
            // When the workspace reports donor sample types, they must be matched before the
            // import completes. Cancelling that dialog clears inWizard and returns before the
            // refresh and the path save.
            if (donorSampleTypes != null) {
                DialogMatchSampleTypes dialogTypes = new DialogMatchSampleTypes(this, true, ws, db, donorSampleTypes);
                dialogTypes.setLocationRelativeTo(this);
                dialogTypes.setVisible(true);
                if (!dialogTypes.isOK()) {
                    inWizard = false;
                    return;
                }
            }
            refreshView();
            Lastval.putString(db, "WINCSVFILE", "UNXCSVFILE", csvFile.getPath());
            db.getDatabase().commit();
            inWizard = true;
        } catch (Exception ex) {
            SB.showStackError("Error during file read", ex);
            return;
        } finally {
            setCursor(Cursor.getDefaultCursor());
        }
    }

    /**
     * Joins the rejected entries with commas in the set's iteration order; for example, {"P", "R"}
     * gives "P, R". An empty set shows nothing.
     */
    private void showReaderRejectsMessage(HashSet readerRejects) {
        if (!readerRejects.isEmpty()) {
            String rejects = "";
            Iterator it = readerRejects.iterator();
            while (it.hasNext()) {
                if (!rejects.isEmpty()) {
                    rejects += ", ";
                }
                rejects += it.next();
            }
            String message = "Warning:\nSome possible semi-quantitative or qualifier tags have been\nignored in favour of numerical data:\n\n" + rejects;
            JOptionPane.showMessageDialog(this, message, getTitle(), JOptionPane.WARNING_MESSAGE);
        }
    }

    /**
     * A cancelled dialog only clears inWizard. The tabs are refreshed either way, under a wait
     * cursor.
     */
    private void jMenuItemMatchWellsActionPerformed(ActionEvent evt) {
        try {
            DialogMatchWells dialog = new DialogMatchWells(this, true, ws, db); 
            dialog.setLocationRelativeTo(this);
            dialog.setVisible(true);
            if (!dialog.isOK) {
                inWizard = false;
            }

            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            refreshView();
        } catch (Exception e) {
            SB.showStackError("Error matching wells", e);
        } finally {
            setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        }
    }

    /**
     * Switches every tab's table between fitting the frame width and keeping each column's own
     * width.
     */
    private void jCheckBoxMenuItemAutoScrollActionPerformed(ActionEvent evt) {
        autoResize = !autoResize;
        for (Component comp : jTabbedPane1.getComponents()) {
            JPanelOrganiser panel = (JPanelOrganiser) comp;
            if (autoResize) {
                panel.getJtableOrg().setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
            } else {
                panel.getJtableOrg().setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
            }
        }
    }

    /**
     * Outside a guided sequence, an empty analyst list is reported and the method returns. Inside
     * one, the dialog opens regardless so the sequence can go on. Cancelling clears inWizard,
     * which also enables the refresh at the end.
     */
    private void jMenuItemMatchAnalystsActionPerformed(ActionEvent evt) {
        try {
            if (!inWizard && (ws.getUsers() == null || ws.getUsers().isEmpty())) {
                JOptionPane.showMessageDialog(this, "There are no analysts in the workspace", "Match Analysts", JOptionPane.INFORMATION_MESSAGE);
                return;
            }
            DialogMatchAnalysts dialog = new DialogMatchAnalysts(this, true, ws, db);
            dialog.setLocationRelativeTo(this);
            dialog.setVisible(true);
            if (!dialog.isOK()) {
                inWizard = false;
            }
        } catch (Exception e) {
            SB.showStackError("Error opening Match personnel dialog.", e);
        }
        if (!inWizard) {
            try {
                refreshView();
            } catch (Exception e) {
                SB.showStackError("Error matching analaysts", e);
            }
        }
    }

    /**
     * Same guard as for analysts: outside a guided sequence, a workspace with no taxa gets a
     * message instead of the dialog.
     */
    private void jMenuItemMatchTaxaActionPerformed(ActionEvent evt) {
        // test for necessity
        if (!inWizard && !ws.hasTaxa()) {
            JOptionPane.showMessageDialog(this, "There are no taxa in the workspace", "Match Taxa", JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        try {
            DialogMatchTaxa dialog = new DialogMatchTaxa(this, true, ws, db, true);
            dialog.setLocationRelativeTo(this);
            dialog.setVisible(true);
            if (!dialog.isOK()) {
                inWizard = false;
            }
            // To ensure current status known for each taxon if called directly from menu
            if (evt != null) { //not null if called from menu
                // A non-null event means the menu called this rather than the import sequence.
                // Each well's sample status is then recomputed against the new taxon matches.
                for (Iterator<Well> it = ws.getProject(0).getWellIterator(); it.hasNext();) {
                    WsWell w = (WsWell) it.next();
                    w.updateSampleStatus(true);
                }
            }
        } catch (Exception e) {
            SB.showStackError("Error opening Match taxa dialog.", e);
        }
        if (!inWizard) {
            try {
                refreshView();
            } catch (Exception e) {
                SB.showStackError("Error matching taxa", e);
            }
        }
    }

    /**
     * With several abundance schemes the user picks one, and closing the picker without a choice
     * returns. With exactly one, that scheme is used directly.
     */
    private void jMenuItemMatchAbundanceActionPerformed(ActionEvent evt) {
        try {
            if (ws.getAbnSchemes().isEmpty()) {
                JOptionPane.showMessageDialog(this, "There are no abundance schemes in the workspace", "Match Abundance", JOptionPane.WARNING_MESSAGE);
                return;
            }
            AbnScheme scheme;
            if (ws.getAbnSchemes().size() > 1) { // select scheme
                DialogSelectAbnScheme dialogSel = new DialogSelectAbnScheme(this, true, ws);
                dialogSel.setLocationRelativeTo(this);
                dialogSel.setVisible(true);
                if (dialogSel.scheme == null) {
                    return;
                }
                scheme = dialogSel.scheme;
            } else {
                scheme = ws.getAbnSchemes().get(0);
            }
            matchAbnScheme(scheme);
        } catch (Exception e) {
            SB.showStackError("Error opening Match abundance dialog.", e);
        }
        if (!inWizard) {
            try {
                refreshView();
            } catch (Exception e) {
                SB.showStackError("Error matching abundance", e);
            }
        }
    }

    /**
     * Checks the whole workspace on the event thread and, if nothing conflicts, stores every
     * matched well on a SwingWorker. replace is true from Replace all: then each well's existing
     * data for the loaded types is deleted before storing, and data conflicts are checked only for
     * type 1. Unmatched wells are skipped. An unmatched analyst, version, taxon, abundance or
     * environment scheme, or sequence pick stops the save with a message naming the Match item to
     * use.
     */
    private void saveInDatabase(boolean replace) {
        try {
            // A save that is still running refuses a second one.
            if (isSavingData) {
                JOptionPane.showMessageDialog(this, "Please wait until data saving operation has completed", getTitle(), JOptionPane.WARNING_MESSAGE);
                return;
            }
            // Every analyst must be linked to a database person before anything is written,
            // whether or not their data is among the loaded types.
            for (Userdef user : ws.getUsers()) {
                if (user.getLink() == null) {
                    JOptionPane.showMessageDialog(this, "Analysts not matched. Use Match | Analysts", getTitle(), JOptionPane.WARNING_MESSAGE);
                    return;
                }
            }
            boolean isConflict = false;
            // An empty workspace stops here, which also guarantees that the worker's well count is
            // above zero when it divides by it.
            Iterator<Well> it = ws.getProject(0).getWellIterator();
            if (!it.hasNext()) {
                JOptionPane.showMessageDialog(this, "No data to save! Open a file.", getTitle(), JOptionPane.INFORMATION_MESSAGE);
                return;
            }
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            outer:
            while (it.hasNext()) {
                WsWell well = (WsWell) it.next();
                if (well.getLink() == null) {
                    continue; //ignore unmatched wells
                }
                // check for header conflicts
                if (well.getStatus() == WsWell.CONFLICT) {
                    // Differing depth units cannot be resolved by excluding fields, so they block
                    // the save outright. The message dialog has no parent when the frame is
                    // hidden.
                    if (well.getWellUnits() != well.getLink().getWellUnits()) {
                        isConflict = true;
                        JOptionPane.showMessageDialog(this.isVisible() ? this : null, "Cannot save: conflicting well header data/depth units in workspace", getTitle(), JOptionPane.WARNING_MESSAGE);
                        break;
                    }
                    // Answering No leaves the conflict in place and ends the checks. Yes builds
                    // the header-matching dialog without showing it, excludes every row of its
                    // model whose status is CONFLICT, and recomputes the well's header status.
                    if (JOptionPane.showConfirmDialog(this, "Do you want to ignore conflicting well header details for '" + well.getWellName() + "'?\n(Non-conflicting new values will be saved)", getTitle(), JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
                        isConflict = true;
                        break;
                    } else {
                        DialogMatchWellHeader dialog = new DialogMatchWellHeader(this, true, ws, db, well);
                        List<Integer> excludes = new LinkedList<Integer>();
                        // Row indices are gathered into a list and then copied into the int array
                        // that exclude takes.
                        for (int i = 0; i < dialog.model.getRowCount(); i++) {
                            if (((StringStatus) dialog.model.getValueAt(i, 1)).getStatus() == StringStatus.CONFLICT) {
                                excludes.add(i);
                            }
                        }
                        int[] ints = new int[excludes.size()];
                        for (int i = 0; i < excludes.size(); i++) {
                            ints[i] = excludes.get(i);
                        }
                        dialog.model.exclude(ints);
                        well.updateHeaderStatus();
                    }
                }
                // check for data conflicts
                for (int dType : dataTypes) {
                    for (Component comp : jTabbedPane1.getComponents()) {
                        JPanelOrganiser panel = (JPanelOrganiser) comp;
                        // For version data types, a version tab whose header is unmatched stops
                        // the save, while the basic tab, which has no header, is skipped for these
                        // types.
                        if (SBdb.isInterpDataType(dType) && panel.hdr != null && panel.hdr.getLink() == null) {
                            JOptionPane.showMessageDialog(this, "Versions not matched. Use Match | Version", getTitle(), JOptionPane.WARNING_MESSAGE);
                            setCursor(Cursor.getDefaultCursor());
                            return;
                        }
                        if (SBdb.isInterpDataType(dType) && panel.hdr == null) { // ignore non-version data
                            continue;
                        }
                        // In replace mode the existing data is deleted before storing, so only
                        // data type 1 is still checked for conflicts.
                        if (replace && dType != 1) { // overwrite existing data
                            continue;
                        }
                        // A conflict in any loaded type for this tab's version ends both loops
                        // through the labelled break. isConflict stays set, so no worker is
                        // started.
                        if (well.getDataMonitor(dType, 'M', panel.getInterpID()).getStatus() == SbugsStatus.CONFLICT) {
                            isConflict = true;
                            JOptionPane.showMessageDialog(this.isVisible() ? this : null, "Cannot save: conflicting data in workspace", getTitle(), JOptionPane.WARNING_MESSAGE);
                            setCursor(Cursor.getDefaultCursor());
                            break outer;
                        }
                    }
                }
                // These are the four types that the header check below pairs with disciplines: 2
                // with MICRO, 8 with MACRO, 6 with PALY and 4 with NANNO.
                if (dataTypes.contains(8) || dataTypes.contains(2)
                        || dataTypes.contains(4) || dataTypes.contains(6)) {
                    for (Iterator<AnalystHeader> headersIt = well.getAnalystHeaders().iterator(); headersIt.hasNext();) {
                        AnalystHeader hdr = headersIt.next();
                        // && binds tighter than ||, so a header is skipped when its discipline
                        // matches none of the loaded types above, or when its status is not
                        // CONFLICT. Only a conflicting header for a loaded discipline blocks the
                        // save.
                        if ((hdr.getDiscipline() != Discipline.MICRO || !dataTypes.contains(2))
                                && (hdr.getDiscipline() != Discipline.MACRO || !dataTypes.contains(8))
                                && (hdr.getDiscipline() != Discipline.PALY || !dataTypes.contains(6))
                                && (hdr.getDiscipline() != Discipline.NANNO || !dataTypes.contains(4))
                                || hdr.getStatus() != SbugsStatus.CONFLICT) {
                            continue;
                        }
                        String msg = "Cannot save: conflict in analyst suite header ("
                                + SBdb.getDiscAbr(hdr.getDiscID()) + ") - match suites from Match Analyses dialog";
                        JOptionPane.showMessageDialog(this, msg, getTitle(), JOptionPane.WARNING_MESSAGE);
                        setCursor(Cursor.getDefaultCursor());
                        return;
                    }
                    // check FssV2 taxa and environments
                    for (Sample sample : well.getSamples()) {
                        // Every occurrence in every analysis must reference a taxon, and that
                        // taxon must be linked. The first one that fails stops the save.
                        for (Smpdtl smpdtl : sample.getAnalyses()) {
                            for (TaxonOcc occ : smpdtl.getOccur()) {
                                if (occ.getTaxon() == null) {
                                    JOptionPane.showMessageDialog(this, "Cannot save: unreferenced taxa in workspace, remove '"
                                            + smpdtl.getDiscID() + "' analyses before attempting to save data.", getTitle(), JOptionPane.WARNING_MESSAGE);
                                    setCursor(Cursor.getDefaultCursor());
                                    return;
                                } else if (occ.getTaxon().getLink() == null) {
                                    JOptionPane.showMessageDialog(this, "Cannot save: unmatched taxa in workspace, use Match | Taxa", getTitle(), JOptionPane.WARNING_MESSAGE);
                                    setCursor(Cursor.getDefaultCursor());
                                    return;
                                }
                            }
                            // environment check
                            if (smpdtl.getProximal() > 0 && ws.getEnvScheme(well.getAnalystHeader(smpdtl.getAnalyst(),
                                    smpdtl.getDiscID(), smpdtl.getAnalyNo(), false).getEnvSchID()).getLink() == null) {
                                // Reached when an analysis with a positive proximal value uses an
                                // unlinked environment scheme, found through the analysis's
                                // analyst header.
                                JOptionPane.showMessageDialog(this, "Cannot save: unmatched environment schemes in workspace, use Match | Palaeoenvironment schemes", getTitle(), JOptionPane.WARNING_MESSAGE);
                                setCursor(Cursor.getDefaultCursor());
                                return;
                            }
                            // A header abundance scheme ID of 0 or less means the analysis has
                            // none. Otherwise the scheme must exist in the workspace and be
                            // linked.
                            if (smpdtl.getHeader().getAbnSchID() > 0) {
                                AbnScheme abnScheme = ws.getAbnScheme(smpdtl.getHeader().getAbnSchID(), false);
                                if (abnScheme == null || abnScheme.getLink() == null) {
                                    JOptionPane.showMessageDialog(this, "Cannot save: unmatched abundance schemes in workspace, use Match | Abundance", getTitle(), JOptionPane.WARNING_MESSAGE);
                                    setCursor(Cursor.getDefaultCursor());
                                    return;
                                }
                            }
                        }
                    }
                }
                // Type 14 covers sequence picks: each pick's surface must be linked, in every
                // version of the well.
                if (dataTypes.contains(14)) {
                    for (Iterator<WellInterp> wit = well.getInterpIterator(); wit.hasNext();) {
                        WellInterp wellInterp = wit.next();
                        for (Iterator<SQPick> picksIt = wellInterp.getSQPicks().iterator(); picksIt.hasNext();) {
                            SQPick pick = picksIt.next();
                            if (pick.getSurface().getLink() == null) {
                                JOptionPane.showMessageDialog(this, "Sequence picks not matched. Use Match | Stratigrahpic intervals and surfaces", getTitle(), JOptionPane.WARNING_MESSAGE);
                                setCursor(Cursor.getDefaultCursor());
                                return;
                            }
                        }
                    }
                }
                // Type 15 covers interval environments: each one must name an environment scheme
                // that exists and is linked.
                if (dataTypes.contains(15)) {
                    for (Iterator<WellInterp> wit = well.getInterpIterator(); wit.hasNext();) {
                        WellInterp wellInterp = wit.next();
                        for (IGDIntervalEnv env : wellInterp.getEnvs()) {
                            EnvScheme scheme = ws.getEnvScheme(env.getSchID());
                            if (scheme == null || scheme.getLink() == null) {
                                System.out.println("Return from getEnvScheme, schemeID=" + env.getSchID() + ", scheme=" + scheme);
                                JOptionPane.showMessageDialog(this, "Palaeoenvironment scheme(s) not matched. Use Match | Palaeoenvironment schemes", getTitle(), JOptionPane.WARNING_MESSAGE);
                                setCursor(Cursor.getDefaultCursor());
                                return;
                            }
                        }
                    }
                }
            }
            // A conflict found above skips the worker entirely. The refresh at the end of the
            // method still runs if inWizard is false.
            if (!isConflict) {
                if (replace) {
                    String msg = "ALL database data for selected data types will be deleted before saving new data." + "\n" + "Note: no samples will be deleted." + "\n" + "Are you sure you want to continue?";
                    if (JOptionPane.showConfirmDialog(this, msg, getTitle(), JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
                        return;
                    }
                }

                // The range 0 to 100 matches the percentage the worker reports. The near-zero
                // popup delays make the monitor appear almost at once.
                pm = new ProgressMonitor(this, "Saving well data:", "", 0, 100);
                pm.setProgress(0);
                pm.setMillisToDecideToPopup(1);
                pm.setMillisToPopup(1);

                isSavingData = true; //prevents import (and save) until saving data complete or failed
                // The worker returns true when at least one well was stored. It reads and writes
                // ws, db, dataTypes, inWizard and isSavingData from the background thread.
                SwingWorker task = new SwingWorker<Boolean, Void>() {

                    @Override
                    protected Boolean doInBackground() throws Exception {
                        Boolean wellSaved = false;
                        int nWells = 0;
                        // Positive, because the checks above returned on an empty workspace, and
                        // checkClear refuses to replace ws while isSavingData is set.
                        int totalWells = ws.getProject(0).getSize();
                        Iterator<Well> it = ws.getProject(0).getWellIterator();
                        WsWell well = null;
                        try {
                            // isCancelled becomes true once propertyChange cancels the task after
                            // the monitor's Cancel button. The well in progress is finished before
                            // the loop notices.
                            while (it.hasNext() && !isCancelled()) {
                                well = (WsWell) it.next();
                                if (well.getLink() != null) {
                                    // Progress is nWells*100/totalWells; with 3 wells it steps
                                    // through 33, 66 and 100. The call before each store repeats
                                    // the previous value, and an unchanged value fires no progress
                                    // event.
                                    setProgress(nWells * 100 / totalWells);
                                    // In replace mode, a well whose deletion fails is not stored,
                                    // and the continue also skips the nWells increment below, so
                                    // that well does not count toward progress.
                                    if (replace) {
                                        try {
                                            well.deleteLinkData(dataTypes);
                                        } catch (Exception e) {
                                            System.out.println("Error deleting data for well: " + well.getWellName() + " : " + e.getMessage());
                                            e.printStackTrace();
                                            continue; // go to next well
                                        }
                                    }
                                    well.store(dataTypes);
                                    System.out.println("**************** Finished storing well: " + well);
                                    // Each well is committed on its own, so a later error rolls
                                    // back only the well in progress, and wells already committed
                                    // stay saved.
                                    db.commit();
                                    wellSaved = true;
                                }
                                nWells++;
                                setProgress(nWells * 100 / totalWells);
                            }
                        } catch (SQLException e) {
                            // On failure, the rollback undoes the partial well, and relinkWell
                            // re-reads that well's database record so it matches the database
                            // again.
                            inWizard = false;
                            db.doRollback();
                            SB.showStackError("SQL Error saving data", e);
                            relinkWell(well);
                            return wellSaved; //truncate on error
                        } catch (Exception e) {
                            inWizard = false;
                            db.doRollback();
                            SB.showStackError("Error saving data", e);
                            relinkWell(well); //well being saved when exception thrown
                            return wellSaved; //truncate on error
                        } finally {
                            // Runs on every exit from the loop. Each tab's sorter is told its data
                            // changed, so the status columns show what was stored.
                            setCursor(Cursor.getDefaultCursor());
                            isSavingData = false;
                            for (Component comp : jTabbedPane1.getComponents()) {
                                JPanelOrganiser panel = (JPanelOrganiser) comp;
                                panel.getSorter().fireTableDataChanged();
                            }
                        }
                        return wellSaved;
                    }

                    @Override
                    protected void done() {
                        // done runs on the event thread after doInBackground returns or the task
                        // is cancelled.
                        pm.close();

                        try {
                            if (isCancelled()) {
                                // Cancelling rolls back only the well in progress; earlier wells
                                // were already committed, as the message says.
                                db.doRollback();
                                JOptionPane.showMessageDialog(null, "Data saving cancelled: wells saved before cancelling will need to be deleted.", getTitle(), JOptionPane.INFORMATION_MESSAGE);
                            } else {
                                db.commit();
                                // get() returns the worker's result, which is false when no
                                // matched well was stored.
                                if (!get()) {
                                    JOptionPane.showMessageDialog(null, "No data saved: check wells and data have been Matched to database", getTitle(), JOptionPane.INFORMATION_MESSAGE);
                                } else {
                                    JOptionPane.showMessageDialog(null, "Data Saved", getTitle(), JOptionPane.INFORMATION_MESSAGE);
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        // Refreshes unless a guided sequence is still running with inWizard set.
                        if (!inWizard) {
                            try {
                                refreshView();
                            } catch (Exception e) {
                                SB.showStackError("Error: ", e);
                            }
                        }

                        isSavingData = false;
                    }

                    // Re-reads the linked database well through a fresh statement after the
                    // rollback, so its in-memory record comes from the database again.
                    void relinkWell(WsWell well) {
                        System.out.println("Reloading and linking well data for well: " + well);
                        if (well.getLink() != null) {
                            try {
                                Statement stmt = db.getDatabase().createStatement();
                                well.getLink().refresh(stmt);
                                stmt.close();
                            } catch (Exception ex) {
                                FrameRensaza.showStackError("Error in data refresh of StoreData", ex, db);
                            }
                        }
                    }
                };

                // This frame receives the worker's property events, which drive the monitor in
                // propertyChange.
                task.addPropertyChangeListener(this);
                task.execute();
            }

        } catch (SQLException e) {
            inWizard = false;
            setCursor(Cursor.getDefaultCursor());
            SB.showStackError("SQL Error saving data", e);
            db.doRollback();
        } catch (Exception e) {
            inWizard = false;
            setCursor(Cursor.getDefaultCursor());
            SB.showStackError("Error saving data:", e);
            db.doRollback();
        } finally {
            System.out.println("In finally of main method");
        }
        // Runs just after the worker starts, not after it ends, so outside a guided sequence the
        // tabs refresh now and again in done().
        if (!inWizard) {
            try {
                refreshView();
            } catch (Exception e) {
                SB.showStackError("Error: ", e);
            }
        }
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {

        // Only progress events are handled; other worker properties, such as state, are ignored.
        if ("progress".equals(evt.getPropertyName())) {

            try {
                SwingWorker task = (SwingWorker) evt.getSource();
                if (!task.isDone()) { //takes precedence over pm.isCanceled
                    // Cancel on the monitor is noticed here, on the next progress event, and
                    // turned into a cancel of the worker.
                    if (pm.isCanceled()) {
                        task.cancel(true);
                    } else {
                        int nWellPercent = (Integer) evt.getNewValue();
                        // Maps the percentage back to a well position to name it in the note; with
                        // 8 wells at 50%, position 4 is the next well to be stored. Any exception
                        // from the lookup is only printed.
                        int nWell = ws.getProject(0).getSize() * nWellPercent / 100;
                        System.out.println("Setting pm note to: " + ws.getProject(0).getWellAt(nWell).getWellName() + ", Progress size=" + nWellPercent);
                        pm.setNote(ws.getProject(0).getWellAt(nWell).getWellName()); //Progress size 100 corresponds to completed task
                        pm.setProgress(nWellPercent);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    private void jMenuItemSaveInDatabaseActionPerformed(ActionEvent evt) {
        saveInDatabase(false);
    }

    /**
     * Adds a tab for each database version chosen in the dialog. A version that is already shown
     * is found by comparing each tab header's link with the chosen header; that tab is selected
     * and reported instead.
     */
    private void jMenuItemViewVersionActionPerformed(ActionEvent evt) {
        try {
            DialogSelectVersion dialog = new DialogSelectVersion(this, true, db, false, ws.getProject(0));
            dialog.setLocationRelativeTo(this);
            dialog.setVisible(true);
            if (dialog.selection != null) {
                for (InterpHdr hdr : dialog.selection) {
                    boolean toAdd = true;
                    for (Component comp : jTabbedPane1.getComponents()) {
                        JPanelOrganiser panel = (JPanelOrganiser) comp;
                        if (panel.hdr != null && panel.hdr.getLink() == hdr) {
                            JOptionPane.showMessageDialog(this, "Selected version: " + hdr + " is already displayed", getTitle(), JOptionPane.WARNING_MESSAGE);
                            jTabbedPane1.setSelectedComponent(comp);
                            toAdd = false;
                            break;
                        }
                    }
                    if (toAdd) {
                        // addInterp returns the workspace header for the database version, and the
                        // new tab uses that header.
                        hdr = ws.addInterp(hdr);
                        JPanelOrganiser panel = new JPanelOrganiser(this, ws, db, hdr, dataTypes);
                        jTabbedPane1.add(panel);
                        panel.refreshView(true);
                        jTabbedPane1.setSelectedComponent(panel);
                    }
                }
            }
        } catch (Exception e) {
            inWizard = false;
            SB.showStackError("Error showing version selector: ", e);
        }
    }

    /**
     * After the dialog, every well's zone status is recomputed for every workspace version against
     * its linked database version in the current units, whether or not the dialog was confirmed.
     */
    private void jMenuItemMatchIGDIntervalsActionPerformed(ActionEvent evt) { //Match IGD Intervals
        try {
            DialogMatchIGD dialog = new DialogMatchIGD(this, true, ws, db);
            dialog.setLocationRelativeTo(this);
            dialog.setVisible(true);
            if (!dialog.isOK) {
                inWizard = false;
            }
        } catch (Exception e) {
            SB.showStackError("Error opening Match Interpreted Geological Intervals dialog.", e);
        }
        if (!inWizard) {
            try {
                refreshView();
            } catch (Exception e) {
                SB.showStackError("Error matching IGD: ", e);
            }
        }

        // Recomputes zone status for every well and workspace version; exceptions from this pass
        // are shown but do not change inWizard.
        try {
            for (Iterator<Well> it = ws.getProject(0).getWellIterator(); it.hasNext();) {
                WsWell well = (WsWell) it.next();
                for (InterpHdr hdr : ws.getInterps()) {
                    well.updateAllZonesStatus(well.getAddInterp(hdr), hdr.getLink(), units, false);
                }
            }
        } catch (SQLException sql) {
            SB.showStackError("SQL Error", sql);
        } catch (SBException sbe) {
            SB.showStackError("Error", sbe);
        }
    }

    /**
     * Same scheme-selection pattern as abundance matching, here for palaeoenvironment schemes. The
     * refresh in finally also runs after the early returns.
     */
    private void jMenuItemMatchEnvSchemesActionPerformed(ActionEvent evt) {
        try {
            if (ws.getEnvSchemes().isEmpty()) {
                JOptionPane.showMessageDialog(this, "There are no palaeoenvironment schemes in the workspace", "Match Palaeoenvironments", JOptionPane.WARNING_MESSAGE);
                return;
            }
            EnvScheme scheme;
            if (ws.getEnvSchemes().size() > 1) { // select scheme
                DialogSelectEnvScheme dialogSel = new DialogSelectEnvScheme(this, true, ws);
                dialogSel.setLocationRelativeTo(this);
                dialogSel.setVisible(true);
                if (dialogSel.scheme == null) {
                    return;
                }
                scheme = dialogSel.scheme;
            } else {
                scheme = ws.getEnvSchemes().get(0);
            }
            matchEnvScheme(scheme);
        } catch (Exception e) {
            SB.showStackError("Error opening dialog.", e);
            e.printStackTrace();
        } finally {
            if (!inWizard) {
                try {
                    refreshView();
                } catch (Exception e) {
                    SB.showStackError("Error refreshing: ", e);
                }
            }
        }
    }

    /**
     * Used by the abundance menu item and by guided import. Cancelling clears inWizard and returns
     * before the refresh here; the menu caller's own refresh then covers it.
     */
    private void matchAbnScheme(AbnScheme scheme) {
        try {
            DialogMatchAbundance dialog = new DialogMatchAbundance(this, true, ws, db, scheme);
            dialog.setLocationRelativeTo(this);
            dialog.setVisible(true);
            if (!dialog.isOK()) {
                inWizard = false;
                return;
            }
        } catch (Exception e) {
            SB.showStackError("Error opening Match dialog.", e);
            e.printStackTrace();
        }
        if (!inWizard) {
            try {
                refreshView();
            } catch (Exception e) {
                SB.showStackError("Error refreshing: ", e);
            }
        }
    }

    /**
     * Same as matchAbnScheme, for one palaeoenvironment scheme.
     */
    private void matchEnvScheme(EnvScheme scheme) {
        try {
            DialogMatchEnvScheme dialog = new DialogMatchEnvScheme(this, true, scheme, ws, db);
            dialog.setLocationRelativeTo(this);
            dialog.setVisible(true);
            if (!dialog.isOK) {
                inWizard = false;
                return;
            }
        } catch (Exception e) {
            SB.showStackError("Error opening Match dialog.", e);
            e.printStackTrace();
        }
        if (!inWizard) {
            try {
                refreshView();
            } catch (Exception e) {
                SB.showStackError("Error matching IGD: ", e);
            }
        }
    }

    /**
     * The scheme list is checked before the picker is shown, so an empty workspace gets a message
     * instead of an empty dialog. Matching a whole scheme does not touch inWizard.
     */
    private void jMenuItemMatchIGDSchemesActionPerformed(ActionEvent evt) {
        try {
            DialogSelectIGDScheme dialog = new DialogSelectIGDScheme(this, true, ws);
            if (dialog.model.isEmpty()) {
                JOptionPane.showMessageDialog(this, "There are no schemes in the workspace", "Match Units", JOptionPane.INFORMATION_MESSAGE);
                return;
            }
            dialog.setLocationRelativeTo(this);
            dialog.setVisible(true);
            if (dialog.scheme != null) {
                DialogMatchIGDScheme schemeDialog = new DialogMatchIGDScheme(this, true, dialog.scheme, db);
                schemeDialog.setLocationRelativeTo(this);
                schemeDialog.setVisible(true);
            }
        } catch (Exception e) {
            SB.showStackError("Error matching IGD: ", e);
        }
    }

    /**
     * The dialog edits its own copy of the list.
     */
    private void jMenuItemDataTypesActionPerformed(ActionEvent evt) {
        DialogDataTypes dialog = new DialogDataTypes(this, true, dataTypes);
        dialog.setLocationRelativeTo(this);
        dialog.setVisible(true);
        try {
            if (dialog.isOK) {
                // After OK, removeAll leaves in dataTypes only the types absent from the dialog's
                // dataTypes list.
                dataTypes.removeAll(dialog.dataTypes); // changes are made to copy
                for (Iterator<Well> it = ws.getProject(0).getWellIterator(); it.hasNext();) {
                    WsWell wsWell = (WsWell) it.next();
                    for (int dType : dataTypes) {
                        // Each removed type is unloaded from every well: version types once per
                        // tab's version, and other types from interp 0.
                        if (SBdb.isInterpDataType(dType)) {
                            for (Component comp : jTabbedPane1.getComponents()) {
                                JPanelOrganiser panel = (JPanelOrganiser) comp;
                                wsWell.unloadData(dType, panel.getInterpID());
                            }
                        } else {
                            wsWell.unloadData(dType, 0);
                        }
                    }
                }
                // The list is then replaced with the dialog's newDTypes and every tab is
                // refreshed. Cancel clears inWizard and changes nothing.
                dataTypes.clear();
                dataTypes.addAll(dialog.newDTypes);
                for (Component comp : jTabbedPane1.getComponents()) {
                    JPanelOrganiser panel = (JPanelOrganiser) comp;
                    panel.refreshView(true);
                }
            } else {
                inWizard = false;
            }
        } catch (Exception e) {
            SB.showStackError(e.getMessage(), e);
            e.printStackTrace();
        }
    }

    /**
     * Each selected well is added to the workspace once. Cancelling the dialog clears inWizard,
     * which stops guided export.
     */
    private void jMenuItemOpenWellsActionPerformed(ActionEvent evt) {
        if (!checkClear(true)) {
            return;
        }

        try {
            DialogSelectWell dialog = new DialogSelectWell(this, true, db, true);
            dialog.setLocationRelativeTo(this);
            dialog.setVisible(true);
            if (dialog.selection != null) {
                for (Well well : dialog.selection) {
                    // Reassigned on each pass from the dialog's model, so this frame follows
                    // whichever model the dialog ended on.
                    db = dialog.dataModel; //in case of project switch
                    addWsWell(well);
                }
                refreshView();
            } else {
                inWizard = false;
            }
        } catch (Exception e) {
            SB.showStackError("SQL Error: ", e);
        }
    }

    /**
     * Loads the well's versions, then wraps the well in a WsWell and adds it to the workspace's
     * project, unless a workspace well already links to this exact Well object. Identity, not
     * equality, decides.
     */
    void addWsWell(Well well) throws SQLException, SBException {
        well.loadInterps();
        boolean found = false;
        for (Iterator<Well> itw = ws.getProject(0).getWellIterator(); itw.hasNext();) {
            WsWell wsWell = (WsWell) itw.next();
            if (well == wsWell.getLink()) {
                found = true;
                break;
            }
        }
        if (!found) {
            WsWell wsWell = new WsWell(ws, well);
            ws.getProject(0).addWell(ws, wsWell); // add to workspace
        }
    }

    /**
     * Loads every well of the chosen project and adds each through addWsWell. Keeping the project
     * supplies the default export file name, and cancelling the dialog leaves inWizard unchanged.
     */
    private void jMenuItemOpenProjectActionPerformed(ActionEvent evt) {
        if (!checkClear(true)) {
            return;
        }
        try {
            DialogSelectProject dialog = new DialogSelectProject(this, true, db, false);
            dialog.setLocationRelativeTo(this);
            dialog.setVisible(true);
            if (dialog.selection != null) {
                project = dialog.selection;
                project.loadWells(db, null);
                for (Iterator<Well> itw = project.getWellIterator(); itw.hasNext();) {
                    addWsWell(itw.next());
                }
                refreshView();
            }
        } catch (Exception e) {
            SB.showStackError("SQL Error: ", e);
        }
    }

    private void jMenuItemOpenXMLActionPerformed(ActionEvent evt) {
        if (!checkClear(true)) {
            return;
        }
        setupXMLFileChooser();
        File file = null;
        if (JFileChooser.APPROVE_OPTION == jFileChooserXML.showOpenDialog(this)) {
            openXMLfile(jFileChooserXML.getSelectedFile(), null);
        }
    }

    private void jMenuItemOpenCSVActionPerformed(ActionEvent evt) {
        if (!checkClear(true)) {
            return;
        }
        setupCSVFileChooser();
        if (JFileChooser.APPROVE_OPTION == jFileChooserCSV.showOpenDialog(this)) {
            openCSVfile(jFileChooserCSV.getSelectedFile());
        }
    }

    /**
     * Suggests the project's name, or the code of the only well when exactly one is loaded. A .zip
     * or .sbg name is written as SBG/zip and any other name as DEX; for example, 'wells.txt'
     * becomes 'wells.txt.dex'.
     */
    private void saveCommon() {
        String defaultFileName = null;
        if (project != null) {
            defaultFileName = project.getName();
        } else {
            try {
                if (ws.getProject(0).getSize() == 1) {
                    Well well = ws.getProject(0).getWellAt(0);
                    defaultFileName = well.getWellCode();
                }
            } catch (Exception ex) {
                System.out.println("Exception from getting default well in saveCommon: " + ex.toString());
                ex.printStackTrace();
            }
        }
        String[] extensions = {"sbg", "zip", "dex"};
        String[] descriptions = {"StrataBugs XML/SBG", "StrataBugs XML/ZIP files", "DEX"};
        File file = FrameRensaza.chooseFile(db, this, "WINFILE", "UNXFILE", extensions, descriptions, defaultFileName);
        if (file == null) {
            return;
        }
        // Takes the text after the last dot. A name with no dot yields the whole name, which falls
        // through to DEX.
        String extension = file.getName().substring(file.getName().lastIndexOf(".") + 1);
        if (extension.equalsIgnoreCase("zip") || extension.equalsIgnoreCase("sbg")) {
            saveZipFile(file);
        }
        else { // default DEX
            exportDEX(file);
        }
    }

    /**
     * The export privilege is checked before any chooser appears. Declining to overwrite an
     * existing file returns with the cursor reset.
     */
    private void jMenuItemSaveXMLActionPerformed(ActionEvent evt) {
        if (!allowExport()) {
            return;
        }
        setupXMLFileChooser();
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        if (JFileChooser.APPROVE_OPTION == jFileChooserXML.showSaveDialog(this)) {
            if (jFileChooserXML.getSelectedFile().exists() && JOptionPane.showConfirmDialog(this, "Overwrite file?",
                    "Confirm File Overwrite", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
                setCursor(Cursor.getDefaultCursor());
                return;
            }
            try {
                // Passing null for the file list writes the XML alone. The JDOM and SAX errors
                // caught below mean the file was written but failed re-parsing.
                exportXML(jFileChooserXML.getSelectedFile(), null);
            } catch (IOException ex) {
                JOptionPane.showMessageDialog(this, "File error: " + ex.getMessage());
            } catch (SBException ex) {
                JOptionPane.showMessageDialog(this, "SB Error : " + ex.getMessage(), "SB Error", JOptionPane.ERROR_MESSAGE);
            } catch (SQLException ex) {
                JOptionPane.showMessageDialog(this, "SQL Error : " + ex.getMessage(), "SQL Error", JOptionPane.ERROR_MESSAGE);
            } catch (JDOMException ex) {
                JOptionPane.showMessageDialog(this, "File exported but XML is invalid: " + ex.getMessage()
                        + "\nPlease report to Quillon for more information");
            } catch(SAXException ex) {
                JOptionPane.showMessageDialog(this, "File exported but XML is invalid: " + ex.getMessage()
                        + "\nPlease report to Quillon for more information");
            }
        }
        setCursor(Cursor.getDefaultCursor());
    }

    private void jMenuItemSaveDEXActionPerformed(ActionEvent evt) { //Save as DEX menu item
        if (!allowExport()) {
            return;
        }
        setupDEXFileChooser();
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        if (JFileChooser.APPROVE_OPTION == jFileChooserDEX.showSaveDialog(this)) {
            if (jFileChooserDEX.getSelectedFile().exists() && JOptionPane.showConfirmDialog(this, "Overwrite file?",
                    "Confirm File Overwrite", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
                setCursor(Cursor.getDefaultCursor());
                return;
            }
            exportDEX(jFileChooserDEX.getSelectedFile());
        }
        setCursor(Cursor.getDefaultCursor());
    }

    /**
     * Refuses when the privilege bits include 0x4000; for example, 0x4001 & 0x4000 is 0x4000,
     * which is greater than 0.
     */
    private boolean allowExport() {
        if ((db.getUser().getPriv() & 0x4000) > 0) { // no-export privilege flag
            JOptionPane.showMessageDialog(this, "You are not allowed to export data.\n(See config | Personnel for privilege options)", getTitle(), JOptionPane.WARNING_MESSAGE);
            return false;
        }
        return true;
    }

    /**
     * Exports through the text dialog after the privilege and data-type checks.
     */
    private void jMenuItemSaveTextActionPerformed(ActionEvent evt) {
        if (!allowExport()) {
            return;
        }
        try {
            // An empty analyst list is taken to mean an unloaded workspace, which is filled from
            // the database first.
            if (ws.getUsers().isEmpty()) {
                jMenuItemLoadWorkspaceActionPerformed(null);
            }
            // checkCSVexport refuses fossil data types before the dialog opens.
            if (!checkCSVexport()) {
                return;
            }
            
            Component comp = jTabbedPane1.getSelectedComponent();         
            JPanelOrganiser panel = (JPanelOrganiser) comp;           
            // The dialog gets the selected tab's version, or database version 0 when the basic tab
            // is selected.
            DialogExportText dialog = new DialogExportText(this, true, db, dataTypes, ws.getProject(0), panel.hdr == null ? db.getInterp(0) : panel.hdr, units);
            dialog.setLocationRelativeTo(this);
            dialog.setVisible(true);
        } catch (Exception e) {
            SB.showStackError("SQL Error: ", e);
        }
    }

    private void jMenuItemOpenCommonActionPerformed(ActionEvent evt) {
        if (!checkClear(true)) {
            return;
        }
        openCommon();
    }

    /**
     * The chooser is built once, accepts only the listed extensions, and starts in the folder of
     * the last path stored under WINFILE or UNXFILE.
     */
    private void openCommon() {
        if (jFileChooserCommonOpen == null) {
            jFileChooserCommonOpen = new JFileChooser();
            FileNameExtensionFilter filter = new FileNameExtensionFilter("Biostratigraphy files (sbg,dat,txt,csv,xls,dex,xml,zip)",
                    "sbg", "dat", "txt", "csv", "xls", "xlsx", "dex", "xml", "zip");
            jFileChooserCommonOpen.setFileFilter(filter);
            jFileChooserCommonOpen.setAcceptAllFileFilterUsed(false);
            File setDir = null;
            try {
                setDir = new File(Lastval.getString(db, "WINFILE", "UNXFILE"));
            } catch (SQLException sql) {
            }
            // use sensible cd if file does not exist
            if (setDir == null || setDir.getParent() == null || !setDir.getParentFile().exists()) {
                setDir = new File(".");
            }
            try {
                jFileChooserCommonOpen.setCurrentDirectory(setDir);
            } catch (Exception ex1) {
            }
        }
        if (JFileChooser.APPROVE_OPTION == jFileChooserCommonOpen.showOpenDialog(this)) {
            File file = jFileChooserCommonOpen.getSelectedFile();
            try {
                // The path is stored and committed before reading, so the next open starts in the
                // same folder even if the read fails.
                Lastval.putString(db, "WINFILE", "UNXFILE", file.getPath());
                db.commit();
                String fileName = file.getPath();
                // Dispatch uses the lower-cased text after the last dot; for example, 'Well
                // A.XLSX' gives 'xlsx' and goes to the CSV/Excel reader. txt and dat both use the
                // older text reader.
                String fileType = fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase().trim();
                if (fileType.equals("dex")) {
                    openDEXfile(file);
                }else if (fileType.equals("xml")) {
                    openXMLfile(file, null);
                }else if (fileType.equals("zip") || fileType.equals("sbg")) {
                   openZipArchive(file);
                } else if (fileType.equals("csv") || fileType.equals("xls") || fileType.equals("xlsx")) {
                    openCSVfile(file);
                } else if (fileType.equals("txt")) {
                    openSbugsFile(file);
                } else if (fileType.equals("dat")) {
                    openSbugsFile(file);
                } else {
                   JOptionPane.showMessageDialog(this, "File type not supported for file: " + file, this.getTitle(), JOptionPane.INFORMATION_MESSAGE);
                }
            } catch (Exception ex) {
                SB.showStackError(ex.getMessage(), ex);
                ex.printStackTrace();
            }
        }
    }

    private void jButtonOpenFileActionPerformed(ActionEvent evt) {
        if (!checkClear(true)) {
            return;
        }
        openCommon();
    }

    private void jButtonOpenWellsActionPerformed(ActionEvent evt) {
        jMenuItemOpenWellsActionPerformed(evt);
    }

    private void jButtonOpenProjectActionPerformed(ActionEvent evt) {
        jMenuItemOpenProjectActionPerformed(evt);
    }

    private void jButtonExportActionPerformed(ActionEvent evt) {
        export();
    }

    private void jMenuItemGuidedImportActionPerformed(ActionEvent evt) {
        importFile();
    }

    private void jMenuItemGuidedExportActionPerformed(ActionEvent evt) {
        export();
    }

    private void jButtonImportActionPerformed(ActionEvent evt) {
        importFile();
    }

    private void jButtonSaveToFileActionPerformed(ActionEvent evt) {
        if (!allowExport()) {
            return;
        }
        saveCommon();
    }

    /**
     * The export privilege is checked first, and declining to overwrite returns before anything is
     * written.
     */
    private void jMenuItemSaveZipFileActionPerformed(ActionEvent evt) {
        if (!allowExport()) {
            return;
        }
        if (jFileChooserZIP == null) {
            setupZIPFileChooser();
        }
        if (JFileChooser.APPROVE_OPTION == jFileChooserZIP.showSaveDialog(this)) {
            File file = jFileChooserZIP.getSelectedFile();
            if (file.exists() && JOptionPane.showConfirmDialog(this, "Overwrite file?",
                    "Confirm File Overwrite", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
                setCursor(Cursor.getDefaultCursor());
                return;
            }
            saveZipFile(file);
        }
    }

    /**
     * Writes the workspace as XML next to the archive, zips it together with whatever exportXML
     * leaves in the file list, then deletes the XML.
     */
    private void saveZipFile(File file) {
        try {
            // A name without .zip or .sbg gets .sbg appended; for example, 'wells' becomes
            // 'wells.sbg', with a temporary 'wells.xml' beside it.
            if (!file.getName().toLowerCase().endsWith(".zip") && !file.getName().toLowerCase().endsWith(".sbg")) {
                String fileRoot = file.getName();
                file = new File(file.getPath() + ".sbg");
            } else {
                String fileRoot = file.getName().substring(0, file.getName().length() - 4);
            }
            Lastval.putString(db, "WINZIPFILE", "UNXZIPFILE", file.getPath());
            db.commit();
            String fileName = file.getPath();
            String fileType = fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase().trim();
            File tempXML = new File(fileName.substring(0, fileName.lastIndexOf('.')) + ".xml");
            // An existing XML file of that name is overwritten only after the user confirms.
            if (tempXML.exists() && JOptionPane.showConfirmDialog(this, "'" + tempXML + "' will be overwritten.\nContinue?",
                    getTitle(), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
                return;
            }
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            List<File> files = new LinkedList<File>();
            // The list goes to writeXML along with the workspace. The XML itself is added
            // afterwards, so it is the last entry in the archive.
            exportXML(tempXML, files);
            files.add(tempXML);
            writeZipFile(file, files);
            JOptionPane.showMessageDialog(this, "Created sbg/zip file, name: " + fileName, "Export", JOptionPane.INFORMATION_MESSAGE);
            System.out.println("Created sbg/zip file, name: " + fileName);
            // The XML file is deleted only on success; an error leaves it on disk beside the
            // archive.
            tempXML.delete();
        } catch (JDOMException ex) {
            JOptionPane.showMessageDialog(this, "File exported but XML is invalid.\nError is: " + ex.getMessage()
                    + "\nPlease report, and send a copy of the file to Quillon for more information");
        } catch (SAXException ex) {
            JOptionPane.showMessageDialog(this, "File exported but XML is invalid.\nError is: " + ex.getMessage() +
                    "\nPlease report, and send a copy of the file to Quillon for more information");
        } catch (Exception ex) {
            SB.showStackError("Error creating file", ex);
            ex.printStackTrace();
        } finally {
            setCursor(Cursor.getDefaultCursor());
        }
    }

    /**
     * Writes each listed file as a top-level zip entry named by its bare file name. Each file is
     * read twice: first to compute its CRC-32, because a STORED entry needs its size and CRC set
     * before putNextEntry, then to copy the bytes.
     */
    public static void writeZipFile(File file, List<File> files) throws FileNotFoundException, IOException {
        FileOutputStream fos = new FileOutputStream(file);
        ZipOutputStream zos = new ZipOutputStream(fos);
        byte[] buffer = new byte[1024];
        CRC32 crc = new CRC32();
        if (files != null) {
            for (File entryFile : files) {
                // Names ending in 'zip' are skipped, as are directories and unreadable files
                // below. Skipped files produce no entry.
                if (entryFile.getName().toLowerCase().endsWith("zip")) {
                    continue;
                }
                if (entryFile.isDirectory() || !entryFile.canRead()) {
                    System.err.println("Skipping: " + entryFile.getName());
                    continue;
                }
                System.out.println("Buffering: " + entryFile.getName());
                BufferedInputStream bis = new BufferedInputStream(new FileInputStream(entryFile));
                // The checksum is reset per file, so each entry's CRC covers only that file.
                crc.reset();
                int bytesRead;
                while ((bytesRead = bis.read(buffer)) != -1) {
                    crc.update(buffer, 0, bytesRead);
                }
                bis.close();
                bis = new BufferedInputStream(new FileInputStream(entryFile));
                ZipEntry entry = new ZipEntry(entryFile.getName());
                // JPEG files are stored uncompressed, with the compressed size equal to the file
                // length as STORED requires; all other files are deflated.
                if (entryFile.getName().toLowerCase().endsWith("jpg")) {
                    entry.setMethod(ZipEntry.STORED);
                    entry.setCompressedSize(entryFile.length());
                } else { // deflate others (includes bmp)
                    entry.setMethod(ZipEntry.DEFLATED);
                }
                entry.setSize(entryFile.length());
                entry.setCrc(crc.getValue());
                zos.putNextEntry(entry);
                while ((bytesRead = bis.read(buffer)) != -1) {
                    zos.write(buffer, 0, bytesRead);
                }
                bis.close();
            }
        }
        System.out.println("Finished with zip file");
        // Closing the zip stream writes the central directory and closes the underlying file
        // stream.
        zos.close();
    }

    /**
     * Maps the selected view rows to model positions through the sorter, so the wells removed are
     * the ones the user sees selected even when the table is sorted.
     */
    private void jMenuItemViewExcludeActionPerformed(ActionEvent evt) {
        JPanelOrganiser panel = (JPanelOrganiser) jTabbedPane1.getSelectedComponent();
        if (panel.getJtableOrg().getSelectedRowCount() == 0) {
            JOptionPane.showMessageDialog(this, "No wells selected", getTitle(), JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        try {
            int[] selection = panel.getJtableOrg().getSelectedRows();
            // The wells are collected before any is removed, because each removal shifts the
            // positions that later rows would map to.
            List<Well> toExclude = new LinkedList<Well>();
            for (int i = 0; i < selection.length; i++) {
                Well well = ws.getProject(0).getWellAt(panel.getSorter().getIndexOf(selection[i]));
                toExclude.add(well);
            }
            for (Well well : toExclude) {
                System.out.println("Excluding well: " + well);
                ws.getProject(0).remove(ws, well);
                // A removed well that is matched also stops notifying this tab.
                if (((WsWell) well).getLink() != null) {
                    ((WsWell) well).getLink().deleteObserver(panel);
                }
            }
            refreshView();
        } catch (Exception ex) {
            SB.showStackError(ex.getMessage(), ex);
            ex.printStackTrace();
        }
    }

    private void jRadioButtonMenuItemMetresActionPerformed(ActionEvent evt) {
        try {
            setUnits();
        } catch (Exception ex) {
            SB.showStackError("Error setting units", ex);
            ex.printStackTrace();
        }
    }

    private void jRadioButtonMenuItemFeetActionPerformed(ActionEvent evt) {
        try {
            setUnits();
        } catch (Exception ex) {
            SB.showStackError("Error setting units", ex);
            ex.printStackTrace();
        }
    }

    private void jRadioButtonMenuItemDrilledActionPerformed(ActionEvent evt) {
        try {
            setUnits();
        } catch (Exception ex) {
            SB.showStackError("Error setting units", ex);
            ex.printStackTrace();
        }
    }

    /**
     * Treats any analyst in the workspace as a sign that data is already loaded. An error reading
     * the list is reported and counts as non-empty.
     */
    private boolean checkWsEmpty() {
        try {
            if (ws.getUsers().size() <= 0) {
                return true;
            }
            JOptionPane.showMessageDialog(this, "You cannot load from database into a non-empty workspace.\n"
                    + "Open a new Organiser window.", getTitle(), JOptionPane.INFORMATION_MESSAGE);
            return false;
        } catch (Exception ex) {
            SB.showStackError(ex.getMessage(), ex);
            return false;
        }
    }

    /**
     * Fills every matched workspace well with its database data for the loaded types, then fills
     * it again for each version tab with that version's data. Unmatched wells are skipped. Any
     * error clears inWizard, which ends guided export.
     */
    private void jMenuItemLoadWorkspaceActionPerformed(ActionEvent evt) { //load data from database into workspace
        if (!checkWsEmpty()) {
            return;
        }
        try {
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            for (Iterator<Well> it = ws.getProject(0).getWellIterator(); it.hasNext();) {
                WsWell wsWell = (WsWell) it.next();
                if (wsWell.getLink() != null) { //load from matched well into workspace
                    System.out.print("Filling well: " + wsWell + "...");
                    wsWell.fillData(dataTypes);
                    System.out.println("Filled well: " + wsWell);
                    for (Component comp : jTabbedPane1.getComponents()) {
                        JPanelOrganiser panel = (JPanelOrganiser) comp;
                        if (panel.hdr != null) {
                            if (panel.hdr.getLink() == null) { // Point to base interp
                                System.out.println("Auto-assigning default version to default version in workspace");
                                panel.hdr.setLink(db.getInterp(0));
                            }
                            System.out.println("Filling interp: " + panel.hdr.getDescription() + " for well: " + wsWell);
                            wsWell.fillData(dataTypes, panel.hdr);
                            System.out.println("Filled interp: " + panel.hdr.getDescription() + " for well: " + wsWell);
                        }
                        // Each tab redraws after each well, so the user sees the wells fill one by
                        // one.
                        panel.refreshView(false);
                    }
                }
            }
        } catch (SQLException sql) {
            inWizard = false;
            FrameRensaza.showStackError("SQL Error", sql, db);
        } catch (SBException sbe) {
            inWizard = false;
            SB.showStackError("Error", sbe);
        } catch (RuntimeException re) {
            inWizard = false;
            SB.showStackError("", re);          
        } finally {
            setCursor(Cursor.getDefaultCursor());
        }
    }

    /**
     * After matching, every tab is renamed and its title updated. The running index assumes
     * getComponents returns the tabs in tab order.
     */
    private void jMenuItemMatchInterpActionPerformed(ActionEvent evt) {
        try {
            DialogMatchInterp dialog = new DialogMatchInterp(this, true, ws, db);
            dialog.setLocationRelativeTo(this);
            dialog.setVisible(true);
            if (!dialog.isOK) {
                inWizard = false;
            }
            int tabIndex = 0;
            for (Component comp : jTabbedPane1.getComponents()) {
                JPanelOrganiser panel = (JPanelOrganiser) comp;
                panel.setName();
                jTabbedPane1.setTitleAt(tabIndex++, panel.getName());
            }
            refreshView();
        } catch (Exception ex) {
            SB.showStackError(ex.getMessage(), ex);
            ex.printStackTrace();
        }
    }

    /**
     * Outside a guided sequence, a workspace with no events gets a message instead of the dialog.
     */
    private void jMenuItemMatchEventsActionPerformed(ActionEvent evt) {
        try {
            if (!inWizard && !ws.hasEvents()) {
                JOptionPane.showMessageDialog(this, "There are no events in the workspace", "Match Events", JOptionPane.INFORMATION_MESSAGE);
                return;
            }
            // Any event tied to an unmatched taxon blocks the dialog, because events are matched
            // after their taxa.
            for (SBEvent e : ws.getSBEvents(false)) {
                if (e.getTaxon() != null && e.getTaxon().getLink() == null) {
                    JOptionPane.showMessageDialog(this, "You must match taxa first", getTitle(), JOptionPane.WARNING_MESSAGE);
                    return;
                }
            }
            DialogMatchEvents dialog = new DialogMatchEvents(this, true, ws, db);
            dialog.setLocationRelativeTo(this);
            dialog.setVisible(true);
            if (!dialog.isOK()) {
                inWizard = false;
            }
        } catch (Exception ex) {
            SB.showStackError(ex.getMessage(), ex);
            ex.printStackTrace();
        }
    }

    /**
     * The basic-data tab cannot be removed.
     */
    private void jMenuItemRemoveVersionActionPerformed(ActionEvent evt) {
        JPanelOrganiser panel = (JPanelOrganiser) jTabbedPane1.getSelectedComponent();
        if (panel.hdr == null) {
            JOptionPane.showMessageDialog(this, "You cannot remove non-version data tab", getTitle(), JOptionPane.WARNING_MESSAGE);
            return;
        }
        // At least two tabs must remain, so a version tab can be removed only when three or more
        // are open.
        if (jTabbedPane1.getComponents().length <= 2) {
            JOptionPane.showMessageDialog(this, "You cannot remove the only version tab", getTitle(), JOptionPane.WARNING_MESSAGE);
        } else {
            try {
                ws.removeInterp(panel.hdr);
                jTabbedPane1.remove(panel);
            } catch (Exception ex) {
                SB.showStackError(ex.getMessage(), ex);
                ex.printStackTrace();
            }
        }
    }

    private void jButtonDataTypesActionPerformed(ActionEvent evt) {
        jMenuItemDataTypesActionPerformed(evt);
    }

    private void jButtonSaveToDatabaseActionPerformed(ActionEvent evt) {
        saveInDatabase(false);
    }

    private void jMenuItemOpenZipActionPerformed(ActionEvent evt) {
        if (!checkClear(true)) {
            return;
        }
        setupZIPFileChooser();
        if (JFileChooser.APPROVE_OPTION == jFileChooserZIP.showOpenDialog(this)) {
            openZipArchive(jFileChooserZIP.getSelectedFile());
        }
    }

    private void jMenuItemOrganiserHelpActionPerformed(ActionEvent evt) {
        FrameRensaza.openHelp("organiser.html");
    }

    private void jMenuItemHelpMenuActionPerformed(ActionEvent evt) {
        FrameRensaza.openHelp("organiser_menu.html");
    }

    private void jMenuItemHelpMatchActionPerformed(ActionEvent evt) {
        FrameRensaza.openHelp("matchdialogs.html");
    }

    private void jMenuItemOpenBugWareActionPerformed(ActionEvent evt) {
        if (!checkClear(true)) {
            return;
        }
        setupBugWareFileChooser();
        if (JFileChooser.APPROVE_OPTION == jFileChooserBugWare.showOpenDialog(this)) {
            File file = jFileChooserBugWare.getSelectedFile();
            openBugWarefile(file);
        }
    }

    private void jMenuItemOpenChecklistActionPerformed(ActionEvent evt) {
        if (!checkClear(true)) {
            return;
        }
        setupChecklistFileChooser();
        if (JFileChooser.APPROVE_OPTION == jFileChooserChecklist.showOpenDialog(this)) {
            openChecklistfile(jFileChooserChecklist.getSelectedFile());
        }
    }

    private void jMenuItemOpenRGActionPerformed(ActionEvent evt) {
        if (!checkClear(true)) {
            return;
        }
        setupRGFileChooser();
        if (JFileChooser.APPROVE_OPTION == jFileChooserRG.showOpenDialog(this)) {
            File file = jFileChooserRG.getSelectedFile();
            openRGFile(file);
        }
    }

    private void jMenuItemOpenSbugsActionPerformed(ActionEvent evt) {
        if (!checkClear(true)) {
            return;
        }
        setupSbugsFileChooser();
        if (JFileChooser.APPROVE_OPTION == jFileChooserSbugs.showOpenDialog(this)) {
            openSbugsFile(jFileChooserSbugs.getSelectedFile());
        }
    }

    /**
     * Runs saveInDatabase in replace mode, which asks for confirmation before deleting any
     * database data.
     */
    private void jMenuItemReplaceAllActionPerformed(ActionEvent evt) {
        saveInDatabase(true);
    }

    private void jMenuMatchActionPerformed(ActionEvent evt) {
        jMenuItemMatchAnalysts.setForeground(Color.YELLOW);
    }

    /**
     * Reads schemes and events with TSCreatorReader rather than well data. After the workspace is
     * cleared, the reader's lists go to a selection dialog. Chosen events are cleaned, added to ws
     * and matched, then built into a composite standard that is matched in turn. A chosen scheme
     * is stored and matched only when its type can be determined.
     */
    private void jMenuItemOpenTSCreatorActionPerformed(ActionEvent evt) {
        if (!checkClear(false)) {
            return; //NOTE: this sets the workspace equal to a fresh project
        }
        JFileChooser jFileChooserTSC;
        // A new chooser is made on each call; it accepts jar and txt and starts from the last path
        // stored under WINTSCFIL or UNXTSCFIL.
        jFileChooserTSC = new JFileChooser();
        SbugsFileFilter filter = new SbugsFileFilter();
        filter.addExtension("jar");
        filter.addExtension("txt");
        filter.setDescription("TSCreator data files");
        jFileChooserTSC.setFileFilter(filter);
        jFileChooserTSC.setAcceptAllFileFilterUsed(false);
        File setDir = null;
        try {
            setDir = new File(Lastval.getString(db, "WINTSCFIL", "UNXTSCFIL"));
        } catch (SQLException ex) {
        }
        // use sensible cd if file does not exist
        if (setDir == null || setDir.getParent() == null || !setDir.getParentFile().exists()) {
            setDir = new File(".");
        }
        try {
            jFileChooserTSC.setCurrentDirectory(setDir);
        } catch (Exception ex1) {
        }

        if (JFileChooser.APPROVE_OPTION == jFileChooserTSC.showOpenDialog(this)) {
            try {
                Lastval.putString(db, "WINTSCFIL", "UNXTSCFIL", jFileChooserTSC.getSelectedFile().getPath());
                db.commit();
                TSCreatorReader reader = new TSCreatorReader(ws, jFileChooserTSC.getSelectedFile().getPath());
                // An empty list means nothing was recognised, and the user is told so.
                if (!reader.getLists().isEmpty()) {
                    DialogTSCreator dialog = new DialogTSCreator(this, true, db, ws, reader);
                    dialog.setLocationRelativeTo(this);
                    dialog.setVisible(true);
                    if (dialog.isOK) {
                        TSCreatorReader.TSCScheme scheme = dialog.getScheme();
                        if (dialog.getEventList() != null) {
                            TSCreatorReader.TSCEventList events = dialog.getEventList();
                            // Starred and bracketed text is removed from event names only when the
                            // event list reports that filtering is needed and the user agrees.
                            if (events.needsFilter()) {
                                int opt = JOptionPane.showConfirmDialog(this, "Do you want to filter the * * "
                                        + "and [ ] contents from the TSC events?", getTitle(), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
                                if (opt == JOptionPane.YES_OPTION) {
                                    events.filterNames();
                                }
                            }
                            // Blank events are dropped before the events are copied into ws for
                            // matching.
                            events.removeBlankEvents();
                            events.getEvents(ws); // save to ws from dialog
                            DialogMatchEvents dialogMatchEvents = new DialogMatchEvents(this, true, ws, db);
                            dialogMatchEvents.setLocationRelativeTo(this);
                            dialogMatchEvents.setVisible(true);
                            if (dialogMatchEvents.isOK()) {
                                List<SBException> exceptions = new LinkedList<SBException>();
                                CompositeStandard std = events.getCompositeStandard(exceptions);
                                // Events that cannot join the composite are collected as
                                // exceptions and listed before the composite is matched.
                                if (exceptions.size() > 0) {
                                    DialogList dialogl = new DialogList(this, true, "Events not added to composite", db, exceptions, false, false);
                                    dialogl.setLocationRelativeTo(this);
                                    dialogl.setVisible(true);
                                }
                                DialogMatchCmpStd matchdialog = new DialogMatchCmpStd(this, true, std, db);
                                matchdialog.setLocationRelativeTo(this);
                                matchdialog.setVisible(true);
                            }
                        }
                        if (dialog.useScheme()) {
                            IGDScheme igdScheme = scheme.getScheme(ws);
                            // A type of 0 or less means the scheme's type could not be worked out,
                            // so the scheme is not stored.
                            if (igdScheme.getIGDType() > 0) {
                                ws.addIGDScheme(igdScheme);
                                DialogMatchIGDScheme dialogMatchScheme = new DialogMatchIGDScheme(this, true, igdScheme, db);
                                dialogMatchScheme.setLocationRelativeTo(this);
                                dialogMatchScheme.setVisible(true);
                            } else {
                                JOptionPane.showMessageDialog(this, "Cannot determine scheme type - scheme not stored.",
                                        getTitle(), JOptionPane.INFORMATION_MESSAGE);
                            }
                        }
                    }
                } else {
                    JOptionPane.showMessageDialog(this, "Unable to read any schemes from file", getTitle(), JOptionPane.INFORMATION_MESSAGE);
                }
            } catch (SBException ex) {
                JOptionPane.showMessageDialog(this, ex.toString(), getTitle(), JOptionPane.ERROR_MESSAGE);
                ex.printStackTrace();
            } catch (Exception ex) {
                SB.showStackError("Error reading file: " + ex.toString(), ex);
            }
        }
    }

    private void jMenuItemOpenIGDXLSActionPerformed(ActionEvent evt) {
        if (!checkClear(true)) {
            return;
        }
        setupXLSFileChooser();
        if (JFileChooser.APPROVE_OPTION == jFileChooserXLS.showOpenDialog(this)) {
            openXLSFile(jFileChooserXLS.getSelectedFile(), 1);
        }
    }

    private void jMenuItemOpenOWXLSActionPerformed(ActionEvent evt) {
        if (!checkClear(true)) {
            return;
        }
        setupXLSFileChooser();
        if (JFileChooser.APPROVE_OPTION == jFileChooserXLS.showOpenDialog(this)) {
            openXLSFile(jFileChooserXLS.getSelectedFile(), 2);
        }
    }

    /**
     * Runs without checkClear. With an empty workspace the user may first load database wells for
     * sample matching; Cancel, or closing the question, stops.
     */
    private void jMenuItemODMActionPerformed(ActionEvent evt) {
        try {
            if (ws.getProject(0).getSize() == 0) {
                int opt = JOptionPane.showConfirmDialog(this, "Do you want to pre-select StrataBugs wells to enable sample matching?",
                        "ODM Import", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
                if (opt == JOptionPane.CANCEL_OPTION || opt == JOptionPane.CLOSED_OPTION) {
                    return;
                }
                if (opt == JOptionPane.YES_OPTION) {
                    jMenuItemOpenWellsActionPerformed(null);
                }
            }
            DialogODM dialog = new DialogODM(this, true, ws, db, dataTypes);
            dialog.setLocationRelativeTo(this);
            dialog.setVisible(true);
            refreshView();
        } catch (Exception ex) {
            SB.showStackError(ex.toString(), ex);
        }
    }

    private void jMenuItemOpenSampleXLSActionPerformed(ActionEvent evt) {
        if (!checkClear(true)) {
            return;
        }
        setupXLSFileChooser();
        if (JFileChooser.APPROVE_OPTION == jFileChooserXLS.showOpenDialog(this)) {
            openXLSFile(jFileChooserXLS.getSelectedFile(), 3);
        }
    }

    private void jMenuItemOpenSISSbugsActionPerformed(ActionEvent evt) {
        if (!checkClear(true)) {
            return;
        }
        // The cast passes one null element rather than a null array. With a null description no
        // filter is installed, so the chooser lists every file.
        jFileChooserSISSbugs = setupFileChooser(jFileChooserSISSbugs, "WINSISSB", "UNXSISSB", null, (String)null);
        if (JFileChooser.APPROVE_OPTION == jFileChooserSISSbugs.showOpenDialog(this)) {
            openSISSbugsFile(jFileChooserSISSbugs.getSelectedFile());
        }
    }

    private void jMenuItemOpenSampleOccXLSActionPerformed(ActionEvent evt) {
        if (!checkClear(true)) {
            return;
        }
        setupXLSFileChooser();
        if (JFileChooser.APPROVE_OPTION == jFileChooserXLS.showOpenDialog(this)) {
            openXLSFile(jFileChooserXLS.getSelectedFile(), 4);
        }
    }

    /**
     * Maps the selected radio item to 'M', 'F' or 'D'.
     */
    void setUnits() throws SQLException, SBException {
        char newUnits;
        if (jRadioButtonMenuItemMetres.isSelected()) {
            newUnits = 'M';
        } else if (jRadioButtonMenuItemFeet.isSelected()) {
            newUnits = 'F';
        } else {
            newUnits = 'D';
        }
        // Only a change is applied: the new units go to every tab, are stored in units, and
        // trigger a refresh.
        if (newUnits != units) {
            for (Component comp : jTabbedPane1.getComponents()) {
                JPanelOrganiser panel = (JPanelOrganiser) comp;
                panel.setUnits(newUnits);
            }
            units = newUnits;
            refreshView();
        }
    }

    /**
     * Decides whether a load replaces or extends the workspace. An empty workspace is simply
     * replaced. Otherwise Yes clears it, and No with queryMoreSources keeps it after a second
     * warning. No without queryMoreSources, Cancel, or closing the dialog returns false. Every
     * true result resets project to null.
     */
    boolean checkClear(boolean queryMoreSources) { // and set project to null...
        try {
            // Replacing ws while the save worker is iterating over it is refused.
            if (isSavingData) {
                JOptionPane.showMessageDialog(this, "Please wait until data saving operation has completed", getTitle(), JOptionPane.WARNING_MESSAGE);
                return false;
            }
            if (ws.getProject(0).getSize() > 0) {
                int option = JOptionPane.showConfirmDialog(this, "Clear data from workspace?", getTitle(), JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
                if (option == JOptionPane.CANCEL_OPTION || option == JOptionPane.CLOSED_OPTION
                        || option == JOptionPane.NO_OPTION && !queryMoreSources) { // no clear
                    return false;
                }

                if (queryMoreSources && option == JOptionPane.NO_OPTION) {
                    int option2 = JOptionPane.showConfirmDialog(this, "You must ONLY add data from the same data source, or the results will be unpredictable.\n"
                            + "Are you sure you want to continue?", getTitle(), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
                    if (option2 != JOptionPane.YES_OPTION) {
                        return false;
                    }
                }
                // Before the workspace is dropped, each tab is removed as an observer of the
                // linked database wells and of their version records, so the old tabs are no
                // longer notified.
                if (option == JOptionPane.YES_OPTION) { // clear
                    //reset observers
                    for (Iterator<Well> it = ws.getProject(0).getWellIterator(); it.hasNext();) {
                        WsWell well = (WsWell) it.next();
                        if (well.getLink() != null) {
                            for (int i = 0; i < jTabbedPane1.getTabCount(); i++) {
                                JPanelOrganiser panel = (JPanelOrganiser) jTabbedPane1.getComponentAt(i);
                                well.getLink().deleteObserver(panel);
                                if (panel.hdr != null) {
                                    well.getAddInterp(panel.hdr).deleteObserver(panel);
                                }
                            }
                        }
                    }
                    setWorkspace(new SBdb(db)); // replace workspace
                    refreshView();
                }
            } else {
                // Even an empty workspace is replaced, which also rebuilds the two starting tabs.
                setWorkspace(new SBdb(db)); // replace workspace
            }
            project = null;
            return true;
        } catch (Exception ex) {
            SB.showStackError(ex.getMessage(), ex);
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * True if any of the four fossil disciplines' types is loaded. It decides whether abundance
     * matching and taxa matching run.
     */
    boolean hasFssDataTypes() {
        for (Enumeration en = Collections.enumeration(dataTypes); en.hasMoreElements();) {
            int columnType = (Integer) en.nextElement();
            switch (columnType) {
                case SBdb.DTMICRO:
                case SBdb.DTNANNO:
                case SBdb.DTPALY:
                case SBdb.DTMACRO:
                    return true;
            }
        }
        return false;
    }

    boolean hasEventDataTypes() {
        for (Enumeration en = Collections.enumeration(dataTypes); en.hasMoreElements();) {
            int columnType = (Integer) en.nextElement();
            switch (columnType) {
                case SBdb.DTEVENTS:
                    return true;
            }
        }
        return false;
    }

    /**
     * True for any of the four interval zone types, which together with sequence picks decide
     * whether interval matching runs.
     */
    boolean hasIGDZoneDataTypes() {
        for (Enumeration en = Collections.enumeration(dataTypes); en.hasMoreElements();) {
            int columnType = (Integer) en.nextElement();
            switch (columnType) {
                case SBdb.DTCHRONO:
                case SBdb.DTBIOZONE:
                case SBdb.DTLITHOSTRAT:
                case SBdb.DTSEQUENCE:
                    return true;
            }
        }
        return false;
    }

    boolean hasSQPickDataTypes() {
        for (Enumeration en = Collections.enumeration(dataTypes); en.hasMoreElements();) {
            int columnType = (Integer) en.nextElement();
            switch (columnType) {
                case SBdb.DTSQPICK:
                    return true;
            }
        }
        return false;
    }

    /**
     * Also true for the four fossil types, so environment scheme matching runs for fossil imports
     * as well as for environment data.
     */
    boolean hasEnvDataType() {
        for (Enumeration en = Collections.enumeration(dataTypes); en.hasMoreElements();) {
            int columnType = (Integer) en.nextElement();
            switch (columnType) {
                case SBdb.DTMICRO:
                case SBdb.DTNANNO:
                case SBdb.DTPALY:
                case SBdb.DTMACRO:
                    return true;
                case SBdb.DTENV:
                    return true;
            }
        }
        return false;
    }

    /**
     * True when any of the four ...BS type constants is loaded.
     */
    boolean hasCommentDataTypes() {
        for (Enumeration en = Collections.enumeration(dataTypes); en.hasMoreElements();) {
            int columnType = (Integer) en.nextElement();
            switch (columnType) {
                case SBdb.DTMICROBS:
                case SBdb.DTNANNOBS:
                case SBdb.DTPALYBS:
                case SBdb.DTMACROBS:
                    return true;
            }
        }
        return false;
    }

    /**
     * Delegates to SBdb.isInterpDataType. An exception from it is printed, and the method then
     * returns false.
     */
    boolean hasIGDDataTypes() { // flags IGD data import
        try {
            for (Enumeration en = Collections.enumeration(dataTypes); en.hasMoreElements();) {
                int columnType = (Integer) en.nextElement();
                if (SBdb.isInterpDataType(columnType)) {
                    return true;
                }
            }
        } catch (SBException e) {
            System.out.println("Exception from hasIGDdataTypes: " + e.getMessage());
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Guided export runs these steps in order: licence and clearing checks, the privilege check,
     * the choice of wells or project, data types, versions when any well has more than the
     * default, loading from the database, and finally the save-to-file chooser. A step that fails
     * or is cancelled clears inWizard and the sequence returns; the flag is also cleared at the
     * end.
     */
    void export() { // guided export
        if (!parent.checkRLMlicence()) {
            JOptionPane.showMessageDialog(this, "StrataBugs licence no longer available.", "StrataBugs", JOptionPane.ERROR_MESSAGE);
            jMenuItemExitActionPerformed(null);
            return;
        }
        // With false, answering No to clearing cancels the export, so a true result means the
        // export starts from an empty workspace.
        if (!checkClear(false)) {
            return;
        }
        if (!allowExport()) {
            return;
        }
        inWizard = true; //used to suppress display and ensure all subroutines succeed
        boolean selectByProject = false;
        try {
            // With one project or none, the wells are chosen directly.
            if (db.getProjects().size() > 1) { // no selection required unless > 1 project
                DialogWellProjectSelection dialog = new DialogWellProjectSelection(this, true);
                dialog.setLocationRelativeTo(this);
                dialog.setVisible(true);
                if (!dialog.isOK()) {
                    inWizard = false; //export aborted
                    return;
                }
                selectByProject = dialog.selectByProject;
            }
        } catch (Exception se) {
            SB.showStackError(se.toString(), se);
            inWizard = false; // export aborted
            return;
        }
        // Both toolbar handlers call checkClear(true) again. The workspace is empty by now, so no
        // question is asked.
        if (selectByProject) {
            jButtonOpenProjectActionPerformed(null);
        } else {
            jButtonOpenWellsActionPerformed(null);
        }
        if (!inWizard) {
            return;
        }

        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        // The data-types dialog decides what is loaded and exported. Cancelling it clears
        // inWizard, which the check below acts on.
        jMenuItemDataTypesActionPerformed(null);
        if (!inWizard) { // dialog cancel or error
            setCursor(Cursor.getDefaultCursor());
            return;
        }
        if (hasIGDDataTypes()) {
            // check for version data before calling version dialog, as will be interpID 0 if not
            boolean found = false;
            Component[] comps = jTabbedPane1.getComponents();
            for (Component comp : comps) {
                JPanelOrganiser panel = (JPanelOrganiser) comp;
                for (WsWell well : panel.model.wsWells) {
                    if (well.getLink() != null) {
                        try {
                            well.getLink().loadInterps();
                        } catch (SQLException sql) {
                            SB.showStackError("SQL Error loading interps:", sql);
                        } catch (SBException sbe) {
                            SB.showStackError("Error loading interps:", sbe);
                        }
                    }
                    // A linked well's version list starts with the default version. A second entry
                    // means real versions exist, so the version dialog is worth showing.
                    Iterator it = well.getLink().getInterpIterator();
                    if (it.hasNext()) {
                        it.next(); // advance by default interp always present
                        if (it.hasNext()) {
                            found = true; // ignore selection if only default (0) interp present
                            break;
                        }
                    }
                }
                if (found) {
                    break;
                }
            }
            if (found) {
                try {
                    DialogSelectVersion dialog = new DialogSelectVersion(this, true, db, false, ws.getProject(0));
                    dialog.setLocationRelativeTo(this);
                    dialog.setTitle("Select Version(s) to Export");
                    dialog.setVisible(true);
                    if (dialog.selection != null) {
                        // The chosen versions replace every tab, including the basic-data tab, so
                        // only version tabs remain for the export.
                        jTabbedPane1.removeAll(); // clear versions/default from screen
                        for (InterpHdr hdr : dialog.selection) {
                            hdr = ws.addInterp(hdr); // includes link to database data
                            JPanelOrganiser panel = new JPanelOrganiser(this, ws, db, hdr, dataTypes);
                            jTabbedPane1.add(panel);
                            panel.refreshView(true);
                        }
                    } else {
                        inWizard = false;
                    }
                } catch (Exception e) {
                    inWizard = false;
                    SB.showStackError("Error showing version selector: ", e);
                }
                if (!inWizard) {
                    setCursor(Cursor.getDefaultCursor());
                    return;
                }
            }
        }

        jMenuItemLoadWorkspaceActionPerformed(null); // this loads data from previously matched wells only (inc version)
        if (!inWizard) {
            setCursor(Cursor.getDefaultCursor());
            return;
        }
        // Goes through the same privilege check and default-name logic as the toolbar's save
        // button.
        jButtonSaveToFileActionPerformed(null); // exports file
        setCursor(Cursor.getDefaultCursor());
        inWizard = false;
    }

    /**
     * Stores the new workspace and rebuilds the two starting tabs: basic data with a null header,
     * then the workspace's version 0. Both tabs share dataTypes by reference.
     */
    private void setWorkspace(SBdb ws) {
        this.ws = ws;
        jTabbedPane1.removeAll();
        try {
            JPanelOrganiser panel = new JPanelOrganiser(this, ws, db, null, dataTypes);
            jTabbedPane1.add(panel); // basic data; uses null as hdr
            // add workspace panel
            InterpHdr wsHdr = ws.getInterp(0); // workspace scheme
            panel = new JPanelOrganiser(this, ws, db, wsHdr, dataTypes);
            jTabbedPane1.add(panel);
        } catch (Exception e) {
            SB.showStackError("Error setting new workspace: ", e);
        }
    }

    /**
     * Extracts the archive's XML to a temporary file and opens it.
     */
    private void openZipArchive(File file) {
        try {
            ZipFile zipFile = new ZipFile(file);
            try {
                String rootName = file.getName();
                // Assumes the name contains a dot, which is true of files chosen through the
                // zip/sbg filter or dispatched by extension.
                rootName = rootName.substring(0, rootName.lastIndexOf('.'));
                System.out.println("File root name: " + rootName);
                // The entry named like the archive is preferred, compared without regard to case;
                // for example, 'well.sbg' looks for 'well.xml'.
                String entryName = rootName + ".xml";
                ZipEntry entry = null;
                ZipEntry anXMLentry = null;

                for (Enumeration<? extends ZipEntry> en = zipFile.entries(); en.hasMoreElements();) {
                    ZipEntry e = en.nextElement();
                    if (e.getName().equalsIgnoreCase(entryName)) {
                        entry = e;
                        break;
                    }
                    // Without that entry, a sole entry ending in .xml is used. Meeting a second
                    // .xml entry before the named one stops the scan with no fallback.
                    if (e.getName().endsWith(".xml")) {
                        if (anXMLentry != null) {
                            anXMLentry = null;
                            break; // more than one - ignore
                        }
                        anXMLentry = e;
                    }
                }
                if (entry == null && anXMLentry != null) {
                    entry = anXMLentry;
                }
                // When no entry qualifies, the message lists every entry in the archive and
                // nothing is loaded.
                if (entry == null) {
                    String msg = "Zip/sbg file does not contain an XML file of the same name,"
                            + " or contains multiple files.\n\n"
                            + "Expected: " + entryName + "\n"
                            + "Contents: ";
                    for (Enumeration<? extends ZipEntry> z = zipFile.entries(); z.hasMoreElements();) {
                        msg += z.nextElement().getName() + "\n";
                    }
                    JOptionPane.showMessageDialog(this, msg, getTitle(), JOptionPane.WARNING_MESSAGE);
                    return;
                }
                // createTempFile adds a generated part to the prefix and places the file in the
                // system temporary directory.
                File tempXML = File.createTempFile("SBUGS" + rootName, ".xml");
                FileOutputStream fos = new FileOutputStream(tempXML);
                InputStream fis = zipFile.getInputStream(entry);
                int nBytes;
                // The entry is copied in blocks of Short.MAX_VALUE (32,767) bytes until read
                // returns end of stream.
                byte[] bytes = new byte[Short.MAX_VALUE];
                while ((nBytes = fis.read(bytes, 0, bytes.length)) > 0) {
                    fos.write(bytes, 0, nBytes);
                }
                fis.close();
                fos.close();
                System.out.println("Opening file: " + tempXML);
                // The ZipFile stays open while the XML is parsed and is closed in finally only
                // after openXMLfile returns.
                openXMLfile(tempXML, zipFile);
                return;
            } catch (Exception ex) {
                SB.showStackError(ex.getMessage(), ex);
            } finally {
                zipFile.close();
            }
        } catch (Exception ex) {
            SB.showStackError(ex.getMessage(), ex);
            ex.printStackTrace();
        }
    }

    /**
     * Appends .xml when it is missing, so 'out' becomes 'out.xml'. Writes the workspace as UTF-8,
     * stores the path and commits, then re-parses the file. A SAXException or JDOMException
     * therefore means the file exists but failed validation.
     */
    private void exportXML(File file, List<File> files) throws SBException, SQLException, UnsupportedEncodingException, IOException, JDOMException, SAXException {
        if (!file.getName().toLowerCase().endsWith("xml")) {
            file = new File(file.getPath() + ".xml");
        }
        BufferedWriter out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF8"));
        ws.writeXML(out, dataTypes, db, files);
        out.close();
        Lastval.putString(db, "JXMLFILE", file.getPath());
        db.commit();
        Document xmlDocument = SbugsMLdocument.getXmlDocument(file); // check valid output (throws SAXException)
    }

    /**
     * Warns that types 14 and 16 are dropped; with both loaded the message reads 'Sequence picks
     * and Events cannot be exported...'.
     */
    private void exportDEX(File file) {
        String msg = "";
        if (dataTypes.contains(14)) {
            msg += "Sequence picks";
        }
        if (dataTypes.contains(16)) {
            if (!msg.isEmpty()) {
                msg += " and ";
            }
            msg += "Events";
        }
        if (!msg.isEmpty()) {
            msg += " cannot be exported to DEX and will be ignored.";
            JOptionPane.showMessageDialog(this, msg, getTitle(), JOptionPane.WARNING_MESSAGE);
        }

        try {
            // Appends .dex when it is missing, so 'out' becomes 'out.dex'.
            if (!file.getName().toLowerCase().endsWith("dex")) {
                file = new File(file.getPath() + ".dex");
            }
            FileWriter out = new FileWriter(file);
            JPanelOrganiser panel = (JPanelOrganiser) jTabbedPane1.getSelectedComponent();
            // The DEXFile constructor writes the whole export to out, using the selected tab's
            // version and the current units. The writer is flushed and closed only when the
            // constructor returns without error.
            DEXFile dex = new DEXFile(out, ws, db, dataTypes, units, panel.getInterpID(), false, 0);
            out.flush();
            out.close();
            // The path is saved and committed only after a successful write, so the DEX chooser
            // reopens in the same folder.
            Lastval.putString(db, "WINDEXFILE", "UNXDEXFILE", file.getPath());
            JOptionPane.showMessageDialog(this, "File : '" + file.getPath() + "' written", "Write DEX", JOptionPane.INFORMATION_MESSAGE);
            db.commit();
        } catch (IOException ex) {
            JOptionPane.showMessageDialog(this, "File error: " + ex.getMessage());
        } catch (SBException ex) {
            JOptionPane.showMessageDialog(this, "SB Error : " + ex.getMessage(), "SB Error", JOptionPane.ERROR_MESSAGE);
        } catch (SQLException ex) {
            JOptionPane.showMessageDialog(this, "SQL Error : " + ex.getMessage(), "SQL Error", JOptionPane.ERROR_MESSAGE);
        } catch (RuntimeException re) {
            SB.showStackError("", re);
        }
    }

    /**
     * Refuses text export when any fossil discipline type is loaded, naming the first one found
     * through dTypeNames. All other types pass.
     */
    private boolean checkCSVexport() {
        for (int dType : dataTypes) {
            switch (dType) {
                case SBdb.DTMICRO:
                case SBdb.DTNANNO:
                case SBdb.DTPALY:
                case SBdb.DTMACRO:
                    String suppMsg = "\n(Use Save As... from the Analyses tab in Samples & Interpretations for CSV file options)";
                    String msg = "Sorry, data type " + SBdb.dTypeNames[dType] + " is not currently supported";
                    JOptionPane.showMessageDialog(this, msg + suppMsg, "Data type not supported", JOptionPane.WARNING_MESSAGE);
                    return false;
            }
        }
        return true;
    }
    private JMenuItem jMenuItem1;
    private JMenuItem jMenuItem2;
    private JMenuItem jMenuItem3;
    /**
     * Every component of this pane is cast to JPanelOrganiser throughout the class, so nothing
     * else may be added to it.
     */
    private JTabbedPane jTabbedPane1;
    private ButtonGroup buttonGroupMenuUnits;
    private JMenu jMenuHelp;
    private JPopupMenu.Separator jSeparator8;
    private JMenuItem jMenuItemHelpMenu;
    private JMenuItem jMenuItemHelpMatch;
    private JMenuItem jMenuItemOrganiserHelp;
    private JMenuItem jMenuItemSaveInDatabase;
    private JMenu jMenuSaveToFile;
    private JMenuItem jMenuItemSaveZipFile;
    private JMenuItem jMenuItemSaveDEX;
    private JMenuItem jMenuItemSaveXML;
    private JMenuItem jMenuItemSaveText;
    private JMenuItem jMenuItemDataTypes;
    private JMenuItem jMenuItemExit;
    private JMenu jMenuOpenFile;
    private JMenuItem jMenuItemOpenCommon;
    private JMenuItem jMenuItemOpenDEX;
    private JMenuItem jMenuItemOpenXML;
    private JMenuItem jMenuItemOpenCSV;
    private JMenuItem jMenuItemOpenZip;
    private JMenuItem jMenuItemOpenSbugs;
    private JMenuItem jMenuItemOpenSISSbugs;
    private JMenuItem jMenuItemOpenWells;
    private JMenuItem jMenuItemOpenProject;
    private JMenuItem jMenuItemViewVersion;
    private JMenuItem jMenuItemMatchInterp;
    private JMenuItem jMenuItemLoadWorkspace;
    private JMenu jMenuFile;
    private JMenuBar jMenuBar1;
    private JMenu jMenuView;
    private JPopupMenu.Separator jSeparator1;
    private JPopupMenu.Separator jSeparator2;
    private JMenu jMenuMatch;
    private JMenuItem jMenuItemMatchAnalysts;
    private JMenuItem jMenuItemMatchTaxa;
    private JMenuItem jMenuItemMatchWells;
    private JPopupMenu.Separator jSeparator5;
    private JMenuItem jMenuItemViewExclude;
    private JToolBar jToolBar1;
    private JButton jButtonImport;
    private JButton jButtonExport;
    private JToolBar.Separator jSeparator3;
    private JButton jButtonOpenFile;
    private JButton jButtonOpenWells;
    private JButton jButtonOpenProject;
    private JToolBar.Separator jSeparator4;
    private JButton jButtonSaveToDatabase;
    private JButton jButtonSaveToFile;
    private JPopupMenu.Separator jSeparator6;
    private JMenuItem jMenuItemRemoveVersion;
    private JCheckBoxMenuItem jCheckBoxMenuItemAutoScroll;
    private JMenuItem jMenuItemReplaceAll;
    private JToolBar.Separator jSeparator7;
    private JButton jButtonDataTypes;
    private JMenuItem jMenuItemOpenRG;
    private JMenuItem jMenuItemOpenBugWare;
    private JMenuItem jMenuItemOpenChecklist;
    private JMenu jMenu1;
    private JRadioButtonMenuItem jRadioButtonMenuItemFeet;
    private JRadioButtonMenuItem jRadioButtonMenuItemDrilled;
    private JRadioButtonMenuItem jRadioButtonMenuItemMetres;
    private JMenuItem jMenuItemMatchEvents;
    private JPopupMenu.Separator jSeparator9;
    private JMenuItem jMenuItemMatchIGDSchemes;
    private JMenuItem jMenuItemMatchAbundance;
    private JMenuItem jMenuItemGuidedExport;
    private JMenuItem jMenuItemGuidedImport;
    private JMenuItem jMenuItemOpenIGDXLS;
    private JMenuItem jMenuItemMatchIGDIntervals;
    private JPopupMenu.Separator jSeparator10;
    private JMenuItem jMenuItemOpenOWXLS;
    private JPopupMenu.Separator jSeparator11;
    private JPopupMenu.Separator jSeparator12;
    private JMenuItem jMenuItemOpenTSCreator;
    private JMenuItem jMenuItemODM;
    private JPopupMenu.Separator jSeparator13;
    private JMenuItem jMenuItemMatchEnvSchemes;
    private JMenuItem jMenuItemOpenSampleXLS;
    private JMenuItem jMenuItemOpenSampleOccXLS;

}
