/*
 * Tries the Java desktop browser first, then an operating-system open command, and reports the
 * address to the user when both fail.
 */
package util;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.util.Locale;
import javax.swing.JOptionPane;

/**
 * Opens a web page in the user's browser.
 */
public class BareBonesBrowserLaunch {

    /**
     * Opens the page through the desktop, or through the system's own open command where the
     * desktop cannot browse. When neither works the user is told the address.
     */
    public static void openURL(String url) {
        try {
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(new URI(url));
                return;
            }
            // A missing os.name gives an empty string and falls through to xdg-open.
            String os = System.getProperty("os.name", "").toLowerCase(Locale.ENGLISH);
            ProcessBuilder command;
            if (os.startsWith("windows")) {
                command = new ProcessBuilder("rundll32", "url.dll,FileProtocolHandler", url);
            } else if (os.startsWith("mac")) {
                command = new ProcessBuilder("open", url);
            } else {
                command = new ProcessBuilder("xdg-open", url);
            }
            // The command is started but not waited for, so a command that runs and then fails is
            // not reported.
            command.start();
        } catch (IOException | java.net.URISyntaxException | RuntimeException e) {
            String msg = "Cannot open a web browser (" + e.getMessage() + ").\nPlease open this address yourself:\n" + url;
            // hasGUI chooses between a dialog and the console.
            if (SB.hasGUI) {
                JOptionPane.showMessageDialog(null, msg, "Web page", JOptionPane.WARNING_MESSAGE);
            } else {
                System.out.println(msg);
            }
        }
    }
}
