package rensaza;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedList;

import javax.swing.JOptionPane;
import javax.swing.table.TableColumnModel;

import model2.AbnScheme;
import model2.AnalystHeader;
import model2.SBdb;
import model2.Sample;
import model2.Smpdtl;
import model2.TaxonOcc;
import model2.Userdef;
import model2.Well;
import model2.WsWell;

import util.ArrowCellRenderer;
import util.MatchData;
import util.SB;
import util.SBException;
import util.SbugsStatus;
import util.SbugsStatusRenderer;
import util.StringStatus;
import util.TableSorter;

/**
 * Dialog to display list of analyses and some status information. "Drill-down"
 * opens dialog to match the occurrences.
 */
public class DialogMatchAnalyses extends javax.swing.JDialog {

    private final TableModelMatchAnalyses model = new TableModelMatchAnalyses();
    private final TableSorter sorter = new TableSorter(model);
    WsWell wsWell;
    char discID = '\u0000';
    Image backgroundImage;
    private final java.awt.Frame parent;
    SBdb db;

    /**
     * Creates new form DialogMatchAnalyses
     *
     * @throws java.sql.SQLException
     * @throws util.SBException
     */
    public DialogMatchAnalyses(java.awt.Frame parent, boolean modal,
            SBdb ws, SBdb db, WsWell wsWell, char units, char discID)
            throws SQLException, SBException {
        super(parent, modal);
        this.wsWell = wsWell;
        this.discID = discID;
        model.units = units;
        model.workspace = ws;
        this.db = db;
        this.parent = parent;
        initComponents();
        init();
    }

    /**
     * Initiate the dialog with data
     *
     */
    private void init() throws SQLException, SBException {
        setTitle("Match Analyses");
        checkLinks();
        if (wsWell.getLink() != null) {
            wsWell.updateAnalystHeadersStatus();
        }
        model.data.init(wsWell.getAnalyses(discID, null, 0),
                wsWell.getLink() != null ? wsWell.getLink().getAnalyses(discID, null, 0) : null);
        SB.setTableHeaderBold(jTableMatchAnalyses);
        // Set column titles and preferred widths
        TableColumnModel columnModel = jTableMatchAnalyses.getTableHeader().getColumnModel();
        columnModel.getColumn(15).setMaxWidth(TableModelMatchAnalyses.colWidths[15]);
        for (int i = 0; i < model.getColumnCount(); i++) {
            columnModel.getColumn(i).setHeaderValue(TableModelMatchAnalyses.colTitles[i]);
            columnModel.getColumn(i).setPreferredWidth(TableModelMatchAnalyses.colWidths[i]);
        }
        jTableMatchAnalyses.setDefaultRenderer(StringStatus.class, new SbugsStatusRenderer());
        jTableMatchAnalyses.setDefaultRenderer(Boolean.class, new ArrowCellRenderer());
        sorter.addMouseListenerToHeaderInTable(jTableMatchAnalyses);
        sorter.reallocateIndexes();
        sorter.fireTableDataChanged();
        jTableMatchAnalyses.getTableHeader().setReorderingAllowed(false);
        backgroundImage = Toolkit.getDefaultToolkit().createImage(
                FrameRensaza.class.getResource("/rensaza/icon_new/MatchBG.png"));
    }

