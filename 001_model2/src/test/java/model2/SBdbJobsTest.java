package model2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;

import org.junit.Test;

import util.SBException;

/**
 * The jobs of the model on a fresh SQLite database made from the tables file, through the calls
 * the windows make.
 */
public class SBdbJobsTest {

    @Test
    public void logsInAndRefusesAWrongPassword() throws Exception {
        File file = TestDatabase.create();
        SBdb db = TestDatabase.connect(file);
        assertTrue(db.validSchema());
        db.login(TestDatabase.USER, TestDatabase.PASSWORD);
        assertEquals(TestDatabase.USER, db.getUser().getAbr());
        assertEquals("Test Company", db.licence.getCompany());
        db.close();

        SBdb other = TestDatabase.connect(file);
        try {
            other.login(TestDatabase.USER, "wrong");
            fail("a wrong password was accepted");
        } catch (SBException sbe) {
            assertEquals("Password incorrect", sbe.getMessage());
        }
        other.close();
    }
}
