/*
 * Edits the interval at which the program refreshes its data from the database, in seconds, with 0
 * meaning no refresh. init turns the connection's monitorInterval, which is kept in milliseconds,
 * into the spinner's starting value. OK saves the seconds as the user's DMONITOR value and
 * commits; only after that does it update monitorInterval and set isOK. A failed save rolls back
 * and leaves the dialog open with the interval unchanged.
 */
package rensaza;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.SQLException;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import model2.Lastval;
import model2.SBdb;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

/**
 * Sets how often the data are refreshed from the database, in seconds (0 turns the refresh
 * off). The rate is stored as the user's DMONITOR value and set in the connection; the caller
 * restarts the refresh loop when isOK is set.
 */
public class DialogRefresh extends SBDialog {

    /** Longest refresh interval offered: one day */
    private static final int MAX_SECONDS = 86400;

    /**
     * Connection whose monitorInterval, in milliseconds, is read when the dialog opens and written
     * after a successful save.
     */
    private final SBdb sbdb;

    private JButton jButtonCancel;
    private JButton jButtonOK;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JSpinner jSpinnerSeconds;

    /** Creates new form DialogRefresh */
    public DialogRefresh(FrameRensaza parent, boolean modal, SBdb sbdb) {
        super(parent, modal);
        this.sbdb = sbdb;
        initComponents();
        init();
    }

    private void init() {
        setTitle("Data Refresh Rate");
        // Converts milliseconds to whole seconds by integer division and clamps the result into
        // the spinner's range so the model accepts it. For example, 300000 ms gives 300, 1500
        // gives 1, a negative value gives 0 and 100000000 gives 86400.
        int seconds = (int) Math.min(MAX_SECONDS, Math.max(0, sbdb.monitorInterval / 1000));
        // The arrows step by 10 seconds within 0 to MAX_SECONDS.
        jSpinnerSeconds.setModel(new SpinnerNumberModel(seconds, 0, MAX_SECONDS, 10));
        // Pressing Enter in the dialog acts as OK.
        getRootPane().setDefaultButton(jButtonOK);
    }

    private void initComponents() {
        jLabel1 = new JLabel();
        jSpinnerSeconds = new JSpinner();
        jLabel2 = new JLabel();
        jButtonOK = new JButton();
        jButtonCancel = new JButton();

        // Closing the window is the same as Cancel: nothing is saved.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setResizable(false);

        jLabel1.setText("Refresh data every");

        jLabel2.setText("seconds (0 = no refresh)");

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
                        .add(jLabel1)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(jSpinnerSeconds, GroupLayout.PREFERRED_SIZE, 80, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(jLabel2))
                    .add(GroupLayout.TRAILING, layout.createSequentialGroup()
                        .add(jButtonOK)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(jButtonCancel)))
                .addContainerGap())
        );

        layout.linkSize(new Component[] {jButtonCancel, jButtonOK}, GroupLayout.HORIZONTAL);

        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabel1)
                    .add(jSpinnerSeconds, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .add(jLabel2))
                .addPreferredGap(LayoutStyle.UNRELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jButtonOK)
                    .add(jButtonCancel))
                .addContainerGap())
        );

        pack();
    }

    private void jButtonOKActionPerformed(ActionEvent evt) {
        int seconds = ((Number) jSpinnerSeconds.getValue()).intValue();
        try {
            // Lastval.putInt writes the value under the key DMONITOR through the same connection;
            // the write is not final until the commit on the next line.
            Lastval.putInt(sbdb, "DMONITOR", seconds);
            // Commits before touching monitorInterval. If either call throws, the catch rolls back
            // and the old interval stays in use.
            sbdb.commit();
            // Uses long arithmetic: 30 seconds becomes 30000 ms, and 0 stays 0.
            sbdb.monitorInterval = seconds * 1000L;
            setOK();
        } catch (SQLException sql) {
            // Undoes the DMONITOR write; isOK stays unset and the dialog stays open for another
            // try or Cancel.
            sbdb.doRollback();
            FrameRensaza.showStackError("SQL Error saving refresh rate", sql, sbdb);
        }
    }
}
