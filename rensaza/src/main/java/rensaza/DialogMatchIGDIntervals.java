/*
 * Shows a modal dialog that lines up a well's stratigraphic interval zones of one IGD type from a
 * workspace version against those of its linked database version, one pair per table row. From
 * there the user can copy workspace zones into the database, delete database zones, exclude
 * workspace zones, or import zones from a delimited text file. The constructor stores the well,
 * header and stores and builds the form; init then finds both versions, lets checkLinks refuse to
 * open unless versions and schemes are matched, and fills the pair list in model.data. After
 * saving, importing or deleting, the code re-runs model.data.init with both zone lists and
 * refreshes the sorter. The table shows the sorter, so selected view rows are mapped to model rows
 * through sorter.getIndexOf before the pairs are looked up.
 */
package rensaza;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import model2.IGDInterval;
import model2.IGDIntervalZone;
import model2.IGDScheme;
import model2.IGDUnit;
import model2.InterpHdr;
import model2.Lastval;
import model2.SBdb;
import model2.Sample;
import model2.Userdef;
import model2.Well;
import model2.WellInterp;
import model2.WsWell;

import util.InvalidFieldException;
import util.MatchData;
import util.SB;
import util.SBException;
import util.SbugsFileFilter;
import util.TableSorter;

/**
 * Holds the table model and its sorter as the dialog's shared state; the handlers read the well,
 * both versions, the IGD type and the units from model.
 */
public class DialogMatchIGDIntervals extends javax.swing.JDialog
{
  /**
   * Holds the well, both versions, the IGD type, the units and the MatchData pair list behind the
   * table rows; the constructor and init fill it before the table is set up.
   */
  TableModelMatchIGDInterval  model = new TableModelMatchIGDInterval();
  /**
   * Wraps model and is what the table displays, so after a header click a view row no longer
   * equals a model row; getIndexOf maps a view row back into model.data.
   */
  TableSorter                 sorter = new TableSorter(model);
  /**
   * Loaded at the end of init and drawn stretched over jPanel1 by its paintComponent.
   */
  Image backgroundImage;
  /**
   * Header of the workspace version to match; its getLink gives the header of the database
   * version.
   */
  InterpHdr                   hdr;

  /**
   * Workspace and database stores: schemes, users and version headers are read from wsDB, while
   * dbDB holds the last-used import path and the sample-top setting.
   */
  SBdb wsDB, dbDB;

  /** Creates new form DialogMatchIGDIntervals */
  public DialogMatchIGDIntervals(java.awt.Frame parent, boolean modal, SBdb ws, SBdb db, WsWell well, char units, InterpHdr hdr, int igdType) throws SQLException, SBException
  {
    // Fields must be set before initComponents and init, because init reads model.wsWell, hdr and
    // wsDB; an SQLException or SBException from init, including a checkLinks refusal, goes to the
    // caller and the dialog is never shown.
    super(parent, modal);
    this.model.wsWell = well;
    this.hdr = hdr;
    this.model.igdType = igdType;
    this.model.units = units;
    this.wsDB = ws;
    this.dbDB = db;
    initComponents();
    init();
   
  }

  private void init() throws SQLException, SBException
  {
    setTitle("Match Stratigraphic Intervals for : "+model.wsWell);
    // Pressing Enter closes the dialog instead of starting a save.
    getRootPane().setDefaultButton(jButtonCancel);
    // The workspace version is taken only if the well already has it loaded; otherwise wsInterp
    // stays null and the workspace column is empty.
    if (model.wsWell.hasInterpLoaded(hdr.getInterpID()))
      model.wsInterp = model.wsWell.getInterp(hdr.getInterpID());
    // The database version is found only when both the well and the header are linked and the
    // linked well already has it loaded; loadInterp is then called on it.
    if (model.wsWell.getLink() != null && hdr.getLink() != null)
    {
      if (model.wsWell.getLink().hasInterpLoaded(hdr.getLink().getInterpID()))
      {
        model.dbInterp = model.wsWell.getLink().getInterp(hdr.getLink().getInterpID());
        model.wsWell.getLink().loadInterp(model.dbInterp);
      }
    }
    // Runs after wsInterp is set because it walks that version's zones; a refusal throws out of
    // the constructor.
    checkLinks();
    // A null list for a missing side lets the pair list fill only one column; every later refresh
    // passes the same arguments.
    model.data.init(model.wsInterp != null ? model.wsInterp.getIGDList(model.igdType, 0) : null,
                    model.dbInterp != null ? model.dbInterp.getIGDList(model.igdType, 0) : null );
    // The sorter is set up only after the pairs exist, so reallocateIndexes covers the current row
    // count before the change event repaints the table.
    model.setUpTable(jTableMatchIGDIntervals);
    sorter.addMouseListenerToHeaderInTable(jTableMatchIGDIntervals);
    sorter.reallocateIndexes();
    sorter.fireTableDataChanged();
    // createImage returns before the pixels arrive; passing the panel as the observer in
    // paintComponent makes it repaint as the image loads.
    backgroundImage = Toolkit.getDefaultToolkit().createImage(
          FrameRensaza.class.getResource("/rensaza/icon_new/MatchBG.png"));
  }
  
