/*
 * Builds samples-window dialogs, table models and the overlay counting grid directly, without
 * showing them, on a fresh test database that holds one well and two Globigerina taxa. Helpers add
 * samples and analyses through their dialogs, count taxa by key presses on the grid, and export
 * through the CSV dialog. Each test then checks the objects in memory and, where it matters, what
 * a new login reads back. Dialogs are built modal with no owner and driven through Gui clicks, and
 * the answers to panes they open are set up before the click that opens them.
 */
package rensaza;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import javax.swing.*;
import javax.swing.undo.UndoManager;

import model2.*;
import org.junit.Before;
import org.junit.Test;
import util.SB;
import util.TableSorter;

/**
 * The samples-window jobs through the dialogs, table models and overlay its handlers join (its
 * well tab re-checks the licence, so the window is built here without a well).
 */
public class SamplesJobsTest {

    File file;
    SBdb db;
    Well well;
    Taxon a, b;

    @Before
    public void setUp() throws Exception {
        // The flag is static, so it stays false for any later test run in the same JVM.
        SB.hasGUI = false; // errors are printed, not shown in a blocking box
        db = TestDatabase.login(file = TestDatabase.create());
        Category cat = db.addCategory("PF", Discipline.MICRO, "Planktonic foraminifera", Color.BLUE);
        Genus genus = db.addGenus(new Genus.Builder().category(cat).genusName("Globigerina").subGenus(""));
        a = db.addTaxon(new Taxon.Builder().species("bulloides").subSpecies("").genus(genus));
        b = db.addTaxon(new Taxon.Builder().species("falconensis").subSpecies("").genus(genus));
        well = TestDatabase.addWell(db, "S-1", "Samples 1");
        well.getSamples();
    }

    /** The sample dialog (add, or edit the given sample): top depth, OK */
    Sample sample(Sample edit, String top) {
        // `edit == null` is passed as the add flag, so one helper both adds a sample and edits
        // one. The first text field holds the top depth.
        DialogSample d = new DialogSample(null, true, db, well, 'M', edit, edit == null);
        Gui.all(d, JTextField.class).get(0).setText(top);
        Gui.click(d, "OK");
        assertTrue(d.isOK);
        return d.sample;
    }

    /** The analysis dialog: picker, source, weight, coarse, medium, fine... OK */
    Smpdtl analysis(Sample sample, String... fields) throws Exception {
        // The analyst header belongs to TestDatabase.USER for discipline 'M'. The fields are
        // filled by position in the order the javadoc gives, and fields left out keep the dialog's
        // defaults.
        DialogAnalysis d = new DialogAnalysis(null, true, db, well, sample, null,
                well.getAnalystHeader(TestDatabase.USER, 'M', 1, true), 'M');
        for (int i = 0; i < fields.length; i++) {
            Gui.all(d, JTextField.class).get(i).setText(fields[i]);
        }
        Gui.click(d, "OK");
        assertTrue(d.isOK);
        return d.smpdtl;
    }

    /** A new overlay design holding the taxon; keys pressed on its cell of the counting grid */
    UndoManager count(Smpdtl dtl, Taxon taxon, int... keys) throws Exception {
        // Each call makes a new overlay design named after its taxon, yet every grid writes into
        // the same analysis, so counts from several calls add up in `dtl`.
        DialogOverlay d = new DialogOverlay(null, true, db, null);
        Gui.all(d, JTextField.class).get(0).setText("Grid " + taxon);
        Gui.click(d, "OK");
        // The taxon is placed at cell (0,0), which `selectedCell = 0` below makes the target of
        // the key presses.
        d.overlay.setCell(taxon.getSpecID(), 0, 0);
        OverlayJPanel grid = new OverlayJPanel(db, d.overlay, well, dtl, false, new FrameSamples(null, db, null, false));
        UndoManager undo = new UndoManager();
        // Edits the grid posts reach this UndoManager, which is returned so the test can undo them
        // later.
        grid.getUndoSupport().addUndoableEditListener(undo);
        grid.selectedCell = 0;
        for (int key : keys) {
            // keyPressed is called directly, so no focus or event queue is needed. The key char is
            // the key code cast, which gives '5', 'R' or '\n' for the codes used here.
            grid.keyPressed(new KeyEvent(grid, KeyEvent.KEY_PRESSED, 0, 0, key, (char) key));
        }
        return undo;
    }

