/*
 * Adapts a list of surface builders to a Swing table, where each row reads and edits one builder
 * in place, so edits change the builders the dialog later works with. The age-used column is
 * worked out on every read from the unit list given to the constructor. Name, type and age can be
 * edited, while age used and picks are read-only. The model announces only row updates from edits;
 * it does not notify the table when entries are added to or removed from scheme.
 */
package rensaza;

import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumnModel;

import model2.IGDUnit;
import model2.Surface;

import util.SB;

/**
 * Table model of the surfaces of a sequence scheme in DialogIGDScheme: one row per surface
 * builder, with name, type, age, the age used for a surface without one, and the number of well
 * picks of the surface. A surface without an age takes one from the unit of the same name in the
 * scheme being edited, as a stored surface does: a sequence boundary lies at the unit's lower age,
 * a maximum flooding surface a third of the way down the unit and other surfaces two thirds.
 */
public class SurfaceTableModel extends AbstractTableModel {

    /** Column titles */
    private static final String[] COLUMNS = {"Name", "Type", "Age (Ma)", "Age used (Ma)", "Picks"};
    private static final int NAME = 0;
    private static final int TYPE = 1;
    private static final int AGE = 2;
    private static final int AGE_USED = 3;
    private static final int PICKS = 4;

    /** The surfaces of the scheme being edited */
    final List<Surface.Builder> scheme = new ArrayList<Surface.Builder>();
    /** The units of the scheme being edited */
    private final List<IGDUnit.Builder> units;

    /**
     * @param units the units of the scheme being edited, from which surfaces without an age take
     * one
     */
    public SurfaceTableModel(List<IGDUnit.Builder> units) {
        this.units = units;
    }

    /**
     * Sets the look and editors of the table showing this model (through its sorter).
     *
     * @param table the table
     * @param typeCombo combo of the surface types, used to edit the type
     */
    void setupTable(JTable table, JComboBox typeCombo) {
        // Columns are looked up by model index, which matches the view only while the columns have
        // not been moved.
        SB.setTableHeaderBold(table);
        TableColumnModel columns = table.getColumnModel();
        // Type cells are edited with the given combo, whose items must be SurfaceType values,
        // because setValueAt ignores anything else.
        columns.getColumn(TYPE).setCellEditor(new DefaultCellEditor(typeCombo));
        columns.getColumn(NAME).setPreferredWidth(180);
        columns.getColumn(TYPE).setPreferredWidth(60);
        columns.getColumn(AGE).setPreferredWidth(80);
        columns.getColumn(AGE_USED).setPreferredWidth(80);
        columns.getColumn(PICKS).setPreferredWidth(40);
    }

    /**
     * The age of a surface, or for a surface without one the age derived from the unit of the
     * same name; 0 when there is neither.
     */
    private double getAgeUsed(Surface.Builder b) {
        // An age below 1E-6 counts as none. For example, a unit with upper age 10 and lower age 16
        // gives an SB surface 16, an MFS 10 + 6/3 = 12, and any other type 10 + 6 × 2/3 = 14.
        // Names match ignoring case and the first matching unit wins; with no match, the surface's
        // own age is returned.
        if (b.getAge() >= 1E-6) {
            return b.getAge();
        }
        for (IGDUnit.Builder unit : units) {
            if (unit.getName().equalsIgnoreCase(b.getName())) {
                double uAge = unit.getUage();
                double lAge = unit.getLage();
                if (b.getType() == Surface.SurfaceType.SB) {
                    return lAge;
                } else if (b.getType() == Surface.SurfaceType.MFS) {
                    return uAge + (lAge - uAge) / 3;
                }
                return uAge + (lAge - uAge) * 2 / 3;
            }
        }
        return b.getAge();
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
        switch (col) {
            case TYPE:
                return Surface.SurfaceType.class;
            case AGE:
            case AGE_USED:
                return Double.class;
            case PICKS:
                return Integer.class;
            default:
                return String.class;
        }
    }

    @Override
    public boolean isCellEditable(int row, int col) {
        return col == NAME || col == TYPE || col == AGE;
    }

    @Override
    public Object getValueAt(int row, int col) {
        Surface.Builder b = scheme.get(row);
        switch (col) {
            case NAME:
                return b.getName();
            case TYPE:
                return b.getType();
            case AGE:
                return b.getAge();
            case AGE_USED:
                return getAgeUsed(b);
            default:
                // Every column from PICKS on returns the builder's number of picks.
                return b.getNOccs();
        }
    }

    @Override
    public void setValueAt(Object value, int row, int col) {
        Surface.Builder b = scheme.get(row);
        switch (col) {
            case NAME:
                // A null name becomes empty and names are trimmed, which affects their matching to
                // units in getAgeUsed.
                b.name(value != null ? value.toString().trim() : "");
                break;
            case TYPE:
                // A value of another type is ignored, but the row update below is still fired.
                if (value instanceof Surface.SurfaceType) {
                    b.type((Surface.SurfaceType) value);
                }
                break;
            case AGE:
                if (value instanceof Number) {
                    b.age(((Number) value).doubleValue());
                }
                break;
            default:
                return;
        }
        // The whole row is refreshed because a change of name, type or age can change the age
        // used.
        fireTableRowsUpdated(row, row);
    }
}
