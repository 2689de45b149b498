/*
 * Runs the main control-panel window of the application. It obtains a licence through the RLM
 * classes, opens a database session with a user login, and then opens the wells, samples,
 * interpretations, taxa, organiser and chart windows, passing the shared SBdb to each window that
 * is built in-process. The constructor fixes the start-up order: background image, generated
 * components, stored preferences, licence, connection, then the update and export labels. Most
 * window-opening handlers check the licence again through checkRLMlicence first. Reconnecting
 * disposes the child windows and the background refresh worker so they can be rebuilt on the new
 * SBdb, and menu handlers write settings back through SBdb or Preferences.
 */
package rensaza;

import com.reprisesoftware.rlm.RlmException;
import com.reprisesoftware.rlm.RlmHandle;
import com.reprisesoftware.rlm.RlmLicense;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingWorker;
import javax.swing.UIManager;

import model2.Lastval;
import model2.Licence;
import model2.Project;
import model2.SBEvent;
import model2.SBdb;
import model2.Sample;
import model2.Smpdtl;
import model2.Taxon;
import model2.Well;

import util.BareBonesBrowserLaunch;
import util.SB;
import util.SBException;
import util.SbugsFileFilter;

/**
 * Keeps one reference per child window, so each handler reuses an open window instead of building
 * a second one. Organiser windows are the exception: several may be open at once, so they are held
 * in a set. The licence and connection fields are read both by the handlers and by the static
 * error helpers at the end of the class.
 */
public class FrameRensaza extends JFrame {

    /**
     * The one database session shared with every child window. connect replaces it with a new SBdb
     * on each successful connection. Between closing the old session and opening the next one it
     * is set to null, so any code that runs during that gap sees null.
     */
    SBdb sbdb = null;
    /**
     * Created on first use by addSamplesWell or by the Samples button and reused afterwards;
     * further wells are added as tabs. When the database is switched, connect disposes this window
     * and resets the field to null.
     */
    FrameSamples samplesFrame = null;
    /**
     * Holds every organiser window opened from this panel. Its size numbers the title of the next
     * organiser window. checkExit checks whether any of them is showing, and connect disposes and
     * clears all of them when the database changes.
     */
    HashSet<FrameOrganiser> organiserFrames = new HashSet<FrameOrganiser>();
    FrameChart chartFrame = null;
    FrameWells wellsFrame = null;
    FrameTaxaDB taxadbFrame = null;
    /**
     * At most one overlay window is visible at a time. setFrameOverlay refuses a new overlay while
     * the current one is showing, and getFrameOverlay reports a hidden overlay as absent.
     */
    private FrameOverlay frameOverlay = null;
    FrameInterpretations interpretationsFrame = null;
    private Project project;
    /**
     * Formats the time stamp on the refresh label as 24-hour hours, minutes and seconds, for
     * example 14:05:09. The background refresh worker uses it.
     */
    SimpleDateFormat refreshTimeFormat = new SimpleDateFormat("HH:mm:ss");
    Image backgroundImage;
    /**
     * The running periodic refresh worker, or null if none was started. It is cancelled with
     * interruption before a reconnect, before startRefresh replaces it after the refresh rate
     * changes, and at exit, so only one loop at a time works against sbdb.
     */
    private SwingWorker dataRefreshTask = null;
    static final String WWW_HELP_PATH = "http://www.vendor.example/StrataBugs/v2.0/help/";
    /**
     * The base that openHelp puts in front of each page name, so it must end with a path
     * separator. It starts at the web default. init replaces it from the stored preference, and
     * the help-location menu handlers replace it on user choice. The prefix of this string decides
     * how openHelp opens a page.
     */
    static String helpRoot = WWW_HELP_PATH;
    /**
     * Preference key under the v2.0 node that stores a non-default help base. When the web
     * location is chosen, the key is removed rather than written.
     */
    static final String HELP_PREF = "help_path";
    /**
     * Frame icons from largest to smallest. createImageList fills the list once and init passes it
     * to setIconImages.
     */
    List<Image> imageList = new LinkedList<Image>();
    //RLM license checks
    RlmHandle handle = null;
    /**
     * The licence checked out by getRlmLicence, or null before the first attempt. Most
     * window-opening handlers call checkRLMlicence before relying on it, and checkExit checks it
     * back in.
     */
    RlmLicense license = null;
    /**
     * Set to true once the licence reports a non-empty server name; nothing in this class clears
     * it. While it is true, a failed health check gets a grace period instead of failing at once.
     */
    boolean licenseIsServed = false;
    /**
     * Time of the first failed health check in the current run of failures, or null while checks
     * pass. It marks the start of the grace period that is measured against licenseMaxTimeout.
     */
    Date licenseBeatfailure = null;
    /**
     * Grace period in seconds before a served licence that keeps failing its health check is
     * checked in and fetched again. 1800 s is 30 minutes; checkRLMlicence compares it as 1,800,000
     * ms.
     */
    final long licenseMaxTimeout = 1800;
    private static String product = "StrataBugs";
    /**
     * The product name and version are passed to RlmLicense and to the roaming dialog. The version
     * is also exposed through getVersion.
     */
    private static String ver = "2.0";

    static String getVersion() {
        return ver;
    }
    /**
     * Passed as the count argument when the licence is requested.
     */
    private static int count = 1;
    private static int productType = 4;
    /**
     * Parameters of the current connection, set by connect before each connection attempt. It is
     * static so the static helpers can reach it: handleNetworkError reconnects with it, and the
     * Charts handler builds the external chart command line from it.
     */
    static ConnectionParameters parms = null;
    /**
     * Message shown by the window-opening handlers when checkRLMlicence returns false.
     */
    static final String LIC_FAIL_STRING = "StrataBugs licence no longer available.";

    /**
     * Creates new form FrameRensaza
     */
    public FrameRensaza() {
        // The order of these steps matters. The background image must be loaded before
        // initComponents builds the panel that paints it. init runs after initComponents because
        // it selects menu items that exist only afterwards. The licence is obtained before any
        // database connection, and getRlmLicence exits the process if it fails.
        preComponentInit();

        initComponents();
        init();

        getRlmLicence();

        // Warns only when 1 to 29 days remain. The number shown is one less than daysToExpiration,
        // so 10 days reported reads as 9 day(s). A roaming licence gets a note that it was checked
        // out from a server; any other licence gets a renewal request.
        if (license != null && license.daysToExpiration() > 0 && license.daysToExpiration() < 30) {
            String string = "" + (license.daysToExpiration() - 1) + " day(s) remaining with current licence.";
            if (license.isRoaming()) {
                string += "\n(Roaming licence checked out from server)";
            } else {
                string += "\nContact Northwind Geoscience now for licence renewal.";
            }
            JOptionPane.showMessageDialog(null, string, "StrataBugs", JOptionPane.WARNING_MESSAGE);
        }
        // Connects without forcing a close and honours the saved silent settings. A failure here
        // ends the process with status 1, because the panel cannot work without a database.
        // Project 0 becomes the current project.
        try {
            connect(false, false);
            project = sbdb.getProject(0);
        } catch (SQLException ex) {
            JOptionPane.showMessageDialog(null, "SQL Error: " + ex.getMessage(), getTitle(), JOptionPane.ERROR_MESSAGE);
            ex.printStackTrace();
            System.exit(1);
        } catch (SBException ex) {
            JOptionPane.showMessageDialog(null, "Error: " + ex.getMessage(), getTitle(), JOptionPane.ERROR_MESSAGE);
            ex.printStackTrace();
            System.exit(1);
        }

        // Both calls run after the connection exists. setExportDataMenu reads its values through
        // sbdb, and setUpdatesLabel makes the network checks that set the update label.
        setUpdatesLabel();
        setExportDataMenu();
    }

    /**
     * Tries the prod release first and checks the test release only when prod reports nothing
     * newer. A result under 720 hours (30 days) colours the label blue; 720 or more colours it
     * red. The tooltip shows whole days by integer division, so 1000 hours shows as 41 days. When
     * neither release is newer, the label is blanked.
     */
    private void setUpdatesLabel() {
        // check for updates and set updates label
        int _30_DAYS = 24 * 30;
        int hours;
        // The assignment inside the condition keeps the hours for the colour and tooltip below. A
        // 0 from checkForUpdate can mean no newer file, a missing local file or a failed check.
        if ((hours = checkForUpdate("prod")) > 0) {
            jLabelUpdates.setText("Update available");
            if (hours < _30_DAYS) {
                jLabelUpdates.setForeground(new Color(51, 102, 204));
            } else {
                jLabelUpdates.setForeground(new Color(200, 0, 0));
            }
            int days = hours / 24;
            jLabelUpdates.setToolTipText("<html>" + days + " days since last update.<br/>Download updates using the Updater button on www.vendor.example</html>");
        } else if ((hours = checkForUpdate("test")) > 0) {
            jLabelUpdates.setText("Test update available");
            if (hours < _30_DAYS) {
                jLabelUpdates.setForeground(new Color(51, 102, 204));
            } else {
                jLabelUpdates.setForeground(new Color(200, 0, 0));
            }
            int days = hours / 24;
            jLabelUpdates.setToolTipText("<html>" + days + " days since last update.<br/>Download updates using the Updater button on www.vendor.example</html>");
        } else {
            jLabelUpdates.setText(" ");
        }
    }

    /**
     *
     * Checks Licence table against actual RLM attributes and updates
     */
    private void checkLicenceTable() throws SQLException {

        // Keeps the Licence row in step with the licence customer field, which holds company and
        // location split at the first slash: A/B/C gives company A and location B/C. A field with
        // no slash, or one that starts with a slash, leaves the row alone. The row is written and
        // committed only when one part differs. Needs a non-null license and a loaded
        // sbdb.licence, which both hold when connect calls this after login.
        if (license.getCustomer() != null) {
            String licenseText = license.getCustomer();
            if (licenseText.length() > 0) {
                Licence SBlicence = sbdb.licence;
                int breakIndex = licenseText.indexOf('/');
                if (breakIndex > 0) { // company & location stored as 'company'/'location' in the customer field
                    String rlmCompany = licenseText.substring(0, breakIndex);
                    String rlmLocation = licenseText.substring(breakIndex + 1);
                    if (!SBlicence.getCompany().equals(rlmCompany) || !SBlicence.getLocation().equals(rlmLocation)) {
                        SBlicence.setLicence(rlmCompany, rlmLocation);
                        sbdb.commit();
                    }
                }
            }
        }
    }

    /**
     * Creates the RLM handle and checks out the product licence, ending the process on any
     * failure, so it returns only with handle and license set. On success it enables the roaming
     * menu item when the licence allows roaming days, has a roaming count above zero, and was
     * issued by user_roam (case-insensitive). The expiry date, share limit and roaming state are
     * written to standard output.
     */
    final void getRlmLicence() {

        String licFileMsg = "";

        try {

            // The handle uses the working directory as its licence search path. An
            // UnsatisfiedLinkError means the native library could not be loaded; it ends the
            // process after a message.
            handle = new RlmHandle(".", "", "");
            if (handle == null) {
                // shouldnt happen
                System.out.println("Null handle returned from RLMHandle");
                System.exit(1);
            }
        } catch (UnsatisfiedLinkError e) {
            JOptionPane.showMessageDialog(this, "Cannot load RLM library: " + e.getMessage(), "StrataBugs", JOptionPane.ERROR_MESSAGE);
            System.out.println(e.getMessage());
            System.exit(1);
        } catch (RlmException e) {
            JOptionPane.showMessageDialog(this, "Error fetching licence handle: " + e.getMessage(), "StrataBugs", JOptionPane.ERROR_MESSAGE);
            System.out.println(e.getMessage());
            System.exit(1);
        }

        try {
            // Requests the licence for product, ver and count. A failure goes to the catch below,
            // which shows the host IDs and exits.
            license = new RlmLicense(handle, product, ver, count);
            // check roaming - allow roaming checkin/out if set
            if ((license.getMaxRoam() > 0) & (license.getMaxRoamCount() > 0) && license.getIssuer().equalsIgnoreCase("user_roam")) {
                jMenuItemRLMRoam.setEnabled(true);
            }
            System.out.println("License expiration date: " + license.getExpiration());
            System.out.println("Maximum share: " + license.getMaxShare());
            System.out.println("License is roaming: " + license.isRoaming());
        } catch (RlmException e) {
            // Builds the host ID text for the licence dialog from two lists, fetched with type
            // arguments 1 and 3. Each ID is followed by a space, and a slash joins the lists only
            // when the first list is not empty. For example, lists [a, b] and [c] give 'a b / c ',
            // while an empty first list gives just 'c '.
            String hostID = "";
            String[] hostIDs = handle.getAllHostIDs(1);
            for (String s : hostIDs) {
                hostID += s;
                hostID += " ";
            }
            hostIDs = handle.getAllHostIDs(3);
            if (hostID.length() > 0) {
                hostID += "/ ";
            }
            // show all possibilities for lht license
            for (String s : hostIDs) {
                hostID += s;
                hostID += " ";
            }

            e.printStackTrace();
            // The dialog is modal, so the process exits only after the user has closed it. The
            // dialog receives the exception message and the host IDs.
            DialogLicenceCheck dialog = new DialogLicenceCheck(null, true, e.getMessage(), hostID);
            SB.centreDialog(dialog);
            dialog.setVisible(true);

            System.out.println(e.getMessage());
            System.exit(1);
        }
    }

    /**
     * Treats licence types 2 and 4 as demo licences and every other type as not. license must
     * already be set; this holds once the constructor has finished, because getRlmLicence exits
     * otherwise.
     */
    public boolean isDemoLicense() {
        // must be used after licence check
        int type = license.getType();
        switch (type) {
            case 2:
            case 4:
                return true;
            default:
                return false;
        }
    }

