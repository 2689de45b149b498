/*
 * Swing dialog that edits one stratigraphic scheme, either a new one or an existing IGDScheme. The
 * edits go through two working lists of builders: unit builders held by modelUnits and surface
 * builders held by modelSurfaces, each shown in its own tab through a TableSorter. init copies the
 * stored scheme's units and surfaces into those lists. The editing buttons (add, insert, remove,
 * create one list from the other, read a spreadsheet, paste colour) change only these lists, and
 * apart from remembering the last spreadsheet path the database is written only at OK. OK
 * validates the lists, then creates a new scheme, updates the existing one, or re-adds a scheme
 * whose database is no longer connected, and ends with a commit or a rollback. Type 10 (sequence)
 * keeps the surfaces tab and the sequence-type buttons, and type 4 (biostratigraphic) enables the
 * discipline buttons.
 */
package rensaza;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.File;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.filechooser.FileNameExtensionFilter;

import model2.Discipline;
import model2.IGDInterval;
import model2.IGDIntervalZone;
import model2.IGDScheme;
import model2.IGDSchemeXLSReader;
import model2.IGDUnit;
import model2.Lastval;
import model2.SBdb;
import model2.Surface;

import util.InvalidFieldException;
import util.SB;
import util.SBException;
import util.SbugsTable;
import util.TableSorter;

/**
 * Dialog for the adding/editing of a stratigraphy scheme (either a sequence stratigraphy or a biostratigraphic (nannofossil, fora, palynology))
 */
public class DialogIGDScheme extends SBDialog {

	// properties

	private final SBdb db;
	/**
	 * Working list of unit builders (modelUnits.scheme) plus the dialog's scheme type (igdType);
	 * every unit handler reads and edits this list, and OK hands it to the scheme.
	 */
	private final IGDSchTableModel modelUnits;
	/**
	 * Maps sorted table rows to positions in modelUnits.scheme via getIndexOf; after any list
	 * change it needs reallocateIndexes and fireTableDataChanged, or view rows point at the wrong
	 * builders.
	 */
	private final TableSorter sorterUnits;
	/**
	 * Editor choices for the hierarchy column, handed to modelUnits.setupTable in init.
	 */
	private final JComboBox hierComboBox = new JComboBox();
	/**
	 * Working list of surface builders, built over the unit list; its tab is kept only for type
	 * 10, but OK still passes it to the scheme and tests it for emptiness when storing a new
	 * scheme.
	 */
	private final SurfaceTableModel modelSurfaces;
	private final TableSorter sorterSurfaces;
	/**
	 * Offers every Surface.SurfaceType as the choices for the surfaces table's type editor.
	 */
	private final JComboBox typeCombo = new JComboBox(Surface.SurfaceType.values());
	/**
	 * The scheme being edited, or null when adding; it is not changed before OK, and whether it is
	 * null decides between creating and updating there.
	 */
	private final IGDScheme scheme;
	// where new scheme is stored - may also be added to sbBugs main session
	IGDScheme schemeAdded = null;
	/**
	 * Name length limit checked on each keystroke in the name field.
	 */
	private static final int NAME_LEN = 80;
	/**
	 * Colour taken by Copy colour for a later Paste colour; null until exactly one unit has been
	 * copied, and paste refuses to run while it is null.
	 */
	private Color copyColour = null;
	/**
	 * Owner handed to the unit well-usage dialog; only the Frame constructor assigns it, so it
	 * stays null when the dialog is opened from another dialog.
	 */
	Frame frameParent = null;
	
	/**
	 * Each group lets at most one of its radio buttons be selected; OK requires a discipline for
	 * type 4 and a sequence type for type 10.
	 */
	private ButtonGroup buttonGroupDisc;
	private ButtonGroup buttonGroupSeq;
	private JButton jButtonAdd;
	private JButton jButtonCancel;
	private JButton jButtonCopyColour;
	private JButton jButtonCreate;
	private JButton jButtonDelete;
	private JButton jButtonHelp;
	private JButton jButtonInsert;
	private JButton jButtonOK;
	private JButton jButtonPasteColour;
	private JButton jButtonRead;
	private JButton jButtonShowUnlinked;
	private JButton jButtonWells;
	private JLabel jLabel1;
	private JLabel jLabel2;
	private JLabel jLabel3;
	private JPanel jPanelDisc;
	private JPanel jPanelSequence;
	private JRadioButton jRadioButtonMacro;
	private JRadioButton jRadioButtonMicro;
	private JRadioButton jRadioButtonNanno;
	private JRadioButton jRadioButtonPaly;
	private JRadioButton jRadioButtonSeqD;
	private JRadioButton jRadioButtonSeqG;
	private JScrollPane jScrollPaneSurfaces;
	private JScrollPane jScrollPaneUnits;
	private JSeparator jSeparator1;
	private JSeparator jSeparator2;
	private JTabbedPane jTabbedPane1;
	private JTable jTableScheme;
	private JTable jTableSurfaces;
	private JTextField jTextFieldColour;
	private JTextField jTextFieldCreated;
	private JTextField jTextFieldCreator;
	private JTextField jTextFieldName;

	// constructor

