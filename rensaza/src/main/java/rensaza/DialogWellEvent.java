/*
 * Builds a dialog that either creates a new well event in an interpretation or edits an existing
 * one, depending on whether original is null. The constructor builds the widgets first, then init
 * fills the sample, discipline and analyst lists and preloads either the original's values or the
 * given defaults plus the current user's. The chosen dictionary event lives in the event field and
 * is set only through setEvent, which also decides which type buttons are enabled; the event
 * chooser button replaces it. OK validates the event and sample, reads every widget, adds or
 * updates through the interpretation, commits, notifies observers, and rolls back on checked
 * failures.
 */
package rensaza;

import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.SQLException;

import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

import model2.Discipline;
import model2.SBEvent;
import model2.SBdb;
import model2.Sample;
import model2.Userdef;
import model2.Well;
import model2.WellEvent;
import model2.WellInterp;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

import util.InvalidFieldException;
import util.SB;
import util.SBException;

/**
 * Adds an event of the event dictionary to a sample of a well in an interpretation version, or
 * edits such a well event: the event, its type (top, base or single), the sample, discipline,
 * analyst, qualifier, comments, source and company.
 */
public class DialogWellEvent extends SBDialog {

    /**
     * Database used for the user list, analyst user IDs, commit and rollback.
     */
    private final SBdb db;
    private final Well well;
    /**
     * Interpretation the event is added to or updated in; its name appears in the title, and its
     * observers are notified after a commit.
     */
    private final WellInterp interp;
    /**
     * Event being edited; null puts the dialog in add mode, and this choice is fixed for the
     * dialog's life.
     */
    private final WellEvent original;
    /** The dictionary event chosen */
    private SBEvent event;

    /** A sample shown in the display units */
    private static class SampleItem {
        /**
         * Kept by reference so selectSample can match by identity and OK can hand this exact
         * object to the interpretation.
         */
        final Sample sample;
        /**
         * Unit code passed to Sample.toString, so the combo shows each sample in the caller's
         * display units.
         */
        final char units;

        SampleItem(Sample sample, char units) {
            this.sample = sample;
            this.units = units;
        }

        /**
         * The combo's default renderer shows this text for each item.
         */
        @Override
        public String toString() {
            return sample.toString(units);
        }
    }

    /**
     * @param original the well event to edit, or null to add one
     * @param sample sample of a new event, or null
     * @param event dictionary event of a new event, or null to choose one
     * @param type type of a new event, or null for the default of the event
     */
    public DialogWellEvent(Frame parent, boolean modal, SBdb db, Well well, WellInterp interp, char units,
            WellEvent original, Sample sample, SBEvent event, SBEvent.EventType type) {
        super(parent, modal);
        this.db = db;
        this.well = well;
        this.interp = interp;
        this.original = original;
        // The widgets must exist before init fills their models and selections.
        initComponents();
        // A failure while loading is reported, but the dialog is still built and can be shown with
        // partly filled lists.
        try {
            init(units, sample, event, type);
        } catch (SQLException sql) {
            FrameRensaza.showStackError("SQL Error", sql, db);
        } catch (SBException sbe) {
            SB.showStackError("Error", sbe);
        }
    }

