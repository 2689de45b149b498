package rensaza;

import java.util.Observer;

import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import util.TableSorter;

/**
 * Swing panel holding the well's interpretation tables, one tab per kind, plus a version selector
 * above the tabs. Because it implements java.util.Observer it can be registered with an
 * Observable, and notifications reach it through update.
 */
public class JPanelWellInterp extends JPanel implements Observer {

	// instance data
	DefaultComboBoxModel comboModelBioScheme = new DefaultComboBoxModel<>();
	/**
	 * Unlike the other tables, this model is not wrapped in a TableSorter. It is set directly on
	 * jTableLOC, so that table's row indexes are the model's own row indexes.
	 */
	LOCTableModel tableModelLOC = new LOCTableModel();

	// Sortable views over the table models
	TableSorter tableSorterChrono = new TableSorter(tableModelChrono);
	/**
	 * Each sorter wraps its model when the field is initialised. Field initialisers run top to
	 * bottom before any constructor body. Each tableModel field wrapped here must therefore hold
	 * its model by now, from its own declaration or an earlier one. A model assigned later in a
	 * constructor would leave its sorter wrapping whatever the field held at this point.
	 */
	TableSorter tableSorterLstrat = new TableSorter(tableModelLstrat);
	TableSorter tableSorterBiozones = new TableSorter(tableModelBiozones);
	TableSorter tableSorterBiocom = new TableSorter(tableModelBiocom);
	TableSorter tableSorterEnv = new TableSorter(tableModelEnv);
	TableSorter tableSorterEvents = new TableSorter(tableModelEvents);
	TableSorter tableSorterSQPicks = new TableSorter(tableModelSQPicks);
	TableSorter tableSorterIntervalComments = new TableSorter(tableModelIntervalComments);
	TableSorter tableSorterFaults = new TableSorter(tableModelFaults);
	/**
	 * These fields have no initialiser, so they stay null until initComponents creates them. Code
	 * that may run earlier has to allow for that.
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

	// Variables declaration
	private ButtonGroup buttonGroupAgeDisplay;

	/** Builds the interpretation tabs with their buttons, tables and layouts. */
	private void initComponents() {
            // Every component is created before any listener, model or layout is attached. The
            // layouts below refer to all of them at once, and a component still null when its
            // group is built would fail there. New components belong in this block, ahead of the
            // layout code that names them.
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

            // The combo starts with these four fixed entries. The listener is added only after the
            // model, so installing them does not call jComboBoxVersionActionPerformed. Later calls
            // to setModel or setSelectedItem do fire it when the selection changes.
            jComboBoxVersion.setModel(new javax.swing.DefaultComboBoxModel<String>(new String[] {"Item 1", "Item 2", "Item 3", "Item 4" }));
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
            // Each anonymous listener only forwards to a named handler. Handlers run on the event
            // dispatch thread, so slow work inside one freezes the whole panel until it returns.
            // The same holds for every listener in this method.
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
            // Swing renders tooltip text starting with <html> as HTML. <br> breaks the line and
            // <b> shows bold. Without the prefix the tags would appear literally.
            jButtonSaveAsChrono.setToolTipText("<html>Save this table to a text file<br>(<b>Hint:</b> copy table cells using <b>CTRL+C</b>)</html>");
            jButtonSaveAsChrono.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent evt) {
                    jButtonSaveAsChronoActionPerformed(evt);
                }
            });

            // Use the TableSorter model rather than the table model for viewing
            jTableChrono.setModel(tableSorterChrono);

            jTableChrono.setRowHeight(20);
            // mouseClicked is delivered once per click with a rising click count. A double click
            // arrives as an event with count 1 followed by one with count 2. A handler that acts
            // on double clicks therefore also receives the single click before it. The same holds
            // for every table listener below.
            jTableChrono.addMouseListener(new java.awt.event.MouseAdapter() {
                public void mouseClicked(java.awt.event.MouseEvent evt) {
                    jTableChronoMouseClicked(evt);
                }
            });
            // Key listeners run before the table's key bindings. If jTableChronoKeyPressed
            // consumes an event, the table's own action for that key does not run. That includes
            // the built-in Ctrl+C copy the Save as tooltip points users to. The same holds for the
            // other tables' key handlers.
            jTableChrono.addKeyListener(new java.awt.event.KeyAdapter() {
                public void keyPressed(java.awt.event.KeyEvent evt) {
                    jTableChronoKeyPressed(evt);
                }
            });
            // A JTable placed in a JScrollPane viewport shows its column header above the scrolled
            // area. Adding the table to the panel directly would drop the header.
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

            org.jdesktop.layout.GroupLayout jPanelChronoLayout = new org.jdesktop.layout.GroupLayout(jPanelChrono);
            jPanelChrono.setLayout(jPanelChronoLayout);
            // The horizontal group puts the buttons in a left column at fixed widths, mostly 83
            // px. The table takes the remaining width, preferring 592 px and able to grow without
            // limit. Above the table, the flexible gap of at least 348 px pushes Show Scheme to
            // the right edge.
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
            // Linking makes both buttons as wide as the wider of their preferred sizes. The Fill
            // button is declared at a fixed 73 px and Move at 83 px. Both end up 83 px, so the 73
            // in the horizontal group has no effect while this link stays.
            jPanelChronoLayout.linkSize(new java.awt.Component[] {jButtonFillChronoHierachy, jButtonMoveChrono}, org.jdesktop.layout.GroupLayout.HORIZONTAL);

            // This tab starts with a fixed 11 px gap instead of a container gap. Its header row
            // may therefore sit a little differently from the other tabs. Copy is held at 23 px
            // high.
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

            // Tabs are indexed in the order they are added. Chronostratigraphy 0, Biozones 1,
            // Lithostratigraphy 2, Sequence Picks 3, Palaeoenvironments 4, Bio. Comments 5,
            // Interval Comments 6, Events 7, LOC 8, Faults 9. Anything that selects or tests a tab
            // by index depends on this order, so moving an addTab call shifts every later index.
            jTabbedPaneInterpretations.addTab("Chronostratigraphy", jPanelChrono);
            // Biozone rows are shown through tableSorterBiozones, so selected row indexes are view
            // positions in that sorter.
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

            // The listener sees changes made in code as well as user choices. Both setSelectedItem
            // and a selection change inside comboModelBioScheme fire actionPerformed. A change
            // made from inside the handler itself raises no second event, because JComboBox drops
            // action events while one is still being delivered.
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
            // The Biozones header row is laid out as: column mapping, then a gap of at least 135
            // px that stretches, then the scheme label, the 206 px combo and Show. Widening the
            // panel grows only that gap, so the combo stays 206 px.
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

            // Fill and Move are both declared at 83 px. The link keeps them equal if either label
            // or margin later changes.
            jPanelBiozonesLayout.linkSize(new java.awt.Component[] {jButtonFillBiozoneHierachy, jButtonMoveBio}, org.jdesktop.layout.GroupLayout.HORIZONTAL);

            // The header controls share a baseline, so the label text lines up with the combo and
            // button text. The buttons then stack down the left, with 10 px separators between the
            // groups.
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

            // Lithostratigraphy rows are shown through tableSorterLstrat, and indexes from this
            // table are positions in the sorted view.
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
            // Each left-column button is declared with preferred 83 px and maximum
            // Short.MAX_VALUE, so the column could stretch. The width link below keeps them the
            // same width as each other. The column-mapping row is indented by a fixed 89 px,
            // roughly over the start of the table.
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
            // All ten controls in the left column take the width of the widest of them. Add, Edit
            // and the rest ask for 83 px. Fill asks only for its default size and Save as gives no
            // size at all, yet both still line up with the 83 px column. A longer label on any one
            // of them widens the whole column.
            jPanelLStratLayout.linkSize(new java.awt.Component[] {jButtonAddLith, jButtonCopyLith, jButtonDeleteLith, jButtonEditLith, jButtonFillLstratHierachy, jButtonMoveLith, jButtonSaveAsLith, jButtonSelectAllLith, jSeparator10, jSeparator11}, org.jdesktop.layout.GroupLayout.HORIZONTAL);

            // The same stacking order as the chronostratigraphy tab. Copy is fixed at 23 px high
            // and the separators at 10 px.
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

            // Sequence picks are shown through tableSorterSQPicks, and row indexes from the table
            // are sorted-view positions.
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
            // This column is 85 px, not the 83 px used on other tabs. The Show Scheme row is
            // aligned trailing, so the button sits at the right edge above the table.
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
            // Show Scheme sits alone in the top row. The closing gap of at least 250 px below Save
            // as absorbs extra height, keeping the buttons at the top while the table grows.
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
            // Palaeoenvironment rows are shown through tableSorterEnv, and the same view-index
            // rule applies.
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
            // The button column uses fixed 83 px widths and the table takes the rest from a
            // preferred 596 px.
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

            // The closing gap of at least 279 px under Save as keeps the buttons at the top as the
            // table grows, here from a preferred 508 px.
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
            // The Bio. Comments tab shows tableSorterBiocom, and its rows are positions in that
            // sorter's view.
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
            // Plain text with no <html> prefix, so this tooltip shows as a single line however
            // long it is.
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
            // The button column is a non-resizable parallel group, so its width is its widest
            // member's preferred width. Every button has a maximum of Short.MAX_VALUE and
            // stretches to that width. The longest label, for example the Events button, sets the
            // column width for all of them.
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
            // The trailing container gap stretches without limit, so the button stack stays
            // top-aligned whatever the table height.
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
            // Interval comments are shown through their own sorter, separate from the Bio.
            // Comments one.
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
            // Save as on this tab starts disabled.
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
            // Add, Edit and Delete sit in one nested group and Select all, Copy and Move in
            // another. All are 83 px and aligned trailing, so they share the same 83 px column as
            // the separator and Save as.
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
            // Save as is placed a fixed 22 px below Move, with no separator, unlike the other
            // tabs. The 279 px minimum closing gap keeps the stack at the top.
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
            // Event rows are shown through tableSorterEvents. Row indexes taken from this table
            // refer to the sorted view.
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
            // Insets are top, left, bottom, right. This gives 2 px above and below the text and 10
            // px on each side. The horizontal margin adds to the button's preferred width, which
            // feeds the events column width.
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
            // Only 6 px on each side, so the Composite label needs less width than it would with a
            // wider margin.
            jButtonCreateComposite.setMargin(new java.awt.Insets(2, 6, 2, 6));
            jButtonCreateComposite.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent evt) {
                    jButtonCreateCompositeActionPerformed(evt);
                }
            });

            jButtonEventComments.setText("Comments...");
            jButtonEventComments.setToolTipText("Create biostratigraphic comments from selected events");
            // The 10 px side margin here adds to the preferred width that the width link with
            // Composite compares.
            jButtonEventComments.setMargin(new java.awt.Insets(2, 10, 2, 10));
            jButtonEventComments.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent evt) {
                    jButtonEventCommentsActionPerformed(evt);
                }
            });

            org.jdesktop.layout.GroupLayout jPanelEventsLayout = new org.jdesktop.layout.GroupLayout(jPanelEvents);
            jPanelEvents.setLayout(jPanelEventsLayout);
            // As in the comments tab, the non-resizable group fixes the column at its widest
            // member. The stretchable buttons then fill it. The 89 px given to the Comments button
            // is its preferred width, so the column is at least that wide.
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

            // Composite and Comments share one width. Comments asks for 89 px, so Composite grows
            // to 89 px if its own preferred width is smaller.
            jPanelEventsLayout.linkSize(new java.awt.Component[] {jButtonCreateComposite, jButtonEventComments}, org.jdesktop.layout.GroupLayout.HORIZONTAL);

            // Generate sits at the top of the column, above Add. A 10 px separator then splits the
            // selection actions from Composite and Comments.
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

            // Vertical links give the four top buttons the height of the tallest. Generate and the
            // others have different margins, so without this their heights could differ.
            jPanelEventsLayout.linkSize(new java.awt.Component[] {jButtonAddEvent, jButtonDeleteEvent, jButtonEditEvent, jButtonGenerateEvents}, org.jdesktop.layout.GroupLayout.VERTICAL);

            // Copy, Move and Select all are linked to a common height separately from the group
            // above. Each set matches within itself only.
            jPanelEventsLayout.linkSize(new java.awt.Component[] {jButtonCopyEvents, jButtonMoveEvents, jButtonSelectAllEvents}, org.jdesktop.layout.GroupLayout.VERTICAL);

            // Composite and Comments are linked in both directions, horizontally above and
            // vertically here. Changing the margin or font of one resizes the other to match.
            jPanelEventsLayout.linkSize(new java.awt.Component[] {jButtonCreateComposite, jButtonEventComments}, org.jdesktop.layout.GroupLayout.VERTICAL);

            jTabbedPaneInterpretations.addTab("Events", jPanelEvents);
            // The LOC table gets the bare model, with no sorter in between. Rows stay in model
            // order, and a selected row index can be used on tableModelLOC as it stands. Inserting
            // a sorter here would break that equality for any code that relies on it.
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
            // The 8 px side margins shrink the preferred width of Save as within the LOC button
            // column.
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

            // The colour field cannot be typed into. From this panel the only way to change it is
            // a click, which goes to jTextFieldLOCColourMouseClicked. At 26 px wide it shows
            // little or no text.
            jTextFieldLOCColour.setEditable(false);
            jTextFieldLOCColour.addMouseListener(new java.awt.event.MouseAdapter() {
                public void mouseClicked(java.awt.event.MouseEvent evt) {
                    jTextFieldLOCColourMouseClicked(evt);
                }
            });

            jButtonCreateSamples.setText("Create samples...");
            // This is the longest label in the LOC column. Its preferred width, including the 8 px
            // side margins, is a main input to the column width.
            jButtonCreateSamples.setMargin(new java.awt.Insets(2, 8, 2, 8));
            jButtonCreateSamples.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent evt) {
                    jButtonCreateSamplesActionPerformed(evt);
                }
            });

            // The titled border groups the Ma and Ka choices and adds the spacing the layout below
            // leaves out.
            jPanel1.setBorder(javax.swing.BorderFactory.createTitledBorder("Display:"));
            // The group makes Ma and Ka mutually exclusive. Selecting one deselects the other, and
            // once one is selected the user cannot clear both. Ma is added while unselected and
            // selected afterwards, so the group records it as the current choice.
            buttonGroupAgeDisplay.add(jRadioButtonAgeFormatMA);
            // setSelected fires no ActionEvent, and the listener is attached only afterwards.
            // jRadioButtonAgeFormatMAActionPerformed therefore does not run for this starting
            // state, and whatever it sets up is not applied by this method.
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
            // Both radio buttons share one left edge. The trailing container gap stretches, so the
            // titled panel can be wider than its contents without moving them.
            jPanel1Layout.setHorizontalGroup(
                jPanel1Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                .add(jPanel1Layout.createSequentialGroup()
                    .addContainerGap()
                    .add(jPanel1Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                        .add(jRadioButtonAgeFormatMA)
                        .add(jRadioButtonAgeFormatKa))
                    .addContainerGap(org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
            );
            // There are no container gaps top or bottom, so the titled border alone spaces the
            // buttons vertically.
            jPanel1Layout.setVerticalGroup(
                jPanel1Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                .add(jPanel1Layout.createSequentialGroup()
                    .add(jRadioButtonAgeFormatMA)
                    .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                    .add(jRadioButtonAgeFormatKa))
            );

            // Grey (red, green and blue all 153) sets the audit line apart from the black labels.
            jLabelLOCAudit.setForeground(new java.awt.Color(153, 153, 153));
            jLabelLOCAudit.setText("Created by: on:; Modified by: on:");

            org.jdesktop.layout.GroupLayout jPanelLOCLayout = new org.jdesktop.layout.GroupLayout(jPanelLOC);
            jPanelLOC.setLayout(jPanelLOCLayout);
            // The left column is a non-resizable group. Its width comes from the widest member:
            // the 103 px separator, the button group, the label plus the 26 px colour field, or
            // the Display panel. The buttons and the Display panel stretch to that width. A fixed
            // 8 px gap separates the column from the table.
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
            // The flexible gap above jPanel1 takes all spare height. The Display panel and the
            // colour row therefore sit at the bottom of the button column, and the buttons stay at
            // the top. The audit label sits directly under the LOC table, which takes the rest of
            // the height.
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
            // This table gets no setRowHeight call, so its rows keep the look-and-feel default
            // height. The other tables set 20 px.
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
            // The Faults buttons have no fixed width. The leading group is as wide as the widest
            // preferred width, and each button keeps its own width rather than stretching.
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
            // The closing gap of at least 427 px under Delete holds the three buttons at the top
            // while the table takes the height.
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
            // The Notes button sits in the top row with the version controls, outside every tab,
            // so it stays visible whichever tab is showing.
            jButtonIGDHdrs.setText("Notes...");
            jButtonIGDHdrs.setToolTipText("Notes on use of schemes within interpretations");
            jButtonIGDHdrs.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent evt) {
                    jButtonIGDHdrsActionPerformed(evt);
                }
            });

            // The layout is built for this panel and then set on it. A GroupLayout lays out only
            // the container it was constructed with, so the two must be the same object. The same
            // holds for each tab panel's layout above.
            org.jdesktop.layout.GroupLayout layout = new org.jdesktop.layout.GroupLayout(this);
            this.setLayout(layout);
            // The top row has fixed widths: the combo 121 px and the "..." button 30 px. The
            // trailing gap stretches, so extra width goes to empty space on the right. The tabbed
            // pane spans the full width below.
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
            // The top row aligns on the text baseline. The tabbed pane has no size limits given,
            // so it takes all remaining height.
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
}
