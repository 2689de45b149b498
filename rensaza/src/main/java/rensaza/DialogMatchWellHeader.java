/*
 * Shows a three-column table that sets each header field of a workspace well beside the same field
 * of its linked database well. Each workspace value is coloured by how it compares with the
 * database value. HeaderTableModel reads both headers once and formats each field with text.
 * getValueAt and getStatus share that formatting, so the comparison uses the displayed strings.
 * The Exclude action copies database values into the workspace header for the selected rows
 * through exclude, then asks the well to update its header status. Without a link there is nothing
 * to compare against, so every value shows as not stored and Exclude is disabled.
 */
package rensaza;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.sql.SQLException;

import javax.swing.JOptionPane;
import javax.swing.table.AbstractTableModel;

import model2.SBdb;
import model2.WellHeader;
import model2.WsWell;

import util.SB;
import util.SBException;
import util.SbugsStatus;
import util.SbugsStatusRenderer;
import util.StringStatus;

/**
 * Compares the header of a workspace well, field by field, with the header of the database well
 * it is matched to. A workspace value is green when it equals the database value, blue when it is
 * new (the database has none) and red when it differs from a database value. Saving the well
 * writes the workspace header into the database; an excluded field takes the database value in the
 * workspace, so it is left as it is.
 */
public class DialogMatchWellHeader extends SBDialog {

    private final WsWell well; //workspace well whose header is shown
    /** The header fields; FrameOrganiser excludes the conflicting ones before a save */
    final HeaderTableModel model;

    /**
     * The fields of the header, one a row: the field, the workspace value and the database value.
     */
    static class HeaderTableModel extends AbstractTableModel {

        static final String[] colTitles = {"Field", "Workspace", "Database"};
        /**
         * Row numbers index fields; text and exclude switch on the same numbers, so all three must
         * keep the same order.
         */
        static final String[] fields = {"Well name", "Well code", "Country", "Description", "Units", "Type",
            "TD", "Datum elevation", "Datum type", "Kick-off depth"};
        /**
         * The workspace well's own header object, which exclude writes into.
         */
        private final WellHeader wsHeader;
        private final WellHeader dbHeader; // null when the well is not matched

        HeaderTableModel(WsWell well) {
            // Both headers are taken once here, so a link made or removed after the model is built
            // is not seen by it.
            wsHeader = well.getHeader();
            dbHeader = well.getLink() != null ? well.getLink().getHeader() : null;
        }

        public int getRowCount() {
            return fields.length;
        }

        public int getColumnCount() {
            return colTitles.length;
        }

        @Override
        public String getColumnName(int column) {
            return colTitles[column];
        }

        @Override
        public Class<?> getColumnClass(int column) {
            // Only the workspace column carries a state colour; the field name and the database
            // value are plain strings.
            return column == 1 ? StringStatus.class : String.class;
        }

        public Object getValueAt(int row, int column) {
            switch (column) {
                case 0:
                    return fields[row];
                case 1:
                    return new StringStatus(text(wsHeader, row), getStatus(row));
                default:
                    // An unmatched well leaves the whole database column blank.
                    return dbHeader != null ? text(dbHeader, row) : null;
            }
        }

        /**
         * STORED when both headers hold the same value, NOTSTORED when the database has no value
         * (or the well is not matched), CONFLICT when the database value differs.
         */
        private Color getStatus(int row) {
            if (dbHeader == null) {
                return SbugsStatus.NOTSTORED;
            }
            // Both sides are trimmed and compared ignoring case, so "Norway " and "norway" count
            // as the same, and two empty values also count as the same.
            String wsText = text(wsHeader, row).trim();
            String dbText = text(dbHeader, row).trim();
            if (wsText.equalsIgnoreCase(dbText)) {
                return SbugsStatus.STORED;
            }
            // A value against an empty database value is new data rather than a conflict.
            return dbText.isEmpty() ? SbugsStatus.NOTSTORED : SbugsStatus.CONFLICT;
        }

        /** The value of a field as shown; an unset number or datum type is empty. */
        private String text(WellHeader h, int row) {
            // Every field becomes a string, so the table and the comparison treat numbers, codes
            // and text alike.
            switch (row) {
                case 0:
                    return h.getWellName();
                case 1:
                    return h.getWellCode();
                case 2:
                    return h.getCountry();
                case 3:
                    return h.getDescrip();
                case 4:
                    // Any units code other than 'F' shows as Metres, and any type other than 'O'
                    // shows as Well, so two different unusual codes display and compare as equal.
                    return h.getWellUnits() == 'F' ? "Feet" : "Metres";
                case 5:
                    return h.getType() == 'O' ? "Outcrop" : "Well";
                case 6:
                    // TD and kick-off depth are formatted with the header's own section type,
                    // while the datum elevation always uses 'W'.
                    return depth(h.getTD(), h.getType());
                case 7:
                    return depth(h.getRTE(), 'W');
                case 8:
                    // Datum codes 1 to 3 pick a string by position, so code 2 gives SL; any other
                    // code shows empty.
                    return h.getDatum() >= 1 && h.getDatum() <= 3 ? new String[] {"KB", "SL", "SB"}[h.getDatum() - 1] : "";
                default:
                    return depth(h.getKicko(), h.getType());
            }
        }

