/*
 * Swing dialog that adds a new taxon, edits an existing one, or starts a new one from a template,
 * then writes the genus and species through SBdb. Each constructor stores the taxon and database,
 * builds the widgets, and calls init, which fills the qualifier and category combos and copies any
 * taxon values into the form. Each qualifier combo's listener runs handleQualifierSelection, which
 * keeps the eight-slot fields array in step with the combos and combines single TaxonQual picks
 * into Qualifier objects. The OK handler validates the form, checks for duplicate taxa and genera
 * across categories, stores or reuses the genus, adds or updates the species and commits, and it
 * can also rename a matching event dictionary entry. The static lastCatSelection carries the last
 * saved category across dialog instances for the Use last button.
 */
package rensaza;

import java.awt.Color;
import java.awt.Cursor;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.ButtonModel;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

import model2.Categories;
import model2.Category;
import model2.Discipline;
import model2.Genus;
import model2.Qualifier;
import model2.SBEvent;
import model2.SBdb;
import model2.Taxon;
import model2.TaxonQual;

import util.InvalidFieldException;
import util.SB;
import util.SBException;

public class DialogTaxon extends javax.swing.JDialog {

  /**
   * Maximum field lengths checked as each key is typed: GENSPECLEN bounds genus, sub-genus,
   * species and sub-species, AUTHLEN bounds the author and ALPHNUMCODELEN bounds the alphanumeric
   * code.
   */
  private static final int GENSPECLEN = 30;
  private static final int AUTHLEN = 50;
  /**
   * YEARLEN goes to SB.intFieldVal for the year field, not to SB.lenField like the other limits.
   */
  private static final int YEARLEN = 8;
  private static final int NUMCODELEN = 8;
  private static final int ALPHNUMCODELEN = 21;
  /**
   * The taxon being edited, or null when adding. In template mode init sets it to null so that OK
   * adds a new record, and after a successful add it holds the newly created taxon.
   */
  Taxon taxon;
  /**
   * Database handle used for every lookup, write, commit and rollback the dialog performs.
   */
  private final SBdb db;

  /**
   * {@link TaxonQual} qualifiers can be placed in different column positions
   * depending on whether it is a genus, subgenus, species or subspecies.
   * These are the indexes of the qualifier combos and of {@link #fields},
   * in the order the combos appear left to right then down.
   */
  private static final int GENUS = 0;
  /**
   * With GENUS at 0 these work out to GENUS_Q2 1, SUBGENUS 2, SUBGENUS_Q2 3, SPECIES 4, SPECIES_Q2
   * 5, SUBSPECIES 6 and SUBSPECIES_Q2 7. The same slot number picks the combo in fillQualifiers,
   * is passed by each combo handler, filters choices through TaxonQual.use and is given to new
   * Qualifier objects, so the qualBoxes order must stay in step with these values.
   */
  private static final int GENUS_Q2 = GENUS + 1;
  private static final int SUBGENUS = GENUS_Q2 + 1;
  private static final int SUBGENUS_Q2 = SUBGENUS + 1;
  private static final int SPECIES = SUBGENUS_Q2 + 1;
  private static final int SPECIES_Q2 = SPECIES + 1;
  private static final int SUBSPECIES = SPECIES_Q2 + 1;
  private static final int SUBSPECIES_Q2 = SUBSPECIES + 1;
  /**
   * NFIELDS is 8. It sizes fields and bounds the fillQualifiers loop, which indexes the
   * eight-entry qualBoxes array, so a new slot needs a matching combo there.
   */
  private static final int NFIELDS = SUBSPECIES_Q2 + 1;

  /**
   * Holds the current value of each qualifier combo.
   */
  private final Object[] fields = new Object[NFIELDS];

  /**
   * Static, so it is shared by every DialogTaxon in the running program. It stays null until an OK
   * save finishes, and only the Use last button reads it.
   */
  private static String lastCatSelection = null;

  /**
   * Holds the character of the discipline last chosen through setDiscipline.
   */
  char discID;

  /**
   * Creates new form DialogTaxon
   * @param parent
   * @param modal
   * @param db
   * @param taxon Optional {@link Taxon} to edit, otherwise assumed to be add, unless useAsTemplate
   * @param useAsTemplate Use taxon contents as a template for a new taxon (add).
   * @throws java.sql.SQLException
   */
  public DialogTaxon(java.awt.Frame parent, boolean modal, SBdb db,
          Taxon taxon, boolean useAsTemplate) throws SQLException {
    // Taxon and db are stored before initComponents and init because init reads both.
    // initComponents must come first because init fills and selects the widgets it creates.
    super(parent, modal);
    this.taxon = taxon;
    this.db = db;
    initComponents();
    init(useAsTemplate);
  }

  /**
   * Same sequence as the Frame-owned constructor, for dialogs opened from another dialog.
   */
  public DialogTaxon(JDialog parent, boolean modal, SBdb db,
          Taxon taxon, boolean useAsTemplate) throws SQLException {
    super(parent, modal);
    this.taxon = taxon;
    this.db = db;
    initComponents();
    init(useAsTemplate);
  }

  /**
   * Prefills an add form from name parts. Taxon is never assigned here, so it keeps its null
   * default and init(false) takes the add path before the text fields are overwritten below.
   */
  public DialogTaxon(JDialog parent, boolean modal, SBdb db,
          String cat, String genus, String subGenus, String species, String subSpecies, String alphaCode) throws SQLException {
    super(parent, modal);
    this.db = db;
    initComponents();
    init(false);
    // A null or empty category mnemonic skips the direct selection and leaves the first entry that
    // init chose.
    if (cat != null && cat.length() > 0) {
      db.setCatSelection(jComboBoxCategory, cat);
    }
    // When no category was given, or the given one left the combo on its first entry or none, the
    // category is taken from the genus instead.
    if (jComboBoxCategory.getSelectedIndex() <= 0 
            || cat == null || cat.length() == 0) {
      if (genus != null && genus.trim().length() > 0) {
        // Each returned entry starts with a category mnemonic token, so the first token of the
        // first match selects that category. An empty result leaves the combo unchanged.
        List<String> genera = Genus.lookupGenus(db, "", genus.trim());
        if (!genera.isEmpty()) {
          String str = genera.get(0);
          StringTokenizer tok = new StringTokenizer(str);
          String catMnem = tok.nextToken();
          db.setCatSelection(jComboBoxCategory, catMnem);
        }
      }
    }
    // These are set after init, so they replace whatever init left in the name and code fields.
    jTextFieldGenus.setText(genus);
    jTextFieldSubGenus.setText(subGenus);
    jTextFieldSpecies.setText(species);
    jTextFieldSubSpecies.setText(subSpecies);
    jTextFieldAlphanumericCode.setText(alphaCode);
  }

  /**
   * Fills the combos and copies any taxon into the form. It runs once from each constructor, after
   * initComponents, because the combos must exist and their listeners must be attached for the
   * selections below to update fields.
   */
  private void init(boolean useAsTemplate) throws SQLException {
    jComboBoxCategory.removeAllItems();
    // Qualifier combos are filled and fields cleared before any selectQualifier call, so the
    // taxon's qualifiers have entries to match.
    fillQualifiers();
    db.fillCatCombo(jComboBoxCategory, false, null);
    // The first category entry is chosen and the title defaults to add mode. An edited taxon's
    // values below change both.
    jComboBoxCategory.setSelectedIndex(0);
    setTitle("Taxon : Add");

    if (taxon != null) {
      // A taxon without a genus leaves genus, sub-genus and category as init set them, and its
      // genus qualifiers are passed as null below.
      if (taxon.getGenus() != null) {
        jTextFieldGenus.setText(taxon.getGenus().getGenus());
        jTextFieldSubGenus.setText(taxon.getGenus().getSubGenus());
        db.setCatSelection(jComboBoxCategory, taxon.getGenus().getCategory().getMnem());
      }
      jTextFieldSpecies.setText(taxon.getSpecies());
      jTextFieldSubSpecies.setText(taxon.getSubSpecies());
      jTextFieldAuthor.setText(taxon.getAuthor());
      // A year of zero or less leaves the field empty. OK reads an empty field back as year 0.
      if (taxon.getYear() > 0) {
        jTextFieldYear.setText("" + taxon.getYear());
      }
      // Genus Q1 to Q4 fill the genus and sub-genus combos, and the taxon's own Q1 to Q4 fill the
      // species and sub-species combos, in the slot order of the index constants. Each selection
      // reaches handleQualifierSelection through the combo listener, which records it in fields.
      selectQualifier(jComboBoxGenusQualifier1, taxon.getGenus() == null ? null : taxon.getGenus().getQ1());
      selectQualifier(jComboBoxGenusQualifier2, taxon.getGenus() == null ? null : taxon.getGenus().getQ2());
      selectQualifier(jComboBoxSubGenusQualifier1, taxon.getGenus() == null ? null : taxon.getGenus().getQ3());
      selectQualifier(jComboBoxSubGenusQualifier2, taxon.getGenus() == null ? null : taxon.getGenus().getQ4());

      selectQualifier(jComboBoxSpeciesQualifier1, taxon.getQ1());
      selectQualifier(jComboBoxSpeciesQualifier2, taxon.getQ2());
      selectQualifier(jComboBoxSubSpeciesQualifier1, taxon.getQ3());
      selectQualifier(jComboBoxSubSpeciesQualifier2, taxon.getQ4());
      jTextFieldAlphanumericCode.setText(taxon.getAlphaCode());
      // Template mode keeps the copied values but drops the reference, so OK takes the add path
      // and no audit is shown for the source taxon.
      if (useAsTemplate) {
        taxon = null;
        jLabelAudit.setText("");
      } else {
        // Edit mode shows the full current name, the species ID, an edit title and the audit text.
        jTextFieldCurrentTaxon.setText(taxon.toString(true));
        jTextFieldID.setText("" + taxon.getSpecID());
        setTitle("Taxon : Edit - " + taxon);
        jLabelAudit.setText(taxon.getAudit().toString(db, true));
      }
    } else {
      // In add mode there is no current taxon or ID, so those read-only fields are shaded grey.
      jTextFieldCurrentTaxon.setBackground(Color.lightGray);
      jTextFieldID.setBackground(Color.gray);
      jLabelAudit.setText("");
    }
    // Pressing Enter in the dialog presses OK. pack runs again so the window fits the text just
    // set.
    this.getRootPane().setDefaultButton(jButtonOK);
    this.pack();
  }

