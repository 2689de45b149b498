/*
 * Lets the user pick one dictionary event for a composite standard by name search, choose whether
 * it is a top, base or single event, and enter its CSU value or age. The constructor fills the
 * controls from the builder being edited, or sets the add defaults. setTypeButtons then limits the
 * type buttons to what the selected event allows, and each new selection in the result list runs
 * it again. The Find handler replaces the list with the results of SBEvent.search. The OK handler
 * checks the choice and the number, writes them into builder and calls setOK. The default button
 * moves from Find to OK once a search returns events.
 */
package rensaza;

import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.SQLException;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import model2.CompositeStandardEvent;
import model2.SBEvent;
import model2.SBdb;

import util.SB;
import util.SBException;

/**
 * Adds or edits an event of a composite standard in DialogCmpStd: the dictionary event, found by
 * name, its type (top, base or single) and its CSU value. On OK the values are put in
 * {@link #builder}: the builder given for an edit, or a new one for an add.
 */
public class DialogCmpStdEvent extends SBDialog {

    /** The event edited or added; set on OK */
    CompositeStandardEvent.Builder builder;

    /**
     * Used only for SBEvent.search and for the error report; nothing is written to it here.
     */
    private final SBdb db;
    /**
     * Holds the search results, or, in edit mode before any search, only the event being edited.
     */
    private final DefaultListModel listModel = new DefaultListModel();

    private ButtonGroup buttonGroupType;
    private JButton jButtonCancel;
    private JButton jButtonFind;
    private JButton jButtonOK;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JLabel jLabelCSU;
    private JList jListEvents;
    private JRadioButton jRadioButtonBase;
    private JRadioButton jRadioButtonSingle;
    private JRadioButton jRadioButtonTop;
    private JScrollPane jScrollPane1;
    private JTextField jTextFieldCSU;
    private JTextField jTextFieldName;

    /**
     * Creates new form DialogCmpStdEvent
     *
     * @param parent parent dialog
     * @param modal whether modal
     * @param db the database of the events
     * @param toEdit the event to edit; null to add one
     * @param isAgeScale whether the CSU values of the standard are ages
     */
    public DialogCmpStdEvent(Dialog parent, boolean modal, SBdb db, CompositeStandardEvent.Builder toEdit,
            boolean isAgeScale) {
        super(parent, modal);
        this.db = db;
        // Kept so that OK updates the caller's own builder object; for an add it stays null until
        // OK.
        this.builder = toEdit;
        initComponents();
        // The label text also names the value in the OK handler's number warning.
        jLabelCSU.setText(isAgeScale ? "Age (Ma):" : "CSU:");
        if (toEdit != null) {
            setTitle("Composite Standard Event : Edit");
            if (toEdit.getEvent() != null) {
                jTextFieldName.setText(toEdit.getEvent().getName());
                // The edited event is shown as the sole list entry and selected, so OK works
                // without a new search.
                listModel.addElement(toEdit.getEvent());
                jListEvents.setSelectedIndex(0);
            }
            // TOP and BASE map to their buttons; any other type selects Single.
            switch (toEdit.getType()) {
                case TOP:
                    jRadioButtonTop.setSelected(true);
                    break;
                case BASE:
                    jRadioButtonBase.setSelected(true);
                    break;
                default:
                    jRadioButtonSingle.setSelected(true);
            }
            // Shows the stored value in Double.toString form, so 12.5 shows as "12.5" and 3 as
            // "3.0".
            jTextFieldCSU.setText(Double.toString(toEdit.getCSU()));
        } else {
            setTitle("Composite Standard Event : Add");
            // Top is the default for a new event until an event is selected.
            jRadioButtonTop.setSelected(true);
        }
        // Runs after the buttons are set from the builder, so an edited type that the event does
        // not allow is corrected here.
        setTypeButtons();
        // Enter runs Find at first; it is moved to OK after a search that finds events.
        getRootPane().setDefaultButton(jButtonFind);
    }

