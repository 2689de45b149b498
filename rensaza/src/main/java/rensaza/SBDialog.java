/*
 * Gives dialogs under a frame or under another dialog a single accepted flag, which a caller reads
 * through isOK once the dialog has closed.
 */
package rensaza;

import java.awt.Dialog;
import java.awt.Frame;

import javax.swing.JDialog;

/**
 * Base class of the dialogs that end with an accepted or a cancelled result. A subclass calls
 * setOK once its work is done; setOK records the result and closes the dialog. Closing the dialog
 * any other way leaves isOK false.
 */
public class SBDialog extends JDialog {

    /** Flag set true on successful closure with "OK" */
    boolean isOK = false;

    public SBDialog(Frame parent, boolean modal) {
        super(parent, modal);
    }

    public SBDialog(Dialog parent, boolean modal) {
        super(parent, modal);
    }

    /**
     * @return true when the dialog was closed through setOK
     */
    public boolean isOK() {
        return isOK;
    }

    /**
     * Records the accepted result and closes the dialog.
     */
    void setOK() {
        // The flag is set before dispose, so a caller blocked in a modal setVisible sees true when
        // that call returns.
        isOK = true;
        dispose();
    }
}
