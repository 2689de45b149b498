/*
 * Dialog that shows one workspace well's sequence picks side by side with the picks of its linked
 * database well, so the user can exclude, delete, save or import them. The constructor stores the
 * two databases and the well, builds the Swing form, and then init loads the workspace and linked
 * interpretations and fills the shared MatchData held in the table model. The Read, Save, Exclude
 * and Delete buttons each change workspace or database picks. Each then rebuilds model.data from
 * both interpretations and tells the sorter to reindex, so the table always reflects the
 * interpretations rather than edits made in the grid.
 */
package rensaza;

import java.awt.Frame;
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

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.table.TableColumnModel;

import model2.IGDIntervalZone;
import model2.IGDScheme;
import model2.InterpHdr;
import model2.Lastval;
import model2.SBdb;
import model2.SQPick;
import model2.Sample;
import model2.Surface;
import model2.Well;
import model2.WellInterp;
import model2.WsWell;

import util.ArrowCellRenderer;
import util.InvalidFieldException;
import util.MatchData;
import util.SB;
import util.SBException;
import util.SbugsFileFilter;
import util.SbugsStatusRenderer;
import util.StringStatus;
import util.TableSorter;

public class DialogMatchSqpick extends javax.swing.JDialog {
WsWell wsWell = null;
/**
 * Holds the paired rows and the units character; the JTable shows the sorter rather than this
 * model, so any row index taken from the table must go through sorter.getIndexOf before use with
 * model.data.
 */
TableModelMatchSqpick model = new TableModelMatchSqpick();;
TableSorter sorter = new TableSorter(model);
Image backgroundImage;
/**
 * Workspace interpretation for the header's interpID; it stays null when the workspace well has
 * none loaded, and the Read button refuses to import in that case.
 */
WellInterp wsInterp = null;
/**
 * Interpretation on the linked database well matched to the header's link; it stays null when the
 * well or the header has no link, which blocks Save and makes database-side rows empty.
 */
WellInterp dbInterp = null;
/**
 * Database side: it stores the last import path and decides whether new samples are keyed by top
 * or base depth.
 */
SBdb dbDB;
/**
 * Workspace side: it supplies interpretation headers for the link check and holds the schemes that
 * imported surfaces are added to.
 */
SBdb wsDB;
  /**
  * Creates new form DialogMatchSqpick
  */
  @SuppressWarnings("LeakingThisInConstructor")
  public DialogMatchSqpick(Frame parent, boolean modal, SBdb ws, SBdb db,
    WsWell well, char units, InterpHdr hdr) throws SBException, SQLException {
    // Units are set before init because importTextFile converts unitless depths with model.units.
    // initComponents must run before init, since init configures the table and default button that
    // it creates.
    super(parent, modal);
    wsWell = well;
    dbDB = db;
    wsDB = ws;
    model.units = units;
    initComponents();
    init(hdr);
  } // constructor