  /**
   * Selects an existing qualifier (if editing)
   * @param combo
   * @param qual
   */
  private void selectQualifier(JComboBox combo, Qualifier qual) {
    // On a non-editable JComboBox, setSelectedItem only picks an entry equal to qual, and null
    // selects the blank entry.
    combo.setSelectedItem(qual);
    //a qualifier not in the combo leaves nothing selected, so add or pick it here
    if (combo.getSelectedIndex() < 0 && qual != null && qual.hasQuals()) {
      // A qualifier made of one TaxonQual selects that plain entry. A combination that is not yet
      // listed is added as the object from qual.copy(), and later picks in
      // handleQualifierSelection mutate that listed object.
      if (qual.getSingle() != null) {
        combo.setSelectedItem(qual.getSingle());
      } else {
        Qualifier copy = qual.copy();
        combo.addItem(copy);
        combo.setSelectedItem(copy);
      }
    }
  }

  /**
   * Fills qualifier combos with {@link TaxonQual} values and initializes
   * {@link DialogTaxon#fields}
   */
  private void fillQualifiers() {
    // This order must match the slot constants: index 0 is the first genus combo, 4 the first
    // species combo and 7 the second sub-species combo.
    JComboBox[] qualBoxes = new JComboBox[]{
      jComboBoxGenusQualifier1, jComboBoxGenusQualifier2, jComboBoxSubGenusQualifier1,
      jComboBoxSubGenusQualifier2, jComboBoxSpeciesQualifier1, jComboBoxSpeciesQualifier2,
      jComboBoxSubSpeciesQualifier1, jComboBoxSubSpeciesQualifier2
    };
    for (int i = 0; i < NFIELDS; ++i) {
      JComboBox box = qualBoxes[i];
      // The leading null entry is the blank choice. Picking it sets that slot back to null in
      // handleQualifierSelection.
      box.addItem(null);
      for (TaxonQual q : TaxonQual.values()) {
        // Only TaxonQual values whose use(i) accepts slot i are offered, so each combo can list a
        // different set.
        if (q.use(i)) {
          box.addItem(q);
        }
      }
      // Every slot starts empty, matching the blank selection of each combo.
      fields[i] = null;
    }
  }

  /**
   * Handles combo qualifier selection.
   * <ol>
   * <li>The first time a qualifier is chosen from a blank combo the selection is saved to the 
   * field value and remains a {@link TaxonQual}</li>
   * <li>If a different qualifier is chosen when the field contains a {@link TaxonQual} object both
   * are combined into a {@link Qualifier}, if that combination is allowed.</li>
   * <li>If a qualifier is chosen when field value is a {@link Qualifier} the chosen {@link TaxonQual}
   * is added to qualifier stored in field.</li>
   * </ol>
   * @param combo The combo the selection came from
   * @param index The index into {@link DialogTaxon#fields} of the field being edited
   */
  private void handleQualifierSelection(JComboBox combo, int index) {
    // Worked example: with a blank slot, picking A stores the TaxonQual A. Picking B next builds a
    // Qualifier holding A and B, if addQual allows it. Picking C after that adds C to that same
    // Qualifier. Picking the blank entry at any point skips every branch and sets the slot to
    // null.
    Object item = combo.getSelectedItem();
    Object field = fields[index];
    if (item != null) {
      // When the picked item is itself a Qualifier, such as an earlier combination chosen from the
      // list, this branch does nothing and the slot simply takes that Qualifier.
      if (field instanceof Qualifier) { //already a valid qualifier - just add to it
        if (item instanceof TaxonQual) {
          TaxonQual newQual = (TaxonQual) item;
          Qualifier existingQualifier = (Qualifier) field;
          // addQual changes the Qualifier object that is already a combo entry, so that entry's
          // displayed text changes without re-adding it. Other entries that now equal it are then
          // removed, so the list keeps one copy.
          existingQualifier.addQual(newQual);
          //drop other entries equal to the updated qualifier
          for (int i = 0; i < combo.getItemCount(); ++i) {
            Object existing = combo.getItemAt(i);
            if (existing instanceof Qualifier && existing != existingQualifier
                    && ((Qualifier) existing).equals(existingQualifier)) {
              combo.removeItem(existing);
            }
          }
          // The updated Qualifier, not the TaxonQual just clicked, becomes the slot value and the
          // combo selection.
          item = field;
        }
      } else if ((field instanceof TaxonQual) && (item instanceof TaxonQual)
              && (item != field)) { //single qualifiers - combine
        // The new Qualifier takes the slot index. The first addQual result is not checked. A false
        // result from the second leaves item as the newly picked TaxonQual, so the slot then holds
        // that single qualifier. Picking the same TaxonQual again fails the item != field test and
        // changes nothing.
        Qualifier qualifier = new Qualifier(index);
        qualifier.addQual((TaxonQual) field);
        if (qualifier.addQual((TaxonQual) item)) {
          boolean exists = false;
          // Reuses an equal combination that is already listed, keeping the last equal entry
          // found, so repeated combining does not fill the list with copies.
          for (int i = 0; i < combo.getItemCount(); ++i) {
            if (combo.getItemAt(i) instanceof Qualifier && ((Qualifier) combo.getItemAt(i)).equals(qualifier)) {
              qualifier = (Qualifier) combo.getItemAt(i);
              exists = true;
            }
          }
          if (!exists) { //add it if not there
            combo.addItem(qualifier);
          }
          item = qualifier; //choose it
        }
      }
    }
    //set field always
    fields[index] = item;
    // Reselects the stored value so a combined Qualifier replaces the plain TaxonQual in the
    // combo's display. The slot is written above even when the item is null.
    combo.setSelectedItem(item);
  }

  /**
   * Sets the species name.
   * @param species species part of name.
   */
  void setSpecies(String species) {
    jTextFieldSpecies.setText(species);
  }

  /**
   * Lets callers set the first species qualifier. The TaxonQual is wrapped as a one-qualifier
   * Qualifier for the SPECIES slot and routed through selectQualifier, which falls back to
   * getSingle or an added entry when the wrapper itself is not listed.
   */
  void setSq1(TaxonQual tq) {
    Qualifier q = new Qualifier(SPECIES, tq);
    selectQualifier(jComboBoxSpeciesQualifier1, q);
  }

  /**
   * Same as setSq1, for the second species qualifier combo and the SPECIES_Q2 slot.
   */
  void setSq2(TaxonQual tq) {
    Qualifier q = new Qualifier(SPECIES_Q2, tq);
    selectQualifier(jComboBoxSpeciesQualifier2, q);
  }

