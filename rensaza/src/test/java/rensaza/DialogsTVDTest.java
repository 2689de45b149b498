/*
 * Drives DialogTVD and DialogTVDReader on a file-backed database with one well, T-1. read() goes
 * through the whole Read... chain: a filter input, the file chooser, the column reader and a
 * closing window. The tests then check the table model, the calculations and what a fresh login
 * finds stored.
 */
package rensaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static rensaza.Dialogs.*;

import java.awt.Frame;
import java.io.File;
import java.nio.file.Files;
import javax.swing.JDialog;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextArea;
import model2.SBdb;
import model2.TVDList;
import model2.TestDatabase;
import model2.Well;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * DialogTVD and DialogTVDReader: a deviation survey read from a file, edited, calculated and saved.
 */
public class DialogsTVDTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File dbFile;
    private SBdb db;
    private Well well;

    @Before
    public void setUp() throws Exception {
        dbFile = TestDatabase.create();
        db = TestDatabase.login(dbFile);
        well = TestDatabase.addWell(db, "T-1", "Test 1");
    }

    @After
    public void tearDown() throws Exception {
        done();
        db.close();
    }

    private File survey() throws Exception {
        File f = tmp.newFile("survey.txt");
        // A title line, a column line, and four data lines that use space, comma and tab
        // separators in three columns.
        Files.write(f.toPath(), "Survey of T-1\nMD INC AZ\n0 0 0\n1000,0,0\n1000.5 0 0\n1500\t30\t90\n".getBytes());
        return f;
    }

    /** Reads the survey through Read...: filter 1, the file, the header, columns MD, inclination, azimuth */
    private DialogTVD read() throws Exception {
        DialogTVD d = new DialogTVD((Frame) null, true, well, 'M');
        answer(input("1"), choose(survey()), r -> {
            // Characters 0 to 13 cover the title "Survey of T-1". Header... takes this as the
            // survey header, which later comes back from the database.
            Dialogs.<JTextArea>get(r, "jTextAreaFile").select(0, 13);
            Gui.click(r, "Header...");
            // Ticks the three columns to read through the reader's private check boxes.
            click(r, "jCheckBoxMD");
            click(r, "jCheckBoxIC");
            click(r, "jCheckBoxAZ");
            Gui.click(r, "OK");
        }, press("OK"));
        Gui.click(d, "Read...");
        done();
        return d;
    }

    @Test
    public void readsTheChosenColumnsOfASurveyFile() throws Exception {
        // Of the four data lines, the model is expected to hold three, the last being 1500, 30,
        // 90.
        TVDTableModel model = read().modelActual;
        assertEquals(3, model.rowCount);
        assertEquals(1500.0, model.depth[2], 0.0);
        assertEquals(30.0, model.inclination[2], 0.0);
        assertEquals(90.0, model.azimuth[2], 0.0);
    }

    @Test
    public void computesTVDAndSavesTheSurvey() throws Exception {
        DialogTVD d = read();
        answer(c -> {
            Gui.click(c, "TVD from MD and inclination (azimuth if given)");
            Gui.click(c, "OK");
        });
        Gui.click(d, "Calculate...");
        done();
        // The expected TVD of the 1500 station. The same value must survive saving and a fresh
        // login, along with the three rows and the header.
        assertEquals(1477.465, d.modelActual.tvd[2], 0.001);
        Gui.click(d, "OK");
        assertTrue(d.isOK);
        TVDList saved = TestDatabase.login(dbFile).getAddWell(well.getWellID()).getTVDlist(false);
        assertEquals(3, saved.getSize());
        assertEquals(1477.465, saved.get(2).getTVDepth(), 0.001);
        assertEquals("Survey of T-1", saved.getHeaderText());
    }

    @Test
    public void editsRowsAndCalculatesTheVerticalSection() throws Exception {
        DialogTVD d = new DialogTVD((Frame) null, true, well, 'M');
        // Add Rows... asks how many rows to add; the answer is 3.
        answer(input("3"));
        Gui.click(d, "Add Rows...");
        JTable table = get(d, "jTableTVD");
        // MD goes in column 0 and TVD in column 1.
        Object[][] rows = {{1000.0, 1000.0}, {1100.0, 1050.0}, {1200.0, 1100.0}};
        for (int r = 0; r < 3; r++) {
            table.setValueAt(rows[r][0], r, 0);
            table.setValueAt(rows[r][1], r, 1);
        }
        table.setRowSelectionInterval(1, 1);
        // Delete asks before removing row 1. Insert Row then puts an empty row back at index 1,
        // refilled with the same values.
        answer(press("Yes"));
        Gui.click(d, "Delete");
        table.setRowSelectionInterval(1, 1);
        Gui.click(d, "Insert Row");
        table.setValueAt(1100.0, 1, 0);
        table.setValueAt(1050.0, 1, 1);
        answer(c -> {
            Gui.click(c, "VS from MD and TVD");
            Gui.click(c, "OK");
        });
        Gui.click(d, "Calculate...");
        done();
        assertEquals(3, d.modelActual.rowCount);
        assertEquals(1200.0, d.modelActual.depth[2], 0.0);
        // Each step adds 100 of MD and 50 of TVD, so the expected VS grows by sqrt(100² − 50²) =
        // sqrt(7500) per step: two steps by the last row.
        assertEquals(Math.sqrt(7500) * 2, d.modelActual.vs[2], 1e-9);
    }

    @Test
    public void readerRefusesColumnsItCannotRead() throws Exception {
        // Opened on a new JDialog owner with the survey file, without going through DialogTVD.
        DialogTVDReader r = new DialogTVDReader(new JDialog(), true, survey());
        // The three refusals come in order: no depth column ticked, TVD column 1 reported as a
        // duplicate, and column 4, beyond the file's three columns.
        answer(says("No depth column"), says("Duplicate column"), says("exceeds"));
        Gui.click(r, "OK");
        click(r, "jCheckBoxMD");
        click(r, "jCheckBoxTVD");
        Dialogs.<JSpinner>get(r, "jSpinnerTVD").setValue(1);
        Gui.click(r, "OK");
        Dialogs.<JSpinner>get(r, "jSpinnerTVD").setValue(4);
        Gui.click(r, "OK");
        // Each refused OK leaves isOK false. Column 3 is accepted and kept in tvdCol.
        assertFalse(r.isOK);
        Dialogs.<JSpinner>get(r, "jSpinnerTVD").setValue(3);
        Gui.click(r, "OK");
        assertTrue(r.isOK);
        assertEquals(3, r.tvdCol);
    }
}