  /**
   * Applies only when the workspace well is linked; an unlinked well opens freely and
   * saveSelection refuses later instead.
   */
  private void checkLinks() throws SQLException, SBException
  {
    if (model.wsWell.getLink() != null)
    {
      // Every version header in the workspace must be linked, not only hdr, or the dialog will not
      // open.
      for (InterpHdr h : wsDB.getInterps())
        if (h.getLink() == null)
          throw new SBException("Cannot open dialog, Versions not Matched");
      // check that schemes are linked
      if (model.wsInterp != null)
      for (IGDIntervalZone zone : model.wsInterp.getIGDList(model.igdType, 0))
      {
        // Zones with scheme ID 0 pass here and are stopped by saveSelection when saved; a positive
        // ID must name a scheme in wsDB, and that scheme must be linked to a database scheme.
        if (zone.getSchID() > 0)
        {
          if (wsDB.getIGDScheme(zone.getSchID()) == null)
            throw new SBException("Cannot open dialog, Stratigraphic Scheme(s) missing from workspace in workspace interval(s).\nScheme ID="+zone.getSchID()+
                                  ", interval="+zone.toString());
          if (wsDB.getIGDScheme(zone.getSchID()).getLink() == null)
            throw new SBException("Cannot open dialog, Stratigraphic Schemes not Matched");
        }
      }
    }
  }
  
