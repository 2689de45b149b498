package rensaza;

import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.sql.SQLException;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;
import java.util.StringTokenizer;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.LayoutStyle;
import javax.swing.table.TableColumnModel;

import model2.Lastval;
import model2.LithBase;
import model2.LithInterval;
import model2.SBdb;
import model2.Well;
import model2.WsLithology;
import model2.WsWell;

import util.ArrowCellRenderer;
import util.DoubleStatus;
import util.InvalidFieldException;
import util.SB;
import util.SBException;
import util.SbugsFileFilter;
import util.SbugsStatusRenderer;
import util.StringStatus;
import util.TableSorter;

/***********************************************************
 * The Interpreted lithology match dialog
 *
 *
 */
public class DialogMatchIntLith extends JDialog
{
    // MEMBER VARIABLES **********************************************************************************************

    // The dialog model
    private final TableModelMatchIntLith model = new TableModelMatchIntLith();
    /**
     * The table shows the sorter, not the model, so table row numbers are view rows. They must go
     * through sorter.getIndexOf before indexing model.data.
     */
    private final TableSorter sorter = new TableSorter(model);
    private Image backgroundImage;  // The background image for jPanel1

    // Required links
    private final SBdb ws;
    private final SBdb db;


    // DIALOG MEMBERS *************************************************************************************************
    private JButton jButtonClose;
    private JButton jButtonDelete;
    private JButton jButtonExclude;
    private JButton jButtonRead;
    private JButton jButtonSave;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JPanel jPanel1;
    private JScrollPane jScrollPane1;
    private JTable jTableMatchIntLith;
    // End of variables declaration


    /*******************************************************************************
     * Construct a match dialog using the given workspace
     *
     * @param parent The parent
     * @param modal The modal flag
     * @param well The fully equipped well to match to (with lithology)
     * @param units The units
     * @param ws The workspace
     * @param db The database with which to link
     * @throws SBException For serious database errors
     * @throws SQLException For database errors
     */
    public DialogMatchIntLith(java.awt.Frame parent, boolean modal, WsWell well, char units, SBdb ws, SBdb db)
            throws SQLException, SBException {
        super(parent, modal);
        this.ws = ws;
        this.db = db;
        // initComponents must run first, because init configures the table and buttons it creates.
        initComponents();
        init(well);
    }

