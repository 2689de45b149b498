/*
 * Lets the user pick one data source from those stored in the database, or add a new one first.
 * init loads every source into a list model and preselects the first, so OK works at once. Add
 * writes the new source and commits it straight away, apart from OK and Cancel, so cancelling
 * later does not undo an added source. The newly added source is appended to the list and
 * selected, so it can be chosen with OK at once. The chosen Source is left in selection, which
 * stays null when the dialog is cancelled.
 */
package rensaza;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.sql.SQLException;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

import model2.SBdb;
import model2.Source;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

import util.SBException;

/**
 * Chooses the data source (company, data set...) whose taxon names are being matched, from the
 * sources stored in the database; a new source can be added. On OK the chosen source is left in
 * selection (null on cancel).
 */
public class DialogSource extends SBDialog {

    /** The chosen source, or null */
    Source selection = null;

    /**
     * Used to load the sources, to add new ones, and to commit or roll back that write.
     */
    private final SBdb db;
    /**
     * Holds Source objects only; the JList shows each one through its toString.
     */
    private final DefaultListModel listModel = new DefaultListModel();

    private JButton jButtonAdd;
    private JButton jButtonCancel;
    private JButton jButtonOK;
    private JLabel jLabelID;
    private JLabel jLabelName;
    private JLabel jLabelSources;
    private JList jListSources;
    private JPanel jPanelNew;
    private JScrollPane jScrollPane1;
    private JTextField jTextFieldID;
    private JTextField jTextFieldName;

    /**
     * @param db the database holding the sources
     */
    public DialogSource(Dialog parent, boolean modal, SBdb db) throws SQLException {
        super(parent, modal);
        this.db = db;
        initComponents();
        init();
    }

    private void init() throws SQLException {
        setTitle("Data Source");
        // The list keeps the order in which Source.loadAll returns the sources.
        for (Source source : Source.loadAll(db)) {
            listModel.addElement(source);
        }
        // With no stored sources nothing is selected, and OK asks the user to pick one, so a
        // source must be added first.
        if (!listModel.isEmpty()) {
            jListSources.setSelectedIndex(0);
        }
        // Enter in the dialog presses OK.
        getRootPane().setDefaultButton(jButtonOK);
    }

    private void initComponents() {
        jLabelSources = new JLabel();
        jScrollPane1 = new JScrollPane();
        jListSources = new JList();
        jPanelNew = new JPanel();
        jLabelID = new JLabel();
        jTextFieldID = new JTextField();
        jLabelName = new JLabel();
        jTextFieldName = new JTextField();
        jButtonAdd = new JButton();
        jButtonOK = new JButton();
        jButtonCancel = new JButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

        jLabelSources.setText("Data sources (ID, name):");

        jListSources.setModel(listModel);
        jListSources.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        jListSources.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent evt) {
                // A double click acts as OK only when an item is selected; the null event is never
                // read.
                if (evt.getClickCount() == 2 && jListSources.getSelectedIndex() >= 0) {
                    jButtonOKActionPerformed(null);
                }
            }
        });
        jScrollPane1.setViewportView(jListSources);

        jPanelNew.setBorder(BorderFactory.createTitledBorder("New source"));

        jLabelID.setText("ID:");
        jTextFieldID.setColumns(10);

        jLabelName.setText("Name:");

        jButtonAdd.setText("Add");
        jButtonAdd.setToolTipText("Add a new data source to the database");
        jButtonAdd.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonAddActionPerformed(evt);
            }
        });

        GroupLayout jPanelNewLayout = new GroupLayout(jPanelNew);
        jPanelNew.setLayout(jPanelNewLayout);
        jPanelNewLayout.setHorizontalGroup(
            jPanelNewLayout.createParallelGroup(GroupLayout.LEADING)
            .add(jPanelNewLayout.createSequentialGroup()
                .addContainerGap()
                .add(jLabelID)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jTextFieldID, GroupLayout.PREFERRED_SIZE, 70, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.UNRELATED)
                .add(jLabelName)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jTextFieldName, GroupLayout.DEFAULT_SIZE, 150, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jButtonAdd)
                .addContainerGap())
        );
        jPanelNewLayout.setVerticalGroup(
            jPanelNewLayout.createParallelGroup(GroupLayout.LEADING)
            .add(jPanelNewLayout.createSequentialGroup()
                .add(jPanelNewLayout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabelID)
                    .add(jTextFieldID, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .add(jLabelName)
                    .add(jTextFieldName, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .add(jButtonAdd))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        jButtonOK.setText("OK");
        jButtonOK.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonOKActionPerformed(evt);
            }
        });

        jButtonCancel.setText("Cancel");
        jButtonCancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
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
                    .add(jLabelSources)
                    .add(jScrollPane1, GroupLayout.DEFAULT_SIZE, 380, Short.MAX_VALUE)
                    .add(jPanelNew, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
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
                .add(jLabelSources)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jScrollPane1, GroupLayout.DEFAULT_SIZE, 220, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.UNRELATED)
                .add(jPanelNew, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.UNRELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jButtonOK)
                    .add(jButtonCancel))
                .addContainerGap())
        );

        pack();
    }

    /**
     * Stores the new source and selects it.
     */
    private void jButtonAddActionPerformed(ActionEvent evt) {
        try {
            // The ID is passed as typed while the name is trimmed. An SBException from Source.add
            // is shown as a warning, and both fields keep their text so the user can correct it.
            Source source = Source.add(db, jTextFieldID.getText(), jTextFieldName.getText().trim());
            // Committed before the list is updated, so the list never shows a source whose write
            // failed.
            db.commit();
            listModel.addElement(source);
            // Selecting and scrolling to the new entry lets OK take it directly.
            jListSources.setSelectedValue(source, true);
            // The fields are cleared only after a successful add.
            jTextFieldID.setText("");
            jTextFieldName.setText("");
        } catch (SBException sbe) {
            JOptionPane.showMessageDialog(this, sbe.getMessage(), getTitle(), JOptionPane.WARNING_MESSAGE);
        } catch (SQLException sql) {
            // On an SQL failure the transaction is rolled back and the error is shown. The list is
            // unchanged, because addElement was never reached.
            db.doRollback();
            FrameRensaza.showStackError("SQL Error", sql, db);
        }
    }

    private void jButtonOKActionPerformed(ActionEvent evt) {
        // Without a selection the user is asked for one and the dialog stays open.
        if (jListSources.getSelectedIndex() < 0) {
            JOptionPane.showMessageDialog(this, "Select a data source", getTitle(), JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        // The cast holds because only Source objects are ever put into listModel.
        selection = (Source) jListSources.getSelectedValue();
        setOK();
    }
}
