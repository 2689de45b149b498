/*
 * Drives DialogTaxon, DialogUserdef and DialogEvent on a new database holding two categories of
 * different disciplines: PF for micro and DC for palynology. The add helper adds taxa through the
 * dialog, answers the closing confirmation and checks that only it came. The tests then read back
 * through the database or the dialog's private fields.
 */
package rensaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static rensaza.Dialogs.*;

import java.awt.Color;
import java.awt.Frame;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JTextField;
import model2.Categories;
import model2.Discipline;
import model2.SBEvent;
import model2.SBdb;
import model2.Taxon;
import model2.TaxonQual;
import model2.TestDatabase;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * DialogTaxon (add, find, merge, qualifiers, discipline, tidy), DialogUserdef and DialogEvent on
 * an SQLite database.
 */
public class DialogsTaxonTest {

    private SBdb db;

    @Before
    public void setUp() throws Exception {
        db = TestDatabase.createAndLogin();
        // Two disciplines, so the discipline filter has a category to leave out.
        db.addCategory("PF", Discipline.MICRO, "Planktonic foraminifera", Color.BLUE);
        db.addCategory("DC", Discipline.PALY, "Dinocysts", Color.RED);
        db.commit();
    }

    @After
    public void tearDown() throws Exception {
        done();
        db.close();
    }

    /** Adds a taxon through the dialog: the names typed, OK, the confirmation closed */
    private Taxon add(String cat, String genus, String species) throws Exception {
        DialogTaxon d = new DialogTaxon((Frame) null, true, db, null, false);
        // The category combo is a private field, set by mnemonic through the database helper.
        db.setCatSelection(get(d, "jComboBoxCategory"), cat);
        type(d, "jTextFieldGenus", genus);
        type(d, "jTextFieldSpecies", species);
        // OK shows one confirmation, closed by OK; done proves nothing else came.
        answer(press("OK"));
        Gui.click(d, "OK");
        done();
        // d.taxon holds the taxon that was saved.
        return d.taxon;
    }

    @Test
    public void addsATaxonAndFindsItsSpecies() throws Exception {
        Taxon added = add("PF", "Globigerina", "bulloides");
        assertEquals("PF Globigerina bulloides", db.getTaxon(added.getSpecID()).toString());
        DialogTaxon d = new DialogTaxon((Frame) null, true, db, null, false);
        db.setCatSelection(get(d, "jComboBoxCategory"), "PF");
        type(d, "jTextFieldGenus", "Globigerina");
        // A partial species name. Species... lists the matches, and picking item 0 fills in the
        // full name.
        type(d, "jTextFieldSpecies", "bul");
        answer(pick(0, "OK"));
        Gui.click(d, "Species...");
        assertEquals("bulloides", Dialogs.<JTextField>get(d, "jTextFieldSpecies").getText());
    }

    @Test
    public void editingATaxonIntoAnotherMergesThem() throws Exception {
        Taxon keep = add("PF", "Globigerina", "bulloides");
        // A near-duplicate, one letter apart, to be merged into keep.
        Taxon donor = add("PF", "Globigerina", "bulloidez");
        DialogTaxon d = new DialogTaxon((Frame) null, true, db, donor, false);
        type(d, "jTextFieldSpecies", "bulloides");
        // Renaming the donor to keep's species raises four windows in turn: a question answered
        // Yes, a choice answered Merge, then two messages closed by OK.
        answer(press("Yes"), press("Merge"), press("OK"), press("OK"));
        Gui.click(d, "OK");
        done();
        // The merge leaves one species row, and the survivor has keep's ID.
        assertEquals(1, TestDatabase.count(db, "SPECIES"));
        assertEquals(keep.getSpecID(), db.lookupSpecies("PF", "Globigerina", "", "bulloides", "",
                null, null, null, null, null, null, null, null)[0].getSpecID());
    }

    @Test
    public void qualifiersChosenGoIntoTheName() throws Exception {
        DialogTaxon d = new DialogTaxon((Frame) null, true, db, null, false);
        db.setCatSelection(get(d, "jComboBoxCategory"), "PF");
        type(d, "jTextFieldGenus", "Globigerina");
        type(d, "jTextFieldSpecies", "bulloides");
        // The raw JComboBox is reached by field name. Choosing TaxonQual.CF puts "cf." before the
        // species in the stored name.
        Dialogs.<JComboBox>get(d, "jComboBoxSpeciesQualifier1").setSelectedItem(TaxonQual.CF);
        answer(press("OK"));
        Gui.click(d, "OK");
        assertEquals("PF Globigerina cf. bulloides", db.getTaxon(d.taxon.getSpecID()).toString());
    }

