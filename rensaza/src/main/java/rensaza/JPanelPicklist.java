/*
 * Shows a picklist of taxa and records the selected ones as occurrences in the analysis currently
 * chosen in the owning frame, using the qualifier, abundance, situation, confidence and
 * specimen-type controls beside the list. Recording goes through addToSample. It reads the
 * controls and resolves a qualified variant of each taxon. It then either increments a matching
 * occurrence or inserts a new one, posts the undoable edit to the well panel and commits. The
 * panel observes the database, every taxon it lists and its current taxon group: deleted taxa are
 * pruned and group changes are merged in. Digits typed on the list collect in tempCount and
 * override the spinner count for the next Enter or click. The changed flag tracks whether the list
 * has drifted from its saved group.
 */
package rensaza;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JToolBar;
import javax.swing.JToolBar.Separator;
import javax.swing.ListCellRenderer;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.undo.UndoableEdit;
import javax.swing.undo.UndoableEditSupport;

import model2.AbnScheme;
import model2.Lastval;
import model2.SBdb;
import model2.Smpdtl;
import model2.Taxon;
import model2.TaxonOcc;
import model2.TaxonQual;
import model2.TxGroup;
import model2.Well;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

import util.SB;
import util.SBException;
import util.SbugsCompoundEdit;

/**
 * Registered as an Observer in three places: on sbdb in init, on each taxon as it enters the list,
 * and on the group passed to setGroup; update tells these sources apart.
 */
public class JPanelPicklist extends JPanel implements Observer
{

  /**
   * Owning frame, queried on every add for the counting mode (isNumeric, isCMF), the current
   * analysis, the abundance scheme, the well panel and its undo support, and the totaliser limit.
   */
  private FrameSamples parent;
  private SBdb         sbdb;
  
  /**
   * Holds Taxon objects only; every insertion path checks contains first, so an entry appears at
   * most once, and sortPicklist rebuilds it in the chosen order.
   */
  private DefaultListModel        picklistModel = new DefaultListModel();
  /**
   * Backs jComboBoxAbund; fillAbundCombo puts SELECT_STRING at index 0 and the scheme's entries
   * from index 1 on.
   */
  private DefaultComboBoxModel    abundModel    = new DefaultComboBoxModel();
  /**
   * Filled from the database by initSpecTypeModel; its selected item name is turned into a spec
   * type ID when recording.
   */
  private DefaultComboBoxModel    specTypeModel = new DefaultComboBoxModel();
  /**
   * The scheme the abundance combo was last filled from, compared by reference with
   * parent.getAbnScheme() to decide whether the combo must be rebuilt; null when the suite has
   * none.
   */
  AbnScheme       abnScheme = null;

  /**
   * Placeholder first entry of the abundance combo; addToSample treats it as no abundance chosen.
   */
  static final String SELECT_STRING = "<select>";
  /**
   * Static, so one "Total count reached" message is shared by all panels: once shown it stays
   * suppressed until resetSampleTotalMessage is called.
   */
  private static boolean           sampleTotalMessage = false;
  private        UndoableEditSupport undoSupport = new UndoableEditSupport();
  /**
   * Digits typed while the list has focus; empty means use the spinner value, "-1" comes from the
   * keypad minus key and "0" from '+'; cleared after each add and on selection change.
   */
  private        String          tempCount      = "";
  /**
   * True when the list differs from the group it was loaded from or saved to; isChanged and
   * isUnsaved report false for an empty list whatever this holds.
   */
  private boolean changed = false;
  /**
   * Group whose taxa were loaded or saved last; null until setGroup or saveAsGroup assigns one,
   * and getGroupID reports 0 then.
   */
  private TxGroup group = null;
  /**
   * Tri-state answer to the auto-save question: null means the user has not been asked yet; after
   * the first answer it is reused for the life of the panel.
   */
  private Boolean groupAutoSave = null;

  
    
  /** Creates new form JPanelPicklist */
  public JPanelPicklist(FrameSamples parent, SBdb sbdb)
  {
    // Both fields must be set before initComponents, which reads parent.isCMF() to pick the
    // initial medium spinner value.
    this.parent  = parent;
    this.sbdb    = sbdb;
    // initComponents has to come before init, because init configures jListPick and fills
    // jComboBoxSpecType, both created there.
    initComponents();
    init();
  }

  void setGroup(TxGroup group)
  {
    // The group must be non-null. update later reacts to notifications from this object by merging
    // its taxa into the list.
    this.group = group;
    group.addObserver(this);
  }
  
  DefaultListModel getModel()
  {
    return picklistModel;
  }
  
  boolean isChanged()
  {
    // An empty list is never reported as changed, so clearing all taxa does not prompt for a save
    // even if the flag was left set.
    if (picklistModel.isEmpty())
      return false;
    return changed;
  }
  
  boolean isEmpty()
  {
    return picklistModel.isEmpty();
  }
  
  @Override
  public void update(Observable obs, Object obj)
  {
    // Notification from the database with Taxon.class as argument means taxa may have been
    // deleted, so any listed taxon no longer in sbdb is dropped.
    if (obs == sbdb && obj == Taxon.class)
    {
      if (picklistModel != null)
      {
        // Walks from the end so removing index i leaves the indices still to be visited unchanged;
        // e.g. with 3 entries where 1 and 0 are gone, removing 1 first keeps 0 valid.
        for (int i = picklistModel.size() - 1; i >= 0; i--)
        {
          Taxon t = (Taxon) picklistModel.get(i);
          if (sbdb.hasTaxon(t))
          {
            continue;
          }
          picklistModel.removeElementAt(i);
        }
        jListPick.repaint();
      }
    } else if (obs.getClass() == Taxon.class)
    {
      // A listed taxon notified a change, so only the rendering needs refreshing; the model is
      // unchanged.
      jListPick.repaint();
    }
    else if (obs.getClass() == TxGroup.class && obs == group)
    {
      // Deferred with invokeLater so the list model is changed on the event thread after the
      // group's notification has finished; setTaxa only adds, so taxa removed from the group stay
      // in the picklist.
      SwingUtilities.invokeLater(new Runnable(){
        @Override
        public void run()
        {
          try
          {
            setTaxa(sbdb.getTxGroupTaxa(group));
            parent.setPicklistGroupTitle(group);
          }
          catch (Exception ex)
          {
            SB.showStackError(ex.toString(), ex);
          }
          jListPick.repaint();
        }});
    }
  }
  
  public void resetSampleTotalMessage()
  {
    // Assigns the static flag, so the total-count message is re-enabled for every panel, not just
    // this one.
    this.sampleTotalMessage = false;
  }
  
  void setControls(boolean isCMF, boolean isNumeric)
  {
    // In CMF mode the middle spinner is the medium fraction of three; otherwise it is the single
    // count.
    jLabelMedium.setText(isCMF ? "Medium:" : "Counts:");
    // Numeric mode enables coarse and fine only for CMF; non-numeric mode disables all three
    // spinners and uses the abundance combo instead.
    if (isNumeric)
    {
      jLabelCoarse.setEnabled(isCMF);
      jSpinnerCoarse.setEnabled(isCMF);
      jLabelFine.setEnabled(isCMF);
      jSpinnerFine.setEnabled(isCMF);
    }
    else
    {
      // The abundance combo is rebuilt when the frame still reports numeric mode or the combo has
      // never been filled.
      if (parent.isNumeric() || abundModel.getSize() == 0)
      {
        fillAbundCombo();
      }
      jLabelCoarse.setEnabled(false);
      jSpinnerCoarse.setEnabled(false);
      jLabelFine.setEnabled(false);
      jSpinnerFine.setEnabled(false);
    }
    // Exactly one of the two input styles is active: the combo for semi-quantitative entry, the
    // medium spinner for counts.
    jComboBoxAbund.setEnabled(!isNumeric);
    jLabelMedium.setEnabled(isNumeric);
    jSpinnerMedium.setEnabled(isNumeric);
  }

