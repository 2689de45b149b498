package rensaza;

/**
 * Starts the program: opens the control panel on the Swing thread. FrameRensaza keeps its
 * preferences under this class's package node.
 */
public class Rensaza {

    public static void main(String[] args) {
        java.awt.EventQueue.invokeLater(new Runnable() {

            public void run() {
                new FrameRensaza().setVisible(true);
            }
        });
    }
}