        /** A depth held in metres, shown in the depth units of the workspace well */
        private String depth(double metres, char sectionType) {
            // A zero depth means unset and shows empty. Both headers are formatted in the
            // workspace well's units, so a database depth is shown and compared in the same units
            // as the workspace value.
            return metres == 0 ? "" : SB.getDepthString(metres, wsHeader.getWellUnits(), 2, sectionType).trim();
        }

        /**
         * The workspace header takes the database values of the given rows, so those fields are
         * not changed when the well is saved. Nothing happens for a well that is not matched.
         */
        void exclude(int[] rows) {
            // Without a database header there are no values to copy.
            if (dbHeader == null) {
                return;
            }
            // The rows come straight from the table's selection; this table has no sorter, so view
            // rows are model rows.
            for (int row : rows) {
                switch (row) {
                    case 0:
                        wsHeader.setWellName(dbHeader.getWellName());
                        break;
                    case 1:
                        wsHeader.setWellCode(dbHeader.getWellCode());
                        break;
                    case 2:
                        wsHeader.setCountry(dbHeader.getCountry());
                        break;
                    case 3:
                        wsHeader.setDescrip(dbHeader.getDescrip());
                        break;
                    case 4:
                        wsHeader.setWellUnits(dbHeader.getWellUnits());
                        break;
                    case 5:
                        wsHeader.setType(dbHeader.getType());
                        break;
                    case 6:
                        wsHeader.setTD(dbHeader.getTD());
                        break;
                    case 7:
                        wsHeader.setRTE(dbHeader.getRTE());
                        break;
                    case 8:
                        wsHeader.setDatum(dbHeader.getDatum());
                        break;
                    default:
                        wsHeader.setKicko(dbHeader.getKicko());
                        break;
                }
            }
            // Firing the change makes getStatus run again; an excluded row now holds the database
            // value and turns to the stored colour.
            fireTableDataChanged();
        }
    }

    /**
     * @param ws the workspace of the well
     * @param db the database of the matched well
     * @param well the workspace well whose header is compared with its matched well
     */
    public DialogMatchWellHeader(java.awt.Frame parent, boolean modal, SBdb ws, SBdb db, WsWell well) {
        super(parent, modal);
        this.well = well;
        // The model must exist before initComponents, which hands it to the table.
        model = new HeaderTableModel(well);
        initComponents();
        init();
    }

    private void init() {
        setTitle("Well Header: " + well.getWellName() + (well.getLink() == null ? " (not matched)" : ""));
        SB.setTableHeaderBold(jTableHeader);
        jTableHeader.setDefaultRenderer(StringStatus.class, new SbugsStatusRenderer());
        jTableHeader.getTableHeader().setReorderingAllowed(false);
        // Exclude is disabled for an unmatched well, where exclude would do nothing anyway.
        jButtonExclude.setEnabled(well.getLink() != null);
        getRootPane().setDefaultButton(jButtonClose);
    }

    private void initComponents() {

        jLabel1 = new javax.swing.JLabel();
        jScrollPane1 = new javax.swing.JScrollPane();
        jTableHeader = new javax.swing.JTable();
        jButtonExclude = new javax.swing.JButton();
        jButtonClose = new javax.swing.JButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

        jLabel1.setText("Red workspace values differ from the database; excluded fields keep their database values.");

        jTableHeader.setModel(model);
        jScrollPane1.setViewportView(jTableHeader);

        jButtonExclude.setText("Exclude");
        jButtonExclude.setToolTipText("Keep the database values of the selected fields");
        jButtonExclude.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonExcludeActionPerformed(evt);
            }
        });

        jButtonClose.setText("Close");
        jButtonClose.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                dispose();
            }
        });

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jLabel1)
                    .addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 520, Short.MAX_VALUE)
                    .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addComponent(jButtonExclude)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jButtonClose)))
                .addContainerGap())
        );

        layout.linkSize(javax.swing.SwingConstants.HORIZONTAL, new Component[] {jButtonClose, jButtonExclude});

        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabel1)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 200, Short.MAX_VALUE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jButtonExclude)
                    .addComponent(jButtonClose))
                .addContainerGap())
        );

        pack();
    }

    private void jButtonExcludeActionPerformed(ActionEvent evt) {
        int[] rows = jTableHeader.getSelectedRows();
        // With nothing selected, a message is shown and nothing changes.
        if (rows.length == 0) {
            JOptionPane.showMessageDialog(this, "No fields selected", getTitle(), JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        try {
            // The header is changed first, so updateHeaderStatus works from the values just
            // copied. If it then fails, the error is shown but the copied values stay in the
            // workspace header.
            model.exclude(rows);
            well.updateHeaderStatus();
        } catch (SQLException sql) {
            SB.showStackError("SQL Error", sql);
        } catch (SBException sbe) {
            SB.showStackError("Error", sbe);
        }
    }

    // Variables declaration - do not modify
    private javax.swing.JButton jButtonClose;
    private javax.swing.JButton jButtonExclude;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JTable jTableHeader;
    // End of variables declaration
}