    /*
     * Configure the dialog to Sbugs standards
     *
     */
    private void init(WsWell well) throws SQLException, SBException {
        // Set the title
        setTitle("Match Interpreted Lithology");
        
        // Set the default enter button (the 'close' button)
        getRootPane().setDefaultButton(jButtonClose);
        
        // Set the bold font for table column headings
        util.SB.setTableHeaderBold(jTableMatchIntLith);

        // Set the column widths and headers for the jTable
        TableColumnModel columnModel = jTableMatchIntLith.
                getTableHeader().getColumnModel();
        for (int i = 0; i < model.getColumnCount(); ++i) {
            columnModel.getColumn(i).setHeaderValue(TableModelMatchIntLith.colTitles[i]);
            columnModel.getColumn(i).setWidth(TableModelMatchIntLith.colWidths[i]);
        }
        // Column 3 cannot grow past its preset width; the other columns get theirs only as a
        // starting width.
        columnModel.getColumn(3).setMaxWidth(TableModelMatchIntLith.colWidths[3]);

        // Set the well and units (from the well)
        this.model.well = well;
        // Every importer converts depths with these units, so they must be set before any file is
        // read.
        this.model.units = well.getWellUnits();

        // Fill the well data
        this.model.data.init(well.getLithIntervals(),
            well.getLink() != null ? well.getLink().getLithIntervals() : null);

        // Set the renderers
        jTableMatchIntLith.setDefaultRenderer(StringStatus.class, new SbugsStatusRenderer());
        jTableMatchIntLith.setDefaultRenderer(DoubleStatus.class, new SbugsStatusRenderer());
        jTableMatchIntLith.setDefaultRenderer(Boolean.class, new ArrowCellRenderer());
        
        // 1. Add listeners to the headers for sorting
        // 2. reallocate the sorted indexes of the table
        this.sorter.addMouseListenerToHeaderInTable(jTableMatchIntLith);
        // Runs after data.init so the sorter's indexes are rebuilt for the rows just loaded.
        this.sorter.reallocateIndexes();
        
        // Turn off the column re-order
        jTableMatchIntLith.getTableHeader().setReorderingAllowed(false);

        // Set the background image for the panel
        backgroundImage = Toolkit.getDefaultToolkit().createImage(FrameRensaza.class.getResource("/rensaza/icon_new/MatchBG.png"));
    }
    
    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">                          
    private void initComponents() {
        jPanel1 = new JPanel() {
            protected void paintComponent(Graphics g) {
                super.paintComponent(g);
                // The image is stretched over the whole panel. Passing the panel as observer makes
                // AWT repaint it while the toolkit image, which createImage loads in the
                // background, finishes loading.
                g.drawImage(backgroundImage, 0, 0, getWidth(), getHeight(), this);
            }
        };
        jScrollPane1 = new JScrollPane();
        jTableMatchIntLith = new JTable();
        jLabel1 = new JLabel();
        jLabel2 = new JLabel();
        jButtonExclude = new JButton();
        jButtonDelete = new JButton();
        jButtonClose = new JButton();
        jButtonRead = new JButton();
        jButtonSave = new JButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setMinimumSize(new java.awt.Dimension(600, 300));
        // Whatever flag the constructor passed, the dialog ends up modal here.
        setModal(true);

        jTableMatchIntLith.setModel(sorter);
        jScrollPane1.setViewportView(jTableMatchIntLith);

        jLabel1.setFont(new java.awt.Font("Tahoma", 1, 13));
        jLabel1.setForeground(new java.awt.Color(255, 255, 255));
        jLabel1.setText("Workspace...");

        jLabel2.setFont(new java.awt.Font("Tahoma", 1, 13));
        jLabel2.setText("...Database");

        jButtonExclude.setText("Exclude");
        jButtonExclude.setToolTipText("Exclude selected data from workspace");
        jButtonExclude.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonExcludeActionPerformed(evt);
            }
        });

        jButtonDelete.setText("Delete");
        jButtonDelete.setToolTipText("Delete selected data from database");
        jButtonDelete.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonDeleteActionPerformed(evt);
            }
        });

        jButtonClose.setText("Close");
        jButtonClose.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonCloseActionPerformed(evt);
            }
        });

        jButtonRead.setText("Read...");
        jButtonRead.setToolTipText("Import lithology intervals from file...");
        jButtonRead.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonReadActionPerformed(evt);
            }
        });

        jButtonSave.setText("Save");
        jButtonSave.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonSaveActionPerformed(evt);
            }
        });

        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(jPanel1Layout.createSequentialGroup()
                        .addComponent(jLabel1)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 245, Short.MAX_VALUE)
                        .addComponent(jLabel2)
                        .addGap(16, 16, 16))
                    .addGroup(jPanel1Layout.createSequentialGroup()
                        .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 409, Short.MAX_VALUE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)))
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                    .addComponent(jButtonClose, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jButtonExclude, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jButtonDelete, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jButtonRead, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jButtonSave, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap())
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addComponent(jLabel1)
                    .addComponent(jLabel2))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(jPanel1Layout.createSequentialGroup()
                        .addComponent(jButtonExclude)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jButtonDelete)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jButtonRead)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jButtonSave)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(jButtonClose))
                    .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 345, Short.MAX_VALUE))
                .addContainerGap())
        );

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );

        pack();
    }// </editor-fold>                        


    private void jButtonCloseActionPerformed(java.awt.event.ActionEvent evt)
    {

        // Close the dialog
        this.dispose();
    }


    private void jButtonExcludeActionPerformed(java.awt.event.ActionEvent evt)
    {
        // Exclude lithology intervals from the workspace
        deleteIntervals(false);
    }


    private void jButtonDeleteActionPerformed(java.awt.event.ActionEvent evt)
    {
        // Delete lithology intervals from the database
        deleteIntervals(true);
    }


    private void jButtonReadActionPerformed(java.awt.event.ActionEvent evt)
    {
        // Read interpreted lithology file
        read();
    }


    /**
     * Writes the well's workspace lithology to its linked database well. Without a link there is
     * nowhere to store it, so the method stops with a warning.
     */
    private void jButtonSaveActionPerformed(java.awt.event.ActionEvent evt) {

        // If no linked well - exit
        if (this.model.well.getLink() == null) {
            JOptionPane.showMessageDialog(this, "No linked well - use Match | Wells from main menu.",
                    getTitle(),JOptionPane.WARNING_MESSAGE);
            return;
        }
        try {
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

            // Update the database for linked wells
            this.model.well.storeLithology();
        }
        catch (InvalidFieldException e) {
            rollbackLithology();
            JOptionPane.showMessageDialog(this, e.getMessage(), getTitle(), JOptionPane.WARNING_MESSAGE);
            return;
        }
        catch (SBException sbe) {
            rollbackLithology();
            SB.showStackError("Error", sbe);
            return;
        }
        catch (SQLException sql) {
            rollbackLithology();
            FrameRensaza.showStackError("SQL Error", sql, this.db);
            return;
        }
        finally {
            setCursor(Cursor.getDefaultCursor());
        }
        // This block runs only when the store above succeeded. It commits and
        // then reloads the rows from both wells.
        try {

            // Do a commit etc and refresh the dialog model data
            this.db.commit();
            this.model.well.updateLithologyStatus(true);
            this.model.data.init(this.model.well.getLithIntervals(),
            this.model.well.getLink() != null ? this.model.well.getLink().getLithIntervals() : null);
            // Indexes are rebuilt before the change event, so the repaint sees a sorter that
            // matches the reloaded rows.
            this.sorter.reallocateIndexes();
            this.sorter.fireTableDataChanged();
        }
        catch (SBException sbe) {
            SB.showStackError("Error", sbe);
        }
        catch (SQLException sql) {
            FrameRensaza.showStackError("SQL Error", sql, this.db);
        }
    }


    /** Undoes a failed store and reloads the database well's lithology to the rows left. */
    private void rollbackLithology() {
        Well dbWell = this.model.well.getLink();
        dbWell.getDataModel().doRollback();
        try {
            dbWell.loadLithology();
        }
        catch (SQLException sql) {
            FrameRensaza.showStackError("SQL Error", sql, this.db);
        }
    }


    /**
     * Read interpreted lithology data
     *
     */
    private void read() {
        
        // Default file chooser methods
        final JFileChooser jFileChooser = new JFileChooser();
        File setDir = null;
        try {
            // The last file chosen is kept under JLITHFILE. A database error here just leaves
            // setDir null.
            setDir = new File(Lastval.getString(db,"JLITHFILE"));
        }
        catch (SQLException ex) {
        }
        // A stored path that no longer exists falls back to the working directory.
        if(setDir == null || !setDir.exists())
            setDir = new File(".");
        // The stored value is a file path; JFileChooser uses the parent of a non-directory as the
        // current directory.
        jFileChooser.setCurrentDirectory(setDir);
        SbugsFileFilter filter = new SbugsFileFilter();
        filter.addExtension("txt");
        filter.addExtension("csv");
        filter.addExtension("lst");
        jFileChooser.setFileFilter(filter);
        if (jFileChooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) return;
        String fileName = jFileChooser.getSelectedFile().getPath();
        
        // Each entry's index is the selectedFileType value the switch below acts on. Entries may
        // only be appended; reordering them sends files to the wrong importer.
        final String[] types = new String[]{
        "TABBED 'Depth | Lithology Description' with header",
        "TABBED 'Top Depth | Base Depth | Lithology Description' with header",
        "CSV 'Top Depth | Base Depth | Lithology Description'",
        "Openworks FIXED 'LITH | Top Depth | Base Depth | Lithology | %' (uses descriptors)",
        "Openworks text 'WELL_UWI | LITHO_CLASS | TOP_DEPTH | BASE_DEPTH | DATA_SOURCE' (uses descriptors)",
        "Applecore (uses numeric codes)",
        "Openworks TABBED lithology (uses numeric codes)",
        "CSV 'Depth | Lithology Code' (code is lithology FROM depth TO the next depth)",
        "CSV 'Depth | Lithology Code' (code is lithology TO depth FROM the previous depth)",
        "TABBED 'Well ID | Top Depth | Base Depth | Lithology | Comments' (uses descriptors, numbers with ',' decimal)",
        "TABBED 'Well ID | Top Depth | Base Depth | Lithology | Comments' (uses descriptors, numbers with '.' decimal)",
        "WellCad 'Top Depth | Base Depth | Code | CSV files' (2 header lines)"
        };

        try {
            
            // Put the last lithology file to the database
            Lastval.putString(db,"JLITHFILE",fileName);
            db.commit();

            //  Select the file type
            DialogFilePreviewSelect selector = new DialogFilePreviewSelect(DialogMatchIntLith.this,true,fileName,types);
            selector.setLocationRelativeTo(this);
            selector.setVisible(true);
            
            // Wait for the user to see the file and make a selection
            if(selector.isOK()) {
                int selectedFileType = selector.selectedItem;
                // The file is opened only once a type is confirmed.
                BufferedReader in = new BufferedReader(new FileReader(fileName));
                boolean isNumericScheme = false;

                // A list of all lithology interpreted items from file
                LinkedList<WsLithology> wsLiths = new LinkedList<WsLithology>();

                // A list of all lithology interpreted intervals from file
                LinkedList<LithInterval> lithIntervals = new LinkedList<LithInterval>();

                switch(selectedFileType) {
                    case 0:
                        isNumericScheme = false;
                        importTextFile(in,'\t',wsLiths,lithIntervals);
                        break;
                    case 1:
                        isNumericScheme = false;
                        importDualDepthTextFile(in,'\t',wsLiths,lithIntervals);
                        break;
                    case 2:
                        isNumericScheme = false;
                        importDualDepthTextFile(in,',',wsLiths,lithIntervals);
                        break;
                    case 3:
                        isNumericScheme = false;
                        importOWLstFile(in,wsLiths,lithIntervals);
                        break;
                    case 4:
                        isNumericScheme = false;
                        importOWLstTextFile(in,wsLiths,lithIntervals);
                        break;
                    case 5:
                        isNumericScheme = true;
                        importApplecoreFile(in,wsLiths,lithIntervals);
                        break;
                    case 6:
                        isNumericScheme = true;
                        importOWFile(in,wsLiths,lithIntervals);
                        break;
                    case 7:
                        isNumericScheme = true;
                        importDepthCSVFile(in,wsLiths,lithIntervals,true);
                        break;
                    case 8:
                        isNumericScheme = true;
                        importDepthCSVFile(in,wsLiths,lithIntervals,false);
                        break;
                     case 9:
                    case 10:
                        isNumericScheme = false;
                        // Type 9 reads numbers with ',' decimals, type 10 with '.' decimals.
                        importBOREFile(in,wsLiths,lithIntervals,selectedFileType == 9);
                        break;
                    case 11:
                        isNumericScheme = true;
                        importWellCadCSVFile(in,wsLiths,lithIntervals);
                        break;
                    default:
                        JOptionPane.showMessageDialog(this,"Cannot recognise file type. Please select a file type from the list of types at the base of the dialog",
                                "Lithology",JOptionPane.WARNING_MESSAGE);
                }
                in.close();

                // ..........................................................................................
                // Call dialog DialogMatchLithology to do the 'lithology type' dialog box
                DialogMatchLithology dialog = new DialogMatchLithology(this,true,wsLiths,db);
                dialog.setLocationRelativeTo(this);
                dialog.setVisible(true);
                if(dialog.isOK) {
                    
                    // Set this global cursor - time consuming
                    setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

                    // Now add lithology intervals to the well
                    Iterator<LithInterval> iter = lithIntervals.iterator();
                    while(iter.hasNext()) {
                        LithInterval li = iter.next();
                        
                        // Skip intervals whose lithology has no link
                        WsLithology wslith = (WsLithology) li.getLithology();
                        if(wslith.getLink() == null)
                            continue;
                        
                        // Store interval to 'well - no checks'
                        li.setLithology(li.getLithology());
                        this.model.well.insertLithInterval(li);
                    }
                    setCursor(Cursor.getDefaultCursor());   
                }

                // Now do a 'reinit' of model data
                this.model.data.init(this.model.well.getLithIntervals(),
                this.model.well.getLink() != null ? this.model.well.getLink().getLithIntervals() : null);
                // The table is reloaded whether or not the lithology dialog was confirmed.
                this.model.well.updateLithologyStatus(true);
                this.model.fireTableDataChanged();
            }
        }
        catch(IOException eio) {
            JOptionPane.showMessageDialog(null,"Problem reading file: " + eio.getMessage());
            eio.printStackTrace();
        }
        catch (SBException sbe) {
            SB.showStackError("Error: ", sbe);
        }
        catch (SQLException sql) {
            SB.showStackError("SQL Error: ", sql);
        }
    }


    /**
     * Delete a number of interpreted data intervals
     *
     */
    private void deleteIntervals(boolean fromDatabase)
    {
        // If no database - exit
        if (fromDatabase && this.model.well.getLink() == null) {
            JOptionPane.showMessageDialog(this, "No well data - use Exclude to remove from workspace",
                    getTitle(),JOptionPane.WARNING_MESSAGE);
            return;
        }
        // If no rows - exit
        if (this.jTableMatchIntLith.getSelectedRowCount() == 0) {
            JOptionPane.showMessageDialog(this, "No intervals selected",
                    getTitle(),JOptionPane.WARNING_MESSAGE);
            return;
        }

        // Get the selected rows
        int[] selected = this.jTableMatchIntLith.getSelectedRows();

        // The items to delete
        LinkedList<LithBase> toRemove = new LinkedList<LithBase>();
        for (int i : selected) {
            // Table rows are in sorted view order, so sorter.getIndexOf maps view row i to its row
            // in model.data. Without it a sorted table would delete or exclude the wrong
            // intervals. A row may hold only a database side or only a workspace side; the missing
            // side comes back null and is skipped.
            LithBase lb = null;
            
            // Find index for the selected item - use the sorter index here
            if(fromDatabase)
                lb = (LithBase)this.model.data.get(sorter.getIndexOf(i)).getDb();
            else
                lb = (LithBase)this.model.data.get(sorter.getIndexOf(i)).getWs();
            if (lb != null)
                toRemove.add(lb);
        }
        // Confirm a database delete
        if(fromDatabase && toRemove.size() > 0) {
            // Only database deletes ask for confirmation; excluding from the workspace goes ahead
            // at once. With nothing collected there is no prompt, and the delete below runs on an
            // empty list and reports 0.
            String msg = "Really delete " +
                    (toRemove.size() == 1 ? "this interval?" :
                    "these " + toRemove.size() + " intervals?");
            if (JOptionPane.showConfirmDialog(this, msg, getTitle(),
                JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) !=
                JOptionPane.YES_OPTION) {
                return;
            }
        }
        try {
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            
            // Which wells to touch?
            Well deleteWell = fromDatabase ? this.model.well.getLink() : this.model.well;
            
            // To database or from workspace - 'link' must have delete methods overriden
            deleteWell.deleteLithBases(toRemove);

            // Done - set status
            String text = fromDatabase ? "deleted" : "excluded";
            JOptionPane.showMessageDialog(this, "Lithology intervals " +
                    text + ": " + toRemove.size(), getTitle(), JOptionPane.INFORMATION_MESSAGE);

            // Do a commit etc - if a link well
            if (fromDatabase) {
                // Only the database path commits and notifies observers. An exclusion only
                // refreshes the workspace well's lithology status.
                deleteWell.getDataModel().commit();
                deleteWell.setDataChanged();
                deleteWell.notifyObservers(LithBase.class);
            }
            // Do an update status of the well that is being touched
            else
                this.model.well.updateLithologyStatus(true);
            this.model.data.init(this.model.well.getLithIntervals(),
                    this.model.well.getLink() != null ? this.model.well.getLink().getLithIntervals() : null);

            // Refresh through the sorter
            this.sorter.reallocateIndexes();
            this.sorter.fireTableDataChanged();
        }
        catch (SBException sbe) {
            SB.showStackError("Error " + (fromDatabase ? "deleting" : "excluding"), sbe);
        }
        catch (SQLException sql) {
            // Only a database delete is rolled back.
            if (fromDatabase)this.model.well.getLink().getDataModel().doRollback();
            FrameRensaza.showStackError("Error " + (fromDatabase ? "deleting" : "excluding"), sql, this.db);
        }
        catch (RuntimeException re) {
            SB.showStackError("",re);
        }
        finally {
            setCursor(Cursor.getDefaultCursor());
        }
    }


    /**
     * Adds one interval, reusing or creating its lithology. A positive code matches an existing
     * lithology by code. A code of 0 or below matches by description, case-sensitively, so 'Sand'
     * and 'sand' make two lithologies. The first match wins; with no match a new WsLithology(mnem,
     * code) is appended to wsLiths. For example, two rows with code 12 share one lithology even
     * though both pass an empty description.
     */
    private void addInterval(LinkedList<WsLithology> wsLiths, LinkedList<LithInterval> intervals, double topDepth, double baseDepth, String mnem, int code)
            throws SBException, SQLException
    {
        // Check for existing lithology in the list
        WsLithology lith = null;
        Iterator<WsLithology> iter = wsLiths.iterator();
        while(iter.hasNext()) {
            WsLithology wsl = iter.next();
            if(code > 0) {
                if(wsl.getCode() != code) continue;
                lith = wsl; break; }
            else {
                if(!wsl.getDescription().equals(mnem)) continue;
                lith = wsl; break; }
        }
        // Add interpreted lithology to workspace
        if(lith == null)
            wsLiths.add(lith = new WsLithology(mnem,code));
        
        // Add interval
        intervals.add(new LithInterval(this.ws,topDepth,baseDepth,lith));
    }


    /** Line format is depth then descriptor with single depth entry
     */
    void importTextFile(BufferedReader in, char delim,LinkedList<WsLithology> wsLiths, LinkedList<LithInterval> lithIntervals)
        throws IOException, SBException, SQLException {

        // Lose the header
        in.readLine();

        // Now read lith following celan depth
        String buff,lastMnem=null,numberString,mnem;
        double topDepth=0.0,baseDepth=0.0;
        // Each row holds one depth and the lithology from there down. A run of rows with the same
        // mnemonic becomes one interval, closed at the depth where the mnemonic changes. For
        // example, 100 Sand, 110 Sand, 120 Shale, 130 Shale gives Sand 100–120 and, after the
        // loop, Shale 120–130 (converted to metres). Rows with no delimiter, or with one at the
        // very start, are ignored.
        buff = in.readLine();
        while(buff != null) {

            // Add interval before updating the string
            if(buff.indexOf(delim) > 0) {

                // Get the base depth - keeps the previous value if empty
                numberString = buff.substring(0,buff.indexOf(delim)).trim();
                if(numberString.length() > 0) {
                    baseDepth = Double.parseDouble(numberString);
                    baseDepth = SB.convToM(baseDepth,this.model.units);
                    if(lastMnem == null)
                        topDepth = baseDepth;
                }
                
                // Remove depth, get lith mnemonic
                buff = buff.substring(buff.indexOf(delim) + 1);

                // Get the last part
                mnem = buff.substring(0).trim();
                // Strip rhs
                if(mnem.indexOf(delim) >= 0)
                    mnem = mnem.substring(0,mnem.indexOf(delim));

                // The change test ignores case, but addInterval matches descriptions exactly. So
                // 'Sand' then 'SAND' stay one run, stored under the spelling of the run's last
                // row.
                if(lastMnem != null && !lastMnem.equalsIgnoreCase(mnem)) {

                    addInterval(wsLiths,lithIntervals,topDepth,baseDepth,lastMnem,-1);
                    // The next run starts where this one ended, so the intervals stay contiguous.
                    topDepth = baseDepth;
                }
                lastMnem = mnem;
            }
            buff = in.readLine();
        }
        // Now the last few numbers
        if(lastMnem != null && lastMnem.length() > 0)
            addInterval(wsLiths,lithIntervals,topDepth,baseDepth,lastMnem,-1);
    }


    /**
     * Each row has its own top, base and mnemonic, and a blank depth reads as 0.0. Rows of zero
     * thickness are ignored. Consecutive rows with the same mnemonic merge into one interval from
     * the first top to the last base, whether or not they touch. For example, 100,110,Sand;
     * 110,120,Sand; 120,130,Shale gives Sand 100–120 and Shale 120–130.
     */
    void importDualDepthTextFile(BufferedReader in, char delim, LinkedList<WsLithology> wsLiths,
            LinkedList<LithInterval> lithIntervals)
            throws IOException, SBException, SQLException {

        // Lose the header
        in.readLine();

        // Now read lith following celan depth
        String buff, mnem = "", tempMnem, numberString;
        double topDepth, baseDepth;
        // These stay null until the first row with thickness, which starts the first run.
        Double lastTop = null,lastBase = null;
        buff = in.readLine();
        while(buff != null) {

            // Get top and base  and lithology code
            if(buff.indexOf(delim) > 0) {

                // Add interval before updating the string
                baseDepth = 0.0;

                // Get the top depth
                numberString = buff.substring(0,buff.indexOf(delim)).trim();
                if(numberString.length() > 0) {
                    topDepth = Double.parseDouble(numberString);
                    topDepth = SB.convToM(topDepth,this.model.units);
                }
                else
                    topDepth = 0.0;

                // Remove this more elegant than substring(indexof)
                buff = buff.substring(buff.indexOf(delim) + 1);
                // Get the base depth - base could be null for last
                numberString = buff.substring(0,buff.indexOf(delim)).trim();
                if(numberString.length() > 0) {
                    baseDepth = Double.parseDouble(numberString);
                    baseDepth = SB.convToM(baseDepth,this.model.units);
                }
                // Remove this more elegant than substring(indexof)
                buff = buff.substring(buff.indexOf(delim) + 1);
                // Get the last part
                tempMnem = buff.substring(0).trim();
                // Strip rhs
                if(tempMnem.indexOf(delim) >= 0)
                    tempMnem = tempMnem.substring(0,tempMnem.indexOf(delim));

                // Now decide on changing mnem/lithology - always check for thickness
                if(tempMnem != null && Math.abs(baseDepth - topDepth) > 0.0) {
                    
                    // Save last changed depth
                    if(!tempMnem.equals(mnem) && lastTop != null && lastBase != null) {

                        // Closes the previous run on a change of mnemonic; the new run starts from
                        // this row's depths.
                        addInterval(wsLiths,lithIntervals,lastTop,lastBase,mnem,-1);
                        lastTop = topDepth;
                        lastBase = baseDepth;
                    }
                    else {
                        if(lastTop == null)
                            lastTop = topDepth;
                        lastBase = baseDepth;
                    }
                    mnem = tempMnem;
                }
            }
            buff = in.readLine();
        }
        // Now the last few numbers
        if(lastTop != null && lastBase != null && mnem != null)
            addInterval(wsLiths,lithIntervals,lastTop,lastBase,mnem,-1);
    }


    /** Importer for Openworks ASCII file type
     * 'Longstring'
     */
    void importOWLstFile(BufferedReader in,LinkedList<WsLithology> wsLiths,LinkedList<LithInterval> lithIntervals)
        throws IOException, SBException, SQLException {

        // Fixed-column lines beginning 'LITH ': top at characters 12–23, base at 25–36 and
        // descriptor at 38–62 (zero-based). Every such line becomes its own interval, with no
        // merging of neighbours. A blank depth field keeps the previous line's value.
        String buff,numberString,trnDesc;
        double topDepth=0.0,baseDepth=0.0;
        buff = in.readLine();
        while(buff != null) {

            // Only lines starting with 'LITH '
            if(buff.indexOf("LITH ") == 0) {
                // Get the depths
                numberString = buff.substring(12,24).trim();
                if(numberString.length() > 0) {
                    topDepth = Double.parseDouble(numberString);
                    topDepth = SB.convToM(topDepth,this.model.units);
                }
                numberString = buff.substring(25,37).trim();
                if(numberString.length() > 0) {
                    baseDepth = Double.parseDouble(numberString);
                    baseDepth = SB.convToM(baseDepth,this.model.units);
                }

                // Now the coded lithology
                trnDesc = buff.substring(38,63).trim();
                
                addInterval(wsLiths,lithIntervals,topDepth,baseDepth,trnDesc,-1);
            }
            buff = in.readLine();
        }
    }


    /* Import Print to File Openworks data (text with tabs)
     *
     */
    void importOWLstTextFile(BufferedReader in,LinkedList<WsLithology> wsLiths,LinkedList<LithInterval> lithIntervals)
        throws IOException, SBException, SQLException {


        // Skip till we see WELL_UWI
        String buff,numberString,trnDesc;
        // Fixed columns in each data line: descriptor at characters 16–35, top at 37–46 and base
        // at 51–60 (zero-based). Lines under 70 characters are skipped. Blank depth fields keep
        // the previous line's value.
        double topDepth=0.0,baseDepth=0.0;
        buff = in.readLine();
        while(buff != null) {
            // Data starts two lines after the line beginning WELL_UWI, because the line right
            // after it is dropped. Without such a line the reader is already exhausted and
            // readLine keeps returning null, so nothing is imported.
            if(buff.indexOf("WELL_UWI") == 0) {
                // blank line
                in.readLine();
                break;
            }
            buff = in.readLine();
        }
        // Could be at end - quit if so 
        buff = in.readLine();
        while(buff != null) {

            // Do not proceed with wrong length
            if(buff.length() >= 70) {
                // Get the depths
                numberString = buff.substring(37,47).trim();
                if(numberString.length() > 0) {
                    topDepth = Double.parseDouble(numberString);
                    topDepth = SB.convToM(topDepth,this.model.units);
                }
                numberString = buff.substring(51,61).trim();
                if(numberString.length() > 0) {
                    baseDepth = Double.parseDouble(numberString);
                    baseDepth = SB.convToM(baseDepth,this.model.units);
                }

                // Now the coded lithology
                trnDesc = buff.substring(16,36).trim();
                // Description should be important
                if(trnDesc.indexOf('-') > 0) {
                    // Only the text before the first '-' is kept, so 'SAND-ST' gives 'SAND'.
                    // Descriptors with no '-' after their first character add nothing.
                    trnDesc = trnDesc.substring(0,trnDesc.indexOf('-'));

                    addInterval(wsLiths,lithIntervals,topDepth,baseDepth,trnDesc,-1);
                }
            }
            buff = in.readLine();
        }
    }


    /** Importer for Applecore file type. Have to make decision
     *  about lithology descriptions and default colours later
     */
    void importApplecoreFile(BufferedReader in, LinkedList<WsLithology> wsLiths,LinkedList<LithInterval> lithIntervals)
        throws IOException, SBException, SQLException {

        // Only lines starting with LTH are read, and intervals are keyed by numeric code.
        String buff=in.readLine(),numberString;
        int appleCoreCode;
        double topDepth,baseDepth;
        while(buff != null) {

            if(buff.startsWith("LTH")){
                baseDepth=0.0;topDepth=0.0;
                // StringTokenizer drops empty fields, so consecutive separators count as one. With
                // more than 9 tokens after LTH, two extra tokens sit before the top depth and are
                // dropped.
                StringTokenizer tok = new StringTokenizer(buff,"\t, ");

                // Lose LTH and any time string
                tok.nextToken();if(tok.countTokens() > 9) {tok.nextToken();tok.nextToken();}

                // Get the top depth
                numberString = tok.nextToken();
                if(numberString.length() > 0) {
                    topDepth = Double.parseDouble(numberString);
                    topDepth = SB.convToM(topDepth,this.model.units);
                }
                // Get the base depth
                numberString = tok.nextToken();
                if(numberString.length() > 0) {
                    baseDepth = Double.parseDouble(numberString);
                    baseDepth = SB.convToM(baseDepth,this.model.units);
                }

                // Get the code
                numberString = tok.nextToken();
                appleCoreCode = Integer.parseInt(numberString);
                // Code 0 lines add no interval. The description is empty because the lithology is
                // matched by code.
                if(appleCoreCode != 0) {

                    addInterval(wsLiths,lithIntervals,topDepth,baseDepth,"",appleCoreCode);
                }
            }
            buff = in.readLine();
        }
    }


    /** Importer for Openworks TABBED ASCII file type
     * This is 1 line per side of interval (Top and Base)
     * and SHOULD be self contained
     */
    void importOWFile(BufferedReader in, LinkedList<WsLithology> wsLiths,LinkedList<LithInterval> lithIntervals)
        throws IOException, SBException, SQLException {


        // Each row gives a depth plus the code and description that apply below it. An interval
        // runs from the previous row's depth to this row's depth with the previous row's code. For
        // example, rows at 100 (code 5), 120 (code 7) and 150 (code 7) give 100–120 code 5 and
        // 120–150 code 7. Equal codes are not merged.
        String buff,numberString,trnDesc="";
        double topDepth=0.0,baseDepth=0.0;
        int trnID=0;
        // lose header line
        in.readLine();
        buff = in.readLine();

        while(buff != null) {

            // Add interval before updating the string
            if(buff.indexOf('\t') > 0) {
                // Do nothing with the well id
                String wellUWI = buff.substring(0,buff.indexOf('\t')).trim();
                // Strip lhs (NB easier than seeking tab)
                buff = buff.substring(buff.indexOf('\t') + 1);

                // Get the top depth
                numberString = buff.substring(0,buff.indexOf('\t')).trim();
                if(numberString.length() > 0) {
                    baseDepth = Double.parseDouble(numberString);
                    baseDepth = SB.convToM(baseDepth,this.model.units);
                    // trnID 0 means no code has been read yet, so the first row only sets the top.
                    if(trnID != 0)
                        addInterval(wsLiths,lithIntervals,topDepth,baseDepth,trnDesc,trnID);
                    topDepth = baseDepth;
                }
                // Strip lhs (NB easier than seeking tab)
                buff = buff.substring(buff.indexOf('\t') + 1);

                // Get the previous depth - do nothing with it
                buff = buff.substring(buff.indexOf('\t') + 1);

                // Now get the description
                trnDesc = buff.indexOf('\t') >= 0 ? buff.substring(0,buff.indexOf('\t')) : buff;

                // Strip lhs (NB easier than seeking tab)
                buff = buff.substring(buff.indexOf('\t') + 1);
                // Get code
                numberString = buff.trim();
                if(numberString.length() > 0)
                    trnID = Integer.parseInt(numberString);
            }
            buff = in.readLine();
        }
        // Now the last few
        if(trnID != 0 && topDepth > 0.0 )
            addInterval(wsLiths,lithIntervals,topDepth,baseDepth,trnDesc,trnID);
    }


    /** Importer for CSV 'Depth | Lithology Code' files.
     * The code applies from the depth to the next depth (useTopLith)
     * or to the depth from the previous depth
     */
    void importDepthCSVFile(BufferedReader in, LinkedList<WsLithology> wsLiths,LinkedList<LithInterval> lithIntervals,
        boolean useTopLith)
        throws IOException, SBException, SQLException {


        String buff,numberString;
        // lastDepth below 0 means no row has been read yet, so the first row only opens an
        // interval.
        double depth = 0.0,lastDepth=-1.0;
        int trnID=0,lastTrnID=0;

        // Inner class to hold lithology intervals
        class LithInt{
            double top,base;
            int code;
            LithInt(){}
        }
        // Read the lithology depth/codes into a linked list
        LinkedList<LithInt> list = new LinkedList<LithInt>();

        buff = in.readLine();

        while(buff != null) {

            // Add interval before updating the string
            if(buff.indexOf(',') > 0) {

                numberString = buff.substring(0,buff.indexOf(',')).trim();
                if(numberString.length() > 0) {
                    depth = Double.parseDouble(numberString);
                    depth = SB.convToM(depth,this.model.units);

                    // Strip lhs
                    buff = buff.substring(buff.indexOf(',') + 1);

                    // Get code
                    numberString = buff.trim();
                    if(numberString.length() > 0)
                        trnID = Integer.parseInt(numberString);
                }
                // Add the previous interval
                if(lastDepth >= 0.0) {
                    // Each new depth closes the interval from the previous depth. For example,
                    // rows 100,3 / 110,3 / 130,5 give 100–110 and 110–130. With useTopLith the
                    // codes are 3 and 3 (the code at the top); otherwise they are 3 and 5 (the
                    // code at the base).
                    LithInt l = new LithInt();
                    l.top = lastDepth; l.base = depth;
                    if(useTopLith) l.code = lastTrnID; else l.code = trnID;
                    list.add(l);
                }
                lastDepth = depth;
                lastTrnID = trnID;
            }
            buff = in.readLine();
        }

        // Extend any single lithology intervals
        for(int i = 0; i < list.size() - 1; ++i) {
            LithInt l = list.get(i);
            // Adjacent intervals with equal codes fold into the first, whose base moves down, and
            // the inner loop re-checks the new neighbour after each removal. With useTopLith the
            // example above becomes a single interval 100–130 with code 3.
            boolean removed = true;
            while(removed) {
                // Exit if no remove this time
                removed = false;
                // Check for last
                if(list.size() == i + 1) break;
                LithInt lNext = list.get(i + 1);
                if(l.code == lNext.code) {
                    l.base = lNext.base;
                    list.remove(i + 1);
                    removed = true;
                }
            }
        }
        // Now remove items where lithology code is negative
        Iterator<LithInt> it = list.iterator();
        while(it.hasNext()) {
                // Negative codes are dropped only after merging, so a run of them leaves a single
                // gap in depth. Code 0 is kept and, not being positive, is matched in addInterval
                // by its empty description.
                if(it.next().code < 0)
                it.remove();
        }

        // Add all the intervals
        for(LithInt l : list) {
            addInterval(wsLiths,lithIntervals,l.top,l.base,"",l.code);
        }
    }


    /** Importer for TABBED 'Well ID | Top Depth | Base Depth | Lithology' ASCII file type
    */
    void importBOREFile(BufferedReader in, LinkedList<WsLithology> wsLiths,LinkedList<LithInterval> lithIntervals,
            boolean commaNumbers)
            throws IOException, SBException, SQLException {


        // Tab-separated fields: well ID (ignored), top, base and descriptor; a fifth comments
        // column is ignored. StringTokenizer drops empty fields, so an empty column shifts the
        // next one into its place. Lines with fewer than 4 fields are skipped. A header line with
        // text in the depth columns fails to parse and is logged and skipped like any bad line.
        String buff,numberString,trnDesc;
        float bot,top;

        // Create a number format
        NumberFormat format = NumberFormat.getInstance(commaNumbers ? Locale.GERMAN : Locale.UK);

        buff = in.readLine();

        while(buff != null) {

            StringTokenizer tok = new StringTokenizer(buff,"\t");
            if(tok.countTokens() >= 4) {

                // Lose the first token
                tok.nextToken();

                // Get top and base deoth
                numberString = tok.nextToken().trim();
                try {
                    // GERMAN reads ',' as the decimal point and '.' as grouping, so '1.234,5' is
                    // 1234.5; UK reads '1,234.5' as the same value. NumberFormat.parse stops at
                    // the first character it cannot use, so text trailing a number is ignored.
                    top = SB.convToM(format.parse(numberString).floatValue(),this.model.units);

                    // Get top and base deoth
                    numberString = tok.nextToken().trim();
                    bot = SB.convToM(format.parse(numberString).floatValue(),this.model.units);

                    // Now get the string
                    trnDesc = tok.nextToken();
                    // The descriptor is passed untrimmed, so leading or trailing spaces make a
                    // distinct lithology.
                    addInterval(wsLiths,lithIntervals,top,bot,trnDesc,-1);
                }
                catch(SQLException e) {
                    // A failure skips only its own line after printing it; reading continues.
                    System.out.println("SQL exception for line: " + buff + " : " + e.getMessage());
                }
                catch(ParseException e) {
                    System.out.println("Parse exception for line: " + buff + " : " + e.getMessage());
                }
                catch(SBException e) {
                    System.out.println("SB exception for line: " + buff + " : " + e.getMessage());
                }
            }


            buff = in.readLine();
        }
    }


    /**
     * Comma-separated top, base and code after two header lines. Units come from the second header
     * line, not from the well.
     */
    void importWellCadCSVFile(BufferedReader in, LinkedList<WsLithology> wsLiths, LinkedList<LithInterval> lithIntervals)
        throws IOException, SBException, SQLException {


        // Lose 2 lines of header detailing units and column
        String buff = in.readLine();
        buff = in.readLine();

        // Get the possible units
        char readUnits = 'M';
        // 'ft' in any case at the start of the second header line means feet; anything else is
        // read as metres.
        if(buff.toLowerCase().startsWith("ft")) {
            readUnits = 'F';
        }

        // Ask whether to bridge adjoining intervals - quit on cancel
        int opt = JOptionPane.showConfirmDialog(this,
                "Do you want to extend adjoining intervals that have the same lithology (or keep them discrete)?",
                getTitle(),JOptionPane.YES_NO_CANCEL_OPTION);
        // -1 is JOptionPane.CLOSED_OPTION, so closing the prompt also abandons the import with
        // nothing added.
        if(opt == JOptionPane.CANCEL_OPTION  || opt == -1)
            return;

        // Now read lith format
        int trnID;
        float top,base;
        buff = in.readLine();
        while(buff != null) {

            // Parse the comma serparated fields
            StringTokenizer tok = new StringTokenizer(buff,",");
            if(tok.countTokens() >= 3) {

                // Get top and base deoth
                String numberString = tok.nextToken().trim();
                try {
                    // Get top and base deoth
                    top = SB.convToM(Float.parseFloat(numberString),readUnits);
                    numberString = tok.nextToken().trim();
                    base = SB.convToM(Float.parseFloat(numberString),readUnits);
                    
                    // Get the lithology code
                    trnID = Integer.parseInt(tok.nextToken().trim());
                    
                    // Intervals are matched by code only, so the description is left empty.
                    addInterval(wsLiths,lithIntervals,top,base,"",trnID);
                }
                catch(NumberFormatException e) {
                    // A bad number skips only its own line; fields after the third are never read.
                    System.out.println("Parse exception for line: " + buff + " : " + e.getMessage());
                }
                catch(SQLException e) {
                    System.out.println("SQL exception for line: " + buff + " : " + e.getMessage());
                }
                catch(SBException e) {
                    System.out.println("SB exception for line: " + buff + " : " + e.getMessage());
                }
            }
            buff = in.readLine();
        }
    }
}
