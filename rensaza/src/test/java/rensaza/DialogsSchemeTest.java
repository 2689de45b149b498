/*
 * Drives DialogCmpStd and DialogIGDScheme against a file-backed database. Results are read back
 * through a second login on the same file, so only committed data is seen. setUp stores a PF genus
 * and species plus two events: single Ash layer, and paired Globigerina bulloides tied to that
 * species. Sub-windows are answered with step lambdas that fill the window's private fields by
 * name and press its buttons.
 */
package rensaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static rensaza.Dialogs.*;

import java.awt.Color;
import java.awt.Frame;
import java.io.File;
import java.util.List;
import javax.swing.JTable;
import javax.swing.JTextField;
import model2.CompositeStandard;
import model2.CompositeStandardEvent;
import model2.Discipline;
import model2.Genus;
import model2.IGDScheme;
import model2.SBEvent;
import model2.SBdb;
import model2.Taxon;
import model2.TestDatabase;
import model2.TxGroup;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * DialogCmpStd (composite standards) and DialogIGDScheme (stratigraphic schemes) on an SQLite
 * database.
 */
public class DialogsSchemeTest {

    private File file;
    private SBdb db;
    private Taxon taxon;

    @Before
    public void setUp() throws Exception {
        // A database file rather than only a connection, so stored and the scheme checks can log
        // in again.
        file = TestDatabase.create();
        db = TestDatabase.login(file);
        Genus genus = db.addGenus(new Genus.Builder().genusName("Globigerina").subGenus("")
                .category(db.addCategory("PF", Discipline.MICRO, "Planktonic foraminifera", Color.BLUE)));
        taxon = db.addTaxon(new Taxon.Builder().species("bulloides").subSpecies("").genus(genus));
        db.addSBEvent(new SBEvent.Builder().name("Ash layer").isSingle(true).desc(""));
        db.addSBEvent(new SBEvent.Builder().name("Globigerina bulloides").taxon(taxon).isSingle(false).desc(""));
        db.commit();
    }

    @After
    public void tearDown() throws Exception {
        done();
        db.close();
    }

    /** Adds an event through "Add event...": found by name, typed CSU, base when asked */
    private static void addEvent(DialogCmpStd d, String name, String csu, boolean base) {
        // The step runs on the window that Add event... opens. Find looks up the typed part of a
        // name, Base is pressed only for a base event, then the CSU is typed and OK closes the
        // window.
        answer(e -> {
            type(e, "jTextFieldName", name);
            Gui.click(e, "Find");
            if (base) {
                Gui.click(e, "Base");
            }
            type(e, "jTextFieldCSU", csu);
            Gui.click(e, "OK");
        });
        Gui.click(d, "Add event...");
        // Proves the event window came and was answered before the next addEvent queues its own
        // step.
        done();
    }

    /** Makes a standard of two events through the dialog */
    private CompositeStandard newStandard() throws Exception {
        DialogCmpStd d = new DialogCmpStd((Frame) null, true, db, null);
        // The header fields belong to the panel held in panelHdr, not to the dialog itself.
        Object hdr = get(d, "panelHdr");
        type(hdr, "jTextFieldName", "North Sea");
        type(hdr, "jTextFieldMinAge", "0");
        type(hdr, "jTextFieldMaxAge", "10");
        type(hdr, "jTextFieldTopCSU", "0");
        type(hdr, "jTextFieldBaseCSU", "100");
        // "Ash" is expected to be found as Ash layer at CSU 20, and "bulloides" as the paired
        // event, stored as its base at CSU 50.
        addEvent(d, "Ash", "20", false);
        addEvent(d, "bulloides", "50", true);
        Gui.click(d, "OK");
        assertTrue(d.isOK());
        // cmpStdAdded holds the standard that OK saved.
        return d.cmpStdAdded;
    }

    private List<CompositeStandardEvent> stored() throws Exception {
        // A separate login reads what OK committed; the events are loaded before that connection
        // closes.
        SBdb again = TestDatabase.login(file);
        CompositeStandard std = again.getCompositeStandard("North Sea");
        std.loadEvents();
        again.close();
        return std.getEvents();
    }

    @Test
    public void addsEventsAndSavesAStandard() throws Exception {
        newStandard();
        List<CompositeStandardEvent> events = stored();
        assertEquals(2, events.size());
        assertEquals("Ash layer", events.get(0).getEvent().getName());
        assertEquals(50.0, events.get(1).getCSU(), 0.0);
        assertEquals(SBEvent.EventType.BASE, events.get(1).getType());
    }

