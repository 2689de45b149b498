/*
 * Dialog that writes a list of samples to a CSV file with the columns the user picks. init shows
 * the path and sample count and preselects the depth units from the well's units. On Save, write
 * builds the header from the checked boxes in a fixed order, then one row per sample testing the
 * same boxes in the same order, so every row lines up with the header; text fields pass through
 * csv for quoting. The file is closed in every case, and any IO, SB or runtime error is shown
 * while the dialog stays open.
 */
package rensaza;

import java.awt.Component;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.WindowConstants;

import model2.SBdb;
import model2.Sample;
import model2.SampleLithologyUnit;
import model2.Smpdtl;
import model2.Well;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

import util.SB;
import util.SBException;

/**
 * Writes a list of samples to a CSV file, one row per sample, with the columns the user
 * chooses: depths in metres or feet, sample type, label, the analyses of the sample and its
 * lithology.
 */
public class DialogSampleReport extends SBDialog {

    /**
     * Well whose name heads the file and whose units preselect the depth buttons.
     */
    private final Well well;
    /**
     * Target file; FileWriter overwrites it if it already exists.
     */
    private final String path;
    /**
     * The caller's list as given; write walks it in order, and its size appears in the count label
     * and the success message.
     */
    private final List<Sample> samples;

    /**
     * @param path the CSV file to write
     * @param db the database of the well
     * @param samples the samples to list, in the order written
     */
    public DialogSampleReport(Frame parent, boolean modal, Well well, String path, SBdb db, List<Sample> samples) {
        super(parent, modal);
        this.well = well;
        this.path = path;
        this.samples = samples;
        initComponents();
        init();
    }

    private void init() {
        setTitle("Sample List : " + well.getWellName());
        jLabelFile.setText("File: " + path);
        // Singular only for one: 1 gives "1 sample", while 0 and 2 give "0 samples" and "2
        // samples".
        jLabelCount.setText(samples.size() + (samples.size() == 1 ? " sample" : " samples"));
        // 'F' selects Feet and any other unit code selects Metres, matching write, which uses 'F'
        // for Feet and 'M' otherwise.
        if (well.getWellUnits() == 'F') {
            jRadioButtonFeet.setSelected(true);
        } else {
            jRadioButtonMetres.setSelected(true);
        }
        getRootPane().setDefaultButton(jButtonOK);
    }

    /** Quotes a CSV field when it holds a separator, a quote or a line break */
    private static String csv(String value) {
        if (value == null) {
            return "";
        }
        if (value.indexOf(',') >= 0 || value.indexOf('"') >= 0 || value.indexOf('\n') >= 0) {
            return '"' + value.replace("\"", "\"\"") + '"';
        }
        return value;
    }

