/*
 * Provides a modal Swing dialog that adds a new person record or edits an existing one, including
 * a bitmask of privileges, through the SBdb connection. Both constructors build the widgets with
 * initComponents and then call init, which picks add or edit mode from whether a Userdef was
 * supplied. init also enables or disables controls according to the logged-in person's super-user
 * bit. The radio-button handlers set the description text and which fields are editable, and
 * getPriv turns the radio and check boxes back into a bitmask. On OK the input is validated, the
 * privilege rules are checked again against the logged-in person, and the record is added or
 * updated and committed, with a rollback on SQL or SBException failures.
 */
package rensaza;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.sql.SQLException;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;

import model2.Discipline;
import model2.SBdb;
import model2.Userdef;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

import util.SB;
import util.SBException;

/**
 * Privilege bits used throughout: 2 marks a standard user, 0x40 a super user, 4 a user restricted
 * to one discipline and 0x4000 a user who may not export; a value of 0 is a non-user.
 */
public class DialogUserdef extends SBDialog {
    
    /**
     * Full-name length limit, passed to SB.lenField whenever a key is typed in the name field.
     */
    private static final int USRNAMLEN = 40;
    /**
     * ID length limit, passed to SB.uCaseField for the ID field; package visible, unlike the other
     * limits.
     */
    static final int USRIDLEN = 5;
    /**
     * System-name limit, passed to SB.uCaseField.
     */
    private static final int LOGLEN = 35;
    /**
     * Password limit, passed to SB.lenField.
     */
    private static final int PASSLEN = 9;
    /**
     * HTML so the JLabel wraps the text over several lines; shown in jLabelPriv when the User
     * radio is chosen.
     */
    private static final String userText = "<html>Full use of the system <br>"
            + "but cannot add, edit or <br>"
            + "delete other user identities.</html>";
    /**
     * Shown in jLabelPriv for the Super user radio.
     */
    private static final String superUserText = "<html>Full use of the system <br>"
            + "and can add, edit or delete other user identities.</html>";
    /**
     * Shown in jLabelPriv for the Non-user radio.
     */
    private static final String nonUserText = "<html>Known analyst but not <br>"
            + "user of this system (use <br>"
            + "for imported data)</html>";
    /**
     * Built from every Discipline constant, so the combo offers all disciplines and starts with
     * the first one selected.
     */
    private final DefaultComboBoxModel modelDiscipline = new DefaultComboBoxModel(Discipline.values());
    /**
     * Record being edited; null means add mode. After a successful add in jButtonOKActionPerformed
     * it holds the record returned by db.addUser, so any later OK would take the update path.
     */
    Userdef user;
    /**
     * Last bitmask built by getPriv; rewritten on every call, so it reflects the controls only as
     * they were when OK was pressed.
     */
    private int priv = 0;
    /**
     * Used for lookups, add or update, commit and rollback; its current user's privilege bits
     * decide what this dialog allows.
     */
    private final SBdb db;
    /**
     * Keeps the three privilege radio buttons mutually exclusive.
     */
    private ButtonGroup buttonGroupPriv;
    private JButton jButtonCancel;
    private JButton jButtonColour;
    private JButton jButtonHelp;
    private JButton jButtonOK;
    /**
     * When ticked for a standard user, getPriv adds bit 4.
     */
    private JCheckBox jCheckBoxDiscOnly;
    /**
     * Starts ticked; unticking it makes getPriv add bit 0x4000 for a standard user, so export is
     * allowed unless cleared.
     */
    private JCheckBox jCheckBoxExport;
    private JComboBox jComboBoxDiscipline;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JLabel jLabel3;
    private JLabel jLabel4;
    private JLabel jLabel5;
    private JLabel jLabel6;
    /**
     * Shows the HTML description of the selected privilege level.
     */
    private JLabel jLabelPriv;
    private JPanel jPanel1;
    private JPanel jPanelName;
    private JPanel jPanelUserDetails;
    private JPasswordField jPasswordField;
    private JRadioButton jRadioButtonNonUser;
    private JRadioButton jRadioButtonSuperUser;
    private JRadioButton jRadioButtonUser;
    /**
     * Not editable; its background is the chosen chart colour and is read back on OK.
     */
    private JTextField jTextFieldChartColour;
    private JTextField jTextFieldID;
    private JTextField jTextFieldName;
    private JTextField jTextFieldSysName;

