/*
 * Lets the user tick which of the organiser's data types to write, asks for a file, then writes it
 * row by row. The constructor splits the given data types into those the writer can handle and the
 * rest, whose names are shown as not written. The check boxes are built in the same order as the
 * accepted types, so one index pairs a box with its type. On Export the ticked types are collected
 * and the file name picks the delimiter. writeText then walks every well of the project and calls
 * writeType for each ticked type, which formats each row through writeLine and the depth helpers.
 */
package rensaza;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import model2.Biocom;
import model2.CasingPoint;
import model2.CoredInterval;
import model2.IGDInterval;
import model2.IGDIntervalEnv;
import model2.IGDIntervalZone;
import model2.Intcom;
import model2.InterpHdr;
import model2.LOC;
import model2.LithBase;
import model2.LithInterval;
import model2.Project;
import model2.SBdb;
import model2.SQPick;
import model2.Sample;
import model2.Well;
import model2.WellEvent;
import model2.WellInterp;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

import util.SB;
import util.SBException;

/**
 * Writes the data of the organiser's wells as a delimited text file (comma separated .csv or tab
 * separated .txt): one line per sample, comment, interval, pick, event, interval comment, LOC
 * node, core, casing point, lithology interval, marker or deviation survey point, giving the
 * well, the data type, the top and base depths in the display units, and a description.
 * Interpreted data come from the chosen version.
 */
public class DialogExportText extends SBDialog {

    /** Data types that can be written as text */
    private static final int[] TEXT_TYPES = {SBdb.DTSAMPLES, SBdb.DTMICROBS, SBdb.DTNANNOBS, SBdb.DTPALYBS,
        SBdb.DTMACROBS, SBdb.DTCHRONO, SBdb.DTBIOZONE, SBdb.DTLITHOSTRAT, SBdb.DTSEQUENCE, SBdb.DTSQPICK,
        SBdb.DTENV, SBdb.DTEVENTS, SBdb.DTQSLOC, SBdb.DTINTCOM, SBdb.DTCORES, SBdb.DTCASING, SBdb.DTLITHOLOGY,
        SBdb.DTMARKERS, SBdb.DTTVD};

    /**
     * Passed to the file chooser and to the SQL error display.
     */
    private final SBdb db;
    private final Project project;
    /**
     * Version whose interpretation is written. It may be null, and then only the well-level types
     * write anything: samples, cores, casing, lithology, markers and deviation points.
     */
    private final InterpHdr hdr;
    /**
     * 'D' is resolved per well in writeText; any other value goes to every depth conversion
     * unchanged.
     */
    private final char units;
    /**
     * Types from the caller's list that appear in TEXT_TYPES, kept in the caller's order.
     */
    private final List<Integer> types = new ArrayList<Integer>();
    /**
     * Holds one box per entry of types, at the same index; the Export handler relies on that
     * pairing.
     */
    private final List<JCheckBox> typeBoxes = new ArrayList<JCheckBox>();

    private JButton jButtonCancel;
    private JButton jButtonExport;
    private JLabel jLabelNotExported;
    private JLabel jLabelVersion;
    private JPanel jPanelTypes;

    /**
     * @param db the database
     * @param dataTypes the organiser's data types
     * @param project the wells to write
     * @param hdr the version whose interpreted data are written
     * @param units depth units: 'M', 'F' or 'D' (each well's own units)
     */
    public DialogExportText(Frame parent, boolean modal, SBdb db, List<Integer> dataTypes, Project project,
            InterpHdr hdr, char units) {
        super(parent, modal);
        this.db = db;
        this.project = project;
        this.hdr = hdr;
        this.units = units;
        String notExported = "";
        // A type is kept when it equals any TEXT_TYPES entry; otherwise its name is added to a
        // comma-separated list, so two rejected types A then B give "A, B".
        for (int dType : dataTypes) {
            boolean textType = false;
            for (int t : TEXT_TYPES) {
                textType |= t == dType;
            }
            if (textType) {
                types.add(dType);
            } else {
                notExported += (notExported.isEmpty() ? "" : ", ") + SBdb.dTypeNames[dType];
            }
        }
        // initComponents must run before init, which fills the panel and labels that it creates.
        initComponents();
        init(notExported);
    }

