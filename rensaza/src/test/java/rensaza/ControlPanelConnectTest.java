/*
 * Runs the steps of the control panel's start one by one, against real dialogs and fresh SQLite
 * test databases: showing a licence refusal, the connect dialog's parameters, SBdb.connect, the
 * login dialog, saved connections in Java preferences and adding personnel. Dialogs that a step
 * opens are answered ahead of time through Dialogs.answer, and message texts are collected in
 * ControlPanelJobsTest's messages list. That is why clear empties the list before each test and
 * done calls Dialogs.done after it. savedDefaultConnectionStartsSilently writes to the preference
 * root from ConnectionParameters, so it saves the keys it changes and puts them back.
 */
package rensaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static rensaza.Dialogs.answer;
import static rensaza.Dialogs.get;
import static rensaza.ControlPanelJobsTest.messages;
import static rensaza.ControlPanelJobsTest.press;

import com.reprisesoftware.rlm.RlmException;
import com.reprisesoftware.rlm.RlmHandle;
import com.reprisesoftware.rlm.RlmLicense;
import java.io.File;
import java.net.InetAddress;
import java.util.prefs.Preferences;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import model2.Lastval;
import model2.SBdb;
import model2.Sample;
import model2.TestDatabase;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

/**
 * The control panel's start (and "Change database"): the licence refusal, the connect and login
 * dialogs, and the saved connections and personnel it manages. The control panel itself stops at
 * its licence check, so its steps are run here in its order.
 */
public class ControlPanelConnectTest {

    /** A job that shows a dialog no step answers fails instead of waiting for ever */
    @Rule
    public Timeout timeout = Timeout.seconds(120);

    @Before
    public void clear() {
        // Emptied so that index 0 is the first message of this test.
        messages.clear();
        util.SB.hasGUI = false; // an unexpected error is printed, not shown in a blocking box
    }

    @After
    public void done() {
        // Runs after every test, whether it passed or failed.
        Dialogs.done();
    }

    @Test
    public void refusedLicenceShowsTheMessageAndHostIds() throws Exception {
        // A handle opened on the current directory; asking it for a licence is expected to throw,
        // and the rest of the test uses that exception's message.
        RlmHandle handle = new RlmHandle(".", "", "");
        try {
            new RlmLicense(handle, "product", "2.0", 1);
            fail("the stand-in granted a licence");
        } catch (RlmException e) {
            String host = InetAddress.getLocalHost().getHostName();
            // The dialog takes the message and a host-ID string; the second text area shows that
            // string with its trailing space gone.
            DialogLicenceCheck dialog = new DialogLicenceCheck(null, true, e.getMessage(), "/ " + host + " ");
            assertEquals(e.getMessage(), Gui.all(dialog, JTextArea.class).get(0).getText());
            assertEquals("/ " + host, Gui.all(dialog, JTextArea.class).get(1).getText());
            // The first host ID of type 3 is expected to be the host name.
            assertEquals(host, handle.getAllHostIDs(3)[0]);
            dialog.dispose();
        }
    }

