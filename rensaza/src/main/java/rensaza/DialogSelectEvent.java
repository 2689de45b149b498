/*
 * Lets the user pick one event from a list, either passed in or read from the database, with a
 * text field that narrows the table as they type. Both constructors build the widgets first, then
 * fill events and call init, which sorts the list, applies the starting filter text and preselects
 * the current event. Every edit of the filter field calls filter, which rebuilds the shown list of
 * the table model from events and refreshes the table and the count label. OK, Enter or a double
 * click reads the selected row back out of shown into selection.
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
import java.util.Collections;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.WindowConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.AbstractTableModel;

import model2.SBEvent;
import model2.SBdb;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

import util.SB;
import util.SBException;

/**
 * Chooses one event of the event dictionary, from a given list or from all the events of the
 * database, narrowed by a name filter. On OK selection holds the chosen event; otherwise it stays
 * null.
 */
public class DialogSelectEvent extends SBDialog {

    /** The chosen event; null when cancelled */
    SBEvent selection = null;

    /**
     * Every event offered, sorted by SBEvent's own ordering in init; filter never changes it, it
     * only copies from it.
     */
    private final List<SBEvent> events = new ArrayList<SBEvent>();
    /**
     * Backs the table; its shown list is rebuilt by filter, and the table rows are its entries in
     * the same order because no row sorter is set, which the OK handler relies on.
     */
    private final EventTableModel eventModel = new EventTableModel();

    /** The events passing the filter */
    private static class EventTableModel extends AbstractTableModel {

        /**
         * Column headers; getValueAt switches on the same indexes, so a new column needs an entry
         * here and a case there.
         */
        private static final String[] COLUMNS = {"Event", "Type", "Taxon", "Description"};
        /**
         * Subset of events passing the filter, kept in the order of events; written only by
         * filter, read by the table, init and the OK handler.
         */
        final List<SBEvent> shown = new ArrayList<SBEvent>();

        public int getRowCount() {
            return shown.size();
        }

        public int getColumnCount() {
            return COLUMNS.length;
        }

        @Override
        public String getColumnName(int column) {
            return COLUMNS[column];
        }

        public Object getValueAt(int row, int column) {
            SBEvent event = shown.get(row);
            // A null taxon or description shows as an empty cell rather than the text null; any
            // column past 2 falls through to the description.
            switch (column) {
                case 0:
                    return event.getName();
                case 1:
                    return event.isSingle() ? "Single" : "Paired";
                case 2:
                    return event.getTaxon() != null ? event.getTaxon().toString() : "";
                default:
                    return event.getEvDesc() != null ? event.getEvDesc() : "";
            }
        }
    }

    /**
     * Chooses from the given events.
     */
    public DialogSelectEvent(Frame parent, boolean modal, SBdb db, List<SBEvent> list) {
        super(parent, modal);
        initComponents();
        // The events are copied into this dialog's own list, so sorting in init leaves the
        // caller's list in its order.
        events.addAll(list);
        init(null, "");
    }

    /**
     * Chooses from all the events of the database.
     * @param current the event chosen so far, or null
     * @param name name to filter the events by at first, or null
     */
    public DialogSelectEvent(Dialog parent, boolean modal, SBdb db, SBEvent current, String name)
            throws SQLException, SBException {
        super(parent, modal);
        // Widgets first: filling the filter field in init fires its listener, which calls filter
        // and needs the table and the count label created here.
        initComponents();
        events.addAll(db.getSBEvents(true));
        init(current, name);
    }

    private void init(SBEvent current, String name) {
        setTitle("Select Event");
        // Sorted before filtering, so shown, copied in this order, comes out sorted too.
        Collections.sort(events);
        jTableEvents.getColumnModel().getColumn(0).setPreferredWidth(220);
        jTableEvents.getColumnModel().getColumn(1).setPreferredWidth(60);
        jTableEvents.getColumnModel().getColumn(2).setPreferredWidth(200);
        jTableEvents.getColumnModel().getColumn(3).setPreferredWidth(200);
        SB.setTableHeaderBold(jTableEvents);
        // Setting the text may already run filter through the document listener; the explicit call
        // below makes sure it also runs when the text stays empty and no event fires.
        jTextFieldFilter.setText(name != null ? name.trim() : "");
        filter();
        // indexOf uses SBEvent equality and gives -1 when current is filtered out or is not among
        // the events at all.
        int row = eventModel.shown.indexOf(current);
        if (row < 0 && current != null) {
            // The current event is always offered, even when the filter would hide it.
            jTextFieldFilter.setText("");
            // Clearing the field fires removeUpdate, which reruns filter at once, so this search
            // sees every event; if current is not among events at all, row stays -1.
            row = eventModel.shown.indexOf(current);
        }
        if (row >= 0) {
            jTableEvents.setRowSelectionInterval(row, row);
            jTableEvents.scrollRectToVisible(jTableEvents.getCellRect(row, 0, true));
        } else if (eventModel.shown.size() == 1) {
            // With no current row but a single match, that match is preselected so Enter picks it
            // at once.
            jTableEvents.setRowSelectionInterval(0, 0);
        }
        // Enter in the dialog presses OK.
        getRootPane().setDefaultButton(jButtonOK);
    }