    /** The occurrence table outside logging mode */
    TableModelOccurence occTable(Smpdtl dtl) {
        TableModelOccurence model = new TableModelOccurence();
        TableSorter sorter = new TableSorter(model);
        model.setupTable(new JTable(sorter), false, false, sorter, db);
        model.smpdtl = dtl;
        model.well = well;
        return model;
    }

    /** The CSV export dialog for the file, with the given options */
    DialogCSVExport exportDialog(Smpdtl dtl, File csv, String... options) throws Exception {
        DialogCSVExport d = new DialogCSVExport(null, true, db, Collections.singletonList(dtl), well, 'M', 'M',
                db.getUserID(), 1, csv.getPath());
        for (String option : options) {
            Gui.all(d, JRadioButton.class).stream().filter(r -> r.getText().equals(option)).forEach(r -> r.doClick());
        }
        return d;
    }

    /** The CSV export dialog with the given options, saved; returns the file's text */
    String export(Smpdtl dtl, String... options) throws Exception {
        File csv = File.createTempFile("occs", ".csv");
        // The temp file is deleted so the dialog finds no existing file.
        // keepsAFileNotToBeOverwritten shows that an existing file brings up a question.
        csv.delete();
        DialogCSVExport d = exportDialog(dtl, csv, options);
        // This Swing Timer fires on the event thread every 100 ms, even while the Save click waits
        // in a modal box. It disposes any showing dialog that holds an option pane, which lets the
        // click return.
        Timer closer = new Timer(100, e -> { // closes the "saved" message box
            for (Window w : Window.getWindows()) {
                if (w.isShowing() && w instanceof JDialog && !Gui.all((JDialog) w, JOptionPane.class).isEmpty()) {
                    w.dispose();
                }
            }
        });
        closer.start();
        Gui.click(d, "Save");
        // The timer is stopped as soon as the click returns, so it cannot close dialogs opened
        // later.
        closer.stop();
        return Files.readString(csv.toPath());
    }

    /** The well as a new login reads it */
    Well reloaded() throws Exception {
        Well loaded = TestDatabase.login(file).getAddWell(well.getWellID());
        loaded.loadAnalyses();
        return loaded;
    }

    @Test
    public void addsASampleAndAnAnalysis() throws Exception {
        Sample sample = sample(null, "1500");
        analysis(sample, "Jo", "core store", "12.5");
        Sample stored = reloaded().getSamples().get(0);
        assertEquals(1500.0, stored.getTopDepth(), 0.0);
        Smpdtl dtl = stored.getAnalyses().get(0);
        assertEquals("Jo", dtl.getPicker());
        assertEquals(12.5f, dtl.getWeight(), 0f);
        assertEquals(Smpdtl.AnalysisType.PREPARED, dtl.getAnalysisType());
    }

    @Test
    public void countsTaxaAndUndoesACount() throws Exception {
        Smpdtl dtl = analysis(sample(null, "1500"));
        // Worked counts: Enter, Enter, 5 then Enter gives bulloides 1 + 1 + 5 = 7, and falconensis
        // gets 1 from its Enter, for a total of 8.
        count(dtl, a, KeyEvent.VK_ENTER, KeyEvent.VK_ENTER, KeyEvent.VK_5, KeyEvent.VK_ENTER);
        UndoManager undo = count(dtl, b, KeyEvent.VK_ENTER);
        assertEquals(8, dtl.getTotalCount());
        dtl.load(well.getWellID()); // as the Occurrences tab: each occurrence stays once
        assertEquals(8, dtl.getTotalCount());

        TableModelOccurence table = occTable(dtl);
        table.undoSupport.addUndoableEditListener(undo);
        int row = dtl.getOccurUnsorted().indexOf(dtl.getFss(a, false, 'P', 0));
        // Setting column 9 of bulloides' row to 10 raises the total from 8 to 10 + 1 = 11.
        table.setValueAt("10", row, 9);
        assertEquals(11, dtl.getTotalCount());
        undo.undo(); // as the Undo button, which then commits
        db.commit();
        // The undo puts bulloides back to 7. After the commit, a reload sees 7 + 1 = 8.
        assertEquals(7, table.getValueAt(row, 9));
        assertEquals(8, reloaded().getSamples().get(0).getAnalyses().get(0).getTotalCount());
    }