  /**
   * Returns true when the add was refused or abandoned (wrong tab, no analysis, no scheme, nothing
   * selected, dialog cancelled, total reached, user declined) so callers skip restoring defaults;
   * returns false once the selected taxa have been processed, even if some failed with an error
   * shown. fromListClick is true for a double-click or key press on the list and false for the
   * toolbar button.
   */
  private boolean addToSample(boolean fromListClick)
  {
    if (!parent.occurrencesTabSelected())
    {
      JOptionPane.showMessageDialog(this, "Select the Occurrences tab to record sample data", parent.getTitle(), JOptionPane.WARNING_MESSAGE);
      return true;
    }
    // The analysis whose occurrences are edited is the one loaded in the frame's occurrence table
    // model; null means none is chosen.
    Smpdtl smpdtl = parent.getTableModelOcc().smpdtl;

    if (smpdtl == null)
    {
      JOptionPane.showMessageDialog(this, "Make a selection from list of analyses", parent.getTitle(), JOptionPane.WARNING_MESSAGE);
      return true;
    }
    int sampID = smpdtl.getSample().getSampID();
    // Ends any in-progress cell edit in the well panel before its occurrences are changed
    // underneath it.
    parent.getWellPanel().stopCellEditor();

    TaxonOcc newOcc = null;
    Well well = parent.getWellPanel().getWell();
    int count = 0;
    int coarse = 0;
    int fine   = 0;
    String subjAbund = null;
    boolean single = false;
    try
    {
      if (parent.isNumeric())
      {
        // commitEdit makes text typed into the spinner but not yet committed count; a
        // ParseException lands in the generic catch below.
        jSpinnerMedium.commitEdit();
        count = Integer.parseInt(jSpinnerMedium.getValue() + "");
        // Coarse and fine are read only when both spinners are enabled, i.e. in CMF mode;
        // otherwise they stay 0.
        if (jSpinnerCoarse.isEnabled() && jSpinnerFine.isEnabled())
        {
          jSpinnerCoarse.commitEdit();
          jSpinnerFine.commitEdit();
          coarse = Integer.parseInt(jSpinnerCoarse.getValue() + "");
          fine = Integer.parseInt(jSpinnerFine.getValue() + "");
        }
        // A typed count overrides the spinner: typing 12 then Enter gives count 12 whatever the
        // spinner shows.
        if (!tempCount.isEmpty())
          count = Integer.parseInt(tempCount);
        // A list click or Enter with nothing typed is a single: an existing occurrence is bumped
        // by exactly 1 at the medium level and coarse and fine are ignored, e.g. spinner 5
        // double-clicked on a recorded taxon adds 1, not 5. A new occurrence still gets the
        // spinner values.
        if (fromListClick && tempCount.isEmpty())
          single = true;
      }
      else
      {
        // The selection is read before the combo might be rebuilt below; SELECT_STRING becomes an
        // empty choice.
        subjAbund = jComboBoxAbund.getSelectedItem() + "";
        if (subjAbund.equals(SELECT_STRING))
          subjAbund = "";

        AbnScheme a = parent.getAbnScheme();
        // Reference comparison: a different scheme object from the frame triggers a rebuild, which
        // also updates abnScheme.
        if (a != abnScheme)
          fillAbundCombo();
        if (abnScheme == null)
        {
          JOptionPane.showMessageDialog(this, "No abundance scheme specified", parent.getTitle(), JOptionPane.WARNING_MESSAGE);
          return true;
        }

        // The chosen entry is converted to the scheme's abbreviation; an empty abbreviation is
        // stored as "+".
        subjAbund = abnScheme.getAbr(subjAbund);
        if (subjAbund.length() == 0)
          subjAbund = "+";
      }
      
      // Several taxa may be selected; each is recorded in turn with the same control settings.
      Object[] taxa = jListPick.getSelectedValues();
      if (taxa.length == 0)
      {
          JOptionPane.showMessageDialog(this, "No taxa selected.", parent.getTitle(), JOptionPane.WARNING_MESSAGE);
          return true;
      }
      int specTypeID = sbdb.getSpecType((String) jComboBoxSpecType.getSelectedItem());
      // Each taxon has its own try block, so an SBException on one is shown and the loop goes on
      // with the next; a cancel or refusal returns and skips the rest.
      for (Object o : taxa)
      {
        Taxon taxon = (Taxon)o;
        try
        {
          TaxonOcc fss = null;
          boolean rw = jRadioButtonReworked.isSelected();
          boolean questionable = jRadioButtonQuestionable.isSelected();
          boolean incremented = false;

          // With a qualifier chosen, the taxon actually recorded is the qualified variant. The
          // search keeps the taxon's category, genus, subgenus, subspecies and qualifiers but
          // replaces the species with "spp." for the spp. option.
          if (!jRadioButtonNone.isSelected())
          {
            boolean found = false;
            List<Taxon> tlist = Taxon.search(sbdb,
                    taxon.getCatMnem(),
                    false,
                    taxon.getGenusName(),
                    taxon.getSubGenus(),
                    jRadioButtonSpp.isSelected() ? "spp." : taxon.getSpecies(),
                    taxon.getSubSpecies(),
                    "",
                    getNull(taxon.getQualifier(0).toString()),
                    getNull(taxon.getQualifier(1).toString()),
                    getNull(taxon.getQualifier(2).toString()),
                    getNull(taxon.getQualifier(3).toString()),
                    getNull(taxon.getQualifier(4).toString()),
                    getNull(taxon.getQualifier(5).toString()),
                    getNull(taxon.getQualifier(6).toString()),
                    getNull(taxon.getQualifier(7).toString())
            );
            // Takes the first result with the same subgenus, ignoring case, that carries the
            // chosen qualifier: aff. or cf. in the first qualifier set, grp. in the second; for
            // spp. any subgenus match is accepted.
            for (Taxon t : tlist)
            {
              if (!t.getSubGenus().equalsIgnoreCase(taxon.getSubGenus()))
                continue;
              if (jRadioButtonSpp.isSelected())
              {
                found = true;
                taxon = t;
                break;
              }
              if (jRadioButtonAff.isSelected() && t.getQ1().hasQual(TaxonQual.AFF))
              {
                taxon = t;
                found = true;
                break;
              }
              if (jRadioButtonCf.isSelected() && t.getQ1().hasQual(TaxonQual.CF))
              {
                taxon = t;
                found = true;
                break;
              }
              if (jRadioButtonGrp.isSelected() && t.getQ2().hasQual(TaxonQual.GRP))
              {
                taxon = t;
                found = true;
                break;
              }
            }
            // No matching variant exists, so a modal taxon dialog opens prefilled with the
            // qualifier for the user to create or pick one; closing it without a taxon abandons
            // the whole add.
            if (!found)
            {
              DialogTaxon dialog = new DialogTaxon(parent, true, sbdb, taxon, true);
              if (jRadioButtonSpp.isSelected())
                dialog.setSpecies("spp.");
              else if (jRadioButtonAff.isSelected())
                dialog.setSq1(TaxonQual.AFF);
              else if (jRadioButtonCf.isSelected())
                dialog.setSq1(TaxonQual.CF);
              else if (jRadioButtonGrp.isSelected())
                dialog.setSq2(TaxonQual.GRP);

              dialog.setLocationRelativeTo(this);
              dialog.setVisible(true);
              if (dialog.taxon == null)
              {
                return true;
              }
              taxon = dialog.taxon;
            }
          }
          // Looks up an existing occurrence of this taxon in the analysis with the same reworked
          // flag, confidence code ('?' for questionable, 'P' otherwise) and spec type; null means
          // none exists yet.
          fss = smpdtl.getFss(taxon, rw, questionable ? '?' : 'P', specTypeID);

          if (parent.isNumeric())
          {
            boolean exceededTotal = false;
            // The total check applies only when a totaliser limit is set above 0, the analysis
            // total has reached it, and this add would raise the count (a list click, or a
            // positive count). E.g. limit 300, total 300, count 5 from the button trips it, while
            // count -1 from the keypad does not.
            if (smpdtl.getTotalCount() >= parent.getPicklistTotaliser()
                    && parent.getPicklistTotaliser() > 0
                    && (fromListClick || count > 0))
            { // check if total count exceeded
              exceededTotal = true;
              boolean beeped = false;
              // The message appears once across all panels until the static flag is reset; later
              // hits only beep.
              if (sampleTotalMessage == false)
              {
                getToolkit().beep();
                beeped = true;
                JOptionPane.showMessageDialog(this, "Total count reached", "Samples", JOptionPane.INFORMATION_MESSAGE);
                sampleTotalMessage = true;
              }

              // For a new occurrence, or a button press, the add goes ahead with all counts forced
              // to 0. A new taxon is then inserted with zero counts, and an existing one is left
              // untouched. A list click on an existing occurrence beeps and stops instead.
              if (fss == null || !fromListClick)
              {
                jSpinnerMedium.setValue(0);
                jSpinnerCoarse.setValue(0);
                jSpinnerFine.setValue(0);
                count = 0;
                coarse = 0;
                fine = 0;
              }
              else
              {
                if (!beeped)
                  getToolkit().beep();
                return true;
              }              
            } // total count exceeded

            if (fss != null)
            {
              // Switching an occurrence recorded semi-quantitatively to counts needs confirmation;
              // answering No abandons the whole add.
              if (fss.getSubAbund() != null && fss.getSubAbund().length() > 0)
              { // warn on semi-quantitative changes
                if (JOptionPane.showConfirmDialog(this,
                        "Occurrence is already recorded semi-quantitatively.\nClear semi-quantitative abundance?",
                        "Abundance", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION)
                  return true;
              }

              if (!exceededTotal)
              { // if not exceeded increase/decrease overall count
                // A decrement (count -1 from the keypad minus) on an occurrence whose total is
                // already 0 is refused with a beep.
                if (count < 0 && fss.getTotalCount() == 0)
                {
                  getToolkit().beep();
                  return true;
                }

                // All level changes for this click go into one compound edit, so a single undo
                // reverts them together. Level 2 carries the main count, level 1 coarse and level
                // 3 fine, the latter two only when non-zero and not a single. E.g. coarse 2, count
                // 10, fine 0 from the button yields two edits: +10 at level 2 and +2 at level 1.
                SbugsCompoundEdit compoundEdit = new SbugsCompoundEdit("increment occurrence");
                compoundEdit.addEdit(smpdtl.incrementOcc(well.getWellID(), sampID, fss, 2, single ? 1 : count, true));
                if (coarse != 0 && !single)
                  compoundEdit.addEdit(smpdtl.incrementOcc(well.getWellID(), sampID, fss, 1, coarse, true));
                if (fine != 0 && !single)
                  compoundEdit.addEdit(smpdtl.incrementOcc(well.getWellID(), sampID, fss, 3, fine, true));
                compoundEdit.end();
                parent.getWellPanel().getUndoSupport().postEdit(compoundEdit);
              }
              // Set even when the total was exceeded, so an existing occurrence is neither
              // incremented nor reported as a duplicate below.
              incremented = true;
              newOcc = fss;
            }
          }
          // Reached in semi-quantitative mode for every taxon, and in numeric mode only when no
          // occurrence exists.
          if (!incremented)
          {
            // In semi-quantitative mode a matching occurrence cannot be added again; the user is
            // told and the next selected taxon is processed.
            if (fss != null)
            {
              JOptionPane.showMessageDialog(parent, "An occurrence of " + fss.getTaxon() + " already exists in analysis", parent.getTitle(), JOptionPane.WARNING_MESSAGE);
              continue;
            }
            // A new occurrence cannot start from a negative count, e.g. keypad minus on a taxon
            // not yet recorded.
            if (count < 0)
            {
              getToolkit().beep();
              return true;
            }
            // The builder carries every control value; count takes coarse, medium and fine in that
            // order. The returned edit is posted for undo and yields the created occurrence for
            // selection afterwards.
            Smpdtl.OccAddDelete edit = smpdtl.insertOccurrence(
                    new TaxonOcc.Builder(sbdb, taxon, rw, questionable, specTypeID)
                    .count(coarse, count, fine)
                    .subjAbund(subjAbund)
                    .marker(jCheckBoxMarker.isSelected())
                    .caved(jCheckBoxCaved.isSelected()),
                    well.getWellID()
            );
            parent.getWellPanel().getUndoSupport().postEdit(edit);
            newOcc = edit.getOccurrence();
          }
          // Committed per taxon, so taxa recorded before a later failure are already stored.
          sbdb.commit();
          smpdtl.notifyObservers();
        }
        catch (SBException e)
        {
          SB.showStackError("Error", e);
        }        
      }
      // A final commit after the loop is also reached when every taxon was skipped with continue.
      sbdb.commit();
    }
    catch (SQLException sqle)
    {
      FrameRensaza.showStackError("Error in picklist", sqle, sbdb);
      // The database error is reported and the pending transaction rolled back; falling through
      // still refreshes the well panel below.
      sbdb.doRollback();
    }
    catch (Exception e)
    {
      SB.showStackError("Error", e);
      sbdb.doRollback();
    }
    
    // Runs after successful and failed processing alike: hides the typed-count tooltip, refreshes
    // observers and the barren state, and selects the last occurrence added or incremented (null
    // if none).
    jListPick.setToolTipText(null);
    smpdtl.notifyObservers();
    parent.getWellPanel().setBarren(smpdtl.getBarren());
    parent.getWellPanel().setSelectedTaxonOcc(newOcc);
    // The occurrence sound is played only when the frame has sounds enabled.
    if (parent.playOccSounds())
      parent.playOccSound();
    return false;
  }
  
  

  /**
   * Records one taxon without reading this panel's controls. It uses spec type 0, no marker and a
   * count at the main level only. It skips qualifier resolution and the totaliser check. A
   * matching occurrence is incremented by count; otherwise a new one is inserted. SQLExceptions
   * are shown here while SBExceptions propagate to the caller.
   */
  static void addToSample(Taxon taxon, int count, String subjAbund, boolean rw, boolean cv, boolean questionable, FrameSamples parent, SBdb sbdb) throws SBException
  {
    Smpdtl smpdtl = parent.getTableModelOcc().smpdtl;
    Well well = parent.getWellPanel().getWell();
    
    TaxonOcc fss = null;
    if (smpdtl == null)
    {
      JOptionPane.showMessageDialog(parent, "Make a selection from list of analyses", parent.getTitle(), JOptionPane.WARNING_MESSAGE);
      return;
    }
    int sampID = smpdtl.getSample().getSampID();
    try
    {
      // Spec type 0 is used both to look up an existing occurrence and to build a new one, so
      // matches recorded with another spec type are not found.
      fss = smpdtl.getFss(taxon, rw, questionable ? '?' : 'P', 0);
      UndoableEdit edit;
      if (fss != null)
      {
        edit = smpdtl.incrementOcc(well.getWellID(), sampID, fss, 2, count, true);
      }
      else
      {
        edit = smpdtl.insertOccurrence(new TaxonOcc.Builder(sbdb, taxon, rw, questionable, 0)
                .count(count)
                .subjAbund(subjAbund)
                .caved(cv), 
                well.getWellID());
        // insertOccurrence's edit is an OccAddDelete, which is cast back to get the new occurrence
        // for selection.
        fss = ((Smpdtl.OccAddDelete)edit).getOccurrence();
      }
      parent.getWellPanel().getUndoSupport().postEdit(edit);
      sbdb.commit();
    } catch (SQLException sql)
    {
      SB.showStackError("SQL Error", sql);
    }
    
    smpdtl.notifyObservers();
    parent.getWellPanel().setSelectedTaxonOcc(fss);
  }
    
  
  /**
   * Turns null or zero-length text into null so absent qualifiers reach Taxon.search as null; e.g.
   * "cf." is passed through, "" becomes null.
   */
  private String getNull(String strg)
  {
    if (strg == null)
      return null;
    if (strg.length() == 0)
      return null;
    return strg;
  }
  
  /**
   * Rebuilds the abundance combo from the frame's current scheme and records that scheme in
   * abnScheme. This stays true even when the scheme is null, so later reference checks treat it as
   * current.
   */
  private void fillAbundCombo()
  {
    jComboBoxAbund.removeAllItems();
    // The placeholder goes in before the scheme entries so they start at index 1, which
    // restorePicklist relies on to select the first real entry.
    jComboBoxAbund.addItem(SELECT_STRING);
    try
    {
      abnScheme = parent.getAbnScheme();
      // Without a scheme the combo holds only the placeholder, and addToSample refuses to record
      // in semi-quantitative mode.
      if (abnScheme == null)
      {
        jComboBoxAbund.setToolTipText("No abundance scheme selected for suite");
        return;
      }
      abnScheme.fillCombo(jComboBoxAbund, false);
      jComboBoxAbund.setToolTipText("Scheme: "+ abnScheme.getName());
      jComboBoxAbund.repaint();
    }
    catch (Exception e)
    {
      jComboBoxAbund.setToolTipText("No abundance scheme selected for suite");
      e.printStackTrace();
    }
  }
  
  public void setAbnScheme() throws SBException, SQLException
  {
    // Rebuilds only in semi-quantitative mode and only when the frame's scheme object differs from
    // the one the combo holds.
    if (!parent.isNumeric() && parent.getAbnScheme() != abnScheme)
    {
      fillAbundCombo();
      jComboBoxAbund.setEnabled(true);
    }
  }
  
  void clear()
  {
    // Leaves the changed flag alone; the Clear All handler resets it.
    picklistModel.removeAllElements();
    jListPick.repaint();
  }
  
  void clearSelection()
  {
    // Removal works on the selected objects rather than indices, so removing one entry cannot
    // shift the others; with no duplicates each object removes exactly one row.
    Object[] selection = jListPick.getSelectedValues();
    if (selection.length == 0)
    {
      JOptionPane.showMessageDialog(this, "No picklist entries selected", parent.getTitle(), JOptionPane.INFORMATION_MESSAGE);
      return;
    }
    for (Object obj : selection)
      picklistModel.removeElement(obj);
    jListPick.repaint();
  }
  
  void saveAsGroup()
  {
    try
    {
      // The dialog starts on the current group; a null selection means it was cancelled and
      // nothing is saved.
      DialogSelectGroup dialog = new DialogSelectGroup(parent, true, sbdb, group);
      dialog.setLocationRelativeTo(this);
      dialog.setVisible(true);
      if (dialog.selection != null)
      {
        TxGroup group = dialog.selection;
        // For a non-empty target group the user chooses: Cancel or closing aborts, Yes empties the
        // group first, No appends to it.
        if (group.getSize() > 0)
        {
          int opt = JOptionPane.showConfirmDialog(this, "Clear contents of group before adding?", parent.getTitle(), JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
          if (opt == JOptionPane.CANCEL_OPTION || opt == JOptionPane.CLOSED_OPTION)
            return;
          else if (opt == JOptionPane.YES_OPTION)
            group.deleteAllTaxa();
        }
        List<Taxon> picklistTaxa = new LinkedList<Taxon>();
        
        // Only taxa whose spec ID is not yet a member are added, so saving the same list twice
        // adds nothing the second time.
        Enumeration en = picklistModel.elements();
        while (en.hasMoreElements())
        {
          Taxon taxon = (Taxon) en.nextElement();
          if (!group.isMember(taxon.getSpecID()))
            picklistTaxa.add(taxon);
        }
        group.addTaxa(picklistTaxa);
        sbdb.commit();
        changed = false;
        // The chosen group becomes this panel's group, so later auto-saves and getGroupID refer to
        // it.
        this.group = group;
      }
    }
    catch (Exception e)
    {
      SB.showStackError("Error", e);
    }
  }
  
  /**
   * Appends picklist taxa missing from the current group and commits; members absent from the
   * picklist are not removed. Expects group to be set; in this file it is called only after
   * getGroupAutoSave has confirmed one.
   */
  void saveGroup()
  {
    try
    {
      List<Taxon> picklistTaxa = new LinkedList<Taxon>();
      Enumeration en = picklistModel.elements();
      while (en.hasMoreElements())
      {
        Taxon taxon = (Taxon) en.nextElement();
        if (!group.isMember(taxon.getSpecID()))
          picklistTaxa.add(taxon);
      }
      group.addTaxa(picklistTaxa);
      sbdb.commit();
      changed = false;
    }
    catch (Exception e)
    {
      SB.showStackError("Error", e);
    }
  }
  
  void setListLayout(int orientation)
  {
    // Takes a JList orientation constant (VERTICAL, VERTICAL_WRAP or HORIZONTAL_WRAP).
    jListPick.setLayoutOrientation(orientation);
    jListPick.repaint();
    try
    {
      // Stored under "PICKCOL" and committed at once so init can restore the same layout next time
      // the panel is built.
      Lastval.putInt(sbdb, "PICKCOL", orientation);
      sbdb.commit();
    } catch (SQLException sql)
    {
      SB.showStackError("SQL Error: ", sql);
    }
  }

  /**
   * Merges taxa into the list without removing any: only entries not already present are added and
   * observed, then the list is re-sorted by the selected sort option. Synchronized because it can
   * be reached both from update's deferred task and from other callers.
   */
  synchronized void setTaxa(Collection<Taxon> taxa)
  {
    for (Taxon taxon : taxa)
    {
      if (!picklistModel.contains(taxon))
      {
        picklistModel.addElement(taxon);
        taxon.addObserver(this);
      }
    }
    sortPicklist();
  }

  private void init()
  {
    // Taxa can be dragged out of the list; removing the list's own drop target leaves drops to the
    // panel-level transfer handler set next.
    jListPick.setDragEnabled(true);
    jListPick.setTransferHandler(new TaxonTransferHandler(null));
    jListPick.setDropTarget(null);
    setTransferHandler(new TaxonTransferHandler(null));
    setListIcon();
    // Observing sbdb lets update prune taxa deleted from the database.
    sbdb.addObserver(this);
    try
    {
      // A failure loading spec types skips restoring the saved list layout, leaving VERTICAL_WRAP
      // from initComponents.
      initSpecTypeModel();
      int i = Lastval.getInt(sbdb, "PICKCOL");
      setListLayout(i);
    }
    catch (SQLException sqle)
    {
      SB.showStackError("SQL Error", sqle);
    }

  }
  private void setListIcon()
  {
    jListPick.setCellRenderer(new PicklistListLabel());
  }
  
  /**
   * A single renderer instance is reused for every row, so each call resets font, icon and colours
   * before applying the row's own state. Rows show the taxon text, a 10-pixel gap, then a camera
   * icon when the taxon has a type image.
   */
  private class PicklistListLabel extends JPanel implements ListCellRenderer
  {
    JLabel textLabel;
    JLabel iconLabel;
    
    private PicklistListLabel()
    {
      textLabel = new JLabel();
      iconLabel = new JLabel();
      setOpaque(true);
      setLayout(new BoxLayout(this, BoxLayout.LINE_AXIS));
      setBorder(BorderFactory.createEmptyBorder(0,2,0,2)); 
      add(textLabel);
      add(Box.createHorizontalStrut(10));
      add(iconLabel);
    }
    
    @Override
    public Dimension getPreferredSize()
    {
      // Width is the two labels plus the 10-pixel strut between them; height comes from the normal
      // layout.
      return new Dimension(textLabel.getPreferredSize().width + iconLabel.getPreferredSize().width + 10, super.getPreferredSize().height);
    }
    
    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) 
    {
      // Forces a plain font, deriving a new one only when the current style is not plain.
      if (getFont().getStyle() != Font.PLAIN)
        setFont(getFont().deriveFont(Font.PLAIN));
      // Cleared first so a row without an image does not keep the icon left from the previous row.
      iconLabel.setIcon(null);
      textLabel.setText(value.toString());
      if (value instanceof Taxon)
      {
        Taxon taxon = (Taxon)value;
        try
        {
          // hasTypeImage can throw SQLException; the row is then drawn without an icon and the
          // trace printed.
          if (taxon.hasTypeImage())
            iconLabel.setIcon(new ImageIcon(getClass().getResource("/rensaza/icon_new/CameraSmall_bw.png")));
        } catch (SQLException sqle)
        {
          sqle.printStackTrace();
        }
      }
      // Selection colours come from the list so the panel matches the look and feel.
      textLabel.setForeground(isSelected ? list.getSelectionForeground() : list.getForeground());
      setBackground(isSelected        ? list.getSelectionBackground() : list.getBackground());
      return this;
    }
  }
  
  private void initSpecTypeModel() throws SQLException
  {
    // Rebuilt from scratch so types added in the spec type dialog appear; addToSample casts the
    // selected element to String.
    specTypeModel.removeAllElements();
    Iterator it = sbdb.getSpecTypeIterator();
    while (it.hasNext())
      specTypeModel.addElement(it.next());
    jComboBoxSpecType.repaint();
  }
  
  /** This method is called from within the constructor to
   * initialize the form.
   */
  // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
  private void initComponents() {
    buttonGroupPickSort = new ButtonGroup();
    buttonGroupConfidence = new ButtonGroup();
    buttonGroupSituation = new ButtonGroup();
    buttonGroupQualifiers = new ButtonGroup();
    jPanel13 = new JPanel();
    jPanel8 = new JPanel();
    jRadioButtonNone = new JRadioButton();
    jRadioButtonSpp = new JRadioButton();
    jRadioButtonGrp = new JRadioButton();
    jRadioButtonAff = new JRadioButton();
    jRadioButtonCf = new JRadioButton();
    jPanel9 = new JPanel();
    jSpinnerCoarse = new JSpinner();
    jLabelCoarse = new JLabel();
    jSpinnerFine = new JSpinner();
    jLabelMedium = new JLabel();
    jLabelFine = new JLabel();
    jSpinnerMedium = new JSpinner();
    jComboBoxAbund = new JComboBox<String>();
    jPanel10 = new JPanel();
    jRadioButtonReworked = new JRadioButton();
    jRadioButtonInSitu = new JRadioButton();
    jCheckBoxCaved = new JCheckBox();
    jCheckBoxMarker = new JCheckBox();
    jPanel11 = new JPanel();
    jRadioButtonConfident = new JRadioButton();
    jRadioButtonQuestionable = new JRadioButton();
    jPanel12 = new JPanel();
    jRadioButtonCategory = new JRadioButton();
    jRadioButtonSpecies = new JRadioButton();
    jRadioButtonGenus = new JRadioButton();
    jToolBar2 = new JToolBar();
    jButtonAddToSample = new JButton();
    jSeparator1 = new Separator();
    jButtonRestore = new JButton();
    jButtonClearSelected = new JButton();
    jButtonClearAll = new JButton();
    jToolBar1 = new JToolBar();
    jButtonInsertTaxa = new JButton();
    jButtonInsertGroup = new JButton();
    jButtonInsertWell = new JButton();
    jLabel1 = new JLabel();
    jToolBar3 = new JToolBar();
    jButtonTaxonImage = new JButton();
    jComboBoxSpecType = new JComboBox<String>();
    jButtonSelectSpecType = new JButton();
    jScrollPanePicklist = new JScrollPane();
    jListPick = new JList<Object>();

    setMinimumSize(new Dimension(200, 600));

    jPanel8.setBorder(BorderFactory.createTitledBorder(null, "Qualifiers", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, new Color(51, 102, 204)));
    jPanel8.setPreferredSize(new Dimension(153, 106));

    // The qualifier radios share one ButtonGroup, so exactly one option, None by default, drives
    // the variant lookup in addToSample.
    buttonGroupQualifiers.add(jRadioButtonNone);
    jRadioButtonNone.setSelected(true);
    jRadioButtonNone.setText("None");
    jRadioButtonNone.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
    jRadioButtonNone.setMargin(new Insets(0, 0, 0, 0));

    buttonGroupQualifiers.add(jRadioButtonSpp);
    jRadioButtonSpp.setText("spp.");
    jRadioButtonSpp.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
    jRadioButtonSpp.setMargin(new Insets(0, 0, 0, 0));

    buttonGroupQualifiers.add(jRadioButtonGrp);
    jRadioButtonGrp.setText("grp.");
    jRadioButtonGrp.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
    jRadioButtonGrp.setMargin(new Insets(0, 0, 0, 0));

    buttonGroupQualifiers.add(jRadioButtonAff);
    jRadioButtonAff.setText("aff.");
    jRadioButtonAff.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
    jRadioButtonAff.setMargin(new Insets(0, 0, 0, 0));

    buttonGroupQualifiers.add(jRadioButtonCf);
    jRadioButtonCf.setText("cf.");
    jRadioButtonCf.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
    jRadioButtonCf.setMargin(new Insets(0, 0, 0, 0));

    GroupLayout jPanel8Layout = new GroupLayout(jPanel8);
    jPanel8.setLayout(jPanel8Layout);
    jPanel8Layout.setHorizontalGroup(jPanel8Layout.createParallelGroup(GroupLayout.LEADING)
      .add(jPanel8Layout.createSequentialGroup()
        .addContainerGap()
        .add(jPanel8Layout.createParallelGroup(GroupLayout.LEADING)
          .add(jPanel8Layout.createSequentialGroup()
            .add(jPanel8Layout.createParallelGroup(GroupLayout.LEADING)
              .add(jRadioButtonNone)
              .add(jRadioButtonSpp))
            .add(18, 18, 18)
            .add(jPanel8Layout.createParallelGroup(GroupLayout.LEADING)
              .add(jRadioButtonCf)
              .add(jRadioButtonAff)))
          .add(jRadioButtonGrp))
        .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
    );
    jPanel8Layout.setVerticalGroup(jPanel8Layout.createParallelGroup(GroupLayout.LEADING)
      .add(jPanel8Layout.createSequentialGroup()
        .add(jPanel8Layout.createParallelGroup(GroupLayout.BASELINE)
          .add(jRadioButtonNone)
          .add(jRadioButtonAff))
        .addPreferredGap(LayoutStyle.RELATED)
        .add(jPanel8Layout.createParallelGroup(GroupLayout.BASELINE)
          .add(jRadioButtonCf)
          .add(jRadioButtonSpp))
        .addPreferredGap(LayoutStyle.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        .add(jRadioButtonGrp)
        .addContainerGap())
    );

    jPanel9.setBorder(BorderFactory.createTitledBorder(null, "Abundance", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, new Color(51, 102, 204)));

    // Spinner models allow 0 to 999999, so negative adjustments come only from the keypad minus
    // via tempCount, and the 6-digit cap on typed counts fits this range.
    jSpinnerCoarse.setModel(new SpinnerNumberModel(0, 0, 999999, 1));
    jSpinnerCoarse.setEnabled(false);
    jLabelCoarse.setHorizontalAlignment(SwingConstants.TRAILING);
    jLabelCoarse.setText("Coarse:");
    jLabelCoarse.setEnabled(false);
    jSpinnerFine.setModel(new SpinnerNumberModel(0, 0, 999999, 1));
    jSpinnerFine.setEnabled(false);

    jLabelMedium.setHorizontalAlignment(SwingConstants.TRAILING);
    jLabelMedium.setText("Counts:");

    jLabelFine.setHorizontalAlignment(SwingConstants.TRAILING);
    jLabelFine.setText("Fine:");
    jLabelFine.setEnabled(false);

    jSpinnerMedium.setModel(new SpinnerNumberModel(0, 0, 999999, 1));
    // Initial count follows the same rule as restorePicklist: 0 in CMF mode, 1 otherwise.
    jSpinnerMedium.setValue(parent.isCMF() ? 0 : 1);

    jComboBoxAbund.setModel(abundModel);
    jComboBoxAbund.setOpaque(false);

    GroupLayout jPanel9Layout = new GroupLayout(jPanel9);
    jPanel9.setLayout(jPanel9Layout);
    jPanel9Layout.setHorizontalGroup(jPanel9Layout.createParallelGroup(GroupLayout.LEADING)
      .add(GroupLayout.TRAILING, jPanel9Layout.createSequentialGroup()
        .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        .add(jPanel9Layout.createParallelGroup(GroupLayout.TRAILING, false)
          .add(GroupLayout.LEADING, jComboBoxAbund, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
          .add(GroupLayout.LEADING, jPanel9Layout.createSequentialGroup()
            .add(jPanel9Layout.createParallelGroup(GroupLayout.TRAILING)
              .add(jLabelFine)
              .add(jLabelMedium)
              .add(jLabelCoarse))
            .addPreferredGap(LayoutStyle.RELATED)
            .add(jPanel9Layout.createParallelGroup(GroupLayout.LEADING)
              .add(jSpinnerFine)
              .add(jSpinnerMedium)
              .add(jSpinnerCoarse))))
        .addContainerGap())
    );

    jPanel9Layout.linkSize(new Component[] {jLabelCoarse, jLabelFine, jLabelMedium}, GroupLayout.HORIZONTAL);

    jPanel9Layout.setVerticalGroup(jPanel9Layout.createParallelGroup(GroupLayout.LEADING)
      .add(jPanel9Layout.createSequentialGroup()
        .add(jPanel9Layout.createParallelGroup(GroupLayout.BASELINE)
          .add(jSpinnerCoarse, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
          .add(jLabelCoarse))
        .addPreferredGap(LayoutStyle.RELATED)
        .add(jPanel9Layout.createParallelGroup(GroupLayout.BASELINE)
          .add(jSpinnerMedium, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
          .add(jLabelMedium))
        .addPreferredGap(LayoutStyle.RELATED)
        .add(jPanel9Layout.createParallelGroup(GroupLayout.BASELINE)
          .add(jLabelFine)
          .add(jSpinnerFine, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
        .addPreferredGap(LayoutStyle.UNRELATED)
        .add(jComboBoxAbund, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
    );

    jPanel10.setBorder(BorderFactory.createTitledBorder(null, "Situation", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, new Color(51, 102, 204)));

    // Only the Reworked state is read when recording; In-situ is simply its other choice in the
    // group.
    buttonGroupSituation.add(jRadioButtonReworked);
    jRadioButtonReworked.setText("Reworked");
    jRadioButtonReworked.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
    jRadioButtonReworked.setMargin(new Insets(0, 0, 0, 0));

    buttonGroupSituation.add(jRadioButtonInSitu);
    jRadioButtonInSitu.setSelected(true);
    jRadioButtonInSitu.setText("In-situ");
    jRadioButtonInSitu.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
    jRadioButtonInSitu.setMargin(new Insets(0, 0, 0, 0));

    jCheckBoxCaved.setText("Caved");
    jCheckBoxCaved.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
    jCheckBoxCaved.setMargin(new Insets(0, 0, 0, 0));

    jCheckBoxMarker.setText("Marker");
    jCheckBoxMarker.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
    jCheckBoxMarker.setMargin(new Insets(0, 0, 0, 0));

    GroupLayout jPanel10Layout = new GroupLayout(jPanel10);
    jPanel10.setLayout(jPanel10Layout);
    jPanel10Layout.setHorizontalGroup(jPanel10Layout.createParallelGroup(GroupLayout.LEADING)
      .add(jPanel10Layout.createSequentialGroup()
        .addContainerGap()
        .add(jPanel10Layout.createParallelGroup(GroupLayout.LEADING)
          .add(jRadioButtonInSitu)
          .add(jCheckBoxCaved)
          .add(jCheckBoxMarker)
          .add(jRadioButtonReworked))
        .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
    );
    jPanel10Layout.setVerticalGroup(jPanel10Layout.createParallelGroup(GroupLayout.LEADING)
      .add(jPanel10Layout.createSequentialGroup()
        .add(jRadioButtonInSitu)
        .addPreferredGap(LayoutStyle.RELATED)
        .add(jRadioButtonReworked)
        .addPreferredGap(LayoutStyle.RELATED)
        .add(jCheckBoxCaved)
        .addPreferredGap(LayoutStyle.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        .add(jCheckBoxMarker)
        .addContainerGap())
    );

    jPanel11.setBorder(BorderFactory.createTitledBorder(null, "Identification", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, new Color(51, 102, 204)));

    // Questionable maps to confidence code '?', Positive to 'P' in addToSample.
    buttonGroupConfidence.add(jRadioButtonConfident);
    jRadioButtonConfident.setSelected(true);
    jRadioButtonConfident.setText("Positive");
    jRadioButtonConfident.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
    jRadioButtonConfident.setMargin(new Insets(0, 0, 0, 0));

    buttonGroupConfidence.add(jRadioButtonQuestionable);
    jRadioButtonQuestionable.setText("Questionable");
    jRadioButtonQuestionable.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
    jRadioButtonQuestionable.setMargin(new Insets(0, 0, 0, 0));

    GroupLayout jPanel11Layout = new GroupLayout(jPanel11);
    jPanel11.setLayout(jPanel11Layout);
    jPanel11Layout.setHorizontalGroup(jPanel11Layout.createParallelGroup(GroupLayout.LEADING)
      .add(jPanel11Layout.createSequentialGroup()
        .addContainerGap()
        .add(jPanel11Layout.createParallelGroup(GroupLayout.LEADING)
          .add(jRadioButtonConfident)
          .add(jRadioButtonQuestionable))
        .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
    );
    jPanel11Layout.setVerticalGroup(jPanel11Layout.createParallelGroup(GroupLayout.LEADING)
      .add(jPanel11Layout.createSequentialGroup()
        .add(jRadioButtonConfident)
        .addPreferredGap(LayoutStyle.RELATED)
        .add(jRadioButtonQuestionable)
        .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
    );

    jPanel12.setBorder(BorderFactory.createTitledBorder(null, "Sort", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, new Color(51, 102, 204)));

    buttonGroupPickSort.add(jRadioButtonCategory);
    jRadioButtonCategory.setText("Category");
    jRadioButtonCategory.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
    jRadioButtonCategory.setMargin(new Insets(0, 0, 0, 0));
    jRadioButtonCategory.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        jRadioButtonCategoryActionPerformed(evt);
      }
    });

    buttonGroupPickSort.add(jRadioButtonSpecies);
    jRadioButtonSpecies.setText("Species");
    jRadioButtonSpecies.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
    jRadioButtonSpecies.setMargin(new Insets(0, 0, 0, 0));
    jRadioButtonSpecies.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        jRadioButtonSpeciesActionPerformed(evt);
      }
    });

    buttonGroupPickSort.add(jRadioButtonGenus);
    // Genus is the default sort, so sortPicklist() orders by genus until another option is picked.
    jRadioButtonGenus.setSelected(true);
    jRadioButtonGenus.setText("Genus");
    jRadioButtonGenus.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
    jRadioButtonGenus.setMargin(new Insets(0, 0, 0, 0));
    jRadioButtonGenus.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        jRadioButtonGenusActionPerformed(evt);
      }
    });

    GroupLayout jPanel12Layout = new GroupLayout(jPanel12);
    jPanel12.setLayout(jPanel12Layout);
    jPanel12Layout.setHorizontalGroup(jPanel12Layout.createParallelGroup(GroupLayout.LEADING)
      .add(jPanel12Layout.createSequentialGroup()
        .addContainerGap()
        .add(jPanel12Layout.createParallelGroup(GroupLayout.LEADING)
          .add(jRadioButtonSpecies)
          .add(jRadioButtonGenus)
          .add(jRadioButtonCategory))
        .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
    );
    jPanel12Layout.setVerticalGroup(jPanel12Layout.createParallelGroup(GroupLayout.LEADING)
      .add(jPanel12Layout.createSequentialGroup()
        .add(jRadioButtonCategory)
        .addPreferredGap(LayoutStyle.RELATED)
        .add(jRadioButtonSpecies)
        .addPreferredGap(LayoutStyle.RELATED)
        .add(jRadioButtonGenus))
    );

    jToolBar2.setFloatable(false);
    jToolBar2.setRollover(true);

    jButtonAddToSample.setIcon(new ImageIcon(getClass().getResource("/rensaza/icon_new/FrameSamples_AddTaxon.png"))); // NOI18N
    jButtonAddToSample.setToolTipText("<html>Add selected taxon to analysis<br>and restore default settings</html>");
    jButtonAddToSample.setFocusable(false);
    jButtonAddToSample.setHorizontalTextPosition(SwingConstants.CENTER);
    jButtonAddToSample.setVerticalTextPosition(SwingConstants.BOTTOM);
    jButtonAddToSample.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        jButtonAddToSampleActionPerformed(evt);
      }
    });
    jToolBar2.add(jButtonAddToSample);
    jToolBar2.add(jSeparator1);

    jButtonRestore.setIcon(new ImageIcon(getClass().getResource("/rensaza/icon_new/FrameSamples_Restore.png"))); // NOI18N
    jButtonRestore.setToolTipText("Restore default settings");
    jButtonRestore.setFocusable(false);
    jButtonRestore.setHorizontalTextPosition(SwingConstants.CENTER);
    jButtonRestore.setVerticalTextPosition(SwingConstants.BOTTOM);
    jButtonRestore.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        jButtonRestoreActionPerformed(evt);
      }
    });
    jToolBar2.add(jButtonRestore);

    jButtonClearSelected.setIcon(new ImageIcon(getClass().getResource("/rensaza/icon_new/FrameSamples_ClearSelected.png"))); // NOI18N
    jButtonClearSelected.setToolTipText("Clear selected items from the picklist");
    jButtonClearSelected.setFocusable(false);
    jButtonClearSelected.setHorizontalTextPosition(SwingConstants.CENTER);
    jButtonClearSelected.setVerticalTextPosition(SwingConstants.BOTTOM);
    jButtonClearSelected.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        jButtonClearSelectedActionPerformed(evt);
      }
    });
    jToolBar2.add(jButtonClearSelected);

    jButtonClearAll.setIcon(new ImageIcon(getClass().getResource("/rensaza/icon_new/FrameSamples_ClearAll.png"))); // NOI18N
    jButtonClearAll.setToolTipText("Clear picklist");
    jButtonClearAll.setFocusable(false);
    jButtonClearAll.setHorizontalTextPosition(SwingConstants.CENTER);
    jButtonClearAll.setVerticalTextPosition(SwingConstants.BOTTOM);
    jButtonClearAll.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        jButtonClearAllActionPerformed(evt);
      }
    });
    jToolBar2.add(jButtonClearAll);

    jToolBar1.setFloatable(false);
    jToolBar1.setRollover(true);

    jButtonInsertTaxa.setIcon(new ImageIcon(getClass().getResource("/rensaza/icon_new/FrameTaxa_FindTaxon.png"))); // NOI18N
    jButtonInsertTaxa.setToolTipText("Add individual taxa to picklist");
    jButtonInsertTaxa.setFocusable(false);
    jButtonInsertTaxa.setHorizontalTextPosition(SwingConstants.CENTER);
    jButtonInsertTaxa.setMargin(new Insets(2, 1, 2, 1));
    jButtonInsertTaxa.setVerticalTextPosition(SwingConstants.BOTTOM);
    jButtonInsertTaxa.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        jButtonInsertTaxaActionPerformed(evt);
      }
    });
    jToolBar1.add(jButtonInsertTaxa);

    jButtonInsertGroup.setIcon(new ImageIcon(getClass().getResource("/rensaza/icon_new/FrameSamples_AddGroup.png"))); // NOI18N
    jButtonInsertGroup.setToolTipText("Add group to picklist");
    jButtonInsertGroup.setFocusable(false);
    jButtonInsertGroup.setHorizontalTextPosition(SwingConstants.CENTER);
    jButtonInsertGroup.setMargin(new Insets(2, 1, 2, 1));
    jButtonInsertGroup.setVerticalTextPosition(SwingConstants.BOTTOM);
    jButtonInsertGroup.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        jButtonInsertGroupActionPerformed(evt);
      }
    });
    jToolBar1.add(jButtonInsertGroup);

    jButtonInsertWell.setIcon(new ImageIcon(getClass().getResource("/rensaza/icon_new/FrameIcon_Wells/24Wells.png"))); // NOI18N
    jButtonInsertWell.setToolTipText("Add taxa from a well to picklist");
    jButtonInsertWell.setFocusable(false);
    jButtonInsertWell.setHorizontalTextPosition(SwingConstants.CENTER);
    jButtonInsertWell.setMargin(new Insets(2, 1, 2, 1));
    jButtonInsertWell.setVerticalTextPosition(SwingConstants.BOTTOM);
    jButtonInsertWell.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        jButtonInsertWellActionPerformed(evt);
      }
    });
    jToolBar1.add(jButtonInsertWell);

    jLabel1.setForeground(new Color(51, 102, 204));
    jLabel1.setText("Add taxa to picklist:");

    jToolBar3.setFloatable(false);
    jToolBar3.setRollover(true);

    jButtonTaxonImage.setIcon(new ImageIcon(getClass().getResource("/rensaza/icon_new/Camera.png"))); // NOI18N
    jButtonTaxonImage.setToolTipText("Display image(s) of selected taxon");
    jButtonTaxonImage.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        jButtonTaxonImageActionPerformed(evt);
      }
    });
    jToolBar3.add(jButtonTaxonImage);

    jComboBoxSpecType.setModel(specTypeModel);

    jButtonSelectSpecType.setText("...");
    jButtonSelectSpecType.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        jButtonSelectSpecTypeActionPerformed(evt);
      }
    });

    GroupLayout jPanel13Layout = new GroupLayout(jPanel13);
    jPanel13.setLayout(jPanel13Layout);
    jPanel13Layout.setHorizontalGroup(jPanel13Layout.createParallelGroup(GroupLayout.LEADING)
      .add(jPanel13Layout.createSequentialGroup()
        .addContainerGap()
        .add(jPanel13Layout.createParallelGroup(GroupLayout.LEADING)
          .add(jToolBar2, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
          .add(jPanel13Layout.createSequentialGroup()
            .add(jComboBoxSpecType, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addPreferredGap(LayoutStyle.RELATED)
            .add(jButtonSelectSpecType, GroupLayout.PREFERRED_SIZE, 32, GroupLayout.PREFERRED_SIZE)
            .add(8, 8, 8))
          .add(jPanel13Layout.createSequentialGroup()
            .add(jPanel13Layout.createParallelGroup(GroupLayout.TRAILING, false)
              .add(GroupLayout.LEADING, jPanel11, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
              .add(GroupLayout.LEADING, jPanel10, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
              .add(GroupLayout.LEADING, jToolBar1, GroupLayout.PREFERRED_SIZE, 116, GroupLayout.PREFERRED_SIZE)
              .add(GroupLayout.LEADING, jLabel1)
              .add(GroupLayout.LEADING, jPanel13Layout.createSequentialGroup()
                .add(jPanel12, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jToolBar3, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
              .add(GroupLayout.LEADING, jPanel9, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
              .add(GroupLayout.LEADING, jPanel8, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
            .add(0, 0, Short.MAX_VALUE)))
        .add(4, 4, 4))
    );
    jPanel13Layout.setVerticalGroup(jPanel13Layout.createParallelGroup(GroupLayout.LEADING)
      .add(jPanel13Layout.createSequentialGroup()
        .add(jLabel1)
        .add(1, 1, 1)
        .add(jToolBar1, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE)
        .addPreferredGap(LayoutStyle.RELATED)
        .add(jPanel13Layout.createParallelGroup(GroupLayout.TRAILING)
          .add(jToolBar3, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
          .add(jPanel12, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
        .addPreferredGap(LayoutStyle.RELATED)
        .add(jPanel8, GroupLayout.PREFERRED_SIZE, 82, GroupLayout.PREFERRED_SIZE)
        .addPreferredGap(LayoutStyle.RELATED)
        .add(jPanel9, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
        .addPreferredGap(LayoutStyle.RELATED)
        .add(jPanel10, GroupLayout.PREFERRED_SIZE, 104, GroupLayout.PREFERRED_SIZE)
        .addPreferredGap(LayoutStyle.RELATED)
        .add(jPanel11, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
        .addPreferredGap(LayoutStyle.RELATED)
        .add(jPanel13Layout.createParallelGroup(GroupLayout.BASELINE)
          .add(jComboBoxSpecType, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
          .add(jButtonSelectSpecType))
        .addPreferredGap(LayoutStyle.RELATED, 18, Short.MAX_VALUE)
        .add(jToolBar2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
        .add(22, 22, 22))
    );

    jScrollPanePicklist.setBorder(BorderFactory.createEtchedBorder());
    jScrollPanePicklist.setMinimumSize(new Dimension(205, 628));

    jListPick.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 2));
    jListPick.setModel(picklistModel);
    // With visible row count 0 and VERTICAL_WRAP, the list fills as many rows as its height
    // allows, then wraps into columns; init later replaces the orientation with the stored one.
    jListPick.setLayoutOrientation(JList.VERTICAL_WRAP);
    jListPick.setVisibleRowCount(0);
    jListPick.addMouseListener(new MouseAdapter() {
      public void mouseClicked(MouseEvent evt) {
        jListPickMouseClicked(evt);
      }
    });
    jListPick.addListSelectionListener(new ListSelectionListener() {
      public void valueChanged(ListSelectionEvent evt) {
        jListPickValueChanged(evt);
      }
    });
    jListPick.addKeyListener(new KeyAdapter() {
      public void keyPressed(KeyEvent evt) {
        jListPickKeyPressed(evt);
      }
    });
    jScrollPanePicklist.setViewportView(jListPick);

    GroupLayout layout = new GroupLayout(this);
    setLayout(layout);
    // The list takes extra width while the controls column stays at its preferred size.
    layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.LEADING)
      .add(GroupLayout.TRAILING, layout.createSequentialGroup()
        .addContainerGap()
        .add(jScrollPanePicklist, GroupLayout.DEFAULT_SIZE, 205, Short.MAX_VALUE)
        .add(2, 2, 2)
        .add(jPanel13, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
        .add(6, 6, 6))
    );
    layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.LEADING)
      .add(layout.createSequentialGroup()
        .addContainerGap()
        .add(layout.createParallelGroup(GroupLayout.LEADING)
          .add(layout.createSequentialGroup()
            .add(jScrollPanePicklist, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addContainerGap())
          .add(jPanel13, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))
    );
  }// </editor-fold>//GEN-END:initComponents

  Taxon getSelectedTaxon()
  {
    // Returns the first selected taxon, or null when nothing is selected.
    return (Taxon)jListPick.getSelectedValue();
  }
  
  void addTaxonPick()
  {
    try
    {
      // The dialog opens on the currently selected taxon; a null selection means it was cancelled.
      DialogSelectTaxa dialog = new DialogSelectTaxa(parent, true, sbdb, false, (Taxon)jListPick.getSelectedValue());
      dialog.setAlwaysOnTop(true);
      dialog.setVisible(true);
      if (dialog.selection != null)
      {
        for (Taxon t : dialog.selection)
        {
          if (!picklistModel.contains(t))
          {
            picklistModel.addElement(t);
            t.addObserver(this);
          }
        }
        // Sorting reorders the list and clears the selection, so the added taxa's indices are
        // looked up afterwards to reselect them.
        sortPicklist();
        int[] selection = new int[dialog.selection.size()];
        int i = 0;
        for (Taxon t : dialog.selection)
        {
          selection[i] = picklistModel.indexOf(t);
          i++;
        }
        jListPick.setSelectedIndices(selection); // select added taxa
        // Scrolls to the bounding box of the cells for the first and last selected taxon.
        jListPick.scrollRectToVisible(jListPick.getCellBounds(selection[0], selection[selection.length-1])); // ensure first added is visible
        jListPick.requestFocusInWindow();
        // Either writes the new taxa straight into the group or marks the list as changed for a
        // later save.
        if (getGroupAutoSave())
          saveGroup();
        else
          changed = true;
      }
      // Toggling alwaysOnTop brings the frame back in front of other windows once the
      // always-on-top dialog has closed.
      parent.setAlwaysOnTop(true);
      parent.setAlwaysOnTop(false);
    }
    catch (Exception ex)
    {
      SB.showStackError("Error", ex);
    }
  }
  
  boolean getGroupAutoSave() // dialog to see whether to save changed group
  {
    // No prompt is made without a group, or while unsaved changes are pending; both cases return
    // false.
    if (group == null || changed) // if no group (or not saved) return false
      return false;
    if (groupAutoSave == null)
    {
      // Asked once per panel: e.g. answering Yes on the first added taxon makes every later
      // addTaxonPick save to the group without asking.
      int opt = JOptionPane.showConfirmDialog(parent, "Do you want to update your picklist group: " + group.getName() + " with all new taxa as they are added to the list?",
            "Picklist", JOptionPane.YES_NO_OPTION);
      if (opt == JOptionPane.YES_OPTION)
      {
        groupAutoSave = true;
      }
      else
        groupAutoSave = false;
    }
    return groupAutoSave;
  }
  
  boolean isUnsaved()
  {
    // Same test as isChanged: an empty list never counts as unsaved.
    if (picklistModel.size() > 0 && changed)
      return true;
    return false;
  }
  
  int getGroupID()
  {
    if (group != null)
      return group.getID();
    return 0;
  }
          
  private void jListPickMouseClicked(MouseEvent evt)//GEN-FIRST:event_jListPickMouseClicked
  {//GEN-HEADEREND:event_jListPickMouseClicked
    parent.getWellPanel().stopCellEditor();
    // In multi-click mode every left click after the first in a burst adds: a triple click fires
    // with counts 2 and 3, adding twice. Otherwise only the event with a click count of exactly 2
    // adds.
    if (((parent.isMultiClick() && evt.getClickCount() > 1)
            || (!parent.isMultiClick() && evt.getClickCount() == 2)) && evt.getButton() == MouseEvent.BUTTON1)

    {
      boolean added = addToSample(true);
      // After a successful add, semi-quantitative mode returns the controls to defaults; numeric
      // mode keeps them so repeated clicks reuse the same counts.
      if (!added && !parent.isNumeric())
        restorePicklist();
    }
    tempCount = "";
  }//GEN-LAST:event_jListPickMouseClicked

  private void jRadioButtonCategoryActionPerformed(ActionEvent evt)//GEN-FIRST:event_jRadioButtonCategoryActionPerformed
  {//GEN-HEADEREND:event_jRadioButtonCategoryActionPerformed
    sortPicklist(Taxon.SortOrder.SORT_CATEGORY);
  }//GEN-LAST:event_jRadioButtonCategoryActionPerformed

  private void jRadioButtonSpeciesActionPerformed(ActionEvent evt)//GEN-FIRST:event_jRadioButtonSpeciesActionPerformed
  {//GEN-HEADEREND:event_jRadioButtonSpeciesActionPerformed
    sortPicklist(Taxon.SortOrder.SORT_SPECIES);
  }//GEN-LAST:event_jRadioButtonSpeciesActionPerformed

  private void jRadioButtonGenusActionPerformed(ActionEvent evt)//GEN-FIRST:event_jRadioButtonGenusActionPerformed
  {//GEN-HEADEREND:event_jRadioButtonGenusActionPerformed
    sortPicklist(Taxon.SortOrder.SORT_GENUS);
  }//GEN-LAST:event_jRadioButtonGenusActionPerformed

  private void jButtonInsertTaxaActionPerformed(ActionEvent evt)//GEN-FIRST:event_jButtonInsertTaxaActionPerformed
  {//GEN-HEADEREND:event_jButtonInsertTaxaActionPerformed
    addTaxonPick();
  }//GEN-LAST:event_jButtonInsertTaxaActionPerformed
  
  private void jButtonInsertGroupActionPerformed(ActionEvent evt)//GEN-FIRST:event_jButtonInsertGroupActionPerformed
  {//GEN-HEADEREND:event_jButtonInsertGroupActionPerformed
    // Loading a group into an empty list leaves it unchanged; merging one into existing entries
    // marks it changed.
    boolean empty = picklistModel.isEmpty();
    parent.insertGroup(this);
    if (!empty)
      changed = true;
  }//GEN-LAST:event_jButtonInsertGroupActionPerformed
  
  private void jButtonInsertWellActionPerformed(ActionEvent evt)//GEN-FIRST:event_jButtonInsertWellActionPerformed
  {//GEN-HEADEREND:event_jButtonInsertWellActionPerformed
    parent.insertWell(this);
    changed = true;
  }//GEN-LAST:event_jButtonInsertWellActionPerformed
  
  private void jButtonAddToSampleActionPerformed(ActionEvent evt)//GEN-FIRST:event_jButtonAddToSampleActionPerformed
  {//GEN-HEADEREND:event_jButtonAddToSampleActionPerformed
    // Defaults are restored only when addToSample reports the selection was processed.
    if (addToSample(false))
      return;
    restorePicklist();
  }//GEN-LAST:event_jButtonAddToSampleActionPerformed

  void restorePicklist()
  {
    // Returns every control to its default: no qualifier, in-situ, not caved, no marker, positive
    // and the first spec type.
    jRadioButtonNone.setSelected(true);
    jRadioButtonInSitu.setSelected(true);
    jCheckBoxCaved.setSelected(false);
    jCheckBoxMarker.setSelected(false);
    jRadioButtonConfident.setSelected(true);
    if (parent.isNumeric())
    {
      jSpinnerCoarse.setValue(0);
      if (parent.isCMF())
        jSpinnerMedium.setValue(0);
      else
        jSpinnerMedium.setValue(1);
      jSpinnerFine.setValue(0);
    }
    else
    {
      // Index 1 is the first scheme entry after the placeholder; with only the placeholder
      // present, index 0 is selected.
      jComboBoxAbund.setSelectedIndex(abundModel.getSize() > 1 ? 1 : 0);
    }
    jComboBoxSpecType.setSelectedIndex(0);
  }
  private void jButtonRestoreActionPerformed(ActionEvent evt)//GEN-FIRST:event_jButtonRestoreActionPerformed
  {//GEN-HEADEREND:event_jButtonRestoreActionPerformed
    restorePicklist();
  }//GEN-LAST:event_jButtonRestoreActionPerformed
  
  private void jButtonClearSelectedActionPerformed(ActionEvent evt)//GEN-FIRST:event_jButtonClearSelectedActionPerformed
  {//GEN-HEADEREND:event_jButtonClearSelectedActionPerformed
    clearSelection();
    // Emptying the list clears the changed state; otherwise removing entries counts as a change.
    if (picklistModel.isEmpty())
      changed = false;
    else
      changed = true;
  }//GEN-LAST:event_jButtonClearSelectedActionPerformed
  
  private void jButtonClearAllActionPerformed(ActionEvent evt)//GEN-FIRST:event_jButtonClearAllActionPerformed
  {//GEN-HEADEREND:event_jButtonClearAllActionPerformed
    clear();
    changed = false;
  }//GEN-LAST:event_jButtonClearAllActionPerformed
  
  private void jButtonTaxonImageActionPerformed(ActionEvent evt)//GEN-FIRST:event_jButtonTaxonImageActionPerformed
  {//GEN-HEADEREND:event_jButtonTaxonImageActionPerformed
    try
    {
      Object[] taxa = jListPick.getSelectedValues();
      if (taxa.length == 0)
      {
          JOptionPane.showMessageDialog(this, "No taxa selected.", parent.getTitle(), JOptionPane.WARNING_MESSAGE);
          return;
      }
      // only the first selected taxon is shown
      Taxon taxon = (Taxon)taxa[0];
      // Shown as a modal dialog beside the image button.
      DialogTaxonImages dialog = new DialogTaxonImages(parent, true, sbdb, taxon);
      dialog.setLocationRelativeTo(jButtonTaxonImage);
      dialog.setVisible(true);
    }
    catch (Exception ex)
    {
      SB.showStackError(ex.getMessage(), ex);
    }
  }//GEN-LAST:event_jButtonTaxonImageActionPerformed
  
  private void jButtonSelectSpecTypeActionPerformed(ActionEvent evt)//GEN-FIRST:event_jButtonSelectSpecTypeActionPerformed
  {//GEN-HEADEREND:event_jButtonSelectSpecTypeActionPerformed
    try
    {
      DialogSpecType dialog = new DialogSpecType(parent, true, sbdb);
      dialog.setLocationRelativeTo(jButtonSelectSpecType);
      dialog.setAlwaysOnTop(true);
      dialog.setVisible(true);
      // Reloads spec types after the modal dialog closes so any it added can be chosen.
      initSpecTypeModel();
      parent.setAlwaysOnTop(true);
      parent.setAlwaysOnTop(false);
    }
    catch (Exception ex)
    {
      SB.showStackError(ex.getMessage(), ex);
    }
  }//GEN-LAST:event_jButtonSelectSpecTypeActionPerformed
  
  private void jListPickValueChanged(ListSelectionEvent evt)//GEN-FIRST:event_jListPickValueChanged
  {//GEN-HEADEREND:event_jListPickValueChanged
    // Discards typed digits when the selection moves, so a count typed for one taxon is not
    // applied to another.
    tempCount = "";
  }//GEN-LAST:event_jListPickValueChanged
  
  private void jListPickKeyPressed(KeyEvent evt)//GEN-FIRST:event_jListPickKeyPressed
  {//GEN-HEADEREND:event_jListPickKeyPressed
    parent.getWellPanel().stopCellEditor();
    switch (evt.getKeyCode())
    {
      // Enter falls through to addToSample below with the typed count, or with a single if nothing
      // was typed.
      case KeyEvent.VK_ENTER:
        break;
      // Backspace drops the last typed digit and refreshes the tooltip: "12" becomes "1", and "1"
      // becomes empty with the tooltip hidden; it never adds.
      case KeyEvent.VK_BACK_SPACE :
        if (tempCount.length() > 0)
        {
          if (tempCount.length() == 1)
          {
            tempCount = "";
            jListPick.setToolTipText(null);
          }
          else
          {
            tempCount = tempCount.substring(0, tempCount.length() - 1);
            if (Integer.parseInt(tempCount) > 0)
              jListPick.setToolTipText(tempCount);
            else
              jListPick.setToolTipText(null);
          }
        }
        return;
      // The keypad minus records a decrement of 1 straight away via the add below.
      case KeyEvent.VK_SUBTRACT:
        tempCount = "-1";
        break;
      default:
        // Keys with no character, such as arrows, leave tempCount untouched and do not add.
        char c = evt.getKeyChar();
        if (c == KeyEvent.CHAR_UNDEFINED)
          return;
        // Digits extend a positive typed count up to 6 digits and beep after that: typing 1234567
        // leaves "123456". After "0" or "-1" a digit starts a new count instead.
        if (c >= '0' && c <= '9') // digits
        {
          if (!tempCount.isEmpty() && Integer.parseInt(tempCount) > 0)
          {
            if (tempCount.length() >= 6)
              getToolkit().beep();
            else
              tempCount = tempCount + Character.toString(c);
          }
          else
            tempCount = Character.toString(c);
        }
        else if (c == '+')
          tempCount = "0";
        // The tooltip shows the pending count so the user can see what Enter will record.
        if (tempCount.length() > 0 && !tempCount.equals("0"))
          jListPick.setToolTipText(tempCount);
        else
          jListPick.setToolTipText(null);
        return;
    }
    // Only Enter and the keypad minus reach here; tempCount is cleared afterwards whatever the
    // outcome.
    addToSample(true);
    tempCount = "";
  }//GEN-LAST:event_jListPickKeyPressed
  
  private void sortPicklist()
  {
    // Category is the fallback when neither Genus nor Species is selected.
    if (jRadioButtonGenus.isSelected())
      sortPicklist(Taxon.SortOrder.SORT_GENUS);
    else if (jRadioButtonSpecies.isSelected())
      sortPicklist(Taxon.SortOrder.SORT_SPECIES);
    else
      sortPicklist(Taxon.SortOrder.SORT_CATEGORY);
  }
  
  private void sortPicklist(Taxon.SortOrder order)
  {
    // Copies the model into a list, sorts it with Taxon.sort and refills the model; the refill
    // drops the current selection.
    List<Taxon> picklist = new LinkedList<Taxon>();
    Enumeration en = picklistModel.elements();
    while (en.hasMoreElements())
      picklist.add((Taxon) en.nextElement());
    Taxon.sort(picklist, order);
     
    picklistModel.clear();
    for (Taxon t : picklist)
      picklistModel.addElement(t);
    jListPick.repaint();
  }
  // Variables declaration - do not modify//GEN-BEGIN:variables
  private ButtonGroup buttonGroupConfidence;
  private ButtonGroup buttonGroupPickSort;
  private ButtonGroup buttonGroupQualifiers;
  private ButtonGroup buttonGroupSituation;
  private JButton jButtonAddToSample;
  private JButton jButtonClearAll;
  private JButton jButtonClearSelected;
  private JButton jButtonInsertGroup;
  private JButton jButtonInsertTaxa;
  private JButton jButtonInsertWell;
  private JButton jButtonRestore;
  private JButton jButtonSelectSpecType;
  private JButton jButtonTaxonImage;
  private JCheckBox jCheckBoxCaved;
  private JCheckBox jCheckBoxMarker;
  private JComboBox<String> jComboBoxAbund;
  private JComboBox<String> jComboBoxSpecType;
  private JLabel jLabel1;
  private JLabel jLabelCoarse;
  private JLabel jLabelFine;
  private JLabel jLabelMedium;
  /**
   * Displays picklistModel, so each element is a Taxon even though the list is declared over
   * Object.
   */
  private JList<Object> jListPick;
  private JPanel jPanel10;
  private JPanel jPanel11;
  private JPanel jPanel12;
  private JPanel jPanel13;
  private JPanel jPanel8;
  private JPanel jPanel9;
  private JRadioButton jRadioButtonAff;
  private JRadioButton jRadioButtonCategory;
  private JRadioButton jRadioButtonCf;
  private JRadioButton jRadioButtonConfident;
  private JRadioButton jRadioButtonGenus;
  private JRadioButton jRadioButtonGrp;
  private JRadioButton jRadioButtonInSitu;
  private JRadioButton jRadioButtonNone;
  private JRadioButton jRadioButtonQuestionable;
  private JRadioButton jRadioButtonReworked;
  private JRadioButton jRadioButtonSpecies;
  private JRadioButton jRadioButtonSpp;
  private JScrollPane jScrollPanePicklist;
  private Separator jSeparator1;
  private JSpinner jSpinnerCoarse;
  private JSpinner jSpinnerFine;
  private JSpinner jSpinnerMedium;
  private JToolBar jToolBar1;
  private JToolBar jToolBar2;
  private JToolBar jToolBar3;
  // End of variables declaration//GEN-END:variables

  static boolean getSampleTotalMessage()
  {
    // Static accessor for the message flag shared by all panels.
    return sampleTotalMessage;
  }
  
  static void setSampleTotalMessage()
  {
    // Suppresses the total-count message for every panel until resetSampleTotalMessage is called.
    sampleTotalMessage = true;
  }
   
  void repaintList()
  {
    // Redraws rows without touching the model, e.g. after an external change to how taxa render.
    jListPick.repaint();
  }
}
