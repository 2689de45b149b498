/*
 * Loads the four event prefix settings into text fields when the dialog is built, and writes them
 * back in one transaction when OK is pressed. The KEYS array and the fields array built in init
 * are parallel, so entry i of one always belongs with entry i of the other. The constructor must
 * run initComponents before init, because init collects the text fields into that array. Saving
 * checks every prefix's length first, then stores all four, commits once and closes. Cancel and
 * the window's close button only dispose the dialog and never touch the database.
 */
package rensaza;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.SQLException;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import model2.SBdb;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

/**
 * The prefixes put before the names of top and base events: one pair for events picked in wells
 * and one for the events of composite standards. They are database settings; an empty prefix
 * keeps the built-in one. They take effect at the next login.
 */
public class DialogEventPrefix extends JDialog {

    /** Database settings, in the order well top, well base, standard top, standard base */
    private static final String[] KEYS = {"EVENTPRXWT", "EVENTPRXWB", "EVENTPRXCT", "EVENTPRXCB"};
    /**
     * Upper bound on a trimmed prefix's length, checked on OK before anything is stored: a
     * 10-character entry is accepted and an 11-character one is refused.
     */
    private static final int PREFIX_LEN = 10;

    /**
     * Database the prefixes are read from and saved to; it is also handed to the error display
     * when an SQL call fails.
     */
    private final SBdb sbdb;
    /**
     * The four text fields in KEYS order, set in init; it is null until then, so nothing may use
     * it before the constructor has finished.
     */
    private JTextField[] fields;

    private JButton jButtonCancel;
    private JButton jButtonOK;
    private JLabel jLabelInfo;
    private JLabel jLabelStdBase;
    private JLabel jLabelStdTop;
    private JLabel jLabelWellBase;
    private JLabel jLabelWellTop;
    private JPanel jPanelStd;
    private JPanel jPanelWell;
    /**
     * Created in initComponents; loading and saving reach these four fields only through the
     * fields array.
     */
    private JTextField jTextFieldStdBase;
    private JTextField jTextFieldStdTop;
    private JTextField jTextFieldWellBase;
    private JTextField jTextFieldWellTop;

    /** Creates new form DialogEventPrefix */
    public DialogEventPrefix(FrameRensaza parent, boolean modal, SBdb sbdb) {
        super(parent, modal);
        this.sbdb = sbdb;
        // The widgets must exist first, or init would put nulls into the fields array.
        initComponents();
        init();
    }

    private void init() {
        setTitle("Event Prefixes");
        // This order must match KEYS (well top, well base, standard top, standard base); swapping
        // two entries would show and save each prefix under the other's setting.
        fields = new JTextField[]{jTextFieldWellTop, jTextFieldWellBase, jTextFieldStdTop, jTextFieldStdBase};
        try {
            for (int i = 0; i < KEYS.length; i++) {
                // Each field starts with the stored value as getDatabasePref returns it.
                fields[i].setText(sbdb.getDatabasePref(KEYS[i]));
            }
        } catch (SQLException sql) {
            // A read failure is reported and the dialog still opens; fields read before the
            // failure keep their values and the rest stay as initComponents left them.
            FrameRensaza.showStackError("SQL Error reading event prefixes", sql, sbdb);
        }
        // Enter in any text field triggers OK, which validates and saves.
        getRootPane().setDefaultButton(jButtonOK);
    }

