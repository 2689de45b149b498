/*
 * Lets the user check a roaming licence out of the licence server, or hand one back, using the
 * RlmHandle and the program's current RlmLicense passed in by the caller. The constructor builds
 * the widgets, and init then enables only the action that fits the current licence: Return when
 * the licence is already roaming, Check out otherwise. Both actions first ask for confirmation.
 * They then set the RLM_ROAM value on the shared handle, request one licence of the given product
 * and version, and check that licence and the current one in. A finally block resets the value
 * afterwards.
 */
package rensaza;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import com.reprisesoftware.rlm.RlmException;
import com.reprisesoftware.rlm.RlmHandle;
import com.reprisesoftware.rlm.RlmLicense;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

/**
 * Licence roaming: checks a roaming licence out of the licence server for a number of days, so
 * the program runs on this machine away from the network, or returns a roaming licence to the
 * server early. The server decides; the number of days is limited by the licence. isOK is set
 * after a successful check-out or return, after which the program has to be restarted.
 */
public class DialogRLMRoam extends SBDialog {

    /** Licence setting that asks for a roaming licence for the given number of days */
    private static final String ROAM = "RLM_ROAM";

    /**
     * Handle shared with the rest of the program; both actions set its RLM_ROAM value and
     * overwrite it again in a finally block on every exit path.
     */
    private final RlmHandle handle;
    /**
     * The licence the program is running on. init reads its roaming state and limits, and a
     * successful action checks it in, which is why the user is told to restart.
     */
    private final RlmLicense license;
    /**
     * product and ver identify the extra licence that both actions request through the handle.
     */
    private final String product;
    private final String ver;

    private JButton jButtonCancel;
    private JButton jButtonCheckOut;
    private JButton jButtonReturn;
    private JLabel jLabelDays;
    private JLabel jLabelStatus;
    private JSpinner jSpinnerDays;

    /** Creates new form DialogRLMRoam */
    public DialogRLMRoam(FrameRensaza parent, boolean modal, RlmHandle handle, RlmLicense license, String product, String ver) {
        super(parent, modal);
        this.handle = handle;
        this.license = license;
        this.product = product;
        this.ver = ver;
        // initComponents must run first, because init replaces the spinner model and enables or
        // disables widgets that are created there.
        initComponents();
        init();
    }

    private void init() {
        setTitle("Licence Roaming");
        // Exactly one of Check out and Return stays enabled; Cancel is always available.
        if (license.isRoaming()) {
            jLabelStatus.setText("<html>This licence is roaming; it expires " + license.getExpiration()
                    + ".<br>Return it to the licence server when back on the network.</html>");
            jSpinnerDays.setEnabled(false);
            jButtonCheckOut.setEnabled(false);
        } else {
            // Clamps the limit to at least 1 so the SpinnerNumberModel gets a valid range. A
            // getMaxRoam() of 30 gives 1 to 30 starting at 7. A limit of 3 gives 1 to 3 starting
            // at 3. A limit of 0 or less gives 1 to 1, and the label then says 1 day.
            int maxDays = Math.max(1, license.getMaxRoam());
            jSpinnerDays.setModel(new SpinnerNumberModel(Math.min(7, maxDays), 1, maxDays, 1));
            jLabelStatus.setText("<html>The licence can roam for up to " + maxDays + " day(s)"
                    + " (at most " + license.getMaxRoamCount() + " roaming licence(s)).</html>");
            jButtonReturn.setEnabled(false);
        }
    }

