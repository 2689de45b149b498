/*
 * Asks for a user ID and password and passes them to SBdb.login for the connected database named
 * in the connection parameters. Each key typed in the ID field goes through SB.uCaseField, and the
 * ID is upper-cased again before login. The dialog stores the ID and password in the
 * ConnectionParameters and sets isOK only after login returns. A refused login (SBException)
 * clears the password for another try, and an SQL error is shown with its stack.
 */
package rensaza;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.sql.SQLException;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import model2.SBdb;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

import util.SB;
import util.SBException;

/**
 * Logs the user in to a connected database with a user ID and password (SBdb.login). On success
 * the login is kept in the connection parameters and isOK is set; a refused login shows the
 * reason and leaves the dialog open for another try.
 */
public class DialogSBLogin extends SBDialog {

    /**
     * Supplies the database name and any earlier user ID when the dialog opens, and receives the
     * ID and password after a successful login.
     */
    private final ConnectionParameters parms;
    /**
     * Connection on which the login is run.
     */
    private final SBdb sbdb;

    private JButton jButtonCancel;
    private JButton jButtonOK;
    private JLabel jLabelDB;
    private JLabel jLabelID;
    private JLabel jLabelPwd;
    private JPasswordField jPasswordField;
    private JTextField jTextFieldID;

    /** Creates new form DialogSBLogin */
    public DialogSBLogin(FrameRensaza parent, boolean modal, ConnectionParameters parms, SBdb sbdb) {
        super(parent, modal);
        this.parms = parms;
        this.sbdb = sbdb;
        initComponents();
        init();
    }

    private void init() {
        setTitle("Login");
        // A null name shows only the label text.
        jLabelDB.setText("Database: " + (parms.name != null ? parms.name : ""));
        // A known ID is filled in, so the user usually types only the password.
        if (parms.sbUID != null) {
            jTextFieldID.setText(parms.sbUID);
        }
        // Pressing Enter in either field presses OK.
        getRootPane().setDefaultButton(jButtonOK);
    }

    private void initComponents() {
        jLabelDB = new JLabel();
        jLabelID = new JLabel();
        jTextFieldID = new JTextField();
        jLabelPwd = new JLabel();
        jPasswordField = new JPasswordField();
        jButtonOK = new JButton();
        jButtonCancel = new JButton();

        // Closing the window is the same as Cancel: there is no login and isOK stays unset.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setResizable(false);

        jLabelDB.setText("Database:");

        jLabelID.setText("User ID:");

        jTextFieldID.setToolTipText("Your user ID (initials)");
        // Every typed key goes through jTextFieldIDKeyTyped before it reaches the field.
        jTextFieldID.addKeyListener(new KeyAdapter() {
            public void keyTyped(KeyEvent evt) {
                jTextFieldIDKeyTyped(evt);
            }
        });

        jLabelPwd.setText("Password:");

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
                    .add(jLabelDB, GroupLayout.DEFAULT_SIZE, 240, Short.MAX_VALUE)
                    .add(layout.createSequentialGroup()
                        .add(layout.createParallelGroup(GroupLayout.TRAILING)
                            .add(jLabelID)
                            .add(jLabelPwd))
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(layout.createParallelGroup(GroupLayout.LEADING)
                            .add(jTextFieldID, GroupLayout.PREFERRED_SIZE, 80, GroupLayout.PREFERRED_SIZE)
                            .add(jPasswordField, GroupLayout.PREFERRED_SIZE, 120, GroupLayout.PREFERRED_SIZE)))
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
                .add(jLabelDB)
                .addPreferredGap(LayoutStyle.UNRELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabelID)
                    .add(jTextFieldID, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabelPwd)
                    .add(jPasswordField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.UNRELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jButtonOK)
                    .add(jButtonCancel))
                .addContainerGap())
        );

        pack();
    }

    private void jTextFieldIDKeyTyped(KeyEvent evt) {
        // Beeps when SB.uCaseField returns true for this key; DialogUserdef.USRIDLEN is the limit
        // passed in.
        if (SB.uCaseField(jTextFieldID, DialogUserdef.USRIDLEN, evt)) {
            getToolkit().beep();
        }
    }

    private void jButtonOKActionPerformed(ActionEvent evt) {
        // Trims and upper-cases the ID, so " ab" is sent and stored as AB even when the text did
        // not arrive through typed keys, as with pasting.
        String abr = jTextFieldID.getText().trim().toUpperCase();
        // Only the ID is required; an empty password is passed to login as it is.
        if (abr.isEmpty()) {
            JOptionPane.showMessageDialog(this, "Enter your user ID", getTitle(), JOptionPane.WARNING_MESSAGE);
            jTextFieldID.requestFocusInWindow();
            return;
        }
        // getPassword returns a char array, which is turned into a String for login and for
        // parms.sbPwd.
        String pwd = new String(jPasswordField.getPassword());
        try {
            sbdb.login(abr, pwd);
            // Stored only after login returned, so the parameters never hold a login that was
            // refused.
            parms.sbUID = abr;
            parms.sbPwd = pwd;
            setOK();
        } catch (SBException sbe) {
            // A refused login (unknown ID, wrong password) may be tried again.
            JOptionPane.showMessageDialog(this, sbe.getMessage(), getTitle(), JOptionPane.WARNING_MESSAGE);
            // Clears the password and moves the focus to it for the next try; the ID is kept.
            jPasswordField.setText("");
            jPasswordField.requestFocusInWindow();
        } catch (SQLException sql) {
            // Reports the SQL error with its stack; the dialog stays open and parms are unchanged.
            FrameRensaza.showStackError("SQL Error during login", sql, sbdb);
        }
    }
}