  /** 
   * Set listeners etc.
   *
   * @throws SBException
   * @throws SQLException
   */
  private void init(InterpHdr hdr) throws SBException, SQLException {
    backgroundImage = Toolkit.getDefaultToolkit().
      createImage(FrameRensaza.class.getResource("/rensaza/icon_new/MatchBG.png"));
    this.setTitle("Match Sequence Picks");
    this.getRootPane().setDefaultButton(jButtonClose);
    // wsInterp is fetched before checkLinks because checkLinks walks wsInterp's picks to test
    // their schemes.
    int interpID = hdr.getInterpID();
    if (wsWell.hasInterpLoaded(interpID))
      wsInterp = wsWell.getInterp(interpID);
    // An exception here propagates out of the constructor, so the dialog is never shown when
    // versions or schemes are unmatched.
    checkLinks(); // throws SBException if error
    if (wsWell.getLink() != null && hdr.getLink() != null) {
      // Interpretations of the linked well are loaded before asking whether the linked header's
      // interpID is present; the matching interpretation is then loaded in full so its picks are
      // available.
      wsWell.getLink().loadInterps();
      int linkInterpID = hdr.getLink().getInterpID();
      if (wsWell.getLink().hasInterpLoaded(linkInterpID)) {
        dbInterp = wsWell.getLink().getInterp(linkInterpID);
        wsWell.getLink().loadInterp(dbInterp);
      } // if (hasheader in link) {...
    } // if ( getLink != null) {...
    // Either side may be passed as null when its interpretation is absent; the same call is
    // repeated after every change to rebuild the rows.
    model.data.init(
      wsInterp != null ? wsInterp.getSQPicks() : null,
      dbInterp != null ? dbInterp.getSQPicks() : null);
    SB.setTableHeaderBold(jTableMatchSqpick);
    TableColumnModel columnModel = jTableMatchSqpick.getTableHeader().
      getColumnModel();
    // Column 8 gets a hard maximum width as well as a preferred width; the loop below sets titles
    // and preferred widths for every model column.
    columnModel.getColumn(8).setMaxWidth(
      TableModelMatchSqpick.colWidths[8]);
    for (int i = 0; i < model.getColumnCount(); i++) {
      columnModel.getColumn(i).setHeaderValue(model.colTitles[i]);
      columnModel.getColumn(i).setPreferredWidth(model.colWidths[i]);
    }
    // StringStatus cells and Boolean cells get custom renderers, so the model must report those
    // classes from its column types for them to apply.
    jTableMatchSqpick.setDefaultRenderer(StringStatus.class, new SbugsStatusRenderer());
    jTableMatchSqpick.setDefaultRenderer(Boolean.class, new ArrowCellRenderer());
    sorter.addMouseListenerToHeaderInTable(jTableMatchSqpick);
    // The sorter has to reindex after the data is initialised, or its row mapping would not match
    // the new size.
    sorter.reallocateIndexes();
    sorter.fireTableDataChanged();
    jTableMatchSqpick.getTableHeader().setReorderingAllowed(false);
  } // init


  /**
  * Ensure all linked if necessary
  * @throws SQLException
  * @throws SBException 
  */
  private void checkLinks() throws SQLException, SBException {
    // Runs only when the well has a link. Every workspace interpretation header must then have a
    // link, not just the one this dialog shows.
    if (wsWell.getLink() != null) {
      for (InterpHdr interpHdr : wsDB.getInterps())
        if (interpHdr.getLink() == null)
          throw new SBException("Cannot open dialog, Versions not Matched");
      // Check schemes in use are linked
      if (wsInterp != null)
      for (SQPick pick : wsInterp.getSQPicks()) {
        // Picks without a surface are allowed; only a surface whose scheme has no link aborts.
        if (pick.getSurface() != null &&
          pick.getSurface().getScheme().getLink() == null) {
          throw new SBException("Cannot open dialog, Stratigraphic Schemes not Matched");
        }
      }
    }
  } // checkLinks


  /**
  * This method is called from within the constructor to initialize the form.
  * WARNING: Do NOT modify this code. The content of this method is always
  * regenerated by the Form Editor.
  */
  @SuppressWarnings("unchecked")
  // <editor-fold defaultstate="collapsed" desc="Generated Code">
  private void initComponents() {

    // Panel overrides paintComponent to stretch backgroundImage over its full current size after
    // the normal background is painted.
    jPanel1 = new javax.swing.JPanel() {
      @Override
      protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        g.drawImage(backgroundImage, 0, 0, getWidth(), getHeight(), this);
      }
    };
    jScrollPane1 = new javax.swing.JScrollPane();
    jTableMatchSqpick = new javax.swing.JTable();
    jLabel1 = new javax.swing.JLabel();
    jLabel2 = new javax.swing.JLabel();
    jButtonExclude = new javax.swing.JButton();
    jButtonDelete = new javax.swing.JButton();
    jButtonClose = new javax.swing.JButton();
    jButtonRead = new javax.swing.JButton();
    jSeparator1 = new javax.swing.JSeparator();
    jButtonSave = new javax.swing.JButton();

    setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
    setMinimumSize(new java.awt.Dimension(400, 300));
    setModal(true);

    // The table is bound to the sorter, so header clicks reorder rows without touching model.data.
    jTableMatchSqpick.setModel(sorter);
    jScrollPane1.setViewportView(jTableMatchSqpick);

