/*
 * Turns the first sheet of an Excel workbook into a list of unit builders for a scheme. read
 * locates the heading row and maps column keys to column indexes through GenericReaderXLS. It then
 * walks every later non-blank row, filling an IGDUnit.Builder with name, abbreviation, level, ages
 * and colour. Ages pass through age, which accepts numeric, formula or text cells, and colour text
 * passes through parseColour. The first bad row ends the read with an error naming the sheet and
 * row, and the workbook is closed on every path.
 */
package model2;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

import util.SBException;

/**
 * Reads the units of a stratigraphic scheme from the first sheet of an Excel workbook. The first
 * non-empty row names the columns, found by heading ignoring case, spaces and punctuation: Name
 * (or Unit), Abbreviation, Level (a number or a level name such as "Stage"), Upper age, Lower age
 * (in Ma) and Colour ("r,g,b", "r/g/b" or "#rrggbb"). Only the name is needed; a unit without a
 * level takes the usual level of the scheme type.
 */
public class IGDSchemeXLSReader {

    /** Column keys, each followed by the headings that name the column. */
    static final String[][] COLUMNS = {
        {"NAME", "NAME", "UNIT", "UNITNAME"},
        {"ABR", "ABBREVIATION", "ABR", "ABBREV"},
        {"LEVEL", "LEVEL", "HIERARCHY", "HIER"},
        {"UAGE", "UPPERAGE", "TOPAGE", "UAGE"},
        {"LAGE", "LOWERAGE", "BASEAGE", "LAGE"},
        {"COLOUR", "COLOUR", "COLOR"},
    };

    /**
     * No instances are made; all work is done through the static methods.
     */
    private IGDSchemeXLSReader() {
    }

    /**
     * Read the units of the first sheet, in sheet order, as builders for units of a scheme of the
     * given type in db. The units are not checked against each other.
     * @param igdType 2 lithostrat, 3 chronostrat, 4 biozone, 10 sequence
     * @throws SBException if the sheet has no name column, or naming the first row that cannot be
     * read
     * @throws InvalidFormatException if the file is not an Excel workbook
     * @throws SQLException declared for the scheme dialog, which reports database errors of a read;
     * none is thrown now
     */
    public static List<IGDUnit.Builder> read(SBdb db, File file, int igdType)
            throws IOException, InvalidFormatException, SBException, SQLException {
        // Units are appended as rows are met, so the list keeps sheet order.
        List<IGDUnit.Builder> units = new LinkedList<>();
        Workbook wb = GenericReaderXLS.openWorkbook(file);
        try {
            Sheet sheet = wb.getSheetAt(0);
            Row hdg = GenericReaderXLS.headingRow(sheet);
            // headings is only called when a heading row exists. A null map, or one without NAME,
            // ends the read before any data row is read, so the loop below can rely on cols
            // holding NAME.
            Map<String, Integer> cols = hdg != null ? GenericReaderXLS.headings(hdg, COLUMNS) : null;
            if (cols == null || !cols.containsKey("NAME")) {
                throw new SBException("Sheet '" + sheet.getSheetName() + "' has no name column");
            }
            DataFormatter formatter = new DataFormatter();
            FormulaEvaluator evaluator = wb.getCreationHelper().createFormulaEvaluator();
            for (Row row : sheet) {
                // The heading row and anything above it are skipped, and so are blank rows, so an
                // empty line between units never stops the read.
                if (row.getRowNum() <= hdg.getRowNum() || GenericReaderXLS.isBlank(row)) {
                    continue;
                }
                try {
                    // For optional columns absent from the sheet, cols.get gives a null index,
                    // which is passed on as it is.
                    String name = GenericReaderXLS.cellText(row, cols.get("NAME"), formatter, evaluator);
                    if (name == null) {
                        throw new SBException("no unit name");
                    }
                    IGDUnit.Builder b = new IGDUnit.Builder(db).name(name);
                    b.abr(GenericReaderXLS.cellText(row, cols.get("ABR"), formatter, evaluator));
                    String level = GenericReaderXLS.cellText(row, cols.get("LEVEL"), formatter, evaluator);
                    // A level cell is parsed against the scheme type, so the same text can give
                    // different levels in different scheme types; an empty cell takes the default
                    // hierarchy of that type.
                    b.hier(level != null ? GenericReaderXLS.parseLevel(igdType, level) : IGDIntervalZone.getDefaultHier(igdType));
                    // age already rejects negative values, so Builder.age always accepts what it
                    // gets here; an empty age cell gives 0.
                    b.age(age(row, cols.get("UAGE"), formatter, evaluator), age(row, cols.get("LAGE"), formatter, evaluator));
                    String colour = GenericReaderXLS.cellText(row, cols.get("COLOUR"), formatter, evaluator);
                    if (colour != null) {
                        b.colour(parseColour(colour));
                    }
                    units.add(b);
                } catch (SBException | IllegalArgumentException e) {
                    throw GenericReaderXLS.rowError(sheet, row, e);
                }
            }
        } finally {
            // Runs even when a row error is thrown, so the file is never left open.
            wb.close();
        }
        return units;
    }

    /** @return the age in Ma in a cell, 0 for an empty cell */
    private static double age(Row row, Integer col, DataFormatter formatter, FormulaEvaluator evaluator) throws SBException {
        // The cell is fetched only to learn its type; the text s decides whether the cell counts
        // as empty.
        Cell cell = col != null ? row.getCell(col) : null;
        String s = GenericReaderXLS.cellText(row, col, formatter, evaluator);
        if (s == null) {
            return 0.0;
        }
        // A formula cell is judged by the type of its evaluated result, so a formula giving a
        // number is read as a number. Numeric values are read directly, so a cell shown as 66.0
        // but holding 66.043 keeps its full value instead of the formatted text.
        CellType type = cell.getCellType() == CellType.FORMULA ? evaluator.evaluateFormulaCell(cell) : cell.getCellType();
        double age;
        try {
            age = type == CellType.NUMERIC ? cell.getNumericCellValue() : Double.parseDouble(s);
        } catch (NumberFormatException nfe) {
            throw new SBException("age is not a number: " + s);
        }
        // Zero passes, and it is also what an empty cell gives.
        if (age < 0) {
            throw new SBException("negative age: " + s);
        }
        return age;
    }

    /** @return the colour of a text "r,g,b", "r/g/b" or "#rrggbb" */
    static Color parseColour(String s) throws SBException {
        try {
            // "#FF8000" gives 0xFF8000: red 255, green 128, blue 0. A "#" text of any other length
            // falls through to the split, gives one part and is reported as unreadable.
            if (s.startsWith("#") && s.length() == 7) {
                return new Color(Integer.parseInt(s.substring(1), 16));
            }
            // "255, 128/0" splits on either separator into three parts, and the spaces are
            // trimmed. A value above 255 makes Color throw IllegalArgumentException, which is
            // caught and reported like non-numeric text.
            String[] rgb = s.split("[,/]");
            if (rgb.length == 3) {
                return new Color(Integer.parseInt(rgb[0].trim()), Integer.parseInt(rgb[1].trim()), Integer.parseInt(rgb[2].trim()));
            }
        } catch (IllegalArgumentException e) {
            // a number out of range or not a number: reported below
        }
        throw new SBException("cannot read colour: " + s);
    }
}