    /**
     * Opens the dialog for an existing record when user is non-null, or in add mode when it is
     * null. parent must not be null, because its location is read to offset the dialog 25 pixels
     * right and down. initComponents must run before init, since init sets text and state on the
     * widgets it creates.
     */
    public DialogUserdef(JDialog parent, boolean modal, SBdb db, Userdef user) {
        super(parent, modal);
        this.user = user;
        this.db = db;
        setLocation(parent.getLocation().x + 25, parent.getLocation().y + 25);
        initComponents();
        init();
    }

    /**
     * Opens in add mode with the ID pre-filled from abr, leaving user null. The ID is set before
     * init so that init, for a super user, sees a non-empty ID and preselects Non-user. A null or
     * empty userName falls back to abr, e.g. abr "ABC" with no name gives the full name "ABC"; a
     * null discID keeps the first discipline.
     */
    public DialogUserdef(JDialog parent, boolean modal, SBdb db, String abr,
            String userName, Discipline discID) {
        super(parent, modal);
        this.db = db;
        setLocation(parent.getLocation().x + 25, parent.getLocation().y + 25);
        initComponents();
        jTextFieldID.setText(abr);
        init();
        if (userName == null || userName.isEmpty()) {
            userName = abr;
        }
        jTextFieldName.setText(userName);
        // Clears the system name; init does not touch this field in add mode.
        jTextFieldSysName.setText("");
        if (discID != null) {
            jComboBoxDiscipline.setSelectedItem(discID);
        }
    }

    /**
     * Picks add or edit mode from user and sets the title, field values, radio selection and
     * enabled state. Every branch selects one radio and then calls its handler directly, passing
     * null, which the handlers never read, because setSelected does not fire the action listener;
     * this also replaces the placeholder label text. Requires db.getUser() to return the logged-in
     * record.
     */
    private void init() {
        if (user == null) {
            setTitle("Person : Add");
            // The OK handler enforces the same rule again, so disabling the radios here is not the
            // only guard.
            if ((db.getUser().getPriv() & 0x40) <= 0) {
                // non-super users may only add non-users
                jRadioButtonSuperUser.setEnabled(false);
                jRadioButtonUser.setEnabled(false);
                jRadioButtonNonUser.setSelected(true);
                jRadioButtonNonUserActionPerformed(null);
            } else {
                if (!jTextFieldID.getText().isEmpty()) {
                    // abr exists, presume non-user
                    jRadioButtonNonUser.setSelected(true);
                    jRadioButtonNonUserActionPerformed(null);
                } else {
                    // An empty ID means an add started from scratch, so a super user starts on
                    // User.
                    jRadioButtonUser.setSelected(true);
                    jRadioButtonUserActionPerformed(null);
                }
            }
        } else {
            //edit mode
            boolean self = (user.getUsrID() == db.getUserID());
            // self compares the edited record's ID with the logged-in ID; superuser reads the
            // logged-in person's 0x40 bit, not the edited record's.
            boolean superuser = (db.getUser().getPriv() & 0x40) > 0;
            setTitle("Person : Edit");
            jTextFieldName.setText(user.getName());
            jTextFieldSysName.setText(user.getSysName());
            jTextFieldID.setText(user.getAbr());
            jTextFieldChartColour.setBackground(user.getColour());
            // The stored password is loaded into the field, so pressing OK without touching it
            // writes it back, upper-cased.
            jPasswordField.setText(user.getPwd());
            jComboBoxDiscipline.setSelectedItem(user.getDiscipline());
            // Edited record is a super user; one editing their own record cannot demote
            // themselves, since User and Non-user are disabled.
            if ((user.getPriv() & 0x40) > 0) {
                jRadioButtonSuperUser.setSelected(true);
                jRadioButtonSuperUserActionPerformed(null);
                if (self) {
                    jRadioButtonUser.setEnabled(false);
                    jRadioButtonNonUser.setEnabled(false);
                }
            } else if ((user.getPriv() & 2) > 0) {
                if (!superuser && self) { // non-super user editing own record.
                    jRadioButtonSuperUser.setEnabled(false);
                    jRadioButtonNonUser.setEnabled(false);
                    // A non-super user who edits their own record and is discipline-restricted
                    // also cannot change the default discipline.
                    if ((user.getPriv() & 4) > 0) {
                        jComboBoxDiscipline.setEnabled(false);
                    }
                }
                // The handler runs after the self checks and re-enables both check boxes, so the
                // non-super-user step below must come after it to disable them again.
                jRadioButtonUser.setSelected(true);
                jRadioButtonUserActionPerformed(null);
                if (!superuser) {
                    jCheckBoxDiscOnly.setEnabled(false); // only SU can enable/change
                    jCheckBoxExport.setEnabled(false);
                }
            } else {
                if (!superuser) {
                    jRadioButtonUser.setEnabled(false); // only SU can enable/change
                    jRadioButtonSuperUser.setEnabled(false);
                }
                jRadioButtonNonUser.setSelected(true);
                jRadioButtonNonUserActionPerformed(null);
            }
            // Runs last so the check boxes show the record's bits after the handlers have reset
            // enabled state; it changes only selection, never enabled state.
            setPriv();
        }
        // Enter in any field triggers OK.
        getRootPane().setDefaultButton(jButtonOK);
    }

