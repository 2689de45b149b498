/*
 * Shows a workspace's abundance schemes in a single-selection list, sorted by their natural order,
 * and records the one picked. The constructor builds the widgets first and then fills the list,
 * since init needs the list and the OK button to exist. OK, Enter and a double-click all go
 * through jButtonOKActionPerformed, which stores the selected scheme in scheme and calls setOK.
 * Cancel clears scheme and disposes. Callers read scheme after the dialog returns, and only the OK
 * path ever assigns it.
 */
package rensaza;

import java.awt.Component;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import model2.AbnScheme;
import model2.SBdb;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

/**
 * Chooses one of the abundance schemes of a workspace, listed by name with the database scheme
 * each is matched to. On OK the scheme is left in scheme (null on cancel).
 */
public class DialogSelectAbnScheme extends SBDialog {

    /** The chosen scheme, or null */
    AbnScheme scheme = null;

    /**
     * Holds the AbnScheme objects themselves, not strings; the renderer turns each into its
     * display text and OK casts the selected value straight back.
     */
    private final DefaultListModel listModel = new DefaultListModel();

    private JButton jButtonCancel;
    private JButton jButtonOK;
    private JLabel jLabel1;
    private JList jListSchemes;
    private JScrollPane jScrollPane1;

    /**
     * @param ws the workspace whose schemes are offered
     */
    public DialogSelectAbnScheme(Frame parent, boolean modal, SBdb ws) throws SQLException {
        super(parent, modal);
        initComponents();
        init(ws);
    }

    private void init(SBdb ws) throws SQLException {
        setTitle("Select Abundance Scheme");
        // Sorting a new ArrayList leaves the order of the collection returned by the workspace
        // untouched; Collections.sort uses AbnScheme's own ordering.
        List<AbnScheme> schemes = new ArrayList<AbnScheme>(ws.getAbnSchemes());
        Collections.sort(schemes);
        for (AbnScheme s : schemes) {
            listModel.addElement(s);
        }
        // The first scheme is preselected so OK and Enter work at once; with no schemes nothing is
        // selected and OK does nothing.
        if (!listModel.isEmpty()) {
            jListSchemes.setSelectedIndex(0);
        }
        getRootPane().setDefaultButton(jButtonOK);
    }

    private void initComponents() {
        jLabel1 = new JLabel();
        jScrollPane1 = new JScrollPane();
        jListSchemes = new JList();
        jButtonOK = new JButton();
        jButtonCancel = new JButton();

        // Closing the window disposes the dialog without assigning scheme.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

        jLabel1.setText("Abundance schemes in workspace:");

        jListSchemes.setModel(listModel);
        jListSchemes.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        jListSchemes.setCellRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList list, Object value, int index,
                    boolean isSelected, boolean cellHasFocus) {
                // Only the text handed to the default renderer changes, so selection colours and
                // focus borders still come from it: a scheme "A" matched to "B" shows as "A  ->
                // B", an unmatched one as "A  (not matched)".
                Object shown = value;
                if (value instanceof AbnScheme) {
                    AbnScheme s = (AbnScheme) value;
                    shown = s.getName() + (s.getLink() != null ? "  ->  " + s.getLink().getName() : "  (not matched)");
                }
                return super.getListCellRendererComponent(list, shown, index, isSelected, cellHasFocus);
            }
        });
        jListSchemes.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent evt) {
                // A double-click on an empty list has no selection and is ignored; otherwise it
                // acts as OK, with a null event that jButtonOKActionPerformed never reads.
                if (evt.getClickCount() == 2 && jListSchemes.getSelectedIndex() >= 0) {
                    jButtonOKActionPerformed(null);
                }
            }
        });
        jScrollPane1.setViewportView(jListSchemes);

        jButtonOK.setText("OK");
        jButtonOK.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonOKActionPerformed(evt);
            }
        });

        jButtonCancel.setText("Cancel");
        jButtonCancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                // Cleared explicitly so a cancelled dialog always reports no choice.
                scheme = null;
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
                    .add(jLabel1)
                    .add(jScrollPane1, GroupLayout.DEFAULT_SIZE, 320, Short.MAX_VALUE)
                    .add(GroupLayout.TRAILING, layout.createSequentialGroup()
                        .add(jButtonOK)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(jButtonCancel)))
                .addContainerGap())
        );

        // Gives OK and Cancel the same width; only the scroll pane stretches when the dialog is
        // resized, starting from a preferred 320 by 200.
        layout.linkSize(new Component[] {jButtonCancel, jButtonOK}, GroupLayout.HORIZONTAL);

        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(jLabel1)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jScrollPane1, GroupLayout.DEFAULT_SIZE, 200, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.UNRELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jButtonOK)
                    .add(jButtonCancel))
                .addContainerGap())
        );

        pack();
    }

    private void jButtonOKActionPerformed(ActionEvent evt) {
        // Guard for an empty list or no selection: nothing is stored and nothing here closes the
        // dialog.
        if (jListSchemes.getSelectedIndex() < 0) {
            return;
        }
        scheme = (AbnScheme) jListSchemes.getSelectedValue();
        setOK();
    }
}