    /** Shows the events whose name holds the filter text, ignoring case */
    private void filter() {
        // Example: with the field holding " ab ", text is "AB", so an event named Slab matches and
        // one named Lime does not; an event with a null name only passes an empty filter.
        String text = jTextFieldFilter.getText().trim().toUpperCase();
        eventModel.shown.clear();
        for (SBEvent event : events) {
            if (text.isEmpty() || (event.getName() != null && event.getName().toUpperCase().contains(text))) {
                eventModel.shown.add(event);
            }
        }
        // Tells the table its whole content changed, which also drops any row selection, so init
        // selects only after filtering.
        eventModel.fireTableDataChanged();
        // Reads, for example, "3 of 120 events": the rows passing the filter, then the full list
        // size.
        jLabelCount.setText(eventModel.shown.size() + " of " + events.size() + " events");
    }

    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">
    private void initComponents() {

        jLabelFilter = new JLabel();
        jTextFieldFilter = new JTextField();
        jScrollPaneEvents = new JScrollPane();
        jTableEvents = new JTable();
        jLabelCount = new JLabel();
        jButtonOK = new JButton();
        jButtonCancel = new JButton();

        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        jLabelFilter.setText("Name contains:");
        // Any edit of the field, typing, deleting or pasting, refilters straight away.
        jTextFieldFilter.getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent evt) {
                filter();
            }

            public void removeUpdate(DocumentEvent evt) {
                filter();
            }

            public void changedUpdate(DocumentEvent evt) {
                filter();
            }
        });

        jTableEvents.setModel(eventModel);
        // One row at most, so getSelectedRow in the OK handler names the one chosen event.
        jTableEvents.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        jTableEvents.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent evt) {
                // The first click of the pair has already selected the row, so a double click acts
                // as selecting it and pressing OK.
                if (evt.getClickCount() == 2 && jTableEvents.getSelectedRow() >= 0) {
                    jButtonOKActionPerformed(null);
                }
            }
        });
        jScrollPaneEvents.setViewportView(jTableEvents);

        jLabelCount.setText("0 events");

        jButtonOK.setText("OK");
        jButtonOK.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonOKActionPerformed(evt);
            }
        });

        jButtonCancel.setText("Cancel");
        jButtonCancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                // Cancel reports no event even if one was set earlier.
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
                    .add(layout.createSequentialGroup()
                        .add(jLabelFilter)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(jTextFieldFilter, GroupLayout.DEFAULT_SIZE, 300, Short.MAX_VALUE))
                    .add(jScrollPaneEvents, GroupLayout.DEFAULT_SIZE, 600, Short.MAX_VALUE)
                    .add(layout.createSequentialGroup()
                        .add(jLabelCount)
                        .addPreferredGap(LayoutStyle.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .add(jButtonOK)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(jButtonCancel)))
                .addContainerGap())
        );

        // Both buttons take the wider of their two widths.
        layout.linkSize(new Component[] {jButtonCancel, jButtonOK}, GroupLayout.HORIZONTAL);

        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabelFilter)
                    .add(jTextFieldFilter, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jScrollPaneEvents, GroupLayout.DEFAULT_SIZE, 300, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.UNRELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabelCount)
                    .add(jButtonOK)
                    .add(jButtonCancel))
                .addContainerGap())
        );

        pack();
    }// </editor-fold>

    private void jButtonOKActionPerformed(ActionEvent evt) {
        int row = jTableEvents.getSelectedRow();
        // With nothing selected a message asks for a choice and the dialog stays open, selection
        // unchanged.
        if (row < 0) {
            JOptionPane.showMessageDialog(this, "Select an event", getTitle(), JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        // The table row index is also the index into shown, and selection is set before setOK
        // runs.
        selection = eventModel.shown.get(row);
        setOK();
    }

    // Variables declaration - do not modify
    private JButton jButtonCancel;
    private JButton jButtonOK;
    private JLabel jLabelCount;
    private JLabel jLabelFilter;
    private JScrollPane jScrollPaneEvents;
    private JTable jTableEvents;
    private JTextField jTextFieldFilter;
    // End of variables declaration
}