    @Test
    public void editsDeletesAndRescalesEventsOfAStoredStandard() throws Exception {
        // Opens the standard just saved, for editing.
        DialogCmpStd d = new DialogCmpStd((Frame) null, true, db, newStandard());
        // Row 0 is Ash layer; Edit event... sets its CSU to 30.
        select(d, "jTableCmpStd", 0, 0);
        answer(e -> {
            type(e, "jTextFieldCSU", "30");
            Gui.click(e, "OK");
        });
        Gui.click(d, "Edit event...");
        // Row 1, the bulloides base, is deleted with no confirmation window.
        select(d, "jTableCmpStd", 1, 1);
        Gui.click(d, "Delete");
        // Modify... takes factor 2 and offset 1. The assertions expect 30 × 2 + 1 = 61 for the
        // remaining event, and the base CSU of 100 to become 201.
        answer(u -> {
            type(u, "jTextFieldFactor", "2");
            type(u, "jTextFieldOffset", "1");
            Gui.click(u, "OK");
        });
        Gui.click(d, "Modify...");
        Gui.click(d, "OK");
        List<CompositeStandardEvent> events = stored();
        assertEquals(1, events.size());
        assertEquals(61.0, events.get(0).getCSU(), 0.0);
        // The header's base CSU is read from the same dialog after OK, shown as a double.
        assertEquals("201.0", Dialogs.<JTextField>get(get(d, "panelHdr"), "jTextFieldBaseCSU").getText());
    }

    @Test
    public void groupsAndEventsConvert() throws Exception {
        TxGroup group = db.addTxGroup("Forams", "F", 0);
        // Forams holds the one species, which Insert group... turns into two table rows; the
        // second step checks the count message.
        group.addTaxa(List.of(taxon));
        db.commit();
        DialogCmpStd d = new DialogCmpStd((Frame) null, true, db, null);
        answer(pick(0, "OK"), says("Number of events added: 2"));
        Gui.click(d, "Insert group...");
        assertEquals(2, Dialogs.<JTable>get(d, "jTableCmpStd").getRowCount());
        // Save as group... opens a group window, and its New Group... opens a name window. The
        // second step answers that with Markers, and only after it closes does the first step go
        // on to OK. The final message reports one taxon.
        answer(g -> {
            Gui.click(g, "New Group...");
            Gui.click(g, "OK");
        }, f -> {
            Gui.find(f, JTextField.class, t -> true).setText("Markers");
            Gui.click(f, "OK");
        }, says("Number of taxa added: 1"));
        Gui.click(d, "Save as group...");
        assertTrue(db.getTxGroup("Markers").isMember(taxon.getSpecID()));
        // Cancel on the changed dialog asks a question, answered Yes.
        answer(press("Yes"));
        Gui.click(d, "Cancel");
    }

    /** Sets the cells of a unit row: name, abbreviation, level, upper and lower ages */
    private static void unit(JTable table, int row, Object... values) {
        // Column c takes the c-th value, so values must follow the table's column order.
        for (int c = 0; c < values.length; c++) {
            table.setValueAt(values[c], row, c);
        }
    }

    @Test
    public void addsUnitsToASchemeAndSavesIt() throws Exception {
        DialogIGDScheme d = new DialogIGDScheme((Frame) null, true, db, null, 3);
        // OK with no name is refused with a message, and the dialog stays open for the rest of the
        // test.
        answer(says("You must choose a scheme name"));
        Gui.click(d, "OK");
        type(d, "jTextFieldName", "Test chrono");
        JTable table = get(d, "jTableScheme");
        // Each Add gives an empty row, which unit fills.
        Gui.click(d, "Add");
        Gui.click(d, "Add");
        unit(table, 0, "Pliocene", "PLI", 3, 2.58, 5.33);
        unit(table, 1, "Miocene", "MIO", 3, 5.33, 23.03);
        Gui.click(d, "OK");
        assertTrue(d.isOK());
        // A second login confirms that the scheme was written.
        SBdb again = TestDatabase.login(file);
        IGDScheme scheme = again.getIGDScheme("Test chrono", 3);
        assertEquals(2, scheme.getUnits().size());
        assertEquals(23.03, scheme.findUnit("Miocene").getLage(), 0.0);
        again.close();

        // Reopens the saved scheme, d.schemeAdded, for editing.
        d = new DialogIGDScheme((Frame) null, true, db, d.schemeAdded, 3);
        table = get(d, "jTableScheme");
        table.setRowSelectionInterval(0, 0);
        // With row 0 selected, Insert adds a row, and the test fills row 1 as Zanclean at level 4.
        // Remove then drops row 0, and the stored scheme must hold two units with no Pliocene.
        Gui.click(d, "Insert");
        unit(table, 1, "Zanclean", "ZAN", 4, 3.6, 5.33);
        table.setRowSelectionInterval(0, 0);
        Gui.click(d, "Remove");
        Gui.click(d, "OK");
        again = TestDatabase.login(file);
        scheme = again.getIGDScheme("Test chrono", 3);
        assertEquals(2, scheme.getUnits().size());
        assertEquals(null, scheme.findUnit("Pliocene"));
        assertEquals(4, scheme.findUnit("Zanclean").getHier());
        again.close();
    }
}