    private void init(char units, Sample sample, SBEvent event, SBEvent.EventType type) throws SQLException, SBException {
        setTitle((original == null ? "Well Event : Add" : "Well Event : Edit") + " (" + interp.toString() + ")");
        // The discipline combo lists every Discipline constant, and later selections match against
        // them by equals.
        jComboBoxDiscipline.setModel(new DefaultComboBoxModel(Discipline.values()));
        DefaultComboBoxModel analysts = new DefaultComboBoxModel();
        // The leading empty entry lets an event carry no analyst. Because a model selects its
        // first element, it is also the default when no other analyst gets selected.
        analysts.addElement("");
        for (Userdef user : db.getUsers()) {
            analysts.addElement(user.getAbr());
        }
        jComboBoxAnalyst.setModel(analysts);
        // DefaultComboBoxModel selects the first element added, so the well's first sample starts
        // selected. With no samples nothing is selected, and OK then refuses.
        DefaultComboBoxModel samples = new DefaultComboBoxModel();
        for (Sample s : well.getSamples()) {
            samples.addElement(new SampleItem(s, units));
        }
        jComboBoxSample.setModel(samples);
        if (original != null) {
            // setType must follow setEvent: setEvent picks Top for a two-sided event when no type
            // is selected, and the stored type then overrides that default.
            setEvent(original.getSbEvent());
            setType(original.getTypeObj());
            // The original's sample is found by reference among the freshly built items.
            selectSample(original.getSample());
            jComboBoxDiscipline.setSelectedItem(original.getDiscipline());
            // A non-editable JComboBox ignores setSelectedItem for a value not in its list. An
            // analyst no longer among the users therefore leaves the empty entry selected.
            jComboBoxAnalyst.setSelectedItem(original.getAnalystString());
            // The qualifier is the text toString places between the type and the event name.
            String withQualifier = original.toString(false, true, false);
            // The qualifier is recovered as a prefix. For example, if the text without it is "E"
            // and the text with it is "q E", the part before "E" trims to "q". If the first string
            // does not end with the second, the field is left empty.
            String withoutQualifier = original.toString(false, false, false);
            jTextFieldQualifier.setText(withQualifier.endsWith(withoutQualifier)
                    ? withQualifier.substring(0, withQualifier.length() - withoutQualifier.length()).trim() : "");
            // Null fields are shown as empty text, so on OK they come back as empty strings, not
            // null.
            jTextFieldComments.setText(original.getComments() != null ? original.getComments() : "");
            jTextFieldSource.setText(original.getSource() != null ? original.getSource() : "");
            jTextFieldCompany.setText(original.getCompany() != null ? original.getCompany() : "");
        } else {
            // event may be null here; the type buttons then stay disabled until one is chosen.
            setEvent(event);
            if (type != null) {
                setType(type);
            }
            if (sample != null) {
                selectSample(sample);
            }
            // Defaults the discipline and analyst from the logged-in user when there is one. A
            // null user discipline keeps the first Discipline constant.
            Userdef user = db.getUser();
            if (user != null) {
                if (user.getDiscipline() != null) {
                    jComboBoxDiscipline.setSelectedItem(user.getDiscipline());
                }
                jComboBoxAnalyst.setSelectedItem(user.getAbr());
            }
        }
        // Pressing Enter in any field triggers OK.
        getRootPane().setDefaultButton(jButtonOK);
    }

    /**
     * Sets the discipline and analyst of a new event to those of an analysis.
     * @param analyst abbreviation of the analyst
     */
    void setSmpdtl(char discID, String analyst) {
        // Meant to be called after construction, so it overrides the user defaults that init set.
        // A value missing from a combo's list leaves that combo's selection unchanged.
        jComboBoxDiscipline.setSelectedItem(Discipline.getDisc(discID));
        jComboBoxAnalyst.setSelectedItem(analyst);
    }

    /** Shows the event and offers the types it allows */
    private void setEvent(SBEvent event) {
        this.event = event;
        jTextFieldEvent.setText(event != null ? event.getName() : "");
        // A single event allows only Single, any other chosen event allows Top or Base, and with
        // no event all three buttons are disabled.
        boolean single = event != null && event.isSingle();
        jRadioButtonTop.setEnabled(event != null && !single);
        jRadioButtonBase.setEnabled(event != null && !single);
        jRadioButtonSingle.setEnabled(single);
        // Single is forced for a single event. For a two-sided event, Top is chosen only if
        // neither Top nor Base is already selected, so a Base choice survives picking another
        // event.
        if (single) {
            jRadioButtonSingle.setSelected(true);
        } else if (event != null && !jRadioButtonTop.isSelected() && !jRadioButtonBase.isSelected()) {
            jRadioButtonTop.setSelected(true);
        }
    }