    /** The steps of FrameRensaza.connect: connect dialog, SBdb.connect, login dialog, settings read */
    @Test
    public void connectsToAnSQLiteFileAndLogsInRefusingAWrongPassword() throws Exception {
        File file = TestDatabase.create();
        DialogConnect connect = new DialogConnect(null, true);
        ((JComboBox) get(connect, "jComboBoxType")).setSelectedIndex(0);
        ((JTextField) get(connect, "jTextFieldFile")).setText(file.getPath());
        Gui.click(connect, "OK");
        ConnectionParameters parms = connect.parms;
        SBdb sbdb = new SBdb();
        // Called in the same shape as the control panel's connect: the integrated-security option
        // is appended to the instance name only when it is set, and a null instance stays null.
        sbdb.connect(parms.driverName, parms.hostName, parms.instanceName == null ? null : parms.instanceName
                + (parms.SQLServerIntegratedSecurity ? ";integratedSecurity=true" : ""), parms.UID, parms.pwd);
        // The new file holds a valid schema, and no default user is stored for this login ID.
        assertTrue(sbdb.validSchema());
        assertNull(sbdb.getDefaultUser(parms.UID));

        DialogSBLogin login = new DialogSBLogin(null, true, parms, sbdb);
        ((JTextField) get(login, "jTextFieldID")).setText("admin");
        ((JTextField) get(login, "jPasswordField")).setText("wrong");
        // The password error box is answered with OK ahead of time; its text goes into messages.
        answer(press("OK"));
        Gui.click(login, "OK");
        // A wrong password leaves isOK false, and the same dialog is then used for the second try.
        assertFalse(login.isOK);
        assertEquals("Password incorrect", messages.get(0));
        ((JTextField) get(login, "jPasswordField")).setText(TestDatabase.PASSWORD);
        Gui.click(login, "OK");
        assertTrue(login.isOK);
        // A good login writes the user ID back into parms and makes that user the database's
        // current user.
        assertEquals(TestDatabase.USER, parms.sbUID);
        assertEquals(TestDatabase.USER, sbdb.getUser().getAbr());

        // Settings the start reads after login, checked against the values a new test database
        // holds.
        assertEquals("Test Company", sbdb.licence.getCompany());
        assertEquals(0, Lastval.getInt(sbdb, "TAXONAUTH") + Lastval.getInt(sbdb, "DMONITOR"));
        assertFalse(sbdb.useSampleTops());
        assertEquals(1, Sample.getLogDp(sbdb));
        assertEquals(0, sbdb.getProject(0).getSize());
        assertEquals("", sbdb.getExportSingleUserAbr(true));
        sbdb.close();
    }

    /** Server databases: host, database and login as SBdb.connect takes them */
    @Test
    public void connectDialogGivesServerParameters() {
        DialogConnect connect = new DialogConnect(null, true);
        ((JComboBox) get(connect, "jComboBoxType")).setSelectedIndex(2);
        ((JTextField) get(connect, "jTextFieldHost")).setText("db.example:1521");
        ((JTextField) get(connect, "jTextFieldInstance")).setText("ORCL.SB");
        ((JTextField) get(connect, "jTextFieldUID")).setText("sb");
        ((JTextField) get(connect, "jPasswordField")).setText("pw");
        Gui.click(connect, "OK");
        ConnectionParameters p = connect.parms;
        // Type index 2 gives the oracle driver, with host, instance, user and password passed on
        // unchanged.
        assertEquals("oracle db.example:1521 ORCL.SB sb pw", String.join(" ", p.driverName, p.hostName, p.instanceName, p.UID, p.pwd));

        // Type index 3 with integrated security ticked.
        connect = new DialogConnect(null, true);
        ((JComboBox) get(connect, "jComboBoxType")).setSelectedIndex(3);
        ((JTextField) get(connect, "jTextFieldHost")).setText("srv");
        ((JTextField) get(connect, "jTextFieldInstance")).setText("sb");
        ((JTextField) get(connect, "jTextFieldUID")).setText("sb");
        ((JCheckBox) get(connect, "jCheckBoxIntegrated")).doClick();
        // Ticking integrated security disables the user field; OK then gives a null UID and sets
        // SQLServerIntegratedSecurity.
        assertFalse(((JTextField) get(connect, "jTextFieldUID")).isEnabled());
        Gui.click(connect, "OK");
        assertTrue(connect.parms.SQLServerIntegratedSecurity);
        assertNull(connect.parms.UID);
    }