    private void initComponents() {
        jLabelStatus = new JLabel();
        jLabelDays = new JLabel();
        jSpinnerDays = new JSpinner();
        jButtonCheckOut = new JButton();
        jButtonReturn = new JButton();
        jButtonCancel = new JButton();

        // Closing the window disposes it without setting isOK, the same as Cancel.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setResizable(false);

        jLabelStatus.setText("status");

        jLabelDays.setText("Days to roam:");

        jButtonCheckOut.setText("Check out");
        jButtonCheckOut.setToolTipText("Check a roaming licence out of the licence server");
        jButtonCheckOut.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonCheckOutActionPerformed(evt);
            }
        });

        jButtonReturn.setText("Return");
        jButtonReturn.setToolTipText("Return the roaming licence to the licence server");
        jButtonReturn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonReturnActionPerformed(evt);
            }
        });

        jButtonCancel.setText("Cancel");
        jButtonCancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                dispose();
            }
        });

        // The status label stretches with the dialog width; the three buttons sit right-aligned in
        // one row below the spinner.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(GroupLayout.LEADING)
                    .add(jLabelStatus, GroupLayout.DEFAULT_SIZE, 340, Short.MAX_VALUE)
                    .add(layout.createSequentialGroup()
                        .add(jLabelDays)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(jSpinnerDays, GroupLayout.PREFERRED_SIZE, 60, GroupLayout.PREFERRED_SIZE))
                    .add(GroupLayout.TRAILING, layout.createSequentialGroup()
                        .add(jButtonCheckOut)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(jButtonReturn)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(jButtonCancel)))
                .addContainerGap())
        );

        // Gives the three buttons the same width.
        layout.linkSize(new Component[] {jButtonCancel, jButtonCheckOut, jButtonReturn}, GroupLayout.HORIZONTAL);

        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(jLabelStatus)
                .addPreferredGap(LayoutStyle.UNRELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabelDays)
                    .add(jSpinnerDays, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.UNRELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jButtonCheckOut)
                    .add(jButtonReturn)
                    .add(jButtonCancel))
                .addContainerGap())
        );

        pack();
    }

    private void jButtonCheckOutActionPerformed(ActionEvent evt) {
        // The spinner model's range keeps days between 1 and the clamped licence limit.
        int days = ((Number) jSpinnerDays.getValue()).intValue();
        // Any answer but OK, including closing the confirmation, leaves the licence and the handle
        // untouched.
        if (JOptionPane.showConfirmDialog(this, "Check out a roaming licence for " + days + " day(s)?\nThe program closes afterwards.",
                getTitle(), JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.OK_OPTION) {
            return;
        }
        try {
            // Set before the request below so that the request asks for a roaming licence; the
            // finally block resets it even when the request throws.
            handle.putenv(ROAM, String.valueOf(days));
            // Asks for one licence of the same product and version; a failure surfaces as
            // RlmException and is reported in the catch below.
            RlmLicense roaming = new RlmLicense(handle, product, ver, 1);
            if (!roaming.isRoaming()) {
                // The server gave an ordinary licence: give it back.
                roaming.checkin();
                JOptionPane.showMessageDialog(this, "The licence server did not grant a roaming licence.", getTitle(), JOptionPane.WARNING_MESSAGE);
                return;
            }
            // Read before the check-in, for the message shown to the user.
            String expiry = roaming.getExpiration();
            // A roaming licence stays on this machine when checked in; the served one goes back.
            roaming.checkin();
            // The current licence is checked in as well, so the program runs without a licence
            // until it is restarted.
            license.checkin();
            JOptionPane.showMessageDialog(this, "Roaming licence checked out; it expires " + expiry + ".\nRestart the program to use it.", getTitle(), JOptionPane.INFORMATION_MESSAGE);
            // Reached only when both check-ins returned without an exception, so isOK is set only
            // on a complete check-out.
            setOK();
        } catch (RlmException e) {
            // The dialog stays open and isOK stays unset, so the user can try again or cancel.
            JOptionPane.showMessageDialog(this, "Roaming licence not checked out: " + e.getMessage(), getTitle(), JOptionPane.ERROR_MESSAGE);
        } finally {
            // Runs on every path, including the early return and exceptions, so the days value
            // never stays on the shared handle for later licence requests.
            handle.putenv(ROAM, "");
        }
    }

    private void jButtonReturnActionPerformed(ActionEvent evt) {
        // Same confirmation as for check-out; declining changes nothing.
        if (JOptionPane.showConfirmDialog(this, "Return the roaming licence to the licence server?\nThe program closes afterwards.",
                getTitle(), JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.OK_OPTION) {
            return;
        }
        try {
            // Asking for the licence with a roam of -1 hands the roaming licence back.
            handle.putenv(ROAM, "-1");
            // The licence object obtained with the -1 value is checked in at once, and nothing
            // else is read from it.
            RlmLicense returned = new RlmLicense(handle, product, ver, 1);
            returned.checkin();
            // The current licence goes back too, so the program has to be restarted on the
            // network, as the message says.
            license.checkin();
            JOptionPane.showMessageDialog(this, "Roaming licence returned to the licence server.\nRestart the program on the network.", getTitle(), JOptionPane.INFORMATION_MESSAGE);
            setOK();
        } catch (RlmException e) {
            // As for check-out: the error is shown, the dialog is left open and isOK stays unset.
            JOptionPane.showMessageDialog(this, "Roaming licence not returned: " + e.getMessage(), getTitle(), JOptionPane.ERROR_MESSAGE);
        } finally {
            // Overwrites the -1 on every path so it does not apply to later licence requests on
            // the same handle.
            handle.putenv(ROAM, "");
        }
    }
}