  /**
   * This method is called from within the constructor to initialize the form.
   */
  private void initComponents() {

    // Creates all widgets and attaches every listener before any values are set. Because this runs
    // before init, the qualifier selections made in init already reach handleQualifierSelection.
    buttonGroupDiscipline = new javax.swing.ButtonGroup();
    jPanel1 = new javax.swing.JPanel();
    jTextFieldAuthor = new javax.swing.JTextField();
    jLabel10 = new javax.swing.JLabel();
    jTextFieldYear = new javax.swing.JTextField();
    jLabel11 = new javax.swing.JLabel();
    jTextFieldAlphanumericCode = new javax.swing.JTextField();
    jLabel13 = new javax.swing.JLabel();
    jButtonCancel = new javax.swing.JButton();
    jButtonHelp = new javax.swing.JButton();
    jButtonConvertCase = new javax.swing.JButton();
    jButtonOK = new javax.swing.JButton();
    jSeparator1 = new javax.swing.JSeparator();
    jButtonBlankTaxon = new javax.swing.JButton();
    jButtonBlankSpecies = new javax.swing.JButton();
    jPanel2 = new javax.swing.JPanel();
    jButtonSpecies = new javax.swing.JButton();
    jComboBoxSpeciesQualifier2 = new javax.swing.JComboBox<>();
    jTextFieldSpecies = new javax.swing.JTextField();
    jComboBoxSpeciesQualifier1 = new javax.swing.JComboBox<>();
    jLabel8 = new javax.swing.JLabel();
    jLabel9 = new javax.swing.JLabel();
    jComboBoxSubSpeciesQualifier1 = new javax.swing.JComboBox<>();
    jTextFieldSubSpecies = new javax.swing.JTextField();
    jComboBoxSubSpeciesQualifier2 = new javax.swing.JComboBox<>();
    jComboBoxSubGenusQualifier2 = new javax.swing.JComboBox<>();
    jTextFieldSubGenus = new javax.swing.JTextField();
    jComboBoxSubGenusQualifier1 = new javax.swing.JComboBox<>();
    jLabel4 = new javax.swing.JLabel();
    jTextFieldGenus = new javax.swing.JTextField();
    jComboBoxGenusQualifier2 = new javax.swing.JComboBox<>();
    jButtonGenera = new javax.swing.JButton();
    jComboBoxGenusQualifier1 = new javax.swing.JComboBox<>();
    jLabel3 = new javax.swing.JLabel();
    jLabel7 = new javax.swing.JLabel();
    jLabel6 = new javax.swing.JLabel();
    jLabel5 = new javax.swing.JLabel();
    jRadioButtonPaly = new javax.swing.JRadioButton();
    jComboBoxCategory = new javax.swing.JComboBox<>();
    jButtonUseLastCat = new javax.swing.JButton();
    jRadioButtonMacro = new javax.swing.JRadioButton();
    jRadioButtonNanno = new javax.swing.JRadioButton();
    jRadioButtonMicro = new javax.swing.JRadioButton();
    jLabel2 = new javax.swing.JLabel();
    jPanel3 = new javax.swing.JPanel();
    jLabelAudit = new javax.swing.JLabel();
    jTextFieldCurrentTaxon = new javax.swing.JTextField();
    jLabel1 = new javax.swing.JLabel();
    jTextFieldID = new javax.swing.JTextField();

    // Closing the window disposes it without saving, the same as Cancel.
    setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
    // This makes the dialog modal whatever modal flag the constructor passed to super.
    setModal(true);
    setResizable(false);

    // Each text field routes keyTyped to a handler that beeps when the SB check returns true for
    // that field and its length limit.
    jTextFieldAuthor.addKeyListener(new java.awt.event.KeyAdapter() {
      public void keyTyped(java.awt.event.KeyEvent evt) {
        jTextFieldAuthorKeyTyped(evt);
      }
    });

    jLabel10.setText("Author:");

    jTextFieldYear.addKeyListener(new java.awt.event.KeyAdapter() {
      public void keyTyped(java.awt.event.KeyEvent evt) {
        jTextFieldYearKeyTyped(evt);
      }
    });

    jLabel11.setText("Year:");

    jTextFieldAlphanumericCode.addKeyListener(new java.awt.event.KeyAdapter() {
      public void keyTyped(java.awt.event.KeyEvent evt) {
        jTextFieldAlphanumericCodeKeyTyped(evt);
      }
    });

    jLabel13.setText("Alphanumeric code:");

    // Top panel: after a 41 pixel indent, the author field (243 wide) and the alphanumeric code
    // field share a column with their labels. The year label and the 55 pixel year field follow to
    // the right.
    org.jdesktop.layout.GroupLayout jPanel1Layout = new org.jdesktop.layout.GroupLayout(jPanel1);
    jPanel1.setLayout(jPanel1Layout);
    jPanel1Layout.setHorizontalGroup(
      jPanel1Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
      .add(jPanel1Layout.createSequentialGroup()
        .add(41, 41, 41)
        .add(jPanel1Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING, false)
          .add(jPanel1Layout.createSequentialGroup()
            .add(jLabel13)
            .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
            .add(jTextFieldAlphanumericCode))
          .add(jPanel1Layout.createSequentialGroup()
            .add(jLabel10)
            .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
            .add(jTextFieldAuthor, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 243, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)))
        .addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED)
        .add(jLabel11)
        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
        .add(jTextFieldYear, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 55, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
        .addContainerGap(org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
    );
    // Vertically, the author and year row sits above the alphanumeric code row, with flexible
    // space on top and 30 pixels below.
    jPanel1Layout.setVerticalGroup(
      jPanel1Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
      .add(jPanel1Layout.createSequentialGroup()
        .addContainerGap(org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        .add(jPanel1Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
          .add(jLabel10)
          .add(jTextFieldAuthor, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
          .add(jTextFieldYear, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
          .add(jLabel11))
        .addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED)
        .add(jPanel1Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
          .add(jLabel13)
          .add(jTextFieldAlphanumericCode, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
        .add(30, 30, 30))
    );

    // Bottom-row buttons; each forwards its ActionEvent to the matching handler below.
    jButtonCancel.setText("Cancel");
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

    jButtonConvertCase.setText("Convert case");
    jButtonConvertCase.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        jButtonConvertCaseActionPerformed(evt);
      }
    });

    jButtonOK.setText("OK");
    jButtonOK.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        jButtonOKActionPerformed(evt);
      }
    });