	/**
	 * Creates new form DialogIGDScheme
	 * @param parent the frame that is parent to this dialog
	 * @param db the database
	 * @param scheme the scheme to edit (null if new)
	 * @param igdType the type of the scheme
	 * @throws SQLException if problem with loading/updating scheme
	 * @throws SBException if problem with loading/updating scheme
	 */
	public DialogIGDScheme(Frame parent, boolean modal, SBdb db, IGDScheme scheme, int igdType) throws SQLException, SBException {
		// Order matters in both constructors: models and sorters must exist before initComponents,
		// which hands the sorters to the tables, and init then fills the lists and needs the
		// components.
		super(parent, modal);
		// A null database is refused at once, before any model is built.
		if (db == null) {
			throw new IllegalArgumentException("Null data model in DialogIGDScheme");
		}
		this.db = db;
		// The dialog type comes from the scheme itself when one is given, and igdType is used only
		// for a new scheme; e.g. editing a type 10 scheme with igdType 4 still gives a sequence
		// editor.
		this.scheme = scheme;

		// set scheme table model for scheme units
		modelUnits = new IGDSchTableModel(scheme != null ? scheme.getIGDType() : igdType);
		sorterUnits = new TableSorter(modelUnits);
		// The surface model is built on the unit list, so the unit model must be created first.
		modelSurfaces = new SurfaceTableModel(modelUnits.scheme);
		sorterSurfaces = new TableSorter(modelSurfaces);
		// Only this constructor records the owner frame.
		frameParent = parent;
		initComponents();
		init();
		
	}
	/**
	 * Same setup as the Frame constructor, except that frameParent is not assigned and stays null.
	 */
	public DialogIGDScheme(JDialog parent, boolean modal, SBdb db, IGDScheme scheme, int igdType) throws SQLException, SBException {
		super(parent, modal);
		if (db == null) {
			throw new IllegalArgumentException("Null data model in DialogIGDScheme");
		}
		this.db = db;
		this.scheme = scheme;

		// set scheme table model for scheme units
		modelUnits = new IGDSchTableModel(scheme != null ? scheme.getIGDType() : igdType);
		sorterUnits = new TableSorter(modelUnits);
		modelSurfaces = new SurfaceTableModel(modelUnits.scheme);
		sorterSurfaces = new TableSorter(modelSurfaces);
		
		initComponents();
		init();
		
	}
	/**
	 * Fits the dialog to the type and the scheme: it removes or selects the surfaces tab, copies
	 * each stored unit and surface into a builder with its well occurrence count, fills name,
	 * creator and date, selects the radio button for the stored sequence type or discipline, and
	 * then disables controls that do not apply. Any SQLException or SBException from loading the
	 * scheme propagates out of the constructor.
	 */
	private void init() throws SQLException, SBException {
		setTitle("Stratigraphic Scheme");

		final int igdType = modelUnits.igdType;
		// type 10 is a sequence scheme
		if (igdType != 10) {
			// With the Surfaces tab removed, the Units pane is always the selected component, so
			// every tab test in the handlers takes its units branch.
			this.jScrollPaneSurfaces.setEnabled(false);
			this.jTabbedPane1.remove(this.jScrollPaneSurfaces);
		} else {
			// Moving the selection off the Units tab fires jTabbedPane1StateChanged, which sets
			// the Create button caption to 'Create units...'.
			this.jTabbedPane1.setSelectedComponent(this.jScrollPaneSurfaces);
			this.modelSurfaces.setupTable(this.jTableSurfaces, this.typeCombo);
		}

		// get units and surfaces from scheme
		if (scheme != null) {
			// existing one, so initialise if from scheme
			scheme.loadUnits();

			// Units are copied into builders so that edits never touch the stored units; the
			// occurrence count carried on each builder lets Create refuse to clear units that are
			// used in wells.
			for (final IGDUnit unit : scheme.getUnitsX()) {
				final IGDUnit.Builder builder = IGDUnit.Builder.copyOf(unit, this.db);
				builder.setNOccs(unit.getNoccs(true));
				this.modelUnits.scheme.add(builder);
			}

			if (scheme.isSequence()) {
				scheme.loadSurfaces();
				// Surfaces are copied the same way, only for sequence schemes, and their counts
				// let Remove and Create refuse to drop picked surfaces.
				for (final Surface surface : scheme.getSurfacesX()) {
					final Surface.Builder builder = Surface.Builder.copyOf(this.db, surface);
					builder.setNOccs(surface.getNoccs(true));
					this.modelSurfaces.scheme.add(builder);
				}
			}

			this.setTitle(getTitle() + " : " + scheme.toString());

			// Without a connected database the well buttons are disabled; OK also takes its re-add
			// path in that case.
			if (scheme.getDatabase() == null || !scheme.getDatabase().isConnected()) {
				// no connected database, so well data can't be accessed
				this.jButtonWells.setEnabled(false);
				this.jButtonShowUnlinked.setEnabled(false);
			}
			this.jTextFieldName.setText(scheme.toString());

			if (scheme.getCreated() != null) {
				this.jTextFieldCreated.setText(SB.df.format(scheme.getCreated()));
			} else {
				this.jTextFieldCreated.setText("<unknown>");
			}
			// get creator abbreviation
			if (scheme.getCreator() > 0 && scheme.getDatabase() != null) {
				// Only a positive creator ID with a database is looked up for the user's
				// abbreviation; otherwise the field is left empty.
				this.jTextFieldCreator.setText(scheme.getDatabase().getUser(scheme.getCreator()).getAbr());
			} else {
				this.jTextFieldCreator.setText("");
			}

			if (scheme.getIGDType() == 10) {
				// is sequence
				switch (scheme.getSqType()) {
				case DEPOSITIONAL:
					this.jRadioButtonSeqD.setSelected(true);
					break;
				case GENETIC:
					this.jRadioButtonSeqG.setSelected(true);
					break;
				default:
					this.jRadioButtonSeqD.setSelected(true);
				}
			} else {
				// is biostratigraphic
				if (scheme.getIGDType() == 4) {
					switch (scheme.getDiscID()) {
					case 'M':
						this.jRadioButtonMicro.setSelected(true);
						break;
					case 'A':
						this.jRadioButtonMacro.setSelected(true);
						break;
					case 'N':
						this.jRadioButtonNanno.setSelected(true);
						break;
					case 'P':
						this.jRadioButtonPaly.setSelected(true);
						break;
					default:
						// other?
						break;
					}
				}
			}
			// Reindexing after filling the list makes the table show the copied units.
			this.sorterUnits.reallocateIndexes();
			this.sorterUnits.fireTableDataChanged();

		} else {
			// new
			this.setTitle(this.getTitle() + " : Add " + IGDInterval.getIGDName(igdType));
			this.jButtonWells.setEnabled(false);
			this.jButtonShowUnlinked.setEnabled(false);
		}
		// set up unit table
		this.modelUnits.setupTable(this.jTableScheme, this.hierComboBox);
		this.sorterUnits.addMouseListenerToHeaderInTable(this.jTableScheme);

		// disable buttons for not sequences
		if (igdType != 10) {
			// Create converts between units and surfaces, which exist together only for sequences.
			this.jButtonCreate.setEnabled(false);
			this.jPanelSequence.setEnabled(false);
			this.jRadioButtonSeqD.setEnabled(false);
			this.jRadioButtonSeqG.setEnabled(false);
		} else {
			this.sorterSurfaces.addMouseListenerToHeaderInTable(this.jTableSurfaces);
			// Surface indexes are built after the surface list has been filled above.
			this.sorterSurfaces.reallocateIndexes();
		}

		// disable buttons for not biostrat (type 4)
		if (igdType != 4) {
			// All four discipline buttons are disabled for any type other than 4, so disc stays
			// null at OK.
			this.jRadioButtonMicro.setEnabled(false);
			this.jRadioButtonMacro.setEnabled(false);
			this.jRadioButtonNanno.setEnabled(false);
			this.jRadioButtonPaly.setEnabled(false);
		}

	}

	// Generated code