    jLabel1.setFont(new java.awt.Font("Tahoma", 1, 13)); // NOI18N
    jLabel1.setForeground(new java.awt.Color(255, 255, 255));
    jLabel1.setText("Workspace...");

    jLabel2.setFont(new java.awt.Font("Tahoma", 1, 13)); // NOI18N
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
    jButtonRead.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        jButtonReadActionPerformed(evt);
      }
    });

    jButtonSave.setText("Save");
    jButtonSave.setToolTipText("Save ALL unsaved intervals from workspace into database");
    jButtonSave.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        jButtonSaveActionPerformed(evt);
      }
    });

    javax.swing.GroupLayout jPanel1Layout = new javax.swing.GroupLayout(jPanel1);
    jPanel1.setLayout(jPanel1Layout);
    jPanel1Layout.setHorizontalGroup(
      jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addGroup(jPanel1Layout.createSequentialGroup()
        .addContainerGap()
        .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
          .addGroup(jPanel1Layout.createSequentialGroup()
            .addComponent(jLabel1)
            .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 401, Short.MAX_VALUE)
            .addComponent(jLabel2))
          .addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 559, Short.MAX_VALUE))
        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
        .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
          .addComponent(jButtonClose, javax.swing.GroupLayout.DEFAULT_SIZE, 78, Short.MAX_VALUE)
          .addComponent(jButtonDelete, javax.swing.GroupLayout.DEFAULT_SIZE, 78, Short.MAX_VALUE)
          .addComponent(jButtonExclude, javax.swing.GroupLayout.DEFAULT_SIZE, 78, Short.MAX_VALUE)
          .addComponent(jButtonRead, javax.swing.GroupLayout.DEFAULT_SIZE, 78, Short.MAX_VALUE)
          .addComponent(jSeparator1, javax.swing.GroupLayout.DEFAULT_SIZE, 78, Short.MAX_VALUE)
          .addComponent(jButtonSave, javax.swing.GroupLayout.DEFAULT_SIZE, 78, Short.MAX_VALUE))
        .addGap(13, 13, 13))
    );

    jPanel1Layout.linkSize(javax.swing.SwingConstants.HORIZONTAL, new java.awt.Component[] {jButtonClose, jButtonDelete, jButtonExclude, jButtonRead, jButtonSave, jSeparator1});

    jPanel1Layout.setVerticalGroup(
      jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addGroup(jPanel1Layout.createSequentialGroup()
        .addContainerGap()
        .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
          .addComponent(jLabel1)
          .addComponent(jLabel2))
        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
        .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
          .addGroup(jPanel1Layout.createSequentialGroup()
            .addComponent(jButtonExclude)
            .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
            .addComponent(jButtonDelete)
            .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
            .addComponent(jButtonSave)
            .addGap(13, 13, 13)
            .addComponent(jSeparator1, javax.swing.GroupLayout.PREFERRED_SIZE, 10, javax.swing.GroupLayout.PREFERRED_SIZE)
            .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
            .addComponent(jButtonRead)
            .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 227, Short.MAX_VALUE)
            .addComponent(jButtonClose))
          .addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 383, Short.MAX_VALUE))
        .addContainerGap())
    );

    javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
    getContentPane().setLayout(layout);
    layout.setHorizontalGroup(
      layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addComponent(jPanel1, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
    );
    layout.setVerticalGroup(
      layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addComponent(jPanel1, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
    );

    pack();
  }// </editor-fold>//GEN-END:initComponents

  private void jButtonCloseActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonCloseActionPerformed
    dispose();
  }//GEN-LAST:event_jButtonCloseActionPerformed

  private void jButtonExcludeActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonExcludeActionPerformed
    deleteSqpick(false);
  }//GEN-LAST:event_jButtonExcludeActionPerformed

  private void jButtonDeleteActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonDeleteActionPerformed
    deleteSqpick(true);
  }//GEN-LAST:event_jButtonDeleteActionPerformed

  /**
   * The import writes picks into wsInterp, so there is nothing to import into without one.
   */
  private void jButtonReadActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonReadActionPerformed
    if (wsInterp == null) {
      JOptionPane.showMessageDialog(this, "No workspace version loaded for this well", getTitle(), JOptionPane.WARNING_MESSAGE);
      return;
    }
    SbugsFileFilter filter2 = new SbugsFileFilter();
    JFileChooser jFileChooser = new JFileChooser();
    File setDir = null;
    try {
      // The stored value is the last file chosen. JFileChooser opens the parent folder when given
      // a file. A database error is ignored and falls back to the working directory below.
      setDir = new File(Lastval.getString(dbDB, "JIGDFILE"));
    }
    catch (SQLException ex) {
    }
    if (setDir == null || !setDir.exists()) {
      // Use current working directory
      setDir = new File(".");
    }
    jFileChooser.setCurrentDirectory(setDir);
    SbugsFileFilter filter = new SbugsFileFilter();
    filter.addExtension("txt");
    filter.addExtension("csv");
    filter.addExtension("lst");
    filter.addExtension("prn");
    jFileChooser.setFileFilter(filter);
    if (jFileChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
      String fileName = jFileChooser.getSelectedFile().getPath();
      // file layouts offered in the preview dialog
      String[] types = {"CSV well | depth | pick (no header)",
        "CSV depth | pick (1 header lines)",
        "CSV well | pick | depth | age (1 header line)",
        "Tabbed well | well | * | * | pick | age | depth"};
      try {
        // The chosen path is saved and committed before the file is parsed, so it is remembered
        // even if the import later fails.
        Lastval.putString(dbDB, "JIGDFILE", fileName);
        dbDB.getDatabase().commit();
        DialogFilePreviewSelect selector =
          new DialogFilePreviewSelect(this, true, fileName, types);
        selector.setLocationRelativeTo(this);
        selector.setVisible(true);
        if (selector.isOK()) {
          int selectedFileType = selector.selectedItem;
          BufferedReader in = new BufferedReader(new FileReader(fileName));
          // The scheme is named after the file name up to its first dot, for example picks.csv
          // gives scheme picks. Every imported surface is added to or looked up in this scheme.
          String schemeName = jFileChooser.getSelectedFile().getName();
          schemeName = schemeName.substring(0, schemeName.indexOf('.'));
          IGDScheme scheme = wsDB.addIGDScheme(10, schemeName);
          LinkedList<Integer> dummy = new LinkedList<Integer>();
          dummy.add(1);
          /* Fill wsWell with samples */
          wsWell.fillData(dummy);
          switch (selectedFileType) {
            case 0:
              // Arguments after the scheme are: delimiter, header lines, columns read, well, top,
              // base, pick and age columns, with -1 meaning absent. For example, case 0 reads "W1,
              // 1500, MFS1" as well W1, depth 1500 and pick MFS1.
              importTextFile(in, scheme, ',', 0, 3, 0, 1, -1, 2, -1);
              break;
            case 1:
              importTextFile(in, scheme, ',', 1, 2, -1, 0, -1, 1, -1);
              break;
            case 2:
              importTextFile(in, scheme, ',', 1, 4, 0, 2, -1, 1, 3);
              break;
            case 3:
              // The tab layout reads seven columns after one header line, taking pick name from
              // column 4, age from 5 and depth from 6, while column 0 must hold the same well on
              // every line.
              importTextFile(in, scheme, '\t', 1, 7, 0, 6, -1, 4, 5);
              break;
            default:
              JOptionPane.showMessageDialog(this,
                "Cannot recognise file type. Please select a file type from "
                + "the list of types at the base of the dialog",
                "Import", JOptionPane.WARNING_MESSAGE);
              break;
          } // switch
          in.close();
          // Pick status is refreshed against the linked well before the rows are rebuilt, so newly
          // imported picks show their match state.
          if (wsInterp != null)
            wsInterp.updateSQPickStatus(wsWell.getMonitor(
              wsInterp.getHeader().getInterpID(), 14),
              wsWell.getLink(), wsWell.getWellUnits());
          model.data.init(
            wsInterp != null ? wsInterp.getSQPicks() : null,
            dbInterp != null ? dbInterp.getSQPicks() : null);
          sorter.reallocateIndexes();
          sorter.fireTableDataChanged();
        } // if (isok())...
      } // try
      catch (IOException eio) {
        JOptionPane.showMessageDialog(null, "Problem reading file: " +
          eio.getMessage());
        eio.printStackTrace();
      }
      catch (SQLException sql) {
        FrameRensaza.showStackError("SQL Error", sql, dbDB);
      }
      catch (SBException sbe) {
        SB.showStackError("Error", sbe);
      }
    } // if (showopendialog==..)
  }//GEN-LAST:event_jButtonReadActionPerformed

  private void jButtonSaveActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonSaveActionPerformed
    Well dbWell;
    boolean samplesCreated = false;
    SQPick added = null;
    // Saving copies picks into the linked well's database interpretation, so both the well link
    // and dbInterp are required.
    if (wsWell.getLink() == null) {
      JOptionPane.showMessageDialog(this,
        "No linked well - use Match | Wells from main menu.",
        getTitle(), JOptionPane.WARNING_MESSAGE);
      return;
    }
    if (dbInterp == null) {
      JOptionPane.showMessageDialog(this,
        "Version not linked - use Match | Versions from main menu.",
        getTitle(), JOptionPane.WARNING_MESSAGE);
      return;
    }
    try {
      dbWell = wsWell.getLink();
      Statement stmt = null;
      // Rows are walked in model order, not sorted view order. A break ends the whole save, while
      // continue skips just that row.
      for (int i = 0; i < model.data.size(); i++) {
        MatchData.MatchPair pair = model.data.get(i);
        SQPick ws = (SQPick) pair.getWs();
        SQPick db = (SQPick) pair.getDb();
        if (ws == null) continue; // nothing to save
        // A row that already has a database pick is never written. A part-stored workspace pick
        // only produces a message.
        if (db != null) {
          if (ws.getStatus() == Sample.PARTSTORED) {
            JOptionPane.showMessageDialog(null,
              "Not implemented - can't update picks from workspace.");
          } // if db = partstored
          continue;
        } // if db !=null
        // Must be case where ws not null and db null
        if (ws.getSurface().getSchID() == 0) {
          JOptionPane.showMessageDialog(this,
            "Interval: " + ws.toString() + " not linked to a scheme. Use Match | Stratigraphic intervals from menu.");
          break;
        }
        IGDScheme wsScheme = wsDB.getIGDScheme(ws.getSurface().getSchID());
        if (wsScheme == null) {
          JOptionPane.showMessageDialog(this,
            "Scheme for pick: " + ws.toString() + " not found in workspace. Use Match | Stratigraphic intervals from menu.");
          break;
        }
        IGDScheme dbScheme = wsScheme.getLink();
        if (dbScheme == null) {
          JOptionPane.showMessageDialog(this,
            "Pick: " + ws.toString() + " scheme not found in workspace. Use Match | Stratigraphic intervals from menu.");
          break;
        }
        if (ws.getSurface().getLink() == null) {
          JOptionPane.showMessageDialog(this,
            "Pick: " + ws.toString() + " surface not linked to database. Use Match | Stratigraphic intervals from menu.");
          break;
        }
        // The database sample must match the workspace sample's top, base and type exactly;
        // otherwise the user is asked whether to create it.
        Sample sample = dbWell.getSample(ws.getSample().getTopDepth(),
            ws.getSample().getBaseDepth(), ws.getSample().getType());
        if (sample == null) {
          int opt = JOptionPane.showConfirmDialog(this, "Sample: "
            + ws.getSample() + " does not exist: create it?",
            getTitle(), JOptionPane.YES_NO_CANCEL_OPTION,
            JOptionPane.QUESTION_MESSAGE);
          // No skips only this pick. Cancel, or closing the prompt (which returns -1, the same
          // value as DEFAULT_OPTION), stops the save.
          if (opt == JOptionPane.NO_OPTION)
            continue;
          else if (opt == JOptionPane.CANCEL_OPTION
            || opt == JOptionPane.DEFAULT_OPTION) {
            break;
          }
          // One Statement is created lazily for all new samples and closed after the loop.
          if (stmt == null)
            stmt = dbWell.getDataModel().getDatabase().createStatement();
          sample = dbWell.addWsSample(stmt, ws.getSample());
          samplesCreated = true;
        } // if (sample==null...
        // added keeps only the most recent pick, which is what the finally block passes to
        // notifyObservers.
        added = dbInterp.addSQPick(dbWell, sample, ws.getSurface().getLink(),
          ws.getInfName(), ws.isQuestionable(), ws.getBnd());
        // A commit follows each pick before the next row is examined.
        dbWell.getDataModel().commit();
      } // for (int i=0; i < ...)
      if (stmt != null) stmt.close();
      wsWell.getLink().getDataModel().commit();
    } // try
    catch (Exception e) {
      JOptionPane.showMessageDialog(this, "Error saving interval: " +
        e.getMessage(), getTitle(), JOptionPane.ERROR_MESSAGE);
      e.printStackTrace();
      // Any exception rolls back the linked well's data model.
      wsWell.getLink().getDataModel().doRollback();
    } // catch
    finally {
      try {
        // Runs whether or not saving failed, so the table always shows the current picks.
        // Observers hear about samples only when at least one was created.
        model.data.init(wsInterp != null ? wsInterp.getSQPicks() : null,
          dbInterp != null ? dbInterp.getSQPicks() : null);
        sorter.reallocateIndexes();
        sorter.fireTableDataChanged();
        if (added != null)
          dbInterp.notifyObservers(added);
        if (samplesCreated)
          wsWell.getLink().notifyObservers(Sample.class);
      }
      catch (Exception e) {
        e.printStackTrace();
      } // catch
    } // finally
  }//GEN-LAST:event_jButtonSaveActionPerformed


  /**
  * Import sequence picks from a delimited text file into the workspace
  * interpretation.
  *
  * @param in reader for the file
  * @param scheme scheme that new surfaces are added to
  * @param delim column delimiter
  * @param nHeaders number of header lines to skip
  * @param nColumns number of columns to read
  * @param wellColumn well identifier column, -1 if none
  * @param topColumn depth column
  * @param baseColumn base depth column (not supported), -1 if none
  * @param pickColumn pick name column
  * @param ageColumn age column, -1 if none
  * @throws IOException
  * @throws SBException
  * @throws SQLException
  */
  @SuppressWarnings("fallthrough")
  void importTextFile(BufferedReader in, IGDScheme scheme, char delim,
    int nHeaders, int nColumns, int wellColumn, int topColumn,
    int baseColumn, int pickColumn, int ageColumn)
    throws IOException, SBException, SQLException {
    // Header lines are discarded without checking content, so nHeaders must match the file layout
    // exactly.
    for (int i = 0; i < nHeaders; i++)
      in.readLine();
    String buff = in.readLine();
    String wellUWI = null;
    while (buff != null) {
      // A line with no delimiter, or one starting with it (an empty first value), is skipped
      // whole.
      if (buff.indexOf(delim) <= 0) {
        // skip lines without a leading value and delimiter
        buff = in.readLine();
        continue;
      }
      Sample sample = null;
      Surface surface = null;
      double age = 0, depth = 0;
      int column = 0;
      // Each pass takes the text before the next delimiter, or the rest of the line when none
      // remains. It stops after nColumns values or when the line is used up. For example, with ','
      // and "W1, 1500, MFS1", the passes read W1, 1500 and MFS1.
      while (column < nColumns && buff != null && !buff.isEmpty()) {
        String strg;
        if (buff.indexOf(delim) > 0)
          strg = buff.substring(0, buff.indexOf(delim)).trim();
        else
          strg = buff.trim();
        if (column == wellColumn) {
          // The first well value seen in the file becomes the reference, so a file holding more
          // than one well is rejected part way through, after earlier picks were already added.
          if (wellUWI == null) wellUWI = strg;
          if (wellUWI.equals(strg) == false) {
            throw new SBException("Well identifier changes in file - edit file to separate");
          }
        } // if (column==wellcolumn...
        else if (column == topColumn) {
          depth = SB.parseDepthString(strg);
          // A depth string carrying its own unit is used as parsed; a bare number is converted to
          // metres from the dialog units.
          if (!SB.hasDepthUnitsInString(strg))
            depth = SB.convToM(depth, model.units);
          // A depth below this threshold marks the end of data for that line. Setting buff to null
          // ends the column loop, and the outer loop then reads the next line.
          if (depth < 0.002899999963119626) { // flag end of data
            buff = null;
            continue;
          }
          // An existing workspace sample at this depth is reused. Otherwise a LOG sample is
          // created, with the depth given as top when the database uses sample tops and as base
          // when it does not.
          sample = wsWell.getSample(depth, null, true);
          if (sample == null)
            sample = wsWell.addSample(dbDB.useSampleTops()?depth:null,
                dbDB.useSampleTops()?null:depth, "LOG", null);
        } // colum==topColumn
        else if (column == baseColumn) {
          throw new SBException("Base column reading not supported");
        } // column==basecolumn
        else if (column == pickColumn) {
          String pickName = buff.substring(0).trim();
          // remove anything after delimiter
          if (pickName.indexOf(delim) >= 0)
            pickName = pickName.substring(0, pickName.indexOf(delim)).trim();
          // A surface is created only when the scheme lacks one with this name. A new surface
          // takes the age read so far on the line, which is 0 when the age column comes later. Its
          // type is parsed from the name with MFS as the fallback.
          surface = scheme.getSurface(pickName);
          if (surface == null) {
            try {
              surface = scheme.addSurface(new Surface.Builder(scheme.getDatabase())
                  .name(pickName).age(age)
                  .type(Surface.SurfaceType.parseType(pickName, Surface.SurfaceType.MFS)));
            }
            catch (InvalidFieldException ife) {
              // If the builder rejects the fields, the error is printed and surface stays null, so
              // this line adds no pick.
              ife.printStackTrace();
            }
          }
        } // column==pickColumn
        else if (column == ageColumn) {
          age = Double.parseDouble(strg);
          // When age follows the pick column, this updates the surface's age, including that of a
          // surface reused from an earlier line.
          if (surface!=null)
            surface.setAge(age);
        } // column==ageColumn
        // When no delimiter remains, indexOf returns -1 and substring(0) leaves buff unchanged;
        // the column count still ends the loop.
        buff = buff.substring(buff.indexOf(delim) + 1);
        column++;
      } // while (column < ...
      // A pick needs both a sample and a surface. Lines missing either are only reported on the
      // console and the import carries on.
      if (sample!=null && surface!=null) {
        try {
          // The boundary comes from the surface's default, which is 1-based: a default of 1
          // selects bnds[0].
          wsInterp.addSQPick(wsWell, sample, surface, (String)null, false,
              IGDIntervalZone.bnds[surface.getBndDefault()-1]);
        }
        catch (IllegalStateException ex) {
          // Returning here stops the import but does not close the reader; the caller closes it
          // after this method returns.
          if (!handleException(ex))
            return;
        }
        catch (InvalidFieldException ex) {
          if (!handleException(ex))
            return;
        }
      } // if (sample!=null)
      else {
        System.out.println("Can't add pick for depth: " + depth +
          ", surface: " + surface);
      }
      buff = in.readLine();
    } // while (buff != null)
  } // importTextFile


  /**
  * Handle exceptions reading from files
  * @param ex exception raised while reading
  * @return false if the user chose to stop reading
  */
  private boolean handleException(Exception ex) {
    int opt = JOptionPane.showConfirmDialog(this,
      "Error reading file: " + ex.getMessage() + "\nContinue reading?",
      getTitle(), JOptionPane.YES_NO_OPTION,
      JOptionPane.QUESTION_MESSAGE);
    // Only an explicit No stops reading; Yes or closing the prompt returns true and the import
    // continues.
    if (opt == JOptionPane.NO_OPTION)
      return false;
    return true;
  }


  /**
  * Delete selected items from workspace or database.
  * @param fromDatabase true to delete from database, false to remove from workspace
  */
  private void deleteSqpick(boolean fromDatabase) {
    // Exclude needs no link, but Delete removes from the linked database well, so that well must
    // exist.
    if (fromDatabase && wsWell.getLink() == null) {
      JOptionPane.showMessageDialog(this,
        "No well data - use Exclude to remove from workspace", 
        getTitle(), JOptionPane.WARNING_MESSAGE);
      return;
    }
    if (jTableMatchSqpick.getSelectedRowCount() == 0) {
      JOptionPane.showMessageDialog(this, "No rows selected", getTitle(), 
        JOptionPane.WARNING_MESSAGE);
      return;
    }
    int[] selected = jTableMatchSqpick.getSelectedRows();
    SQPick sqpick;
    LinkedList<SQPick> toRemove = new LinkedList<SQPick>();
    // Selected view rows are mapped through the sorter to model rows. Rows with no pick on the
    // chosen side are dropped, so toRemove can be shorter than the selection.
    for (int i : selected) {
      if (fromDatabase)
        sqpick = (SQPick)
          model.data.get(sorter.getIndexOf(i)).getDb();
      else
        sqpick = (SQPick)
          model.data.get(sorter.getIndexOf(i)).getWs();
      if (sqpick != null)
        toRemove.add(sqpick);
    } // for (int i :  ...)
    // Only database deletes ask for confirmation. The text is built for the count: 1 gives "Really
    // delete this pick?" and 3 gives "Really delete these 3 picks?".
    if (fromDatabase && toRemove.size() > 0) {
      String msg;
      msg = "Really delete ";
      msg += (toRemove.size()==1 ? "this pick" :
        "these " + toRemove.size() + " pick");
      msg += toRemove.size()==1 ? "?" : "s?";
      if (JOptionPane.showConfirmDialog(this, msg, getTitle(), 
        JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
        return;
      }
    } // if (deleteFromDB)
    try {
      int nItems = 0; // total deleted
      // The same loop serves both buttons: Delete uses the linked well and dbInterp, while Exclude
      // uses the workspace well and wsInterp.
      Well deleteFromWell = fromDatabase ? wsWell.getLink() : wsWell;
      WellInterp deleteFromInterp = fromDatabase ? dbInterp : wsInterp;
      for (SQPick sqpick1 : toRemove) {
        deleteFromInterp.deleteSQPick(sqpick1, deleteFromWell.getWellID());
        nItems++;
      } // for (SQPick s:toRemove)
      String text = fromDatabase ? "deleted" : "excluded";
      // The count is shown before the database commit, so a failing commit still follows this
      // message with an error dialog.
      JOptionPane.showMessageDialog(this, "Picks " + text + ": " + nItems,
        getTitle(), JOptionPane.INFORMATION_MESSAGE);
      // ws and db notifications only used when exceptions not thrown
      if (fromDatabase) {
        // Database deletes are committed and observers notified. Excludes instead recompute pick
        // status on the workspace well against the linked header, if any.
        deleteFromWell.getDataModel().commit();
        deleteFromInterp.notifyObservers(21);
      }
      else
        wsWell.updateSQPickStatus(wsInterp,
          dbInterp != null ? dbInterp.getHeader() : null, model.units, true);
      model.data.init(
        wsInterp != null ? wsInterp.getSQPicks() : null,
        dbInterp != null ? dbInterp.getSQPicks() : null);
      sorter.reallocateIndexes();
      sorter.fireTableDataChanged();
    } // try
    catch (Exception e) {
      JOptionPane.showMessageDialog(this,
        "Error " + (fromDatabase ? "deleting" : "excluding") +" : "
        + e.getMessage(), getTitle(), JOptionPane.ERROR_MESSAGE);
      e.printStackTrace();
      // A failed exclude has no rollback; only the database side is rolled back.
      if (fromDatabase)
        wsWell.getLink().getDataModel().doRollback();
    } // catch
  } // deleteSqPicks
  // Variables declaration - do not modify//GEN-BEGIN:variables
  private javax.swing.JButton jButtonClose;
  private javax.swing.JButton jButtonDelete;
  private javax.swing.JButton jButtonExclude;
  private javax.swing.JButton jButtonRead;
  private javax.swing.JButton jButtonSave;
  private javax.swing.JLabel jLabel1;
  private javax.swing.JLabel jLabel2;
  private javax.swing.JPanel jPanel1;
  private javax.swing.JScrollPane jScrollPane1;
  private javax.swing.JSeparator jSeparator1;
  /**
   * Shows the sorter and supplies the selected view rows that deleteSqpick maps back into
   * model.data.
   */
  private javax.swing.JTable jTableMatchSqpick;
  // End of variables declaration//GEN-END:variables
}