    jButtonBlankTaxon.setText("Clear taxon");
    jButtonBlankTaxon.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        jButtonBlankTaxonActionPerformed(evt);
      }
    });

    jButtonBlankSpecies.setText("Clear species");
    jButtonBlankSpecies.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        jButtonBlankSpeciesActionPerformed(evt);
      }
    });

    jButtonSpecies.setText("Species...");
    jButtonSpecies.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        jButtonSpeciesActionPerformed(evt);
      }
    });

    // Each qualifier combo's listener calls a handler that passes a fixed slot constant to
    // handleQualifierSelection.
    jComboBoxSpeciesQualifier2.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        jComboBoxSpeciesQualifier2ActionPerformed(evt);
      }
    });

    jTextFieldSpecies.addKeyListener(new java.awt.event.KeyAdapter() {
      public void keyTyped(java.awt.event.KeyEvent evt) {
        jTextFieldSpeciesKeyTyped(evt);
      }
    });

    jComboBoxSpeciesQualifier1.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        jComboBoxSpeciesQualifier1ActionPerformed(evt);
      }
    });

    jLabel8.setText("Species:");

    jLabel9.setText("Sub-species:");

    jComboBoxSubSpeciesQualifier1.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        jComboBoxSubSpeciesQualifier1ActionPerformed(evt);
      }
    });

    jTextFieldSubSpecies.addKeyListener(new java.awt.event.KeyAdapter() {
      public void keyTyped(java.awt.event.KeyEvent evt) {
        jTextFieldSubSpeciesKeyTyped(evt);
      }
    });

    jComboBoxSubSpeciesQualifier2.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        jComboBoxSubSpeciesQualifier2ActionPerformed(evt);
      }
    });

    jComboBoxSubGenusQualifier2.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        jComboBoxSubGenusQualifier2ActionPerformed(evt);
      }
    });

    jTextFieldSubGenus.addKeyListener(new java.awt.event.KeyAdapter() {
      public void keyTyped(java.awt.event.KeyEvent evt) {
        jTextFieldSubGenusKeyTyped(evt);
      }
    });

    jComboBoxSubGenusQualifier1.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        jComboBoxSubGenusQualifier1ActionPerformed(evt);
      }
    });

    jLabel4.setText("Sub-genus:");

    jTextFieldGenus.addKeyListener(new java.awt.event.KeyAdapter() {
      public void keyTyped(java.awt.event.KeyEvent evt) {
        jTextFieldGenusKeyTyped(evt);
      }
    });

    jComboBoxGenusQualifier2.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        jComboBoxGenusQualifier2ActionPerformed(evt);
      }
    });

    jButtonGenera.setText("Genera...");
    jButtonGenera.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        jButtonGeneraActionPerformed(evt);
      }
    });

    jComboBoxGenusQualifier1.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        jComboBoxGenusQualifier1ActionPerformed(evt);
      }
    });

    jLabel3.setText("Genus:");

    jLabel7.setText("Name:");

    jLabel6.setText("Qualifiers:");

    jLabel5.setText("Qualifiers:");

    // The four discipline radio buttons share buttonGroupDiscipline, so only one stays selected.
    // Each handler calls setDiscipline to refill the category combo.
    buttonGroupDiscipline.add(jRadioButtonPaly);
    jRadioButtonPaly.setText("Paly");
    jRadioButtonPaly.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        jRadioButtonPalyActionPerformed(evt);
      }
    });

    jButtonUseLastCat.setText("Use last");
    jButtonUseLastCat.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        jButtonUseLastCatActionPerformed(evt);
      }
    });

    buttonGroupDiscipline.add(jRadioButtonMacro);
    jRadioButtonMacro.setText("Macro");
    jRadioButtonMacro.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        jRadioButtonMacroActionPerformed(evt);
      }
    });

    buttonGroupDiscipline.add(jRadioButtonNanno);
    jRadioButtonNanno.setText("Nanno");
    jRadioButtonNanno.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        jRadioButtonNannoActionPerformed(evt);
      }
    });

    buttonGroupDiscipline.add(jRadioButtonMicro);
    jRadioButtonMicro.setText("Micro");
    jRadioButtonMicro.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        jRadioButtonMicroActionPerformed(evt);
      }
    });

    jLabel2.setText("Category:");

    // Middle panel columns, left to right: right-aligned row labels, the first qualifier combos
    // under a Qualifiers header, the name fields under Name, the second qualifier combos under
    // another Qualifiers header, then the Species and Genera buttons. The discipline radios and
    // the 342 pixel category combo, with its 83 pixel Use last button, sit in rows starting at the
    // second column.
    org.jdesktop.layout.GroupLayout jPanel2Layout = new org.jdesktop.layout.GroupLayout(jPanel2);
    jPanel2.setLayout(jPanel2Layout);
    jPanel2Layout.setHorizontalGroup(
      jPanel2Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
      .add(jPanel2Layout.createSequentialGroup()
        .addContainerGap()
        .add(jPanel2Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.TRAILING)
          .add(jPanel2Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(org.jdesktop.layout.GroupLayout.TRAILING, jLabel3)
            .add(org.jdesktop.layout.GroupLayout.TRAILING, jLabel4)
            .add(jLabel9))
          .add(jLabel8)
          .add(jLabel2))
        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
        .add(jPanel2Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
          .add(jPanel2Layout.createSequentialGroup()
            .add(jPanel2Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.TRAILING, false)
              .add(jComboBoxSubSpeciesQualifier1, 0, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
              .add(org.jdesktop.layout.GroupLayout.LEADING, jComboBoxSpeciesQualifier1, 0, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
              .add(org.jdesktop.layout.GroupLayout.LEADING, jLabel6, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
              .add(org.jdesktop.layout.GroupLayout.LEADING, jComboBoxGenusQualifier1, 0, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
              .add(org.jdesktop.layout.GroupLayout.LEADING, jComboBoxSubGenusQualifier1, 0, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
            .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
            .add(jPanel2Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
              .add(org.jdesktop.layout.GroupLayout.TRAILING, jTextFieldSubGenus)
              .add(jTextFieldSubSpecies)
              .add(org.jdesktop.layout.GroupLayout.TRAILING, jTextFieldSpecies)
              .add(jPanel2Layout.createSequentialGroup()
                .add(jLabel7)
                .add(0, 0, Short.MAX_VALUE))
              .add(jTextFieldGenus))
            .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
            .add(jPanel2Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.TRAILING, false)
              .add(jComboBoxSpeciesQualifier2, 0, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
              .add(org.jdesktop.layout.GroupLayout.LEADING, jComboBoxSubGenusQualifier2, 0, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
              .add(jComboBoxGenusQualifier2, 0, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
              .add(jLabel5, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
              .add(jComboBoxSubSpeciesQualifier2, 0, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
            .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
            .add(jPanel2Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING, false)
              .add(jButtonSpecies, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
              .add(jButtonGenera, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 81, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)))
          .add(jPanel2Layout.createSequentialGroup()
            .add(jPanel2Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
              .add(jPanel2Layout.createSequentialGroup()
                .add(2, 2, 2)
                .add(jRadioButtonMicro)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED)
                .add(jRadioButtonNanno)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED)
                .add(jRadioButtonPaly)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED)
                .add(jRadioButtonMacro))
              .add(jPanel2Layout.createSequentialGroup()
                .add(jComboBoxCategory, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 342, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(jButtonUseLastCat, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 83, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)))
            .add(0, 0, Short.MAX_VALUE)))
        .addContainerGap())
    );
    // Rows from top to bottom: discipline radios, category, column headers, genus with Genera,
    // sub-genus, an 18 pixel gap, species with Species, and sub-species.
    jPanel2Layout.setVerticalGroup(
      jPanel2Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
      .add(org.jdesktop.layout.GroupLayout.TRAILING, jPanel2Layout.createSequentialGroup()
        .addContainerGap()
        .add(jPanel2Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
          .add(jRadioButtonPaly)
          .add(jRadioButtonMacro)
          .add(jRadioButtonNanno)
          .add(jRadioButtonMicro))
        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
        .add(jPanel2Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
          .add(jComboBoxCategory, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
          .add(jButtonUseLastCat)
          .add(jLabel2))
        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        .add(jPanel2Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
          .add(jLabel7)
          .add(jLabel6)
          .add(jLabel5))
        .addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED)
        .add(jPanel2Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
          .add(jTextFieldGenus, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
          .add(jComboBoxGenusQualifier2, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
          .add(jButtonGenera)
          .add(jComboBoxGenusQualifier1, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
          .add(jLabel3))
        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
        .add(jPanel2Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
          .add(jComboBoxSubGenusQualifier2, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
          .add(jTextFieldSubGenus, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
          .add(jComboBoxSubGenusQualifier1, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
          .add(jLabel4))
        .add(18, 18, 18)
        .add(jPanel2Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
          .add(jButtonSpecies)
          .add(jComboBoxSpeciesQualifier2, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
          .add(jTextFieldSpecies, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
          .add(jComboBoxSpeciesQualifier1, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
          .add(jLabel8))
        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
        .add(jPanel2Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
          .add(jLabel9)
          .add(jComboBoxSubSpeciesQualifier1, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
          .add(jTextFieldSubSpecies, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
          .add(jComboBoxSubSpeciesQualifier2, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
        .add(12, 12, 12))
    );

    // Placeholder audit text; init replaces it with the taxon's audit or an empty string.
    jLabelAudit.setForeground(new java.awt.Color(153, 153, 153));
    jLabelAudit.setText("Created by: on:; Modified by: on:");

    // Read-only display of the edited taxon's full name. It is pale yellow by default, and init
    // switches it to light grey in add mode.
    jTextFieldCurrentTaxon.setEditable(false);
    jTextFieldCurrentTaxon.setBackground(new java.awt.Color(255, 255, 204));

    jLabel1.setText("Current taxon:");

    // Read-only species ID. "No ID" stays in add mode, and init replaces it when editing.
    jTextFieldID.setEditable(false);
    jTextFieldID.setBackground(new java.awt.Color(255, 255, 204));
    jTextFieldID.setText("No ID");

    // Top strip: the current-taxon label and field, with the 71 pixel ID field to the right and
    // the audit label right-aligned under the name field.
    org.jdesktop.layout.GroupLayout jPanel3Layout = new org.jdesktop.layout.GroupLayout(jPanel3);
    jPanel3.setLayout(jPanel3Layout);
    jPanel3Layout.setHorizontalGroup(
      jPanel3Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
      .add(jPanel3Layout.createSequentialGroup()
        .addContainerGap()
        .add(jLabel1)
        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
        .add(jPanel3Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
          .add(jPanel3Layout.createSequentialGroup()
            .add(0, 0, Short.MAX_VALUE)
            .add(jLabelAudit))
          .add(jTextFieldCurrentTaxon))
        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
        .add(jTextFieldID, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 71, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
        .addContainerGap())
    );
    jPanel3Layout.setVerticalGroup(
      jPanel3Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
      .add(org.jdesktop.layout.GroupLayout.TRAILING, jPanel3Layout.createSequentialGroup()
        .addContainerGap(org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        .add(jPanel3Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
          .add(jLabel1)
          .add(jTextFieldCurrentTaxon, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
          .add(jTextFieldID, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
        .add(jLabelAudit))
    );

    // The content pane stacks the taxon strip, the name panel, the author panel, a separator and
    // the button row. The panels stretch to the dialog width, the 502 pixel separator is
    // right-aligned, and the buttons run left to right from Clear taxon to Cancel.
    org.jdesktop.layout.GroupLayout layout = new org.jdesktop.layout.GroupLayout(getContentPane());
    getContentPane().setLayout(layout);
    layout.setHorizontalGroup(
      layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
      .add(jPanel3, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
      .add(layout.createSequentialGroup()
        .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
          .add(org.jdesktop.layout.GroupLayout.TRAILING, jPanel2, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
          .add(org.jdesktop.layout.GroupLayout.TRAILING, layout.createSequentialGroup()
            .addContainerGap(org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .add(jSeparator1, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 502, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
          .add(layout.createSequentialGroup()
            .addContainerGap()
            .add(jButtonBlankTaxon)
            .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
            .add(jButtonBlankSpecies)
            .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
            .add(jButtonConvertCase)
            .add(18, 18, 18)
            .add(jButtonOK)
            .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
            .add(jButtonHelp)
            .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
            .add(jButtonCancel)
            .add(0, 0, Short.MAX_VALUE))
          .add(layout.createSequentialGroup()
            .add(10, 10, 10)
            .add(jPanel1, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))
        .addContainerGap())
    );

    // OK, Help and Cancel are given one shared width.
    layout.linkSize(new java.awt.Component[] {jButtonCancel, jButtonHelp, jButtonOK}, org.jdesktop.layout.GroupLayout.HORIZONTAL);

    // The author panel is held at 75 pixels high and the separator at 10.
    layout.setVerticalGroup(
      layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
      .add(layout.createSequentialGroup()
        .add(jPanel3, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
        .addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED)
        .add(jPanel2, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
        .add(jPanel1, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 75, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
        .addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED)
        .add(jSeparator1, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 10, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
        .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
          .add(jButtonCancel)
          .add(jButtonHelp)
          .add(jButtonConvertCase)
          .add(jButtonBlankTaxon)
          .add(jButtonBlankSpecies)
          .add(jButtonOK))
        .addContainerGap(org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
    );

    // Sizes the window to the preferred sizes of the layout.
    pack();
  }

  /**
   * Clears the species and sub-species names and their four qualifier combos. Selecting null fires
   * each combo's listener, which sets those slots of fields back to null. Genus fields and the
   * category are left alone.
   */
  private void jButtonBlankSpeciesActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonBlankSpeciesActionPerformed
    jTextFieldSpecies.setText("");
    jTextFieldSubSpecies.setText("");
    jComboBoxSpeciesQualifier1.setSelectedItem(null);
    jComboBoxSpeciesQualifier2.setSelectedItem(null);
    jComboBoxSubSpeciesQualifier1.setSelectedItem(null);
    jComboBoxSubSpeciesQualifier2.setSelectedItem(null);
  }//GEN-LAST:event_jButtonBlankSpeciesActionPerformed

  /**
   * Clears genus, sub-genus, author, year, code and the four genus qualifier combos, then reuses
   * the species clear. Category, discipline and the edited taxon reference are kept, so OK would
   * still update rather than add.
   */
  private void jButtonBlankTaxonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonBlankTaxonActionPerformed
    jTextFieldGenus.setText("");
    jTextFieldSubGenus.setText("");
    jTextFieldAuthor.setText("");
    jTextFieldYear.setText("");
    jTextFieldAlphanumericCode.setText("");
    jComboBoxGenusQualifier1.setSelectedItem(null);
    jComboBoxGenusQualifier2.setSelectedItem(null);
    jComboBoxSubGenusQualifier1.setSelectedItem(null);
    jComboBoxSubGenusQualifier2.setSelectedItem(null);
    // The species handler ignores its event, so null is passed.
    jButtonBlankSpeciesActionPerformed(null);
  }//GEN-LAST:event_jButtonBlankTaxonActionPerformed

  /**
   * Normalises the letter case of the four name parts with the Genus and Taxon helpers. Author,
   * year and code are not touched.
   */
  private void jButtonConvertCaseActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonConvertCaseActionPerformed
    jTextFieldGenus.setText(Genus.toGenusCase(jTextFieldGenus.getText()));
    jTextFieldSubGenus.setText(Genus.toGenusCase(jTextFieldSubGenus.getText()));
    jTextFieldSpecies.setText(Taxon.toSpeciesCase(jTextFieldSpecies.getText()));
    jTextFieldSubSpecies.setText(Taxon.toSpeciesCase(jTextFieldSubSpecies.getText()));
  }//GEN-LAST:event_jButtonConvertCaseActionPerformed

  /**
   * Each of these eight handlers ties one combo to its slot. Swapping a constant would store that
   * combo's qualifier under another rank.
   */
  private void jComboBoxSubSpeciesQualifier2ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jComboBoxSubSpeciesQualifier2ActionPerformed
    handleQualifierSelection(jComboBoxSubSpeciesQualifier2, SUBSPECIES_Q2);
  }//GEN-LAST:event_jComboBoxSubSpeciesQualifier2ActionPerformed

  private void jComboBoxSpeciesQualifier2ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jComboBoxSpeciesQualifier2ActionPerformed
    handleQualifierSelection(jComboBoxSpeciesQualifier2, SPECIES_Q2);
  }//GEN-LAST:event_jComboBoxSpeciesQualifier2ActionPerformed

  private void jComboBoxSubSpeciesQualifier1ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jComboBoxSubSpeciesQualifier1ActionPerformed
    handleQualifierSelection(jComboBoxSubSpeciesQualifier1, SUBSPECIES);
  }//GEN-LAST:event_jComboBoxSubSpeciesQualifier1ActionPerformed

  private void jComboBoxSpeciesQualifier1ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jComboBoxSpeciesQualifier1ActionPerformed
    handleQualifierSelection(jComboBoxSpeciesQualifier1, SPECIES);
  }//GEN-LAST:event_jComboBoxSpeciesQualifier1ActionPerformed

  private void jComboBoxSubGenusQualifier2ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jComboBoxSubGenusQualifier2ActionPerformed
    handleQualifierSelection(jComboBoxSubGenusQualifier2, SUBGENUS_Q2);
  }//GEN-LAST:event_jComboBoxSubGenusQualifier2ActionPerformed

  private void jComboBoxGenusQualifier2ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jComboBoxGenusQualifier2ActionPerformed
    handleQualifierSelection(jComboBoxGenusQualifier2, GENUS_Q2);
  }//GEN-LAST:event_jComboBoxGenusQualifier2ActionPerformed

  private void jComboBoxSubGenusQualifier1ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jComboBoxSubGenusQualifier1ActionPerformed
    handleQualifierSelection(jComboBoxSubGenusQualifier1, SUBGENUS);
  }//GEN-LAST:event_jComboBoxSubGenusQualifier1ActionPerformed

  private void jComboBoxGenusQualifier1ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jComboBoxGenusQualifier1ActionPerformed
    handleQualifierSelection(jComboBoxGenusQualifier1, GENUS);
  }//GEN-LAST:event_jComboBoxGenusQualifier1ActionPerformed

  /**
   * The year field is checked by SB.intFieldVal against YEARLEN (8) with a false flag; a true
   * result beeps.
   */
  private void jTextFieldYearKeyTyped(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_jTextFieldYearKeyTyped
    if (SB.intFieldVal(jTextFieldYear, YEARLEN, evt, false)) {
      getToolkit().beep();
    }
  }//GEN-LAST:event_jTextFieldYearKeyTyped

  /**
   * The alphanumeric code is limited to ALPHNUMCODELEN (21) characters through SB.lenField; a true
   * result beeps.
   */
  private void jTextFieldAlphanumericCodeKeyTyped(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_jTextFieldAlphanumericCodeKeyTyped
    if (SB.lenField(jTextFieldAlphanumericCode, ALPHNUMCODELEN, evt)) {
      getToolkit().beep();
    }
  }//GEN-LAST:event_jTextFieldAlphanumericCodeKeyTyped

  /**
   * The author is limited to AUTHLEN (50) characters in the same way.
   */
  private void jTextFieldAuthorKeyTyped(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_jTextFieldAuthorKeyTyped
    if (SB.lenField(jTextFieldAuthor, AUTHLEN, evt)) {
      getToolkit().beep();
    }
  }//GEN-LAST:event_jTextFieldAuthorKeyTyped

  /**
   * The genus, sub-genus, species and sub-species handlers all use GENSPECLEN (30).
   */
  private void jTextFieldSubSpeciesKeyTyped(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_jTextFieldSubSpeciesKeyTyped
    if (SB.lenField(jTextFieldSubSpecies, GENSPECLEN, evt)) {
      getToolkit().beep();
    }
  }//GEN-LAST:event_jTextFieldSubSpeciesKeyTyped

  private void jTextFieldSpeciesKeyTyped(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_jTextFieldSpeciesKeyTyped
    if (SB.lenField(jTextFieldSpecies, GENSPECLEN, evt)) {
      getToolkit().beep();
    }
  }//GEN-LAST:event_jTextFieldSpeciesKeyTyped

  private void jTextFieldSubGenusKeyTyped(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_jTextFieldSubGenusKeyTyped
    if (SB.lenField(jTextFieldSubGenus, GENSPECLEN, evt)) {
      getToolkit().beep();
    }
  }//GEN-LAST:event_jTextFieldSubGenusKeyTyped

  private void jTextFieldGenusKeyTyped(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_jTextFieldGenusKeyTyped
    if (SB.lenField(jTextFieldGenus, GENSPECLEN, evt)) {
      getToolkit().beep();
    }
  }//GEN-LAST:event_jTextFieldGenusKeyTyped

  /**
   * Looks up species for the chosen category and the genus text, lets the user pick one in a
   * DialogList, and copies it into the species field and, when present, the sub-species field.
   */
  private void jButtonSpeciesActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonSpeciesActionPerformed
    try {
      // An empty mnemonic stops the lookup with a warning before any query runs.
      String cat_mnem = Categories.getCatmnem(jComboBoxCategory);
      if (cat_mnem.isEmpty()) {
        JOptionPane.showMessageDialog(this, "Select a category", this.getTitle(), JOptionPane.WARNING_MESSAGE);
        return;
      }
      String genus = jTextFieldGenus.getText().trim();
      // The genus is trimmed and must be non-empty. The species text is passed untrimmed and may
      // be empty.
      if (genus.isEmpty()) {
        JOptionPane.showMessageDialog(this, "Enter start of genus name to look up",
                this.getTitle(), JOptionPane.INFORMATION_MESSAGE);
        return;
      }
      String species = jTextFieldSpecies.getText();
      List list = Taxon.lookupSpecies(db, cat_mnem, genus, species);
      if (list.isEmpty()) {
        JOptionPane.showMessageDialog(this, "No species found",
                this.getTitle(), JOptionPane.INFORMATION_MESSAGE);
        return;
      }
      // The list dialog is built with modal true, so setVisible returns once it closes and
      // selection can be read right after. A null selection leaves the fields unchanged.
      DialogList dialog = new DialogList(this, true, "Select Species", db,
              list, true, false);
      dialog.setLocationRelativeTo(this);
      dialog.setVisible(true);
      if (dialog.selection != null) {
        String item = (String) dialog.selection;
        //check for subsp
        String subsp = null;
        // A picked entry such as "alba subsp. minor" splits at the last " subsp. ": species
        // becomes "alba" and sub-species becomes "minor". Without the marker, the whole entry goes
        // to species and the sub-species field keeps its text.
        String ss = " subsp. ";
        if (item.contains(ss)) {
          int index = item.lastIndexOf(ss);
          subsp = item.substring(index + ss.length());
          item = item.substring(0, index);
        }
        jTextFieldSpecies.setText(item);
        if (subsp != null) {
          jTextFieldSubSpecies.setText(subsp);
        }
      }
    } catch (Exception ex) {
      // Any failure is reported and the database transaction is rolled back.
      SB.showStackError("Error", ex);
      db.doRollback();
    }
  }//GEN-LAST:event_jButtonSpeciesActionPerformed

  /**
   * Looks up genera for the typed prefix and the selected category, shows them in a DialogList,
   * and copies the chosen entry's category and genus back into the form.
   */
  private void jButtonGeneraActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonGeneraActionPerformed
    try {
      String genus = jTextFieldGenus.getText().trim();
      String cat_mnem = Categories.getCatmnem(jComboBoxCategory);
      // The prefix is trimmed and may be empty. The category mnemonic is passed as the combo gives
      // it.
      LinkedList list = Genus.lookupGenus(db, cat_mnem, genus);
      if (list.isEmpty()) {
        JOptionPane.showMessageDialog(this, "No genera found", this.getTitle(), JOptionPane.INFORMATION_MESSAGE);
        return;
      }
      DialogList dialog = new DialogList(this, true, "Select Genus", db, list,
              true, false);
      dialog.setLocationRelativeTo(this);
      dialog.setVisible(true);
      if (dialog.selection != null) {
        String item = (String) dialog.selection;
        // The first token of a picked entry is its category mnemonic, and it selects that
        // category.
        StringTokenizer tok = new StringTokenizer(item);
        if (tok.hasMoreTokens()) {
          String cat = tok.nextToken();
          db.setCatSelection(jComboBoxCategory, cat);
        }
        // Each later token overwrites the genus field, so the field ends as the last token plus a
        // trailing space, which OK trims away.
        while (tok.hasMoreTokens()) {
          jTextFieldGenus.setText(tok.nextToken() + ' ');
        }
      }
    } catch (SQLException sql) {
      // SQL errors go through FrameRensaza's error display with the database; other runtime errors
      // go through SB.
      FrameRensaza.showStackError("SQL Error", sql, db);
    } catch (RuntimeException re) {
      SB.showStackError("", re);
    }
  }//GEN-LAST:event_jButtonGeneraActionPerformed

  /**
   * Handles species add/edit.
   * <ul>
   * <li>Check if the taxon already exists in the selected category other than the present one
   * (if we are editing) and offer to merge; ask for confirmation if it exists in other categories</li>
   * <li>Then for the genus...
   * <ol>
   * <li>If the genus exists only in other categories ask for confirmation</li>
   * <li>If a new name has a ? qualifier ask if we should use questionable occurrence instead</li>
   * </ol>
   * </ul>
   * @param evt 
   */
  private void jButtonOKActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonOKActionPerformed
    // The category comes from the combo's mnemonic. A lookup failure is reported and the dialog
    // stays open.
    Category cat;
    try {
      cat = db.getCategory(Categories.getCatmnem(jComboBoxCategory));
    } catch (SQLException sql) {
      FrameRensaza.showStackError("SQL Error getting category", sql, db);
      return;
    }
    // Names are trimmed here, so whitespace-only entries count as empty. Sub-genus and sub-species
    // may be empty.
    String genus = jTextFieldGenus.getText().trim();
    String subGenus = jTextFieldSubGenus.getText().trim();
    String species = jTextFieldSpecies.getText().trim();
    String subSpecies = jTextFieldSubSpecies.getText().trim();
    if (cat == null || genus.length() == 0 || species.length() == 0) {
      JOptionPane.showMessageDialog(this, "Category, genus and species must be completed",
              this.getTitle(), JOptionPane.WARNING_MESSAGE);
      return;
    }
    //check for qualifiers that belong in qualifier fields
    for (String name : new String[]{genus, subGenus, species, subSpecies}) {
      // TaxonQual.allowName is asked about each of the four names, empty ones included, so a
      // qualifier typed into a name is caught before anything is built.
      if (!TaxonQual.allowName(name)) {
        String s = "You must put taxon qualifiers in the appropriate qualifier fields"
                + " and not part of the taxon name.\nCheck '" + name + "'.";
        JOptionPane.showMessageDialog(this, s,
                this.getTitle(), JOptionPane.WARNING_MESSAGE);
        return;
      }
    }
    //complete qualifiers
    for (int i = 0; i < NFIELDS; ++i) {
      // Every slot becomes a Qualifier: a single TaxonQual is wrapped with its slot number, and an
      // empty slot gets an empty Qualifier, so each cast below sees a Qualifier. These
      // replacements remain in fields if a later check returns early.
      Object o = fields[i];
      if (o != null) {
        if (o instanceof TaxonQual) {
          fields[i] = new Qualifier(i, (TaxonQual) o);
        }
      } else {
        fields[i] = new Qualifier(i);
      }
    }
    //set taxon vars   
    Taxon.Builder builder = new Taxon.Builder().species(species)
            .subSpecies(subSpecies);
    // The species and sub-species slots go to the taxon builder; the genus and sub-genus slots go
    // to the genus builder below.
    builder.qual(SPECIES, (Qualifier) fields[SPECIES])
            .qual(SPECIES_Q2, (Qualifier) fields[SPECIES_Q2])
            .qual(SUBSPECIES, (Qualifier) fields[SUBSPECIES])
            .qual(SUBSPECIES_Q2, (Qualifier) fields[SUBSPECIES_Q2]);
    builder.author(jTextFieldAuthor.getText());
    // An empty year becomes 0, which init treats as no year. A value outside 1000 to 3000
    // inclusive is refused, so 999 fails and 2000 passes.
    String yString = jTextFieldYear.getText().trim();
    int year = 0;
    if (yString.length() > 0) {
      year = Integer.parseInt(yString);
      if (year < 1000 || year > 3000) {
        JOptionPane.showMessageDialog(this, "Invalid year",
                this.getTitle(), JOptionPane.WARNING_MESSAGE);
        return;
      }
    }
    builder.year(year);
    builder.alphaCode(jTextFieldAlphanumericCode.getText());
    // When editing, the existing audit is carried into the builder.
    if (taxon != null) {
      builder.audit(taxon.getAudit());
    }
    Genus.Builder genBuilder = new Genus.Builder().category(cat)
            .genusName(genus).subGenus(subGenus);
    genBuilder.qual(GENUS, (Qualifier) fields[GENUS])
            .qual(GENUS_Q2, (Qualifier) fields[GENUS_Q2])
            .qual(SUBGENUS, (Qualifier) fields[SUBGENUS])
            .qual(SUBGENUS_Q2, (Qualifier) fields[SUBGENUS_Q2]);
    try {
      // Both builders are verified before any database query, and the exception's message is shown
      // as the warning.
      genBuilder.verify();
      builder.verify();
    } catch (InvalidFieldException e) {
      JOptionPane.showMessageDialog(this, e.getMessage(),
              this.getTitle(), JOptionPane.WARNING_MESSAGE);
      return;
    }
    // The current full name is captured before any update. It stays empty in add mode, which later
    // skips the event dictionary rename.
    String originalName = (taxon != null)
            ? taxon.toString(false, false) : "";
    //check for duplicate genus/subgenus or species/subspecies/qualifier
    try {
      // Searches stored taxa for the same names and all eight qualifiers. A null result means no
      // match.
      Taxon[] matches = db.lookupSpecies(null, genus, subGenus,
              species, subSpecies, (Qualifier) fields[GENUS],
              (Qualifier) fields[GENUS_Q2], (Qualifier) fields[SUBGENUS],
              (Qualifier) fields[SUBGENUS_Q2], (Qualifier) fields[SPECIES],
              (Qualifier) fields[SPECIES_Q2], (Qualifier) fields[SUBSPECIES],
              (Qualifier) fields[SUBSPECIES_Q2]);
      if (matches != null) {
        String msg = "";
        for (Taxon t : matches) {
          // The edited taxon is skipped by reference, so only other records count as duplicates.
          if (taxon == null || t != taxon) {
            // Categories are compared by reference against the selected one. A match there blocks
            // an add outright; during an edit it offers to merge the edited taxon into the match.
            // After the merge dialog the form closes without saving its own changes or
            // lastCatSelection.
            if (db.getCategory(t.getCatMnem()) == cat) {
              String existsMsg = "Taxon already exists.";
              if (taxon == null) {
                JOptionPane.showMessageDialog(this, existsMsg,
                        this.getTitle(), JOptionPane.WARNING_MESSAGE);
                return;
              } else {
                existsMsg += "\nWould you like to merge '"
                        + originalName + "' with '"
                        + t + "'?";
                int opt = JOptionPane.showConfirmDialog(this,
                        existsMsg, this.getTitle(), JOptionPane.YES_NO_OPTION);
                if (opt != JOptionPane.YES_OPTION) {
                  return;
                }
              }
              merge(t);
              dispose();
              return;
            } else {
              // Matches in other categories are gathered as a comma-separated list of mnemonics,
              // for example "A, B".
              if (!msg.isEmpty()) {
                msg += ", ";
              }
              msg += t.getCatMnem();
            }
          }
        }
        //exists in a different category than the one selected
        if (!msg.isEmpty()) {
          // The plural is chosen from the total match count: one match gives "category: A" and two
          // give "categories: A, B". Declining stops the save.
          msg = "Taxon already exists in categor"
                  + (matches.length > 1 ? "ies: " : "y: ")
                  + msg + "\nDo you still want to add it?";
          int opt = JOptionPane.showConfirmDialog(this, msg,
                  getTitle(), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
          if (opt != JOptionPane.YES_OPTION) {
            return;
          }
        }
      }
      Genus gen = null;
      //look up the genus in all categories
      Genus[] genera = db.lookupGenus(genBuilder.category(null));
      genBuilder.category(cat);
      if (genera != null) {
        String msg = "";
        for (Genus g : genera) {
          // A genus already in the selected category is reused and the scan stops. Otherwise, the
          // other categories holding it are listed for confirmation.
          if (g.getCategory() == cat) {
            gen = g;
            break;
          } else {
            if (!msg.isEmpty()) {
              msg += ", ";
            }
            msg += g.getCategory().getMnem();
          }
        }
        //meaning genus exists for other than this category
        if (gen == null && !msg.isEmpty()) {
          msg = "Genus already exists in categor"
                  + (genera.length > 1 ? "ies: " : "y: ")
                  + msg + "\nDo you still want to add it to "
                  + cat.getName() + "?";
          int opt = JOptionPane.showConfirmDialog(this, msg,
                  getTitle(), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
          if (opt != JOptionPane.YES_OPTION) {
            return;
          }
        }
      }
      // Only new taxa get the question-mark warning, raised when any species or genus slot holds
      // TaxonQual.Q.
      if (taxon == null && (builder.hasQual(TaxonQual.Q) || genBuilder.hasQual(TaxonQual.Q))) {
        if (JOptionPane.showConfirmDialog(this, "The name contains a '?'."
                + " Consider using questionable occurrences rather than creating new species.\n"
                + "Do you want to continue?",
                getTitle(), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
          return;
        }
      }
      //make sure something has actually changed
      if (taxon != null) {
        // An edit that changes neither the genus nor the species closes the dialog with no write
        // and without updating lastCatSelection.
        if (taxon.getGenus().equalsBuilder(genBuilder, false) && taxon.equalsBuilder(builder)) {
          dispose();
          return;
        }
        // The wait cursor covers the occurrence count and the writes. The returns after declining
        // a prompt or failing to store the genus restore the default cursor.
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        int nOcc;
        // checkOcc(false) counts sample occurrences of the taxon. With 1 the prompt reads "There
        // is 1 sample occurrence"; with 3 it reads "There are 3 sample occurrences".
        if ((nOcc = taxon.checkOcc(false)) != 0) {
          String s = "There "
                  + (nOcc > 1 ? ("are " + nOcc + " sample occurrences")
                  : ("is " + nOcc + " sample occurrence"))
                  + " of this taxon. Are you sure you want to update it?";
          if (JOptionPane.showConfirmDialog(this, s, "Update taxon",
                  JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
            setCursor(Cursor.getDefaultCursor());
            return;
          }
        }
      }
      //update/add genus
      try {
        // When no genus was found in the selected category, an add stores a new genus from the
        // builder, while an edit starts from the taxon's current genus.
        if (gen == null) { //not found or not associated with param category                   
          if (taxon == null) { //adding
            gen = db.addGenus(genBuilder);
          } else { //updating - should be existing genus
            gen = taxon.getGenus();
          }
        }
        // If the genus differs from the form, checkNSpecies counts the species sharing it. With
        // more than one, DialogGenusUpdate asks whether to change the genus for all of them or
        // give this taxon a new genus. A genus with a single species is updated in place.
        if (!gen.equalsBuilder(genBuilder, false)) {
          //check if we have to worry about other species in genus
          int nSpec = gen.checkNSpecies(db);
          boolean update = true;
          if (nSpec > 1) {
            DialogGenusUpdate dialog = new DialogGenusUpdate(this, true, gen,
                    nSpec, !gen.equalsBuilder(genBuilder, true));
            dialog.setLocationRelativeTo(this);
            dialog.setVisible(true);
            if (!dialog.isOK()) {
              setCursor(Cursor.getDefaultCursor());
              return;
            }
            // updateAll true edits the shared genus record. False adds a new genus, which the
            // species is attached to below.
            update = dialog.updateAll;
          }
          if (update) {
            db.updateGenus(gen.getGenID(), genBuilder);
          } else { //store in a new genus
            gen = db.addGenus(genBuilder);
            //species will be added shortly           
          }
        }
        // The genus work is committed on its own before the species is written. A failure rolls
        // back and leaves the dialog open.
        db.commit();
      } catch (SQLException sql) {
        db.doRollback();
        FrameRensaza.showStackError("SQL Error storing genus", sql, db);
        setCursor(Cursor.getDefaultCursor());
        return;
      }
      //update/add species
      builder.genus(gen);
      // The species now points at the resolved genus. An edit updates the row by its species ID;
      // an add stores a new taxon and keeps it in taxon. DialogTaxonAdded appears only when its
      // static flags are set.
      if (taxon != null) { //editing
        db.updateSpecies(taxon.getSpecID(), builder);
        if (DialogTaxonAdded.showUpdated) {
          DialogTaxonAdded dialog = new DialogTaxonAdded(this, true, taxon.getSpecID(), true);
          dialog.setLocationRelativeTo(this);
          dialog.setVisible(true);
        }
      } else { //new
        taxon = db.addTaxon(builder);
        if (DialogTaxonAdded.showAdded) {
          DialogTaxonAdded dialog = new DialogTaxonAdded(this, true, taxon.getSpecID(), false);
          dialog.setLocationRelativeTo(this);
          dialog.setVisible(true);
        }
      }
      // Commits the species write. SQL failures roll back and runtime failures are only reported;
      // both leave the dialog open.
      db.commit();
    } catch (SQLException sql) {
      db.doRollback();
      FrameRensaza.showStackError("SQL Error", sql, db);
      return;
    } catch (RuntimeException re) {
      SB.showStackError("", re);
      return;
    }
    //if we updated taxon, then check if there is a taxon event dictionary name associated
    if (!originalName.isEmpty()
            && !originalName.equals(taxon.toString(false, false))) {
      // Runs only for edits whose full name changed. The old name finds an event ID, and only an
      // event whose species ID equals this taxon's is offered for rename, with its own commit.
      try {
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        //get matching sbeventid
        int id = SBEvent.getSBEventSQL(db, originalName);
        SBEvent event = null;
        // An ID of zero or less means no event matched, and the fetch is skipped.
        if (id > 0) {
          event = db.getSBEvent(id);
        }
        if (event != null && event.getSpecID() == taxon.getSpecID()) {//if not null edit is for this taxon
          if (JOptionPane.showConfirmDialog(this,
                  "Do you want to update the Event Dictionary name "
                  + "associated with this taxon as well? (recommended)",
                  "Update taxon", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
            //update the sbevent name
            db.updateSBEventName(event, taxon.toString(false, false));
            db.commit();
          }
        }
      } catch (SBException sbe) {
        // Errors here are reported, but the taxon change is already committed, and the finally
        // block restores the cursor before the dialog closes.
        SB.showStackError("Error updating event names", sbe);
      } catch (SQLException sql) {
        db.doRollback();
        FrameRensaza.showStackError("SQL Error updating event names", sql, db);
      } finally {
        setCursor(Cursor.getDefaultCursor());
      }
    }
    // Only a save that reaches this point records the category for the Use last button.
    lastCatSelection = cat.getMnem();
    dispose();
  }//GEN-LAST:event_jButtonOKActionPerformed

  /**
   * Closes without writing anything; lastCatSelection is left as it was.
   */
  private void jButtonCancelActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonCancelActionPerformed
    dispose();
  }//GEN-LAST:event_jButtonCancelActionPerformed

  private void jButtonHelpActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonHelpActionPerformed
    // Opens the help page for this dialog through FrameRensaza.
    FrameRensaza.openHelp("dialogtaxon.html");
  }//GEN-LAST:event_jButtonHelpActionPerformed

  private void jButtonUseLastCatActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonUseLastCatActionPerformed
    // Does nothing until some dialog in this run has saved; after that it selects the remembered
    // category mnemonic.
    if (lastCatSelection != null) {
      db.setCatSelection(jComboBoxCategory, lastCatSelection);
    }
  }//GEN-LAST:event_jButtonUseLastCatActionPerformed

  /**
   * The four radio handlers pass their discipline to setDiscipline.
   */
  private void jRadioButtonMicroActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jRadioButtonMicroActionPerformed
    setDiscipline(Discipline.MICRO);
  }//GEN-LAST:event_jRadioButtonMicroActionPerformed

  private void jRadioButtonNannoActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jRadioButtonNannoActionPerformed
    setDiscipline(Discipline.NANNO);
  }//GEN-LAST:event_jRadioButtonNannoActionPerformed

  private void jRadioButtonPalyActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jRadioButtonPalyActionPerformed
    setDiscipline(Discipline.PALY);
  }//GEN-LAST:event_jRadioButtonPalyActionPerformed

  private void jRadioButtonMacroActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jRadioButtonMacroActionPerformed
    setDiscipline(Discipline.MACRO);
  }//GEN-LAST:event_jRadioButtonMacroActionPerformed

  /**
   * Restricts the category combo to one discipline and keeps the radio buttons in step when called
   * other than from a radio click.
   */
  private void setDiscipline(Discipline discID) {
    // The parameter shadows the char field, hence this.discID.
    this.discID = discID.getChar();
    // The combo is emptied and refilled with the discipline's categories, and the first entry is
    // selected. An SQL failure is reported.
    jComboBoxCategory.removeAllItems();
    try {
      db.fillCatCombo(jComboBoxCategory, false, discID);
    } catch (SQLException sql) {
      FrameRensaza.showStackError("SQL Error", sql, db);
    }
    jComboBoxCategory.setSelectedIndex(0);
    //set proper button model
    ButtonModel bm = buttonGroupDiscipline.getSelection();
    // A radio click already has the right model selected, so setSelected runs only when no button
    // or a different button is selected.
    if (bm == null || bm != getButtonModel(discID)) {
      switch (discID) {
        case MICRO:
          jRadioButtonMicro.setSelected(true);
          break;
        case NANNO:
          jRadioButtonNanno.setSelected(true);
          break;
        case PALY:
          jRadioButtonPaly.setSelected(true);
          break;
        case MACRO:
          jRadioButtonMacro.setSelected(true);
          break;
      }
    }
  }

  /**
   * Maps a discipline to its radio button's model for the comparison in setDiscipline. Values
   * outside the four cases return null.
   */
  private ButtonModel getButtonModel(Discipline discID) {
    switch (discID) {
      case MICRO:
        return jRadioButtonMicro.getModel();
      case NANNO:
        return jRadioButtonNanno.getModel();
      case PALY:
        return jRadioButtonPaly.getModel();
      case MACRO:
        return jRadioButtonMacro.getModel();
    }
    return null;
  }

  /**
   * Opens DialogMergeTaxa with the edited taxon and the duplicate target, passing the target again
   * as the one to merge into.
   */
  private void merge(Taxon target) {
    // Acts only while editing and when the target is a different object. Otherwise the assertion
    // fires when assertions are enabled, and nothing else happens.
    if (taxon != null && taxon != target) {
      LinkedList<Taxon> list = new LinkedList<>();
      list.add(taxon);
      list.add(target);
      try {
        DialogMergeTaxa dialog = new DialogMergeTaxa(this, true, db, list, target);
        dialog.setLocationRelativeTo(this);
        dialog.setVisible(true);
      } catch (SQLException sql) {
        FrameRensaza.showStackError("SQL Error", sql, db);
      }
    } else {
      assert (false);
      return;
    }
  }
  // Variables declaration - do not modify//GEN-BEGIN:variables
  private javax.swing.ButtonGroup buttonGroupDiscipline;
  private javax.swing.JButton jButtonBlankSpecies;
  private javax.swing.JButton jButtonBlankTaxon;
  private javax.swing.JButton jButtonCancel;
  private javax.swing.JButton jButtonConvertCase;
  private javax.swing.JButton jButtonGenera;
  private javax.swing.JButton jButtonHelp;
  private javax.swing.JButton jButtonOK;
  private javax.swing.JButton jButtonSpecies;
  private javax.swing.JButton jButtonUseLastCat;
  /**
   * Category list filled by db.fillCatCombo and read through Categories.getCatmnem.
   */
  private javax.swing.JComboBox jComboBoxCategory;
  private javax.swing.JComboBox jComboBoxGenusQualifier1;
  private javax.swing.JComboBox jComboBoxGenusQualifier2;
  private javax.swing.JComboBox jComboBoxSpeciesQualifier1;
  private javax.swing.JComboBox jComboBoxSpeciesQualifier2;
  private javax.swing.JComboBox jComboBoxSubGenusQualifier1;
  private javax.swing.JComboBox jComboBoxSubGenusQualifier2;
  private javax.swing.JComboBox jComboBoxSubSpeciesQualifier1;
  private javax.swing.JComboBox jComboBoxSubSpeciesQualifier2;
  private javax.swing.JLabel jLabel1;
  private javax.swing.JLabel jLabel10;
  private javax.swing.JLabel jLabel11;
  private javax.swing.JLabel jLabel13;
  private javax.swing.JLabel jLabel2;
  private javax.swing.JLabel jLabel3;
  private javax.swing.JLabel jLabel4;
  private javax.swing.JLabel jLabel5;
  private javax.swing.JLabel jLabel6;
  private javax.swing.JLabel jLabel7;
  private javax.swing.JLabel jLabel8;
  private javax.swing.JLabel jLabel9;
  /**
   * Audit text, shown in edit mode only.
   */
  private javax.swing.JLabel jLabelAudit;
  private javax.swing.JPanel jPanel1;
  private javax.swing.JPanel jPanel2;
  private javax.swing.JPanel jPanel3;
  private javax.swing.JRadioButton jRadioButtonMacro;
  private javax.swing.JRadioButton jRadioButtonMicro;
  private javax.swing.JRadioButton jRadioButtonNanno;
  private javax.swing.JRadioButton jRadioButtonPaly;
  private javax.swing.JSeparator jSeparator1;
  private javax.swing.JTextField jTextFieldAlphanumericCode;
  private javax.swing.JTextField jTextFieldAuthor;
  private javax.swing.JTextField jTextFieldCurrentTaxon;
  private javax.swing.JTextField jTextFieldGenus;
  /**
   * Read-only species ID of the edited taxon.
   */
  private javax.swing.JTextField jTextFieldID;
  private javax.swing.JTextField jTextFieldSpecies;
  private javax.swing.JTextField jTextFieldSubGenus;
  private javax.swing.JTextField jTextFieldSubSpecies;
  private javax.swing.JTextField jTextFieldYear;
  // End of variables declaration//GEN-END:variables
}
