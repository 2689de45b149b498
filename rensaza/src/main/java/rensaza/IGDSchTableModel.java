/*
 * Presents a list of unit builders as a seven-column Swing table and writes each edit straight
 * back into its builder. setupTable fills the level combo from the scheme type's hierarchy count
 * and installs a colour renderer and a colour-chooser editor. getValueAt and setValueAt map column
 * indices to builder getters and setters. Rows come from the package-visible scheme list, which
 * this class never adds to or removes from. Only setValueAt fires an event, and only for a single
 * cell.
 */
package rensaza;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractCellEditor;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;

import model2.IGDIntervalZone;
import model2.IGDUnit;

import util.SB;

/**
 * Table model of the units of an interpretation scheme in DialogIGDScheme: one row per unit
 * builder, with name, abbreviation, hierarchy level, upper and lower age, colour and the number of
 * well intervals using the unit. All but the last column can be edited; the colour is chosen in a
 * colour chooser.
 */
public class IGDSchTableModel extends AbstractTableModel {

    /** Column titles */
    private static final String[] COLUMNS = {"Name", "Abbreviation", "Level", "Upper age (Ma)", "Lower age (Ma)",
        "Colour", "Uses"};
    /**
     * Column indices; they must stay in the same order as COLUMNS.
     */
    private static final int NAME = 0;
    private static final int ABR = 1;
    private static final int HIER = 2;
    private static final int UAGE = 3;
    private static final int LAGE = 4;
    private static final int COLOUR = 5;
    private static final int USES = 6;

    /** IGD type of the scheme: 2 lithostrat, 3 chronostrat, 4 biozone, 10 sequence */
    final int igdType;
    /** The units of the scheme being edited */
    final List<IGDUnit.Builder> scheme = new ArrayList<IGDUnit.Builder>();

    /**
     * @param igdType IGD type of the scheme
     */
    public IGDSchTableModel(int igdType) {
        this.igdType = igdType;
    }

    /**
     * Sets the look and editors of the table showing this model (through its sorter): the
     * hierarchy levels of the scheme type in the level combo, and the colour column shown and
     * chosen as a colour.
     *
     * @param table the table
     * @param hierComboBox combo used to edit the hierarchy level
     */
    void setupTable(JTable table, JComboBox hierComboBox) {
        SB.setTableHeaderBold(table);
        hierComboBox.removeAllItems();
        // The count comes from IGDIntervalZone and is clamped to 1, so the combo always offers at
        // least level 1 even when the count is 0 or negative.
        int nHier = Math.max(1, IGDIntervalZone.getNHier(igdType, true));
        for (int i = 1; i <= nHier; i++) {
            hierComboBox.addItem(i);
        }
        TableColumnModel columns = table.getColumnModel();
        // TableColumnModel indices are view positions, so these lookups rely on the columns not
        // having been moved when setupTable runs.
        columns.getColumn(HIER).setCellEditor(new DefaultCellEditor(hierComboBox));
        // The Colour column replaces JTable's default handling with a swatch renderer and a
        // chooser-based editor.
        columns.getColumn(COLOUR).setCellRenderer(new ColourRenderer());
        columns.getColumn(COLOUR).setCellEditor(new ColourEditor());
        columns.getColumn(NAME).setPreferredWidth(180);
        columns.getColumn(ABR).setPreferredWidth(80);
        columns.getColumn(HIER).setPreferredWidth(40);
        columns.getColumn(UAGE).setPreferredWidth(80);
        columns.getColumn(LAGE).setPreferredWidth(80);
        columns.getColumn(COLOUR).setPreferredWidth(50);
        columns.getColumn(USES).setPreferredWidth(40);
    }

    @Override
    public int getRowCount() {
        return scheme.size();
    }

    @Override
    public int getColumnCount() {
        return COLUMNS.length;
    }

    @Override
    public String getColumnName(int col) {
        return COLUMNS[col];
    }

    @Override
    public Class<?> getColumnClass(int col) {
        // JTable picks its default renderers and editors from these classes. Integer and Double
        // columns get number editors that parse the typed text, so setValueAt receives a Number,
        // or null when the text is empty.
        switch (col) {
            case HIER:
            case USES:
                return Integer.class;
            case UAGE:
            case LAGE:
                return Double.class;
            case COLOUR:
                return Color.class;
            default:
                return String.class;
        }
    }

