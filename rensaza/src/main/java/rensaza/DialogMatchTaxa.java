/*
 * Runs a modal Swing dialog that links donor taxa, held in the model's per-discipline lists, to
 * taxa found through db. Links can be made one at a time, by name, by code, from a stored data
 * source, or by adding new entries. Each discipline has a radio button and a progress bar.
 * setModel switches the table to one list, and the shared arrays nMatched and discOK, indexed by
 * model.getListIndex, keep per-discipline counts and record whether any matching ran. On OK, links
 * are copied through ws.copyLinkedTaxon, unmatched taxa are dropped from occurrences or groups,
 * and setOK is called; Cancel only disposes.
 */
package rensaza;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.DefaultCellEditor;
import javax.swing.GroupLayout;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.LayoutStyle;

import model2.AbnScheme;
import model2.Category;
import model2.Discipline;
import model2.Genus;
import model2.Project;
import model2.SBdb;
import model2.Sample;
import model2.Smpdtl;
import model2.Source;
import model2.Taxon;
import model2.TaxonOcc;
import model2.TxGroup;
import model2.Well;

import util.BareBonesBrowserLaunch;
import util.SB;
import util.SBException;
import util.SbugsFileFilter;
import util.TableSorter;

/**
 *
 * JDialog to match donor taxa to database.
 *
 *
 */
public class DialogMatchTaxa extends SBDialog {
    /**
     * Table model that holds the per-discipline taxon lists (taxa[]) and the current discID. The
     * table never shows it directly, only through sorter.
     */
    private final TableModelMatchTaxa model = new TableModelMatchTaxa();
    /**
     * Sorting view over model, and the view the JTable displays. View rows must be turned into
     * model indexes with sorter.getIndexOf before indexing model.getList(), and reallocateIndexes
     * must run whenever the active list changes or shrinks.
     */
    private final TableSorter sorter = new TableSorter(model);
    private final SBdb ws;
    private final SBdb db;
    /**
     * Chosen data source. It stays null until selectSource picks one, and while it is null
     * editTaxon and OK skip storeMatch.
     */
    private Source source;
    /**
     * Running matched count per discipline slot, indexed by model.getListIndex(discID). Each
     * matching action raises it, exclude lowers it, and setModel reloads it from
     * model.getNMatched.
     */
    private final int[] nMatched = {0,0,0,0,0};
    /**
     * Set true for a slot once any matching action (edit, match all, load, codes, add all) has run
     * on it. OK reads it to warn or, for slot 4, to refuse closing.
     */
    private final boolean[] discOK = {false,false,false,false,false};
    /**
     * Editor for table column 8. It holds four fixed occurrence types followed by db's spec types,
     * minus the one at index 0.
     */
    private final JComboBox jComboBoxOccType = new JComboBox();
    /**
     * Set in init after the components exist, and painted stretched behind jPanel1.
     */
    private java.awt.Image backgroundImage;
    /**
     * Cleared after the first prompt in editTaxon, so the data-source question is asked at most
     * once per dialog.
     */
    private boolean askDataSource = true;
    /**
     * True gives five discipline lists and occurrence pruning on OK. False gives one list at slot
     * 0, and unmatched taxa are excluded on OK.
     */
    private final boolean wellData;
    
    /**
     * initComponents must run before init, because init configures the table, bars and buttons
     * that initComponents creates. SQL and SBException come from model.init and db.
     */
    public DialogMatchTaxa(java.awt.Frame parent, boolean modal, SBdb ws, SBdb db, boolean wellData) throws java.sql.SQLException, SBException {
        super(parent, modal);
        this.ws = ws;
        this.db = db;
        this.wellData = wellData;
        setTitle("Match Taxa");
        initComponents();
        init();
    }

    /**
     * Wires model and sorter to the table, then loads the lists with model.init. It then sets up
     * the progress display for well or single-list mode, selects the first usable discipline and
     * fills the occurrence-type editor.
     */
    private void init() throws java.sql.SQLException, SBException {
        getRootPane().setDefaultButton(jButtonOK);
        model.setupTable(jTableMatchTaxa);
        sorter.addMouseListenerToHeaderInTable(jTableMatchTaxa);
        // model.init fills taxa. The progress code below reads the list sizes, so this call must
        // come first.
        model.init(ws, wellData);

        jProgressBarMicro.setStringPainted(true);
        if (wellData) {
            jProgressBarNanno.setStringPainted(true);
            jProgressBarMacro.setStringPainted(true);
            jProgressBarPaly.setStringPainted(true);
            jProgressBarEvents.setStringPainted(true);
            // Slot 4 is the events list with discID 'E'. Slots 0 to 3 take their discID from
            // SBdb.discArr.
            for (int i=0; i<5; i++) {
                char discID = i == 4 ? 'E' : SBdb.discArr[i];
                // A discipline with no taxa gets a greyed bar with no text and a disabled radio
                // button, and setDiscButton then passes over it.
                if (model.taxa[i].isEmpty()) {
                    getProgressBar(discID).setEnabled(false);
                    getProgressBar(discID).setForeground(new java.awt.Color(240,240,240));
                    getProgressBar(discID).setStringPainted(false);
                    getRadioButton(discID).setEnabled(false);
                }
                // getNMatched takes no argument, so discID is switched to each slot before the
                // count for that slot's bar is read.
                model.discID = discID;
                setProgressBar(discID, model.getNMatched(), model.taxa[i].size());
            }
        }
        else {
            // Single-list mode reuses the micro radio button and bar, relabelled, for slot 0 and
            // hides the other four pairs.
            jRadioButtonMicro.setText("Progress:");
            jProgressBarNanno.setVisible(false);
            jProgressBarNanno.setEnabled(false);
            jProgressBarMacro.setVisible(false);
            jProgressBarMacro.setEnabled(false);
            jProgressBarPaly.setVisible(false);
            jProgressBarPaly.setEnabled(false);
            jProgressBarEvents.setVisible(false);
            jProgressBarEvents.setEnabled(false);
            jRadioButtonMacro.setVisible(false);
            jRadioButtonNanno.setVisible(false);
            jRadioButtonPaly.setVisible(false);
            jRadioButtonEvents.setVisible(false);
            // In this mode every list operation works on 'M', which the code treats as slot 0.
            model.discID = 'M';
            setProgressBar('M', model.getNMatched(), model.taxa[0].size());
        }
        // Selects the first enabled discipline through setModel, which also loads nMatched for it.
        // The other slots keep nMatched at 0 until their radio button is chosen.
        setDiscButton();

        jTextFieldSource.setText("<not selected>");
        // Indexes 0 to 3 are fixed. Items from db follow in iterator order.
        jComboBoxOccType.insertItemAt("In-situ", 0);
        jComboBoxOccType.insertItemAt("Reworked", 1);
        jComboBoxOccType.insertItemAt("Caved", 2);
        jComboBoxOccType.insertItemAt("Questionable", 3);
        // Every spec type except the one returned by getSpecType(0) is added, each cast from the
        // raw iterator to String.
        java.util.Iterator it = db.getSpecTypeIterator();
        String defaultType = db.getSpecType(0);
        while (it.hasNext()) {
            String type = (String)it.next();
            if (!type.equals(defaultType)) jComboBoxOccType.addItem(type);
        }
        // The column is fetched through the header's column model, so 8 is a view column position.
        jTableMatchTaxa.getTableHeader().getColumnModel().getColumn(8).
                setCellEditor(new DefaultCellEditor(jComboBoxOccType));

        // createImage returns at once and loads later. jPanel1 passes itself as observer to
        // drawImage, so it repaints once the image is ready.
        backgroundImage = Toolkit.getDefaultToolkit().createImage(rensaza.FrameRensaza.class.getResource(
                "/rensaza/icon_new/MatchBG.png"));
    }

    /**
     * Switches the table to another discipline. The sorter's index map is rebuilt for the new list
     * before the data-changed event, then that slot's nMatched is reloaded from the model,
     * replacing the running count.
     */
    private void setModel(char discID) {
        model.discID = discID;
        sorter.reallocateIndexes();
        sorter.fireTableDataChanged();
        nMatched[model.getListIndex(model.discID)] = model.getNMatched();
    }

