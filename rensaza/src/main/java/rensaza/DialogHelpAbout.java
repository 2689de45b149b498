/*
 * Builds the About dialog from the parent frame's title, the program version and the expiry text
 * it is given. When a database with a licence is passed, it adds the licensee, then appends Java,
 * operating system and memory details read from the running JVM. All details go into one HTML
 * label so the br tags break the lines. The dialog is packed after the text is set and placed
 * relative to the parent; OK and the close button both dispose it.
 */
package rensaza;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

import model2.SBdb;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

/**
 * The About box: program name and version, licence expiry and licensee, and the Java run-time.
 */
public class DialogHelpAbout extends JDialog {

    private JButton jButtonOK;
    private JLabel jLabelDetails;
    private JLabel jLabelName;

    /**
     * @param expiration the expiry date of the licence, or a note that there is none
     */
    public DialogHelpAbout(FrameRensaza parent, boolean modal, SBdb sbdb, String expiration) {
        super(parent, modal);
        initComponents();
        // The frame's title serves as the program name, in both the dialog title and the bold
        // heading.
        String name = parent.getTitle();
        setTitle("About " + name);
        jLabelName.setText(name + " " + FrameRensaza.getVersion());
        // Starting with html makes the JLabel render the text as HTML, so the br tags below become
        // line breaks; the closing tag is appended in the last step.
        String details = "<html>Licence expires: " + expiration;
        // Without a database or without a licence, the licensee lines are skipped and only the
        // expiry is shown.
        if (sbdb != null && sbdb.licence != null) {
            details += "<br>Licensed to: " + sbdb.licence.getCompany();
            // The location is appended after a comma only when non-empty, giving "company,
            // location" or just "company".
            if (!sbdb.licence.getLocation().isEmpty()) {
                details += ", " + sbdb.licence.getLocation();
            }
        }
        // maxMemory is in bytes, and integer division truncates to whole megabytes; 268435456
        // bytes shows as 256 MB.
        details += "<br><br>Java " + System.getProperty("java.version") + " (" + System.getProperty("java.vendor") + ")"
                + "<br>" + System.getProperty("os.name") + " " + System.getProperty("os.version")
                + "<br>Maximum memory: " + (Runtime.getRuntime().maxMemory() / (1024 * 1024)) + " MB</html>";
        jLabelDetails.setText(details);
        // Packing after the real text is set lets the dialog fit the multi-line details.
        // Positioning comes after pack, because placement relative to the parent needs the final
        // size.
        pack();
        setLocationRelativeTo(parent);
        getRootPane().setDefaultButton(jButtonOK);
    }

    private void initComponents() {
        jLabelName = new JLabel();
        jLabelDetails = new JLabel();
        jButtonOK = new JButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setResizable(false);

        // Keeps the label's existing style bits by OR-ing in bold, and makes the font 4 points
        // larger than the default.
        jLabelName.setFont(jLabelName.getFont().deriveFont(jLabelName.getFont().getStyle() | Font.BOLD, jLabelName.getFont().getSize() + 4));
        jLabelName.setHorizontalAlignment(SwingConstants.CENTER);
        jLabelName.setText("name");

        jLabelDetails.setVerticalAlignment(SwingConstants.TOP);
        jLabelDetails.setText("details");

        jButtonOK.setText("OK");
        jButtonOK.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                dispose();
            }
        });

        // Both labels start at 320 pixels wide and may grow; the OK button sits at the trailing
        // edge below them.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(GroupLayout.LEADING)
                    .add(jLabelName, GroupLayout.DEFAULT_SIZE, 320, Short.MAX_VALUE)
                    .add(jLabelDetails, GroupLayout.DEFAULT_SIZE, 320, Short.MAX_VALUE)
                    .add(GroupLayout.TRAILING, jButtonOK))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(jLabelName)
                .addPreferredGap(LayoutStyle.UNRELATED)
                .add(jLabelDetails)
                .addPreferredGap(LayoutStyle.UNRELATED)
                .add(jButtonOK)
                .addContainerGap())
        );

        pack();
    }
}