    /**
     * Decides whether a licence-gated window may open. A health attribute of 0 passes and ends any
     * grace period. A non-zero value fails at once for a licence without a server. For a served
     * licence, the first failure starts a grace period and still passes, and later failures pass
     * while within licenseMaxTimeout. Once that limit is exceeded, the licence is checked in and
     * fetched again. An RlmException shows a message and fails.
     */
    boolean checkRLMlicence() {
        // if no licence object (failed on start-up) try to get one before checking again
        if (license == null) {
            // getRlmLicence exits the process if it cannot obtain a licence, so when it returns
            // the field is set.
            getRlmLicence();
            if (license == null) {
                return false;
            }
        }

        try {
            // Any non-empty server name marks the licence as served for the rest of the run.
            if (license.getServer() != null && !license.getServer().isEmpty()) {
                System.out.println("License server: " + license.getServer());
                licenseIsServed = true;
            }

            // A health value of 0 is the only one taken as healthy.
            if (license.getAttrHealth() == 0) {
                licenseBeatfailure = null;
                return true;
            }
            if (!licenseIsServed) {
                return false;
            } // may be problem with heartbeat - wait and see if licence recovers
            else if (licenseBeatfailure == null) {
                // Example: a first missed check at minute 0 records the time and still passes. A
                // miss at minute 20 only logs. A miss at minute 31 is past the 30-minute limit and
                // triggers the re-fetch below.
                licenseBeatfailure = new Date();
                System.out.println("Missed licence check from server at: " + licenseBeatfailure);
            } // been longer than license timeout without recovery - check back in and fetch again
            else if (licenseBeatfailure.getTime() < System.currentTimeMillis() - licenseMaxTimeout * 1000) {
                // The failure time is cleared first, so the grace period starts again if the
                // freshly fetched licence also fails. getRlmLicence exits the process if the
                // re-fetch fails, so reaching the return below means a new licence is held.
                licenseBeatfailure = null;
                license.checkin();
                getRlmLicence();
            } else {
                System.out.println("Missed further licence check from server at: " + new Date());
            }
        } catch (RlmException rlmx) {
            JOptionPane.showMessageDialog(this, "Exception when checking RLM licence: " + rlmx.toString(), getTitle(), JOptionPane.INFORMATION_MESSAGE);
            rlmx.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Makes sure the samples window contains the well. The first call builds the window around it;
     * later calls add a tab to the existing window. Passing makeVisible false lets a caller add
     * several wells and show the window once at the end.
     */
    void addSamplesWell(Well well, boolean makeVisible) throws SQLException, SBException {

        if (samplesFrame == null) {
            samplesFrame = new FrameSamples(this, sbdb, well, false);
        } else {
            samplesFrame.addWellTab(well);
        }
        if (makeVisible) {
            samplesFrame.setVisible(true);
        }
    }

    /**
     * Opens the samples window at a particular sample detail. The well is added and the window
     * shown; then the panel that addWellTab returns for the well is selected and given the detail.
     */
    void setSamplesSmpdtl(Well well, Smpdtl smpdtl) throws SQLException, SBException {

        addSamplesWell(well, true);
        JPanelWell wellPanel = samplesFrame.addWellTab(well);
        samplesFrame.setSelectedWellTab(wellPanel);
        wellPanel.setSmpdtl(smpdtl);
    }

    /**
     * Shows the samples window containing the well through addSamplesWell, then passes the same
     * well to addWellTab.
     */
    void setSamplesWell(Well well) throws SQLException, SBException {	

        addSamplesWell(well, true);
        samplesFrame.addWellTab(well);
    }

    void setProject(Project project) {
        this.project = project;
    }

    /**
     * Opens a database session and logs the user in, looping until it succeeds. If a session is
     * already open, it first asks before closing it unless force is set. It then cancels the
     * refresh worker, commits and closes the old session, and disposes every child window built on
     * it. It makes up to four connection attempts before exiting. Cancelling the connection or
     * login dialog ends the process with status 0.
     */
    final void connect(boolean force, boolean alwaysShowLoginDialog) throws SQLException {
        if (sbdb != null && sbdb.isConnected()) {
            // Declining the question keeps the current session and returns with nothing changed.
            if (!force && JOptionPane.showConfirmDialog(this, "Close current connection?", getTitle(), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
                return;
            }

            // Stops the refresh loop before the session it uses is committed and closed.
            if (dataRefreshTask != null) {
                dataRefreshTask.cancel(true);
            }

            // Errors while closing are only logged, so switching databases still goes ahead when
            // the old session is already broken.
            try {
                sbdb.commit();
                sbdb.close();
            } catch (SQLException ex) {
                System.out.println("Error closing existing connection: " + ex.getMessage());
                ex.printStackTrace();
            }
            // The child windows hold the old SBdb, so each is disposed and its reference cleared;
            // the next button press builds a new one on the new session. The taxa window is closed
            // later, by setCurrent, once login succeeds.
            sbdb = null;
            if (interpretationsFrame != null) {
                interpretationsFrame.dispose();
                interpretationsFrame = null;
            }
            if (wellsFrame != null) {
                wellsFrame.dispose();
                wellsFrame = null;
            }
            if (samplesFrame != null) {
                samplesFrame.dispose();
                samplesFrame = null;
            }
            if (chartFrame != null) {
                chartFrame.dispose();
                chartFrame = null;
            }
            // Every organiser window is disposed and the set emptied, so numbering of new
            // organiser titles starts again.
            for (FrameOrganiser frame : organiserFrames) {
                frame.dispose();
            }
            organiserFrames.clear();
            if (frameOverlay != null) {
                frameOverlay.dispose();
                frameOverlay = null;
            }

        }

        // Counts failed connection attempts. A failure while the count is 0, 1 or 2 shows an error
        // and retries with the dialog. A failure while it is 3 (the fourth attempt) shows a final
        // message and exits with status 1.
        int attempts = 0;
        // True when the saved default connection should be used without showing the connection
        // dialog.
        boolean silent = false;
        // setup default values for dialog
        String DSN = null;
        String tablePrefix = null;
        String UID = null;
        String pwd = null;
        boolean saveUID = false;

        // Settings live under the "v2.0" node of the Rensaza package node, the same node used for
        // the help location and text size.
        Preferences prefRoot = Preferences.userNodeForPackage(Rensaza.class).node("v2.0");
        // ignore silent if alwaysShowLoginDialog
        if (!alwaysShowLoginDialog && (silent = prefRoot.getBoolean("silent", false))) {
            // use default connection
            DSN = prefRoot.get("sbdsn", null);

            // Silent mode is used only when alwaysShowLoginDialog is false, the silent preference
            // is true, and a default data source name is stored. The user ID and password are read
            // from that data source's child node. Without a stored name, the dialog is shown.
            if (DSN != null) {
                Preferences pref = prefRoot.node(DSN);
                UID = pref.get("uid", null);
                pwd = pref.get("pwd", null);
            } // must be something missing - dont run silently!
            else {
                silent = false;
            };
        }

        // loop until successful connect or too many tries
        while (true) {

            // A fresh dialog is made on each pass. In silent mode it is never shown and its parms
            // field is used as it stands. Otherwise, a null parms after the dialog closes means
            // the user cancelled, which ends the process.
            DialogConnect dialog = new DialogConnect(this, true);
            if (!silent) {
                SB.centreDialog(dialog);
                dialog.setVisible(true);
                if (dialog.parms == null) {
                    System.exit(0);
                }
            }

            // Stored in the static field before connecting, so the chart launcher and the
            // network-error reconnect use this session's parameters.
            parms = dialog.parms;
            // first attempt to connect to database to check if no errors
            try {
                sbdb = new SBdb();
                // The integrated-security flag is passed by appending ';integratedSecurity=true'
                // to the instance name, so instance DB1 with the flag becomes
                // DB1;integratedSecurity=true. A null instance stays null.
                sbdb.connect(parms.driverName, parms.hostName, parms.instanceName == null ? null : parms.instanceName + (parms.SQLServerIntegratedSecurity ? ";integratedSecurity=true" : ""), parms.UID, parms.pwd);
                // check connection after connection
                if (!sbdb.validSchema()) {
                    // A reachable database without the expected schema is treated like a
                    // connection failure. It counts as an attempt and brings the dialog back.
                    throw new SBException("Connection sucessful but schema invalid. (Cannot access PREF_SYSTEM table)");
                }


            } catch (Exception e) {
                // Silent mode is dropped so the retry shows the dialog and the user can correct
                // the parameters.
                if (attempts < 3) {
                    silent = false;
                    e.printStackTrace();
                    JOptionPane.showMessageDialog(this, "Error getting database connection: " + e.getMessage(), getTitle(), JOptionPane.ERROR_MESSAGE);
                    attempts++;
                    continue;
                } else {
                    JOptionPane.showMessageDialog(this, "Error getting database connection: " + e.getMessage() + "\nStrataBugs will exit", getTitle(), JOptionPane.INFORMATION_MESSAGE);
                    System.exit(1);
                }
            }

            // good connection - check sb user
            try {
                // ignore silent ABR login if 'real' user associated with database user
                String abr = sbdb.getDefaultUser(parms.UID);
                // If the database user has a default user abbreviation, login is silent with that
                // abbreviation even when the caller asked for the dialog. The stored silentsblogin
                // preference is then removed. Otherwise that preference decides whether to try a
                // silent login.
                boolean silentsblogon = false;
                if (abr != null) {
                    alwaysShowLoginDialog = false;
                    silentsblogon = true;
                    parms.sbUID = abr;
                    prefRoot.remove("silentsblogin");
                }
                if (!silentsblogon) {
                    silentsblogon = prefRoot.getBoolean("silentsblogin", false);
                }
                boolean loggedIn = false;
                if (!alwaysShowLoginDialog && silentsblogon) {
                    try {
                        // A failed or refused silent login is not fatal: loggedIn stays false and
                        // the login dialog is shown instead.
                        loggedIn = sbdb.login(parms.sbUID, parms.sbPwd);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        loggedIn = false;
                    };
                }
                if (!loggedIn) {
                    // Modal login dialog; anything other than a confirmed login exits the process
                    // with status 0.
                    DialogSBLogin dialog1 = new DialogSBLogin(this, true, parms, sbdb);
                    SB.centreDialog(dialog1);
                    dialog1.setVisible(true);
                    if (!dialog1.isOK) {
                        System.exit(0);
                    }
                }

                // Runs only after login, so the licence row is updated and committed under the
                // logged-in session before the labels below read it.
                checkLicenceTable();

                jLabelUser.setText(sbdb.getUser().getNameID());
                // Set up jLabels with company, user name etc
                jLabelLicencee.setText(sbdb.licence.getCompany());
                jLabelLocation.setText(sbdb.licence.getLocation());
                jLabelDB.setText(parms.name);

                // Closes any windows left from the previous session, including the taxa window,
                // which the close-down block above does not touch.
                setCurrent();

                // Static display flags shared by all Taxon strings, set from stored integers. Any
                // value above zero turns the flag on.
                Taxon.includeAuthorInString = (Lastval.getInt(sbdb, "TAXONAUTH") > 0) ? true : false;
                Taxon.includeCategoryInString = (Lastval.getInt(sbdb, "TAXONCAT") > 0) ? true : false;
                Taxon.includeAlphaInString = (Lastval.getInt(sbdb, "TAXONALPHA") > 0) ? true : false;

                setSampleTops();
                // The stored interval is in seconds and becomes milliseconds for the sleep in the
                // refresh loop, so 60 becomes 60000. A value of 0 turns data refresh off and
                // leaves startRefresh to choose between taxa-only refresh and no refresh.
                sbdb.monitorInterval = Lastval.getInt(sbdb, "DMONITOR") * 1000;

                setLogDp();

                // Starts the refresh worker last, after monitorInterval is set and the menus match
                // the new database.
                startRefresh();

            } catch (SQLException e) {
                // SB.sql is added to show the statement that failed. Any failure after a good
                // connection ends the process with status 1 rather than retrying.
                e.printStackTrace();
                JOptionPane.showMessageDialog(this, "Error getting database connection: " + e.getMessage() + "\nSQL: " + SB.sql, getTitle(), JOptionPane.ERROR_MESSAGE);
                System.exit(1);

            } catch (Exception e) {
                e.printStackTrace();
                JOptionPane.showMessageDialog(this, "Error getting database connection: " + e.getMessage(), getTitle(), JOptionPane.ERROR_MESSAGE);
                System.exit(1);

            }
            // Reached only after connection and login have succeeded; every failure path above
            // either continues the loop or exits the process.
            break; // exit LOOP

        }

    }

    // returns no hours since last update
    private int checkForUpdate(String release) {
        // Compares two files: the main jar in the working directory and the model jar under lib.
        // The first file whose server copy is more than an hour newer decides the result, in whole
        // hours rounded down; a server copy 50.5 hours newer returns 50. A missing local file, a
        // server without a last-modified time, or any exception returns 0, and so does every file
        // being up to date.
        String module[] = new String[]{"rensaza2_0.jar", "Model2.jar"};
        boolean inLib[] = new boolean[]{false, true};
        try {
            for (int i = 0; i < module.length; i++) {
                URL releasedFile = makeURL(release, module[i]);
                System.out.println("Checking connection for: " + releasedFile);
                // The cast to HttpURLConnection throws for a non-HTTP URL; the exception is caught
                // below and the check returns 0.
                URLConnection conn = (HttpURLConnection) releasedFile.openConnection();
                System.out.println("Opened connection...");
                // Local files are resolved against the working directory, with the model jar in
                // its lib subfolder.
                File currentFile = new File(inLib[i] ? "lib/" + module[i] : module[i]);
                if (!currentFile.exists()) {
                    System.out.println("Update check - can't find file: " + currentFile);
                    return 0;
                }
                Date localDate = new Date(currentFile.lastModified());
                int timeOut = 1000;
                // The one-second connect and read timeouts are set before getLastModified, which
                // is the call that opens the connection, so an unreachable server holds up
                // start-up only briefly.
                conn.setConnectTimeout(timeOut);
                conn.setReadTimeout(timeOut);
                System.out.println("Getting conn.getLastModified()");
                // A value of 0 means the server sent no last-modified time; that file is skipped,
                // not treated as new.
                if (conn.getLastModified() != 0) {
                    Date releasedDate = new Date(conn.getLastModified());
                    // must be > 1 hour for releases to ensure differences in time zones are cancelled out
                    if (releasedDate.getTime() > localDate.getTime() + 1000 * 60 * 60) {
                        // Example: local file modified at hour 0 and server copy at hour 30 gives
                        // 30. A server copy 40 minutes newer falls within the one-hour margin and
                        // counts as current.
                        return (int) ((releasedDate.getTime() - localDate.getTime()) / (1000 * 60 * 60));
                    }
                }
            }
        } catch (Exception ex) {
            System.out.println("Error checking for update.");
            ex.printStackTrace();
        }
        return 0;
    }

    /**
     * Builds the download address for one module of a release, with the release name as a path
     * segment followed by the module file name.
     */
    URL makeURL(String release, String module) throws Exception {
        return new URL("http://www.vendor.example/StrataBugs/v2.0/" + release + "/" + module);
    }

    /**
     * Chooses the refresh mode for the connected database. A positive monitorInterval starts a
     * worker that refreshes all data and sleeps that many milliseconds between rounds. Otherwise,
     * an MSSQLSERVER database gets a worker that refreshes only taxa at taxaMonitorInterval, and
     * any other database shows that refresh is off. Each loop stops for good on its first
     * exception or on cancellation; connect or the refresh-rate handler must call this again to
     * restart it.
     */
    private void startRefresh() {

        if (sbdb.monitorInterval > 0) {
            jLabelRefresh.setForeground(Color.BLACK);

            // background task periodically refreshing data
            dataRefreshTask = new SwingWorker() {

                // Runs on the worker thread. The label is set before and after each refresh to
                // show progress, and the time shown is the start of that round.
                public Object doInBackground() {
                    try {
                        // cancel(true) sets the cancelled flag and interrupts the thread. A cancel
                        // during the sleep ends the loop through the InterruptedException handler
                        // below.
                        while (!isCancelled()) {

                            jLabelRefresh.setText("Refreshing...");
                            Date time = new Date();
                            System.out.println("Refreshing data...." + time);
                            sbdb.refresh();
                            System.out.print("...done.");
                            jLabelRefresh.setText("Updated: " + refreshTimeFormat.format(time));

                            System.out.flush();

                            // The interval is read again on every round, so it follows any change
                            // made to monitorInterval while the loop runs.
                            Thread.sleep(sbdb.monitorInterval);
                        }
                    } catch (InterruptedException ex) {
                        // Interruption is the normal way this loop stops; connect, checkExit and
                        // the refresh-rate handler all use it.
                        System.out.println("Interrupted sleeping data refresh task");
                        jLabelRefresh.setText("Data refresh interrupted");
                    } catch (SBException sbe) {
                        SB.showStackError("Error during data refresh", sbe);
                    } catch (SQLException sql) {
                        // Goes through showStackError so a network failure offers to reconnect.
                        // The loop does not resume afterwards.
                        showStackError("SQL Error during data refresh", sql, sbdb);
                    } catch (RuntimeException re) {
                        SB.showStackError("Error during data refresh", re);
                        jLabelRefresh.setText("Data refresh error");
                    } finally {
                        // take no action
                    }
                    return null;
                }
            };
            dataRefreshTask.execute();

        } else {
            // just refresh taxa
            if (sbdb.getDBType() == SBdb.DBType.MSSQLSERVER) {
                // Taxa-only refresh uses SBdb's separate taxaMonitorInterval and follows the same
                // stop rules as the data loop above.
                jLabelRefresh.setForeground(Color.BLACK);

                // background task periodically refreshing taxa
                dataRefreshTask = new SwingWorker() {

                    public Object doInBackground() {
                        try {
                            while (!isCancelled()) {

                                jLabelRefresh.setText("Refreshing taxa...");
                                Date time = new Date();
                                System.out.println("Refreshing taxa...." + time);
                                sbdb.refreshTaxa();
                                System.out.print("...done.");
                                jLabelRefresh.setText("Updated taxa: " + refreshTimeFormat.format(time));

                                System.out.flush();

                                Thread.sleep(sbdb.taxaMonitorInterval);
                            }
                        } catch (InterruptedException ex) {
                            System.out.println("Interrupted sleeping taxa refresh task");
                            jLabelRefresh.setText("Taxa refresh interrupted");
                        } catch (SBException sbe) {
                            SB.showStackError("Error during taxa refresh", sbe);
                        } catch (SQLException sql) {
                            showStackError("SQL Error during taxa refresh", sql, sbdb);
                        } catch (RuntimeException re) {
                            SB.showStackError("Error during taxa refresh", re);
                            jLabelRefresh.setText("Taxa refresh error");
                        } finally {
                            // take no action
                        }
                        return null;
                    }
                };
                dataRefreshTask.execute();
            }
            else
            {
                // Grey text shows that no worker was started; dataRefreshTask keeps whatever value
                // it had.
                jLabelRefresh.setText("Data refresh off");
                jLabelRefresh.setForeground(Color.gray);
            }

        }
    }

    /**
     * Loads the panel background before initComponents, because the main panel's paintComponent
     * draws this image. Toolkit.createImage loads in the background; drawImage is given the panel
     * as its observer, so the panel repaints when loading finishes.
     */
    private void preComponentInit() {
        // load background image for the main panel
        backgroundImage = Toolkit.getDefaultToolkit().createImage(FrameRensaza.class.getResource("/rensaza/icon_new/ControlPanel.gif"));
    }

    static void openHelp(String page) {
        try {
            if (helpRoot.startsWith("file:///")) { // local folder
                String file = helpRoot.substring("file:///".length()) + page;
                if (!(new File(file).exists())) {
                    JOptionPane.showMessageDialog(null, "Help page '" + file + "' does not exist.", "StrataBugs Help", JOptionPane.WARNING_MESSAGE);
                    return;
                }
            } else if (helpRoot.startsWith("http://127.0.0.1:8082/resource/jar:file:/")) {
                // local IE help folder - can't test for existence directly
            } else if (helpRoot.startsWith("jar:file:/")) { // assume local FF
                Runtime.getRuntime().exec("\"C:\\Program Files\\Mozilla firefox\\firefox.exe\" " + " \"" + helpRoot + page + " \"");
                // Returns here because the separately started process cannot report a missing page
                // back.
                return; // can't test for existence
            }
            // For the file, local-server and web bases, the full address is the base followed by
            // the page name. Any failure, including a malformed address or a platform without
            // desktop browsing, is shown as an error with its stack.
            URL url = new URL(helpRoot + page);
            Desktop.getDesktop().browse(url.toURI());
        } catch (Exception ex) {
            SB.showStackError(ex.getMessage(), ex);
        }

    }

    /**
     * Sets the title and icons, restores the help location and text-size menu state from the v2.0
     * preferences node, and sets the list type-ahead delay to 500 ms. It must run after
     * initComponents, because it selects menu items created there.
     */
    private void init() {
        setTitle("StrataBugs");

        // set JFrame's icons
        createImageList();
        setIconImages(imageList);

        // set Help button to match prev preference if available - and make sure local path doesn't point to a non-existent folder
        String userHelpPath = Preferences.userNodeForPackage(Rensaza.class).node("v2.0").get(HELP_PREF, "");
        if (userHelpPath != null && userHelpPath.length() > 0) {
            if (userHelpPath.startsWith("http://")) { // local IE help folder - can't test for existence directly
                jRadioButtonMenuItemHelpLocalIE.setSelected(true);
                helpRoot = userHelpPath;
            } else if (userHelpPath.startsWith("jar:file:")) { // assume local FF
                jRadioButtonMenuItemHelpLocalFF.setSelected(true);
                helpRoot = userHelpPath;
            } else {
                String filePath = userHelpPath.substring("file:///".length());
                if (new File(filePath).exists()) {
                    helpRoot = userHelpPath;
                    jRadioButtonMenuItemHelpLocalFolder.setSelected(true);
                } else { // not a valid local folder - remove
                    Preferences.userNodeForPackage(Rensaza.class).node("v2.0").remove(HELP_PREF);
                    jRadioButtonMenuItemHelpWeb.setSelected(true);
                }
            }
        } else {
            jRadioButtonMenuItemHelpWeb.setSelected(true);
        }

        // Defaults to true, matching the Maintain 100% item selected in initComponents;
        // setGuiResize changes the stored value.
        boolean resizegui = Preferences.userNodeForPackage(Rensaza.class).node("v2.0").getBoolean(
                "resizegui", true);
        jRadioButtonMenuItemGuiSizes100.setSelected(resizegui);
        jRadioButtonMenuItemGuiSystem.setSelected(!resizegui);

        // Logs the JVM's maximum heap size at start-up with digit grouping, for example
        // 1,073,741,824.
        System.out.print("Max Memory       : ");
        System.out.format("%,d%n", Runtime.getRuntime().maxMemory());


        // list type-ahead prefix timeout of 500 ms
        UIManager.put("List.timeFactor", 500L);
    }

    /**
     * Selects the depth radio item that matches the database setting; with no session it leaves
     * the menu unchanged. connect calls it after login.
     */
    void setSampleTops() {
        if (sbdb != null) {
            if (sbdb.useSampleTops()) {
                jRadioButtonMenuItemDepthsTop.setSelected(true);
            } else {
                jRadioButtonMenuItemDepthsBase.setSelected(true);
            }
        }
    }

    /**
     * Selects the LOG precision item for 1, 2 or 3 decimal places. Any other value leaves the
     * current selection, which is 1 after initComponents. Errors are only logged, so a missing
     * setting does not stop a connection.
     */
    void setLogDp() {

        try {
            int dp = Sample.getLogDp(sbdb);
            switch (dp) {
                case 1:
                    jRadioButtonMenuItemLOG1.setSelected(true);
                    break;
                case 2:
                    jRadioButtonMenuItemLOG2.setSelected(true);
                    break;
                case 3:
                    jRadioButtonMenuItemLOG3.setSelected(true);
                    break;
                default:
                    ;

            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Selects the palaeoenvironment item that matches the database setting for allowing several
     * schemes per well; with no session it leaves the menu unchanged.
     */
    void setenvPref() {
        if (sbdb != null) {
            if (sbdb.allowMultipleEnvSchemes()) {
                jRadioButtonMenuItemMultiple.setSelected(true);
            } else {
                jRadioButtonMenuItemSingle.setSelected(true);
            }
        }
    }

    /**
     * This method is called from within the constructor to initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is always
     * regenerated by the Form Editor.
     */
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        // Generated layout: the buttons open the child windows, the info panel shows user,
        // database, licensee and location, and the menus hold the config, tools and help items.
        // Defaults chosen here are replaced after connection by setSampleTops, setLogDp and
        // setExportDataMenu.
        jPanel3 = new javax.swing.JPanel();
        buttonGroupHelpLocation = new javax.swing.ButtonGroup();
        buttonGroupSampleDepths = new javax.swing.ButtonGroup();
        buttonGroupLGSSamplePrec = new javax.swing.ButtonGroup();
        buttonGroupEnvPref = new javax.swing.ButtonGroup();
        buttonGroupSizes = new javax.swing.ButtonGroup();
        // The main panel is an anonymous subclass that stretches backgroundImage over its whole
        // area after normal painting, so the image field must be set before the panel is first
        // painted.
        jPanel2 = new javax.swing.JPanel() {
            protected void paintComponent(Graphics g) {
                super.paintComponent(g);
                // background img should be painted in any L&Fs
                g.drawImage(backgroundImage, 0, 0, getWidth(), getHeight(), this);
            }
        };
        jButtonTaxaDB = new javax.swing.JButton();
        jButtonCharts = new javax.swing.JButton();
        jButtonSamples = new javax.swing.JButton();
        jButtonWells = new javax.swing.JButton();
        jLabel1 = new javax.swing.JLabel();
        jButtonInt = new javax.swing.JButton();
        jButtonOrganiser = new javax.swing.JButton();
        jLabel5 = new javax.swing.JLabel();
        jLabelRefresh = new javax.swing.JLabel();
        jPanelInfo = new javax.swing.JPanel();
        jLabelLicencee = new javax.swing.JLabel();
        jLabelUser = new javax.swing.JLabel();
        jLabelLocation = new javax.swing.JLabel();
        jLabelDB = new javax.swing.JLabel();
        jLabelUpdates = new javax.swing.JLabel();
        jPanelTaxaDB = new javax.swing.JPanel();
        jLabel6 = new javax.swing.JLabel();
        jPanelInt = new javax.swing.JPanel();
        jLabel7 = new javax.swing.JLabel();
        jPanelWells = new javax.swing.JPanel();
        jLabel4 = new javax.swing.JLabel();
        jPanelSamples = new javax.swing.JPanel();
        jLabel2 = new javax.swing.JLabel();
        jMenuBar1 = new javax.swing.JMenuBar();
        jMenuFile = new javax.swing.JMenu();
        jMenuItemConnect = new javax.swing.JMenuItem();
        jMenuItemManageConnections = new javax.swing.JMenuItem();
        jMenuItemLoad = new javax.swing.JMenuItem();
        jSeparator4 = new javax.swing.JPopupMenu.Separator();
        jMenuItemExit = new javax.swing.JMenuItem();
        jMenuConfig = new javax.swing.JMenu();
        jMenuItemRefresh = new javax.swing.JMenuItem();
        jSeparator8 = new javax.swing.JPopupMenu.Separator();
        jMenuItemConfigAbn = new javax.swing.JMenuItem();
        jMenuItemConfigPersonnel = new javax.swing.JMenuItem();
        jMenuItemLogDef = new javax.swing.JMenuItem();
        jMenuItemMiscColours = new javax.swing.JMenuItem();
        jMenuItemChartScales = new javax.swing.JMenuItem();
        jSeparator1 = new javax.swing.JPopupMenu.Separator();
        jMenuSampleDepths = new javax.swing.JMenu();
        jRadioButtonMenuItemDepthsTop = new javax.swing.JRadioButtonMenuItem();
        jRadioButtonMenuItemDepthsBase = new javax.swing.JRadioButtonMenuItem();
        jMenu3 = new javax.swing.JMenu();
        jRadioButtonMenuItemLOG1 = new javax.swing.JRadioButtonMenuItem();
        jRadioButtonMenuItemLOG2 = new javax.swing.JRadioButtonMenuItem();
        jRadioButtonMenuItemLOG3 = new javax.swing.JRadioButtonMenuItem();
        jMenuItemImageStorage = new javax.swing.JMenuItem();
        jMenuExport = new javax.swing.JMenu();
        jCheckBoxMenuItemExportSingleUser = new javax.swing.JCheckBoxMenuItem();
        jMenuItemExportABR = new javax.swing.JMenuItem();
        jMenuItemEventPrefix = new javax.swing.JMenuItem();
        jMenuEnvEntry = new javax.swing.JMenu();
        jRadioButtonMenuItemSingle = new javax.swing.JRadioButtonMenuItem();
        jRadioButtonMenuItemMultiple = new javax.swing.JRadioButtonMenuItem();
        jMenu4 = new javax.swing.JMenu();
        jRadioButtonMenuItemGuiSizes100 = new javax.swing.JRadioButtonMenuItem();
        jRadioButtonMenuItemGuiSystem = new javax.swing.JRadioButtonMenuItem();
        jSeparator2 = new javax.swing.JPopupMenu.Separator();
        jMenuItemRLMRoam = new javax.swing.JMenuItem();
        jMenuItemSpro = new javax.swing.JMenuItem();
        jMenuItemScreen = new javax.swing.JMenuItem();
        jSeparator3 = new javax.swing.JPopupMenu.Separator();
        jMenuItemSBUpdate = new javax.swing.JMenuItem();
        jMenuTools = new javax.swing.JMenu();
        jMenuItemQuery = new javax.swing.JMenuItem();
        jSeparator6 = new javax.swing.JPopupMenu.Separator();
        jMenuItemCopyDatabase = new javax.swing.JMenuItem();
        jMenuItemGrants = new javax.swing.JMenuItem();
        jMenu1 = new javax.swing.JMenu();
        jCheckBoxMenuItemSQLtoCmd = new javax.swing.JCheckBoxMenuItem();
        jMenu2 = new javax.swing.JMenu();
        jMenuItemNullTopDepths = new javax.swing.JMenuItem();
        jMenuItemNullBaseDepths = new javax.swing.JMenuItem();
        jMenuItemautoMergeTaxa = new javax.swing.JMenuItem();
        jMenuItemMergeDuplicateEvents = new javax.swing.JMenuItem();
        jSeparator7 = new javax.swing.JPopupMenu.Separator();
        jMenuItemEditWirelineLogPaths = new javax.swing.JMenuItem();
        jMenuHelp = new javax.swing.JMenu();
        jMenuItemContents = new javax.swing.JMenuItem();
        jMenuItemHelpCP = new javax.swing.JMenuItem();
        jMenuSetHelpLocation = new javax.swing.JMenu();
        jRadioButtonMenuItemHelpWeb = new javax.swing.JRadioButtonMenuItem();
        jRadioButtonMenuItemHelpLocalIE = new javax.swing.JRadioButtonMenuItem();
        jRadioButtonMenuItemHelpLocalFF = new javax.swing.JRadioButtonMenuItem();
        jRadioButtonMenuItemHelpLocalFolder = new javax.swing.JRadioButtonMenuItem();
        jSeparator5 = new javax.swing.JPopupMenu.Separator();
        jMenuItemDBInfo = new javax.swing.JMenuItem();
        jMenuItemHelpAbout = new javax.swing.JMenuItem();

        org.jdesktop.layout.GroupLayout jPanel3Layout = new org.jdesktop.layout.GroupLayout(jPanel3);
        jPanel3.setLayout(jPanel3Layout);
        jPanel3Layout.setHorizontalGroup(
            jPanel3Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(0, 100, Short.MAX_VALUE)
        );
        jPanel3Layout.setVerticalGroup(
            jPanel3Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(0, 100, Short.MAX_VALUE)
        );

        // Closing the window does nothing by itself. The listener below sends the close to the
        // Exit handler, which can ask for confirmation and refuse.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        setCursor(new java.awt.Cursor(java.awt.Cursor.DEFAULT_CURSOR));
        setResizable(false);
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                formWindowClosing(evt);
            }
        });

        jButtonTaxaDB.setFont(new java.awt.Font("Tahoma", 1, 12));
        jButtonTaxaDB.setIcon(new javax.swing.ImageIcon(getClass().getResource("/rensaza/icon_new/FrameRensaza_jButtonTaxaDB.png"))); // NOI18N
        jButtonTaxaDB.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        jButtonTaxaDB.setIconTextGap(8);
        jButtonTaxaDB.setMargin(new java.awt.Insets(4, 4, 4, 4));
        // A second click within 1000 ms is ignored, so a quick double click does not start opening
        // the window twice.
        jButtonTaxaDB.setMultiClickThreshhold(1000L);
        jButtonTaxaDB.setPreferredSize(new java.awt.Dimension(73, 107));
        jButtonTaxaDB.setRequestFocusEnabled(false);
        jButtonTaxaDB.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        jButtonTaxaDB.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonTaxaDBActionPerformed(evt);
            }
        });