    private void setType(SBEvent.EventType type) {
        // Any other value, including null, leaves the current selection as it is.
        if (type == SBEvent.EventType.TOP) {
            jRadioButtonTop.setSelected(true);
        } else if (type == SBEvent.EventType.BASE) {
            jRadioButtonBase.setSelected(true);
        } else if (type == SBEvent.EventType.SINGLE) {
            jRadioButtonSingle.setSelected(true);
        }
    }

    private void selectSample(Sample sample) {
        // Matches by reference, not equals, so the sample must be one of the objects returned by
        // well.getSamples(); if none matches, the current selection is kept.
        for (int i = 0; i < jComboBoxSample.getItemCount(); i++) {
            if (((SampleItem) jComboBoxSample.getItemAt(i)).sample == sample) {
                jComboBoxSample.setSelectedIndex(i);
                return;
            }
        }
    }

    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">
    private void initComponents() {

        buttonGroupType = new ButtonGroup();
        jLabelEvent = new JLabel();
        jTextFieldEvent = new JTextField();
        jButtonEvent = new JButton();
        jLabelType = new JLabel();
        jRadioButtonTop = new JRadioButton();
        jRadioButtonBase = new JRadioButton();
        jRadioButtonSingle = new JRadioButton();
        jLabelSample = new JLabel();
        jComboBoxSample = new JComboBox();
        jLabelDiscipline = new JLabel();
        jComboBoxDiscipline = new JComboBox();
        jLabelAnalyst = new JLabel();
        jComboBoxAnalyst = new JComboBox();
        jLabelQualifier = new JLabel();
        jTextFieldQualifier = new JTextField();
        jLabelComments = new JLabel();
        jTextFieldComments = new JTextField();
        jLabelSource = new JLabel();
        jTextFieldSource = new JTextField();
        jLabelCompany = new JLabel();
        jTextFieldCompany = new JTextField();
        jSeparator1 = new JSeparator();
        jButtonOK = new JButton();
        jButtonCancel = new JButton();

        // Closing the window disposes it without saving, as Cancel does.
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        jLabelEvent.setText("Event:");
        // Read-only, so the event changes only through the dictionary chooser and the text stays
        // in step with the event field.
        jTextFieldEvent.setEditable(false);
        jTextFieldEvent.setBackground(new Color(255, 255, 204));

        jButtonEvent.setText("...");
        jButtonEvent.setToolTipText("Choose the event from the dictionary");
        jButtonEvent.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonEventActionPerformed(evt);
            }
        });

        jLabelType.setText("Type:");
        // The group makes the three types mutually exclusive.
        buttonGroupType.add(jRadioButtonTop);
        jRadioButtonTop.setText("Top");
        buttonGroupType.add(jRadioButtonBase);
        jRadioButtonBase.setText("Base");
        buttonGroupType.add(jRadioButtonSingle);
        jRadioButtonSingle.setText("Single");

        jLabelSample.setText("Sample:");
        jLabelDiscipline.setText("Discipline:");
        jLabelAnalyst.setText("Analyst:");
        jLabelQualifier.setText("Qualifier:");
        jLabelComments.setText("Comments:");
        jLabelSource.setText("Source:");
        jLabelCompany.setText("Company:");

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
        // Labels form one right-aligned column and inputs a second column. The text fields start
        // 300 pixels wide and stretch when the dialog grows.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(GroupLayout.LEADING)
                    .add(layout.createSequentialGroup()
                        .add(layout.createParallelGroup(GroupLayout.TRAILING)
                            .add(jLabelEvent)
                            .add(jLabelType)
                            .add(jLabelSample)
                            .add(jLabelDiscipline)
                            .add(jLabelAnalyst)
                            .add(jLabelQualifier)
                            .add(jLabelComments)
                            .add(jLabelSource)
                            .add(jLabelCompany))
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(layout.createParallelGroup(GroupLayout.LEADING)
                            .add(layout.createSequentialGroup()
                                .add(jTextFieldEvent, GroupLayout.DEFAULT_SIZE, 260, Short.MAX_VALUE)
                                .addPreferredGap(LayoutStyle.RELATED)
                                .add(jButtonEvent, GroupLayout.PREFERRED_SIZE, 35, GroupLayout.PREFERRED_SIZE))
                            .add(layout.createSequentialGroup()
                                .add(jRadioButtonTop)
                                .addPreferredGap(LayoutStyle.RELATED)
                                .add(jRadioButtonBase)
                                .addPreferredGap(LayoutStyle.RELATED)
                                .add(jRadioButtonSingle))
                            .add(jComboBoxSample, GroupLayout.PREFERRED_SIZE, 200, GroupLayout.PREFERRED_SIZE)
                            .add(jComboBoxDiscipline, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                            .add(jComboBoxAnalyst, GroupLayout.PREFERRED_SIZE, 120, GroupLayout.PREFERRED_SIZE)
                            .add(jTextFieldQualifier, GroupLayout.DEFAULT_SIZE, 300, Short.MAX_VALUE)
                            .add(jTextFieldComments, GroupLayout.DEFAULT_SIZE, 300, Short.MAX_VALUE)
                            .add(jTextFieldSource, GroupLayout.DEFAULT_SIZE, 300, Short.MAX_VALUE)
                            .add(jTextFieldCompany, GroupLayout.DEFAULT_SIZE, 300, Short.MAX_VALUE)))
                    .add(jSeparator1, GroupLayout.DEFAULT_SIZE, 400, Short.MAX_VALUE)
                    .add(GroupLayout.TRAILING, layout.createSequentialGroup()
                        .add(jButtonOK)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(jButtonCancel)))
                .addContainerGap())
        );

        // OK and Cancel share one width.
        layout.linkSize(new Component[] {jButtonCancel, jButtonOK}, GroupLayout.HORIZONTAL);

        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabelEvent)
                    .add(jTextFieldEvent, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .add(jButtonEvent))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabelType)
                    .add(jRadioButtonTop)
                    .add(jRadioButtonBase)
                    .add(jRadioButtonSingle))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabelSample)
                    .add(jComboBoxSample, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabelDiscipline)
                    .add(jComboBoxDiscipline, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabelAnalyst)
                    .add(jComboBoxAnalyst, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabelQualifier)
                    .add(jTextFieldQualifier, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabelComments)
                    .add(jTextFieldComments, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabelSource)
                    .add(jTextFieldSource, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabelCompany)
                    .add(jTextFieldCompany, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jSeparator1, GroupLayout.PREFERRED_SIZE, 10, GroupLayout.PREFERRED_SIZE)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jButtonOK)
                    .add(jButtonCancel))
                .addContainerGap())
        );

        pack();
    }// </editor-fold>

    private void jButtonEventActionPerformed(ActionEvent evt) {
        try {
            // The chooser starts from the current event and the shown name; because it is modal,
            // setVisible blocks until it closes.
            DialogSelectEvent dialog = new DialogSelectEvent(this, true, db, event, jTextFieldEvent.getText());
            dialog.setLocationRelativeTo(this);
            dialog.setVisible(true);
            // A null selection means the chooser closed without a choice, so the current event is
            // kept.
            if (dialog.selection != null) {
                setEvent(dialog.selection);
            }
        } catch (SQLException sql) {
            FrameRensaza.showStackError("SQL Error", sql, db);
        } catch (SBException sbe) {
            SB.showStackError("Error", sbe);
        }
    }

    private void jButtonOKActionPerformed(ActionEvent evt) {
        // Nothing is written until both an event and a sample are present.
        Object sampleItem = jComboBoxSample.getSelectedItem();
        Discipline disc = (Discipline) jComboBoxDiscipline.getSelectedItem();
        if (event == null) {
            JOptionPane.showMessageDialog(this, "Choose an event", getTitle(), JOptionPane.WARNING_MESSAGE);
            return;
        }
        // The instanceof test also rejects null, which is the case when the well has no samples.
        if (!(sampleItem instanceof SampleItem)) {
            JOptionPane.showMessageDialog(this, "Choose a sample", getTitle(), JOptionPane.WARNING_MESSAGE);
            return;
        }
        // The type follows the selected button and falls back to Top when none is selected.
        SBEvent.EventType type;
        if (jRadioButtonSingle.isSelected()) {
            type = SBEvent.EventType.SINGLE;
        } else if (jRadioButtonBase.isSelected()) {
            type = SBEvent.EventType.BASE;
        } else {
            type = SBEvent.EventType.TOP;
        }
        Sample sample = ((SampleItem) sampleItem).sample;
        // The analyst is the shown abbreviation, or the empty string when none is chosen.
        String analyst = (String) jComboBoxAnalyst.getSelectedItem();
        // All free-text fields are trimmed, and empty ones are passed on as empty strings.
        String qualifier = jTextFieldQualifier.getText().trim();
        String comments = jTextFieldComments.getText().trim();
        String source = jTextFieldSource.getText().trim();
        String company = jTextFieldCompany.getText().trim();
        try {
            WellEvent wellEvent;
            // Add mode passes the fields straight to the interpretation. Edit mode copies the
            // original into a builder, overrides every field shown in the dialog, turns the
            // analyst abbreviation into a user ID, and lets the interpretation apply the builder
            // for this well.
            if (original == null) {
                wellEvent = interp.addEvent(well, sample, event, type, disc, analyst, comments, qualifier, source, company);
            } else {
                WellEvent.Builder builder = WellEvent.Builder.copyOf(original).event(event).sample(sample).type(type)
                        .discID(disc).analyst(db.getUserID(analyst)).qualifier(qualifier).comments(comments)
                        .source(source).company(company);
                wellEvent = interp.updateEvent(original, builder, well.getWellID());
            }
            // The commit comes before observers are notified, so listeners hear only of stored
            // changes; setOK runs only after both succeed.
            db.commit();
            interp.notifyObservers(wellEvent);
            setOK();
        } catch (InvalidFieldException ife) {
            // A rejected field undoes the partial changes and shows its message as a warning,
            // leaving the dialog open for correction.
            db.doRollback();
            JOptionPane.showMessageDialog(this, ife.getMessage(), getTitle(), JOptionPane.WARNING_MESSAGE);
        } catch (SQLException sql) {
            // Database and application errors are also rolled back, then reported with their stack
            // trace.
            db.doRollback();
            FrameRensaza.showStackError("SQL Error", sql, db);
        } catch (SBException sbe) {
            db.doRollback();
            SB.showStackError("Error", sbe);
        } catch (RuntimeException re) {
            SB.showStackError("", re);
        }
    }

    // Variables declaration - do not modify
    private ButtonGroup buttonGroupType;
    private JButton jButtonCancel;
    private JButton jButtonEvent;
    private JButton jButtonOK;
    /**
     * Holds analyst abbreviation strings, the first of them empty.
     */
    private JComboBox jComboBoxAnalyst;
    private JComboBox jComboBoxDiscipline;
    /**
     * Holds SampleItem wrappers, never bare samples.
     */
    private JComboBox jComboBoxSample;
    private JLabel jLabelAnalyst;
    private JLabel jLabelComments;
    private JLabel jLabelCompany;
    private JLabel jLabelDiscipline;
    private JLabel jLabelEvent;
    private JLabel jLabelQualifier;
    private JLabel jLabelSample;
    private JLabel jLabelSource;
    private JLabel jLabelType;
    private JRadioButton jRadioButtonBase;
    private JRadioButton jRadioButtonSingle;
    private JRadioButton jRadioButtonTop;
    private JSeparator jSeparator1;
    private JTextField jTextFieldCompany;
    private JTextField jTextFieldComments;
    private JTextField jTextFieldEvent;
    private JTextField jTextFieldQualifier;
    private JTextField jTextFieldSource;
    // End of variables declaration
}
