/*
 * Builds the add/edit dialog for one biostratigraphic comment of a well's interpretation version
 * and turns the OK press into an undoable edit. The constructor lays out the widgets first. It
 * then fills the discipline, analyst and sample lists from the database and the well, and
 * preselects either the edited comment's values or the current user's defaults with the given
 * samples. Callers can still change the text, analyst or discipline through the package methods
 * before the dialog is shown. On OK the choices are checked and a Biocom.Builder goes to the
 * interpretation's add or update method. The returned edit is posted to undoSupport, and database
 * failures roll the connection back.
 */
package rensaza;

import java.awt.Component;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.SQLException;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.WindowConstants;
import javax.swing.undo.UndoableEditSupport;

import model2.Biocom;
import model2.Discipline;
import model2.SBdb;
import model2.Sample;
import model2.Userdef;
import model2.Well;
import model2.WellInterp;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

import util.InvalidFieldException;
import util.SB;
import util.SBException;

/**
 * Adds or edits a biostratigraphic comment of an interpretation version: discipline, analyst,
 * top and optional base sample, source and text. The change is an undoable edit of the version,
 * posted to undoSupport.
 */
public class DialogBiocom extends SBDialog {

    /** Receives the edit made on OK */
    final UndoableEditSupport undoSupport = new UndoableEditSupport();

    /**
     * Placed first in the base list so a comment can cover only its top sample. It is a plain
     * String rather than a SampleItem, which is how the OK handler recognises it as no base.
     */
    private static final String NO_BASE = "<none>";

    private final SBdb db;
    private final Well well;
    private final WellInterp interp;
    /**
     * Null when adding. It supplies the preselected values and decides between addBiocom and
     * updateBiocom on OK.
     */
    private final Biocom original;

    /** A sample shown in the display units */
    private static class SampleItem {
        final Sample sample;
        final char units;

        SampleItem(Sample sample, char units) {
            this.sample = sample;
            this.units = units;
        }

        /**
         * The combo boxes show this text. The Sample itself is kept so that selectSample and the
         * OK handler can match and return it by identity.
         */
        @Override
        public String toString() {
            return sample.toString(units);
        }
    }

    /**
     * @param original the comment to edit, or null to add one
     * @param top top sample of a new comment
     * @param base base sample of a new comment over a range, or null
     */
    public DialogBiocom(Frame parent, boolean modal, SBdb db, Well well, WellInterp interp, char units,
            Biocom original, Sample top, Sample base) throws SQLException, SBException {
        super(parent, modal);
        this.db = db;
        this.well = well;
        this.interp = interp;
        this.original = original;
        // initComponents must run before init, because init sets models and selections on the
        // combo boxes that initComponents creates.
        initComponents();
        init(units, top, base);
    }

    /**
     * Fills the lists and sets the starting selection. Each new DefaultComboBoxModel selects its
     * first element, so when nothing matches, the top list shows the well's first sample and the
     * base list shows NO_BASE.
     */
    private void init(char units, Sample top, Sample base) throws SQLException, SBException {
        setTitle((original == null ? "Biostratigraphic Comment : Add" : "Biostratigraphic Comment : Edit")
                + " (" + interp.toString() + ")");
        jComboBoxDiscipline.setModel(new DefaultComboBoxModel(Discipline.values()));
        DefaultComboBoxModel analysts = new DefaultComboBoxModel();
        // Analysts are listed by abbreviation in the order db.getUsers returns them. The OK
        // handler maps the chosen abbreviation back to a user ID.
        for (Userdef user : db.getUsers()) {
            analysts.addElement(user.getAbr());
        }
        jComboBoxAnalyst.setModel(analysts);
        DefaultComboBoxModel tops = new DefaultComboBoxModel();
        DefaultComboBoxModel bases = new DefaultComboBoxModel();
        bases.addElement(NO_BASE);
        // Top and base get separate SampleItem objects over the same samples, so the two lists
        // never share an element.
        for (Sample sample : well.getSamples()) {
            tops.addElement(new SampleItem(sample, units));
            bases.addElement(new SampleItem(sample, units));
        }
        jComboBoxTop.setModel(tops);
        jComboBoxBase.setModel(bases);
        if (original != null) {
            jComboBoxDiscipline.setSelectedItem(original.getDiscipline());
            jComboBoxAnalyst.setSelectedItem(original.getAnalystString());
            selectSample(jComboBoxTop, original.getTopSample());
            // A base that is the same object as the top is left at NO_BASE, so a single-sample
            // comment reopens with no base chosen.
            if (original.getBaseSample() != null && original.getBaseSample() != original.getTopSample()) {
                selectSample(jComboBoxBase, original.getBaseSample());
            }
            // A null source or text shows as an empty field.
            jTextFieldSource.setText(original.getSource() != null ? original.getSource() : "");
            jTextAreaText.setText(original.getText() != null ? original.getText() : "");
        } else {
            // For a new comment the logged-in user, if there is one, supplies the discipline and
            // analyst. A user with no discipline leaves the first Discipline value selected.
            Userdef user = db.getUser();
            if (user != null) {
                if (user.getDiscipline() != null) {
                    jComboBoxDiscipline.setSelectedItem(user.getDiscipline());
                }
                jComboBoxAnalyst.setSelectedItem(user.getAbr());
            }
            // Same rule as for an edited comment: a null base, or a base equal to the top, keeps
            // NO_BASE.
            selectSample(jComboBoxTop, top);
            if (base != null && base != top) {
                selectSample(jComboBoxBase, base);
            }
        }
        // Pressing Enter in any field triggers OK.
        getRootPane().setDefaultButton(jButtonOK);
    }