    /** Version 0 of the well with a Miocene interval at the sample, in a new scheme that also has the Oligocene */
    private WellInterp mioceneInterval(Sample top) throws Exception {
        IGDScheme scheme = new IGDScheme(db, 3, "Chrono", null, null);
        scheme.storeDetails();
        // The two units share the 23.03 boundary. Oligocene is the unit the dialog test switches
        // to.
        IGDUnit mio = scheme.addUnit(new IGDUnit.Builder(db).name("Miocene").abr("MIO").hier(3).age(5.33, 23.03));
        scheme.addUnit(new IGDUnit.Builder(db).name("Oligocene").abr("OLI").hier(3).age(23.03, 33.9));
        db.addIGDScheme(scheme);
        well.loadInterps();
        WellInterp interp = well.getInterp(0);
        interp.addZone(new IGDIntervalZone.Builder(db, 3, top, top, 3, scheme.getSchID())
                .uppZone(mio.getUnitID()).uppInf("").lowZone(0).lowInf(""), well);
        db.commit();
        return interp;
    }

    @Test
    public void editsAnIntervalOfTheInterpretation() throws Exception {
        Sample top = sample(null, "1000"), base = sample(null, "1200");
        WellInterp interp = mioceneInterval(top);
        ZonesTableModel table = new ZonesTableModel();
        table.zones = interp.getIGDList(3, 0);

        DialogInterval d = new DialogInterval(null, true, 3, db, well, interp, 'M', table.zones.get(0), null, null, null, null);
        Gui.all(d, JComboBox.class).get(2).setSelectedIndex(2); // upper unit: Oligocene
        Gui.all(d, JComboBox.class).get(6).setSelectedIndex(1); // base sample: 1200 m
        Gui.click(d, "OK");
        // `baseSample` must be the very 1200 m Sample object created above.
        assertTrue(d.isOK && d.baseSample == base);
        table.zones = interp.getIGDList(3, 0);
        assertEquals("Oligocene", table.getValueAt(0, 2));
        Well loaded = reloaded();
        loaded.loadInterps();
        loaded.loadInterp(loaded.getInterp(0));
        assertEquals(1200.0, loaded.getInterp(0).getIGDList(3).get(0).getBaseSample().getDepth(), 0.0);
    }

    @Test
    public void exportsTheOccurrencesToCSV() throws Exception {
        Smpdtl dtl = analysis(sample(null, "1500"));
        count(dtl, a, KeyEvent.VK_3, KeyEvent.VK_ENTER);
        count(dtl, b, KeyEvent.VK_ENTER);
        String csv = export(dtl, "Discipline", "Individual taxa", "Matrix - samples are columns",
                "Quantitative - absolute abundance");
        // In the matrix each taxon row holds its name, category and absolute count: 3 for
        // bulloides from the typed 3, and 1 for falconensis from a bare Enter.
        assertTrue(csv, csv.contains("Samples,depth,1500.0,\nGlobigerina bulloides,PF,3,\nGlobigerina falconensis,PF,1,"));
    }

    /** No to overwriting the file, then Cancel in the chooser, leaves the file as it was */
    @Test
    public void keepsAFileNotToBeOverwritten() throws Exception {
        Smpdtl dtl = analysis(sample(null, "1500"));
        File csv = File.createTempFile("occs", ".csv");
        Files.writeString(csv.toPath(), "kept");
        DialogCSVExport d = exportDialog(dtl, csv, "Discipline", "Individual taxa", "Matrix - samples are columns",
                "Quantitative - absolute abundance");
        // The answers are set up before the click because the click does not return until the
        // panes it opens are closed. No refuses the overwrite, and Cancel leaves the chooser.
        Dialogs.answer(Dialogs.press("No"), Dialogs.press("Cancel"));
        Gui.click(d, "Save");
        Dialogs.done();
        assertEquals("kept", Files.readString(csv.toPath()));
    }

