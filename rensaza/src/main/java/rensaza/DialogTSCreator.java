/*
 * Lets the user pick one scheme and one event list from the lists a TSCreatorReader has read, and
 * keeps the pick for the caller. init sorts the reader's lists by type into two combo boxes, each
 * headed by a "(none)" entry, and selects the first real item of each where one exists. OK
 * converts the selected items back to their types and refuses to go on while both are "(none)".
 * Otherwise it calls setOK from SBDialog. Cancel only disposes, which leaves scheme and eventList
 * null. The getters return what the last OK stored.
 */
package rensaza;

import java.awt.Component;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

import model2.SBdb;
import model2.TSCreatorReader;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

/**
 * Chooses what to take from a TSCreator data file: one of the schemes (columns of units) read
 * from it and one of its event lists, or either alone. On OK the caller takes the choice through
 * getScheme, useScheme and getEventList.
 */
public class DialogTSCreator extends SBDialog {

    /**
     * Placeholder heading both combo boxes. Being a String, it fails the instanceof tests in the
     * OK handler, which turns it into null.
     */
    private static final String NONE = "(none)";

    /**
     * Source of the lists shown; init iterates over its getLists.
     */
    private final TSCreatorReader reader;
    /**
     * Set only by the OK handler. Null before that, after Cancel, or when "(none)" is chosen.
     */
    private TSCreatorReader.TSCScheme scheme = null;
    private TSCreatorReader.TSCEventList eventList = null;

    private JButton jButtonCancel;
    private JButton jButtonOK;
    private JComboBox jComboBoxEvents;
    private JComboBox jComboBoxScheme;
    private JLabel jLabelEvents;
    private JLabel jLabelFile;
    private JLabel jLabelScheme;

    /**
     * @param db the database
     * @param ws the workspace the chosen data go to
     * @param reader the file read, holding its schemes and event lists
     */
    public DialogTSCreator(Frame parent, boolean modal, SBdb db, SBdb ws, TSCreatorReader reader) {
        super(parent, modal);
        // The reader is stored before init runs, because init reads from it.
        this.reader = reader;
        // The components are built before init fills their models and labels.
        initComponents();
        init();
    }

    private void init() {
        setTitle("TSCreator Data");
        // Lists of Object, so the String placeholder and the reader's list types can share one
        // combo model.
        List<Object> schemes = new ArrayList<Object>();
        List<Object> events = new ArrayList<Object>();
        schemes.add(NONE);
        events.add(NONE);
        // Items of any other type are left out of both boxes.
        for (Object list : reader.getLists()) {
            if (list instanceof TSCreatorReader.TSCScheme) {
                schemes.add(list);
            } else if (list instanceof TSCreatorReader.TSCEventList) {
                events.add(list);
            }
        }
        // Subtracting one leaves out the placeholder. For example, a file with two schemes and no
        // event lists gives sizes 3 and 1, reported as "2 scheme(s), 0 event list(s)".
        jLabelFile.setText("Read from file: " + (schemes.size() - 1) + " scheme(s), "
                + (events.size() - 1) + " event list(s)");
        // The combo boxes show each item as its toString text.
        jComboBoxScheme.setModel(new DefaultComboBoxModel(schemes.toArray()));
        jComboBoxEvents.setModel(new DefaultComboBoxModel(events.toArray()));
        // Index 1 is the first item read. With only the placeholder present, the model keeps its
        // initial selection at index 0, "(none)".
        if (schemes.size() > 1) {
            jComboBoxScheme.setSelectedIndex(1);
        }
        if (events.size() > 1) {
            jComboBoxEvents.setSelectedIndex(1);
        }
        getRootPane().setDefaultButton(jButtonOK);
    }

    private void initComponents() {
        jLabelFile = new JLabel();
        jLabelScheme = new JLabel();
        jComboBoxScheme = new JComboBox();
        jLabelEvents = new JLabel();
        jComboBoxEvents = new JComboBox();
        jButtonOK = new JButton();
        jButtonCancel = new JButton();

        // A close by the frame disposes without the OK handler, so scheme and eventList stay null
        // and setOK is never called.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

        jLabelScheme.setText("Scheme:");

        jLabelEvents.setText("Events:");

        jButtonOK.setText("OK");
        jButtonOK.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonOKActionPerformed(evt);
            }
        });

        jButtonCancel.setText("Cancel");
        jButtonCancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                // Cancel disposes without calling setOK and without touching scheme or eventList.
                dispose();
            }
        });

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // The labels form one column and the combo boxes another. The boxes start 300 pixels wide
        // and may grow with the dialog, while the button pair sits at the trailing edge.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(GroupLayout.LEADING)
                    .add(jLabelFile)
                    .add(layout.createSequentialGroup()
                        .add(layout.createParallelGroup(GroupLayout.LEADING)
                            .add(jLabelScheme)
                            .add(jLabelEvents))
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(layout.createParallelGroup(GroupLayout.LEADING)
                            .add(jComboBoxScheme, 0, 300, Short.MAX_VALUE)
                            .add(jComboBoxEvents, 0, 300, Short.MAX_VALUE)))
                    .add(GroupLayout.TRAILING, layout.createSequentialGroup()
                        .add(jButtonOK)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(jButtonCancel)))
                .addContainerGap())
        );

        // Links OK and Cancel to the same width, that of the wider of the two.
        layout.linkSize(new Component[] {jButtonCancel, jButtonOK}, GroupLayout.HORIZONTAL);

        // Each label is baseline-aligned with its combo box, and the combo heights are held at
        // their preferred size.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(jLabelFile)
                .addPreferredGap(LayoutStyle.UNRELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabelScheme)
                    .add(jComboBoxScheme, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabelEvents)
                    .add(jComboBoxEvents, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.UNRELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jButtonOK)
                    .add(jButtonCancel))
                .addContainerGap())
        );

        pack();
    }

    /**
     * @return the chosen scheme, or null when none is chosen
     */
    public TSCreatorReader.TSCScheme getScheme() {
        return scheme;
    }

    /**
     * @return true when a scheme is chosen
     */
    public boolean useScheme() {
        return scheme != null;
    }

    /**
     * @return the chosen event list, or null when none is chosen
     */
    public TSCreatorReader.TSCEventList getEventList() {
        return eventList;
    }

    private void jButtonOKActionPerformed(ActionEvent evt) {
        // The items are read when OK is pressed, not tracked as the user changes the boxes.
        Object schemeItem = jComboBoxScheme.getSelectedItem();
        Object eventsItem = jComboBoxEvents.getSelectedItem();
        // The casts are guarded by instanceof, so both the placeholder and a null selection give
        // null.
        scheme = schemeItem instanceof TSCreatorReader.TSCScheme ? (TSCreatorReader.TSCScheme) schemeItem : null;
        eventList = eventsItem instanceof TSCreatorReader.TSCEventList ? (TSCreatorReader.TSCEventList) eventsItem : null;
        // Both fields are already stored when this check fails. The warning leaves the dialog open
        // for another choice, and setOK is not reached.
        if (scheme == null && eventList == null) {
            JOptionPane.showMessageDialog(this, "Choose a scheme or an event list", getTitle(), JOptionPane.WARNING_MESSAGE);
            return;
        }
        setOK();
    }
}
