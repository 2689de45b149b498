/*
 * Lets the user link each event from an imported workspace database (ws) to an event in a target
 * database (db), then writes the result back to the workspace. The workspace events are copied
 * into model.data, which the table sees only through the sorter, so selected view rows are mapped
 * with getIndexOf before indexing the list. Each button changes either model.data or the links of
 * its events, then calls sorter.reallocateIndexes before sorting or firing a refresh, so the
 * sorter's row map matches the list. OK deletes from ws every event no longer in the list and
 * copies the linked ones. An optional text file records manual selections as tab-separated ID and
 * name lines, and Load reapplies them.
 */
package rensaza;

import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileNameExtensionFilter;

import model2.SBEvent;
import model2.SBdb;

import util.SB;
import util.SBException;
import util.TableSorter;

/**Dialog to match up SBEvents from a workspace imported from one database into another database.*/
public class DialogMatchEvents extends SBDialog {
    /**
     * Holds model.data, the working list of workspace events that every handler reads and edits;
     * the table never uses this model directly.
     */
    private final TableModelMatchEvents model = new TableModelMatchEvents(); //model for the table
    /**
     * The table is given this sorter as its model, so a view row number must go through getIndexOf
     * before it indexes model.data.
     */
    private final TableSorter sorter = new TableSorter(model); //sorter for table model
    /**
     * Drawn stretched over the whole background panel; it is assigned at the end of init, after
     * initComponents has built the panel.
     */
    private Image backgroundImage;

    /**
     * Excluded events are deleted from this database and linked events are copied into it when OK
     * is pressed.
     */
    private final SBdb ws; //database for the imported workspace
    /**
     * Searched by the matching buttons and given new events by Add all and Add selected.
     */
    private final SBdb db; //database to match to workspace

    /**
     * Stays null until Load picks a file; while it is null, choices made through Select are not
     * written anywhere.
     */
    private File matchFile = null; //file to store matches for future opening


    /** Creates new form DialogMatchEvents*/
    public DialogMatchEvents(java.awt.Frame parent, boolean modal, SBdb ws, SBdb db) throws SQLException, SBException{
        // The fields are assigned before initComponents and init run, because init reads ws and
        // the handlers read db.
        super(parent, modal);
        this.db = db;
        this.ws = ws;
        // This must run before init, since init configures jTableMatchEvents, which is created
        // here.
        initComponents();
        init();
    }

    /** Creates new form DialogMatchEvents*/
    public DialogMatchEvents(java.awt.Dialog parent, boolean modal, SBdb ws, SBdb db) throws SQLException, SBException{
        // Same steps as the Frame-parent constructor, for a dialog parent.
        super(parent, modal);
        this.db = db;
        this.ws = ws;
        initComponents();
        init();
    }