    @Override
    public boolean isCellEditable(int row, int col) {
        // Uses is a count read from the builder, so it is the only column that cannot be edited.
        return col != USES;
    }

    @Override
    public Object getValueAt(int row, int col) {
        IGDUnit.Builder b = scheme.get(row);
        switch (col) {
            case NAME:
                return b.getName();
            case ABR:
                return b.getAbr();
            case HIER:
                return b.getHier();
            case UAGE:
                return b.getUage();
            case LAGE:
                return b.getLage();
            case COLOUR:
                return b.getColour();
            default:
                // Every other index falls through to here, so the USES column reads getNOccs.
                return b.getNOccs();
        }
    }

    @Override
    public void setValueAt(Object value, int row, int col) {
        IGDUnit.Builder b = scheme.get(row);
        switch (col) {
            case NAME:
                // A null from the editor is stored as an empty string rather than passed on to the
                // builder.
                b.name(value != null ? value.toString() : "");
                break;
            case ABR:
                b.abr(value != null ? value.toString() : "");
                break;
            case HIER:
                // Anything that is not a Number, including null, is ignored and the builder keeps
                // its old level; the ages below follow the same rule.
                if (value instanceof Number) {
                    b.hier(((Number) value).intValue());
                }
                break;
            case UAGE:
                if (value instanceof Number) {
                    b.uAge(((Number) value).doubleValue());
                }
                break;
            case LAGE:
                if (value instanceof Number) {
                    b.lAge(((Number) value).doubleValue());
                }
                break;
            case COLOUR:
                if (value instanceof Color) {
                    b.colour((Color) value);
                }
                break;
            default:
                // USES or any unknown column changes nothing, so no event is fired.
                return;
        }
        // Fired for every handled column, even when a non-Number value was ignored; the cell then
        // simply redraws its unchanged value.
        fireTableCellUpdated(row, col);
    }

    /** Shows a colour cell filled with the colour */
    private static class ColourRenderer extends JLabel implements TableCellRenderer {

        ColourRenderer() {
            // A JLabel is transparent by default; making it opaque lets its background, the unit
            // colour, be painted.
            setOpaque(true);
        }

        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                boolean hasFocus, int row, int column) {
            // Any non-Color value, such as null, is shown as white.
            Color colour = value instanceof Color ? (Color) value : Color.WHITE;
            setBackground(colour);
            // The border is drawn in the selection or table background, so the selection still
            // shows as a frame around the swatch: 2 pixels top and bottom, 4 pixels left and
            // right.
            setBorder(javax.swing.BorderFactory.createMatteBorder(2, 4, 2, 4,
                    isSelected ? table.getSelectionBackground() : table.getBackground()));
            setToolTipText("RGB " + colour.getRed() + ", " + colour.getGreen() + ", " + colour.getBlue());
            return this;
        }
    }

    /** Edits a colour cell in a colour chooser */
    private static class ColourEditor extends AbstractCellEditor implements TableCellEditor, ActionListener {

        /**
         * The button is the editing component, and pressing it opens the chooser.
         */
        private final JButton button = new JButton();
        private Color colour = Color.WHITE;

        ColourEditor() {
            button.setBorderPainted(false);
            button.addActionListener(this);
        }

        /**
         * Opens a modal chooser that starts from the cell's colour. OK stores the choice and stops
         * editing, so JTable passes getCellEditorValue to setValueAt. Cancel returns null, which
         * cancels editing and leaves the cell unchanged.
         */
        public void actionPerformed(ActionEvent e) {
            Color chosen = JColorChooser.showDialog(button, "Unit colour", colour);
            if (chosen != null) {
                colour = chosen;
                stopCellEditing();
            } else {
                cancelCellEditing();
            }
        }

        public Object getCellEditorValue() {
            return colour;
        }

        public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row,
                int column) {
            // Reset each time editing starts so a previous cell's colour never carries over into
            // the next edit.
            colour = value instanceof Color ? (Color) value : Color.WHITE;
            button.setBackground(colour);
            return button;
        }
    }
}
