/*
 * Shows the first lines of a text file in a read-only monospaced area and lets the user pick one
 * entry from a list of layout descriptions that the caller supplies. The constructor builds the
 * widgets first and then fills them from the file name and the list. The file is read once, up
 * front, by readLines. OK stays disabled until an entry is selected. Both the button and a
 * double-click go through jButtonOKActionPerformed, which stores the list index in selectedItem
 * before calling setOK, so the index matches the position in the caller's array.
 */
package rensaza;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

/**
 * Shows the first lines of a text file to be read, so that the user can see how its columns and
 * rows are laid out, and lets the user choose the layout (file type) from the list the caller
 * offers. On OK the index of the chosen type is left in selectedItem.
 */
public class DialogFilePreviewSelect extends SBDialog {

    /** Number of lines of the file shown */
    private static final int PREVIEW_LINES = 200;

    /** Index of the chosen file type in the caller's list, -1 for none */
    int selectedItem = -1;

    private JButton jButtonCancel;
    private JButton jButtonOK;
    private JLabel jLabelFile;
    private JLabel jLabelTypes;
    private JList jListTypes;
    private JScrollPane jScrollPaneFile;
    private JScrollPane jScrollPaneTypes;
    private JTextArea jTextAreaFile;

    /**
     * @param fileName the file to show
     * @param types descriptions of the file layouts the caller can read, in the caller's order
     */
    public DialogFilePreviewSelect(Dialog parent, boolean modal, String fileName, String[] types) {
        super(parent, modal);
        // initComponents must run before init, because init writes into the label, list, text area
        // and button that it creates.
        initComponents();
        init(fileName, types);
    }

    private void init(String fileName, String[] types) {
        setTitle("File Preview - select file type");
        jLabelFile.setText("File: " + fileName);
        jListTypes.setListData(types);
        jTextAreaFile.setText(readLines(fileName));
        // setText leaves the caret at the end of the text, which would scroll the view to the last
        // line; moving the caret to 0 keeps the first line of the file in view.
        jTextAreaFile.setCaretPosition(0);
        // The button stays disabled until the selection listener sees an index, so neither a click
        // nor Enter on the default button can finish with nothing chosen.
        jButtonOK.setEnabled(false);
        getRootPane().setDefaultButton(jButtonOK);
    }

    /**
     * @return the first lines of the file, each ended by a new line, with a note when the file
     * goes on; the error when it cannot be read
     */
    private static String readLines(String fileName) {
        // Text builds up here even when reading fails part way, so any error message follows the
        // lines already read.
        StringBuilder text = new StringBuilder();
        try {
            BufferedReader in = new BufferedReader(new FileReader(new File(fileName)));
            try {
                String line = in.readLine();
                int n = 0;
                // After the loop, line holds the first line not shown, or null at end of file. A
                // 200-line file stops with n = 200 and the next readLine returns null, so no note
                // is added. A 201-line file leaves line non-null and gets the note.
                while (line != null && n < PREVIEW_LINES) {
                    text.append(line).append('\n');
                    n++;
                    line = in.readLine();
                }
                if (line != null) {
                    text.append("... (first ").append(PREVIEW_LINES).append(" lines shown)\n");
                }
            } finally {
                // Closing in finally releases the file even when readLine throws; an IOException
                // from close itself is reported by the same catch below.
                in.close();
            }
        } catch (IOException ioe) {
            // A failure to open or read the file is shown in the preview area instead of being
            // thrown, so the dialog still opens and the user can cancel.
            text.append("Cannot read file: ").append(ioe.getMessage());
        }
        return text.toString();
    }

    private void initComponents() {
        jLabelFile = new JLabel();
        jScrollPaneFile = new JScrollPane();
        jTextAreaFile = new JTextArea();
        jLabelTypes = new JLabel();
        jScrollPaneTypes = new JScrollPane();
        jListTypes = new JList();
        jButtonOK = new JButton();
        jButtonCancel = new JButton();

        // Closing the window disposes it without touching selectedItem.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

        jLabelFile.setText("File:");

        jTextAreaFile.setEditable(false);
        // A fixed-width font keeps column-aligned text aligned, and tabs expand to 8 columns.
        jTextAreaFile.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
        jTextAreaFile.setTabSize(8);
        jScrollPaneFile.setViewportView(jTextAreaFile);

        jLabelTypes.setText("File type:");

        jListTypes.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        jListTypes.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent evt) {
                // This runs on every change, including when the selection is cleared, so OK is
                // enabled exactly while an entry is selected.
                jButtonOK.setEnabled(jListTypes.getSelectedIndex() >= 0);
            }
        });
        jListTypes.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent evt) {
                // A double-click acts like OK but only when something is selected; the null event
                // is fine because the handler never reads it.
                if (evt.getClickCount() == 2 && jListTypes.getSelectedIndex() >= 0) {
                    jButtonOKActionPerformed(null);
                }
            }
        });
        jScrollPaneTypes.setViewportView(jListTypes);

        jButtonOK.setText("OK");
        jButtonOK.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonOKActionPerformed(evt);
            }
        });

        jButtonCancel.setText("Cancel");
        jButtonCancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                // Cancel clears any index an earlier path may have set, then closes the dialog.
                selectedItem = -1;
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
                    .add(jLabelFile)
                    .add(jScrollPaneFile, GroupLayout.DEFAULT_SIZE, 640, Short.MAX_VALUE)
                    .add(jLabelTypes)
                    .add(jScrollPaneTypes, GroupLayout.DEFAULT_SIZE, 640, Short.MAX_VALUE)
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
                .add(jLabelFile)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jScrollPaneFile, GroupLayout.DEFAULT_SIZE, 320, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.UNRELATED)
                .add(jLabelTypes)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jScrollPaneTypes, GroupLayout.PREFERRED_SIZE, 130, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.UNRELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jButtonOK)
                    .add(jButtonCancel))
                .addContainerGap())
        );

        pack();
    }

    private void jButtonOKActionPerformed(ActionEvent evt) {
        // This guard serves both the double-click and the button paths: with no selection the
        // dialog stays open and selectedItem is unchanged.
        if (jListTypes.getSelectedIndex() < 0) {
            return;
        }
        selectedItem = jListTypes.getSelectedIndex();
        setOK();
    }
}