        jButtonCharts.setFont(new java.awt.Font("Tahoma", 1, 12));
        jButtonCharts.setIcon(new javax.swing.ImageIcon(getClass().getResource("/rensaza/icon_new/FrameRensaza_jButtonCharts.png"))); // NOI18N
        jButtonCharts.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
        jButtonCharts.setHorizontalTextPosition(javax.swing.SwingConstants.RIGHT);
        jButtonCharts.setIconTextGap(8);
        jButtonCharts.setMargin(new java.awt.Insets(2, 4, 2, 4));
        jButtonCharts.setMultiClickThreshhold(1000L);
        jButtonCharts.setPreferredSize(new java.awt.Dimension(149, 61));
        jButtonCharts.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonChartsActionPerformed(evt);
            }
        });

        jButtonSamples.setFont(new java.awt.Font("Tahoma", 1, 12));
        jButtonSamples.setIcon(new javax.swing.ImageIcon(getClass().getResource("/rensaza/icon_new/FrameRensaza_jButtonSamples.png"))); // NOI18N
        jButtonSamples.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        jButtonSamples.setMargin(new java.awt.Insets(4, 4, 4, 4));
        jButtonSamples.setMultiClickThreshhold(1000L);
        jButtonSamples.setPreferredSize(new java.awt.Dimension(73, 107));
        jButtonSamples.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        jButtonSamples.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonSamplesActionPerformed(evt);
            }
        });

        jButtonWells.setFont(new java.awt.Font("Tahoma", 1, 12));
        jButtonWells.setIcon(new javax.swing.ImageIcon(getClass().getResource("/rensaza/icon_new/FrameRensaza_jButtonWells.png"))); // NOI18N
        jButtonWells.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        jButtonWells.setInheritsPopupMenu(true);
        jButtonWells.setMargin(new java.awt.Insets(4, 4, 4, 4));
        jButtonWells.setMultiClickThreshhold(1000L);
        jButtonWells.setPreferredSize(new java.awt.Dimension(73, 107));
        jButtonWells.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        jButtonWells.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonWellsActionPerformed(evt);
            }
        });

        jLabel1.setFont(jLabel1.getFont().deriveFont(jLabel1.getFont().getStyle() | java.awt.Font.BOLD, jLabel1.getFont().getSize()+2));
        jLabel1.setText("Charts");

        jButtonInt.setFont(new java.awt.Font("Tahoma", 1, 12));
        jButtonInt.setIcon(new javax.swing.ImageIcon(getClass().getResource("/rensaza/icon_new/FrameRensaza_jButtonInt.png"))); // NOI18N
        jButtonInt.setHorizontalTextPosition(javax.swing.SwingConstants.RIGHT);
        jButtonInt.setIconTextGap(8);
        jButtonInt.setMargin(new java.awt.Insets(4, 2, 4, 2));
        jButtonInt.setMultiClickThreshhold(1000L);
        jButtonInt.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonIntActionPerformed(evt);
            }
        });

        jButtonOrganiser.setFont(new java.awt.Font("Tahoma", 1, 12));
        jButtonOrganiser.setIcon(new javax.swing.ImageIcon(getClass().getResource("/rensaza/icon_new/FrameRensaza_jButtonOrganiser.png"))); // NOI18N
        jButtonOrganiser.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
        jButtonOrganiser.setIconTextGap(8);
        jButtonOrganiser.setMargin(new java.awt.Insets(2, 2, 2, 14));
        jButtonOrganiser.setMultiClickThreshhold(1000L);
        jButtonOrganiser.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonOrganiserActionPerformed(evt);
            }
        });

        jLabel5.setFont(jLabel5.getFont().deriveFont(jLabel5.getFont().getStyle() | java.awt.Font.BOLD, jLabel5.getFont().getSize()+2));
        jLabel5.setText("Organiser");

        jLabelRefresh.setFont(jLabelRefresh.getFont());
        jLabelRefresh.setText("refresh time");

        jPanelInfo.setBackground(new java.awt.Color(244, 245, 243));
        jPanelInfo.setBorder(javax.swing.BorderFactory.createEtchedBorder());
        jPanelInfo.setOpaque(false);

        jLabelLicencee.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        jLabelLicencee.setText("licencee");

        jLabelUser.setFont(jLabelUser.getFont().deriveFont(jLabelUser.getFont().getStyle() | java.awt.Font.BOLD, jLabelUser.getFont().getSize()+1));
        jLabelUser.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        jLabelUser.setText("user");

        jLabelLocation.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        jLabelLocation.setText("location");

        jLabelDB.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        jLabelDB.setText("database");

        org.jdesktop.layout.GroupLayout jPanelInfoLayout = new org.jdesktop.layout.GroupLayout(jPanelInfo);
        jPanelInfo.setLayout(jPanelInfoLayout);
        jPanelInfoLayout.setHorizontalGroup(
            jPanelInfoLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(jPanelInfoLayout.createSequentialGroup()
                .addContainerGap()
                .add(jPanelInfoLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(jLabelLocation, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .add(jLabelUser, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .add(org.jdesktop.layout.GroupLayout.TRAILING, jLabelDB, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .add(jLabelLicencee, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .add(11, 11, 11))
        );

        // Gives all four info labels the same height.
        jPanelInfoLayout.linkSize(new java.awt.Component[] {jLabelDB, jLabelLicencee, jLabelLocation, jLabelUser}, org.jdesktop.layout.GroupLayout.VERTICAL);

        jPanelInfoLayout.setVerticalGroup(
            jPanelInfoLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(jPanelInfoLayout.createSequentialGroup()
                .add(8, 8, 8)
                .add(jLabelUser)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(jLabelDB)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(jLabelLicencee, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 14, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(jLabelLocation)
                .addContainerGap(org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        jLabelUpdates.setFont(jLabelUpdates.getFont().deriveFont(jLabelUpdates.getFont().getStyle() | java.awt.Font.BOLD));
        jLabelUpdates.setHorizontalAlignment(javax.swing.SwingConstants.TRAILING);
        jLabelUpdates.setText("No update available");

        jPanelTaxaDB.setOpaque(false);
        jPanelTaxaDB.setLayout(new java.awt.BorderLayout());

        jLabel6.setFont(jLabel6.getFont().deriveFont(jLabel6.getFont().getStyle() | java.awt.Font.BOLD, jLabel6.getFont().getSize()+2));
        jLabel6.setText("<html>Taxonomic<br>Database</html>");
        jPanelTaxaDB.add(jLabel6, java.awt.BorderLayout.CENTER);

        jPanelInt.setOpaque(false);
        jPanelInt.setLayout(new java.awt.BorderLayout());

        jLabel7.setFont(jLabel7.getFont().deriveFont(jLabel7.getFont().getStyle() | java.awt.Font.BOLD, jLabel7.getFont().getSize()+2));
        jLabel7.setText("<html>Schemes<br>& Interpretations</html>");
        jPanelInt.add(jLabel7, java.awt.BorderLayout.CENTER);

        jPanelWells.setOpaque(false);
        jPanelWells.setLayout(new java.awt.BorderLayout());

        jLabel4.setFont(jLabel4.getFont().deriveFont(jLabel4.getFont().getStyle() | java.awt.Font.BOLD, jLabel4.getFont().getSize()+2));
        jLabel4.setText("<html> Wells <br> & Outcrops </html>");
        jPanelWells.add(jLabel4, java.awt.BorderLayout.CENTER);

        jPanelSamples.setOpaque(false);
        jPanelSamples.setLayout(new java.awt.BorderLayout());

        jLabel2.setFont(jLabel2.getFont().deriveFont(jLabel2.getFont().getStyle() | java.awt.Font.BOLD, jLabel2.getFont().getSize()+2));
        jLabel2.setText("<html> Samples <br> & Interpretations </html>");
        jPanelSamples.add(jLabel2, java.awt.BorderLayout.CENTER);

        org.jdesktop.layout.GroupLayout jPanel2Layout = new org.jdesktop.layout.GroupLayout(jPanel2);
        jPanel2.setLayout(jPanel2Layout);
        jPanel2Layout.setHorizontalGroup(
            jPanel2Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(jPanel2Layout.createSequentialGroup()
                .addContainerGap()
                .add(jPanel2Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(jPanel2Layout.createSequentialGroup()
                        .add(jPanel2Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.TRAILING, false)
                            .add(org.jdesktop.layout.GroupLayout.LEADING, jButtonCharts, 0, 0, Short.MAX_VALUE)
                            .add(org.jdesktop.layout.GroupLayout.LEADING, jButtonOrganiser, 0, 0, Short.MAX_VALUE)
                            .add(org.jdesktop.layout.GroupLayout.LEADING, jButtonTaxaDB, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .add(org.jdesktop.layout.GroupLayout.LEADING, jButtonInt, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .add(jButtonSamples, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .add(org.jdesktop.layout.GroupLayout.LEADING, jButtonWells, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(jPanel2Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                            .add(jPanel2Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING, false)
                                .add(jLabel5)
                                .add(jLabel1)
                                .add(jPanelTaxaDB, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .add(jPanelInt, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .add(jPanelWells, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                            .add(org.jdesktop.layout.GroupLayout.TRAILING, jPanelSamples, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)))
                    .add(jPanel2Layout.createSequentialGroup()
                        .add(jLabelRefresh)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(jLabelUpdates, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                    .add(org.jdesktop.layout.GroupLayout.TRAILING, jPanelInfo, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap())
        );

        jPanel2Layout.setVerticalGroup(
            jPanel2Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(jPanel2Layout.createSequentialGroup()
                .addContainerGap()
                .add(jPanel2Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING, false)
                    .add(jButtonWells, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 70, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                    .add(jPanelWells, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(jPanel2Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING, false)
                    .add(jButtonSamples, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 70, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                    .add(jPanelSamples, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(jPanel2Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING, false)
                    .add(jButtonInt, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 70, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                    .add(jPanelInt, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(jPanel2Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING, false)
                    .add(jButtonTaxaDB, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 70, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                    .add(jPanelTaxaDB, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(jPanel2Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING, false)
                    .add(jButtonOrganiser, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 70, Short.MAX_VALUE)
                    .add(jLabel5, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .add(5, 5, 5)
                .add(jPanel2Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING, false)
                    .add(jButtonCharts, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 70, Short.MAX_VALUE)
                    .add(jLabel1, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED)
                .add(jPanelInfo, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED)
                .add(jPanel2Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(jLabelUpdates)
                    .add(jLabelRefresh))
                .addContainerGap(org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        jMenuFile.setText("File");

        jMenuItemConnect.setText("Change database...");
        jMenuItemConnect.setToolTipText("Connect to a different StrataBugs database");
        jMenuItemConnect.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMenuItemConnectActionPerformed(evt);
            }
        });
        jMenuFile.add(jMenuItemConnect);

        jMenuItemManageConnections.setText("Manage connections...");
        jMenuItemManageConnections.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMenuItemManageConnectionsActionPerformed(evt);
            }
        });
        jMenuFile.add(jMenuItemManageConnections);

        jMenuItemLoad.setText("Load entire database into memory");
        jMenuItemLoad.setToolTipText("Load the entire database into application (can take a long time)");
        jMenuItemLoad.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMenuItemLoadActionPerformed(evt);
            }
        });
        jMenuFile.add(jMenuItemLoad);
        jMenuFile.add(jSeparator4);

        jMenuItemExit.setText("Exit");
        jMenuItemExit.setToolTipText("Close ALL StrataBugs windows and exit");
        jMenuItemExit.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMenuItemExitActionPerformed(evt);
            }
        });
        jMenuFile.add(jMenuItemExit);

        jMenuBar1.add(jMenuFile);

        jMenuConfig.setText("Config");

        jMenuItemRefresh.setText("Set data refresh rate...");
        jMenuItemRefresh.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMenuItemRefreshActionPerformed(evt);
            }
        });
        jMenuConfig.add(jMenuItemRefresh);
        jMenuConfig.add(jSeparator8);

        jMenuItemConfigAbn.setText("Abundance Schemes...");
        jMenuItemConfigAbn.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMenuItemConfigAbnActionPerformed(evt);
            }
        });
        jMenuConfig.add(jMenuItemConfigAbn);

        jMenuItemConfigPersonnel.setText("Personnel...");
        jMenuItemConfigPersonnel.setToolTipText("");
        jMenuItemConfigPersonnel.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMenuItemConfigPersonnelActionPerformed(evt);
            }
        });
        jMenuConfig.add(jMenuItemConfigPersonnel);

        jMenuItemLogDef.setText("Wireline log header defaults...");
        jMenuItemLogDef.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMenuItemLogDefActionPerformed(evt);
            }
        });
        jMenuConfig.add(jMenuItemLogDef);

        jMenuItemMiscColours.setText("Misc colours...");
        jMenuItemMiscColours.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMenuItemMiscColoursActionPerformed(evt);
            }
        });
        jMenuConfig.add(jMenuItemMiscColours);

        jMenuItemChartScales.setText("Depth scales...");
        jMenuItemChartScales.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMenuItemChartScalesActionPerformed(evt);
            }
        });
        jMenuConfig.add(jMenuItemChartScales);
        jMenuConfig.add(jSeparator1);

        jMenuSampleDepths.setText("Default Sample depths");

        buttonGroupSampleDepths.add(jRadioButtonMenuItemDepthsTop);
        // Default selection until setSampleTops applies the database setting after login.
        jRadioButtonMenuItemDepthsTop.setSelected(true);
        jRadioButtonMenuItemDepthsTop.setText("Top of range");
        jRadioButtonMenuItemDepthsTop.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jRadioButtonMenuItemDepthsTopActionPerformed(evt);
            }
        });
        jMenuSampleDepths.add(jRadioButtonMenuItemDepthsTop);

        buttonGroupSampleDepths.add(jRadioButtonMenuItemDepthsBase);
        jRadioButtonMenuItemDepthsBase.setText("Base of range");
        jRadioButtonMenuItemDepthsBase.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jRadioButtonMenuItemDepthsBaseActionPerformed(evt);
            }
        });
        jMenuSampleDepths.add(jRadioButtonMenuItemDepthsBase);

        jMenu3.setText("LOG Sample display precision");

        buttonGroupLGSSamplePrec.add(jRadioButtonMenuItemLOG1);
        jRadioButtonMenuItemLOG1.setSelected(true);
        jRadioButtonMenuItemLOG1.setText("1 decimal place");
        jRadioButtonMenuItemLOG1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jRadioButtonMenuItemLOG1ActionPerformed(evt);
            }
        });
        jMenu3.add(jRadioButtonMenuItemLOG1);

        buttonGroupLGSSamplePrec.add(jRadioButtonMenuItemLOG2);
        jRadioButtonMenuItemLOG2.setText("2 decimal places");
        jRadioButtonMenuItemLOG2.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jRadioButtonMenuItemLOG2ActionPerformed(evt);
            }
        });
        jMenu3.add(jRadioButtonMenuItemLOG2);

        buttonGroupLGSSamplePrec.add(jRadioButtonMenuItemLOG3);
        jRadioButtonMenuItemLOG3.setText("3 decimal places");
        jRadioButtonMenuItemLOG3.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jRadioButtonMenuItemLOG3ActionPerformed(evt);
            }
        });
        jMenu3.add(jRadioButtonMenuItemLOG3);

        jMenuSampleDepths.add(jMenu3);

        jMenuConfig.add(jMenuSampleDepths);

        jMenuItemImageStorage.setText("Image storage...");
        jMenuItemImageStorage.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMenuItemImageStorageActionPerformed(evt);
            }
        });
        jMenuConfig.add(jMenuItemImageStorage);

        jMenuExport.setText("Data export");

        // Selected by default until setExportDataMenu applies the database value.
        jCheckBoxMenuItemExportSingleUser.setSelected(true);
        jCheckBoxMenuItemExportSingleUser.setText("Export data as single user");
        jCheckBoxMenuItemExportSingleUser.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jCheckBoxMenuItemExportSingleUserActionPerformed(evt);
            }
        });
        jMenuExport.add(jCheckBoxMenuItemExportSingleUser);

        jMenuItemExportABR.setText("Use abbreviation: ");
        jMenuItemExportABR.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMenuItemExportABRActionPerformed(evt);
            }
        });
        jMenuExport.add(jMenuItemExportABR);

        jMenuConfig.add(jMenuExport);

        jMenuItemEventPrefix.setText("Event prefixes...");
        jMenuItemEventPrefix.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMenuItemEventPrefixActionPerformed(evt);
            }
        });
        jMenuConfig.add(jMenuItemEventPrefix);

        jMenuEnvEntry.setText("Palaeoenvironment entry...");

        buttonGroupEnvPref.add(jRadioButtonMenuItemSingle);
        jRadioButtonMenuItemSingle.setSelected(true);
        jRadioButtonMenuItemSingle.setText("Allow only ONE environment scheme per version per well");
        jRadioButtonMenuItemSingle.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jRadioButtonMenuItemSingleActionPerformed(evt);
            }
        });
        jMenuEnvEntry.add(jRadioButtonMenuItemSingle);

        buttonGroupEnvPref.add(jRadioButtonMenuItemMultiple);
        jRadioButtonMenuItemMultiple.setText("Allow multiple environment schemes per version per well");
        jRadioButtonMenuItemMultiple.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jRadioButtonMenuItemMultipleActionPerformed(evt);
            }
        });
        jMenuEnvEntry.add(jRadioButtonMenuItemMultiple);

        jMenuConfig.add(jMenuEnvEntry);

        jMenu4.setText("Text sizes");

        buttonGroupSizes.add(jRadioButtonMenuItemGuiSizes100);
        jRadioButtonMenuItemGuiSizes100.setSelected(true);
        jRadioButtonMenuItemGuiSizes100.setText("Maintain 100%");
        jRadioButtonMenuItemGuiSizes100.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jRadioButtonMenuItemGuiSizes100ActionPerformed(evt);
            }
        });
        jMenu4.add(jRadioButtonMenuItemGuiSizes100);

        buttonGroupSizes.add(jRadioButtonMenuItemGuiSystem);
        jRadioButtonMenuItemGuiSystem.setText("Use system sizes");
        jRadioButtonMenuItemGuiSystem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jRadioButtonMenuItemGuiSystemActionPerformed(evt);
            }
        });
        jMenu4.add(jRadioButtonMenuItemGuiSystem);

        jMenuConfig.add(jMenu4);
        jMenuConfig.add(jSeparator2);

        jMenuItemRLMRoam.setText("License roaming check in/out from server...");
        jMenuItemRLMRoam.setToolTipText("Allows licence to be tempoarily checked out of the server (if available)");
        // Disabled until getRlmLicence finds a licence that allows roaming.
        jMenuItemRLMRoam.setEnabled(false);
        jMenuItemRLMRoam.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMenuItemRLMRoamActionPerformed(evt);
            }
        });
        jMenuConfig.add(jMenuItemRLMRoam);

        jMenuItemSpro.setText("Sentinel (dongle) tester...");
        jMenuItemSpro.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMenuItemSproActionPerformed(evt);
            }
        });
        jMenuConfig.add(jMenuItemSpro);

        jMenuItemScreen.setText("Show screen configuration...");
        jMenuItemScreen.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMenuItemScreenActionPerformed(evt);
            }
        });
        jMenuConfig.add(jMenuItemScreen);
        jMenuConfig.add(jSeparator3);

        jMenuItemSBUpdate.setText("Look for updates...");
        jMenuItemSBUpdate.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMenuItemSBUpdateActionPerformed(evt);
            }
        });
        jMenuConfig.add(jMenuItemSBUpdate);

        jMenuBar1.add(jMenuConfig);

        jMenuTools.setText("Tools");

        jMenuItemQuery.setText("Database query...");
        jMenuItemQuery.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMenuItemQueryActionPerformed(evt);
            }
        });
        jMenuTools.add(jMenuItemQuery);
        jMenuTools.add(jSeparator6);

        jMenuItemCopyDatabase.setText("Copy Database...");
        jMenuItemCopyDatabase.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMenuItemCopyDatabaseActionPerformed(evt);
            }
        });
        jMenuTools.add(jMenuItemCopyDatabase);

        jMenuItemGrants.setText("Add Oracle grants for user...");
        jMenuItemGrants.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMenuItemGrantsActionPerformed(evt);
            }
        });
        jMenuTools.add(jMenuItemGrants);

        jMenu1.setText("Show SQL...");

        jCheckBoxMenuItemSQLtoCmd.setText("To Command Window");
        jCheckBoxMenuItemSQLtoCmd.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jCheckBoxMenuItemSQLtoCmdActionPerformed(evt);
            }
        });
        jMenu1.add(jCheckBoxMenuItemSQLtoCmd);

        jMenuTools.add(jMenu1);

        jMenu2.setText("Set ALL single depth samples to null");

        jMenuItemNullTopDepths.setText("top depth");
        jMenuItemNullTopDepths.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMenuItemNullTopDepthsActionPerformed(evt);
            }
        });
        jMenu2.add(jMenuItemNullTopDepths);

        jMenuItemNullBaseDepths.setText("base depth");
        jMenuItemNullBaseDepths.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMenuItemNullBaseDepthsActionPerformed(evt);
            }
        });
        jMenu2.add(jMenuItemNullBaseDepths);

        jMenuTools.add(jMenu2);

        jMenuItemautoMergeTaxa.setText("Auto merge taxa...");
        jMenuItemautoMergeTaxa.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMenuItemautoMergeTaxaActionPerformed(evt);
            }
        });
        jMenuTools.add(jMenuItemautoMergeTaxa);

        jMenuItemMergeDuplicateEvents.setText("Merge duplicate events...");
        jMenuItemMergeDuplicateEvents.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMenuItemMergeDuplicateEventsActionPerformed(evt);
            }
        });
        jMenuTools.add(jMenuItemMergeDuplicateEvents);
        jMenuTools.add(jSeparator7);

        jMenuItemEditWirelineLogPaths.setText("Change chart external wireline log paths...");
        jMenuItemEditWirelineLogPaths.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMenuItemEditWirelineLogPathsActionPerformed(evt);
            }
        });
        jMenuTools.add(jMenuItemEditWirelineLogPaths);

        jMenuBar1.add(jMenuTools);

        jMenuHelp.setText("Help");

        // F1 opens the help contents page.
        jMenuItemContents.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_F1, 0));
        jMenuItemContents.setText("Contents...");
        jMenuItemContents.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMenuItemContentsActionPerformed(evt);
            }
        });
        jMenuHelp.add(jMenuItemContents);

        jMenuItemHelpCP.setText("Control Panel help...");
        jMenuItemHelpCP.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMenuItemHelpCPActionPerformed(evt);
            }
        });
        jMenuHelp.add(jMenuItemHelpCP);

        jMenuSetHelpLocation.setText("Set help location");

        buttonGroupHelpLocation.add(jRadioButtonMenuItemHelpWeb);
        jRadioButtonMenuItemHelpWeb.setSelected(true);
        jRadioButtonMenuItemHelpWeb.setText("Web based (requires Internet connection)");
        jRadioButtonMenuItemHelpWeb.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jRadioButtonMenuItemHelpWebActionPerformed(evt);
            }
        });
        jMenuSetHelpLocation.add(jRadioButtonMenuItemHelpWeb);

        buttonGroupHelpLocation.add(jRadioButtonMenuItemHelpLocalIE);
        jRadioButtonMenuItemHelpLocalIE.setText("Local (default browser Internet Explorer etc.)");
        jRadioButtonMenuItemHelpLocalIE.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jRadioButtonMenuItemHelpLocalIEActionPerformed(evt);
            }
        });
        jMenuSetHelpLocation.add(jRadioButtonMenuItemHelpLocalIE);

        buttonGroupHelpLocation.add(jRadioButtonMenuItemHelpLocalFF);
        jRadioButtonMenuItemHelpLocalFF.setText("Local (default browser Firefox)");
        jRadioButtonMenuItemHelpLocalFF.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jRadioButtonMenuItemHelpLocalFFActionPerformed(evt);
            }
        });
        jMenuSetHelpLocation.add(jRadioButtonMenuItemHelpLocalFF);

        buttonGroupHelpLocation.add(jRadioButtonMenuItemHelpLocalFolder);
        jRadioButtonMenuItemHelpLocalFolder.setText("Local help folder...");
        jRadioButtonMenuItemHelpLocalFolder.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jRadioButtonMenuItemHelpLocalFolderActionPerformed(evt);
            }
        });
        jMenuSetHelpLocation.add(jRadioButtonMenuItemHelpLocalFolder);

        jMenuHelp.add(jMenuSetHelpLocation);
        jMenuHelp.add(jSeparator5);

        jMenuItemDBInfo.setText("Describe database...");
        jMenuItemDBInfo.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMenuItemDBInfoActionPerformed(evt);
            }
        });
        jMenuHelp.add(jMenuItemDBInfo);

        jMenuItemHelpAbout.setText("About...");
        jMenuItemHelpAbout.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMenuItemHelpAboutActionPerformed(evt);
            }
        });
        jMenuHelp.add(jMenuItemHelpAbout);

        jMenuBar1.add(jMenuHelp);

        setJMenuBar(jMenuBar1);

        org.jdesktop.layout.GroupLayout layout = new org.jdesktop.layout.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(jPanel2, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(jPanel2, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
        );

        // Sizes the non-resizable frame to the preferred size of its layout.
        pack();
    }// </editor-fold>//GEN-END:initComponents

    private void createImageList() {
        // Loads each icon size from the FrameIcon_Rensaza resource folder; setIconImages lets the
        // platform pick the size it needs.
        String pngs[] = new String[]{"48Sbugs.png", "32Sbugs.png", "24Sbugs.png", "16Sbugs.png"};
        // JFrame's icon image list, largest first
        for (int i = 0; i < pngs.length; i++) {
            imageList.add(Toolkit.getDefaultToolkit().createImage(FrameRensaza.class.getResource("/rensaza/icon_new/FrameIcon_Rensaza/" + pngs[i])));
        }
    }

    /**
     * Shows the about dialog with the licence expiry date, or placeholder text when no licence is
     * held.
     */
    private void jMenuItemHelpAboutActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jMenuItemHelpAboutActionPerformed
        new DialogHelpAbout(this, true, sbdb, license != null ? license.getExpiration() : "<no licence found>").setVisible(true);
    }//GEN-LAST:event_jMenuItemHelpAboutActionPerformed

    /**
     * Modal analyst dialog on the current session. An SQL failure while loading shows the message
     * together with SB.sql.
     */
    private void jMenuItemConfigPersonnelActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jMenuItemConfigPersonnelActionPerformed
        try {
            DialogSelectAnalyst dialog = new DialogSelectAnalyst(this, true, sbdb, false);
            dialog.setLocationRelativeTo(this);
            dialog.setVisible(true);
        } catch (SQLException sqle) {
            JOptionPane.showMessageDialog(this, sqle.getMessage() + "\n" + SB.sql, getTitle(), JOptionPane.WARNING_MESSAGE);
            sqle.printStackTrace();
        }
    }//GEN-LAST:event_jMenuItemConfigPersonnelActionPerformed

    /**
     * Routes the window close button through the Exit handler; that handler does not read the null
     * event.
     */
    private void formWindowClosing(java.awt.event.WindowEvent evt) {//GEN-FIRST:event_formWindowClosing
        jMenuItemExitActionPerformed(null);
    }//GEN-LAST:event_formWindowClosing

    /**
     * Opens the interpretations window for the current project. It is built and centred on first
     * use, and restored if minimised later. Any failure shows a warning.
     */
    private void jButtonIntActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonIntActionPerformed
        try {
            if (!checkRLMlicence()) {
                JOptionPane.showMessageDialog(this, LIC_FAIL_STRING, "StrataBugs", JOptionPane.ERROR_MESSAGE);
                return;
            }
            if (interpretationsFrame == null) {
                interpretationsFrame = new FrameInterpretations(this, sbdb, project);
                SB.centreWindow(interpretationsFrame);
            } else if (interpretationsFrame.getState() == Frame.ICONIFIED) {
                interpretationsFrame.setState(Frame.NORMAL);
            }

            interpretationsFrame.setVisible(true);

        } catch (Exception ex) {
            JOptionPane.showMessageDialog(this, ex.getMessage(), getTitle(), JOptionPane.WARNING_MESSAGE);
            ex.printStackTrace();
        }
    }//GEN-LAST:event_jButtonIntActionPerformed

    /**
     * Opens the taxa database window, which is built once, centred and then maximised. Later
     * presses restore a minimised window and show it.
     */
    private void jButtonTaxaDBActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonTaxaDBActionPerformed
        try {
            if (!checkRLMlicence()) {
                JOptionPane.showMessageDialog(this, LIC_FAIL_STRING, "StrataBugs", JOptionPane.ERROR_MESSAGE);
                return;
            }
            if (taxadbFrame == null) {
                taxadbFrame = new FrameTaxaDB(this, sbdb);
                SB.centreWindow(taxadbFrame);
                taxadbFrame.setExtendedState(JFrame.MAXIMIZED_BOTH);
            } else if (taxadbFrame.getState() == Frame.ICONIFIED) {
                taxadbFrame.setState(Frame.NORMAL);
            }
            taxadbFrame.setVisible(true);

        } catch (Exception ex) {
            SB.showStackError("Error opening TaxaDB Frame: " + ex.getMessage(), ex);
            ex.printStackTrace();
        }
    }//GEN-LAST:event_jButtonTaxaDBActionPerformed

    /**
     * Constructs or shows wells frame as appropriate.
     */
    void createWellsFrame() {
        // The wells window is built only once per session. Setting its state to normal on every
        // call also restores a minimised window before it is shown.
        try {
            if (!checkRLMlicence()) {
                JOptionPane.showMessageDialog(this, LIC_FAIL_STRING, "StrataBugs", JOptionPane.ERROR_MESSAGE);
                return;
            }
            if (wellsFrame == null) {
                wellsFrame = new FrameWells(this, sbdb);
                SB.centreWindow(wellsFrame);
            }

            wellsFrame.setState(Frame.NORMAL);
            wellsFrame.setVisible(true);
        } catch (Exception e) {
            JOptionPane.showMessageDialog(this, "Exception starting wells frame: " + e.getMessage(), getTitle(), JOptionPane.ERROR_MESSAGE);
            e.printStackTrace();
        }
    }

    private void jButtonWellsActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonWellsActionPerformed
        createWellsFrame();
    }//GEN-LAST:event_jButtonWellsActionPerformed

    /**
     * On Windows, starts an external chart program from the working directory and passes the
     * connection details as arguments; on other systems it shows the internal chart window, which
     * is built once. The operating system test is a case-insensitive prefix match on the os.name
     * property.
     */
    private void jButtonChartsActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonChartsActionPerformed
        // on Windows run the external sbchart.exe, otherwise use the internal chart frame
        if (System.getProperty("os.name").toUpperCase().startsWith("WINDOWS")) {
            if (!new File("sbchart.exe").exists()) {
                JOptionPane.showMessageDialog(this, "SBChart module not found in StrataBugs folder: " + System.getProperty("user.dir"), getTitle(), JOptionPane.ERROR_MESSAGE);
                return;
            }
            try {
                // The host argument is SBdb.getHostName applied to the chart data source name when
                // one is set, and to the connection host otherwise. An empty user or password
                // gives a bare UID= or PWD= argument.
                String cmd = "sbchart.exe " + SBdb.getHostName((parms.sbchartODBC != null && !parms.sbchartODBC.isEmpty()) ? parms.sbchartODBC : parms.hostName);
                cmd += " UID=";
                if (parms.UID != null) {
                    cmd += parms.UID;
                }
                cmd += " PWD=";
                if (parms.pwd != null) {
                    cmd += parms.pwd;
                }
                cmd += " PFX=";
                // The prefix argument is the schema. For an instance name with a dot, it is
                // everything after the first dot, so db.sch gives sch. Without a dot, the whole
                // instance name is used, except with the sqlserver driver, where PFX stays empty.
                // A null or empty instance name also leaves PFX empty.
                if (parms.instanceName != null && parms.instanceName.length() > 0) {
                    // just use schema
                    if (parms.instanceName.contains(".")) {
                        cmd += parms.instanceName.substring(parms.instanceName.indexOf('.') + 1);
                    } else if (!parms.driverName.equalsIgnoreCase("sqlserver")) {
                        cmd += parms.instanceName;
                    }
                }
                cmd += " SID=" + parms.sbUID;
                cmd += " SPD=" + parms.sbPwd;
                // log the command without the passwords
                System.out.println("Command is: " + cmd.replace(" PWD=" + (parms.pwd != null ? parms.pwd : ""), " PWD=****").replace(" SPD=" + parms.sbPwd, " SPD=****"));
                // The program is started and not waited for; the log line above masks both
                // passwords.
                Runtime.getRuntime().exec(cmd);
            } catch (IOException ex) {
                JOptionPane.showMessageDialog(this, "Error running command:" + ex.getMessage(), getTitle(), JOptionPane.ERROR_MESSAGE);
                ex.printStackTrace();
            }
        } else {
            // Non-Windows path: one chart window per session, restored if minimised and then
            // shown.
            if(chartFrame==null)
			chartFrame=new FrameChart(sbdb);
		chartFrame.setState(Frame.NORMAL);
		chartFrame.setVisible(true);
        }
    }//GEN-LAST:event_jButtonChartsActionPerformed

    /**
     * Grants access to the user or role entered, with PUBLIC offered as the default. Cancelling
     * the prompt does nothing, and errors are shown as a message.
     */
    private void jMenuItemGrantsActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jMenuItemGrantsActionPerformed
        String grantee = JOptionPane.showInputDialog(this, "Enter user/role or PUBLIC", "PUBLIC");
        if (grantee != null) {
            try {
                sbdb.setGrants(grantee);
            } catch (Exception e) {
                JOptionPane.showMessageDialog(this, "Exception : " + e.getMessage(), getTitle(), JOptionPane.INFORMATION_MESSAGE);
            }
        }
    }//GEN-LAST:event_jMenuItemGrantsActionPerformed

    /**
     * Copies every table of the current database into another database chosen in a connection
     * dialog. Before copying, it can create the schema in the target from a table definition file.
     * The chosen file's path is stored under TABLESTXT and committed, so the next chooser opens
     * there. Cancelling the connection dialog or the file chooser stops before any copy starts.
     */
    private void jMenuItemCopyDatabaseActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jMenuItemCopyDatabaseActionPerformed
        DialogConnect dialog = new DialogConnect(this, true);
        SB.centreDialog(dialog);
        dialog.setVisible(true);
        if (dialog.parms == null) {
            return;
        }

        ConnectionParameters newParms = dialog.parms;
        try {
            SBdb newDB = new SBdb();
            newDB.connect(newParms.driverName, newParms.hostName, newParms.instanceName == null ? null : newParms.instanceName + (newParms.SQLServerIntegratedSecurity ? ";integratedSecurity=true" : ""), newParms.UID, newParms.pwd);

            if (JOptionPane.showConfirmDialog(this, "Create new Schema?", getTitle(), JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE) == JOptionPane.YES_OPTION) {

                String schemaFile = Lastval.getString(sbdb, "TABLESTXT");
                JFileChooser chooser = new JFileChooser();
                chooser.setLocation(getLocation().x + 20, getLocation().y + 20);

                chooser.setToolTipText("Select file for new Schema, or Cancel to skip");
                chooser.setCurrentDirectory(new File(schemaFile));
                int returnVal = chooser.showOpenDialog(this);
                if (returnVal != JFileChooser.APPROVE_OPTION) {
                    return;
                }

                File tablesTxt = chooser.getSelectedFile();

                Lastval.putString(sbdb, "TABLESTXT", tablesTxt.getAbsolutePath());
                sbdb.commit();
                newDB.createTables(tablesTxt);


            }
            // The wait cursor covers only the copy; it is reset after the copy finishes or after
            // an error message.
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            sbdb.copyTables(newDB);
            newDB.close();

            JOptionPane.showMessageDialog(this, "Copy complete", getTitle(), JOptionPane.INFORMATION_MESSAGE);

        } catch (Exception e) {
            JOptionPane.showMessageDialog(this, "Exception : " + e.getMessage(), getTitle(), JOptionPane.INFORMATION_MESSAGE);
            e.printStackTrace();
        }
        setCursor(Cursor.getDefaultCursor());
    }//GEN-LAST:event_jMenuItemCopyDatabaseActionPerformed

    /**
     * Accepts a new overlay only while no overlay is showing; a hidden earlier overlay is
     * replaced. The new overlay is made visible here.
     */
    void setFrameOverlay(FrameOverlay frameOverlay) throws SBException {
        if (this.frameOverlay != null && this.frameOverlay.isVisible()) {
            throw new SBException("Overlay frame already exists!");
        }
        this.frameOverlay = frameOverlay;
        frameOverlay.setVisible(true);
    }

    /**
     * A hidden overlay counts as none, so callers get null and may create a new one.
     */
    FrameOverlay getFrameOverlay() {
        if (frameOverlay != null && !frameOverlay.isVisible()) {
            return null;
        }
        return frameOverlay;
    }

    /**
     * Closes any open wells, samples, interpretations and taxa database
     * frames.
     *
     * @throws SQLException
     * @throws SBException
     */
    private void setCurrent() throws SQLException, SBException {
        // Called from connect after login. The wells, interpretations and taxa references are
        // cleared, so the next button press builds a fresh window for each.
        if (wellsFrame != null) {
            wellsFrame.dispose();
            wellsFrame = null;
        }

        if (samplesFrame != null) {
            samplesFrame.dispose();
        }

        if (interpretationsFrame != null) {
            interpretationsFrame.dispose();
            interpretationsFrame = null;
        }

        if (taxadbFrame != null) {
            taxadbFrame.dispose();
            taxadbFrame = null;
        }

    }

    /**
     * Opens or extends the samples window; it needs the Batik SVG classes and a valid licence.
     * With no window yet, it opens the current well directly if one is set; otherwise it asks
     * whether to restore the saved session, pick wells or pick a project. With a window already
     * open, it asks for wells and adds a tab for each. The finally block resets the wait cursor on
     * every exit, including early returns.
     */
    private void jButtonSamplesActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonSamplesActionPerformed
        // check that the Batik library is available
        try {
            // Loading one class by name fails early when the Batik library is missing from the
            // class path, instead of failing later inside the samples window.
            Class.forName("org.apache.batik.svggen.SVGGeneratorContext");
        } catch (ClassNotFoundException e) {
            SB.showStackError("Batik library is missing", e);
            return;
        }

        try {
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

            if (!checkRLMlicence()) {
                JOptionPane.showMessageDialog(this, LIC_FAIL_STRING, "StrataBugs", JOptionPane.ERROR_MESSAGE);
                return;
            }
            if (samplesFrame == null) {
                // if a current well is set, open using it
                Well well = sbdb.getCurrentWell();
                if (well != null) {
                    samplesFrame = new FrameSamples(this, sbdb, well, false);
                    samplesFrame.setVisible(true);
                    return;
                }
                // A stored non-empty SMPSESSION value marks a previous session. Read errors are
                // ignored and count as no session.
                boolean hasPrevious = false;
                try {
                    String session = Lastval.getString(sbdb, "SMPSESSION");
                    if (session != null && !session.isEmpty()) {
                        hasPrevious = true;
                    }
                } catch (Exception e) {
                }
                // Without a saved session, the default is option 1, Open Well. With one, the
                // buttons map by position: Yes is 0 and restores the session, Open Well is 1, Open
                // Project is 2. Closing the question returns -1, which matches neither branch, so
                // no wells are chosen and the method returns.
                int opt = JOptionPane.NO_OPTION; // "Open Well"
                if (hasPrevious) {
                    Object buttons[] = new String[]{"Yes", "Open Well", "Open Project"};
                    opt = JOptionPane.showOptionDialog(this, "Restore previous session?", getTitle(), JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, buttons, null);
                }
                // restore previous session
                if (opt == JOptionPane.YES_OPTION) {
                    // Restoring builds the window with no well and the restore flag set.
                    samplesFrame = new FrameSamples(this, sbdb, null, true);
                } else { // open by well or by project
                    Iterator<Well> wellIt = null;
                    // select by well
                    if (opt == 1) {
                        DialogSelectWell dialog = new DialogSelectWell(this, true, sbdb, true);
                        dialog.setVisible(true);
                        if (dialog.selection != null) {
                            wellIt = dialog.selection.iterator();
                        }
                    } // select by project
                    else if (opt == 2) {
                        DialogSelectProject dialog = new DialogSelectProject(this, true, sbdb, false);
                        dialog.setLocationRelativeTo(this);
                        dialog.setVisible(true);
                        if (dialog.selection != null) {
                            // The project's wells are loaded before their iterator is taken.
                            dialog.selection.loadWells(sbdb, null);
                            wellIt = dialog.selection.getWellIterator();
                        }
                    }

                    // Nothing was chosen in either dialog, or the question was closed, so the
                    // method returns without opening anything.
                    if (wellIt == null) {
                        return; // none selected
                    }
                    // The first well builds the window through addSamplesWell and each later well
                    // becomes a tab. The window is shown once, after all wells are added.
                    while (wellIt.hasNext()) {
                        well = wellIt.next();
                        addSamplesWell(well, false);
                    }
                }

                samplesFrame.setVisible(true);
                return;
            }
            // samples frame already open - add tabs for the selected wells
            DialogSelectWell dialog = new DialogSelectWell(this, true, sbdb, true/*multiple*/);
            // The window is already open, so the chosen wells are added as tabs and the window is
            // restored and shown. Cancelling the well dialog leaves the window as it was.
            dialog.setVisible(true);
            if (dialog.selection != null) {
                List<Well> wells = dialog.selection;
                Iterator<Well> itw = wells.iterator();
                Point p = null;
                while (itw.hasNext()) {
                    Well well = itw.next();
                    samplesFrame.addWellTab(well);
                }
                if (samplesFrame.getState() == Frame.ICONIFIED) {
                    samplesFrame.setState(Frame.NORMAL);
                }
                samplesFrame.setVisible(true);
                return;
            }
        } catch (SBException sbe) {
            SB.showStackError("Error", sbe);
        } catch (SQLException sql) {
            showStackError("SQL Error", sql, sbdb);
        } catch (RuntimeException re) {
            SB.showStackError("", re);
        } finally {
            setCursor(Cursor.getDefaultCursor());
        }

    }//GEN-LAST:event_jButtonSamplesActionPerformed

    ///////////////// MENU ITEMS ///////////////////////

    private void jMenuItemLoadActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jMenuItemLoadActionPerformed
        // Loads the whole database into memory after a confirmation, because it can be slow; only
        // Yes continues.
        int opt = JOptionPane.showConfirmDialog(this, "Warning: this is not usually necessary, and can take a long time to execute for large databases.\nDo you want to continue?", getTitle(), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
        if (opt != JOptionPane.YES_OPTION) {
            return;
        }
        try {
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            sbdb.load();
            JOptionPane.showMessageDialog(this, "Data loaded.", getTitle(), JOptionPane.INFORMATION_MESSAGE);
        } catch (SQLException sql) {
            showStackError("SQL Error loading database", sql, sbdb);
        } catch (SBException sbe) {
            SB.showStackError("Error loading database", sbe);
        } catch (RuntimeException re) {
            SB.showStackError("", re);
        } finally {
            setCursor(Cursor.getDefaultCursor());
        }

    }//GEN-LAST:event_jMenuItemLoadActionPerformed

    /**
     * Switches database from the menu. It asks before closing the current session and always shows
     * the login dialog. As at start-up, connect ends the process on cancel or on repeated failure.
     */
    private void jMenuItemConnectActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jMenuItemConnectActionPerformed
        try {
            // same as used on startup
            connect(false, true);
        } catch (SQLException ex) {
            JOptionPane.showMessageDialog(null, "SQL Error: " + ex.getMessage(), getTitle(), JOptionPane.ERROR_MESSAGE);
            ex.printStackTrace();
        }

    }//GEN-LAST:event_jMenuItemConnectActionPerformed

    private void jMenuItemExitActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jMenuItemExitActionPerformed
        // Exits only if checkExit agrees. Before exiting, it logs the maximum, total, free and
        // used heap sizes, where used is total minus free.
        if (checkExit()) {
            // diagnostics
            System.out.print("Max Memory       : ");
            System.out.format("%,d%n", Runtime.getRuntime().maxMemory());
            System.out.print("Total Memory     : ");
            System.out.format("%,d%n", Runtime.getRuntime().totalMemory());
            System.out.print("Memory free      : ");
            System.out.format("%,d%n", Runtime.getRuntime().freeMemory());
            System.out.print("Total memory used: ");
            System.out.format("%,d%n", (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()));
            System.exit(0);
        }

    }//GEN-LAST:event_jMenuItemExitActionPerformed

    /**
     * The licence held by this panel, or null before one has been obtained.
     */
    RlmLicense getLicense() {
        return license;
    }

    /**
     * Asks before closing when any samples, interpretations, taxa or wells window has been built,
     * even a hidden one. Organiser windows only change the wording, and with only organisers open
     * no question is asked. After a Yes, it stops the refresh worker, commits and closes the
     * session, checks in the licence and closes its handle. Returns true when the caller should
     * exit.
     */
    private boolean checkExit() {

        boolean checkClose = false;
        // check for open frames
        boolean isShowing = false;
        if (samplesFrame != null) {
            checkClose = true;
            if (samplesFrame.isShowing()) {
                isShowing = true;
            }
        }
        if (interpretationsFrame != null) {
            checkClose = true;
            if (interpretationsFrame.isShowing()) {
                isShowing = true;
            }
        }
        if (taxadbFrame != null) {
            checkClose = true;
            if (taxadbFrame.isShowing()) {
                isShowing = true;
            }
        }
        if (wellsFrame != null) {
            checkClose = true;
            if (wellsFrame.isShowing()) {
                isShowing = true;
            }
        }
        for (FrameOrganiser f : organiserFrames) {
            if (f.isShowing()) {
                isShowing = true;
                break;
            }
        }

        // If a wells window was built but is hidden, the question asks only about exiting. If any
        // tracked window is showing, the question also says all windows will close.
        if (checkClose && JOptionPane.showConfirmDialog(this, (isShowing ? "Close all Windows and " : "") + "Exit StrataBugs?", getTitle(), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION) {
            return false;
        }

        System.out.println("Exiting from StrataBugs");
        try {
            // Close-down errors are logged and do not stop the exit.
            if (dataRefreshTask != null) {
                dataRefreshTask.cancel(true);
            }
            sbdb.commit();
            sbdb.close();
        } catch (Exception ex) {
            System.out.println("Error closing database: " + ex.getMessage());
            ex.printStackTrace();
        }

        // The licence is checked in even if closing the database failed.
        if (license != null) {
            license.checkin();
            handle.close();
        }

        return true;

    }

    /**
     * Opens the abundance-scheme dialog on the current session. If an SQL error occurs while the
     * dialog loads, the error is reported and the dialog is not shown.
     */
    private void jMenuItemConfigAbnActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jMenuItemConfigAbnActionPerformed
        try {
            DialogAbnSchemes dialog = new DialogAbnSchemes(this, true, sbdb);
            SB.centreDialog(dialog);
            dialog.setVisible(true);


        } catch (SQLException ex) {
            JOptionPane.showMessageDialog(this, "Exception loading schemes: " + ex.getMessage(), getTitle(), JOptionPane.ERROR_MESSAGE);
            ex.printStackTrace();
        }

    }//GEN-LAST:event_jMenuItemConfigAbnActionPerformed

    /**
     * Once the refresh dialog is confirmed, the old worker is cancelled and startRefresh builds a
     * new one, which reads the intervals from sbdb again.
     */
    private void jMenuItemRefreshActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jMenuItemRefreshActionPerformed
        DialogRefresh dialog = new DialogRefresh(this, true, sbdb);
        dialog.setLocationRelativeTo(this);
        dialog.setVisible(true);
        if (dialog.isOK) {
            if (dataRefreshTask != null) {
                dataRefreshTask.cancel(true);
            }
            startRefresh();
        }
    }//GEN-LAST:event_jMenuItemRefreshActionPerformed

    /**
     * Opens an organiser window after the licence check. When one already exists, No or closing
     * the question restores any minimised organiser windows instead. Yes opens another window
     * titled by its position, so with two open the new one is number 3. The title is set after the
     * window is shown, and the window is added to organiserFrames for later close-down.
     */
    private void jButtonOrganiserActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonOrganiserActionPerformed
        try {
            if (!checkRLMlicence()) {
                JOptionPane.showMessageDialog(this, LIC_FAIL_STRING, "StrataBugs", JOptionPane.ERROR_MESSAGE);
                return;
            }
            String frameTitle = null;
            if (organiserFrames.size() > 0) {
                if (JOptionPane.showConfirmDialog(this, "There is an Organiser window already open.\nOpen a new instance?", "Organiser", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
                    Iterator<FrameOrganiser> it = organiserFrames.iterator();
                    while (it.hasNext()) {
                        FrameOrganiser frame = it.next();
                        if (frame.getState() == Frame.ICONIFIED) {
                            frame.setState(Frame.NORMAL);
                        }
                    }
                    return;
                } else {
                    frameTitle = "StrataBugs: " + (organiserFrames.size() + 1) + " Organiser";
                }
            }
            FrameOrganiser frame = new FrameOrganiser(this, sbdb);
            frame.setLocationRelativeTo(this);
            frame.setVisible(true);
            if (frameTitle != null) {
                frame.setTitle(frameTitle);
            }
            organiserFrames.add(frame);
        } catch (Exception e) {
            JOptionPane.showMessageDialog(this, "Exception opening Organiser frame: " + e.getMessage(), getTitle(), JOptionPane.INFORMATION_MESSAGE);
            SB.showStackError(e.getMessage(), e);
            e.printStackTrace();
        }
    }//GEN-LAST:event_jButtonOrganiserActionPerformed

    /**
     * Returns a display configuration for a second screen: the first device that differs from the
     * one holding this frame. It returns this frame's own configuration when there is only one
     * screen or no other device differs.
     */
    GraphicsConfiguration getAltGC() {
        GraphicsConfiguration defgc = getGraphicsConfiguration();
        GraphicsDevice[] gds = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices();
        if (gds.length == 1) {
            return defgc;
        }
        for (GraphicsDevice dev : gds) {
            if (dev != defgc.getDevice()) {
                return dev.getDefaultConfiguration();
            }
        }
        return defgc;
    }

    private void jMenuItemScreenActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jMenuItemScreenActionPerformed
        // list all screen devices of the local graphics environment
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

        // Lists each screen device once per configuration, with its ID, the screen count and the
        // bounds; the counts also go to standard output.
        GraphicsDevice[] gds = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices();
        String strg = "You have screens: \n";
        System.out.println("GraphicsDevice length: " + gds.length);
        for (GraphicsDevice dev : gds) {
            GraphicsConfiguration[] gc = dev.getConfigurations();
            System.out.println("GraphicsConfiguration length: " + gc.length);
            for (GraphicsConfiguration fig : gc) {
                strg = strg + dev.getIDstring() + " [of " + gds.length + "]" + ", bounds: " + fig.getBounds() + "\n";
            }
        }
        setCursor(Cursor.getDefaultCursor());
        JOptionPane.showMessageDialog(this, strg, "Screen Configuration", JOptionPane.INFORMATION_MESSAGE);

    }//GEN-LAST:event_jMenuItemScreenActionPerformed

    /**
     * The wait cursor covers only building the dialog and is restored before the dialog is shown.
     * The dialog is non-modal, so this handler returns while it stays open.
     */
    private void jMenuItemImageStorageActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jMenuItemImageStorageActionPerformed
        try {
            Cursor c = getCursor();
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            DialogManageImages dialog = new DialogManageImages(this, false, sbdb);
            dialog.setLocationRelativeTo(this);
            setCursor(c);
            dialog.setVisible(true);
        } catch (Exception e) {
            JOptionPane.showMessageDialog(this, e.getMessage(), getTitle(), JOptionPane.ERROR_MESSAGE);
            e.printStackTrace();
        }
    }//GEN-LAST:event_jMenuItemImageStorageActionPerformed

    /**
     * Toggles SB.showSql and sets the check mark from the result, so the item matches the shared
     * flag after each click.
     */
    private void jCheckBoxMenuItemSQLtoCmdActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jCheckBoxMenuItemSQLtoCmdActionPerformed
        if (SB.showSql) {
            SB.showSql = false;
        } else {
            SB.showSql = true;
        }
        jCheckBoxMenuItemSQLtoCmd.setSelected(SB.showSql);
    }//GEN-LAST:event_jCheckBoxMenuItemSQLtoCmdActionPerformed

    /**
     * Opens the help index page through openHelp, under the current help base.
     */
    private void jMenuItemContentsActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jMenuItemContentsActionPerformed
        openHelp("index.html");
    }//GEN-LAST:event_jMenuItemContentsActionPerformed

    private void jMenuItemMiscColoursActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jMenuItemMiscColoursActionPerformed
        try {
            DialogMiscColours dialog = new DialogMiscColours(this, true, sbdb);
            dialog.setLocationRelativeTo(this);
            dialog.setVisible(true);
        } catch (Exception ex) {
            SB.showStackError(ex.getMessage(), ex);
            ex.printStackTrace();
        }
    }//GEN-LAST:event_jMenuItemMiscColoursActionPerformed

    /**
     * Runs the dongle tester, with this frame as the parent of any error message.
     */
    private void jMenuItemSproActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jMenuItemSproActionPerformed
        testDongle(this, getTitle());
    }//GEN-LAST:event_jMenuItemSproActionPerformed

    /**
     * Opens the log header defaults dialog. Failures, including those during loading, are shown
     * with their stack.
     */
    private void jMenuItemLogDefActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jMenuItemLogDefActionPerformed
        try {
            DialogLogDefs dialog = new DialogLogDefs(this, true, sbdb);
            dialog.setLocationRelativeTo(this);
            dialog.setVisible(true);
        } catch (Exception ex) {
            SB.showStackError(ex.getMessage(), ex);
            ex.printStackTrace();
        }
    }//GEN-LAST:event_jMenuItemLogDefActionPerformed

    /**
     * Yes runs checkExit, opens the update page in the browser, and exits if checkExit agreed. No,
     * or closing the question, opens the page and keeps running. Cancel does nothing. If checkExit
     * is declined, the page still opens and the panel stays open.
     */
    private void jMenuItemSBUpdateActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jMenuItemSBUpdateActionPerformed
        try {
            int opt = JOptionPane.showConfirmDialog(this, "You will need to close the control panel and applications before updating.\nClose now?", getTitle(), JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
            if (opt == JOptionPane.CANCEL_OPTION) {
                return;
            }
            boolean exit = false;
            if (opt == JOptionPane.YES_OPTION) {
                exit = checkExit();
            }
            BareBonesBrowserLaunch.openURL("http://www.vendor.example/sbugs_updatesv2-0.shtml?res=true");
            if (exit) {
                System.exit(0);
            }
        } catch (Exception ex) {
            SB.showStackError(ex.getMessage(), ex);
            ex.printStackTrace();
        }
    }//GEN-LAST:event_jMenuItemSBUpdateActionPerformed

    /**
     * Opens the help page for this panel.
     */
    private void jMenuItemHelpCPActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jMenuItemHelpCPActionPerformed
        openHelp("control_panel.html");
    }//GEN-LAST:event_jMenuItemHelpCPActionPerformed

    /**
     * Points help at the local help server, which serves the help zip in the working directory,
     * and stores the new base. Backslashes in the path become forward slashes, so a working
     * directory C:\SB gives a base ending in C:/SB/rensaza_help.zip!/help/.
     */
    private void jRadioButtonMenuItemHelpLocalIEActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jRadioButtonMenuItemHelpLocalIEActionPerformed
        File file = new File("").getAbsoluteFile();
        helpRoot = "http://127.0.0.1:8082/resource/jar:file:/" + file.getPath().replace(File.separatorChar, '/') + "/rensaza_help.zip!/help/";
        System.out.println("Help location URL set to: " + helpRoot);
        Preferences.userNodeForPackage(Rensaza.class).node("v2.0").put(HELP_PREF, helpRoot);
    }//GEN-LAST:event_jRadioButtonMenuItemHelpLocalIEActionPerformed

    /**
     * Points help at the help zip read directly as a jar:file address and stores the base;
     * openHelp opens this kind of base through a separately started browser.
     */
    private void jRadioButtonMenuItemHelpLocalFFActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jRadioButtonMenuItemHelpLocalFFActionPerformed
        File file = new File("").getAbsoluteFile();
        helpRoot = "jar:file:///" + file.getPath().replace(File.separatorChar, '/') + "/rensaza_help.zip!/help/";
        System.out.println("Help location URL set to: " + helpRoot);
        Preferences.userNodeForPackage(Rensaza.class).node("v2.0").put(HELP_PREF, helpRoot);
    }//GEN-LAST:event_jRadioButtonMenuItemHelpLocalFFActionPerformed

    /**
     * Returns to the web help base and removes the stored preference, so init uses the web base on
     * the next start.
     */
    private void jRadioButtonMenuItemHelpWebActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jRadioButtonMenuItemHelpWebActionPerformed
        helpRoot = WWW_HELP_PATH;
        System.out.println("Help location URL set to: " + helpRoot);
        Preferences.userNodeForPackage(Rensaza.class).node("v2.0").remove(HELP_PREF);
    }//GEN-LAST:event_jRadioButtonMenuItemHelpWebActionPerformed

    private void jRadioButtonMenuItemHelpLocalFolderActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jRadioButtonMenuItemHelpLocalFolderActionPerformed
        JFileChooser fc = new JFileChooser();
        File file = new File(".");
        fc.setCurrentDirectory(file);
        fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        fc.setDialogTitle("Select folder containing html help files");

        fc.setApproveButtonText("Select");
        if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            helpRoot = "file:///" + fc.getSelectedFile().getPath() + File.separatorChar;
            System.out.println("Help location URL set to: " + helpRoot);
            Preferences.userNodeForPackage(Rensaza.class).node("v2.0").put(HELP_PREF, helpRoot);
        }
    }//GEN-LAST:event_jRadioButtonMenuItemHelpLocalFolderActionPerformed

    /**
     * When setDepthPref refuses, the Base item is selected again.
     */
    private void jRadioButtonMenuItemDepthsTopActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jRadioButtonMenuItemDepthsTopActionPerformed
        if (!setDepthPref(true)) {
            jRadioButtonMenuItemDepthsTop.setSelected(false);
            jRadioButtonMenuItemDepthsBase.setSelected(true);
        }
    }//GEN-LAST:event_jRadioButtonMenuItemDepthsTopActionPerformed

    /**
     * When setDepthPref refuses, the Top item is selected again.
     */
    private void jRadioButtonMenuItemDepthsBaseActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jRadioButtonMenuItemDepthsBaseActionPerformed
        if (!setDepthPref(false)) {
            jRadioButtonMenuItemDepthsTop.setSelected(true);
            jRadioButtonMenuItemDepthsBase.setSelected(false);
        }
    }//GEN-LAST:event_jRadioButtonMenuItemDepthsBaseActionPerformed

    /**
     * Opens the modal connection manager dialog.
     */
    private void jMenuItemManageConnectionsActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jMenuItemManageConnectionsActionPerformed
        DialogConnectionManager dialog = new DialogConnectionManager(this, true);
        dialog.setLocationRelativeTo(this);
        dialog.setVisible(true);
    }//GEN-LAST:event_jMenuItemManageConnectionsActionPerformed

    /**
     * Sets every top depth to null after a confirmation, with an extra warning when the database
     * preference uses top depths. The update is committed and the row count shown; on any error it
     * is rolled back. The wait cursor is reset in finally.
     */
    private void jMenuItemNullTopDepthsActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jMenuItemNullTopDepthsActionPerformed
        try {
            String msg = "Set all TOP depths to NULL?";
            if (sbdb.useSampleTops()) {
                msg += "\nThis is the OPPOSITE of your sytem preference for using sample top depths!";
            }
            int opt = JOptionPane.showConfirmDialog(this, msg, getTitle(), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
            if (opt != JOptionPane.YES_OPTION) {
                return;
            }
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            int nRows = sbdb.setNullSampleDepths(true);
            sbdb.commit();
            JOptionPane.showMessageDialog(this, "Number of rows updated: " + nRows + "\nExit from the control panel and restart.", getTitle(), JOptionPane.WARNING_MESSAGE);
        } catch (Exception ex) {
            SB.showStackError(ex.getMessage(), ex);
            sbdb.doRollback();
            ex.printStackTrace();
        } finally {
            setCursor(Cursor.getDefaultCursor());
        }
    }//GEN-LAST:event_jMenuItemNullTopDepthsActionPerformed

    /**
     * Sets every base depth to null after a confirmation, with an extra warning when the database
     * preference uses base depths, that is when useSampleTops is false. The update is committed,
     * or rolled back on any error.
     */
    private void jMenuItemNullBaseDepthsActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jMenuItemNullBaseDepthsActionPerformed
        try {
            String msg = "Set all BASE depths to NULL?";
            if (!sbdb.useSampleTops()) {
                msg += "\nThis is the OPPOSITE of your ssytem preference for using sample base depths!";
            }
            int opt = JOptionPane.showConfirmDialog(this, msg, getTitle(), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
            if (opt != JOptionPane.YES_OPTION) {
                return;
            }
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            int nRows = sbdb.setNullSampleDepths(false);
            sbdb.commit();
            JOptionPane.showMessageDialog(this, "Number of rows updated: " + nRows + "\nExit from the control panel and restart.", getTitle(), JOptionPane.WARNING_MESSAGE);
        } catch (Exception ex) {
            SB.showStackError(ex.getMessage(), ex);
            sbdb.doRollback();
            ex.printStackTrace();
        } finally {
            setCursor(Cursor.getDefaultCursor());
        }
    }//GEN-LAST:event_jMenuItemNullBaseDepthsActionPerformed

    /**
     * Shows the database description dialog for the current session.
     */
    private void jMenuItemDBInfoActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jMenuItemDBInfoActionPerformed
        DialogDBInfo dialog = new DialogDBInfo(this, true, sbdb);
        dialog.setLocationRelativeTo(this);
        dialog.setVisible(true);
    }//GEN-LAST:event_jMenuItemDBInfoActionPerformed

    /**
     * Each precision item stores its number of decimal places through setLogPrec.
     */
    private void jRadioButtonMenuItemLOG1ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jRadioButtonMenuItemLOG1ActionPerformed
        setLogPrec(1);
    }//GEN-LAST:event_jRadioButtonMenuItemLOG1ActionPerformed

    private void jRadioButtonMenuItemLOG2ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jRadioButtonMenuItemLOG2ActionPerformed
        setLogPrec(2);
    }//GEN-LAST:event_jRadioButtonMenuItemLOG2ActionPerformed

    private void jRadioButtonMenuItemLOG3ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jRadioButtonMenuItemLOG3ActionPerformed
        setLogPrec(3);
    }//GEN-LAST:event_jRadioButtonMenuItemLOG3ActionPerformed

    /**
     * Opens the automatic taxa merge settings only for users with the super-user bit; other users
     * get a warning.
     */
    private void jMenuItemautoMergeTaxaActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jMenuItemautoMergeTaxaActionPerformed
        if ((sbdb.getUser().getPriv() & 0x40) == 0) { // 0x40: super-user privilege
            JOptionPane.showMessageDialog(this, "You need to be a super-user to change this setting", "Auto-merge", JOptionPane.WARNING_MESSAGE);
            return;
        }
        DialogAutoMergeTaxa dialog = new DialogAutoMergeTaxa(this, true, sbdb);
        dialog.setLocationRelativeTo(this);
        dialog.setVisible(true);
    }//GEN-LAST:event_jMenuItemautoMergeTaxaActionPerformed

    /**
     * Saves the single-user export flag and commits. Turning it on with no abbreviation set only
     * shows a reminder; the flag is still saved.
     */
    private void jCheckBoxMenuItemExportSingleUserActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jCheckBoxMenuItemExportSingleUserActionPerformed
        try {
            if (jCheckBoxMenuItemExportSingleUser.isSelected() && sbdb.getExportSingleUserAbr(false).isEmpty()) {
                JOptionPane.showMessageDialog(this, "You must set the single user abbreviation before you export data.", getTitle(), JOptionPane.INFORMATION_MESSAGE);
            }
            sbdb.setExportSingleUser(jCheckBoxMenuItemExportSingleUser.isSelected());
            sbdb.commit();
        } catch (SQLException e) {
            SB.showStackError("Error setting export preference", e);
        }
    }//GEN-LAST:event_jCheckBoxMenuItemExportSingleUserActionPerformed

    /**
     * For super-users only, asks for the abbreviation that all exported data is credited to. The
     * prompt repeats until the trimmed entry has at most five characters: ABCDE is accepted, while
     * ABCDEF is asked again with the other message. Cancelling returns without change; after
     * saving, it commits and refreshes the menu text.
     */
    private void jMenuItemExportABRActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jMenuItemExportABRActionPerformed
        if ((sbdb.getUser().getPriv() & 0x40) == 0) { // 0x40: super-user privilege
            JOptionPane.showMessageDialog(this, "You need to be a super-user to change this setting", "Depth Preferences", JOptionPane.WARNING_MESSAGE);
            return;
        }
        try {
            String abr = null;
            boolean allowed = false;
            do {
                String msg = "Export all data with user ID: ";
                if (abr != null) {
                    msg = "That ID is not valid - must be less than 5 letters";
                }
                abr = JOptionPane.showInputDialog(this, msg, getTitle(), JOptionPane.WARNING_MESSAGE);
                if (abr == null) {
                    return;
                }
                abr = abr.trim();
                if (abr.length() <= 5) {
                    allowed = true;
                }
            } while (!allowed);

            sbdb.setExportSingleUserAbr(abr);
            sbdb.commit();
            setExportDataMenu();
        } catch (Exception ex) {
            SB.showStackError(ex.getMessage(), ex);
        }

    }//GEN-LAST:event_jMenuItemExportABRActionPerformed

    /**
     * Super-users only; opens the event prefix dialog.
     */
    private void jMenuItemEventPrefixActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jMenuItemEventPrefixActionPerformed
        if ((sbdb.getUser().getPriv() & 0x40) == 0) { // 0x40: super-user privilege
            JOptionPane.showMessageDialog(this, "You need to be a super-user to change this setting", "Depth Preferences", JOptionPane.WARNING_MESSAGE);
            return;
        }
        DialogEventPrefix dialog = new DialogEventPrefix(this, true, sbdb);
        dialog.setLocationRelativeTo(this);
        dialog.setVisible(true);
    }//GEN-LAST:event_jMenuItemEventPrefixActionPerformed

    /**
     * Super-users only; opens the depth scale dialog. SQL errors while loading it go through
     * showStackError, so network faults can lead to a reconnect.
     */
    private void jMenuItemChartScalesActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jMenuItemChartScalesActionPerformed
        if ((sbdb.getUser().getPriv() & 0x40) == 0) { // 0x40: super-user privilege
            JOptionPane.showMessageDialog(this, "You need to be a super-user to change this setting", "Depth Preferences", JOptionPane.WARNING_MESSAGE);
            return;
        }
        try {
            DialogChartScales dialog = new DialogChartScales(this, true, sbdb);
            dialog.setLocationRelativeTo(this);
            dialog.setVisible(true);
        } catch (SQLException sql) {
            showStackError("SQL Error", sql, sbdb);
        }
    }//GEN-LAST:event_jMenuItemChartScalesActionPerformed

    /**
     * Opens the SQL query dialog as non-modal, so the panel stays usable while it is open.
     */
    private void jMenuItemQueryActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jMenuItemQueryActionPerformed
        DialogSQLQuery dialog = new DialogSQLQuery(this, false, sbdb);
        dialog.setLocationRelativeTo(this);
        dialog.setVisible(true);
    }//GEN-LAST:event_jMenuItemQueryActionPerformed

    /**
     * Opens the chart log path dialog under a wait cursor that the finally block resets.
     */
    private void jMenuItemEditWirelineLogPathsActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jMenuItemEditWirelineLogPathsActionPerformed
        try {
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

            DialogSBChartLogPath dialog = new DialogSBChartLogPath(this, true, sbdb);
            dialog.setLocationRelativeTo(this);
            dialog.setVisible(true);
        } catch (Exception ex) {
            SB.showStackError(ex.toString(), ex);
        } finally {
            setCursor(Cursor.getDefaultCursor());
        }
    }//GEN-LAST:event_jMenuItemEditWirelineLogPathsActionPerformed

    /**
     * Opens the roaming check-in/out dialog with the current handle and licence. When the dialog
     * reports OK, the process exits with status 0.
     */
    private void jMenuItemRLMRoamActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jMenuItemRLMRoamActionPerformed
        try {
            DialogRLMRoam dialog = new DialogRLMRoam(this, true, handle, license, product, ver);
            dialog.setLocationRelativeTo(this);
            dialog.setVisible(true);
            if (dialog.isOK) {
                System.exit(0);
            }
        } catch (Exception ex) {
            SB.showStackError(ex.toString(), ex);
        }
    }//GEN-LAST:event_jMenuItemRLMRoamActionPerformed

    /**
     * Super-users only. After an explicit Yes, it runs SBEvent.autoMerge, commits, and shows how
     * many events were updated; any error rolls the work back. The wait cursor is reset in
     * finally.
     */
    private void jMenuItemMergeDuplicateEventsActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jMenuItemMergeDuplicateEventsActionPerformed
        if ((sbdb.getUser().getPriv() & 0x40) == 0) { // 0x40: super-user privilege
            JOptionPane.showMessageDialog(this, "You need to be a super-user to run this", "Merge events", JOptionPane.WARNING_MESSAGE);
            return;
        }
        // Only an explicit Yes continues; closing the question aborts the merge.
        if (JOptionPane.showConfirmDialog(this, "This process merges duplicate events created by a bug in the event generation process.\nYou will need to close the control panel and reopen afterwards. OK to continue?", "Merge events", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
            return;
        }
        try {
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            int nUpdated = SBEvent.autoMerge(sbdb);
            sbdb.commit();
            JOptionPane.showMessageDialog(this, "Process complete: number updated: " + nUpdated + "\nClose the control panel and reopen.", "Merge events", JOptionPane.WARNING_MESSAGE);
        } catch (Exception ex) {
            sbdb.doRollback();
            SB.showStackError(ex.toString(), ex);
            ex.printStackTrace();
        } finally {
            setCursor(Cursor.getDefaultCursor());
        }
    }//GEN-LAST:event_jMenuItemMergeDuplicateEventsActionPerformed

    private void jRadioButtonMenuItemSingleActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jRadioButtonMenuItemSingleActionPerformed
        // Asks setEnvPref to store single-scheme entry; the lines below run only when it refuses.
        if (!setEnvPref(false)) {
            jRadioButtonMenuItemMultiple.setSelected(false);
            jRadioButtonMenuItemSingle.setSelected(true);
        }
    }//GEN-LAST:event_jRadioButtonMenuItemSingleActionPerformed

    private void jRadioButtonMenuItemMultipleActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jRadioButtonMenuItemMultipleActionPerformed
        // Asks setEnvPref to store multiple-scheme entry; the lines below run only when it
        // refuses.
        if (!setEnvPref(true)) {
            jRadioButtonMenuItemMultiple.setSelected(true);
            jRadioButtonMenuItemSingle.setSelected(false);
        }
    }//GEN-LAST:event_jRadioButtonMenuItemMultipleActionPerformed

    private void jRadioButtonMenuItemGuiSystemActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jRadioButtonMenuItemGuiSystemActionPerformed
        // Stores the system-sizes choice through setGuiResize.
        setGuiResize(false);
    }//GEN-LAST:event_jRadioButtonMenuItemGuiSystemActionPerformed

    private void jRadioButtonMenuItemGuiSizes100ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jRadioButtonMenuItemGuiSizes100ActionPerformed
        setGuiResize(true);
    }//GEN-LAST:event_jRadioButtonMenuItemGuiSizes100ActionPerformed

    /**
     * Writes the text-size preference only when it changes, then tells the user to restart.
     * Choosing the current value again is silent.
     */
    private void setGuiResize(boolean resizegui) {
        boolean current = Preferences.userNodeForPackage(Rensaza.class).node("v2.0").getBoolean("resizegui", true);
        if (current != resizegui) {
            Preferences.userNodeForPackage(Rensaza.class).node("v2.0").putBoolean("resizegui", resizegui);
            JOptionPane.showMessageDialog(this, "Restart StrataBugs to see changes.", getTitle(), JOptionPane.INFORMATION_MESSAGE);
        }
    }

    /**
     * Stores the LOG sample precision in the database and commits. Errors are shown with their
     * stack.
     */
    void setLogPrec(int dp) {
        try {
            Sample.setLogDp(sbdb, dp);
            sbdb.commit();
        } catch (Exception ex) {
            SB.showStackError(ex.toString(), ex);
        }
    }

    /**
     * Super-users only. Writes the sample depth preference only when it differs from the database
     * value, commits in either case, and returns true. A false return, after a refusal or an
     * error, tells the radio handler to change the selection back.
     */
    boolean setDepthPref(boolean topDepths) {
        if ((sbdb.getUser().getPriv() & 0x40) == 0) { // 0x40: super-user privilege
            JOptionPane.showMessageDialog(this, "You need to be a super-user to change this setting", "Depth Preferences", JOptionPane.WARNING_MESSAGE);
            return false;
        }
        try {
            if (topDepths && !sbdb.useSampleTops()) {
                sbdb.setSampleTops(true);
            } else if (!topDepths && sbdb.useSampleTops()) {
                sbdb.setSampleTops(false);
            }
            sbdb.commit();
            return true;
        } catch (Exception ex) {
            SB.showStackError(ex.getMessage(), ex);
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Super-users only. Writes the multiple-scheme preference only when it differs from the
     * database value, commits in either case, and returns true. It returns false after a refusal
     * or an error.
     */
    boolean setEnvPref(boolean allowMultipleEnvSchemes) {
        if ((sbdb.getUser().getPriv() & 0x40) == 0) { // 0x40: super-user privilege
            JOptionPane.showMessageDialog(this, "You need to be a super-user to change this setting", "Depth Preferences", JOptionPane.WARNING_MESSAGE);
            return false;
        }
        try {
            if (allowMultipleEnvSchemes && !sbdb.allowMultipleEnvSchemes()) {
                sbdb.setAllowMultipleEnvSchemes(true);
            } else if (!allowMultipleEnvSchemes && sbdb.allowMultipleEnvSchemes()) {
                sbdb.setAllowMultipleEnvSchemes(false);
            }
            sbdb.commit();
            return true;
        } catch (Exception ex) {
            SB.showStackError(ex.getMessage(), ex);
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Starts the dongle tester from the working directory without waiting for it. A missing
     * program or a start failure is shown relative to the parent component.
     */
    static void testDongle(Component parent, String title) {
        if (!new File("spro.exe").exists()) {
            System.out.println("Showing msg:");
            JOptionPane.showMessageDialog(parent, "Sentinel tester not found in StrataBugs folder: " + System.getProperty("user.dir"), title, JOptionPane.ERROR_MESSAGE);
            return;
        }
        try {
            Runtime.getRuntime().exec("spro.exe");
        } catch (IOException ex) {
            JOptionPane.showMessageDialog(parent, "Error running command:" + ex.getMessage(), title, JOptionPane.ERROR_MESSAGE);
            ex.printStackTrace();
        }
    }

    /**
     * Shows a save dialog limited to the given extensions, with the first as the initial filter.
     * It opens in the folder of the path last stored under the two Lastval keys, or in the working
     * directory if that folder is gone. The chosen file gets the selected filter's extension if it
     * lacks it, an existing file needs overwrite confirmation, and the final path is stored and
     * committed. Returns null on cancel or on a refused overwrite. descriptions must have at least
     * as many entries as extensions.
     */
    static File chooseFile(SBdb db, Component parent, String lastValWin, String lastValUnx, String[] extensions, String[] descriptions, String defaultFileName) {
        JFileChooser jFileChooser = new JFileChooser();
        SbugsFileFilter sbugsFileFilter = null;
        SbugsFileFilter useThis = null;
        for (int i = 0; i < extensions.length; i++) {
            sbugsFileFilter = new SbugsFileFilter(extensions[i], descriptions[i]);
            jFileChooser.addChoosableFileFilter(sbugsFileFilter);
            if (i == 0) {
                useThis = sbugsFileFilter;
            }
        }
        // Only the supplied filters are offered, so the filter read after approval is one of them.
        jFileChooser.setAcceptAllFileFilterUsed(false);
        jFileChooser.setFileFilter(useThis);
        File file = null;
        try {
            file = new File(Lastval.getString(db, lastValWin, lastValUnx));
        } catch (SQLException ex) {
        }
        // Falls back to the working directory when nothing was stored, when the stored path has no
        // parent, or when that parent no longer exists.
        if (file == null || file.getParent() == null || !file.getParentFile().exists()) {
            file = new File(".");
        }
        try {
            jFileChooser.setCurrentDirectory(file); // may throw if the directory can't be read
            if (defaultFileName != null) {
                jFileChooser.setSelectedFile(new File(defaultFileName));
            }
        } catch (Exception ex) {
        }

        // 0 is JFileChooser.APPROVE_OPTION.
        if (0 == jFileChooser.showSaveDialog(parent)) {
            file = jFileChooser.getSelectedFile();
            String extension;
            SbugsFileFilter fileFilter = (SbugsFileFilter) jFileChooser.getFileFilter();
            if (fileFilter != null) {
                extension = fileFilter.getExtension();
            } else if (file.exists()) {
                String path = file.getPath();
                // Without a filter, the text after the first dot in the whole path is taken as the
                // extension.
                extension = path.substring(path.indexOf(".") + 1);
            } else {
                extension = extensions[0]; // use first one if no filter selected
            }
            // Example: with filter extension csv, the name report becomes report.csv, and
            // report.csv stays as it is. The test is by exact suffix only, so report.CSV gets .csv
            // added.
            if (!file.getName().endsWith("." + extension)) {
                file = new File(file.getPath() + "." + extension);
            }
            if (file.exists() && JOptionPane.showConfirmDialog(parent, "Overwrite file?", "Confirm File Overwrite", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
                return null;
            }
            try {
                // A failure to remember the path is ignored; the file is still returned.
                Lastval.putString(db, lastValWin, lastValUnx, file.getPath());
                db.commit();
            } catch (Exception e) {
            }
            return file;
        }
        return null;
    }

    private void setExportDataMenu() {
        // set menu items to show user being exported as
        try {
            // Shows the export abbreviation in the menu item, or '(none set)' when there is none,
            // and sets the single-user check item from the database. Runs at start-up and after
            // the abbreviation changes.
            String s = "Use abbreviation: ";
            String abr = sbdb.getExportSingleUserAbr(true);
            if (abr != null) {
                jMenuItemExportABR.setText(s + abr);
            } else {
                jMenuItemExportABR.setText(s + "(none set)");
            }
            jCheckBoxMenuItemExportSingleUser.setSelected(sbdb.getExportSingleUser(true));
        } catch (SQLException sql) {
            SB.showStackError("Error setting data export preferences", sql);
        }

    }

    /**
     * Sends SQL errors that SBdb classifies as network errors to the reconnect prompt, and shows
     * every other error with its stack. It is static and takes the session as an argument, so the
     * refresh workers and handleNetworkError can call it.
     */
    static void showStackError(String msg, Exception ex, SBdb sbdb) {
        if (ex instanceof SQLException && sbdb.isNetworkError((SQLException) ex)) {
            handleNetworkError(ex, sbdb);
        } else {
            SB.showStackError(msg, ex);
        }
    }

    /**
     * OK tries to reconnect the same SBdb with the static connection parameters and reports
     * success. A new failure goes back through showStackError, which can ask again if it is also a
     * network error. Cancel, or closing the prompt, exits the process with status 0.
     */
    private static void handleNetworkError(Exception e, SBdb sbdb) {
        e.printStackTrace();

        int option = JOptionPane.showConfirmDialog(null,
        e.getMessage()+
        "\nPlease check your network connection before continuing." +
        "\n\nPress 'OK' to attempt StrataBugs reconnection, or 'Cancel' to exit from StrataBugs.",
      "Database Connection Error",  JOptionPane.OK_CANCEL_OPTION,   JOptionPane.ERROR_MESSAGE);


        if (option == JOptionPane.OK_OPTION) {
            System.out.println("Attempting to reconnect database...");
            try {
                // The success message is shown only when connect returns true; a false return
                // shows nothing further.
                if (sbdb.connect(parms.driverName, parms.hostName, parms.instanceName==null ? null : parms.instanceName + (parms.SQLServerIntegratedSecurity ? ";integratedSecurity=true" : ""), parms.UID, parms.pwd)) {
                    JOptionPane.showMessageDialog(null, "Connection re-established.", "Connection", JOptionPane.WARNING_MESSAGE);
                }
            } catch (Exception ex) {
                FrameRensaza.showStackError("Error reconnecting database\nAfter error: " + e.getMessage(), ex, sbdb);
            }

        } else {
            System.exit(0);
        }
    }
    /**
     * Generated component fields, set only by initComponents.
     */
    private javax.swing.ButtonGroup buttonGroupEnvPref;
    private javax.swing.ButtonGroup buttonGroupHelpLocation;
    private javax.swing.ButtonGroup buttonGroupLGSSamplePrec;
    private javax.swing.ButtonGroup buttonGroupSampleDepths;
    private javax.swing.ButtonGroup buttonGroupSizes;
    private javax.swing.JButton jButtonCharts;
    private javax.swing.JButton jButtonInt;
    private javax.swing.JButton jButtonOrganiser;
    private javax.swing.JButton jButtonSamples;
    private javax.swing.JButton jButtonTaxaDB;
    private javax.swing.JButton jButtonWells;
    private javax.swing.JCheckBoxMenuItem jCheckBoxMenuItemExportSingleUser;
    private javax.swing.JCheckBoxMenuItem jCheckBoxMenuItemSQLtoCmd;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JLabel jLabel4;
    private javax.swing.JLabel jLabel5;
    private javax.swing.JLabel jLabel6;
    private javax.swing.JLabel jLabel7;
    private javax.swing.JLabel jLabelDB;
    private javax.swing.JLabel jLabelLicencee;
    private javax.swing.JLabel jLabelLocation;
    private javax.swing.JLabel jLabelRefresh;
    private javax.swing.JLabel jLabelUpdates;
    private javax.swing.JLabel jLabelUser;
    private javax.swing.JMenu jMenu1;
    private javax.swing.JMenu jMenu2;
    private javax.swing.JMenu jMenu3;
    private javax.swing.JMenu jMenu4;
    private javax.swing.JMenuBar jMenuBar1;
    private javax.swing.JMenu jMenuConfig;
    private javax.swing.JMenu jMenuEnvEntry;
    private javax.swing.JMenu jMenuExport;
    private javax.swing.JMenu jMenuFile;
    private javax.swing.JMenu jMenuHelp;
    private javax.swing.JMenuItem jMenuItemChartScales;
    private javax.swing.JMenuItem jMenuItemConfigAbn;
    private javax.swing.JMenuItem jMenuItemConfigPersonnel;
    private javax.swing.JMenuItem jMenuItemConnect;
    private javax.swing.JMenuItem jMenuItemContents;
    private javax.swing.JMenuItem jMenuItemCopyDatabase;
    private javax.swing.JMenuItem jMenuItemDBInfo;
    private javax.swing.JMenuItem jMenuItemEditWirelineLogPaths;
    private javax.swing.JMenuItem jMenuItemEventPrefix;
    private javax.swing.JMenuItem jMenuItemExit;
    private javax.swing.JMenuItem jMenuItemExportABR;
    private javax.swing.JMenuItem jMenuItemGrants;
    private javax.swing.JMenuItem jMenuItemHelpAbout;
    private javax.swing.JMenuItem jMenuItemHelpCP;
    private javax.swing.JMenuItem jMenuItemImageStorage;
    private javax.swing.JMenuItem jMenuItemLoad;
    private javax.swing.JMenuItem jMenuItemLogDef;
    private javax.swing.JMenuItem jMenuItemManageConnections;
    private javax.swing.JMenuItem jMenuItemMergeDuplicateEvents;
    private javax.swing.JMenuItem jMenuItemMiscColours;
    private javax.swing.JMenuItem jMenuItemNullBaseDepths;
    private javax.swing.JMenuItem jMenuItemNullTopDepths;
    private javax.swing.JMenuItem jMenuItemQuery;
    private javax.swing.JMenuItem jMenuItemRLMRoam;
    private javax.swing.JMenuItem jMenuItemRefresh;
    private javax.swing.JMenuItem jMenuItemSBUpdate;
    private javax.swing.JMenuItem jMenuItemScreen;
    private javax.swing.JMenuItem jMenuItemSpro;
    private javax.swing.JMenuItem jMenuItemautoMergeTaxa;
    private javax.swing.JMenu jMenuSampleDepths;
    private javax.swing.JMenu jMenuSetHelpLocation;
    private javax.swing.JMenu jMenuTools;
    private javax.swing.JPanel jPanel2;
    private javax.swing.JPanel jPanel3;
    private javax.swing.JPanel jPanelInfo;
    private javax.swing.JPanel jPanelInt;
    private javax.swing.JPanel jPanelSamples;
    private javax.swing.JPanel jPanelTaxaDB;
    private javax.swing.JPanel jPanelWells;
    private javax.swing.JRadioButtonMenuItem jRadioButtonMenuItemDepthsBase;
    private javax.swing.JRadioButtonMenuItem jRadioButtonMenuItemDepthsTop;
    private javax.swing.JRadioButtonMenuItem jRadioButtonMenuItemGuiSizes100;
    private javax.swing.JRadioButtonMenuItem jRadioButtonMenuItemGuiSystem;
    private javax.swing.JRadioButtonMenuItem jRadioButtonMenuItemHelpLocalFF;
    private javax.swing.JRadioButtonMenuItem jRadioButtonMenuItemHelpLocalFolder;
    private javax.swing.JRadioButtonMenuItem jRadioButtonMenuItemHelpLocalIE;
    private javax.swing.JRadioButtonMenuItem jRadioButtonMenuItemHelpWeb;
    private javax.swing.JRadioButtonMenuItem jRadioButtonMenuItemLOG1;
    private javax.swing.JRadioButtonMenuItem jRadioButtonMenuItemLOG2;
    private javax.swing.JRadioButtonMenuItem jRadioButtonMenuItemLOG3;
    private javax.swing.JRadioButtonMenuItem jRadioButtonMenuItemMultiple;
    private javax.swing.JRadioButtonMenuItem jRadioButtonMenuItemSingle;
    private javax.swing.JPopupMenu.Separator jSeparator1;
    private javax.swing.JPopupMenu.Separator jSeparator2;
    private javax.swing.JPopupMenu.Separator jSeparator3;
    private javax.swing.JPopupMenu.Separator jSeparator4;
    private javax.swing.JPopupMenu.Separator jSeparator5;
    private javax.swing.JPopupMenu.Separator jSeparator6;
    private javax.swing.JPopupMenu.Separator jSeparator7;
    private javax.swing.JPopupMenu.Separator jSeparator8;
    // End of variables declaration//GEN-END:variables
}
