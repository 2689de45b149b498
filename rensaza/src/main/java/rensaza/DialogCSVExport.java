/*
 * Collects the options for exporting one well's sample data to a CSV file, writes the file, and
 * remembers the options for the next use. The constructor stores the well and the analysis
 * filters, builds the widgets, and then restores the last saved option string. The radio handlers
 * enable or disable dependent options and refill the two item combos from db. The save handler
 * checks the choices, builds and sorts the taxon list, and writes headers and rows in one of three
 * layouts through writeSampleLabel, writeOccurrence, writeAggregate and getSampleTotal.
 * includeAnalysis gates every analysis those steps touch, and saveDefaults stores the options just
 * before the database commit.
 */
package rensaza;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.WindowConstants;
import javax.swing.border.TitledBorder;

import model2.AbnScheme;
import model2.Categories;
import model2.Category;
import model2.Lastval;
import model2.SBdb;
import model2.Sample;
import model2.Smpdtl;
import model2.Taxon;
import model2.TaxonOcc;
import model2.TxGroup;
import model2.TxGroupSet;
import model2.Well;

import org.jdesktop.layout.GroupLayout;

import util.SB;
import util.SBException;
import util.SbugsFileFilter;

/**
 * The widgets themselves are the record of the chosen options. The save handler and the writer
 * helpers read the radios and check boxes directly instead of taking them as arguments, so
 * changing what a widget means changes the output of every writer that reads it.
 */
public class DialogCSVExport extends JDialog {
	/**
	 * db supplies the group, set and category lists, the abundance schemes and the option storage,
	 * and its database is committed after a successful save.
	 */
	SBdb db;
	/**
	 * well provides the samples, the taxon lists, the depth lookups and the core-shift table that
	 * the export reads.
	 */
	Well well;
    /**
     * units is passed unchanged to every depth lookup on well, and the dialog never reads it
     * itself.
     */
    char units;
    /**
     * Zero in discID, analystID or analyNo matches any value in includeAnalysis.
     */
    char discID;
    /**
     * Compared with the analyst user id in each analysis header inside includeAnalysis.
     */
    int analystID;
    /**
     * Compared with each analysis's getAnalyNo, and passed together with discID and analystID to
     * well.fillTaxonList when the taxon lists are built.
     */
    int analyNo;
    /**
     * When non-null, this list alone decides which analyses are exported (see includeAnalysis).
     */
    List<Smpdtl> selectedAnalyses;
	/**
	 * These texts are both the sort combo entries and the values compared against when saving and
	 * loading the sort code.
	 */
	static String SORTFDO_STRING="First Downhole Occurrence";
    static String SORTLDO_STRING="Last Downhole Occurrence";
    static String SORTALPHA_STRING="Alphabetic";

