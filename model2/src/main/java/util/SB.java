/*
 * Static helpers shared across the program, with global state of their own: the last query and the
 * logging switches read by SBdb.modQuery, the hasGUI flag that routes messages to dialogs or the
 * console, and two shared date formats. The depth helpers convert between units and metres and
 * back, flip the sign for outcrops, and parse the depth text that getDepthString writes. Other
 * groups build SQL literals and read result columns, round and merge numbers and text, read CSV or
 * spreadsheet grids, limit keys typed into text fields, place windows, lighten colours and play
 * sounds.
 */
package util;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.table.JTableHeader;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 * Shared helpers: SQL literals and result reading, depth units, number formats, text field
 * limits, window placement and error reports.
 * <p>
 * Depths are kept in metres. Units are given as characters: 'M' metres, 'F' feet; any other
 * character is taken as metres. A section type 'O' (outcrop) keeps heights as negative depths,
 * any other type (a well, 'W') keeps depths as they are.
 */
public class SB {

    /** The last query passed through SBdb.modQuery, shown in SQL error messages. */
    public static String sql = "";
    /** When set, SBdb.modQuery echoes every query to sqlLogFile, or to the console without one. */
    public static boolean showSql = false;
    /** Where echoed queries go; null for the console. */
    public static PrintStream sqlLogFile = null;
    /** False when there is no screen (headless run): errors and questions then go to the console. */
    public static boolean hasGUI = !GraphicsEnvironment.isHeadless();
    /** Date format of files and dialogs, e.g. 05-Mar-2011. */
    public static final SimpleDateFormat df = new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH);
    /** Date format of database literals and XML files, e.g. 2011-03-05 14:30:00. */
    public static final SimpleDateFormat DBdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);

    /**
     * The international foot, exactly 0.3048 m; for example, 1000 ft is 304.8 m.
     */
    private static final double FEET_TO_METRES = 0.3048;

    /**
     * Reports an exception: the stack trace goes to the console and, with a screen, a dialog shows
     * the message and the trace.
     */
    public static void showStackError(String msg, Exception e) {
        // The console report comes first and always, so a headless run keeps the trace.
        System.err.println(msg);
        e.printStackTrace();
        if (!hasGUI) {
            return;
        }
        StringWriter trace = new StringWriter();
        e.printStackTrace(new PrintWriter(trace));
        JTextArea area = new JTextArea(trace.toString(), 12, 60);
        area.setEditable(false);
        area.setCaretPosition(0);
        String text = msg;
        // The exception's message is added only when msg does not already hold it; with an empty
        // msg the dialog shows just that message.
        if (e.getMessage() != null && !msg.contains(e.getMessage())) {
            text += (msg.isEmpty() ? "" : "\n") + e.getMessage();
        }
        JOptionPane.showMessageDialog(null, new Object[]{text, new JScrollPane(area)}, "Error",
                JOptionPane.ERROR_MESSAGE);
    }

    // ---------------------------------------------------------------- SQL literals and results

    /** @return s as an SQL string literal with quotes doubled, or NULL for null */
    public static String DBString(String s) {
        if (s == null) {
            return "NULL";
        }
        // Doubling quotes keeps the literal closed; for example, O'Brien becomes 'O''Brien'.
        return "'" + s.replace("'", "''") + "'";
    }

    /** @return c as an SQL string literal, or NULL for the character 0 */
    public static String DBChar(char c) {
        if (c == 0) {
            return "NULL";
        }
        // A lone quote is written as a quoted, doubled quote: four quote characters.
        return c == '\'' ? "''''" : "'" + c + "'";
    }

    /** @return the column's text without trailing blanks (padding of fixed-width columns), "" for NULL */
    public static String getDBString(ResultSet rs, String column) throws SQLException {
        String s = rs.getString(column);
        if (s == null) {
            return "";
        }
        int end = s.length();
        // Only trailing spaces are removed; tabs and leading spaces stay.
        while (end > 0 && s.charAt(end - 1) == ' ') {
            end--;
        }
        return s.substring(0, end);
    }

    /** @return the first character of the column, or 0 for NULL or an empty value */
    public static char getDBChar(ResultSet rs, String column) throws SQLException {
        String s = rs.getString(column);
        if (s == null || s.isEmpty()) {
            return 0;
        }
        return s.charAt(0);
    }

    /**
     * Reads a decimal column. SQLite keeps decimals as doubles, so there the double is read and
     * turned into its shortest decimal form (1234.5, not 1234.4999999...).
     * @param isSQLite true when rs comes from SQLite
     * @return the value, or null for NULL
     */
    public static BigDecimal getBigDecimal(ResultSet rs, String column, boolean isSQLite) throws SQLException {
        if (isSQLite) {
            // getDouble gives 0 for NULL, so wasNull tells a stored zero from NULL.
            // BigDecimal.valueOf goes through Double.toString, which gives the shortest form.
            double d = rs.getDouble(column);
            return rs.wasNull() ? null : BigDecimal.valueOf(d);
        }
        // Other drivers return the column's own decimal, and null for NULL.
        return rs.getBigDecimal(column);
    }

    /** @return s with the characters that XML reserves written as entities; "" for null */
    public static String getXMLstring(String s) {
        if (s == null) {
            return "";
        }
        StringBuilder b = new StringBuilder(s.length());
        // One pass over the original characters, so an ampersand already starting an entity is
        // escaped again rather than left alone.
        for (char c : s.toCharArray()) {
            switch (c) {
                case '&': b.append("&amp;"); break;
                case '<': b.append("&lt;"); break;
                case '>': b.append("&gt;"); break;
                case '"': b.append("&quot;"); break;
                case '\'': b.append("&apos;"); break;
                default: b.append(c);
            }
        }
        return b.toString();
    }

    // ---------------------------------------------------------------- depths and units

    /** Converts a depth in the given units to metres. */
    public static double convToM(double depth, char units) {
        // The test is case-sensitive: only 'F' means feet, so 'f' and 0 give metres.
        return units == 'F' ? depth * FEET_TO_METRES : depth;
    }

    /** Converts a depth in the given units to metres. */
    public static float convToM(float depth, char units) {
        // Worked out in double, then narrowed back to float.
        return (float) convToM((double) depth, units);
    }

    /** Converts a depth in the given units to stored metres of a section of the given type. */
    public static double convToM(double depth, char units, char sectionType) {
        double m = convToM(depth, units);
        // The sign flips after conversion; for example, an outcrop height of 10 ft is stored as
        // -3.048.
        return sectionType == 'O' ? -m : m;
    }

    /** Converts a depth in metres to the given units. */
    public static double convFromM(double metres, char units) {
        return units == 'F' ? metres / FEET_TO_METRES : metres;
    }

    /** Converts stored metres of a section of the given type to a depth in the given units. */
    public static double convFromM(double metres, char units, char sectionType) {
        double d = convFromM(metres, units);
        // Reverses the three-argument convToM: a stored -3.048 in an outcrop, asked for in feet,
        // gives 10.
        return sectionType == 'O' ? -d : d;
    }

    /** @return the short name of the units: "ft" or "m" */
    public static String unitAbr(char units) {
        return units == 'F' ? "ft" : "m";
    }

    /** @return the name of the units: "Feet" or "Metres" */
    public static String unitString(char units) {
        return units == 'F' ? "Feet" : "Metres";
    }

    /**
     * @param metres depth in metres
     * @param dp decimal places
     * @return the depth in the given units followed by their short name, e.g. "4050.12ft"
     */
    public static String getDepthString(double metres, char units, int dp) {
        // For example, 1234.5 m in feet with two places: 1234.5 / 0.3048 = 4050.1968..., shown as
        // "4050.20ft".
        return floatString(convFromM(metres, units), dp) + unitAbr(units);
    }

    /** As getDepthString(metres, units, dp), for stored metres of a section of the given type. */
    public static String getDepthString(double metres, char units, int dp, char sectionType) {
        return floatString(convFromM(metres, units, sectionType), dp) + unitAbr(units);
    }

    /**
     * Reads a depth written as a number followed by optional units, as getDepthString writes it:
     * "1234.5m", "4050 ft", "4050'". Without units the number is taken as metres.
     * @return the depth in metres, or 0 when the text does not start with a number
     */
    public static double parseDepthString(String s) {
        if (s == null) {
            return 0;
        }
        String t = s.trim();
        int end = numberEnd(t);
        // Text with no leading number, such as "abc", gives 0, the same as a real depth of 0.
        if (end == 0) {
            return 0;
        }
        try {
            // For example, with "4050 ft" the number ends at 4 and the units are 'F', giving 4050
            // * 0.3048 = 1234.44 m. With no units, unitsAfter gives 0, which convToM takes as
            // metres.
            return convToM(Double.parseDouble(t.substring(0, end)), unitsAfter(t, end));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** @return the units written after the number in a depth text: 'M', 'F', or 0 when none are given */
    public static char parseDepthUnitsFromString(String s) {
        if (s == null) {
            return 0;
        }
        String t = s.trim();
        int end = numberEnd(t);
        // Only the first letter after the number is looked at, so "12 feet" gives 'F', "12 mm"
        // gives 'M' and "12 km" gives 0.
        return end == 0 ? 0 : unitsAfter(t, end);
    }

    /** @return true when a depth text gives its units */
    public static boolean hasDepthUnitsInString(String s) {
        return parseDepthUnitsFromString(s) != 0;
    }

    /** Length of the number (sign, digits, one decimal point) at the start of t. */
    static int numberEnd(String t) {
        int i = 0;
        // One optional sign is allowed; it counts toward the length only when digits follow.
        if (i < t.length() && (t.charAt(i) == '-' || t.charAt(i) == '+')) {
            i++;
        }
        boolean digits = false, point = false;
        for (; i < t.length(); i++) {
            char c = t.charAt(i);
            if (Character.isDigit(c)) {
                digits = true;
            } else if (c == '.' && !point) {
                point = true;
            } else {
                break;
            }
        }
        // Without any digit the length is 0, so "-" or "." is not a number; for example, "-.5m"
        // gives 3.
        return digits ? i : 0;
    }

    /** Units named by the first non-blank character after position end: 'M', 'F' or 0. */
    private static char unitsAfter(String t, int end) {
        String rest = t.substring(end).trim();
        if (rest.isEmpty()) {
            return 0;
        }
        char c = Character.toUpperCase(rest.charAt(0));
        // An apostrophe is the feet mark, as in 4050'; the letter test ignores case.
        if (c == 'F' || c == '\'') {
            return 'F';
        }
        return c == 'M' ? 'M' : 0;
    }

    /**
     * Checks that a new interval does not overlap an existing one. Both are given as whole
     * numbers (e.g. depths in cm); either end may be the larger. Intervals that only touch do
     * not overlap.
     * @throws SBException when the intervals overlap
     */
    public static void checkOverlap(int newTop, int newBase, int top, int base) throws SBException {
        checkOverlap(newTop, newBase, top, base, false);
    }

    /**
     * As checkOverlap(newTop, newBase, top, base); with checkPoints set, an interval of no
     * thickness (e.g. a zone on a single sample) also overlaps when it lies inside the other
     * interval or on the same depth as another such interval.
     * @throws SBException when the intervals overlap
     */
    public static void checkOverlap(int newTop, int newBase, int top, int base, boolean checkPoints)
            throws SBException {
        // Each interval is put in low-to-high order first, since either end may be the larger.
        int lo1 = Math.min(newTop, newBase), hi1 = Math.max(newTop, newBase);
        int lo2 = Math.min(top, base), hi2 = Math.max(top, base);
        // Uses strict less-than, so touching intervals pass: for 0-100 and 100-200, the larger low
        // and the smaller high are both 100.
        boolean overlap = Math.max(lo1, lo2) < Math.min(hi1, hi2);
        if (!overlap && checkPoints) {
            // Two intervals of no thickness overlap only at the same depth.
            if (lo1 == hi1 && lo2 == hi2) {
                overlap = lo1 == lo2;
            } else if (lo1 == hi1) {
                // A point must lie strictly inside the other interval; for example, 150 against
                // 100-200 overlaps, but 100 does not.
                overlap = lo2 < lo1 && lo1 < hi2;
            } else if (lo2 == hi2) {
                overlap = lo1 < lo2 && lo2 < hi1;
            }
        }
        if (overlap) {
            throw new SBException("Interval overlaps with ");
        }
    }

    // ---------------------------------------------------------------- numbers and text

    /** @return the value with exactly dp decimal places, rounded half up, e.g. "1234.50" */
    public static String floatString(double value, int dp) {
        // NaN and infinities have no BigDecimal form, so they are returned as their usual text.
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return String.valueOf(value);
        }
        // BigDecimal.valueOf starts from the double's shortest decimal text, so 2.675 rounds to
        // 2.68 rather than to the 2.67 its binary value would give.
        return BigDecimal.valueOf(value).setScale(dp, RoundingMode.HALF_UP).toPlainString();
    }

    /** @return the value rounded half up to dp decimal places */
    public static double round(double value, int dp) {
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return value;
        }
        return BigDecimal.valueOf(value).setScale(dp, RoundingMode.HALF_UP).doubleValue();
    }

    /** @return the value rounded half up to the given number of significant figures, e.g. 0.456 to 0.46 */
    public static double roundToSignificantFigures(double value, int figures) {
        // Zero, NaN and infinities are returned unchanged; for example, 1234.5 to two figures
        // gives 1200.0.
        if (value == 0 || Double.isNaN(value) || Double.isInfinite(value)) {
            return value;
        }
        return BigDecimal.valueOf(value).round(new MathContext(figures, RoundingMode.HALF_UP)).doubleValue();
    }

    /**
     * Joins two texts of the same item, e.g. the labels of two samples being merged. An empty
     * text, or one already contained in the other, adds nothing; otherwise they are joined
     * with "; ".
     * @param ignoreCase true to test containment without regard to case
     */
    public static String mergeString(String s1, String s2, boolean ignoreCase) {
        String a = s1 == null ? "" : s1.trim();
        String b = s2 == null ? "" : s2.trim();
        // The upper-cased copies are used only for the containment tests; the trimmed originals
        // are what is returned.
        String ca = ignoreCase ? a.toUpperCase() : a;
        String cb = ignoreCase ? b.toUpperCase() : b;
        if (cb.isEmpty() || ca.contains(cb)) {
            return a;
        }
        // For example, mergeString("A1", "a1; B2", true): the second text holds the first, so "a1;
        // B2" is returned.
        if (ca.isEmpty() || cb.contains(ca)) {
            return b;
        }
        return a + "; " + b;
    }

    /**
     * Encodes a text (e.g. a password kept in the database) with a key, or decodes it again.
     * Encoding combines the text's UTF-8 bytes with the key's bytes and writes them as hex
     * digits; decoding reverses this.
     * @param encode true to encode, false to decode
     * @return the result, or null for null text
     * @throws NumberFormatException when a text to decode is not of the encoded form
     */
    public static String crypt(boolean encode, String key, String text) {
        if (text == null) {
            return null;
        }
        // The key's bytes repeat over the text: byte i is combined by exclusive or with key byte i
        // mod the key length.
        byte[] k = key.getBytes(StandardCharsets.UTF_8);
        if (encode) {
            byte[] b = text.getBytes(StandardCharsets.UTF_8);
            StringBuilder out = new StringBuilder(b.length * 2);
            for (int i = 0; i < b.length; i++) {
                // Masking with 0xff keeps the result between 0 and 255, so every byte gives
                // exactly two hex digits. For example, 0x41 with 0x20 gives 0x61, written "61".
                int v = (b[i] ^ (k.length > 0 ? k[i % k.length] : 0)) & 0xff;
                out.append(Character.forDigit(v >> 4, 16)).append(Character.forDigit(v & 0xf, 16));
            }
            // Hex is written in upper case; parseInt reads either case when decoding.
            return out.toString().toUpperCase(Locale.ENGLISH);
        }
        // Two hex digits make one byte, so an odd length cannot be decoded.
        if (text.length() % 2 != 0) {
            throw new NumberFormatException("Encoded text of odd length");
        }
        byte[] b = new byte[text.length() / 2];
        for (int i = 0; i < b.length; i++) {
            int v = Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
            b[i] = (byte) (v ^ (k.length > 0 ? k[i % k.length] : 0));
        }
        // Bytes decoded with the wrong key may not be valid UTF-8; the String constructor then
        // puts in replacement characters rather than failing.
        return new String(b, StandardCharsets.UTF_8);
    }

    /**
     * Reads a CSV file into rows of cells. Cells are separated by commas; a cell in double quotes
     * may hold commas, line breaks and doubled quotes. Every line of the file gives a row, empty
     * lines included, so row numbers match the file's. The file is read as UTF-8 (a byte order
     * mark is skipped), or as Windows-1252 when it is not valid UTF-8. An xls or xlsx file gives
     * the text shown in the cells of its first sheet, a row for each of its rows.
     * @return the rows; each row holds its own number of cells
     */
    public static List<String[]> getGridReader(String path) throws IOException {
        // The extension is whatever follows the last dot, with case ignored. A path with no dot is
        // tested as a whole and read as CSV.
        String type = path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.ENGLISH);
        if (type.equals("xls") || type.equals("xlsx")) {
            return getSheetGrid(path);
        }
        String text = readText(Files.readAllBytes(Paths.get(path)));
        List<String[]> rows = new ArrayList<>();
        List<String> row = new ArrayList<>();
        StringBuilder cell = new StringBuilder();
        boolean inQuotes = false, quotedCell = false;
        int n = text.length();
        for (int i = 0; i < n; i++) {
            char c = text.charAt(i);
            // Inside quotes every character is kept, commas and line breaks included, until a
            // single closing quote.
            if (inQuotes) {
                if (c != '"') {
                    cell.append(c);
                } else if (i + 1 < n && text.charAt(i + 1) == '"') {
                    cell.append('"');
                    i++;
                } else {
                    inQuotes = false;
                }
            } else if (c == '"' && cell.length() == 0 && !quotedCell) {
                inQuotes = quotedCell = true;
            } else if (c == ',') {
                row.add(cell.toString());
                cell.setLength(0);
                quotedCell = false;
            } else if (c == '\n' || c == '\r') {
                row.add(cell.toString());
                rows.add(row.toArray(new String[0]));
                row.clear();
                cell.setLength(0);
                quotedCell = false;
                // CR LF counts as one line end, and a lone CR or LF also ends a line, so empty
                // lines give rows of one empty cell.
                if (c == '\r' && i + 1 < n && text.charAt(i + 1) == '\n') {
                    i++;
                }
            } else {
                cell.append(c);
            }
        }
        // Adds a last line that has no line break after it. A file ending in a line break adds no
        // extra row, and an empty file gives no rows.
        if (cell.length() > 0 || !row.isEmpty() || quotedCell) {
            row.add(cell.toString());
            rows.add(row.toArray(new String[0]));
        }
        return rows;
    }

    private static List<String[]> getSheetGrid(String path) throws IOException {
        List<String[]> rows = new ArrayList<>();
        // Opened read-only with no password; try-with-resources closes the workbook.
        try (Workbook wb = WorkbookFactory.create(new File(path), null, true)) {
            Sheet sheet = wb.getSheetAt(0);
            DataFormatter formatter = new DataFormatter();
            FormulaEvaluator evaluator = wb.getCreationHelper().createFormulaEvaluator();
            // getLastRowNum is the last index, so the loop includes it. Absent rows still give a
            // row of one empty cell, so row numbers match the sheet.
            for (int r = 0; r <= sheet.getLastRowNum(); r++) {
                Row row = sheet.getRow(r);
                // getLastCellNum is one past the last cell, or -1 for a row with none, hence the
                // floor of one cell.
                String[] cells = new String[row == null ? 1 : Math.max(1, row.getLastCellNum())];
                for (int c = 0; c < cells.length; c++) {
                    // The evaluator lets formula cells show their computed values as the sheet
                    // displays them.
                    cells[c] = row == null ? "" : formatter.formatCellValue(row.getCell(c), evaluator);
                }
                rows.add(cells);
            }
        }
        return rows;
    }

    private static String readText(byte[] bytes) {
        // Skips the three-byte UTF-8 byte order mark when it is present.
        int start = bytes.length >= 3 && (bytes[0] & 0xff) == 0xEF && (bytes[1] & 0xff) == 0xBB
                && (bytes[2] & 0xff) == 0xBF ? 3 : 0;
        ByteBuffer buffer = ByteBuffer.wrap(bytes, start, bytes.length - start);
        try {
            // REPORT makes the decoder throw on invalid UTF-8 instead of substituting, and that
            // throw is what triggers the fallback.
            return StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                    .onUnmappableCharacter(CodingErrorAction.REPORT).decode(buffer).toString();
        } catch (CharacterCodingException e) {
            // ISO-8859-1 is used when the runtime lacks windows-1252; the same start offset skips
            // the mark.
            Charset cs = Charset.isSupported("windows-1252") ? Charset.forName("windows-1252")
                    : StandardCharsets.ISO_8859_1;
            return new String(bytes, start, bytes.length - start, cs);
        }
    }

    // ---------------------------------------------------------------- text field limits

    /**
     * Key-typed check of a text field's length: a printable key is refused (consumed) when the
     * field already holds maxLen characters, not counting selected text that the key replaces.
     * @return true when the key was refused
     */
    public static boolean lenField(JTextField field, int maxLen, KeyEvent evt) {
        char c = evt.getKeyChar();
        // Control keys such as backspace, and keys with no character, are never refused.
        if (c == KeyEvent.CHAR_UNDEFINED || Character.isISOControl(c)) {
            return false;
        }
        int selected = field.getSelectionEnd() - field.getSelectionStart();
        // Selected text will be replaced, so it is not counted. For example, with maxLen 10, a
        // full field with 3 characters selected counts as 7 and the key is accepted.
        if (field.getDocument().getLength() - selected >= maxLen) {
            // Consuming a key-typed event keeps the character out of the field.
            evt.consume();
            return true;
        }
        return false;
    }

    /**
     * As lenField, and a letter that is accepted is typed in upper case.
     * @return true when the key was refused
     */
    public static boolean uCaseField(JTextField field, int maxLen, KeyEvent evt) {
        // The length test comes first, so a refused key is never changed.
        if (lenField(field, maxLen, evt)) {
            return true;
        }
        char c = evt.getKeyChar();
        if (Character.isLowerCase(c)) {
            evt.setKeyChar(Character.toUpperCase(c));
        }
        return false;
    }

    /**
     * As lenField, for a whole-number field: only digits are accepted, and a leading minus sign
     * when negative numbers are allowed.
     * @return true when the key was refused
     */
    public static boolean intFieldVal(JTextField field, int maxLen, KeyEvent evt, boolean allowNegative) {
        char c = evt.getKeyChar();
        if (c == KeyEvent.CHAR_UNDEFINED || Character.isISOControl(c)) {
            return false;
        }
        boolean ok = Character.isDigit(c);
        // A minus is accepted only at the start, and only when the text left after replacing the
        // selection has none. For example, "-12" with the caret at 0 and nothing selected refuses
        // it.
        if (c == '-' && allowNegative && field.getSelectionStart() == 0) {
            String text = field.getText();
            String kept = text.substring(0, field.getSelectionStart()) + text.substring(field.getSelectionEnd());
            ok = kept.indexOf('-') < 0;
        }
        if (!ok) {
            evt.consume();
            return true;
        }
        // Accepted digits and minus signs still pass the length check.
        return lenField(field, maxLen, evt);
    }

    // ---------------------------------------------------------------- windows and tables

    /** Centres a dialog over its owner, or on the screen when the owner is not shown. */
    public static void centreDialog(Window dialog) {
        // setLocationRelativeTo centres on the screen when the owner is null or not showing.
        dialog.setLocationRelativeTo(dialog.getOwner());
    }

    /** Centres a window on the screen. */
    public static void centreWindow(Window window) {
        window.setLocationRelativeTo(null);
    }

    /** Shows the table's column titles in bold. */
    public static void setTableHeaderBold(JTable table) {
        // A table without a header, or whose header has no font, is left alone.
        JTableHeader header = table.getTableHeader();
        if (header != null && header.getFont() != null) {
            header.setFont(header.getFont().deriveFont(Font.BOLD));
        }
    }

    /** Selects every row of the table and gives it the keyboard focus, e.g. for a delete key. */
    public static void selectAllFocus(JTable table) {
        table.selectAll();
        table.requestFocusInWindow();
    }

    /** @return a colour halfway between the given one and white */
    public static Color getLighterColour(Color colour) {
        // Each channel moves halfway to 255 with integer division, and alpha is kept; for example,
        // (200, 100, 0) gives (227, 177, 127).
        return new Color(colour.getRed() + (255 - colour.getRed()) / 2,
                colour.getGreen() + (255 - colour.getGreen()) / 2,
                colour.getBlue() + (255 - colour.getBlue()) / 2, colour.getAlpha());
    }

    /**
     * @param density how far from white: 1 keeps the colour, 0 gives white
     * @return the colour mixed with white
     */
    public static Color getLighterColour(Color colour, float density) {
        // Density is clamped to the range 0 to 1; for example, (255, 0, 0) at 0.5 gives (255, 128,
        // 128), as 127.5 rounds up.
        float d = Math.max(0f, Math.min(1f, density));
        return new Color(Math.round(255 - (255 - colour.getRed()) * d), Math.round(255 - (255 - colour.getGreen()) * d),
                Math.round(255 - (255 - colour.getBlue()) * d), colour.getAlpha());
    }

    /** @return the cursor shown while something is dragged to a new place */
    public static Cursor getDragMoveCursor() {
        return Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR);
    }

    /**
     * Plays a short sound from a resource, loading it into a clip on the first call; the clip is
     * returned for the next call. When the sound cannot be played, the desktop sound with the
     * given property name is played instead, or a beep.
     * @param parent component whose class loader finds the resource
     * @param clip clip from an earlier call, or null
     * @param resource resource path, e.g. "/rensaza/wav/Swat.wav"
     * @param desktopSound desktop property of the fallback sound, e.g. "win.sound.exclamation"
     * @return the loaded clip, or null when it could not be loaded
     */
    public static Clip playSound(Component parent, Clip clip, String resource, String desktopSound) {
        try {
            if (clip == null) {
                // The resource is looked up through the parent's class, or through SB's when there
                // is no parent; a path starting with / is taken from the class path root.
                URL url = (parent != null ? parent.getClass() : SB.class).getResource(resource);
                if (url == null) {
                    throw new IOException("Sound not found: " + resource);
                }
                AudioInputStream in = AudioSystem.getAudioInputStream(url);
                clip = AudioSystem.getClip();
                clip.open(in);
            }
            // Stopping and rewinding lets a clip that is still playing start again from the
            // beginning.
            clip.stop();
            clip.setFramePosition(0);
            clip.start();
            return clip;
        } catch (Exception e) {
            System.out.println("Cannot play sound " + resource + ": " + e.getMessage());
            Object sound = Toolkit.getDefaultToolkit().getDesktopProperty(desktopSound);
            // Only a desktop property holding a Runnable can be played; otherwise the toolkit
            // beeps.
            if (sound instanceof Runnable) {
                ((Runnable) sound).run();
            } else {
                Toolkit.getDefaultToolkit().beep();
            }
            return null;
        }
    }
}