    private void initComponents() {
        jLabelInfo = new JLabel();
        jPanelWell = new JPanel();
        jLabelWellTop = new JLabel();
        jTextFieldWellTop = new JTextField();
        jLabelWellBase = new JLabel();
        jTextFieldWellBase = new JTextField();
        jPanelStd = new JPanel();
        jLabelStdTop = new JLabel();
        jTextFieldStdTop = new JTextField();
        jLabelStdBase = new JLabel();
        jTextFieldStdBase = new JTextField();
        jButtonOK = new JButton();
        jButtonCancel = new JButton();

        // Closing the window disposes the dialog just as Cancel does, with nothing saved.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setResizable(false);

        jLabelInfo.setText("Leave a prefix empty to keep the built-in one.");

        jPanelWell.setBorder(BorderFactory.createTitledBorder("Well events"));

        jLabelWellTop.setText("Top:");

        jLabelWellBase.setText("Base:");

        GroupLayout jPanelWellLayout = new GroupLayout(jPanelWell);
        jPanelWell.setLayout(jPanelWellLayout);
        // The labels form a right-aligned column beside fields fixed at 90 pixels wide; the
        // standard panel below repeats the same arrangement.
        jPanelWellLayout.setHorizontalGroup(
            jPanelWellLayout.createParallelGroup(GroupLayout.LEADING)
            .add(jPanelWellLayout.createSequentialGroup()
                .addContainerGap()
                .add(jPanelWellLayout.createParallelGroup(GroupLayout.TRAILING)
                    .add(jLabelWellTop)
                    .add(jLabelWellBase))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jPanelWellLayout.createParallelGroup(GroupLayout.LEADING)
                    .add(jTextFieldWellTop, GroupLayout.PREFERRED_SIZE, 90, GroupLayout.PREFERRED_SIZE)
                    .add(jTextFieldWellBase, GroupLayout.PREFERRED_SIZE, 90, GroupLayout.PREFERRED_SIZE))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        // Each label sits on the baseline of its text field, with the top row above the base row.
        jPanelWellLayout.setVerticalGroup(
            jPanelWellLayout.createParallelGroup(GroupLayout.LEADING)
            .add(jPanelWellLayout.createSequentialGroup()
                .add(jPanelWellLayout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabelWellTop)
                    .add(jTextFieldWellTop, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jPanelWellLayout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabelWellBase)
                    .add(jTextFieldWellBase, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        jPanelStd.setBorder(BorderFactory.createTitledBorder("Composite standard events"));

        jLabelStdTop.setText("Top:");

        jLabelStdBase.setText("Base:");

        GroupLayout jPanelStdLayout = new GroupLayout(jPanelStd);
        jPanelStd.setLayout(jPanelStdLayout);
        jPanelStdLayout.setHorizontalGroup(
            jPanelStdLayout.createParallelGroup(GroupLayout.LEADING)
            .add(jPanelStdLayout.createSequentialGroup()
                .addContainerGap()
                .add(jPanelStdLayout.createParallelGroup(GroupLayout.TRAILING)
                    .add(jLabelStdTop)
                    .add(jLabelStdBase))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jPanelStdLayout.createParallelGroup(GroupLayout.LEADING)
                    .add(jTextFieldStdTop, GroupLayout.PREFERRED_SIZE, 90, GroupLayout.PREFERRED_SIZE)
                    .add(jTextFieldStdBase, GroupLayout.PREFERRED_SIZE, 90, GroupLayout.PREFERRED_SIZE))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        jPanelStdLayout.setVerticalGroup(
            jPanelStdLayout.createParallelGroup(GroupLayout.LEADING)
            .add(jPanelStdLayout.createSequentialGroup()
                .add(jPanelStdLayout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabelStdTop)
                    .add(jTextFieldStdTop, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jPanelStdLayout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabelStdBase)
                    .add(jTextFieldStdBase, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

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
        // The info line is on top, the two panels sit side by side and stretch to fill the width,
        // and the buttons sit at the trailing edge.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(GroupLayout.LEADING)
                    .add(jLabelInfo)
                    .add(layout.createSequentialGroup()
                        .add(jPanelWell, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(jPanelStd, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                    .add(GroupLayout.TRAILING, layout.createSequentialGroup()
                        .add(jButtonOK)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(jButtonCancel)))
                .addContainerGap())
        );

        // OK and Cancel are given the same width.
        layout.linkSize(new Component[] {jButtonCancel, jButtonOK}, GroupLayout.HORIZONTAL);

        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(jLabelInfo)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(layout.createParallelGroup(GroupLayout.LEADING)
                    .add(jPanelWell, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .add(jPanelStd, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.UNRELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jButtonOK)
                    .add(jButtonCancel))
                .addContainerGap())
        );

        // The dialog is sized to the layout's preferred size, which then stays fixed because the
        // dialog is not resizable.
        pack();
    }

    /**
     * All four prefixes are validated before any write, so one that is too long leaves every
     * setting as it was; only then are they stored and committed, the user is told, and the dialog
     * closes.
     */
    private void jButtonOKActionPerformed(ActionEvent evt) {
        for (JTextField field : fields) {
            // Surrounding blanks are dropped before the check, so "  AB  " counts as two
            // characters and is saved as "AB".
            String prefix = field.getText().trim();
            if (prefix.length() > PREFIX_LEN) {
                JOptionPane.showMessageDialog(this, "A prefix may have at most " + PREFIX_LEN + " characters", getTitle(), JOptionPane.WARNING_MESSAGE);
                // Focus moves to the first field that is too long so the user can shorten it; the
                // dialog stays open.
                field.requestFocusInWindow();
                return;
            }
        }
        try {
            for (int i = 0; i < KEYS.length; i++) {
                // An empty field is stored as an empty string, which the info label tells the user
                // keeps the built-in prefix.
                sbdb.putDatabasePref(KEYS[i], fields[i].getText().trim());
            }
            // A single commit covers all four keys, so either all of the new prefixes are stored
            // or none are.
            sbdb.commit();
            JOptionPane.showMessageDialog(this, "The event prefixes take effect at the next login.", getTitle(), JOptionPane.INFORMATION_MESSAGE);
            dispose();
        } catch (SQLException sql) {
            // This undoes any puts made before the failure; the dialog stays open so the user can
            // retry or cancel.
            sbdb.doRollback();
            FrameRensaza.showStackError("SQL Error saving event prefixes", sql, sbdb);
        }
    }
}