    /**Setup the table and get the data*/
    private void init() throws SQLException, SBException{
        setTitle("Match Events ");
        model.setUpTable(jTableMatchEvents);
        sorter.addMouseListenerToHeaderInTable(jTableMatchEvents);

        // Copying into a new LinkedList means that excluding rows only shortens this list; nothing
        // is deleted from ws until OK is pressed.
        model.data = new LinkedList<SBEvent>(ws.getSBEvents(false));

        // Only events that already carry a link take part here; getNoccs(true) is called on each
        // existing link before the table is first shown.
        for(SBEvent element : model.data) {
            if (element.getLink() != null)
                element.getLink().getNoccs(true);
        }

        // The table is told about the newly loaded data, and then the sorter rebuilds its row map
        // for the new list size.
        sorter.fireTableDataChanged();
        sorter.reallocateIndexes();

        // The image is loaded as a class-path resource relative to FrameRensaza;
        // Toolkit.createImage loads it asynchronously, and the panel passed as the image observer
        // is repainted once the pixels arrive.
        backgroundImage = Toolkit.getDefaultToolkit().createImage(FrameRensaza.class.getResource("/rensaza/icon_new/MatchBG.png"));    
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    // <editor-fold defaultstate="collapsed" desc="Generated Code">                          
    private void initComponents() {

        // The default painting runs first and the image is drawn over it, stretched to the panel's
        // current size; child components are painted afterwards, so they appear on top.
        jPanel1 = new javax.swing.JPanel() {
            @Override
            protected void paintComponent(Graphics g) {
                super.paintComponent(g);
                g.drawImage(backgroundImage, 0, 0, getWidth(), getHeight(), this);
            }
        };
        jScrollPane1 = new javax.swing.JScrollPane();
        jTableMatchEvents = new javax.swing.JTable();
        jLabel1 = new javax.swing.JLabel();
        jLabel2 = new javax.swing.JLabel();
        jButtonCancel = new javax.swing.JButton();
        jButtonOK = new javax.swing.JButton();
        jButtonExclude = new javax.swing.JButton();
        jButtonMatchAll = new javax.swing.JButton();
        jButtonAdd = new javax.swing.JButton();
        jButtonAddAll = new javax.swing.JButton();
        jButtonAddSelected = new javax.swing.JButton();
        jButtonSelectEvent = new javax.swing.JButton();
        jButtonHelp = new javax.swing.JButton();
        jButtonLoad = new javax.swing.JButton();

        // The window is disposed on close, and the listener below also routes the close button
        // through the Cancel handler.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setMinimumSize(new java.awt.Dimension(800, 500));
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                formWindowClosing(evt);
            }
        });

        jPanel1.setMinimumSize(new java.awt.Dimension(400, 300));

        jTableMatchEvents.setBorder(javax.swing.BorderFactory.createEmptyBorder(1, 1, 1, 1));
        // The sorter, not the model, backs the table, so getSelectedRows returns sorted view
        // positions.
        jTableMatchEvents.setModel(sorter);
        // A double-click on any row opens the Select dialog for that row.
        jTableMatchEvents.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                jTableMatchEventsMouseClicked(evt);
            }
        });
        jScrollPane1.setViewportView(jTableMatchEvents);

        jLabel1.setFont(new java.awt.Font("Tahoma", 1, 13));
        jLabel1.setForeground(new java.awt.Color(255, 255, 255));
        jLabel1.setText("Workspace...");

        jLabel2.setFont(new java.awt.Font("Tahoma", 1, 13));
        jLabel2.setText("...Database");

        jButtonCancel.setText("Cancel");
        jButtonCancel.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonCancelActionPerformed(evt);
            }
        });

        jButtonOK.setText("OK");
        jButtonOK.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonOKActionPerformed(evt);
            }
        });

        jButtonExclude.setText("Exclude");
        jButtonExclude.setToolTipText("Exclude selected events from workspace");
        jButtonExclude.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonExcludeActionPerformed(evt);
            }
        });

        jButtonMatchAll.setText("Match all");
        jButtonMatchAll.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonMatchAllActionPerformed(evt);
            }
        });

        jButtonAdd.setText("Add...");
        jButtonAdd.setToolTipText("Add selected event to dictionary via dialog");
        jButtonAdd.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonAddActionPerformed(evt);
            }
        });

        jButtonAddAll.setText("Add all");
        jButtonAddAll.setToolTipText("Add all unmatched events to the event dictionary");
        jButtonAddAll.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonAddAllActionPerformed(evt);
            }
        });

        jButtonAddSelected.setText("Add selected");
        jButtonAddSelected.setToolTipText("Add selected unmatched events to the event dictionary");
        jButtonAddSelected.setMargin(new java.awt.Insets(2, 8, 2, 8));
        jButtonAddSelected.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonAddSelectedActionPerformed(evt);
            }
        });

        jButtonSelectEvent.setText("Select...");
        jButtonSelectEvent.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonSelectEventActionPerformed(evt);
            }
        });

        jButtonHelp.setText("Help");
        jButtonHelp.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonHelpActionPerformed(evt);
            }
        });

        jButtonLoad.setText("Load...");
        // The same button both creates a new match file and loads an existing one, depending on
        // whether the chosen file exists.
        jButtonLoad.setToolTipText("<html>Select a location for a text file which will store matches,<br>\nor select a previous match file to load matches.</html>");
        jButtonLoad.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonLoadActionPerformed(evt);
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
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 470, Short.MAX_VALUE)
                        .addComponent(jLabel2))
                    .addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 628, Short.MAX_VALUE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
                    .addComponent(jButtonMatchAll, javax.swing.GroupLayout.DEFAULT_SIZE, 83, Short.MAX_VALUE)
                    .addComponent(jButtonCancel, javax.swing.GroupLayout.DEFAULT_SIZE, 83, Short.MAX_VALUE)
                    .addComponent(jButtonAddSelected, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jButtonAddAll, javax.swing.GroupLayout.DEFAULT_SIZE, 83, Short.MAX_VALUE)
                    .addComponent(jButtonAdd, javax.swing.GroupLayout.DEFAULT_SIZE, 83, Short.MAX_VALUE)
                    .addComponent(jButtonSelectEvent, javax.swing.GroupLayout.DEFAULT_SIZE, 83, Short.MAX_VALUE)
                    .addComponent(jButtonExclude, javax.swing.GroupLayout.DEFAULT_SIZE, 83, Short.MAX_VALUE)
                    .addComponent(jButtonOK, javax.swing.GroupLayout.DEFAULT_SIZE, 83, Short.MAX_VALUE)
                    .addComponent(jButtonHelp, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jButtonLoad, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap())
        );
        // These eight buttons are forced to one shared width; Help and Load are left out of the
        // link and size from their own group entry.
        jPanel1Layout.linkSize(javax.swing.SwingConstants.HORIZONTAL, new java.awt.Component[] {jButtonAdd, jButtonAddAll, jButtonAddSelected, jButtonCancel, jButtonExclude, jButtonMatchAll, jButtonOK, jButtonSelectEvent});

        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel1)
                    .addComponent(jLabel2))
                .addGap(11, 11, 11)
                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(jPanel1Layout.createSequentialGroup()
                        .addComponent(jButtonMatchAll)
                        .addGap(4, 4, 4)
                        .addComponent(jButtonExclude)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jButtonSelectEvent)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jButtonAdd)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jButtonAddAll)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jButtonAddSelected)
                        .addGap(27, 27, 27)
                        .addComponent(jButtonLoad)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(jButtonOK)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jButtonHelp)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jButtonCancel))
                    .addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 429, Short.MAX_VALUE))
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
            .addComponent(jPanel1, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );

        // The dialog is sized to the layout's preferred sizes, within the 800 by 500 minimum set
        // above.
        pack();
    }// </editor-fold>                        

    /**
     * Closes the dialog without calling setOK; the workspace database is not touched and the
     * in-memory exclusions are dropped with the dialog.
     */
    private void jButtonCancelActionPerformed(ActionEvent evt) {
        dispose();
    }

    /**
     * autoExclude ensures the user is asked only once, at the first unlinked event. For example,
     * with 10 events of which 3 are unlinked, there is one prompt; Yes removes the 3 and 7 remain.
     * No returns at once, before anything has been removed.
     */
    private void jButtonOKActionPerformed(ActionEvent evt) {
        boolean autoExclude = false;
        //check they haven't missed any, exclude unmatched from the workspace
        LinkedList<SBEvent> toRemove = new LinkedList<SBEvent>();
        for(SBEvent element : model.data) {
            if (element.getLink() == null){
                if(!autoExclude){
                    int opt = JOptionPane.showConfirmDialog(this, "Not all events matched - auto Exclude unmatched entries?",
                            this.getTitle(), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
                    if(opt != JOptionPane.YES_OPTION) return;
                    autoExclude = true;
                }
                toRemove.add(element);
            }
        }
        // Removal happens after the scan because removing from a LinkedList while iterating it
        // with for-each throws ConcurrentModificationException.
        for(SBEvent element : toRemove)
            model.data.remove(element);
        sorter.reallocateIndexes();
        try{
            //delete the excluded events from the workspace
            List<SBEvent> excluded = new LinkedList<SBEvent>(ws.getSBEvents(false));
            excluded.removeAll(model.data);
            for(SBEvent element : excluded){
                System.out.println("Excluding event...." + element);
                ws.deleteSBEvent(element);
                db.commit();
            }

            //copy the linked events
            for(SBEvent element : model.data)
                ws.copyLinkedEvent(element.getEvID());
            // setOK is reached only if every delete and copy succeeded; any caught exception shows
            // an error and leaves the dialog open.
            setOK();
        }catch(SBException sbe){
            SB.showStackError("Error", sbe);
        }catch(SQLException sql){
            // rollback
            db.doRollback();
            FrameRensaza.showStackError("SQL Error", sql, db);
        }catch(RuntimeException re){
            SB.showStackError("", re);
        }
    }

    /**Let clicking the x button also cancel the dialog*/
    private void formWindowClosing(WindowEvent evt) {
        // Passing null is acceptable because the Cancel handler ignores its event argument.
        this.jButtonCancelActionPerformed(null);
    }

    /**
     * The list is shortened in memory only; the events are actually deleted from ws when OK is
     * pressed.
     */
    private void jButtonExcludeActionPerformed(ActionEvent evt) {
        if(jTableMatchEvents.getSelectedRowCount()==0){
            JOptionPane.showMessageDialog(this, "No events selected", this.getTitle(), JOptionPane.WARNING_MESSAGE);
            return;
        }
        int[] selected = jTableMatchEvents.getSelectedRows();
        LinkedList<SBEvent> toRemove = new LinkedList<SBEvent>();
        // View rows are first mapped to model indices and the events collected; removal is then by
        // object, because removing by index would shift later indices. For example, if view rows 2
        // and 5 map to model indices 7 and 1, removing index 1 first would turn index 7 into the
        // wrong event.
        for(int element : selected) {
            SBEvent temp = model.data.get(sorter.getIndexOf(element));
            if(temp != null)
                toRemove.add(temp);
        }
        for(SBEvent element : toRemove)
            model.data.remove(element);
        // The row map is rebuilt for the shorter list before the refresh, so the table never asks
        // for a row index past the end of the list.
        sorter.reallocateIndexes();
        sorter.fireTableDataChanged();
    }

    /**
     * Only unlinked events are looked up. A lookup that keeps the event type is tried first, and a
     * lookup of any type is tried only if that fails.
     */
    private void jButtonMatchAllActionPerformed(ActionEvent evt) {
        this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        try{
            boolean switchedType = false;
            for(SBEvent element : model.data){
                // only look up unlinked events
                if (element.getLink() == null) {
                    // first try with matching type
                    element.findLink(db);
                    // if not found, try with type changed
                    if (element.getLink() == null) {
                        // switchedType records whether any event was linked through the any-type
                        // lookup, so the notice below is shown at most once per press.
                        if (element.findLinkAnyType(db))
                            switchedType = true;
                    }
                }
            }
            if (switchedType)
                JOptionPane.showMessageDialog(this, "Note: Some event types in the workspace have been changed to match the database event types.");
        }catch(SBException e){
            FrameRensaza.showStackError("Error", e, db);
        } catch(SQLException sql){
            FrameRensaza.showStackError("SQL Error", sql, db);
        } catch(RuntimeException re){
            SB.showStackError("", re);
        }
        // The refresh and the cursor reset also run after a caught error, so links found for
        // earlier events before the failure are still displayed.
        sorter.reallocateIndexes();
        sorter.sort(null);
        sorter.fireTableDataChanged();
        this.setCursor(Cursor.getDefaultCursor());
    }

    private void jButtonAddActionPerformed(ActionEvent evt) {
        // Exactly one selected row is required, because the DialogEvent is built for a single
        // event.
        if(jTableMatchEvents.getSelectedRowCount()!=1){
            JOptionPane.showMessageDialog(this, "Select one event in the table to add"
                    , this.getTitle(), JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        // The selected view row is mapped through the sorter to find the event in model.data.
        SBEvent element = model.data.get(sorter.getIndexOf(jTableMatchEvents.getSelectedRow()));
        DialogEvent dialog = new DialogEvent(this, true, db, element);
        dialog.setLocationRelativeTo(this);
        dialog.setVisible(true);
        // DialogEvent is modal, so setVisible blocks until it closes; a non-null sbEvent is the
        // event it returns, which becomes the link.
        if(dialog.sbEvent!=null){
            element.setLink(dialog.sbEvent);
            sorter.reallocateIndexes();
            sorter.sort(this);
            sorter.fireTableDataChanged();
            // Re-sorting can move the row, so its model index is mapped back to its new view row
            // before it is reselected.
            int index = model.data.indexOf(element);
            index = sorter.getRowOf(index);
            jTableMatchEvents.setRowSelectionInterval(index, index);
        }
    }

    /**
     * Every event that is still unlinked after a lookup in db gets a new event in db, built from
     * its name, single flag and description.
     */
    private void jButtonAddAllActionPerformed(ActionEvent evt) {
        this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        try{
            // Each event is checked with a normal lookup first, so an event that already exists in
            // db is linked rather than created a second time.
            for(SBEvent element : model.data) {
                if (element.getLink() == null) {
                    element.findLink(db);
                }
                if(element.getLink() == null){
                    SBEvent.Builder builder = new SBEvent.Builder().name(element.getName()).isSingle(element.isSingle())
                            .desc(element.getEvDesc());

                    boolean generate = element.isGenerate();
                    String taxonName;
                    // With a taxon, the new event uses that taxon's link, and the taxon's text
                    // form is passed to addSBEvent as the name.
                    if(element.getTaxon() != null){
                        builder.taxon(element.getTaxon().getLink());
                        taxonName = element.getTaxon().toString(false,false,false);
                    } else {
                        taxonName = element.getName();
                        // Without a taxon, a name with at least two '*' characters, the first not
                        // at position 0, is cut before the first '*' and generation is turned off.
                        // For example, "Abc*x*" becomes "Abc" with generate false, while "*x*" and
                        // "Abc*x" keep the whole name and the event's own generate flag.
                        if(taxonName.indexOf('*') > 0 && taxonName.lastIndexOf('*') > taxonName.indexOf('*')){
                            taxonName = taxonName.substring(0, taxonName.indexOf('*'));
                            generate = false;
                        }
                    }
                    builder.isGenerate(generate);
                    element.setLink(db.addSBEvent(builder, taxonName));
                    // A commit after each new event keeps earlier additions if a later one fails;
                    // the rollback below then drops only uncommitted work.
                    db.commit();
                }
            }
        }catch(SQLException sql){
            // rollback
            db.doRollback();
            FrameRensaza.showStackError("SQL Error", sql, db);
        }catch(RuntimeException re){
            SB.showStackError("", re);
        }
        sorter.reallocateIndexes();
        sorter.sort(this);
        sorter.fireTableDataChanged();
        this.setCursor(Cursor.getDefaultCursor());
    }

    /**
     * Works like Add all, but only on the selected rows.
     */
    private void jButtonAddSelectedActionPerformed(ActionEvent evt) {
        int[] selection = jTableMatchEvents.getSelectedRows();
        if (selection.length == 0) {
            JOptionPane.showMessageDialog(this, "No rows selected", this.getTitle(), JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        try{
            for (int i = 0; i < selection.length; i++){
                // Mapping the selection inside the loop stays valid because the loop only changes
                // links, not the list, and nothing is re-sorted until after the loop.
                SBEvent element = model.data.get(sorter.getIndexOf(selection[i]));
                if (element.getLink() == null) {
                    element.findLink(db);
                }
                if(element.getLink() == null){
                    SBEvent.Builder builder = new SBEvent.Builder().name(element.getName()).isSingle(element.isSingle())
                            .desc(element.getEvDesc());

                    boolean generate = element.isGenerate();
                    String taxonName;
                    if(element.getTaxon() != null){
                        builder.taxon(element.getTaxon().getLink());
                        taxonName = element.getTaxon().toString(false,false,false);
                    } else {
                        taxonName = element.getName();
                        // The same '*' rule as Add all: text before the first '*' is used as the
                        // name, with generation off, when at least two stars follow a non-empty
                        // prefix.
                        if(taxonName.indexOf('*') > 0 && taxonName.lastIndexOf('*') > taxonName.indexOf('*')){
                            taxonName = taxonName.substring(0, taxonName.indexOf('*'));
                            generate = false;
                        }
                    }
                    builder.isGenerate(generate);
                    element.setLink(db.addSBEvent(builder, taxonName));
                    // A commit after each new event, as in Add all, so earlier additions survive a
                    // later SQL failure.
                    db.commit();
                }
            }
        }catch(SQLException sql){
            // rollback
            db.doRollback();
            FrameRensaza.showStackError("SQL Error", sql, db);
        }catch(RuntimeException re){
            SB.showStackError("", re);
        }
        sorter.reallocateIndexes();
        sorter.sort(this);
        sorter.fireTableDataChanged();
        this.setCursor(Cursor.getDefaultCursor());
    }

    private void jButtonSelectEventActionPerformed(ActionEvent evt) {
        // Exactly one selected row is required; this check also guards double-clicks that arrive
        // with several rows selected.
        if(jTableMatchEvents.getSelectedRowCount()!=1){
            JOptionPane.showMessageDialog(this, "Select one event in the table to add"
                    , this.getTitle(), JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        SBEvent element = model.data.get(sorter.getIndexOf(jTableMatchEvents.getSelectedRow()));
        try{
            // The selection dialog is opened with the event's current link, which may be null, and
            // its dictionary name.
            DialogSelectEvent dialog = new DialogSelectEvent(this, true, db, element.getLink(), element.getDictionaryName());
            dialog.setLocationRelativeTo(this);
            dialog.setVisible(true);
            // A null selection means the dialog closed without a choice, and the event keeps its
            // current link.
            if(dialog.selection != null){
                element.setLink(dialog.selection);
                sorter.reallocateIndexes();
                sorter.sort(this);
                sorter.fireTableDataChanged();
                // The row is reselected at its new view position after sorting, as in Add.
                int index = model.data.indexOf(element);
                index = sorter.getRowOf(index);
                jTableMatchEvents.setRowSelectionInterval(index, index);
                // remember the match for later loading
                if(matchFile != null){
                    // The file is opened in append mode, so each choice adds one line of ID, tab
                    // and event text. This is the format Load parses, and its name is compared
                    // there with event.toString().
                    BufferedWriter out = new BufferedWriter(new FileWriter(matchFile,true));
                    out.write(element.getLink().getEvID()+"\t"+element.toString());
                    out.newLine();
                    out.close();
                }
            }
        } catch(SQLException sql){
            FrameRensaza.showStackError("SQL Error: ", sql, db);
        } catch(SBException sbe){
            SB.showStackError("Error", sbe);
        } catch (IOException ioe) {
            SB.showStackError("Error", ioe);
        } catch(RuntimeException re){
            SB.showStackError("", re);
        }
    }

    /**
     * Any click count above one runs Select.
     */
    private void jTableMatchEventsMouseClicked(MouseEvent evt) {
        if(evt.getClickCount()>1)
            this.jButtonSelectEventActionPerformed(null);
    }

    private void jButtonHelpActionPerformed(ActionEvent evt) {
        FrameRensaza.openHelp("dialogmatchevents.html");
    }

    /**
     * The same button picks a match file and, if the file already exists, reapplies the matches
     * stored in it.
     */
    private void jButtonLoadActionPerformed(ActionEvent evt) {
        try{

            JFileChooser chooser = new JFileChooser();
            FileNameExtensionFilter filter = new FileNameExtensionFilter("Text files", "txt");
            chooser.setFileFilter(filter);
            int returnVal = chooser.showOpenDialog(this);
            if(returnVal == JFileChooser.APPROVE_OPTION) {
                matchFile = chooser.getSelectedFile();
                // ".txt" is added when the chosen path lacks it, so the existence check and later
                // appends use the same file name.
                if(!matchFile.getPath().endsWith(".txt"))
                    matchFile = new File(matchFile.getPath()+".txt");
                if(matchFile.exists()){
                    this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                    BufferedReader in = new BufferedReader(new FileReader(matchFile));
                    String buff = in.readLine();
                    // event ID -> event name, one tab separated pair per line
                    HashMap<Integer, String> matches = new HashMap<Integer, String>();

                    // Lines with fewer than two tab-separated fields are skipped. A first field
                    // that is not an integer makes parseInt throw, which the catch below reports,
                    // and then no stored link is applied, because links are set only after the
                    // whole file is read.
                    while(buff != null){
                        String[] f = buff.split("\t");
                        if(f.length>1){
                            int evID = Integer.parseInt(f[0]);
                            String evName = f[1];
                            // Keyed by ID, so when the same ID appears on several lines the later
                            // name wins. For example, "12\tA" followed by "12\tB" leaves 12 mapped
                            // to "B".
                            matches.put(evID, evName);
                        }
                        buff = in.readLine();
                    }
                    in.close();

                    // Every stored name is compared with every event's text, and findLink(db,
                    // evID) is called on each equal pair. An event stored under several IDs is
                    // linked once per ID, in the HashMap's key order.
                    for(int evID : matches.keySet()){
                        for(SBEvent event : model.data) {
                            if(event.toString().equals(matches.get(evID))) {
                                event.findLink(db, evID);
                            }
                        }
                    }

                    sorter.reallocateIndexes();
                    sorter.sort(null);
                    sorter.fireTableDataChanged(); 
                }else
                    matchFile.createNewFile();
            }
        }catch(Exception ex){
            ex.printStackTrace();
            JOptionPane.showMessageDialog(this, "Error opening/reading file: "+ex.toString(), this.getTitle(), JOptionPane.ERROR_MESSAGE);
        } finally {
            // The cursor is reset on every path, including a cancelled chooser and a newly created
            // file, where it was never changed.
            this.setCursor(Cursor.getDefaultCursor());
        }
    }



    // Variables declaration - do not modify
    private javax.swing.JButton jButtonAdd;
    private javax.swing.JButton jButtonAddAll;
    private javax.swing.JButton jButtonAddSelected;
    private javax.swing.JButton jButtonCancel;
    private javax.swing.JButton jButtonExclude;
    private javax.swing.JButton jButtonHelp;
    private javax.swing.JButton jButtonLoad;
    private javax.swing.JButton jButtonMatchAll;
    private javax.swing.JButton jButtonOK;
    private javax.swing.JButton jButtonSelectEvent;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JScrollPane jScrollPane1;
    /**
     * Its selected rows are positions in the sorted view, not in model.data.
     */
    private javax.swing.JTable jTableMatchEvents;
    // End of variables declaration
}