    /**
     * Copies the edited record's bits onto the controls and needs user non-null, which only edit
     * mode guarantees. Bit 4 ticks the discipline box; bit 0x4000 unticks export, otherwise export
     * keeps its initial ticked state. Bits are tested 0x40 first, then 2, so a value such as 0x42
     * counts as super user.
     */
    private void setPriv() {
        if ((user.getPriv() & 0x40) > 0) {
            jRadioButtonSuperUser.setSelected(true);
        } else if ((user.getPriv() & 2) > 0) {
            jRadioButtonUser.setSelected(true);
            if ((user.getPriv() & 4) > 0) {
                jCheckBoxDiscOnly.setSelected(true);
            }
            if ((user.getPriv() & 0x4000) > 0) {
                jCheckBoxExport.setSelected(false);
            }
        } else {
            jRadioButtonNonUser.setSelected(true);
        }
    }

    /**
     * Rebuilds the bitmask from the controls. Super user gives 66, i.e. 0x40 | 2, so it also
     * carries the standard-user bit. User gives 2, plus 4 if restricted and 0x4000 if export is
     * unticked, e.g. restricted with export unticked gives 2 | 4 | 0x4000 = 16390. Non-user gives
     * 0, and the check boxes are ignored for super users even if ticked.
     */
    private int getPriv() {
        priv = 0;
        if (jRadioButtonSuperUser.isSelected()) {
            priv = 66;
        } else if (jRadioButtonUser.isSelected()) {
            priv = 2;
            if (jCheckBoxDiscOnly.isSelected()) {
                priv |= 4;
            }
            if (!jCheckBoxExport.isSelected()) {
                priv |= 0x4000;
            }
        } // else non-user
        // Writes the decoded bits to standard output; in add mode user is still null here and
        // prints as null.
        System.out.println("PRIVILEGES FOR USER: " + user);
        System.out.println("    Standard User : " + ((priv & 2) > 0));
        System.out.println("    Super User : " + ((priv & 0x40) > 0));
        System.out.println("    Discipline restricted : " + ((priv & 4) > 0));
        System.out.println("    Disallow export data : " + ((priv & 0x4000) > 0));
        return priv;
    }

