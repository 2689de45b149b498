/*
 * Builds a dialog that shows a licence-check message and this machine's host IDs in two read-only,
 * word-wrapped text areas, with an OK button that disposes it. The constructor lays the components
 * out first and fills the areas afterwards. Each area is three rows high and scrolls when its text
 * is longer, so the text does not change the dialog's size.
 */
package rensaza;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

/**
 * Tells the user that no licence could be had: the message of the licence check and the host IDs
 * of this machine, which a licence is issued for. The IDs can be selected and copied.
 */
public class DialogLicenceCheck extends JDialog {

    private JButton jButtonOK;
    private JLabel jLabelHostIDs;
    private JLabel jLabelMessage;
    private JScrollPane jScrollPaneHostIDs;
    private JScrollPane jScrollPaneMessage;
    private JTextArea jTextAreaHostIDs;
    private JTextArea jTextAreaMessage;

    /**
     * @param message the reason the licence check gave
     * @param hostIDs the host IDs of this machine, separated by spaces
     */
    public DialogLicenceCheck(Frame parent, boolean modal, String message, String hostIDs) {
        super(parent, modal);
        // Must run before the texts are set, since it creates the text areas that the following
        // lines write into.
        initComponents();
        setTitle("Licence Check");
        // Null texts become empty strings. The host IDs are trimmed of surrounding whitespace, so
        // " abc def " is shown as "abc def".
        jTextAreaMessage.setText(message != null ? message : "");
        // setText can leave the caret at the end of the text, which scrolls a long text to its
        // bottom; putting it back at 0 keeps the start of each text in view.
        jTextAreaMessage.setCaretPosition(0);
        jTextAreaHostIDs.setText(hostIDs != null ? hostIDs.trim() : "");
        jTextAreaHostIDs.setCaretPosition(0);
        // Enter closes the dialog through the OK button.
        getRootPane().setDefaultButton(jButtonOK);
    }

    private void initComponents() {
        jLabelMessage = new JLabel();
        jScrollPaneMessage = new JScrollPane();
        jTextAreaMessage = new JTextArea();
        jLabelHostIDs = new JLabel();
        jScrollPaneHostIDs = new JScrollPane();
        jTextAreaHostIDs = new JTextArea();
        jButtonOK = new JButton();

        // Closing the window frees the dialog, just as the OK button does.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

        jLabelMessage.setText("No valid licence was found:");

        // The area is not editable, but its text can still be selected and copied.
        jTextAreaMessage.setEditable(false);
        jTextAreaMessage.setLineWrap(true);
        jTextAreaMessage.setWrapStyleWord(true);
        // Three rows fix the preferred height of the area, so the packed dialog does not grow with
        // the text; longer text scrolls instead.
        jTextAreaMessage.setRows(3);
        jScrollPaneMessage.setViewportView(jTextAreaMessage);

        jLabelHostIDs.setText("Host IDs of this machine (quote these when asking for a licence):");

        jTextAreaHostIDs.setEditable(false);
        jTextAreaHostIDs.setLineWrap(true);
        jTextAreaHostIDs.setWrapStyleWord(true);
        jTextAreaHostIDs.setRows(3);
        jScrollPaneHostIDs.setViewportView(jTextAreaHostIDs);

        jButtonOK.setText("OK");
        jButtonOK.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                dispose();
            }
        });

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // Both scroll panes start 420 wide and stretch with the dialog, while the labels keep
        // their size and OK stays at the right edge.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(GroupLayout.LEADING)
                    .add(jLabelMessage)
                    .add(jScrollPaneMessage, GroupLayout.DEFAULT_SIZE, 420, Short.MAX_VALUE)
                    .add(jLabelHostIDs)
                    .add(jScrollPaneHostIDs, GroupLayout.DEFAULT_SIZE, 420, Short.MAX_VALUE)
                    .add(GroupLayout.TRAILING, jButtonOK))
                .addContainerGap())
        );
        // Vertically the two scroll panes take any extra height, and unrelated gaps separate the
        // message block, the host ID block and the button.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(jLabelMessage)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jScrollPaneMessage, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.UNRELATED)
                .add(jLabelHostIDs)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jScrollPaneHostIDs, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.UNRELATED)
                .add(jButtonOK)
                .addContainerGap())
        );

        // Sizes the dialog to the layout's preferred size before the constructor sets any text.
        pack();
    }
}