    private void write() throws IOException, SBException {
        // Unit code passed to the depth getters and to SB.unitAbr for the header, read from the
        // radio buttons at the moment of saving.
        char units = jRadioButtonFeet.isSelected() ? 'F' : 'M';
        // FileWriter encodes with the platform's default charset.
        BufferedWriter out = new BufferedWriter(new FileWriter(path));
        try {
            // Header columns, added in the same order and under the same checkbox tests as the row
            // fields below; changing one list without the other shifts the columns.
            List<String> header = new LinkedList<String>();
            if (jCheckBoxTop.isSelected()) {
                header.add("Top depth (" + SB.unitAbr(units) + ")");
            }
            if (jCheckBoxBase.isSelected()) {
                header.add("Base depth (" + SB.unitAbr(units) + ")");
            }
            if (jCheckBoxType.isSelected()) {
                header.add("Type");
            }
            if (jCheckBoxLabel.isSelected()) {
                header.add("Label");
            }
            if (jCheckBoxAnalyses.isSelected()) {
                header.add("Analyses");
            }
            if (jCheckBoxLithology.isSelected()) {
                header.add("Lithology");
            }
            // The first line holds only the well name, quoted if needed; the column header follows
            // on the second line.
            out.write(csv(well.getWellName()));
            out.newLine();
            // With no box checked this line, and every row after it, is empty.
            out.write(String.join(",", header));
            out.newLine();
            for (Sample sample : samples) {
                List<String> row = new LinkedList<String>();
                if (jCheckBoxTop.isSelected()) {
                    // A sample without a top depth gets an empty field, so the later columns stay
                    // in place.
                    row.add(sample.hasTopDepth() ? SB.floatString(sample.getTopDepth(units), 3) : "");
                }
                if (jCheckBoxBase.isSelected()) {
                    row.add(sample.hasBaseDepth() ? SB.floatString(sample.getBaseDepth(units), 3) : "");
                }
                if (jCheckBoxType.isSelected()) {
                    row.add(csv(sample.getTypeString()));
                }
                if (jCheckBoxLabel.isSelected()) {
                    row.add(csv(sample.getLabel()));
                }
                // Analyses are joined with "; " into one field, e.g. two analyses give "A; B",
                // then quoted if the text needs it; a sample with none gets an empty field.
                if (jCheckBoxAnalyses.isSelected()) {
                    StringBuilder analyses = new StringBuilder();
                    for (Smpdtl smpdtl : sample.getAnalyses()) {
                        if (analyses.length() > 0) {
                            analyses.append("; ");
                        }
                        analyses.append(smpdtl.getHeader().toString());
                    }
                    row.add(csv(analyses.toString()));
                }
                if (jCheckBoxLithology.isSelected()) {
                    StringBuilder lithology = new StringBuilder();
                    for (SampleLithologyUnit unit : sample.getLithology().getLithology()) {
                        if (lithology.length() > 0) {
                            lithology.append("; ");
                        }
                        // Each unit reads as description, space, percent and %, giving e.g.
                        // "Sandstone 60%; Shale 40%".
                        lithology.append(unit.getDescription().getDescr()).append(' ').append(unit.getPercent()).append('%');
                    }
                    row.add(csv(lithology.toString()));
                }
                // Fields are joined with commas and the row ends with the platform line separator
                // written by newLine.
                out.write(String.join(",", row));
                out.newLine();
            }
        } finally {
            // Closing in finally releases the file even when a getter throws part way; the
            // exception still reaches jButtonOKActionPerformed.
            out.close();
        }
    }

    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">
    private void initComponents() {

        // The group keeps Metres and Feet mutually exclusive.
        buttonGroupUnits = new ButtonGroup();
        jLabelFile = new JLabel();
        jLabelCount = new JLabel();
        jLabelColumns = new JLabel();
        jCheckBoxTop = new JCheckBox();
        jCheckBoxBase = new JCheckBox();
        jCheckBoxType = new JCheckBox();
        jCheckBoxLabel = new JCheckBox();
        jCheckBoxAnalyses = new JCheckBox();
        jCheckBoxLithology = new JCheckBox();
        jLabelUnits = new JLabel();
        jRadioButtonMetres = new JRadioButton();
        jRadioButtonFeet = new JRadioButton();
        jSeparator1 = new JSeparator();
        jButtonOK = new JButton();
        jButtonCancel = new JButton();

        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        // Fixed size; pack sets it to the layout's preferred size.
        setResizable(false);

        jLabelFile.setText("File:");
        jLabelCount.setText("0 samples");
        jLabelColumns.setText("Columns:");

        // Top, base, type and label start checked; analyses and lithology start unchecked.
        jCheckBoxTop.setSelected(true);
        jCheckBoxTop.setText("Top depth");
        jCheckBoxBase.setSelected(true);
        jCheckBoxBase.setText("Base depth");
        jCheckBoxType.setSelected(true);
        jCheckBoxType.setText("Sample type");
        jCheckBoxLabel.setSelected(true);
        jCheckBoxLabel.setText("Label");
        jCheckBoxAnalyses.setText("Analyses");
        jCheckBoxLithology.setText("Lithology");

        jLabelUnits.setText("Depth units:");
        buttonGroupUnits.add(jRadioButtonMetres);
        jRadioButtonMetres.setText("Metres");
        buttonGroupUnits.add(jRadioButtonFeet);
        jRadioButtonFeet.setText("Feet");

        // Labelled Save, but it is still the button init makes the default, so Enter saves.
        jButtonOK.setText("Save");
        jButtonOK.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonOKActionPerformed(evt);
            }
        });

        jButtonCancel.setText("Cancel");
        jButtonCancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                // Cancel writes nothing and skips setOK.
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
                    .add(jLabelFile)
                    .add(jLabelCount)
                    .add(jLabelColumns)
                    .add(layout.createSequentialGroup()
                        .add(12, 12, 12)
                        .add(layout.createParallelGroup(GroupLayout.LEADING)
                            .add(jCheckBoxTop)
                            .add(jCheckBoxBase)
                            .add(jCheckBoxType)
                            .add(jCheckBoxLabel)
                            .add(jCheckBoxAnalyses)
                            .add(jCheckBoxLithology)))
                    .add(layout.createSequentialGroup()
                        .add(jLabelUnits)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(jRadioButtonMetres)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(jRadioButtonFeet))
                    .add(jSeparator1, GroupLayout.DEFAULT_SIZE, 300, Short.MAX_VALUE)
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
                .add(jLabelFile)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jLabelCount)
                .addPreferredGap(LayoutStyle.UNRELATED)
                .add(jLabelColumns)
                .add(jCheckBoxTop)
                .add(jCheckBoxBase)
                .add(jCheckBoxType)
                .add(jCheckBoxLabel)
                .add(jCheckBoxAnalyses)
                .add(jCheckBoxLithology)
                .addPreferredGap(LayoutStyle.UNRELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabelUnits)
                    .add(jRadioButtonMetres)
                    .add(jRadioButtonFeet))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jSeparator1, GroupLayout.PREFERRED_SIZE, 10, GroupLayout.PREFERRED_SIZE)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jButtonOK)
                    .add(jButtonCancel))
                .addContainerGap())
        );

        pack();
    }// </editor-fold>

    private void jButtonOKActionPerformed(ActionEvent evt) {
        try {
            // write runs first; the message and setOK come only if it returns without an
            // exception.
            write();
            // samples.size() is the number of rows written after the two heading lines.
            JOptionPane.showMessageDialog(this, samples.size() + " samples written to " + path, getTitle(), JOptionPane.INFORMATION_MESSAGE);
            setOK();
        } catch (IOException ioe) {
            // On any error setOK is skipped and the dialog stays open, so the user can change the
            // choices and save again.
            SB.showStackError("Error writing " + path, ioe);
        } catch (SBException sbe) {
            SB.showStackError("Error", sbe);
        } catch (RuntimeException re) {
            SB.showStackError("", re);
        }
    }

    // Variables declaration - do not modify
    private ButtonGroup buttonGroupUnits;
    private JButton jButtonCancel;
    private JButton jButtonOK;
    private JCheckBox jCheckBoxAnalyses;
    private JCheckBox jCheckBoxBase;
    private JCheckBox jCheckBoxLabel;
    private JCheckBox jCheckBoxLithology;
    private JCheckBox jCheckBoxTop;
    private JCheckBox jCheckBoxType;
    private JLabel jLabelColumns;
    private JLabel jLabelCount;
    private JLabel jLabelFile;
    private JLabel jLabelUnits;
    private JRadioButton jRadioButtonFeet;
    private JRadioButton jRadioButtonMetres;
    private JSeparator jSeparator1;
    // End of variables declaration
}