    /**
     * Selects the entry whose sample is the same object as the given one. A null or unmatched
     * sample leaves the selection unchanged, and the NO_BASE String entry is never matched.
     */
    private static void selectSample(JComboBox combo, Sample sample) {
        for (int i = 0; i < combo.getItemCount(); i++) {
            Object item = combo.getItemAt(i);
            if (item instanceof SampleItem && ((SampleItem) item).sample == sample) {
                combo.setSelectedIndex(i);
                return;
            }
        }
    }

    /**
     * Appends text to the comment, after a comma when it already holds text.
     */
    void addText(String text) {
        // Null or empty text changes nothing. Otherwise the existing text is trimmed first, so
        // "Rare " plus "reworked" gives "Rare, reworked".
        if (text == null || text.isEmpty()) {
            return;
        }
        String current = jTextAreaText.getText().trim();
        jTextAreaText.setText(current.isEmpty() ? text : current + ", " + text);
    }

    /**
     * @param analyst abbreviation of the analyst of the comment
     */
    void setAnalyst(String analyst) {
        // The analyst list is not editable, so an abbreviation missing from it leaves the current
        // selection as it was.
        jComboBoxAnalyst.setSelectedItem(analyst);
    }

    void setDiscipline(Discipline discipline) {
        // The list holds every Discipline value, so any constant can be selected here.
        jComboBoxDiscipline.setSelectedItem(discipline);
    }

    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">
    private void initComponents() {

        jLabelDiscipline = new JLabel();
        jComboBoxDiscipline = new JComboBox();
        jLabelAnalyst = new JLabel();
        jComboBoxAnalyst = new JComboBox();
        jLabelTop = new JLabel();
        jComboBoxTop = new JComboBox();
        jLabelBase = new JLabel();
        jComboBoxBase = new JComboBox();
        jLabelSource = new JLabel();
        jTextFieldSource = new JTextField();
        jLabelText = new JLabel();
        jScrollPaneText = new JScrollPane();
        jTextAreaText = new JTextArea();
        jSeparator1 = new JSeparator();
        jButtonOK = new JButton();
        jButtonCancel = new JButton();

        // Closing the window disposes the dialog just as Cancel does, without posting an edit.
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        jLabelDiscipline.setText("Discipline:");
        jLabelAnalyst.setText("Analyst:");
        jLabelTop.setText("Top sample:");
        jLabelBase.setText("Base sample:");
        jLabelSource.setText("Source:");
        jLabelText.setText("Comment:");
        jTextAreaText.setColumns(40);
        // The text wraps at word boundaries inside its scroll pane, with a preferred size of 40
        // columns by 6 rows.
        jTextAreaText.setLineWrap(true);
        jTextAreaText.setRows(6);
        jTextAreaText.setWrapStyleWord(true);
        jScrollPaneText.setViewportView(jTextAreaText);

        jButtonOK.setText("OK");
        jButtonOK.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonOKActionPerformed(evt);
            }
        });

        jButtonCancel.setText("Cancel");
        jButtonCancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                dispose();
            }
        });

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(GroupLayout.LEADING)
                    .add(layout.createSequentialGroup()
                        .add(layout.createParallelGroup(GroupLayout.TRAILING)
                            .add(jLabelDiscipline)
                            .add(jLabelAnalyst)
                            .add(jLabelTop)
                            .add(jLabelBase)
                            .add(jLabelSource)
                            .add(jLabelText))
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(layout.createParallelGroup(GroupLayout.LEADING)
                            .add(jComboBoxDiscipline, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                            .add(jComboBoxAnalyst, GroupLayout.PREFERRED_SIZE, 120, GroupLayout.PREFERRED_SIZE)
                            .add(jComboBoxTop, GroupLayout.PREFERRED_SIZE, 200, GroupLayout.PREFERRED_SIZE)
                            .add(jComboBoxBase, GroupLayout.PREFERRED_SIZE, 200, GroupLayout.PREFERRED_SIZE)
                            .add(jTextFieldSource, GroupLayout.DEFAULT_SIZE, 300, Short.MAX_VALUE)
                            .add(jScrollPaneText, GroupLayout.DEFAULT_SIZE, 300, Short.MAX_VALUE)))
                    .add(jSeparator1, GroupLayout.DEFAULT_SIZE, 400, Short.MAX_VALUE)
                    .add(GroupLayout.TRAILING, layout.createSequentialGroup()
                        .add(jButtonOK)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(jButtonCancel)))
                .addContainerGap())
        );

        // OK and Cancel are kept the same width.
        layout.linkSize(new Component[] {jButtonCancel, jButtonOK}, GroupLayout.HORIZONTAL);

        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabelDiscipline)
                    .add(jComboBoxDiscipline, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabelAnalyst)
                    .add(jComboBoxAnalyst, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabelTop)
                    .add(jComboBoxTop, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabelBase)
                    .add(jComboBoxBase, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabelSource)
                    .add(jTextFieldSource, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(layout.createParallelGroup(GroupLayout.LEADING)
                    .add(jLabelText)
                    .add(jScrollPaneText, GroupLayout.DEFAULT_SIZE, 120, Short.MAX_VALUE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jSeparator1, GroupLayout.PREFERRED_SIZE, 10, GroupLayout.PREFERRED_SIZE)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jButtonOK)
                    .add(jButtonCancel))
                .addContainerGap())
        );

        pack();
    }// </editor-fold>

    /**
     * The checks run in this order: missing selections, empty text, a discipline the user may not
     * edit, then a base above the top. Each failure warns and returns with the dialog still open.
     * The edit is made only after all of them pass.
     */
    private void jButtonOKActionPerformed(ActionEvent evt) {
        Discipline disc = (Discipline) jComboBoxDiscipline.getSelectedItem();
        Object analyst = jComboBoxAnalyst.getSelectedItem();
        Object topItem = jComboBoxTop.getSelectedItem();
        Object baseItem = jComboBoxBase.getSelectedItem();
        String text = jTextAreaText.getText().trim();
        // The top must be a SampleItem. A well with no samples has no such entry, so the dialog
        // cannot be confirmed.
        if (disc == null || analyst == null || !(topItem instanceof SampleItem)) {
            JOptionPane.showMessageDialog(this, "Choose the discipline, analyst and top sample", getTitle(), JOptionPane.WARNING_MESSAGE);
            return;
        }
        if (text.isEmpty()) {
            JOptionPane.showMessageDialog(this, "Enter the comment", getTitle(), JOptionPane.WARNING_MESSAGE);
            jTextAreaText.requestFocusInWindow();
            return;
        }
        // db.restrictedToDiscID decides whether the chosen discipline is off limits for the
        // current user. The warning names that user's own discipline.
        if (db.restrictedToDiscID(disc)) {
            JOptionPane.showMessageDialog(this, "You can only add/edit data within " + db.getUser().getDiscipline(), getTitle(), JOptionPane.WARNING_MESSAGE);
            return;
        }
        Sample top = ((SampleItem) topItem).sample;
        // NO_BASE is a String, so choosing it gives a null base.
        Sample base = baseItem instanceof SampleItem ? ((SampleItem) baseItem).sample : null;
        try {
            // Depth grows downward, so a top at 1200 with a base at 1150 is rejected. Equal depths
            // pass.
            if (base != null && base.getDepth() < top.getDepth()) {
                JOptionPane.showMessageDialog(this, "The base sample is above the top sample", getTitle(), JOptionPane.WARNING_MESSAGE);
                return;
            }
            // The String cast holds because the analyst model contains only abbreviations. The
            // source is trimmed and may be empty, and the base may be null.
            Biocom.Builder builder = new Biocom.Builder(db, disc, db.getUserID((String) analyst), top, text)
                    .source(jTextFieldSource.getText().trim()).baseSample(base);
            WellInterp.BiocomEdit edit;
            // Both calls take the well ID and return the BiocomEdit that undo and redo act on.
            if (original == null) {
                edit = interp.addBiocom(builder, well.getWellID());
            } else {
                edit = interp.updateBiocom(original, builder, well.getWellID());
            }
            // Listeners receive the edit only after the add or update has returned, so a failure
            // above posts nothing.
            undoSupport.postEdit(edit);
            setOK();
        } catch (InvalidFieldException ife) {
            JOptionPane.showMessageDialog(this, ife.getMessage(), getTitle(), JOptionPane.WARNING_MESSAGE);
        } catch (SQLException sql) {
            db.doRollback();
            FrameRensaza.showStackError("SQL Error", sql, db);
        } catch (SBException sbe) {
            db.doRollback();
            JOptionPane.showMessageDialog(this, sbe.getMessage(), getTitle(), JOptionPane.WARNING_MESSAGE);
        } catch (RuntimeException re) {
            SB.showStackError("", re);
        }
    }

    // Variables declaration - do not modify
    private JButton jButtonCancel;
    private JButton jButtonOK;
    private JComboBox jComboBoxAnalyst;
    private JComboBox jComboBoxBase;
    private JComboBox jComboBoxDiscipline;
    private JComboBox jComboBoxTop;
    private JLabel jLabelAnalyst;
    private JLabel jLabelBase;
    private JLabel jLabelDiscipline;
    private JLabel jLabelSource;
    private JLabel jLabelText;
    private JLabel jLabelTop;
    private JScrollPane jScrollPaneText;
    private JSeparator jSeparator1;
    private JTextArea jTextAreaText;
    private JTextField jTextFieldSource;
    // End of variables declaration
}
