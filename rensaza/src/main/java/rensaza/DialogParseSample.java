/*
 * Parses free-text sample descriptions, typed one per line, and shows in a table the top, base,
 * units, sample type and leftover label found in each. The Parse button runs parse, which reads
 * the chosen default units, sends each non-blank line through parseLine and refills the table
 * model. parseLine splits a line into words, picks the depth word using the DEPTH and UNIT_WORD
 * patterns, takes the first word that Sample.SampleType.parseType accepts as the type, and joins
 * the remaining words into the label. parseLine and ParsedSample are static, so they work without
 * a dialog instance.
 */
package rensaza;

import java.awt.Component;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.table.AbstractTableModel;

import model2.Sample;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

import util.SB;

/**
 * Reads sample descriptions as they are written on labels and lists (one per line, e.g.
 * "1234.5m SWC", "4050-4060ft DC", "CORE 3 2345.2 m") into the depths, units, sample type and
 * label of a sample, and shows what was read. Nothing is stored.
 */
public class DialogParseSample extends javax.swing.JDialog {

    /** A depth, or a depth range, with optional units after either number */
    private static final Pattern DEPTH = Pattern.compile(
            "(\\d+(?:\\.\\d+)?)\\s*(m|ft|f|')?(?:\\s*-\\s*(\\d+(?:\\.\\d+)?)\\s*(m|ft|f|')?)?",
            Pattern.CASE_INSENSITIVE);
    /** Words naming units when they stand apart from the number */
    private static final Pattern UNIT_WORD = Pattern.compile("m|ft|feet|foot|metres?|meters?", Pattern.CASE_INSENSITIVE);

    /**
     * Shared by the table, which displays it, and by parse, which replaces its rows.
     */
    private final ResultModel model = new ResultModel();

    private JButton jButtonClose;
    private JButton jButtonParse;
    private JComboBox jComboBoxUnits;
    private JLabel jLabelResult;
    private JLabel jLabelText;
    private JLabel jLabelUnits;
    private JScrollPane jScrollPaneResult;
    private JScrollPane jScrollPaneText;
    private JTable jTableResult;
    private JTextArea jTextAreaText;

    /** What was read from one line */
    static class ParsedSample {
        String text = "";
        /**
         * Null when no word of the line was read as a depth; base also stays null for a single
         * depth.
         */
        Double top = null;
        Double base = null;
        /**
         * 'M' or 'F', as returned by units; parseLine overwrites it with the chosen default before
         * reading the line.
         */
        char units = 'M';
        String type = "";
        String label = "";
    }

    private static class ResultModel extends AbstractTableModel {

        /**
         * The column order must match the cases in getValueAt.
         */
        private final String[] columns = {"Text", "Top", "Base", "Units", "Type", "Label"};
        final List<ParsedSample> rows = new ArrayList<ParsedSample>();

        public int getRowCount() {
            return rows.size();
        }

        public int getColumnCount() {
            return columns.length;
        }

        @Override
        public String getColumnName(int column) {
            return columns[column];
        }

        public Object getValueAt(int row, int column) {
            ParsedSample s = rows.get(row);
            switch (column) {
                case 0:
                    return s.text;
                case 1:
                    // Blank cells mean no depth was read.
                    return s.top != null ? SB.floatString(s.top, 2).trim() : "";
                case 2:
                    return s.base != null ? SB.floatString(s.base, 2).trim() : "";
                case 3:
                    // Units are shown only when a top was read, since on a line without a depth
                    // they are just the default.
                    return s.top != null ? SB.unitString(s.units) : "";
                case 4:
                    return s.type;
                // Column 5, the label, falls to the default branch.
                default:
                    return s.label;
            }
        }
    }

    public DialogParseSample(Frame parent, boolean modal) {
        super(parent, modal);
        initComponents();
        setTitle("Parse Sample Descriptions");
        // The order M then F matters, because parse maps index 1 to 'F' and every other index to
        // 'M'.
        jComboBoxUnits.setModel(new DefaultComboBoxModel(new String[]{SB.unitString('M'), SB.unitString('F')}));
    }

    /** Units named by a suffix or word: 'F' for feet, 'M' for metres, 0 for none */
    private static char units(String s) {
        // 0 means "no units written", and the caller then keeps the default units.
        if (s == null || s.isEmpty()) {
            return 0;
        }
        char c = Character.toUpperCase(s.charAt(0));
        // Only the first letter counts: "ft", "f", "feet", "foot" and "'" give 'F', while "m",
        // "metre" and "meters" give 'M'. Any other non-empty text would also give 'M', but callers
        // pass only text that the patterns matched.
        return c == 'F' || c == '\'' ? 'F' : 'M';
    }