    /**
     * Opens DialogSelectTaxa for the single selected row, seeded with the best available guess,
     * and stores the chosen link. It needs exactly one selected row: jButtonEdit checks this, and
     * a double click selects one.
     */
    private void editTaxon() {
        int selectedRow = jTableMatchTaxa.getSelectedRow();
        // Converts the view row to a model index through sorter. wsTx is the donor whose link is
        // set below.
        Taxon wsTx = model.getList().get(sorter.getIndexOf(selectedRow));
        Taxon searchTaxon;
        boolean wasAlreadyMatched = false;
        // Asked only when no source exists and askDataSource is still true. A yes opens the source
        // chooser, which may also load matches, before the search dialog appears.
        if (source == null && askDataSource) {
            int opt = JOptionPane.showConfirmDialog(this, "Do you want to select a data source to record matches?",
                    getTitle(), JOptionPane.YES_NO_OPTION);
            if (opt == JOptionPane.YES_OPTION) jButtonSelectSourceActionPerformed(null);
            askDataSource = false;
        }
        try {
            //if new entry - try find by donor name, and if nothing found use pre-loaded search taxon
            if (sorter.getValueAt(selectedRow, 6) == null) {
                // An empty category mnemonic becomes null, so the lookup is not limited to a
                // category.
                String cat = wsTx.getCatMnem().isEmpty() ? null : wsTx.getCatMnem();
                Taxon[] txArr = db.lookupSpecies(cat, wsTx.getGenus().getGenus(), wsTx.getGenus().getSubGenus(),
                        wsTx.getSpecies(), wsTx.getSubSpecies(), wsTx.getGenus().getQ1(), wsTx.getGenus().getQ2(),
                        wsTx.getGenus().getQ3(), wsTx.getGenus().getQ4(), wsTx.getQ1(), wsTx.getQ2(), wsTx.getQ3(),
                        wsTx.getQ4());
                if (txArr != null) searchTaxon = txArr[0];
                else searchTaxon = wsTx;
            }
            else { // - use already matched taxon
                // This is the same donor object as wsTx. wasAlreadyMatched records whether it
                // already has a link, so the counter is not raised twice.
                searchTaxon = model.getList().get(sorter.getIndexOf(selectedRow));
                wasAlreadyMatched = searchTaxon.getLink() != null;
            }
            // images column of an already matched taxon: show its images
            if (wasAlreadyMatched && jTableMatchTaxa.getSelectedColumn() == 9) {
                showImages();
                return;
            }
            // The search dialog is modal, so the lines below run only after the user closes it.
            DialogSelectTaxa selectTaxon = new DialogSelectTaxa(this, true, db, true, searchTaxon);
            selectTaxon.setLocationRelativeTo(this);
            selectTaxon.setVisible(true);
            // A null selection means the dialog closed without a choice. Otherwise only the first
            // selected taxon is used.
            if (selectTaxon.selection != null) {
                wsTx.setLink(selectTaxon.selection.get(0));
                // The stored match and the commit below go through db together. An SQLException
                // triggers doRollback in the catch.
                if (source != null)source.storeMatch(db, wsTx);
                if (! wasAlreadyMatched) {
                    nMatched[model.getListIndex(model.discID)]++;
                    setProgress();
                }
                // Even replacing an existing link marks the slot as worked for OK's checks.
                discOK[model.getListIndex(model.discID)] = true;
                db.commit();
            }
            // fireTableDataChanged clears the JTable selection, so the same view row is selected
            // again afterwards.
            sorter.checkModel();
            sorter.fireTableDataChanged();
            jTableMatchTaxa.setRowSelectionInterval(selectedRow, selectedRow);
        }
        catch (java.sql.SQLException sql) {
            db.doRollback();
            FrameRensaza.showStackError("SQL Error", sql,db);
        }
        catch(RuntimeException re) { SB.showStackError("", re); }
    }

    /**
     * Opens the db image dialog for the linked taxon of the selected row. The caller must make
     * sure the row has a link. Any failure is shown as a message and printed.
     */
    void showImages() {
        Taxon taxon = model.getList().get(sorter.getIndexOf(jTableMatchTaxa.getSelectedRow())).getLink();
        try {
            DialogTaxonImages dialog = new DialogTaxonImages(this, true, db, taxon);
            SB.centreDialog(dialog);
            dialog.setVisible(true);
        }
        catch (Exception ex) {
            JOptionPane.showMessageDialog(this, ex.getMessage(), getTitle(), JOptionPane.ERROR_MESSAGE);
            ex.printStackTrace();
        }
    }
    /**
     * This method is called from within the constructor to initialize the form.
     */
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        buttonGroupDiscipline = new javax.swing.ButtonGroup();
        // Paints backgroundImage scaled to the panel's full size after the normal background. The
        // child panels are set non-opaque, so it shows through them.
        jPanel1 = new javax.swing.JPanel(){
            @Override
            protected void paintComponent(java.awt.Graphics g){
                super.paintComponent(g);
                g.drawImage(backgroundImage, 0, 0, getWidth(), getHeight(), this);
            }
        };
        jScrollPane1 = new javax.swing.JScrollPane();
        jTableMatchTaxa = new javax.swing.JTable();
        jLabel1 = new javax.swing.JLabel();
        jLabel7 = new javax.swing.JLabel();
        jPanel5 = new javax.swing.JPanel();
        jPanel4 = new javax.swing.JPanel();
        jProgressBarMicro = new javax.swing.JProgressBar();
        jProgressBarNanno = new javax.swing.JProgressBar();
        jProgressBarPaly = new javax.swing.JProgressBar();
        jProgressBarMacro = new javax.swing.JProgressBar();
        jRadioButtonNanno = new javax.swing.JRadioButton();
        jRadioButtonMacro = new javax.swing.JRadioButton();
        jRadioButtonMicro = new javax.swing.JRadioButton();
        jRadioButtonPaly = new javax.swing.JRadioButton();
        jRadioButtonEvents = new javax.swing.JRadioButton();
        jProgressBarEvents = new javax.swing.JProgressBar();
        jSeparator1 = new javax.swing.JSeparator();
        jPanel2 = new javax.swing.JPanel();
        jTextFieldSource = new javax.swing.JTextField();
        jButtonLoad = new javax.swing.JButton();
        jButtonSelectSource = new javax.swing.JButton();
        jPanel3 = new javax.swing.JPanel();
        jButtonCategories = new javax.swing.JButton();
        jButtonMatchAll = new javax.swing.JButton();
        jButtonCodes = new javax.swing.JButton();
        jButtonEdit = new javax.swing.JButton();
        jButtonWebLookup = new javax.swing.JButton();
        jButtonClean = new javax.swing.JButton();
        jButtonExclude = new javax.swing.JButton();
        jButtonWrite = new javax.swing.JButton();
        jButtonAddAll = new javax.swing.JButton();
        jButtonOK = new javax.swing.JButton();
        jSeparator2 = new javax.swing.JSeparator();
        jButtonCancel = new javax.swing.JButton();
        jButtonHelp = new javax.swing.JButton();

        // Closing the window disposes it like Cancel, without running OK's checks.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setMinimumSize(new java.awt.Dimension(600, 530));
        setModal(true);