    /** Enables the types the selected event allows: single, or top and base */
    private void setTypeButtons() {
        SBEvent event = (SBEvent) jListEvents.getSelectedValue();
        if (event == null) {
            // With nothing selected, as in an add before any search, all three buttons stay
            // enabled and keep their choice.
            return;
        }
        jRadioButtonSingle.setEnabled(event.isSingle());
        jRadioButtonTop.setEnabled(!event.isSingle());
        jRadioButtonBase.setEnabled(!event.isSingle());
        // A single event can only be Single; for a top-and-base event a Single choice moves to
        // Top, for example when the selection changes from a single event to a non-single one.
        if (event.isSingle()) {
            jRadioButtonSingle.setSelected(true);
        } else if (jRadioButtonSingle.isSelected()) {
            jRadioButtonTop.setSelected(true);
        }
    }

    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        buttonGroupType = new ButtonGroup();
        jLabel1 = new JLabel();
        jTextFieldName = new JTextField();
        jButtonFind = new JButton();
        jScrollPane1 = new JScrollPane();
        jListEvents = new JList();
        jLabel2 = new JLabel();
        jRadioButtonTop = new JRadioButton();
        jRadioButtonBase = new JRadioButton();
        jRadioButtonSingle = new JRadioButton();
        jLabelCSU = new JLabel();
        jTextFieldCSU = new JTextField();
        jButtonOK = new JButton();
        jButtonCancel = new JButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

        jLabel1.setText("Event name:");

        jTextFieldName.setToolTipText("Part of the event name; % matches any text");

