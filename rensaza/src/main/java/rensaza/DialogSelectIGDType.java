/*
 * Offers a radio button for each kind of item that can be added to a scheme chart and reports the
 * code of the one chosen. The constructor fixes the codes, either the four scheme types alone or
 * those plus composite standard, age curve and age scale, then builds the empty panel and lets
 * init add one button per code. Buttons and codes share indexes, so OK maps the selected button
 * straight back to its code.
 */
package rensaza;

import java.awt.Component;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import model2.IGDInterval;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

/**
 * Chooses what to add to the scheme chart: an interpretation scheme of a type
 * (chronostratigraphy 3, biostratigraphy 4, lithostratigraphy 2, sequence stratigraphy 10), a
 * composite standard (20), an age curve (25) or an age scale (-1). On OK the type is left in
 * igdType.
 */
public class DialogSelectIGDType extends SBDialog {

    /** Composite standard */
    static final int TYPE_CMPSTD = 20;
    /** Age curve */
    static final int TYPE_AGECURVE = 25;
    /** Age scale */
    static final int TYPE_AGESCALE = -1;

    /** Scheme types, in the order offered */
    private static final int[] SCHEME_TYPES = {3, 4, 2, 10};

    /** The chosen type; 0 until OK */
    int igdType = 0;

    private final ButtonGroup buttonGroupType = new ButtonGroup();
    /**
     * Codes offered, one per radio button at the same index; it is set before initComponents and
     * init run, and init reads it.
     */
    private final int[] types;
    /**
     * Created in init, parallel to types.
     */
    private JRadioButton[] radioButtons;

    private JButton jButtonCancel;
    private JButton jButtonOK;
    private JPanel jPanelTypes;

    /**
     * @param schemesOnly offer the interpretation scheme types only, without composite standard,
     *        age curve and age scale
     */
    public DialogSelectIGDType(Frame parent, boolean modal, boolean schemesOnly) {
        super(parent, modal);
        if (schemesOnly) {
            // Cloned, so this dialog's array is its own and the static one cannot be changed
            // through it.
            types = SCHEME_TYPES.clone();
        } else {
            // Example: the full list is 3, 4, 2, 10, 20, 25, -1, seven entries, with the three
            // extra codes appended after the scheme types.
            types = new int[SCHEME_TYPES.length + 3];
            System.arraycopy(SCHEME_TYPES, 0, types, 0, SCHEME_TYPES.length);
            types[SCHEME_TYPES.length] = TYPE_CMPSTD;
            types[SCHEME_TYPES.length + 1] = TYPE_AGECURVE;
            types[SCHEME_TYPES.length + 2] = TYPE_AGESCALE;
        }
        initComponents();
        init();
    }

    /** Text shown for a type */
    static String getTypeName(int type) {
        // The three chart-only codes get fixed text; any other code, such as the scheme types, is
        // named by IGDInterval.getIGDName.
        switch (type) {
            case TYPE_CMPSTD:
                return "Composite standard";
            case TYPE_AGECURVE:
                return "Age curve";
            case TYPE_AGESCALE:
                return "Age scale";
            default:
                return IGDInterval.getIGDName(type);
        }
    }

    private void init() {
        setTitle("Add to Scheme Chart");
        radioButtons = new JRadioButton[types.length];
        // Buttons are added after initComponents has laid out the empty panel, and its one-column
        // grid grows by one row per code.
        for (int i = 0; i < types.length; i++) {
            radioButtons[i] = new JRadioButton(getTypeName(types[i]));
            radioButtons[i].addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent evt) {
                    // a double click on a type chooses it
                    if (evt.getClickCount() == 2) {
                        // The first click has already selected this button, so OK picks its code.
                        jButtonOKActionPerformed(null);
                    }
                }
            });
            // The button group keeps at most one type selected at a time.
            buttonGroupType.add(radioButtons[i]);
            jPanelTypes.add(radioButtons[i]);
        }
        // The first code, chronostratigraphy 3, starts selected, so one button is always on and OK
        // always sets a type.
        radioButtons[0].setSelected(true);
        getRootPane().setDefaultButton(jButtonOK);
        // Packed again because the buttons were added after initComponents packed the empty panel.
        pack();
    }

    private void initComponents() {
        jPanelTypes = new JPanel();
        jButtonOK = new JButton();
        jButtonCancel = new JButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

        jPanelTypes.setBorder(BorderFactory.createTitledBorder("Type"));
        // One column, with as many rows as buttons added.
        jPanelTypes.setLayout(new GridLayout(0, 1));

        jButtonOK.setText("OK");
        jButtonOK.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonOKActionPerformed(evt);
            }
        });

        jButtonCancel.setText("Cancel");
        jButtonCancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                // Cancel leaves igdType at 0, which is none of the offered codes.
                dispose();
            }
        });

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(GroupLayout.LEADING)
                    .add(jPanelTypes, GroupLayout.DEFAULT_SIZE, 220, Short.MAX_VALUE)
                    .add(GroupLayout.TRAILING, layout.createSequentialGroup()
                        .add(jButtonOK)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(jButtonCancel)))
                .addContainerGap())
        );

        layout.linkSize(new Component[] {jButtonCancel, jButtonOK}, GroupLayout.HORIZONTAL);

        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(jPanelTypes, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.UNRELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jButtonOK)
                    .add(jButtonCancel))
                .addContainerGap())
        );

        pack();
    }

    private void jButtonOKActionPerformed(ActionEvent evt) {
        for (int i = 0; i < radioButtons.length; i++) {
            // Exactly one button is selected, and its index picks the matching code from types.
            if (radioButtons[i].isSelected()) {
                igdType = types[i];
                setOK();
                return;
            }
        }
    }
}
