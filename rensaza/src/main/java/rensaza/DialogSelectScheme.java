/*
 * Offers the schemes of one type from the database, sorted by name ignoring case, and returns the
 * one confirmed with OK. Both constructors build the widgets, then init runs. init collects
 * db.getIGDSchemes for the type, keeps only the schemes of the given discipline when there is one,
 * sorts them and selects the first. A renderer adds the discipline to the rows of type 4 schemes.
 * OK, Enter and a double click all lead to the OK handler; Cancel clears selection.
 */
package rensaza;

import java.awt.Component;
import java.awt.Dialog;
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

import model2.Discipline;
import model2.IGDInterval;
import model2.IGDScheme;
import model2.SBdb;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

/**
 * Chooses one interpretation scheme of a type (2 lithostratigraphy, 3 chronostratigraphy, 4
 * biostratigraphy, 10 sequence stratigraphy) from the schemes of the database, listed by name.
 * On OK the scheme is left in selection (null on cancel).
 */
public class DialogSelectScheme extends SBDialog {

    /** The chosen scheme, or null */
    IGDScheme selection = null;

    /**
     * Holds IGDScheme objects in sorted order; the OK handler casts the selected value back.
     */
    private final DefaultListModel listModel = new DefaultListModel();

    private JButton jButtonCancel;
    private JButton jButtonOK;
    private JLabel jLabelType;
    private JList jListSchemes;
    private JScrollPane jScrollPane1;

    /**
     * @param db the database whose schemes are offered
     * @param igdType the type of the schemes offered
     */
    public DialogSelectScheme(Frame parent, boolean modal, SBdb db, int igdType) throws SQLException {
        super(parent, modal);
        initComponents();
        // The Frame constructor passes no discipline, so every scheme of the type is offered.
        init(db, igdType, null);
    }

    /**
     * As above, for a dialog opened from another dialog.
     * @param discipline only biozone schemes of this discipline are offered; null for all
     */
    public DialogSelectScheme(Dialog parent, boolean modal, SBdb db, int igdType, Discipline discipline)
            throws SQLException {
        super(parent, modal);
        initComponents();
        init(db, igdType, discipline);
    }

    private void init(SBdb db, int igdType, Discipline discipline) throws SQLException {
        setTitle("Select Scheme");
        // The label is the name of the type followed by ' schemes:'.
        jLabelType.setText(IGDInterval.getIGDName(igdType) + " schemes:");
        List<IGDScheme> schemes = new ArrayList<IGDScheme>();
        // getIGDSchemes gives null for a type that has no schemes
        Collection<IGDScheme> all = db.getIGDSchemes(igdType);
        if (all != null) {
            for (IGDScheme scheme : all) {
                // A scheme is kept when its discipline id equals discipline.getChar(); the test is
                // applied to every scheme, whatever the type.
                if (discipline == null || scheme.getDiscID() == discipline.getChar()) {
                    schemes.add(scheme);
                }
            }
        }
        // Each scheme is compared by its text through String.valueOf, so a null entry sorts as
        // 'null' instead of throwing, and 'alpha' comes before 'Beta'.
        Collections.sort(schemes, new Comparator<IGDScheme>() {
            @Override
            public int compare(IGDScheme s1, IGDScheme s2) {
                return String.valueOf(s1).compareToIgnoreCase(String.valueOf(s2));
            }
        });
        for (IGDScheme scheme : schemes) {
            listModel.addElement(scheme);
        }
        // Selecting the first row lets OK or Enter work at once; an empty list stays unselected,
        // and OK then does nothing.
        if (!listModel.isEmpty()) {
            jListSchemes.setSelectedIndex(0);
        }
        // Makes OK the button that Enter triggers in this dialog.
        getRootPane().setDefaultButton(jButtonOK);
    }

    private void initComponents() {
        jLabelType = new JLabel();
        jScrollPane1 = new JScrollPane();
        jListSchemes = new JList();
        jButtonOK = new JButton();
        jButtonCancel = new JButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

        jListSchemes.setModel(listModel);
        jListSchemes.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        jListSchemes.setCellRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList list, Object value, int index,
                    boolean isSelected, boolean cellHasFocus) {
                Object shown = value;
                if (value instanceof IGDScheme) {
                    IGDScheme scheme = (IGDScheme) value;
                    // biozone schemes belong to a discipline, shown after the name
                    Discipline disc = Discipline.getDisc(scheme.getDiscID());
                    // Only a type 4 scheme whose discipline id is known to Discipline.getDisc gets
                    // the suffix, as in 'Name (noun)'; every other scheme shows its toString.
                    shown = scheme.getIGDType() == 4 && disc != null ? scheme + " (" + disc.getNoun() + ")" : scheme.toString();
                }
                return super.getListCellRendererComponent(list, shown, index, isSelected, cellHasFocus);
            }
        });
        jListSchemes.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent evt) {
                // A double click acts like OK; the index check ignores it while nothing is
                // selected.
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
                // Cancel always leaves selection null.
                selection = null;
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
                    .add(jLabelType)
                    .add(jScrollPane1, GroupLayout.DEFAULT_SIZE, 320, Short.MAX_VALUE)
                    .add(GroupLayout.TRAILING, layout.createSequentialGroup()
                        .add(jButtonOK)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(jButtonCancel)))
                .addContainerGap())
        );

        // Gives both buttons the same width.
        layout.linkSize(new Component[] {jButtonCancel, jButtonOK}, GroupLayout.HORIZONTAL);

        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(jLabelType)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jScrollPane1, GroupLayout.DEFAULT_SIZE, 280, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.UNRELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jButtonOK)
                    .add(jButtonCancel))
                .addContainerGap())
        );

        pack();
    }

    private void jButtonOKActionPerformed(ActionEvent evt) {
        // With nothing selected, OK returns without a message and the dialog stays open.
        if (jListSchemes.getSelectedIndex() < 0) {
            return;
        }
        // The model holds only IGDScheme objects, so this cast holds.
        selection = (IGDScheme) jListSchemes.getSelectedValue();
        setOK();
    }
}