    /**
     * Manage saved connections: the default connection, with its login, is what a silent
     * start connects and logs in with; a saved connection is offered by the connect dialog.
     */
    @Test
    public void savedDefaultConnectionStartsSilently() throws Exception {
        File file = TestDatabase.create();
        // nanoTime makes the name unlikely to clash with an existing saved connection.
        String name = "test " + System.nanoTime();
        Preferences root = ConnectionParameters.getPrefRoot();
        // Root keys this test changes; their old values are kept here and put back in finally.
        String[] keys = {"sbdsn", "silent", "silentsblogin"};
        String[] kept = new String[keys.length];
        for (int i = 0; i < keys.length; i++) {
            kept[i] = root.get(keys[i], null);
        }
        DialogConnectionManager manager = new DialogConnectionManager(null, true);
        try {
            // New, fields filled, Default ticked and Save pressed; the two silent boxes are
            // clicked after saving.
            Gui.click(manager, "New");
            ((JTextField) get(manager, "jTextFieldName")).setText(name);
            ((JTextField) get(manager, "jTextFieldFile")).setText(file.getPath());
            ((JTextField) get(manager, "jTextFieldSbUID")).setText("admin");
            ((JTextField) get(manager, "jPasswordFieldSbPwd")).setText(TestDatabase.PASSWORD);
            ((JCheckBox) get(manager, "jCheckBoxDefault")).setSelected(true);
            Gui.click(manager, "Save");
            ((JCheckBox) get(manager, "jCheckBoxSilent")).doClick();
            ((JCheckBox) get(manager, "jCheckBoxSilentLogin")).doClick();
            // Both silent flags are written to the preference root as soon as they are ticked.
            assertTrue(root.getBoolean("silent", false) && root.getBoolean("silentsblogin", false));

            // A new connect dialog starts from the default connection, so its parms already name
            // the saved one, with its login ID and password.
            ConnectionParameters parms = new DialogConnect(null, true).parms;
            assertEquals(name, parms.name);
            SBdb sbdb = new SBdb();
            sbdb.connect(parms.driverName, parms.hostName, parms.instanceName, parms.UID, parms.pwd);
            assertTrue(sbdb.login(parms.sbUID, parms.sbPwd));
            sbdb.close();

            DialogConnect connect = new DialogConnect(null, true);
            ((JComboBox) get(connect, "jComboBoxSaved")).setSelectedIndex(0);
            ((JComboBox) get(connect, "jComboBoxSaved")).setSelectedItem(name);
            Gui.click(connect, "OK");
            // Choosing the saved entry by name puts its file path into instanceName.
            assertEquals(file.getPath(), connect.parms.instanceName);
            // The delete confirmation is answered Yes ahead of time.
            answer(press("Yes"));
            Gui.click(manager, "Delete");
            // Deleting the default connection removes its node and clears sbdsn.
            assertFalse(root.nodeExists(name));
            assertNull(root.get("sbdsn", null));
        } finally {
            // Runs even after a failure: the node is removed if still there, and each key gets its
            // old value back or is removed if it had none.
            if (root.nodeExists(name)) {
                root.node(name).removeNode();
            }
            for (int i = 0; i < keys.length; i++) {
                if (kept[i] == null) {
                    root.remove(keys[i]);
                } else {
                    root.put(keys[i], kept[i]);
                }
            }
            // Writes the restored preferences to the backing store.
            root.flush();
        }
    }

    /** Configure personnel: a user added through DialogUserdef is found and can log in */
    @Test
    public void personnelAddsAUserWhoCanLogIn() throws Exception {
        File file = TestDatabase.create();
        SBdb sbdb = TestDatabase.login(file);
        DialogSelectAnalyst personnel = new DialogSelectAnalyst(null, true, sbdb, false);
        // The user dialog that Add... opens is answered with ID JD, a name and password pw, then
        // OK.
        answer(d -> {
            ((JTextField) get(d, "jTextFieldID")).setText("JD");
            ((JTextField) get(d, "jTextFieldName")).setText("Jane Doe");
            ((JTextField) get(d, "jPasswordField")).setText("pw");
            Gui.click(d, "OK");
        });
        Gui.click(personnel, "Add...");
        assertEquals("Jane Doe", sbdb.getUser("JD").getName());
        // Two rows: the user the test database already had, plus the new one.
        assertEquals(2, ((JTable) get(personnel, "jTableUsers")).getRowCount());
        sbdb.close();
        // A second connection to the same file finds the saved user, and logging in as JD with pw
        // makes that user current.
        SBdb other = TestDatabase.connect(file);
        other.login("JD", "pw");
        assertEquals("Jane Doe", other.getUser().getName());
        other.close();
    }
}
