/*
 * Lists the stratigraphic schemes a workspace holds, grouped by type in a fixed order and sorted
 * by text within each type. Construction fills the shared model at once; a custom renderer shows
 * each entry as its type name, its text and the database scheme it links to, or a not-matched
 * mark. The first entry is preselected, and OK or a double click copies the selected scheme into
 * scheme.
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
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import model2.IGDInterval;
import model2.IGDScheme;
import model2.SBdb;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

/**
 * Chooses one of the stratigraphic schemes of a workspace (lithostratigraphy, chronostratigraphy,
 * biozones, sequences), listed by type and name with the database scheme each is matched to. The
 * list is filled when the dialog is built, so a caller can see from model whether there is any
 * scheme to choose. On OK the scheme is left in scheme (null on cancel).
 */
public class DialogSelectIGDScheme extends SBDialog {

    /** The chosen scheme, or null */
    IGDScheme scheme = null;

    /** The schemes offered */
    final DefaultListModel model = new DefaultListModel();

    private JButton jButtonCancel;
    private JButton jButtonOK;
    private JLabel jLabel1;
    private JList jListSchemes;
    private JScrollPane jScrollPane1;

    /**
     * @param ws the workspace whose schemes are offered
     */
    public DialogSelectIGDScheme(Frame parent, boolean modal, SBdb ws) throws SQLException {
        super(parent, modal);
        // Widgets before init, which fills the model shown by jListSchemes and selects in it.
        initComponents();
        init(ws);
    }

    private void init(SBdb ws) throws SQLException {
        setTitle("Select Stratigraphic Scheme");
        // types 2 lithostratigraphy, 3 chronostratigraphy, 4 biozones, 10 sequences
        for (int igdType : new int[] {2, 3, 4, 10}) {
            Collection<IGDScheme> all = ws.getIGDSchemes(igdType);
            // A null collection means nothing to list for that type and is skipped; an empty one
            // adds nothing either.
            if (all == null) {
                continue;
            }
            // Copied into a list because Collections.sort needs one, leaving the workspace's
            // collection in its own order.
            List<IGDScheme> schemes = new ArrayList<IGDScheme>(all);
            Collections.sort(schemes, new Comparator<IGDScheme>() {
                @Override
                public int compare(IGDScheme s1, IGDScheme s2) {
                    // Ordered by the scheme text, ignoring case, and String.valueOf turns a null
                    // entry into the text null rather than throwing; example: alpha, Beta and
                    // gamma sort as alpha, Beta, gamma, not Beta first.
                    return String.valueOf(s1).compareToIgnoreCase(String.valueOf(s2));
                }
            });
            for (IGDScheme s : schemes) {
                model.addElement(s);
            }
        }
        if (!model.isEmpty()) {
            // Preselecting the first entry lets Enter or OK work without a click; an empty list
            // leaves nothing selected, so OK does nothing.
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

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

        jLabel1.setText("Stratigraphic schemes in workspace:");

        jListSchemes.setModel(model);
        jListSchemes.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        jListSchemes.setCellRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList list, Object value, int index,
                    boolean isSelected, boolean cellHasFocus) {
                Object shown = value;
                if (value instanceof IGDScheme) {
                    IGDScheme s = (IGDScheme) value;
                    // Only the displayed text changes and the list still holds the IGDScheme, so
                    // the OK handler casts it back; for a scheme X linked to Y the row reads the
                    // type name, then ": X  ->  Y", and without a link it ends in "(not matched)".
                    shown = IGDInterval.getIGDName(s.getIGDType()) + ": " + s
                            + (s.getLink() != null ? "  ->  " + s.getLink() : "  (not matched)");
                }
                // Passing the built text to the default renderer keeps the usual selection colours
                // and focus border.
                return super.getListCellRendererComponent(list, shown, index, isSelected, cellHasFocus);
            }
        });
        jListSchemes.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent evt) {
                // The first click of the pair has already selected the entry, so a double click
                // chooses it as OK would.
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
                // Cancel reports no scheme even if one was set earlier.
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
        if (jListSchemes.getSelectedIndex() < 0) {
            // With nothing selected OK does nothing and shows no message.
            return;
        }
        scheme = (IGDScheme) jListSchemes.getSelectedValue();
        setOK();
    }
}