    @Test
    public void disciplineLimitsTheCategories() throws Exception {
        DialogTaxon d = new DialogTaxon((Frame) null, true, db, null, false);
        // Micro leaves out DC, which belongs to palynology.
        Gui.click(d, "Micro");
        JComboBox cats = get(d, "jComboBoxCategory");
        assertEquals(1, cats.getItemCount());
        assertEquals("PF", Categories.getCatmnem(cats));
    }

    @Test
    public void convertCaseAndClearTidyTheName() throws Exception {
        DialogTaxon d = new DialogTaxon((Frame) null, true, db, null, false);
        type(d, "jTextFieldGenus", "GLOBIGERINA");
        type(d, "jTextFieldSpecies", "Bulloides");
        // Convert case gives the genus a capital initial and puts the species all in lower case.
        Gui.click(d, "Convert case");
        assertEquals("Globigerina", Dialogs.<JTextField>get(d, "jTextFieldGenus").getText());
        assertEquals("bulloides", Dialogs.<JTextField>get(d, "jTextFieldSpecies").getText());
        Gui.click(d, "Clear taxon");
        assertEquals("", Dialogs.<JTextField>get(d, "jTextFieldGenus").getText());
        assertEquals("", Dialogs.<JTextField>get(d, "jTextFieldSpecies").getText());
    }

    @Test
    public void aUserIDIsUnique() throws Exception {
        DialogUserdef d = new DialogUserdef(new JDialog(), true, db, null);
        // TestDatabase.USER is an ID the database already holds, so OK is refused with a message.
        type(d, "jTextFieldID", TestDatabase.USER);
        type(d, "jTextFieldName", "Again");
        type(d, "jPasswordField", "pw");
        answer(says("already exists"));
        Gui.click(d, "OK");
        assertFalse(d.isOK());
    }

    @Test
    public void aNonUserHasNoPasswordOrPrivileges() throws Exception {
        DialogUserdef d = new DialogUserdef(new JDialog(), true, db, null);
        // Non-user disables the password field, and the saved user has privilege 0.
        Gui.click(d, "Non-user");
        assertFalse(Dialogs.<JTextField>get(d, "jPasswordField").isEnabled());
        type(d, "jTextFieldID", "XYZ");
        type(d, "jTextFieldName", "Outside analyst");
        Gui.click(d, "OK");
        assertEquals(0, db.getUser("XYZ").getPriv());
    }

    @Test
    public void pickingATaxonMakesAPairedGeneratingEvent() throws Exception {
        Taxon taxon = add("PF", "Globigerina", "bulloides");
        DialogEvent d = new DialogEvent((Frame) null, true, db, null, null);
        type(d, "jTextFieldEvent", "Globigerina bulloides");
        answer(pick(0, "OK"));
        // The ... button lists taxa matching the event name; picking item 0 ties the event to
        // bulloides.
        Gui.click(d, "...");
        Gui.click(d, "OK");
        SBEvent event = db.getSBEvent("Globigerina bulloides");
        assertEquals(taxon.getSpecID(), event.getTaxon().getSpecID());
        // Tied to a taxon, the event is saved paired and generating.
        assertTrue(!event.isSingle() && event.isGenerate());
    }

    @Test
    public void aSingleEventNeverGenerates() throws Exception {
        DialogEvent d = new DialogEvent((Frame) null, true, db, null, null);
        type(d, "jTextFieldEvent", "Ash layer");
        // Generate is ticked while Paired is chosen, then Single is chosen; the saved event is
        // single and not generating.
        Gui.click(d, "Paired");
        Dialogs.click(d, "jCheckBoxGenerate");
        Gui.click(d, "Single");
        Gui.click(d, "OK");
        assertTrue(d.isOK() && db.getSBEvent("Ash layer").isSingle() && !db.getSBEvent("Ash layer").isGenerate());
    }

    @Test
    public void anEventNameIsUnique() throws Exception {
        DialogEvent d = new DialogEvent((Frame) null, true, db, null, null);
        type(d, "jTextFieldEvent", "Ash layer");
        Gui.click(d, "Single");
        Gui.click(d, "OK");
        d = new DialogEvent((Frame) null, true, db, null, null);
        // Differs from the stored name only in case, and is refused with an already-exists
        // message.
        type(d, "jTextFieldEvent", "ash layer");
        answer(says("already exists"));
        Gui.click(d, "OK");
        assertFalse(d.isOK());
    }
}
