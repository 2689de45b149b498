/*
 * Presents the composite standards of a database in a list sorted by name, ignoring case, and
 * records the one picked. Each entry shows its range: ages in Ma when the standard has an age
 * scale, otherwise its top and base CSU values. OK, Enter and a double-click all reach
 * jButtonOKActionPerformed. When loadEvents is set, that method loads the standard's events before
 * storing it in selection and calling setOK. A failed load leaves selection unset and the dialog
 * open, so the caller never receives a standard whose events could not be read.
 */
package rensaza;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.sql.SQLException;
import java.util.ArrayList;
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

import model2.CompositeStandard;
import model2.SBdb;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

import util.SB;

/**
 * Chooses one composite standard of the database, listed by name with its range (ages in Ma for
 * a standard with an age scale, CSU values otherwise). On OK the standard is left in selection
 * (null on cancel).
 */
public class DialogSelectCmpStd extends SBDialog {

    /** The chosen standard, or null */
    CompositeStandard selection = null;

    private final SBdb db;
    /**
     * Fixed at construction; when false the standard is handed back without calling loadEvents.
     */
    private final boolean loadEvents;
    private final DefaultListModel listModel = new DefaultListModel();

    private JButton jButtonCancel;
    private JButton jButtonOK;
    private JLabel jLabel1;
    private JList jListStandards;
    private JScrollPane jScrollPane1;

    /**
     * @param db the database whose standards are offered
     * @param loadEvents load the events of the chosen standard before the dialog closes
     */
    public DialogSelectCmpStd(Frame parent, boolean modal, SBdb db, boolean loadEvents) throws SQLException {
        super(parent, modal);
        this.db = db;
        this.loadEvents = loadEvents;
        initComponents();
        init();
    }

    private void init() throws SQLException {
        setTitle("Select Composite Standard");
        // Copied into a new list so sorting does not reorder the collection the database returned.
        List<CompositeStandard> stds = new ArrayList<CompositeStandard>(db.getCompositeStandards());
        Collections.sort(stds, new Comparator<CompositeStandard>() {
            @Override
            public int compare(CompositeStandard s1, CompositeStandard s2) {
                return s1.getName().compareToIgnoreCase(s2.getName());
            }
        });
        for (CompositeStandard std : stds) {
            listModel.addElement(std);
        }
        // Preselecting the first entry lets Enter choose it immediately; an empty database leaves
        // no selection and OK then does nothing.
        if (!listModel.isEmpty()) {
            jListStandards.setSelectedIndex(0);
        }
        getRootPane().setDefaultButton(jButtonOK);
    }

    private void initComponents() {
        jLabel1 = new JLabel();
        jScrollPane1 = new JScrollPane();
        jListStandards = new JList();
        jButtonOK = new JButton();
        jButtonCancel = new JButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

        jLabel1.setText("Composite standards:");

        jListStandards.setModel(listModel);
        jListStandards.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        jListStandards.setCellRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList list, Object value, int index,
                    boolean isSelected, boolean cellHasFocus) {
                Object shown = value;
                if (value instanceof CompositeStandard) {
                    CompositeStandard std = (CompositeStandard) value;
                    // The text is built here and passed to the default renderer, keeping its
                    // selection colours. The two branches read different bounds: min then max age
                    // for an age scale, top then base CSU otherwise, each formatted by
                    // SB.floatString with 2 and trimmed of surrounding spaces.
                    if (std.isAgeScale()) {
                        shown = std.getName() + "  (" + SB.floatString(std.getMinAge(), 2).trim() + " - "
                                + SB.floatString(std.getMaxAge(), 2).trim() + " Ma)";
                    } else {
                        shown = std.getName() + "  (CSU " + SB.floatString(std.getTopCSU(), 2).trim() + " - "
                                + SB.floatString(std.getBaseCSU(), 2).trim() + ")";
                    }
                }
                return super.getListCellRendererComponent(list, shown, index, isSelected, cellHasFocus);
            }
        });
        jListStandards.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent evt) {
                // Ignored when nothing is selected; otherwise it behaves like OK, with a null
                // event that the handler never reads.
                if (evt.getClickCount() == 2 && jListStandards.getSelectedIndex() >= 0) {
                    jButtonOKActionPerformed(null);
                }
            }
        });
        jScrollPane1.setViewportView(jListStandards);

        jButtonOK.setText("OK");
        jButtonOK.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonOKActionPerformed(evt);
            }
        });

        jButtonCancel.setText("Cancel");
        jButtonCancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                // Explicitly cleared so Cancel always reports no choice.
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
                    .add(jLabel1)
                    .add(jScrollPane1, GroupLayout.DEFAULT_SIZE, 360, Short.MAX_VALUE)
                    .add(GroupLayout.TRAILING, layout.createSequentialGroup()
                        .add(jButtonOK)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(jButtonCancel)))
                .addContainerGap())
        );

        // OK and Cancel share a width; only the list grows on resize, starting from a preferred
        // 360 by 280.
        layout.linkSize(new Component[] {jButtonCancel, jButtonOK}, GroupLayout.HORIZONTAL);

        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(jLabel1)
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
        // Without a selection nothing happens and the dialog stays open.
        if (jListStandards.getSelectedIndex() < 0) {
            return;
        }
        CompositeStandard std = (CompositeStandard) jListStandards.getSelectedValue();
        if (loadEvents) {
            // Loading may take time, so a wait cursor is shown; the finally block restores the
            // default cursor on success, on failure and on the early return alike.
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            try {
                std.loadEvents();
            } catch (SQLException sql) {
                FrameRensaza.showStackError("SQL Error loading composite standard", sql, db);
                // Returning before selection is assigned keeps a failed load from being reported
                // as a choice; the dialog stays open for another try or for Cancel.
                return;
            } finally {
                setCursor(Cursor.getDefaultCursor());
            }
        }
        // Assigned only after the optional load has succeeded, so with loadEvents set the caller
        // gets a standard whose events are loaded.
        selection = std;
        setOK();
    }
}
