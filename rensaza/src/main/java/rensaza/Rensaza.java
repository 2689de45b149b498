/*
 * Applies the GUI scaling preference, then opens the main frame on the Swing event thread.
 */
package rensaza;

import java.util.prefs.Preferences;

/**
 * Starts the program: opens the control panel on the Swing thread. FrameRensaza keeps its
 * preferences under this class's package node.
 */
public class Rensaza {

    public static void main(String[] args) {
        // GUI text size (Config menu, "resizegui", true by default): "Maintain 100%" turns the
        // system's display scaling off before the first window; "Use system sizes" leaves it.
        if (Preferences.userNodeForPackage(Rensaza.class).node("v2.0").getBoolean("resizegui", true)) {
            // Java2D reads this property when the graphics system starts, so it has to be set
            // before the first window is created.
            System.setProperty("sun.java2d.uiScale", "1");
        }
        java.awt.EventQueue.invokeLater(new Runnable() {

            public void run() {
                // Creating the frame inside invokeLater keeps Swing work on the event dispatch
                // thread.
                new FrameRensaza().setVisible(true);
            }
        });
    }
}