    private void init(String notExported) {
        setTitle("Export as Text");
        // Without a version the label shows only "Version: ".
        jLabelVersion.setText("Version: " + (hdr != null ? hdr.getDescription() : ""));
        // Zero rows means as many rows as needed, with two boxes per row; every box starts ticked.
        jPanelTypes.setLayout(new GridLayout(0, 2));
        for (int dType : types) {
            JCheckBox box = new JCheckBox(SBdb.dTypeNames[dType], true);
            typeBoxes.add(box);
            jPanelTypes.add(box);
        }
        // A single space instead of empty text keeps the label one line high, so the layout stays
        // the same when every type can be written.
        jLabelNotExported.setText(notExported.isEmpty() ? " " : "Not written as text: " + notExported);
        // With no writable type the Export button stays disabled, so its handler never runs on an
        // empty types list.
        jButtonExport.setEnabled(!types.isEmpty());
        getRootPane().setDefaultButton(jButtonExport);
        pack();
    }

    private void initComponents() {
        jLabelVersion = new JLabel();
        jPanelTypes = new JPanel();
        jLabelNotExported = new JLabel();
        jButtonExport = new JButton();
        jButtonCancel = new JButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

        jPanelTypes.setBorder(BorderFactory.createTitledBorder("Data types"));

        jButtonExport.setText("Export...");
        jButtonExport.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonExportActionPerformed(evt);
            }
        });

        jButtonCancel.setText("Cancel");
        jButtonCancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                dispose();
            }
        });

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // The types panel prefers a width of 360 pixels and grows with the dialog; in the vertical
        // group it also takes any extra height.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(GroupLayout.LEADING)
                    .add(jLabelVersion)
                    .add(jPanelTypes, GroupLayout.DEFAULT_SIZE, 360, Short.MAX_VALUE)
                    .add(jLabelNotExported)
                    .add(GroupLayout.TRAILING, layout.createSequentialGroup()
                        .add(jButtonExport)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(jButtonCancel)))
                .addContainerGap())
        );

        layout.linkSize(new Component[] {jButtonCancel, jButtonExport}, GroupLayout.HORIZONTAL);

        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(jLabelVersion)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jPanelTypes, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jLabelNotExported)
                .addPreferredGap(LayoutStyle.UNRELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jButtonExport)
                    .add(jButtonCancel))
                .addContainerGap())
        );

        pack();
    }

    /**
     * Collects the ticked types, asks for a file, writes it, reports the line count and then calls
     * setOK. Every failure is reported and leaves the dialog open.
     */
    private void jButtonExportActionPerformed(ActionEvent evt) {
        List<Integer> chosen = new ArrayList<Integer>();
        for (int i = 0; i < types.size(); i++) {
            if (typeBoxes.get(i).isSelected()) {
                chosen.add(types.get(i));
            }
        }
        // Unticking every box is caught here, before any file is chosen.
        if (chosen.isEmpty()) {
            JOptionPane.showMessageDialog(this, "Select a data type", getTitle(), JOptionPane.WARNING_MESSAGE);
            return;
        }
        String[] extensions = {"csv", "txt"};
        String[] descriptions = {"Comma separated text (csv)", "Tab separated text (txt)"};
        File file = FrameRensaza.chooseFile(db, this, "WINFILE", "UNXFILE", extensions, descriptions, null);
        // A null file means the chooser was dismissed, and nothing is written.
        if (file == null) {
            return;
        }
        // Only the chosen name decides the delimiter: "Wells.CSV" gets commas, while "wells.txt"
        // or a name with no extension gets tabs.
        char delim = file.getName().toLowerCase().endsWith(".csv") ? ',' : '\t';
        // The wait cursor is reset in finally, however the write ends.
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        try {
            int nLines = writeText(file, delim, chosen);
            // The reported count leaves out the header line.
            JOptionPane.showMessageDialog(this, "File : '" + file.getPath() + "' written (" + nLines + " lines)",
                    getTitle(), JOptionPane.INFORMATION_MESSAGE);
            setOK();
        } catch (IOException ex) {
            JOptionPane.showMessageDialog(this, "File error: " + ex.getMessage(), getTitle(), JOptionPane.ERROR_MESSAGE);
        } catch (SQLException ex) {
            FrameRensaza.showStackError("SQL Error", ex, db);
        } catch (SBException ex) {
            SB.showStackError("Error", ex);
        } finally {
            setCursor(Cursor.getDefaultCursor());
        }
    }

    /**
     * Writes the chosen data types of every well of the project.
     * @return the number of data lines written
     */
    int writeText(File file, char delim, List<Integer> chosen) throws IOException, SQLException, SBException {
        // The writer is closed in finally even when a query or write fails part way, so the rows
        // written up to then are flushed to the file.
        BufferedWriter out = new BufferedWriter(new FileWriter(file));
        int nLines = 0;
        try {
            // The header row comes first and is not counted in nLines.
            writeLine(out, delim, "Well", "Data type", "Top depth", "Base depth", "Description");
            for (Iterator<Well> it = project.getWellIterator(); it.hasNext();) {
                Well well = it.next();
                // With 'D' each well is written in its own units, so one file can mix depth units
                // from well to well.
                char u = units == 'D' ? well.getWellUnits() : units;
                WellInterp interp = null;
                // interp stays null when there is no version or the well does not have this
                // version loaded; the interpretation types then add no lines for that well.
                if (hdr != null && well.hasInterpLoaded(hdr.getInterpID())) {
                    interp = well.getInterp(hdr.getInterpID());
                }
                // Rows come out grouped by well, and within a well by type in the ticked order.
                for (int dType : chosen) {
                    nLines += writeType(out, delim, well, interp, dType, u);
                }
            }
        } finally {
            out.close();
        }
        return nLines;
    }

    /**
     * Writes one row per item of one type for one well and returns the number of rows; a type the
     * switch does not list writes nothing and returns 0.
     */
    private int writeType(BufferedWriter out, char delim, Well well, WellInterp interp, int dType, char u)
            throws IOException, SQLException, SBException {
        String name = well.getWellName();
        String type = SBdb.dTypeNames[dType];
        int n = 0;
        switch (dType) {
            case SBdb.DTSAMPLES:
                // A sample without a top or base depth gets a blank column there. The description
                // is the sample type, followed by a space and the label only when the label is
                // non-empty, so a null label gives just the type.
                for (Sample sample : well.getSamples()) {
                    writeLine(out, delim, name, type,
                            sample.hasTopDepth() ? depth(sample.getTopDepth(u)) : "",
                            sample.hasBaseDepth() ? depth(sample.getBaseDepth(u)) : "",
                            sample.getType() + (sample.getLabel() != null && !sample.getLabel().isEmpty() ? " " + sample.getLabel() : ""));
                    n++;
                }
                break;
            case SBdb.DTMICROBS:
            case SBdb.DTNANNOBS:
            case SBdb.DTPALYBS:
            case SBdb.DTMACROBS:
                if (interp != null) {
                    // Comments are fetched for the discipline SBdb.dt2discID maps this type to;
                    // their depths are the reference depths of their top and base samples.
                    for (Biocom comment : interp.getComments(SBdb.dt2discID(dType))) {
                        writeLine(out, delim, name, type, depth(comment.getTopSample(), u), depth(comment.getBaseSample(), u), comment.getText());
                        n++;
                    }
                }
                break;
            case SBdb.DTCHRONO:
            case SBdb.DTBIOZONE:
            case SBdb.DTLITHOSTRAT:
            case SBdb.DTSEQUENCE:
                if (interp != null) {
                    // The four zone types share one list lookup, keyed through
                    // IGDInterval.dType2IGDtype.
                    for (IGDIntervalZone zone : interp.getIGDList(IGDInterval.dType2IGDtype(dType))) {
                        writeLine(out, delim, name, type, depth(zone.getTopSample(), u), depth(zone.getBaseSample(), u), zone.toString());
                        n++;
                    }
                }
                break;
            case SBdb.DTSQPICK:
                if (interp != null) {
                    for (SQPick pick : interp.getSQPicks()) {
                        // Picks and events are single points, so their base column stays blank.
                        writeLine(out, delim, name, type, depth(pick.getSample(), u), "", pick.getName());
                        n++;
                    }
                }
                break;
            case SBdb.DTENV:
                if (interp != null) {
                    for (IGDIntervalEnv env : interp.getEnvs()) {
                        writeLine(out, delim, name, type, depth(env.getTopSample(), u), depth(env.getBaseSample(), u), env.toString());
                        n++;
                    }
                }
                break;
            case SBdb.DTEVENTS:
                if (interp != null) {
                    for (WellEvent event : interp.getEvents()) {
                        writeLine(out, delim, name, type, depth(event.getSample(), u), "", event.toString());
                        n++;
                    }
                }
                break;
            case SBdb.DTQSLOC:
                // Rows are written only when there is both an interpretation and a LOC on it.
                if (interp != null && interp.getLOC() != null) {
                    for (LOC.LOCNode node : interp.getLOC().getNodes()) {
                        // Node depths go through SB.convFromM into the output units; the
                        // description is "CSU " followed by the node's value.
                        writeLine(out, delim, name, type, depth(SB.convFromM(node.getDepth(), u)), "", "CSU " + node.getCsu());
                        n++;
                    }
                }
                break;
            case SBdb.DTINTCOM:
                if (interp != null) {
                    for (Intcom intcom : interp.getIntcoms()) {
                        writeLine(out, delim, name, type, depth(SB.convFromM(intcom.getTopDepth(), u)),
                                depth(SB.convFromM(intcom.getBaseDepth(), u)), intcom.getComments());
                        n++;
                    }
                }
                break;
            case SBdb.DTCORES:
                // Cores, casing, lithology, markers and deviation points are read from the well
                // rather than the version, so they are written even when interp is null; a null
                // collection adds no lines.
                if (well.getCores() != null) {
                    for (CoredInterval core : well.getCores().getList()) {
                        writeLine(out, delim, name, type, depth(SB.convFromM(core.getTopDepth(), u)),
                                depth(SB.convFromM(core.getBaseDepth(), u)), core.toString());
                        n++;
                    }
                }
                break;
            case SBdb.DTCASING:
                if (well.getCasing() != null) {
                    for (CasingPoint point : well.getCasing().getList()) {
                        writeLine(out, delim, name, type, depth(SB.convFromM(point.getDepth(), u)), "", point.toString());
                        n++;
                    }
                }
                break;
            case SBdb.DTLITHOLOGY:
                if (well.getLithIntervals() != null) {
                    for (LithBase lith : well.getLithIntervals()) {
                        // Only a LithInterval has a base depth; any other LithBase gets a blank
                        // base column.
                        String base = lith instanceof LithInterval ? depth(SB.convFromM(((LithInterval) lith).getBaseDepth(), u)) : "";
                        writeLine(out, delim, name, type, depth(SB.convFromM(lith.getTopDepth(), u)), base, lith.toString());
                        n++;
                    }
                }
                break;
            case SBdb.DTMARKERS:
                if (well.getMarkers() != null) {
                    for (int i = 0; i < well.getMarkers().getSize(); i++) {
                        writeLine(out, delim, name, type, depth(SB.convFromM(well.getMarkers().get(i).getDepth(), u)), "",
                                well.getMarkers().get(i).toString());
                        n++;
                    }
                }
                break;
            case SBdb.DTTVD:
                if (well.getTVDlist(false) != null) {
                    for (model2.TVDepth point : well.getTVDlist(false).getList()) {
                        // The top column holds getDDepth; the description is "TVD " plus the
                        // converted TVD, or blank when no TVD is set.
                        String tvd = point.getTVDepth() != null ? "TVD " + depth(SB.convFromM(point.getTVDepth(), u)) : "";
                        writeLine(out, delim, name, type, depth(SB.convFromM(point.getDDepth(), u)), "", tvd);
                        n++;
                    }
                }
                break;
            default:
                break;
        }
        return n;
    }

    /** The reference depth of a sample in the units, or blank without a sample. */
    private static String depth(Sample sample, char u) {
        // A null sample gives a blank field rather than failing.
        return sample == null ? "" : depth(sample.getDepth(u));
    }

    /**
     * Every depth column is formatted here with two decimals by SB.floatString, so all types print
     * their depths alike.
     */
    private static String depth(double value) {
        return SB.floatString(value, 2);
    }

    /**
     * Writes one line; with commas a field holding a comma, quote or line break is quoted, with
     * tabs such characters are replaced by spaces.
     */
    private static void writeLine(BufferedWriter out, char delim, String... fields) throws IOException {
        for (int i = 0; i < fields.length; i++) {
            // Null fields are written as empty.
            String field = fields[i] == null ? "" : fields[i];
            // The delimiter goes before every field except the first, so no row ends with a
            // delimiter.
            if (i > 0) {
                out.write(delim);
            }
            if (delim == ',') {
                // A field is quoted only when it holds a comma, quote or line break, and any inner
                // quotes are doubled: 5" core, top becomes "5"" core, top".
                if (field.contains(",") || field.contains("\"") || field.contains("\n") || field.contains("\r")) {
                    field = "\"" + field.replace("\"", "\"\"") + "\"";
                }
            } else {
                // Tab mode does no quoting, so tabs and line breaks inside a field become spaces
                // to keep one record per line and a fixed column count; for example "a<tab>b"
                // becomes "a b".
                field = field.replace('\t', ' ').replace('\n', ' ').replace('\r', ' ');
            }
            out.write(field);
        }
        // BufferedWriter.newLine ends each row with the platform's line separator.
        out.newLine();
    }
}