	/** This method is called from within the constructor to
	 * initialize the form.
	 * WARNING: Do NOT modify this code. The content of this method is
	 * always regenerated by the Form Editor.
	 */
	private void initComponents() {//GEN-BEGIN:initComponents
		buttonGroupDisc = new ButtonGroup();
		buttonGroupSeq = new ButtonGroup();
		jLabel1 = new JLabel();
		jTextFieldName = new JTextField();
		jLabel2 = new JLabel();
		jTextFieldCreator = new JTextField();
		jLabel3 = new JLabel();
		jTextFieldCreated = new JTextField();
		jButtonCancel = new JButton();
		jButtonOK = new JButton();
		jButtonInsert = new JButton();
		jButtonAdd = new JButton();
		jButtonDelete = new JButton();
		jButtonShowUnlinked = new JButton();
		jSeparator1 = new JSeparator();
		jButtonWells = new JButton();
		jButtonCreate = new JButton();
		jPanelDisc = new JPanel();
		jRadioButtonMicro = new JRadioButton();
		jRadioButtonNanno = new JRadioButton();
		jRadioButtonPaly = new JRadioButton();
		jRadioButtonMacro = new JRadioButton();
		jPanelSequence = new JPanel();
		jRadioButtonSeqD = new JRadioButton();
		jRadioButtonSeqG = new JRadioButton();
		jButtonHelp = new JButton();
		jTabbedPane1 = new JTabbedPane();
		jScrollPaneUnits = new JScrollPane();
		// Each table is later given its sorter again through setModel.
		jTableScheme = new SbugsTable(sorterUnits);
		jScrollPaneSurfaces = new JScrollPane();
		// Built on the unit sorter, but the setModel call below replaces it with the surface
		// sorter.
		jTableSurfaces = new SbugsTable(sorterUnits);
		jButtonCopyColour = new JButton();
		jTextFieldColour = new JTextField();
		jButtonPasteColour = new JButton();
		jSeparator2 = new JSeparator();
		jButtonRead = new JButton();

		// Closing the window disposes the dialog without OK, so schemeAdded stays null and nothing
		// is stored.
		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
		setMinimumSize(new Dimension(600, 580));

		jLabel1.setText("Name:");

		// Every typed key in the name field is checked against NAME_LEN.
		jTextFieldName.addKeyListener(new KeyAdapter() {
			public void keyTyped(KeyEvent evt) {
				jTextFieldNameKeyTyped(evt);
			}
		});

		jLabel2.setText("Created by:");

		jTextFieldCreator.setEditable(false);

		jLabel3.setText("On:");

		jTextFieldCreated.setEditable(false);

		jButtonCancel.setText("Cancel");
		jButtonCancel.setToolTipText("");
		jButtonCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				jButtonCancelActionPerformed(evt);
			}
		});

		jButtonOK.setText("OK");
		jButtonOK.setToolTipText("");
		jButtonOK.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				jButtonOKActionPerformed(evt);
			}
		});

		jButtonInsert.setText("Insert");
		jButtonInsert.setToolTipText("");
		jButtonInsert.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				jButtonInsertActionPerformed(evt);
			}
		});

		jButtonAdd.setText("Add");
		jButtonAdd.setToolTipText("");
		jButtonAdd.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				jButtonAddActionPerformed(evt);
			}
		});

		jButtonDelete.setText("Remove");
		jButtonDelete.setToolTipText("");
		jButtonDelete.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				jButtonDeleteActionPerformed(evt);
			}
		});

		jButtonShowUnlinked.setText("Show unlinked...");
		jButtonShowUnlinked.setToolTipText("Show unlinked intervals in this scheme");
		jButtonShowUnlinked.setMargin(new Insets(2, 8, 2, 8));
		jButtonShowUnlinked.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				jButtonShowUnlinkedActionPerformed(evt);
			}
		});

		jButtonWells.setText("Show wells...");
		jButtonWells.setToolTipText("");
		jButtonWells.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				jButtonWellsActionPerformed(evt);
			}
		});

		jButtonCreate.setText("Create...");
		jButtonCreate.setMargin(new Insets(2, 7, 2, 7));
		jButtonCreate.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				jButtonCreateActionPerformed(evt);
			}
		});

		jPanelDisc.setBorder(BorderFactory.createTitledBorder(null, "Discipline", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, new Color(51, 102, 204)));
		buttonGroupDisc.add(jRadioButtonMicro);
		jRadioButtonMicro.setText("Micro");

		buttonGroupDisc.add(jRadioButtonNanno);
		jRadioButtonNanno.setText("Nanno");

		buttonGroupDisc.add(jRadioButtonPaly);
		jRadioButtonPaly.setText("Paly");

		buttonGroupDisc.add(jRadioButtonMacro);
		jRadioButtonMacro.setText("Macro");

		org.jdesktop.layout.GroupLayout jPanelDiscLayout = new org.jdesktop.layout.GroupLayout(jPanelDisc);
		jPanelDisc.setLayout(jPanelDiscLayout);
		jPanelDiscLayout.setHorizontalGroup(
			jPanelDiscLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
			.add(jPanelDiscLayout.createSequentialGroup()
				.addContainerGap()
				.add(jRadioButtonMicro)
				.addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
				.add(jRadioButtonNanno)
				.addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED)
				.add(jRadioButtonPaly)
				.addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED)
				.add(jRadioButtonMacro)
				.addContainerGap(org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
		);
		jPanelDiscLayout.setVerticalGroup(
			jPanelDiscLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
			.add(jPanelDiscLayout.createSequentialGroup()
				.add(jPanelDiscLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
					.add(jRadioButtonMicro)
					.add(jRadioButtonNanno)
					.add(jRadioButtonPaly)
					.add(jRadioButtonMacro))
				.addContainerGap(org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
		);

		jPanelSequence.setBorder(BorderFactory.createTitledBorder(null, "Sequence Type", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, new Color(51, 102, 204)));
		jPanelSequence.setMinimumSize(new Dimension(580, 600));
		buttonGroupSeq.add(jRadioButtonSeqD);
		jRadioButtonSeqD.setText("Depositional (Vail)");

		buttonGroupSeq.add(jRadioButtonSeqG);
		jRadioButtonSeqG.setText("Genetic (Galloway)");

		org.jdesktop.layout.GroupLayout jPanelSequenceLayout = new org.jdesktop.layout.GroupLayout(jPanelSequence);
		jPanelSequence.setLayout(jPanelSequenceLayout);
		jPanelSequenceLayout.setHorizontalGroup(
			jPanelSequenceLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
			.add(jPanelSequenceLayout.createSequentialGroup()
				.add(jRadioButtonSeqD)
				.addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED)
				.add(jRadioButtonSeqG)
				.addContainerGap(org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
		);
		jPanelSequenceLayout.setVerticalGroup(
			jPanelSequenceLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
			.add(jPanelSequenceLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
				.add(jRadioButtonSeqD)
				.add(jRadioButtonSeqG))
		);

		jButtonHelp.setText("Help");
		jButtonHelp.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				jButtonHelpActionPerformed(evt);
			}
		});

		// Tab changes only relabel the Create button.
		jTabbedPane1.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent evt) {
				jTabbedPane1StateChanged(evt);
			}
		});

		// The table shows the sorter, not the raw model, so its row numbers are view rows.
		jTableScheme.setModel(sorterUnits);
		jScrollPaneUnits.setViewportView(jTableScheme);

		jTabbedPane1.addTab("Units", jScrollPaneUnits);

		jTableSurfaces.setModel(sorterSurfaces);
		jScrollPaneSurfaces.setViewportView(jTableSurfaces);

		jTabbedPane1.addTab("Surfaces", jScrollPaneSurfaces);

		jButtonCopyColour.setText("Copy colour");
		jButtonCopyColour.setToolTipText("Copy colour of selected unit");
		jButtonCopyColour.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				jButtonCopyColourActionPerformed(evt);
			}
		});

		jTextFieldColour.setEditable(false);
		jTextFieldColour.setToolTipText("Selected colour");

		jButtonPasteColour.setText("Paste colour");
		jButtonPasteColour.setToolTipText("Paste selected colour to selected unit");
		jButtonPasteColour.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				jButtonPasteColourActionPerformed(evt);
			}
		});

		jButtonRead.setText("Read...");
		jButtonRead.setToolTipText("Read the contents of an XLS file into scheme units");
		jButtonRead.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				jButtonReadActionPerformed(evt);
			}
		});

		org.jdesktop.layout.GroupLayout layout = new org.jdesktop.layout.GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		layout.setHorizontalGroup(
			layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
			.add(layout.createSequentialGroup()
				.addContainerGap()
				.add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
					.add(org.jdesktop.layout.GroupLayout.TRAILING, layout.createSequentialGroup()
						.add(jTabbedPane1, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 603, Short.MAX_VALUE)
						.addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
						.add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.TRAILING, false)
							.add(org.jdesktop.layout.GroupLayout.LEADING, jButtonShowUnlinked, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 107, Short.MAX_VALUE)
							.add(org.jdesktop.layout.GroupLayout.LEADING, jButtonWells, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 107, Short.MAX_VALUE)
							.add(org.jdesktop.layout.GroupLayout.LEADING, jSeparator1, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 107, Short.MAX_VALUE)
							.add(jButtonDelete, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 107, Short.MAX_VALUE)
							.add(jButtonInsert, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 107, Short.MAX_VALUE)
							.add(jButtonAdd, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 107, Short.MAX_VALUE)
							.add(jButtonCancel, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 107, Short.MAX_VALUE)
							.add(jButtonHelp, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 107, Short.MAX_VALUE)
							.add(jButtonOK, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 107, Short.MAX_VALUE)
							.add(jButtonCreate, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 107, Short.MAX_VALUE)
							.add(org.jdesktop.layout.GroupLayout.LEADING, jButtonCopyColour, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
							.add(org.jdesktop.layout.GroupLayout.LEADING, jTextFieldColour)
							.add(org.jdesktop.layout.GroupLayout.LEADING, jButtonPasteColour, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
							.add(org.jdesktop.layout.GroupLayout.LEADING, jSeparator2)
							.add(org.jdesktop.layout.GroupLayout.LEADING, jButtonRead, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))
					.add(layout.createSequentialGroup()
						.add(jLabel1)
						.addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
						.add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING, false)
							.add(jPanelDisc, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
							.add(jTextFieldName, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 266, Short.MAX_VALUE))
						.addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED)
						.add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.TRAILING)
							.add(layout.createSequentialGroup()
								.add(jLabel2)
								.addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
								.add(jTextFieldCreator, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 60, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
								.addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
								.add(jLabel3)
								.addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
								.add(jTextFieldCreated, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 92, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
							.add(jPanelSequence, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))))
				.addContainerGap())
		);

		layout.setVerticalGroup(
			layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
			.add(layout.createSequentialGroup()
				.add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.TRAILING)
					.add(org.jdesktop.layout.GroupLayout.LEADING, layout.createSequentialGroup()
						.addContainerGap()
						.add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
							.add(jLabel1)
							.add(jTextFieldName, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
							.add(jLabel2)
							.add(jTextFieldCreator, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
							.add(jLabel3)
							.add(jTextFieldCreated, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
						.addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
						.add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING, false)
							.add(jPanelSequence, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 57, Short.MAX_VALUE)
							.add(jPanelDisc, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
						.add(18, 18, 18)
						.add(jTabbedPane1, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 471, Short.MAX_VALUE))
					.add(layout.createSequentialGroup()
						.add(134, 134, 134)
						.add(jButtonInsert)
						.add(5, 5, 5)
						.add(jButtonAdd)
						.addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
						.add(jButtonDelete)
						.addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED)
						.add(jSeparator1, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 10, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
						.add(jButtonWells)
						.addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
						.add(jButtonShowUnlinked)
						.addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
						.add(jButtonCreate)
						.addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED)
						.add(jSeparator2, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 10, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
						.add(jButtonCopyColour)
						.addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
						.add(jTextFieldColour, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
						.add(jButtonPasteColour)
						.addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED)
						.add(jButtonRead)
						.addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
						.add(jButtonOK)
						.addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
						.add(jButtonHelp)
						.addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
						.add(jButtonCancel)))
				.addContainerGap())
		);

		pack();
	}//GEN-END:initComponents

	/**
	 * Discards all edits: the builder lists go with the dialog, and the stored scheme was never
	 * changed.
	 */
	private void jButtonCancelActionPerformed(ActionEvent evt) {// GEN-FIRST:event_jButtonCancelActionPerformed
		// disposes the dialogue
		dispose();
	}// GEN-LAST:event_jButtonCancelActionPerformed

	/**
	 * Validates input, stores the scheme on one of three paths, commits, notifies observers and
	 * registers any new scheme in the session; every refusal returns with the dialog still open.
	 */
	private void jButtonOKActionPerformed(ActionEvent evt) {// GEN-FIRST:event_jButtonOKActionPerformed
		// check stuff and then back to calling thread
		if (this.jTableScheme.isEditing()) {
			// Finishing any open cell edit first writes the typed value into its builder, so the
			// last edit is checked and stored too.
			this.jTableScheme.getCellEditor().stopCellEditing();
		}
		if (this.jTableSurfaces.isEditing()) {
			this.jTableSurfaces.getCellEditor().stopCellEditing();
		}
		// The name is trimmed, so a name made only of spaces is refused.
		String name = this.jTextFieldName.getText().trim();
		if (name.length() == 0) {
			JOptionPane.showMessageDialog(this, "You must choose a scheme name.", this.getTitle(), JOptionPane.WARNING_MESSAGE);
			return;
		}
		// check discipline buttons
		Discipline disc = null;
		// disc stays null for every type except 4 and sqType for every type except 10; both are
		// passed as they are to the scheme.
		IGDScheme.SequenceType sqType = null;
		if (this.modelUnits.igdType == 4) {
			if (this.jRadioButtonMacro.isSelected()) {
				disc = Discipline.MACRO;
			} else if (this.jRadioButtonMicro.isSelected()) {
				disc = Discipline.MICRO;
			} else if (this.jRadioButtonNanno.isSelected()) {
				disc = Discipline.NANNO;
			} else if (this.jRadioButtonPaly.isSelected()) {
				disc = Discipline.PALY;
			} else {
				JOptionPane.showMessageDialog(this, "You must select a discipline.", this.getTitle(), JOptionPane.WARNING_MESSAGE);
				return;
			}
		} else if (this.modelUnits.igdType == 10) {
			if (this.jRadioButtonSeqD.isSelected()) {
				sqType = IGDScheme.SequenceType.DEPOSITIONAL;
			} else if (this.jRadioButtonSeqG.isSelected()) {
				sqType = IGDScheme.SequenceType.GENETIC;
			} else {
				JOptionPane.showMessageDialog(this, "You must select a sequence scheme type.", this.getTitle(), JOptionPane.WARNING_MESSAGE);
				return;
			}

		}

		// put wait cursor on
		this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

		// A validation error shows as a warning and returns to editing; the finally block restores
		// the cursor on both the error and the success path.
		try {
			// check some stuff first
			IGDScheme.checkSchemeUnits(this.modelUnits.scheme);
			if (this.modelUnits.igdType == 10) {
				IGDScheme.checkSchemeSurfaces(this.modelSurfaces.scheme);
			}
		} catch (InvalidFieldException ife) {
			JOptionPane.showMessageDialog(this, ife.getMessage(), this.getTitle(), JOptionPane.WARNING_MESSAGE);
			return;
		} finally {
			this.setCursor(Cursor.getDefaultCursor());
		}

		// do new reference (returned) or update (set only)
		try {
			// Three paths: no scheme (create), a scheme whose database is connected (update in
			// place), and a scheme whose database is no longer connected (store again under a
			// fresh object).
			if (this.scheme == null) {
				// create new

				this.schemeAdded = new IGDScheme(this.db, this.modelUnits.igdType, name, disc, sqType);
				// The scheme header is stored first, and update with the lists runs only when
				// either list has entries.
				this.schemeAdded.storeDetails();
				if (!this.modelUnits.scheme.isEmpty() || !this.modelSurfaces.scheme.isEmpty()) {
					this.schemeAdded.update(this.modelUnits.scheme, this.modelSurfaces.scheme, name, disc, sqType);
				}

			} else {
				// For a connected scheme, units that were removed from the list but are linked to
				// well intervals need confirmation; declining returns before anything is written.
				if (this.scheme.getDatabase().isConnected()) {
					// existing scheme connected to db
					if (!this.scheme.checkDeletedUnits(this.modelUnits.scheme)) {
						final String msg = "Deleted units are linked to intervals in wells.\nDo you want to continue, and unlink these intervals?";
						if (JOptionPane.showConfirmDialog(this, msg, this.getTitle(), JOptionPane.YES_NO_OPTION,
								JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
							// back to editing scheme
							return;
						}
					}

					// Writes the edited lists, name, discipline and sequence type into the
					// existing scheme; the commit waits until after the optional linking below.
					this.scheme.update(this.modelUnits.scheme, this.modelSurfaces.scheme, name, disc, sqType);

					// any unlinked intervals now to link to new scheme?
					final List<IGDScheme.UnlinkedInterval> list = this.scheme.getUnlinkedIntervals();
					// Counts only intervals flagged linked and sums their occurrences; e.g. flags
					// true, false, true with occs 2, 5, 4 give 2 units and 6 occurrences in the
					// prompt. On yes each flagged interval is linked, and on no the update still
					// commits.
					if (list.size() > 0) {
						int nUnlinked = 0;
						int occs = 0;
						for (final IGDScheme.UnlinkedInterval interval : list) {
							if (interval.linked) {
								nUnlinked++;
								occs += interval.occs;
							}
						}
						if (nUnlinked > 0) {
							if (JOptionPane.showConfirmDialog(this, "Do you want to link " + nUnlinked + " units to " + occs
									+ " occurrence(s) of informal terms in the well database?", this.getTitle(), JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
								for (final IGDScheme.UnlinkedInterval interval : list) {
									if (interval.linked) {
										this.scheme.linkInformal(interval);
									}
								}
							}
						}
					}
				} else {
					// existing, but since _deleted_ from sbBugs session

					if (this.db.getIGDScheme(name, this.modelUnits.igdType) != null) {
						// A scheme of the same name and type already in the database blocks the
						// re-add and returns before anything is stored.
						JOptionPane.showMessageDialog(this, "A Scheme of this name already exists in database.", this.getTitle(),
								JOptionPane.WARNING_MESSAGE);
						return;
					}

					// add back into database
					this.schemeAdded = new IGDScheme(this.db, this.modelUnits.igdType, name, disc, sqType);
					// The re-added scheme gets each unit and, for sequences, each surface added
					// one by one rather than through update.
					this.schemeAdded.storeDetails();
					// An invalid unit or surface stops the loop and returns before the commit
					// below, leaving schemeAdded set but not registered in the session.
					try {
						for (final IGDUnit.Builder unit : this.modelUnits.scheme) {
							this.schemeAdded.addUnit(unit);
						}
						if (this.schemeAdded.isSequence()) {
							for (final Surface.Builder surface : this.modelSurfaces.scheme) {
								this.schemeAdded.addSurface(surface);
							}
						}
					} catch (final InvalidFieldException e) {
						SB.showStackError("Error", e);
						e.printStackTrace();
						return;
					}
				}
			}
			// One commit covers every path above, and an SQLException anywhere rolls back instead.
			this.db.commit();
			// send notification that scheme updated
			if (this.scheme != null) {
				// Observers of the edited scheme are notified, including on the re-add path, where
				// this.scheme is also non-null.
				this.scheme.notifyObservers();
			}

			// add new scheme to the main sbBugs session as well
			if (this.schemeAdded != null) {
				// Only a newly created or re-added scheme is registered in the main session.
				this.db.addIGDScheme(this.schemeAdded);
			}

			this.setOK();
		} catch (SQLException sql) {
			// An SQL failure rolls back and shows the error, and the dialog stays open.
			this.db.doRollback();
			FrameRensaza.showStackError("SQL Error", sql, this.db);
		} catch (SBException sbe) {
			SB.showStackError("Error", sbe);
		} catch (RuntimeException re) {
			SB.showStackError("", re);
		}
	}// GEN-LAST:event_jButtonOKActionPerformed

	/**
	 * Removes the selected rows from the list behind the current tab. Units are removed without an
	 * occurrence check, because links to well intervals are handled at OK for connected schemes,
	 * but surfaces picked in wells block the removal.
	 */
	private void jButtonDeleteActionPerformed(ActionEvent evt) {// GEN-FIRST:event_jButtonDeleteActionPerformed
		try {
			if (this.jTabbedPane1.getSelectedComponent() == this.jScrollPaneUnits) {
				// Cancelling an open edit keeps it from writing into a row that is about to
				// disappear.
				this.jTableScheme.editingCanceled(null);
				final int[] rows = this.jTableScheme.getSelectedRows();
				if (rows.length == 0) {
					JOptionPane.showMessageDialog(this, "Select one or more rows to remove", this.getTitle(), JOptionPane.WARNING_MESSAGE);
					return;
				}

				// build list of units to delete
				final List<IGDUnit.Builder> toDie = new LinkedList<IGDUnit.Builder>();
				// Selected rows are view positions and getIndexOf maps each one to a list
				// position; the builders are collected first because removing by index would shift
				// the positions still to be read.
				for (int i = 0; i < rows.length; i++) {
					toDie.add(this.modelUnits.scheme.get(this.sorterUnits.getIndexOf(rows[i])));
				}
				for (final IGDUnit.Builder unit : toDie) {
					this.modelUnits.scheme.remove(unit);
				}
				// Selection is cleared only after a multi-row removal.
				if (rows.length > 1) {
					this.jTableScheme.clearSelection();
				}
				this.sorterUnits.reallocateIndexes();
				this.sorterUnits.fireTableDataChanged();
			} else {
				final int[] rows = this.jTableSurfaces.getSelectedRows();

				this.jTableSurfaces.editingCanceled(null);
				if (rows.length == 0) {
					JOptionPane.showMessageDialog(this, "Select one or more rows to remove", this.getTitle(), JOptionPane.WARNING_MESSAGE);
					return;
				}
				// build list of surfaces to delete
				final List<Surface.Builder> toDie = new LinkedList<Surface.Builder>();
				for (int i = 0; i < rows.length; i++) {
					toDie.add(this.modelSurfaces.scheme.get(this.sorterSurfaces.getIndexOf(rows[i])));
				}
				// check nothing occurs in wells
				for (final Surface.Builder surface : toDie) {
					if (surface.getNOccs() > 0) {
						JOptionPane.showMessageDialog(this, "You can't delete surfaces that are picked in wells. You must delete the well data first.", this
								.getTitle(), JOptionPane.WARNING_MESSAGE);
						return;
					}
				}

				// delete rows from table

				for (final Surface.Builder surface : toDie) {
					this.modelSurfaces.scheme.remove(surface);
				}
				if (rows.length > 1) {
					this.jTableSurfaces.clearSelection();
				}
				this.sorterSurfaces.reallocateIndexes();
				this.sorterSurfaces.fireTableDataChanged();
			}
		} catch (RuntimeException re) {
			SB.showStackError("", re);
		}

	}// GEN-LAST:event_jButtonDeleteActionPerformed

	/**
	 * Adds a row next to the selected one, copying its ages so the new row starts in place.
	 */
	private void jButtonInsertActionPerformed(ActionEvent evt) {// GEN-FIRST:event_jButtonInsertActionPerformed
		if (this.jTabbedPane1.getSelectedComponent() == this.jScrollPaneUnits) {
			// units
			// inserts a new unit after the selected one, copying its upper
			// age and hierarchy
			if (this.jTableScheme.getSelectedRow() < 0) {
				JOptionPane.showMessageDialog(this, "No row selected", this.getTitle(), JOptionPane.WARNING_MESSAGE);
				return;
			}
			// The new unit takes the selected unit's upper age as both ages, plus its hierarchy;
			// e.g. a selected unit 12.5–15.0 with hier 2 gives a new unit 12.5–12.5 with hier 2.
			IGDUnit.Builder unit = new IGDUnit.Builder(this.db);
			final IGDUnit.Builder selected = this.modelUnits.scheme.get(this.sorterUnits.getIndexOf(this.jTableScheme.getSelectedRow()));
			final double age = selected.getUage();
			unit.age(age, age).hier(selected.getHier());
			// indexOf finds the selected builder in the list, so the new unit follows it in list
			// order even when the view is sorted differently.
			this.modelUnits.scheme.add(this.modelUnits.scheme.indexOf(selected) + 1, unit);
			this.sorterUnits.reallocateIndexes();
			this.sorterUnits.fireTableDataChanged();
		} else {
			// surfaces - insert a new surface at the selected row with its age
			if (this.jTableSurfaces.getSelectedRow() < 0) {
				JOptionPane.showMessageDialog(this, "No row selected", this.getTitle(), JOptionPane.WARNING_MESSAGE);
				return;
			}

			// The new surface copies only the age and is placed at the selected surface's list
			// position, so it lands before the selected surface in the list.
			Surface.Builder surface = new Surface.Builder(this.db);
			final Surface.Builder selected = this.modelSurfaces.scheme.get(this.sorterSurfaces.getIndexOf(this.jTableSurfaces.getSelectedRow()));
			final double age = selected.getAge();
			surface.age(age);
			this.modelSurfaces.scheme.add(this.sorterSurfaces.getIndexOf(this.jTableSurfaces.getSelectedRow()), surface);
			this.sorterSurfaces.reallocateIndexes();
			this.sorterSurfaces.fireTableDataChanged();
		}

	}// GEN-LAST:event_jButtonInsertActionPerformed

	private void jButtonAddActionPerformed(ActionEvent evt) {// GEN-FIRST:event_jButtonAddActionPerformed
		// add unit or surface
		int hier;
		try {
			if (this.jTabbedPane1.getSelectedComponent() == this.jScrollPaneUnits) {
				// units

				// enter a new row with hier set
				if (this.modelUnits.scheme.size() > 0) {
					// Hierarchy comes from the last builder in list order, not from the last
					// visible row; an empty list takes the type's default hierarchy.
					hier = this.modelUnits.scheme.get(this.modelUnits.scheme.size() - 1).getHier();
				} else {
					hier = IGDIntervalZone.getDefaultHier(this.modelUnits.igdType);
				}
				final IGDUnit.Builder builder = new IGDUnit.Builder(this.db);
				builder.hier(hier);
				this.modelUnits.scheme.add(builder);
				this.sorterUnits.reallocateIndexes();
				this.sorterUnits.fireTableDataChanged();

				// move to new row
				final int index = this.modelUnits.scheme.size() - 1;
				// The last list index is used directly as the view row to scroll to and select.
				this.jTableScheme.scrollRectToVisible(this.jTableScheme.getCellRect(index, 0, false));
				this.jTableScheme.setRowSelectionInterval(index, index);
			} else {
				// surfaces - simply enter a new row
				final Surface.Builder builder = new Surface.Builder(this.db);
				// A new surface starts with the builder's defaults and is appended to the end of
				// the list.
				this.modelSurfaces.scheme.add(builder);
				this.sorterSurfaces.reallocateIndexes();
				this.sorterSurfaces.fireTableDataChanged();

				// move to new row
				final int index = this.modelSurfaces.scheme.size() - 1;
				this.jTableSurfaces.scrollRectToVisible(this.jTableSurfaces.getCellRect(index, 0, false));
				this.jTableSurfaces.setRowSelectionInterval(index, index);
			}
		} catch (SBException sbe) {
			SB.showStackError("Error", sbe);
		} catch (RuntimeException re) {
			SB.showStackError("", re);
		}
	}// GEN-LAST:event_jButtonAddActionPerformed

	/**
	 * Offers informal interval names that are not linked to this scheme and appends the chosen
	 * ones as new named units; they are only linked to wells at OK.
	 */
	private void jButtonShowUnlinkedActionPerformed(ActionEvent evt) {// GEN-FIRST:event_jButtonShowUnlinkedActionPerformed
		if (this.scheme == null) {
			// new, shouldn't be enabled
			JOptionPane.showMessageDialog(this, "Scheme is not stored", this.getTitle(), JOptionPane.WARNING_MESSAGE);
			return;
		}
		try {
			final List<IGDScheme.UnlinkedInterval> list = this.scheme.getUnlinkedIntervals();
			if (list.isEmpty()) {
				JOptionPane.showMessageDialog(this, "There are no unlinked informal terms for this scheme", this.getTitle(),
						JOptionPane.INFORMATION_MESSAGE);
				return;
			}
			// Modal dialog whose selection field is null when nothing was chosen, and otherwise
			// holds the intervals to turn into units.
			final DialogUnlinked dialog = new DialogUnlinked(this, true, this.scheme, list);
			dialog.setLocationRelativeTo(this);
			dialog.setVisible(true);
			if (dialog.selection != null) {
				// add to unit table so editor can continue and intervals
				// added at okay
				int startIndex = -1;
				// startIndex stays -1 until the first append, and endIndex follows the last one;
				// e.g. with 5 units and two appends they become 5 and 6, and rows 5 to 6 are
				// selected.
				int endIndex = startIndex;
				// Each name is looked up in the stored scheme, not in the edit list.
				for (final IGDScheme.UnlinkedInterval interval : dialog.selection) {
					if (this.scheme.findUnit(interval.name) == null) {
						// new unit - create new builder and add to table
						// model
						final IGDUnit.Builder b = new IGDUnit.Builder(this.scheme.getDatabase()).name(interval.name);
						this.modelUnits.scheme.add(b);
						endIndex = this.modelUnits.scheme.size() - 1;
						if (startIndex < 0) {
							startIndex = endIndex;
						}
					}
				}
				// refresh table and display selection done
				this.sorterUnits.reallocateIndexes();
				this.sorterUnits.fireTableDataChanged();
				// move to last added
				if (startIndex >= 0) {
					this.jTableScheme.scrollRectToVisible(this.jTableScheme.getCellRect(endIndex, 0, false));
					this.jTableScheme.setRowSelectionInterval(startIndex, endIndex);
				}
			}
		} catch (SQLException sql) {
			FrameRensaza.showStackError("SQL Error", sql, this.db);
		} catch (RuntimeException re) {
			SB.showStackError("", re);
		}

	}// GEN-LAST:event_jButtonShowUnlinkedActionPerformed

	/**
	 * Shows the wells for one selected unit or surface, using the stored original rather than the
	 * builder, so new or unstored rows get a warning instead.
	 */
	private void jButtonWellsActionPerformed(ActionEvent evt) {// GEN-FIRST:event_jButtonWellsActionPerformed
		try {
			if (this.jTabbedPane1.getSelectedComponent() == this.jScrollPaneUnits) {
				// show occurrences of selected unit
				final int[] indices = this.jTableScheme.getSelectedRows();
				if (indices.length != 1) {
					JOptionPane.showMessageDialog(this, "Select one unit to display", this.getTitle(), JOptionPane.WARNING_MESSAGE);
					return;
				}
				final IGDUnit.Builder unit = this.modelUnits.scheme.get(this.sorterUnits.getIndexOf(indices[0]));

				// A builder with no positive original ID was never stored, so it has no
				// occurrences to show.
				if (unit.getOriginalID() <= 0) {
					JOptionPane.showMessageDialog(this, "No original unit", this.getTitle(), JOptionPane.WARNING_MESSAGE);
					return;
				}
				// Occurrences come from the stored unit found by original ID.
				final IGDUnit origUnit = this.scheme.findUnit(unit.getOriginalID());
				if (origUnit == null || origUnit.getUnitID() == 0) {
					JOptionPane.showMessageDialog(this, "Unit is not stored in scheme.", this.getTitle(), JOptionPane.WARNING_MESSAGE);
					return;
				}
				final List<String> list = origUnit.getOccs();
				if (list.size() > 0) {
					// Created non-modal and then switched to document-modal, so it blocks this
					// dialog's window tree; its owner is frameParent.
					final DialogUnitUsage dialog = new DialogUnitUsage(this.frameParent, false, origUnit, this.db);
					dialog.setModalityType(Dialog.ModalityType.DOCUMENT_MODAL);
					dialog.setLocationRelativeTo(this);
					dialog.setVisible(true);
				} else {
					JOptionPane.showMessageDialog(this, "Unit: " + unit.getName() + " does not occur in any wells.", this.getTitle(), JOptionPane.INFORMATION_MESSAGE);
				}
			} else {
				// show occurrences of selected surface
				final int[] indices = this.jTableSurfaces.getSelectedRows();

				if (indices.length != 1) {
					JOptionPane.showMessageDialog(this, "Select one surface to display", this.getTitle(), JOptionPane.WARNING_MESSAGE);
					return;
				}
				final Surface.Builder surface = this.modelSurfaces.scheme.get(this.sorterSurfaces.getIndexOf(indices[0]));

				// Unlike units, the original ID goes straight to getSurface; a null result or a
				// zero surface ID gives the warning.
				final Surface origSurface = this.scheme.getSurface(surface.getOriginalID());
				if (origSurface == null || origSurface.getSurfaceID() == 0) {
					JOptionPane.showMessageDialog(this, "Surface is not stored in scheme.", this.getTitle(), JOptionPane.WARNING_MESSAGE);
					return;
				}
				final List<String> list = origSurface.getOccs(this.db);
				if (list.size() > 0) {
					final DialogList dialog = new DialogList(this, true, surface.getName(), this.db, list, true, false);
					dialog.setLocationRelativeTo(this);
					dialog.setVisible(true);
				} else {
					JOptionPane.showMessageDialog(this, "'" + surface.getName() + "' is not picked in any wells.", this.getTitle(), JOptionPane.INFORMATION_MESSAGE);
				}
			}
		} catch (SQLException sql) {
			FrameRensaza.showStackError("SQL Error", sql, this.db);
		} catch (SBException sbe) {
			SB.showStackError("Error", sbe);
		} catch (RuntimeException re) {
			SB.showStackError("", re);
		}
	}// GEN-LAST:event_jButtonWellsActionPerformed

	private void jButtonCreateActionPerformed(ActionEvent evt) {// GEN-FIRST:event_jButtonCreateActionPerformed
		// create either units or surfaces, depending on selected tab
		if (this.jTabbedPane1.getSelectedComponent() == this.jScrollPaneUnits) {
			// create surfaces
			try {
				// When surfaces exist, clearing is offered only if none has an occurrence count
				// above zero: yes clears, no keeps them, and cancel or closing aborts. If any is
				// picked, the user can only go on without clearing or stop.
				if (this.modelSurfaces.scheme.size() > 0) {
					// ask to delete
					boolean canClear = true;
					for (final Surface.Builder b : this.modelSurfaces.scheme) {
						if (b.getNOccs() > 0) {
							canClear = false;
						}
					}
					if (canClear) {
						final int opt = JOptionPane.showConfirmDialog(this, "Clear all existing surfaces?", this.getTitle(), JOptionPane.YES_NO_CANCEL_OPTION,
								JOptionPane.QUESTION_MESSAGE);
						if (opt == JOptionPane.CANCEL_OPTION || opt == JOptionPane.CLOSED_OPTION) {
							return;
						}
						// was yes
						if (opt == JOptionPane.YES_OPTION) {
							this.modelSurfaces.scheme.clear();
						}
					} else {
						// can't delete all because some surfaces have occurred
						// in wells
						final int opt = JOptionPane
								.showConfirmDialog(
										this,
										"Cannot clear existing surfaces because some have been picked in wells.\nContinue to create non-conflicting surfaces?",
										this.getTitle(), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
						if (opt != JOptionPane.YES_OPTION) {
							return;
						}
					}
				}

				// The option dialog is told whether Depositional is selected; a null selection
				// means it was cancelled.
				final DialogSurfaceOption2 dialog = new DialogSurfaceOption2(this, true, this.jRadioButtonSeqD.isSelected());
				dialog.setLocationRelativeTo(this);
				dialog.setVisible(true);
				if (dialog.selection != null) {
					int created = 0;

					for (final IGDUnit.Builder unitB : this.modelUnits.scheme) {
						// One surface per unit with a positive lower age and no surface within
						// 0.00001 of that age. New surfaces join the list as they are made, so two
						// units ending at 20.0 give one surface, named after the first.
						if (unitB.getLage() > 0 && findSurface(this.modelSurfaces.scheme, unitB.getLage()) == null) {
							created++;
							final Surface.Builder surface = new Surface.Builder(this.db).age(unitB.getLage()).name(unitB.getName());

							// The type is set to SB or MFS by the option; any other option leaves
							// the builder's default type.
							if (dialog.selection == DialogSurfaceOption2.SURFACEGEN.SB) {
								surface.type(Surface.SurfaceType.SB);
							} else {
								if (dialog.selection == DialogSurfaceOption2.SURFACEGEN.MFS) {
									surface.type(Surface.SurfaceType.MFS);
								}
							}

							this.modelSurfaces.scheme.add(surface);
						}
					}
					String msg;
					if (created > 0) {
						msg = "" + created + " surfaces were created. Press Surfaces tab to view.";
					} else {
						msg = "No surfaces were created. There are no ages on the unit boundaries, or there are existing surfaces at boundary ages.";
					}
					JOptionPane.showMessageDialog(this, msg, this.getTitle(), JOptionPane.INFORMATION_MESSAGE);

					// update tables appearance
					this.sorterSurfaces.reallocateIndexes();
					this.sorterSurfaces.fireTableDataChanged();
				}
			} catch (RuntimeException re) {
				SB.showStackError("", re);
			}
		} else {
			// create units from surfaces
			try {
				// Units get the same clearing choice as surfaces, with the same rules for yes, no,
				// cancel and units used in wells.
				if (this.modelUnits.scheme.size() > 0) {
					// ask to delete
					boolean canClear = true;
					for (final IGDUnit.Builder b : this.modelUnits.scheme) {
						if (b.getNOccs() > 0) {
							canClear = false;
						}
					}
					if (canClear) {
						final int opt = JOptionPane.showConfirmDialog(this, "Clear all existing units?", this.getTitle(), JOptionPane.YES_NO_CANCEL_OPTION,
								JOptionPane.QUESTION_MESSAGE);
						if (opt == JOptionPane.CANCEL_OPTION || opt == JOptionPane.CLOSED_OPTION) {
							return;
						}
						// was yes
						if (opt == JOptionPane.YES_OPTION) {
							this.modelUnits.scheme.clear();
						}
					} else {
						// can't delete all because some units have occurred in
						// wells
						final int opt = JOptionPane
								.showConfirmDialog(
										this,
										"Cannot clear existing units because some have been picked in wells.\nContinue to create non-conflicting units?",
										this.getTitle(), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
						if (opt != JOptionPane.YES_OPTION) {
							return;
						}
					}
				}
				// Units are built by walking surfaces in list order with one open unit: a top
				// option starts a unit at each matching surface and closes the previous one there,
				// while a base option names the open unit after the surface, closes it there and
				// opens an unnamed one.
				final DialogSurfaceOption dialog = new DialogSurfaceOption(this, true, this.jRadioButtonSeqD.isSelected());
				dialog.setLocationRelativeTo(this);
				dialog.setVisible(true);
				if (dialog.selection != null) {
					IGDUnit.Builder unit = null;
					int created = 0;
					for (final Surface.Builder surface : this.modelSurfaces.scheme) {
						// TOPSB example: surfaces 'WX4 SB' at 10.0, an MFS at 12.0 and 'WX5 SB' at
						// 15.0 give WX4 from 10.0 to 15.0, then WX5 from 15.0, closed after the
						// loop at 15.0; the MFS is skipped.
						if ((surface.getType() == Surface.SurfaceType.SB || surface.getType() == Surface.SurfaceType.CC)
								&& dialog.selection == DialogSurfaceOption.SURFACEGEN.TOPSB) {
							// new zone at top of SB
							if (unit != null) {
								unit.lAge(surface.getAge());
								// addUnitToScheme refuses a unit whose name already exists or that
								// overlaps one in the list, and only accepted units are counted.
								if (addUnitToScheme(unit)) {
									created++;
								}
							}
							unit = new IGDUnit.Builder(this.db);
							unit.uAge(surface.getAge()).hier(1);
							unit.name(filterSurfaceName(surface.getName()));
						} else {
							// For BASESB the first matching surface closes a dummy unit starting
							// at age 0.0, named after that surface.
							if ((surface.getType() == Surface.SurfaceType.SB || surface.getType() == Surface.SurfaceType.CC)
									&& dialog.selection == DialogSurfaceOption.SURFACEGEN.BASESB) {
								// boundary between zones at base of SB
								if (unit == null) {
									// at base of scheme - create dummy unit of
									// hier 1
									unit = new IGDUnit.Builder(this.db).uAge(0.0).hier(1);
								}
								unit.name(filterSurfaceName(surface.getName()));

								unit.lAge(surface.getAge());
								if (addUnitToScheme(unit)) {
									created++;
								}
								// The next unit opens unnamed at this age and gets its name only
								// at the next matching surface.
								unit = new IGDUnit.Builder(this.db).uAge(surface.getAge()).hier(1);
							} else {
								// TOPMFS follows the TOPSB steps, but only MFS surfaces start
								// units.
								if (surface.getType() == Surface.SurfaceType.MFS && dialog.selection == DialogSurfaceOption.SURFACEGEN.TOPMFS) {
									// new zone at top of MFS
									if (unit != null) {
										unit.lAge(surface.getAge());
										if (addUnitToScheme(unit)) {
											created++;
										}
									}
									unit = new IGDUnit.Builder(this.db);
									unit.uAge(surface.getAge()).hier(1);
									unit.name(filterSurfaceName(surface.getName()));

								} else {
									// BASEMFS follows the BASESB steps, but only MFS surfaces
									// close units.
									if (surface.getType() == Surface.SurfaceType.MFS && dialog.selection == DialogSurfaceOption.SURFACEGEN.BASEMFS) {
										if (unit == null) {
											// at base of scheme - create dummy
											// unit of hier 1
											unit = new IGDUnit.Builder(this.db).uAge(0.0).hier(1);
										}
										unit.name(filterSurfaceName(surface.getName()));
										unit.lAge(surface.getAge());
										if (addUnitToScheme(unit)) {
											created++;
										}
										unit = new IGDUnit.Builder(this.db).uAge(surface.getAge()).hier(1);
									}
								}
							}
						}
					}
					// Only the top options leave a named open unit, which is kept with zero
					// thickness by setting its lower age to its upper age; for the base options
					// the trailing unnamed unit is dropped.
					if (unit != null && (dialog.selection == DialogSurfaceOption.SURFACEGEN.TOPMFS || dialog.selection == DialogSurfaceOption.SURFACEGEN.TOPSB)) {
						// last unit has no lower boundary, so use its upper age
						unit.lAge(unit.getUage());
						if (addUnitToScheme(unit)) {
							created++;
						}
					}

					String msg;
					if (created > 0) {
						msg = "" + created + " units were created. Select Units tab to view.";
					} else {
						msg = "No units were created.";
					}
					JOptionPane.showMessageDialog(this, msg, this.getTitle(), JOptionPane.INFORMATION_MESSAGE);

					// update tables appearance
					this.sorterSurfaces.reallocateIndexes();
					this.sorterSurfaces.fireTableDataChanged();
					this.sorterUnits.reallocateIndexes();
					this.sorterUnits.fireTableDataChanged();
				}
			} catch (RuntimeException re) {
				SB.showStackError("", re);
			}

		}
	}// GEN-LAST:event_jButtonCreateActionPerformed

	/**
	 * Removes a trailing type name, so 'WX4 SB' gives 'WX4', and 'WX4SB' also gives 'WX4'. The
	 * match is case-sensitive, the first type in enum order whose name ends the string wins, and a
	 * name with no such ending comes back unchanged.
	 */
	private String filterSurfaceName(String surfaceName) {
		// strip out surface type string, etc.
		// i.e. "WX4 SB" --> "WX4"
		String str = surfaceName;
		for (final Surface.SurfaceType t : Surface.SurfaceType.values()) {
			if (surfaceName.endsWith(t.name())) {
				str = surfaceName.substring(0, surfaceName.length() - t.name().length()).trim();
				break;
			}
		}
		return str;
	}

	/**
	 * Inserts before the first builder whose sort entry compares greater, so a list already in
	 * sort order stays in order, and appends when none is greater; e.g. entries A, C and a new B
	 * go in at index 1. Returns false and leaves the list unchanged for a case-insensitive
	 * duplicate name or an overlap.
	 */
	private boolean addUnitToScheme(IGDUnit.Builder unit) {
		// assumed that scheme is sorted
		// check if name exists as well as overlaps
		if (this.findUnit(unit.getName()) != null || IGDScheme.isOverlap(this.modelUnits.scheme, unit)) {
			return false;
		}
		int ind = 0;
		boolean inserted = false;
		for (final IGDUnit.Builder b : this.modelUnits.scheme) {
			if (b.getSortEntry().compareTo(unit.getSortEntry()) > 0) {
				this.modelUnits.scheme.add(ind, unit);
				inserted = true;
				break;
			}
			ind++;
		}
		if (!inserted) {
			// must just add to end
			this.modelUnits.scheme.add(unit);
		}
		return true;
	}

	private void jButtonHelpActionPerformed(ActionEvent evt) {// GEN-FIRST:event_jButtonHelpActionPerformed
		// open help file
		FrameRensaza.openHelp("dialogigdscheme.html");
	}// GEN-LAST:event_jButtonHelpActionPerformed

	/**
	 * The caption names what Create will build from the list on the visible tab.
	 */
	private void jTabbedPane1StateChanged(ChangeEvent evt) {// GEN-FIRST:event_jTabbedPane1StateChanged
		// set button caption
		if (this.jTabbedPane1.getSelectedComponent() == this.jScrollPaneSurfaces) {
			this.jButtonCreate.setText("Create units...");
		} else {
			this.jButtonCreate.setText("Create surfaces...");
		}
	}// GEN-LAST:event_jTabbedPane1StateChanged

	private void jTextFieldNameKeyTyped(KeyEvent evt) {// GEN-FIRST:event_jTextFieldNameKeyTyped
		// SB.lenField gets the field, the 80-character limit and the key event, and the toolkit
		// beeps when it returns true.
		if (SB.lenField(this.jTextFieldName, NAME_LEN, evt)) {
			this.getToolkit().beep();
		}
	}// GEN-LAST:event_jTextFieldNameKeyTyped

	/**
	 * Works only on the Units tab and only with exactly one selected row; the copied colour is
	 * shown as the background of the read-only colour field.
	 */
	private void jButtonCopyColourActionPerformed(ActionEvent evt) {// GEN-FIRST:event_jButtonCopyColourActionPerformed
		// get colour for one unit to copy
		try {
			if (this.jTabbedPane1.getSelectedComponent() != this.jScrollPaneUnits) {
				return;
			}
			final int[] indices = this.jTableScheme.getSelectedRows();
			if (indices.length == 1) {
				final IGDUnit.Builder unit = this.modelUnits.scheme.get(this.sorterUnits.getIndexOf(indices[0]));
				this.copyColour = unit.getColour();
				this.jTextFieldColour.setBackground(this.copyColour);
			} else {
				JOptionPane.showMessageDialog(this, "Select one unit to copy", this.getTitle(), JOptionPane.WARNING_MESSAGE);
			}

		} catch (RuntimeException re) {
			SB.showStackError("", re);
		}

	}// GEN-LAST:event_jButtonCopyColourActionPerformed

	/**
	 * Sets copyColour on every selected unit, mapping view rows to list positions; on the Surfaces
	 * tab nothing changes apart from the refresh.
	 */
	private void jButtonPasteColourActionPerformed(ActionEvent evt) {// GEN-FIRST:event_jButtonPasteColourActionPerformed
		// paste selected colour into the selected units
		try {
			if (this.copyColour == null) {
				JOptionPane.showMessageDialog(this, "No colour selected - copy first");
				return;
			}
			if (this.jTabbedPane1.getSelectedComponent() == this.jScrollPaneUnits) {
				final int[] indices = this.jTableScheme.getSelectedRows();
				if (indices.length == 0) {
					return;
				}
				// colour any selected units
				if (this.jTableScheme.isEditing()) {
					// An open cell edit is finished before the paste, so it cannot later overwrite
					// the pasted colour.
					this.jTableScheme.getCellEditor().stopCellEditing();
				}
				for (int i = 0; i < indices.length; i++) {
					this.modelUnits.scheme.get(this.sorterUnits.getIndexOf(indices[i])).colour(this.copyColour);
				}
			}

			this.sorterUnits.fireTableDataChanged();
		} catch (RuntimeException re) {
			SB.showStackError("", re);
		}

	}// GEN-LAST:event_jButtonPasteColourActionPerformed

	/**
	 * Appends units read from an .xls or .xlsx file to the unit list without replacing the
	 * existing ones. The chosen path is stored under JXLSFILE and committed before reading, so the
	 * next chooser opens in the same folder.
	 */
	private void jButtonReadActionPerformed(ActionEvent evt) {// GEN-FIRST:event_jButtonReadActionPerformed
		// import some units from an xls file

		// set file filter and open dialog
		final JFileChooser jFileChooser = new JFileChooser();
		// set file filter to Excel files
		final FileNameExtensionFilter filter = new FileNameExtensionFilter("Excel files (xls)", "xls", "xlsx");
		jFileChooser.setFileFilter(filter);
		jFileChooser.setAcceptAllFileFilterUsed(false);
		// start at the last file read
		File setDir = null;
		try {
			// An SQL failure leaves setDir null, and the chooser then opens at its default
			// directory.
			setDir = new File(Lastval.getString(this.db, "JXLSFILE"));
		} catch (SQLException SQL) {
			// ignore
		}
		try {
			// The stored value is a file path; JFileChooser uses the parent folder when the path
			// is not a directory, and any error here is ignored.
			jFileChooser.setCurrentDirectory(setDir);
		} catch (Exception ex) {
			// ignore any error
		}

		// 0 is JFileChooser.APPROVE_OPTION; cancel or an error skips the read.
		if (0 == jFileChooser.showOpenDialog(this)) {
			// selected readable file
			this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			try {
				final File file = jFileChooser.getSelectedFile();
				final String fileName = file.getPath();
				try {
					// A failure to save the path shows the error and aborts the read.
					Lastval.putString(this.db, "JXLSFILE", fileName);
					this.db.commit();
				} catch (SQLException sql) {
					FrameRensaza.showStackError("SQL Error", sql, this.db);
					return;
				}

				// read units into scheme (and table)
				final List<IGDUnit.Builder> units = IGDSchemeXLSReader.read(this.db, file, this.modelUnits.igdType);
				for (final IGDUnit.Builder b : units) {
					this.modelUnits.scheme.add(b);
				}
				this.sorterUnits.fireTableDataChanged();
				this.sorterUnits.reallocateIndexes();
			} catch (SQLException sql) {
				FrameRensaza.showStackError("SQL Error", sql, this.db);
			} catch (Exception re) {
				SB.showStackError("", re);
			} finally {
				this.setCursor(Cursor.getDefaultCursor());
			}
		}

	}// GEN-LAST:event_jButtonReadActionPerformed

	/**
	 * Pushes changed values of stored units into the matching builders, skipping units with no
	 * match. Matching is by case-insensitive name, so the name test below changes only letter
	 * case, e.g. builder 'wx4' becomes 'WX4'.
	 */
	void setUpdateUnits(LinkedList<IGDUnit> toUpdate) throws SBException, SQLException {
		// find the unit with this name and check and update details that have
		// changed
		// check age (up and down), name, abbreviation and colour only
		for (final IGDUnit unit : toUpdate) {
			final IGDUnit.Builder b = this.findUnit(unit.getName());
			if (b != null) {
				// get differences
				if (!b.getName().equals(unit.getName())) {
					b.name(unit.getName());
				}
				if (!b.getAbr().equals(unit.getAbr())) {
					b.abr(unit.getAbr());
				}
				// Ages count as changed only when they differ by more than 0.00001; 10.000004
				// against 10.000001 differ by 0.000003 and are left alone.
				if (Math.abs(b.getUage() - unit.getUage()) > 0.00001) {
					b.uAge(unit.getUage());
				}
				if (Math.abs(b.getLage() - unit.getLage()) > 0.00001) {
					b.lAge(unit.getLage());
				}
				// Colours are compared with equals, so only a different colour value is copied.
				if (!b.getColour().equals(unit.getColour())) {
					b.colour(unit.getColour());
				}
			}
		}
	}

	/**
	 * Matches surfaces by case-insensitive name and exact type and copies only the age, with the
	 * same 0.00001 tolerance; unmatched surfaces are skipped.
	 */
	void setUpdateSurfaces(LinkedList<Surface> toUpdate) throws SBException, SQLException {
		for (final Surface surface : toUpdate) {
			final Surface.Builder b = this.findSurface(surface.getName(), surface.getType());
			if (b != null) {
				// get differences
				if (Math.abs(b.getAge() - surface.getAge()) > 0.00001) {
					b.age(surface.getAge());
				}
			}
		}
	}

	/**
	 * Returns the first builder whose age is within 0.00001 of age, e.g. 20.000005 matches 20.0,
	 * or null when none does; it takes the list as a parameter so Create can test the growing
	 * surface list.
	 */
	private static Surface.Builder findSurface(List<Surface.Builder> list, double age) {
		for (final Surface.Builder b : list) {
			if (Math.abs(age - b.getAge()) < 0.00001) {
				return b;
			}
		}
		return null;
	}

	/**
	 * First surface builder in list order with the same name, ignoring case, and the same type, or
	 * null.
	 */
	private Surface.Builder findSurface(String surfaceName, Surface.SurfaceType type) {
		for (final Surface.Builder b : this.modelSurfaces.scheme) {
			if (b.getName().compareToIgnoreCase(surfaceName) == 0 && b.getType() == type) {
				return b;
			}
		}
		return null;
	}

	/**
	 * First unit builder in list order with the same name, ignoring case, or null; it searches the
	 * edit list, not the stored scheme.
	 */
	private IGDUnit.Builder findUnit(String unitName) {
		for (final IGDUnit.Builder b : this.modelUnits.scheme) {
			if (b.getName().compareToIgnoreCase(unitName) == 0) {
				return b;
			}
		}
		return null;
	}


}