    @SuppressWarnings("unchecked")
    private void initComponents() {
        buttonGroupPriv = new ButtonGroup();
        jPanelName = new JPanel();
        jLabel1 = new JLabel();
        jTextFieldName = new JTextField();
        jTextFieldID = new JTextField();
        jLabel2 = new JLabel();
        jLabel3 = new JLabel();
        jComboBoxDiscipline = new JComboBox();
        jPasswordField = new JPasswordField();
        jLabel5 = new JLabel();
        jButtonColour = new JButton();
        jLabel6 = new JLabel();
        jTextFieldChartColour = new JTextField();
        jCheckBoxDiscOnly = new JCheckBox();
        jCheckBoxExport = new JCheckBox();
        jPanelUserDetails = new JPanel();
        jLabel4 = new JLabel();
        jTextFieldSysName = new JTextField();
        jButtonCancel = new JButton();
        jButtonHelp = new JButton();
        jButtonOK = new JButton();
        jPanel1 = new JPanel();
        jRadioButtonUser = new JRadioButton();
        jRadioButtonSuperUser = new JRadioButton();
        jRadioButtonNonUser = new JRadioButton();
        jLabelPriv = new JLabel();

        // Closing through the window frame disposes the dialog like Cancel, with no database work.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setResizable(false);

        // Titled border groups the person's details; the same blue is used for the other two panel
        // titles and the privilege label.
        jPanelName.setBorder(BorderFactory.createTitledBorder(null, "Details", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, new Color(51, 102, 204)));

        jLabel1.setText("Full name:");

        jTextFieldName.setToolTipText("First name, initials and Family name");
        jTextFieldName.addKeyListener(new KeyAdapter() {
            public void keyTyped(KeyEvent evt) {
                jTextFieldNameKeyTyped(evt);
            }
        });

        jTextFieldID.setToolTipText("User initials. Needs to be unique within StrataBugs");
        jTextFieldID.addKeyListener(new KeyAdapter() {
            public void keyTyped(KeyEvent evt) {
                jTextFieldIDKeyTyped(evt);
            }
        });

        jLabel2.setText("StrataBugs ID:");

        jLabel3.setText("Default discipline:");

        jComboBoxDiscipline.setModel(modelDiscipline);

        jPasswordField.setToolTipText("Only for non-Oracle databases");
        jPasswordField.addKeyListener(new KeyAdapter() {
            public void keyTyped(KeyEvent evt) {
                jPasswordFieldKeyTyped(evt);
            }
        });

        jLabel5.setText("Password:");

        jButtonColour.setText("...");
        jButtonColour.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonColourActionPerformed(evt);
            }
        });

        jLabel6.setText("Chart colour:");

        jTextFieldChartColour.setEditable(false);
        // Chart colour starts black until edit mode or the colour chooser replaces it.
        jTextFieldChartColour.setBackground(new Color(0, 0, 0));
        jTextFieldChartColour.setToolTipText("Colour displayed on multi-analyst sample charts");

        jCheckBoxDiscOnly.setText("Restricted to add/edit data within discipline only");
        jCheckBoxDiscOnly.setHorizontalTextPosition(SwingConstants.LEADING);

        // Ticked by default so a new standard user may export.
        jCheckBoxExport.setSelected(true);
        jCheckBoxExport.setText("Can export data");

        GroupLayout jPanelNameLayout = new GroupLayout(jPanelName);
        jPanelName.setLayout(jPanelNameLayout);
        jPanelNameLayout.setHorizontalGroup(
            jPanelNameLayout.createParallelGroup(GroupLayout.LEADING)
            .add(jPanelNameLayout.createSequentialGroup()
                .addContainerGap()
                .add(jPanelNameLayout.createParallelGroup(GroupLayout.LEADING)
                    .add(jPanelNameLayout.createSequentialGroup()
                        .add(13, 13, 13)
                        .add(jPanelNameLayout.createParallelGroup(GroupLayout.TRAILING)
                            .add(jLabel2)
                            .add(jLabel1))
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(jPanelNameLayout.createParallelGroup(GroupLayout.LEADING)
                            .add(GroupLayout.TRAILING, jTextFieldName)
                            .add(jTextFieldID, GroupLayout.PREFERRED_SIZE, 62, GroupLayout.PREFERRED_SIZE)))
                    .add(jPanelNameLayout.createSequentialGroup()
                        .add(jLabel3)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(jComboBoxDiscipline, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                    .add(jCheckBoxDiscOnly, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .add(jPanelNameLayout.createSequentialGroup()
                        .add(jPanelNameLayout.createParallelGroup(GroupLayout.LEADING)
                            .add(jCheckBoxExport)
                            .add(jPanelNameLayout.createSequentialGroup()
                                .add(34, 34, 34)
                                .add(jLabel5)
                                .addPreferredGap(LayoutStyle.RELATED)
                                .add(jPasswordField, GroupLayout.PREFERRED_SIZE, 81, GroupLayout.PREFERRED_SIZE))
                            .add(jPanelNameLayout.createParallelGroup(GroupLayout.LEADING)
                                .add(jPanelNameLayout.createSequentialGroup()
                                    .add(jLabel6)
                                    .add(71, 71, 71))
                                .add(GroupLayout.TRAILING, jPanelNameLayout.createSequentialGroup()
                                    .add(jTextFieldChartColour, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE)
                                    .addPreferredGap(LayoutStyle.RELATED)
                                    .add(jButtonColour, GroupLayout.PREFERRED_SIZE, 31, GroupLayout.PREFERRED_SIZE))))
                        .add(0, 0, Short.MAX_VALUE)))
                .addContainerGap())
        );
        jPanelNameLayout.setVerticalGroup(
            jPanelNameLayout.createParallelGroup(GroupLayout.LEADING)
            .add(jPanelNameLayout.createSequentialGroup()
                .add(jPanelNameLayout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jTextFieldName, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .add(jLabel1))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jPanelNameLayout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jTextFieldID, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .add(jLabel2))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jPanelNameLayout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jPasswordField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .add(jLabel5))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jPanelNameLayout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jComboBoxDiscipline, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .add(jLabel3))
                .addPreferredGap(LayoutStyle.UNRELATED)
                .add(jCheckBoxDiscOnly)
                .addPreferredGap(LayoutStyle.UNRELATED)
                .add(jCheckBoxExport)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jPanelNameLayout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jButtonColour)
                    .add(jLabel6)
                    .add(jTextFieldChartColour, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        jPanelUserDetails.setBorder(BorderFactory.createTitledBorder(null, "Database login", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, new Color(51, 102, 204)));

        jLabel4.setText("System name (optional):");

        jTextFieldSysName.setToolTipText("Leave blank if a separate user ID is not required for database login.");
        jTextFieldSysName.addKeyListener(new KeyAdapter() {
            public void keyTyped(KeyEvent evt) {
                jTextFieldSysNameKeyTyped(evt);
            }
        });

        GroupLayout jPanelUserDetailsLayout = new GroupLayout(jPanelUserDetails);
        jPanelUserDetails.setLayout(jPanelUserDetailsLayout);
        jPanelUserDetailsLayout.setHorizontalGroup(
            jPanelUserDetailsLayout.createParallelGroup(GroupLayout.LEADING)
            .add(jPanelUserDetailsLayout.createSequentialGroup()
                .addContainerGap()
                .add(jPanelUserDetailsLayout.createParallelGroup(GroupLayout.LEADING)
                    .add(jLabel4, GroupLayout.DEFAULT_SIZE, 240, Short.MAX_VALUE)
                    .add(GroupLayout.TRAILING, jTextFieldSysName, GroupLayout.DEFAULT_SIZE, 240, Short.MAX_VALUE))
                .addContainerGap())
        );
        jPanelUserDetailsLayout.setVerticalGroup(
            jPanelUserDetailsLayout.createParallelGroup(GroupLayout.LEADING)
            .add(jPanelUserDetailsLayout.createSequentialGroup()
                .addContainerGap()
                .add(jLabel4)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jTextFieldSysName, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        jButtonCancel.setText("Cancel");
        jButtonCancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonCancelActionPerformed(evt);
            }
        });

        jButtonHelp.setText("Help");
        jButtonHelp.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonHelpActionPerformed(evt);
            }
        });

        jButtonOK.setText("OK");
        jButtonOK.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonOKActionPerformed(evt);
            }
        });

        jPanel1.setBorder(BorderFactory.createTitledBorder(null, "Privileges", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, new Color(51, 102, 204)));

        buttonGroupPriv.add(jRadioButtonUser);
        jRadioButtonUser.setText("User");
        jRadioButtonUser.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jRadioButtonUserActionPerformed(evt);
            }
        });

        buttonGroupPriv.add(jRadioButtonSuperUser);
        jRadioButtonSuperUser.setText("Super user");
        jRadioButtonSuperUser.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jRadioButtonSuperUserActionPerformed(evt);
            }
        });

        buttonGroupPriv.add(jRadioButtonNonUser);
        jRadioButtonNonUser.setText("Non-user");
        jRadioButtonNonUser.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jRadioButtonNonUserActionPerformed(evt);
            }
        });

        jLabelPriv.setForeground(new Color(51, 102, 204));
        // Placeholder text; init always replaces it through one of the radio handlers.
        jLabelPriv.setText("jLabel7");

        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.LEADING)
            .add(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .add(jPanel1Layout.createParallelGroup(GroupLayout.LEADING)
                    .add(jRadioButtonUser)
                    .add(jRadioButtonSuperUser)
                    .add(jRadioButtonNonUser))
                .add(43, 43, 43)
                .add(jLabelPriv, GroupLayout.PREFERRED_SIZE, 124, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.LEADING)
            .add(jPanel1Layout.createSequentialGroup()
                .add(3, 3, 3)
                .add(jPanel1Layout.createParallelGroup(GroupLayout.LEADING)
                    .add(jPanel1Layout.createSequentialGroup()
                        .add(jRadioButtonUser)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(jRadioButtonSuperUser)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(jRadioButtonNonUser))
                    .add(jLabelPriv, GroupLayout.PREFERRED_SIZE, 64, GroupLayout.PREFERRED_SIZE))
                .addContainerGap(9, Short.MAX_VALUE))
        );

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(GroupLayout.LEADING)
                    .add(jPanelUserDetails, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .add(layout.createSequentialGroup()
                        .add(65, 65, 65)
                        .add(jButtonOK)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(jButtonHelp)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(jButtonCancel))
                    .add(GroupLayout.TRAILING, jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .add(GroupLayout.TRAILING, layout.createSequentialGroup()
                        .add(0, 0, Short.MAX_VALUE)
                        .add(jPanelName, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
                .addContainerGap())
        );

        // Gives OK, Help and Cancel the same width.
        layout.linkSize(new Component[] {jButtonCancel, jButtonHelp, jButtonOK}, GroupLayout.HORIZONTAL);

        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(GroupLayout.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .add(jPanelName, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jPanel1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jPanelUserDetails, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jButtonCancel)
                    .add(jButtonHelp)
                    .add(jButtonOK))
                .addContainerGap())
        );

        // Sizes the dialog to its preferred layout, which stays fixed because the dialog is not
        // resizable.
        pack();
    }

    /**
     * Opens the chooser seeded with the current colour; a null result means the chooser was
     * cancelled, so the colour is kept.
     */
    private void jButtonColourActionPerformed(ActionEvent evt) {
        Color colour = JColorChooser.showDialog(this, "Colour : Select",
                jTextFieldChartColour.getBackground());
        if (colour != null) {
            jTextFieldChartColour.setBackground(colour);
        }
    }

    /**
     * Validates the form, checks the privilege rules again against the logged-in person, then adds
     * or updates the record and commits. Each failed check shows a message and returns with the
     * dialog still open and nothing written.
     */
    private void jButtonOKActionPerformed(ActionEvent evt) {
        String usrID = jTextFieldID.getText();
        if (usrID.length() == 0) {
            JOptionPane.showMessageDialog(this, "Enter a user ID", getTitle(), JOptionPane.WARNING_MESSAGE);
            jTextFieldID.requestFocusInWindow();
            return;
        }
        String name = jTextFieldName.getText();
        if (name.length() == 0) {
            JOptionPane.showMessageDialog(this, "Enter full name", getTitle(), JOptionPane.WARNING_MESSAGE);
            jTextFieldName.requestFocusInWindow();
            return;
        }
        // The cast relies on the model holding only Discipline constants.
        Discipline disc = (Discipline) jComboBoxDiscipline.getSelectedItem();
        if (disc == null) {
            JOptionPane.showMessageDialog(this, "Select a default discipline", getTitle(), JOptionPane.WARNING_MESSAGE);
            return;
        }
        priv = getPriv();
        Color colour = jTextFieldChartColour.getBackground();
        String sysName = jTextFieldSysName.getText();
        // getPassword returns a char array; it is copied into a String and upper-cased, so
        // passwords are stored upper-case.
        char[] pass = jPasswordField.getPassword();
        String pwd = "";
        for (int i = 0; i < pass.length; i++) {
            pwd += pass[i];
        }
        pwd = pwd.toUpperCase();
        // Any user level (priv above 0) needs a way to log in: a system name or a password.
        // Non-users skip this check, though their disabled fields are still read and saved.
        if (priv > 0 && sysName.length() == 0 && pwd.length() == 0) {
            JOptionPane.showMessageDialog(this, "Enter a password or system name", getTitle(), JOptionPane.WARNING_MESSAGE);
            jPasswordField.requestFocusInWindow();
            return;
        }
        try {
            // The rules below apply only when the logged-in person lacks bit 0x40, and they match
            // the control disabling in init.
            if ((db.getUser().getPriv() & 0x40) == 0) {
                // non-super users may only add or edit non-users
                if ((user != null && user.getUsrID() != db.getUserID()) || user == null) {
                    // Adding, or editing someone else: refused if the new bits or the record's
                    // current bits grant any user level, so a non-super user can neither create
                    // users nor change or demote an existing one.
                    if (priv > 0 || (user != null && user.getPriv() > 0)) { // not SU
                        JOptionPane.showMessageDialog(this, "You are not a super user: you can only add or edit details of non-users.", getTitle(), JOptionPane.ERROR_MESSAGE);
                        return;
                    }
                } else if (user != null && user.getUsrID() == db.getUserID()
                        && (user.getPriv() & 4) > 0
                        && (priv & 4) == 0) {
                    // A self-edit that clears bit 4 is refused, and the box is ticked again so the
                    // form shows the restriction that was kept.
                    JOptionPane.showMessageDialog(this, "You are not a super user: you cannot reset your discipline restriction.", getTitle(), JOptionPane.ERROR_MESSAGE);
                    jCheckBoxDiscOnly.setSelected(true);
                    return;
                }
                // This test stands apart from the branch above, so it also runs after the
                // discipline check passes. Removing bit 0x4000 from one's own record is refused
                // but, unlike the discipline case, the box is left as the user set it.
                if (user != null && user.getUsrID() == db.getUserID()
                        && (user.getPriv() & 0x4000) > 0
                        && (priv & 0x4000) == 0) {
                    JOptionPane.showMessageDialog(this, "You are not a super user: you cannot reset your export restriction.", getTitle(), JOptionPane.WARNING_MESSAGE);
                    return;
                }
            }
            // ID uniqueness is checked only on add: any existing record with that ID, user or
            // non-user, blocks it. On edit the ID goes to update without this check.
            if (user == null) {
                if (db.getUser(usrID) != null) {
                    JOptionPane.showMessageDialog(this, "A user or analyst with ID: " + usrID + " already exists.", getTitle(), JOptionPane.ERROR_MESSAGE);
                    return;
                }
                user = db.addUser(usrID, name, sysName, disc, colour, pwd, priv);
            } else {
                user.update(usrID, name, sysName, disc, colour, pwd, priv);
            }
            // One commit covers the add or update, and setOK follows only if it succeeds.
            db.commit();
            setOK();

        } catch (SQLException sql) {
            // Database failures roll back the open transaction before the error is shown.
            db.doRollback();
            FrameRensaza.showStackError("SQL Error", sql, db);
        } catch (SBException sbe) {
            db.doRollback();
            SB.showStackError("Error", sbe);

        } catch (RuntimeException re) {
            // Runtime failures are shown without a rollback.
            SB.showStackError("", re);
        }
    }

    /**
     * Closes without saving; only OK touches the database.
     */
    private void jButtonCancelActionPerformed(ActionEvent evt) {
        dispose();
    }

    /**
     * Beeps when SB.lenField returns true for this key with the PASSLEN limit.
     */
    private void jPasswordFieldKeyTyped(KeyEvent evt) {
        if (SB.lenField(jPasswordField, PASSLEN, evt)) {
            getToolkit().beep();
        }
    }

    /**
     * Beeps when SB.uCaseField returns true for this key with the LOGLEN limit.
     */
    private void jTextFieldSysNameKeyTyped(KeyEvent evt) {
        if (SB.uCaseField(jTextFieldSysName, LOGLEN, evt)) {
            getToolkit().beep();
        }
    }

    /**
     * Same pattern for the ID, with the USRIDLEN limit.
     */
    private void jTextFieldIDKeyTyped(KeyEvent evt) {
        if (SB.uCaseField(jTextFieldID, USRIDLEN, evt)) {
            getToolkit().beep();
        }
    }

    /**
     * Same pattern for the full name, with SB.lenField and USRNAMLEN.
     */
    private void jTextFieldNameKeyTyped(KeyEvent evt) {
        if (SB.lenField(jTextFieldName, USRNAMLEN, evt)) {
            getToolkit().beep();
        }
    }

    /**
     * Opens the help page for this dialog through FrameRensaza.
     */
    private void jButtonHelpActionPerformed(ActionEvent evt) {
        FrameRensaza.openHelp("dialoguserdef.html");
    }

    /**
     * User level: the login fields and both restriction boxes become editable; init also calls it
     * directly to set this state without a click.
     */
    private void jRadioButtonUserActionPerformed(ActionEvent evt) {
        jLabelPriv.setText(userText);
        jTextFieldSysName.setEnabled(true);
        jPasswordField.setEnabled(true);
        jCheckBoxDiscOnly.setEnabled(true);
        jCheckBoxExport.setEnabled(true);
    }

    /**
     * Super user: the login fields stay editable, and the restriction boxes are disabled because
     * getPriv ignores them at this level.
     */
    private void jRadioButtonSuperUserActionPerformed(ActionEvent evt) {
        jLabelPriv.setText(superUserText);
        jTextFieldSysName.setEnabled(true);
        jPasswordField.setEnabled(true);
        jCheckBoxDiscOnly.setEnabled(false);
        jCheckBoxExport.setEnabled(false);
    }

    /**
     * Non-user: the login fields and boxes are disabled; their contents are still read on OK even
     * though getPriv yields 0.
     */
    private void jRadioButtonNonUserActionPerformed(ActionEvent evt) {
        jLabelPriv.setText(nonUserText);
        jTextFieldSysName.setEnabled(false);
        jPasswordField.setEnabled(false);
        jCheckBoxDiscOnly.setEnabled(false);
        jCheckBoxExport.setEnabled(false);
    }
    
}