    @Test
    public void keepsSamplesInDepthOrderAndCountsTotalsAndPercentages() throws Exception {
        // The deeper sample is added first, yet the table below lists 1500 before 1600, by depth.
        Sample deep = sample(null, "1600"), shallow = sample(null, "1500");
        well.loadInterps();
        TableModelSamples rows = new TableModelSamples(false);
        rows.setInterp(well, well.getInterp(0), db);
        assertEquals(1500.0, rows.getValueAt(0, 0));
        // Editing the 1500 sample to 1700 reorders the rows, so 1600 now comes first and 1700
        // second.
        sample(shallow, "1700");
        assertEquals(1600.0, rows.getValueAt(0, 0));
        assertEquals(1700.0, rows.getValueAt(1, 0));

        Smpdtl dtl = analysis(deep, "", "", "", "", "0.25"); // a quarter of the medium fraction examined
        count(dtl, a, KeyEvent.VK_3, KeyEvent.VK_ENTER);
        count(dtl, b, KeyEvent.VK_R, KeyEvent.VK_ENTER); // reworked
        // The total is 4, made of 3 bulloides and 1 reworked falconensis. The flagged count of 3
        // leaves the reworked one out.
        assertEquals(4, dtl.getTotalCount());
        assertEquals(3, dtl.getTotalCount(true));
        TableModelOccurence occs = occTable(dtl);
        int row = dtl.getOccurUnsorted().indexOf(dtl.getFss(a, false, 'P', 0));
        // Column 11 scales the count by the examined fraction: 3 / 0.25 = 12.
        assertEquals(12.0, occs.getValueAt(row, 11));
        String csv = export(dtl, "Discipline", "Individual taxa", "Matrix - samples are columns",
                "Quantitative - % of:", "Discipline"); // of the data, then as the basis
        // The percentages are taken over all 4 specimens, reworked included: 3/4 = 75.0 and 1/4 =
        // 25.0.
        assertTrue(csv, csv.contains("bulloides,PF,75.0,\nGlobigerina falconensis,PF,25.0,"));
    }

    /** Scheme notes: notes first saved on a scheme can be deleted at once */
    @Test
    public void deletesSchemeNotesJustSaved() throws Exception {
        WellInterp interp = mioceneInterval(sample(null, "1000"));
        DialogIGDHdrs d = new DialogIGDHdrs(null, true, well, interp);
        // Components are reached here by their field names rather than by their position in the
        // layout.
        Dialogs.select(d, "jTableSchemes", 0, 0);
        Dialogs.type(d, "jTextFieldSource", "Report 12");
        Gui.click(d, "Save");
        assertEquals("Report 12", interp.getHeaders().get(0).getSource());
        // Yes is set up before the Delete click so the confirmation it brings up is answered.
        Dialogs.answer(Dialogs.press("Yes"));
        Gui.click(d, "Delete");
        Dialogs.done();
        assertTrue(interp.getHeaders().isEmpty());
    }

    /** Copy occurrences: the analyses offered to copy from are the other ones, never the target */
    @Test
    public void copyOffersOnlyTheOtherAnalyses() throws Exception {
        Smpdtl target = analysis(sample(null, "1500")), other = analysis(sample(null, "1600"));
        DialogSampleCopy d = new DialogSampleCopy(null, true, db, well, target.getDiscID(),
                target.getSample().toString('F') + " " + target.getHeader(), true); // as a well panel in feet names it
        JComboBox<?> from = Dialogs.get(d, "jComboBoxFrom");
        // Only one analysis is offered: the one at 1600, not the target.
        assertEquals(1, from.getItemCount());
        // The offered item's `smpdtl` must be the other analysis object itself, not a copy.
        assertSame(other, Dialogs.get(from.getItemAt(0), "smpdtl"));
    }
}