    /**
     * Reads one sample description. The depth (or depth range) is the first number written with
     * units or as a range, else the last number; units after it, or as the next word, give the
     * units (else the default). A word naming a sample type gives the type, and the other words
     * (other numbers too, e.g. a core number) make the label.
     */
    static ParsedSample parseLine(String line, char defaultUnits) {
        ParsedSample s = new ParsedSample();
        s.text = line.trim();
        s.units = defaultUnits;
        // a range may have been written with spaces round the dash
        String[] words = s.text.replaceAll("\\s*-\\s*(?=\\d)", "-").split("[\\s,;]+");
        int depthWord = -1;
        // The first marked number wins through the break; unmarked numbers overwrite depthWord, so
        // the last one wins if none is marked. For "CORE 3 2345.2 m", "3" is unmarked and sets
        // depthWord to 1, then "2345.2" is followed by "m", sets depthWord to 2 and stops the
        // scan.
        for (int i = 0; i < words.length; i++) {
            Matcher m = DEPTH.matcher(words[i]);
            // matches needs the whole word, so "C3" or "12abc" are never taken as depths.
            if (!m.matches()) {
                continue;
            }
            boolean marked = m.group(2) != null || m.group(3) != null
                    || (i + 1 < words.length && UNIT_WORD.matcher(words[i + 1]).matches());
            if (marked) {
                depthWord = i;
                break;
            }
            depthWord = i;
        }
        List<String> label = new ArrayList<String>();
        for (int i = 0; i < words.length; i++) {
            String word = words[i];
            // Empty words appear when the line starts with a comma or semicolon, as in ",abc".
            if (word.isEmpty()) {
                continue;
            }
            if (i == depthWord) {
                Matcher m = DEPTH.matcher(word);
                // matches must run again to fill the groups; it succeeds, because depthWord was
                // set only on a matching word.
                m.matches();
                s.top = Double.valueOf(m.group(1));
                if (m.group(3) != null) {
                    s.base = Double.valueOf(m.group(3));
                }
                // Units written after the second number take precedence over units after the
                // first, so "10m-12ft" is read in feet.
                char u = units(m.group(4) != null ? m.group(4) : m.group(2));
                if (u == 0 && i + 1 < words.length && UNIT_WORD.matcher(words[i + 1]).matches()) {
                    // The ++i consumes the unit word so that it is not also added to the label. In
                    // "CORE 3 2345.2 m", the "m" gives metres.
                    u = units(words[++i]);
                }
                if (u != 0) {
                    s.units = u;
                }
                continue;
            }
            // Only the first word recognised as a type is used; later type words go into the
            // label.
            if (s.type.isEmpty()) {
                Sample.SampleType type = Sample.SampleType.parseType(word.toUpperCase());
                if (type != null) {
                    s.type = type.name();
                    continue;
                }
            }
            label.add(word);
        }
        // A range written high to low is put in order: "4060-4050" gives top 4050 and base 4060.
        if (s.top != null && s.base != null && s.base < s.top) {
            Double d = s.top;
            s.top = s.base;
            s.base = d;
        }
        // Collects every word not used as the depth, its unit word or the type, such as the core
        // number 3 in "CORE 3 2345.2 m".
        s.label = String.join(" ", label);
        return s;
    }

    private void parse() {
        char units = jComboBoxUnits.getSelectedIndex() == 1 ? 'F' : 'M';
        // Each Parse replaces the previous result instead of adding to it.
        model.rows.clear();
        // Splitting on an optional \r before \n handles both line-end styles, and blank lines add
        // no row.
        for (String line : jTextAreaText.getText().split("\\r?\\n")) {
            if (!line.trim().isEmpty()) {
                model.rows.add(parseLine(line, units));
            }
        }
        // Tells the table that its rows changed so it reads the model again.
        model.fireTableDataChanged();
    }

    private void initComponents() {
        jLabelText = new JLabel();
        jScrollPaneText = new JScrollPane();
        jTextAreaText = new JTextArea();
        jLabelUnits = new JLabel();
        jComboBoxUnits = new JComboBox();
        jButtonParse = new JButton();
        jLabelResult = new JLabel();
        jScrollPaneResult = new JScrollPane();
        jTableResult = new JTable();
        jButtonClose = new JButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

        jLabelText.setText("Sample descriptions, one per line:");
        jTextAreaText.setColumns(40);
        jTextAreaText.setRows(6);
        jScrollPaneText.setViewportView(jTextAreaText);

        jLabelUnits.setText("Units when none are written:");

        jButtonParse.setText("Parse");
        jButtonParse.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                parse();
            }
        });

        jLabelResult.setText("Read as:");
        jTableResult.setModel(model);
        jScrollPaneResult.setViewportView(jTableResult);

        jButtonClose.setText("Close");
        jButtonClose.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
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
                    .add(jLabelText)
                    .add(jScrollPaneText, GroupLayout.DEFAULT_SIZE, 560, Short.MAX_VALUE)
                    .add(layout.createSequentialGroup()
                        .add(jLabelUnits)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(jComboBoxUnits, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .add(jButtonParse))
                    .add(jLabelResult)
                    .add(jScrollPaneResult, GroupLayout.DEFAULT_SIZE, 560, Short.MAX_VALUE)
                    .add(GroupLayout.TRAILING, jButtonClose))
                .addContainerGap())
        );

        layout.linkSize(new Component[] {jButtonClose, jButtonParse}, GroupLayout.HORIZONTAL);

        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(jLabelText)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jScrollPaneText, GroupLayout.DEFAULT_SIZE, 120, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabelUnits)
                    .add(jComboBoxUnits, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .add(jButtonParse))
                .addPreferredGap(LayoutStyle.UNRELATED)
                .add(jLabelResult)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jScrollPaneResult, GroupLayout.DEFAULT_SIZE, 160, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.UNRELATED)
                .add(jButtonClose)
                .addContainerGap())
        );

        pack();
    }
}