        jButtonFind.setText("Find");
        jButtonFind.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonFindActionPerformed(evt);
            }
        });

        jListEvents.setModel(listModel);
        // One event per dialog; setTypeButtons and the OK handler both read it with
        // getSelectedValue.
        jListEvents.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        jListEvents.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent evt) {
                jListEventsValueChanged(evt);
            }
        });
        jScrollPane1.setViewportView(jListEvents);

        jLabel2.setText("Type:");

        buttonGroupType.add(jRadioButtonTop);
        jRadioButtonTop.setText("Top");
        jRadioButtonTop.setToolTipText("Last occurrence");

        buttonGroupType.add(jRadioButtonBase);
        jRadioButtonBase.setText("Base");
        jRadioButtonBase.setToolTipText("First occurrence");

        buttonGroupType.add(jRadioButtonSingle);
        jRadioButtonSingle.setText("Single");

        jLabelCSU.setText("CSU:");

        jTextFieldCSU.setColumns(10);

        jButtonOK.setText("OK");
        jButtonOK.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonOKActionPerformed(evt);
            }
        });

        jButtonCancel.setText("Cancel");
        jButtonCancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonCancelActionPerformed(evt);
            }
        });

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // The name field and the list widen with the dialog; OK and Cancel are 80 wide and are
        // pushed right by the elastic gap before them.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jLabel1)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jTextFieldName, GroupLayout.DEFAULT_SIZE, 280, Short.MAX_VALUE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jButtonFind))
                    .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 420, Short.MAX_VALUE)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jLabel2)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jRadioButtonTop)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jRadioButtonBase)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jRadioButtonSingle)
                        .addGap(18, 18, 18)
                        .addComponent(jLabelCSU)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jTextFieldCSU, GroupLayout.PREFERRED_SIZE, 90, GroupLayout.PREFERRED_SIZE))
                    .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addGap(0, 0, Short.MAX_VALUE)
                        .addComponent(jButtonOK, GroupLayout.PREFERRED_SIZE, 80, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jButtonCancel, GroupLayout.PREFERRED_SIZE, 80, GroupLayout.PREFERRED_SIZE)))
                .addContainerGap())
        );
        // Only the list grows vertically, starting from 150.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel1)
                    .addComponent(jTextFieldName, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jButtonFind))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 150, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel2)
                    .addComponent(jRadioButtonTop)
                    .addComponent(jRadioButtonBase)
                    .addComponent(jRadioButtonSingle)
                    .addComponent(jLabelCSU)
                    .addComponent(jTextFieldCSU, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jButtonOK)
                    .addComponent(jButtonCancel))
                .addContainerGap())
        );

        pack();
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Lists the dictionary events whose names contain the text typed (a '%' in the text is a
     * wildcard of its own).
     */
    private void jButtonFindActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonFindActionPerformed
        String name = jTextFieldName.getText().trim();
        // A blank entry is refused before any search is made.
        if (name.isEmpty()) {
            JOptionPane.showMessageDialog(this, "Enter part of the event name", getTitle(), JOptionPane.WARNING_MESSAGE);
            return;
        }
        // Text without '%' is wrapped to match anywhere in a name, so "Glob" becomes "%Glob%";
        // text that already has a '%' is passed as typed, leaving the wildcard placement to the
        // user.
        if (name.indexOf('%') < 0) {
            name = "%" + name + "%";
        }
        // The wait cursor is reset in finally, so it is cleared after errors too.
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        try {
            List<SBEvent> events = SBEvent.search(db, name);
            // The list is cleared only after the search has returned, so after an error the
            // earlier results stay.
            listModel.clear();
            for (SBEvent event : events) {
                // Null entries in the result are skipped.
                if (event != null) {
                    listModel.addElement(event);
                }
            }
            if (listModel.isEmpty()) {
                JOptionPane.showMessageDialog(this, "No event found", getTitle(), JOptionPane.INFORMATION_MESSAGE);
            } else {
                // Selecting the first result fires the selection listener, which updates the type
                // buttons; Enter then means OK.
                jListEvents.setSelectedIndex(0);
                getRootPane().setDefaultButton(jButtonOK);
            }
        } catch (SQLException sql) {
            // SQL errors are reported with the database passed along, while SB errors go through
            // SB.showStackError.
            FrameRensaza.showStackError("SQL Error", sql, db);
        } catch (SBException sbe) {
            SB.showStackError("Error", sbe);
        } finally {
            setCursor(Cursor.getDefaultCursor());
        }
    }//GEN-LAST:event_jButtonFindActionPerformed

    private void jListEventsValueChanged(ListSelectionEvent evt) {
        // Ignores the intermediate events of a drag, so the buttons are updated once after the
        // selection settles.
        if (!evt.getValueIsAdjusting()) {
            setTypeButtons();
        }
    }

    private void jButtonOKActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonOKActionPerformed
        // The event comes from the list selection, not the name field, so text typed after a
        // search has no effect until Find is pressed again.
        SBEvent event = (SBEvent) jListEvents.getSelectedValue();
        if (event == null) {
            JOptionPane.showMessageDialog(this, "Select an event", getTitle(), JOptionPane.WARNING_MESSAGE);
            return;
        }
        double csu;
        try {
            // Any text Double.parseDouble accepts, such as "12.5" or "-3e2", is taken; no range is
            // checked here.
            csu = Double.parseDouble(jTextFieldCSU.getText().trim());
        } catch (NumberFormatException e) {
            // The label text minus its colon names the value, so "Age (Ma):" gives "Age (Ma)".
            JOptionPane.showMessageDialog(this, "Enter a number for the " + jLabelCSU.getText().replace(":", ""),
                    getTitle(), JOptionPane.WARNING_MESSAGE);
            return;
        }
        SBEvent.EventType type;
        // For a single event the type is Single whatever the buttons show; otherwise it is Base
        // only when Base is selected, and Top in every other case.
        if (event.isSingle()) {
            type = SBEvent.EventType.SINGLE;
        } else if (jRadioButtonBase.isSelected()) {
            type = SBEvent.EventType.BASE;
        } else {
            type = SBEvent.EventType.TOP;
        }
        // For an add the builder is created only here, so a cancelled add leaves builder null.
        if (builder == null) {
            builder = new CompositeStandardEvent.Builder();
        }
        // In edit mode this sets event, type and CSU on the builder passed to the constructor.
        builder.event(event).type(type).csu(csu);
        // setOK follows only once builder holds all three values.
        setOK();
    }//GEN-LAST:event_jButtonOKActionPerformed

    private void jButtonCancelActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonCancelActionPerformed
        // Cancel leaves builder as it was passed in: untouched for an edit, null for an add.
        dispose();
    }//GEN-LAST:event_jButtonCancelActionPerformed
}