    /**
     * Check links of the data.
     *
     * @throws util.SBException if link incorrect
     */
    private void checkLinks() throws SQLException, SBException {
        if (wsWell.getLink() != null && !wsWell.getAnalyses(discID, null, 0).isEmpty()) {
            // All users in the workspace have links
            for (Userdef u : model.workspace.getUsers()) {
                if (u.getLink() == null) {
                    throw new SBException("Cannot open dialog; analysts not matched");
                }
            }
            // All species in the workspace have links
            for (Smpdtl dtl : wsWell.getAnalyses(discID, null, 0)) {
                for (TaxonOcc occ : dtl.getOccurUnsorted()) {
                    if (occ.getTaxon() == null) {
                        throw new SBException("Corrupt file - missing species dictionary");
                    }
                    if (occ.getTaxon().getLink() == null) {
                        throw new SBException("Cannot open dialog; taxa not matched");
                    }
                }
            }
            for (AnalystHeader hdr : wsWell.getAnalystHeaders()) {
                if (hdr.getDiscID() == discID) {
                    if (hdr.getAbnSchID() > 0) {
                        if (model.workspace.getAbnScheme(hdr.getAbnSchID(), false).getLink() == null) {
                            throw new SBException("Cannot open dialog; abundance scheme '" + model.workspace.getAbnScheme(hdr.getAbnSchID(), false) + "' not matched");
                        }
                    }
                    if (hdr.getEnvSchID() > 0) {
                        if (model.workspace.getEnvScheme(hdr.getEnvSchID()) != null
                                && model.workspace.getEnvScheme(hdr.getEnvSchID()).getLink() == null) {
                            throw new SBException("Cannot open dialog; paleoenvironment scheme '" + model.workspace.getEnvScheme(hdr.getEnvSchID()) + "' not matched");
                        }
                    }
                        }
            }
        }
    }