        // The table shows the sorter, not the model, so every row index the table returns is a
        // view index.
        jTableMatchTaxa.setModel(sorter);
        // Click handling is in jTableMatchTaxaMouseClicked, which acts only on double clicks.
        jTableMatchTaxa.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                jTableMatchTaxaMouseClicked(evt);
            }
        });
        jScrollPane1.setViewportView(jTableMatchTaxa);

        jLabel1.setFont(new java.awt.Font("Tahoma", 1, 13));
        jLabel1.setForeground(new java.awt.Color(255, 255, 255));
        jLabel1.setText("Workspace...");

        jLabel7.setFont(new java.awt.Font("Tahoma", 1, 13));
        jLabel7.setText("...Database");

        jPanel5.setOpaque(false);

        jPanel4.setOpaque(false);

        jProgressBarMicro.setForeground(new java.awt.Color(255, 51, 51));

        jProgressBarNanno.setForeground(new java.awt.Color(255, 51, 51));

        jProgressBarPaly.setForeground(new java.awt.Color(255, 51, 51));
        jProgressBarPaly.setRequestFocusEnabled(false);

        jProgressBarMacro.setForeground(new java.awt.Color(255, 51, 51));

        // The five discipline radio buttons share one ButtonGroup, so only one list is active.
        // Each listener calls setModel with its discID.
        buttonGroupDiscipline.add(jRadioButtonNanno);
        jRadioButtonNanno.setText("Nanno:");
        jRadioButtonNanno.setOpaque(false);
        jRadioButtonNanno.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jRadioButtonNannoActionPerformed(evt);
            }
        });

        buttonGroupDiscipline.add(jRadioButtonMacro);
        jRadioButtonMacro.setText("Macro:");
        jRadioButtonMacro.setOpaque(false);
        jRadioButtonMacro.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jRadioButtonMacroActionPerformed(evt);
            }
        });

        buttonGroupDiscipline.add(jRadioButtonMicro);
        jRadioButtonMicro.setText("Micro:");
        jRadioButtonMicro.setOpaque(false);
        jRadioButtonMicro.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jRadioButtonMicroActionPerformed(evt);
            }
        });

        buttonGroupDiscipline.add(jRadioButtonPaly);
        jRadioButtonPaly.setText("Paly:");
        jRadioButtonPaly.setOpaque(false);
        jRadioButtonPaly.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jRadioButtonPalyActionPerformed(evt);
            }
        });

        buttonGroupDiscipline.add(jRadioButtonEvents);
        jRadioButtonEvents.setText("Events:");
        jRadioButtonEvents.setOpaque(false);
        jRadioButtonEvents.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jRadioButtonEventsActionPerformed(evt);
            }
        });

        jProgressBarEvents.setForeground(new java.awt.Color(255, 51, 51));

        // Data source panel: a read-only field that shows "id,name" of the chosen source, plus the
        // Load and chooser buttons.
        jPanel2.setBorder(javax.swing.BorderFactory.createTitledBorder(null, "Data Source", javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION, javax.swing.border.TitledBorder.DEFAULT_POSITION, null, new java.awt.Color(51, 102, 204)));
        jPanel2.setOpaque(false);

        jTextFieldSource.setBackground(new java.awt.Color(255, 255, 204));
        jTextFieldSource.setEditable(false);
        jTextFieldSource.setText("jTextField1");

        jButtonLoad.setText("Load...");
        jButtonLoad.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonLoadActionPerformed(evt);
            }
        });

        jButtonSelectSource.setText("...");
        jButtonSelectSource.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonSelectSourceActionPerformed(evt);
            }
        });

        GroupLayout jPanel2Layout = new GroupLayout(jPanel2);
        jPanel2.setLayout(jPanel2Layout);
        jPanel2Layout.setHorizontalGroup(
            jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel2Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(GroupLayout.Alignment.TRAILING, jPanel2Layout.createSequentialGroup()
                        .addComponent(jButtonLoad, GroupLayout.PREFERRED_SIZE, 78, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jButtonSelectSource, GroupLayout.PREFERRED_SIZE, 31, GroupLayout.PREFERRED_SIZE)
                        .addGap(12, 12, 12))
                    .addGroup(jPanel2Layout.createSequentialGroup()
                        .addComponent(jTextFieldSource, GroupLayout.DEFAULT_SIZE, 154, Short.MAX_VALUE)
                        .addContainerGap())))
        );
        jPanel2Layout.setVerticalGroup(
            jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel2Layout.createSequentialGroup()
                .addComponent(jTextFieldSource, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jButtonLoad)
                    .addComponent(jButtonSelectSource))
                .addContainerGap())
        );

        // Stacks the five radio button and bar rows, a separator, and the data source panel.
        GroupLayout jPanel4Layout = new GroupLayout(jPanel4);
        jPanel4.setLayout(jPanel4Layout);
        jPanel4Layout.setHorizontalGroup(
            jPanel4Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(jSeparator1)
            .addGroup(GroupLayout.Alignment.TRAILING, jPanel4Layout.createSequentialGroup()
                .addGroup(jPanel4Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jPanel2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addGroup(jPanel4Layout.createSequentialGroup()
                        .addComponent(jRadioButtonEvents)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jProgressBarEvents, GroupLayout.PREFERRED_SIZE, 117, GroupLayout.PREFERRED_SIZE))
                    .addGroup(jPanel4Layout.createSequentialGroup()
                        .addGroup(jPanel4Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(jRadioButtonNanno)
                            .addComponent(jRadioButtonMicro)
                            .addComponent(jRadioButtonPaly)
                            .addComponent(jRadioButtonMacro))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(jPanel4Layout.createParallelGroup(GroupLayout.Alignment.TRAILING, false)
                            .addComponent(jProgressBarPaly, GroupLayout.Alignment.LEADING, GroupLayout.PREFERRED_SIZE, 117, GroupLayout.PREFERRED_SIZE)
                            .addComponent(jProgressBarNanno, GroupLayout.Alignment.LEADING, GroupLayout.PREFERRED_SIZE, 117, GroupLayout.PREFERRED_SIZE)
                            .addComponent(jProgressBarMicro, GroupLayout.PREFERRED_SIZE, 117, GroupLayout.PREFERRED_SIZE)
                            .addComponent(jProgressBarMacro, GroupLayout.PREFERRED_SIZE, 117, GroupLayout.PREFERRED_SIZE))))
                .addGap(12, 12, 12))
        );
        // Radio buttons and bars are linked to equal widths here and to equal heights below, so
        // the five rows line up.
        jPanel4Layout.linkSize(javax.swing.SwingConstants.HORIZONTAL, new Component[] {jRadioButtonEvents, jRadioButtonMacro, jRadioButtonMicro, jRadioButtonNanno, jRadioButtonPaly});

        jPanel4Layout.linkSize(javax.swing.SwingConstants.HORIZONTAL, new Component[] {jProgressBarEvents, jProgressBarMacro, jProgressBarMicro, jProgressBarNanno, jProgressBarPaly});

        jPanel4Layout.setVerticalGroup(
            jPanel4Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel4Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel4Layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addComponent(jRadioButtonMicro, GroupLayout.PREFERRED_SIZE, 11, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jProgressBarMicro, GroupLayout.PREFERRED_SIZE, 17, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel4Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jRadioButtonNanno, GroupLayout.PREFERRED_SIZE, 17, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jProgressBarNanno, GroupLayout.PREFERRED_SIZE, 17, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel4Layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addComponent(jRadioButtonPaly, GroupLayout.PREFERRED_SIZE, 15, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jProgressBarPaly, GroupLayout.PREFERRED_SIZE, 17, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel4Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jRadioButtonMacro, GroupLayout.PREFERRED_SIZE, 17, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jProgressBarMacro, GroupLayout.PREFERRED_SIZE, 17, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel4Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jRadioButtonEvents, GroupLayout.PREFERRED_SIZE, 17, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jProgressBarEvents, GroupLayout.PREFERRED_SIZE, 17, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 12, Short.MAX_VALUE)
                .addComponent(jSeparator1, GroupLayout.PREFERRED_SIZE, 10, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jPanel2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
        );

        jPanel4Layout.linkSize(javax.swing.SwingConstants.VERTICAL, new Component[] {jProgressBarEvents, jProgressBarMacro, jProgressBarMicro, jProgressBarNanno, jProgressBarPaly});

        jPanel4Layout.linkSize(javax.swing.SwingConstants.VERTICAL, new Component[] {jRadioButtonEvents, jRadioButtonMacro, jRadioButtonMicro, jRadioButtonNanno, jRadioButtonPaly});

        jPanel3.setOpaque(false);

        jButtonCategories.setText("Categories...");
        jButtonCategories.setToolTipText("Match taxon categories in workspace against categories in database");
        jButtonCategories.setMargin(new java.awt.Insets(2, 8, 2, 8));
        jButtonCategories.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonCategoriesActionPerformed(evt);
            }
        });

        jButtonMatchAll.setText("Match all");
        jButtonMatchAll.setToolTipText("Attempt to match all taxa in workspace with taxa of the same nams in database");
        jButtonMatchAll.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonMatchAllActionPerformed(evt);
            }
        });

        jButtonCodes.setText("Match codes");
        jButtonCodes.setToolTipText("Use taxon codes for matching instead of taxon names");
        jButtonCodes.setMargin(new java.awt.Insets(2, 8, 2, 8));
        jButtonCodes.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonCodesActionPerformed(evt);
            }
        });

        jButtonEdit.setText("Edit/Search...");
        jButtonEdit.setToolTipText("Search for a taxon to match to");
        jButtonEdit.setMargin(new java.awt.Insets(2, 8, 2, 8));
        jButtonEdit.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonEditActionPerformed(evt);
            }
        });

        jButtonWebLookup.setText("Web lookup...");
        jButtonWebLookup.setToolTipText("Look up selected taxon on the WWW");
        jButtonWebLookup.setMargin(new java.awt.Insets(2, 8, 2, 8));
        jButtonWebLookup.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonWebLookupActionPerformed(evt);
            }
        });

        jButtonClean.setText("Edit list...");
        jButtonClean.setToolTipText("Make changes to all taxa in workspace to make more consistent");
        jButtonClean.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonCleanActionPerformed(evt);
            }
        });

        jButtonExclude.setText("Exclude");
        jButtonExclude.setToolTipText("Exclude taxa from workspace");
        jButtonExclude.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonExcludeActionPerformed(evt);
            }
        });

        jButtonWrite.setText("Write...");
        jButtonWrite.setToolTipText("Output a list of unmatched taxa to a text file");
        jButtonWrite.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonWriteActionPerformed(evt);
            }
        });

        jButtonAddAll.setText("Add all");
        jButtonAddAll.setToolTipText("Add all unmatched taxa from workspace into database");
        jButtonAddAll.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonAddAllActionPerformed(evt);
            }
        });

        // Lays out the action buttons in two columns: match actions on the left, list actions on
        // the right, with Web lookup alone in the last row.
        GroupLayout jPanel3Layout = new GroupLayout(jPanel3);
        jPanel3.setLayout(jPanel3Layout);
        jPanel3Layout.setHorizontalGroup(
            jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel3Layout.createSequentialGroup()
                .addGroup(jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                    .addComponent(jButtonCodes, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jButtonMatchAll, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jButtonWebLookup, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jButtonEdit, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jButtonCategories, GroupLayout.PREFERRED_SIZE, 93, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                    .addComponent(jButtonWrite, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jButtonAddAll, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jButtonClean, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jButtonExclude, GroupLayout.DEFAULT_SIZE, 92, Short.MAX_VALUE))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        jPanel3Layout.setVerticalGroup(
            jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel3Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel3Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jButtonCategories)
                    .addComponent(jButtonClean))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel3Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jButtonMatchAll)
                    .addComponent(jButtonExclude))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel3Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jButtonCodes)
                    .addComponent(jButtonAddAll))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel3Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jButtonEdit)
                    .addComponent(jButtonWrite))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jButtonWebLookup)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        jButtonOK.setText("OK");
        jButtonOK.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonOKActionPerformed(evt);
            }
        });

        jButtonCancel.setText("Cancel");
        jButtonCancel.setMargin(new java.awt.Insets(2, 8, 2, 8));
        jButtonCancel.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonCancelActionPerformed(evt);
            }
        });

        jButtonHelp.setText("Help");
        jButtonHelp.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonHelpActionPerformed(evt);
            }
        });

        // Right-hand column: progress panel, action buttons, then OK, Help and Cancel linked to
        // one width.
        GroupLayout jPanel5Layout = new GroupLayout(jPanel5);
        jPanel5.setLayout(jPanel5Layout);
        jPanel5Layout.setHorizontalGroup(
            jPanel5Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, jPanel5Layout.createSequentialGroup()
                .addComponent(jSeparator2)
                .addGap(20, 20, 20))
            .addGroup(jPanel5Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jButtonOK, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jButtonHelp)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jButtonCancel)
                .addGap(68, 68, 68))
            .addGroup(jPanel5Layout.createSequentialGroup()
                .addGroup(jPanel5Layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                    .addComponent(jPanel3, GroupLayout.PREFERRED_SIZE, 192, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jPanel4, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        jPanel5Layout.linkSize(javax.swing.SwingConstants.HORIZONTAL, new Component[] {jButtonCancel, jButtonHelp, jButtonOK});

        jPanel5Layout.setVerticalGroup(
            jPanel5Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel5Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jPanel4, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jPanel3, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 79, Short.MAX_VALUE)
                .addComponent(jSeparator2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGap(8, 8, 8)
                .addGroup(jPanel5Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jButtonHelp)
                    .addComponent(jButtonOK)
                    .addComponent(jButtonCancel)))
        );

        // The table on the left grows with the window. The right column is fixed at 193 wide, and
        // the two labels sit above the table at its ends.
        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(jPanel1Layout.createSequentialGroup()
                        .addComponent(jLabel1)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 451, Short.MAX_VALUE)
                        .addComponent(jLabel7))
                    .addComponent(jScrollPane1, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 609, Short.MAX_VALUE))
                .addGap(18, 18, 18)
                .addComponent(jPanel5, GroupLayout.PREFERRED_SIZE, 193, GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jPanel5, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGroup(jPanel1Layout.createSequentialGroup()
                        .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                            .addComponent(jLabel1)
                            .addComponent(jLabel7))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 514, Short.MAX_VALUE)))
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
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Leaves without OK's checks or copying links through ws. Links already set on Taxon objects
     * and matches already committed are not undone here.
     */
    private void jButtonCancelActionPerformed(ActionEvent evt) {
        dispose();
    }

    /**
     * Runs a name search for every unlinked taxon in the current list. It uses the same
     * lookupSpecies arguments as editTaxon, plus a fallback that splits the species into species
     * and subspecies. The first hit becomes the link.
     */
    private void jButtonMatchAllActionPerformed(ActionEvent evt) {
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        boolean ignoreCategory = false, askIgnoreCategory = false;
        // Marked as worked for OK even when nothing is found or an error stops the loop.
        discOK[model.getListIndex(model.discID)] = true;
        try {
            for (int i=0; i<model.getRowCount(); i++) {
                // Walks the model list in model order, not the sorted view. getRowCount and taxa
                // must therefore refer to the same discipline.
                Taxon wsTx = model.taxa[model.getListIndex(model.discID)].get(i);
                //only try find match for ones not already matched
                if (wsTx.getLink() == null) {
                    // An empty mnemonic means all categories are searched. A mnemonic db does not
                    // know triggers one yes/no for the whole run: yes searches without the
                    // category, no skips each such taxon.
                    String cat_mnem = wsTx.getCatMnem();
                    if (cat_mnem.isEmpty()) cat_mnem = null;
                    else if (db.getCategory(wsTx.getCatMnem()) == null) {
                        if (!askIgnoreCategory) {
                            askIgnoreCategory = true;
                            if (JOptionPane.showConfirmDialog(this,
                                    "Unknown category found\nDo you want to ignore unknown categories in search?",
                                    "Match Taxa", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE)
                                    == JOptionPane.YES_OPTION)
                                ignoreCategory = true;
                        }
                        if (!ignoreCategory) continue;
                        cat_mnem = null;
                    }
                    assert (cat_mnem == null || !cat_mnem.isEmpty());
                    Taxon[] txArr = db.lookupSpecies(cat_mnem, wsTx.getGenus().getGenus(),
                            wsTx.getGenus().getSubGenus(), wsTx.getSpecies(),
                            wsTx.getSubSpecies(), wsTx.getGenus().getQ1(),
                            wsTx.getGenus().getQ2(), wsTx.getGenus().getQ3(),
                            wsTx.getGenus().getQ4(),
                            wsTx.getQ1(), wsTx.getQ2(), wsTx.getQ3(), wsTx.getQ4());
                    // Fallback when nothing matched, the species is non-empty and does not start
                    // with "sp.", and the subspecies is blank. The first word becomes the species
                    // and the rest the subspecies. For example, "alba minor var" is retried as
                    // species "alba" with subspecies "minor var"; a single word is not retried.
                    if (txArr == null && wsTx.getSpecies() != null &&
                            !wsTx.getSpecies().isEmpty() && !wsTx.getSpecies().startsWith("sp.") &&
                            (wsTx.getSubSpecies() == null || wsTx.getSubSpecies().isEmpty())) {
                        String[] s = wsTx.getSpecies().split("\\s+");
                        if (s.length > 1) {
                            String species = s[0];
                            int l = 1;
                            String subSpec = s[l++];
                            while (l < s.length) subSpec += (" " + s[l++]);
                            txArr = db.lookupSpecies(cat_mnem, wsTx.getGenus().getGenus(),
                                    wsTx.getGenus().getSubGenus(), species, subSpec,
                                    wsTx.getGenus().getQ1(), wsTx.getGenus().getQ2(),
                                    wsTx.getGenus().getQ3(), wsTx.getGenus().getQ4(),
                                    wsTx.getQ1(), wsTx.getQ2(), wsTx.getQ3(), wsTx.getQ4());
                        }
                    }
                    // lookupSpecies may return several taxa. Only the first is linked and counted.
                    if (txArr != null) {
                        Taxon dbTaxon = txArr[0];
                        wsTx.setLink(dbTaxon);
                        dbTaxon.hasTypeImage();
                        nMatched[model.getListIndex(model.discID)]++;
                    }
                }
            }
        }
        catch (java.sql.SQLException sql) {
            FrameRensaza.showStackError("SQL Error", sql,db);
        }
        catch(RuntimeException re) { SB.showStackError("", re); }
        finally {
            setCursor(Cursor.getDefaultCursor());
        }
        // These run after the finally block, so after a reported error the table and bar still
        // show the matches found up to that point.
        sorter.fireTableDataChanged();
        setProgress();
    }

    private void jButtonSelectSourceActionPerformed(ActionEvent evt) {
        // false means the user is asked whether to load previous matches once a source is
        // accepted.
        selectSource(false);
    }

    private void jButtonLoadActionPerformed(ActionEvent evt) {
        load();
    }

    /**
     * Loads stored matches from the source into the unlinked taxa of the current list. With no
     * source yet, selectSource(true) runs; if accepted it calls load() itself, and this call then
     * makes its own pass, which skips the taxa linked by then. If no source was chosen it returns.
     */
    private void load() {
        if (source == null) {
            selectSource(true);
            if (source == null) return;
        }
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        // Flagged for OK before the loop, so a load that fails still counts as worked.
        discOK[model.getListIndex(model.discID)] = true;
        try {
            // One Statement is shared by every getTaxon call in the loop.
            java.sql.Statement stmt = db.getDatabase().createStatement();
            for (int i=0; i<model.getRowCount(); i++) {
                Taxon taxon = model.taxa[model.getListIndex(model.discID)].get(i);
                if (taxon.getLink() == null) {
                    // Only taxa without a link are passed in, and a link present afterwards is
                    // what gets counted.
                    source.getTaxon(db, stmt, taxon);
                    if (taxon.getLink() != null) nMatched[model.getListIndex(model.discID)]++;
                }
            }
        }
        catch (SBException ex) {
            JOptionPane.showMessageDialog(this, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
            ex.printStackTrace();
        }
        catch (java.sql.SQLException ex) {
            JOptionPane.showMessageDialog(this, ex.getMessage() + "\n" + SB.sql, "SQL Error", JOptionPane.ERROR_MESSAGE);
            ex.printStackTrace();
        }
        // Runs whether or not an exception was caught, so partial results are displayed.
        sorter.fireTableDataChanged();
        setProgress();
        setCursor(Cursor.getDefaultCursor());
    }

    private void setProgress() {
        // Redraws the current discipline's bar from the running count and the current list size,
        // which shrinks after exclude.
        setProgressBar(model.discID, nMatched[model.getListIndex(model.discID)], model.getRowCount());
    }

    /**
     * Maps a discipline character to its bar: M micro, N nanno, P paly, A macro, E events. Any
     * other character gives null.
     */
    private JProgressBar getProgressBar(char discID) {
        JProgressBar bar = null;
        switch (discID) {
            case 'M': bar = jProgressBarMicro; break;
            case 'N': bar = jProgressBarNanno; break;
            case 'P': bar = jProgressBarPaly; break;
            case 'A': bar = jProgressBarMacro; break;
            case 'E': bar = jProgressBarEvents; break;
            default: break;
        }
        return bar;
    }

    /**
     * Same character mapping as getProgressBar, for the radio buttons.
     */
    private JRadioButton getRadioButton(char discID) {
        JRadioButton button = null;
        switch (discID) {
            case 'M': button = jRadioButtonMicro; break;
            case 'N': button = jRadioButtonNanno; break;
            case 'P': button = jRadioButtonPaly; break;
            case 'A': button = jRadioButtonMacro; break;
            case 'E': button = jRadioButtonEvents; break;
            default: break;
        }
        return button;
    }

    /**
     * Shows "matched/total" and sets the percentage by integer division: 3 of 8 gives 300/8 = 37.
     * An empty list shows 0 and avoids dividing by zero. At exactly 100 the bar turns green and
     * its text is switched on.
     */
    private void setProgressBar(char discID, int nMatched, int total) {
        JProgressBar bar = getProgressBar(discID);
        bar.setString(nMatched + "/" +total);
        if (total > 0) bar.setValue(nMatched * 100 / total);
        else bar.setValue(0);
        if (bar.getValue() == 100) {
            bar.setForeground(new java.awt.Color(50,150,50));
            bar.setStringPainted(true);
        }
        bar.repaint();
    }

    /**
     * The selection order is fixed. If no button is enabled, nothing is selected, setModel is not
     * called, and nMatched stays all zero.
     */
    private void setDiscButton() {
        //select first discipline in order: micro, nanno, paly, macro, event
        if (jRadioButtonMicro.isEnabled()){
            jRadioButtonMicro.setSelected(true);
            setModel('M');
        }
        else if (jRadioButtonNanno.isEnabled()){
            jRadioButtonNanno.setSelected(true);
            setModel('N');
        }
        else if (jRadioButtonPaly.isEnabled()){
            jRadioButtonPaly.setSelected(true);
            setModel('P');
        }
        else if (jRadioButtonMacro.isEnabled()){
            jRadioButtonMacro.setSelected(true);
            setModel('A');
        }
        else if (jRadioButtonEvents.isEnabled()){
            jRadioButtonEvents.setSelected(true);
            setModel('E');
        }
    }

    /**
     * Opens one browser page per selected row. The search text is the donor string, or
     * toString(true) when that is null or empty. An exception stops the remaining rows.
     */
    private void jButtonWebLookupActionPerformed(ActionEvent evt) {
        int nRows = jTableMatchTaxa.getSelectedRowCount();
        if (nRows == 0) {
            JOptionPane.showMessageDialog(this, "No rows selected", getTitle(), JOptionPane.WARNING_MESSAGE);
            return;
        }
        WebSearch webSearch = new WebSearch();
        try {
            int[] selectedRows = jTableMatchTaxa.getSelectedRows();
            for (int i=0; i<selectedRows.length; i++) {
                // Each selected view row is converted to a model index before the list is read.
                int index = sorter.getIndexOf(selectedRows[i]);
                String name = model.getList().get(index).getDonorString();
                if (name == null || name.length() == 0) name = model.getList().get(index).toString(true);
                BareBonesBrowserLaunch.openURL(webSearch.getURL(db, name));
            }
        }
        catch (Exception ex) {
            JOptionPane.showMessageDialog(this, "Error: " + ex.getMessage(), getTitle(), JOptionPane.WARNING_MESSAGE);
            ex.printStackTrace();
        }
    }

    /**
     * Passes the current discipline's list and, in well mode only, its Discipline. The table is
     * refreshed only if the dialog reports OK.
     */
    private void jButtonCategoriesActionPerformed(ActionEvent evt) {
        try {
            DialogMatchCategories dialog = new DialogMatchCategories(this, true, ws, db,
                    model.taxa[model.getListIndex(model.discID)],
                    wellData ? Discipline.getDisc(model.discID) : null);
            dialog.setLocationRelativeTo(this);
            dialog.setVisible(true);
            if (dialog.isOK()) sorter.fireTableDataChanged();
        }
        catch (java.sql.SQLException sql) {
            FrameRensaza.showStackError("SQL Error", sql,db);
        }
        catch(RuntimeException re) { SB.showStackError("", re); }
    }

    /**
     * editTaxon reads a single selected row, so exactly one must be selected.
     */
    private void jButtonEditActionPerformed(ActionEvent evt) {
        if (jTableMatchTaxa.getSelectedRowCount() != 1) {
            JOptionPane.showMessageDialog(this,"Select one taxon", getTitle(), JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        editTaxon();
    }

    private void jButtonExcludeActionPerformed(ActionEvent evt) {
        int nRows = jTableMatchTaxa.getSelectedRowCount();
        if (nRows == 0) {
            JOptionPane.showMessageDialog(this, "No rows selected", getTitle(), JOptionPane.WARNING_MESSAGE);
            return;
        }
        if (JOptionPane.showConfirmDialog(this, "Are you sure you want to exclude " +
                (nRows > 1 ? "these " + nRows + " taxa" : "this taxon")  +
                (nRows > 1 ? "?\nThey" : "?\nIt") +
                " will be removed from all wells in the workspace when you close this dialog.",
                getTitle(), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION)
            return;
        // The selected donors are collected as objects first, because removing rows shifts the
        // model indexes the sorter maps to.
        List<Taxon> excluders = new LinkedList<>();
        int[] selectedRows = jTableMatchTaxa.getSelectedRows();
        for (int i=0; i<selectedRows.length; i++) {
            int index = sorter.getIndexOf(selectedRows[i]);
            excluders.add(model.getList().get(index));
        }
        exclude(excluders);
    }

    /**
     * Removes each given taxon from the current list by identity (==) and lowers nMatched if it
     * was linked. In well mode the matching nOcc entry is also removed, so the two lists stay
     * index-aligned.
     */
    private void exclude(List<Taxon> excluders) {
        List<Taxon> list = model.getList();
        for (int i=0; i<excluders.size(); i++) {
            Taxon donorTaxon = excluders.get(i);
            for (int j=0; j<list.size(); j++) {
                Taxon taxon = list.get(j);
                if (donorTaxon == taxon) {
                    if (taxon.getLink() != null )nMatched[model.getListIndex(model.discID)]--;
                    list.remove(j);
                    if (model.wellData) model.nOcc[model.getListIndex(model.discID)].remove(j);
                }
            }
        }
        // The index map is rebuilt for the shorter list, and the selection is cleared before
        // resorting so no stale view rows stay selected.
        sorter.reallocateIndexes();
        jTableMatchTaxa.clearSelection();
        sorter.sort(jTableMatchTaxa);
        sorter.fireTableDataChanged();
        setProgress();
    }

    /**
     * Links each unmatched donor to an existing taxon when a name lookup finds one. Otherwise it
     * adds the donor to db under a known category.
     */
    private void jButtonAddAllActionPerformed(ActionEvent evt) {
        List<Taxon> list = model.getList();
        if (list.isEmpty()) return;
        // Counts the unmatched taxa from the running total. For example, 40 taxa with 35 matched
        // gives 5; zero stops with a message.
        int toAdd = list.size() - nMatched[model.getListIndex(model.discID)];
        if (toAdd == 0) {
            JOptionPane.showMessageDialog(this, "There are no unmatched taxa to add.", getTitle(),
                    JOptionPane.WARNING_MESSAGE);
            return;
        }
        if (JOptionPane.showConfirmDialog(this,
                "WARNING: This option may add duplicate, unnecessary, or inconsistent species to your database.\n" +
                "Do you want to continue?", "Add all", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE)
                != JOptionPane.YES_OPTION)
            return;
        int nTaxa;
        try {
            nTaxa = Taxon.getNSpecies(db);
            discOK[model.getListIndex(model.discID)] = true;
            // Asks a second time when the species table already holds more than 9000 entries or
            // more than 20 would be added. For example, 500 entries with 21 to add asks again,
            // while 500 with 20 does not.
            if (nTaxa > 9000 || toAdd > 20) {
                if (JOptionPane.showConfirmDialog(this, "WARNING: There are already " + nTaxa +
                        " entries in your species dictionary.\nAre you sure you want to continue to add these "
                        + toAdd + "?", "Add all", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION)
                    return;
            }
        }
        catch (java.sql.SQLException sql) {
            FrameRensaza.showStackError("SQL Error", sql,db);
            return;
        }
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        int unknownCategory = 0;
        try {
            for (int i=0; i<list.size(); i++) {
                Taxon donor = list.get(i);
                //only do unmatched ones
                if (donor.getLink() == null) {
                    //maybe synonymy already exists
                    Taxon match = lookupTaxon(donor);
                    if (match != null) {
                        donor.setLink(match);
                        nMatched[model.getListIndex(model.discID)]++;
                    }
                    else {
                        //if linked category....
                        Category cat = db.getCategory(donor.getCatMnem());
                        // When the donor's mnemonic gives no category, one is taken from a genus
                        // lookup, but only when it returns exactly one genus. Zero or several hits
                        // leave it unknown.
                        if (cat == null) { //...otherwise lookup category from donor genus
                            Genus.Builder genBuilder =Genus.Builder.copyOf(donor.getGenus());
                            Genus[] genArr = db.lookupGenus(genBuilder);
                            if (genArr != null && genArr.length == 1) cat = genArr[0].getCategory();
                        }
                        // Taxa without a category are not added. They are counted and reported
                        // once after the loop.
                        if (cat == null) unknownCategory++;
                        else {
                            // Adds the taxon from ws data under cat and counts it as matched. The
                            // commit follows each addition, so taxa added before a later error
                            // have already been committed.
                            db.fillTaxonFromWorkspace(ws, donor, cat);
                            nMatched[model.getListIndex(model.discID)]++;
                            db.commit();
                        }
                    }
                }
            }
            if (unknownCategory > 0)
                JOptionPane.showMessageDialog(this, "" + unknownCategory +
                        ((unknownCategory > 1) ? " taxa were " : " taxon was ") +
                        "not added because the category was blank or not recognised",
                        "Match Taxa", JOptionPane.INFORMATION_MESSAGE);
        }
        catch (java.sql.SQLException sql) {
            db.doRollback();
            FrameRensaza.showStackError("SQL Error", sql,db);
        }
        catch (SBException sbe) {
            db.doRollback();
            SB.showStackError("Error", sbe);
        }
        catch(RuntimeException re) { SB.showStackError("", re); }
        finally {
            setCursor(Cursor.getDefaultCursor());
        }
        // Runs after the finally block, so whatever was linked before an error is shown.
        sorter.fireTableDataChanged();
        setProgress();
    }

    /**
     * Matches by code: each unlinked donor's donor string goes to db.lookupTaxon, and a non-null
     * result becomes the link. Only SQLException is caught here.
     */
    private void jButtonCodesActionPerformed(ActionEvent evt) {
        List<Taxon> list = model.getList();
        if (list.isEmpty()) return;
        discOK[model.getListIndex(model.discID)] = true;
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        Taxon taxon;
        int i=0;
        try {
            for (; i<list.size(); i++) {
                taxon = list.get(i);
                if (taxon.getLink() == null) {
                    Taxon link = db.lookupTaxon(taxon.getDonorString());
                    if (link != null) {
                        taxon.setLink(link);
                        nMatched[model.getListIndex(model.discID)]++;
                    }
                }
            }
        }
        catch (java.sql.SQLException sql) {
            FrameRensaza.showStackError("SQL Error", sql,db);
        }
        finally {
            setCursor(Cursor.getDefaultCursor());
        }
        sorter.fireTableDataChanged();
        setProgress();
    }

    private void jButtonCleanActionPerformed(ActionEvent evt) {
        // Opens the list editor on the current list. The table is refreshed only when it reports
        // OK.
        DialogMatchTaxaEdit dialog = new DialogMatchTaxaEdit(this, true, ws, model.getList());
        dialog.setLocationRelativeTo(this);
        dialog.setVisible(true);
        if (dialog.isOK()) sorter.fireTableDataChanged();
    }

    /**
     * Writes the current list's unmatched taxa to a text file. A dated header comes first, then
     * one taxon per line with CRLF endings, in Taxon's natural order.
     */
    private void jButtonWriteActionPerformed(ActionEvent evt) {
        java.io.File setDir;
        // The starting directory depends on os.name. Every value other than "SunOS" uses the
        // second path.
        if (System.getProperty("os.name").equals("SunOS")) setDir = new File("~/");
        else setDir = new File("\\My Documents");
        final JFileChooser jFileChooser1 = new JFileChooser();
        jFileChooser1.setCurrentDirectory(setDir);
        SbugsFileFilter filter = new SbugsFileFilter();
        filter.addExtension("txt");
        final String TEXT = "Text files";
        filter.setDescription(TEXT);
        jFileChooser1.addChoosableFileFilter(filter);
        java.text.SimpleDateFormat df = new java.text.SimpleDateFormat("dd-MMM-yyyy");
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        // 0 is JFileChooser.APPROVE_OPTION. On cancel only the cursor is reset.
        if (0 == jFileChooser1.showSaveDialog(this)) {
            try {
                String fileName = jFileChooser1.getSelectedFile().getPath();
                // ".txt" is appended only when the lower-cased path contains ".txt" nowhere. For
                // example, "taxa" becomes "taxa.txt", while "taxa.TXT" is kept.
                if (fileName.toLowerCase().indexOf(".txt") < 0 )  fileName += ".txt";
                java.io.FileWriter out = new java.io.FileWriter(fileName);
                out.write("List of unmatched taxa. Produced: " +
                        df.format(new java.util.Date()) + "\r\n\r\n");
                List<Taxon> unmatched = new java.util.LinkedList<>();
                List<Taxon> list = model.getList();
                Iterator<Taxon> it = list.iterator();
                while (it.hasNext()) {
                    Taxon taxon = (Taxon)it.next();
                    if (taxon.getLink() == null) unmatched.add(taxon);
                }
                // Collections.sort needs Taxon to be Comparable, so the order is whatever its
                // compareTo defines. The header date uses the dd-MMM-yyyy pattern.
                java.util.Collections.sort(unmatched);
                it = unmatched.iterator();
                while (it.hasNext()) out.write(it.next() + "\r\n");
                out.close();
                JOptionPane.showMessageDialog(this, "File written", getTitle(), JOptionPane.INFORMATION_MESSAGE);
            }
            catch (java.io.IOException ex) {
                JOptionPane.showMessageDialog(this, "File error: " + ex.getMessage());
            }
        }
        setCursor(Cursor.getDefaultCursor());
    }

    /**
     * Runs the final checks and writes the results back. In well mode, events must be fully
     * matched, each other discipline is either confirmed as untouched or has its matches stored
     * and copied, and then occurrences are pruned. Otherwise unmatched taxa are excluded and links
     * copied. Any "No" answer returns and keeps the dialog open.
     */
    private void jButtonOKActionPerformed(ActionEvent evt) {
        //Check all disciplines matched ok
        if (model.wellData) {
            // Slot 4 (events) blocks closing until a matching action has run on it and every event
            // taxon has a link.
            if (! discOK[4] && model.taxa[4].size() > 0) {
                JOptionPane.showMessageDialog(this, "You must match ALL event taxa", getTitle(), JOptionPane.WARNING_MESSAGE);
                return;
            }
            if (model.taxa[4].size() > 0) {
                for (Taxon taxon : model.taxa[4]) {
                    if (taxon.getLink() == null) {
                        JOptionPane.showMessageDialog(this, "You must match ALL event taxa", getTitle(), JOptionPane.WARNING_MESSAGE);
                        return;
                    }
                }
                //Copy matches to workspace
                for (int iTaxon = 0; iTaxon < model.taxa[4].size(); iTaxon++){
                    Taxon donor = model.taxa[4].get(iTaxon);
                    if (donor.getLink() != null) ws.copyLinkedTaxon(donor.getSpecID());
                }
            }

            // Slots 0 to 3. An untouched non-empty discipline needs only a confirmation, and its
            // links are then not copied to ws. A worked one may discard occurrences of its
            // unmatched taxa.
            for (int i=0; i<4; i++) {
                if (! discOK[i]  && model.taxa[i].size() > 0) {
                    if (JOptionPane.showConfirmDialog(this,
                            "You have not matched the " + SBdb.getDiscAdj(SBdb.discArr[i]) + " taxa. "
                            + "Continue to close?", "Match Taxa", JOptionPane.YES_NO_OPTION,
                            JOptionPane.QUESTION_MESSAGE)
                            != JOptionPane.YES_OPTION)
                        return;
                }
                else {
                    //protect accidental loss of occurrence records
                    if (nMatched[i] < model.taxa[i].size()) {
                        if (JOptionPane.showConfirmDialog(this,
                                "Occurrence records of unmatched " + SBdb.getDiscAdj(SBdb.discArr[i])
                                + " taxa will be discarded. Continue to close?",
                                "Match Taxa", JOptionPane.YES_NO_OPTION,
                                JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) return;
                    }
                    int nRows = model.taxa[i].size();
                    // Only linked donors whose occurrence type is not "In-situ" are stored here,
                    // with one commit per discipline. An SQL error rolls back, and closing
                    // continues.
                    if (source != null) {
                        try {
                            for (int iTaxon = 0; iTaxon < nRows; iTaxon++){
                                Taxon donor = model.taxa[i].get(iTaxon);
                                if (donor.getLink() != null && !donor.getDonorOccType().equals("In-situ")) {
                                    source.storeMatch(db, donor);
                                }
                            }
                            db.commit();
                        }
                        catch (java.sql.SQLException sqle) {
                            FrameRensaza.showStackError("Error storing matches", sqle,db);
                            db.doRollback();
                        }
                    }
                    //Copy new links to workspace
                    for (int iTaxon = 0; iTaxon < nRows; iTaxon++){
                        Taxon donor = model.taxa[i].get(iTaxon);
                        if (donor.getLink() != null) ws.copyLinkedTaxon(donor.getSpecID());
                    }
                }
            }
            //Delete well occurrence records of excluded or unmatched taxa
            try {
                // Walks every well, sample and analysis of project 0 in ws, using the list that
                // SBdb.did2i gives for each analysis's discipline.
                Project project = ws.getProject(0);
                Iterator<Well> it = project.getWellIterator();
                while (it.hasNext()) {
                    Well well = it.next();
                    Iterator<Sample> sit = well.getSamples().iterator();
                    while (sit.hasNext()) {
                        Iterator<Smpdtl> dit = sit.next().getAnalyses().iterator();
                        while (dit.hasNext()) {
                            Smpdtl dtl = dit.next();
                            int disint = SBdb.did2i(dtl.getDiscID());
                            List<Taxon> list = model.taxa[disint];
                            Iterator<TaxonOcc> oit = dtl.getOccurUnsorted().iterator();
                            while (oit.hasNext()) {
                                TaxonOcc occ = oit.next();
                                // An occurrence is removed if its taxon is no longer in that list
                                // or has no link. Otherwise, for a non-"In-situ" donor type,
                                // setFssOccType is applied to it. Iterator.remove lets the
                                // collection shrink during the walk.
                                if (!list.contains(occ.getTaxon())) oit.remove();
                                else if (occ.getTaxon().getLink() == null) oit.remove();
                                else if (!occ.getTaxon().getDonorOccType().equals("In-situ"))
                                    occ.getTaxon().setFssOccType(occ);
                            }
                            // The AbnScheme comes from the analysis header's scheme ID. Duplicates
                            // are merged only after pruning, so only the remaining occurrences
                            // take part.
                            AbnScheme abnScheme = ws.getAbnScheme(dtl.getHeader().getAbnSchID(),false);
                            dtl.mergeDuplicateOccurrences(abnScheme);
                        }
                    }
                }
            }
            catch (java.sql.SQLException sqle) {
                db.doRollback();
                FrameRensaza.showStackError("Error updating occurrences", sqle,db);
            }
            catch (SBException sbe) {
                SB.showStackError("Error updating occurrences", sbe);
            }
        }
        //no occurrence records to update for DataInput
        else {
            // Single-list mode. Unmatched taxa are excluded with the same exclude routine, then
            // removed from every TxGroup in ws. Answering no keeps the dialog open.
            if (nMatched[0] < model.taxa[0].size()) {
                if (JOptionPane.showConfirmDialog(this,
                        "Unmatched taxa will be excluded. Do you want to continue?",
                        "Match Taxa",
                        JOptionPane.YES_NO_OPTION,
                        JOptionPane.QUESTION_MESSAGE)
                        != JOptionPane.YES_OPTION) return;
                List<Taxon> excluders = new java.util.LinkedList<>();
                for (int i=0; i<model.getRowCount(); i++) {
                    Taxon taxon = model.taxa[0].get(i);
                    if (taxon.getLink() == null) excluders.add(taxon);
                }
                exclude(excluders);

                // and exclude from groups
                try {
                    // Each group member missing from the remaining list is removed with
                    // deleteTaxa. The removal list is built per member, so each call gets one
                    // taxon or none.
                    for (TxGroup grp : ws.getTxGroups()) {
                        for (Taxon t : ws.getTxGroupTaxa(grp)) {
                            List<Taxon> toRemove = new LinkedList<>();
                            if (! model.taxa[0].contains(t)) toRemove.add(t);
                            grp.deleteTaxa(toRemove);
                        }
                    }
                }
                catch (java.sql.SQLException sql) {
                    SB.showStackError("Error getting groups", sql);
                }
            }
            // Copies the links of the remaining taxa to ws by spec ID.
            int nRows = model.taxa[0].size();
            for (int iTaxon = 0; iTaxon < nRows; iTaxon++){
                Taxon donor = model.taxa[0].get(iTaxon);
                if (donor.getLink() != null) ws.copyLinkedTaxon(donor.getSpecID());
            }
        }
        // Reached only when no prompt returned early. Both modes end here.
        setOK();
    }

    /**
     * Acts on double clicks only. Column 9 opens db images of the linked taxon, after checking
     * there is a link and at least one image set. Column 3 opens ws images of the donor when the
     * model has a value there. Any other column runs editTaxon.
     */
    private void jTableMatchTaxaMouseClicked(MouseEvent evt) {
        if (evt.getClickCount() > 1) {
            try {
                //if double click on matched, pop up list of matched images
                if (jTableMatchTaxa.getSelectedColumn() == 9) {
                    int selectedRow = jTableMatchTaxa.getSelectedRow();
                    Taxon wsTx = model.getList().get(sorter.getIndexOf(selectedRow));
                    if (wsTx == null) {
                        JOptionPane.showMessageDialog(this, "No taxon selected", getTitle(), JOptionPane.INFORMATION_MESSAGE);
                        return;
                    }
                    Taxon dbTx = wsTx.getLink();
                    if (dbTx == null) {
                        JOptionPane.showMessageDialog(this, "No matched taxon", getTitle(), JOptionPane.INFORMATION_MESSAGE);
                        return;
                    }
                    // With no image sets a message is shown instead of an empty dialog.
                    if (dbTx.getImageSetCount(false) == 0) {
                        JOptionPane.showMessageDialog(this, "There are no images in the database for selected taxon.", getTitle(), JOptionPane.INFORMATION_MESSAGE);
                        return;
                    }
                    DialogTaxonImages dialog = new DialogTaxonImages(this, true, db, dbTx);
                    dialog.setLocationRelativeTo(this);
                    dialog.setVisible(true);
                    return;
                }
                if (jTableMatchTaxa.getSelectedColumn() != 3) {
                    editTaxon();
                    return;
                }
                int selectedRow = jTableMatchTaxa.getSelectedRow();
                Taxon wsTx = model.getList().get(sorter.getIndexOf(selectedRow));
                if (wsTx == null) {
                    JOptionPane.showMessageDialog(this, "No taxon selected", getTitle(), JOptionPane.INFORMATION_MESSAGE);
                    return;
                }
                // Reads the model directly with the converted index, then opens the image dialog
                // against ws rather than db.
                if (model.getValueAt(sorter.getIndexOf(selectedRow), 3) != null) {
                    DialogTaxonImages dialog = new DialogTaxonImages(this, true, ws, wsTx);
                    dialog.setLocationRelativeTo(this);
                    dialog.setVisible(true);
                    return;
                }
                JOptionPane.showMessageDialog(this, "There are no images in the database for selected taxon.", getTitle(), JOptionPane.INFORMATION_MESSAGE);
            }
            catch (Exception ex) {
                JOptionPane.showMessageDialog(this, ex.getMessage(), getTitle(), JOptionPane.ERROR_MESSAGE);
                ex.printStackTrace();
            }
        }
    }

    /**
     * Each radio button switches the active list. setModel refreshes the table and count, and the
     * bars keep their last drawn values.
     */
    private void jRadioButtonMacroActionPerformed(ActionEvent evt) {
        setModel('A');
    }

    private void jRadioButtonMicroActionPerformed(ActionEvent evt) {
        setModel('M');
    }

    private void jRadioButtonNannoActionPerformed(ActionEvent evt) {
        setModel('N');
    }

    private void jRadioButtonPalyActionPerformed(ActionEvent evt) {
        setModel('P');
    }

    private void jRadioButtonEventsActionPerformed(ActionEvent evt) {
        setModel('E');
    }

    private void jButtonHelpActionPerformed(ActionEvent evt) {
        // Opens the help page by file name through FrameRensaza.
        FrameRensaza.openHelp("dialogmatchtaxa.html");
    }

    //==================================================================================================================
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.ButtonGroup buttonGroupDiscipline;
    private javax.swing.JButton jButtonAddAll;
    private javax.swing.JButton jButtonCancel;
    private javax.swing.JButton jButtonCategories;
    private javax.swing.JButton jButtonClean;
    private javax.swing.JButton jButtonCodes;
    private javax.swing.JButton jButtonEdit;
    private javax.swing.JButton jButtonExclude;
    private javax.swing.JButton jButtonHelp;
    private javax.swing.JButton jButtonLoad;
    private javax.swing.JButton jButtonMatchAll;
    private javax.swing.JButton jButtonOK;
    private javax.swing.JButton jButtonSelectSource;
    private javax.swing.JButton jButtonWebLookup;
    private javax.swing.JButton jButtonWrite;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel7;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JPanel jPanel2;
    private javax.swing.JPanel jPanel3;
    private javax.swing.JPanel jPanel4;
    private javax.swing.JPanel jPanel5;
    private javax.swing.JProgressBar jProgressBarEvents;
    private javax.swing.JProgressBar jProgressBarMacro;
    private javax.swing.JProgressBar jProgressBarMicro;
    private javax.swing.JProgressBar jProgressBarNanno;
    private javax.swing.JProgressBar jProgressBarPaly;
    private javax.swing.JRadioButton jRadioButtonEvents;
    private javax.swing.JRadioButton jRadioButtonMacro;
    private javax.swing.JRadioButton jRadioButtonMicro;
    private javax.swing.JRadioButton jRadioButtonNanno;
    private javax.swing.JRadioButton jRadioButtonPaly;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JSeparator jSeparator1;
    private javax.swing.JSeparator jSeparator2;
    private javax.swing.JTable jTableMatchTaxa;
    private javax.swing.JTextField jTextFieldSource;
    // End of variables declaration//GEN-END:variables

    private Taxon lookupTaxon(Taxon wsTx) throws java.sql.SQLException {
        Taxon match = null;
        String cat = wsTx.getCatMnem().isEmpty() ? null : wsTx.getCatMnem();
        Taxon[] txArr = db.lookupSpecies(cat, wsTx.getGenus().getGenus(), wsTx.getGenus().getSubGenus(),
                wsTx.getSpecies(), wsTx.getSubSpecies(),
                wsTx.getGenus().getQ1(), wsTx.getGenus().getQ2(),
                wsTx.getGenus().getQ3(), wsTx.getGenus().getQ4(),
                wsTx.getQ1(), wsTx.getQ2(), wsTx.getQ3(), wsTx.getQ4());
        if (txArr != null) match = txArr[0];
        return match;
    }

    /**
     * Shows DialogSource. A non-null selection replaces source and shows it as "id,name";
     * cancelling keeps the earlier source. When the dialog is accepted, fromLoad true loads at
     * once, and otherwise the user is asked whether to load previous matches.
     */
    private void selectSource(boolean fromLoad) {
        try {
            DialogSource dialog = new DialogSource(this, true, db);
            dialog.setLocationRelativeTo(this);
            dialog.setVisible(true);
            if (dialog.selection != null) {
                source = dialog.selection;
                jTextFieldSource.setText(source.getID() + "," + source.getName());
            }
            if (dialog.isOK) {
                if (!fromLoad) {
                    int option = JOptionPane.showConfirmDialog(this,
                            "Do you want to load previous matches for this data source?",
                            "Load Matches",
                            JOptionPane.YES_NO_OPTION);
                    if (option == JOptionPane.YES_OPTION) fromLoad = true;
                }
                if (fromLoad) load();
            }
        }
        catch (java.sql.SQLException sql) {
            FrameRensaza.showStackError("SQL Error", sql,db);
        }
    }
}