	/**
	 * The fields must be set before initComponents and init run, because init ends in
	 * loadDefaults, which calls combo-filling handlers that read db. A SQLException from that
	 * restore escapes the constructor.
	 */
	public DialogCSVExport(Frame parent, boolean modal, SBdb db, List<Smpdtl> selectedAnalyses,Well well, char units, char discID,int analystID, int analyNo, String filename) throws SQLException {
		super(parent,modal);
		this.db=db;
		this.well=well;
		this.units=units;
		this.discID=discID;
        this.analyNo=analyNo;
		this.analystID=analystID;
		this.selectedAnalyses = selectedAnalyses;
		initComponents();
		init(filename);
	}
	/**
	 * Runs after initComponents. It replaces the designer's placeholder combo entries, and
	 * loadDefaults comes last because it selects entries in these combos.
	 */
	private void init(String filename) throws SQLException {
		setTitle("CSV File Export Options");
		jTextFieldFileName.setText(filename);
		// Pressing Enter anywhere in the dialog triggers Save.
		getRootPane().setDefaultButton(jButtonSave);
		jComboBoxPercentWhich.removeAllItems();
		jComboBoxWhichData.removeAllItems();
		jComboBoxSort.removeAllItems();
		// The first item added to an empty combo becomes its selection, so Alphabetic is the sort
		// order whenever the stored options do not pick another.
		jComboBoxSort.addItem(SORTALPHA_STRING);
		jComboBoxSort.addItem(SORTFDO_STRING);
		jComboBoxSort.addItem(SORTLDO_STRING);
		loadDefaults();
	}
	/**
	 * Creates the widgets, places the radios in five ButtonGroups so at most one radio per group
	 * can be on, and connects each listener to its handler. The layout nests six panels: the data
	 * choice, the data columns, the row preference, the output format with the percent-basis panel
	 * inside it, and the Include check boxes.
	 */
	private void initComponents() {//GEN-BEGIN:initComponents
        // buttonGroupData holds discipline, group, set and category. The other groups hold the
        // column choice, the row preference, the output format and the percent basis.
        buttonGroupData = new ButtonGroup();
        buttonGroupCols = new ButtonGroup();
        buttonGroupRowPref = new ButtonGroup();
        buttonGroupFormat = new ButtonGroup();
        buttonGroupQuant = new ButtonGroup();
        jLabel1 = new JLabel();
        jTextFieldFileName = new JTextField();
        jButtonSelectFile = new JButton();
        jPanel1 = new JPanel();
        jRadioButtonDisc = new JRadioButton();
        jRadioButtonCategory = new JRadioButton();
        jComboBoxWhichData = new JComboBox();
        jRadioButtonGroup = new JRadioButton();
        jRadioButtonSet = new JRadioButton();
        jCheckBoxSubCategories = new JCheckBox();
        jCheckBoxPrepared = new JCheckBox();
        jPanel2 = new JPanel();
        jRadioButtonIndividual = new JRadioButton();
        jRadioButtonByGroup = new JRadioButton();
        jRadioButtonTotal = new JRadioButton();
        jPanel3 = new JPanel();
        jRadioButtonSampleRows = new JRadioButton();
        jRadioButtonRowTaxa = new JRadioButton();
        jRadioButtonOccurrenceRows = new JRadioButton();
        jCheckBoxCombineAnalyses = new JCheckBox();
        jPanel4 = new JPanel();
        jRadioButtonQuant = new JRadioButton();
        jRadioButtonPercent = new JRadioButton();
        jRadioButtonSemiQuant = new JRadioButton();
        jRadioButtonRichness = new JRadioButton();
        jLabel2 = new JLabel();
        jComboBoxSort = new JComboBox();
        jPanel6 = new JPanel();
        jRadioButtonPercentDisc = new JRadioButton();
        jRadioButtonPercentCategory = new JRadioButton();
        jRadioButtonPercentGroup = new JRadioButton();
        jRadioButtonPercentSet = new JRadioButton();
        jComboBoxPercentWhich = new JComboBox();
        jRadioButtonPercentRw = new JRadioButton();
        jButtonCancel = new JButton();
        jButtonSave = new JButton();
        jButtonHelp = new JButton();
        jPanel5 = new JPanel();
        jCheckBoxUseAuthor = new JCheckBox();
        jCheckBoxShowTotals = new JCheckBox();
        jCheckBoxIncludeGroupInfo = new JCheckBox();
        jCheckBoxQual = new JCheckBox();
        jCheckBoxDepthRange = new JCheckBox();
        jCheckBoxTextLabel = new JCheckBox();
        jCheckBoxAnalyst = new JCheckBox();
        jCheckBoxSampleType = new JCheckBox();
        jCheckBoxAnalyStatus = new JCheckBox();
        jCheckBoxAlphaCodes = new JCheckBox();

        // Closing the window disposes of the dialog without storing the options, just like the
        // Close button.
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        jLabel1.setText("File:");

        // The file name changes only through init and the file chooser, never by typing.
        jTextFieldFileName.setEditable(false);
        jTextFieldFileName.setBackground(new Color(255, 255, 204));

        jButtonSelectFile.setText("...");
        jButtonSelectFile.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonSelectFileActionPerformed(evt);
            }
        });

        jPanel1.setBorder(BorderFactory.createTitledBorder(null, "Data to export", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Tahoma", 0, 11), new Color(51, 102, 204)));
        buttonGroupData.add(jRadioButtonDisc);
        jRadioButtonDisc.setText("Discipline");
        jRadioButtonDisc.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jRadioButtonDiscActionPerformed(evt);
            }
        });

        buttonGroupData.add(jRadioButtonCategory);
        jRadioButtonCategory.setText("Category:");
        jRadioButtonCategory.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jRadioButtonCategoryActionPerformed(evt);
            }
        });

        // init removes these placeholder entries, and the data handlers refill the combo.
        jComboBoxWhichData.setModel(new DefaultComboBoxModel(new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));
        buttonGroupData.add(jRadioButtonGroup);
        jRadioButtonGroup.setText("Group:");
        jRadioButtonGroup.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jRadioButtonGroupActionPerformed(evt);
            }
        });

        buttonGroupData.add(jRadioButtonSet);
        jRadioButtonSet.setText("Group set:");
        jRadioButtonSet.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jRadioButtonSetActionPerformed(evt);
            }
        });

        // This single box controls sub-category matching for both the data filter and the
        // percent-basis filter in the save handler.
        jCheckBoxSubCategories.setText("Include sub-category taxa");

        // Read by includeAnalysis, and only when no explicit analysis list was given.
        jCheckBoxPrepared.setText("Include 'Prepared' analyses");

        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(jPanel1Layout.createParallelGroup(GroupLayout.LEADING).add(jPanel1Layout.createSequentialGroup().addContainerGap().add(jPanel1Layout.createParallelGroup(GroupLayout.LEADING).add(jRadioButtonDisc).add(jPanel1Layout.createSequentialGroup().add(jRadioButtonGroup).addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED).add(jRadioButtonSet).addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED).add(jRadioButtonCategory)).add(jPanel1Layout.createSequentialGroup().add(21, 21, 21).add(jPanel1Layout.createParallelGroup(GroupLayout.LEADING).add(jCheckBoxSubCategories, GroupLayout.PREFERRED_SIZE, 184, GroupLayout.PREFERRED_SIZE).add(jComboBoxWhichData, GroupLayout.PREFERRED_SIZE, 175, GroupLayout.PREFERRED_SIZE))).add(jCheckBoxPrepared)).addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));
        jPanel1Layout.setVerticalGroup(jPanel1Layout.createParallelGroup(GroupLayout.LEADING).add(jPanel1Layout.createSequentialGroup().add(jRadioButtonDisc).addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED).add(jPanel1Layout.createParallelGroup(GroupLayout.BASELINE).add(jRadioButtonGroup).add(jRadioButtonSet).add(jRadioButtonCategory)).addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED).add(jComboBoxWhichData, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED).add(jCheckBoxSubCategories, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE).addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED, 28, Short.MAX_VALUE).add(jCheckBoxPrepared).addContainerGap()));
        jPanel2.setBorder(BorderFactory.createTitledBorder(null, "Data columns", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Tahoma", 0, 11), new Color(51, 102, 204)));
        buttonGroupCols.add(jRadioButtonIndividual);
        jRadioButtonIndividual.setText("Individual taxa");
        jRadioButtonIndividual.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jRadioButtonIndividualActionPerformed(evt);
            }
        });

        buttonGroupCols.add(jRadioButtonByGroup);
        jRadioButtonByGroup.setText("Group");
        jRadioButtonByGroup.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jRadioButtonByGroupActionPerformed(evt);
            }
        });

        // Total has no listener of its own, so selecting it directly runs no enabling logic. %
        // Reworking is one handler that selects it.
        buttonGroupCols.add(jRadioButtonTotal);
        jRadioButtonTotal.setText("Total");

        GroupLayout jPanel2Layout = new GroupLayout(jPanel2);
        jPanel2.setLayout(jPanel2Layout);
        jPanel2Layout.setHorizontalGroup(jPanel2Layout.createParallelGroup(GroupLayout.LEADING).add(jPanel2Layout.createSequentialGroup().addContainerGap().add(jPanel2Layout.createParallelGroup(GroupLayout.LEADING).add(jRadioButtonIndividual).add(jRadioButtonByGroup).add(jRadioButtonTotal)).addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));
        jPanel2Layout.setVerticalGroup(jPanel2Layout.createParallelGroup(GroupLayout.LEADING).add(jPanel2Layout.createSequentialGroup().add(jRadioButtonIndividual).addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED).add(jRadioButtonByGroup).addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED).add(jRadioButtonTotal)));
        jPanel3.setBorder(BorderFactory.createTitledBorder(null, "Column and row preference", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Tahoma", 0, 11), new Color(51, 102, 204)));
        // Neither this radio nor the occurrence-rows radio has a listener. Only the taxa-column
        // radio reacts, through its item listener.
        buttonGroupRowPref.add(jRadioButtonSampleRows);
        jRadioButtonSampleRows.setText("Matrix - samples are columns");

        buttonGroupRowPref.add(jRadioButtonRowTaxa);
        jRadioButtonRowTaxa.setText("Matrix - taxa/titles are columns");
        jRadioButtonRowTaxa.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent evt) {
                jRadioButtonRowTaxaItemStateChanged(evt);
            }
        });

        buttonGroupRowPref.add(jRadioButtonOccurrenceRows);
        jRadioButtonOccurrenceRows.setText("Occurrences on separate rows");

        // Used only in the taxa-column layout, where it merges all included analyses of a sample
        // into one row.
        jCheckBoxCombineAnalyses.setText("Combine sample analyses on same rows");

        GroupLayout jPanel3Layout = new GroupLayout(jPanel3);
        jPanel3.setLayout(jPanel3Layout);
        jPanel3Layout.setHorizontalGroup(jPanel3Layout.createParallelGroup(GroupLayout.LEADING).add(jPanel3Layout.createSequentialGroup().addContainerGap().add(jPanel3Layout.createParallelGroup(GroupLayout.LEADING).add(jRadioButtonOccurrenceRows).add(jRadioButtonRowTaxa).add(jRadioButtonSampleRows).add(jCheckBoxCombineAnalyses)).addContainerGap(26, Short.MAX_VALUE)));
        jPanel3Layout.setVerticalGroup(jPanel3Layout.createParallelGroup(GroupLayout.LEADING).add(jPanel3Layout.createSequentialGroup().add(jRadioButtonRowTaxa).addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED).add(jCheckBoxCombineAnalyses).addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).add(jRadioButtonSampleRows).addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED).add(jRadioButtonOccurrenceRows).addContainerGap()));
        jPanel4.setBorder(BorderFactory.createTitledBorder(null, "Output data format", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Tahoma", 0, 11), new Color(51, 102, 204)));
        buttonGroupFormat.add(jRadioButtonQuant);
        jRadioButtonQuant.setText("Quantitative - absolute abundance");
        jRadioButtonQuant.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jRadioButtonQuantActionPerformed(evt);
            }
        });

        buttonGroupFormat.add(jRadioButtonPercent);
        jRadioButtonPercent.setText("Quantitative - % of:");
        jRadioButtonPercent.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jRadioButtonPercentActionPerformed(evt);
            }
        });

        buttonGroupFormat.add(jRadioButtonSemiQuant);
        jRadioButtonSemiQuant.setText("Semi-quantitative");
        jRadioButtonSemiQuant.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jRadioButtonSemiQuantActionPerformed(evt);
            }
        });

        buttonGroupFormat.add(jRadioButtonRichness);
        jRadioButtonRichness.setText("Richness");
        jRadioButtonRichness.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jRadioButtonRichnessActionPerformed(evt);
            }
        });

        jLabel2.setText("Sort order:");

        // init replaces these entries with the three sort strings, and the save handler and
        // saveDefaults compare against those strings only.
        jComboBoxSort.setModel(new DefaultComboBoxModel(new String[] { "First DownHole Occurrence", "Last Downhole Occurrence" }));
        jPanel6.setBorder(BorderFactory.createLineBorder(new Color(204, 204, 204)));
        buttonGroupQuant.add(jRadioButtonPercentDisc);
        jRadioButtonPercentDisc.setText("Discipline");
        jRadioButtonPercentDisc.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jRadioButtonPercentDiscActionPerformed(evt);
            }
        });

        buttonGroupQuant.add(jRadioButtonPercentCategory);
        jRadioButtonPercentCategory.setText("Category:");
        jRadioButtonPercentCategory.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jRadioButtonPercentCategoryActionPerformed(evt);
            }
        });

        buttonGroupQuant.add(jRadioButtonPercentGroup);
        jRadioButtonPercentGroup.setText("Group:");
        jRadioButtonPercentGroup.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jRadioButtonPercentGroupActionPerformed(evt);
            }
        });

        buttonGroupQuant.add(jRadioButtonPercentSet);
        jRadioButtonPercentSet.setText("Group set:");
        jRadioButtonPercentSet.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jRadioButtonPercentSetActionPerformed(evt);
            }
        });

        jComboBoxPercentWhich.setModel(new DefaultComboBoxModel(new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));
        GroupLayout jPanel6Layout = new GroupLayout(jPanel6);
        jPanel6.setLayout(jPanel6Layout);
        jPanel6Layout.setHorizontalGroup(jPanel6Layout.createParallelGroup(GroupLayout.LEADING).add(jPanel6Layout.createSequentialGroup().addContainerGap().add(jPanel6Layout.createParallelGroup(GroupLayout.LEADING).add(jRadioButtonPercentDisc).add(jPanel6Layout.createSequentialGroup().add(jRadioButtonPercentGroup).addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED, 4, Short.MAX_VALUE).add(jRadioButtonPercentSet).addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED).add(jRadioButtonPercentCategory))).addContainerGap()).add(GroupLayout.TRAILING, jPanel6Layout.createSequentialGroup().add(19, 19, 19).add(jComboBoxPercentWhich, 0, 192, Short.MAX_VALUE).add(18, 18, 18)));
        jPanel6Layout.setVerticalGroup(jPanel6Layout.createParallelGroup(GroupLayout.LEADING).add(jPanel6Layout.createSequentialGroup().add(4, 4, 4).add(jRadioButtonPercentDisc).addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED).add(jPanel6Layout.createParallelGroup(GroupLayout.BASELINE).add(jRadioButtonPercentGroup).add(jRadioButtonPercentCategory).add(jRadioButtonPercentSet)).addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED).add(jComboBoxPercentWhich, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));
        // % Reworking belongs to the format group, not the percent-basis group. Selecting it
        // therefore clears Quantitative, Percent and the other formats.
        buttonGroupFormat.add(jRadioButtonPercentRw);
        jRadioButtonPercentRw.setText("% Reworking");
        jRadioButtonPercentRw.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jRadioButtonPercentRwActionPerformed(evt);
            }
        });

        GroupLayout jPanel4Layout = new GroupLayout(jPanel4);
        jPanel4.setLayout(jPanel4Layout);
        jPanel4Layout.setHorizontalGroup(jPanel4Layout.createParallelGroup(GroupLayout.LEADING).add(jPanel4Layout.createSequentialGroup().addContainerGap().add(jPanel4Layout.createParallelGroup(GroupLayout.LEADING).add(jRadioButtonQuant).add(jRadioButtonPercent).add(jRadioButtonSemiQuant).add(jComboBoxSort, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).add(jLabel2).add(jRadioButtonRichness).add(jPanel4Layout.createSequentialGroup().add(21, 21, 21).add(jPanel6, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)).add(jRadioButtonPercentRw)).addContainerGap()));
        jPanel4Layout.setVerticalGroup(jPanel4Layout.createParallelGroup(GroupLayout.LEADING).add(jPanel4Layout.createSequentialGroup().addContainerGap().add(jRadioButtonQuant).addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED).add(jRadioButtonPercent).addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED).add(jPanel6, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).add(18, 18, 18).add(jRadioButtonSemiQuant).addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED).add(jRadioButtonRichness).addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED).add(jRadioButtonPercentRw).addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED).add(jLabel2).addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED).add(jComboBoxSort, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addContainerGap(26, Short.MAX_VALUE)));
        jButtonCancel.setText("Close");
        jButtonCancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonCancelActionPerformed(evt);
            }
        });

        jButtonSave.setText("Save");
        jButtonSave.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonSaveActionPerformed(evt);
            }
        });

        jButtonHelp.setText("Help");
        jButtonHelp.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonHelpActionPerformed(evt);
            }
        });

        jPanel5.setBorder(BorderFactory.createTitledBorder(null, "Include", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Tahoma", 0, 11), new Color(51, 102, 204)));
        jCheckBoxUseAuthor.setText("Author and year in taxon name");

        // Read only in percent mode, where it adds a total cell, row or column ahead of the
        // percentages.
        jCheckBoxShowTotals.setText("Total count column when outputting % data");

        jCheckBoxIncludeGroupInfo.setText("Group and set name in titles");

        jCheckBoxQual.setText("Qualifiers (Rw, Cv, ?)");

        jCheckBoxDepthRange.setText("Sample depth range");

        jCheckBoxTextLabel.setText("Sample label");

        jCheckBoxAnalyst.setText("Analyst");

        jCheckBoxSampleType.setText("Sample type");

        jCheckBoxAnalyStatus.setText("Sample status (Prepared/Barren/Analysed)");

        jCheckBoxAlphaCodes.setText("Species codes");

        GroupLayout jPanel5Layout = new GroupLayout(jPanel5);
        jPanel5.setLayout(jPanel5Layout);
        jPanel5Layout.setHorizontalGroup(jPanel5Layout.createParallelGroup(GroupLayout.LEADING).add(jPanel5Layout.createSequentialGroup().addContainerGap().add(jPanel5Layout.createParallelGroup(GroupLayout.LEADING).add(jCheckBoxUseAuthor, GroupLayout.PREFERRED_SIZE, 187, GroupLayout.PREFERRED_SIZE).add(jCheckBoxQual).add(jCheckBoxDepthRange).add(jCheckBoxTextLabel).add(jCheckBoxSampleType).add(jCheckBoxAnalyst).add(jCheckBoxAnalyStatus).add(jCheckBoxShowTotals).add(jCheckBoxAlphaCodes).add(jCheckBoxIncludeGroupInfo)).addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));
        jPanel5Layout.setVerticalGroup(jPanel5Layout.createParallelGroup(GroupLayout.LEADING).add(jPanel5Layout.createSequentialGroup().add(jCheckBoxUseAuthor).addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED).add(jCheckBoxAlphaCodes).addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED).add(jCheckBoxShowTotals).add(3, 3, 3).add(jCheckBoxIncludeGroupInfo).addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED).add(jCheckBoxQual).addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED).add(jCheckBoxDepthRange).addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED).add(jCheckBoxTextLabel).addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED).add(jCheckBoxSampleType).addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED).add(jCheckBoxAnalyst).addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED).add(jCheckBoxAnalyStatus).addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.LEADING).add(layout.createSequentialGroup().addContainerGap().add(layout.createParallelGroup(GroupLayout.LEADING).add(layout.createSequentialGroup().add(jLabel1).addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED).add(jTextFieldFileName, GroupLayout.PREFERRED_SIZE, 1, Short.MAX_VALUE).addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED).add(jButtonSelectFile, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE)).add(GroupLayout.TRAILING, layout.createSequentialGroup().add(layout.createParallelGroup(GroupLayout.LEADING).add(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).add(jPanel4, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)).addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED).add(layout.createParallelGroup(GroupLayout.TRAILING).add(jPanel5, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).add(layout.createSequentialGroup().add(jButtonSave).addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED).add(jButtonHelp).addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED).add(jButtonCancel)).add(jPanel3, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).add(GroupLayout.LEADING, jPanel2, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))).addContainerGap()));
        // Gives Save, Help and Close the same width.
        layout.linkSize(new Component[] {jButtonCancel, jButtonHelp, jButtonSave}, GroupLayout.HORIZONTAL);

        layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.LEADING).add(GroupLayout.TRAILING, layout.createSequentialGroup().addContainerGap().add(layout.createParallelGroup(GroupLayout.BASELINE).add(jLabel1).add(jTextFieldFileName, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).add(jButtonSelectFile)).add(layout.createParallelGroup(GroupLayout.TRAILING).add(layout.createSequentialGroup().add(11, 11, 11).add(jPanel2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED).add(jPanel3, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED).add(jPanel5, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)).add(layout.createSequentialGroup().addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED).add(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED).add(jPanel4, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))).addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED).add(layout.createParallelGroup(GroupLayout.BASELINE).add(jButtonCancel).add(jButtonSave).add(jButtonHelp)).addContainerGap()));
        // Sizes the dialog to the preferred sizes of its layout.
        pack();
    }//GEN-END:initComponents
	//GEN-LINE:variables
    private JLabel jLabel1;
    private JButton jButtonSelectFile;
    private JTextField jTextFieldFileName;
    private JLabel jLabel2;
    private JPanel jPanel1;
    private JPanel jPanel2;
    private JPanel jPanel3;
    private JPanel jPanel4;
    private JPanel jPanel5;
    private JButton jButtonCancel;
    private JButton jButtonSave;
    private JComboBox jComboBoxSort;
    private ButtonGroup buttonGroupQuant;
    private ButtonGroup buttonGroupFormat;
    private ButtonGroup buttonGroupRowPref;
    private ButtonGroup buttonGroupCols;
    private ButtonGroup buttonGroupData;
    private JCheckBox jCheckBoxDepthRange;
    private JCheckBox jCheckBoxTextLabel;
    private JCheckBox jCheckBoxQual;
    private JCheckBox jCheckBoxIncludeGroupInfo;
    private JCheckBox jCheckBoxShowTotals;
    private JCheckBox jCheckBoxUseAuthor;
    private JCheckBox jCheckBoxAlphaCodes;
    private JCheckBox jCheckBoxAnalyStatus;
    private JCheckBox jCheckBoxAnalyst;
    private JPanel jPanel6;
    private JButton jButtonHelp;
    private JRadioButton jRadioButtonPercentSet;
    private JRadioButton jRadioButtonPercentGroup;
    private JRadioButton jRadioButtonPercentCategory;
    private JRadioButton jRadioButtonPercentDisc;
    private JComboBox jComboBoxPercentWhich;
    private JRadioButton jRadioButtonRichness;
    private JRadioButton jRadioButtonSemiQuant;
    private JRadioButton jRadioButtonPercent;
    private JRadioButton jRadioButtonQuant;
    private JCheckBox jCheckBoxPrepared;
    private JRadioButton jRadioButtonSet;
    private JRadioButton jRadioButtonGroup;
    private JRadioButton jRadioButtonCategory;
    private JComboBox jComboBoxWhichData;
    private JRadioButton jRadioButtonDisc;
    private JCheckBox jCheckBoxSubCategories;
    private JRadioButton jRadioButtonSampleRows;
    private JRadioButton jRadioButtonRowTaxa;
    private JRadioButton jRadioButtonOccurrenceRows;
    private JRadioButton jRadioButtonTotal;
    private JRadioButton jRadioButtonPercentRw;
    private JRadioButton jRadioButtonByGroup;
    private JRadioButton jRadioButtonIndividual;
    private JCheckBox jCheckBoxSampleType;
    private JCheckBox jCheckBoxCombineAnalyses;
	//GEN-END:variables

	private void jButtonHelpActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonHelpActionPerformed
        // Opens this dialog's help page through FrameRensaza.
        FrameRensaza.openHelp("dialogcsvexportoptions.html");
    }//GEN-LAST:event_jButtonHelpActionPerformed

	/**
	 * Group columns need a group set, so leaving the set choice moves a group-column selection
	 * back to individual taxa. The move happens before the option is disabled.
	 */
	private void jRadioButtonDiscActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jRadioButtonDiscActionPerformed
		// With the combo empty, saveDefaults stores "---" as the data item, and loadDefaults then
		// skips the item search.
		jComboBoxWhichData.removeAllItems();
		jComboBoxWhichData.setEnabled(false);
		jRadioButtonByGroup.setEnabled(false);
		if (jRadioButtonByGroup.isSelected()) {
			jRadioButtonIndividual.setSelected(true);
		}
	}//GEN-LAST:event_jRadioButtonDiscActionPerformed

	/**
	 * Groups are copied into a new list before sorting, so the list returned by db is not
	 * reordered.
	 */
	private void jRadioButtonGroupActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jRadioButtonGroupActionPerformed
        try {
            jComboBoxWhichData.removeAllItems();
            jComboBoxWhichData.setEnabled(true);
            // A group-column selection is moved to Individual before that option is disabled, in
            // the same way as the discipline handler.
            if (jRadioButtonByGroup.isSelected()) {
                jRadioButtonIndividual.setSelected(true);
            }
            jRadioButtonByGroup.setEnabled(false);
            List<TxGroup> groups = new LinkedList<TxGroup> ( db.getTxGroups());
            // Uses TxGroup's own ordering.
            Collections.sort(groups);
            for(TxGroup group:groups){
                jComboBoxWhichData.addItem(group);
            }
        } catch (SQLException se) {
            // On failure a message box shows the error with SB.sql appended. The combo keeps
            // whatever entries were added before the failure.
            JOptionPane.showMessageDialog(null, "Error: " + se.getMessage() + "\nSQL: " + SB.sql, "SQL Error", JOptionPane.ERROR_MESSAGE);
        }                                            
	}//GEN-LAST:event_jRadioButtonGroupActionPerformed

	/**
	 * Group columns are offered only while Group set is the data choice.
	 */
	private void jRadioButtonSetActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jRadioButtonSetActionPerformed

		// Enabling Group columns here is the only path into the group-column branches of the save
		// handler. When loadDefaults calls this after selecting Set, the first branch runs.
		if (jRadioButtonSet.isSelected()) {
			jRadioButtonByGroup.setEnabled(true);
		} else {
			jRadioButtonByGroup.setEnabled(false);
			if (jRadioButtonByGroup.isSelected()) {
				jRadioButtonByGroup.setSelected(false);
			}
		}

		try {
			jComboBoxWhichData.removeAllItems();
			jComboBoxWhichData.setEnabled(true);
			// db returns the sets already sorted, so they are added without copying or sorting.
			for(TxGroupSet set:db.getTxGroupSetsSorted()){
				jComboBoxWhichData.addItem(set);
			}
		} catch (SQLException se) {
			JOptionPane.showMessageDialog(null, "Error: " + se.getMessage() + "\nSQL: " + SB.sql, "SQL Error", JOptionPane.ERROR_MESSAGE);
		}
	}//GEN-LAST:event_jRadioButtonSetActionPerformed

	/**
	 * Unlike the set choice, a category never offers group columns, so they are cleared and
	 * disabled here.
	 */
	private void jRadioButtonCategoryActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jRadioButtonCategoryActionPerformed
		if (jRadioButtonByGroup.isSelected()) {
			jRadioButtonIndividual.setSelected(true);
		}
		jRadioButtonByGroup.setEnabled(false);
		jComboBoxWhichData.removeAllItems();
		jComboBoxWhichData.setEnabled(true);
		try {
			// The save handler reads the chosen entry back through Categories.getCatmnem as the
			// category code that filterTaxa matches.
			db.fillCatCombo(jComboBoxWhichData, false,null);
		} catch (SQLException sql) {
                    // Category errors go through FrameRensaza.showStackError, while the group and
                    // set handlers use a plain message box.
                    FrameRensaza.showStackError("SQL Error",sql,db);
		}
	}//GEN-LAST:event_jRadioButtonCategoryActionPerformed

	private void jRadioButtonPercentDiscActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jRadioButtonPercentDiscActionPerformed
		// The discipline basis needs no item. The empty combo makes the title row name the
		// discipline noun and makes saveDefaults store "---".
		jComboBoxPercentWhich.removeAllItems();
		jComboBoxPercentWhich.setEnabled(false);            
	}//GEN-LAST:event_jRadioButtonPercentDiscActionPerformed

	private void jRadioButtonPercentCategoryActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jRadioButtonPercentCategoryActionPerformed
		// The percent-basis handlers refill only the percent combo and leave the column options
		// alone.
		jComboBoxPercentWhich.removeAllItems();
		jComboBoxPercentWhich.setEnabled(true);
		try {
			db.fillCatCombo(jComboBoxPercentWhich, false, null);
		} catch (SQLException sql) {
			FrameRensaza.showStackError("SQL Error",sql,db);
		}
	}//GEN-LAST:event_jRadioButtonPercentCategoryActionPerformed

	private void jRadioButtonPercentGroupActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jRadioButtonPercentGroupActionPerformed
		try {
			jComboBoxPercentWhich.removeAllItems();
			jComboBoxPercentWhich.setEnabled(true);
			// Copied and sorted, as in the data Group handler, so the list from db keeps its
			// order.
			List<TxGroup> groups = new LinkedList<TxGroup> ( db.getTxGroups());
            Collections.sort(groups);
			for(TxGroup group:groups){
				jComboBoxPercentWhich.addItem(group);
			}
		} catch (SQLException se) {
			JOptionPane.showMessageDialog(null, "Error: " + se.getMessage() + "\nSQL: " + SB.sql, "SQL Error", JOptionPane.ERROR_MESSAGE);
		}
	}//GEN-LAST:event_jRadioButtonPercentGroupActionPerformed

	private void jRadioButtonPercentSetActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jRadioButtonPercentSetActionPerformed

		try {
			jComboBoxPercentWhich.removeAllItems();
			jComboBoxPercentWhich.setEnabled(true);
			// db returns the sets already sorted.
			for(TxGroupSet groupSet:db.getTxGroupSetsSorted()){
                jComboBoxPercentWhich.addItem(groupSet);
			}
		} catch (SQLException se) {
			JOptionPane.showMessageDialog(null, "Error: " + se.getMessage() + "\nSQL: " + SB.sql, "SQL Error", JOptionPane.ERROR_MESSAGE);
		}
	}//GEN-LAST:event_jRadioButtonPercentSetActionPerformed


	private void jRadioButtonPercentActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jRadioButtonPercentActionPerformed
		// Percent enables the totals box, while Quantitative, semi-quantitative and Richness
		// disable it.
		jCheckBoxShowTotals.setEnabled(true);
		setPercentOptions(true);
	}//GEN-LAST:event_jRadioButtonPercentActionPerformed

	private void jRadioButtonRichnessActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jRadioButtonRichnessActionPerformed
		// Richness turns off the percent basis and the totals box. Individual disables this radio
		// and setOptionsForTotal enables it again.
		jCheckBoxShowTotals.setEnabled(false);
		setPercentOptions(false);
	}//GEN-LAST:event_jRadioButtonRichnessActionPerformed

	private void jRadioButtonByGroupActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jRadioButtonByGroupActionPerformed
		// Group columns hold aggregates only, so the taxon-level options are switched off.
		setOptionsForTotal();
	}//GEN-LAST:event_jRadioButtonByGroupActionPerformed

	private void jRadioButtonIndividualActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jRadioButtonIndividualActionPerformed
		// Individual taxa cannot show richness, so that format is cleared. Semi-quantitative and
		// the taxon-level boxes become available again.
		jRadioButtonRichness.setEnabled(false);
		jRadioButtonRichness.setSelected(false);
		jRadioButtonSemiQuant.setEnabled(true);
		jCheckBoxQual.setEnabled(true);
		jCheckBoxUseAuthor.setEnabled(true);
		jCheckBoxAlphaCodes.setEnabled(true);
		// Group and set names exist only for a group set, so the group-info box follows the data
		// choice.
		if (jRadioButtonSet.isSelected()) {
			jCheckBoxIncludeGroupInfo.setEnabled(true);
		} else {
			jCheckBoxIncludeGroupInfo.setEnabled(false);
		}
	}//GEN-LAST:event_jRadioButtonIndividualActionPerformed

	private void jRadioButtonSemiQuantActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jRadioButtonSemiQuantActionPerformed
		// Semi-quantitative cells show abundance text, so there is no basis and no total.
		jCheckBoxShowTotals.setEnabled(false);
		setPercentOptions(false);
	}//GEN-LAST:event_jRadioButtonSemiQuantActionPerformed

	private void jRadioButtonQuantActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jRadioButtonQuantActionPerformed
		// Absolute counts need no basis and no total column.
		jCheckBoxShowTotals.setEnabled(false);
		setPercentOptions(false);
	}//GEN-LAST:event_jRadioButtonQuantActionPerformed

	/**
	 * Checks each option group in turn and stops at the first one with nothing selected, so the
	 * user is warned about one missing choice at a time. It then writes the file in the chosen
	 * layout and stores the options.
	 */
	private void jButtonSaveActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonSaveActionPerformed
        // The checks follow the panels from data choice to format. Each one returns before any
        // file is touched.
        if (buttonGroupData.getSelection() == null) {
            JOptionPane.showMessageDialog(this, "Select discipline/category/group/group set", "Warning", JOptionPane.WARNING_MESSAGE);
            return;
        }
        if (buttonGroupCols.getSelection() == null) {
            JOptionPane.showMessageDialog(this, "Select individual/total", "Warning", JOptionPane.WARNING_MESSAGE);
            return;
        }
        if (buttonGroupRowPref.getSelection() == null) {
            JOptionPane.showMessageDialog(this, "Select which order you prefer for the output file, row/columns/occurrences", "Warning", JOptionPane.WARNING_MESSAGE);
            return;
        }
        if (buttonGroupFormat.getSelection() == null) {
            JOptionPane.showMessageDialog(this, "Select absolute/percentage/semi-quantitative/diversity option", "Warning", JOptionPane.WARNING_MESSAGE);
            return;
        }
        // A basis is required only for the plain percent format.
        if (jRadioButtonPercent.isSelected() && buttonGroupQuant.getSelection() == null) {
            JOptionPane.showMessageDialog(this, "Select option for basis for calculating percentage", "Warning", JOptionPane.WARNING_MESSAGE);
            return;
        }
        
        // The name shown in the read-only field is the one written.
        String fileName = jTextFieldFileName.getText();
        File test = new File(fileName);
        if (test.exists()) {
            // No opens the chooser to pick another name. Cancel or closing the box ends the save
            // without writing.
            int option = JOptionPane.showConfirmDialog(this, "Overwrite file '" + fileName + "?", getTitle(), JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
            if (option == JOptionPane.CANCEL_OPTION || option == JOptionPane.CLOSED_OPTION) {
                return;
            } else if (option == JOptionPane.NO_OPTION) {
                // The chooser runs with a null event. If it is cancelled the field keeps its text,
                // the comparison below matches, and the save ends: "a.csv" is still "a.csv", so
                // nothing is written. A newly chosen name is not asked about again.
                jButtonSelectFileActionPerformed(null);
                if (fileName.equals(jTextFieldFileName.getText())) {
                    return;
                }
                fileName = jTextFieldFileName.getText();
            }
        }

        // The finally block below restores the cursor, including after the early returns inside
        // the try.
        this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        // At most one of these three is set, matching the data radio, and all three stay null for
        // discipline data.
        String catMnem = null;
        TxGroup group = null;
        TxGroupSet set = null;
        FileWriter out = null;
        try {
            if (jRadioButtonGroup.isSelected()) {
                // These casts rely on the Group and Set handlers having filled the combo with
                // TxGroup and TxGroupSet objects.
                group = (TxGroup) jComboBoxWhichData.getSelectedItem();
            } else if (jRadioButtonCategory.isSelected()) {
                catMnem = Categories.getCatmnem(jComboBoxWhichData);
            } else if (jRadioButtonSet.isSelected()) {
                set = (TxGroupSet) jComboBoxWhichData.getSelectedItem();
                set.getGroups();
            }

            // The file is opened before any taxon or sample work, so a later error or Cancel
            // leaves it partly written.
            out = new FileWriter(fileName);
            List taxa = new LinkedList();
            // Starts from the taxa the well yields for the discipline, analyst and suite filters
            // given to the constructor.
            well.fillTaxonList(taxa, discID, analystID, analyNo);
            // With discipline data the full taxon list is kept; any other choice narrows it to the
            // chosen category, group or set.
            if (!jRadioButtonDisc.isSelected()) {
                filterTaxa(taxa, group, catMnem, set, jCheckBoxSubCategories.isSelected());
            }
            // Runs after the selection filter, so a taxon kept in the end passed both filters.
            filterTaxaFromSamples(taxa);
            // totalTaxa holds the taxa whose counts form each sample total in percent mode. With
            // the discipline as the basis it stays unfiltered.
            List totalTaxa = new LinkedList();
            // At most one of these three is set, matching the percent-basis radio.
            TxGroup percentGroup = null;
            String percentCatMnem = null;
            TxGroupSet percentSet = null;
            if (jRadioButtonPercent.isSelected()) {
                // Only in percent mode is totalTaxa filled. In every other mode it stays empty, so
                // each getSampleTotal sum comes out 0.
                well.fillTaxonList(totalTaxa, discID, analystID, analyNo);
                if (jRadioButtonPercentGroup.isSelected()) {
                    percentGroup = (TxGroup) jComboBoxPercentWhich.getSelectedItem();
                } else if (jRadioButtonPercentCategory.isSelected()) {
                    percentCatMnem = Categories.getCatmnem(jComboBoxPercentWhich);
                } else if (jRadioButtonPercentSet.isSelected()) {
                    percentSet = (TxGroupSet) jComboBoxPercentWhich.getSelectedItem();
                }
                if (!jRadioButtonPercentDisc.isSelected()) {
                    // The basis list is filtered separately from the data list, so with a group as
                    // data and a category as basis each cell is a share of that category's total.
                    filterTaxa(totalTaxa, percentGroup, percentCatMnem, percentSet, jCheckBoxSubCategories.isSelected());
                }
            }
            // The genus sort sets a base order. The downhole sorts then reorder it, with 0 for
            // first and 1 for last downhole occurrence; the alphabetic choice keeps the genus
            // order.
            Taxon.sort(taxa, Taxon.SortOrder.SORT_GENUS );
            // The sort combo holds the three sort strings from init, so the selection is compared
            // by equality with them.
            if (jComboBoxSort.getSelectedItem().equals(SORTFDO_STRING)) {
                well.sortTaxonList(taxa, discID, 0);
            } else if (jComboBoxSort.getSelectedItem().equals(SORTLDO_STRING)) {
                well.sortTaxonList(taxa, discID, 1);
            }
            // The first line of the file names the well, the data choice and the format, and it
            // ends with a comma.
            out.write("Sample data for well: " + well.getWellName());
            if (catMnem != null) {
                out.write(", Category " + catMnem);
            } else if (group != null) {
                out.write(", Group: " + group.getName());
            } else if (set != null) {
                out.write(", Group Set: " + set.getName());
            }
            // The header names the percent basis: the discipline noun, or the toString of the
            // chosen combo entry.
            if (jRadioButtonPercent.isSelected()) {
                out.write(", Percentage of taxa within/against " + (jRadioButtonPercentDisc.isSelected() ? SBdb.getDiscNoun(discID) : jComboBoxPercentWhich.getSelectedItem()));
            } else if (jRadioButtonRichness.isSelected()) {
                out.write(", Diversity");
            } else if (jRadioButtonPercentRw.isSelected()) {
                out.write(", % Reworking");
            }
            out.write(",\n");
            // Counts output columns for the spreadsheet-width warning given after the file is
            // closed.
            int nColumns = 0;

            // Depth corrections are asked for at most once per sample type, and only when the well
            // has core-shift entries. The answer applies to every sample of that type. Cancel ends
            // the export with the default cursor.
            boolean useCoreCorrections = false;
            boolean useCuttingCorrections = false;
            boolean askCores = false;
            boolean askCuttings = false;
            Iterator sampleIt = well.getSamples().iterator();
            while (sampleIt.hasNext()) {
                Sample sample = (Sample) sampleIt.next();
                // Only "CO" and "CU" sample types lead to a prompt, and each type is asked about
                // only once per save.
                if (sample.getType().equals("CO") && !askCores) {
                    askCores = true;
                    if (well.getCoreShift().getSize() > 0) {
                        int option = JOptionPane.showConfirmDialog(this, "Do you want to output core-corrected depths for Core samples?", getTitle(), JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
                        // This return happens inside the try, so the finally block closes the
                        // writer. It also skips saveDefaults and the commit.
                        if (option == JOptionPane.CANCEL_OPTION) {
                            this.setCursor(Cursor.getDefaultCursor());
                            return;
                        } else if (option == JOptionPane.YES_OPTION) {
                            useCoreCorrections = true;
                        }
                    }
                } else if (sample.getType().equals("CU") && !askCuttings) {
                    askCuttings = true;
                    if (well.getCoreShift().getSize() > 0) {
                        int option = JOptionPane.showConfirmDialog(this, "Do you want to output core-corrected depths for Cuttings?", getTitle(), JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
                        if (option == JOptionPane.CANCEL_OPTION) {
                            this.setCursor(Cursor.getDefaultCursor());
                            return;
                        } else if (option == JOptionPane.YES_OPTION) {
                            useCuttingCorrections = true;
                        }
                    }
                }
            }
            // Computed once per save and passed to every label writer, so all analyst cells use
            // the same suffix rule.
            boolean multipleSuiteNos=hasMultipleSuiteNos();

            // Get sample headers
            if (jRadioButtonSampleRows.isSelected()) {
                // Top depth row
                out.write("Samples");
                // The sample-column header starts with an optional top-depth row: "Samples,top,",
                // the group-info pads, then one top depth per included analysis. Later header rows
                // start with an empty cell, so their labels line up in the second column.
                if (jCheckBoxDepthRange.isSelected()) {
                    sampleIt = well.getSamples().iterator();
                    out.write(",top");
                    out.write(",");
                    if (jCheckBoxIncludeGroupInfo.isSelected() && set != null) {
                        out.write(",");                         // for group name
                        if (jRadioButtonIndividual.isSelected()) {
                            out.write(","); 	// for one of nColumns
                        }
                    }
                    while (sampleIt.hasNext()) {
                        Sample sample = (Sample) sampleIt.next();
                        // A sample with two included analyses gets two columns, and each of them
                        // repeats the sample's depth.
                        for (int i = 0; i < sample.getAnalyses().size(); i++) {
                            Smpdtl smpdtl = (Smpdtl) sample.getAnalyses().get(i);
                            if (includeAnalysis(smpdtl)) {
                                try {
                                    // A sample without a top depth leaves an empty cell. A failed
                                    // lookup writes "null", so the columns stay aligned.
                                    if (sample.hasTopDepth()) {
                                        out.write(SB.floatString(well.getSampleTopDepth(sample, units, useCoreCorrections, useCuttingCorrections), 2));
                                    }
                                    out.write(",");
                                } catch (SBException se) {
                                    out.write("null,");
                                }
                            }
                        }
                    }
                    out.write('\n');
                }
                sampleIt = well.getSamples().iterator();
                // This row starts ",base," or ",depth,": an empty first cell, the label, and an
                // empty cell under the category column.
                out.write(",");
                if (jCheckBoxDepthRange.isSelected()) {
                    out.write("base");
                } else {
                    out.write("depth");
                }
                out.write(",");
                // With a set and group info there is one pad for the set-name cell, plus one for
                // the group-name cell under Individual columns. nColumns counts both.
                if (jCheckBoxIncludeGroupInfo.isSelected() && set != null) {
                    out.write(",");                         // for group name
                    if (jRadioButtonIndividual.isSelected()) {
                        out.write(",");
                        nColumns++; 	// for one of nColumns
                    }
                    nColumns++;
                }
                // Two counts for the title and category columns, then one per analysis below.
                nColumns += 2;
                while (sampleIt.hasNext()) {
                    Sample sample = (Sample) sampleIt.next();
                    for (int i = 0; i < sample.getAnalyses().size(); i++) {
                        Smpdtl smpdtl = (Smpdtl) sample.getAnalyses().get(i);
                        if (includeAnalysis(smpdtl)) {
                            try {
                                String sampString = "";
                                if (jCheckBoxDepthRange.isSelected()) {
                                    // With a depth range, this row shows the top or base depth
                                    // according to db.useSampleTops(). Without a range it shows
                                    // the single sample depth.
                                    if (db.useSampleTops() && sample.hasTopDepth()) {
                                        sampString += well.getSampleTopDepth(sample, units, useCoreCorrections, useCuttingCorrections);
                                    } else if (!db.useSampleTops() && sample.hasBaseDepth()) {
                                        sampString += well.getSampleBaseDepth(sample, units, useCoreCorrections, useCuttingCorrections);
                                    }
                                } else {
                                    // This depth is concatenated as returned, while the top-depth
                                    // row and writeSampleLabel pass their values through
                                    // SB.floatString.
                                    sampString += well.getDepth(sample, units, useCoreCorrections, useCuttingCorrections);
                                }
                                out.write((sampString) + ",");
                            } catch (SBException se) {
                                out.write("null,");
                            }
                        }
                        nColumns++;
                    }
                }
                out.write('\n');
                // Get field
                if (jCheckBoxSampleType.isSelected()) {
                    sampleIt = well.getSamples().iterator();
                    out.write(",type");
                    out.write(",");
                    if (jCheckBoxIncludeGroupInfo.isSelected() && set != null) {
                        out.write(",");                         // for group name
                        if (jRadioButtonIndividual.isSelected()) {
                            out.write(",");
                        }
                    }
                    while (sampleIt.hasNext()) {
                        Sample sample = (Sample) sampleIt.next();
                        for (int i = 0; i < sample.getAnalyses().size(); i++) {
                            Smpdtl smpdtl = (Smpdtl) sample.getAnalyses().get(i);
                            if (includeAnalysis(smpdtl)) {
                                out.write(sample.getType() + ",");
                            }
                        }
                    }
                    out.write('\n');
                }
                if (jCheckBoxTextLabel.isSelected()) {
                    sampleIt = well.getSamples().iterator();
                    out.write(",label");
                    out.write(",");
                    if (jCheckBoxIncludeGroupInfo.isSelected() && set != null) {
                        out.write(",");                         // for group name
                        if (jRadioButtonIndividual.isSelected()) {
                            out.write(",");
                        }
                    }
                    while (sampleIt.hasNext()) {
                        Sample sample = (Sample) sampleIt.next();
                        for (int i = 0; i < sample.getAnalyses().size(); i++) {
                            Smpdtl smpdtl = (Smpdtl) sample.getAnalyses().get(i);
                            if (includeAnalysis(smpdtl)) {
                                out.write(sample.getLabel() + ",");
                            }
                        }
                    }
                    out.write('\n');
                }
                if (jCheckBoxAnalyst.isSelected()) {
                    sampleIt = well.getSamples().iterator();
                    out.write(",analyst");
                    out.write(",");
                    if (jCheckBoxIncludeGroupInfo.isSelected() && set != null) {
                        out.write(",");                         // for group name
                        if (jRadioButtonIndividual.isSelected()) {
                            out.write(",");
                        }
                    }
                    while (sampleIt.hasNext()) {
                        Sample sample = (Sample) sampleIt.next();
                        for (int i = 0; i < sample.getAnalyses().size(); i++) {
                            Smpdtl smpdtl = (Smpdtl) sample.getAnalyses().get(i);
                            if (includeAnalysis(smpdtl)) {
                                // Same analyst-cell rule as writeSampleLabel uses for a single
                                // analysis, so a header column and a row label read alike.
                                out.write(smpdtl.getAnalyst()+(multipleSuiteNos?"/"+smpdtl.getAnalyNo():"")+",");
                            }
                        }
                    }
                    out.write('\n');
                }
                if (jCheckBoxAnalyStatus.isSelected()) {
                    sampleIt = well.getSamples().iterator();
                    out.write(",status");
                    out.write(",");
                    if (jCheckBoxIncludeGroupInfo.isSelected() && set != null) {
                        out.write(",");                         // for group name
                        if (jRadioButtonIndividual.isSelected()) {
                            out.write(",");
                        }
                    }
                    while (sampleIt.hasNext()) {
                        Sample sample = (Sample) sampleIt.next();
                        for (int i = 0; i < sample.getAnalyses().size(); i++) {
                            Smpdtl smpdtl = (Smpdtl) sample.getAnalyses().get(i);
                            if (includeAnalysis(smpdtl)) {
                                out.write(smpdtl.getAnalysisType().getString() + ",");
                            }
                        }
                    }
                    out.write('\n');
                }
                // The data rows of the sample-column layout are one row per taxon, one row per
                // group of the set, or a single Total row.
                if (jRadioButtonIndividual.isSelected()) {
                    // Get one taxon for all samples
                    Iterator it = taxa.iterator();
                    while (it.hasNext()) {
                        Taxon taxon = (Taxon) it.next();
                        // Each taxon row starts with the quoted name and category, then the
                        // optional code and group-info cells, then one cell per included analysis.
                        out.write(taxon.toQuotedString(jCheckBoxUseAuthor.isSelected()) + "," + taxon.getCatMnem() + ",");
                        if (jCheckBoxAlphaCodes.isSelected()) {
                            // A taxon without a code gets an empty cell, so the later cells stay
                            // aligned.
                            out.write((taxon.getAlphaCode() != null ? taxon.getAlphaCode() : "") + ",");
                        }
                        if (jCheckBoxIncludeGroupInfo.isSelected() && set != null) {
                            out.write(set.getName() + ",");
                            String groupName = "";
                            // A taxon in groups G1 and G2 of the set gets "G1 + G2", and a taxon
                            // in none of them gets an empty cell.
                            Iterator itg = set.getGroups().iterator();
                            while (itg.hasNext()) {
                                TxGroup setGroup = (TxGroup) itg.next();
                                if (setGroup.isMember(taxon.getSpecID())) {
                                    if (groupName.length() > 0) {
                                        groupName += " + ";
                                    }
                                    groupName += setGroup.getName();
                                }
                            }
                            out.write(groupName + ",");
                        }
                        // The cells follow the same sample and analysis order as the header rows,
                        // so each value sits under the depth of its analysis.
                        sampleIt = well.getSamples().iterator();
                        while (sampleIt.hasNext()) {
                            Sample sample = (Sample) sampleIt.next();
                            for (int i = 0; i < sample.getAnalyses().size(); i++) {
                                Smpdtl smpdtl = (Smpdtl) sample.getAnalyses().get(i);
                                AbnScheme abn = db.getAbnScheme(smpdtl.getHeader().getAbnSchID(), true);
                                if (includeAnalysis(smpdtl)) {
                                    // Percent cells need the total of the basis taxa for this
                                    // analysis, so it is recomputed for every cell.
                                    float sampleTotal = getSampleTotal(sample, smpdtl.getDiscID(), smpdtl.getAnalyst(), totalTaxa, abn);
                                    // writeOccurrence finds the analysis again from the
                                    // discipline, analyst and suite number passed here.
                                    writeOccurrence(out, abn, sample, smpdtl.getDiscID(), smpdtl.getAnalyst(), taxon, sampleTotal, smpdtl.getAnalyNo());
                                    out.write(",");
                                }
                            }
                        }
                        out.write('\n');
                    }
                } else if (jRadioButtonTotal.isSelected()) {
                    // The format title and ",," put the first value in the third column, under the
                    // first depth, matching the ",depth," header.
                    writeAggTitle(out);
                    out.write(",,");
                    sampleIt = well.getSamples().iterator();
                    while (sampleIt.hasNext()) {
                        Sample sample = (Sample) sampleIt.next();
                        for (int i = 0; i < sample.getAnalyses().size(); i++) {
                            Smpdtl smpdtl = (Smpdtl) sample.getAnalyses().get(i);
                            if (includeAnalysis(smpdtl)) {
                                AbnScheme abn = db.getAbnScheme(smpdtl.getHeader().getAbnSchID(), true);
                                float sampleTotal = getSampleTotal(sample, smpdtl.getDiscID(), smpdtl.getAnalyst(), totalTaxa, abn);
                                // false here keeps writeAggregate from writing an extra total cell
                                // inside the single Total row.
                                writeAggregate(out, sample, smpdtl, taxa, null, abn, sampleTotal, jRadioButtonPercent.isSelected(), jRadioButtonRichness.isSelected(), jRadioButtonPercentRw.isSelected(), false);
                                out.write(",");
                            }
                        }
                    }
                    out.write('\n');
                } else {
                    // set in columns
                    // totals first
                    if (jRadioButtonPercent.isSelected() && jCheckBoxShowTotals.isSelected()) {
                        // An optional Total row comes before the group rows. Group info adds one
                        // pad cell here to match the set-name cell of each group row below.
                        out.write("Total,,");
                        if (jCheckBoxIncludeGroupInfo.isSelected()) {
                            out.write(",");
                        }
                        sampleIt = well.getSamples().iterator();
                        while (sampleIt.hasNext()) {
                            Sample sample = (Sample) sampleIt.next();
                            for (int i = 0; i < sample.getAnalyses().size(); i++) {
                                Smpdtl smpdtl = (Smpdtl) sample.getAnalyses().get(i);
                                if (includeAnalysis(smpdtl)) {
                                    AbnScheme abn = db.getAbnScheme(smpdtl.getHeader().getAbnSchID(), true);
                                    float sampleTotal = getSampleTotal(sample, smpdtl.getDiscID(), smpdtl.getAnalyst(), totalTaxa, abn);
                                    // Written as a plain float, so a total of 48 appears as
                                    // "48.0".
                                    out.write("" + sampleTotal + ",");
                                }
                            }
                        }
                        out.write("\n");
                    }
                    // This branch uses set without a null check. It relies on Group set being the
                    // data choice, the only case in which the data handlers enable the group
                    // option.
                    Iterator it = set.getGroups().iterator();
                    while (it.hasNext()) {
                        TxGroup setGroup = (TxGroup) it.next();
                        // Each group row holds the group name, an empty category cell, an optional
                        // set name, then one aggregate per included analysis.
                        out.write(setGroup.getName());
                        out.write(",,");
                        if (jCheckBoxIncludeGroupInfo.isSelected()) {
                            out.write(set.getName() + ",");
                        }
                        sampleIt = well.getSamples().iterator();
                        while (sampleIt.hasNext()) {
                            Sample sample = (Sample) sampleIt.next();
                            for (int i = 0; i < sample.getAnalyses().size(); i++) {
                                Smpdtl smpdtl = (Smpdtl) sample.getAnalyses().get(i);
                                if (includeAnalysis(smpdtl)) {
                                    AbnScheme abn = db.getAbnScheme(smpdtl.getHeader().getAbnSchID(), true);
                                    float sampleTotal = getSampleTotal(sample, smpdtl.getDiscID(), smpdtl.getAnalyst(), totalTaxa, abn);
                                    writeAggregate(out, sample, smpdtl, taxa, setGroup, abn, sampleTotal, jRadioButtonPercent.isSelected(), jRadioButtonRichness.isSelected(), jRadioButtonPercentRw.isSelected(), false);
                                    out.write(",");
                                }
                            }
                        }
                        out.write("\n");
                    }
                }
            } else if (jRadioButtonRowTaxa.isSelected()) {
                // Title row
                if (jCheckBoxDepthRange.isSelected()) {
                    out.write("top,base,");
                    // Each leading title adds one to nColumns, and the sum becomes
                    // firstTaxonColumn below.
                    nColumns += 2;
                } else {
                    out.write("depth,");
                    nColumns++;
                }
                if (jCheckBoxSampleType.isSelected()) {
                    out.write("type," );
                    nColumns++;
                }
                if (jCheckBoxAnalyst.isSelected()) {
                    out.write("analyst,");
                    nColumns++;
                }
                if (jCheckBoxTextLabel.isSelected()) {
                    out.write("label,");
                    nColumns++;
                }
                if (jCheckBoxAnalyStatus.isSelected()) {
                    out.write("status,");
                    nColumns++;
                }
                // The Total title appears only with percent output and totals ticked, matching the
                // total cell each data row writes in that case.
                if (jRadioButtonPercent.isSelected() && jCheckBoxShowTotals.isSelected()) {
                    out.write("Total,");
                    nColumns++;
                }
                // firstTaxonColumn is the number of leading title cells. Every extra title row is
                // padded by that many commas so its entries line up under the taxon names.
                // Example: depth range, type and Total give 2 + 1 + 1 = 4.
                int firstTaxonColumn = nColumns;
                if (jRadioButtonIndividual.isSelected()) {
                    Iterator it = taxa.iterator();
                    while (it.hasNext()) {
                        Taxon taxon = (Taxon) it.next();
                        out.write(taxon.toQuotedString(jCheckBoxUseAuthor.isSelected()) + ",");
                        nColumns++;
                    }
                    // The title row ends here, and a row of category codes follows under the taxon
                    // names.
                    out.write('\n');
                    for (int i = 0; i < firstTaxonColumn; i++) {
                        out.write(",");
                    }
                    it = taxa.iterator();
                    while (it.hasNext()) {
                        Taxon taxon = (Taxon) it.next();
                        out.write(taxon.getCatMnem() + ",");
                    }
                    out.write('\n');
                    if (jCheckBoxAlphaCodes.isSelected()) {
                        for (int i = 0; i < firstTaxonColumn; i++) {
                            out.write(",");
                        }
                        it = taxa.iterator();
                        while (it.hasNext()) {
                            Taxon taxon = (Taxon) it.next();
                            out.write((taxon.getAlphaCode() != null ? taxon.getAlphaCode() : "") + ",");
                        }
                        out.write('\n');
                    }
                    // Only a group set supplies names for these two rows: the set name repeated
                    // per taxon, then the names of the set's groups that contain the taxon, joined
                    // by " + ".
                    if (jCheckBoxIncludeGroupInfo.isSelected() && set != null) {
                        for (int i = 0; i < firstTaxonColumn; i++) {
                            out.write(",");
                        }
                        it = taxa.iterator();
                        while (it.hasNext()) {
                            it.next();
                            out.write(set.getName() + ",");
                        }
                        out.write('\n');
                        for (int i = 0; i < firstTaxonColumn; i++) {
                            out.write(",");
                        }
                        it = taxa.iterator();
                        while (it.hasNext()) {
                            Taxon taxon = (Taxon) it.next();
                            String groupName = "";
                            Iterator itg = set.getGroups().iterator();
                            while (itg.hasNext()) {
                                TxGroup setGroup = (TxGroup) itg.next();
                                if (setGroup.isMember(taxon.getSpecID())) {
                                    if (groupName.length() > 0) {
                                        groupName += " + ";
                                    }
                                    groupName += setGroup.getName();
                                }
                            }
                            out.write(groupName + ",");
                        }
                        out.write('\n');
                    }
                } else if (jRadioButtonTotal.isSelected()) {
                    // A single value column titled after the format, such as "Count" for
                    // quantitative output.
                    writeAggTitle(out);
                    out.write('\n');
                } else {
                    // set
                    Iterator it = set.getGroups().iterator();
                    while (it.hasNext()) {
                        TxGroup setGroup = (TxGroup) it.next();
                        // The group titles continue the same row after the leading title cells.
                        out.write(setGroup.getName() + ',');
                    }
                    out.write('\n');
                }

                sampleIt = well.getSamples().iterator();
                while (sampleIt.hasNext()) {
                    Sample sample = (Sample) sampleIt.next();
                    // Progress goes only to standard output.
                    System.out.println("Processing sample: " + sample);
                    // With Combine ticked, a sample gives one row; otherwise each included
                    // analysis gives its own row.
                    if (jCheckBoxCombineAnalyses.isSelected()) {
                        // Samples with no included analysis are left out entirely, rather than
                        // written as an empty row.
                        if (!includeSample(sample)) {
                            continue;
                        }
                        writeSampleLabel(out, sample, null, useCoreCorrections, useCuttingCorrections,multipleSuiteNos);
                        // Two included analyses whose basis totals are 30 and 18 give a combined
                        // total of 48.
                        float sampleTotal = 0;
                        // totalTaxa is filled only in percent mode. Otherwise the combined total
                        // stays 0 and the summing is skipped.
                        if (!totalTaxa.isEmpty()) {
                            for (int i = 0; i < sample.getAnalyses().size(); i++) {
                                Smpdtl smpdtl = (Smpdtl) sample.getAnalyses().get(i);
                                if (includeAnalysis(smpdtl)) {
                                    AbnScheme abn = db.getAbnScheme(smpdtl.getHeader().getAbnSchID(), true);
                                    sampleTotal += (float) getSampleTotal(sample, smpdtl.getDiscID(), smpdtl.getAnalyst(), totalTaxa, abn);
                                }
                            }
                            System.out.println("Sample total is: " + sampleTotal);
                        }
                        if (jRadioButtonIndividual.isSelected()) {
                            if (jRadioButtonPercent.isSelected() && jCheckBoxShowTotals.isSelected()) {
                                // The total cell sits under the Total title, ahead of the taxon
                                // cells.
                                out.write("" + sampleTotal + ",");
                            }
                            // Combined rows hold one cell per taxon across all analyses. A taxon
                            // found in two included analyses of the sample cannot share a cell, so
                            // the export stops with an SBException, shown by the catch near the
                            // end of the save handler.
                            Iterator it = taxa.iterator();
                            while (it.hasNext()) {
                                Taxon taxon = (Taxon) it.next();
                                boolean hasOutput = false;
                                for (Smpdtl smpdtl : sample.getAnalyses()) {
                                    if (includeAnalysis(smpdtl)) {
                                        AbnScheme abn = db.getAbnScheme(smpdtl.getHeader().getAbnSchID(), true);
                                        if (smpdtl.hasSpecies(taxon.getSpecID())) {
                                            if (hasOutput) {
                                                throw new SBException("Cannot combine analyses: taxon: " + taxon + " occurs in > 1 analysis in sample: " + sample);
                                            }
                                            // Percentages in a combined row use the combined
                                            // total: a count of 12 with analysis totals of 30 and
                                            // 18 gives 12 * 100 / 48 = 25.0.
                                            writeOccurrence(out, abn, sample, smpdtl.getDiscID(), smpdtl.getAnalyst(), taxon, sampleTotal, smpdtl.getAnalyNo());
                                            hasOutput = true;
                                        }
                                    }
                                }
                                // The comma is written even when no analysis holds the taxon,
                                // which leaves an empty cell and keeps the columns aligned.
                                out.write(",");
                            }
                        } else if (jRadioButtonTotal.isSelected()) {
                            // A null analysis and scheme make writeAggregate sum every included
                            // analysis of the sample.
                            writeAggregate(out, sample, null, taxa, null, null, sampleTotal, jRadioButtonPercent.isSelected(), jRadioButtonRichness.isSelected(), jRadioButtonPercentRw.isSelected(), true);
                            out.write(",");
                        } else {
                            // first is true only for the set's first group, so writeAggregate
                            // writes the sample total once, ahead of the group columns.
                            Iterator it = set.getGroups().iterator();
                            boolean first = true;
                            while (it.hasNext()) {
                                TxGroup setGroup = (TxGroup) it.next();
                                writeAggregate(out, sample, null, taxa, setGroup, null, sampleTotal, jRadioButtonPercent.isSelected(), jRadioButtonRichness.isSelected(), jRadioButtonPercentRw.isSelected(), first);
                                first = false;
                                out.write(",");
                            }
                        }
                        out.write('\n');
                    } else {
                        // Without Combine, each included analysis gets its own labelled row and
                        // its own basis total.
                        for (int i = 0; i < sample.getAnalyses().size(); i++) {
                            Smpdtl smpdtl = (Smpdtl) sample.getAnalyses().get(i);
                            if (includeAnalysis(smpdtl)) {
                                writeSampleLabel(out, sample, smpdtl, useCoreCorrections, useCuttingCorrections,multipleSuiteNos);
                                AbnScheme abn = db.getAbnScheme(smpdtl.getHeader().getAbnSchID(), true);
                                float sampleTotal = getSampleTotal(sample, smpdtl.getDiscID(), smpdtl.getAnalyst(), totalTaxa, abn);
                                if (jRadioButtonIndividual.isSelected()) {
                                    if (jRadioButtonPercent.isSelected() && jCheckBoxShowTotals.isSelected()) {
                                        out.write("" + sampleTotal + ",");
                                    }
                                    Iterator it = taxa.iterator();
                                    while (it.hasNext()) {
                                        Taxon taxon = (Taxon) it.next();
                                        writeOccurrence(out, abn, sample, smpdtl.getDiscID(), smpdtl.getAnalyst(), taxon, sampleTotal, smpdtl.getAnalyNo());
                                        out.write(",");
                                    }
                                } else if (jRadioButtonTotal.isSelected()) {
                                    // The Total cell ends the row without a trailing comma.
                                    writeAggregate(out, sample, smpdtl, taxa, null, abn, sampleTotal, jRadioButtonPercent.isSelected(), jRadioButtonRichness.isSelected(), jRadioButtonPercentRw.isSelected(), true);
                                } else {
                                    Iterator it = set.getGroups().iterator();
                                    boolean first = true;
                                    while (it.hasNext()) {
                                        TxGroup setGroup = (TxGroup) it.next();
                                        writeAggregate(out, sample, smpdtl, taxa, setGroup, abn, sampleTotal, jRadioButtonPercent.isSelected(), jRadioButtonRichness.isSelected(), jRadioButtonPercentRw.isSelected(), first);
                                        first = false;
                                        out.write(",");
                                    }
                                }
                                out.write('\n');
                            }
                        }
                    }
                }
                // Because each data row already ends in a newline, this adds a blank line after
                // the table.
                out.write('\n');
            } else {
                // occurrences on separate rows
                sampleIt = well.getSamples().iterator();
                // Each included analysis gives rows only for content it holds: one row per taxon
                // present, one row for the total, or one row per group of the set.
                while (sampleIt.hasNext()) {
                    Sample sample = (Sample) sampleIt.next();
                    for (int i = 0; i < sample.getAnalyses().size(); i++) {
                        Smpdtl smpdtl = (Smpdtl) sample.getAnalyses().get(i);
                        if (includeAnalysis(smpdtl)) {
                            AbnScheme abn = db.getAbnScheme(smpdtl.getHeader().getAbnSchID(), true);
                            float sampleTotal = getSampleTotal(sample, smpdtl.getDiscID(), smpdtl.getAnalyst(), totalTaxa, abn);
                            if (jRadioButtonIndividual.isSelected()) {
                                Iterator it = taxa.iterator();
                                while (it.hasNext()) {
                                    Taxon taxon = (Taxon) it.next();
                                    // Taxa absent from the analysis produce no row. A row holds
                                    // the label cells, the quoted name, an optional code and the
                                    // occurrence cell.
                                    if (smpdtl.hasSpecies(taxon.getSpecID())) {
                                        writeSampleLabel(out, sample, smpdtl, useCoreCorrections, useCuttingCorrections,multipleSuiteNos);
                                        out.write(taxon.toQuotedString(jCheckBoxUseAuthor.isSelected()) + ",");
                                        if (jCheckBoxAlphaCodes.isSelected()) {
                                            out.write((taxon.getAlphaCode() != null ? taxon.getAlphaCode() : "") + ",");
                                        }
                                        writeOccurrence(out, abn, sample, smpdtl.getDiscID(), smpdtl.getAnalyst(), taxon, sampleTotal, smpdtl.getAnalyNo());
                                        out.write('\n');
                                    }
                                }
                            } else if (jRadioButtonTotal.isSelected()) {
                                // A single row per analysis holds the label cells, the format
                                // title and the aggregate value.
                                writeSampleLabel(out, sample, smpdtl, useCoreCorrections, useCuttingCorrections,multipleSuiteNos);
                                writeAggTitle(out);
                                out.write(',');
                                writeAggregate(out, sample, smpdtl, taxa, null, abn, sampleTotal, jRadioButtonPercent.isSelected(), jRadioButtonRichness.isSelected(), jRadioButtonPercentRw.isSelected(), true);
                            } else {
                                Iterator it = set.getGroups().iterator();
                                boolean first = true;
                                while (it.hasNext()) {
                                    // The label cells are repeated on every group row, so each row
                                    // stands on its own.
                                    writeSampleLabel(out, sample, smpdtl, useCoreCorrections, useCuttingCorrections,multipleSuiteNos);
                                    TxGroup setGroup = (TxGroup) it.next();
                                    out.write(setGroup.getName() + ',');
                                    // When totals are shown, the total cell appears only in the
                                    // first group's row.
                                    writeAggregate(out, sample, smpdtl, taxa, setGroup, abn, sampleTotal, jRadioButtonPercent.isSelected(), jRadioButtonRichness.isSelected(), jRadioButtonPercentRw.isSelected(), first);
                                    first = false;
                                    out.write('\n');
                                }
                            }
                        }
                    }
                }

                out.write('\n');
            }

            // Closing here flushes the file before the column warning. The second close in finally
            // has no effect on a writer that is already closed.
            out.close();
            // nColumns is counted only while writing the sample-column header and the taxa-column
            // title row. The file is already written and closed at this point. Answering anything
            // but Yes only skips storing the options and the commit.
            if (nColumns > 256) {
                if (JOptionPane.showConfirmDialog(this, "Warning, you have output " + nColumns + " columns of data (typical spreadsheet limit is 256).\nIs this OK?", "Warning", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
                    return;
                }
            }

            saveDefaults();
            // The commit comes after saveDefaults, so it covers whatever that method wrote through
            // db.
            db.getDatabase().commit();
            // Shown only after the options are stored and committed.
            JOptionPane.showMessageDialog(this, "File '" + fileName + "' saved.", getTitle(), JOptionPane.INFORMATION_MESSAGE);
        } catch (IOException ex) {
            // Write failures, data errors such as the combine conflict, and database errors each
            // end the save with a message, and none of them stores the options or commits.
            JOptionPane.showMessageDialog(this, "File error: " + ex.getMessage());
        } catch (SBException ex) {
            JOptionPane.showMessageDialog(this, "Error: " + ex.getMessage());
        } catch (SQLException se) {
            // This box has no parent window and appends SB.sql to the message.
            JOptionPane.showMessageDialog(null, "Error: " + se.getMessage() + "\nSQL: " + SB.sql, "SQL Error", JOptionPane.ERROR_MESSAGE);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ex) {
                }
            }
            // Runs on every path, including the prompt returns and the column-warning return.
            this.setCursor(Cursor.getDefaultCursor());
        }

    }//GEN-LAST:event_jButtonSaveActionPerformed


	/**
	 * A failed lookup of the last folder leaves setDir null, and the check below turns that into
	 * the working directory. An existing name in the field takes precedence as the starting
	 * location.
	 */
	private void jButtonSelectFileActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonSelectFileActionPerformed
		File setDir = null;
        try {
            setDir = new File(Lastval.getString(db, "WINCSVFILE", "UNXCSVFILE"));
        } catch (SQLException ex) {
        }
        if (setDir == null || !setDir.exists()) {
            // Falls back to the working directory.
            setDir = new File(".");
        }
		JFileChooser jFileChooser1 = new JFileChooser();
		String fileName = jTextFieldFileName.getText();
		if (fileName == null || fileName.length() <= 0) {
		jFileChooser1.setCurrentDirectory(setDir);
		} else {
			// JFileChooser uses the parent folder when given a path that is not a directory, so
			// the chooser opens beside the current file.
			jFileChooser1.setCurrentDirectory(new File(fileName));
		}
		SbugsFileFilter filter = new SbugsFileFilter();
		// The filter only limits what the chooser lists. The extension itself is added below.
		filter.addExtension("csv");
		filter.setDescription("CSV files");
		jFileChooser1.setFileFilter(filter);
		if (JFileChooser.APPROVE_OPTION == jFileChooser1.showSaveDialog(this)) {
			fileName = jFileChooser1.getSelectedFile().getPath();
			// ".csv" is appended unless the name already contains ".csv" or ".CSV" anywhere, so
			// "data.csv.bak" is kept as it is.
			if (fileName.indexOf(".csv") < 0 && fileName.indexOf(".CSV") < 0) {
				fileName += ".csv";
			}
			// The field changes only when the dialog is approved. A cancelled chooser leaves the
			// field as it was, which the save handler uses to detect the cancel.
			jTextFieldFileName.setText(fileName);
		}
	}//GEN-LAST:event_jButtonSelectFileActionPerformed


	private void jButtonCancelActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonCancelActionPerformed
		// Closing discards the current choices, since options are stored only after a successful
		// save.
		dispose();
	}//GEN-LAST:event_jButtonCancelActionPerformed

	/**
	 * % reworking is computed only as an aggregate, so the Total column choice is forced and
	 * per-taxon output is disabled.
	 */
	private void jRadioButtonPercentRwActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jRadioButtonPercentRwActionPerformed
		// setPercentOptions re-enables Individual and the data Group radio, so the two disabling
		// calls must come after it.
		setPercentOptions(false);
		jRadioButtonTotal.setSelected(true);
		jRadioButtonIndividual.setEnabled(false);
		jRadioButtonGroup.setEnabled(false);
	}//GEN-LAST:event_jRadioButtonPercentRwActionPerformed

	/**
	 * An ItemListener fires on deselection too, so Combine follows the taxa-column layout both
	 * when it is chosen and when it is left.
	 */
	private void jRadioButtonRowTaxaItemStateChanged(ItemEvent evt) {//GEN-FIRST:event_jRadioButtonRowTaxaItemStateChanged
		jCheckBoxCombineAnalyses.setEnabled(jRadioButtonRowTaxa.isSelected());
	}//GEN-LAST:event_jRadioButtonRowTaxaItemStateChanged

	/**
	 * Group and total columns carry no per-taxon detail, so taxon-level options are disabled.
	 * Richness and % reworking become available.
	 */
	void setOptionsForTotal() {
		// Called only from the Group-columns handler.
		jRadioButtonRichness.setEnabled(true);
		jRadioButtonPercentRw.setEnabled(true);
		jRadioButtonSemiQuant.setEnabled(false);
		// Semi-quantitative output has no aggregate form in writeAggregate, so it is deselected as
		// well as disabled.
		jRadioButtonSemiQuant.setSelected(false);
		jCheckBoxQual.setEnabled(false);
		jCheckBoxUseAuthor.setEnabled(false);
		jCheckBoxAlphaCodes.setEnabled(false);
		jCheckBoxIncludeGroupInfo.setEnabled(false);
	}

	/**
	 * Stores every option as one "|"-separated string under CSVOPT. The order is: data, data item,
	 * columns, format, percent basis, percent item, author, totals, qualifiers, group info, sort,
	 * depth range, label, analyst, type, layout, prepared, status, codes, combine. loadDefaults
	 * reads by position, so a field can only be added at the end. For example, discipline data
	 * with an empty data combo begins "DIS|---|".
	 */
	void saveDefaults() throws SQLException {
		String defString = "";
		// Each radio field is stored as a fixed three-letter code, and each combo item as its
		// toString text.
		if (jRadioButtonDisc.isSelected()) {
			defString += "DIS";
		} else if (jRadioButtonCategory.isSelected()) {
			defString += "CAT";
		} else if (jRadioButtonGroup.isSelected()) {
			defString += "GRP";
		} else if (jRadioButtonSet.isSelected()) {
			defString += "SET";
		} else {
			defString += "---";
		}
		defString += '|';
		if (jComboBoxWhichData.getSelectedItem() != null) {
			// Stored by toString; loadDefaults finds the entry again by comparing toString text.
			defString += jComboBoxWhichData.getSelectedItem();
		} else {
			defString += "---";
		}
		defString += '|';
		if (jRadioButtonIndividual.isSelected()) {
			defString += "IND";
		} else if (jRadioButtonByGroup.isSelected()) {
			defString += "GRP";
		} else if (jRadioButtonTotal.isSelected()) {
			defString += "TOT";
		} else {
			defString += "---";
		}
		defString += '|';
		if (jRadioButtonQuant.isSelected()) {
			defString += "QNT";
		} else if (jRadioButtonSemiQuant.isSelected()) {
			defString += "SQT";
		} else if (jRadioButtonRichness.isSelected()) {
			defString += "DIV";
		} else if (jRadioButtonPercentRw.isSelected()) {
			defString += "PRW";
		} else if (jRadioButtonPercent.isSelected()) {
			defString += "PCT";
		} else {
			defString += "---";
		}
		defString += '|';


		// The basis is stored even when the format is not Percent, so it returns on the next load.
		if (jRadioButtonPercentDisc.isSelected()) {
			defString += "PDS";
		} else if (jRadioButtonPercentCategory.isSelected()) {
			defString += "PCA";
		} else if (jRadioButtonPercentGroup.isSelected()) {
			defString += "PGP";
		} else if (jRadioButtonPercentSet.isSelected()) {
			defString += "PST";
		} else {
			defString += "---";
		}
		defString += '|';
		if (jComboBoxPercentWhich.getSelectedItem() != null) {
			defString += jComboBoxPercentWhich.getSelectedItem();
		} else {
			defString += "---";
		}
		defString += '|';
		// Check boxes are stored as "true" or "false", which Boolean.valueOf reads back in
		// loadDefaults.
		defString += jCheckBoxUseAuthor.isSelected() + "|";
		defString += jCheckBoxShowTotals.isSelected() + "|";
		defString += jCheckBoxQual.isSelected() + "|";
		defString += jCheckBoxIncludeGroupInfo.isSelected() + "|";
		String sort = (String) jComboBoxSort.getSelectedItem();
		if (sort != null) {
			if (sort.equals(SORTALPHA_STRING)) {
				defString += "STA";
			} else if (sort.equals(SORTFDO_STRING)) {
				defString += "SFD";
			} else if (sort.equals(SORTLDO_STRING)) {
				defString += "SLD";
			}
		} else {
			defString += "|";
		}
		defString += '|';
		defString += jCheckBoxDepthRange.isSelected() + "|";
		defString += jCheckBoxTextLabel.isSelected() + "|";
		defString += jCheckBoxAnalyst.isSelected() + "|";
		defString += jCheckBoxSampleType.isSelected() + "|";

		// This extra "|" leaves an empty field, which the tokenizer in loadDefaults skips.
		defString += "|";
		// The layout field follows the empty field, so it is the sixteenth token loadDefaults
		// reads.
		if (jRadioButtonSampleRows.isSelected()) {
			defString += "RWS";
		} else if (jRadioButtonRowTaxa.isSelected()) {
			defString += "RWT";
		} else if (jRadioButtonOccurrenceRows.isSelected()) {
			defString += "RWO";
		} else {
			defString += "---";
		}
		defString += '|';
		defString += jCheckBoxPrepared.isSelected() + "|";
		defString += jCheckBoxAnalyStatus.isSelected() + "|";
		defString += jCheckBoxAlphaCodes.isSelected() + "|";
		defString += jCheckBoxCombineAnalyses.isSelected() + "|";

		// For example, a group set "Set A" with group columns, percent of discipline, totals
		// ticked, first-downhole sort and taxa columns gives "SET|Set
		// A|GRP|PCT|PDS|---|false|true|false|false|SFD|false|false|false|false||RWT|false|false|false|false|".
		Lastval.putString(db, "CSVOPT", defString);
		// The chosen file is stored under the same key pair that the file chooser reads its
		// starting folder from.
		Lastval.putString(db, "WINCSVFILE", "UNXCSVFILE", jTextFieldFileName.getText());
	}


	/**
	 * Restores the options that saveDefaults stored, replaying the handlers that fill the combos
	 * so that saved item names can be matched. Tokens are consumed one after another, so each read
	 * depends on every earlier field having been present.
	 */
	void loadDefaults() throws SQLException {
		String tok;
		String defString = Lastval.getString(db, "CSVOPT");
		// When nothing is stored, the dialog keeps the state init left: no radios selected and the
		// Alphabetic sort.
		if (defString == null || defString.length() <= 0) {
			return;
		}
		// Fields are read strictly by position, in the order saveDefaults writes them.
		// StringTokenizer skips empty tokens, so a doubled separator such as the "||" before the
		// layout code reads as a single one.
		StringTokenizer tokens = new StringTokenizer(defString, "|");
		try {
			// Data
			tok = tokens.nextToken();
			// Each data choice runs its handler with a null event. That refills the data combo
			// before the next token is matched against its entries, so the handler call must come
			// before the item lookup.
			if (tok.equals("DIS")) {
				jRadioButtonDisc.setSelected(true);
				jRadioButtonDiscActionPerformed(null);
			} else if (tok.equals("CAT")) {
				jRadioButtonCategory.setSelected(true);
				jRadioButtonCategoryActionPerformed(null);
			} else if (tok.equals("GRP")) {
				jRadioButtonGroup.setSelected(true);
				jRadioButtonGroupActionPerformed(null);
			} else if (tok.equals("SET")) {
				jRadioButtonSet.setSelected(true);
				jRadioButtonSetActionPerformed(null);
			}
			tok = tokens.nextToken();
			// The entry is matched on its toString text, which is the same text saveDefaults
			// stored. If nothing matches, the selection left by the refill stays.
			if (!tok.equals("---")) {
				int itemCount = jComboBoxWhichData.getItemCount();
				for (int i = 0; i < itemCount; i++) {
					if (jComboBoxWhichData.getItemAt(i).toString().equals(tok)) {
						jComboBoxWhichData.setSelectedIndex(i);
						break;
					}
				}
			}
			// Columns
			tok = tokens.nextToken();
			// Column radios are set without their handlers, so the enabling done by the
			// Group-columns and Individual handlers is not replayed here.
			if (tok.equals("IND")) {
				jRadioButtonIndividual.setSelected(true);
			} else if (tok.equals("GRP")) {
				jRadioButtonByGroup.setSelected(true);
			} else if (tok.equals("TOT")) {
				jRadioButtonTotal.setSelected(true);
			}
			// Format of data
			tok = tokens.nextToken();
			// setPercentOptions makes the basis radios and the basis combo follow the restored
			// format.
			if (tok.equals("QNT")) {
				jRadioButtonQuant.setSelected(true);
				setPercentOptions(false);
			} else if (tok.equals("SQT")) {
				jRadioButtonSemiQuant.setSelected(true);
				setPercentOptions(false);
			} else if (tok.equals("DIV")) {
				jRadioButtonRichness.setSelected(true);
				setPercentOptions(false);
			} else if (tok.equals("PRW")) {
				jRadioButtonPercentRw.setSelected(true);
				setPercentOptions(false);
			} else if (tok.equals("PCT")) {
				jRadioButtonPercent.setSelected(true);
				setPercentOptions(true);
			} else if (tok.equals("SQT")) {
				jRadioButtonSemiQuant.setSelected(true);
				setPercentOptions(false);
			}
			// Percentage
			tok = tokens.nextToken();
			// The percent-basis handlers refill the percent combo first, for the same reason as
			// the data handlers above.
			if (tok.equals("PDS")) {
				jRadioButtonPercentDisc.setSelected(true);
				jRadioButtonPercentDiscActionPerformed(null);
			} else if (tok.equals("PCA")) {
				jRadioButtonPercentCategory.setSelected(true);
				jRadioButtonPercentCategoryActionPerformed(null);
			} else if (tok.equals("PGP")) {
				jRadioButtonPercentGroup.setSelected(true);
				jRadioButtonPercentGroupActionPerformed(null);
			} else if (tok.equals("PST")) {
				jRadioButtonPercentSet.setSelected(true);
				jRadioButtonPercentSetActionPerformed(null);
			}
			tok = tokens.nextToken();
			if (!tok.equals("---")) {
				int itemCount = jComboBoxPercentWhich.getItemCount();
				for (int i = 0; i < itemCount; i++) {
					if (jComboBoxPercentWhich.getItemAt(i).toString().equals(tok)) {
						jComboBoxPercentWhich.setSelectedIndex(i);
						break;
					}
				}
			}
			tok = tokens.nextToken();
			// Boolean.valueOf returns true only for "true", ignoring case, and any other token
			// unticks the box.
			jCheckBoxUseAuthor.setSelected(Boolean.valueOf(tok).booleanValue());
			tok = tokens.nextToken();
			jCheckBoxShowTotals.setSelected(Boolean.valueOf(tok).booleanValue());
			tok = tokens.nextToken();
			jCheckBoxQual.setSelected(Boolean.valueOf(tok).booleanValue());
			tok = tokens.nextToken();
			jCheckBoxIncludeGroupInfo.setSelected(Boolean.valueOf(tok).booleanValue());
			tok = tokens.nextToken();
			// An unknown sort code leaves the sort combo unchanged.
			if (tok.equals("STA")) {
				jComboBoxSort.setSelectedItem(SORTALPHA_STRING);
			} else if (tok.equals("SFD")) {
				jComboBoxSort.setSelectedItem(SORTFDO_STRING);
			} else if (tok.equals("SLD")) {
				jComboBoxSort.setSelectedItem(SORTLDO_STRING);
			}
			tok = tokens.nextToken();
			jCheckBoxDepthRange.setSelected(Boolean.valueOf(tok).booleanValue());
			tok = tokens.nextToken();
			jCheckBoxTextLabel.setSelected(Boolean.valueOf(tok).booleanValue());
			tok = tokens.nextToken();
			jCheckBoxAnalyst.setSelected(Boolean.valueOf(tok).booleanValue());
			tok = tokens.nextToken();
			jCheckBoxSampleType.setSelected(Boolean.valueOf(tok).booleanValue());

			// layout
			if (tokens.hasMoreTokens()) {
				tok = tokens.nextToken();
				if (tok.equals("RWS")) {
					jRadioButtonSampleRows.setSelected(true);
				} else if (tok.equals("RWT")) {
					jRadioButtonRowTaxa.setSelected(true);
				} else if (tok.equals("RWO")) {
					jRadioButtonOccurrenceRows.setSelected(true);
				}
			}
			// Each remaining field is read only if it is present, so a string that ends early
			// still loads the fields it holds.
			if (tokens.hasMoreTokens()) {
				tok = tokens.nextToken();
				jCheckBoxPrepared.setSelected(Boolean.valueOf(tok).booleanValue());
			}
			if (tokens.hasMoreTokens()) {
				tok = tokens.nextToken();
				jCheckBoxAnalyStatus.setSelected(Boolean.valueOf(tok).booleanValue());
			}
			if (tokens.hasMoreTokens()) {
				tok = tokens.nextToken();
				jCheckBoxAlphaCodes.setSelected(Boolean.valueOf(tok).booleanValue());
			}
			if (tokens.hasMoreTokens()) {
				tok = tokens.nextToken();
				jCheckBoxCombineAnalyses.setSelected(Boolean.valueOf(tok).booleanValue());
			}

		} catch (NoSuchElementException ex) {
			// A missing field ends the restore, and the fields read before it keep their restored
			// values.
			ex.printStackTrace();
		}
	}

	/**
	 * Also re-enables the Individual and Group radios that % Reworking disables, so picking any
	 * other format restores them.
	 */
	void setPercentOptions(boolean enabled) {
		// The four basis radios and the basis combo are enabled or disabled together.
		jRadioButtonPercentCategory.setEnabled(enabled);
		jRadioButtonPercentSet.setEnabled(enabled);
		jRadioButtonPercentDisc.setEnabled(enabled);
		jRadioButtonPercentGroup.setEnabled(enabled);
		jComboBoxPercentWhich.setEnabled(enabled);
		jRadioButtonIndividual.setEnabled(true);
		jRadioButtonGroup.setEnabled(true);
	}

	/**
	 * Writes the leading cells of a data row. They come in the same order as the taxa-column title
	 * row: top and base, or depth, then type, analyst, label and status. A null smpdtl means a
	 * combined row: analysts and statuses of all included analyses are joined with "+", for
	 * example "A+B".
	 */
	void writeSampleLabel(FileWriter out, Sample sample, Smpdtl smpdtl, boolean useCoreCorrections, boolean useCuttingCorrections,boolean hasMultipleSuiteNos) throws IOException, SBException, SQLException {
		// The depth-range branch writes two depth cells, and the other branch writes one. This
		// matches the "top,base," or "depth," title cells.
		if (jCheckBoxDepthRange.isSelected()) {
                                // When depth lookup fails, the two depth cells become "null" so
                                // the row keeps its column count. Cells written before the failure
                                // are not taken back.
                                try {
				if (sample.hasTopDepth())
                out.write(SB.floatString(well.getSampleTopDepth(sample, units, useCoreCorrections, useCuttingCorrections), 2));
				out.write(",");
				if (sample.hasBaseDepth())
			out.write(SB.floatString(well.getSampleBaseDepth(sample, units, useCoreCorrections, useCuttingCorrections), 2));
				out.write(",");
                                } catch (SBException se){
                                    out.write("null,null,");
                                }
		} else {
                                try{
			// A single depth cell, passed through SB.floatString like the range cells, with
			// "null," on a failed lookup.
			out.write(SB.floatString(well.getDepth(sample, units, useCoreCorrections, useCuttingCorrections),2) + ",");
                                } catch (SBException se){
                                    out.write("null,");
                                }
		}
		if (jCheckBoxSampleType.isSelected()) {
			out.write(sample.getType()+",");
		}
		if (jCheckBoxAnalyst.isSelected()) {
			if (smpdtl != null) {
				out.write(smpdtl.getAnalyst()+(hasMultipleSuiteNos?"/"+smpdtl.getAnalyNo():"")+",");
			} else {
				// In a combined row with differing suite numbers, analysts A and B appear as
				// "A/1+B/2".
				boolean first = true;
				for (int i = 0; i < sample.getAnalyses().size(); i++) {
					Smpdtl d = (Smpdtl) sample.getAnalyses().get(i);
					if (includeAnalysis(d)) {
						if (!first) {
							out.write("+");
						}
						out.write(d.getAnalyst()+(hasMultipleSuiteNos?"/"+d.getAnalyNo():""));
						first = false;
					}
				}
				out.write(",");
			}
		}
		if (jCheckBoxTextLabel.isSelected()) {
			// The label belongs to the sample, so it is written once even for a combined row.
			out.write(sample.getLabel() + ",");
		}
		if (jCheckBoxAnalyStatus.isSelected()) {
			if (smpdtl != null) {
				// Statuses of a combined row are joined with "+" in analysis order.
				out.write(smpdtl.getAnalysisType().getString() + ",");
			} else {
				boolean first = true;
				for (int i = 0; i < sample.getAnalyses().size(); i++) {
					Smpdtl d = (Smpdtl) sample.getAnalyses().get(i);
					if (includeAnalysis(d)) {
						if (!first) {
							out.write("+");
						}
						out.write(d.getAnalysisType().getString());
						first = false;
					}
				}
				out.write(",");
			}

		}
	}

    /**
     * Returns true when analyses carry more than one distinct suite number. When that is so,
     * analyst cells get "/suite" appended, for example "X/2". Only the discipline filter applies
     * here, and '\0' accepts every discipline. includeAnalysis is not consulted.
     */
    private boolean hasMultipleSuiteNos() throws SQLException, SBException {
		Iterator sampleIt = well.getSamples().iterator();
        // analyNumber holds the first suite number seen, and null means no matching analysis has
        // been seen yet.
        Integer analyNumber=null;
		while (sampleIt.hasNext()) {
			Sample sample = (Sample) sampleIt.next();
			for (int i = 0; i < sample.getAnalyses().size(); i++) {
				Smpdtl smpdtl = (Smpdtl) sample.getAnalyses().get(i);
				if(discID!='\0'&&smpdtl.getDiscID()!=discID) continue;
                if(analyNumber==null){
                    analyNumber=smpdtl.getAnalyNo();
                } else {
                    // analyNumber is unboxed for this comparison, so values are compared
                    // numerically.
                    if(analyNumber!=smpdtl.getAnalyNo()) return true;
                }
            }
        }
        // Suites 1, 1, 2 return true at the third analysis. Suites 1, 1, 1, or no matching
        // analyses, end here with false.
        return false;
    }

    /**
     * Removes taxa that do not belong to the chosen category, group or set. The category takes
     * precedence over group and set. With sub-categories included, the category is a prefix match,
     * so "AB" also keeps "ABC". Without sub-categories it must match exactly. When all three
     * choices are null, every taxon is removed.
     */
    void filterTaxa(List taxa, TxGroup group, String catMnem, TxGroupSet set, boolean includeSubCat) throws SQLException, SBException {
		Iterator it = taxa.iterator();
		if(set!=null)set.getGroups();
		while (it.hasNext()) {
			Taxon taxon = (Taxon) it.next();
			boolean keep = false;
			// A category choice makes group and set irrelevant, even when they are also passed.
			if (catMnem != null) {
				if(includeSubCat && taxon.getCatMnem().startsWith(catMnem)){
					keep=true;
				} else if (!includeSubCat && taxon.getCatMnem().equals(catMnem)) {
                                keep = true;
                            }
            } else if (group != null && group.isMember(taxon.getSpecID())) {
                            keep = true;
                        } else if (set != null && set.isMember(taxon.getSpecID())) {
					keep = true;
				}
			if (!keep) {
				// Removing through the iterator lets the list shrink during the loop.
				it.remove();
			}
		}
	}

	/**
	 * Runs only when an explicit analysis list was given. It drops taxa that occur in none of the
	 * included analyses, and the labelled break stops the search at the first hit.
	 */
	void filterTaxaFromSamples(List taxa) throws SQLException, SBException {
		// Without an explicit analysis list, the taxon list stays as filterTaxa left it.
		if(selectedAnalyses==null ) return;
		Iterator it = taxa.iterator();
		while (it.hasNext()) {
			Taxon taxon = (Taxon) it.next();
			boolean keep = false;
            sampleLoop:
			for(Sample sample:well.getSamples()){
				for (Smpdtl smpdtl:sample.getAnalyses()) {
					// Only included analyses count, so a taxon that occurs only in excluded
					// analyses is dropped.
					if(!includeAnalysis(smpdtl)) continue;
					if(smpdtl.hasSpecies(taxon.getSpecID())){
						keep = true;
                        break sampleLoop;
					}
				}
			}
			if (!keep) {
					it.remove();
				}
			}
		}

	/**
	 * Names the single aggregate column after the format. Quantitative and semi-quantitative both
	 * fall through to "Count".
	 */
	void writeAggTitle(FileWriter out) throws IOException {
		if (jRadioButtonPercent.isSelected()) {
			out.write("Percent");
		} else if (jRadioButtonRichness.isSelected()) {
			out.write("Diversity");
		} else if (jRadioButtonPercentRw.isSelected()) {
			out.write("% Reworking");
		} else {
			out.write("Count");
		}
	}

	/**
	 * Writes one cell for a taxon in the analysis picked by discipline, analyst and suite number.
	 * Nothing is written when the taxon does not occur there, so the caller's comma leaves an
	 * empty cell. All occurrences of the taxon are merged: derived counts are summed, qualifiers
	 * are concatenated, and the first subjective abundance is kept.
	 */
	void writeOccurrence(FileWriter out, AbnScheme abn, Sample sample, char discID, String analyst, Taxon taxon, float sampleTotal,int suiteNo) throws IOException, SQLException, SBException {
		Smpdtl smpdtl = sample.getSmpdtl(discID, analyst,suiteNo);
		Iterator occurIt = smpdtl.getOccur().iterator();
		// Counts are summed as ints from getDerivedCount under the analysis's scheme.
		int fssTotal = 0;
		String qualifiers = "";
		String subjAbund = "";
		boolean doesOccur = false;
		while (occurIt.hasNext()) {
			TaxonOcc fss = (TaxonOcc) occurIt.next();
			if (fss.getTaxon() == null) continue;
			// Taxa are compared by reference, so the taxon passed in must be the same object as
			// the one held by the occurrence.
			if (taxon == fss.getTaxon()) {
				fssTotal += fss.getDerivedCount(abn) ;
				if (subjAbund.length() == 0) {
					// Only the first non-empty subjective abundance is kept, and later ones are
					// ignored.
					subjAbund = fss.getSubAbund(abn);
				}
				qualifiers += fss.getAllQualifiers();
				doesOccur = true;
			}
		}
		if (!doesOccur) return;
		boolean writeOutsideCount = false;
		if (jRadioButtonQuant.isSelected()) {
			// In quantitative mode, a taxon that is present with a summed count of 0 is written as
			// a bare "+". That "+" comes after any qualifiers.
			if (fssTotal == 0) {
				writeOutsideCount = true;
			} else {
				out.write("" + fssTotal);
			}
		} else if (jRadioButtonPercent.isSelected()) {
			// In percent mode a cell is written only when the count is positive. Example: a count
			// of 12 against a sample total of 48 gives 25.0. A zero sample total writes "Error"
			// instead of dividing.
			if (fssTotal > 0) {
				float percent;
				if (sampleTotal == 0 && fssTotal == 0) {
					percent = 0;
				} else {
					percent = ((float) fssTotal) * 100 / sampleTotal;
				}
				if (sampleTotal == 0) {
					out.write("Error");
				} else {
					out.write(""+percent);
				}
			}
		} else {
			// Semi-quantitative output writes the subjective abundance text from the scheme
			// instead of a number.
			out.write(subjAbund);
		}
		if (jCheckBoxQual.isSelected() && (qualifiers.length() > 0)) {
			// A count of 7 with qualifier text q appears as "7 q".
			out.write(" " + qualifiers);
		}
		if (writeOutsideCount) {
			// A quantitative taxon with a zero count and qualifier text q appears as " q+", or as
			// "+" with qualifiers off.
			out.write("+");
		}
	}

	// Include those taxa actually selected in category, set or group

	int getSampleTotal(Sample sample, char discID, String analyst, List taxa, AbnScheme abn) throws SQLException, SBException {
		// Picks the analysis by discipline and analyst only, so the suite number plays no part.
		// Every occurrence whose taxon is in the list adds its derived count. An empty list, as
		// passed in every mode except percent, gives 0.
		Smpdtl smpdtl = sample.getAnySmpdtl(discID, analyst);
		Iterator occurIt = smpdtl.getOccur().iterator();
		int listTotal = 0;
		while (occurIt.hasNext()) {
			TaxonOcc fss = (TaxonOcc) occurIt.next();
			if(fss.getTaxon() == null) continue;
			// List.contains uses the taxa's equals, unlike the reference comparison in
			// writeOccurrence.
			if (!taxa.contains(fss.getTaxon())) continue;
			listTotal += fss.getDerivedCount(abn);
		}
		return listTotal;
	}

	/**
	 * Writes one aggregate cell: a richness count, a percent of sampleTotal, a percent reworked,
	 * or a plain summed count. With a group, membership in that group decides what counts. Without
	 * a group, membership in the taxa list decides. With precedeTotal set and totals ticked, the
	 * percent is preceded by a sampleTotal cell.
	 */
	void writeAggregate(FileWriter out, Sample sample, Smpdtl smpdtl, List taxa, TxGroup group, AbnScheme abn, float sampleTotal, boolean isPercent, boolean isDiversity, boolean isPercentRw,boolean precedeTotal) throws IOException, SQLException, SBException {
		int listTotal = 0;
		int listDiversity = 0;
		int listRw = 0;

		// i walks the sample's analyses in the combined case.
		int i = 0;
		// With no analysis given, all included analyses of the sample are summed
		boolean useAllAnalyses = (smpdtl == null);
		while (i < sample.getAnalyses().size()) {
			if (useAllAnalyses) {
				smpdtl = (Smpdtl) sample.getAnalyses().get(i);
				i++;
				if (!includeAnalysis(smpdtl)) {
					continue;
				}
				// In the combined case each analysis uses its own scheme, replacing the abn passed
				// in.
				abn = db.getAbnScheme(smpdtl.getHeader().getAbnSchID(), true);
			} else {
				// With one analysis given, i jumps to the end, so the loop body runs exactly once.
				i = sample.getAnalyses().size();
			}
			for ( TaxonOcc fss:smpdtl.getOccur()) {
				if (fss.getTaxon() == null) continue;
				// A group decides by species id, regardless of the taxa list.
				if(group!=null){
					if(group.isMember(fss.getTaxon().getSpecID())){
						listTotal += fss.getDerivedCount(abn);
						listDiversity++;
						// A reworked occurrence adds its count to listRw as well as to listTotal.
						if (fss.getReworked())
							listRw+=fss.getDerivedCount(abn);
                    }
                } else if (taxa.contains(fss.getTaxon())) {
					listTotal += fss.getDerivedCount(abn);
					listDiversity++;
					if (fss.getReworked())
						listRw+=fss.getDerivedCount(abn);
				}
			}
		}
		// Richness counts occurrence entries, so a taxon listed twice in one analysis counts
		// twice.
		if (isDiversity) {
			out.write("" + listDiversity);
		} else if (isPercent) {
			float perCent = 0;
			// A zero sampleTotal leaves perCent at 0.
			if (sampleTotal > 0) {
				perCent = (((float)listTotal) * 100) / sampleTotal;
			}
			// With totals ticked and a sampleTotal of 20, "20.0," is written before the percent
			// cell.
			if (precedeTotal&&jCheckBoxShowTotals.isSelected()) {
				out.write(""+sampleTotal+",");
			}
			// "Error" appears only when there are counts but no total. With both at zero the cell
			// shows 0. Example: 5 of 20 gives 25, formatted by SB.floatString with 3 as its second
			// argument.
			if (sampleTotal == 0&&listTotal>0) {
				out.write("Error");
			} else {
				out.write(SB.floatString(perCent,3));
			}
		} else if(isPercentRw){
			float perCentRw = 0;
			// Percent reworked is taken against the aggregate's own total, not sampleTotal.
			// Example: 3 reworked out of 12 gives 25.
			if (listTotal > 0) {
				perCentRw = (((float)listRw) * 100) / listTotal;
			}
			if (listTotal == 0&&listRw>0) {
				out.write("Error");
			} else {
				out.write(SB.floatString(perCentRw,3));
			}
		} else {
			// Quantitative and semi-quantitative aggregates both write the summed derived count.
			out.write("" + listTotal);
		}
	}

	/**
	 * Decides which analyses feed every part of the export: headers, cells, totals and taxon
	 * filtering. A non-null selectedAnalyses list decides on its own and ignores discipline,
	 * analyst, suite number and the Prepared box. Otherwise a zero discID, analystID or analyNo
	 * matches any value. An analysis that passes those tests is kept only if it is barren or
	 * analysed, unless "Include 'Prepared' analyses" is ticked.
	 */
	private boolean includeAnalysis(Smpdtl smpdtl) {
		if (selectedAnalyses!=null) {
			// List.contains relies on Smpdtl's equals to match the given analyses.
			if(selectedAnalyses.contains(smpdtl)){
				return true;
			} else {
				return false;
			}
		} else {
			// A zero discID, compared as a char value, accepts every discipline.
			if (discID==0||smpdtl.getDiscID() == discID) {
                if(analystID==0||smpdtl.getHeader().getAnalystUsrid() == analystID){
                    if(analyNo==0||smpdtl.getAnalyNo()==analyNo){
				// With Prepared ticked, status plays no part, and any analysis that passes the
				// three filters is kept.
				if (jCheckBoxPrepared.isSelected()) {
					return true;
				} else if (smpdtl.getBarren()) {
					return true;
				} else if (smpdtl.isAnalysed()) {
					return true;
				}
			}
		}
		}
		}
		return false;
	}

	/**
	 * True when at least one of the sample's analyses passes includeAnalysis.
	 */
	private boolean includeSample(Sample sample) {
		boolean hasSelectedAnalysis = false;
		// Every analysis is checked, and a single included one is enough for the sample to count.
		for (int i = 0; i < sample.getAnalyses().size(); i++) {
			Smpdtl smpdtl = (Smpdtl) sample.getAnalyses().get(i);
			if (includeAnalysis(smpdtl)) {
				hasSelectedAnalysis = true;
			}
		}
		if (!hasSelectedAnalysis) {
			return false;
		}
		return true;
	}
}
