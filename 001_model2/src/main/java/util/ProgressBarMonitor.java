package util;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JProgressBar;
import javax.swing.WindowConstants;

/**
 * A small window with a progress bar for a long task, and a Stop button (or the window's close
 * box) asking the task to stop. The task sets the bar's range and value and checks
 * getInterrupt between its steps.
 */
public class ProgressBarMonitor extends JDialog {

    private volatile boolean interrupt = false;
    private JProgressBar jProgressBar;
    private JButton jButtonStop;

    /**
     * @param owner window the monitor is shown over, or null
     * @param title title of the monitor, e.g. the task's name
     */
    public ProgressBarMonitor(Window owner, String title) {
        super(owner, title, ModalityType.MODELESS);
        initComponents();
        setLocationRelativeTo(owner);
    }

    private void initComponents() {
        jProgressBar = new JProgressBar();
        jButtonStop = new JButton();

        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent evt) {
                interrupt = true;
            }
        });

        jProgressBar.setStringPainted(true);

        jButtonStop.setText("Stop");
        jButtonStop.addActionListener((ActionEvent evt) -> {
            interrupt = true;
            jButtonStop.setEnabled(false);
        });

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setAutoCreateGaps(true);
        layout.setAutoCreateContainerGaps(true);
        layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.CENTER)
                .addComponent(jProgressBar, GroupLayout.PREFERRED_SIZE, 300, Short.MAX_VALUE)
                .addComponent(jButtonStop));
        layout.setVerticalGroup(layout.createSequentialGroup()
                .addComponent(jProgressBar)
                .addComponent(jButtonStop));
        pack();
    }

    /** @return the bar showing the task's progress */
    public JProgressBar getProgressBar() {
        return jProgressBar;
    }

    /** @return true once the user has asked the task to stop */
    public boolean getInterrupt() {
        return interrupt;
    }
}