    /**
     * This method is called from within the constructor to initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is always
     * regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jButton1 = new javax.swing.JButton();
        jPanel1 = new javax.swing.JPanel() {protected void paintComponent(Graphics g){
           super.paintComponent(g);
           g.drawImage(backgroundImage,0,0,this.getWidth(),this.getHeight(),this);
            }};
            jScrollPane2 = new javax.swing.JScrollPane();
            jTableMatchAnalyses = new javax.swing.JTable();
            jLabel1 = new javax.swing.JLabel();
            jLabel2 = new javax.swing.JLabel();
            jButtonCancel = new javax.swing.JButton();
            jButtonOccurrences = new javax.swing.JButton();
            jButtonSave = new javax.swing.JButton();
            jButtonDelete = new javax.swing.JButton();
            jButtonExclude = new javax.swing.JButton();
            jButtonHeaders = new javax.swing.JButton();
            jButtonHelp = new javax.swing.JButton();

            jButton1.setText("jButton1");

            setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
            setBackground(java.awt.Color.lightGray);
            setMinimumSize(new java.awt.Dimension(600, 300));
            setModal(true);

            jScrollPane2.setViewportBorder(javax.swing.BorderFactory.createLineBorder(new java.awt.Color(255, 255, 255)));

            jTableMatchAnalyses.setModel(sorter);
            jTableMatchAnalyses.addMouseListener(new java.awt.event.MouseAdapter() {
                public void mouseClicked(java.awt.event.MouseEvent evt) {
                    jTableMatchAnalysesMouseClicked(evt);
                }
            });
            jScrollPane2.setViewportView(jTableMatchAnalyses);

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

            jButtonOccurrences.setText("Occurrences...");
            jButtonOccurrences.setMargin(new java.awt.Insets(2, 8, 2, 8));
            jButtonOccurrences.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent evt) {
                    jButtonOccurrencesActionPerformed(evt);
                }
            });

            jButtonSave.setText("Save");
            jButtonSave.setToolTipText("Save ALL unsaved analyses from workspace into database");
            jButtonSave.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent evt) {
                    jButtonSaveActionPerformed(evt);
                }
            });

            jButtonDelete.setText("Delete");
            jButtonDelete.setToolTipText("Delete selected analyses from database");
            jButtonDelete.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent evt) {
                    jButtonDeleteActionPerformed(evt);
                }
            });

            jButtonExclude.setText("Exclude");
            jButtonExclude.setToolTipText("Exclude selected analyses from workspace");
            jButtonExclude.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent evt) {
                    jButtonExcludeActionPerformed(evt);
                }
            });

            jButtonHeaders.setText("Suites...");
            jButtonHeaders.setToolTipText("Match analysis suites");
            jButtonHeaders.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent evt) {
                    jButtonHeadersActionPerformed(evt);
                }
            });

            jButtonHelp.setText("Help");
            jButtonHelp.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent evt) {
                    jButtonHelpActionPerformed(evt);
                }
            });

            org.jdesktop.layout.GroupLayout jPanel1Layout = new org.jdesktop.layout.GroupLayout(jPanel1);
            jPanel1.setLayout(jPanel1Layout);
            jPanel1Layout.setHorizontalGroup(
                jPanel1Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                .add(org.jdesktop.layout.GroupLayout.TRAILING, jPanel1Layout.createSequentialGroup()
                    .addContainerGap()
                    .add(jPanel1Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                        .add(jPanel1Layout.createSequentialGroup()
                            .add(jLabel1)
                            .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED, 554, Short.MAX_VALUE)
                            .add(jLabel2))
                        .add(org.jdesktop.layout.GroupLayout.TRAILING, jScrollPane2, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 712, Short.MAX_VALUE))
                    .addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED)
                    .add(jPanel1Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.TRAILING, false)
                        .add(jButtonExclude, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .add(jButtonDelete, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .add(jButtonSave, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 93, Short.MAX_VALUE)
                        .add(jButtonOccurrences, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .add(jButtonHeaders, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 93, Short.MAX_VALUE)
                        .add(jButtonCancel, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 93, Short.MAX_VALUE)
                        .add(jButtonHelp, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                    .addContainerGap())
            );
            jPanel1Layout.setVerticalGroup(
                jPanel1Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                .add(org.jdesktop.layout.GroupLayout.TRAILING, jPanel1Layout.createSequentialGroup()
                    .addContainerGap()
                    .add(jPanel1Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                        .add(jLabel1)
                        .add(jLabel2))
                    .addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED)
                    .add(jPanel1Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                        .add(jPanel1Layout.createSequentialGroup()
                            .add(jButtonExclude)
                            .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                            .add(jButtonDelete)
                            .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                            .add(jButtonSave)
                            .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                            .add(jButtonOccurrences)
                            .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                            .add(jButtonHeaders)
                            .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED, 300, Short.MAX_VALUE)
                            .add(jButtonHelp)
                            .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                            .add(jButtonCancel))
                        .add(jScrollPane2, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 491, Short.MAX_VALUE))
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
                .add(jPanel1, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            );

            pack();
        }// </editor-fold>//GEN-END:initComponents

    private void jButtonCancelActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonCancelActionPerformed
        dispose();
    }//GEN-LAST:event_jButtonCancelActionPerformed

    private void jButtonExcludeActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonExcludeActionPerformed
        deleteAnalyses(false);
    }//GEN-LAST:event_jButtonExcludeActionPerformed

    private void jButtonDeleteActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonDeleteActionPerformed
        deleteAnalyses(true);
    }//GEN-LAST:event_jButtonDeleteActionPerformed

    private void jButtonSaveActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonSaveActionPerformed
        if (wsWell.getLink() == null) {
            JOptionPane.showMessageDialog(this, "No linked well - use Match | Wells from main menu.", this.getTitle(), JOptionPane.WARNING_MESSAGE);
            return;
        }

        // Return without saving if any conflicting data.
        for (int row = 0; row < model.data.size(); row++) {
            MatchData.MatchPair pair = model.data.get(row);
            Smpdtl ws = (Smpdtl) pair.getWs();
            if (ws != null && ws.getStatus() == Smpdtl.CONFLICT) {
                JOptionPane.showMessageDialog(this, "Conflicting data in workspace at sample: " + ws.getSample(), this.getTitle(), JOptionPane.WARNING_MESSAGE);
                return;
            }
        }
        try {
            setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.WAIT_CURSOR));

            Statement stmt = null;
            for (int row = 0; row < model.data.size(); row++) { // for each Bugs Smpdtl
                MatchData.MatchPair pair = model.data.get(row);
                Smpdtl ws = (Smpdtl) pair.getWs();    // workspace data
                Smpdtl db = (Smpdtl) pair.getDb();    // data in database
                if (db == null) {   // no data in database - create new Smpdtl

                    // Create sample if does not exist
                    Sample wsSample = ws.getSample();
                    Sample dbSample = wsWell.getLink().getSample(wsSample.getTopDepth(),
                            wsSample.getBaseDepth(), wsSample.getType(), false);
                    if (dbSample == null) {
                        dbSample = new Sample(wsWell.getLink().getDataModel(), wsSample, true);
                        if (stmt == null) {
                            stmt = wsWell.getLink().getDataModel().getDatabase().createStatement();
                        }
                        wsWell.getLink().addSample(stmt, dbSample);
                    }

                    // Create analyst header new if does not exist
                    AnalystHeader hdr = wsWell.getLink().getAnalystHeader(
                            ws.getAnalyst(), ws.getDiscID(), ws.getAnalyNo(), false);
                    if (hdr == null) {
                        AnalystHeader wsHdr = wsWell.getAnalystHeader(ws.getAnalyst(), ws.getDiscID(), ws.getAnalyNo(), false);
                        if (wsHdr == null) {    // if no such header in data model
                            hdr = wsWell.getLink().getAnalystHeader(ws.getAnalyst(), ws.getDiscID(), ws.getAnalyNo(), true);
                        } else {    // copy the header into database
                            int envSchID = -1;
                            int abnSchID = -1;
                            if (wsHdr.getEnvSchID() > 0) {
                                envSchID = wsWell.getDataModel().getEnvScheme(wsHdr.getEnvSchID()).getLink().getID();
                            }
                            if (wsHdr.getAbnSchID() > 0) {
                                abnSchID = wsWell.getDataModel().getAbnScheme(wsHdr.getAbnSchID(), false).getLink().getID();
                            }
                            hdr = wsWell.getLink().addAnalystHeader(ws.getAnalyst(), ws.getDiscID(), ws.getAnalyNo(),
                                    wsHdr.getDepthFrom(), wsHdr.getDepthTo(), wsHdr.getDateFrom(), wsHdr.getDateTo(),
                                    wsHdr.getComments() != null ? wsHdr.getComments() : "",
                                    envSchID, abnSchID, Color.BLACK);
                        }
                    } else {    // check header in workspace is not in conflict
                        if (wsWell.getAnalystHeader(ws.getAnalyst(),
                                ws.getDiscID(), ws.getAnalyNo(), false).getStatus() == SbugsStatus.CONFLICT) {
                            String msg = "Cannot save: conflicting analyst suite header information. Press Suites... to reconcile.";
                            JOptionPane.showMessageDialog(this, msg, this.getTitle(), JOptionPane.WARNING_MESSAGE);
                            return;
                        }
                        if (ws.hasSemiQuantData() && hdr.getAbnSchID() <= 0) {
                            AbnScheme linkAbn = wsWell.getDataModel().getAbnScheme(wsWell.getAnalystHeader(
                                    ws.getAnalyst(), ws.getDiscID(), ws.getAnalyNo(), false).
                                    getAbnSchID(), false).getLink();
                            if (linkAbn != null) {
                                hdr.setAbnScheme(linkAbn.getID());
                            }
                        }
                    }

                    // Create new smpdtl and add it to database
                    db = new Smpdtl(stmt, wsWell.getLink().getDataModel(),
                            wsWell.getDataModel(), ws, wsWell.getLink().getWellID(),
                            dbSample.getSampID(), hdr);
                    dbSample.addDtl(db);
                } else if (ws != null && ws.getStatus() == Sample.PARTSTORED) {	// copy the data from workspace to database
                    db.update(wsWell.getLink().getWellID(), ws);
                }
            }

            // refresh the data
            if (stmt != null) { // only created when a sample was added
                stmt.close();
            }
            model.data.init(wsWell.getAnalyses(discID, null, 0),
                    wsWell.getLink().getAnalyses(discID, null, 0));
            sorter.reallocateIndexes();
            sorter.fireTableDataChanged();

            wsWell.getLink().getDataModel().commit();
            wsWell.getLink().setDataChanged();
            wsWell.getLink().notifyObservers(Smpdtl.class);

        } catch (Exception e) {
            SB.showStackError("Error saving analyses", e);
            wsWell.getLink().getDataModel().doRollback();
        } finally {
            setCursor(java.awt.Cursor.getDefaultCursor());
        }
    }//GEN-LAST:event_jButtonSaveActionPerformed

    private void jTableMatchAnalysesMouseClicked(MouseEvent evt) {//GEN-FIRST:event_jTableMatchAnalysesMouseClicked
        if (evt.getClickCount() > 1) {
            jButtonOccurrencesActionPerformed(null);
        }
    }//GEN-LAST:event_jTableMatchAnalysesMouseClicked

    private void jButtonOccurrencesActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonOccurrencesActionPerformed
        if (jTableMatchAnalyses.getSelectedRowCount() != 1) {
            JOptionPane.showMessageDialog(this, "Select one row", this.getTitle(), JOptionPane.WARNING_MESSAGE);
            return;
        }
        MatchData.MatchPair pair = model.data.get(sorter.getIndexOf(jTableMatchAnalyses.getSelectedRow()));
        Smpdtl ws = (Smpdtl) pair.getWs();
        Smpdtl db = (Smpdtl) pair.getDb();
        try {
            DialogMatchTaxonOcc dialog = new DialogMatchTaxonOcc(this, true, wsWell, ws, db);
            dialog.setLocationRelativeTo(this);
            dialog.setVisible(true);
            if (ws != null && db != null) {
                ws.updateStatus(db);
                sorter.fireTableDataChanged();
            }
        } catch (Exception e) {
            if (e.getMessage() != null && e.getMessage().startsWith("Cannot open dialog - taxa not Matched")) {
                JOptionPane.showMessageDialog(this, e.getMessage(),	this.getTitle(), JOptionPane.INFORMATION_MESSAGE);
            } else {
                e.printStackTrace();
                SB.showStackError("Error opening TaxonOcc dialog", e);
            }
        }
    }//GEN-LAST:event_jButtonOccurrencesActionPerformed

    private void jButtonHeadersActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonHeadersActionPerformed
        if (wsWell.getLink() == null) {
            JOptionPane.showMessageDialog(this, "Cannot show this dialog before well is matched.",
                    this.getTitle(), JOptionPane.WARNING_MESSAGE);
            return;
        }
        DialogMatchAnalystHeaders dialog = new DialogMatchAnalystHeaders(parent, true, discID, wsWell, model.workspace, db);
        dialog.setLocationRelativeTo(this);
        dialog.setVisible(true);
        if (dialog.hasChanged) {
            try {
                wsWell.updateSampleStatus(true);
                model.data.init(wsWell.getAnalyses(discID, null, 0), wsWell.getLink().getAnalyses(discID, null, 0));
            } catch (Exception e) {
                e.printStackTrace();
                SB.showStackError("Error: ", e);
            }
            sorter.reallocateIndexes();
            sorter.fireTableDataChanged();
        }
    }//GEN-LAST:event_jButtonHeadersActionPerformed

private void jButtonHelpActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonHelpActionPerformed
    FrameRensaza.openHelp("dialogmatchanalyses.html");
}//GEN-LAST:event_jButtonHelpActionPerformed

    /**
     * Delete selected analyses from the database or workspace; deletion from
     * the database asks for confirmation first.
     *
     * @param fromDatabase true to delete and false to exclude
     */
    private void deleteAnalyses(boolean fromDatabase) {
        if (fromDatabase && wsWell.getLink() == null) {
            JOptionPane.showMessageDialog(this, "No well data - use Exclude to "
                    + "remove from workspace", this.getTitle(), JOptionPane.WARNING_MESSAGE);
            return;
        }
        if (jTableMatchAnalyses.getSelectedRowCount() == 0) {
            JOptionPane.showMessageDialog(this, "No analyses selected",
                    this.getTitle(), JOptionPane.WARNING_MESSAGE);
            return;
        }

        // Build list of samples to remove
        int[] selected = jTableMatchAnalyses.getSelectedRows();
        LinkedList<Smpdtl> toRemove = new LinkedList<>();
        for (int i : selected) {
            Smpdtl smpdtl;
            if (fromDatabase) {
                smpdtl = (Smpdtl) model.data.get(sorter.getIndexOf(i)).getDb();
            } else {
                smpdtl = (Smpdtl) model.data.get(sorter.getIndexOf(i)).getWs();
            }
            if (smpdtl != null) {
                toRemove.add(smpdtl);
            }
        }
        if (fromDatabase && toRemove.size() > 0) {// Show confirm dialogue and remove if requested
            String msg = "Really delete ";
            msg += (toRemove.size() == 1 ? "this analysis?" : "these " + toRemove.size() + " analyses?");
            if (JOptionPane.showConfirmDialog(this, msg, getTitle(),
                    JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.OK_OPTION) {
                return;
            }
        }
        try {
            setCursor(Cursor.getPredefinedCursor(java.awt.Cursor.WAIT_CURSOR));
            int nSamples = 0;
            Well deleteWell = fromDatabase ? wsWell.getLink() : wsWell;
            Smpdtl lastSmpdtl = null;
            for (Smpdtl smpdtl : toRemove) {
                Sample sample = smpdtl.getSample();
                sample.deleteDtl(deleteWell.getWellID(), smpdtl.getAnalyID(), smpdtl);
                deleteWell.setDataChanged();
                lastSmpdtl = smpdtl;
                nSamples++;
            }

            String text = fromDatabase ? "deleted" : "excluded";
            JOptionPane.showMessageDialog(this, "Analyses " + text + ": " + nSamples, getTitle(), JOptionPane.INFORMATION_MESSAGE);

            // update workspace and table on screen
            wsWell.updateSampleStatus(true);
            model.data.init(wsWell.getAnalyses(discID, null, 0),
                    wsWell.getLink() != null ? wsWell.getLink().getAnalyses(discID, null, 0) : null);
            sorter.reallocateIndexes();
            sorter.fireTableDataChanged();

            if (fromDatabase) {
                deleteWell.getDataModel().commit();
                deleteWell.notifyObservers(lastSmpdtl);
            }
        } catch (Exception e) {
            JOptionPane.showMessageDialog(this, "Error "
                    + (fromDatabase ? "deleting" : "excluding") + " : " + e.getMessage(), getTitle(), JOptionPane.ERROR_MESSAGE);
            e.printStackTrace();
            if (fromDatabase) {
                wsWell.getLink().getDataModel().doRollback();
            }
        } finally {
            setCursor(java.awt.Cursor.getDefaultCursor());
        }
    }
    // <editor-fold defaultstate="collapsed" desc="Variables declaration - do not modify">//GEN-BEGIN:variables
    private javax.swing.JButton jButton1;
    private javax.swing.JButton jButtonCancel;
    private javax.swing.JButton jButtonDelete;
    private javax.swing.JButton jButtonExclude;
    private javax.swing.JButton jButtonHeaders;
    private javax.swing.JButton jButtonHelp;
    private javax.swing.JButton jButtonOccurrences;
    private javax.swing.JButton jButtonSave;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JScrollPane jScrollPane2;
    private javax.swing.JTable jTableMatchAnalyses;
    // End of variables declaration//GEN-END:variables
}