   /** This method is called from within the constructor to
   * initialize the form.
   */
  private void initComponents() {
    jButton1 = new javax.swing.JButton();
    jInternalFrame1 = new javax.swing.JInternalFrame();
    // Anonymous subclass paints backgroundImage scaled to the panel's current size after the
    // normal background, so the labels, table and buttons sit on top of it.
    jPanel1 = new javax.swing.JPanel()
    {
      protected void paintComponent(Graphics g)
      {
        super.paintComponent(g);
        g.drawImage(backgroundImage, 0, 0, getWidth(), getHeight(), this);
      }
    };
    jScrollPane2 = new javax.swing.JScrollPane();
    jTableMatchIGDIntervals = new javax.swing.JTable();
    jLabel1 = new javax.swing.JLabel();
    jLabel2 = new javax.swing.JLabel();
    jButtonCancel = new javax.swing.JButton();
    jButtonSave = new javax.swing.JButton();
    jButtonDelete = new javax.swing.JButton();
    jButtonExclude = new javax.swing.JButton();
    jSeparator1 = new javax.swing.JSeparator();
    jButtonRead = new javax.swing.JButton();
    jButtonSaveSelected = new javax.swing.JButton();

    jButton1.setText("jButton1");

    jInternalFrame1.setVisible(true);

    org.jdesktop.layout.GroupLayout jInternalFrame1Layout = new org.jdesktop.layout.GroupLayout(jInternalFrame1.getContentPane());
    jInternalFrame1.getContentPane().setLayout(jInternalFrame1Layout);
    jInternalFrame1Layout.setHorizontalGroup(
      jInternalFrame1Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
      .add(0, 0, Short.MAX_VALUE)
    );
    jInternalFrame1Layout.setVerticalGroup(
      jInternalFrame1Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
      .add(0, 0, Short.MAX_VALUE)
    );

    setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
    setBackground(java.awt.Color.lightGray);
    setMinimumSize(new java.awt.Dimension(600, 300));
    // Forces modality whatever the modal argument passed to the constructor, so the caller blocks
    // in setVisible until the dialog closes.
    setModal(true);
    jScrollPane2.setViewportBorder(javax.swing.BorderFactory.createLineBorder(new java.awt.Color(255, 255, 255)));
    // The table gets the sorter, not model, so header clicks reorder rows without touching
    // model.data.
    jTableMatchIGDIntervals.setModel(sorter);
    jScrollPane2.setViewportView(jTableMatchIGDIntervals);

    jLabel1.setFont(new java.awt.Font("Tahoma", 1, 13));
    jLabel1.setForeground(new java.awt.Color(255, 255, 255));
    jLabel1.setText("Workspace...");

    jLabel2.setFont(new java.awt.Font("Tahoma", 1, 13));
    jLabel2.setText("...Database");

    jButtonCancel.setText("Close");
    jButtonCancel.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        jButtonCancelActionPerformed(evt);
      }
    });

    jButtonSave.setText("Save");
    jButtonSave.setToolTipText("Save ALL unsaved intervals from workspace into database");
    jButtonSave.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        jButtonSaveActionPerformed(evt);
      }
    });

    jButtonDelete.setText("Delete");
    jButtonDelete.setToolTipText("Delete selected intervals from database");
    jButtonDelete.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        jButtonDeleteActionPerformed(evt);
      }
    });

    jButtonExclude.setText("Exclude");
    jButtonExclude.setToolTipText("Exclude selected intervals from workspace");
    jButtonExclude.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        jButtonExcludeActionPerformed(evt);
      }
    });

    jButtonRead.setText("Read...");
    jButtonRead.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        jButtonReadActionPerformed(evt);
      }
    });

    jButtonSaveSelected.setText("Save selected");
    jButtonSaveSelected.setMargin(new java.awt.Insets(2, 8, 2, 8));
    jButtonSaveSelected.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        jButtonSaveSelectedActionPerformed(evt);
      }
    });

    // The labels sit above the table on the left and the buttons stack in a column 87 wide on the
    // right; the stretching gap before Close keeps Close at the bottom.
    org.jdesktop.layout.GroupLayout jPanel1Layout = new org.jdesktop.layout.GroupLayout(jPanel1);
    jPanel1.setLayout(jPanel1Layout);
    jPanel1Layout.setHorizontalGroup(
      jPanel1Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
      .add(jPanel1Layout.createSequentialGroup()
        .addContainerGap()
        .add(jPanel1Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
          .add(jPanel1Layout.createSequentialGroup()
            .add(jLabel1)
            .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .add(jLabel2))
          .add(jScrollPane2, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 645, Short.MAX_VALUE))
        .add(10, 10, 10)
        .add(jPanel1Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
          .add(jButtonRead, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 87, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
          .add(jSeparator1, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 87, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
          .add(jButtonSaveSelected)
          .add(jPanel1Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING, false)
            .add(jButtonCancel, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .add(jButtonSave, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .add(jButtonDelete, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .add(jButtonExclude, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 87, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)))
        .addContainerGap())
    );
    jPanel1Layout.setVerticalGroup(
      jPanel1Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
      .add(jPanel1Layout.createSequentialGroup()
        .addContainerGap()
        .add(jPanel1Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
          .add(jLabel1)
          .add(jLabel2))
        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
        .add(jPanel1Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
          .add(jPanel1Layout.createSequentialGroup()
            .add(jButtonExclude)
            .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
            .add(jButtonDelete)
            .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
            .add(jButtonSave)
            .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
            .add(jButtonSaveSelected)
            .addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED)
            .add(jSeparator1, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 10, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
            .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
            .add(jButtonRead)
            .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .add(jButtonCancel))
          .add(jScrollPane2, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 419, Short.MAX_VALUE))
        .addContainerGap())
    );

    org.jdesktop.layout.GroupLayout layout = new org.jdesktop.layout.GroupLayout(getContentPane());
    getContentPane().setLayout(layout);
    layout.setHorizontalGroup(
      layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
      .add(jPanel1, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
    );
    layout.setVerticalGroup(
      layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
      .add(org.jdesktop.layout.GroupLayout.TRAILING, jPanel1, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
    );

    // pack sizes the dialog from the preferred sizes, about 645 by 419 for the table plus the
    // button column.
    pack();
  }// </editor-fold>//GEN-END:initComponents

  private void jButtonCancelActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonCancelActionPerformed
    dispose();
  }//GEN-LAST:event_jButtonCancelActionPerformed

  private void jButtonExcludeActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonExcludeActionPerformed
    // Exclude works only on the workspace side and asks for no confirmation.
    deleteIntervals(false); 
  }//GEN-LAST:event_jButtonExcludeActionPerformed

  private void jButtonDeleteActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonDeleteActionPerformed
    // Delete removes database zones after a confirmation and commits.
    deleteIntervals(true);
  }//GEN-LAST:event_jButtonDeleteActionPerformed

  private void jButtonSaveActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_jButtonSaveActionPerformed
  {//GEN-HEADEREND:event_jButtonSaveActionPerformed
    // Takes every pair in model order, including rows with no workspace zone, which saveSelection
    // skips.
    List<MatchData.MatchPair> selection = new LinkedList<MatchData.MatchPair>();
    for (int row = 0; row < model.data.size(); row++)
      selection.add(model.data.get(row));
    saveSelection(selection);
  }//GEN-LAST:event_jButtonSaveActionPerformed

  private void saveSelection(List<MatchData.MatchPair> selection)
  {
    // Both links are checked before any database work, so these returns leave nothing to roll
    // back.
    if (model.wsWell.getLink() == null)
    {
      JOptionPane.showMessageDialog(this, "No linked well - use Match | Wells from main menu.", getTitle(), JOptionPane.WARNING_MESSAGE);
      return;
    }
    if (model.dbInterp == null)
    {
      JOptionPane.showMessageDialog(this, "Version not linked - use Match | Versions from main menu.", getTitle(), JOptionPane.WARNING_MESSAGE);
      return;
    }
    // An empty selection returns before a Statement is made or the table is refreshed.
    if (selection.isEmpty())
       return;
    // samplesCreated and added decide which observers are told in finally; stmt is created on
    // first need and shared by every sample insert.
    boolean samplesCreated = false;
    Statement stmt = null;
    IGDIntervalZone added = null;
    try
    {
      Well dbWell = model.wsWell.getLink();
      // add the selected intervals
      boolean doStore = false;
      
      // collect intervals here; the first problem found stops the whole save
      List<IGDIntervalZone> wsZones = new LinkedList<IGDIntervalZone>();
      // doStore is set true at the top of each pass, so only a break leaves it false; a selection
      // holding only rows without a workspace zone still reaches storeZones with an empty list.
      for (MatchData.MatchPair pair : selection)
      {
        doStore = true;
        IGDIntervalZone ws = (IGDIntervalZone)pair.getWs();
        IGDIntervalZone db = (IGDIntervalZone)pair.getDb();
        if (ws == null)
          continue;
        // Pairs already in the database go into wsZones without any checks, so storeZones receives
        // them together with the new ones.
        if (db != null)  // already exists
        {
          wsZones.add(ws);
          continue;
        }
        int opt;
        // check for scheme link
        if (ws.getSchID() == 0)
        {
          // Scheme ID 0 is the case checkLinks lets through; it is refused here.
          JOptionPane.showMessageDialog(this, "Interval: " +ws.toString() + 
                                              " not linked to a scheme. Use Match | Stratigraphic intervals from menu.");
          doStore = false;
          break;
        }
        // The workspace scheme must exist in wsDB and carry a link, and it is also used below to
        // look up the interval's upper and lower units.
        IGDScheme wsScheme = wsDB.getIGDScheme(ws.getSchID());
        if (wsScheme == null)
        {
          JOptionPane.showMessageDialog(this, "Scheme for Interval: " +ws.toString() + 
                                              " not found in workspace. Use Match | Stratigraphic intervals from menu.");
          doStore = false;
          break;
        }
        IGDScheme dbScheme = wsScheme.getLink();
        if (dbScheme == null)
        {
          JOptionPane.showMessageDialog(this, "Interval: " +ws.toString() + 
                                              " scheme not found in workspace. Use Match | Stratigraphic intervals from menu.");
          doStore = false;
          break;
        }
        // top sample
        Sample topSample = dbWell.getSample(ws.getTopSample().getTopDepth(), ws.getTopSample().getBaseDepth(), ws.getTopSample().getType());
        // The database well is searched by the workspace sample's top, base and type; with no
        // match the user may create it, or answer No and stop the whole save.
        if (topSample == null)
        {
          opt = JOptionPane.showConfirmDialog(this, "Sample: " + ws.getTopSample() + " does not exist: create it?", getTitle(), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
          if (opt != JOptionPane.YES_OPTION)
          {
            doStore = false;
            break;
          }
          else
          {
            // One Statement serves every insert in this save and is closed in finally.
            if (stmt == null)
              stmt = dbWell.getDataModel().getDatabase().createStatement();
            // samplesCreated makes finally notify the linked well's observers with Sample.class.
            topSample = dbWell.addWsSample(stmt, ws.getTopSample());
            samplesCreated = true;
          }
        }
        // base sample
        Sample baseSample = dbWell.getSample(ws.getBaseSample().getTopDepth(), ws.getBaseSample().getBaseDepth(), ws.getBaseSample().getType());
        // Same lookup and prompt as for the top sample, using the base sample's depths and type.
        if (baseSample == null)
        {
          opt = JOptionPane.showConfirmDialog(this, "Sample: " + ws.getBaseSample() + " does not exist: create it?", getTitle(), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
          if (opt != JOptionPane.YES_OPTION)
          {
            doStore = false;
            break;
          }
          else
          {
            if (stmt == null)
              stmt = dbWell.getDataModel().getDatabase().createStatement();
            baseSample = dbWell.addWsSample(stmt, ws.getBaseSample());
            samplesCreated = true;
          }
        }
        // get analysts
        String topAnalyAbr = null;
        // An analyst ID above 0 must name a workspace user that is linked, and the abbreviation is
        // taken from the linked database user; an ID of 0 or below skips the check.
        if (ws.getTopAnalyst() > 0)
        {
          Userdef wsUser = wsDB.getUser(ws.getTopAnalyst());
          if (wsUser == null)
          {
            JOptionPane.showMessageDialog(this, "Cannot save: analyst used as interval boundary does not exist in workspace.");
            doStore = false;
            break;
          }
          if (wsUser.getLink() == null)
          {
            JOptionPane.showMessageDialog(this, "Cannot save: analyst used as interval boundary is not matched: " + wsUser.getAbr());
            doStore = false;
            break;
          }
          topAnalyAbr = wsUser.getLink().getAbr();
        }

        String baseAnalyAbr = null;
        // Same rule for the base analyst.
        if (ws.getBaseAnalyst() > 0)
        {
          Userdef wsUser = wsDB.getUser(ws.getBaseAnalyst());
          if (wsUser == null)
          {
            JOptionPane.showMessageDialog(this, "Cannot save: analyst used as interval boundary does not exist in workspace.");
            doStore = false;
            break;
          }
          if (wsUser.getLink() == null)
          {
            JOptionPane.showMessageDialog(this, "Cannot save: analyst used as interval boundary is not matched: " + wsUser.getAbr());
            doStore = false;
            break;
          }
          baseAnalyAbr = wsUser.getLink().getAbr();
        }

        // unit zones
        int uppUnitID = 0;
        int hier = ws.getHier();
        // A linked upper unit replaces both the unit ID and the hierarchy taken from ws; an
        // unknown or unlinked unit leaves uppUnitID at 0 and hier at the zone's own value.
        if (ws.getUppZone() > 0)
        {
          IGDUnit wsUnit = wsScheme.findUnit(ws.getUppZone());
          if (wsUnit != null && wsUnit.getLink() != null)
          {
            uppUnitID = wsUnit.getLink().getUnitID();
            hier = wsUnit.getLink().getHier();
          }
        }
        int lowUnitID = 0;
        if (ws.getLowZone() > 0)
        {
          // The lower unit gives only an ID; hier keeps the value from the upper unit or the zone.
          IGDUnit wsUnit = wsScheme.findUnit(ws.getLowZone());
          if (wsUnit != null && wsUnit.getLink() != null)
          {
            lowUnitID = wsUnit.getLink().getUnitID();
          }
        }
        // A new zone is added only after every check above has passed.
        wsZones.add(ws);
      }
      // storeZones converts the type with igdType2dType and writes under the linked well's ID;
      // added keeps the first zone of the refreshed database list for the observer call.
      if (doStore)
      {
        // create intervals in database
        model.dbInterp.storeZones(wsZones, dbWell.getWellID(), IGDInterval.igdType2dType(model.igdType));
        added = (IGDIntervalZone)model.dbInterp.getIGDList(model.igdType).get(0);
      }
      // The commit runs whether or not zones were stored, so samples inserted before a break stay
      // in the database.
      model.wsWell.getLink().getDataModel().commit();
    }
    catch (SBException sbe)
    {
      // Either failure calls doRollback on the linked data model before the error is shown.
      model.wsWell.getLink().getDataModel().doRollback();
      SB.showStackError("Error", sbe);
    }
    catch (SQLException sql)
    {
      model.wsWell.getLink().getDataModel().doRollback();
      FrameRensaza.showStackError("SQL Error", sql, model.wsWell.getLink().getDataModel());
    }
    finally
    {
      // The refresh runs after success or failure alike; any exception raised inside it is only
      // printed.
      try
      {
        if (stmt != null)
          stmt.close();
        model.data.init(model.wsInterp != null ? model.wsInterp.getIGDList(model.igdType, 0) : null,
                   model.dbInterp != null ? model.dbInterp.getIGDList(model.igdType, 0) : null );
        sorter.reallocateIndexes();
        sorter.fireTableDataChanged();
        // Observers are told about the single zone held in added, not about each stored zone.
        if (added != null)
          model.dbInterp.notifyObservers(added);
        if (samplesCreated)
          model.wsWell.getLink().notifyObservers(Sample.class);

      }
      catch (Exception fe)
      {
        fe.printStackTrace();
      }
    }
   
  }

  private void jButtonReadActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_jButtonReadActionPerformed
  {//GEN-HEADEREND:event_jButtonReadActionPerformed
    // Imported zones go into the workspace version, so without one there is nowhere to add them.
    if (model.wsInterp == null)
    {
      JOptionPane.showMessageDialog(this, "No workspace version loaded for this well", getTitle(), JOptionPane.WARNING_MESSAGE);
      return;
    }
    String fileName = "", schemeName = "";    
    SbugsFileFilter unfilter = new SbugsFileFilter();
    JFileChooser jFileChooser = new JFileChooser();
    File setDir = null;
    try
    {
      // JIGDFILE holds the path of the last imported file; an SQL failure or a path that no longer
      // exists falls back to the current directory.
      setDir  = new File(Lastval.getString(dbDB, "JIGDFILE"));
    }
    catch (SQLException sqle){}
    if (setDir == null || !setDir.exists())
      setDir = new File(".");
    jFileChooser.setCurrentDirectory(setDir);
    // Only txt, csv and lst files are offered in the chooser.
    SbugsFileFilter filter = new SbugsFileFilter();
    filter.addExtension("txt");
    filter.addExtension("csv");
    filter.addExtension("lst");
    jFileChooser.setFileFilter(filter);
    int returnVal = jFileChooser.showOpenDialog(this);
    if (returnVal == JFileChooser.APPROVE_OPTION)
    {
      fileName = jFileChooser.getSelectedFile().getPath();
      String[] types = {"CSV 2 lines: well | interval | depth (1 header lines)",
                        "CSV (semi colon delimeter) 2 lines: pick top/base | depth | label (no header lines)", 
                        "CSV 2 lines: pick top/base | depth | label (no header lines)",
                        "TABBED: well | top depth | base depth | * | label"};
      try
      {
        // The chosen path is saved and committed before parsing, so it is remembered even if the
        // import then fails.
        Lastval.putString(dbDB, "JIGDFILE", fileName);
        dbDB.getDatabase().commit();          
        // The preview dialog shows the file with the types list; selectedItem indexes into types.
        DialogFilePreviewSelect selector = new DialogFilePreviewSelect(this, true, fileName, types);       
        selector.setLocationRelativeTo(this);
        selector.setVisible(true);
        if (selector.isOK())
        {
          String selectedFileType = types[selector.selectedItem];
          BufferedReader in = new BufferedReader(new FileReader(fileName));
          schemeName = jFileChooser.getSelectedFile().getName();
          if (schemeName.indexOf('.') >= 0)
            schemeName = schemeName.substring(0, schemeName.indexOf('.'));
          // The user picks a database scheme; a copy is added to the workspace, and the imported
          // zones use that copy's ID.
          DialogSelectScheme dialog = new DialogSelectScheme(this, true, dbDB, model.igdType, null);
          dialog.setLocationRelativeTo(this);
          dialog.setVisible(true);
          if (dialog.selection != null)
          {
            IGDScheme scheme = IGDScheme.copyToWorkspace(wsDB, dialog.selection);
            wsDB.addIGDScheme(scheme);
            // read interval data
            LinkedList<Integer> dummy = new LinkedList<Integer>();
            // fillData receives a one-element list holding 1 before any zones are added to the
            // well.
            dummy.add(1);
            model.wsWell.fillData(dummy);
            // Row 1 of each pair gives column 0 well, 1 label and 2 top depth; row 2 gives column
            // 2 base depth. E.g. 'W1,Chalk,1200' then 'W1,Chalk,1350' make Chalk from 1200 to 1350
            // in the well's units.
            if (selectedFileType.equals(types[0]))
            {   // one header line, then two lines per interval
              importTextFile(in, scheme, ',', 1, 3, 2, 0, 2, 2, 1);
            }
            else if (selectedFileType.equals(types[1]))
            {  // first line contains pick depth and pick name, then base pick on next line
              // The well column of -1 never matches, so no well check is made; e.g. 'Chalk
              // top;1200' then 'Chalk base;1350' give Chalk from 1200 to 1350, with the ' top'
              // suffix dropped.
              importTextFile(in, scheme, ';', 0, 3, 2, -1, 1, 1, 0);
            }
            else if (selectedFileType.equals(types[2]))
            {
              importTextFile(in, scheme, ',', 0, 3, 2, -1, 1, 1, 0);
            }
            else if (selectedFileType.equals(types[3]))
            {   // tabbed file, one line per interval with label in 5th column
              // Each line holds well, top, base, a fourth column that is read past, then the
              // label; e.g. 'W1', '1200', '1350', 'x', 'Chalk' separated by tabs.
              importTextFile(in, scheme, '\t', 1, 5, 1, 0, 1, 2, 4);
            }
            else
            {
              JOptionPane.showMessageDialog(this, "Cannot recognise file type. Please select a file type from the list of types at the base of the dialog",
                                            getTitle(), JOptionPane.WARNING_MESSAGE);
            }
            in.close();
            if (model.wsInterp != null)
            {
               
            }
            // Rebuilding the pairs shows the imported workspace zones next to any database zones.
            model.data.init(model.wsInterp != null ? model.wsInterp.getIGDList(model.igdType, 0) : null,
                      model.dbInterp != null ? model.dbInterp.getIGDList(model.igdType, 0) : null );
            sorter.reallocateIndexes();
            sorter.fireTableDataChanged();
          }
        }
      }
      catch (Exception eio)
      {
        // Parse errors such as a non-numeric depth or a changing well identifier, and IO or SQL
        // errors, end up here; nothing here undoes zones already added, and the table is not
        // refreshed.
        JOptionPane.showMessageDialog(null, "Problem reading file: " + eio.getMessage());
        eio.printStackTrace();
      }
    }
  }//GEN-LAST:event_jButtonReadActionPerformed

  private void jButtonSaveSelectedActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_jButtonSaveSelectedActionPerformed
  {//GEN-HEADEREND:event_jButtonSaveSelectedActionPerformed
    // Selected rows are view indexes and are mapped through the sorter to positions in model.data.
    int[] selectedRows = jTableMatchIGDIntervals.getSelectedRows();
    if (selectedRows.length == 0)
    {
      JOptionPane.showMessageDialog(this, "Make a selection of rows to save", getTitle(), JOptionPane.WARNING_MESSAGE);
      return;
    }
    else
    {
      List<MatchData.MatchPair> selection = new LinkedList<MatchData.MatchPair>();
      for (int i = 0; i < selectedRows.length; i++)
        selection.add(model.data.get(sorter.getIndexOf(selectedRows[i])));
      saveSelection(selection);
    
    }
  }//GEN-LAST:event_jButtonSaveSelectedActionPerformed

  /**
   * Reads intervals from delimited text into the workspace version: nHeaders lines are skipped,
   * then each line with a delimiter after its first character starts an interval that spans
   * nRowsPerInterval lines (1 or 2) of up to nColumns fields. Column arguments are 0-based and -1
   * disables one; top depth and label come from the first row, and base depth from the second when
   * there are two.
   */
  @SuppressWarnings("empty-statement")
  void importTextFile(BufferedReader in, IGDScheme scheme, char delim, int nHeaders, int nColumns, int nRowsPerInterval,
                      int wellColumn, int topColumn, int baseColumn, int nameColumn) throws IOException, SBException, SQLException
  {
    // skip headers
    for (int i = 0; i < nHeaders; i++)
      in.readLine();
    String strg, buff;
    int unitID = 0, hier=0;
    String intervalName = null;
    // wellUWI is fixed by the first well field read, and every later well field in the file must
    // equal it.
    String wellUWI = null;
    buff = in.readLine();
    while (buff != null)
    {
      // Lines with no delimiter, or whose first character is the delimiter, are skipped one at a
      // time.
      if (buff.indexOf(delim) > 0)
      {
        // create interval
        double depth = 0;
        int column = 0;
        Sample topSample = null, baseSample = null;
        intervalName = null;
        IGDIntervalZone zone = null;
        // Each pass uses one line: fields are peeled off the front of buff and then the next line
        // is read, so after the loop buff already holds the line after this interval.
        for (int row = 1; row <= nRowsPerInterval; row++)
        {
          column = 0;
          depth = 0;
          // An empty or missing line ends the field loop at once but still counts as a row, so a
          // blank second line leaves that interval without a base.
          while (column < nColumns && buff != null && buff.length() > 0)
          {
            // The last field has no delimiter after it, so the rest of the line is used.
            if (buff.indexOf(delim) > 0)
              strg = buff.substring(0, buff.indexOf(delim)).trim();
            else
              strg = buff.trim();
            // look for entries at particular columns
            if (column == wellColumn)
            {
              if (wellUWI == null)
                wellUWI = strg;
              if (!wellUWI.equals(strg)) // checking that well doesn't change within file
                 throw new SBException("Well identifier changes in file - edit file to separate");
            }
            else if (column == topColumn && (nRowsPerInterval == 1 || (nRowsPerInterval == 2 && row == 1)))
            {
              // When topColumn equals baseColumn, as in three of the four formats, row 1 takes
              // this branch and row 2 falls through to the base branch.
              depth = SB.hasDepthUnitsInString(strg) ? SB.parseDepthString(strg) : 0;
              if (depth < 0.0029f) // no depth parsed: read a plain number in the well units
                depth = SB.convToM(Double.parseDouble(strg), model.units);
              // An existing workspace sample at that depth is reused; otherwise a LOG sample is
              // added, with the depth as its top or its base according to dbDB.useSampleTops.
              topSample = model.wsWell.getSample(depth, null, true);
              if (topSample == null)
                topSample = model.wsWell.addSample((dbDB.useSampleTops()) ? depth : null, (dbDB.useSampleTops()) ? null : depth, "LOG", null);
            }
            else if (column == baseColumn && (nRowsPerInterval == 1 || (nRowsPerInterval == 2 && row == 2)))
            {
              depth = SB.hasDepthUnitsInString(strg) ? SB.parseDepthString(strg) : 0;
              if (depth < 0.0029f) // no depth parsed: read a plain number in the well units
                depth = SB.convToM(Double.parseDouble(strg), model.units);
              baseSample = model.wsWell.getSample(depth, null, true);
              if (baseSample == null)
                baseSample = model.wsWell.addSample((dbDB.useSampleTops()) ? depth : null, (dbDB.useSampleTops()) ? null : depth, "LOG", null);
              }
            else if (column == nameColumn && (nRowsPerInterval == 1 || (nRowsPerInterval == 2 && row == 1)))
            {
              // buff has already lost the fields before this column, so the label runs from here
              // to the next delimiter; a trailing ' top' in any case is dropped, e.g. 'Chalk Top'
              // becomes 'Chalk'.
              intervalName = buff.substring(0).trim();  // assume to end of line
              if (intervalName.indexOf(delim) >= 0)
                intervalName = intervalName.substring(0, intervalName.indexOf(delim)).trim();
              if (intervalName.toUpperCase().endsWith(" TOP"))
                intervalName = intervalName.substring(0, intervalName.length()-4);
            }
            column++;
            // With no delimiter left, indexOf gives -1 and the whole remaining string is kept, so
            // the field loop then ends only when column reaches nColumns.
            buff = buff.substring(buff.indexOf(delim) + 1);
          }
          buff = in.readLine();
        }
        // An interval needs both samples and a label; otherwise it is only logged, with the depth
        // of the last parsed field, and reading goes on.
        if (topSample == null || baseSample == null || intervalName == null)
        {
          System.out.println("Can't add interval for depth: " + depth + ": " + intervalName);
        }
        else
        { // create the interval
          try
          {
            
            // Without a scheme unit named like the label, the zone gets the type's default
            // hierarchy and no upper zone; with one, that unit's ID and hierarchy are used.
            hier = IGDIntervalZone.getDefaultHier(model.igdType);
            unitID = 0;
            IGDUnit unit = scheme.findUnit(intervalName);
            if (unit != null)
            {
              unitID = unit.getUnitID();
              hier = unit.getHier();
            }
            // The label is stored as upper info whether or not a unit matched.
            IGDIntervalZone.Builder builder = new IGDIntervalZone.Builder(wsDB, model.igdType, topSample, baseSample, hier, scheme.getID())
                                                                 .uppInf(intervalName);
            if (unit != null)
              builder.uppZone(unitID);
            // The zone goes into the workspace version of model.wsWell.
            model.wsInterp.addZone(builder, model.wsWell);
          }
          catch (SBException ex)
          {
            // Each rejected zone asks whether to go on; No stops reading, leaving the rest of the
            // file unread and the zones added so far in place.
            ex.printStackTrace();
            if (handleException(ex)==false)
              break;
          }
          catch (IllegalStateException ex)
          {  
            if (handleException(ex)==false)
               break;
          }
          catch (InvalidFieldException ex)
          {
            if (handleException(ex)==false)
               break;
          }
        }         
      }
      else
        buff = in.readLine(); // go to next line
    }   
  }

  private boolean handleException (Exception ex)
  {
    // Yes returns true; No or closing the prompt returns false.
    int opt = JOptionPane.showConfirmDialog(this, "Error reading file: " + ex.getMessage() + "\nContinue reading?",
                                            getTitle(), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
    if (opt != JOptionPane.YES_OPTION)
      return false;
    else
      return true;
  }    
   
  private void deleteIntervals(boolean fromDatabase)
  {
    // Database deletes need the linked well, while Exclude also works on an unlinked well.
    if (fromDatabase && model.wsWell.getLink() == null)
    {
      JOptionPane.showMessageDialog(this, "No well data - use Exclude to remove from workspace", getTitle(), JOptionPane.WARNING_MESSAGE);
      return;
    }
    if (jTableMatchIGDIntervals.getSelectedRowCount() == 0)
    {
      JOptionPane.showMessageDialog(this, "No intervals selected", getTitle(), JOptionPane.WARNING_MESSAGE);
      return;
    }
    int[] selected = jTableMatchIGDIntervals.getSelectedRows();
    int nSamples = 0;
    LinkedList<IGDIntervalZone> toRemove = new LinkedList<IGDIntervalZone>();
    // Rows with no zone on the side being removed are skipped, so the count can be below the
    // number of selected rows.
    for (int i : selected)
    {
      IGDIntervalZone zone;
      if (fromDatabase)
        zone = (IGDIntervalZone)model.data.get(sorter.getIndexOf(i)).getDb();
      else
        zone = (IGDIntervalZone)model.data.get(sorter.getIndexOf(i)).getWs();
      if (zone != null)
        toRemove.add(zone);
    }
    if (fromDatabase && toRemove.size() > 0)
    {
      String msg = "Really delete ";
      // E.g. three zones give 'Really delete these 3 intervals?' and one gives 'Really delete this
      // interval?'.
      msg += (toRemove.size() == 1) ? "this interval" : "these " + toRemove.size() + " interval";
      msg += (toRemove.size() == 1) ? "?" : "s?";
      if (JOptionPane.showConfirmDialog(this, msg, getTitle(), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION)
        return;
    }
    try
    {
      // The well and version are chosen once from fromDatabase: the linked database pair for
      // Delete, the workspace pair for Exclude.
      Well deleteWell = fromDatabase ? model.wsWell.getLink() : model.wsWell;
      WellInterp deleteInterp = fromDatabase ? model.dbInterp : model.wsInterp;
      IGDIntervalZone deletedZone = null;
      for (IGDIntervalZone zone : toRemove)
      {
        deleteInterp.deleteZone(deleteWell, zone);
        deletedZone = zone;
        // nSamples counts zones removed, not samples.
        nSamples++;
      }
      String text = fromDatabase ? "deleted" : "excluded";
      JOptionPane.showMessageDialog(this, "Intervals "+text+": " + nSamples, getTitle(), JOptionPane.INFORMATION_MESSAGE);
      // Only database deletes commit and notify observers, with the last zone removed; exclusions
      // instead refresh the workspace zone status against the linked version header.
      if (fromDatabase)
      {
        deleteWell.getDataModel().commit();
        deleteInterp.notifyObservers(deletedZone);
      }
      else
        model.wsWell.updateZoneStatus(model.wsInterp, (model.dbInterp != null ? model.dbInterp.getHeader() : null),  model.igdType, model.units, true);
      model.data.init(model.wsInterp != null ? model.wsInterp.getIGDList(model.igdType, 0) : null,
                 model.dbInterp != null ? model.dbInterp.getIGDList(model.igdType, 0) : null );
      sorter.reallocateIndexes();
      sorter.fireTableDataChanged();
    }
    catch (Exception e)
    {
      JOptionPane.showMessageDialog(this, "Error "+((fromDatabase) ? "deleting" : "excluding")+" : " + e.getMessage(), getTitle(), JOptionPane.ERROR_MESSAGE);
      e.printStackTrace();
      // Rollback covers database deletes only; no step here restores zones already excluded from
      // the workspace.
      if (fromDatabase)
        model.wsWell.getLink().getDataModel().doRollback();
    }
  } 
  
  // Variables declaration - do not modify//GEN-BEGIN:variables
  private javax.swing.JButton jButton1;
  private javax.swing.JButton jButtonCancel;
  private javax.swing.JButton jButtonDelete;
  private javax.swing.JButton jButtonExclude;
  private javax.swing.JButton jButtonRead;
  private javax.swing.JButton jButtonSave;
  private javax.swing.JButton jButtonSaveSelected;
  private javax.swing.JInternalFrame jInternalFrame1;
  private javax.swing.JLabel jLabel1;
  private javax.swing.JLabel jLabel2;
  private javax.swing.JPanel jPanel1;
  private javax.swing.JScrollPane jScrollPane2;
  private javax.swing.JSeparator jSeparator1;
  /**
   * Its model is the sorter, so getSelectedRows returns view indexes.
   */
  private javax.swing.JTable jTableMatchIGDIntervals;
  // End of variables declaration//GEN-END:variables

}
